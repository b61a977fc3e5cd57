/*
 * Builds a long-legged bird on a 64x64 texture and poses it each frame from a living-entity render
 * state. The constructor looks parts up by the names createBodyLayer gives them, so neck2 must
 * stay under neck1 and head under neck2. setupAnim calls the superclass first and then only adds
 * offsets for head look, stride, neck sway and a melee strike, so every effect stacks on the pose
 * the superclass leaves.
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

/** Tall legs, folded wing panels on the body, long two-jointed neck. */
public class SpiritCraneModel extends EntityModel<LivingEntityRenderState> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "spirit_crane"), "main");

    /**
     * Degrees-to-radians factor; the state's look angles are degrees, part rotations are radians.
     */
    private static final float DEG = 0.01745329252f;

    private final ModelPart body;
    private final ModelPart neck1;
    private final ModelPart neck2;
    private final ModelPart head;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public SpiritCraneModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.neck1 = root.getChild("neck1");
        // neck2 and head are found through their parents because they are nested there; a name
        // that differs from createBodyLayer makes getChild throw.
        this.neck2 = this.neck1.getChild("neck2");
        this.head = this.neck2.getChild("head");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.0f, -3.5f, -5.0f, 6.0f, 7.0f, 10.0f)
                .texOffs(32, 0).addBox(-3.5f, -3.0f, -4.0f, 1.0f, 5.0f, 8.0f)
                .texOffs(32, 0).addBox(2.5f, -3.0f, -4.0f, 1.0f, 5.0f, 8.0f)
                .texOffs(32, 14).addBox(-2.0f, -3.5f, 4.0f, 4.0f, 3.0f, 5.0f),
                PartPose.offsetAndRotation(0.0f, 13.0f, 0.0f, -0.1396f, 0.0f, 0.0f));

        // The neck hangs off root, not body, so the body's pitch and swing do not carry it; it
        // tilts 0.6632 rad, about 38 degrees.
        PartDefinition neck1 = root.addOrReplaceChild("neck1", CubeListBuilder.create()
                .texOffs(50, 0).addBox(-1.0f, -7.0f, -1.0f, 2.0f, 7.0f, 2.0f),
                PartPose.offsetAndRotation(0.0f, 11.0f, -4.0f, 0.6632f, 0.0f, 0.0f));

        // Pivot y -7 is the top end of neck1's 7-high box, so this segment starts at its tip;
        // bending about -58 degrees on top of neck1's 38 gives a net tilt of about -20.
        PartDefinition neck2 = neck1.addOrReplaceChild("neck2", CubeListBuilder.create()
                .texOffs(50, 0).addBox(-1.0f, -7.0f, -1.0f, 2.0f, 7.0f, 2.0f),
                PartPose.offsetAndRotation(0.0f, -7.0f, 0.0f, -1.0123f, 0.0f, 0.0f));

        neck2.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 18).addBox(-1.5f, -2.5f, -3.0f, 3.0f, 3.0f, 4.0f)
                .texOffs(14, 18).addBox(-0.5f, -1.5f, -8.0f, 1.0f, 1.0f, 5.0f),
                PartPose.offsetAndRotation(0.0f, -7.0f, 0.0f, 0.4189f, 0.0f, 0.0f));

        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(26, 18).addBox(-0.5f, 0.0f, -0.5f, 1.0f, 8.0f, 1.0f)
                .texOffs(32, 24).addBox(-1.0f, 7.0f, -2.0f, 2.0f, 1.0f, 3.0f),
                PartPose.offset(-1.5f, 16.0f, 1.0f));

        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(26, 18).addBox(-0.5f, 0.0f, -0.5f, 1.0f, 8.0f, 1.0f)
                .texOffs(32, 24).addBox(-1.0f, 7.0f, -2.0f, 2.0f, 1.0f, 3.0f),
                PartPose.offset(1.5f, 16.0f, 1.0f));

        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        float t = state.ageInTicks;
        float walk = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;
        // Only half of each look angle is applied: a 60 degree head turn yaws neck1 by 30 degrees
        // (about 0.52 rad).
        this.neck1.yRot += state.yRot * DEG * 0.5f;
        this.head.xRot += state.xRot * DEG * 0.5f;

        // Both legs swing by the same amount in opposite directions, scaled by walk speed, so
        // standing still gives zero stride and speed 1 peaks at 0.8 rad.
        float stride = Mth.cos(walk * 0.7f) * 0.8f * speed;
        this.rightLeg.xRot += stride;
        this.leftLeg.xRot -= stride;

        // Adding the sway to neck1 and subtracting it from head keeps the head's pitch about level
        // while the neck bobs.
        float sway = Mth.cos(walk * 0.7f) * 0.06f * speed + Mth.sin(t * 0.04f) * 0.04f;
        this.neck1.xRot += sway;
        this.head.xRot -= sway;
        this.neck1.yRot += Mth.sin(t * 0.03f) * 0.05f;

        // Every strike offset is linear in swing, so zero leaves the pose untouched; neck2 bends
        // against neck1 by more, folding the neck, and the head shifts 0.7 along z per unit.
        float swing = BeastRenderState.meleeSwing(state);
        this.body.xRot += swing * 0.12f;
        this.neck1.xRot += swing * 0.68f;
        this.neck2.xRot -= swing * 0.92f;
        this.head.xRot += swing * 0.48f;
        this.head.z -= swing * 0.7f;
        this.rightLeg.xRot += swing * 0.16f;
        this.leftLeg.xRot += swing * 0.16f;
    }
}
