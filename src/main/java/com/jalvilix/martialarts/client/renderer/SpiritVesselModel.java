/*
 * Builds and animates one model layer that holds five vessel shapes, one per SpiritVesselTier;
 * setupAnim shows only one of them each frame. createLayer gives each vessel its own root child,
 * split into a solid "body" subtree and a "glow" subtree. The glow subtree holds trim strips,
 * lantern cores and a formation_core ring with a centre "eye". The constructor looks those
 * children up by the same names, so the names in the constructor and in the build helpers must
 * agree. The glowOnly flag, fixed per instance, picks which subtree draws: false shows bodies, and
 * true shows glow only when lift is installed. Each frame the visible vessel hovers on a sine wave
 * and rolls by its bank angle, and with lift installed its core ring spins while the eye bobs.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.artifact.SpiritVesselTier;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public final class SpiritVesselModel extends EntityModel<SpiritVesselRenderState> {
    /**
     * Filled once in the constructor with an entry for each of the five tiers that createLayer
     * builds; setupAnim uses whatever entry the current state's tier maps to.
     */
    private final Map<SpiritVesselTier, ModelPart> variants = new EnumMap<>(SpiritVesselTier.class);
    /**
     * Fixed per instance: when true only glow subtrees can draw, when false only hull bodies do,
     * so a vessel needs one instance of each to show both at once.
     */
    private final boolean glowOnly;

    /**
     * Expects the part baked from createLayer's layer; each name passed to getChild must match the
     * name a build helper gave its variant, or the lookup fails during construction.
     */
    public SpiritVesselModel(ModelPart root, boolean glowOnly) {
        super(root);
        this.glowOnly = glowOnly;
        this.variants.put(SpiritVesselTier.GRAND_SWORD, root.getChild("grand_sword"));
        this.variants.put(SpiritVesselTier.SPIRIT_SKIFF, root.getChild("spirit_skiff"));
        this.variants.put(SpiritVesselTier.CLOUD_CUTTER, root.getChild("cloud_cutter"));
        this.variants.put(SpiritVesselTier.HEAVENLY_BARGE, root.getChild("heavenly_barge"));
        this.variants.put(SpiritVesselTier.CLOUD_PALACE_ARK, root.getChild("cloud_palace_ark"));
    }

    /**
     * All five variants are siblings under one root and share one texture layout. 512 by 512 is
     * the base sheet size, but cubes built with trailing scale arguments map against that size
     * multiplied, 1024 for (2, 2) and 2048 for (4, 4). That is why offsets such as 1792 appear.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        addGrandSword(root);
        addSkiff(root);
        addCutter(root);
        addBarge(root);
        addCloudPalaceArk(root);
        return LayerDefinition.create(mesh, 512, 512);
    }

    /**
     * The blade runs toward -z and narrows in four steps, from 8 wide ending at z -25 to 2 wide
     * ending at z -40. The guard, grip and pommel run toward +z and end at z 27.
     */
    private static void addGrandSword(PartDefinition root) {
        PartDefinition variant = root.addOrReplaceChild("grand_sword", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = variant.addOrReplaceChild("body", CubeListBuilder.create()
            .texOffs(131, 49).addBox(-4F, -2F, -25F, 8F, 2F, 33F)
            .texOffs(67, 287).addBox(-3F, -2F, -31F, 6F, 2F, 6F)
            .texOffs(232, 287).addBox(-2F, -2F, -36F, 4F, 2F, 5F)
            .texOffs(112, 296).addBox(-1F, -2F, -40F, 2F, 2F, 4F)
            .texOffs(173, 123).addBox(-1F, -3F, -22F, 2F, 1F, 28F)
            .texOffs(329, 245).addBox(-8F, -2F, 2F, 16F, 2F, 8F)
            .texOffs(162, 287).addBox(-10F, -3F, 8.5F, 20F, 2.4F, 3F)
            .texOffs(252, 275).addBox(-3F, -3.6F, 7.5F, 6F, 3.4F, 6F)
            .texOffs(425, 245).addBox(-1.6F, -2.6F, 13F, 3.2F, 3.2F, 10F)
            .texOffs(92, 287).addBox(-2.4F, -3F, 23F, 4.8F, 4F, 4F), PartPose.ZERO);
        // Anchored at the end of the pommel box (z 23 + depth 4 = 27) and pitched by -1.1345 rad,
        // about -65 degrees, so its two cubes swing down from that point instead of lying along
        // the sword.
        body.addOrReplaceChild("tassel", CubeListBuilder.create()
            .texOffs(251, 287).addBox(-0.6F, -0.6F, 0F, 1.2F, 1.2F, 5F)
            .texOffs(125, 296).addBox(-1F, -1F, 5F, 2F, 2F, 4F),
            PartPose.offsetAndRotation(0F, -1F, 27F, -1.1345F, 0F, 0F));
        // The side strips are 0.7 wide at x -4.4 and 3.7, so they straddle the blade edges at x -4
        // and 4. The centre strip sits over the raised spine, and the two short strips straddle
        // the guard plate's sides.
        PartDefinition glow = variant.addOrReplaceChild("glow", CubeListBuilder.create()
            .texOffs(1092, 1100).addBox(-4.4F, -2.2F, -24F, 0.7F, 0.9F, 30F, CubeDeformation.NONE, 4, 4)
            .texOffs(1092, 1100).addBox(3.7F, -2.2F, -24F, 0.7F, 0.9F, 30F, CubeDeformation.NONE, 4, 4)
            .texOffs(444, 1148).addBox(-0.8F, -3.25F, -21F, 1.6F, 0.5F, 26F, CubeDeformation.NONE, 4, 4)
            .texOffs(1072, 1184).addBox(-7.9F, -2.2F, 2.5F, 0.6F, 0.8F, 7F, CubeDeformation.NONE, 4, 4)
            .texOffs(1072, 1184).addBox(7.3F, -2.2F, 2.5F, 0.6F, 0.8F, 7F, CubeDeformation.NONE, 4, 4),
            PartPose.ZERO);
        // Four bars form a hollow square ring. The front and back bars span the full width of 10,
        // while the side bars fill only z -3.4 to 3.4, so the corners do not overlap. As a child
        // of glow it shares glow's visibility.
        PartDefinition fc = glow.addOrReplaceChild("formation_core", CubeListBuilder.create()
            .texOffs(243, 296).addBox(-5F, -0.6F, -5F, 10F, 1.2F, 1.6F)
            .texOffs(243, 296).addBox(-5F, -0.6F, 3.4F, 10F, 1.2F, 1.6F)
            .texOffs(292, 275).addBox(-5F, -0.6F, -3.4F, 1.6F, 1.2F, 6.8F)
            .texOffs(292, 275).addBox(3.4F, -0.6F, -3.4F, 1.6F, 1.2F, 6.8F),
            PartPose.offset(0F, -2.6F, 9F));
        // Centre piece of the ring. Its own y is rewritten every frame by setupAnim, and as a
        // child it also turns with the ring's spin.
        fc.addOrReplaceChild("eye", CubeListBuilder.create()
            .texOffs(95, 296).addBox(-1.6F, -0.8F, -1.6F, 3.2F, 1.6F, 3.2F), PartPose.ZERO);
    }

    private static void addSkiff(PartDefinition root) {
        PartDefinition variant = root.addOrReplaceChild("spirit_skiff", CubeListBuilder.create(), PartPose.ZERO);
        // The main slab spans y -5 to 0 and z -24 to 22, and the bow, rudder and lantern post
        // below are offset to its front and rear edges.
        PartDefinition body = variant.addOrReplaceChild("body", CubeListBuilder.create()
            .texOffs(760, 246).addBox(-18F, -5F, -24F, 36F, 5F, 46F, CubeDeformation.NONE, 2, 2)
            .texOffs(298, 0).addBox(-13F, 0F, -20F, 26F, 2.5F, 40F)
            .texOffs(93, 0).addBox(-19.5F, -8.5F, -20F, 2F, 4F, 42F)
            .texOffs(93, 0).addBox(17.5F, -8.5F, -20F, 2F, 4F, 42F)
            .texOffs(0, 287).addBox(-14F, -7.5F, -27.5F, 28F, 2.5F, 5F)
            .texOffs(125, 275).addBox(-15F, -8F, 21F, 30F, 3.5F, 5F), PartPose.ZERO);
        // The bow is pitched -0.2094 rad (about -12 degrees) at the hull's front edge at z -24.
        // The stem, as its child, adds another -0.2443 rad (about -14 degrees), so it leans about
        // 26 degrees in all.
        PartDefinition bow = body.addOrReplaceChild("bow", CubeListBuilder.create()
            .texOffs(208, 261).addBox(-14F, -3.5F, -8F, 28F, 5F, 8F),
            PartPose.offsetAndRotation(0F, -1.5F, -24F, -0.2094F, 0F, 0F));
        bow.addOrReplaceChild("stem", CubeListBuilder.create()
            .texOffs(355, 261).addBox(-1.5F, -9F, -1.5F, 3F, 10F, 3F)
            .texOffs(128, 287).addBox(-2F, -12.5F, -2F, 4F, 3.5F, 4F),
            PartPose.offsetAndRotation(0F, -2F, -7F, -0.2443F, 0F, 0F));
        // Pitched +0.2793 rad, about 16 degrees, from the rear edge, the opposite sign to the bow.
        body.addOrReplaceChild("rudder", CubeListBuilder.create()
            .texOffs(454, 245).addBox(-1F, -2F, -1.5F, 2F, 6F, 7.5F),
            PartPose.offsetAndRotation(0F, -5F, 24.5F, 0.2793F, 0F, 0F));
        // Offset (0, -8.5, 23) puts the lantern box at absolute y -19 to -14.5 and z 21 to 25. The
        // glow cube at (-1.5, -18.2, 21.5), sized 3 by 3.4 by 3, sits 0.5 inside it on x and z, so
        // moving this post means moving that glow cube as well.
        body.addOrReplaceChild("lantern_post", CubeListBuilder.create()
            .texOffs(373, 275).addBox(-0.75F, -6F, -0.75F, 1.5F, 7F, 1.5F)
            .texOffs(330, 275).addBox(-2F, -10.5F, -2F, 4F, 4.5F, 4F),
            PartPose.offset(0F, -8.5F, 23F));
        PartDefinition glow = variant.addOrReplaceChild("glow", CubeListBuilder.create()
            .texOffs(1244, 1100).addBox(-17F, -5.6F, -16F, 1F, 0.7F, 32F, CubeDeformation.NONE, 4, 4)
            .texOffs(1244, 1100).addBox(16F, -5.6F, -16F, 1F, 0.7F, 32F, CubeDeformation.NONE, 4, 4)
            .texOffs(784, 1100).addBox(-12F, 2.7F, -16F, 24F, 0.7F, 32F, CubeDeformation.NONE, 4, 4)
            .texOffs(266, 287).addBox(-1.5F, -18.2F, 21.5F, 3F, 3.4F, 3F),
            PartPose.ZERO);
        // The skiff and the cutter share a 12-wide ring with 1.8-thick bars; only the offset
        // differs. Here y -5.2 centres the ring just above the hull slab's top face at y -5.
        PartDefinition fc = glow.addOrReplaceChild("formation_core", CubeListBuilder.create()
            .texOffs(214, 296).addBox(-6F, -0.6F, -6F, 12F, 1.2F, 1.8F)
            .texOffs(214, 296).addBox(-6F, -0.6F, 4.2F, 12F, 1.2F, 1.8F)
            .texOffs(0, 275).addBox(-6F, -0.6F, -4.2F, 1.8F, 1.2F, 8.4F)
            .texOffs(0, 275).addBox(4.2F, -0.6F, -4.2F, 1.8F, 1.2F, 8.4F),
            PartPose.offset(0F, -5.2F, 0F));
        fc.addOrReplaceChild("eye", CubeListBuilder.create()
            .texOffs(95, 296).addBox(-1.6F, -0.8F, -1.6F, 3.2F, 1.6F, 3.2F), PartPose.ZERO);
    }

    private static void addCutter(PartDefinition root) {
        PartDefinition variant = root.addOrReplaceChild("cloud_cutter", CubeListBuilder.create(), PartPose.ZERO);
        // The hull is two 38-deep slabs meeting at z 0, one from z -38 to 0 and one from 0 to 38.
        // The nose, tail fins and arch are offset to these outer faces.
        PartDefinition body = variant.addOrReplaceChild("body", CubeListBuilder.create()
            .texOffs(702, 306).addBox(-25F, -6F, -38F, 50F, 6F, 38F, CubeDeformation.NONE, 2, 2)
            .texOffs(0, 360).addBox(-25F, -6F, 0F, 50F, 6F, 38F, CubeDeformation.NONE, 2, 2)
            .texOffs(566, 98).addBox(-16F, 0F, -30F, 5F, 4F, 55F, CubeDeformation.NONE, 2, 2)
            .texOffs(566, 98).addBox(11F, 0F, -30F, 5F, 4F, 55F, CubeDeformation.NONE, 2, 2)
            .texOffs(814, 98).addBox(-28F, -10.5F, -28F, 4F, 4.5F, 54F, CubeDeformation.NONE, 2, 2)
            .texOffs(814, 98).addBox(24F, -10.5F, -28F, 4F, 4.5F, 54F, CubeDeformation.NONE, 2, 2)
            .texOffs(23, 275).addBox(-20F, -10F, 33F, 40F, 4F, 6F), PartPose.ZERO);
        // The nose hangs from the hull's front face at z -38, pitched -10 degrees. nose_tip is
        // offset to near the nose's far end (its depth is 12, placed at -11) and pitched another
        // -0.2793 rad, about -26 degrees in total.
        PartDefinition nose = body.addOrReplaceChild("nose", CubeListBuilder.create()
            .texOffs(269, 225).addBox(-16F, -4F, -12F, 32F, 6F, 12F),
            PartPose.offsetAndRotation(0F, -2F, -38F, -0.1745F, 0F, 0F));
        nose.addOrReplaceChild("nose_tip", CubeListBuilder.create()
            .texOffs(281, 261).addBox(-9F, -2F, -8F, 18F, 5F, 8F),
            PartPose.offsetAndRotation(0F, -2F, -11F, -0.2793F, 0F, 0F));
        // Mirror pair: the left fin is anchored at x -25 with its box extending toward -x, and the
        // right fin at x 25 extends toward +x. Their yaw (8 degrees) and roll (15 degrees) flip
        // sign together, so an edit to one needs the matching edit to the other.
        body.addOrReplaceChild("fin_left", CubeListBuilder.create()
            .texOffs(141, 153).addBox(-16F, -1F, -9F, 16F, 2F, 22F),
            PartPose.offsetAndRotation(-25F, -4F, 6F, 0F, 0.1396F, -0.2618F));
        body.addOrReplaceChild("fin_right", CubeListBuilder.create()
            .texOffs(141, 153).addBox(0F, -1F, -9F, 16F, 2F, 22F),
            PartPose.offsetAndRotation(25F, -4F, 6F, 0F, -0.1396F, 0.2618F));
        // Both tail fins sit on the rear face at z 38, at x -14 and 14, pitched -0.4363 rad, about
        // -25 degrees.
        body.addOrReplaceChild("tail_fin_left", CubeListBuilder.create()
            .texOffs(481, 225).addBox(-2F, -9F, -2F, 4F, 10F, 6F),
            PartPose.offsetAndRotation(-14F, -8F, 38F, -0.4363F, 0F, 0F));
        body.addOrReplaceChild("tail_fin_right", CubeListBuilder.create()
            .texOffs(481, 225).addBox(-2F, -9F, -2F, 4F, 10F, 6F),
            PartPose.offsetAndRotation(14F, -8F, 38F, -0.4363F, 0F, 0F));
        // The offset y -6 lifts the arch onto the hull top. The pillars then span y -28 to -5, the
        // crossbeam y -31 to -27.5, and the top beam y -34.5 to -31.5. The glow strip at y -31.2
        // straddles the crossbeam's top face.
        body.addOrReplaceChild("arch", CubeListBuilder.create()
            .texOffs(126, 153).addBox(-17.5F, -22F, -1.5F, 3.5F, 23F, 3F)
            .texOffs(126, 153).addBox(14F, -22F, -1.5F, 3.5F, 23F, 3F)
            .texOffs(382, 275).addBox(-20F, -25F, -1.8F, 40F, 3.5F, 3.6F)
            .texOffs(0, 296).addBox(-22F, -28.5F, -1.2F, 44F, 3F, 2.4F),
            PartPose.offset(0F, -6F, 18F));
        PartDefinition glow = variant.addOrReplaceChild("glow", CubeListBuilder.create()
            .texOffs(1792, 900).addBox(-25.5F, -6.5F, -30F, 1F, 0.8F, 60F, CubeDeformation.NONE, 4, 4)
            .texOffs(1792, 900).addBox(24.5F, -6.5F, -30F, 1F, 0.8F, 60F, CubeDeformation.NONE, 4, 4)
            .texOffs(1108, 1184).addBox(-6F, -6.7F, -50F, 12F, 0.8F, 5F, CubeDeformation.NONE, 4, 4)
            .texOffs(1860, 1184).addBox(-19F, -31.2F, 16.4F, 38F, 0.8F, 2.2F, CubeDeformation.NONE, 4, 4)
            .texOffs(1628, 1044).addBox(-14.5F, 4.2F, -24F, 2F, 0.7F, 44F, CubeDeformation.NONE, 4, 4)
            .texOffs(1628, 1044).addBox(12.5F, 4.2F, -24F, 2F, 0.7F, 44F, CubeDeformation.NONE, 4, 4),
            PartPose.ZERO);
        PartDefinition fc = glow.addOrReplaceChild("formation_core", CubeListBuilder.create()
            .texOffs(214, 296).addBox(-6F, -0.6F, -6F, 12F, 1.2F, 1.8F)
            .texOffs(214, 296).addBox(-6F, -0.6F, 4.2F, 12F, 1.2F, 1.8F)
            .texOffs(0, 275).addBox(-6F, -0.6F, -4.2F, 1.8F, 1.2F, 8.4F)
            .texOffs(0, 275).addBox(4.2F, -0.6F, -4.2F, 1.8F, 1.2F, 8.4F),
            PartPose.offset(0F, -6.2F, 2F));
        fc.addOrReplaceChild("eye", CubeListBuilder.create()
            .texOffs(95, 296).addBox(-1.6F, -0.8F, -1.6F, 3.2F, 1.6F, 3.2F), PartPose.ZERO);
    }

    private static void addBarge(PartDefinition root) {
        PartDefinition variant = root.addOrReplaceChild("heavenly_barge", CubeListBuilder.create(), PartPose.ZERO);
        // The hull is three slabs, 33, 33 and 34 deep, covering z -49 to 51. The railing posts are
        // 2.5 wide and centred every 20 units, at z -40, -20, 0, 20 and 40 on both sides.
        PartDefinition body = variant.addOrReplaceChild("body", CubeListBuilder.create()
            .texOffs(396, 360).addBox(-34F, -8F, -49F, 68F, 8F, 33F, CubeDeformation.NONE, 2, 2)
            .texOffs(602, 360).addBox(-34F, -8F, -16F, 68F, 8F, 33F, CubeDeformation.NONE, 2, 2)
            .texOffs(808, 360).addBox(-34F, -8F, 17F, 68F, 8F, 34F, CubeDeformation.NONE, 2, 2)
            .texOffs(0, 0).addBox(-35.5F, -6F, -44F, 1.5F, 5F, 90F, CubeDeformation.NONE, 2, 2)
            .texOffs(0, 0).addBox(34F, -6F, -44F, 1.5F, 5F, 90F, CubeDeformation.NONE, 2, 2)
            .texOffs(0, 98).addBox(-24F, 0F, -40F, 48F, 4F, 82F, CubeDeformation.NONE, 2, 2)
            .texOffs(364, 0).addBox(-37F, -13.5F, -42F, 3F, 2.5F, 86F, CubeDeformation.NONE, 2, 2)
            .texOffs(364, 0).addBox(34F, -13.5F, -42F, 3F, 2.5F, 86F, CubeDeformation.NONE, 2, 2)
            .texOffs(347, 275).addBox(-36.75F, -13.5F, -41.25F, 2.5F, 6F, 2.5F)
            .texOffs(347, 275).addBox(-36.75F, -13.5F, -21.25F, 2.5F, 6F, 2.5F)
            .texOffs(347, 275).addBox(-36.75F, -13.5F, -1.25F, 2.5F, 6F, 2.5F)
            .texOffs(347, 275).addBox(-36.75F, -13.5F, 18.75F, 2.5F, 6F, 2.5F)
            .texOffs(347, 275).addBox(-36.75F, -13.5F, 38.75F, 2.5F, 6F, 2.5F)
            .texOffs(347, 275).addBox(34.25F, -13.5F, -41.25F, 2.5F, 6F, 2.5F)
            .texOffs(347, 275).addBox(34.25F, -13.5F, -21.25F, 2.5F, 6F, 2.5F)
            .texOffs(347, 275).addBox(34.25F, -13.5F, -1.25F, 2.5F, 6F, 2.5F)
            .texOffs(347, 275).addBox(34.25F, -13.5F, 18.75F, 2.5F, 6F, 2.5F)
            .texOffs(347, 275).addBox(34.25F, -13.5F, 38.75F, 2.5F, 6F, 2.5F)
            .texOffs(116, 275).addBox(-31F, -16F, -3F, 2F, 8F, 2F)
            .texOffs(116, 275).addBox(29F, -16F, -3F, 2F, 8F, 2F)
            .texOffs(330, 275).addBox(-32F, -20.5F, -4F, 4F, 4.5F, 4F)
            .texOffs(330, 275).addBox(28F, -20.5F, -4F, 4F, 4.5F, 4F)
            .texOffs(344, 203).addBox(-28F, -12F, 44F, 56F, 12F, 7F)
            .texOffs(0, 261).addBox(-26F, -12F, 42F, 52F, 4F, 9F)
            .texOffs(85, 245).addBox(-30F, -15.5F, 42.5F, 60F, 3.5F, 10F)
            .texOffs(145, 287).addBox(-2F, -19F, 45.5F, 4F, 3.5F, 4F), PartPose.ZERO);
        // The prow is pitched -0.2443 rad (about -14 degrees) at the front face z -49. The beak
        // adds -0.3142 rad (about -18 degrees), about -32 degrees in all.
        PartDefinition prow = body.addOrReplaceChild("prow", CubeListBuilder.create()
            .texOffs(0, 225).addBox(-22F, -5F, -12F, 44F, 7F, 12F),
            PartPose.offsetAndRotation(0F, -3F, -49F, -0.2443F, 0F, 0F));
        prow.addOrReplaceChild("beak", CubeListBuilder.create()
            .texOffs(387, 225).addBox(-10F, -3F, -9F, 20F, 6F, 10F),
            PartPose.offsetAndRotation(0F, -3F, -11F, -0.3142F, 0F, 0F));
        // The two lantern glow cubes sit 0.5 inside the body's lantern boxes on x and z. For
        // example, the box at x -32 to -28, z -4 to 0 holds the glow at x -31.5 to -28.5, z -3.5
        // to -0.5.
        PartDefinition glow = variant.addOrReplaceChild("glow", CubeListBuilder.create()
            .texOffs(0, 812).addBox(-35.2F, -8.6F, -40F, 1F, 0.9F, 80F, CubeDeformation.NONE, 4, 4)
            .texOffs(0, 812).addBox(34.2F, -8.6F, -40F, 1F, 0.9F, 80F, CubeDeformation.NONE, 4, 4)
            .texOffs(860, 812).addBox(-22F, 4.2F, -36F, 44F, 0.8F, 74F, CubeDeformation.NONE, 4, 4)
            .texOffs(266, 287).addBox(-31.5F, -20F, -3.5F, 3F, 3.4F, 3F)
            .texOffs(266, 287).addBox(28.5F, -20F, -3.5F, 3F, 3.4F, 3F)
            .texOffs(1752, 1184).addBox(-24F, -10.6F, 43.6F, 48F, 4F, 0.8F, CubeDeformation.NONE, 4, 4),
            PartPose.ZERO);
        // The barge and the ark share a larger ring, 16 wide with 2.2-thick bars and a 4-wide eye.
        // The barge centres it at y -8.2, z -10, just above the deck top at y -8.
        PartDefinition fc = glow.addOrReplaceChild("formation_core", CubeListBuilder.create()
            .texOffs(138, 296).addBox(-8F, -0.6F, -8F, 16F, 1.2F, 2.2F)
            .texOffs(138, 296).addBox(-8F, -0.6F, 5.8F, 16F, 1.2F, 2.2F)
            .texOffs(394, 245).addBox(-8F, -0.6F, -5.8F, 2.2F, 1.2F, 11.6F)
            .texOffs(394, 245).addBox(5.8F, -0.6F, -5.8F, 2.2F, 1.2F, 11.6F),
            PartPose.offset(0F, -8.2F, -10F));
        fc.addOrReplaceChild("eye", CubeListBuilder.create()
            .texOffs(95, 296).addBox(-2F, -0.85F, -2F, 4F, 1.7F, 4F), PartPose.ZERO);
    }

    private static void addCloudPalaceArk(PartDefinition root) {
        PartDefinition variant = root.addOrReplaceChild("cloud_palace_ark", CubeListBuilder.create(), PartPose.ZERO);
        // The hull is three 48-deep slabs covering z -70 to 74, with railing posts centred every
        // 26 units at z -52, -26, 0, 26 and 52. Six pillars at x -48 and 48, centred on z -47, -7
        // and 33, rise from y -12 to -50 under the roof slabs.
        PartDefinition body = variant.addOrReplaceChild("body", CubeListBuilder.create()
            .texOffs(0, 186).addBox(-62F, -12F, -70F, 124F, 10F, 48F, CubeDeformation.NONE, 2, 2)
            .texOffs(346, 186).addBox(-62F, -12F, -22F, 124F, 10F, 48F, CubeDeformation.NONE, 2, 2)
            .texOffs(0, 246).addBox(-62F, -12F, 26F, 124F, 10F, 48F, CubeDeformation.NONE, 2, 2)
            .texOffs(856, 196).addBox(-64F, -9F, -62F, 2F, 6F, 130F, CubeDeformation.NONE, 4, 4)
            .texOffs(856, 196).addBox(62F, -9F, -62F, 2F, 6F, 130F, CubeDeformation.NONE, 4, 4)
            .texOffs(436, 306).addBox(-46F, -2F, -58F, 92F, 6F, 40F, CubeDeformation.NONE, 2, 2)
            .texOffs(436, 306).addBox(-46F, -2F, -18F, 92F, 6F, 40F, CubeDeformation.NONE, 2, 2)
            .texOffs(436, 306).addBox(-46F, -2F, 22F, 92F, 6F, 40F, CubeDeformation.NONE, 2, 2)
            .texOffs(120, 225).addBox(-30F, -16F, -68F, 60F, 4F, 14F)
            .texOffs(292, 287).addBox(-30F, -19F, -69F, 60F, 3F, 3F)
            .texOffs(1384, 196).addBox(-66F, -18F, -56F, 3F, 3F, 116F, CubeDeformation.NONE, 4, 4)
            .texOffs(1384, 196).addBox(63F, -18F, -56F, 3F, 3F, 116F, CubeDeformation.NONE, 4, 4)
            .texOffs(360, 275).addBox(-66F, -18F, -53.5F, 3F, 6F, 3F)
            .texOffs(360, 275).addBox(-66F, -18F, -27.5F, 3F, 6F, 3F)
            .texOffs(360, 275).addBox(-66F, -18F, -1.5F, 3F, 6F, 3F)
            .texOffs(360, 275).addBox(-66F, -18F, 24.5F, 3F, 6F, 3F)
            .texOffs(360, 275).addBox(-66F, -18F, 50.5F, 3F, 6F, 3F)
            .texOffs(360, 275).addBox(63F, -18F, -53.5F, 3F, 6F, 3F)
            .texOffs(360, 275).addBox(63F, -18F, -27.5F, 3F, 6F, 3F)
            .texOffs(360, 275).addBox(63F, -18F, -1.5F, 3F, 6F, 3F)
            .texOffs(360, 275).addBox(63F, -18F, 24.5F, 3F, 6F, 3F)
            .texOffs(360, 275).addBox(63F, -18F, 50.5F, 3F, 6F, 3F)
            .texOffs(273, 0).addBox(45F, -50F, -50F, 6F, 38F, 6F)
            .texOffs(273, 0).addBox(45F, -50F, -10F, 6F, 38F, 6F)
            .texOffs(273, 0).addBox(45F, -50F, 30F, 6F, 38F, 6F)
            .texOffs(273, 0).addBox(-51F, -50F, -50F, 6F, 38F, 6F)
            .texOffs(273, 0).addBox(-51F, -50F, -10F, 6F, 38F, 6F)
            .texOffs(273, 0).addBox(-51F, -50F, 30F, 6F, 38F, 6F)
            .texOffs(0, 980).addBox(-58F, -50F, -56F, 116F, 5F, 52F, CubeDeformation.NONE, 4, 4)
            .texOffs(0, 980).addBox(-58F, -50F, -4.5F, 116F, 5F, 52F, CubeDeformation.NONE, 4, 4)
            .texOffs(178, 360).addBox(-36F, -62F, -40F, 72F, 5F, 36F, CubeDeformation.NONE, 2, 2)
            .texOffs(178, 360).addBox(-36F, -62F, -4.5F, 72F, 5F, 36F, CubeDeformation.NONE, 2, 2)
            .texOffs(0, 153).addBox(-8F, -68F, -12F, 16F, 6F, 20F)
            .texOffs(334, 261).addBox(-2.5F, -76F, -4F, 5F, 8F, 5F)
            .texOffs(279, 287).addBox(-1.5F, -80F, -3F, 3F, 4F, 3F)
            .texOffs(86, 406).addBox(-36F, -34F, 56F, 72F, 22F, 18F, CubeDeformation.NONE, 2, 2)
            .texOffs(452, 490).addBox(-40F, -38F, 54F, 80F, 5F, 22F, CubeDeformation.NONE, 2, 2)
            .texOffs(145, 287).addBox(-2F, -42F, 63F, 4F, 3.5F, 4F)
            .texOffs(276, 203).addBox(-48F, -20F, 62F, 10F, 8F, 12F)
            .texOffs(276, 203).addBox(38F, -20F, 62F, 10F, 8F, 12F)
            .texOffs(225, 275).addBox(-4F, -19.5F, -64F, 8F, 3.5F, 5F)
            .texOffs(445, 261).addBox(-24F, -12.55F, 40F, 14F, 0.6F, 10F)
            .texOffs(113, 225).addBox(-7.5F, -30F, 55.2F, 2F, 18F, 1F)
            .texOffs(113, 225).addBox(5.5F, -30F, 55.2F, 2F, 18F, 1F)
            .texOffs(177, 296).addBox(-8.5F, -32F, 55.2F, 17F, 2.5F, 1F)
            .texOffs(207, 287).addBox(-49F, -12.5F, -33F, 6F, 0.55F, 6F)
            .texOffs(207, 287).addBox(43F, -12.5F, -33F, 6F, 0.55F, 6F)
            .texOffs(207, 287).addBox(-49F, -12.5F, 27F, 6F, 0.55F, 6F)
            .texOffs(207, 287).addBox(43F, -12.5F, 27F, 6F, 0.55F, 6F)
            .texOffs(321, 203).addBox(-36.7F, -28F, 58F, 1F, 10F, 10F)
            .texOffs(432, 261).addBox(-59.25F, -20F, -51.25F, 2.5F, 9F, 2.5F)
            .texOffs(432, 261).addBox(56.75F, -20F, -51.25F, 2.5F, 9F, 2.5F)
            .texOffs(432, 261).addBox(-59.25F, -20F, 42.75F, 2.5F, 9F, 2.5F)
            .texOffs(432, 261).addBox(56.75F, -20F, 42.75F, 2.5F, 9F, 2.5F)
            .texOffs(330, 275).addBox(-60F, -24.5F, -52F, 4F, 4.5F, 4F)
            .texOffs(330, 275).addBox(56F, -24.5F, -52F, 4F, 4.5F, 4F)
            .texOffs(330, 275).addBox(-60F, -24.5F, 42F, 4F, 4.5F, 4F)
            .texOffs(330, 275).addBox(56F, -24.5F, 42F, 4F, 4.5F, 4F), PartPose.ZERO);
        // Pitched -0.2094 rad (about -12 degrees) at the front face z -70. The beak adds -0.3142
        // rad (about -18 degrees).
        PartDefinition prow = body.addOrReplaceChild("prow", CubeListBuilder.create()
            .texOffs(246, 522).addBox(-34F, -8F, -16F, 68F, 10F, 16F, CubeDeformation.NONE, 2, 2),
            PartPose.offsetAndRotation(0F, -6F, -70F, -0.2094F, 0F, 0F));
        prow.addOrReplaceChild("beak", CubeListBuilder.create()
            .texOffs(134, 203).addBox(-14F, -6F, -12F, 28F, 8F, 12F)
            .texOffs(358, 225).addBox(-2F, -13F, -10F, 4F, 8F, 10F),
            PartPose.offsetAndRotation(0F, -5F, -15F, -0.3142F, 0F, 0F));
        // Four corner eaves at roof height y -47.5. The front pair extend toward +z from z -55
        // with pitch -0.3840 rad, about -22 degrees. The aft pair extend toward -z from z 47 with
        // pitch +0.3840. The roll sign follows the side, as with the cutter's fins.
        body.addOrReplaceChild("eave_fl", CubeListBuilder.create()
            .texOffs(368, 261).addBox(-6F, -2F, 0F, 10F, 3F, 9F),
            PartPose.offsetAndRotation(-56F, -47.5F, -55F, -0.3840F, 0F, -0.2793F));
        body.addOrReplaceChild("eave_fr", CubeListBuilder.create()
            .texOffs(368, 261).addBox(-4F, -2F, 0F, 10F, 3F, 9F),
            PartPose.offsetAndRotation(56F, -47.5F, -55F, -0.3840F, 0F, 0.2793F));
        body.addOrReplaceChild("eave_al", CubeListBuilder.create()
            .texOffs(368, 261).addBox(-6F, -2F, -9F, 10F, 3F, 9F),
            PartPose.offsetAndRotation(-56F, -47.5F, 47F, 0.3840F, 0F, -0.2793F));
        body.addOrReplaceChild("eave_ar", CubeListBuilder.create()
            .texOffs(368, 261).addBox(-4F, -2F, -9F, 10F, 3F, 9F),
            PartPose.offsetAndRotation(56F, -47.5F, 47F, 0.3840F, 0F, 0.2793F));
        // The deck border is a closed frame. Two 104-long cross strips at z -60 and 46 meet two
        // side strips spanning z -58 to 46, giving a 104 by 108 outline that straddles the deck
        // top at y -12. The four lantern cubes sit 0.5 inside the body's lantern boxes, as on the
        // barge.
        PartDefinition glow = variant.addOrReplaceChild("glow", CubeListBuilder.create()
            .texOffs(1400, 1184).addBox(-52F, -12.25F, -60F, 104F, 0.8F, 2F, CubeDeformation.NONE, 4, 4)
            .texOffs(1400, 1184).addBox(-52F, -12.25F, 46F, 104F, 0.8F, 2F, CubeDeformation.NONE, 4, 4)
            .texOffs(936, 492).addBox(-52F, -12.25F, -58F, 2F, 0.8F, 104F, CubeDeformation.NONE, 4, 4)
            .texOffs(936, 492).addBox(50F, -12.25F, -58F, 2F, 0.8F, 104F, CubeDeformation.NONE, 4, 4)
            .texOffs(292, 612).addBox(-63.4F, -8.5F, -50F, 1F, 1F, 100F, CubeDeformation.NONE, 4, 4)
            .texOffs(292, 612).addBox(62.4F, -8.5F, -50F, 1F, 1F, 100F, CubeDeformation.NONE, 4, 4)
            .texOffs(1156, 492).addBox(-40F, 4.2F, -50F, 80F, 0.9F, 100F, CubeDeformation.NONE, 4, 4)
            .texOffs(1172, 1184).addBox(-54F, -50.4F, -56.6F, 108F, 0.9F, 1.8F, CubeDeformation.NONE, 4, 4)
            .texOffs(1172, 1184).addBox(-54F, -50.4F, 46.8F, 108F, 0.9F, 1.8F, CubeDeformation.NONE, 4, 4)
            .texOffs(1620, 1184).addBox(-30F, -32F, 55.6F, 60F, 4F, 0.8F, CubeDeformation.NONE, 4, 4)
            .texOffs(1152, 1184).addBox(-1.5F, -12.6F, -84F, 3F, 6F, 1F, CubeDeformation.NONE, 4, 4)
            .texOffs(1952, 1184).addBox(-3F, -19.75F, -63.4F, 6F, 0.5F, 1F, CubeDeformation.NONE, 4, 4)
            .texOffs(1980, 1184).addBox(-48F, -12.72F, -32F, 4F, 0.5F, 4F, CubeDeformation.NONE, 4, 4)
            .texOffs(1980, 1184).addBox(44F, -12.72F, -32F, 4F, 0.5F, 4F, CubeDeformation.NONE, 4, 4)
            .texOffs(1980, 1184).addBox(-48F, -12.72F, 28F, 4F, 0.5F, 4F, CubeDeformation.NONE, 4, 4)
            .texOffs(1980, 1184).addBox(44F, -12.72F, 28F, 4F, 0.5F, 4F, CubeDeformation.NONE, 4, 4)
            .texOffs(266, 287).addBox(-59.5F, -24F, -51.5F, 3F, 3.4F, 3F)
            .texOffs(266, 287).addBox(56.5F, -24F, -51.5F, 3F, 3.4F, 3F)
            .texOffs(266, 287).addBox(-59.5F, -24F, 42.5F, 3F, 3.4F, 3F)
            .texOffs(266, 287).addBox(56.5F, -24F, 42.5F, 3F, 3.4F, 3F),
            PartPose.ZERO);
        // Centred at y -12.3, z -28, just above the deck top at y -12 over the forward part of the
        // hull.
        PartDefinition fc = glow.addOrReplaceChild("formation_core", CubeListBuilder.create()
            .texOffs(138, 296).addBox(-8F, -0.6F, -8F, 16F, 1.2F, 2.2F)
            .texOffs(138, 296).addBox(-8F, -0.6F, 5.8F, 16F, 1.2F, 2.2F)
            .texOffs(394, 245).addBox(-8F, -0.6F, -5.8F, 2.2F, 1.2F, 11.6F)
            .texOffs(394, 245).addBox(5.8F, -0.6F, -5.8F, 2.2F, 1.2F, 11.6F),
            PartPose.offset(0F, -12.3F, -28F));
        fc.addOrReplaceChild("eye", CubeListBuilder.create()
            .texOffs(95, 296).addBox(-2F, -0.85F, -2F, 4F, 1.7F, 4F), PartPose.ZERO);
    }

    @Override
    public void setupAnim(SpiritVesselRenderState state) {
        // The superclass call runs before the writes below, so those writes take effect over
        // anything it sets on the same parts.
        super.setupAnim(state);
        // Every variant is hidden first, so only the tier chosen below draws, even when the tier
        // changes between frames.
        for (ModelPart variant : this.variants.values()) {
            variant.visible = false;
        }
        // state.tier must be one of the five tiers the constructor put in the map, because the
        // looked-up part is used without a null check.
        ModelPart active = this.variants.get(state.tier);
        active.visible = true;
        // For a glowOnly instance with lift not installed, both children end up hidden, and
        // nothing from that instance draws, since the variant part itself holds no cubes.
        active.getChild("body").visible = !this.glowOnly;
        active.getChild("glow").visible = this.glowOnly && state.liftInstalled;
        // Active vessels bob faster and wider: amplitude 0.65 with a period of 2π/0.115 ≈ 54.6
        // ticks, against 0.16 and ≈ 114.2 ticks when idle. For example, at ageInTicks 20 while
        // active, sin(2.3) ≈ 0.746 gives y ≈ 0.485.
        float hoverWave = state.active
            ? Mth.sin(state.ageInTicks * 0.115F) * 0.65F
            : Mth.sin(state.ageInTicks * 0.055F) * 0.16F;
        // Set on the variant part, which parents both body and glow, so a body instance and a glow
        // instance given the same state bob together.
        active.y = hoverWave;
        // bank is in degrees; a bank of 10 becomes about 0.1745 rad. The roll pivots on the
        // variant's origin, since its pose is ZERO.
        active.zRot = state.bank * Mth.DEG_TO_RAD;
        // Guarded by the same liftInstalled flag that decides glow visibility above, so the core
        // is only animated when it can be shown.
        if (state.liftInstalled) {
            ModelPart formationCore = active.getChild("glow").getChild("formation_core");
            // The angle grows linearly with age, so one full turn takes 2π/0.075 ≈ 83.8 ticks
            // while active and 2π/0.022 ≈ 285.6 ticks when idle.
            formationCore.yRot = state.ageInTicks * (state.active ? 0.075F : 0.022F);
            // The eye's bob ignores active: amplitude 0.45 with a period of 2π/0.16 ≈ 39.3 ticks,
            // on top of the ring's spin, which it inherits as a child.
            formationCore.getChild("eye").y = Mth.sin(state.ageInTicks * 0.16F) * 0.45F;
        }
    }
}
