/*
 * Builds and animates a moth-shaped entity model. createBodyLayer defines a body root carrying the
 * abdomen, a head with two antennae, and front and rear wing pairs on a 64×64 texture, and the
 * constructor looks those parts up by the same child names, so the names in both places must
 * match. setupAnim adds time-based sine offsets for wing flaps, body bob, abdomen sway and antenna
 * twitch, and turns the head by half of state.yRot. Every change is added with +=, so it relies on
 * super.setupAnim restoring the baked pose each frame, or the offsets would pile up.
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

public class ThunderMothModel extends EntityModel<LivingEntityRenderState> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "thunder_moth"), "main");

    /**
     * Multiplier that converts degrees to radians.
     */
    private static final float DEG = Mth.DEG_TO_RAD;

    private final ModelPart body;
    private final ModelPart abdomen;
    private final ModelPart head;
    private final ModelPart antennaLeft;
    private final ModelPart antennaRight;
    private final ModelPart wingLeft;
    private final ModelPart wingRight;
    private final ModelPart wingLeftRear;
    private final ModelPart wingRightRear;

    public ThunderMothModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.abdomen = body.getChild("abdomen");
        this.head = body.getChild("head");
        this.antennaLeft = head.getChild("antenna_left");
        this.antennaRight = head.getChild("antenna_right");
        this.wingLeft = body.getChild("wing_left");
        this.wingRight = body.getChild("wing_right");
        this.wingLeftRear = body.getChild("wing_left_rear");
        this.wingRightRear = body.getChild("wing_right_rear");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Every other part hangs off the body, so moving the body in setupAnim carries the whole
        // moth with it.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(0, 11).addBox(-2.25F, -2.25F, -3.0F, 4.5F, 4.5F, 4.5F)
                        .texOffs(19, 11).addBox(-2.5F, -2.6F, -2.8F, 5.0F, 1.6F, 3.0F)
                        .texOffs(25, 34).addBox(-1.9F, 1.9F, -2.4F, 1.0F, 1.4F, 1.0F)
                        .texOffs(25, 34).addBox(0.9F, 1.9F, -2.4F, 1.0F, 1.4F, 1.0F),
                PartPose.offset(0.0F, 17.0F, 0.0F));

        // Tilted 0.2094 rad (about 12°) about x, starting 1 unit behind the body centre.
        body.addOrReplaceChild("abdomen",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.75F, -1.75F, 0.0F, 3.5F, 3.5F, 6.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 1.0F, 0.2094F, 0.0F, 0.0F));

        PartDefinition head = body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(21, 0).addBox(-1.5F, -1.4F, -2.2F, 3.0F, 2.8F, 2.4F),
                PartPose.offset(0.0F, -0.6F, -2.9F));

        // The two antennae mirror each other: each is tipped -0.6109 rad (about 35°) about x and
        // splayed ±0.3491 rad (about 20°) about z.
        head.addOrReplaceChild("antenna_left",
                CubeListBuilder.create()
                        .texOffs(33, 0).addBox(-1.6F, -2.8F, -0.25F, 1.8F, 3.0F, 0.5F),
                PartPose.offsetAndRotation(-0.8F, -1.3F, -1.6F, -0.6109F, 0.0F, -0.3491F));

        head.addOrReplaceChild("antenna_right",
                CubeListBuilder.create()
                        .texOffs(39, 0).addBox(-0.2F, -2.8F, -0.25F, 1.8F, 3.0F, 0.5F),
                PartPose.offsetAndRotation(0.8F, -1.3F, -1.6F, -0.6109F, 0.0F, 0.3491F));

        // Each wing box extends outward from its hinge on its own side, and the front pair is
        // angled ±0.2094 rad (about 12°) in yaw.
        body.addOrReplaceChild("wing_left",
                CubeListBuilder.create()
                        .texOffs(0, 25).addBox(-10.0F, 0.0F, -3.0F, 10.0F, 0.7F, 7.0F),
                PartPose.offsetAndRotation(-1.8F, -1.5F, -1.8F, 0.0F, 0.2094F, 0.0F));

        body.addOrReplaceChild("wing_right",
                CubeListBuilder.create()
                        .texOffs(0, 25).addBox(0.0F, 0.0F, -3.0F, 10.0F, 0.7F, 7.0F),
                PartPose.offsetAndRotation(1.8F, -1.5F, -1.8F, 0.0F, -0.2094F, 0.0F));

        // The rear pair is smaller and angled ±0.3142 rad (about 18°) in yaw.
        body.addOrReplaceChild("wing_left_rear",
                CubeListBuilder.create()
                        .texOffs(0, 34).addBox(-7.0F, 0.0F, -1.5F, 7.0F, 0.6F, 5.0F),
                PartPose.offsetAndRotation(-1.6F, -1.2F, 0.6F, 0.0F, -0.3142F, 0.0F));

        body.addOrReplaceChild("wing_right_rear",
                CubeListBuilder.create()
                        .texOffs(0, 34).addBox(0.0F, 0.0F, -1.5F, 7.0F, 0.6F, 5.0F),
                PartPose.offsetAndRotation(1.6F, -1.2F, 0.6F, 0.0F, 0.3142F, 0.0F));

        // Texture size 64×64, which every texOffs above must fit within.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        float t = state.ageInTicks;
        // Flap of ±0.5 rad with a period of 2π / 0.75 ≈ 8.4 ticks; the opposite signs on the left
        // and right make the wings beat as mirror images.
        float flap = Mth.sin(t * 0.75F) * 0.5F;
        wingLeft.zRot += flap;
        wingRight.zRot -= flap;

        // The rear wings use the same frequency but lag 0.5 rad in phase and swing only ±0.35 rad.
        wingLeftRear.zRot += Mth.sin(t * 0.75F - 0.5F) * 0.35F;
        wingRightRear.zRot -= Mth.sin(t * 0.75F - 0.5F) * 0.35F;

        // Slow bob of ±0.8 units with a period of about 28.6 ticks (2π / 0.22).
        body.y += Mth.sin(t * 0.22F) * 0.8F;
        abdomen.xRot += Mth.sin(t * 0.18F) * 0.09F;

        antennaLeft.zRot += Mth.sin(t * 0.5F) * 0.06F;
        antennaRight.zRot -= Mth.sin(t * 0.5F) * 0.06F;

        // The head turns by half of state.yRot; a yRot of 40 gives 20°, about 0.349 rad.
        head.yRot += state.yRot * DEG * 0.5F;
    }
}
