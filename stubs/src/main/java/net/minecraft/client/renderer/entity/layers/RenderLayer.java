// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** An extra drawing pass added to a renderer. */
public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    protected RenderLayer(RenderLayerParent<S, M> parent) {
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state,
                                float yRot, float xRot);

    /** Submits a model drawn cut-out with a texture and tint at the given order. */
    protected static <S extends LivingEntityRenderState> void renderColoredCutoutModel(Model<? super S> model,
            Identifier texture, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state,
            int color, int order) {
        collector.order(order).submitModel(model, state, poseStack, RenderTypes.entityCutout(texture), lightCoords,
                LivingEntityRenderer.getOverlayCoords(state, 0.0F), color, null, state.outlineColor, null);
    }
}

