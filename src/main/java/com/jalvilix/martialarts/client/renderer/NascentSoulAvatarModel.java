/*
 * Builds and animates a floating figure for a technique effect: a torso, a head with a crown,
 * jointed arms, robe panels, sashes, feet and a spinning halo behind the back. createBodyLayer
 * lays out the part tree on a 128 by 128 texture. The constructor finds the same parts by name.
 * setupAnim runs each frame from TechniqueEffectRenderState: ageInTicks drives idle bobbing and
 * sway, and avatarAttackAge with avatarLeftArm drives a timed punch with one arm while the soul
 * core pulses.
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
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class NascentSoulAvatarModel extends EntityModel<TechniqueEffectRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "nascent_soul_avatar"),
            "main"
    );

    /**
     * Top of the whole figure; both body and halo_root hang under it, so the bob in setupAnim
     * lifts everything together.
     */
    private final ModelPart avatar;
    private final ModelPart body;
    private final ModelPart torso;
    private final ModelPart soulCore;
    private final ModelPart waist;
    private final ModelPart head;
    private final ModelPart crown;
    private final ModelPart leftShoulder;
    private final ModelPart leftUpperArm;
    private final ModelPart leftForearm;
    private final ModelPart leftFist;
    private final ModelPart rightShoulder;
    private final ModelPart rightUpperArm;
    private final ModelPart rightForearm;
    private final ModelPart rightFist;
    private final ModelPart robeFrontLeft;
    private final ModelPart robeFrontRight;
    private final ModelPart robeBack;
    private final ModelPart robeSideLeft;
    private final ModelPart robeSideRight;
    private final ModelPart feet;
    /**
     * Shared pivot for both halo frames, so one rotation here spins halo and halo_diag as a unit.
     */
    private final ModelPart haloRoot;
    private final ModelPart halo;
    private final ModelPart haloDiag;
    private final ModelPart sashLeft;
    private final ModelPart sashLeftTip;
    private final ModelPart sashRight;
    private final ModelPart sashRightTip;

    /**
     * Looks up each part by the exact string used in createBodyLayer; renaming a part on only one
     * side breaks the lookup here, at model construction.
     */
    public NascentSoulAvatarModel(ModelPart root) {
        super(root);
        this.avatar = root.getChild("avatar");
        this.body = avatar.getChild("body");
        this.torso = body.getChild("torso");
        this.soulCore = torso.getChild("soul_core");
        this.waist = body.getChild("waist");
        this.head = body.getChild("head");
        this.crown = head.getChild("crown");
        this.leftShoulder = body.getChild("left_shoulder");
        this.leftUpperArm = leftShoulder.getChild("left_upper_arm");
        this.leftForearm = leftUpperArm.getChild("left_forearm");
        this.leftFist = leftForearm.getChild("left_fist");
        this.rightShoulder = body.getChild("right_shoulder");
        this.rightUpperArm = rightShoulder.getChild("right_upper_arm");
        this.rightForearm = rightUpperArm.getChild("right_forearm");
        this.rightFist = rightForearm.getChild("right_fist");
        this.robeFrontLeft = body.getChild("robe_front_left");
        this.robeFrontRight = body.getChild("robe_front_right");
        this.robeBack = body.getChild("robe_back");
        this.robeSideLeft = body.getChild("robe_side_left");
        this.robeSideRight = body.getChild("robe_side_right");
        this.feet = body.getChild("feet");
        this.haloRoot = avatar.getChild("halo_root");
        this.halo = haloRoot.getChild("halo");
        this.haloDiag = haloRoot.getChild("halo_diag");
        this.sashLeft = body.getChild("sash_left");
        this.sashLeftTip = sashLeft.getChild("sash_left_tip");
        this.sashRight = body.getChild("sash_right");
        this.sashRightTip = sashRight.getChild("sash_right_tip");
    }

    /**
     * Offsets are in model units relative to the parent's pivot, with negative Y pointing up, so
     * body-level parts sit above y=0 and the robe hangs below it.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.getRoot();

        PartDefinition avatar = root.addOrReplaceChild("avatar", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = avatar.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);

        // The pivot is at the torso's top edge; the box runs down 10.4 units to y=-2.6, which is
        // exactly where the waist is pivoted.
        PartDefinition torso = body.addOrReplaceChild(
                "torso",
                CubeListBuilder.create().texOffs(0, 0).addBox(-5.0F, 0.0F, -2.8F, 10.0F, 10.4F, 5.6F),
                PartPose.offset(0.0F, -13.0F, 0.0F)
        );
        // Sits 4.2 units down and 2.4 forward of the torso pivot; its box spans z -3.1 to -1.7 in
        // torso space, so it pokes 0.3 units out of the torso front at -2.8. The box is centred on
        // its pivot, so the scaling in setupAnim grows it evenly in place.
        torso.addOrReplaceChild(
                "soul_core",
                CubeListBuilder.create().texOffs(78, 18).addBox(-1.8F, -1.8F, -0.7F, 3.6F, 3.6F, 1.4F),
                PartPose.offset(0.0F, 4.2F, -2.4F)
        );

        body.addOrReplaceChild(
                "waist",
                CubeListBuilder.create()
                        .texOffs(34, 0).addBox(-4.0F, -0.4F, -2.4F, 8.0F, 3.2F, 4.8F)
                        .texOffs(62, 0).addBox(-4.5F, 2.2F, -2.7F, 9.0F, 1.8F, 5.4F)
                        .texOffs(94, 0).addBox(-1.6F, 0.4F, -3.1F, 3.2F, 2.6F, 0.9F),
                PartPose.offset(0.0F, -2.6F, 0.0F)
        );

        // The head box rises 6.4 units from y=-12.6 to -19.0; the crown pivot at -6.1 puts its
        // base at -18.7, sunk 0.3 into the head.
        PartDefinition head = body.addOrReplaceChild(
                "head",
                CubeListBuilder.create().texOffs(0, 18).addBox(-3.0F, -6.4F, -2.8F, 6.0F, 6.4F, 5.6F),
                PartPose.offset(0.0F, -12.6F, 0.0F)
        );
        head.addOrReplaceChild(
                "crown",
                CubeListBuilder.create()
                        .texOffs(26, 18).addBox(-2.2F, -2.8F, -1.6F, 4.4F, 2.8F, 3.2F)
                        .texOffs(46, 18).addBox(-1.4F, -4.9F, -1.2F, 2.8F, 2.2F, 2.4F)
                        .texOffs(60, 18).addBox(-3.2F, -3.9F, -0.4F, 6.4F, 0.8F, 0.8F),
                PartPose.offset(0.0F, -6.1F, 0.0F)
        );

        // The shoulder box spans x 3.4 to 8.4 in body space, overlapping the torso edge at 5 by
        // 1.6 units. The right shoulder shifts its box the other way to mirror this.
        PartDefinition leftShoulder = body.addOrReplaceChild(
                "left_shoulder",
                CubeListBuilder.create().texOffs(0, 32).addBox(-2.8F, -1.8F, -3.1F, 5.0F, 3.4F, 6.2F),
                PartPose.offset(6.2F, -11.8F, 0.0F)
        );
        // The upper arm box ends at y=6.5, and the forearm is pivoted at 6.1, a 0.4 overlap that
        // hides the joint when either part rotates. Rotating the upper arm carries forearm and
        // fist with it.
        PartDefinition leftUpperArm = leftShoulder.addOrReplaceChild(
                "left_upper_arm",
                CubeListBuilder.create().texOffs(26, 32).addBox(-1.8F, -0.5F, -2.2F, 3.6F, 7.0F, 4.4F),
                PartPose.offset(0.5F, 1.2F, 0.0F)
        );
        PartDefinition leftForearm = leftUpperArm.addOrReplaceChild(
                "left_forearm",
                CubeListBuilder.create()
                        .texOffs(46, 32).addBox(-1.6F, 0.0F, -2.0F, 3.2F, 6.6F, 4.0F)
                        .texOffs(64, 32).addBox(-2.5F, 2.8F, -2.9F, 5.0F, 3.4F, 5.8F),
                PartPose.offset(0.0F, 6.1F, 0.0F)
        );
        // Pivoted 6.1 down the forearm, whose box reaches 6.6, so the fist overlaps the forearm by
        // 0.5.
        leftForearm.addOrReplaceChild(
                "left_fist",
                CubeListBuilder.create().texOffs(88, 32).addBox(-1.5F, 0.0F, -1.8F, 3.0F, 3.2F, 3.6F),
                PartPose.offset(0.0F, 6.1F, 0.0F)
        );

        // Mirror of the left arm chain: negated X offsets and a shoulder box shifted toward -X,
        // with the same texture regions.
        PartDefinition rightShoulder = body.addOrReplaceChild(
                "right_shoulder",
                CubeListBuilder.create().texOffs(0, 32).addBox(-2.2F, -1.8F, -3.1F, 5.0F, 3.4F, 6.2F),
                PartPose.offset(-6.2F, -11.8F, 0.0F)
        );
        PartDefinition rightUpperArm = rightShoulder.addOrReplaceChild(
                "right_upper_arm",
                CubeListBuilder.create().texOffs(26, 32).addBox(-1.8F, -0.5F, -2.2F, 3.6F, 7.0F, 4.4F),
                PartPose.offset(-0.5F, 1.2F, 0.0F)
        );
        PartDefinition rightForearm = rightUpperArm.addOrReplaceChild(
                "right_forearm",
                CubeListBuilder.create()
                        .texOffs(46, 32).addBox(-1.6F, 0.0F, -2.0F, 3.2F, 6.6F, 4.0F)
                        .texOffs(64, 32).addBox(-2.5F, 2.8F, -2.9F, 5.0F, 3.4F, 5.8F),
                PartPose.offset(0.0F, 6.1F, 0.0F)
        );
        rightForearm.addOrReplaceChild(
                "right_fist",
                CubeListBuilder.create().texOffs(88, 32).addBox(-1.5F, 0.0F, -1.8F, 3.0F, 3.2F, 3.6F),
                PartPose.offset(0.0F, 6.1F, 0.0F)
        );

        // A small negative X rotation of 0.0524 rad, about 3 degrees, tips the panel's lower end
        // forward. The back panel uses a positive 0.0698 rad, about 4 degrees, to flare it
        // backward.
        body.addOrReplaceChild(
                "robe_front_left",
                CubeListBuilder.create().texOffs(0, 44).addBox(-2.2F, 0.0F, -0.7F, 4.2F, 12.8F, 1.4F),
                PartPose.offsetAndRotation(-2.1F, -0.2F, -1.9F, -0.0524F, 0.0F, 0.0F)
        );
        body.addOrReplaceChild(
                "robe_front_right",
                CubeListBuilder.create().texOffs(0, 44).addBox(-2.0F, 0.0F, -0.7F, 4.2F, 12.8F, 1.4F),
                PartPose.offsetAndRotation(2.1F, -0.2F, -1.9F, -0.0524F, 0.0F, 0.0F)
        );
        body.addOrReplaceChild(
                "robe_back",
                CubeListBuilder.create().texOffs(16, 44).addBox(-4.4F, 0.0F, -0.7F, 8.8F, 12.8F, 1.4F),
                PartPose.offsetAndRotation(0.0F, -0.2F, 2.0F, 0.0698F, 0.0F, 0.0F)
        );
        // The side panels are turned about Z by 0.0524 rad in opposite directions, so their lower
        // ends splay outward.
        body.addOrReplaceChild(
                "robe_side_left",
                CubeListBuilder.create().texOffs(40, 44).addBox(-0.7F, 0.0F, -1.9F, 1.4F, 12.2F, 3.8F),
                PartPose.offsetAndRotation(-4.2F, -0.2F, 0.0F, 0.0F, 0.0F, 0.0524F)
        );
        body.addOrReplaceChild(
                "robe_side_right",
                CubeListBuilder.create().texOffs(40, 44).addBox(-0.7F, 0.0F, -1.9F, 1.4F, 12.2F, 3.8F),
                PartPose.offsetAndRotation(4.2F, -0.2F, 0.0F, 0.0F, 0.0F, -0.0524F)
        );

        // Both feet sit at y 12.2 to 14.2 with no pivot offset, just below the robe hem at -0.2 +
        // 12.8 = 12.6.
        body.addOrReplaceChild(
                "feet",
                CubeListBuilder.create()
                        .texOffs(54, 44).addBox(-2.8F, 12.2F, -2.2F, 2.4F, 2.0F, 3.4F)
                        .texOffs(54, 44).addBox(0.4F, 12.2F, -2.2F, 2.4F, 2.0F, 3.4F),
                PartPose.ZERO
        );

        // The sash starts at the upper back and leans back 0.2443 rad, about 14 degrees. Its tip
        // is pivoted at 10.7, just inside the 11-unit length, and adds 0.2094 rad, so the tip
        // hangs at 0.4537 rad overall.
        PartDefinition sashLeft = body.addOrReplaceChild(
                "sash_left",
                CubeListBuilder.create().texOffs(100, 44).addBox(-0.8F, 0.0F, -0.4F, 1.6F, 11.0F, 0.8F),
                PartPose.offsetAndRotation(5.4F, -9.5F, 2.2F, 0.2443F, 0.0F, 0.0F)
        );
        sashLeft.addOrReplaceChild(
                "sash_left_tip",
                CubeListBuilder.create().texOffs(108, 44).addBox(-0.8F, 0.0F, -0.4F, 1.6F, 6.0F, 0.8F),
                PartPose.offsetAndRotation(0.0F, 10.7F, 0.0F, 0.2094F, 0.0F, 0.0F)
        );

        PartDefinition sashRight = body.addOrReplaceChild(
                "sash_right",
                CubeListBuilder.create().texOffs(100, 44).addBox(-0.8F, 0.0F, -0.4F, 1.6F, 11.0F, 0.8F),
                PartPose.offsetAndRotation(-5.4F, -9.5F, 2.2F, 0.2443F, 0.0F, 0.0F)
        );
        sashRight.addOrReplaceChild(
                "sash_right_tip",
                CubeListBuilder.create().texOffs(108, 44).addBox(-0.8F, 0.0F, -0.4F, 1.6F, 6.0F, 0.8F),
                PartPose.offsetAndRotation(0.0F, 10.7F, 0.0F, 0.2094F, 0.0F, 0.0F)
        );

        // Pivoted above the head at y=-16.2 and 2.8 units behind centre, level with the torso's
        // back face.
        PartDefinition haloRoot = avatar.addOrReplaceChild(
                "halo_root",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, -16.2F, 2.8F)
        );
        // Four bars form a square frame around the pivot, with outer edges at ±11.3 and inner
        // edges at ±9.5.
        haloRoot.addOrReplaceChild(
                "halo",
                CubeListBuilder.create()
                        .texOffs(70, 44).addBox(-4.5F, -11.3F, -0.45F, 9.0F, 1.8F, 0.9F)
                        .texOffs(70, 44).addBox(-4.5F, 9.5F, -0.45F, 9.0F, 1.8F, 0.9F)
                        .texOffs(92, 44).addBox(-11.3F, -4.5F, -0.45F, 1.8F, 9.0F, 0.9F)
                        .texOffs(92, 44).addBox(9.5F, -4.5F, -0.45F, 1.8F, 9.0F, 0.9F),
                PartPose.ZERO
        );
        // Same frame as halo, turned 0.7854 rad (45 degrees) about Z, so the two squares overlap
        // as an eight-pointed ring.
        haloRoot.addOrReplaceChild(
                "halo_diag",
                CubeListBuilder.create()
                        .texOffs(70, 44).addBox(-4.5F, -11.3F, -0.45F, 9.0F, 1.8F, 0.9F)
                        .texOffs(70, 44).addBox(-4.5F, 9.5F, -0.45F, 9.0F, 1.8F, 0.9F)
                        .texOffs(92, 44).addBox(-11.3F, -4.5F, -0.45F, 1.8F, 9.0F, 0.9F)
                        .texOffs(92, 44).addBox(9.5F, -4.5F, -0.45F, 1.8F, 9.0F, 0.9F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F)
        );

        // The texture must be 128 by 128; the highest offsets used, 108 and 100, fit inside it.
        return LayerDefinition.create(meshDefinition, 128, 128);
    }

    @Override
    public void setupAnim(TechniqueEffectRenderState state) {
        // Called first so the parts start from their default pose; every later line adds to the
        // pose with +=, so without that reset the offsets would pile up across frames.
        super.setupAnim(state);
        float age = state.ageInTicks;

        // Bobs by up to 0.8 units with a period of 2π/0.10, about 63 ticks.
        avatar.y += Mth.sin(age * 0.10F) * 0.8F;
        torso.xRot += Mth.sin(age * 0.08F) * 0.012F;
        // The angle grows with age and is not wrapped; at 0.035 rad per tick a full turn takes
        // about 180 ticks.
        haloRoot.zRot += age * 0.035F;

        // All four sash parts share one frequency, but their phases differ, so each tip trails its
        // sash and the two sides move out of step.
        sashLeft.xRot += Mth.sin(age * 0.09F) * 0.06F;
        sashLeftTip.xRot += Mth.sin(age * 0.09F + 0.8F) * 0.09F;
        sashRight.xRot += Mth.sin(age * 0.09F + 1.7F) * 0.06F;
        sashRightTip.xRot += Mth.sin(age * 0.09F + 2.5F) * 0.09F;

        robeBack.xRot += Mth.sin(age * 0.07F) * 0.020F;
        robeFrontLeft.xRot += Mth.sin(age * 0.07F + 1.1F) * 0.015F;
        robeFrontRight.xRot += Mth.sin(age * 0.07F + 2.2F) * 0.015F;

        // The sign flip swings the arms in opposite phase.
        leftUpperArm.xRot += Mth.sin(age * 0.08F) * 0.05F;
        rightUpperArm.xRot += -Mth.sin(age * 0.08F) * 0.05F;

        float attackAge = state.avatarAttackAge;
        // The punch plays only over 8 ticks after it starts; a negative age or any age of 8 or
        // more skips it and leaves only the idle motion.
        if (attackAge >= 0.0F && attackAge < 8.0F) {
            boolean left = state.avatarLeftArm;
            ModelPart shoulder = left ? leftShoulder : rightShoulder;
            ModelPart upperArm = left ? leftUpperArm : rightUpperArm;
            ModelPart forearm = left ? leftForearm : rightForearm;
            // drive eases from 0 at tick 1 to 1 at tick 4, and recover eases from 0 at tick 4 to 1
            // at tick 8. windup peaks at tick 1 and is back to 0 by tick 2. At tick 1 the shoulder
            // pulls back by +0.5 and the forearm by -0.9. At tick 4 extend is 1, so the shoulder
            // swings -1.55. At tick 6 recover is about 0.707 and extend about 0.29.
            float drive = Mth.sin(Mth.clamp((attackAge - 1.0F) / 3.0F, 0.0F, 1.0F) * Mth.HALF_PI);
            float recover = Mth.sin(Mth.clamp((attackAge - 4.0F) / 4.0F, 0.0F, 1.0F) * Mth.HALF_PI);
            float extend = drive * (1.0F - recover);
            float windup = Mth.sin(Mth.clamp(attackAge / 2.0F, 0.0F, 1.0F) * Mth.PI) * (1.0F - drive);
            shoulder.xRot += windup * 0.5F - extend * 1.55F;
            // The small outward roll takes opposite signs per side, so either arm angles toward
            // the centre line.
            shoulder.zRot += (left ? -0.15F : 0.15F) * extend;
            upperArm.xRot += windup * 0.25F - extend * 0.45F;
            forearm.xRot += -windup * 0.9F + extend * 0.35F;

            // Rises from tick 2, peaks at 1 at tick 4, and returns to 0 at tick 6. At the peak the
            // core grows by 0.45 on each axis and the halo gets an extra 0.25 rad twist on top of
            // its steady spin.
            float charge = Mth.sin(Mth.clamp((attackAge - 2.0F) / 4.0F, 0.0F, 1.0F) * Mth.PI);
            soulCore.xScale += charge * 0.45F;
            soulCore.yScale += charge * 0.45F;
            soulCore.zScale += charge * 0.45F;
            haloRoot.zRot += charge * 0.25F;
        }
    }
}
