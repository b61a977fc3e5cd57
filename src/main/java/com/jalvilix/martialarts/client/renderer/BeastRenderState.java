package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

/**
 * Shared render state for the martial-arts beasts, carrying the melee attack progress
 * that the beast models read as 0..1 to animate their strikes.
 */
public final class BeastRenderState extends LivingEntityRenderState {

    /** 0..1 progress of a melee strike; 0 = idle / at rest. */
    public float attackProgress;

    /** Eased 0..1 swing amount: 0 = idle, rises and falls over the strike, peaking early. */
    public static float meleeSwing(LivingEntityRenderState state) {
        // An ease-out curve; clamping keeps out-of-range progress from producing negative swings.
        float p = net.minecraft.util.Mth.clamp(attackProgress(state), 0.0f, 1.0f);
        // For p = 0.5, eased = 0.75, giving sin(0.75π) ≈ 0.707. The peak comes at eased = 0.5,
        // which is p ≈ 0.293.
        float eased = 1.0f - (1.0f - p) * (1.0f - p);
        return net.minecraft.util.Mth.sin(eased * Mth.PI);
    }

    /** Raw 0..1 progress reader for beast animations, 0 when the state is not a beast. */
    public static float attackProgress(LivingEntityRenderState state) {
        // Non-beast states read as 0, so shared models stay at rest.
        return state instanceof BeastRenderState beast ? beast.attackProgress : 0.0f;
    }

    /** Lunge signal peaking at 0.5: rises 0 -> 1 -> 0 over the strike, for forward-drive poses. */
    public static float meleeLunge(LivingEntityRenderState state) {
        float p = net.minecraft.util.Mth.clamp(attackProgress(state), 0.0f, 1.0f);
        // For p = 0.25 this gives ≈ 0.707 and for p = 0.5 it gives 1; at 0 and 1 it returns to 0.
        return net.minecraft.util.Mth.sin(p * Mth.PI);
    }
}
