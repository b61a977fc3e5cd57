/*
 * Builds and animates a four-legged fox mesh with a fan of nine two-segment tails on a 128x64
 * texture. createBodyLayer declares every part by name, the constructor looks those same names up
 * to keep handles, and setupAnim adds per-frame rotations from the render state's look angles,
 * walk position and speed, and age in ticks. All tails hang from one box-less pivot, so the whole
 * fan can yaw together while each tail and its tip also move on their own phase.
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
 * Procedural model for the Nine-Tailed Fox — a low-poly fox with nine segmented
 * tails whose sway grows with {@link LivingEntityRenderState#walkAnimationSpeed}.
 * UVs target a 128x64 fox skin.
 */
public class NineTailedFoxModel extends EntityModel<LivingEntityRenderState> {

    /**
     * Layer key made of the martialarts namespace, the nine_tailed_fox path and the "main" layer
     * name; the root passed to the constructor must carry the part names that createBodyLayer
     * declares.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "nine_tailed_fox"), "main");

    /**
     * Degrees-to-radians factor: the render state's look angles are in degrees but ModelPart
     * rotations are radians, so 90 degrees becomes about 1.571.
     */
    private static final float DEG = (float) Math.PI / 180F;

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart earLeft;
    private final ModelPart earRight;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart tailRoot;
    private final ModelPart tail0;
    private final ModelPart tail0Tip;
    private final ModelPart tail1;
    private final ModelPart tail1Tip;
    private final ModelPart tail2;
    private final ModelPart tail2Tip;
    private final ModelPart tail3;
    private final ModelPart tail3Tip;
    private final ModelPart tail4;
    private final ModelPart tail4Tip;
    private final ModelPart tail5;
    private final ModelPart tail5Tip;
    private final ModelPart tail6;
    private final ModelPart tail6Tip;
    private final ModelPart tail7;
    private final ModelPart tail7Tip;
    private final ModelPart tail8;
    private final ModelPart tail8Tip;

    /**
     * Each part is fetched by the exact name used in createBodyLayer, and ModelPart.getChild
     * throws when a name is absent, so renaming a part on only one side fails here. Ears come from
     * the head and each tip from its own tail, matching where they were attached.
     */
    public NineTailedFoxModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        this.earLeft = head.getChild("ear_left");
        this.earRight = head.getChild("ear_right");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.tailRoot = root.getChild("tail_root");
        this.tail0 = tailRoot.getChild("tail0");
        this.tail0Tip = tail0.getChild("tail0_tip");
        this.tail1 = tailRoot.getChild("tail1");
        this.tail1Tip = tail1.getChild("tail1_tip");
        this.tail2 = tailRoot.getChild("tail2");
        this.tail2Tip = tail2.getChild("tail2_tip");
        this.tail3 = tailRoot.getChild("tail3");
        this.tail3Tip = tail3.getChild("tail3_tip");
        this.tail4 = tailRoot.getChild("tail4");
        this.tail4Tip = tail4.getChild("tail4_tip");
        this.tail5 = tailRoot.getChild("tail5");
        this.tail5Tip = tail5.getChild("tail5_tip");
        this.tail6 = tailRoot.getChild("tail6");
        this.tail6Tip = tail6.getChild("tail6_tip");
        this.tail7 = tailRoot.getChild("tail7");
        this.tail7Tip = tail7.getChild("tail7_tip");
        this.tail8 = tailRoot.getChild("tail8");
        this.tail8Tip = tail8.getChild("tail8_tip");
    }

    /**
     * Each PartPose offset is the pivot a part rotates about, and box coordinates are relative to
     * it; body, head, legs and tail_root are siblings under the root, so rotating one never drags
     * another.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Body — elongated fox torso with a chest ridge
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.5F, -2.8F, -5.5F, 5.0F, 5.0F, 11.0F)
                .texOffs(0, 17).addBox(-2.9F, -3.3F, -5.0F, 5.8F, 3.0F, 4.5F),
                PartPose.offset(0.0F, 16.5F, -1.0F));

        // Head — wide muzzle, snout tip, pad-eyes
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(60, 0).addBox(-2.25F, -2.0F, -4.0F, 4.5F, 4.0F, 4.5F)      // cranium
                .texOffs(79, 0).addBox(-1.0F, -0.2F, -6.6F, 2.0F, 1.6F, 3.0F)        // snout
                .texOffs(60, 9).addBox(-2.6F, -1.0F, -1.0F, 1.0F, 2.2F, 2.6F)        // left pad
                .texOffs(68, 9).addBox(1.6F, -1.0F, -1.0F, 1.0F, 2.2F, 2.6F),        // right pad
                PartPose.offset(0.0F, 13.5F, -5.5F));

        // Ears — tall pointed tabs, splayed outward
        head.addOrReplaceChild("ear_left", CubeListBuilder.create()
                .texOffs(90, 0).addBox(-1.2F, -3.4F, -0.4F, 2.4F, 3.6F, 0.8F),
                PartPose.offsetAndRotation(-1.6F, -1.8F, -1.2F, -0.1745F, 0.0F, -0.2094F));
        // Mirrors the left ear with the opposite X offset and roll (0.2094 rad, about 12 degrees)
        // so the ears splay evenly; both share a -0.1745 rad pitch, about 10 degrees.
        head.addOrReplaceChild("ear_right", CubeListBuilder.create()
                .texOffs(97, 0).addBox(-1.2F, -3.4F, -0.4F, 2.4F, 3.6F, 0.8F),
                PartPose.offsetAndRotation(1.6F, -1.8F, -1.2F, -0.1745F, 0.0F, 0.2094F));

        // Legs — slender 8-tall columns (tucked slightly under the body)
        root.addOrReplaceChild("right_front_leg", CubeListBuilder.create()
                .texOffs(105, 0).addBox(-0.9F, 0.0F, -0.9F, 1.8F, 8.0F, 1.8F),
                PartPose.offset(-1.6F, 16.0F, -4.0F));
        // Each leg box starts at y 0 and runs 8 units down from a pivot at y 16, so leg rotation
        // turns about the top of the leg; front legs share texOffs(105,0) and hind legs (113,0).
        root.addOrReplaceChild("left_front_leg", CubeListBuilder.create()
                .texOffs(105, 0).addBox(-0.9F, 0.0F, -0.9F, 1.8F, 8.0F, 1.8F),
                PartPose.offset(1.6F, 16.0F, -4.0F));
        root.addOrReplaceChild("right_hind_leg", CubeListBuilder.create()
                .texOffs(113, 0).addBox(-0.9F, 0.0F, -0.9F, 1.8F, 8.0F, 1.8F),
                PartPose.offset(-1.6F, 16.0F, 3.5F));
        root.addOrReplaceChild("left_hind_leg", CubeListBuilder.create()
                .texOffs(113, 0).addBox(-0.9F, 0.0F, -0.9F, 1.8F, 8.0F, 1.8F),
                PartPose.offset(1.6F, 16.0F, 3.5F));

        // === Nine tails — fanned behind the rump, each a root segment plus a thicker,
        // curled tip. All pose statically here; the idle sweep (yaw) and the curl
        // (pitch) are added in setupAnim.
        // UV: tail roots alternate texOffs(0,40)/(15,40) 2x2x5.5 ; tips alternate
        // texOffs(30,40)/(45,40) 2.5x2.5x4.5. ===
        PartDefinition tailRoot = root.addOrReplaceChild("tail_root",
                CubeListBuilder.create(), PartPose.offset(0.0F, 15.0F, 4.0F));

        // Yaws step by 0.2618 rad (15 degrees) from -1.0472 on tail0 to +1.0472 on tail8, a 120
        // degree fan, while pitches repeat -0.4189, -0.5411, -0.6632 every three tails so
        // neighbours sit at different heights.
        PartDefinition tail0 = tailRoot.addOrReplaceChild("tail0", CubeListBuilder.create()
                .texOffs(0, 40).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.4189F, -1.0472F, 0.0F));
        // Each tip pivots 5.0 along its root's Z, half a unit inside the 5.5-long root box, so the
        // segments overlap and no gap opens as the tip bends; every tip rests at the same -0.2793
        // rad pitch.
        tail0.addOrReplaceChild("tail0_tip", CubeListBuilder.create()
                .texOffs(30, 40).addBox(-1.25F, -1.25F, 0.0F, 2.5F, 2.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.2793F, 0.0F, 0.0F));

        PartDefinition tail1 = tailRoot.addOrReplaceChild("tail1", CubeListBuilder.create()
                .texOffs(15, 40).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.5411F, -0.7854F, 0.0F));
        tail1.addOrReplaceChild("tail1_tip", CubeListBuilder.create()
                .texOffs(45, 40).addBox(-1.25F, -1.25F, 0.0F, 2.5F, 2.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.2793F, 0.0F, 0.0F));

        PartDefinition tail2 = tailRoot.addOrReplaceChild("tail2", CubeListBuilder.create()
                .texOffs(0, 40).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.6632F, -0.5236F, 0.0F));
        tail2.addOrReplaceChild("tail2_tip", CubeListBuilder.create()
                .texOffs(30, 40).addBox(-1.25F, -1.25F, 0.0F, 2.5F, 2.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.2793F, 0.0F, 0.0F));

        PartDefinition tail3 = tailRoot.addOrReplaceChild("tail3", CubeListBuilder.create()
                .texOffs(15, 40).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.4189F, -0.2618F, 0.0F));
        tail3.addOrReplaceChild("tail3_tip", CubeListBuilder.create()
                .texOffs(45, 40).addBox(-1.25F, -1.25F, 0.0F, 2.5F, 2.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.2793F, 0.0F, 0.0F));

        PartDefinition tail4 = tailRoot.addOrReplaceChild("tail4", CubeListBuilder.create()
                .texOffs(0, 40).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.5411F, 0.0F, 0.0F));
        tail4.addOrReplaceChild("tail4_tip", CubeListBuilder.create()
                .texOffs(30, 40).addBox(-1.25F, -1.25F, 0.0F, 2.5F, 2.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.2793F, 0.0F, 0.0F));

        PartDefinition tail5 = tailRoot.addOrReplaceChild("tail5", CubeListBuilder.create()
                .texOffs(15, 40).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.6632F, 0.2618F, 0.0F));
        tail5.addOrReplaceChild("tail5_tip", CubeListBuilder.create()
                .texOffs(45, 40).addBox(-1.25F, -1.25F, 0.0F, 2.5F, 2.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.2793F, 0.0F, 0.0F));

        PartDefinition tail6 = tailRoot.addOrReplaceChild("tail6", CubeListBuilder.create()
                .texOffs(0, 40).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.4189F, 0.5236F, 0.0F));
        tail6.addOrReplaceChild("tail6_tip", CubeListBuilder.create()
                .texOffs(30, 40).addBox(-1.25F, -1.25F, 0.0F, 2.5F, 2.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.2793F, 0.0F, 0.0F));

        PartDefinition tail7 = tailRoot.addOrReplaceChild("tail7", CubeListBuilder.create()
                .texOffs(15, 40).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.5411F, 0.7854F, 0.0F));
        tail7.addOrReplaceChild("tail7_tip", CubeListBuilder.create()
                .texOffs(45, 40).addBox(-1.25F, -1.25F, 0.0F, 2.5F, 2.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.2793F, 0.0F, 0.0F));

        PartDefinition tail8 = tailRoot.addOrReplaceChild("tail8", CubeListBuilder.create()
                .texOffs(0, 40).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.6632F, 1.0472F, 0.0F));
        tail8.addOrReplaceChild("tail8_tip", CubeListBuilder.create()
                .texOffs(30, 40).addBox(-1.25F, -1.25F, 0.0F, 2.5F, 2.5F, 4.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.2793F, 0.0F, 0.0F));

        // These dimensions must match the skin, because every texOffs above is a pixel position
        // within a 128x64 image.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // The super call comes first because it returns every part to the createBodyLayer pose, so
        // each += below offsets the static angles instead of piling up from frame to frame.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // Head follows look
        head.xRot += state.xRot * DEG * 0.8F;
        // Only 80 percent of the look angle reaches the head: a 40 degree yaw adds 40 * 0.01745 *
        // 0.8, about 0.56 rad.
        head.yRot += state.yRot * DEG * 0.8F;

        // Gallop — diagonal legs swing
        float swing = Mth.cos(pos * 0.6662F) * 1.3F * speed;
        // Adding pi inside the cosine negates it, so counter is always -swing and the two diagonal
        // leg pairs move opposite; at speed 0 the legs stay still, at speed 1 they reach plus or
        // minus 1.3 rad.
        float counter = Mth.cos(pos * 0.6662F + 3.1415927F) * 1.3F * speed;
        rightFrontLeg.xRot += swing;
        leftHindLeg.xRot += swing;
        leftFrontLeg.xRot += counter;
        rightHindLeg.xRot += counter;

        // Tails — a lazy idle sweep, with the pitch sway growing while moving
        tailRoot.yRot += Mth.sin(pos * 0.4F) * 0.15F * speed;
        // Index i pairs a tail with its own tip, so both arrays must keep the same order and
        // length, since the loop bound comes only from roots.
        ModelPart[] roots = {tail0, tail1, tail2, tail3, tail4, tail5, tail6, tail7, tail8};
        ModelPart[] tips = {tail0Tip, tail1Tip, tail2Tip, tail3Tip, tail4Tip, tail5Tip, tail6Tip, tail7Tip, tail8Tip};
        for (int i = 0; i < roots.length; i++) {
            // The i * 0.55 offset staggers the tails into a wave across the fan, tail0 and tail8
            // being 4.4 rad apart; at 0.08 per tick one cycle takes about 79 ticks.
            float phase = t * 0.08F + i * 0.55F;
            roots[i].yRot += Mth.sin(phase) * 0.1F;
            // Pitch runs at 0.7 times the phase, so it drifts against the yaw; its amplitude is
            // 0.06 rad at rest and 0.12 at speed 1.
            roots[i].xRot += Mth.cos(phase * 0.7F) * (0.06F + speed * 0.06F);
            // The tip's curl uses the same phase shifted by 0.9 rad, so it peaks out of step with
            // the root's yaw, on top of the tip's -0.2793 rest pitch.
            tips[i].xRot += Mth.sin(phase + 0.9F) * 0.14F;
        }
    }
}
