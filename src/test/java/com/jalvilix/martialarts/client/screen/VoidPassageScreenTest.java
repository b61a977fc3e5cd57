/*
 * Builds a void passage formation by hand and renames its gate through VoidPassageScreen. The
 * player learns the formation, then a 9 by 9 stone floor is laid under the eye and each rune node
 * is placed with its symbol and facing. The formation compass is used on the eye twice, with 11
 * ticks between the uses, before the screen is expected. The new name is then checked in the
 * output message and in VoidPassageData.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.VoidPassageData;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class VoidPassageScreenTest {
    @Test
    void ownerRenamesTheGateFromTheSelector() {
        BlockPos eye = new BlockPos(3500, 64, 0);
        Host.run("/martialarts reset");
        FormationSites.learn(FormationKnowledge.get(Host.player()), FormationType.VOID_PASSAGE);
        // dx and dz run from -4 to 4, giving a 9 by 9 floor one block below the eye.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) Host.level().setBlockAndUpdate(eye.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
        }
        for (FormationType.Node node : FormationType.VOID_PASSAGE.nodes()) {
            Host.level().setBlockAndUpdate(node.at(eye), ModBlocks.FORMATION_RUNE.get().defaultBlockState()
                    .setValue(FormationRuneBlock.SYMBOL, node.symbol())
                    .setValue(FormationRuneBlock.FACING, node.facing() == null ? Direction.NORTH : node.facing()));
        }
        // The player stands one block south of the eye, centered in the block.
        Host.player().teleportTo(eye.getX() + 0.5, eye.getY(), eye.getZ() + 1.5);
        ItemStack compass = new ItemStack(ModItems.FORMATION_COMPASS.get());
        Host.useOn(compass, eye);
        // The second compass use, after these ticks, is the one expected to open the selector.
        Host.run("tick 11");
        // The screen is cleared before the second use so the check sees only what that use opened.
        Minecraft.getInstance().gui.setScreen(null);
        Host.useOn(compass, eye);
        assertInstanceOf(VoidPassageScreen.class, Minecraft.getInstance().gui.screen());
        // The name is typed into the open screen's field before rename is clicked.
        Host.run("type Moon Gate");
        String out = Host.run("click screen.martialarts.void_passage.rename");
        assertTrue(out.contains("message.martialarts.void_passage_renamed(Moon Gate)"), out);
        // The endpoint is looked up by the eye's position in the level.
        assertEquals("Moon Gate", VoidPassageData.get(Host.server()).endpointAt(Host.level(), eye).name());
    }
}
