/*
 * Builds and animates a small winged bird model. createBodyLayer places body, head and both wings
 * directly under the root, with the tail under body and each wing tip under its wing, and the
 * constructor looks the parts up along those same paths. setupAnim starts from the rest pose, aims
 * body and head from the state's pitch and yaw, flaps the wings with an amplitude that grows with
 * walk speed, and sways the tail.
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

public class GaleShrikeModel extends EntityModel<LivingEntityRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "gale_shrike"), "main");
    private static final float DEG = Mth.DEG_TO_RAD;

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart wingLeft;
    private final ModelPart wingLeftTip;
    private final ModelPart wingRight;
    private final ModelPart wingRightTip;
    private final ModelPart tail;

    /**
     * Lookups must follow createBodyLayer's parenting: tail comes from body, the tips come from
     * their wings, and everything else comes from root.
     */
    public GaleShrikeModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        this.wingLeft = root.getChild("wing_left");
        this.wingLeftTip = wingLeft.getChild("wing_left_tip");
        this.wingRight = root.getChild("wing_right");
        this.wingRightTip = wingRight.getChild("wing_right_tip");
        this.tail = body.getChild("tail");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.5f, -2.5f, -4.5f, 5f, 5f, 9f)
                        .texOffs(19, 22).addBox(-1.6f, 2.3f, 1.2f, 1.2f, 1.2f, 2.2f)
                        .texOffs(19, 22).addBox(0.4f, 2.3f, 1.2f, 1.2f, 1.2f, 2.2f),
                PartPose.offset(0f, 17f, 0f));

        root.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(29, 0).addBox(-2f, -2f, -3.4f, 4f, 4f, 3.6f)
                        .texOffs(46, 0).addBox(-0.8f, -0.4f, -5.6f, 1.6f, 1.4f, 2.4f)
                        .texOffs(46, 5).addBox(-0.3f, -3.4f, -1.4f, 0.6f, 1.6f, 2.8f),
                PartPose.offset(0f, 15.5f, -4.2f));

        // The left wing's box runs from x -9 to 0 off a pivot at x -2, and the right wing mirrors
        // it toward +x. Each tip pivots at 8.8 along its 9-wide wing, overlapping it by 0.2, and
        // inherits the wing's rotation.
        PartDefinition wingLeft = root.addOrReplaceChild("wing_left", CubeListBuilder.create()
                        .texOffs(0, 15).addBox(-9f, 0f, -2.5f, 9f, 0.8f, 6f),
                PartPose.offsetAndRotation(-2f, 15.5f, -1f, 0f, 0f, 0.0698f));
        wingLeft.addOrReplaceChild("wing_left_tip", CubeListBuilder.create()
                        .texOffs(31, 15).addBox(-6.5f, 0f, -2.0f, 6.5f, 0.7f, 4.5f),
                PartPose.offsetAndRotation(-8.8f, 0f, 0f, 0f, -0.2443f, 0.0698f));

        PartDefinition wingRight = root.addOrReplaceChild("wing_right", CubeListBuilder.create()
                        .texOffs(0, 15).addBox(0f, 0f, -2.5f, 9f, 0.8f, 6f),
                PartPose.offsetAndRotation(2f, 15.5f, -1f, 0f, 0f, -0.0698f));
        wingRight.addOrReplaceChild("wing_right_tip", CubeListBuilder.create()
                        .texOffs(31, 15).addBox(0f, 0f, -2.0f, 6.5f, 0.7f, 4.5f),
                PartPose.offsetAndRotation(8.8f, 0f, 0f, 0f, 0.2443f, -0.0698f));

        // The tail is a child of body, so it follows the body's pitch. Its pivot at z 4 sits
        // inside the body box, which ends at z 4.5.
        body.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(0, 22).addBox(-2.2f, -0.4f, 0f, 4.4f, 0.8f, 4.6f),
                PartPose.offsetAndRotation(0f, 0f, 4f, 0.1396f, 0f, 0f));

        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Resets every part to its rest pose so the += offsets below do not accumulate across
        // frames.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float speed = state.walkAnimationSpeed;

        // Head and wings are not children of body, so body's 0.6 share of the pitch does not move
        // them; the head takes its own 0.4 share of pitch and 0.7 share of yaw. A 30 degree pitch
        // tilts the body about 0.31 rad and the head about 0.21 rad.
        body.xRot += state.xRot * DEG * 0.6f;
        head.xRot += state.xRot * DEG * 0.4f;
        head.yRot += state.yRot * DEG * 0.7f;

        // Wing flap, stronger with speed. Tips follow slightly out of phase.
        float flap = Mth.sin(t * 0.85f) * (0.45f + speed * 0.2f);
        // Flap amplitude is 0.45 rad at speed 0 and 0.65 rad at speed 1, with a period of 2π/0.85,
        // about 7.4 ticks. Opposite signs mirror the wings, because each wing's box extends to its
        // own side.
        wingLeft.zRot += flap;
        wingRight.zRot -= flap;
        // Tip angles add to their wing's angle, so a tip can bend up to 0.3 rad beyond its wing.
        wingLeftTip.zRot += Mth.sin(t * 0.85f + 0.6f) * 0.3f;
        wingRightTip.zRot -= Mth.sin(t * 0.85f + 0.6f) * 0.3f;

        // Tail pitches ±0.08 rad on a slower cycle of about 31 ticks (2π/0.2).
        tail.xRot += Mth.sin(t * 0.2f) * 0.08f;
    }
}
