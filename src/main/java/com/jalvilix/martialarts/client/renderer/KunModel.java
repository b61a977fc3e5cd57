/*
 * Builds and animates a segmented swimming creature. createBodyLayer bakes a 128x64-textured part
 * tree with the head at its root, each spine segment hanging off the one before it and the
 * flippers and flukes on the body and tail joint. The constructor looks those parts up by name
 * along the same chain. setupAnim then adds head look, a bob, a travelling spine wave, flipper
 * flaps and a melee lunge to the baked pose, and each segment inherits its parent's rotation.
 */
package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class KunModel extends EntityModel<LivingEntityRenderState> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "kun"), "main");
    private static final float DEG = (float) (Math.PI / 180.0);

    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart flipperLeft;
    private final ModelPart flipperRight;
    private final ModelPart body2;
    private final ModelPart tailBase;
    private final ModelPart tailJoint;
    private final ModelPart flukeLeft;
    private final ModelPart flukeRight;

    /**
     * Each getChild starts from the part created as its parent in createBodyLayer, so renaming or
     * re-parenting a part there needs the matching change here or the lookup fails.
     */
    public KunModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.body = head.getChild("body");
        this.flipperLeft = body.getChild("flipper_left");
        this.flipperRight = body.getChild("flipper_right");
        this.body2 = body.getChild("body2");
        this.tailBase = body2.getChild("tail_base");
        this.tailJoint = tailBase.getChild("tail_joint");
        this.flukeLeft = tailJoint.getChild("fluke_left");
        this.flukeRight = tailJoint.getChild("fluke_right");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Offsets are relative to the parent. The segments sit 13, 13, 11 and 9 units behind their
        // parent's pivot while those boxes are 14, 14, 12 and 10 deep, so each joint overlaps by
        // one unit and no gap opens when a segment bends.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(-8.0F, -6.0F, 0.0F, 16.0F, 12.0F, 14.0F), PartPose.offset(0.0F, 11.0F, -20.0F));

        PartDefinition body = head.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(60, 0)
                .addBox(-7.0F, -5.5F, 0.0F, 14.0F, 11.0F, 14.0F)
                .texOffs(62, 48)
                .addBox(-0.5F, -8.5F, 4.0F, 1.0F, 3.0F, 8.0F), PartPose.offset(0.0F, 0.0F, 13.0F));

        // The flipper boxes reach 10 units outward from pivots at x ±6.5 and are rolled ±0.4363
        // rad (25°), the right mirroring the left.
        body.addOrReplaceChild("flipper_left", CubeListBuilder.create()
                .texOffs(30, 48)
                .addBox(0.0F, -0.5F, -2.5F, 10.0F, 1.0F, 5.0F),
                PartPose.offsetAndRotation(6.5F, 3.0F, 2.0F, 0.0F, 0.0F, 0.4363F));

        body.addOrReplaceChild("flipper_right", CubeListBuilder.create()
                .texOffs(30, 48)
                .addBox(-10.0F, -0.5F, -2.5F, 10.0F, 1.0F, 5.0F),
                PartPose.offsetAndRotation(-6.5F, 3.0F, 2.0F, 0.0F, 0.0F, -0.4363F));

        PartDefinition body2 = body.addOrReplaceChild("body2", CubeListBuilder.create()
                .texOffs(0, 26)
                .addBox(-5.5F, -4.5F, 0.0F, 11.0F, 9.0F, 12.0F), PartPose.offset(0.0F, 0.5F, 13.0F));

        PartDefinition tailBase = body2.addOrReplaceChild("tail_base", CubeListBuilder.create()
                .texOffs(46, 26)
                .addBox(-4.0F, -3.5F, 0.0F, 8.0F, 7.0F, 10.0F), PartPose.offset(0.0F, 0.5F, 11.0F));

        PartDefinition tailJoint = tailBase.addOrReplaceChild("tail_joint", CubeListBuilder.create()
                .texOffs(82, 26)
                .addBox(-2.5F, -2.5F, 0.0F, 5.0F, 5.0F, 6.0F), PartPose.offset(0.0F, 0.0F, 9.0F));

        tailJoint.addOrReplaceChild("fluke_left", CubeListBuilder.create()
                .texOffs(0, 48)
                .addBox(0.0F, -0.5F, 0.0F, 8.0F, 1.0F, 6.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 4.0F, 0.0F, 0.6109F, 0.0F));

        tailJoint.addOrReplaceChild("fluke_right", CubeListBuilder.create()
                .texOffs(0, 48)
                .addBox(-8.0F, -0.5F, 0.0F, 8.0F, 1.0F, 6.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 4.0F, 0.0F, -0.6109F, 0.0F));

        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Every change below is added (+= or -=) to the pose left by the super call rather than
        // assigned.
        super.setupAnim(state);

        float ageInTicks = state.ageInTicks;
        float limbSwing = state.walkAnimationPos;
        float limbSwingAmount = state.walkAnimationSpeed;

        // DEG turns the state's degrees into radians, and only 30% is applied: a 30° pitch gives
        // 30 × 0.01745 × 0.3 ≈ 0.157 rad.
        this.head.xRot += state.xRot * DEG * 0.3F;
        this.head.yRot += state.yRot * DEG * 0.3F;
        // Bob of ±1 unit with a period of about 140 ticks (2π / 0.045); since head is the root,
        // the whole body moves with it.
        this.head.y += Mth.sin(ageInTicks * 0.045F) * 1.0F;

        ModelPart[] spine = {this.body, this.body2, this.tailBase, this.tailJoint};
        for (int i = 0; i < spine.length; i++) {
            // Each segment's pitch lags the previous one by 0.55 rad, so the wave travels
            // tailward; idle swell is ±0.03 rad and the swim term ±0.07 rad scaled by walk speed.
            spine[i].xRot += Mth.cos(ageInTicks * 0.07F - i * 0.55F) * 0.03F + Mth.cos(limbSwing * 0.4F - i * 0.55F) * 0.07F * limbSwingAmount;
        }

        // Same sine with opposite signs on mirrored baked rolls, so both flippers flap together by
        // ±0.08 rad.
        this.flipperLeft.zRot += Mth.sin(ageInTicks * 0.06F) * 0.08F;
        this.flipperRight.zRot -= Mth.sin(ageInTicks * 0.06F) * 0.08F;

        // Because yaw compounds through the chain, the tail joint ends at (-0.18 + 0.28 + 0.46 +
        // 0.64 + 0.82) = 2.02 × lunge rad relative to the model root.
        float lunge = BeastRenderState.meleeLunge(state);
        this.head.z -= lunge * 0.55F;
        this.head.yRot -= lunge * 0.18F;
        this.body.yRot += lunge * 0.28F;
        this.body2.yRot += lunge * 0.46F;
        this.tailBase.yRot += lunge * 0.64F;
        this.tailJoint.yRot += lunge * 0.82F;
        // Pulls each flipper's baked 0.4363 rad roll toward flat; at lunge 1 it drops to about
        // 0.096 rad before the idle flap.
        this.flipperLeft.zRot -= lunge * 0.34F;
        this.flipperRight.zRot += lunge * 0.34F;
    }
}
