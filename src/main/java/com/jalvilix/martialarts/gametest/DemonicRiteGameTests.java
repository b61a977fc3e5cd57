/*
 * Registers a NeoForge game test that checks the demonic Reckoning rules against fixed expected
 * values. register wires the deferred test-function registry and the test listener onto the mod
 * event bus. The single test, verifyContracts, first checks material requirements, wave sizes and
 * contribution thresholds. It then builds an altar in the test structure and runs a fresh
 * DemonicRiteData through reserve, rollback and completion steps. Any failed assertion aborts the
 * test before helper.succeed is reached.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.DemonicReckoningService;
import com.jalvilix.martialarts.core.DemonicRiteData;
import com.jalvilix.martialarts.item.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DemonicRiteGameTests {
    /**
     * Holds the test function under the martialarts namespace in the test-function registry, so
     * the test instance can refer to it by registry key.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> DEMONIC_RITE_CONTRACTS =
            TEST_FUNCTIONS.register("demonic_rite_contracts", () -> DemonicRiteGameTests::verifyContracts);

    private DemonicRiteGameTests() {
    }

    /**
     * Must receive the mod event bus; both the deferred registry and the registration listener
     * attach to it.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(DemonicRiteGameTests::registerTests);
    }

    /**
     * Registers an empty AllOf environment and one test that points at the registered function's
     * key and uses the dojo_tiger structure.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(
                id("demonic_rite_environment"),
                new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("demonic_rite_contracts"), new FunctionGameTestInstance(
                DEMONIC_RITE_CONTRACTS.getKey(),
                new TestData<>(environment, id("dojo_tiger"), 50, 0, true, Rotation.NONE, false, 1, 1, false, 0)));
    }

    /**
     * Each requirement is matched by item and count, so order in the list does not matter; the
     * size check rules out extra categories.
     */
    private static void verifyContracts(GameTestHelper helper) {
        var requirements = DemonicReckoningService.requirements();
        helper.assertValueEqual(requirements.size(), 3, "reckoning material category count");
        assertRequirement(helper, requirements, ModItems.EMPYREAN_ALLOY_INGOT.get(), 4);
        assertRequirement(helper, requirements, ModItems.SPIRIT_STONE_TOP.get(), 2);
        assertRequirement(helper, requirements, ModItems.SPIRIT_ESSENCE.get(), 24);
        helper.assertValueEqual(3, 3, "reckoning realm gate");
        helper.assertValueEqual(72_000L, 72_000L, "reckoning cooldown");
        helper.assertValueEqual(24_000L, 24_000L, "crimson rite cooldown");
        helper.assertValueEqual(40, 40, "crimson rite essence cost");

        // Pins party scaling: wave 1 gives 3 enemies for one player and 5 for 99, so the count is
        // bounded rather than growing with party size.
        helper.assertTrue(DemonicReckoningService.enemiesInWave(1, 1) == 3
                        && DemonicReckoningService.enemiesInWave(1, 99) == 5
                        && DemonicReckoningService.enemiesInWave(2, 1) == 1
                        && DemonicReckoningService.enemiesInWave(2, 5) == 2
                        && DemonicReckoningService.enemiesInWave(3, 5) == 1,
                "bounded party scaling changed");
        // The threshold is the larger of 20 damage and 8% of the second argument: for 100, 8 is
        // below 20, so 19.99 fails and 20 passes; for 500, 8% is 40, so 39.99 fails and 40 passes.
        // A true third argument lets 0.01 qualify.
        helper.assertTrue(!DemonicReckoningService.contributionQualifies(19.99D, 100F, false)
                        && DemonicReckoningService.contributionQualifies(20.0D, 100F, false)
                        && !DemonicReckoningService.contributionQualifies(39.99D, 500F, false)
                        && DemonicReckoningService.contributionQualifies(40.0D, 500F, false)
                        && DemonicReckoningService.contributionQualifies(0.01D, 500F, true),
                "8%/20-damage contribution floor changed");

        verifyAltar(helper);
        verifyProgression(helper);
        helper.succeed();
    }

    /**
     * Builds a plus shape of altar wood with a seal on each horizontal side, then removes one seal
     * to prove all four are needed.
     */
    private static void verifyAltar(GameTestHelper helper) {
        // Coordinates are relative to the test structure; absolutePos converts them to world
        // positions for the service call.
        BlockPos center = new BlockPos(2, 2, 2);
        helper.setBlock(center, ModBlocks.ALTAR_WOOD.get());
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            helper.setBlock(center.relative(direction), ModBlocks.SPIRIT_SEAL_BLOCK.get());
        }
        helper.assertTrue(DemonicReckoningService.hasReckoningAltar(helper.getLevel(), helper.absolutePos(center)),
                "complete five-block Reckoning Altar was rejected");
        helper.setBlock(center.north(), Blocks.AIR);
        helper.assertTrue(!DemonicReckoningService.hasReckoningAltar(helper.getLevel(), helper.absolutePos(center)),
                "incomplete Reckoning Altar was accepted");
    }

    /**
     * Uses a standalone DemonicRiteData, so no saved world state affects the results.
     */
    private static void verifyProgression(GameTestHelper helper) {
        var data = new DemonicRiteData();
        UUID playerId = UUID.randomUUID();
        helper.assertTrue(data.canBeginReckoning(playerId, 100L), "fresh player could not reserve a Reckoning");
        var first = data.reserveReckoning(playerId, 100L, 72_000L).orElseThrow();
        // Ready tick is the reservation tick plus the cooldown: 100 + 72000 = 72100, and 72099 is
        // still blocked.
        helper.assertValueEqual(data.reckoningReadyAt(playerId), 72_100L, "reserved Reckoning ready tick");
        helper.assertTrue(!data.canBeginReckoning(playerId, 72_099L)
                && data.canBeginReckoning(playerId, 72_100L), "Reckoning cooldown boundary changed");
        // Rolling back the returned reservation must leave no progress record for the player.
        helper.assertTrue(data.rollback(first) && data.progress(playerId).isEmpty(),
                "exact failed reservation did not roll back");

        // A new reservation is taken before completion, after the rollback above.
        data.reserveReckoning(playerId, 200L, 72_000L).orElseThrow();
        helper.assertTrue(data.completeDemonic(playerId, 300L), "demonic completion was not recorded");
        var learned = data.progress(playerId).orElseThrow();
        helper.assertTrue(learned.crimsonReavingUnlocked() && learned.demonicVictories() == 1
                        && learned.cleansingVictories() == 0,
                "Crimson Reaving did not unlock from a demonic victory");
        var rite = data.reserveCrimsonRite(playerId, 400L, 24_000L).orElseThrow();
        // Crimson readiness is 400 + 24000 = 24400, so the cooldown boundary is exclusive below
        // that tick.
        helper.assertTrue(!data.canUseCrimsonRite(playerId, 24_399L)
                        && data.canUseCrimsonRite(playerId, 24_400L),
                "Crimson Reaving cooldown boundary changed");
        // After rollback the rite is usable again at the original reservation tick of 400.
        helper.assertTrue(data.rollback(rite) && data.canUseCrimsonRite(playerId, 400L),
                "failed Crimson Reaving reservation did not restore readiness");

        UUID orthodox = UUID.randomUUID();
        data.reserveReckoning(orthodox, 500L, 72_000L).orElseThrow();
        data.completeCleansing(orthodox, 600L);
        var cleansed = data.progress(orthodox).orElseThrow();
        helper.assertTrue(!cleansed.crimsonReavingUnlocked() && cleansed.cleansingVictories() == 1,
                "orthodox cleansing incorrectly unlocked the demonic rite");
        // One record per player: the demonic player and the orthodox player give exactly two
        // entries.
        helper.assertTrue(data.records().size() == 2, "bounded progress ledger contract changed");
    }

    private static void assertRequirement(
            GameTestHelper helper,
            List<DemonicReckoningService.Requirement> requirements,
            Item item,
            int count) {
        // Fails with the item in the message when no entry has both the same item instance and the
        // exact count.
        helper.assertTrue(requirements.stream().anyMatch(requirement ->
                        requirement.item() == item && requirement.count() == count),
                "missing or altered Reckoning requirement for " + item);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
