/*
 * Plain mutable fields that carry one technique effect's look for a frame;
 * TechniqueEffectModel.setupAnim reads variant, visibleSwordCount, avatarAttackAge and
 * avatarLeftArm from them.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.TechniqueEffectEntity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Animation and display data for a renderer-side technique pose.
 */
public final class TechniqueEffectRenderState extends EntityRenderState {
    public TechniqueEffectEntity.VisualVariant variant = TechniqueEffectEntity.VisualVariant.HEAVENLY_PALM;
    public float visualScale = 1.0F;
    public float lifeProgress;
    public float yRot;
    public float xRot;
    /**
     * The default of 5 shows every sword the model builds.
     */
    public int visibleSwordCount = 5;
    /**
     * The default of 1000 lies outside the model's 0 to 8 strike window, so no arm strike plays.
     */
    public float avatarAttackAge = 1_000.0F;
    public boolean avatarLeftArm;
    public boolean hiddenForFirstPersonOwner;
}
