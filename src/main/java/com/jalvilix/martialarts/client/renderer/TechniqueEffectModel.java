/*
 * Builds one mesh that holds twelve named cuboid groups, one per technique pose, and each frame
 * shows only the group that the render state's variant selects, moving parts by its ageInTicks.
 * createLayer defines the geometry under fixed child names, and the constructor and setupAnim look
 * up those same names, so a name changed in one place must change in all of them or the lookup
 * fails. setupAnim first hides every group, then makes the chosen one visible. It then sets
 * offsets and rotations on parts of all groups, not only the visible one, so hidden groups keep
 * their animated values.
 */
package com.jalvilix.martialarts.client.renderer;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Cuboid models for every Technique Effect pose.
 */
public final class TechniqueEffectModel extends EntityModel<TechniqueEffectRenderState> {
    private final ModelPart palm;
    private final ModelPart swords;
    private final ModelPart bell;
    private final ModelPart dragon;
    private final ModelPart phoenix;
    private final ModelPart voidRing;
    private final ModelPart cloudStep;
    private final ModelPart soulAvatar;
    private final ModelPart swordShot;
    private final ModelPart heavenGourd;
    private final ModelPart imperialSeal;
    private final ModelPart nirvanaLotus;
    /**
     * The parts that setupAnim hides at the start of every frame; a part missing from this list
     * would never be hidden.
     */
    private final List<ModelPart> variants;

    /**
     * Expects a root baked from createLayer's mesh; each getChild name below matches a top-level
     * child added there.
     */
    public TechniqueEffectModel(ModelPart root) {
        super(root);
        this.palm = root.getChild("heavenly_palm");
        this.swords = root.getChild("spirit_swords");
        this.bell = root.getChild("golden_bell");
        this.dragon = root.getChild("azure_dragon");
        this.phoenix = root.getChild("phoenix");
        this.voidRing = root.getChild("void_ring");
        this.cloudStep = root.getChild("cloud_step");
        this.soulAvatar = root.getChild("soul_avatar");
        this.swordShot = root.getChild("spirit_sword_shot");
        this.heavenGourd = root.getChild("heaven_gourd");
        this.imperialSeal = root.getChild("imperial_seal");
        this.nirvanaLotus = root.getChild("nirvana_lotus");
        this.variants = List.of(
                palm, swords, bell, dragon, phoenix, voidRing, cloudStep, soulAvatar,
                swordShot, heavenGourd, imperialSeal, nirvanaLotus
        );
    }

    /**
     * Every top-level group sits at the root origin with PartPose.ZERO or a fixed offset, so
     * groups overlap in space and only visibility separates them. Except the palm and sword cubes,
     * all boxes use texOffs(0, 0) and so sample the same texture corner.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition palm = root.addOrReplaceChild(
                "heavenly_palm",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.5F, -5.0F, -0.9F, 9.0F, 9.0F, 1.8F)
                        .texOffs(24, 0).addBox(-3.5F, 3.3F, -1.0F, 7.0F, 3.5F, 2.0F)
                        .texOffs(24, 7).addBox(-4.4F, -5.6F, -0.85F, 8.8F, 1.2F, 1.7F),
                PartPose.ZERO
        );
        // All four fingers tilt back by -0.1396 rad (about 8 degrees), and the two outer ones also
        // turn by ±0.0524 rad, so the hand fans out slightly.
        PartPose[] fingers = {
                PartPose.offsetAndRotation(-3.4F, -5.0F, 0.0F, -0.1396F, 0.0524F, 0.0F),
                PartPose.offsetAndRotation(-1.15F, -5.4F, 0.0F, -0.1396F, 0.0F, 0.0F),
                PartPose.offsetAndRotation(1.15F, -5.2F, 0.0F, -0.1396F, 0.0F, 0.0F),
                PartPose.offsetAndRotation(3.4F, -4.4F, 0.0F, -0.1396F, -0.0524F, 0.0F)
        };
        // The count 4 matches the poses array and the finger loop in setupAnim, which finds these
        // parts as finger_0 to finger_3.
        for (int i = 0; i < 4; i++) {
            palm.addOrReplaceChild("finger_" + i, fingerCubes(), fingers[i]);
        }
        // The thumb hangs off the palm's right side at x 4.3 and is rolled -0.6632 rad (about 38
        // degrees) about z, so it angles away from the fingers.
        palm.addOrReplaceChild(
                "thumb",
                CubeListBuilder.create()
                        .texOffs(27, 12).addBox(-0.85F, -3.5F, -0.8F, 1.7F, 3.6F, 1.6F)
                        .texOffs(36, 12).addBox(-0.75F, -5.9F, -0.7F, 1.5F, 2.6F, 1.4F),
                PartPose.offsetAndRotation(4.3F, -0.5F, 0.0F, -0.1047F, 0.0F, -0.6632F)
        );

        // An empty parent, so all five swords move as one group and setupAnim can reach each of
        // them by name.
        PartDefinition swords = root.addOrReplaceChild("spirit_swords", CubeListBuilder.create(), PartPose.ZERO);
        // The order is centre first, then pairs moving outward, so the first n swords shown by
        // visibleSwordCount stay centred: n = 3 shows x 0, -4.5 and 4.5.
        float[] offsets = {0.0F, -4.5F, 4.5F, -9.0F, 9.0F};
        for (int i = 0; i < 5; i++) {
            // A quarter turn about x lays each blade, which is built along negative y, flat. The y
            // of -9 is the same baseline that setupAnim bobs around.
            swords.addOrReplaceChild("sword_" + i, spiritSwordCubes(),
                    PartPose.offsetAndRotation(offsets[i], -9.0F, 1.5F, Mth.HALF_PI, 0.0F, 0.0F));
        }
        // A single sword with the same cubes, placed 5 units forward on z, for the projectile
        // pose.
        root.addOrReplaceChild("spirit_sword_shot", spiritSwordCubes(),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, Mth.HALF_PI, 0.0F, 0.0F));

        // Stacked boxes that widen downward (4, 10, 14, then a 17-wide rim) with a small clapper
        // below, forming a bell shape about the y axis.
        root.addOrReplaceChild(
                "golden_bell",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.0F, -11.0F, -2.0F, 4.0F, 2.0F, 4.0F)
                        .texOffs(0, 0).addBox(-5.0F, -9.0F, -5.0F, 10.0F, 3.0F, 10.0F)
                        .texOffs(0, 0).addBox(-7.0F, -6.0F, -7.0F, 14.0F, 8.0F, 14.0F)
                        .texOffs(0, 0).addBox(-8.5F, 2.0F, -8.5F, 17.0F, 2.0F, 17.0F)
                        .texOffs(0, 0).addBox(-1.5F, 3.5F, -1.5F, 3.0F, 4.0F, 3.0F),
                PartPose.ZERO
        );

        // The head and two horns sit toward negative z, and three body segments taper toward
        // positive z, from 5.6 to 4.8 to 3.6 wide.
        root.addOrReplaceChild(
                "azure_dragon",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.5F, -4.0F, -9.0F, 7.0F, 6.0F, 7.0F)
                        .texOffs(0, 0).addBox(-5.5F, -6.0F, -8.0F, 2.0F, 5.0F, 2.0F)
                        .texOffs(0, 0).addBox(3.5F, -6.0F, -8.0F, 2.0F, 5.0F, 2.0F)
                        .texOffs(0, 0).addBox(-2.8F, -2.5F, -2.0F, 5.6F, 5.0F, 6.0F)
                        .texOffs(0, 0).addBox(-2.4F, -1.5F, 4.0F, 4.8F, 4.0F, 6.0F)
                        .texOffs(0, 0).addBox(-1.8F, -0.5F, 10.0F, 3.6F, 3.0F, 6.0F),
                PartPose.ZERO
        );

        PartDefinition phoenix = root.addOrReplaceChild(
                "phoenix",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.5F, -4.0F, -2.0F, 5.0F, 8.0F, 4.0F)
                        .texOffs(0, 0).addBox(-2.0F, -7.0F, -3.0F, 4.0F, 4.0F, 4.0F)
                        .texOffs(0, 0).addBox(-1.5F, 4.0F, 0.0F, 1.5F, 10.0F, 2.0F)
                        .texOffs(0, 0).addBox(0.0F, 4.0F, 0.0F, 1.5F, 10.0F, 2.0F),
                PartPose.ZERO
        );
        // Each wing pivots at a shoulder point (±2, -2) and its boxes extend outward from there,
        // so the zRot set in setupAnim flaps the wing about the shoulder rather than its middle.
        phoenix.addOrReplaceChild(
                "left_wing",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(0.0F, -1.0F, -1.0F, 13.0F, 2.0F, 5.0F)
                        .texOffs(0, 0).addBox(4.0F, 1.0F, 0.0F, 10.0F, 2.0F, 4.0F),
                PartPose.offset(2.0F, -2.0F, 0.0F)
        );
        phoenix.addOrReplaceChild(
                "right_wing",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-13.0F, -1.0F, -1.0F, 13.0F, 2.0F, 5.0F)
                        .texOffs(0, 0).addBox(-14.0F, 1.0F, 0.0F, 10.0F, 2.0F, 4.0F),
                PartPose.offset(-2.0F, -2.0F, 0.0F)
        );

        // Four bars make a 20 by 20 square frame in the xy plane around a central cube; the zRot
        // in setupAnim spins it within that plane.
        root.addOrReplaceChild(
                "void_ring",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-10.0F, -10.0F, -0.6F, 20.0F, 2.0F, 1.2F)
                        .texOffs(0, 0).addBox(-10.0F, 8.0F, -0.6F, 20.0F, 2.0F, 1.2F)
                        .texOffs(0, 0).addBox(-10.0F, -8.0F, -0.6F, 2.0F, 16.0F, 1.2F)
                        .texOffs(0, 0).addBox(8.0F, -8.0F, -0.6F, 2.0F, 16.0F, 1.2F)
                        .texOffs(0, 0).addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F),
                PartPose.ZERO
        );

        PartDefinition cloud = root.addOrReplaceChild("cloud_step", CubeListBuilder.create(), PartPose.ZERO);
        for (int i = 0; i < 7; i++) {
            // The side alternates in sign and grows by 0.35 per step: i = 0 gives -1.5, i = 1
            // gives 1.85, i = 2 gives -2.2. Each star also steps 2.4 back on z, so i = 6 sits at z
            // -14.4.
            float side = (i % 2 == 0 ? -1.0F : 1.0F) * (1.5F + i * 0.35F);
            cloud.addOrReplaceChild("star_" + i,
                    CubeListBuilder.create()
                            .texOffs(0, 0).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F)
                            .texOffs(0, 0).addBox(-2.2F, -0.45F, -1.6F, 4.4F, 0.9F, 3.2F),
                    PartPose.offset(side, Mth.sin(i * 1.7F) * 1.5F, -i * 2.4F));
        }

        PartDefinition avatar = root.addOrReplaceChild(
                "soul_avatar",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.0F, -20.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                        .texOffs(0, 0).addBox(-5.5F, -12.0F, -3.0F, 11.0F, 15.0F, 6.0F)
                        .texOffs(0, 0).addBox(-4.8F, 3.0F, -2.5F, 4.2F, 17.0F, 5.0F)
                        .texOffs(0, 0).addBox(0.6F, 3.0F, -2.5F, 4.2F, 17.0F, 5.0F),
                PartPose.ZERO
        );
        // The arm pivots at the shoulder (5.5, -10.5) and its 17-long box hangs down from there,
        // so xRot swings the whole arm from the shoulder.
        avatar.addOrReplaceChild(
                "left_arm",
                CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -0.5F, -2.5F, 3.5F, 17.0F, 5.0F),
                PartPose.offset(5.5F, -10.5F, 0.0F)
        );
        avatar.addOrReplaceChild(
                "right_arm",
                CubeListBuilder.create().texOffs(0, 0).addBox(-3.5F, -0.5F, -2.5F, 3.5F, 17.0F, 5.0F),
                PartPose.offset(-5.5F, -10.5F, 0.0F)
        );
        // The frame is centred at y -15.5, near the head's centre (the head spans y -20 to -12),
        // so the halo's zRot turns it around the head.
        avatar.addOrReplaceChild(
                "halo",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-10.0F, -8.5F, -0.5F, 20.0F, 1.5F, 1.0F)
                        .texOffs(0, 0).addBox(-10.0F, 7.0F, -0.5F, 20.0F, 1.5F, 1.0F)
                        .texOffs(0, 0).addBox(-10.0F, -7.0F, -0.5F, 1.5F, 14.0F, 1.0F)
                        .texOffs(0, 0).addBox(8.5F, -7.0F, -0.5F, 1.5F, 14.0F, 1.0F),
                PartPose.offset(0.0F, -15.5F, 0.0F)
        );

        PartDefinition gourd = root.addOrReplaceChild(
                "heaven_gourd",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.5F, -7.0F, -4.5F, 9.0F, 8.0F, 9.0F)
                        .texOffs(0, 0).addBox(-6.5F, 0.0F, -6.5F, 13.0F, 11.0F, 13.0F)
                        .texOffs(0, 0).addBox(-2.8F, -11.0F, -2.8F, 5.6F, 4.0F, 5.6F)
                        .texOffs(0, 0).addBox(-3.5F, -12.0F, -3.5F, 7.0F, 1.0F, 7.0F),
                PartPose.ZERO
        );
        for (int i = 0; i < 4; i++) {
            // Quarter turns on a radius of 8 put the four seals at the front, back and sides of
            // the gourd: i = 1 gives about (0, 3, 8).
            float angle = (float) (i * Math.PI * 0.5D);
            gourd.addOrReplaceChild("seal_" + i,
                    CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                    PartPose.offset(
                            (float) Math.cos(angle) * 8.0F,
                            3.0F,
                            (float) Math.sin(angle) * 8.0F
                    ));
        }

        PartDefinition seal = root.addOrReplaceChild(
                "imperial_seal",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5.0F, -23.0F, -5.0F, 10.0F, 5.0F, 10.0F)
                        .texOffs(0, 0).addBox(-2.0F, -27.0F, -2.0F, 4.0F, 4.0F, 4.0F),
                PartPose.ZERO
        );
        // Four 10 by 14 by 10 blocks centred at (±5, -11, ±5) together form one 20-wide body
        // spanning y -18 to -4. The 24-wide feet span y -4 to -1 and the top block starts at -18,
        // so the layers meet without gaps.
        for (int x = 0; x < 2; x++) {
            for (int z = 0; z < 2; z++) {
                float bodyX = x == 0 ? -5.0F : 5.0F;
                float bodyZ = z == 0 ? -5.0F : 5.0F;
                seal.addOrReplaceChild("body_" + x + "_" + z,
                        CubeListBuilder.create().texOffs(0, 0).addBox(-5.0F, -7.0F, -5.0F, 10.0F, 14.0F, 10.0F),
                        PartPose.offset(bodyX, -11.0F, bodyZ));
                float footX = x == 0 ? -6.0F : 6.0F;
                float footZ = z == 0 ? -6.0F : 6.0F;
                seal.addOrReplaceChild("foot_" + x + "_" + z,
                        CubeListBuilder.create().texOffs(0, 0).addBox(-6.0F, -1.5F, -6.0F, 12.0F, 3.0F, 12.0F),
                        PartPose.offset(footX, -2.5F, footZ));
            }
        }
        // Eight small peaks at 45-degree steps on a radius of 8, each rising from y 0 to -5.
        for (int i = 0; i < 8; i++) {
            float angle = (float) (i * Math.PI * 0.25D);
            seal.addOrReplaceChild("mountain_" + i,
                    CubeListBuilder.create().texOffs(0, 0).addBox(-1.5F, -5.0F, -1.5F, 3.0F, 5.0F, 3.0F),
                    PartPose.offset(
                            (float) Math.cos(angle) * 8.0F,
                            0.0F,
                            (float) Math.sin(angle) * 8.0F
                    ));
        }

        PartDefinition lotus = root.addOrReplaceChild(
                "nirvana_lotus",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.0F, -6.0F, -3.0F, 6.0F, 8.0F, 6.0F)
                        .texOffs(0, 0).addBox(-1.5F, -11.0F, -1.5F, 3.0F, 5.0F, 3.0F),
                PartPose.ZERO
        );
        // Three rings of 6, 8 and 10 petals on radii of 4.5, 7.5 and 10.5, so 24 petals in all.
        // Each outer ring sits one unit lower and tilts less: -0.18, -0.10, then -0.02 rad.
        for (int ring = 0; ring < 3; ring++) {
            int count = 6 + ring * 2;
            float radius = 4.5F + ring * 3.0F;
            for (int i = 0; i < count; i++) {
                // The ring * 0.25 term staggers the rings so their petals do not line up. For
                // example, ring 1 with i = 2 gives 2 * 2π / 8 + 0.25, about 1.82 rad, and the
                // -angle yaw below turns that petal to face along its own direction.
                float angle = (float) (i * Math.PI * 2.0D / count + ring * 0.25D);
                lotus.addOrReplaceChild("petal_" + ring + "_" + i,
                        CubeListBuilder.create().texOffs(0, 0).addBox(-2.0F, -0.8F, -4.5F, 4.0F, 1.6F, 7.0F),
                        PartPose.offsetAndRotation(
                                (float) Math.cos(angle) * radius,
                                1.0F + ring,
                                (float) Math.sin(angle) * radius,
                                -0.18F + ring * 0.08F,
                                -angle,
                                0.0F
                        ));
            }
        }

        // The texture is 64 by 64, so every texOffs above must lie inside that sheet.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Builds a new list on each call, so each sword and the shot get their own cubes. The blade
     * tip reaches y -13.6 and the grip and pommel run down to about y 6.4.
     */
    private static CubeListBuilder spiritSwordCubes() {
        return CubeListBuilder.create()
                .texOffs(26, 0).addBox(-1.0F, -7.0F, -0.3F, 2.0F, 7.0F, 0.6F)
                .texOffs(34, 0).addBox(-0.8F, -10.5F, -0.28F, 1.6F, 3.5F, 0.56F)
                .texOffs(40, 0).addBox(-0.5F, -12.5F, -0.26F, 1.0F, 2.0F, 0.52F)
                .texOffs(45, 0).addBox(-0.25F, -13.6F, -0.24F, 0.5F, 1.2F, 0.48F)
                .texOffs(49, 0).addBox(-0.25F, -12.0F, -0.34F, 0.5F, 11.5F, 0.68F)
                .texOffs(53, 0).addBox(-1.9F, -0.4F, -0.5F, 3.8F, 1.1F, 1.0F)
                .texOffs(53, 4).addBox(-2.3F, -0.9F, -0.4F, 0.7F, 1.0F, 0.8F)
                .texOffs(53, 4).addBox(1.6F, -0.9F, -0.4F, 0.7F, 1.0F, 0.8F)
                .texOffs(57, 4).addBox(-0.45F, 0.7F, -0.35F, 0.9F, 3.2F, 0.7F)
                .texOffs(26, 9).addBox(-0.7F, 3.9F, -0.5F, 1.4F, 1.2F, 1.0F)
                .texOffs(32, 9).addBox(-0.25F, 5.0F, -0.25F, 0.5F, 1.4F, 0.5F);
    }

    /**
     * Three segments, each narrower than the one below, stacked upward from the knuckle to y -8.2.
     */
    private static CubeListBuilder fingerCubes() {
        return CubeListBuilder.create()
                .texOffs(0, 12).addBox(-0.9F, -3.6F, -0.75F, 1.8F, 3.8F, 1.5F)
                .texOffs(9, 12).addBox(-0.8F, -6.4F, -0.7F, 1.6F, 3.0F, 1.4F)
                .texOffs(18, 12).addBox(-0.7F, -8.2F, -0.65F, 1.4F, 2.0F, 1.3F);
    }

    @Override
    public void setupAnim(TechniqueEffectRenderState state) {
        super.setupAnim(state);
        // Visibility stays set on the parts from one frame to the next, so everything is cleared
        // first and the previous frame's pose cannot stay on screen.
        variants.forEach(part -> part.visible = false);
        ModelPart active = switch (state.variant) {
            case HEAVENLY_PALM -> palm;
            case SPIRIT_SWORDS -> swords;
            case GOLDEN_BELL -> bell;
            case AZURE_DRAGON -> dragon;
            case PHOENIX -> phoenix;
            case VOID_RING -> voidRing;
            case CLOUD_STEP -> cloudStep;
            case SOUL_AVATAR -> soulAvatar;
            case SPIRIT_SWORD_SHOT -> swordShot;
            case HEAVEN_GOURD -> heavenGourd;
            case IMPERIAL_SEAL -> imperialSeal;
            case NIRVANA_LOTUS -> nirvanaLotus;
            // Any variant not listed leaves every group hidden, and the early return below skips
            // all animation for that frame.
            default -> null;
        };
        if (active == null) {
            return;
        }
        active.visible = true;

        float age = state.ageInTicks;
        for (int i = 0; i < 5; i++) {
            ModelPart sword = swords.getChild("sword_" + i);
            // With visibleSwordCount 3, sword_0 to sword_2 are shown (x 0, -4.5 and 4.5). Values
            // of 5 or more show all five, and 0 or less show none.
            sword.visible = i < state.visibleSwordCount;
            // Each sword bobs ±0.5 around the build baseline of -9, with a 0.9 rad phase step per
            // sword, so they do not move in unison.
            sword.y = -9.0F + Mth.sin(age * 0.12F + i * 0.9F) * 0.5F;
            sword.zRot = 0.0F;
        }
        bell.yRot = Mth.sin(age * 0.05F) * 0.12F;
        dragon.yRot = Mth.sin(age * 0.08F) * 0.18F;
        // The wings mirror each other: when the sine is 1, left is -0.46 and right is 0.46; when
        // it is -1, they are 0.10 and -0.10.
        phoenix.getChild("left_wing").zRot = -0.18F - Mth.sin(age * 0.28F) * 0.28F;
        phoenix.getChild("right_wing").zRot = 0.18F + Mth.sin(age * 0.28F) * 0.28F;
        // These angles grow without limit as age rises, giving a steady spin rather than a
        // back-and-forth swing.
        voidRing.zRot = age * 0.08F;
        cloudStep.yRot = age * 0.16F;
        soulAvatar.getChild("halo").zRot = age * 0.035F;
        ModelPart leftArm = soulAvatar.getChild("left_arm");
        ModelPart rightArm = soulAvatar.getChild("right_arm");
        leftArm.xRot = Mth.sin(age * 0.08F) * 0.06F;
        rightArm.xRot = -Mth.sin(age * 0.08F) * 0.06F;
        // zRot is reset here because only the strike branch below sets it, so a finished strike
        // does not leave the arm rolled.
        leftArm.zRot = 0.0F;
        rightArm.zRot = 0.0F;
        // A strike lasts 8 ticks. The render state's default of 1000 falls outside this window, so
        // the avatar stays idle until the age is set inside it.
        if (state.avatarAttackAge >= 0.0F && state.avatarAttackAge < 8.0F) {
            // Half a sine wave: 0 at age 0, 1 at age 4, and back near 0 at age 8, so at its peak
            // the arm reaches xRot -2.15 rad and returns.
            float strike = Mth.sin(state.avatarAttackAge / 8.0F * Mth.PI);
            ModelPart strikingArm = state.avatarLeftArm ? leftArm : rightArm;
            strikingArm.xRot = -2.15F * strike;
            strikingArm.zRot = (state.avatarLeftArm ? -0.18F : 0.18F) * strike;
        }
        soulAvatar.y = Mth.sin(age * 0.1F) * 0.8F;
        palm.zRot = Mth.sin(age * 0.14F) * 0.04F;
        for (int i = 0; i < 4; i++) {
            // Setting xRot here replaces the -0.1396 tilt from the build with -0.14 plus a ±0.025
            // wave, shifted 0.6 rad per finger.
            palm.getChild("finger_" + i).xRot = -0.14F + Mth.sin(age * 0.09F + i * 0.6F) * 0.025F;
        }
        heavenGourd.yRot = age * 0.035F;
        heavenGourd.y = Mth.sin(age * 0.1F) * 0.45F;
        for (int i = 0; i < 4; i++) {
            ModelPart sealPart = heavenGourd.getChild("seal_" + i);
            // This replaces the y of 3.0 given to each seal at build time, so the seals bob ±1.4
            // around the gourd's own y, each offset in phase by its index.
            sealPart.y = Mth.sin(age * 0.16F + i) * 1.4F;
        }
        imperialSeal.y = Mth.sin(age * 0.07F) * 0.75F;
        imperialSeal.yRot = Mth.sin(age * 0.035F) * 0.1F;
        nirvanaLotus.yRot = age * 0.025F;
        nirvanaLotus.y = Mth.sin(age * 0.11F) * 0.35F;
    }
}
