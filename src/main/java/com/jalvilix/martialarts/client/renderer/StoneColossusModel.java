/*
 * Builds and animates an upright two-legged stone figure with jointed arms for the client
 * renderer. createBodyLayer declares the part tree, nesting forearms under arms and crystals under
 * the torso, so those children inherit their parent's pose. The constructor caches the baked parts
 * by the same names. setupAnim layers a head look, opposed leg and arm swing while walking, an
 * idle torso and arm drift, and a two-armed attack scaled by BeastRenderState.meleeSwing.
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
 * StoneColossusModel — an upright biped: a blocky head, a broad torso carrying two
 * crystals, and jointed arms. Faces <em>-z</em>. 128×64 UV atlas.
 */
public class StoneColossusModel extends EntityModel<LivingEntityRenderState> {

    /**
     * Key under the martialarts namespace; whatever bakes this model must use the same key that
     * createBodyLayer is registered under.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "stone_colossus"), "main");
    /**
     * Degrees-to-radians factor for the look angles from the render state.
     */
    private static final float DEG = Mth.DEG_TO_RAD;

    private final ModelPart pelvis, torso, head;
    private final ModelPart rightArm, rightForearm, leftArm, leftForearm;
    private final ModelPart rightLeg, leftLeg;
    private final ModelPart crystalA, crystalB;

    /**
     * Names must match createBodyLayer. Forearms and crystals are children, so they are read from
     * their parent part rather than root.
     */
    public StoneColossusModel(ModelPart root) {
        super(root);
        this.pelvis = root.getChild("pelvis");
        this.torso = root.getChild("torso");
        this.head = root.getChild("head");
        this.rightArm = root.getChild("right_arm");
        this.rightForearm = rightArm.getChild("right_forearm");
        this.leftArm = root.getChild("left_arm");
        this.leftForearm = leftArm.getChild("left_forearm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        this.crystalA = torso.getChild("crystal_a");
        this.crystalB = torso.getChild("crystal_b");
    }

    /**
     * Legs pivot at y=12 and hang 12 units, so the feet end at y=24. Head, arms and legs are root
     * parts, not children of the torso, so torso motion does not carry them.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("pelvis",
                CubeListBuilder.create().texOffs(0, 24).addBox(-6.5f, -4, -4, 13, 5, 8),
                PartPose.offset(0, 12, 0));
        PartDefinition torso = root.addOrReplaceChild("torso",
                CubeListBuilder.create()
                        .texOffs(62, 0).addBox(-9, -10, -5, 18, 11, 10)
                        .texOffs(0, 16).addBox(-2, -8, -5.75f, 4, 4, 1),
                PartPose.offset(0, 8, 0));
        root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.5f, -6.5f, -3.5f, 7, 7, 7)
                        .texOffs(28, 0).addBox(-4.5f, -8, -4.5f, 9, 2, 8),
                PartPose.offset(0, -2, -0.5f));
        // The left arm mirrors this one: the same box sizes with x shifted by one unit, pivots at
        // ±10.5 just outside the torso's ±9 edge.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(66, 24).addBox(-3.5f, -2.5f, -3.5f, 6, 9, 7)
                        .texOffs(94, 24).addBox(-4.5f, -4.5f, -4, 8, 4, 8),
                PartPose.offset(-10.5f, 0, 0));
        // The forearm pivot sits 6 below the shoulder pivot. Being a child, it turns with the
        // whole arm, and its own xRot adds an elbow bend on top.
        rightArm.addOrReplaceChild("right_forearm",
                CubeListBuilder.create().texOffs(0, 44).addBox(-4, 0, -3.5f, 7, 10, 7),
                PartPose.offset(-0.5f, 6, 0));
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(66, 24).addBox(-2.5f, -2.5f, -3.5f, 6, 9, 7)
                        .texOffs(94, 24).addBox(-3.5f, -4.5f, -4, 8, 4, 8),
                PartPose.offset(10.5f, 0, 0));
        leftArm.addOrReplaceChild("left_forearm",
                CubeListBuilder.create().texOffs(0, 44).addBox(-3, 0, -3.5f, 7, 10, 7),
                PartPose.offset(0.5f, 6, 0));
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(44, 24).addBox(-2.5f, 0, -2.5f, 5, 12, 5),
                PartPose.offset(-4.5f, 12, 0.5f));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(44, 24).addBox(-2.5f, 0, -2.5f, 5, 12, 5),
                PartPose.offset(4.5f, 12, 0.5f));
        // Crystals hang off the torso, so they dip and sway with it; the angles are radians.
        torso.addOrReplaceChild("crystal_a",
                CubeListBuilder.create().texOffs(30, 44).addBox(-1, -6, -1, 2, 6, 2),
                PartPose.offsetAndRotation(3, -8, 4, -0.3491f, 0, 0.192f));
        torso.addOrReplaceChild("crystal_b",
                CubeListBuilder.create().texOffs(40, 44).addBox(-1, -5, -1, 2, 5, 2),
                PartPose.offsetAndRotation(-2.5f, -6, 4.3f, -0.4014f, 0, -0.2443f));
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Runs first so the additions below start from the base pose each frame rather than
        // stacking on last frame's values.
        super.setupAnim(state);
        float age = state.ageInTicks;
        float limbSwing = state.walkAnimationPos;
        float swing = state.walkAnimationSpeed;

        head.xRot += state.xRot * DEG * 0.6f;
        head.yRot += state.yRot * DEG * 0.6f;

        // Legs swing opposite each other, and each arm counters its same-side leg at 0.6 strength.
        // With swing 1 and limbSwing 0, stride is 0.55: right leg +0.55, left leg -0.55, right arm
        // -0.33, left arm +0.33.
        float stride = Mth.cos(limbSwing * 0.35f) * 0.55f * swing;
        rightLeg.xRot += stride;
        leftLeg.xRot -= stride;
        rightArm.xRot -= stride * 0.6f;
        leftArm.xRot += stride * 0.6f;

        torso.xRot += Mth.sin(age * 0.05f) * 0.012f;
        // cos × 0.02 + 0.02 ranges from 0 to 0.04, so the idle drift only ever tilts each arm
        // outward from its base pose, mirrored by the opposite sign on the left.
        rightArm.zRot += Mth.cos(age * 0.06f) * 0.02f + 0.02f;
        leftArm.zRot -= Mth.cos(age * 0.06f) * 0.02f + 0.02f;

        // Attack swing: torso dips forward and both arms swing with bent forearms.
        float attack = BeastRenderState.meleeSwing(state);
        // Torso pitches forward and drops by 0.45 units per unit of attack. The head tilts back
        // 0.16 to partly offset the dip. Both arms rise together by 1.55 rad per unit, spread
        // slightly in z, and the forearms bend a further 0.68 through their own pivot.
        torso.xRot += attack * 0.30f;
        torso.y += attack * 0.45f;
        head.xRot -= attack * 0.16f;
        rightArm.xRot -= attack * 1.55f;
        leftArm.xRot -= attack * 1.55f;
        rightArm.zRot += attack * 0.12f;
        leftArm.zRot -= attack * 0.12f;
        rightForearm.xRot -= attack * 0.68f;
        leftForearm.xRot -= attack * 0.68f;
    }
}
