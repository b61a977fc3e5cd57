/*
 * Tests ultimate techniques and the held air step by sending the same technique-use payload the
 * client sends, then advancing ticks and reading the results on the server. useAtACow resets the
 * main player, gives the style and ultimate, puts it in slot 0, sets stamina and energy, and
 * places a cow with 1000 health ahead so repeated hits can be measured without killing it.
 * hurtsOnLaterTicksUntil checks that an effect keeps hurting after the cast and stops once its
 * time runs out. The shared cow field and the ultimate and air-step state are cleared after every
 * test.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.Keybinds;
import com.jalvilix.martialarts.network.Payloads;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UltimateEffectsTest {
    /**
     * Set by useAtACow and left null by tests that do not call it, which is why cleanUp checks for
     * null.
     */
    private Animal cow;

    @AfterEach
    void cleanUp() {
        if (cow != null) cow.discard();
        UltimateState.clear(Host.player());
        AirStepState.clear(Host.player());
    }

    /** Dev at x 9100 facing +Z uses the ultimate from slot 0 with a sturdy cow standing dz ahead. */
    private void useAtACow(String style, Technique ultimate, double dz) {
        Host.run("/martialarts reset");
        Host.run("/martialarts style " + style);
        Host.run("/martialarts technique give " + ultimate.commandName());
        ServerPlayer player = Host.player();
        player.snapTo(9100.5, 64, 9100.5, 0, 0);
        MartialData data = MartialData.get(player);
        data.assignSlot(0, ultimate);
        data.stamina = 90;
        data.energy = 90;
        cow = Host.spawn(() -> EntityTypes.COW, 9100.5, 64, 9100.5 + dz);
        // Raising the maximum does not raise current health, so both are set to keep the cow alive
        // through many hits.
        cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        cow.setHealth(1000.0F);
        ClientPacketDistributor.sendToServer(new Payloads.UseTechniquePayload(0));
        // One tick lets the server handle the payload and start the ultimate.
        Host.run("tick 1");
    }

    /** The effect hurts the cow again within a pulse, and no more once its duration has run out. */
    private void hurtsOnLaterTicksUntil(int remainingTicks) {
        float health = cow.getHealth();
        // The first twenty ticks must bring another hit. After remainingTicks more, a forty-tick
        // window must show no change; for the storm that means quiet from tick 120 to 160.
        Host.run("tick 20");
        assertTrue(cow.getHealth() < health, "hurt on a later tick");
        Host.run("tick " + remainingTicks);
        health = cow.getHealth();
        Host.run("tick 40");
        assertEquals(health, cow.getHealth(), "the effect has stopped");
    }

    @Test
    void airStepHeldLiftsAlongTheLookAndLettingGoSpendsItIntoTheCooldown() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        AirStepState.clear(player);
        PlayerFeedback.clear(player);
        Host.run("/martialarts insight give air_step");
        // A pitch of minus thirty tilts the client player's look upward, so the step should lift
        // as well as move forward.
        Minecraft.getInstance().player.setXRot(-30.0F);
        Vec3 start = player.position();
        Keybinds.AIR_STEP.setDown(true);
        Host.run("tick 5");
        Vec3 look = Minecraft.getInstance().player.getLookAngle();
        // The velocity matches the unit look vector, so the held step moves one block a tick along
        // the look.
        assertEquals(0.0D, player.getDeltaMovement().subtract(look).length(), 1.0E-6, "moves along the look");
        assertTrue(player.position().subtract(start).dot(look) > 1.0D, "the player has moved along the look");
        String out = Host.capture(() -> {
            // Releasing the key and ticking four times spends the step, which must produce the
            // depletion message and start the cooldown.
            Keybinds.AIR_STEP.setDown(false);
            Host.run("tick 4");
        });
        Minecraft.getInstance().player.setXRot(0.0F);
        assertTrue(out.contains("message.martialarts.air_step_depleted"), out);
        assertTrue(AirStepState.isDepletionCoolingDown(player, AirStepState.of(player)));
    }

    @Test
    void theStormStrikesAroundItsCasterWhileItLasts() {
        useAtACow("thunder", Technique.THUNDER_HEAVENS_JUDGMENT, 3.0D);
        hurtsOnLaterTicksUntil(100);
    }

    @Test
    void theBloodMoonKeepsTheCastersStrikesDrainingWhileItLasts() {
        useAtACow("blood_demon", Technique.BLOOD_MOON_ASCENSION, 2.0D);
        ServerPlayer player = Host.player();
        // Ten damage lowers the body so the drain's gain is visible below the maximum.
        player.hurtServer(Host.level(), Host.level().damageSources().generic(), 10.0F);
        double body = BodyHealthService.current(player);
        cow.hurtServer(Host.level(), Host.level().damageSources().playerAttack(player), 1.0F);
        // A one-damage strike on the cow returns 3 body while the blood moon is up.
        assertEquals(body + 3.0D, BodyHealthService.current(player), 1.0E-4, "the strike drains");
        // Two hundred ticks outlast the blood moon, after which the same strike returns nothing.
        Host.run("tick 200");
        player.hurtServer(Host.level(), Host.level().damageSources().generic(), 10.0F);
        body = BodyHealthService.current(player);
        cow.hurtServer(Host.level(), Host.level().damageSources().playerAttack(player), 1.0F);
        assertEquals(body, BodyHealthService.current(player), 1.0E-4, "the blood moon has set");
        Host.run("/martialarts reset");
        // The generic blows here do not affect vanilla health, but it is refilled after the reset
        // for later tests.
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void theSingularityPullsTowardAndHurtsAtItsCentre() {
        // The centre is 4 blocks ahead of the eyes; the cow stands 4 beyond it.
        useAtACow("void", Technique.VOID_OBLIVION, 8.0D);
        float health = cow.getHealth();
        Host.run("tick 20");
        assertTrue(cow.getHealth() < health);
        // A negative z velocity points back toward the player, where the centre lies, so the cow
        // is being pulled in.
        assertTrue(cow.getDeltaMovement().z < 0.0D, "pulled back toward the centre");
        hurtsOnLaterTicksUntil(40);
    }

    @Test
    void anArmedRebirthSavesItsCasterFromOneKillingBlow() {
        ServerPlayer phoenix = Host.otherPlayer("Phoenix");
        // Executing the technique directly on a second player arms the rebirth without going
        // through slot or payload handling.
        Technique.PHOENIX_IMMORTAL.execute(phoenix, Host.level());
        phoenix.hurtServer(Host.level(), Host.level().damageSources().generic(), 100000.0F);
        assertTrue(phoenix.isAlive());
        // The saved caster comes back at full vanilla health, and the next killing blow finds no
        // rebirth left.
        assertEquals(phoenix.getMaxHealth(), phoenix.getHealth());
        phoenix.hurtServer(Host.level(), Host.level().damageSources().generic(), 100000.0F);
        assertTrue(phoenix.isDeadOrDying());
    }
}
