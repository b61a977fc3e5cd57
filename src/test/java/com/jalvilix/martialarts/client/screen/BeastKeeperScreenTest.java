/*
 * Client tests for the beast keeper screen. The first test bonds a spirit boar to the player on
 * the server, then opens the screen with /beast and checks its buttons against the server's bond
 * ledger: changing the mode, and a release that only happens after a second confirmation click.
 * The second test builds a screen straight from a payload holding five rows and scrolls it to
 * reach the last row. Neither test depends on state left by the other.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.beasttaming.BeastBondLedgerData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.BeastTamingPackets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class BeastKeeperScreenTest {
    /**
     * Test site for the taming test, away from the coordinates the other client tests build on.
     */
    private static final BlockPos HOME = new BlockPos(3100, 64, 0);

    @Test
    void bondControlsCycleTheModeAndASecondReleaseClickFreesTheBeast() {
        ServerPlayer dev = Host.player();
        Host.run("/martialarts reset");
        BeastBondLedgerData ledger = BeastBondLedgerData.get(Host.server());
        // Existing bonds and taming data are cleared, and the inventory is emptied, so the seal
        // offers below start from nothing.
        Host.dropBonds(dev);
        dev.removeData(ModAttachments.BEAST_TAMING);
        dev.getInventory().clearContent();
        // Lays a 9x9 stone floor one block under HOME, reaching four blocks out on each axis, so
        // the player and the boar stand on solid ground.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) Host.level().setBlockAndUpdate(HOME.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
        }
        dev.teleportTo(HOME.getX() + 0.5, HOME.getY(), HOME.getZ() + 0.5);
        LivingEntity boar = Host.spawn(ModEntities.SPIRIT_BOAR, HOME.getX() + 2.5, HOME.getY(), HOME.getZ() + 0.5);
        // The boar starts at 40% of its maximum health before any seal is offered.
        boar.setHealth(boar.getMaxHealth() * 0.4F);
        // Three spirit rice grains go in the off hand and spirit essence in slot 20, so both are
        // on hand for the three offers below.
        dev.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get(), 3));
        dev.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_ESSENCE.get()));
        // Three seal offers are made, each with a new seal in the main hand; 41 ticks pass before
        // the second and third offers, but none before the first.
        for (int offer = 0; offer < 3; offer++) {
            if (offer > 0) Host.run("tick 41");
            ItemStack seal = new ItemStack(ModItems.BEAST_TAMER_SEAL.get());
            dev.setItemInHand(InteractionHand.MAIN_HAND, seal);
            seal.getItem().interactLivingEntity(seal, dev, boar, InteractionHand.MAIN_HAND);
        }
        // The mode is read before the screen opens, so the cycle click can be checked against it.
        String mode = ledger.record(boar.getUUID()).orElseThrow().mode();

        Minecraft.getInstance().gui.setScreen(null);
        Host.run("/beast");
        assertInstanceOf(BeastKeeperScreen.class, Minecraft.getInstance().gui.screen());
        Host.run("click screen.martialarts.beast_keeper.cycle_mode");
        assertNotEquals(mode, ledger.record(boar.getUUID()).orElseThrow().mode());
        Host.run("click screen.martialarts.beast_keeper.release");
        // Release needs two clicks: after the first one, the ledger must still hold the bond.
        assertTrue(ledger.record(boar.getUUID()).isPresent(), "the first click only asks for confirmation");
        Host.run("click screen.martialarts.beast_keeper.confirm_release");
        assertTrue(ledger.record(boar.getUUID()).isEmpty());
        boar.discard();
    }

    @Test
    void scrollingTheBondListDownShowsTheLastBond() {
        List<BeastTamingPackets.BondRow> bonds = new ArrayList<>();
        // Five rows with the same numbers, told apart only by their id and their "Bond i" name.
        for (int i = 0; i < 5; i++) {
            bonds.add(new BeastTamingPackets.BondRow("beast" + i, "Bond " + i, "spirit_boar", "follow",
                    "minecraft:overworld", 0L, 1, 0, 50, 10L, 10L, 0, 0));
        }
        BeastKeeperScreen screen = new BeastKeeperScreen(
                new BeastTamingPackets.OpenLedgerPayload("session", 0, 0, 0, 5, 8, 1, bonds));
        Minecraft.getInstance().gui.setScreen(screen);
        // Five scroll steps downward, at the screen's centre, are expected to be enough to bring
        // the fifth row, "Bond 4", into view as a button.
        for (int i = 0; i < 5; i++) screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, -1);
        assertTrue(Host.run("screen").contains("[screen button] Bond 4 at"));
        Minecraft.getInstance().gui.setScreen(null);
    }
}
