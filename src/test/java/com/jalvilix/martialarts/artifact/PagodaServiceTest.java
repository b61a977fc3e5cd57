/*
 * Tests the Seven-Story Pagoda as a placed block and as an interior in its own dimension: entry by
 * use, guest and creature access, the floor gates between stories, the cell boundary, and leading
 * creatures out. placed() puts one pagoda down per run at FLOOR and caches its artifact id, and
 * the helpers call it first, so the tests share that block, its PagodaData record and its cell.
 * PagodaData.settings takes the guest flag second and the creature flag third, as the calls that
 * pass record().guestsOpen() and record().creaturesOpen() show. The AfterEach sends anyone left in
 * the pagoda level back out.
 */
package com.jalvilix.martialarts.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SevenStoryPagodaItem;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PagodaServiceTest {
    /**
     * Stone is set here and the pagoda sits one block above it, so PAGODA is both the block and
     * the point that arrival and exit spots are measured from.
     */
    static final BlockPos FLOOR = new BlockPos(2500, -61, 100);
    static final BlockPos PAGODA = FLOOR.above();
    /**
     * Null until the first call to placed(); after that, the id of the shared placed pagoda.
     */
    private static String placedId;

    /** A pagoda Dev owns, placed once per run on the ground (a stone block) in this class's area; returns its artifact id. */
    static synchronized String placed() {
        // The cached id is returned at once, so learning, granting and placing run only on the
        // first call. synchronized stops a second caller from placing a second pagoda.
        if (placedId != null) return placedId;
        ServerPlayer dev = Host.freshPlayer();
        // Dev is brought to realm 1 before the grant command hands out the pagoda item.
        Host.run("/martialarts cultivation learn");
        Host.run("/martialarts cultivation realm 1");
        Host.run("/martialarts artifact grant seven_story_pagoda");
        ItemStack pagoda = dev.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> stack.is(ModItems.SEVEN_STORY_PAGODA.get())).findFirst().orElseThrow();
        dev.getInventory().clearContent();
        Host.level().setBlockAndUpdate(FLOOR, Blocks.STONE.defaultBlockState());
        // Dev stands three blocks south of the spot, clear of the block about to be placed.
        dev.teleportTo(PAGODA.getX() + 0.5, PAGODA.getY(), PAGODA.getZ() + 3.5);
        // The id is read from the item before the item is used on the floor.
        String id = SevenStoryPagodaItem.identity(pagoda).artifactId();
        assertEquals(InteractionResult.SUCCESS, Host.useOn(pagoda, FLOOR));
        placedId = id;
        return id;
    }

    static PagodaData.ArtifactRecord record() {
        return PagodaData.get(Host.server()).artifact(placed());
    }

    static ServerLevel pagodaLevel() {
        return Host.server().getLevel(PagodaService.PAGODA_LEVEL);
    }

    /** The player, standing beside the placed pagoda, uses it with an empty hand. */
    static InteractionResult useThePagoda(ServerPlayer player) {
        placed();
        // A sneak left over from an earlier test is cleared first, because sneaking changes what a
        // use does, as the floor-gate test shows.
        player.setShiftKeyDown(false);
        // Every user stands at the same spot three blocks south of the pagoda.
        player.teleportTo(PAGODA.getX() + 0.5, PAGODA.getY(), PAGODA.getZ() + 3.5);
        return Host.useOn(player, ItemStack.EMPTY, PAGODA);
    }

    /** Dev inside his pagoda, on the first story, by using the placed block. */
    static ServerPlayer devInside() {
        ServerPlayer dev = Host.freshPlayer();
        assertEquals(InteractionResult.SUCCESS_SERVER, useThePagoda(dev));
        return dev;
    }

    private static List<Animal> creaturesNear(ServerLevel level, BlockPos pos, double radius) {
        // The box reaches radius blocks out from pos on each side, and only animals not yet
        // removed count.
        return level.getEntitiesOfClass(Animal.class, new AABB(pos).inflate(radius), animal -> !animal.isRemoved());
    }

    /** Whoever a test left inside the pagoda dimension is brought back to the overworld. */
    @AfterEach
    void leaveThePagoda() {
        for (ServerPlayer player : Host.server().getPlayerList().getPlayers()) {
            player.setShiftKeyDown(false);
            // The level is compared by identity with the pagoda level, and the exit's messages are
            // captured and dropped.
            if (player.level() == pagodaLevel()) Host.capture(() -> PagodaService.emergencyExit(player, true));
        }
    }

    @Test
    void usingThePlacedPagodaTakesItsOwnerToTheFirstStoryOfItsBuiltInterior() {
        ServerPlayer dev = devInside();
        long cell = record().cell();
        assertEquals(pagodaLevel(), dev.level());
        // Arrival is three blocks south of the story-0 gate, and a gate exists at story 6, the
        // highest gate the climbing test uses.
        assertEquals(PagodaService.gatePos(cell, 0).south(3), dev.blockPosition());
        assertTrue(pagodaLevel().getBlockState(PagodaService.gatePos(cell, 6)).is(ModBlocks.PAGODA_FLOOR_GATE.get()));
        assertTrue(record().initialized());
        assertEquals(placed(), PagodaData.get(Host.server()).occupant(dev.getUUID()).orElseThrow().artifactId());
    }

    @Test
    void aGuestEntersOnlyWhileTheOwnerKeepsThePagodaOpen() {
        ServerPlayer guest = Host.otherPlayer("F2PagodaGuest");
        // With guests closed, the guest's use fails and the private message names the owner.
        PagodaData.get(Host.server()).settings(placed(), false, record().creaturesOpen());
        String out = Host.capture(() -> {
            assertInstanceOf(InteractionResult.Fail.class, useThePagoda(guest));
            Host.run("tick 1");
        });
        assertTrue(out.contains("[to F2PagodaGuest (action bar)] message.martialarts.pagoda_portal_private(Dev)"), out);
        assertEquals(Host.server().overworld(), guest.level());

        PagodaData.get(Host.server()).settings(placed(), true, record().creaturesOpen());
        assertEquals(InteractionResult.SUCCESS_SERVER, useThePagoda(guest));
        assertEquals(pagodaLevel(), guest.level());
    }

    @Test
    void theFloorGateClimbsAStoryWrapsAtTheTopAndSneakingBelowTheFirstLeadsOutByThePlacedPagoda() {
        ServerPlayer dev = devInside();
        long cell = record().cell();
        // Using the story-0 gate moves Dev to story 1's arrival spot, and using the story-6 gate
        // wraps back to story 0.
        Host.useOn(ItemStack.EMPTY, PagodaService.gatePos(cell, 0));
        assertEquals(PagodaService.gatePos(cell, 1).south(3), dev.blockPosition());
        Host.useOn(ItemStack.EMPTY, PagodaService.gatePos(cell, 6));
        assertEquals(PagodaService.gatePos(cell, 0).south(3), dev.blockPosition());

        // Sneaking on the lowest gate leaves the interior, lands three blocks north of the placed
        // pagoda and clears Dev's occupancy.
        dev.setShiftKeyDown(true);
        Host.useOn(ItemStack.EMPTY, PagodaService.gatePos(cell, 0));
        assertEquals(Host.server().overworld(), dev.level());
        assertEquals(PAGODA.north(3), dev.blockPosition(), "on the ground beside the pagoda");
        assertFalse(PagodaData.get(Host.server()).occupant(dev.getUUID()).isPresent());
    }

    @Test
    void anOccupantStrayingFromTheCellIsPutBackAndAnIntruderWithoutOneIsSentOut() {
        ServerPlayer dev = devInside();
        long cell = record().cell();
        // Thirty blocks east of the story-2 gate lies outside the cell.
        BlockPos stray = PagodaService.gatePos(cell, 2).east(30);
        dev.teleportTo(stray.getX() + 0.5, stray.getY(), stray.getZ() + 0.5);
        ServerPlayer intruder = Host.otherPlayer("F2PagodaIntruder");
        intruder.teleportTo(pagodaLevel(), stray.getX() + 0.5, stray.getY(), stray.getZ() + 0.5, Set.of(), 0, 0, false);
        // Within five ticks Dev, who has an occupancy record, is returned to story 2's arrival
        // spot, while the intruder, who has none, is sent to the overworld.
        Host.run("tick 5");
        assertEquals(PagodaService.gatePos(cell, 2).south(3), dev.blockPosition());
        assertEquals(Host.server().overworld(), intruder.level());
    }

    @Test
    void aPagodaOpenToCreaturesDrawsInOneStandingBesideIt() {
        PagodaData.get(Host.server()).settings(placed(), record().guestsOpen(), true);
        // A stone block two blocks south of FLOOR gives the cow ground to stand on beside the
        // pagoda.
        Host.level().setBlockAndUpdate(FLOOR.south(2), Blocks.STONE.defaultBlockState());
        Animal cow = Host.spawn(() -> EntityTypes.COW, PAGODA.getX() + 0.5, PAGODA.getY(), PAGODA.getZ() + 2.0);
        Host.run("tick 20");
        // Creature access is closed right after the ticks, before any assertion can fail, so the
        // shared pagoda does not stay open to creatures for later tests.
        PagodaData.get(Host.server()).settings(placed(), record().guestsOpen(), false);
        assertTrue(cow.isRemoved());
        // The cow arrives within half a block of the spot three blocks north of the story-0 gate,
        // and it is discarded so it cannot count in later tests.
        List<Animal> drawnIn = creaturesNear(pagodaLevel(), PagodaService.gatePos(record().cell(), 0).north(3), 0.5D);
        assertEquals(1, drawnIn.size());
        drawnIn.getFirst().discard();
    }

    @Test
    void onlyTheOwnersLeadOnTheGateReleasesTheNearestCreatureOutsideWhereItStays() {
        ServerPlayer dev = devInside();
        BlockPos gate = PagodaService.gatePos(record().cell(), 0);
        Animal cow = EntityTypes.COW.create(pagodaLevel(), EntitySpawnReason.COMMAND);
        // The cow stands 2.5 blocks north of the story-0 gate.
        cow.setPos(gate.getX() + 0.5, gate.getY(), gate.getZ() - 2.5);
        pagodaLevel().addFreshEntity(cow);

        // Guests and creatures are both opened so the guest can enter, yet the guest still cannot
        // release a creature.
        PagodaData.get(Host.server()).settings(placed(), true, true);
        ServerPlayer guest = Host.otherPlayer("F2PagodaGuest");
        useThePagoda(guest);
        // A guest's lead on the gate fails, and the cow stays inside.
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(guest, new ItemStack(Items.LEAD), gate));
        assertEquals(pagodaLevel(), cow.level());

        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(dev, new ItemStack(Items.LEAD), gate));
        // The owner's lead removes the cow from the pagoda level at once. After 20 ticks, one
        // animal stands within 6 blocks of the placed pagoda, and the flag is closed before that
        // count is checked.
        assertTrue(cow.isRemoved());
        Host.run("tick 20");
        PagodaData.get(Host.server()).settings(placed(), true, false);
        List<Animal> released = creaturesNear(Host.server().overworld(), PAGODA, 6.0D);
        assertEquals(1, released.size());
        released.getFirst().discard();
    }
}
