/*
 * Draws mobs with a model and texture chosen by the caller. The base mob renderer creates one
 * BeastRenderState, refills it from the entity each frame in extractRenderState, then calls scale
 * and getTextureLocation while drawing. The size profile is read in three places: the shadow
 * radius once in the constructor, the render scale on every frame, and the culling inflation
 * whenever visibility is tested.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.BeastSizeProfiles;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * Shared renderer for the beasts. Each instance takes its own {@link EntityModel}, a
 * {@link BeastSizeProfiles} profile for scale, shadow and culling, and a texture, and fills a
 * {@link BeastRenderState} every frame.
 */
public class BeastRenderer<T extends Mob> extends MobRenderer<T, BeastRenderState, EntityModel<? super BeastRenderState>> {

    private final Identifier texture;
    private final BeastSizeProfiles.Profile size;

    @SuppressWarnings("unchecked")
    public BeastRenderer(EntityRendererProvider.Context ctx, EntityModel<? super BeastRenderState> model, Identifier texture, BeastSizeProfiles.Profile size) {
        // The shadow radius is fixed here, so a later change to the profile's shadow value does
        // not affect a renderer that already exists.
        super(ctx, model, size.shadowRadius());
        this.texture = texture;
        this.size = size;
    }

    @Override
    public BeastRenderState createRenderState() {
        return new BeastRenderState();
    }

    @Override
    public void extractRenderState(T entity, BeastRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The super call fills the inherited living-entity fields. The attack swing progress is
        // then stored after it, interpolated by partialTick so the swing looks smooth between
        // ticks.
        state.attackProgress = entity.getAttackAnim(partialTick);
    }

    @Override
    protected void scale(BeastRenderState state, PoseStack poseStack) {
        // The same factor is applied on all three axes, so proportions are kept, and a value of 1
        // draws the model at its authored size.
        float s = this.size.renderScale();
        poseStack.scale(s, s, s);
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity) {
        // The hitbox is widened so that a model drawn larger than its hitbox is not culled while
        // part of it is still on screen.
        return entity.getBoundingBox().inflate(this.size.cullingInflation());
    }

    @Override
    public Identifier getTextureLocation(BeastRenderState state) {
        return this.texture;
    }
}
