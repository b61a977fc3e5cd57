/*
 * Builds and animates a serpent made of two separate part chains: coil_base to coil_mid to neck to
 * head, with frills and horns on the head, and tail0 through tail_tip. Each part is the child of
 * the one before it, so a rotation added to a part carries every later part in its chain.
 * setupAnim layers head tracking, a travelling tail wave, slow coil sway and a scaled strike pose
 * onto the baked pose, all as additive offsets.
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
 * Jade Serpent model - a long jade serpent: a segmented tail behind two stacked coils that
 * rise into a neck, with a frilled horned head up front. Sways idle, ripples its tail
 * (more strongly while moving), and rears into a strike on attack.
 * Texture size 128x128. Faces -Z (head).
 */
public class JadeSerpentModel extends EntityModel<LivingEntityRenderState> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "jade_serpent"), "main");

    /**
     * Turns the state's look angles, given in degrees, into the radians that ModelPart rotations
     * use.
     */
    private static final float DEG = Mth.PI / 180f;

    private final ModelPart coilBase;
    private final ModelPart coilMid;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart frillLeft;
    private final ModelPart frillRight;
    private final ModelPart horns;
    private final ModelPart tail0, tail1, tail2, tail3, tail4, tailTip;

    /**
     * Each lookup walks down its chain from root, so names and parenting here must match
     * createBodyLayer.
     */
    public JadeSerpentModel(ModelPart root) {
        super(root);
        this.coilBase = root.getChild("coil_base");
        ModelPart coilMid = coilBase.getChild("coil_mid");
        ModelPart neck = coilMid.getChild("neck");
        ModelPart head = neck.getChild("head");
        this.coilMid = coilMid;
        this.neck = neck;
        this.head = head;
        this.frillLeft = head.getChild("frill_left");
        this.frillRight = head.getChild("frill_right");
        this.horns = head.getChild("horns");
        this.tail0 = root.getChild("tail0");
        ModelPart tail1 = tail0.getChild("tail1");
        ModelPart tail2 = tail1.getChild("tail2");
        ModelPart tail3 = tail2.getChild("tail3");
        ModelPart tail4 = tail3.getChild("tail4");
        this.tail1 = tail1;
        this.tail2 = tail2;
        this.tail3 = tail3;
        this.tail4 = tail4;
        this.tailTip = tail4.getChild("tail_tip");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Coiled trunk - stacked segments rotated into a spiral step.
        PartDefinition coilBase = root.addOrReplaceChild("coil_base",
                CubeListBuilder.create().texOffs(0, 16)
                        .addBox(-4.5F, -10.0F, -4.5F, 9.0F, 11.0F, 9.0F),
                PartPose.offsetAndRotation(0.0F, 20.5F, 1.0F, -0.65F, 0.0F, 0.0F));
        // Each trunk segment pivots at the top face of its parent's box: coilBase spans y -10..1
        // and coilMid sits at -10, coilMid spans -9..1 and neck sits at -9, neck spans -7..1 and
        // head sits at -7.
        PartDefinition coilMid = coilBase.addOrReplaceChild("coil_mid",
                CubeListBuilder.create().texOffs(36, 16)
                        .addBox(-4.0F, -9.0F, -4.0F, 8.0F, 10.0F, 8.0F),
                PartPose.offsetAndRotation(0.0F, -10.0F, 0.0F, 0.35F, 0.0F, 0.0F));
        // These pitches are all about x alone, so they add along the chain: -0.65 + 0.35 + 0.45 -
        // 0.15 = 0, which leaves the head level at rest.
        PartDefinition neck = coilMid.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(68, 16)
                        .addBox(-3.5F, -7.0F, -3.5F, 7.0F, 8.0F, 7.0F),
                PartPose.offsetAndRotation(0.0F, -9.0F, 0.0F, 0.45F, 0.0F, 0.0F));

        // Flattened carp head with a snout and wide jaw.
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-4.5F, -7.0F, -8.0F, 9.0F, 7.0F, 9.0F)
                        .texOffs(36, 0)
                        .addBox(-2.5F, -3.5F, -13.0F, 5.0F, 3.0F, 5.0F)
                        .texOffs(56, 0)
                        .addBox(-2.5F, -0.5F, -12.0F, 5.0F, 2.0F, 5.0F)
                        .texOffs(76, 0)
                        .addBox(-0.5F, -11.0F, -6.0F, 1.0F, 4.0F, 7.0F)
                        .texOffs(116, 0)
                        .addBox(-2.0F, -0.5F, -12.5F, 1.0F, 2.0F, 1.0F)
                        .texOffs(116, 0)
                        .addBox(1.0F, -0.5F, -12.5F, 1.0F, 2.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, -7.0F, 0.0F, -0.15F, 0.0F, 0.0F));
        // Ruff frills sweeping out behind the head.
        head.addOrReplaceChild("frill_left",
                CubeListBuilder.create().texOffs(92, 0)
                        .addBox(0.0F, -6.0F, -2.5F, 1.0F, 7.0F, 5.0F),
                PartPose.offsetAndRotation(4.5F, -3.5F, -3.5F, 0.0F, -0.3491F, 0.7505F));
        // The right frill mirrors the left, with x offsets of ±4.5 on the head box's side faces
        // and opposite signs on yaw and roll.
        head.addOrReplaceChild("frill_right",
                CubeListBuilder.create().texOffs(92, 0)
                        .addBox(-1.0F, -6.0F, -2.5F, 1.0F, 7.0F, 5.0F),
                PartPose.offsetAndRotation(-4.5F, -3.5F, -3.5F, 0.0F, 0.3491F, -0.7505F));
        // Paired horns.
        head.addOrReplaceChild("horns",
                CubeListBuilder.create().texOffs(104, 0)
                        .addBox(2.0F, -1.0F, 0.0F, 1.0F, 1.0F, 5.0F)
                        .texOffs(104, 0)
                        .addBox(-3.0F, -1.0F, 0.0F, 1.0F, 1.0F, 5.0F),
                PartPose.offsetAndRotation(0.0F, -6.5F, 0.0F, -0.5061F, 0.0F, 0.0F));

        // Tail - tapering segments; each child pivots off its parent end.
        PartDefinition tail0 = root.addOrReplaceChild("tail0",
                CubeListBuilder.create().texOffs(0, 40)
                        .addBox(-4.5F, -4.5F, -4.0F, 9.0F, 9.0F, 15.0F),
                PartPose.offset(0.0F, 19.5F, 3.0F));
        // Each tail child pivots inside its parent's far end so neighbouring segments overlap:
        // tail0's box ends at z 11 while tail1 starts at 9, and later joints overlap by 1 (tail1
        // ends at 10, tail2 starts at 9); each step also drops 0.5 in y as the boxes narrow.
        PartDefinition tail1 = tail0.addOrReplaceChild("tail1",
                CubeListBuilder.create().texOffs(48, 40)
                        .addBox(-4.0F, -4.0F, 0.0F, 8.0F, 8.0F, 10.0F),
                PartPose.offset(0.0F, 0.5F, 9.0F));
        PartDefinition tail2 = tail1.addOrReplaceChild("tail2",
                CubeListBuilder.create().texOffs(84, 40)
                        .addBox(-3.5F, -3.5F, 0.0F, 7.0F, 7.0F, 9.0F),
                PartPose.offset(0.0F, 0.5F, 9.0F));
        PartDefinition tail3 = tail2.addOrReplaceChild("tail3",
                CubeListBuilder.create().texOffs(0, 66)
                        .addBox(-3.0F, -3.0F, 0.0F, 6.0F, 6.0F, 9.0F),
                PartPose.offset(0.0F, 0.5F, 8.0F));
        PartDefinition tail4 = tail3.addOrReplaceChild("tail4",
                CubeListBuilder.create().texOffs(30, 66)
                        .addBox(-2.5F, -2.5F, 0.0F, 5.0F, 5.0F, 8.0F),
                PartPose.offset(0.0F, 0.5F, 8.0F));
        // The tip adds a 1x1 spike that runs on from z 7 to 11, past its 7-long box.
        tail4.addOrReplaceChild("tail_tip",
                CubeListBuilder.create().texOffs(56, 66)
                        .addBox(-1.5F, -1.5F, 0.0F, 3.0F, 3.0F, 7.0F)
                        .texOffs(76, 66)
                        .addBox(-0.5F, -0.5F, 7.0F, 1.0F, 1.0F, 4.0F),
                PartPose.offset(0.0F, 1.0F, 7.0F));

        // All texOffs above index into this 128x128 texture.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // super.setupAnim resets the pose first, so every += below is an offset for this frame
        // only.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // Look direction - head tracks.
        head.yRot += state.yRot * DEG * 0.55f;
        // Only part of the look angle reaches the head: a 40° yaw becomes 40 × DEG × 0.55 ≈ 0.38
        // rad, and pitch is scaled by 0.45.
        head.xRot += state.xRot * DEG * 0.45f;

        // Constant tail whip/ripple - a wave travelling down the chain, stronger when moving.
        float amp = 0.10f + Math.min(speed, 1f) * 0.30f;
        // amp runs from 0.10 rad when idle to 0.40 at speed 1 or more, since speed is clamped, and
        // speed 0.5 gives 0.25; phase advances with both walk position and age, so the wave keeps
        // moving while the serpent stands still.
        float phase = pos * 1.1f + t * 0.05f;
        ModelPart[] chain = {tail0, tail1, tail2, tail3, tail4, tailTip};
        // Each segment lags its parent by 0.85 rad of phase, so the peak travels from tail0 toward
        // the tip; because the segments are nested, their yaws add up, and the tip's heading is
        // the sum of all six terms.
        for (int i = 0; i < chain.length; i++) {
            chain[i].yRot += Mth.cos(phase - i * 0.85f) * amp;
        }

        // Idle breathing sway of the coils and neck.
        coilBase.zRot += Mth.cos(t * 0.055f) * 0.045f;
        // coilMid rolls against coilBase on the same cycle and also inherits its parent's roll, so
        // its net roll swings only 0.045 - 0.030 = 0.015 rad while the base swings the full 0.045.
        coilMid.zRot -= Mth.cos(t * 0.055f) * 0.030f;
        // The neck yaws on a slower cycle (0.045 against 0.055), so its sway drifts out of step
        // with the coils.
        neck.yRot += Mth.cos(t * 0.045f) * 0.06f;
        // Slow pitch bob of the trunk.
        coilBase.xRot += Mth.sin(t * 0.08f) * 0.02f;

        // Melee strike - the serpent rears up and lunges.
        float attack = BeastRenderState.meleeLunge(state);
        // BeastRenderState.meleeLunge gives the strike weight; at 1 the added pitches sum down the
        // chain to 0.24, 0.76 and 1.48 rad at base, mid and neck, and the head's -0.30 leaves it
        // at 1.18.
        coilBase.xRot += attack * 0.24f;
        coilMid.xRot += attack * 0.52f;
        neck.xRot += attack * 0.72f;
        head.xRot -= attack * 0.30f;
        // head.z is measured in the neck's space, so the head slides 0.75 units per unit of lunge
        // along the neck's own -Z, the facing side.
        head.z -= attack * 0.75f;
        // The frills yaw in opposite directions by 0.18 each, following the sign split of their
        // rest yaws.
        frillLeft.yRot -= attack * 0.18f;
        frillRight.yRot += attack * 0.18f;
    }
}
