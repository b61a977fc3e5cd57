/*
 * Builds and animates a small creature whose body is a chain: the head sits at the root, three
 * abdomen segments trail one behind another from it, and a tail closes the chain. createBodyLayer
 * defines that tree, the constructor fetches each part by walking the same chain, and setupAnim
 * adds look yaw, a travelling ripple and idle antenna and tail sway on top of the pose reset by
 * the base call. Because every segment is a child of the one before, a rotation on an early
 * segment swings everything behind it.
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
 * Silk Sylph model.
 *
 * Shape: small head with antennae and a ribbon-like abdomen made of linked
 * segments ending in a tail. Box geometry only.
 */
public class SilkSylphModel extends EntityModel<LivingEntityRenderState> {

    /**
     * Layer id with namespace martialarts, path silk_sylph and layer name main; the root baked for
     * it must hold the chain built by createBodyLayer.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "silk_sylph"), "main");

    /**
     * Converts the state's look yaw from degrees to the radians ModelPart expects.
     */
    private static final float DEG = Mth.DEG_TO_RAD;

    private final ModelPart head;
    private final ModelPart antennaLeft;
    private final ModelPart antennaRight;
    private final ModelPart seg1;
    private final ModelPart seg2;
    private final ModelPart seg3;
    private final ModelPart tail;

    /**
     * The lookups follow the nesting exactly (seg2 under seg1, seg3 under seg2, tail under seg3),
     * so changing the chain in createBodyLayer means changing it here too, or getChild throws.
     */
    public SilkSylphModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.antennaLeft = head.getChild("antenna_left");
        this.antennaRight = head.getChild("antenna_right");
        this.seg1 = head.getChild("seg1");
        this.seg2 = seg1.getChild("seg2");
        this.seg3 = seg2.getChild("seg3");
        this.tail = seg3.getChild("tail");
    }

    /** Offsets in 1/16 model pixels. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Small head.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.0f, -3.5f, -2.0f, 4.0f, 3.5f, 3.5f),
                PartPose.offset(0.0f, 24.0f, -6.0f));

        // Antennae.
        head.addOrReplaceChild("antenna_left", CubeListBuilder.create()
                        .texOffs(16, 0).addBox(-0.3f, -2.6f, -0.3f, 0.6f, 2.8f, 0.6f),
                PartPose.offsetAndRotation(-1.0f, -3.2f, -1.2f, -0.4363f, 0.0f, -0.2618f));
        head.addOrReplaceChild("antenna_right", CubeListBuilder.create()
                        .texOffs(20, 0).addBox(-0.3f, -2.6f, -0.3f, 0.6f, 2.8f, 0.6f),
                PartPose.offsetAndRotation(1.0f, -3.2f, -1.2f, -0.4363f, 0.0f, 0.2618f));

        // Ribbon abdomen — each segment is parented to the previous one,
        // trailing back behind the head.
        PartDefinition seg1 = head.addOrReplaceChild("seg1", CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-2.25f, -3.8f, 0.0f, 4.5f, 3.8f, 3.6f),
                PartPose.offset(0.0f, 0.0f, 1.0f));
        // Each segment sits 3.2 pixels behind its parent while the box is 3.6 deep, so neighbours
        // overlap by 0.4 and no gap opens when they bend; seg2 reuses seg1's texture offset and
        // size, so both draw the same skin region.
        PartDefinition seg2 = seg1.addOrReplaceChild("seg2", CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-2.25f, -3.8f, 0.0f, 4.5f, 3.8f, 3.6f),
                PartPose.offset(0.0f, 0.0f, 3.2f));
        PartDefinition seg3 = seg2.addOrReplaceChild("seg3", CubeListBuilder.create()
                        .texOffs(42, 0).addBox(-2.0f, -3.5f, 0.0f, 4.0f, 3.5f, 3.4f),
                PartPose.offset(0.0f, 0.0f, 3.2f));
        seg3.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(0, 9).addBox(-0.9f, -0.9f, 0.0f, 1.8f, 1.8f, 2.2f),          // ribbon tail
                PartPose.offsetAndRotation(0.0f, -1.2f, 3.0f, 0.2618f, 0.0f, 0.0f));

        // The texture sheet is 64 by 32 pixels; all texOffs above must fit inside it.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Resets parts to their baked pose first, so the += lines below add to rest angles instead
        // of accumulating.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // Head follows the look direction at reduced gain.
        head.yRot += state.yRot * DEG * 0.4f;

        // Ribbon ripple: a travelling sine along the chain, stronger when
        // moving.
        float ripple = pos * 0.8f + t * 0.04f;
        ModelPart[] segs = { seg1, seg2, seg3 };
        for (int i = 0; i < segs.length; i++) {
            // Each later segment lags by 1.1 rad of phase, so the bend travels down the chain; at
            // ripple 0 and speed 0 the segments get 0, about -0.036 and about -0.032 rad, and
            // since children inherit, seg3 ends about -0.068 rad from the head; the amplitude
            // grows from 0.04 at rest to 0.14 at speed 1.
            segs[i].xRot += Mth.sin(ripple - i * 1.1f) * (0.04f + speed * 0.10f);
        }

        antennaLeft.xRot += Mth.sin(t * 0.13f) * 0.10f;
        // The 0.8 rad phase offset keeps the two antennae from moving in lockstep.
        antennaRight.xRot += Mth.sin(t * 0.13f + 0.8f) * 0.10f;
        tail.xRot += Mth.sin(t * 0.10f) * 0.12f;
    }
}
