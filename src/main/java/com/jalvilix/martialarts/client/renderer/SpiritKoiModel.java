/*
 * Builds a fish on a 64x64 texture and animates it with sine and cosine terms of age and swim
 * distance. The parts form a chain, body to rear_body to tail_root to the tail fin and lobes, with
 * fins and barbels hung directly on body, so rotating a link also turns everything behind it.
 * setupAnim first calls the superclass, then adds a yaw wave along that chain, a small body roll
 * and bob, and idle fin flutters in which each left and right pair move as mirrors.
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

/** Procedural koi: streamlined body, paired finlets, forked tail, animated barbels. */
public class SpiritKoiModel extends EntityModel<LivingEntityRenderState> {
    /**
     * SpiritKoiRenderer bakes this layer for the STANDARD body type.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "spirit_koi"), "main");

    private static final float DEG = 0.01745329252f;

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
     * Each lookup follows the nesting built in createBodyLayer, so renaming or moving a part there
     * requires the matching change here.
     */
    public SpiritKoiModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.dorsalFin = this.body.getChild("dorsal_fin");
        this.barbelLeft = this.body.getChild("barbel_left");
        this.barbelRight = this.body.getChild("barbel_right");
        this.finLeft = this.body.getChild("fin_left");
        this.finRight = this.body.getChild("fin_right");
        this.pelvicLeft = this.body.getChild("pelvic_left");
        this.pelvicRight = this.body.getChild("pelvic_right");
        this.rearBody = this.body.getChild("rear_body");
        this.tailRoot = this.rearBody.getChild("tail_root");
        this.tailFin = this.tailRoot.getChild("tail_fin");
        this.tailLobeUp = this.tailRoot.getChild("tail_lobe_up");
        this.tailLobeDown = this.tailRoot.getChild("tail_lobe_down");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Besides the main trunk, the body carries a narrower head box reaching forward to z -8.5
        // and two thin cheek plates.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.5f, -3.5f, -5.0f, 5.0f, 7.0f, 10.0f)
                .texOffs(30, 0).addBox(-2.0f, -2.5f, -8.5f, 4.0f, 5.0f, 4.0f)
                .texOffs(48, 0).addBox(-2.9f, -2.4f, -4.6f, 0.5f, 5.0f, 3.0f)
                .texOffs(48, 0).addBox(2.4f, -2.4f, -4.6f, 0.5f, 5.0f, 3.0f),
                PartPose.offset(0.0f, 13.0f, -2.0f));

        // Sits on the top of the body and leans back 0.1745 rad, about 10 degrees.
        body.addOrReplaceChild("dorsal_fin", CubeListBuilder.create()
                .texOffs(0, 30).addBox(-0.5f, -3.4f, 0.0f, 1.0f, 3.5f, 4.0f)
                .texOffs(12, 30).addBox(-0.4f, -2.0f, 3.6f, 0.8f, 2.0f, 3.0f),
                PartPose.offsetAndRotation(0.0f, -3.2f, -1.5f, -0.1745f, 0.0f, 0.0f));

        // The barbels start at the mouth front and are yawed 0.7 rad, about 40 degrees, outward;
        // the left box grows toward +x and the right toward -x, so the pair mirror.
        body.addOrReplaceChild("barbel_left", CubeListBuilder.create()
                .texOffs(48, 10).addBox(0.0f, -0.5f, 0.0f, 1.0f, 1.0f, 3.0f),
                PartPose.offsetAndRotation(2.0f, 0.5f, -8.5f, 0.2443f, 0.7f, 0.0f));

        body.addOrReplaceChild("barbel_right", CubeListBuilder.create()
                .texOffs(48, 10).addBox(-1.0f, -0.5f, 0.0f, 1.0f, 1.0f, 3.0f),
                PartPose.offsetAndRotation(-2.0f, 0.5f, -8.5f, 0.2443f, -0.7f, 0.0f));

        // Pectoral fins form a mirrored pair with opposite x, yaw and roll signs; the second box
        // extends each fin backward.
        body.addOrReplaceChild("fin_left", CubeListBuilder.create()
                .texOffs(22, 30).addBox(0.0f, -0.25f, -1.2f, 3.0f, 0.5f, 2.5f)
                .texOffs(22, 34).addBox(0.8f, -0.2f, 0.6f, 2.6f, 0.4f, 3.4f),
                PartPose.offsetAndRotation(2.6f, 1.2f, -3.8f, 0.0f, -0.5585f, 0.384f));

        body.addOrReplaceChild("fin_right", CubeListBuilder.create()
                .texOffs(22, 30).addBox(-3.0f, -0.25f, -1.2f, 3.0f, 0.5f, 2.5f)
                .texOffs(22, 34).addBox(-3.4f, -0.2f, 0.6f, 2.6f, 0.4f, 3.4f),
                PartPose.offsetAndRotation(-2.6f, 1.2f, -3.8f, 0.0f, 0.5585f, -0.384f));

        // Pelvic fins sit lower and farther back, rolled 0.6632 rad, about 38 degrees, outward.
        body.addOrReplaceChild("pelvic_left", CubeListBuilder.create()
                .texOffs(36, 30).addBox(0.0f, -0.2f, -0.8f, 2.0f, 0.4f, 2.4f),
                PartPose.offsetAndRotation(1.8f, 3.2f, 1.5f, 0.0f, -0.4189f, 0.6632f));

        body.addOrReplaceChild("pelvic_right", CubeListBuilder.create()
                .texOffs(36, 30).addBox(-2.0f, -0.2f, -0.8f, 2.0f, 0.4f, 2.4f),
                PartPose.offsetAndRotation(-1.8f, 3.2f, 1.5f, 0.0f, 0.4189f, -0.6632f));

        // Pivots at z 4.2 inside the body, whose box ends at z 5, so the rear box overlaps the
        // trunk and no gap opens when it yaws; the thin second box hangs below as a small fin.
        PartDefinition rear = body.addOrReplaceChild("rear_body", CubeListBuilder.create()
                .texOffs(0, 18).addBox(-2.0f, -2.6f, -0.8f, 4.0f, 5.2f, 4.5f)
                .texOffs(36, 34).addBox(-0.25f, 2.2f, 0.4f, 0.5f, 2.0f, 2.5f),
                PartPose.offset(0.0f, 0.2f, 4.2f));

        PartDefinition tailRoot = rear.addOrReplaceChild("tail_root", CubeListBuilder.create()
                .texOffs(18, 18).addBox(-1.3f, -1.8f, -0.4f, 2.6f, 3.6f, 3.5f),
                PartPose.offset(0.0f, 0.1f, 3.4f));

        tailRoot.addOrReplaceChild("tail_fin", CubeListBuilder.create()
                .texOffs(32, 18).addBox(-0.5f, -2.5f, 0.0f, 1.0f, 5.0f, 4.5f),
                PartPose.offset(0.0f, 0.0f, 2.8f));

        // The upper lobe's box reaches up from the pivot and the lower one down, and their 30
        // degree tilts have opposite signs, so the two lobes fan apart into a fork.
        tailRoot.addOrReplaceChild("tail_lobe_up", CubeListBuilder.create()
                .texOffs(44, 18).addBox(-0.4f, -2.0f, 0.0f, 0.8f, 2.2f, 6.5f),
                PartPose.offsetAndRotation(0.0f, -1.2f, 2.6f, 0.5236f, 0.0f, 0.0f));

        tailRoot.addOrReplaceChild("tail_lobe_down", CubeListBuilder.create()
                .texOffs(44, 18).addBox(-0.4f, -0.2f, 0.0f, 0.8f, 2.2f, 6.5f),
                PartPose.offsetAndRotation(0.0f, 1.2f, 2.6f, -0.5236f, 0.0f, 0.0f));

        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        float t = state.ageInTicks;
        float walk = state.walkAnimationPos;
        float swim = state.walkAnimationSpeed;
        // The phase advances 0.15 per tick and 0.9 per unit of walk distance, so the fish keeps
        // undulating when idle and waves faster while moving; at tick 20 standing still, wave is
        // 3.0.
        float wave = t * 0.15f + walk * 0.9f;
        // Amplitude grows with swim speed: 0.20 rad at rest, 0.50 rad at speed 1.
        this.tailRoot.yRot += Mth.cos(wave - 0.35f) * (0.20f + swim * 0.30f);
        // Phase lags of 0, 0.35 and 0.7 on rear_body, tail_root and tail_fin keep each link
        // slightly behind the last, so the wave travels toward the tail.
        this.tailFin.yRot += Mth.cos(wave - 0.7f) * (0.25f + swim * 0.35f);
        // The trunk gets only a small yaw, while the roll and the 0.6-unit vertical bob run on
        // their own slower idle periods.
        this.body.yRot += Mth.cos(wave) * 0.05f;
        this.body.zRot += Mth.sin(t * 0.05f) * 0.03f;
        this.body.y += Mth.sin(t * 0.08f) * 0.6f;
        // Because rear_body, tail_root and tail_fin are nested, their yaws add up, so the tail tip
        // swings more than any one term.
        this.rearBody.yRot += Mth.cos(wave) * (0.15f + swim * 0.25f);

        // Each fin pair shares one sine with opposite signs, so the two sides open and close
        // together.
        this.finLeft.zRot += Mth.sin(t * 0.12f) * 0.12f;
        this.finRight.zRot -= Mth.sin(t * 0.12f) * 0.12f;
        this.finLeft.yRot += Mth.sin(t * 0.10f + 0.5f) * 0.08f;
        this.finRight.yRot -= Mth.sin(t * 0.10f + 0.5f) * 0.08f;
        this.pelvicLeft.zRot += Mth.sin(t * 0.11f + 1.0f) * 0.10f;
        this.pelvicRight.zRot -= Mth.sin(t * 0.11f + 1.0f) * 0.10f;
        this.dorsalFin.xRot += Mth.sin(t * 0.07f) * 0.05f;
        // Opposite signs on the lobes widen and narrow the fork in step with the body wave.
        this.tailLobeUp.xRot += Mth.sin(wave + 1.1f) * 0.09f;
        this.tailLobeDown.xRot -= Mth.sin(wave + 1.1f) * 0.09f;
        this.barbelLeft.yRot += Mth.sin(t * 0.09f) * 0.08f;
        this.barbelRight.yRot -= Mth.sin(t * 0.09f) * 0.08f;
    }
}
