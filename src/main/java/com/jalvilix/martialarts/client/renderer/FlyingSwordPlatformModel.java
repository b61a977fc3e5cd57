/*
 * Defines a sword mesh that FlyingSwordLayer bakes and draws beneath a player. A single sword part
 * holds the blade, point sections, ridge, guard, grip and pommel, and carries the tassel as its
 * child. setupAnim only restores the baked pose, so any motion comes from the PoseStack transforms
 * the layer applies before rendering.
 */
package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The flying sword platform: a broad blade tapering to a pointed nose, with a centre ridge,
 * cross-guard, grip, pommel and a hanging tassel.
 */
public class FlyingSwordPlatformModel extends EntityModel<LivingEntityRenderState> {
    /**
     * Layer key FlyingSwordLayer passes to bakeLayer; createBodyLayer's definition must be
     * registered under it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "flying_sword_platform"), "main");
    private static final float DEG = Mth.DEG_TO_RAD;

    private final ModelPart sword;
    private final ModelPart tassel;

    /**
     * Needs the tree built by createBodyLayer, since the tassel is looked up under sword, not
     * under root.
     */
    public FlyingSwordPlatformModel(ModelPart root) {
        super(root);
        this.sword = root.getChild("sword");
        this.tassel = sword.getChild("tassel");
    }

    /**
     * The sword lies along z with its point toward -z. The main blade spans z -12 to 8, three
     * narrower boxes (widths 4.2, 2.8, 1.4) step forward to z -22.6 to form the point, and guard,
     * grip and pommel follow from z 7.6 to 18.6.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // All boxes sample their texture at half scale.
        PartDefinition sword = root.addOrReplaceChild("sword", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.8F, 0F, -12F, 5.6F, 1.4F, 20F, CubeDeformation.NONE, 0.5F, 0.5F)
                        .texOffs(0, 22).addBox(-2.1F, 0F, -16.5F, 4.2F, 1.4F, 5F, CubeDeformation.NONE, 0.5F, 0.5F)
                        .texOffs(20, 22).addBox(-1.4F, 0F, -20F, 2.8F, 1.4F, 4F, CubeDeformation.NONE, 0.5F, 0.5F)
                        .texOffs(35, 22).addBox(-0.7F, 0F, -22.6F, 1.4F, 1.4F, 3F, CubeDeformation.NONE, 0.5F, 0.5F)
                        .texOffs(0, 29).addBox(-0.7F, -0.7F, -10F, 1.4F, 0.8F, 16F, CubeDeformation.NONE, 0.5F, 0.5F)
                        .texOffs(36, 29).addBox(-4.6F, -0.9F, 7.6F, 9.2F, 2.6F, 2.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                        .texOffs(0, 47).addBox(-1.1F, -0.4F, 10.2F, 2.2F, 1.8F, 6F, CubeDeformation.NONE, 0.5F, 0.5F)
                        .texOffs(18, 47).addBox(-1.6F, -0.7F, 16.2F, 3.2F, 2.2F, 2.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offset(0F, 0F, 0F));

        // The tassel pivots at z 18.4, inside the pommel box spanning z 16.2 to 18.6. It is tilted
        // 0.6109 rad (about 35 degrees) about x so it drops away from the pommel end.
        sword.addOrReplaceChild("tassel", CubeListBuilder.create()
                        .texOffs(31, 47).addBox(-0.5F, -0.5F, 0F, 1F, 1F, 3.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                        .texOffs(41, 47).addBox(-0.85F, -0.7F, 3.3F, 1.7F, 1.4F, 2.6F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0F, 0.4F, 18.4F, 0.6109F, 0F, 0F));

        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Only resets the rest pose; the hover and sway are applied by FlyingSwordLayer to the
        // PoseStack, not to these parts.
        super.setupAnim(state);
    }
}
