/*
 * Defines the geometry and procedural animation of the quadruped mist ram model. createBodyLayer
 * builds a 64x64-textured mesh whose part names must match the getChild lookups in the
 * constructor. The horns and ears are children of the head, so they inherit its rotation.
 * setupAnim adds head look, a slow nod, a diagonal-pair leg gait, a tail wag and an ear twitch on
 * top of the pose restored by super.setupAnim, so the fixed angles baked into the layer are kept.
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

public class MistRamModel extends EntityModel<LivingEntityRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "mist_ram"), "main");
    /**
     * Degrees-to-radians factor (π/180), used to convert the render state's head angles, which are
     * given in degrees.
     */
    private static final float DEG = 0.017453292F;

    /**
     * Horn and ear parts come from the head's children, not from root; renaming one in
     * createBodyLayer breaks the constructor lookup.
     */
    private final ModelPart body, head, hornLeft, hornRight, earLeft, earRight,
            rightFrontLeg, leftFrontLeg, rightHindLeg, leftHindLeg, tail;

    public MistRamModel(ModelPart root) {
        super(root);
        body = root.getChild("body");
        head = root.getChild("head");
        hornLeft = head.getChild("horn_left");
        hornRight = head.getChild("horn_right");
        earLeft = head.getChild("ear_left");
        earRight = head.getChild("ear_right");
        rightFrontLeg = root.getChild("right_front_leg");
        leftFrontLeg = root.getChild("left_front_leg");
        rightHindLeg = root.getChild("right_hind_leg");
        leftHindLeg = root.getChild("left_hind_leg");
        tail = root.getChild("tail");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body pivot sits at y=15, level with the leg pivots, so the 9-tall legs reach y=24 at
        // ground level.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -4.0F, -7.0F, 8.0F, 8.0F, 13.0F)
                .texOffs(0, 22).addBox(-4.5F, -5.2F, -6.0F, 9.0F, 4.0F, 11.0F)
                .texOffs(40, 22).addBox(-4.2F, -1.5F, 4.2F, 8.4F, 4.0F, 3.0F),
                PartPose.offset(0, 15, 1));

        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 41).addBox(-3.0F, -3.5F, -5.5F, 6.0F, 6.0F, 6.0F)
                .texOffs(25, 41).addBox(-1.5F, -1.0F, -8.0F, 3.0F, 3.0F, 3.0F)
                .texOffs(38, 41).addBox(-3.4F, -4.6F, -4.8F, 6.8F, 1.8F, 5.4F),
                PartPose.offset(0, 12, -7));

        // The horns mirror each other in x and z rotation and share the same downward-hooking
        // second box; angles are in radians (0.2618 ≈ 15°).
        head.addOrReplaceChild("horn_left", CubeListBuilder.create()
                .texOffs(25, 48).addBox(-0.75F, -0.75F, 0.0F, 1.5F, 1.5F, 3.2F)
                .texOffs(25, 54).addBox(-0.75F, 0.4F, 2.2F, 1.5F, 2.6F, 1.5F),
                PartPose.offsetAndRotation(-3.0F, -2.2F, -3.0F, 0.2618F, 0, -0.2443F));
        head.addOrReplaceChild("horn_right", CubeListBuilder.create()
                .texOffs(0, 54).addBox(-0.75F, -0.75F, 0.0F, 1.5F, 1.5F, 3.2F)
                .texOffs(11, 54).addBox(-0.75F, 0.4F, 2.2F, 1.5F, 2.6F, 1.5F),
                PartPose.offsetAndRotation(3.0F, -2.2F, -3.0F, 0.2618F, 0, 0.2443F));

        // The ears splay outward by ±0.6981 rad (≈40°), and setupAnim adds a small opposite-signed
        // twitch to each.
        head.addOrReplaceChild("ear_left", CubeListBuilder.create()
                .texOffs(45, 50).addBox(-2.0F, -0.5F, -0.5F, 2.0F, 1.0F, 1.6F),
                PartPose.offsetAndRotation(-3.1F, -2.8F, -1.5F, 0, 0, -0.6981F));
        head.addOrReplaceChild("ear_right", CubeListBuilder.create()
                .texOffs(45, 54).addBox(0.0F, -0.5F, -0.5F, 2.0F, 1.0F, 1.6F),
                PartPose.offsetAndRotation(3.1F, -2.8F, -1.5F, 0, 0, 0.6981F));

        root.addOrReplaceChild("right_front_leg", CubeListBuilder.create()
                .texOffs(52, 0).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F),
                PartPose.offset(-2.4F, 15, -4.5F));
        root.addOrReplaceChild("left_front_leg", CubeListBuilder.create()
                .texOffs(52, 0).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F),
                PartPose.offset(2.4F, 15, -4.5F));
        root.addOrReplaceChild("right_hind_leg", CubeListBuilder.create()
                .texOffs(52, 12).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F),
                PartPose.offset(-2.4F, 15, 4.5F));
        root.addOrReplaceChild("left_hind_leg", CubeListBuilder.create()
                .texOffs(52, 12).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F),
                PartPose.offset(2.4F, 15, 4.5F));

        // The tail keeps a fixed −0.5236 rad (≈30°) x tilt; setupAnim only changes its yRot.
        root.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(0, 59).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 3.0F),
                PartPose.offsetAndRotation(0, 13.5F, 6.5F, -0.5236F, 0, 0));

        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        float age = state.ageInTicks;
        float walk = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        float headNod = Mth.sin(age * 0.045F) * 0.06F;
        // The head follows only 60% of the look angle, so a 30° look gives 30·DEG·0.6 ≈ 0.314 rad.
        // The nod adds up to ±0.06 rad over roughly 140 ticks (2π/0.045).
        head.xRot += state.xRot * DEG * 0.6F + headNod;
        head.yRot += state.yRot * DEG * 0.6F;

        float swing = Mth.cos(walk * 0.6662F) * 1.2F * speed;
        // Adding π gives swingAlt = −swing, so the diagonal pairs move in opposition. At speed 1
        // each leg swings up to ±1.2 rad, and at speed 0 the legs stay still.
        float swingAlt = Mth.cos(walk * 0.6662F + (float) Math.PI) * 1.2F * speed;
        rightFrontLeg.xRot += swing;
        leftHindLeg.xRot += swing;
        leftFrontLeg.xRot += swingAlt;
        rightHindLeg.xRot += swingAlt;

        // The wag amplitude grows from 0.15 rad when idle to 0.55 rad at walk speed 1.
        tail.yRot += Mth.cos(age * 0.24F) * (0.15F + speed * 0.4F);
        earLeft.zRot += Mth.sin(age * 0.09F) * 0.07F;
        // The opposite sign mirrors the left ear, so both ears tilt outward or inward together.
        earRight.zRot -= Mth.sin(age * 0.09F) * 0.07F;
    }
}
