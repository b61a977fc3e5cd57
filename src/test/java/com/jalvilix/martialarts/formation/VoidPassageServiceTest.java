/*
 * Walks a full void passage trip. Dev learns the formation, two eye sites are built 100 blocks
 * apart along z, and Dev holds exactly three low spirit stones. Sneak-using the compass at the
 * first eye and then at the second links them. A plain use at the first eye opens the passage
 * screen, and clicking travel moves Dev to the second eye after the wait, spending all three
 * stones.
 */
package com.jalvilix.martialarts.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.VoidPassageScreen;
import com.jalvilix.martialarts.core.TrackingTechniqueState;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class VoidPassageServiceTest {
    private static final BlockPos FIRST = new BlockPos(2400, 64, 100);
    private static final BlockPos SECOND = new BlockPos(2400, 64, 200);

    @Test
    void compassLinksTwoEyesAndTheSelectorCarriesTheTravelerAcrossForFuel() {
        ServerPlayer dev = Host.player();
        Host.run("/martialarts reset");
        // A blow another test's player traded with Dev would still bar travel for 240 ticks.
        TrackingTechniqueState.clearTransientCombat();
        FormationSites.learn(FormationKnowledge.get(dev), FormationType.VOID_PASSAGE);
        FormationSites.build(FIRST, FormationType.VOID_PASSAGE);
        FormationSites.build(SECOND, FormationType.VOID_PASSAGE);
        dev.getInventory().clearContent();
        // The inventory is emptied first, so these three stones are the only ones and a count of
        // zero afterwards means all three were spent.
        dev.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 3));
        ItemStack compass = new ItemStack(ModItems.FORMATION_COMPASS.get());

        dev.setShiftKeyDown(true);
        // Sneaking turns the compass uses into linking; it is released before the use that opens
        // the screen.
        standAt(dev, FIRST);
        Host.useOn(compass, FIRST);
        Host.run("tick 11");
        standAt(dev, SECOND);
        String linked = Host.capture(() -> Host.useOn(compass, SECOND));
        assertTrue(linked.contains("message.martialarts.void_passage_linked("), linked);
        dev.setShiftKeyDown(false);
        Host.run("tick 11");
        standAt(dev, FIRST);
        Host.useOn(compass, FIRST);
        Host.run("tick 1");
        assertInstanceOf(VoidPassageScreen.class, Minecraft.getInstance().gui.screen());

        Host.run("click screen.martialarts.void_passage.travel");
        // Sixty-one ticks cover the travel wait before the position is read.
        Host.run("tick 61");
        assertEquals(SECOND.getX(), dev.getBlockX());
        // x must match exactly, while z may be off by up to 4 blocks.
        assertEquals(SECOND.getZ(), dev.getBlockZ(), 4);
        assertEquals(0, dev.getInventory().countItem(ModItems.SPIRIT_STONE_LOW.get()));
    }

    /**
     * Puts the player on the eye's x centre and one block south of it (z + 1.5), not on the eye
     * itself.
     */
    private static void standAt(ServerPlayer player, BlockPos eye) {
        player.teleportTo(eye.getX() + 0.5, eye.getY(), eye.getZ() + 1.5);
    }
}
