package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

/**
 * Female chest as a {@code chest} child of the humanoid body, so it follows the body's pose.
 * It is scaled per chest size and bounces vertically while walking.
 */
public class FemaleChestModel extends HumanoidModel<HumanoidRenderState> {
    private final ModelPart chest;
    private final float baseY;

    public FemaleChestModel(ModelPart root) {
        super(root);
        this.chest = this.body.getChild("chest");
        // The pose y (2.3 from the layer definition) is kept so the walk bounce is applied to it
        // each frame rather than added to last frame's value.
        this.baseY = this.chest.y;
    }

    public static LayerDefinition createChestLayer() {
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
        // HumanoidModel's constructor looks up head, body, arms and legs, so those parts are kept
        // and only their cubes are cleared.
        PartDefinition root = mesh.getRoot().clearRecursively(); // only the breast, under body so posture transforms apply
        PartDefinition body = root.getChild("body");

        body.addOrReplaceChild("chest", CubeListBuilder.create().texOffs(18, 20)
                        .addBox(-3.5F, 0.0F, -3.0F, 7.0F, 4.0F, 3.0F, new CubeDeformation(0.4F)),
                PartPose.offsetAndRotation(0.0F, 2.3F, -0.5F, -0.35F, 0.0F, 0.0F));

        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition createArmorChestLayer() {
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
        PartDefinition root = mesh.getRoot().clearRecursively(); // only the breast, under body so posture transforms apply
        PartDefinition body = root.getChild("body");

        // Inflated slightly more than the bare chest (0.4) so it sits over the armor layer.
        body.addOrReplaceChild("chest", CubeListBuilder.create().texOffs(18, 20)
                .addBox(-3.5F, 0.0F, -3.0F, 7.0F, 4.0F, 3.0F, new CubeDeformation(0.45F)),
                PartPose.offsetAndRotation(0.0F, 2.3F, -0.5F, -0.35F, 0.0F, 0.0F));

        // 64x32 matches the armor texture layout, so texOffs(18, 20) samples different UVs than it
        // does on the 64x64 skin.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** Scale per chest size 0/1/2 (small 0.8, normal 1.0, large 1.15). */
    private static final float[] SIZE_SCALE = {0.8F, 1.0F, 1.15F};

    @Override
    public void setupAnim(HumanoidRenderState state) {
        super.setupAnim(state);
        // A missing size defaults to 1 (normal). Out-of-range values are clamped, e.g. -1 gives
        // 0.8 and 5 gives 1.15.
        float scale = SIZE_SCALE[Math.max(0, Math.min(2, state.getRenderDataOrDefault(FemaleChestLayer.CHEST_SIZE, 1)))];
        // Uniform scale about the chest's own pivot.
        this.chest.xScale = scale;
        this.chest.yScale = scale;
        this.chest.zScale = scale;

        // Walk speed is capped at 0.55, so the bounce stays within ±0.33 at normal size and ±0.38
        // at large. It grows with size because scale is computed first.
        float swing = Mth.sin(state.walkAnimationPos * 0.85F) * Math.min(0.55F, state.walkAnimationSpeed);
        this.chest.y = this.baseY + swing * 0.6F * scale;
    }
}
