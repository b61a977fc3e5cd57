package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/**
 * Placeholder model for the pregnancy belly drawn by {@link PregnancyLayer} (baked from its LAYER_LOCATION). Its
 * shape is art that is not written yet, so the mesh is empty.
 */
public class PregnancyBellyModel extends EntityModel<HumanoidRenderState> {

    public PregnancyBellyModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        return LayerDefinition.create(new MeshDefinition(), 64, 64);
    }
}
