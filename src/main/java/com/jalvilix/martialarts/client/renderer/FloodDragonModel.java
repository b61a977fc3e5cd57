/*
 * Builds and animates a segmented serpent model. createBodyLayer bakes a part tree rooted at
 * body0, the constructor looks up every named part in that tree, and setupAnim adds per-frame
 * motion on top of the rest pose. The names passed to getChild must match those given to
 * addOrReplaceChild, or construction fails when the layer is baked. body1 through tail_fluke each
 * hang off the previous part, so rotations applied in setupAnim compound down the chain, and small
 * per-segment angles add up to a visible sweep at the tail.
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
 * Segmented flood dragon. Head and flippers hang off body0, body1..body5 chain down,
 * tail_tip/tail_fluke terminate the tail.
 */
public class FloodDragonModel extends EntityModel<LivingEntityRenderState> {
    /**
     * Layer key under which createBodyLayer's definition is registered and later baked into the
     * ModelPart passed to the constructor.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "flood_dragon"), "main");
    /**
     * Converts the render state's angles, which are in degrees, into the radians that ModelPart
     * rotations use.
     */
    private static final float DEG = Mth.DEG_TO_RAD;

    private final ModelPart body0;
    private final ModelPart head;
    private final ModelPart horn;
    private final ModelPart gillLeft;
    private final ModelPart gillRight;
    private final ModelPart whiskerLeft;
    private final ModelPart whiskerRight;
    private final ModelPart flipperLeft;
    private final ModelPart flipperRight;
    private final ModelPart body1;
    private final ModelPart body2;
    private final ModelPart body3;
    private final ModelPart body4;
    private final ModelPart body5;
    private final ModelPart tailTip;
    private final ModelPart tailFluke;

    /**
     * Walks the same hierarchy createBodyLayer builds. Head, flippers and body1 are children of
     * body0; horn, gills and whiskers are children of head; each later segment is a child of the
     * one before it.
     */
    public FloodDragonModel(ModelPart root) {
        super(root);
        this.body0 = root.getChild("body0");
        this.head = body0.getChild("head");
        this.horn = head.getChild("horn");
        this.gillLeft = head.getChild("gill_left");
        this.gillRight = head.getChild("gill_right");
        this.whiskerLeft = head.getChild("whisker_left");
        this.whiskerRight = head.getChild("whisker_right");
        this.flipperLeft = body0.getChild("flipper_left");
        this.flipperRight = body0.getChild("flipper_right");
        this.body1 = body0.getChild("body1");
        this.body2 = body1.getChild("body2");
        this.body3 = body2.getChild("body3");
        this.body4 = body3.getChild("body4");
        this.body5 = body4.getChild("body5");
        this.tailTip = body5.getChild("tail_tip");
        this.tailFluke = tailTip.getChild("tail_fluke");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // body0: fore-side body segment (widest). Head extends forward from offset (0,0,1).
        PartDefinition body0 = root.addOrReplaceChild("body0", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-4f, -4f, 0f, 8f, 8f, 10f)
                        .texOffs(180, 0).addBox(-0.5f, -7f, 2f, 1f, 3f, 6f),
                PartPose.offset(0f, 10f, -16f));

        // The head pivot sits 1 unit inside body0, so head turns swing about the neck. Its boxes
        // run forward to z -16 for the snout, with a thin upright box on top and two 1x2x1 boxes
        // under the snout.
        PartDefinition head = body0.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4f, -3.5f, -9f, 8f, 7f, 9f)
                        .texOffs(34, 0).addBox(-2.5f, -1.5f, -16f, 5f, 3f, 7f)
                        .texOffs(58, 0).addBox(-2.5f, 1.5f, -15f, 5f, 2f, 6f)
                        .texOffs(80, 0).addBox(-0.5f, -8.5f, -7f, 1f, 5f, 8f)
                        .texOffs(104, 0).addBox(-2f, 1.5f, -15.5f, 1f, 2f, 1f)
                        .texOffs(104, 0).addBox(1f, 1.5f, -15.5f, 1f, 2f, 1f),
                PartPose.offset(0f, 0f, 1f));

        head.addOrReplaceChild("horn", CubeListBuilder.create()
                        .texOffs(98, 0).addBox(-0.5f, -5f, -0.5f, 1f, 5f, 1f),
                PartPose.offsetAndRotation(0f, -3.5f, -6f, -0.6981f, 0f, 0f));

        // Gills are mirror images. The right one negates the x offset and the y and z rotations,
        // and shifts its box to x -1..0, so the same texture patch at (122,0) faces outward on
        // both sides. 0.9599 rad is about 55 degrees of outward splay.
        head.addOrReplaceChild("gill_left", CubeListBuilder.create()
                        .texOffs(122, 0).addBox(0f, -6f, -2.5f, 1f, 6f, 5f),
                PartPose.offsetAndRotation(4f, -1f, -1f, 0f, -0.4363f, 0.9599f));
        head.addOrReplaceChild("gill_right", CubeListBuilder.create()
                        .texOffs(122, 0).addBox(-1f, -6f, -2.5f, 1f, 6f, 5f),
                PartPose.offsetAndRotation(-4f, -1f, -1f, 0f, 0.4363f, -0.9599f));

        head.addOrReplaceChild("whisker_left", CubeListBuilder.create()
                        .texOffs(108, 0).addBox(0f, -0.5f, 0f, 1f, 1f, 6f),
                PartPose.offsetAndRotation(2.5f, 0.5f, -14f, 0f, 0.6109f, 0.1396f));
        head.addOrReplaceChild("whisker_right", CubeListBuilder.create()
                        .texOffs(108, 0).addBox(-1f, -0.5f, 0f, 1f, 1f, 6f),
                PartPose.offsetAndRotation(-2.5f, 0.5f, -14f, 0f, -0.6109f, -0.1396f));

        // Flippers at the widest body segment (body0).
        body0.addOrReplaceChild("flipper_left", CubeListBuilder.create()
                        .texOffs(134, 0).addBox(0f, -0.5f, -2f, 7f, 1f, 4f),
                PartPose.offsetAndRotation(3.5f, 1.5f, 4f, 0f, 0f, 0.4363f));
        body0.addOrReplaceChild("flipper_right", CubeListBuilder.create()
                        .texOffs(134, 0).addBox(-7f, -0.5f, -2f, 7f, 1f, 4f),
                PartPose.offsetAndRotation(-3.5f, 1.5f, 4f, 0f, 0f, -0.4363f));

        // Tail body segments, each parented to the previous.
        PartDefinition body1 = body0.addOrReplaceChild("body1", CubeListBuilder.create()
                        .texOffs(36, 16).addBox(-4f, -4f, 0f, 8f, 8f, 10f)
                        .texOffs(180, 0).addBox(-0.5f, -7f, 2f, 1f, 3f, 6f),
                PartPose.offset(0f, 0f, 9f));
        // Each segment's pivot is 9 units behind its parent's while its box is 10 long, so
        // neighbours overlap by 1 unit and no gap opens when the S-curve bends them. body5 (9
        // long, next pivot at 8) and tail_tip (8 long, fluke at 7) keep the same 1-unit overlap,
        // while widths narrow from 8 down to 5.
        PartDefinition body2 = body1.addOrReplaceChild("body2", CubeListBuilder.create()
                        .texOffs(72, 16).addBox(-3.5f, -3.5f, 0f, 7f, 7f, 10f)
                        .texOffs(180, 0).addBox(-0.5f, -6.5f, 2f, 1f, 3f, 6f),
                PartPose.offset(0f, 0f, 9f));
        PartDefinition body3 = body2.addOrReplaceChild("body3", CubeListBuilder.create()
                        .texOffs(106, 16).addBox(-3.5f, -3.5f, 0f, 7f, 7f, 10f)
                        .texOffs(180, 0).addBox(-0.5f, -6.5f, 2f, 1f, 3f, 6f),
                PartPose.offset(0f, 0f, 9f));
        PartDefinition body4 = body3.addOrReplaceChild("body4", CubeListBuilder.create()
                        .texOffs(140, 16).addBox(-3f, -3f, 0f, 6f, 6f, 10f)
                        .texOffs(180, 0).addBox(-0.5f, -6f, 2f, 1f, 3f, 6f),
                PartPose.offset(0f, 0f, 9f));
        PartDefinition body5 = body4.addOrReplaceChild("body5", CubeListBuilder.create()
                        .texOffs(172, 16).addBox(-2.5f, -2.5f, 0f, 5f, 5f, 9f)
                        .texOffs(194, 0).addBox(-0.5f, -5.5f, 2f, 1f, 3f, 5f),
                PartPose.offset(0f, 0f, 9f));

        PartDefinition tailTip = body5.addOrReplaceChild("tail_tip", CubeListBuilder.create()
                        .texOffs(200, 16).addBox(-2f, -2f, 0f, 4f, 4f, 8f),
                PartPose.offset(0f, 0f, 8f));
        tailTip.addOrReplaceChild("tail_fluke", CubeListBuilder.create()
                        .texOffs(156, 0).addBox(-0.5f, -5f, -1f, 1f, 10f, 6f)
                        .texOffs(170, 0).addBox(-0.5f, -3f, 4f, 1f, 6f, 4f),
                PartPose.offset(0f, 0f, 7f));

        // texOffs values are pixel positions on this 256 by 64 sheet, and UVs are divided by these
        // dimensions.
        return LayerDefinition.create(mesh, 256, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Restores every part to its baked rest pose first, so each += below is an offset from
        // that pose rather than a value that grows every frame.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // The head follows the state's pitch and yaw at half strength. For example, a 40 degree
        // yaw turns the head by about 0.35 rad.
        head.xRot += state.xRot * DEG * 0.5f;
        head.yRot += state.yRot * DEG * 0.5f;

        // Bobbing.
        body0.y += Mth.sin(t * 0.07f) * 0.7f;
        // body0 bobs ±0.7 units over a period near 90 ticks (2π/0.07), with a slower ±0.02 rad
        // roll. body0 carries every other part, so the whole model moves with it.
        body0.zRot += Mth.sin(t * 0.05f) * 0.02f;

        // Travelling S-curve along the tail, rotating whole segments; the head keeps its own motion.
        ModelPart[] chain = {body1, body2, body3, body4, body5, tailTip, tailFluke};
        // Subtracting i*0.6 lags each segment's phase, so the crest travels tailward. At t = 0 and
        // pos = 0, body1 (i 0) gets 0.06 + 0.14*speed rad of yaw, while body4 (i 3) gets
        // cos(-1.8), about -0.23, times that amount. A dragon at speed 0 keeps only the idle term,
        // and because segments are nested these yaws add up along the chain.
        for (int i = 0; i < chain.length; i++) {
            chain[i].yRot += Mth.cos(t * 0.09f - i * 0.6f) * 0.06f + Mth.cos(pos * 0.6f - i * 0.6f) * 0.14f * speed;
            chain[i].xRot += Mth.cos(t * 0.07f - i * 0.45f) * 0.02f;
        }

        // Flippers, whiskers and gills sway.
        flipperLeft.zRot += Mth.sin(t * 0.1f) * 0.1f;
        // Right-side parts subtract the same terms the left side adds, keeping each pair
        // mirror-symmetric.
        flipperRight.zRot -= Mth.sin(t * 0.1f) * 0.1f;
        whiskerLeft.yRot += Mth.sin(t * 0.07f) * 0.06f;
        whiskerRight.yRot -= Mth.sin(t * 0.07f) * 0.06f;
        gillLeft.zRot += Mth.sin(t * 0.12f) * 0.05f;
        gillRight.zRot -= Mth.sin(t * 0.12f) * 0.05f;

        // Each unit of lunge shifts body0 0.65 units toward -z, the direction the head faces. The
        // head is body0's child, so it moves 0.65 + 1.85 = 2.5 units in total and pitches by 0.52
        // rad, while flipper and gill angles shift in mirrored pairs.
        float lunge = BeastRenderState.meleeLunge(state);
        body0.z -= lunge * 0.65f;
        head.z -= lunge * 1.85f;
        head.xRot += lunge * 0.52f;
        flipperLeft.zRot -= lunge * 0.36f;
        flipperRight.zRot += lunge * 0.36f;
        gillLeft.zRot += lunge * 0.18f;
        gillRight.zRot -= lunge * 0.18f;
    }
}
