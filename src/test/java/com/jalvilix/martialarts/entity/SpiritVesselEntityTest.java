/*
 * Exercises deployable spirit vessels end to end through the test host. The deploy helper resets
 * mod state, lays stone, puts the player two blocks away with an empty inventory and uses a hull
 * item on the block, then returns the first vessel found nearby. The tests feed fuel, ride a
 * flying sword and pack it back into its hull with its fuel kept, charge an aegis ward that must
 * absorb part of a rider's damage, and steer a skiff with movement keys. A cloud palace ark must
 * pack up while keeping its cabin record and its cloudstone floor.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.artifact.CloudPalaceArkData;
import com.jalvilix.martialarts.artifact.CloudPalaceCabinService;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.VesselFormationModule;
import com.jalvilix.martialarts.item.ModItems;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SpiritVesselEntityTest {
    /** Dev beside a vessel he has just deployed from the hull onto a stone block at the position. */
    private static SpiritVesselEntity deploy(BlockPos ground, Supplier<? extends Item> hull) {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        // Dismounts the shared player in case an earlier test left him riding.
        player.stopRiding();
        Host.level().setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        player.teleportTo(ground.getX() + 2, ground.getY() + 1, ground.getZ());
        // Empties the inventory, so later searches for the packed hull find only what this test
        // produced.
        player.getInventory().clearContent();
        // Chat is captured during placement, so if no vessel appears the assertion error carries
        // the placement's messages.
        String out = Host.capture(() -> Host.useOn(new ItemStack(hull.get()), ground));
        // The vessel is searched for within 2 blocks of the ground block rather than at an exact
        // position.
        return Host.level().getEntitiesOfClass(SpiritVesselEntity.class, new AABB(ground).inflate(2.0D))
                .stream().findFirst().orElseThrow(() -> new AssertionError(out));
    }

    @Test
    void aDeployedVesselTakesFuelCarriesItsOwnerAndPacksBackIntoItsHull() {
        SpiritVesselEntity vessel = deploy(new BlockPos(5600, 63, 5200), ModItems.GRAND_FLYING_SWORD);
        ServerPlayer player = Host.player();

        // Two low spirit stones are offered: exactly one must be consumed, and fuel must rise.
        ItemStack stones = new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 2);
        int fuel = vessel.fuel();
        Host.interact(vessel, stones);
        assertEquals(1, stones.getCount());
        assertTrue(vessel.fuel() > fuel);

        // An empty-handed click mounts the player on the vessel.
        Host.interact(vessel, ItemStack.EMPTY);
        assertSame(vessel, player.getVehicle());
        // Fuel after refuelling; this value must survive packing into the hull and redeploying.
        int fueled = vessel.fuel();
        // A sneaking empty-handed click instead removes the vessel, dismounts the rider and puts
        // the hull back in the inventory.
        player.setShiftKeyDown(true);
        Host.interact(vessel, ItemStack.EMPTY);
        player.setShiftKeyDown(false);
        assertTrue(vessel.isRemoved());
        assertFalse(player.isPassenger());
        ItemStack hull = player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> stack.is(ModItems.GRAND_FLYING_SWORD.get())).findFirst().orElseThrow();

        // Using the returned hull on the same stone redeploys it, and the lookup is centred one
        // block above the ground.
        Host.useOn(hull, new BlockPos(5600, 63, 5200));
        SpiritVesselEntity redeployed = Host.level().getEntitiesOfClass(SpiritVesselEntity.class,
                new AABB(new BlockPos(5600, 64, 5200)).inflate(2.0D)).getFirst();
        assertEquals(fueled, redeployed.fuel());
        redeployed.discard();
    }

    @Test
    void anAegisWardTakesPartOfARidersDamageFromItsCharge() {
        SpiritVesselEntity vessel = deploy(new BlockPos(5610, 63, 5200), ModItems.SPIRIT_SKIFF_HULL);
        ServerPlayer player = Host.player();
        // Learning the eight-gate ward and being given exactly the aegis ward's required mastery
        // are what let the plate install below.
        FormationSites.learn(FormationKnowledge.get(player), FormationType.EIGHT_GATE_WARD);
        FormationKnowledge.get(player).awardPractice(VesselFormationModule.AEGIS_WARD.requiredMastery());
        Host.interact(vessel, new ItemStack(ModItems.SPIRIT_STONE_LOW.get()));
        Host.interact(vessel, new ItemStack(ModItems.AEGIS_WARD_PLATE.get()));
        assertTrue(vessel.hasFormation(SpiritVesselEntity.FORMATION_WARD));
        // The ward charges once a second, starting 100 ticks after its last hit.
        Host.run("tick 120");
        int charge = vessel.aegisCharge();
        assertTrue(charge > 0);
        // Mounts the player, so the hit below lands on a rider of the warded vessel.
        Host.interact(vessel, ItemStack.EMPTY);

        double body = BodyHealthService.current(player);
        // Unwarded body loss from a 10-point hit is 10 × (1 − natural defence). For example,
        // defence 0.2 gives 8, so the ward must cut the loss below 7.5.
        float taken = 10.0F * (1.0F - MartialData.get(player).naturalDefense());
        player.hurtServer(Host.level(), Host.level().damageSources().generic(), 10.0F);
        // The hit must draw down the ward's charge as well as reduce the loss.
        assertTrue(vessel.aegisCharge() < charge);
        assertTrue(body - BodyHealthService.current(player) < taken - 0.5F);
        player.stopRiding();
        vessel.discard();
        // Resets again, so the learned formation and mastery do not carry into later tests.
        Host.run("/martialarts reset");
    }

    @Test
    void aPilotsMovementKeysSteerALiftedSkiffAhead() {
        // Faces yaw 0 and pitch 0 before deploying, which is +z in Minecraft, so forward input
        // moves the skiff along z.
        Host.run("look 0 0");
        SpiritVesselEntity skiff = deploy(new BlockPos(5620, 63, 5200), ModItems.SPIRIT_SKIFF_HULL);
        // Learning verdant breath and using the brush on the skiff inscribe a formation. With fuel
        // and a pilot aboard, the skiff is expected to answer movement keys.
        FormationSites.learn(FormationKnowledge.get(Host.player()), FormationType.VERDANT_BREATH);
        Host.interact(skiff, new ItemStack(ModItems.FORMATION_BRUSH.get()));
        Host.interact(skiff, new ItemStack(ModItems.SPIRIT_STONE_LOW.get()));
        Host.interact(skiff, ItemStack.EMPTY);
        double z = skiff.getZ();
        Host.run("move forward 20");
        // A move count of 20 must advance z by 20 × 0.27 = 5.4 blocks, within 0.01.
        assertEquals(z + 20 * 0.27D, skiff.getZ(), 0.01D);
        Host.player().stopRiding();
        skiff.discard();
        Host.run("/martialarts reset");
    }

    @Test
    void aDeployedCloudPalaceArkLaysItsCabinFloorAndPacksUpKeepingItsArk() {
        SpiritVesselEntity ark = deploy(new BlockPos(2800, 63, 500), ModItems.CLOUD_PALACE_ARK_HULL);
        Host.run("tick 1");
        ServerPlayer player = Host.player();
        player.setShiftKeyDown(true);
        Host.interact(ark, ItemStack.EMPTY);
        player.setShiftKeyDown(false);
        ItemStack hull = player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> stack.is(ModItems.CLOUD_PALACE_ARK_HULL.get())).findFirst().orElseThrow();
        // Packing writes the ark's id into the hull's custom data under ArkId. The record it names
        // must be portable with its cabin initialized, and the cabin level must still hold
        // cloudstone at the cell's origin.
        String arkId = hull.get(DataComponents.CUSTOM_DATA).copyTag().getStringOr("ArkId", "");
        CloudPalaceArkData.ArkRecord record = CloudPalaceArkData.get(Host.server()).record(UUID.fromString(arkId));
        assertEquals(CloudPalaceArkData.Lifecycle.PORTABLE, record.lifecycle());
        assertTrue(record.cabinInitialized());
        assertTrue(Host.server().getLevel(CloudPalaceCabinService.CABIN_LEVEL)
                .getBlockState(CloudPalaceCabinService.cellOrigin(record.cellIndex())).is(ModBlocks.CLOUDSTONE.get()));
    }
}
