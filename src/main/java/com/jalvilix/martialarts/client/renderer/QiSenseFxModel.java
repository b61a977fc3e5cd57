/*
 * Defines and animates a 64×32-textured part tree that holds three copies of one sphere-like
 * effect under separate roots, and each frame it shows only the copy named by the render state's
 * variant. createBodyLayer builds the geometry. The constructor finds those parts by name and
 * caches each copy's 24 ring and loop segments in an array, in band order. setupAnim scales that
 * copy's segments about the sphere center by a factor taken from lifeProgress, and turns its
 * streaks, eye ring and iris by ageInTicks. Because setupAnim multiplies and adds onto the current
 * pose, it relies on the superclass call at its start to restore default poses every frame. A
 * variant name that matches none of the three cases leaves every part hidden.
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
 * Qi Sense visual — a spherical "sensing field".
 *
 * Three sibling sub-models share this one layer, selected by the bound effect's
 * variant: {@code qi_sense}, {@code demonic_sense} and {@code gluttony_sense}.
 * Each draws the same equatorial ring and two latitude loops out of thin boxes,
 * plus a four-arm energy-streak veil, an eye ring and a spinning iris above the center.
 *
 * The ring and loops grow outward with the effect's life progress; the demonic
 * variant spins in the opposite direction.
 */
public final class QiSenseFxModel extends EntityModel<TechniqueEffectRenderState> {

    /**
     * Names the layer martialarts:qi_sense_fx with layer name main. The part tree baked for it
     * must have the shape createBodyLayer returns, because the constructor fetches children by
     * these exact names.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "qi_sense_fx"), "main");

    /**
     * Root of the qi_sense copy. Its visible flag shows or hides the whole copy, since a hidden
     * ModelPart does not render its children.
     */
    private final ModelPart qiSense;
    private final ModelPart qiSenseEq0, qiSenseEq1, qiSenseEq2, qiSenseEq3;
    private final ModelPart qiSenseEq4, qiSenseEq5, qiSenseEq6, qiSenseEq7;
    private final ModelPart qiSenseT10, qiSenseT11, qiSenseT12, qiSenseT13;
    private final ModelPart qiSenseT14, qiSenseT15, qiSenseT16, qiSenseT17;
    private final ModelPart qiSenseT20, qiSenseT21, qiSenseT22, qiSenseT23;
    private final ModelPart qiSenseT24, qiSenseT25, qiSenseT26, qiSenseT27;
    private final ModelPart qiSenseStreaks, qiSenseEyeRing, qiSenseIris;
    /**
     * Root of the demonic_sense copy, laid out the same way as qiSense.
     */
    private final ModelPart demonicSense;
    private final ModelPart demonicSenseEq0, demonicSenseEq1, demonicSenseEq2, demonicSenseEq3;
    private final ModelPart demonicSenseEq4, demonicSenseEq5, demonicSenseEq6, demonicSenseEq7;
    private final ModelPart demonicSenseT10, demonicSenseT11, demonicSenseT12, demonicSenseT13;
    private final ModelPart demonicSenseT14, demonicSenseT15, demonicSenseT16, demonicSenseT17;
    private final ModelPart demonicSenseT20, demonicSenseT21, demonicSenseT22, demonicSenseT23;
    private final ModelPart demonicSenseT24, demonicSenseT25, demonicSenseT26, demonicSenseT27;
    private final ModelPart demonicSenseStreaks, demonicSenseEyeRing, demonicSenseIris;
    /**
     * Root of the gluttony_sense copy, laid out the same way as qiSense.
     */
    private final ModelPart gluttonySense;
    private final ModelPart gluttonySenseEq0, gluttonySenseEq1, gluttonySenseEq2, gluttonySenseEq3;
    private final ModelPart gluttonySenseEq4, gluttonySenseEq5, gluttonySenseEq6, gluttonySenseEq7;
    private final ModelPart gluttonySenseT10, gluttonySenseT11, gluttonySenseT12, gluttonySenseT13;
    private final ModelPart gluttonySenseT14, gluttonySenseT15, gluttonySenseT16, gluttonySenseT17;
    private final ModelPart gluttonySenseT20, gluttonySenseT21, gluttonySenseT22, gluttonySenseT23;
    private final ModelPart gluttonySenseT24, gluttonySenseT25, gluttonySenseT26, gluttonySenseT27;
    private final ModelPart gluttonySenseStreaks, gluttonySenseEyeRing, gluttonySenseIris;
    // 24 segments (8 equator + 8 per latitude loop), cached so the sense grows uniformly.
    private final ModelPart[] qiSenseSegs, demonicSenseSegs, gluttonySenseSegs;

    /**
     * Resolves each named part of the baked tree. ModelPart.getChild throws when a name is absent,
     * so renaming a child in createBodyLayer without matching it here, or in the bands loop below,
     * fails at construction.
     */
    public QiSenseFxModel(ModelPart root) {
        // The superclass keeps root as the model's root, so rendering and the pose reset in
        // setupAnim cover all three copies at once.
        super(root);
        // Children are looked up under their own copy's root, which is why the three copies can
        // reuse the same child names.
        qiSense        = root.getChild("qi_sense");
        qiSenseEq0 = qiSense.getChild("eq0");
        qiSenseEq1 = qiSense.getChild("eq1");
        qiSenseEq2 = qiSense.getChild("eq2");
        qiSenseEq3 = qiSense.getChild("eq3");
        qiSenseEq4 = qiSense.getChild("eq4");
        qiSenseEq5 = qiSense.getChild("eq5");
        qiSenseEq6 = qiSense.getChild("eq6");
        qiSenseEq7 = qiSense.getChild("eq7");
        qiSenseT10 = qiSense.getChild("t10");
        qiSenseT11 = qiSense.getChild("t11");
        qiSenseT12 = qiSense.getChild("t12");
        qiSenseT13 = qiSense.getChild("t13");
        qiSenseT14 = qiSense.getChild("t14");
        qiSenseT15 = qiSense.getChild("t15");
        qiSenseT16 = qiSense.getChild("t16");
        qiSenseT17 = qiSense.getChild("t17");
        qiSenseT20 = qiSense.getChild("t20");
        qiSenseT21 = qiSense.getChild("t21");
        qiSenseT22 = qiSense.getChild("t22");
        qiSenseT23 = qiSense.getChild("t23");
        qiSenseT24 = qiSense.getChild("t24");
        qiSenseT25 = qiSense.getChild("t25");
        qiSenseT26 = qiSense.getChild("t26");
        qiSenseT27 = qiSense.getChild("t27");
        qiSenseStreaks = qiSense.getChild("streaks");
        qiSenseEyeRing = qiSense.getChild("eye_ring");
        qiSenseIris    = qiSense.getChild("iris");
        demonicSense   = root.getChild("demonic_sense");
        demonicSenseEq0 = demonicSense.getChild("eq0");
        demonicSenseEq1 = demonicSense.getChild("eq1");
        demonicSenseEq2 = demonicSense.getChild("eq2");
        demonicSenseEq3 = demonicSense.getChild("eq3");
        demonicSenseEq4 = demonicSense.getChild("eq4");
        demonicSenseEq5 = demonicSense.getChild("eq5");
        demonicSenseEq6 = demonicSense.getChild("eq6");
        demonicSenseEq7 = demonicSense.getChild("eq7");
        demonicSenseT10 = demonicSense.getChild("t10");
        demonicSenseT11 = demonicSense.getChild("t11");
        demonicSenseT12 = demonicSense.getChild("t12");
        demonicSenseT13 = demonicSense.getChild("t13");
        demonicSenseT14 = demonicSense.getChild("t14");
        demonicSenseT15 = demonicSense.getChild("t15");
        demonicSenseT16 = demonicSense.getChild("t16");
        demonicSenseT17 = demonicSense.getChild("t17");
        demonicSenseT20 = demonicSense.getChild("t20");
        demonicSenseT21 = demonicSense.getChild("t21");
        demonicSenseT22 = demonicSense.getChild("t22");
        demonicSenseT23 = demonicSense.getChild("t23");
        demonicSenseT24 = demonicSense.getChild("t24");
        demonicSenseT25 = demonicSense.getChild("t25");
        demonicSenseT26 = demonicSense.getChild("t26");
        demonicSenseT27 = demonicSense.getChild("t27");
        demonicSenseStreaks = demonicSense.getChild("streaks");
        demonicSenseEyeRing = demonicSense.getChild("eye_ring");
        demonicSenseIris = demonicSense.getChild("iris");
        gluttonySense = root.getChild("gluttony_sense");
        gluttonySenseEq0 = gluttonySense.getChild("eq0");
        gluttonySenseEq1 = gluttonySense.getChild("eq1");
        gluttonySenseEq2 = gluttonySense.getChild("eq2");
        gluttonySenseEq3 = gluttonySense.getChild("eq3");
        gluttonySenseEq4 = gluttonySense.getChild("eq4");
        gluttonySenseEq5 = gluttonySense.getChild("eq5");
        gluttonySenseEq6 = gluttonySense.getChild("eq6");
        gluttonySenseEq7 = gluttonySense.getChild("eq7");
        gluttonySenseT10 = gluttonySense.getChild("t10");
        gluttonySenseT11 = gluttonySense.getChild("t11");
        gluttonySenseT12 = gluttonySense.getChild("t12");
        gluttonySenseT13 = gluttonySense.getChild("t13");
        gluttonySenseT14 = gluttonySense.getChild("t14");
        gluttonySenseT15 = gluttonySense.getChild("t15");
        gluttonySenseT16 = gluttonySense.getChild("t16");
        gluttonySenseT17 = gluttonySense.getChild("t17");
        gluttonySenseT20 = gluttonySense.getChild("t20");
        gluttonySenseT21 = gluttonySense.getChild("t21");
        gluttonySenseT22 = gluttonySense.getChild("t22");
        gluttonySenseT23 = gluttonySense.getChild("t23");
        gluttonySenseT24 = gluttonySense.getChild("t24");
        gluttonySenseT25 = gluttonySense.getChild("t25");
        gluttonySenseT26 = gluttonySense.getChild("t26");
        gluttonySenseT27 = gluttonySense.getChild("t27");
        gluttonySenseStreaks = gluttonySense.getChild("streaks");
        gluttonySenseEyeRing = gluttonySense.getChild("eye_ring");
        gluttonySenseIris = gluttonySense.getChild("iris");
        // Each array holds 24 segments in band order: indices 0–7 are eq0–eq7, 8–15 are t10–t17,
        // and 16–23 are t20–t27. For example, b=2 and i=3 build the name "t23" and store it at
        // index 19.
        qiSenseSegs = new ModelPart[24];
        demonicSenseSegs = new ModelPart[24];
        gluttonySenseSegs = new ModelPart[24];
        // The prefixes are joined with the loop index to form child names, so "t1" + 0 gives
        // "t10". They must stay in step with the names created in createBodyLayer.
        String[] bands = {"eq", "t1", "t2"};
        for (int b = 0; b < 3; b++) {
            for (int i = 0; i < 8; i++) {
                qiSenseSegs[b * 8 + i] = qiSense.getChild(bands[b] + i);
                demonicSenseSegs[b * 8 + i] = demonicSense.getChild(bands[b] + i);
                gluttonySenseSegs[b * 8 + i] = gluttonySense.getChild(bands[b] + i);
            }
        }
    }

    /**
     * Builds three copies that differ only in root name, so a shape or texture-offset change made
     * to one copy shows only for that variant. setupAnim moves and turns parts but never resizes
     * boxes, so every box size set here is final.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The copy's root sits at y=-8 and its ring children at y=8, which puts the sphere center
        // at the model origin. This lets setupAnim scale child offsets about y=8 without touching
        // the root.
        PartDefinition qiSense = root.addOrReplaceChild("qi_sense", CubeListBuilder.create(),
                PartPose.offset(0.0F, -8.0F, 0.0F));
        // Equator: eight 3.6×0.7×1.0 boxes every 45° on a radius-5 circle at the center height,
        // where 3.5355 is 5·sin 45°. Each box's yRot equals its angle, which turns its long X axis
        // tangent to the circle: eq0 at z=5 runs along X, while eq2 at x=5 turns 90° to run along
        // Z. Eight 3.6-long boxes on a 31.4 circumference leave about 0.33 units between
        // neighbours before scaling. This band samples the texture from v=0.
        qiSense.addOrReplaceChild("eq0",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offset(0.0F, 8.0F, 5.0F));
        qiSense.addOrReplaceChild("eq1",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(3.5355F, 8.0F, 3.5355F, 0.0F, 0.7854F, 0.0F));
        qiSense.addOrReplaceChild("eq2",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(5.0F, 8.0F, 0.0F, 0.0F, 1.5708F, 0.0F));
        qiSense.addOrReplaceChild("eq3",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(3.5355F, 8.0F, -3.5355F, 0.0F, 2.3562F, 0.0F));
        qiSense.addOrReplaceChild("eq4",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 8.0F, -5.0F, 0.0F, 3.1416F, 0.0F));
        qiSense.addOrReplaceChild("eq5",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-3.5355F, 8.0F, -3.5355F, 0.0F, 3.927F, 0.0F));
        qiSense.addOrReplaceChild("eq6",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-5.0F, 8.0F, -0.0F, 0.0F, 4.7124F, 0.0F));
        qiSense.addOrReplaceChild("eq7",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-3.5355F, 8.0F, 3.5355F, 0.0F, 5.4978F, 0.0F));
        // First loop: eight segments, each 5 units from the center (for t10,
        // 1.9134²+3.784²+2.6496²≈25, with y measured from 8). Every offset has y−8 ≈ 1.43·z, so
        // the loop lies in a plane through the center tilted about the X axis. The boxes get only
        // a yRot, stepping 45° from 22.5°, so they stay level rather than leaning with the loop.
        // This band samples from v=4.
        qiSense.addOrReplaceChild("t10",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 11.784F, 2.6496F, 0.0F, 0.3927F, 0.0F));
        qiSense.addOrReplaceChild("t11",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 9.5674F, 1.0975F, 0.0F, 1.1781F, 0.0F));
        qiSense.addOrReplaceChild("t12",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 6.4326F, -1.0975F, 0.0F, 1.9635F, 0.0F));
        qiSense.addOrReplaceChild("t13",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 4.216F, -2.6496F, 0.0F, 2.7489F, 0.0F));
        qiSense.addOrReplaceChild("t14",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 4.216F, -2.6496F, 0.0F, 3.5343F, 0.0F));
        qiSense.addOrReplaceChild("t15",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 6.4326F, -1.0975F, 0.0F, 4.3197F, 0.0F));
        qiSense.addOrReplaceChild("t16",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 9.5674F, 1.0975F, 0.0F, 5.1051F, 0.0F));
        qiSense.addOrReplaceChild("t17",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 11.784F, 2.6496F, 0.0F, 5.8905F, 0.0F));
        // Second loop mirrors the first across the horizontal plane through the center. Each index
        // keeps its x, z and yRot and reflects y about 8, so t10 at 11.784 pairs with t20 at
        // 4.216. The two tilted planes meet along the X axis, so the loops cross there. This band
        // samples from v=8.
        qiSense.addOrReplaceChild("t20",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 4.216F, 2.6496F, 0.0F, 0.3927F, 0.0F));
        qiSense.addOrReplaceChild("t21",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 6.4326F, 1.0975F, 0.0F, 1.1781F, 0.0F));
        qiSense.addOrReplaceChild("t22",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 9.5674F, -1.0975F, 0.0F, 1.9635F, 0.0F));
        qiSense.addOrReplaceChild("t23",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 11.784F, -2.6496F, 0.0F, 2.7489F, 0.0F));
        qiSense.addOrReplaceChild("t24",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 11.784F, -2.6496F, 0.0F, 3.5343F, 0.0F));
        qiSense.addOrReplaceChild("t25",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 9.5674F, -1.0975F, 0.0F, 4.3197F, 0.0F));
        qiSense.addOrReplaceChild("t26",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 6.4326F, 1.0975F, 0.0F, 5.1051F, 0.0F));
        qiSense.addOrReplaceChild("t27",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 4.216F, 2.6496F, 0.0F, 5.8905F, 0.0F));
        // Four-arm veil — spun by age in setupAnim.
        qiSense.addOrReplaceChild("streaks",
                CubeListBuilder.create()
                        .texOffs(0, 12).addBox(-6.2F, -.25F, -.4F, 4.4F, .5F, .8F)   // -X arm
                        .texOffs(0, 16).addBox(1.8F, -.25F, -.4F, 4.4F, .5F, .8F)   // +X arm
                        .texOffs(0, 20).addBox(-.4F, -.25F, -6.2F, .8F, .5F, 4.4F)   // -Z arm
                        .texOffs(0, 24).addBox(-.4F, -.25F, 1.8F, .8F, .5F, 4.4F),  // +Z arm
                PartPose.offset(0.0F, 8.0F, 0.0F));
        // The sense's "eye": a horizontal rim of four segments and a tilted iris cube
        // inside it. Both spin in setupAnim; the iris also bobs up and down.
        qiSense.addOrReplaceChild("eye_ring",
                CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-2.6F, -.4F, -.5F, 1.8F, .8F, 1.0F)   // -X segment
                        .texOffs(24, 4).addBox(0.8F, -.4F, -.5F, 1.8F, .8F, 1.0F)   // +X segment
                        .texOffs(24, 8).addBox(-.5F, -.4F, -2.6F, 1.0F, .8F, 1.8F)   // -Z segment
                        .texOffs(24, 12).addBox(-.5F, -.4F, 0.8F, 1.0F, .8F, 1.8F),  // +Z segment
                PartPose.offsetAndRotation(0.0F, -2.5F, 0.0F, 0.0F, 0.384F, 0.0F));
        // Iris: a 2.2 cube on the same pivot as the eye ring, at y=-2.5 in the copy's space. That
        // is 10.5 units above the sphere center, since model Y grows downward. The 45° X and Z
        // tilts stand it on a corner, and setupAnim adds its spin and bob to this pose.
        qiSense.addOrReplaceChild("iris",
                CubeListBuilder.create()
                        .texOffs(24, 18).addBox(-1.1F, -1.1F, -1.1F, 2.2F, 2.2F, 2.2F),
                PartPose.offsetAndRotation(0.0F, -2.5F, 0.0F, 0.7854F, 0.0F,
                        0.7854F));

        // demonic_sense repeats qi_sense part for part, down to every offset and texture offset.
        // It differs only in the spin signs chosen in setupAnim.
        PartDefinition demonicSense = root.addOrReplaceChild("demonic_sense", CubeListBuilder.create(),
                PartPose.offset(0.0F, -8.0F, 0.0F));
        demonicSense.addOrReplaceChild("eq0",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offset(0.0F, 8.0F, 5.0F));
        demonicSense.addOrReplaceChild("eq1",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(3.5355F, 8.0F, 3.5355F, 0.0F, 0.7854F, 0.0F));
        demonicSense.addOrReplaceChild("eq2",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(5.0F, 8.0F, 0.0F, 0.0F, 1.5708F, 0.0F));
        demonicSense.addOrReplaceChild("eq3",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(3.5355F, 8.0F, -3.5355F, 0.0F, 2.3562F, 0.0F));
        demonicSense.addOrReplaceChild("eq4",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 8.0F, -5.0F, 0.0F, 3.1416F, 0.0F));
        demonicSense.addOrReplaceChild("eq5",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-3.5355F, 8.0F, -3.5355F, 0.0F, 3.927F, 0.0F));
        demonicSense.addOrReplaceChild("eq6",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-5.0F, 8.0F, -0.0F, 0.0F, 4.7124F, 0.0F));
        demonicSense.addOrReplaceChild("eq7",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-3.5355F, 8.0F, 3.5355F, 0.0F, 5.4978F, 0.0F));
        demonicSense.addOrReplaceChild("t10",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 11.784F, 2.6496F, 0.0F, 0.3927F, 0.0F));
        demonicSense.addOrReplaceChild("t11",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 9.5674F, 1.0975F, 0.0F, 1.1781F, 0.0F));
        demonicSense.addOrReplaceChild("t12",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 6.4326F, -1.0975F, 0.0F, 1.9635F, 0.0F));
        demonicSense.addOrReplaceChild("t13",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 4.216F, -2.6496F, 0.0F, 2.7489F, 0.0F));
        demonicSense.addOrReplaceChild("t14",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 4.216F, -2.6496F, 0.0F, 3.5343F, 0.0F));
        demonicSense.addOrReplaceChild("t15",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 6.4326F, -1.0975F, 0.0F, 4.3197F, 0.0F));
        demonicSense.addOrReplaceChild("t16",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 9.5674F, 1.0975F, 0.0F, 5.1051F, 0.0F));
        demonicSense.addOrReplaceChild("t17",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 11.784F, 2.6496F, 0.0F, 5.8905F, 0.0F));
        demonicSense.addOrReplaceChild("t20",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 4.216F, 2.6496F, 0.0F, 0.3927F, 0.0F));
        demonicSense.addOrReplaceChild("t21",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 6.4326F, 1.0975F, 0.0F, 1.1781F, 0.0F));
        demonicSense.addOrReplaceChild("t22",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 9.5674F, -1.0975F, 0.0F, 1.9635F, 0.0F));
        demonicSense.addOrReplaceChild("t23",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 11.784F, -2.6496F, 0.0F, 2.7489F, 0.0F));
        demonicSense.addOrReplaceChild("t24",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 11.784F, -2.6496F, 0.0F, 3.5343F, 0.0F));
        demonicSense.addOrReplaceChild("t25",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 9.5674F, -1.0975F, 0.0F, 4.3197F, 0.0F));
        demonicSense.addOrReplaceChild("t26",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 6.4326F, 1.0975F, 0.0F, 5.1051F, 0.0F));
        demonicSense.addOrReplaceChild("t27",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 4.216F, 2.6496F, 0.0F, 5.8905F, 0.0F));
        // The streak arms run from 1.8 to 6.2 units out along −X, +X, −Z and +Z at the center
        // height, leaving the middle 3.6 units empty. They are not in the segment arrays, so they
        // keep this size while the ring grows.
        demonicSense.addOrReplaceChild("streaks",
                CubeListBuilder.create()
                        .texOffs(0, 12).addBox(-6.2F, -.25F, -.4F, 4.4F, .5F, .8F)   // -X arm
                        .texOffs(0, 16).addBox(1.8F, -.25F, -.4F, 4.4F, .5F, .8F)   // +X arm
                        .texOffs(0, 20).addBox(-.4F, -.25F, -6.2F, .8F, .5F, 4.4F)   // -Z arm
                        .texOffs(0, 24).addBox(-.4F, -.25F, 1.8F, .8F, .5F, 4.4F),  // +Z arm
                PartPose.offset(0.0F, 8.0F, 0.0F));
        // Eye rim: four segments reaching from 0.8 to 2.6 units out along ±X and ±Z, which leaves
        // the middle 1.6 units clear of the rim. The default yRot of 0.384 is the starting angle
        // that setupAnim's spin adds to.
        demonicSense.addOrReplaceChild("eye_ring",
                CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-2.6F, -.4F, -.5F, 1.8F, .8F, 1.0F)   // -X segment
                        .texOffs(24, 4).addBox(0.8F, -.4F, -.5F, 1.8F, .8F, 1.0F)   // +X segment
                        .texOffs(24, 8).addBox(-.5F, -.4F, -2.6F, 1.0F, .8F, 1.8F)   // -Z segment
                        .texOffs(24, 12).addBox(-.5F, -.4F, 0.8F, 1.0F, .8F, 1.8F),  // +Z segment
                PartPose.offsetAndRotation(0.0F, -2.5F, 0.0F, 0.0F, 0.384F, 0.0F));
        // The same corner-up iris as in qi_sense; in this copy setupAnim spins it the other way.
        demonicSense.addOrReplaceChild("iris",
                CubeListBuilder.create()
                        .texOffs(24, 18).addBox(-1.1F, -1.1F, -1.1F, 2.2F, 2.2F, 2.2F),
                PartPose.offsetAndRotation(0.0F, -2.5F, 0.0F, 0.7854F, 0.0F,
                        0.7854F));

        // gluttony_sense is a third identical copy. Its setupAnim branch also uses qi_sense's spin
        // directions, so on the geometry side the two variants move identically.
        PartDefinition gluttonySense = root.addOrReplaceChild("gluttony_sense", CubeListBuilder.create(),
                PartPose.offset(0.0F, -8.0F, 0.0F));
        gluttonySense.addOrReplaceChild("eq0",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offset(0.0F, 8.0F, 5.0F));
        gluttonySense.addOrReplaceChild("eq1",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(3.5355F, 8.0F, 3.5355F, 0.0F, 0.7854F, 0.0F));
        gluttonySense.addOrReplaceChild("eq2",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(5.0F, 8.0F, 0.0F, 0.0F, 1.5708F, 0.0F));
        gluttonySense.addOrReplaceChild("eq3",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(3.5355F, 8.0F, -3.5355F, 0.0F, 2.3562F, 0.0F));
        gluttonySense.addOrReplaceChild("eq4",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 8.0F, -5.0F, 0.0F, 3.1416F, 0.0F));
        gluttonySense.addOrReplaceChild("eq5",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-3.5355F, 8.0F, -3.5355F, 0.0F, 3.927F, 0.0F));
        gluttonySense.addOrReplaceChild("eq6",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-5.0F, 8.0F, -0.0F, 0.0F, 4.7124F, 0.0F));
        gluttonySense.addOrReplaceChild("eq7",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-3.5355F, 8.0F, 3.5355F, 0.0F, 5.4978F, 0.0F));
        gluttonySense.addOrReplaceChild("t10",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 11.784F, 2.6496F, 0.0F, 0.3927F, 0.0F));
        gluttonySense.addOrReplaceChild("t11",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 9.5674F, 1.0975F, 0.0F, 1.1781F, 0.0F));
        gluttonySense.addOrReplaceChild("t12",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 6.4326F, -1.0975F, 0.0F, 1.9635F, 0.0F));
        gluttonySense.addOrReplaceChild("t13",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 4.216F, -2.6496F, 0.0F, 2.7489F, 0.0F));
        gluttonySense.addOrReplaceChild("t14",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 4.216F, -2.6496F, 0.0F, 3.5343F, 0.0F));
        gluttonySense.addOrReplaceChild("t15",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 6.4326F, -1.0975F, 0.0F, 4.3197F, 0.0F));
        gluttonySense.addOrReplaceChild("t16",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 9.5674F, 1.0975F, 0.0F, 5.1051F, 0.0F));
        gluttonySense.addOrReplaceChild("t17",
                CubeListBuilder.create().texOffs(0, 4).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 11.784F, 2.6496F, 0.0F, 5.8905F, 0.0F));
        gluttonySense.addOrReplaceChild("t20",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 4.216F, 2.6496F, 0.0F, 0.3927F, 0.0F));
        gluttonySense.addOrReplaceChild("t21",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 6.4326F, 1.0975F, 0.0F, 1.1781F, 0.0F));
        gluttonySense.addOrReplaceChild("t22",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(4.6194F, 9.5674F, -1.0975F, 0.0F, 1.9635F, 0.0F));
        gluttonySense.addOrReplaceChild("t23",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(1.9134F, 11.784F, -2.6496F, 0.0F, 2.7489F, 0.0F));
        gluttonySense.addOrReplaceChild("t24",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 11.784F, -2.6496F, 0.0F, 3.5343F, 0.0F));
        gluttonySense.addOrReplaceChild("t25",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 9.5674F, -1.0975F, 0.0F, 4.3197F, 0.0F));
        gluttonySense.addOrReplaceChild("t26",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-4.6194F, 6.4326F, 1.0975F, 0.0F, 5.1051F, 0.0F));
        gluttonySense.addOrReplaceChild("t27",
                CubeListBuilder.create().texOffs(0, 8).addBox(-1.8F, -0.35F, -0.5F, 3.6F, 0.7F, 1.0F),
                PartPose.offsetAndRotation(-1.9134F, 4.216F, 2.6496F, 0.0F, 5.8905F, 0.0F));
        // The same streak arms as the other copies. They sit outside the segment arrays, so they
        // are only turned, never scaled.
        gluttonySense.addOrReplaceChild("streaks",
                CubeListBuilder.create()
                        .texOffs(0, 12).addBox(-6.2F, -.25F, -.4F, 4.4F, .5F, .8F)
                        .texOffs(0, 16).addBox(1.8F, -.25F, -.4F, 4.4F, .5F, .8F)
                        .texOffs(0, 20).addBox(-.4F, -.25F, -6.2F, .8F, .5F, 4.4F)
                        .texOffs(0, 24).addBox(-.4F, -.25F, 1.8F, .8F, .5F, 4.4F),
                PartPose.offset(0.0F, 8.0F, 0.0F));
        gluttonySense.addOrReplaceChild("eye_ring",
                CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-2.6F, -.4F, -.5F, 1.8F, .8F, 1.0F)   // -X segment
                        .texOffs(24, 4).addBox(0.8F, -.4F, -.5F, 1.8F, .8F, 1.0F)   // +X segment
                        .texOffs(24, 8).addBox(-.5F, -.4F, -2.6F, 1.0F, .8F, 1.8F)   // -Z segment
                        .texOffs(24, 12).addBox(-.5F, -.4F, 0.8F, 1.0F, .8F, 1.8F),  // +Z segment
                PartPose.offsetAndRotation(0.0F, -2.5F, 0.0F, 0.0F, 0.384F, 0.0F));
        gluttonySense.addOrReplaceChild("iris",
                CubeListBuilder.create()
                        .texOffs(24, 18).addBox(-1.1F, -1.1F, -1.1F, 2.2F, 2.2F, 2.2F),
                PartPose.offsetAndRotation(0.0F, -2.5F, 0.0F, 0.7854F, 0.0F,
                        0.7854F));

        // 64×32 is the area the texture offsets are laid out in. The iris at (24,18) unwraps to
        // 8.8×4.4 and ends at (32.8, 22.4), inside that area.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /**
     * Poses the model for one frame from the effect's render state, showing and animating exactly
     * one copy when the variant matches.
     */
    @Override
    public void setupAnim(TechniqueEffectRenderState state) {
        // super.setupAnim restores every part to the pose createBodyLayer gave it. The *= and +=
        // below apply to that default each frame and would otherwise compound: at lifeProgress 0,
        // for example, the ring would shrink by another factor of 0.25 on every frame.
        super.setupAnim(state);
        // Visibility is set on every call, so a frame whose variant has changed, or matches no
        // case, draws no leftover copy. Hiding a root also hides all of its children.
        qiSense.visible = false;
        demonicSense.visible = false;
        gluttonySense.visible = false;
        // ageInTicks is used directly as an angle multiplier, so each spin keeps accumulating over
        // the effect's life.
        final float age = state.ageInTicks;
        final float lp = state.lifeProgress;
        // state.variant must be non-null, and its name() string picks the case. A name outside the
        // three labels falls through to default and draws nothing.
        switch (state.variant.name()) {
            case "QI_SENSE" -> {
                qiSense.visible = true;
                // k scales distances from the sphere center. lifeProgress 0 gives k=0.25 (ring
                // radius 5→1.25), 0.5 gives 1.55 (7.75), and 1 gives 2.85 (14.25). Box sizes are
                // not scaled, so segments overlap when k is small and spread apart with wider gaps
                // when it is large.
                float k = 0.25F + lp * 2.6F;
                for (ModelPart seg : qiSenseSegs) {
                    // x and z scale about 0 because the center lies on the Y axis, while y scales
                    // about 8, the center height in the copy's space, so the loops keep their tilt
                    // and stay centred. For example, t10 at y=11.784 with k=2.85 lands at
                    // 8+3.784·2.85≈18.78.
                    seg.x *= k;
                    seg.z *= k;
                    seg.y = 8.0F + (seg.y - 8.0F) * k;
                }
                // The streaks turn +0.7 rad per tick, the eye ring −0.45 rad per tick, and the
                // iris +0.6 rad per tick. Each rate adds to the part's default yRot, so the eye
                // ring turns against the other two.
                qiSenseStreaks.yRot += age * 0.7F;
                qiSenseEyeRing.yRot -= age * 0.45F;
                qiSenseIris.yRot += age * 0.6F;
                // The iris bobs ±0.3 units around y=-2.5, with a period of 2π/0.8 ≈ 7.85 ticks.
                qiSenseIris.y += Mth.sin(age * 0.8F) * 0.3F;
            }
            case "DEMONIC_SENSE" -> {
                demonicSense.visible = true;
            // Uses the same growth factor and centring as qi_sense; only the signs of the spins
            // differ.
            float k = 0.25F + lp * 2.6F;
            for (ModelPart seg : demonicSenseSegs) {
                seg.x *= k;
                seg.z *= k;
                seg.y = 8.0F + (seg.y - 8.0F) * k;
            }
            // The negative rates reverse all three spins. The streaks turn −0.7 rad per tick, the
            // eye ring subtracts −0.45·age and so turns +0.45, and the iris turns −0.6. The bob
            // keeps its sign, so it stays in step with qi_sense's.
            demonicSenseStreaks.yRot += age * -0.7F;
            demonicSenseEyeRing.yRot -= age * -0.45F;
            demonicSenseIris.yRot += age * -0.6F;
            demonicSenseIris.y += Mth.sin(age * 0.8F) * 0.3F;
            }
            // Matches qi_sense exactly, spin signs included.
            case "GLUTTONY_SENSE" -> {
                gluttonySense.visible = true;
                float k = 0.25F + lp * 2.6F;
                for (ModelPart seg : gluttonySenseSegs) {
                    seg.x *= k;
                    seg.z *= k;
                    seg.y = 8.0F + (seg.y - 8.0F) * k;
                }
                gluttonySenseStreaks.yRot += age * 0.7F;
                gluttonySenseEyeRing.yRot -= age * 0.45F;
                gluttonySenseIris.yRot += age * 0.6F;
                gluttonySenseIris.y += Mth.sin(age * 0.8F) * 0.3F;
            }
            // Any other variant leaves all three roots hidden, so this model draws nothing for it.
            default -> {
            }
        }
    }
}
