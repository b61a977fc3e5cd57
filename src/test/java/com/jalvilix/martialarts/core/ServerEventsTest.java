/*
 * Drives the mod's server-side event handlers through the Host harness, which joins players, runs
 * commands, advances ticks and captures the payloads sent to players. Most tests begin with
 * "/martialarts reset" on the shared main player, or use a freshly joined named player so the main
 * player's state is left alone. Assertions compare body health from BodyHealthService against
 * vanilla health, absorption and duel state. Spawned mobs and duellists are placed at far-off
 * coordinates, and most tests discard their mobs and reset again before returning so the next test
 * starts clean.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.jalvilix.martialarts.entity.boss.AzureDragonEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class ServerEventsTest {
    @Test
    void loginSendsAPlayerWithoutACharacterToCharacterCreation() {
        // Joining a new named player fires the login handler, and the captured output shows
        // whether the character-creation payload was sent to that player.
        String out = Host.capture(() -> Host.otherPlayer("Newcomer"));
        assertTrue(out.contains("[payload to Newcomer] martialarts:open_char_creation"), out);
    }

    @Test
    void combatDamageSpendsAbsorptionThenBodyWhileLifeDamageHitsLife() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        ServerLevel level = Host.level();
        double body = BodyHealthService.current(player);
        // The fraction of a blow that gets past natural defense. For example, a defense of 0.2
        // leaves 0.8, so a 10-point blow becomes 8, of which 4 go to absorption and 4 to the body.
        float taken = 1.0F - MartialData.get(player).naturalDefense();
        player.setAbsorptionAmount(4.0F);
        assertTrue(player.hurtServer(level, level.damageSources().generic(), 10.0F));
        assertEquals(0.0F, player.getAbsorptionAmount());
        // Vanilla health stays full because combat damage is routed to body health instead.
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertEquals(body - (10.0F * taken - 4.0F), BodyHealthService.current(player), 1.0E-4);

        // Drowning counts as life damage: it lowers vanilla health by the mitigated amount and
        // leaves the body untouched, as the next two assertions check.
        player.hurtServer(level, level.damageSources().drown(), 3.0F);
        assertEquals(player.getMaxHealth() - 3.0F * taken, player.getHealth(), 1.0E-4);
        assertEquals(body - (10.0F * taken - 4.0F), BodyHealthService.current(player), 1.0E-4);
        Host.run("/martialarts reset");
        // The reset does not restore the vanilla health lost to drowning, so it is refilled here
        // for later tests.
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void aZombieWalksUpToThePlayerAndItsBlowsLandOnTheBody() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        player.teleportTo(5460, 64, 5000);
        double body = BodyHealthService.current(player);
        // Six blocks from the player, so the zombie has to walk before it can strike.
        Zombie zombie = Host.spawn(() -> EntityTypes.ZOMBIE, 5466, 64, 5000);
        // Sixty ticks is three seconds at the normal rate, enough to close the gap and land some
        // blows.
        Host.run("tick 60");
        assertTrue(zombie.distanceTo(player) < 2.0F, "zombie at " + zombie.position());
        assertTrue(BodyHealthService.current(player) < body);
        // At most one blow a second: the player outlasts the first seconds beside it.
        assertTrue(player.isAlive());
        zombie.discard();
        Host.run("/martialarts reset");
    }

    @Test
    void duelCountdownCancelsDamageAndAFinishingBlowWinsTheBoutInstead() {
        Host.run("/martialarts reset");
        ServerPlayer rival = Host.otherPlayer("DuelRival");
        Host.player().teleportTo(5400, 64, 5000);
        rival.teleportTo(5402, 64, 5000);
        Host.run("/duel DuelRival");
        Host.runAs(rival, "/duel accept");
        double body = BodyHealthService.current(rival);
        // During the countdown, hurtServer reports no damage and the rival's body is unchanged.
        assertFalse(rival.hurtServer(Host.level(), Host.level().damageSources().playerAttack(Host.player()), 5.0F));
        assertEquals(body, BodyHealthService.current(rival));

        // Two hundred ticks outlast the countdown, after which isOpponent confirms the bout is
        // live.
        Host.run("tick 200");
        assertTrue(DuelManager.isOpponent(rival, Host.player()));
        // A blow large enough to kill is cancelled, ends the duel and leaves the rival alive, so a
        // finishing blow decides the bout instead of killing.
        assertFalse(rival.hurtServer(Host.level(), Host.level().damageSources().playerAttack(Host.player()), 100000.0F));
        assertFalse(DuelManager.isDueling(rival));
        assertTrue(rival.isAlive());
        // Duel leftovers are held in static combat state, which is cleared here so later tests see
        // no bout.
        TrackingTechniqueState.clearTransientCombat();
    }

    @Test
    void aBlowThatBreaksTheBodyKillsThePlayer() {
        ServerPlayer doomed = Host.otherPlayer("BodyBreaker");
        doomed.hurtServer(Host.level(), Host.level().damageSources().generic(), 100000.0F);
        // Body health stops at zero rather than going negative, and reaching zero kills the
        // player.
        assertEquals(0.0D, BodyHealthService.current(doomed));
        assertTrue(doomed.isDeadOrDying());
    }

    @Test
    void regenerationAndASaturatedStomachMendTheBodyOnTheirCadence() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        // Eight damage leaves the body below its maximum, so healing shows up.
        player.hurtServer(Host.level(), Host.level().damageSources().generic(), 8.0F);
        double body = BodyHealthService.current(player);
        player.getFoodData().setFoodLevel(20);
        // A full food bar with no saturation keeps the stomach from healing, so only regeneration
        // acts in the first phase.
        player.getFoodData().setSaturation(0.0F);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0));
        Host.run("tick 60");
        assertEquals(body + 1.0D, BodyHealthService.current(player), 1.0E-4);

        player.removeEffect(MobEffects.REGENERATION);
        player.getFoodData().setSaturation(3.0F);
        // With saturation restored, nothing heals for nine ticks; the tenth tick adds 0.5, giving
        // a cadence of 0.5 every ten ticks.
        Host.run("tick 9");
        assertEquals(body + 1.0D, BodyHealthService.current(player), 1.0E-4);
        Host.run("tick 1");
        assertEquals(body + 1.5D, BodyHealthService.current(player), 1.0E-4);
        Host.run("/martialarts reset");
    }

    @Test
    void aBareHandedBlowLandsWithTheCultivationFistsForce() {
        Host.run("/martialarts reset");
        // Realm 1 raises the fist above the vanilla 1 damage, as the next assertion checks.
        Host.run("/martialarts cultivation realm 1");
        ServerPlayer player = Host.player();
        ServerLevel level = Host.level();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Zombie zombie = Host.spawn(() -> EntityTypes.ZOMBIE, 5410, 64, 5010);
        // Without its armour, which would take a share of each blow.
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        // The expected fist force, computed from the same cultivation data and the current attack
        // strength.
        float fist = (float) MartialData.get(player).cultivationUnarmedDamage(player.getAttackStrengthScale(0.5F));
        assertTrue(fist > 1.0F);

        // The posted attack event makes the next player hit land with the fist force instead of
        // the 1.0 passed in; the second hit lands with the plain 1.0, so each posted event covers
        // one blow.
        NeoForge.EVENT_BUS.post(new AttackEntityEvent(player));
        zombie.hurtServer(level, level.damageSources().playerAttack(player), 1.0F);
        assertEquals(zombie.getMaxHealth() - fist, zombie.getHealth(), 1.0E-4);
        zombie.hurtServer(level, level.damageSources().playerAttack(player), 1.0F);
        assertEquals(zombie.getMaxHealth() - fist - 1.0F, zombie.getHealth(), 1.0E-4);
        zombie.discard();
        Host.run("/martialarts reset");
    }

    @Test
    void theRealmFistIsRescaledForADivineBeastAndStillKillsASpiritBoar() {
        Host.run("/martialarts reset");
        Host.run("/martialarts cultivation learn");
        Host.run("/martialarts cultivation realm 4");
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        AzureDragonEntity dragon = Host.spawn(ModEntities.AZURE_DRAGON, 5430, 64, 5010);
        SpiritBeastEntity boar = Host.spawn(ModEntities.SPIRIT_BOAR, 5434, 64, 5010);
        // The dragon's armour would take its own share after the rescale.
        dragon.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        dragon.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(0.0D);
        // Both attacks go through the command path, with the same realm-4 fist used on each
        // target.
        Host.run("attack " + dragon.getId());
        Host.run("attack " + boar.getId());
        // 2,400 x 1,024 / 270,000 is about 9.1 of the dragon's 1,024.
        assertEquals(dragon.getMaxHealth() - 9.1F, dragon.getHealth(), 0.05F);
        // The same fist that barely scratches the dragon is enough to kill the boar.
        assertTrue(boar.isDeadOrDying());
        dragon.discard();
        Host.run("/martialarts reset");
    }

    @Test
    void loggingOutEndsThePlayersDuel() {
        ServerPlayer leaver = Host.otherPlayer("DuelLeaver");
        ServerPlayer stayer = Host.otherPlayer("DuelStayer");
        leaver.teleportTo(5420, 64, 5000);
        stayer.teleportTo(5422, 64, 5000);
        Host.runAs(leaver, "/duel DuelStayer");
        Host.runAs(stayer, "/duel accept");
        assertTrue(DuelManager.isDueling(stayer));
        // Posting the logout event for the leaver ends the duel for the player left behind.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaver));
        assertFalse(DuelManager.isDueling(stayer));
    }

    @Test
    void aRespawnedFighterStrikesWithTheBodyAndStyleTheyCultivated() {
        ServerPlayer fighter = Host.otherPlayer("F3Reborn");
        Host.run("/martialarts stats set body 5 F3Reborn");
        Host.run("/martialarts style tiger F3Reborn");
        fighter.hurtServer(Host.level(), Host.level().damageSources().genericKill(), 100000.0F);
        // Respawning yields a new player object; its attack damage must be rebuilt from the stored
        // body stat and style.
        ServerPlayer reborn = Host.server().getPlayerList().respawn(fighter);
        // (1 + 4 body levels x 0.35) x 1.10 for the tiger style
        assertEquals(2.64D, reborn.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
    }
}
