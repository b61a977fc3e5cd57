package com.jalvilix.martialarts.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-authoritative charge state for Aura Blast.
 *
 * <p>The client never chooses the firing tick. While charging it periodically
 * signals the server, which measures the held duration itself. A signal that
 * arrives too late restarts the charge, so accumulated charge cannot be stored
 * and released later by another packet.
 */
public final class AuraChargeState {
    public static final int FIRST_CHARGE_TICKS = 8;
    public static final int MAX_CHARGE_TICKS = 100;
    public static final int SIGNAL_INTERVAL_TICKS = 4;

    /**
     * 12 ticks: up to two missed signals are tolerated before the charge restarts.
     */
    private static final int SIGNAL_TIMEOUT_TICKS = SIGNAL_INTERVAL_TICKS * 3;
    private static final int BURST_COOLDOWN_TICKS = 20;
    private static final int TOGGLE_INTERVAL_TICKS = 4;

    private static final class State {
        boolean charging;
        int startedAt;
        int lastSignalAt;
        int cooldownUntil;
        boolean hasToggled;
        int lastToggleAt;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    private AuraChargeState() { }

    /** Continues charge only when the signal follows the previous one in time. */
    public static int signal(ServerPlayer player, int claimedTicks) {
        // Claims below 8 ticks are refused before any state is created or touched.
        if (!player.isAlive() || player.isSpectator() || claimedTicks < FIRST_CHARGE_TICKS) {
            return -1;
        }
        int now = player.tickCount;
        // The approved value is the smaller of this claim and the server-measured time, so a
        // client can only understate its charge.
        int claimed = Math.min(MAX_CHARGE_TICKS, claimedTicks);
        State s = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        if (now < s.cooldownUntil) {
            s.charging = false;
            return -1;
        }
        int sinceLast = now - s.lastSignalAt;
        // Early repeats are refused without moving lastSignalAt, so they cannot shift the timing
        // window.
        if (sinceLast >= 0 && sinceLast < SIGNAL_INTERVAL_TICKS) {
            return -1; // duplicate signal within the same accepted interval
        }
        // The first signal only starts timing and returns -1. With signals 4 ticks apart from tick
        // t, t+4 measures 4 (below 8, refused) and t+8 first approves 8.
        if (!s.charging || sinceLast < 0 || sinceLast > SIGNAL_TIMEOUT_TICKS) {
            // Both the first signal and any delayed continuation restart the charge.
            s.charging = true;
            s.startedAt = now;
            s.lastSignalAt = now;
            return -1;
        }
        s.lastSignalAt = now;
        // Started at 100, now 130, claimed 50: approved is 30.
        int approved = Math.min(claimed, approvedAt(s, now));
        return approved >= FIRST_CHARGE_TICKS ? approved : -1;
    }

    /** Starts a new charge unless one is already active or cooling down. */
    public static boolean begin(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return false;
        }
        int now = player.tickCount;
        State s = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        // An active charge is not restarted, so begin() cannot reset startedAt mid-charge.
        if (now < s.cooldownUntil || s.charging) {
            return false;
        }
        s.charging = true;
        s.startedAt = now;
        s.lastSignalAt = now;
        return true;
    }

    /** Consumes the active charge when the release packet arrives. */
    public static int consumeBurst(ServerPlayer player, int claimedTicks) {
        if (!player.isAlive() || player.isSpectator() || claimedTicks < FIRST_CHARGE_TICKS) {
            return -1;
        }
        State s = STATES.get(player.getUUID());
        if (s == null || !s.charging) {
            return -1;
        }
        int now = player.tickCount;
        int sinceLast = now - s.lastSignalAt;
        // The same 12-tick window applies as for signals. A release after a silent gap drops the
        // charge instead of firing it.
        if (now < s.cooldownUntil || sinceLast < 0 || sinceLast > SIGNAL_TIMEOUT_TICKS) {
            s.charging = false; // a stored or stale burst is not honoured
            return -1;
        }
        int claimed = Math.min(MAX_CHARGE_TICKS, claimedTicks);
        int approved = Math.min(claimed, approvedAt(s, now));
        if (approved < FIRST_CHARGE_TICKS) {
            s.charging = false;
            return -1;
        }
        s.charging = false;
        // The cooldown starts only after a burst is approved. Refused releases cost nothing but
        // the charge.
        s.cooldownUntil = now + BURST_COOLDOWN_TICKS;
        return approved;
    }

    public static void cancel(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        if (s != null) {
            s.charging = false;
        }
    }

    /** Rate-limits aura toggles per player by tick. */
    public static boolean allowToggle(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return false;
        }
        State s = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        int now = player.tickCount;
        int sinceLast = now - s.lastToggleAt;
        // hasToggled is needed because lastToggleAt starts at 0. Otherwise a player whose
        // tickCount is still below 4 would have the first toggle refused.
        if (s.hasToggled && sinceLast >= 0 && sinceLast < TOGGLE_INTERVAL_TICKS) {
            return false;
        }
        s.hasToggled = true;
        s.lastToggleAt = now;
        return true;
    }

    public static void clear(ServerPlayer player) {
        STATES.remove(player.getUUID());
    }

    private static int approvedAt(State s, int now) {
        // Clamped at 0 in case the tick counter is behind startedAt.
        int elapsed = Math.max(0, now - s.startedAt);
        return Math.min(MAX_CHARGE_TICKS, elapsed);
    }
}
