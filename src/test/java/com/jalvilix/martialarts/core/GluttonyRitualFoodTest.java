/*
 * Checks how the gluttony ritual reacts when a player right-clicks food, before any eating starts.
 * fresh() resets the player and sets the hunger bar, so each case can choose a full player (20) or
 * a hungry one (10). rightClick() puts the food in the main hand and posts the RightClickItem
 * event, returning it so the caller can read whether it was canceled. The cases cover four paths:
 * letting a full player eat the next ritual food, sealing food from a finished phase, wiping
 * progress for a player who switched to the orthodox cultivation path, and resetting on a bite of
 * cake.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CakeBlock;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class GluttonyRitualFoodTest {
    private static MartialData fresh(int food) {
        // The MartialData is read only after the reset. Reset replaces the attachment, so a
        // reference taken earlier would no longer be the player's data.
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        player.getFoodData().setFoodLevel(food);
        return MartialData.get(player);
    }

    /** The player right-clicks the air holding the food, as the host posts it before the item's use. */
    private static PlayerInteractEvent.RightClickItem rightClick(ItemStack food) {
        ServerPlayer player = Host.player();
        // The event reads the item from the given hand, so the food has to be placed there before
        // posting.
        player.setItemInHand(InteractionHand.MAIN_HAND, food);
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
    }

    @Test
    void aFullPlayerHoldingTheNextRitualFoodIsMadeAbleToEatIt() {
        fresh(20);
        // The right-click is let through, and the food level drops from 20 to 19. That leaves the
        // full player hungry enough to eat the beef.
        assertFalse(rightClick(new ItemStack(Items.COOKED_BEEF)).isCanceled());
        assertEquals(19, Host.player().getFoodData().getFoodLevel());
        fresh(20);
        // Bread is not ritual food, so the food level stays at 20.
        rightClick(new ItemStack(Items.BREAD));
        assertEquals(20, Host.player().getFoodData().getFoodLevel(), "only ritual foods");
    }

    @Test
    void foodOfAFinishedPhaseIsSealed() {
        MartialData data = fresh(10);
        data.gluttonyRitualPhase = 1;
        // Phase 1 is already finished, so beef is refused at the right-click.
        assertTrue(rightClick(new ItemStack(Items.COOKED_BEEF)).isCanceled());
        assertEquals(1, data.gluttonyRitualPhase, "refusing a sealed food does not reset the ritual");
    }

    @Test
    void aCultivatorReachingForRitualFoodLosesTheRitualProgress() {
        MartialData data = fresh(10);
        data.gluttonyRitualPhase = 2;
        data.gluttonyRitualCount = 3;
        // The phase and count are set before the path change, so the later asserts show they are
        // wiped when the ritual food is reached for. The right-click itself is not refused.
        Host.run("/martialarts cultivation path orthodox");
        // The attachment is read again after the command, and the asserts below use that copy.
        data = MartialData.get(Host.player());
        assertFalse(rightClick(new ItemStack(Items.COOKED_MUTTON)).isCanceled());
        assertEquals(0, data.gluttonyRitualPhase);
        assertEquals(0, data.gluttonyRitualCount);
    }

    @Test
    void biteOfCakeDuringTheRitualResetsIt() {
        BlockPos pos = new BlockPos(4900, 64, 0);
        // The cake stands far from the other tests' coordinates. It is removed at the end.
        Host.run("setblock 4900 64 0 minecraft:cake");
        MartialData data = fresh(20);
        Host.freshPlayer();
        data.gluttonyRitualPhase = 1;
        data.gluttonyRitualCount = 4;
        Host.run("use 4900 64 0");
        // One tick passes before the block state is read.
        Host.run("tick 1");
        // At food 20 the use does nothing, so the cake keeps 0 bites and the ritual count stays at
        // 4.
        assertEquals(0, Host.level().getBlockState(pos).getValue(CakeBlock.BITES), "a full player cannot eat cake");
        assertEquals(4, data.gluttonyRitualCount);
        Host.player().getFoodData().setFoodLevel(10);
        // At food 10 the same use takes one bite, and that bite resets both ritual counters.
        Host.run("use 4900 64 0");
        Host.run("tick 1");
        assertEquals(1, Host.level().getBlockState(pos).getValue(CakeBlock.BITES));
        assertEquals(0, data.gluttonyRitualPhase);
        assertEquals(0, data.gluttonyRitualCount);
        Host.run("setblock 4900 64 0 minecraft:air");
        // The food level goes back to full for whichever test runs next.
        Host.player().getFoodData().setFoodLevel(20);
    }
}
