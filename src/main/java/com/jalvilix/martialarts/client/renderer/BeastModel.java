/*
 * Four-legged model for living-entity render states that reuses the standard quadruped geometry;
 * createLayer supplies the mesh whose baked root is passed to the constructor.
 */
package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class BeastModel extends QuadrupedModel<LivingEntityRenderState> {
    /**
     * Key under which this model's layer definition is registered and looked up, so both sides
     * must use this same constant.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "spirit_beast"), "main");

    /**
     * The root must hold the quadruped part names that createLayer's mesh defines.
     */
    public BeastModel(ModelPart root) {
        super(root);
    }

    // Standard quadruped body with legs of height 6 on a 64x32 texture.
    public static LayerDefinition createLayer() {
        return LayerDefinition.create(QuadrupedModel.createBodyMesh(6, false, false, net.minecraft.client.model.geom.builders.CubeDeformation.NONE), 64, 32);
    }
}
