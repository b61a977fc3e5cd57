/*
 * Builds the part tree for a small winged creature on a 64×32 texture and animates it on each
 * frame. The constructor fetches the same parts by the names that createBodyLayer gives them. Each
 * wing is a child of the body and each tip is a child of its wing, so body motion carries the
 * wings and wing motion carries the tips. setupAnim only adds offsets on top of the rest pose that
 * the layer defines.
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
 * Blood bat: a small body and head with two-jointed wings, each a root panel and a tip panel.
 */
public class BloodBatModel extends EntityModel<LivingEntityRenderState> {

    /**
     * The key under which the mesh from createBodyLayer is looked up. It is static so renderer
     * setup can use it without a model instance.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "blood_bat"), "main");

    /**
     * A degrees-to-radians factor (π/180). It turns the look angles in the render state into the
     * radians that ModelPart rotations take.
     */
    private static final float D = 0.017453292F;

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart wingLeft;
    private final ModelPart wingLeftTip;
    private final ModelPart wingRight;
    private final ModelPart wingRightTip;

    /**
     * Each name must match the one used in createBodyLayer. The tips are fetched through their
     * wings rather than through root, because that is where they are nested.
     */
    public BloodBatModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        this.wingLeft = body.getChild("wing_left");
        this.wingLeftTip = wingLeft.getChild("wing_left_tip");
        this.wingRight = body.getChild("wing_right");
        this.wingRightTip = wingRight.getChild("wing_right_tip");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body pivot sits at y=17.5. Boxes that share texOffs(48, 11) draw the same texture
        // region at mirrored x positions.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.0f, -2.5f, -2.5f, 4.0f, 5.0f, 5.0f)
                .texOffs(48, 11).addBox(-1.4f, 2.1f, 1.6f, 0.9f, 1.3f, 0.9f)
                .texOffs(48, 11).addBox(0.5f, 2.1f, 1.6f, 0.9f, 1.3f, 0.9f)
                .texOffs(0, 17).addBox(-1.5f, 1.2f, 2.3f, 3.0f, 0.5f, 2.6f),
                PartPose.offset(0.0f, 17.5f, 0.0f));

        // The head is a child of root, not of body, so the body roll and bob in setupAnim do not
        // move it.
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(19, 0).addBox(-1.75f, -1.5f, -2.6f, 3.5f, 3.0f, 3.0f)
                .texOffs(33, 0).addBox(-1.5f, -3.1f, -1.4f, 1.2f, 1.8f, 0.6f)
                .texOffs(33, 0).addBox(0.3f, -3.1f, -1.4f, 1.2f, 1.8f, 0.6f)
                .texOffs(38, 0).addBox(-0.6f, -0.7f, -3.0f, 1.2f, 1.2f, 0.5f),
                PartPose.offset(0.0f, 15.8f, -2.2f));

        // Mirrored wings: the boxes and rotations of the right side are the left side's reflected.
        PartDefinition wingLeft = body.addOrReplaceChild("wing_left", CubeListBuilder.create()
                .texOffs(0, 11).addBox(-7.5f, 0.0f, -1.8f, 7.5f, 0.6f, 4.2f),
                PartPose.offsetAndRotation(-1.6f, -1.0f, 0.0f, 0.0f, 0.0f, 0.1396f));
        // The tip pivot at x=-7.3 lies just inside the outer end of the 7.5-wide root panel, so
        // the tip hinges at the wing's edge. Its 0.1047 rad tilt adds to the root's 0.1396 rad.
        wingLeft.addOrReplaceChild("wing_left_tip", CubeListBuilder.create()
                .texOffs(25, 11).addBox(-6.0f, 0.0f, -2.2f, 6.0f, 0.5f, 5.0f),
                PartPose.offsetAndRotation(-7.3f, 0.0f, 0.0f, 0.0f, 0.0f, 0.1047f));

        // The right panels start at x=0 and extend toward +X, the reverse of the left's -7.5
        // start, so both wings grow outward from their pivots.
        PartDefinition wingRight = body.addOrReplaceChild("wing_right", CubeListBuilder.create()
                .texOffs(0, 11).addBox(0.0f, 0.0f, -1.8f, 7.5f, 0.6f, 4.2f),
                PartPose.offsetAndRotation(1.6f, -1.0f, 0.0f, 0.0f, 0.0f, -0.1396f));
        wingRight.addOrReplaceChild("wing_right_tip", CubeListBuilder.create()
                .texOffs(25, 11).addBox(0.0f, 0.0f, -2.2f, 6.0f, 0.5f, 5.0f),
                PartPose.offsetAndRotation(7.3f, 0.0f, 0.0f, 0.0f, 0.0f, -0.1047f));

        // The texture sheet is 64 wide and 32 tall, and every texOffs region above must fit inside
        // it.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // super.setupAnim restores every part to its rest pose first. Without that, the += changes
        // below would pile up from frame to frame.
        super.setupAnim(state);
        float t = state.ageInTicks;

        // The head turns by 60% of the yaw and 40% of the pitch. For example, a 30° yaw gives
        // 30·D·0.6 ≈ 0.314 rad.
        this.head.yRot += state.yRot * D * 0.6f;
        this.head.xRot += state.xRot * D * 0.4f;

        // Wing beat with a slower secondary wobble; the tips lag behind the roots.
        float beat = Mth.sin(t * 1.05f) * 0.65f + Mth.sin(t * 0.37f) * 0.1f;
        // The beat reaches about 0.65 + 0.1 = 0.75 rad when both sines peak together. One side
        // adds it and the other subtracts it, so the mirrored wings flap as a pair.
        this.wingLeft.zRot += beat;
        this.wingRight.zRot -= beat;
        // The tips use the same 1.05 frequency shifted by 0.7 rad, so they trail the roots by
        // 0.7/1.05 ≈ 0.67 ticks.
        this.wingLeftTip.zRot += Mth.sin(t * 1.05f + 0.7f) * 0.4f;
        this.wingRightTip.zRot -= Mth.sin(t * 1.05f + 0.7f) * 0.4f;

        // The roll and the 0.6-unit bob move the wings as well, because the wings are children of
        // body.
        this.body.zRot += Mth.sin(t * 0.53f) * 0.07f;
        this.body.y += Mth.sin(t * 0.31f) * 0.6f;
    }
}
