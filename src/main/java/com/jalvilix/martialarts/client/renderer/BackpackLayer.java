/*
 * A render layer that draws a backpack model over a humanoid when the render state carries a true
 * HAS_BACKPACK entry. The model is baked once from LAYER_LOCATION in the constructor and reused on
 * every frame. submit checks the flag and then invisibility, and only after both pass hands the
 * model and texture to the layer's cutout draw.
 */
package com.jalvilix.martialarts.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;

public class BackpackLayer<S extends HumanoidRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {

    /**
     * Render datum on the render state telling this layer whether the entity wears a backpack.
     */
    public static final ContextKey<Boolean> HAS_BACKPACK =
            new ContextKey<>(Identifier.fromNamespaceAndPath("martialarts", "has_backpack"));

    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "backpack_worn"), "main");

    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("martialarts", "textures/entity/backpack.png");

    /**
     * Baked once for each layer instance, so per-frame submits build no new model.
     */
    private final BackpackModel model;

    public BackpackLayer(RenderLayerParent<S, M> parent, EntityModelSet modelSet) {
        super(parent);
        this.model = new BackpackModel(modelSet.bakeLayer(LAYER_LOCATION));
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, S renderState, float yRot, float xRot) {
        // Skip unless the backpack flag is set; missing data counts as no backpack.
        if (!Boolean.TRUE.equals(renderState.getRenderData(HAS_BACKPACK))) {
            return;
        }
        // Hidden while the entity is invisible.
        if (renderState.isInvisible) {
            return;
        }
        // A color of -1 sets every ARGB bit, giving opaque white, so the texture is drawn without
        // tint.
        renderColoredCutoutModel(this.model, TEXTURE, poseStack, submitNodeCollector, lightCoords, renderState, -1, 5);
    }
}
