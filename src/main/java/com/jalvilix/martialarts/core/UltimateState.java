/*
 * Holds per-player mutable state for four timed effects in a static HashMap keyed by UUID. The
 * start methods overwrite one effect's fields, and clear discards the whole entry. Nothing here
 * counts ticks down; that is left to whoever reads State.
 */
package com.jalvilix.martialarts.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class UltimateState {
    private UltimateState() {}

    /**
     * A new State has zero ticks for every effect, a power of 1.0 and a centre of Vec3.ZERO.
     */
    public static final class State {
        public int stormTicks, stormLb;  public float stormPower = 1.0f;
        public int bloodMoonTicks, bloodMoonLb;  public float bloodMoonPower = 1.0f;
        public int singularityTicks, singularityLb;  public float singularityPower = 1.0f;
        public net.minecraft.world.phys.Vec3 singularityCenter = net.minecraft.world.phys.Vec3.ZERO;
        public int rebirthTicks, rebirthLb;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Creates an entry on first access, so even a read adds the player to STATES until clear is
     * called.
     */
    public static State of(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), u -> new State());
    }

    /**
     * Restarting overwrites the running values instead of extending them.
     */
    public static void startStorm(Player player, int ticks, int lb, float power) {
        State s = of(player);
        s.stormTicks = ticks; s.stormLb = lb; s.stormPower = sanitizePower(power);
    }
    public static void startBloodMoon(Player player, int ticks, int lb, float power) {
        State s = of(player);
        s.bloodMoonTicks = ticks; s.bloodMoonLb = lb; s.bloodMoonPower = sanitizePower(power);
    }
    /**
     * The centre is stored exactly as passed.
     */
    public static void startSingularity(Player player, int ticks, int lb,
                                        net.minecraft.world.phys.Vec3 center, float power) {
        State s = of(player);
        s.singularityTicks = ticks; s.singularityLb = lb;
        s.singularityCenter = center; s.singularityPower = sanitizePower(power);
    }
    /**
     * Rebirth has no power field, so nothing is clamped.
     */
    public static void armRebirth(Player player, int ticks, int lb) {
        State s = of(player);
        s.rebirthTicks = ticks; s.rebirthLb = lb;
    }
    public static void clear(Player player) { STATES.remove(player.getUUID()); }

    /**
     * NaN or infinite power falls back to 1.0; anything else is clamped to 0.25 through 32, so 0.1
     * gives 0.25 and 50 gives 32.
     */
    private static float sanitizePower(float power) {
        if (!Float.isFinite(power)) return 1.0f;
        return Math.max(0.25f, Math.min(32.0f, power));
    }
}
