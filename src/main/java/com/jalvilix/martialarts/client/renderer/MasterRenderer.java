/*
 * Renders the master NPC as a player-shaped humanoid whose model and skin depend on the entity's
 * style id. extractRenderState copies the female flag and skin texture onto the render state.
 * submit then swaps the shared model field to the slim or wide variant before drawing, and
 * getTextureLocation reads the skin back. createRenderState must supply the MartialNpcRenderState
 * subclass, because extractRenderState casts to it.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.MasterEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

public class MasterRenderer extends HumanoidMobRenderer<MasterEntity, HumanoidRenderState, HumanoidModel<HumanoidRenderState>> {
    private static final Identifier TIGER_TEXTURE = SimpleHumanoidRenderer.tex("tiger_master");
    private static final Identifier CRANE_TEXTURE = SimpleHumanoidRenderer.tex("crane_master_f");
    private static final Identifier DRAGON_TEXTURE = SimpleHumanoidRenderer.tex("dragon_master");
    private final HumanoidModel<HumanoidRenderState> maleModel;
    private final HumanoidModel<HumanoidRenderState> femaleModel;

    public MasterRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
        // The wide player model handed to super is kept here so submit can switch back to it after
        // a female master has been drawn.
        this.maleModel = model;
        this.femaleModel = new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM));
        // The chest layer receives this renderer, so it draws against whichever model submit has
        // just selected.
        addLayer(new FemaleChestLayer<>(this, context.getModelSet()));
    }

    @Override
    public void submit(HumanoidRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
        // One renderer instance draws every master, so the model has to be chosen again for each
        // submit, before super.submit uses it. Without the reset to maleModel, the slim model
        // would carry over to later male masters.
        this.model = state instanceof MartialNpcRenderState npc && npc.female ? femaleModel : maleModel;
        super.submit(state, poseStack, submitNodeCollector, cameraRenderState);
    }

    @Override
    public HumanoidRenderState createRenderState() {
        return new MartialNpcRenderState();
    }

    @Override
    public void extractRenderState(MasterEntity entity, HumanoidRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        MartialNpcRenderState npc = (MartialNpcRenderState) state;
        // Style 2 means female. It selects the slim model and the crane texture, style 3 selects
        // dragon, and every other id, including 1, falls back to tiger.
        npc.female = entity.getStyleId() == 2;
        npc.skin = switch (entity.getStyleId()) {
            case 2 -> CRANE_TEXTURE;
            case 3 -> DRAGON_TEXTURE;
            default -> TIGER_TEXTURE;
        };
    }

    @Override
    public Identifier getTextureLocation(HumanoidRenderState state) {
        // Falls back to the tiger skin when the state is not the subclass or no skin has been
        // extracted yet.
        return state instanceof MartialNpcRenderState npc && npc.skin != null ? npc.skin : TIGER_TEXTURE;
    }
}
