/*
 * Builds and animates a long creature whose body is one parent chain. Root holds the head and the
 * first segment, and each later segment, then each tail piece, is a child of the one before it.
 * Because child parts inherit rotation, the small per-joint yaws in setupAnim add up along the
 * chain, so the tail swings much further than any single joint turns. The head is outside the
 * chain and moves on its own.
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
 * Bone serpent: a head with a jaw, five chained segments and a two-part tail. Every other segment
 * carries side ribs, and the animation runs a travelling wave down the chain.
 */
public class BoneSerpentModel extends EntityModel<LivingEntityRenderState> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "bone_serpent"), "main");

    /**
     * A degrees-to-radians factor (π/180), used to turn the render state's yaw into radians for
     * the head.
     */
    private static final float D = 0.017453292F;

    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart seg0;
    private final ModelPart seg1;
    private final ModelPart seg2;
    private final ModelPart seg3;
    private final ModelPart seg4;
    private final ModelPart tail0;
    private final ModelPart tail1;

    /**
     * Each lookup goes through its parent part. Renaming or re-nesting a part in createBodyLayer
     * therefore needs the same change here, or the lookup fails.
     */
    public BoneSerpentModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.jaw = head.getChild("jaw");
        this.seg0 = root.getChild("seg0");
        this.seg1 = seg0.getChild("seg1");
        this.seg2 = seg1.getChild("seg2");
        this.seg3 = seg2.getChild("seg3");
        this.seg4 = seg3.getChild("seg4");
        this.tail0 = seg4.getChild("tail0");
        this.tail1 = tail0.getChild("tail1");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The head pivot at z=-6 sits just ahead of seg0's pivot at z=-4.7. Boxes that share a
        // texOffs value draw the same texture region at mirrored x positions.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.0f, -2.5f, -4.5f, 4.0f, 3.0f, 6.0f)
                .texOffs(21, 0).addBox(-1.25f, -1.3f, -7.3f, 2.5f, 1.4f, 3.0f)
                .texOffs(46, 0).addBox(-2.2f, -3.4f, -1.2f, 0.9f, 1.0f, 3.4f)
                .texOffs(46, 0).addBox(1.3f, -3.4f, -1.2f, 0.9f, 1.0f, 3.4f)
                .texOffs(56, 0).addBox(-1.05f, 0.55f, -6.7f, 0.7f, 1.6f, 0.7f)
                .texOffs(56, 0).addBox(0.35f, 0.55f, -6.7f, 0.7f, 1.6f, 0.7f),
                PartPose.offset(0.0f, 21.5f, -6.0f));
        // The jaw hangs from the head with a resting pitch of 0.2443 rad. setupAnim only adds to
        // that angle.
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(33, 0).addBox(-1.25f, 0.0f, -3.4f, 2.5f, 1.0f, 3.4f),
                PartPose.offsetAndRotation(0.0f, 0.4f, -3.6f, 0.2443f, 0.0f, 0.0f));

        // Every segment points down +Z, so each child is posed out of its parent.
        PartDefinition seg0 = root.addOrReplaceChild("seg0", CubeListBuilder.create()
                .texOffs(0, 10).addBox(-1.5f, -1.5f, -0.3f, 3.0f, 3.0f, 4.5f)
                .texOffs(24, 10).addBox(-0.5f, -2.3f, 1.4f, 1.0f, 1.0f, 1.6f)
                .texOffs(16, 10).addBox(-2.1f, -0.9f, 0.6f, 0.7f, 2.4f, 1.0f)
                .texOffs(16, 10).addBox(1.4f, -0.9f, 0.6f, 0.7f, 2.4f, 1.0f),
                PartPose.offset(0.0f, 22.5f, -4.7f));
        // The 4.0 step in z is shorter than the box, which runs from z=-0.3 to 4.2. Neighbouring
        // segments therefore overlap from 3.7 to 4.2, so no gap opens when the chain bends.
        PartDefinition seg1 = seg0.addOrReplaceChild("seg1", CubeListBuilder.create()
                .texOffs(0, 10).addBox(-1.5f, -1.5f, -0.3f, 3.0f, 3.0f, 4.5f)
                .texOffs(24, 10).addBox(-0.5f, -2.3f, 1.4f, 1.0f, 1.0f, 1.6f),
                PartPose.offset(0.0f, 0.0f, 4.0f));
        PartDefinition seg2 = seg1.addOrReplaceChild("seg2", CubeListBuilder.create()
                .texOffs(0, 10).addBox(-1.5f, -1.5f, -0.3f, 3.0f, 3.0f, 4.5f)
                .texOffs(24, 10).addBox(-0.5f, -2.3f, 1.4f, 1.0f, 1.0f, 1.6f)
                .texOffs(16, 10).addBox(-2.1f, -0.9f, 0.6f, 0.7f, 2.4f, 1.0f)
                .texOffs(16, 10).addBox(1.4f, -0.9f, 0.6f, 0.7f, 2.4f, 1.0f),
                PartPose.offset(0.0f, 0.0f, 4.0f));
        PartDefinition seg3 = seg2.addOrReplaceChild("seg3", CubeListBuilder.create()
                .texOffs(0, 10).addBox(-1.5f, -1.5f, -0.3f, 3.0f, 3.0f, 4.5f)
                .texOffs(24, 10).addBox(-0.5f, -2.3f, 1.4f, 1.0f, 1.0f, 1.6f),
                PartPose.offset(0.0f, 0.0f, 4.0f));
        PartDefinition seg4 = seg3.addOrReplaceChild("seg4", CubeListBuilder.create()
                .texOffs(0, 10).addBox(-1.5f, -1.5f, -0.3f, 3.0f, 3.0f, 4.5f)
                .texOffs(24, 10).addBox(-0.5f, -2.3f, 1.4f, 1.0f, 1.0f, 1.6f)
                .texOffs(16, 10).addBox(-2.1f, -0.9f, 0.6f, 0.7f, 2.4f, 1.0f)
                .texOffs(16, 10).addBox(1.4f, -0.9f, 0.6f, 0.7f, 2.4f, 1.0f),
                PartPose.offset(0.0f, 0.0f, 4.0f));

        // The cross-section narrows from 3×3 to 2×2 and then to 1.2×1.2. tail1 hangs 3.6 units
        // back, inside tail0's box, which ends at 3.8.
        PartDefinition tail0 = seg4.addOrReplaceChild("tail0", CubeListBuilder.create()
                .texOffs(31, 10).addBox(-1.0f, -1.0f, -0.2f, 2.0f, 2.0f, 4.0f),
                PartPose.offset(0.0f, 0.0f, 4.0f));
        tail0.addOrReplaceChild("tail1", CubeListBuilder.create()
                .texOffs(44, 10).addBox(-0.6f, -0.6f, -0.2f, 1.2f, 1.2f, 3.4f),
                PartPose.offset(0.0f, 0.0f, 3.6f));

        // The sheet is 64×64, twice the height the bat uses, which leaves room for the segment and
        // tail texture rows.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // This restores the rest pose first, so the jaw's 0.2443 rad rest angle is the base the
        // additions start from.
        super.setupAnim(state);
        float t = state.ageInTicks;
        // travel advances as the entity moves, and speed reflects how fast it is currently moving.
        // The wave therefore moves along with distance and widens with speed.
        float travel = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // The head follows the look direction with a slow sway; the jaw opens and closes.
        this.head.yRot += state.yRot * D * 0.5f + Mth.sin(t * 0.06f) * 0.08f;
        // Adding 1 to the sine keeps the added pitch between 0 and 0.18 rad. The jaw only opens
        // wider than its rest angle and never closes past it.
        this.jaw.xRot += (Mth.sin(t * 0.08f) + 1.0f) * 0.09f;

        // The parts are ordered head to tail, because index i sets both the phase lag and the
        // swing size.
        ModelPart[] chain = {seg0, seg1, seg2, seg3, seg4, tail0, tail1};
        // The t term keeps the wave moving slowly even when travel stays the same.
        float wavePhase = travel * 0.5f + t * 0.05f;
        for (int i = 0; i < chain.length; i++) {
            // Each joint lags the one before it, and the swing grows toward the tail.
            float ease = 0.1f + i * 0.02f;
            // At speed 0 the factor is 0.5, so seg0 swings up to 0.05 rad and tail1 up to 0.11
            // rad. Each joint runs 0.7 rad behind the one before it, and each part's final yaw
            // includes the yaws of every part above it.
            chain[i].yRot += Mth.sin(wavePhase - i * 0.7f) * ease * (0.5f + speed);
        }
    }
}
