/*
 * Checks how a formation pattern is judged against the blocks around a core, using the spirit
 * gathering layout that FormationSites builds. A full build counts 16 correct runes and is
 * complete. Turning one directed rune the wrong way lists just that node as missing. An extra rune
 * outside the pattern counts as one stray and blocks completion, even though all 16 stay correct.
 * Removing the floor under a rune lists that rune as missing. Each case rebuilds the site first,
 * because build re-lays the floor and clears the square.
 */
package com.jalvilix.martialarts.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class FormationTypeTest {
    private static final BlockPos CORE = new BlockPos(2400, 64, 0);
    private static final FormationType GATHERING = FormationType.SPIRIT_GATHERING;

    @Test
    void patternIsCompleteOnlyWithEveryRuneFacingRightOnFirmGroundAndNoStrays() {
        ServerLevel level = Host.level();
        FormationSites.build(CORE, GATHERING);
        FormationType.PatternCheck complete = GATHERING.check(level, CORE);
        assertTrue(complete.complete());
        assertEquals(16, complete.correct());

        FormationType.Node flow = GATHERING.nodes().stream().filter(node -> node.facing() != null).findFirst().orElseThrow();
        level.setBlockAndUpdate(flow.at(CORE), rune(flow.symbol(), flow.facing().getOpposite()));
        FormationType.PatternCheck turned = GATHERING.check(level, CORE);
        assertEquals(List.of(flow), turned.missing());
        assertFalse(turned.complete());

        FormationSites.build(CORE, GATHERING);
        // Offset (2, 0, 1) holds no rune in this pattern, so the anchor placed there counts as a
        // stray and not as a correct rune.
        level.setBlockAndUpdate(CORE.offset(2, 0, 1), rune(FormationSymbol.ANCHOR, Direction.NORTH));
        FormationType.PatternCheck stray = GATHERING.check(level, CORE);
        assertEquals(16, stray.correct());
        assertEquals(1, stray.stray());
        assertFalse(stray.complete());

        FormationSites.build(CORE, GATHERING);
        FormationType.Node anchor = GATHERING.nodes().getFirst();
        // The rune itself stays in place; only the block beneath it becomes air, and that alone
        // marks the node as missing.
        level.setBlockAndUpdate(anchor.at(CORE).below(), Blocks.AIR.defaultBlockState());
        assertEquals(List.of(anchor), GATHERING.check(level, CORE).missing());
    }

    private static BlockState rune(FormationSymbol symbol, Direction facing) {
        return ModBlocks.FORMATION_RUNE.get().defaultBlockState()
                .setValue(FormationRuneBlock.SYMBOL, symbol).setValue(FormationRuneBlock.FACING, facing);
    }
}
