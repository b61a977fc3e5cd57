/*
 * Builds the golden toad's mesh and animates it each frame. Every part except body is a child of
 * the body cube, so anything that moves body carries the eyes, throat, coin and legs with it. The
 * constructor looks these children up by the same names createBodyLayer gives them. setupAnim
 * adds, on top of the baked pose, a throat swell that never stops, a hop with leg tucks that
 * scales with walk speed, and a small eye bob.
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
 * Golden Toad model - a plump, squat toad.
 * Texture size 64x32. Faces -Z.
 */
public class GoldenToadModel extends EntityModel<LivingEntityRenderState> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "golden_toad"), "main");

    private static final float DEG = Mth.PI / 180f;

    private final ModelPart body;
    private final ModelPart eyeLeft;
    private final ModelPart eyeRight;
    private final ModelPart throat;
    private final ModelPart coin;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;

    /**
     * Each part other than body is read from body, not root, to match the parenting in
     * createBodyLayer; renaming or re-parenting a child in only one of the two places breaks this
     * lookup.
     */
    public GoldenToadModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.eyeLeft = body.getChild("eye_left");
        this.eyeRight = body.getChild("eye_right");
        this.throat = body.getChild("throat");
        this.coin = body.getChild("coin");
        this.rightHindLeg = body.getChild("right_hind_leg");
        this.leftHindLeg = body.getChild("left_hind_leg");
        this.rightFrontLeg = body.getChild("right_front_leg");
        this.leftFrontLeg = body.getChild("left_front_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The body pivot sits at y 19 and its 5-high box reaches y 24, the ground line of an
        // entity model; every offset below is measured from this pivot.
        PartDefinition root = mesh.getRoot();

        // Round, squat body.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-4.5F, 0.0F, -5.0F, 9.0F, 5.0F, 9.0F),
                PartPose.offset(0.0F, 19.0F, 0.0F));

        // Eyes on top toward the front.
        body.addOrReplaceChild("eye_left",
                CubeListBuilder.create().texOffs(37, 0)
                        .addBox(-0.9F, -0.9F, -0.9F, 1.8F, 1.8F, 1.8F),
                PartPose.offset(-2.6F, -0.5F, -4.2F));
        // Both eyes are 1.8-unit cubes centred on their pivots, mirrored at x ±2.6 and set close
        // to the body's front face at z -5.
        body.addOrReplaceChild("eye_right",
                CubeListBuilder.create().texOffs(46, 0)
                        .addBox(-0.9F, -0.9F, -0.9F, 1.8F, 1.8F, 1.8F),
                PartPose.offset(2.6F, -0.5F, -4.2F));

        // Inflatable throat pouch + the lucky coin it holds.
        body.addOrReplaceChild("throat",
                CubeListBuilder.create().texOffs(37, 5)
                        .addBox(-2.5F, -1.2F, -1.2F, 5.0F, 2.4F, 2.4F),
                PartPose.offset(0.0F, 3.4F, -4.6F));
        // The coin is a sibling of the throat, not its child, so the throat's scale pulse in
        // setupAnim never resizes it; its pivot is 0.3 in front of and 0.2 below the throat's.
        body.addOrReplaceChild("coin",
                CubeListBuilder.create().texOffs(53, 5)
                        .addBox(-1.2F, -1.2F, -0.3F, 2.4F, 2.4F, 0.6F),
                PartPose.offset(0.0F, 3.6F, -4.9F));

        // Splayed frog legs - chunky thigh groups up top, long webbed feet below, pitched and
        // angled outward like a seated toad.
        body.addOrReplaceChild("right_hind_leg",
                CubeListBuilder.create().texOffs(0, 15)
                        .addBox(-1.4F, -1.4F, -2.5F, 2.8F, 2.8F, 5.0F)
                        .texOffs(17, 15)
                        .addBox(-2.4F, 1.4F, -3.2F, 3.4F, 1.1F, 3.4F),
                PartPose.offsetAndRotation(-4.2F, 2.5F, 2.5F, -0.4363F, 0.6109F, 0.0F));
        // Each hind leg is a thigh box plus a flat foot box; the left mirrors the right in x
        // offset, foot span (-1.0 to 2.4 against -2.4 to 1.0) and yaw sign, while both keep the
        // same pitch.
        body.addOrReplaceChild("left_hind_leg",
                CubeListBuilder.create().texOffs(32, 15)
                        .addBox(-1.4F, -1.4F, -2.5F, 2.8F, 2.8F, 5.0F)
                        .texOffs(17, 21)
                        .addBox(-1.0F, 1.4F, -3.2F, 3.4F, 1.1F, 3.4F),
                PartPose.offsetAndRotation(4.2F, 2.5F, 2.5F, -0.4363F, -0.6109F, 0.0F));
        // Front legs are short posts hanging from their pivots (box y 0 to 1.8), so pitching them
        // swings the feet.
        body.addOrReplaceChild("right_front_leg",
                CubeListBuilder.create().texOffs(49, 15)
                        .addBox(-0.8F, 0.0F, -0.8F, 1.6F, 1.8F, 1.6F),
                PartPose.offset(-2.6F, 3.2F, -3.8F));
        body.addOrReplaceChild("left_front_leg",
                CubeListBuilder.create().texOffs(49, 20)
                        .addBox(-0.8F, 0.0F, -0.8F, 1.6F, 1.8F, 1.6F),
                PartPose.offset(2.6F, 3.2F, -3.8F));

        // All texOffs above index into this 64x32 texture.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // super.setupAnim resets each part to its baked pose, so the += and -= offsets below apply
        // fresh every frame instead of piling up.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // Constant breathing - the throat pouch swells and deflates.
        float pulse = (Mth.sin(t * 0.11f) + 1f) * 0.5f;
        // pulse = (sin + 1) / 2 stays in 0..1, so the throat only grows: at the peak its scales
        // reach 1.30, 1.25 and 1.20, with one full cycle about every 57 ticks.
        throat.xScale += pulse * 0.30f;
        throat.yScale += pulse * 0.25f;
        throat.zScale += pulse * 0.20f;

        // Hop while moving - rhythmic crouch-and-spring of the whole body.
        float hop = Mth.abs(Mth.sin(pos * 0.5f)) * speed;
        // hop is |sin(pos × 0.5)| × speed, so it is zero when standing still; at speed 1 and a
        // peak it raises the body 1.6 units (model y points down), and then pitches the hind legs
        // by 0.7 and the front legs by -0.4 radians.
        body.y -= hop * 1.6f;
        // Legs tuck up in the air mid-hop.
        rightHindLeg.xRot += hop * 0.7f;
        leftHindLeg.xRot += hop * 0.7f;
        rightFrontLeg.xRot -= hop * 0.4f;
        leftFrontLeg.xRot -= hop * 0.4f;

        // Eyes bob slightly.
        eyeLeft.y += Mth.sin(t * 0.07f) * 0.1f;
        // The right eye runs 0.9 radians ahead of the left so the two never bob in lockstep; each
        // moves at most 0.1 units.
        eyeRight.y += Mth.sin(t * 0.07f + 0.9f) * 0.1f;
    }
}
