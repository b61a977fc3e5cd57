/*
 * Builds and animates a fish-shaped model whose tail is a three-level chain. Body holds rear_body,
 * rear_body holds tail_root, and tail_root holds the tail fin and both lobes, so a yaw at each
 * level carries everything behind it. Every fin and both barbels are direct children of body and
 * follow its sway and bob. setupAnim runs one tail-beat phase through the tail parts with growing
 * lag, and layers slower time-only motions for the fins and barbels on top.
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
 * A butterfly koi: a carp body with wing-like pectoral fins, a dorsal fin, barbels, pelvic fins
 * and a tail with a fin and two flared lobes.
 */
public class ButterflyKoiModel extends EntityModel<LivingEntityRenderState> {

    /**
     * The key under which the mesh from createBodyLayer is looked up for renderer setup.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "koi_butterfly"), "main");

    private static final float D = 0.017453292F;

    private final ModelPart body;
    private final ModelPart dorsalFin;
    private final ModelPart barbelLeft;
    private final ModelPart barbelRight;
    private final ModelPart finLeft;
    private final ModelPart finRight;
    private final ModelPart pelvicLeft;
    private final ModelPart pelvicRight;
    private final ModelPart rearBody;
    private final ModelPart tailRoot;
    private final ModelPart tailFin;
    private final ModelPart tailLobeUp;
    private final ModelPart tailLobeDown;

    /**
     * rear_body and the tail parts are fetched step by step down the nesting that createBodyLayer
     * builds. The fins and barbels are fetched directly from body.
     */
    public ButterflyKoiModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.dorsalFin = body.getChild("dorsal_fin");
        this.barbelLeft = body.getChild("barbel_left");
        this.barbelRight = body.getChild("barbel_right");
        this.finLeft = body.getChild("fin_left");
        this.finRight = body.getChild("fin_right");
        this.pelvicLeft = body.getChild("pelvic_left");
        this.pelvicRight = body.getChild("pelvic_right");
        this.rearBody = body.getChild("rear_body");
        this.tailRoot = rearBody.getChild("tail_root");
        this.tailFin = tailRoot.getChild("tail_fin");
        this.tailLobeUp = tailRoot.getChild("tail_lobe_up");
        this.tailLobeDown = tailRoot.getChild("tail_lobe_down");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body pivot sits at y=13. The forward box reaches z=-8.5, which is where the barbels
        // are anchored.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.3f, -3.25f, -5.0f, 4.6f, 6.5f, 10.0f)
                .texOffs(30, 0).addBox(-2.0f, -2.5f, -8.5f, 4.0f, 5.0f, 4.0f)
                .texOffs(48, 0).addBox(-2.7f, -2.4f, -4.6f, 0.5f, 5.0f, 3.0f)
                .texOffs(48, 0).addBox(2.2f, -2.4f, -4.6f, 0.5f, 5.0f, 3.0f),
                PartPose.offset(0.0f, 13.0f, -2.0f));

        // The fin pivots at y=-3, just below the body top at -3.25, and leans back by 0.1745 rad
        // at rest.
        body.addOrReplaceChild("dorsal_fin", CubeListBuilder.create()
                .texOffs(0, 30).addBox(-0.5f, -4.4f, 0.0f, 1.0f, 4.5f, 4.5f)
                .texOffs(12, 30).addBox(-0.4f, -2.3f, 4.0f, 0.8f, 2.4f, 3.6f),
                PartPose.offsetAndRotation(0.0f, -3.0f, -1.5f, -0.1745f, 0.0f, 0.0f));

        // Barbels angle forward and outward from the snout.
        body.addOrReplaceChild("barbel_left", CubeListBuilder.create()
                .texOffs(48, 10).addBox(0.0f, -0.5f, 0.0f, 1.0f, 1.0f, 4.5f),
                PartPose.offsetAndRotation(2.0f, 0.5f, -8.5f, 0.2443f, 0.7f, 0.0f));
        // The right box spans x=-1 to 0, the reverse of the left's 0 to 1, and its y angle is
        // negated, so it angles out to the other side.
        body.addOrReplaceChild("barbel_right", CubeListBuilder.create()
                .texOffs(48, 10).addBox(-1.0f, -0.5f, 0.0f, 1.0f, 1.0f, 4.5f),
                PartPose.offsetAndRotation(-2.0f, 0.5f, -8.5f, 0.2443f, -0.7f, 0.0f));

        // Two-panel wings: a short rooted panel plus a longer tip panel that trails a little way
        // behind.
        body.addOrReplaceChild("fin_left", CubeListBuilder.create()
                .texOffs(22, 30).addBox(0.0f, -0.25f, -1.2f, 3.5f, 0.5f, 2.8f)
                .texOffs(0, 40).addBox(0.9f, -0.2f, 0.8f, 3.2f, 0.4f, 6.0f),
                PartPose.offsetAndRotation(2.4f, 1.2f, -3.8f, 0.0f, -0.6632f, 0.4189f));
        // This mirrors fin_left: the x extents are negated and the y and z rest rotations flip
        // sign.
        body.addOrReplaceChild("fin_right", CubeListBuilder.create()
                .texOffs(22, 30).addBox(-3.5f, -0.25f, -1.2f, 3.5f, 0.5f, 2.8f)
                .texOffs(0, 40).addBox(-4.1f, -0.2f, 0.8f, 3.2f, 0.4f, 6.0f),
                PartPose.offsetAndRotation(-2.4f, 1.2f, -3.8f, 0.0f, 0.6632f, -0.4189f));

        // The pelvic fin hangs at y=3.1, near the body bottom at 3.25, and rolls outward by 0.6981
        // rad.
        body.addOrReplaceChild("pelvic_left", CubeListBuilder.create()
                .texOffs(36, 30).addBox(0.0f, -0.2f, -0.8f, 2.6f, 0.4f, 3.6f),
                PartPose.offsetAndRotation(1.7f, 3.1f, 1.5f, 0.0f, -0.4538f, 0.6981f));
        body.addOrReplaceChild("pelvic_right", CubeListBuilder.create()
                .texOffs(36, 30).addBox(-2.6f, -0.2f, -0.8f, 2.6f, 0.4f, 3.6f),
                PartPose.offsetAndRotation(-1.7f, 3.1f, 1.5f, 0.0f, 0.4538f, -0.6981f));

        // The pivot at z=4.2 lies inside the main box, which ends at z=5, so yawing the rear body
        // leaves no visible gap at the joint.
        PartDefinition rearBody = body.addOrReplaceChild("rear_body", CubeListBuilder.create()
                .texOffs(0, 18).addBox(-1.9f, -2.5f, -0.8f, 3.8f, 5.0f, 4.5f)
                .texOffs(36, 35).addBox(-0.25f, 2.1f, 0.4f, 0.5f, 2.6f, 3.0f),
                PartPose.offset(0.0f, 0.2f, 4.2f));

        // tail_root hangs 3.4 units back, inside rear_body's box, which ends at 3.7.
        PartDefinition tailRoot = rearBody.addOrReplaceChild("tail_root", CubeListBuilder.create()
                .texOffs(18, 18).addBox(-1.25f, -1.7f, -0.4f, 2.5f, 3.4f, 3.5f),
                PartPose.offset(0.0f, 0.1f, 3.4f));

        // The fin pivots 2.8 units back, inside tail_root's box, which ends at 3.1. Its two long
        // side boxes reuse one texture region at mirrored x positions.
        tailRoot.addOrReplaceChild("tail_fin", CubeListBuilder.create()
                .texOffs(32, 18).addBox(-0.5f, -2.75f, 0.0f, 1.0f, 5.5f, 6.0f)
                .texOffs(41, 40).addBox(-1.45f, -1.0f, 1.8f, 0.6f, 2.0f, 7.5f)
                .texOffs(41, 40).addBox(0.85f, -1.0f, 1.8f, 0.6f, 2.0f, 7.5f),
                PartPose.offset(0.0f, 0.0f, 2.8f));

        // The lobes flare up and down away from the tail.
        tailRoot.addOrReplaceChild("tail_lobe_up", CubeListBuilder.create()
                .texOffs(20, 40).addBox(-0.4f, -2.4f, 0.0f, 0.8f, 2.4f, 9.0f),
                PartPose.offsetAndRotation(0.0f, -1.1f, 2.6f, 0.5585f, 0.0f, 0.0f));
        // This mirrors tail_lobe_up: the box grows downward from y=0 and the resting pitch is
        // negated.
        tailRoot.addOrReplaceChild("tail_lobe_down", CubeListBuilder.create()
                .texOffs(20, 40).addBox(-0.4f, 0.0f, 0.0f, 0.8f, 2.4f, 9.0f),
                PartPose.offsetAndRotation(0.0f, 1.1f, 2.6f, -0.5585f, 0.0f, 0.0f));

        // The sheet is 64×64, and texOffs rows reach v=40 and beyond.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // This restores the rest pose first, so each += below offsets the angles set in
        // createBodyLayer rather than the previous frame's.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float travel = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // The tail beat drives a yaw wave through the tail, the rear body and, faintly, the body.
        float beat = t * 0.15f + travel * 0.9f;
        // tail_root lags the body beat by 0.35 rad and tail_fin by 0.7 rad, so the wave travels
        // toward the tail. At speed 1, tail_root swings up to 0.5 rad and tail_fin up to 0.6 rad.
        this.tailRoot.yRot += Mth.cos(beat - 0.35f) * (0.2f + speed * 0.3f);
        this.tailFin.yRot += Mth.cos(beat - 0.7f) * (0.25f + speed * 0.35f);
        // The body sway is kept to 0.05 rad because every other part rides on it.
        this.body.yRot += Mth.cos(beat) * 0.05f;

        this.body.zRot += Mth.sin(t * 0.05f) * 0.03f;
        // The bob moves the whole model up and down by up to 0.6 units, since every part hangs
        // from body.
        this.body.y += Mth.sin(t * 0.08f) * 0.6f;
        // At speed 1 the rear body swings up to 0.4 rad. It moves in phase with the body, and its
        // children inherit the yaw.
        this.rearBody.yRot += Mth.cos(beat) * (0.15f + speed * 0.25f);

        // Wings ride in a slow rise and fall; the barbels sway.
        this.finLeft.zRot += Mth.sin(t * 0.12f) * 0.12f;
        this.finRight.zRot -= Mth.sin(t * 0.12f) * 0.12f;
        this.finLeft.yRot += Mth.sin(t * 0.10f + 0.5f) * 0.08f;
        this.finRight.yRot -= Mth.sin(t * 0.10f + 0.5f) * 0.08f;
        // The +1.0 phase puts the pelvic fins out of step with the pectoral fins.
        this.pelvicLeft.zRot += Mth.sin(t * 0.11f + 1.0f) * 0.10f;
        this.pelvicRight.zRot -= Mth.sin(t * 0.11f + 1.0f) * 0.10f;
        this.dorsalFin.xRot += Mth.sin(t * 0.07f) * 0.05f;

        // Opposite signs open and close the lobes together. The +1.1 offset puts them out of step
        // with the tail yaw.
        this.tailLobeUp.xRot += Mth.sin(beat + 1.1f) * 0.09f;
        this.tailLobeDown.xRot -= Mth.sin(beat + 1.1f) * 0.09f;

        // The barbels swing in opposite directions about their own pivots at the snout.
        this.barbelLeft.yRot += Mth.sin(t * 0.09f) * 0.08f;
        this.barbelRight.yRot -= Mth.sin(t * 0.09f) * 0.08f;
    }
}
