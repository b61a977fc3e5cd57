/*
 * Builds and animates a legless flying serpent model for a technique effect. createBodyLayer nests
 * a shoulder segment that carries the head and four shrinking body segments ending in a fluke, and
 * the constructor fetches the parts by the same names. setupAnim reads only ageInTicks from the
 * render state. It adds a yaw-and-pitch wave along the chain, plus a hover bob, head sway and
 * whisker swing, to the default pose.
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
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The Azure Dragon projection: a lean, legless serpent with head, antlers, whiskers
 * and a short tapering body that sways as it flies.
 */
public final class AzureDragonProjectionModel extends EntityModel<TechniqueEffectRenderState> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "azure_dragon_projection"), "main");

    private final ModelPart body0, head, antlerLeft, antlerRight, whiskerLeft, whiskerRight,
            body1, body2, body3, body4, tailFluke;

    /**
     * The getChild paths follow the nesting in createBodyLayer, so a part that is renamed or moved
     * must change in both places.
     */
    public AzureDragonProjectionModel(ModelPart r) {
        super(r);
        this.body0 = r.getChild("body0");
        this.head = body0.getChild("head");
        this.antlerLeft = head.getChild("antler_left");
        this.antlerRight = head.getChild("antler_right");
        this.whiskerLeft = head.getChild("whisker_left");
        this.whiskerRight = head.getChild("whisker_right");
        this.body1 = body0.getChild("body1");
        this.body2 = body1.getChild("body2");
        this.body3 = body2.getChild("body3");
        this.body4 = body3.getChild("body4");
        this.tailFluke = body4.getChild("tail_fluke");
    }

    /**
     * Each segment is shorter and 0.6 units narrower than the last (6, 5.4, 4.8, 4.2, 3.6). Each
     * child's z offset is one unit less than its parent's box length, so neighbouring boxes
     * overlap by one unit and the bending chain stays closed. The texture sheet is 128 by 64.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // body0 = the shoulder segment; the head and the tapering body hang off it.
        PartDefinition body0 = root.addOrReplaceChild("body0", CubeListBuilder.create()
                        .texOffs(14, 16).addBox(-3.0F, -3.0F, 0.0F, 6.0F, 6.0F, 9.0F)      // shoulders
                        .texOffs(74, 32).addBox(-0.4F, -5.5F, 2.0F, 0.8F, 2.5F, 5.0F),      // spine fin
                PartPose.offset(0.0F, 0.0F, -18.0F));

        // The head boxes extend toward negative z, the front, from a pivot 1 unit inside body0, so
        // the head's yaw sway turns it about the neck.
        PartDefinition head = body0.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.5F, -3.5F, -7.0F, 7.0F, 6.5F, 7.0F)       // skull
                        .texOffs(30, 0).addBox(-2.0F, -1.5F, -12.5F, 4.0F, 2.5F, 6.0F)      // muzzle
                        .texOffs(52, 0).addBox(-2.0F, 1.0F, -11.5F, 4.0F, 1.5F, 5.0F)       // lower jaw
                        .texOffs(72, 0).addBox(-0.4F, -6.5F, -6.0F, 0.8F, 3.5F, 6.0F)       // crest
                        .texOffs(88, 0).addBox(-4.0F, -4.5F, -0.5F, 8.0F, 8.5F, 1.6F),      // frill
                PartPose.offset(0.0F, 0.0F, 1.0F));
        head.addOrReplaceChild("antler_left", CubeListBuilder.create()
                        .texOffs(110, 0).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                        .texOffs(116, 0).addBox(-0.5F, -4.0F, -3.0F, 1.0F, 1.0F, 3.0F),
                PartPose.offsetAndRotation(2.2F, -3.2F, -4.0F, -0.4189F, 0.3142F, 0.0F));
        // This mirrors antler_left by negating the x offset and the yaw. The whiskers below are
        // mirrored the same way, with the right box shifted to x -1..0 and its roll negated.
        head.addOrReplaceChild("antler_right", CubeListBuilder.create()
                        .texOffs(110, 0).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                        .texOffs(116, 0).addBox(-0.5F, -4.0F, -3.0F, 1.0F, 1.0F, 3.0F),
                PartPose.offsetAndRotation(-2.2F, -3.2F, -4.0F, -0.4189F, -0.3142F, 0.0F));
        head.addOrReplaceChild("whisker_left", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(0.0F, -0.5F, 0.0F, 1.0F, 1.0F, 5.0F),
                PartPose.offsetAndRotation(2.0F, 0.4F, -11.0F, 0.0F, 0.5585F, 0.1396F));
        head.addOrReplaceChild("whisker_right", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-1.0F, -0.5F, 0.0F, 1.0F, 1.0F, 5.0F),
                PartPose.offsetAndRotation(-2.0F, 0.4F, -11.0F, 0.0F, -0.5585F, -0.1396F));

        // A short, tapered serpent tail: each segment narrower and shorter than the
        // last, ending in a fluke.
        PartDefinition body1 = body0.addOrReplaceChild("body1", CubeListBuilder.create()
                .texOffs(46, 16).addBox(-2.7F, -2.7F, 0.0F, 5.4F, 5.4F, 8.5F)
                .texOffs(74, 32).addBox(-0.4F, -5.0F, 2.0F, 0.8F, 2.5F, 5.0F),
                PartPose.offset(0.0F, 0.0F, 8.0F));
        PartDefinition body2 = body1.addOrReplaceChild("body2", CubeListBuilder.create()
                .texOffs(78, 16).addBox(-2.4F, -2.4F, 0.0F, 4.8F, 4.8F, 8.0F)
                .texOffs(74, 32).addBox(-0.4F, -4.6F, 2.0F, 0.8F, 2.5F, 5.0F),
                PartPose.offset(0.0F, 0.0F, 7.5F));
        PartDefinition body3 = body2.addOrReplaceChild("body3", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-2.1F, -2.1F, 0.0F, 4.2F, 4.2F, 7.5F)
                .texOffs(74, 32).addBox(-0.4F, -4.2F, 1.5F, 0.8F, 2.5F, 5.0F),
                PartPose.offset(0.0F, 0.0F, 7.0F));
        PartDefinition body4 = body3.addOrReplaceChild("body4", CubeListBuilder.create()
                .texOffs(28, 32).addBox(-1.8F, -1.8F, 0.0F, 3.6F, 3.6F, 7.0F),
                PartPose.offset(0.0F, 0.0F, 6.5F));
        // The fluke box starts at z -0.5 from an offset of 6.5, so it overlaps body4's 7-unit box
        // by one unit, like the other joints.
        body4.addOrReplaceChild("tail_fluke", CubeListBuilder.create()
                        .texOffs(52, 32).addBox(-0.4F, -3.5F, -0.5F, 0.8F, 7.0F, 4.0F)      // vertical fluke
                        .texOffs(64, 32).addBox(-0.4F, -2.2F, 3.0F, 0.8F, 4.5F, 3.0F),       // rear fluke
                PartPose.offset(0.0F, 0.0F, 6.5F));

        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(TechniqueEffectRenderState state) {
        // The += and -= terms below assume this call has restored the default pose first.
        super.setupAnim(state);
        float t = state.ageInTicks;

        // A travelling yaw and pitch wave runs down the body.
        ModelPart[] chain = {body1, body2, body3, body4, tailFluke};
        // The yaw phase steps 0.7 rad per link and the pitch phase 0.55, so the two waves drift
        // apart along the body. With five nested links the fluke's yaw is the sum of five terms of
        // up to 0.11 rad each, so it never exceeds 0.55 rad.
        for (int i = 0; i < chain.length; i++) {
            chain[i].yRot += Mth.cos(t * 0.16F - i * 0.7F) * 0.11F;
            chain[i].xRot += Mth.cos(t * 0.13F - i * 0.55F) * 0.07F;
        }
        // Hover bob, head sway and whisker swing.
        body0.y += Mth.sin(t * 0.11F) * 0.6F;
        // body0 is the root of the tree, so the ±0.6-unit bob moves the whole serpent. The head
        // and whiskers run at their own frequencies, and the whiskers take opposite signs so they
        // open and close together.
        head.yRot += Mth.sin(t * 0.09F) * 0.06F;
        whiskerLeft.yRot += Mth.sin(t * 0.12F) * 0.08F;
        whiskerRight.yRot -= Mth.sin(t * 0.12F) * 0.08F;
    }
}
