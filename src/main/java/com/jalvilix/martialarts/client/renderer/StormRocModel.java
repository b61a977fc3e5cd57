/*
 * Builds and animates a large bird model for the client renderer. createBodyLayer tilts the body
 * forward and hangs the wings and tail from it, so those follow the tilt. Head, neck and legs sit
 * on the root, so they are not tilted with the body. setupAnim adds a head look and walking bob,
 * alternating leg strides, a wing flare and flutter that grow with walk speed, and a constant tail
 * sway, all driven by the render state's age and walk values.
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
 * StormRocModel — a large bird: long body, a head with a beak, wings that flare with
 * movement, a feather tail and two legs with talons. Modelled facing <em>-z</em> with
 * the body tilted slightly forward. 128×64 UV atlas.
 */
public class StormRocModel extends EntityModel<LivingEntityRenderState> {

    /**
     * Key under the martialarts namespace; whatever bakes this model must use the same key that
     * createBodyLayer is registered under.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "storm_roc"), "main");
    /**
     * Degrees-to-radians factor for the look angles from the render state.
     */
    private static final float DEG = Mth.DEG_TO_RAD;

    private final ModelPart body, head, neck;
    private final ModelPart wingLeft, wingRight, tail, rightLeg, leftLeg;

    /**
     * Wings and tail were added under body, so they are fetched from body; every other part comes
     * from root by the names used in createBodyLayer.
     */
    public StormRocModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        this.neck = root.getChild("neck");
        this.wingLeft = body.getChild("wing_left");
        this.wingRight = body.getChild("wing_right");
        this.tail = body.getChild("tail");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The -0.1396 rad pitch, about 8 degrees, leans the body forward. Wings and tail inherit
        // this tilt as its children.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -4, -7, 8, 8, 14)
                        .texOffs(0, 23).addBox(-2.5f, -5.2f, -5, 5, 1.6f, 9),
                PartPose.offsetAndRotation(0, 11, 0, -0.1396f, 0, 0));
        // Head and neck are separate root parts, so the neck's idle sway does not move the head;
        // they are placed to overlap near the body's front.
        root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(45, 0).addBox(-2.5f, -2.5f, -4.5f, 5, 5, 5)
                        .texOffs(66, 0).addBox(-1.2f, -0.8f, -7.3f, 2.4f, 2, 3)
                        .texOffs(78, 0).addBox(-0.9f, 0.6f, -7, 1.8f, 1.6f, 1.6f)
                        .texOffs(66, 6).addBox(-0.4f, -4.4f, -2.5f, 0.8f, 2.2f, 3.4f),
                PartPose.offset(0, 6.5f, -7.5f));
        root.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(45, 11).addBox(-2, -1.5f, -3.5f, 4, 4, 5),
                PartPose.offsetAndRotation(0, 9, -6, 0.3491f, 0, 0));
        body.addOrReplaceChild("wing_left",
                CubeListBuilder.create()
                        .texOffs(0, 34).addBox(-1, -0.5f, 0, 1, 6, 12)
                        .texOffs(27, 34).addBox(-0.9f, 0.2f, 9.5f, 0.9f, 5, 8),
                PartPose.offsetAndRotation(-3.6f, -2.5f, -4.5f, 0, 0.1047f, 0.0698f));
        body.addOrReplaceChild("wing_right",
                CubeListBuilder.create()
                        .texOffs(46, 34).addBox(0, -0.5f, 0, 1, 6, 12)
                        .texOffs(73, 34).addBox(0, 0.2f, 9.5f, 0.9f, 5, 8),
                PartPose.offsetAndRotation(3.6f, -2.5f, -4.5f, 0, -0.1047f, -0.0698f));
        body.addOrReplaceChild("tail",
                CubeListBuilder.create()
                        .texOffs(92, 0).addBox(-0.5f, -0.6f, 0, 1, 1.2f, 8)
                        .texOffs(92, 11).addBox(-3, -0.5f, 0.5f, 2.4f, 1, 7)
                        .texOffs(92, 20).addBox(0.6f, -0.5f, 0.5f, 2.4f, 1, 7),
                PartPose.offsetAndRotation(0, 0, 6.4f, 0.2094f, 0, 0));
        // Legs pivot at y=17 with boxes from -2.5 to 7, so each shank and its two talons end at
        // y=24.
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(112, 0).addBox(-1.25f, -2.5f, -1.25f, 2.5f, 9.5f, 2.5f)
                        .texOffs(112, 13).addBox(-1.4f, 5.9f, -3.4f, 1.1f, 1.1f, 3)
                        .texOffs(112, 18).addBox(0.3f, 5.9f, -3.4f, 1.1f, 1.1f, 3),
                PartPose.offset(-2, 17, 2.5f));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(112, 23).addBox(-1.25f, -2.5f, -1.25f, 2.5f, 9.5f, 2.5f)
                        .texOffs(112, 36).addBox(-1.4f, 5.9f, -3.4f, 1.1f, 1.1f, 3)
                        .texOffs(112, 41).addBox(0.3f, 5.9f, -3.4f, 1.1f, 1.1f, 3),
                PartPose.offset(2, 17, 2.5f));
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

        // The bob term scales with swing, so a standing bird keeps only the look angle; at swing 1
        // the head nods up to 0.12 rad.
        head.xRot += state.xRot * DEG * 0.5f + Mth.sin(limbSwing * 0.5f) * 0.12f * swing;
        head.yRot += state.yRot * DEG * 0.6f;
        neck.xRot += Mth.sin(age * 0.06f) * 0.05f;

        // Legs alternate: with swing 1 and limbSwing 0, right gets +0.9 and left -0.9.
        float stride = Mth.cos(limbSwing * 0.55f) * 0.9f * swing;
        rightLeg.xRot += stride;
        leftLeg.xRot -= stride;

        // Wings flare and ruffle — harder at higher walk speed.
        float flap = Mth.sin(age * 0.28f) * (0.04f + swing * 0.18f);
        wingLeft.zRot += 0.12f * swing + flap;
        wingRight.zRot -= 0.12f * swing + flap;
        tail.xRot += Mth.sin(age * 0.11f) * 0.06f;
        // Yaw sway is 0.08 rad at rest and doubles to 0.16 at swing 1, while the pitch wobble
        // stays fixed at 0.06.
        tail.yRot += Mth.cos(age * 0.09f) * 0.08f * (1 + swing);
    }
}
