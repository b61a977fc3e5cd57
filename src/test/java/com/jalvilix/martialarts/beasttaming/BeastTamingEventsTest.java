/*
 * Exercises beast taming on a live server through the Host helper. One test brings a spirit boar
 * to 30% health and uses a Beast Tamer Seal on it while grain is held, then checks the boar can
 * neither take a target nor land a mob attack. The other attaches a bonded-juvenile bond to a boar
 * and checks that killing it drops no meat. Both tests work in the shared world at their own
 * coordinates, and each removes what it spawns.
 */
package com.jalvilix.martialarts.beasttaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.jalvilix.martialarts.item.ModItems;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class BeastTamingEventsTest {
    @Test
    void aCourtedBeastDropsItsTargetAndCannotHurtAnyone() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        player.teleportTo(5800, 64, 5000);
        SpiritBeastEntity boar = Host.spawn(ModEntities.SPIRIT_BOAR, 5801, 64, 5000);
        // A second, untouched boar serves as the control: setTarget does take hold on it, so a
        // null target on the first boar later comes from the seal use and not from setTarget being
        // ignored.
        SpiritBeastEntity wildBoar = Host.spawn(ModEntities.SPIRIT_BOAR, 5806, 64, 5000);
        wildBoar.setTarget(player);
        assertSame(player, wildBoar.getTarget());

        boar.setHealth(boar.getMaxHealth() * 0.3F);
        ItemStack seal = new ItemStack(ModItems.BEAST_TAMER_SEAL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, seal);
        // Three grains sit in the off hand only while the seal is used, and are cleared right
        // afterwards so later steps run with an empty off hand.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get(), 3));
        assertTrue(seal.getItem().interactLivingEntity(seal, player, boar, InteractionHand.MAIN_HAND).consumesAction());
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

        boar.setTarget(player);
        // After courting, the setTarget call must be refused, leaving the boar with no target.
        assertNull(boar.getTarget());
        // A false return from hurtServer means the boar's mob-attack damage source dealt nothing
        // to the player.
        assertFalse(player.hurtServer(Host.level(), Host.level().damageSources().mobAttack(boar), 5.0F));
        // Both boars are discarded so they do not linger in the shared world for other tests.
        boar.discard();
        wildBoar.discard();
    }

    @Test
    void aKilledJuvenileDropsNothing() {
        SpiritBeastEntity juvenile = Host.spawn(ModEntities.SPIRIT_BOAR, 5820, 64, 5000);
        // Fresh random ids keep this bond from pointing at any player in the world, and the
        // current game time is passed as its start.
        juvenile.setData(ModAttachments.BEAST_BOND, BeastBondState.bondedJuvenile(UUID.randomUUID(), UUID.randomUUID(),
                UUID.randomUUID(), UUID.randomUUID(), 1, Host.level().getGameTime()));
        // A player attack of 100000 damage kills the boar in one hit, and because a player made
        // the kill, ordinary loot would be expected.
        juvenile.hurtServer(Host.level(), Host.level().damageSources().playerAttack(Host.player()), 100000.0F);
        assertTrue(juvenile.isRemoved());
        // A meat count of zero shows that the juvenile bond suppresses the boar's drop.
        assertEquals(0, Host.dropped(juvenile, ModItems.SPIRIT_BOAR_MEAT.get()));
    }
}
