/*
 * Builds and animates a four-legged hound out of eight parts that all hang directly off the root.
 * createBodyLayer defines each part by name on a 64x64 texture, and the constructor looks the same
 * names up again, so the two must stay in step. setupAnim first lets super.setupAnim set the base
 * pose, then adds offsets on top. The head turns with the look angles, the legs move in diagonal
 * pairs driven by walk position and speed, the chest and hips bob, and the tail wags with age.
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
 * Programmatic quadruped model for the Cinder Hound.
 */
public class CinderHoundModel extends EntityModel<LivingEntityRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "cinder_hound"), "main");

    /**
     * Converts degrees to radians; setupAnim uses it only to turn the render state's look angles
     * into head rotation.
     */
    private static final float DEG = (float) (Math.PI / 180.0);

    /**
     * Every part is a direct child of root rather than nested, so moving or bobbing the chest does
     * not carry the head, legs or tail with it.
     */
    @SuppressWarnings("unused")
    private final ModelPart chest, hips, head, rightFrontLeg, leftFrontLeg, rightHindLeg, leftHindLeg, tail;

    /**
     * Each lookup depends on the names given in createBodyLayer, so renaming a part in one place
     * means renaming it in the other.
     */
    public CinderHoundModel(ModelPart root) {
        super(root);
        chest = root.getChild("chest");
        hips = root.getChild("hips");
        head = root.getChild("head");
        rightFrontLeg = root.getChild("right_front_leg");
        leftFrontLeg = root.getChild("left_front_leg");
        rightHindLeg = root.getChild("right_hind_leg");
        leftHindLeg = root.getChild("left_hind_leg");
        tail = root.getChild("tail");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The second, thin box runs from y -4.6 to -3.2, so it pokes just above the chest's top
        // face at -3.5 as a ridge along the back.
        root.addOrReplaceChild("chest",
            CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.5f, -3.5f, -4.0f, 7.0f, 7.0f, 8.0f)
                .texOffs(0, 16).addBox(-0.5f, -4.6f, -2.5f, 1.0f, 1.4f, 5.0f),
            PartPose.offset(0.0f, 14.0f, -2.5f));

        root.addOrReplaceChild("hips",
            CubeListBuilder.create().texOffs(31, 0).addBox(-2.5f, -2.8f, -2.5f, 5.0f, 5.5f, 6.0f),
            PartPose.offset(0.0f, 15.0f, 2.5f));

        // The boxes are a skull, a muzzle reaching forward to z -7.5, a lower jaw under it, and
        // two ears mirrored at x -2.3 and x 0.9.
        root.addOrReplaceChild("head",
            CubeListBuilder.create()
                .texOffs(0, 24).addBox(-2.5f, -2.2f, -4.5f, 5.0f, 4.5f, 5.0f)
                .texOffs(21, 24).addBox(-1.4f, -0.4f, -7.5f, 2.8f, 2.0f, 3.2f)
                .texOffs(34, 24).addBox(-1.4f, 1.6f, -7.2f, 2.8f, 1.0f, 2.8f)
                .texOffs(21, 31).addBox(-2.3f, -3.6f, -1.8f, 1.4f, 1.6f, 2.4f)
                .texOffs(30, 31).addBox(0.9f, -3.6f, -1.8f, 1.4f, 1.6f, 2.4f),
            PartPose.offset(0.0f, 11.5f, -6.0f));

        // Each leg box starts at y 0 below its pivot, so xRot swings the leg from its top. The
        // front legs (16 + 8) and the hind legs (17 + 7) both end at y 24.
        root.addOrReplaceChild("right_front_leg", CubeListBuilder.create().texOffs(0, 40).addBox(-1.25f, 0.0f, -1.25f, 2.5f, 8.0f, 2.5f), PartPose.offset(-2.1f, 16.0f, -4.5f));
        root.addOrReplaceChild("left_front_leg", CubeListBuilder.create().texOffs(0, 40).addBox(-1.25f, 0.0f, -1.25f, 2.5f, 8.0f, 2.5f), PartPose.offset(2.1f, 16.0f, -4.5f));
        root.addOrReplaceChild("right_hind_leg", CubeListBuilder.create().texOffs(11, 40).addBox(-1.15f, 0.0f, -1.15f, 2.3f, 7.0f, 2.3f), PartPose.offset(-1.8f, 17.0f, 5.0f));
        root.addOrReplaceChild("left_hind_leg", CubeListBuilder.create().texOffs(11, 40).addBox(-1.15f, 0.0f, -1.15f, 2.3f, 7.0f, 2.3f), PartPose.offset(1.8f, 17.0f, 5.0f));

        // The second tail box starts at z 4.3, inside the first box (which ends at 4.5), so the
        // two segments overlap with no gap. The 0.6109 rad base tilt about x lifts the tip,
        // because model y points down.
        root.addOrReplaceChild("tail",
            CubeListBuilder.create()
                .texOffs(21, 40).addBox(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 4.5f)
                .texOffs(21, 47).addBox(-0.6f, -0.6f, 4.3f, 1.2f, 1.2f, 3.5f),
            PartPose.offsetAndRotation(0.0f, 13.5f, 5.5f, 0.6109f, 0.0f, 0.0f));

        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // Look angles arrive in degrees and are scaled to 80%; for example, a yRot of 45 gives 45
        // × 0.01745 × 0.8 ≈ 0.63 rad.
        head.xRot += state.xRot * DEG * 0.8f;
        head.yRot += state.yRot * DEG * 0.8f;

        float trot = Mth.cos(pos * 0.71f) * 1.5f * speed;
        // Adding π turns this into -trot, so the two diagonal pairs always swing opposite each
        // other. The swing is 1.5 × speed rad, for example ±0.75 at speed 0.5, and it drops to
        // zero when the hound stands still.
        float counterTrot = Mth.cos(pos * 0.71f + (float) Math.PI) * 1.5f * speed;
        rightFrontLeg.xRot += trot;
        leftHindLeg.xRot += trot;
        leftFrontLeg.xRot += counterTrot;
        rightHindLeg.xRot += counterTrot;

        // 0.355 is half the leg frequency of 0.71, so the body bobs once per full stride. The hips
        // lag 0.9 rad behind the chest, and because both are scaled by speed they stop bobbing at
        // rest.
        chest.y += Mth.sin(pos * 0.355f) * 0.35f * speed;
        hips.y += Mth.sin(pos * 0.355f + 0.9f) * 0.30f * speed;

        // The wag runs on ageInTicks, so it goes on while standing: 0.18 rad at speed 0, rising to
        // 0.68 at speed 1. The extra xRot adds to the 0.6109 base tilt as speed rises.
        float wag = 0.18f + 0.50f * speed;
        tail.yRot += Mth.cos(t * 0.35f) * wag;
        tail.xRot += 0.40f * speed;
    }
}
