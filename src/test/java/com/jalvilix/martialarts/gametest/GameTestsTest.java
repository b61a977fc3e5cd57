package com.jalvilix.martialarts.gametest;

import static org.junit.jupiter.api.Assertions.fail;

import com.jalvilix.martialarts.Host;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Runs every game test the mod registers, as a game-test server would: each at its own origin, ticked until it ends. */
class GameTestsTest {
    /** Tests that need what the stand-in does not do (world generation, biomes, pathfinding), with the reason. */
    private static final Map<String, String> SKIPPED = Map.of(
            "martial_biome_contracts", "needs the mod's biomes in the level's biome registry (world generation)",
            "spirit_beast_expansion_contracts", "needs pathfinding and swimming movement (Kun pursuit, Koi school travel)");

    @TestFactory
    List<DynamicTest> registeredGameTests() {
        Host.launcher();
        List<DynamicTest> tests = new ArrayList<>();
        for (Identifier id : RegisterGameTestsEvent.tests().keySet()) {
            if (SKIPPED.containsKey(id.getPath())) continue;
            // Each test gets its own 64-block cell: 15 cells along x from 6000, rows along z.
            BlockPos origin = new BlockPos(6000 + 64 * (tests.size() % 15), 64, 64 * (tests.size() / 15));
            tests.add(DynamicTest.dynamicTest(id.toString(), () -> run(RegisterGameTestsEvent.tests().getValue(id), origin)));
        }
        return tests;
    }

    private static void run(FunctionGameTestInstance test, BlockPos origin) {
        GameTestHelper helper = new GameTestHelper(Host.level(), origin);
        test.run(helper);
        for (int tick = 0; !helper.hasSucceeded(); tick++) {
            if (tick >= test.info().maxTicks()) fail("timed out after " + tick + " ticks");
            Host.run("tick 1");
            helper.tick();
        }
    }
}
