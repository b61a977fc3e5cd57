/*
 * Builds and animates a segmented serpent model. createBodyLayer nests a front trunk that carries
 * the head and a chain of body segments, each the child of the one before, down to a tail fin, and
 * the constructor fetches those parts by the same names. setupAnim adds offsets to the default
 * pose each frame for head look, a bob, waves travelling along the body, leg and whisker sway, and
 * a melee lunge. Children inherit their parent's transform, so small rotations on each segment
 * compound toward the tail.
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
 * Azure dragon: a long serpentine body of chained segments with short legs, a head
 * with antlers and whiskers, and a tail ending in a fin.
 */
public class AzureDragonModel extends EntityModel<LivingEntityRenderState> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "azure_dragon"), "main");

    /**
     * Degrees-to-radians factor (π/180): the render state's look angles are in degrees, while
     * ModelPart rotations are in radians.
     */
    private static final float DEG = 0.017453292F;

    private final ModelPart body0, head, antlerLeft, antlerRight, whiskerLeft, whiskerRight,
            body1, frontLeftLeg, frontRightLeg, body2, body3, body4,
            hindLeftLeg, hindRightLeg, body5, body6, tailTip, tailFin;

    /**
     * Each getChild path mirrors the nesting in createBodyLayer, so renaming or re-parenting a
     * part there must be matched here, or the lookup throws when the model is built.
     */
    public AzureDragonModel(ModelPart r) {
        super(r);
        this.body0 = r.getChild("body0");
        this.head = body0.getChild("head");
        this.antlerLeft = head.getChild("antler_left");
        this.antlerRight = head.getChild("antler_right");
        this.whiskerLeft = head.getChild("whisker_left");
        this.whiskerRight = head.getChild("whisker_right");
        this.body1 = body0.getChild("body1");
        this.frontLeftLeg = body1.getChild("front_left_leg");
        this.frontRightLeg = body1.getChild("front_right_leg");
        this.body2 = body1.getChild("body2");
        this.body3 = body2.getChild("body3");
        this.body4 = body3.getChild("body4");
        this.hindLeftLeg = body4.getChild("hind_left_leg");
        this.hindRightLeg = body4.getChild("hind_right_leg");
        this.body5 = body4.getChild("body5");
        this.body6 = body5.getChild("body6");
        this.tailTip = body6.getChild("tail_tip");
        this.tailFin = tailTip.getChild("tail_fin");
    }

    /**
     * Segments sit 9 units apart along z but their main boxes are 10 long, so each overlaps its
     * parent by one unit and no gap opens as the chain bends. body6 and tail_tip keep that overlap
     * by using shorter offsets. Trunk width tapers 7, 7, 7, 7, 6, 5, 4, then 3 at the tail tip.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // body0 is the front trunk segment; the head and the rest of the body chain hang off it.
        PartDefinition body0 = root.addOrReplaceChild("body0", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-3.5F, -3.5F, 0.0F, 7.0F, 7.0F, 10.0F)
                .texOffs(224, 16).addBox(-0.5F, -5.5F, 2.0F, 1.0F, 2.0F, 6.0F),
                PartPose.offset(0.0F, 6.0F, -18.0F));

        PartDefinition head = body0.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.0F, -4.0F, -9.0F, 8.0F, 7.0F, 9.0F)       // skull
                        .texOffs(34, 0).addBox(-2.5F, -1.5F, -15.0F, 5.0F, 3.0F, 6.0F)      // muzzle
                        .texOffs(56, 0).addBox(-2.5F, 1.5F, -14.0F, 5.0F, 2.0F, 5.0F)       // lower jaw
                        .texOffs(76, 0).addBox(-4.5F, -5.0F, -2.0F, 9.0F, 10.0F, 2.0F)      // frill
                        .texOffs(98, 0).addBox(-0.5F, -6.5F, -8.0F, 1.0F, 3.0F, 8.0F)       // crest
                        .texOffs(116, 0).addBox(-2.0F, 1.5F, -14.5F, 1.0F, 2.0F, 1.0F)
                        .texOffs(116, 0).addBox(1.0F, 1.5F, -14.5F, 1.0F, 2.0F, 1.0F),
                PartPose.offset(0.0F, 0.0F, 1.0F));
        // The antler is tilted back 0.4363 rad (about 25°) and yawed 0.3491 rad (about 20°)
        // outward. The right antler below mirrors it by negating the x offset and the yaw, and
        // each right whisker and leg mirrors its left twin the same way, with roll negated too.
        head.addOrReplaceChild("antler_left", CubeListBuilder.create()
                        .texOffs(120, 0).addBox(-0.5F, -6.0F, -0.5F, 1.0F, 6.0F, 1.0F)
                        .texOffs(124, 0).addBox(-0.5F, -6.0F, -4.0F, 1.0F, 1.0F, 4.0F),
                PartPose.offsetAndRotation(2.5F, -4.0F, -5.0F, -0.4363F, 0.3491F, 0.0F));
        head.addOrReplaceChild("antler_right", CubeListBuilder.create()
                        .texOffs(120, 0).addBox(-0.5F, -6.0F, -0.5F, 1.0F, 6.0F, 1.0F)
                        .texOffs(124, 0).addBox(-0.5F, -6.0F, -4.0F, 1.0F, 1.0F, 4.0F),
                PartPose.offsetAndRotation(-2.5F, -4.0F, -5.0F, -0.4363F, -0.3491F, 0.0F));
        // Whiskers angle outward and back from the sides of the muzzle.
        head.addOrReplaceChild("whisker_left", CubeListBuilder.create()
                        .texOffs(134, 0).addBox(0.0F, -0.5F, 0.0F, 1.0F, 1.0F, 7.0F),
                PartPose.offsetAndRotation(2.5F, 0.5F, -13.0F, 0.0F, 0.6109F, 0.1396F));
        head.addOrReplaceChild("whisker_right", CubeListBuilder.create()
                        .texOffs(134, 0).addBox(-1.0F, -0.5F, 0.0F, 1.0F, 1.0F, 7.0F),
                PartPose.offsetAndRotation(-2.5F, 0.5F, -13.0F, 0.0F, -0.6109F, -0.1396F));

        // Body segments chained nose to tail, each with a dorsal ridge.
        PartDefinition body1 = body0.addOrReplaceChild("body1", CubeListBuilder.create()
                .texOffs(34, 16).addBox(-3.5F, -3.5F, 0.0F, 7.0F, 7.0F, 10.0F)
                .texOffs(224, 16).addBox(-0.5F, -5.5F, 2.0F, 1.0F, 2.0F, 6.0F),
                PartPose.offset(0.0F, 0.0F, 9.0F));

        // Short front legs under the first body segment.
        body1.addOrReplaceChild("front_left_leg", CubeListBuilder.create()
                        .texOffs(150, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F)
                        .texOffs(158, 0).addBox(-1.0F, 5.0F, -2.0F, 2.0F, 2.0F, 3.0F),
                PartPose.offsetAndRotation(3.5F, 2.5F, 5.0F, 0.5236F, 0.0F, -0.1745F));
        // Both front legs pitch forward 0.5236 rad (about 30°) and splay outward 0.1745 rad (about
        // 10°). The ±3.5 x offset is half of body1's 7-unit width, which places each hip on the
        // segment's side.
        body1.addOrReplaceChild("front_right_leg", CubeListBuilder.create()
                        .texOffs(150, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F)
                        .texOffs(158, 0).addBox(-1.0F, 5.0F, -2.0F, 2.0F, 2.0F, 3.0F),
                PartPose.offsetAndRotation(-3.5F, 2.5F, 5.0F, 0.5236F, 0.0F, 0.1745F));

        PartDefinition body2 = body1.addOrReplaceChild("body2", CubeListBuilder.create()
                .texOffs(68, 16).addBox(-3.5F, -3.5F, 0.0F, 7.0F, 7.0F, 10.0F)
                .texOffs(224, 16).addBox(-0.5F, -5.5F, 2.0F, 1.0F, 2.0F, 6.0F),
                PartPose.offset(0.0F, 0.0F, 9.0F));
        PartDefinition body3 = body2.addOrReplaceChild("body3", CubeListBuilder.create()
                .texOffs(102, 16).addBox(-3.5F, -3.5F, 0.0F, 7.0F, 7.0F, 10.0F)
                .texOffs(224, 16).addBox(-0.5F, -5.5F, 2.0F, 1.0F, 2.0F, 6.0F),
                PartPose.offset(0.0F, 0.0F, 9.0F));
        PartDefinition body4 = body3.addOrReplaceChild("body4", CubeListBuilder.create()
                .texOffs(136, 16).addBox(-3.0F, -3.0F, 0.0F, 6.0F, 6.0F, 10.0F)
                .texOffs(224, 16).addBox(-0.5F, -5.0F, 2.0F, 1.0F, 2.0F, 6.0F),
                PartPose.offset(0.0F, 0.0F, 9.0F));

        // Hind legs use the same boxes as the front legs, under body4.
        body4.addOrReplaceChild("hind_left_leg", CubeListBuilder.create()
                        .texOffs(150, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F)
                        .texOffs(158, 0).addBox(-1.0F, 5.0F, -2.0F, 2.0F, 2.0F, 3.0F),
                PartPose.offsetAndRotation(3.0F, 2.0F, 5.0F, 0.6109F, 0.0F, -0.1745F));
        // The hind legs attach at ±3.0 because body4 narrows to 6 units. They pitch 0.6109 rad,
        // more than the front legs, and setupAnim gives them idle sway but none of the lunge
        // reach.
        body4.addOrReplaceChild("hind_right_leg", CubeListBuilder.create()
                        .texOffs(150, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F)
                        .texOffs(158, 0).addBox(-1.0F, 5.0F, -2.0F, 2.0F, 2.0F, 3.0F),
                PartPose.offsetAndRotation(-3.0F, 2.0F, 5.0F, 0.6109F, 0.0F, 0.1745F));
        PartDefinition body5 = body4.addOrReplaceChild("body5", CubeListBuilder.create()
                .texOffs(168, 16).addBox(-2.5F, -2.5F, 0.0F, 5.0F, 5.0F, 10.0F)
                .texOffs(224, 16).addBox(-0.5F, -4.5F, 2.0F, 1.0F, 2.0F, 6.0F),
                PartPose.offset(0.0F, 0.0F, 9.0F));

        // Tapering tail ending in a fin.
        PartDefinition body6 = body5.addOrReplaceChild("body6", CubeListBuilder.create()
                .texOffs(198, 16).addBox(-2.0F, -2.0F, 0.0F, 4.0F, 4.0F, 9.0F)
                .texOffs(238, 16).addBox(-0.5F, -4.0F, 2.0F, 1.0F, 2.0F, 5.0F),
                PartPose.offset(0.0F, 0.0F, 9.0F));
        PartDefinition tailTip = body6.addOrReplaceChild("tail_tip", CubeListBuilder.create()
                        .texOffs(0, 33).addBox(-1.5F, -1.5F, 0.0F, 3.0F, 3.0F, 8.0F),
                PartPose.offset(0.0F, 0.0F, 8.0F));
        tailTip.addOrReplaceChild("tail_fin", CubeListBuilder.create()
                        .texOffs(168, 0).addBox(-0.5F, -4.5F, -1.0F, 1.0F, 9.0F, 2.0F)
                        .texOffs(174, 0).addBox(-0.5F, -3.0F, 1.0F, 1.0F, 6.0F, 2.0F),
                PartPose.offset(0.0F, 0.0F, 7.0F));

        return LayerDefinition.create(mesh, 256, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // The superclass call is expected to restore the default pose built in createBodyLayer.
        // Every statement below adds to that pose with += or -=, so without the reset the offsets
        // would pile up frame after frame.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float limbPos = state.walkAnimationPos;
        float limbSpeed = state.walkAnimationSpeed;

        // The head follows the look direction at half strength.
        head.xRot += state.xRot * DEG * 0.5F;
        // Halving the look angle means a 40° look turns the head by 40 × 0.01745 × 0.5 ≈ 0.35 rad,
        // about 20°. The body chain does not follow the look.
        head.yRot += state.yRot * DEG * 0.5F;

        // A slow body bob, plus waves that travel down the body chain segment by
        // segment; while walking, a second wave driven by the walk cycle is added.
        body0.y += Mth.sin(t * 0.08F) * 0.8F;
        // Every other part descends from body0, so this ±0.8-unit bob, with a period of 2π/0.08 ≈
        // 79 ticks, and the ±0.03 rad rocking move the whole creature.
        body0.xRot += Mth.sin(t * 0.11F) * 0.03F;
        ModelPart[] chain = {body1, body2, body3, body4, body5, body6, tailTip};
        for (int i = 0; i < chain.length; i++) {
            // The phase of i × 0.65 delays each segment's wave: body1 starts at 0 and tailTip at 6
            // × 0.65 = 3.9 rad, so the motion travels toward the tail. Each link's pitch is at
            // most 0.055 + 0.10 = 0.155 rad at limbSpeed 1. Because the links are nested, the
            // tip's angle is the sum over all seven.
            float phase = i * 0.65F;
            chain[i].xRot += Mth.cos(t * 0.11F - phase) * 0.055F
                    + Mth.cos(limbPos * 0.7F - phase) * 0.10F * limbSpeed;
            // Yaw uses its own frequencies and a 0.5 step per segment, so the side-to-side and
            // up-down waves drift out of sync. A limbSpeed of 0 removes both walk terms and leaves
            // only the idle motion.
            chain[i].yRot += Mth.cos(t * 0.085F - i * 0.5F) * 0.035F
                    + Mth.cos(limbPos * 0.5F - i * 0.5F) * 0.08F * limbSpeed;
        }

        // Idle leg sway, each leg out of phase with the others.
        frontLeftLeg.xRot += Mth.sin(t * 0.10F) * 0.05F;
        // Phases of 0, 1.1, 2.2 and 3.3 rad stagger the four legs so that no two swing together,
        // each by ±0.05 rad.
        frontRightLeg.xRot += Mth.sin(t * 0.10F + 1.1F) * 0.05F;
        hindLeftLeg.xRot += Mth.sin(t * 0.10F + 2.2F) * 0.05F;
        hindRightLeg.xRot += Mth.sin(t * 0.10F + 3.3F) * 0.05F;

        // Whiskers swing in opposite directions.
        whiskerLeft.yRot += Mth.sin(t * 0.07F) * 0.06F;
        // The opposite signs keep the pair symmetric: since the right whisker's base yaw is
        // negated, subtracting here turns it outward at the same moment the left one turns
        // outward.
        whiskerRight.yRot -= Mth.sin(t * 0.07F) * 0.06F;

        // Melee lunge: body and head thrust forward, the head dips and the front legs reach.
        float attack = BeastRenderState.meleeLunge(state);
        // meleeLunge is sin(progress × π), so it is 0 at the start and end of a strike and 1 at
        // progress 0.5. At that peak body0 shifts 0.65 units forward and the head a further 1.9. A
        // state that is not a BeastRenderState yields 0, and this whole block then has no effect.
        body0.z -= attack * 0.65F;
        head.z -= attack * 1.9F;
        // At the peak of the lunge the head dips by 0.46 rad, the front legs swing forward by 0.88
        // rad through negative pitch, and the whiskers flare 0.14 rad wider.
        head.xRot += attack * 0.46F;
        frontLeftLeg.xRot -= attack * 0.88F;
        frontRightLeg.xRot -= attack * 0.88F;
        whiskerLeft.yRot += attack * 0.14F;
        whiskerRight.yRot -= attack * 0.14F;
    }
}
