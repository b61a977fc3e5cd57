/*
 * Keeps the temporary wings flight of each player in a static map keyed by UUID. begin records the
 * player's current fly speed, raises it to at least 0.08, sets the wings flight flag in
 * FoundationFlightState and starts flying. end and clear withdraw that flag and put the recorded
 * speed back, but only if the speed is still the boosted value. end keeps the entry and starts a
 * fall-grace count, clear removes the entry, and forget removes it without touching abilities.
 */
package com.jalvilix.martialarts.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;

/**
 * Per-player runtime state for the temporary wings flight.
 */
public final class WingsState {

    /**
     * Mutable per-player record whose defaults stand in until begin captures the real speeds.
     */
    public static final class State {
        public int ticksLeft = 0;
        public boolean grantedFlight = false;
        public float restoreFlySpeed = 0.05f;
        public float appliedFlySpeed = 0.08f;
        public int fallGrace = 0;
    }

    /**
     * Entries stay here until clear or forget removes them.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private WingsState() {}

    public static State of(Player player) {
        // Creates an entry on first access, which is why isActive uses get instead.
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }

    public static boolean isActive(Player player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.ticksLeft > 0;
    }

    public static boolean ownsTemporaryGrant(ServerPlayer player) {
        return FoundationFlightState.ownsWingsFlight(player);
    }

    /**
     * Begins the Wings effect on the player, or refreshes the duration if already active.
     * Grants/strengthens flight only on first activation; subsequent calls just reset ticksLeft.
     */
    public static void begin(ServerPlayer player, int durationTicks) {
        State s = of(player);
        // A refresh only resets the duration. Capturing the speed again here would record the
        // boosted speed as the value to restore.
        boolean wasActive = s.ticksLeft > 0;
        s.ticksLeft = durationTicks;

        if (wasActive) return;

        Abilities abilities = player.getAbilities();
        s.restoreFlySpeed = abilities.getFlyingSpeed();
        // A restore speed of 0.05 is applied as 0.08, while a restore speed of 0.1 stays at 0.1.
        s.appliedFlySpeed = Math.max(s.restoreFlySpeed, 0.08f);
        boolean changed = false;
        FoundationFlightState.setWingsFlight(player, true);
        s.grantedFlight = true;

        if (Math.abs(abilities.getFlyingSpeed() - s.appliedFlySpeed) > 0.0001f) {
            abilities.setFlyingSpeed(s.appliedFlySpeed);
            changed = true;
        }
        // Starts flying only if the player may fly once the grant is in place.
        if (player.mayFly() && !abilities.flying) {
            abilities.flying = true;
            changed = true;
        }
        if (changed) {
            player.onUpdateAbilities();
        }
    }

    /**
     * Ends wings, removes the flight grant and starts a fall-grace window.
     */
    public static void end(ServerPlayer player) {
        State s = of(player);
        s.ticksLeft = 0;
        removeGrantAndRestoreSpeed(player, s);
        // 300 ticks is 15 seconds at 20 ticks per second.
        s.fallGrace = 300; // 15 seconds
    }

    /** Clears all wings state immediately. */
    public static void clear(ServerPlayer player) {
        State s = STATES.remove(player.getUUID());
        // Even without a state entry, the wings flight flag is withdrawn.
        if (s == null) {
            FoundationFlightState.setWingsFlight(player, false);
            return;
        }
        removeGrantAndRestoreSpeed(player, s);
    }

    /** Drops the wings state for a player without attempting to restore abilities. */
    public static void forget(Player player) {
        STATES.remove(player.getUUID());
    }

    private static void removeGrantAndRestoreSpeed(ServerPlayer player, State s) {
        FoundationFlightState.setWingsFlight(player, false);
        Abilities abilities = player.getAbilities();
        boolean changed = false;
        // Puts the old speed back only while the current speed still equals the value begin
        // applied, so a speed change made elsewhere during the flight is kept.
        if (Math.abs(abilities.getFlyingSpeed() - s.appliedFlySpeed) < 0.0001f
                && Math.abs(abilities.getFlyingSpeed() - s.restoreFlySpeed) > 0.0001f) {
            abilities.setFlyingSpeed(s.restoreFlySpeed);
            changed = true;
        }
        // Stops flight only when no other source still lets the player fly.
        if (!player.mayFly() && abilities.flying) {
            abilities.flying = false;
            changed = true;
        }
        if (changed) {
            player.onUpdateAbilities();
        }
        s.grantedFlight = false;
    }
}
