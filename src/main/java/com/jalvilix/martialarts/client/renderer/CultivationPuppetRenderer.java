/*
 * Draws cultivation puppets with the player-shaped puppet model and one fixed skin.
 * extractRenderState copies the entity's mining activity and scaled progress into the render state
 * each frame, and CultivationPuppetModel reads those fields to choose and drive its mining swing.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.CultivationPuppetEntity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.Identifier;

public final class CultivationPuppetRenderer
    extends HumanoidMobRenderer<CultivationPuppetEntity, CultivationPuppetRenderState, CultivationPuppetModel> {
    private static final Identifier TEXTURE = SimpleHumanoidRenderer.tex("guard");

    public CultivationPuppetRenderer(EntityRendererProvider.Context context) {
        super(context, new CultivationPuppetModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
    }

    @Override
    public CultivationPuppetRenderState createRenderState() {
        return new CultivationPuppetRenderState();
    }

    @Override
    public void extractRenderState(CultivationPuppetEntity entity, CultivationPuppetRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.skin = TEXTURE;
        state.miningActivity = entity.miningVisualActivity();
        // Dividing by 9 maps a raw value of 9 to 1.0, the top of the model's arm-scale range; for
        // example, 4.5 becomes 0.5.
        state.miningProgress = entity.miningVisualProgress() / 9.0F;
    }

    /**
     * Every puppet gets the same skin, regardless of the state.
     */
    @Override
    public Identifier getTextureLocation(CultivationPuppetRenderState state) {
        return TEXTURE;
    }
}
