package com.jalvilix.martialarts.core;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Runtime-only cultivation combat state: cooldowns and deliberate combo
 * sequences, held in memory per player and never persisted.
 */
public final class CombatRuntime {
    private static final int COMBO_WINDOW_TICKS = 36;
    private static final int MAX_COMBO = 4;
    /**
     * Keyed weakly by player object. A different ServerPlayer object starts with new state.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    private CombatRuntime() {}

    public record StartResult(boolean accepted, int remainingTicks, int combo) {}

    private static final class State {
        long globalReadyAt;
        long comboExpiresAt;
        long lastCastAt;
        String lastTechnique = "";
        int combo;
    }

    public static StartResult tryStart(ServerPlayer player, String typedTechniqueId, long now, int recoveryTicks) {
        State state = STATES.computeIfAbsent(player, ignored -> new State());
        // Rejected during recovery with state untouched; the remaining ticks are reported.
        if (now < state.globalReadyAt) {
            return new StartResult(false, (int) (state.globalReadyAt - now), state.combo);
        }

        // A follow-up must be a different technique within 36 ticks. Repeating the same one resets
        // the combo to 1. The cap is 4.
        boolean deliberateFollowUp = now <= state.comboExpiresAt
                && !typedTechniqueId.equals(state.lastTechnique);
        state.combo = deliberateFollowUp ? Math.min(MAX_COMBO, state.combo + 1) : 1;
        state.lastTechnique = typedTechniqueId;
        state.lastCastAt = now;
        state.comboExpiresAt = now + COMBO_WINDOW_TICKS;
        // The recovery cooldown is global across techniques.
        state.globalReadyAt = now + Math.max(1, recoveryTicks);
        return new StartResult(true, 0, state.combo);
    }

    public static float damageMultiplier(ServerPlayer player) {
        State state = STATES.get(player);
        // Combo 4 gives 1.15.
        return state == null ? 1.0F : 1.0F + Math.max(0, state.combo - 1) * 0.05F;
    }

    public static int combo(ServerPlayer player) {
        State state = STATES.get(player);
        return state == null ? 0 : state.combo;
    }

    /**
     * Combo bonus of 5% per step, applied only to techniques whose id starts
     * with "M:" and only on the tick they were cast.
     */
    public static float martialDamageMultiplier(ServerPlayer player, long now) {
        State state = STATES.get(player);
        // Applies only on the exact tick of the cast.
        if (state == null || !state.lastTechnique.startsWith("M:") || now != state.lastCastAt) return 1.0F;
        return 1.0F + Math.max(0, state.combo - 1) * 0.05F;
    }
}
