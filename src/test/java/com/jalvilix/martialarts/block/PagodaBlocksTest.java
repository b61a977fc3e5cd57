/*
 * Tests the seven-story pagoda block and item against one pagoda that is placed once per run and
 * shared through a static cache. placed grants the artifact with admin commands, keeps a reference
 * to the granted stack, empties the inventory and uses the stack on a stone floor. record looks up
 * the artifact's PagodaData entry afresh on each call, so assertions see current settings. The
 * tests then check placement, owner toggles of guest and creature access, refusal of a stranger,
 * and that an unstamped item takes its carrier's identity on an inventory tick.
 */
package com.jalvilix.martialarts.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.artifact.PagodaData;
import com.jalvilix.martialarts.block.entity.SevenStoryPagodaBlockEntity;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SevenStoryPagodaItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PagodaBlocksTest {
    private static final BlockPos FLOOR = new BlockPos(4400, 63, 0);
    private static final BlockPos PAGODA = FLOOR.above();
    /**
     * This stays null until the first successful placement. Later tests find the pagoda in
     * whatever state earlier tests left it.
     */
    private static String placedId;

    /** The pagoda the admin command granted to Dev, placed once per run on a stone floor; returns its artifact id. */
    private static synchronized String placed() {
        // The synchronized method and the cache together ensure the pagoda is placed at most once
        // per run, even if tests call this concurrently.
        if (placedId != null) return placedId;
        ServerPlayer player = Host.player();
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        Host.run("/martialarts cultivation learn");
        Host.run("/martialarts cultivation realm 1");
        Host.run("/martialarts artifact grant seven_story_pagoda");
        ItemStack pagoda = ItemStack.EMPTY;
        // Every slot is scanned; if several hold a pagoda the last one wins, and the stack stays
        // EMPTY if none does.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(ModItems.SEVEN_STORY_PAGODA.get())) pagoda = player.getInventory().getItem(i);
        }
        // Clearing the inventory empties the slots, but the stack object is still reachable
        // through the local variable that is used below.
        player.getInventory().clearContent();
        Host.level().setBlockAndUpdate(FLOOR, Blocks.STONE.defaultBlockState());
        // The player stands 3.5 blocks off the pagoda on the positive z side, within reach of the
        // floor block.
        player.teleportTo(PAGODA.getX() + 0.5, PAGODA.getY(), PAGODA.getZ() + 3.5);
        // The id is read before placement, so it stays available even if placing shrinks the stack
        // to empty.
        String id = SevenStoryPagodaItem.identity(pagoda).artifactId();
        assertEquals(InteractionResult.SUCCESS, Host.useOn(pagoda, FLOOR));
        // The cache is set only after the placement assertion passes, so a failed placement leaves
        // it null and the next call tries again.
        placedId = id;
        return id;
    }

    private static PagodaData.ArtifactRecord record() {
        return PagodaData.get(Host.server()).artifact(placed());
    }

    @Test
    void pagodaItemPlacesTheOwnersPagoda() {
        String id = placed();
        SevenStoryPagodaBlockEntity pagoda = assertInstanceOf(SevenStoryPagodaBlockEntity.class, Host.level().getBlockEntity(PAGODA));
        assertEquals(id, pagoda.artifactId());
        assertTrue(record().placed());
        // validExterior is checked against the live record of the placed pagoda.
        assertTrue(SevenStoryPagodaBlock.validExterior(Host.level(), PAGODA, pagoda, record()));
    }

    @Test
    void ownerTogglesGuestsBySneakingAndCreaturesWithALead() {
        placed();
        ServerPlayer player = Host.player();
        // The current values are captured first because the shared pagoda may already have been
        // toggled by another test, so each change is checked by inequality, not against a fixed
        // value.
        boolean guests = record().guestsOpen();
        boolean creatures = record().creaturesOpen();
        player.setShiftKeyDown(true);
        // An empty-hand use while sneaking toggles guest access, and the lead use below toggles
        // creature access.
        Host.useOn(ItemStack.EMPTY, PAGODA);
        player.setShiftKeyDown(false);
        assertNotEquals(guests, record().guestsOpen());
        Host.useOn(new ItemStack(Items.LEAD), PAGODA);
        assertNotEquals(creatures, record().creaturesOpen());
    }

    @Test
    void aStrangerCannotChangeThePagodaSettings() {
        placed();
        boolean guests = record().guestsOpen();
        ServerPlayer stranger = Host.otherPlayer("T4Stranger");
        stranger.setShiftKeyDown(true);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(PAGODA), Direction.UP, PAGODA, false);
        // The block state's use handlers are called directly with a hit on the top face, so the
        // stranger's attempt is evaluated without Host.useOn.
        InteractionResult result = Host.level().getBlockState(PAGODA).useWithoutItem(Host.level(), stranger, hit);
        stranger.setShiftKeyDown(false);
        assertInstanceOf(InteractionResult.Fail.class, result);
        assertEquals(guests, record().guestsOpen());
        // A lead in the stranger's hand is refused as well, and the hand is emptied afterwards.
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD));
        assertInstanceOf(InteractionResult.Fail.class, Host.level().getBlockState(PAGODA)
                .useItemOn(stranger.getMainHandItem(), Host.level(), stranger, InteractionHand.MAIN_HAND, hit));
        stranger.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void anUnstampedPagodaIsImprintedToItsCarrier() {
        ServerPlayer carrier = Host.otherPlayer("T4Builder");
        ItemStack pagoda = new ItemStack(ModItems.SEVEN_STORY_PAGODA.get());
        assertTrue(SevenStoryPagodaItem.identity(pagoda).ownerId().isEmpty());
        // A single inventory tick in the carrier's hands stamps both an owner id and a non-empty
        // artifact id onto the fresh stack.
        pagoda.getItem().inventoryTick(pagoda, Host.level(), carrier, null);
        assertEquals(carrier.getUUID().toString(), SevenStoryPagodaItem.identity(pagoda).ownerId());
        assertFalse(SevenStoryPagodaItem.identity(pagoda).artifactId().isEmpty());
    }
}
