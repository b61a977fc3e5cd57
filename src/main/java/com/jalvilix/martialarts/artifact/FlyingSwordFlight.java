/*
 * Grants server-side flight to a player holding one particular flying sword, spends qi energy
 * while airborne, and awards flight practice for sustained travel. toggle starts or lands a
 * flight. tick must run every player tick: it keeps the flight attribute modifier installed,
 * updates speed, drains energy, measures practice distance and emits particles. end undoes the
 * flight and can grant a slow-fall landing grace. Two static maps keyed by player UUID hold each
 * player's flight State and remaining grace ticks; clear drops one player's entries and
 * clearRuntime empties both.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.LegendaryArtifactRuntime;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.FlyingSwordItem;
import com.jalvilix.martialarts.worldgen.settlement.MarketWardService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

public final class FlyingSwordFlight {
    /**
     * Id of the transient CREATIVE_FLIGHT modifier; its presence is what hasFlightMarker reports
     * and what end and clear remove.
     */
    private static final Identifier FLIGHT_ID = Identifier.fromNamespaceAndPath("martialarts", "flying_sword_flight");
    private static final PlayerFeedback.FeedbackKey ACTIVATION_FEEDBACK = PlayerFeedback.key("flying_sword", "activation");
    private static final PlayerFeedback.FeedbackKey FLIGHT_STATE_FEEDBACK = PlayerFeedback.key("flying_sword", "flight_state");
    /**
     * Holds an entry for a player only between a successful toggle and the matching end.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    /**
     * A practice point needs a window of at least 100 ticks with energy paid and at least 12
     * blocks travelled.
     */
    private static final int PRACTICE_WINDOW_TICKS = 100;
    private static final double PRACTICE_DISTANCE = 12.0D;
    /**
     * Per-tick moves longer than 2.5 blocks are ignored, so a sudden jump in position adds no
     * practice distance.
     */
    private static final double MAX_PRACTICE_STEP = 2.5D;
    /**
     * Ticks left during which fall distance keeps being zeroed; end sets 800 and tickLandingGrace
     * counts down.
     */
    private static final Map<UUID, Integer> LANDING_GRACE = new HashMap<>();

    private FlyingSwordFlight() {
    }

    public static boolean hasFlightMarker(Player player) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        return flight != null && flight.getModifier(FLIGHT_ID) != null;
    }

    public static void toggle(ServerPlayer player, ItemStack stack) {
        State current = ACTIVE.get(player.getUUID());
        RefinedArtifactData.View view = RefinedArtifactData.ensure(stack);
        // Using the sword that is already flying lands the player; a different sword falls through
        // and replaces the flight once the checks below pass.
        if (current != null && current.artifactId.equals(view.id())) {
            end(player, current, "message.martialarts.flying_sword_landed", true);
            return;
        }
        // Riding, elytra gliding, suppressed movement or a market ward refuse takeoff before any
        // energy is checked.
        if (player.isPassenger() || player.isFallFlying() || LegendaryArtifactRuntime.movementSuppressed(player)
                || MarketWardService.blocksFlight(player)) {
            PlayerFeedback.status(player, ACTIVATION_FEEDBACK, "movement_blocked",
                    PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.flying_sword_blocked"));
            return;
        }
        MartialData martial = MartialData.get(player);
        // Creative players pay nothing; others need at least 5 energy to take off, although each
        // drain later takes only 1.
        if (!player.isCreative() && martial.energy < 5) {
            PlayerFeedback.status(player, ACTIVATION_FEEDBACK, "no_qi",
                    PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.flying_sword_no_qi"));
            return;
        }
        // The old flight ends without a message or grace, and before restoreSpeed is read below,
        // so the speed it restores is the one recorded.
        if (current != null) {
            end(player, current, null, false);
        }
        State next = new State(view.id(), view);
        next.practicePosition = player.position();
        // Taking off cancels any grace left over from an earlier landing.
        LANDING_GRACE.remove(player.getUUID());
        Abilities abilities = player.getAbilities();
        next.restoreSpeed = abilities.getFlyingSpeed();
        next.appliedSpeed = flightSpeed(view, CraftPathData.get(player).flyingSwordMastery());
        ACTIVE.put(player.getUUID(), next);
        installFlight(player);
        abilities.setFlyingSpeed(next.appliedSpeed);
        abilities.flying = true;
        // Clears fall distance gathered before takeoff so it is not applied on the next landing.
        player.fallDistance = 0.0F;
        // Sends the changed abilities to the client.
        player.onUpdateAbilities();
        PlayerFeedback.status(player, FLIGHT_STATE_FEEDBACK, view.id() + ":rise",
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.flying_sword_rise",
                        CraftPathData.get(player).flyingSwordMastery()));
    }

    public static void tick(ServerPlayer player) {
        // Runs before the active-state check because grace continues after a flight has ended.
        tickLandingGrace(player);
        State state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return;
        }
        if (!player.isAlive() || player.isPassenger() || player.isFallFlying() || LegendaryArtifactRuntime.movementSuppressed(player)
                || MarketWardService.blocksFlight(player) || !hasReadiedSword(player, state.artifactId)) {
            end(player, state, "message.martialarts.flying_sword_broken", true);
            return;
        }
        // Reinstalled each tick so flight survives if the modifier was removed elsewhere.
        installFlight(player);
        int mastery = CraftPathData.get(player).flyingSwordMastery();
        float desiredSpeed = flightSpeed(state.view, mastery);
        // Mastery can rise mid-flight, so speed is recomputed; abilities are resent only when it
        // changes beyond float tolerance.
        if (Math.abs(desiredSpeed - state.appliedSpeed) > 0.0001F) {
            state.appliedSpeed = desiredSpeed;
            player.getAbilities().setFlyingSpeed(desiredSpeed);
            player.onUpdateAbilities();
        }
        // A player who still may fly but is not flying pays no energy and gains no practice.
        if (!player.getAbilities().flying) {
            return;
        }
        player.fallDistance = 0.0F;
        boolean creative = player.isCreative();
        // One energy per interval; for example an interval of 10 ticks costs 2 energy per second
        // at 20 ticks per second.
        if (player.tickCount % drainInterval(state.view, mastery) == 0 && !creative) {
            MartialData martial = MartialData.get(player);
            // At zero energy the flight ends with the spent message instead of taking energy below
            // zero.
            if (martial.energy <= 0) {
                end(player, state, "message.martialarts.flying_sword_spent", true);
                return;
            }
            martial.energy--;
            martial.regenDirty = true;
            // Marks the window as paid, so a window with no drain cannot qualify.
            state.practicePaid = true;
        }
        Vec3 position = player.position();
        if (creative) {
            resetPractice(state, position);
        } else {
            // With no previous position the step is 0 and adds nothing.
            double step = state.practicePosition == null ? 0.0D : state.practicePosition.distanceTo(position);
            // For example steps of 0.5 blocks for 100 ticks give 50 blocks, well past the 12
            // needed; a 3-block step adds nothing.
            if (step > 0.0D && step <= MAX_PRACTICE_STEP) {
                state.practiceDistance += step;
            }
            state.practicePosition = position;
            state.practiceTicks++;
        }
        // One point per qualifying window; a window that reaches 100 ticks without qualifying is
        // reset so distance and payment do not carry over.
        if (qualifiesPractice(creative, state.practicePaid, state.practiceTicks, state.practiceDistance)) {
            CraftPathData.get(player).awardFlyingPractice(1);
            resetPractice(state, position);
        } else if (state.practiceTicks >= PRACTICE_WINDOW_TICKS) {
            resetPractice(state, position);
        }
        // Particles only every 6th tick, just below the player.
        if (player.level() instanceof ServerLevel level && (player.tickCount % 6) == 0) {
            level.sendParticles(ParticleTypes.END_ROD,
                    player.getX(), player.getY() + 0.05D, player.getZ(), 2, 0.3D, 0.03D, 0.3D, 0.01D);
            level.sendParticles(ParticleTypes.ENCHANT,
                    player.getX(), player.getY() + 0.15D, player.getZ(), 2, 0.4D, 0.05D, 0.4D, 0.0D);
        }
    }

    public static int baseDrainInterval(RefinedArtifactData.View view) {
        // Tier base plus quality efficiency bonus, in ticks between drains.
        return view.tier().baseDrainInterval() + view.quality().efficiencyBonus();
    }

    public static boolean qualifiesPractice(boolean creative, boolean paid, int activeTicks, double traveledDistance) {
        // Creative flight never qualifies, whatever the distance or time.
        return !creative && paid && activeTicks >= PRACTICE_WINDOW_TICKS && traveledDistance >= PRACTICE_DISTANCE;
    }

    private static void resetPractice(State state, Vec3 position) {
        state.practiceTicks = 0;
        state.practiceDistance = 0.0D;
        state.practicePaid = false;
        state.practicePosition = position;
    }

    private static int drainInterval(RefinedArtifactData.View view, int mastery) {
        // Mastery adds one tick per 25 points, capped at 16; for example base 8 with mastery 60
        // gives 8 + 2 = 10.
        return Math.min(16, baseDrainInterval(view) + mastery / 25);
    }

    private static float flightSpeed(RefinedArtifactData.View view, int mastery) {
        // Capped at 0.1; for example base 0.05 with speed bonus 10 and mastery 200 gives 0.05 +
        // 0.01 + 0.02 = 0.08.
        return Math.min(0.1F, view.tier().baseFlightSpeed()
                + view.quality().speedBonus() / 1000.0F + mastery / 10_000.0F);
    }

    private static boolean hasReadiedSword(ServerPlayer player, UUID artifactId) {
        // Checks the nine hotbar slots, then the offhand.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (matches(stack, artifactId)) {
                return true;
            }
        }
        return matches(player.getOffhandItem(), artifactId);
    }

    private static boolean matches(ItemStack stack, UUID artifactId) {
        // Compares the artifact id stored on the stack with the flying one.
        return stack.getItem() instanceof FlyingSwordItem
                && RefinedArtifactData.view(stack).id().equals(artifactId);
    }

    private static void installFlight(ServerPlayer player) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        // Adds the modifier only when absent, so repeated ticks never add a second one with the
        // same id.
        if (flight != null && flight.getModifier(FLIGHT_ID) == null) {
            flight.addTransientModifier(new AttributeModifier(FLIGHT_ID, 1.0D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void end(ServerPlayer player, State state, String messageKey, boolean safeLanding) {
        // Removed first so later ticks see no active flight.
        ACTIVE.remove(player.getUUID());
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flight != null) {
            flight.removeModifier(FLIGHT_ID);
        }
        Abilities abilities = player.getAbilities();
        // Restores speed only if it is still the one this flight set, leaving a speed changed by
        // something else alone; a non-positive recorded speed falls back to 0.05.
        if (Math.abs(abilities.getFlyingSpeed() - state.appliedSpeed) < 0.0001F) {
            abilities.setFlyingSpeed(state.restoreSpeed > 0.0F ? state.restoreSpeed : 0.05F);
        }
        // Players who may still fly from another source keep their current flying state.
        if (!player.mayFly()) {
            abilities.flying = false;
        }
        // A midair player gets 800 grace ticks plus 160 ticks of slow falling with particles
        // hidden and icon shown.
        if (safeLanding && player.isAlive() && !player.onGround()) {
            player.fallDistance = 0.0F;
            LANDING_GRACE.put(player.getUUID(), 800);
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0, false, false, true));
        }
        player.onUpdateAbilities();
        if (messageKey != null) {
            // The key includes the artifact id; the landed message is a confirmation and all
            // others are warnings.
            PlayerFeedback.status(player, FLIGHT_STATE_FEEDBACK, state.artifactId + ":" + messageKey,
                    "message.martialarts.flying_sword_landed".equals(messageKey)
                            ? PlayerFeedback.Priority.CONFIRMATION : PlayerFeedback.Priority.WARNING,
                    Component.translatable(messageKey));
        }
    }

    public static void clear(ServerPlayer player) {
        // Drops grace and any active flight without a message; with no active flight it still
        // strips a leftover modifier.
        LANDING_GRACE.remove(player.getUUID());
        State state = ACTIVE.get(player.getUUID());
        if (state != null) {
            end(player, state, null, false);
        } else {
            AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            if (flight != null) {
                flight.removeModifier(FLIGHT_ID);
            }
        }
    }

    public static void clearRuntime() {
        // Only the maps are emptied; players' modifiers and abilities are not touched here.
        ACTIVE.clear();
        LANDING_GRACE.clear();
    }

    private static void tickLandingGrace(ServerPlayer player) {
        Integer ticks = LANDING_GRACE.get(player.getUUID());
        if (ticks == null) {
            return;
        }
        // Grace ends on death, on touching ground or when the count runs out; 800 ticks is 40
        // seconds.
        if (!player.isAlive() || player.onGround() || ticks <= 0) {
            LANDING_GRACE.remove(player.getUUID());
            return;
        }
        player.fallDistance = 0.0F;
        LANDING_GRACE.put(player.getUUID(), ticks - 1);
    }

    private static final class State {
        UUID artifactId;
        RefinedArtifactData.View view;
        /**
         * Flying speed before takeoff, which end restores.
         */
        float restoreSpeed;
        /**
         * Speed this flight last set, used to detect mastery changes and to decide whether end
         * restores.
         */
        float appliedSpeed;
        /**
         * Practice window counters, cleared together by resetPractice.
         */
        int practiceTicks;
        Vec3 practicePosition;
        double practiceDistance;
        boolean practicePaid;

        State(UUID artifactId, RefinedArtifactData.View view) {
            this.artifactId = artifactId;
            this.view = view;
        }
    }
}
