/*
 * Gives the player-shaped puppet an overhead mining swing: when miningActivity is 3 it overrides
 * the arm and body rotations that the humanoid animation set, and for any other value it leaves
 * that pose unchanged.
 */
package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

public final class CultivationPuppetModel extends HumanoidModel<CultivationPuppetRenderState> {
    public CultivationPuppetModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(CultivationPuppetRenderState state) {
        super.setupAnim(state);
        // Only mining activity 3 gets the overhead swing pose.
        if (state.miningActivity != 3) {
            return;
        }

        // phase repeats every 10 ticks. swing rises from 0 to 1 over the first 38% of that cycle
        // and falls back over the remaining 62%; for example, a phase of 0.19 gives a swing of
        // 0.5.
        float phase = (state.ageInTicks % 10.0F) / 10.0F;
        float swing = phase < 0.38F ? phase / 0.38F : 1.0F - ((phase - 0.38F) / 0.62F);
        swing = Mth.clamp(swing, 0.0F, 1.0F);
        // The arm moves from -0.72 up to -2.82 rad, and miningProgress scales the whole range from
        // 88% at 0 up to 100% at 1.
        float overhead = Mth.lerp(swing, -0.72F, -2.82F) * (0.88F + state.miningProgress * 0.12F);

        // The working arm follows mainArm; its y and z tilts flip sign for left-handed puppets.
        ModelPart working = state.mainArm == HumanoidArm.LEFT ? leftArm : rightArm;
        ModelPart support = state.mainArm == HumanoidArm.LEFT ? rightArm : leftArm;
        working.xRot = overhead;
        working.yRot = state.mainArm == HumanoidArm.LEFT ? 0.12F : -0.12F;
        working.zRot = state.mainArm == HumanoidArm.LEFT ? -0.08F : 0.08F;

        support.xRot = -0.72F + Mth.sin(state.ageInTicks * 0.35F) * 0.08F;
        support.yRot = state.mainArm == HumanoidArm.LEFT ? -0.18F : 0.18F;
        // The body leans furthest forward, 0.18 rad, at the bottom of the swing and 0.08 rad at
        // its top.
        body.xRot = 0.08F + (1.0F - swing) * 0.10F;
    }
}
