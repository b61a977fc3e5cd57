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
 * Programmatic Chagoi koi model.
 *
 * <p>Parts hang off the body: dorsal fin, barbels, pectoral and pelvic fins,
 * and a rear body that carries the tail root with the caudal fin and its
 * upper and lower lobes.
 */
public class ChagoiKoiModel extends EntityModel<LivingEntityRenderState> {

    /** Baked layer location the renderer must register. */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "koi_chagoi"), "main");

    private static final float DEG = (float) (Math.PI / 180.0);

    @SuppressWarnings("unused")
    private final ModelPart body, dorsalFin, barbelLeft, barbelRight;
    @SuppressWarnings("unused")
    private final ModelPart finLeft, finRight, pelvicLeft, pelvicRight;
    @SuppressWarnings("unused")
    private final ModelPart rearBody, tailRoot, tailFin, tailLobeUp, tailLobeDown;

    /**
     * Each child name must match a name added in createBodyLayer, and the tail parts are looked up
     * through rear_body and tail_root, so moving a part to another parent in the mesh needs the
     * same change here. A missing name fails when the model is built.
     */
    public ChagoiKoiModel(ModelPart root) {
        super(root);
        body         = root.getChild("body");
        dorsalFin    = body.getChild("dorsal_fin");
        barbelLeft   = body.getChild("barbel_left");
        barbelRight  = body.getChild("barbel_right");
        finLeft      = body.getChild("fin_left");
        finRight     = body.getChild("fin_right");
        pelvicLeft   = body.getChild("pelvic_left");
        pelvicRight  = body.getChild("pelvic_right");
        rearBody     = body.getChild("rear_body");
        tailRoot     = rearBody.getChild("tail_root");
        tailFin      = tailRoot.getChild("tail_fin");
        tailLobeUp   = tailRoot.getChild("tail_lobe_up");
        tailLobeDown = tailRoot.getChild("tail_lobe_down");
    }

    /** Bakes the koi mesh on a 64x64 texture. */
    public static LayerDefinition createBodyLayer() {
        // All texOffs below must fit the 64x64 sheet passed to LayerDefinition.create at the end.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // ── body ──
        PartDefinition body = root.addOrReplaceChild("body",
            CubeListBuilder.create()
                // main trunk — 5.8 wide × 7.5 tall × 10.5 long
                .texOffs(0, 0)
                    .addBox(-2.9f, -3.75f, -5.0f, 5.8f, 7.5f, 10.5f)
                // front section ahead of the trunk
                .texOffs(34, 0)
                    .addBox(-2.3f, -2.7f, -8.7f, 4.6f, 5.4f, 4.2f)
                // side plates — 0.6 wide, one on each flank
                .texOffs(0, 40).addBox(-3.2f, -2.5f, -4.4f, 0.6f, 5.4f, 3.2f)
                .texOffs(0, 40).addBox(2.6f,  -2.5f, -4.4f, 0.6f, 5.4f, 3.2f),
            PartPose.offset(0.0f, 13.0f, -2.0f));

        // Dorsal fin — upright plate with a lower trailing section.
        body.addOrReplaceChild("dorsal_fin",
            CubeListBuilder.create()
                .texOffs(0, 30)
                    .addBox(-0.5f,  -2.8f, 0.0f, 1.0f, 2.8f, 4.4f)
                .texOffs(12, 30)
                    .addBox(-0.4f,  -1.6f, 4.0f, 0.8f, 1.8f, 2.8f),
            PartPose.offsetAndRotation(0.0f, -3.5f, -1.2f,  -0.1745f, 0.0f, 0.0f));

        // Barbels — single-segment feelers at the front flaring 0.7 rad
        // outward. x-mirrored pair.
        body.addOrReplaceChild("barbel_left",
            CubeListBuilder.create()
                .texOffs(48, 10).addBox(0.0f, -0.55f, 0.0f, 1.1f, 1.1f, 3.2f),
            PartPose.offsetAndRotation(2.1f, 0.6f, -8.6f,  0.2443f, 0.7f, 0.0f));
        // Mirror of barbel_left: the box runs from -1.1 to 0 on x instead of 0 to 1.1, and the yaw
        // is negated, so both barbels flare outward.
        body.addOrReplaceChild("barbel_right",
            CubeListBuilder.create()
                .texOffs(48, 10).addBox(-1.1f, -0.55f, 0.0f, 1.1f, 1.1f, 3.2f),
            PartPose.offsetAndRotation(-2.1f, 0.6f, -8.6f,  0.2443f, -0.7f, 0.0f));

        // Pectoral fins — wide paddles angled slightly back and out.
        body.addOrReplaceChild("fin_left",
            CubeListBuilder.create()
                .texOffs(22, 30).addBox(0.0f, -0.25f, -1.1f, 2.6f, 0.5f, 2.2f)   // wing
                .texOffs(22, 34).addBox(0.7f, -0.2f, 0.5f, 2.2f, 0.4f, 2.8f),    // trailing fold
            PartPose.offsetAndRotation(3.0f, 1.4f, -3.6f,  0.0f, -0.5236f, 0.3491f));
        // Mirror of fin_left: box x ranges are negated, and yaw and roll change sign. Keep the two
        // fins in step when editing either one.
        body.addOrReplaceChild("fin_right",
            CubeListBuilder.create()
                .texOffs(22, 30).addBox(-2.6f, -0.25f, -1.1f, 2.6f, 0.5f, 2.2f)
                .texOffs(22, 34).addBox(-2.9f, -0.2f, 0.5f, 2.2f, 0.4f, 2.8f),
            PartPose.offsetAndRotation(-3.0f, 1.4f, -3.6f,  0.0f, 0.5236f, -0.3491f));

        // Pelvic fins — small fins angled back and down.
        body.addOrReplaceChild("pelvic_left",
            CubeListBuilder.create()
                .texOffs(36, 30).addBox(0.0f, -0.2f, -0.7f, 1.8f, 0.4f, 2.0f),
            PartPose.offsetAndRotation(2.1f, 3.5f, 1.5f,  0.0f, -0.384f, 0.6283f));
        // Mirror of pelvic_left, with the same negated x range and flipped yaw and roll.
        body.addOrReplaceChild("pelvic_right",
            CubeListBuilder.create()
                .texOffs(36, 30).addBox(-1.8f, -0.2f, -0.7f, 1.8f, 0.4f, 2.0f),
            PartPose.offsetAndRotation(-2.1f, 3.5f, 1.5f,  0.0f, 0.384f, -0.6283f));

        // ── rear body ── narrower section behind the trunk.
        PartDefinition rearBody = body.addOrReplaceChild("rear_body",
            CubeListBuilder.create()
                .texOffs(0, 18)
                    .addBox(-2.3f, -2.9f, -0.8f, 4.6f, 5.8f, 4.8f)    // abdomen
                .texOffs(36, 34)
                    .addBox(-0.25f, 2.4f, 0.4f, 0.5f, 2.0f, 2.5f),   // anal fin
            PartPose.offset(0.0f, 0.2f, 4.6f));

        // ── tail root ──
        PartDefinition tailRoot = rearBody.addOrReplaceChild("tail_root",
            CubeListBuilder.create()
                .texOffs(20, 18)
                    .addBox(-1.4f, -2.0f, -0.4f, 2.8f, 4.0f, 3.6f),   // peduncle
            PartPose.offset(0.0f, 0.1f, 3.6f));

        // ── caudal (tail) fin ── central plate
        tailRoot.addOrReplaceChild("tail_fin",
            CubeListBuilder.create()
                .texOffs(34, 18).addBox(-0.5f, -2.3f,  0.0f, 1.0f, 4.6f, 4.0f),
            PartPose.offset(0.0f, 0.0f, 2.9f));

        // Upper caudal lobe — splayed upward.
        tailRoot.addOrReplaceChild("tail_lobe_up",
            CubeListBuilder.create()
                .texOffs(45, 18).addBox(-0.4f, -1.8f, 0.0f, 0.8f, 2.0f, 5.0f),
            PartPose.offsetAndRotation(0.0f, -1.2f, 2.7f,   0.4887f, 0.0f, 0.0f));
        // Lower caudal lobe — splayed downward.
        tailRoot.addOrReplaceChild("tail_lobe_down",
            CubeListBuilder.create()
                .texOffs(45, 18).addBox(-0.4f, -0.2f, 0.0f, 0.8f, 2.0f, 5.0f),
            PartPose.offsetAndRotation(0.0f,  1.2f, 2.7f,  -0.4887f, 0.0f, 0.0f));

        // Must match the texture file size, or every texOffs is scaled wrongly.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // The super call resets every part to its baked pose, so the += below add to the baked
        // angles each frame instead of piling up across frames.
        super.setupAnim(state);
        // Y-axis tail sweep + body undulation, with fin flutter and a small
        // barbel twitch.
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // The walk position moves the phase while swimming, and the age term keeps the tail going
        // when still. At rest one cycle takes 2π/0.15 ≈ 42 ticks.
        float swim = pos * 0.9f + t * 0.15f;
        // Tail fin strong sweep
        tailRoot.yRot += Mth.cos(swim - 0.35f) * (0.20f + 0.30f * speed);
        // tailFin is a child of tailRoot, so this adds to the root's sweep. Its 0.7 rad phase lag,
        // against the root's 0.35, makes the fin trail the root.
        tailFin.yRot  += Mth.cos(swim - 0.7f) * (0.25f + 0.35f * speed);
        // Body S-undulation
        body.yRot     += Mth.cos(swim) * 0.05f;
        body.zRot     += Mth.sin(t * 0.05f) * 0.03f;
        // Slow vertical bob of ±0.6 units, with a period of about 78 ticks.
        body.y        += Mth.sin(t * 0.08f) * 0.6f;
        // Rear body follows
        rearBody.yRot += Mth.cos(swim) * (0.15f + 0.25f * speed);
        // Pectoral fins flutter
        finLeft.zRot  += Mth.sin(t * 0.12f) * 0.12f;
        // The sign is flipped against the left fin because the pair is mirrored, so both fins flap
        // symmetrically about the midline.
        finRight.zRot -= Mth.sin(t * 0.12f) * 0.12f;
        finLeft.yRot  += Mth.sin(t * 0.10f + 0.5f) * 0.08f;
        finRight.yRot -= Mth.sin(t * 0.10f + 0.5f) * 0.08f;
        // Pelvic fins subtle sway
        pelvicLeft.zRot  += Mth.sin(t * 0.11f + 1.0f) * 0.10f;
        pelvicRight.zRot -= Mth.sin(t * 0.11f + 1.0f) * 0.10f;
        // Dorsal fin subtle wave
        dorsalFin.xRot += Mth.sin(t * 0.07f) * 0.05f;
        // Tail lobes spread
        tailLobeUp.xRot   += Mth.sin(swim + 1.1f) * 0.09f;
        // Opposite signs open and close the two lobes together.
        tailLobeDown.xRot -= Mth.sin(swim + 1.1f) * 0.09f;
        // Barbels gentle twitch
        barbelLeft.yRot  += Mth.sin(t * 0.09f) * 0.08f;
        barbelRight.yRot -= Mth.sin(t * 0.09f) * 0.08f;
    }
}
