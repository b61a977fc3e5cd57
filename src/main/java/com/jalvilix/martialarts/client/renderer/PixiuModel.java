/*
 * Builds and animates a stocky four-legged beast with a horned head, a hinged jaw, two wings and a
 * two-segment tail on a 64x64 texture. createBodyLayer names the parts, the constructor fetches
 * them by those names, and setupAnim adds per-frame rotations driven by look angles, walk position
 * and speed, and age in ticks. Wings hang from the body and the jaw, horn and tail tip from their
 * parents, so each moves with its parent.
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
 * Procedural model for the Pixiu — a low-slung, barrel-bodied beast on splayed
 * legs, with a horned head and a chewing jaw, swept wings (flutter gains with
 * movement speed), and a curling tail. UVs target a 64x64 pixiu skin.
 */
public class PixiuModel extends EntityModel<LivingEntityRenderState> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "pixiu"), "main");

    private static final float DEG = (float) Math.PI / 180F;

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart horn;
    private final ModelPart wingLeft;
    private final ModelPart wingRight;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart tail;
    private final ModelPart tailTip;

    public PixiuModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        this.jaw = head.getChild("jaw");
        this.horn = head.getChild("horn");
        // Wings are looked up under body, not the root, because createBodyLayer attaches them
        // there; looking them up on the root would throw.
        this.wingLeft = body.getChild("wing_left");
        this.wingRight = body.getChild("wing_right");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.tail = root.getChild("tail");
        this.tailTip = tail.getChild("tail_tip");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Barrel body — broad and low
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.5F, -3.5F, -5.0F, 7.0F, 7.0F, 10.0F),
                PartPose.offset(0.0F, 14.0F, 1.0F));

        // Head — broad square head with a big under-jaw and small low horns
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 18).addBox(-3.0F, -2.5F, -5.0F, 6.0F, 5.0F, 5.0F)        // skull
                .texOffs(0, 29).addBox(-3.5F, -3.0F, -1.2F, 7.0F, 6.0F, 1.6F)        // upper maw
                .texOffs(19, 29).addBox(-3.2F, -3.4F, 0.6F, 6.4F, 6.4F, 1.2F)         // under-jaw
                .texOffs(51, 25).addBox(-1.8F, 1.6F, -4.8F, 0.6F, 1.4F, 0.6F)         // left lower horn
                .texOffs(51, 29).addBox(1.2F, 1.6F, -4.8F, 0.6F, 1.4F, 0.6F),         // right lower horn
                PartPose.offset(0.0F, 12.0F, -3.5F));
        // The jaw is a separate child so setupAnim can swing it about its own hinge, 2.5 below the
        // head pivot, starting from a 0.1396 rad (about 8 degree) rest pitch.
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(23, 18).addBox(-2.25F, 0.0F, -4.5F, 4.5F, 1.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 2.5F, -0.5F, 0.1396F, 0.0F, 0.0F));
        head.addOrReplaceChild("horn", CubeListBuilder.create()
                .texOffs(36, 25).addBox(-0.6F, -3.4F, -0.6F, 1.2F, 3.6F, 1.2F)       // central horn
                .texOffs(42, 25).addBox(-0.6F, -4.6F, -2.2F, 1.2F, 1.2F, 2.6F),       // forward barb
                PartPose.offsetAndRotation(0.0F, -2.2F, -1.0F, -0.6109F, 0.0F, 0.0F));

        // Swept wings hanging off the back (attached to body so they follow it)
        body.addOrReplaceChild("wing_left", CubeListBuilder.create()
                .texOffs(0, 37).addBox(-0.5F, -1.0F, 0.0F, 1.0F, 4.0F, 7.0F),
                PartPose.offsetAndRotation(-3.5F, -2.0F, -2.0F, 0.1745F, 0.4363F, -0.9599F));
        // Mirrors the left wing with opposite X offset, yaw and roll (0.4363 and 0.9599 rad, about
        // 25 and 55 degrees); setupAnim relies on these opposite signs.
        body.addOrReplaceChild("wing_right", CubeListBuilder.create()
                .texOffs(17, 37).addBox(-0.5F, -1.0F, 0.0F, 1.0F, 4.0F, 7.0F),
                PartPose.offsetAndRotation(3.5F, -2.0F, -2.0F, 0.1745F, -0.4363F, 0.9599F));

        // Four thick, short legs, splayed out at the corners
        root.addOrReplaceChild("right_front_leg", CubeListBuilder.create()
                .texOffs(35, 37).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.offset(-2.2F, 17.0F, -3.5F));
        root.addOrReplaceChild("left_front_leg", CubeListBuilder.create()
                .texOffs(35, 37).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.offset(2.2F, 17.0F, -3.5F));
        root.addOrReplaceChild("right_hind_leg", CubeListBuilder.create()
                .texOffs(48, 37).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.offset(-2.2F, 17.0F, 4.5F));
        root.addOrReplaceChild("left_hind_leg", CubeListBuilder.create()
                .texOffs(48, 37).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.offset(2.2F, 17.0F, 4.5F));

        // Tail — rises off the rump and curls up (sway animated at runtime)
        PartDefinition tail = root.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-0.9F, -0.9F, 0.0F, 1.8F, 1.8F, 4.0F),
                PartPose.offsetAndRotation(0.0F, 12.5F, 5.5F, -0.9599F, 0.0F, 0.0F));
        // The tip pivots at 3.8 along the 4.0-long tail box and adds -0.6981 rad to the tail's
        // -0.9599, so the curl compounds from base to tip.
        tail.addOrReplaceChild("tail_tip", CubeListBuilder.create()
                .texOffs(13, 48).addBox(-1.1F, -1.1F, 0.0F, 2.2F, 2.2F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 3.8F, -0.6981F, 0.0F, 0.0F));

        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // The super call restores the rest pose first, so each += below is an offset from the
        // createBodyLayer angles rather than a running total.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // Head follows look; the jaw chews idly, opening wider while moving
        head.xRot += state.xRot * DEG * 0.7F;
        head.yRot += state.yRot * DEG * 0.7F;
        // Adding 1 keeps the sine factor between 0 and 2, so for non-negative speed the jaw only
        // opens beyond its rest pitch: the extra angle peaks at 0.16 rad at rest and 0.36 rad at
        // speed 1.
        jaw.xRot += (Mth.sin(t * 0.16F) + 1.0F) * (0.08F + speed * 0.1F);

        // Slow lumbering gait
        float swing = Mth.cos(pos * 0.6662F) * 1.3F * speed;
        // Adding pi inside the cosine makes counter the negation of swing, so diagonal leg pairs
        // move opposite; at speed 0 both are zero.
        float counter = Mth.cos(pos * 0.6662F + 3.1415927F) * 1.3F * speed;
        rightFrontLeg.xRot += swing;
        leftHindLeg.xRot += swing;
        leftFrontLeg.xRot += counter;
        rightHindLeg.xRot += counter;

        // Wings — slow flutter that spreads further with movement speed
        float flutter = Mth.sin(t * 0.22F) * 0.08F;
        // The rest rolls have opposite signs, so subtracting on the left and adding on the right
        // moves both wings outward together; at speed 1 with zero flutter the rolls become about
        // -1.21 and 1.21 rad.
        wingLeft.zRot -= flutter + speed * 0.25F;
        wingRight.zRot += flutter + speed * 0.25F;

        // Tail — gentle idle sway
        tail.yRot += Mth.cos(t * 0.18F) * 0.15F;
        // The tip uses the same 0.18 rate offset by 0.7 rad and, as a child, stacks its yaw on the
        // tail's, so base and tip sway out of step; neither term depends on speed.
        tailTip.yRot += Mth.cos(t * 0.18F + 0.7F) * 0.2F;
    }
}
