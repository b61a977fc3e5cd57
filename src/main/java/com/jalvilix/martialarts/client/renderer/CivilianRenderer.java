/*
 * Draws civilians with the player-shaped humanoid models and a skin picked from eight by the
 * entity's variant. extractRenderState copies the variant skin, the female flag and the pregnancy
 * percent into the MartialNpcRenderState that createRenderState supplies. Each submit then picks
 * the slim or wide model from that flag before the shared rendering and the chest and pregnancy
 * layers run.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.CivilianEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

public class CivilianRenderer extends HumanoidMobRenderer<CivilianEntity, HumanoidRenderState, HumanoidModel<HumanoidRenderState>> {
    /**
     * Indexed by the entity variant, clamped to 0–7 in extractRenderState.
     */
    private static final Identifier[] TEXTURES = {
        SimpleHumanoidRenderer.tex("civilian_a"),
        SimpleHumanoidRenderer.tex("civilian_b"),
        SimpleHumanoidRenderer.tex("civilian_c"),
        SimpleHumanoidRenderer.tex("civilian_d"),
        SimpleHumanoidRenderer.tex("civilian_e"),
        SimpleHumanoidRenderer.tex("civilian_f"),
        SimpleHumanoidRenderer.tex("civilian_g"),
        SimpleHumanoidRenderer.tex("civilian_h")
    };

    private final HumanoidModel<HumanoidRenderState> maleModel;
    private final HumanoidModel<HumanoidRenderState> femaleModel;

    public CivilianRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        // Keeps the wide model handed to super, so submit can switch back to it after drawing a
        // female civilian.
        maleModel = model;
        femaleModel = new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM));
        addLayer(new FemaleChestLayer<>(this, context.getModelSet()));
        addLayer(new PregnancyLayer<>(this, context.getModelSet()));
    }

    @Override
    public void submit(HumanoidRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        // The model field is shared by every civilian this renderer draws, so it is set on every
        // call. A state that is not a MartialNpcRenderState gets the wide model.
        model = state instanceof MartialNpcRenderState npc && npc.female ? femaleModel : maleModel;
        super.submit(state, poseStack, submitNodeCollector, camera);
    }

    @Override
    public HumanoidRenderState createRenderState() {
        return new MartialNpcRenderState();
    }

    @Override
    public void extractRenderState(CivilianEntity entity, HumanoidRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // This cast holds because createRenderState always returns a MartialNpcRenderState.
        MartialNpcRenderState npc = (MartialNpcRenderState) state;
        // Out-of-range variants are clamped rather than rejected: 9 becomes 7 and -1 becomes 0.
        int idx = Math.max(0, Math.min(TEXTURES.length - 1, entity.getVariant()));
        npc.skin = TEXTURES[idx];
        npc.female = entity.isFemaleCivilian();
        npc.pregnancyPercent = entity.getPregnancyPercent();
    }

    @Override
    public Identifier getTextureLocation(HumanoidRenderState state) {
        // Falls back to the first skin when the state has no skin set.
        return state instanceof MartialNpcRenderState npc && npc.skin != null ? npc.skin : TEXTURES[0];
    }
}
