/*
 * Drives the beast taming commands and the tamer's seal against the live host with Dev as the
 * keeper, checking both the shared bond ledger and the bond attachment on the beast. freshKeeper
 * resets Dev to realm 0 with no bonds and no taming data, on a stone pad at HOME. boar spawns
 * spirit boars without AI beside that pad and records them in spawned. Bonding takes three seal
 * offerings 41 ticks apart, with rice in the off hand and essence elsewhere in the inventory. The
 * AfterEach drops Dev's bonds and discards every spawned boar.
 */
package com.jalvilix.martialarts.beasttaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.BeastKeeperScreen;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.jalvilix.martialarts.item.ModItems;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BeastTamingCommandsTest {
    private static final BlockPos HOME = new BlockPos(2900, 64, 0);
    /**
     * Filled by boar(); JUnit makes a new instance for each test, so each test discards only its
     * own boars.
     */
    private final List<LivingEntity> spawned = new ArrayList<>();

    @Test
    void beastOpensTheKeeperLedger() {
        freshKeeper();
        // The screen is cleared first, so the check sees the screen /beast opened and not one left
        // by an earlier test.
        Minecraft.getInstance().gui.setScreen(null);
        Host.run("/beast");
        assertInstanceOf(BeastKeeperScreen.class, Minecraft.getInstance().gui.screen());
    }

    @Test
    void masteryReportsXpAndBondCapacity() {
        ServerPlayer dev = freshKeeper();
        assertTrue(Host.run("/beast mastery").contains("command.martialarts.beast.mastery(0, 0, 0, 1, 0)"));
        bond(dev, boar(2));
        // The five mastery arguments are compared as text before and after one bond, so any change
        // to their order or values breaks this check.
        assertTrue(Host.run("/beast mastery").contains("command.martialarts.beast.mastery(12, 36, 1, 1, 1)"));
    }

    @Test
    void sealBondsACalmedBeastOnTheThirdOfferingWithinCapacity() {
        ServerPlayer dev = freshKeeper();
        LivingEntity first = boar(2);
        ItemStack rice = new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get(), 3);
        dev.setItemInHand(InteractionHand.OFF_HAND, rice);
        giveEssence(dev);
        first.setHealth(first.getMaxHealth());
        // At full health the boar is not calmed and the offering fails, while at 40% it is
        // accepted.
        assertEquals(InteractionResult.FAIL, offer(dev, first));
        first.setHealth(first.getMaxHealth() * 0.4F);
        assertEquals(InteractionResult.SUCCESS_SERVER, offer(dev, first));
        // A second offering in the same tick fails, so offerings need a wait, and 41 ticks is
        // enough.
        assertEquals(InteractionResult.FAIL, offer(dev, first));
        Host.run("tick 41");
        offer(dev, first);
        // After two offerings the boar is still unbonded. The third offering bonds it and uses up
        // all three rice and the one essence.
        assertTrue(ledger().record(first.getUUID()).isEmpty());
        Host.run("tick 41");
        assertEquals(InteractionResult.SUCCESS_SERVER, offer(dev, first));
        assertTrue(rice.isEmpty());
        assertEquals(0, dev.getInventory().countItem(ModItems.SPIRIT_ESSENCE.get()));
        assertEquals(dev.getUUID(), ledger().record(first.getUUID()).orElseThrow().ownerUuid());
        assertTrue(first.getData(ModAttachments.BEAST_BOND).bonded());

        LivingEntity second = boar(-2);
        ItemStack more = new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get(), 3);
        dev.setItemInHand(InteractionHand.OFF_HAND, more);
        // A second boar is refused at realm 0 without taking any rice, and it is accepted once Dev
        // reaches realm 1.
        assertEquals(InteractionResult.FAIL, offer(dev, second));
        assertEquals(3, more.getCount());
        Host.run("/martialarts cultivation realm 1");
        assertEquals(InteractionResult.SUCCESS_SERVER, offer(dev, second));
    }

    @Test
    void theSealInHandTheOfferingInTheOtherAndEssenceInAnotherSlotBondABoarByTheLaunchersInputs() {
        ServerPlayer dev = freshKeeper();
        LivingEntity beast = boar(2);
        // Slot 1 gets 16 essence and slot 0 the seal through the select and hold inputs, so each
        // interact goes through the player's own hand instead of calling the item.
        Host.run("select 1");
        Host.run("hold martialarts:spirit_essence 16");
        Host.run("select 0");
        Host.run("hold martialarts:beast_tamer_seal");
        Host.run("offhand martialarts:spirit_rice_grain 3");
        for (int offer = 0; offer < 3; offer++) {
            Host.run("interact " + beast.getId());
            Host.run("tick 41");
        }
        assertTrue(beast.getData(ModAttachments.BEAST_BOND).bonded());
        // One essence is spent on the bond, leaving 15 of the 16.
        assertEquals(15, dev.getInventory().getItem(1).getCount());
    }

    @Test
    void orderStepsTheBondToTheRequestedMode() {
        ServerPlayer dev = freshKeeper();
        LivingEntity beast = boar(2);
        bond(dev, beast);
        String id = beast.getUUID().toString();
        // The order message ends with the mode's translation key, and the mode is written both to
        // the beast's attachment and to the ledger record.
        String out = Host.run("/beast order " + id + " guard");
        assertTrue(out.contains("command.martialarts.beast.ordered("), out);
        assertTrue(out.contains("screen.martialarts.beast_keeper.mode.guard)"), out);
        assertEquals(BeastBondState.Mode.GUARD, beast.getData(ModAttachments.BEAST_BOND).commandMode());
        assertEquals(BeastBondState.Mode.GUARD, ledger().record(beast.getUUID()).orElseThrow().commandMode());
        Host.run("/beast order " + id + " follow");
        assertEquals(BeastBondState.Mode.FOLLOW, ledger().record(beast.getUUID()).orElseThrow().commandMode());
    }

    @Test
    void recallBringsAnActiveBeastBehindItsOwnerButNotOneBeyondCapacity() {
        ServerPlayer dev = freshKeeper();
        // Realm 1 is needed to bond two boars. Dropping back to realm 0 leaves only the older bond
        // active, so only the first boar is recalled from 40 blocks away.
        Host.run("/martialarts cultivation realm 1");
        LivingEntity first = boar(2);
        LivingEntity second = boar(-2);
        bond(dev, first);
        bond(dev, second);
        Host.run("/martialarts cultivation realm 0");
        first.teleportTo(HOME.getX() + 40.5, HOME.getY(), HOME.getZ() + 0.5);
        second.teleportTo(HOME.getX() - 40.5, HOME.getY(), HOME.getZ() + 0.5);
        Host.run("/beast recall " + first.getUUID());
        Host.run("/beast recall " + second.getUUID());
        assertTrue(first.distanceTo(dev) < 4.0F, "first beast at " + first.position());
        assertTrue(second.distanceTo(dev) > 30.0F, "dormant beast at " + second.position());
    }

    @Test
    void releaseNeedsConfirmAndAnOwnedBeast() {
        ServerPlayer dev = freshKeeper();
        LivingEntity beast = boar(2);
        bond(dev, beast);
        // Without confirm the release does nothing, and a malformed id and an id Dev does not own
        // are each rejected with their own error.
        Host.run("/beast release " + beast.getUUID());
        assertTrue(ledger().record(beast.getUUID()).isPresent());
        assertTrue(Host.run("/beast release not-a-uuid confirm").contains("command.martialarts.beast.error.invalid_id"));
        assertTrue(Host.run("/beast release " + UUID.randomUUID() + " confirm").contains("command.martialarts.beast.error.not_owned"));

        // A confirmed release removes both the ledger record and the beast's bond flag, after
        // which recall treats the boar as not owned.
        Host.run("/beast release " + beast.getUUID() + " confirm");
        assertTrue(ledger().record(beast.getUUID()).isEmpty());
        assertFalse(beast.getData(ModAttachments.BEAST_BOND).bonded());
        assertTrue(Host.run("/beast recall " + beast.getUUID()).contains("command.martialarts.beast.error.not_owned"));
    }

    @Test
    void helpPrintsTwoLines() {
        String out = Host.run("/beast help");
        assertTrue(out.contains("command.martialarts.beast.help.1") && out.contains("command.martialarts.beast.help.2"), out);
    }

    /** Other tests tame with Dev too, so no bond or boar of this class outlives its test. */
    @AfterEach
    void dropBondsAndBoars() {
        Host.dropBonds(Host.player());
        spawned.forEach(LivingEntity::discard);
        spawned.clear();
    }

    private static BeastBondLedgerData ledger() {
        return BeastBondLedgerData.get(Host.server());
    }

    /** Dev at realm 0 with no bonds and a new keeper's journal, on a stone floor at HOME. */
    private static ServerPlayer freshKeeper() {
        ServerPlayer dev = Host.player();
        // The reset, the dropped bonds and the removed taming data together give the zero mastery
        // counts that the mastery test expects first.
        Host.run("/martialarts reset");
        Host.dropBonds(Host.player());
        dev.removeData(ModAttachments.BEAST_TAMING);
        dev.getInventory().clearContent();
        // Lays a 17 by 17 stone floor one block below HOME, so Dev and the boars stand on solid
        // ground.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) Host.level().setBlockAndUpdate(HOME.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
        }
        dev.teleportTo(HOME.getX() + 0.5, HOME.getY(), HOME.getZ() + 0.5);
        return dev;
    }

    /** A spirit boar dx blocks east of HOME, worn down below its calm health. */
    private LivingEntity boar(int dx) {
        SpiritBeastEntity boar = ModEntities.SPIRIT_BOAR.get().create(Host.level(), EntitySpawnReason.COMMAND);
        // It stays where it was put, within reach of the offerings, instead of strolling off.
        boar.setNoAi(true);
        boar.teleportTo(HOME.getX() + dx + 0.5, HOME.getY(), HOME.getZ() + 0.5);
        Host.level().addFreshEntity(boar);
        // 0.4 of max health: the seal test shows that full health is refused and this level is
        // accepted.
        boar.setHealth(boar.getMaxHealth() * 0.4F);
        spawned.add(boar);
        return boar;
    }

    /** One spirit essence in the backpack (slot 20), clear of the hand that holds the seal. */
    private static void giveEssence(ServerPlayer dev) {
        dev.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_ESSENCE.get()));
    }

    /** Right-clicks the beast with the tamer's seal in the main hand, as the host hands the click to the item. */
    private static InteractionResult offer(ServerPlayer dev, LivingEntity beast) {
        ItemStack seal = new ItemStack(ModItems.BEAST_TAMER_SEAL.get());
        dev.setItemInHand(InteractionHand.MAIN_HAND, seal);
        // A new seal is put in the main hand on each call, and the rice offered is whatever the
        // off hand already holds.
        return seal.getItem().interactLivingEntity(seal, dev, beast, InteractionHand.MAIN_HAND);
    }

    /** Bonds the boar with three rice offerings, 41 ticks apart. */
    private static void bond(ServerPlayer dev, LivingEntity boar) {
        dev.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get(), 3));
        giveEssence(dev);
        for (int offer = 0; offer < 3; offer++) {
            // The first offering has no wait, and each later offering waits 41 ticks, enough for
            // it to be taken.
            if (offer > 0) Host.run("tick 41");
            offer(dev, boar);
        }
        assertTrue(ledger().record(boar.getUUID()).isPresent(), "the boar did not bond");
    }
}
