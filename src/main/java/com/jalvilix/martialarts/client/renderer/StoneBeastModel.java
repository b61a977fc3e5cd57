/*
 * Builds and animates a four-legged stone creature model for the client renderer. createBodyLayer
 * defines the part tree and a 128 by 64 texture. The constructor then looks up the baked parts by
 * those same names. setupAnim poses them each frame from a LivingEntityRenderState, layering a
 * head look, a diagonal walk gait, a slow idle sway and a melee lunge whose strength comes from
 * BeastRenderState.meleeLunge.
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

/**
 * StoneBeastModel — a quadruped stone beast: head facing <em>-z</em>, short legs,
 * two ridge spikes. 128×64 UV atlas.
 */
public class StoneBeastModel extends EntityModel<LivingEntityRenderState> {

    /**
     * Key under the martialarts namespace; whatever bakes this model must use the same key that
     * createBodyLayer is registered under.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "stone_beast"), "main");
    /**
     * Degrees-to-radians factor, applied to the render state's look angles before they are added
     * to part rotations.
     */
    private static final float DEG = Mth.DEG_TO_RAD;

    /**
     * Parts are cached once so setupAnim never looks them up by name per frame.
     */
    private final ModelPart bodyFront, hind, head;
    private final ModelPart rightFrontLeg, leftFrontLeg, rightHindLeg, leftHindLeg;
    private final ModelPart spikeA, spikeB;

    /**
     * Every name here must match one added in createBodyLayer. The spikes were added under
     * body_front, so they are fetched from bodyFront, not root.
     */
    public StoneBeastModel(ModelPart root) {
        super(root);
        this.bodyFront = root.getChild("body_front");
        this.hind = root.getChild("hind");
        this.head = root.getChild("head");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.spikeA = bodyFront.getChild("spike_a");
        this.spikeB = bodyFront.getChild("spike_b");
    }

    /**
     * Offsets are model units with y growing downward. Front legs hang 10 from y=14 and hind legs
     * 8 from y=16, so all four end at y=24 and stand level despite their different lengths.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition bodyFront = root.addOrReplaceChild("body_front",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-7, -6, -6, 14, 12, 12)
                        .texOffs(34, 24).addBox(-5.5f, -8, -5, 11, 2, 9),
                PartPose.offset(0, 9, -3));
        root.addOrReplaceChild("hind",
                CubeListBuilder.create().texOffs(52, 0).addBox(-6, -5, -6, 12, 10, 11),
                PartPose.offset(0, 12, 7));
        root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(76, 24).addBox(-4.5f, -4, -7, 9, 8, 7)
                        .texOffs(0, 24).addBox(-5, -5.5f, -7.5f, 10, 2, 6)
                        .texOffs(100, 0).addBox(2.8f, 0.5f, -7.5f, 1, 3, 1)
                        .texOffs(100, 0).addBox(-3.8f, 0.5f, -7.5f, 1, 3, 1),
                PartPose.offset(0, 10, -9));
        root.addOrReplaceChild("right_front_leg",
                CubeListBuilder.create().texOffs(0, 36).addBox(-2.5f, 0, -2.5f, 5, 10, 5),
                PartPose.offset(-4.5f, 14, -4));
        root.addOrReplaceChild("left_front_leg",
                CubeListBuilder.create().texOffs(0, 36).addBox(-2.5f, 0, -2.5f, 5, 10, 5),
                PartPose.offset(4.5f, 14, -4));
        root.addOrReplaceChild("right_hind_leg",
                CubeListBuilder.create().texOffs(22, 36).addBox(-2, 0, -2, 4, 8, 4),
                PartPose.offset(-3.5f, 16, 8));
        root.addOrReplaceChild("left_hind_leg",
                CubeListBuilder.create().texOffs(22, 36).addBox(-2, 0, -2, 4, 8, 4),
                PartPose.offset(3.5f, 16, 8));
        // Spikes are children of body_front, so they inherit its pose and follow the lunge and
        // idle sway. Rotations are radians: -0.2094 tilts spike_a back about 12 degrees.
        bodyFront.addOrReplaceChild("spike_a",
                CubeListBuilder.create().texOffs(100, 6).addBox(-1, -5, -1, 2, 5, 2),
                PartPose.offsetAndRotation(2.5f, -7.5f, -1, -0.2094f, 0, 0.2618f));
        bodyFront.addOrReplaceChild("spike_b",
                CubeListBuilder.create().texOffs(110, 6).addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(-2.5f, -7.5f, 1.5f, -0.1571f, 0, -0.2967f));
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Runs first so the additions below start from the base pose each frame rather than
        // stacking on the previous frame's values.
        super.setupAnim(state);
        float limbSwing = state.walkAnimationPos;
        float swing = state.walkAnimationSpeed;

        // The head takes half the look angle: looking 30 degrees down gives 30 × 0.01745 × 0.5 ≈
        // 0.26 rad.
        head.xRot += state.xRot * DEG * 0.5f;
        head.yRot += state.yRot * DEG * 0.5f;

        float stride = Mth.cos(limbSwing * 0.33f) * 0.9f * swing;
        // Adding PI flips the cosine, so strideOff is always the negative of stride. With swing 1
        // and limbSwing 0, stride is 0.9 and strideOff -0.9. Right front pairs with left hind
        // against the other diagonal, and swing 0 holds every leg still.
        float strideOff = Mth.cos(limbSwing * 0.33f + Mth.PI) * 0.9f * swing;
        rightFrontLeg.xRot += stride;
        leftHindLeg.xRot += stride;
        leftFrontLeg.xRot += strideOff;
        rightHindLeg.xRot += strideOff;

        // Idle motion is keyed to ageInTicks, not to walking, so it runs even when standing. The
        // two spikes get opposite signs, so they lean apart and together.
        bodyFront.xRot += Mth.sin(state.ageInTicks * 0.05f) * 0.012f;
        spikeA.zRot += Mth.sin(state.ageInTicks * 0.07f) * 0.02f;
        spikeB.zRot -= Mth.sin(state.ageInTicks * 0.07f) * 0.02f;

        // Attack lunge: body and head push forward, front legs brace.
        float lunge = BeastRenderState.meleeLunge(state);
        // Body and head shift toward -z, the facing side. The head moves 1.75 per unit of lunge
        // against 1.35 for the body, so it leads the thrust. Front legs tilt negative and hind
        // legs positive so the pairs brace in opposite directions; the spikes follow through their
        // parent.
        bodyFront.z -= lunge * 1.35f;
        bodyFront.xRot += lunge * 0.16f;
        head.z -= lunge * 1.75f;
        head.xRot += lunge * 0.30f;
        rightFrontLeg.xRot -= lunge * 0.42f;
        leftFrontLeg.xRot -= lunge * 0.42f;
        rightHindLeg.xRot += lunge * 0.22f;
        leftHindLeg.xRot += lunge * 0.22f;
    }
}
