package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.worldgen.settlement.MarketWardService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Per-player intent and lightweight state for Air Stepping. */
public final class AirStepState {
    /** Ticks an accepted intent stays usable without being refreshed. */
    private static final int INTENT_TIMEOUT_TICKS = 10;

    /** Cooldown after the boost is depleted, during which new intent is refused. */
    public static final int DEPLETION_COOLDOWN_TICKS = 60;

    public static final class State {
        public boolean active;
        /** Last server-accepted normalized camera look direction. */
        public Vec3 look = Vec3.ZERO;
        /** Last tick intent was accepted. */
        public int lastIntentAt;
        public boolean wasOnGround = true;
        public boolean wasFlying = false;
        public int fallGrace = 0;
        public int depletionCooldownUntil = 0;
    }

    /**
     * One entry per player UUID. Entries are created by of() and removed only by clear().
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private AirStepState() { }

    public static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), u -> new State());
    }

    /** Sets/refreshes the per-tick intent; returns the legal accepted active state.
     *
     *  <p>The look vector is accepted only as a clamped finite direction. A zero or
     *  non-finite vector is treated as an explicit intent withdrawal. */
    public static boolean setIntent(Player p, boolean active, Vec3 look) {
        State s = of(p);
        if (!active) {
            s.active = false;
            s.look = Vec3.ZERO;
            return false;
        }
        // Every refusal leaves the same cleared state (inactive, zero look), so no stale direction
        // survives a rejected intent.
        if (!p.isAlive() || p.isSpectator()) {
            s.active = false;
            s.look = Vec3.ZERO;
            return false;
        }
        // Suppression and ward checks apply only to server players.
        if (p instanceof ServerPlayer serverPlayer
                && (LegendaryArtifactRuntime.movementSuppressed(serverPlayer)
                        || MarketWardService.blocksFlight(serverPlayer))) {
            s.active = false;
            s.look = Vec3.ZERO;
            return false;
        }
        if (isDepletionCoolingDown(p, s)) {
            s.active = false;
            s.look = Vec3.ZERO;
            return false;
        }
        // Checked before clamping because Math.min and Math.max pass NaN through unchanged.
        if (look == null || !Double.isFinite(look.x) || !Double.isFinite(look.y)
                || !Double.isFinite(look.z)) {
            s.active = false;
            s.look = Vec3.ZERO;
            return false;
        }
        // Each component is clamped before normalising, so an out-of-range vector can change
        // direction. For example, (3, 0, 4) clamps to (1, 0, 1) and becomes about (0.707, 0,
        // 0.707).
        Vec3 bounded = new Vec3(
                Math.max(-1.0, Math.min(1.0, look.x)),
                Math.max(-1.0, Math.min(1.0, look.y)),
                Math.max(-1.0, Math.min(1.0, look.z)));
        double lengthSqr = bounded.lengthSqr();
        // A squared length of 1e-6 or less means a length of at most 0.001, which counts as a zero
        // vector.
        if (!Double.isFinite(lengthSqr) || lengthSqr <= 1.0e-6) {
            s.active = false;
            s.look = Vec3.ZERO;
            return false;
        }
        s.active = true;
        s.look = bounded.scale(1.0 / Math.sqrt(lengthSqr));
        s.lastIntentAt = p.tickCount;
        return true;
    }

    /** True when the client intent is recent enough to use this tick. */
    public static boolean hasFreshIntent(Player p, State s) {
        if (!s.active) return false;
        if (isDepletionCoolingDown(p, s)) {
            s.active = false;
            s.look = Vec3.ZERO;
            return false;
        }
        if (!p.isAlive() || p.isSpectator()) {
            s.active = false;
            s.look = Vec3.ZERO;
            return false;
        }
        // A negative age means the tick counter is behind the stored tick, and is treated as
        // stale. Intent accepted at tick 100 stays fresh through tick 110 and lapses at 111.
        int age = p.tickCount - s.lastIntentAt;
        if (age < 0 || age > INTENT_TIMEOUT_TICKS) {
            s.active = false;
            s.look = Vec3.ZERO;
            return false;
        }
        return true;
    }

    /** Starts/refreshes the depletion cooldown and clears stale intent. */
    public static void startDepletionCooldown(Player p, State s) {
        // Counted from now, so calling this again extends the cooldown.
        s.depletionCooldownUntil = p.tickCount + DEPLETION_COOLDOWN_TICKS;
        s.active = false;
        s.look = Vec3.ZERO;
        s.wasFlying = false;
    }

    public static boolean isDepletionCoolingDown(Player p, State s) {
        // Compared as a difference so the test stays correct if tickCount wraps. At tick 40 with
        // an end of 100, cooling lasts 60 more ticks.
        return s.depletionCooldownUntil - p.tickCount > 0;
    }

    public static void clear(Player p) {
        STATES.remove(p.getUUID());
    }
}
