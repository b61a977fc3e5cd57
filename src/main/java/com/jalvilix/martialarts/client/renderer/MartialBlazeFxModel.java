/*
 * Builds and animates one effect model that holds three separate part groups: a widening flame
 * cone built from four chained stages, a bird figure, and a second cone with the same geometry.
 * createBodyLayer bakes all three under the root on a 128x64 texture. The constructor fetches the
 * animated parts by name along the same parent chains. setupAnim hides every group, then shows and
 * animates only the group whose case matches the name of the state's variant. All motion is driven
 * by the state's age in ticks and is added to the baked pose.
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
 * Combined mesh for the three variant blazes. Exactly one part-group is
 * visible per frame based on {@link TechniqueEffectRenderState#variant}.
 *
 * <p>Texture atlas {@code 128x64}.
 *
 * <ul>
 *   <li>{@link #dragonFlame}: 4 nested cubes radiating outward along -Z, with
 *       cross-fins on the outer cubes.</li>
 *   <li>{@link #phoenixBlaze}: bird composite - body, head, 2 wings
 *       (each with primary + secondary feathers), tail with 5 plumes,
 *       halo.</li>
 *   <li>{@link #azureBreath}: same nested-cube shape as dragon flame.</li>
 * </ul>
 */
public final class MartialBlazeFxModel extends EntityModel<TechniqueEffectRenderState> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "martial_blaze_fx"), "main");

    /**
     * The gouts form a parent chain, so a rotation on an earlier gout also turns every gout after
     * it.
     */
    private final ModelPart dragonFlame;
    private final ModelPart dragonFlameGout0;
    private final ModelPart dragonFlameGout1;
    private final ModelPart dragonFlameGout2;
    private final ModelPart dragonFlameGout3;

    private final ModelPart phoenixBlaze;
    private final ModelPart phoenixBlazeBody;
    private final ModelPart phoenixBlazeHead;
    private final ModelPart phoenixBlazeWingLeft;
    private final ModelPart phoenixBlazeWingRight;
    private final ModelPart phoenixBlazeTail;
    private final ModelPart phoenixBlazeHalo;

    private final ModelPart azureBreath;
    private final ModelPart azureBreathGout0;
    private final ModelPart azureBreathGout1;
    private final ModelPart azureBreathGout2;
    private final ModelPart azureBreathGout3;

    /**
     * The lookups follow the parent chains built in createBodyLayer; part names and nesting there
     * must stay in step with these calls.
     */
    public MartialBlazeFxModel(ModelPart root) {
        super(root);
        this.dragonFlame = root.getChild("dragon_flame");
        this.dragonFlameGout0 = dragonFlame.getChild("gout0");
        this.dragonFlameGout1 = dragonFlameGout0.getChild("gout1");
        this.dragonFlameGout2 = dragonFlameGout1.getChild("gout2");
        this.dragonFlameGout3 = dragonFlameGout2.getChild("gout3");

        this.phoenixBlaze = root.getChild("phoenix_blaze");
        this.phoenixBlazeBody = phoenixBlaze.getChild("body");
        this.phoenixBlazeHead = phoenixBlazeBody.getChild("head");
        this.phoenixBlazeWingLeft = phoenixBlazeBody.getChild("wing_left");
        this.phoenixBlazeWingRight = phoenixBlazeBody.getChild("wing_right");
        this.phoenixBlazeTail = phoenixBlazeBody.getChild("tail");
        this.phoenixBlazeHalo = phoenixBlazeBody.getChild("halo");

        this.azureBreath = root.getChild("azure_breath");
        this.azureBreathGout0 = azureBreath.getChild("gout0");
        this.azureBreathGout1 = azureBreathGout0.getChild("gout1");
        this.azureBreathGout2 = azureBreathGout1.getChild("gout2");
        this.azureBreathGout3 = azureBreathGout2.getChild("gout3");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // ---------------- Dragon flame ----------------
        // Each gout is a child of the previous one, offset further along -Z.
        PartDefinition dragonFlame = root.addOrReplaceChild("dragon_flame",
                CubeListBuilder.create(),
                PartPose.offset(0F, -8F, 0F));
        // The group pivot sits 8 units above the first cube (-8, then +8), so a roll on the group
        // swings the cone about a point above its base.
        PartDefinition dragonFlameGout0 = dragonFlame.addOrReplaceChild("gout0",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.6F, -1.6F, -4.5F, 3.2F, 3.2F, 4.5F),
                PartPose.offset(0F, 8F, -2F));
        // Each gout starts just before the previous one ends. In group space gout0 spans z -2 to
        // -6.5, gout1 -6 to -11, gout2 -10.6 to -16.1 and gout3 -15.8 to -21.8. Widths grow 3.2,
        // 4.8, 6.6 and 8.4, giving a cone without gaps.
        PartDefinition dragonFlameGout1 = dragonFlameGout0.addOrReplaceChild("gout1",
                CubeListBuilder.create().texOffs(0, 10).addBox(-2.4F, -2.4F, -5F, 4.8F, 4.8F, 5F)
                        .texOffs(30, 0).addBox(-0.35F, -4.6F, -4.5F, 0.7F, 2.4F, 3.8F)
                        .texOffs(30, 8).addBox(-0.35F, 2.3F, -4.5F, 0.7F, 2.4F, 3.8F),
                PartPose.offset(0F, 0F, -4F));
        // From here each stage carries four thin fins, left, right, top and bottom, reaching out
        // from its cube; gout1 has only the top and bottom pair.
        PartDefinition dragonFlameGout2 = dragonFlameGout1.addOrReplaceChild("gout2",
                CubeListBuilder.create().texOffs(0, 22).addBox(-3.3F, -3.3F, -5.5F, 6.6F, 6.6F, 5.5F)
                        .texOffs(44, 0).addBox(-5.2F, -0.35F, -5F, 2.6F, 0.7F, 4.2F)
                        .texOffs(44, 8).addBox(2.6F, -0.35F, -5F, 2.6F, 0.7F, 4.2F)
                        .texOffs(58, 0).addBox(-0.35F, -5.8F, -5F, 0.7F, 2.6F, 4.2F)
                        .texOffs(58, 8).addBox(-0.35F, 3.2F, -5F, 0.7F, 2.6F, 4.2F),
                PartPose.offset(0F, 0F, -4.6F));
        dragonFlameGout2.addOrReplaceChild("gout3",
                CubeListBuilder.create().texOffs(0, 36).addBox(-4.2F, -4.2F, -6F, 8.4F, 8.4F, 6F)
                        .texOffs(72, 0).addBox(-6.4F, -0.35F, -5.5F, 3F, 0.7F, 4.6F)
                        .texOffs(72, 8).addBox(3.4F, -0.35F, -5.5F, 3F, 0.7F, 4.6F)
                        .texOffs(86, 0).addBox(-0.35F, -7.2F, -5.5F, 0.7F, 3F, 4.6F)
                        .texOffs(86, 8).addBox(-0.35F, 4.2F, -5.5F, 0.7F, 3F, 4.6F),
                PartPose.offset(0F, 0F, -5.2F));

        // ---------------- Phoenix blaze ----------------
        PartDefinition phoenixBlaze = root.addOrReplaceChild("phoenix_blaze",
                CubeListBuilder.create(),
                PartPose.offset(0F, -8F, 0F));
        // The body is pitched 0.3142 rad (18°), and head, wings, tail and halo are its children,
        // so they inherit that tilt.
        PartDefinition phoenixBlazeBody = phoenixBlaze.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0).addBox(-2F, -2F, -3.5F, 4F, 4F, 7F)
                        .texOffs(0, 12).addBox(-1.4F, -3.1F, -1.5F, 2.8F, 1.2F, 4F),
                PartPose.offsetAndRotation(0F, 8F, 0F, 0.3142F, 0F, 0F));
        // The head is pitched -0.2443 rad against the body's tilt, leaving about 0.07 rad net. The
        // second box is a beak reaching z -4.6, past the head's front at -2.8, and the third rises
        // above the head's top.
        phoenixBlazeBody.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(24, 0).addBox(-1.4F, -1.9F, -2.8F, 2.8F, 2.8F, 3F)
                        .texOffs(36, 0).addBox(-0.6F, -0.9F, -4.6F, 1.2F, 1F, 1.9F)
                        .texOffs(24, 8).addBox(-0.35F, -4.1F, -1.6F, 0.7F, 2.4F, 2.6F),
                PartPose.offsetAndRotation(0F, -1.2F, -3.4F, -0.2443F, 0F, 0F));
        // Wing pivots sit at the inner edge (X=0) of each main wing cube so
        // rotation about Z folds the wing-tip in/out.
        phoenixBlazeBody.addOrReplaceChild("wing_left",
                CubeListBuilder.create().texOffs(46, 0).addBox(-7.5F, -0.4F, -1.6F, 7.5F, 0.8F, 4.4F)
                        .texOffs(46, 10).addBox(-11.5F, -0.35F, -0.6F, 4.6F, 0.7F, 3.4F)
                        .texOffs(46, 18).addBox(-7F, -0.3F, 2.6F, 6F, 0.6F, 1.8F),
                PartPose.offsetAndRotation(-1.9F, -1F, -1.2F, 0F, 0.2443F, -0.4538F));
        // The right wing mirrors the left: box x ranges, pivot x, yaw and roll are all negated.
        // Each wing stacks a main panel, a feather reaching past its tip and a feather trailing
        // behind it.
        phoenixBlazeBody.addOrReplaceChild("wing_right",
                CubeListBuilder.create().texOffs(46, 26).addBox(0F, -0.4F, -1.6F, 7.5F, 0.8F, 4.4F)
                        .texOffs(46, 36).addBox(6.9F, -0.35F, -0.6F, 4.6F, 0.7F, 3.4F)
                        .texOffs(46, 44).addBox(1F, -0.3F, 2.6F, 6F, 0.6F, 1.8F),
                PartPose.offsetAndRotation(1.9F, -1F, -1.2F, 0F, -0.2443F, 0.4538F));
        // Tail feather bundle: a center plume plus two symmetric pairs.
        phoenixBlazeBody.addOrReplaceChild("tail",
                CubeListBuilder.create().texOffs(0, 20).addBox(-0.4F, -0.3F, 0F, 0.8F, 0.6F, 7.5F)
                        .texOffs(0, 30).addBox(-2.2F, -0.3F, 0.5F, 0.8F, 0.6F, 6.5F)
                        .texOffs(0, 40).addBox(1.4F, -0.3F, 0.5F, 0.8F, 0.6F, 6.5F)
                        .texOffs(8, 20).addBox(-3.8F, -0.3F, 1.2F, 0.8F, 0.6F, 5.5F)
                        .texOffs(8, 30).addBox(3F, -0.3F, 1.2F, 0.8F, 0.6F, 5.5F),
                PartPose.offsetAndRotation(0F, 0.4F, 3.4F, 0.2443F, 0F, 0F));

        // Halo ring - 10x10 plane centered on its pivot.
        phoenixBlazeBody.addOrReplaceChild("halo",
                CubeListBuilder.create().texOffs(96, 0).addBox(-5F, -5F, -0.4F, 10F, 10F, 0.8F),
                PartPose.offset(0F, -1.5F, 4.2F));

        // ---------------- Azure breath ----------------
        // Same nested-cube topology as the dragon flame.
        PartDefinition azureBreath = root.addOrReplaceChild("azure_breath",
                CubeListBuilder.create(),
                PartPose.offset(0F, -8F, 0F));
        // Geometry and texture offsets repeat the dragon flame number for number, so a change to
        // one group must be copied to the other to keep them alike.
        PartDefinition azureBreathGout0 = azureBreath.addOrReplaceChild("gout0",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.6F, -1.6F, -4.5F, 3.2F, 3.2F, 4.5F),
                PartPose.offset(0F, 8F, -2F));
        PartDefinition azureBreathGout1 = azureBreathGout0.addOrReplaceChild("gout1",
                CubeListBuilder.create().texOffs(0, 10).addBox(-2.4F, -2.4F, -5F, 4.8F, 4.8F, 5F)
                        .texOffs(30, 0).addBox(-0.35F, -4.6F, -4.5F, 0.7F, 2.4F, 3.8F)
                        .texOffs(30, 8).addBox(-0.35F, 2.3F, -4.5F, 0.7F, 2.4F, 3.8F),
                PartPose.offset(0F, 0F, -4F));
        PartDefinition azureBreathGout2 = azureBreathGout1.addOrReplaceChild("gout2",
                CubeListBuilder.create().texOffs(0, 22).addBox(-3.3F, -3.3F, -5.5F, 6.6F, 6.6F, 5.5F)
                        .texOffs(44, 0).addBox(-5.2F, -0.35F, -5F, 2.6F, 0.7F, 4.2F)
                        .texOffs(44, 8).addBox(2.6F, -0.35F, -5F, 2.6F, 0.7F, 4.2F)
                        .texOffs(58, 0).addBox(-0.35F, -5.8F, -5F, 0.7F, 2.6F, 4.2F)
                        .texOffs(58, 8).addBox(-0.35F, 3.2F, -5F, 0.7F, 2.6F, 4.2F),
                PartPose.offset(0F, 0F, -4.6F));
        azureBreathGout2.addOrReplaceChild("gout3",
                CubeListBuilder.create().texOffs(0, 36).addBox(-4.2F, -4.2F, -6F, 8.4F, 8.4F, 6F)
                        .texOffs(72, 0).addBox(-6.4F, -0.35F, -5.5F, 3F, 0.7F, 4.6F)
                        .texOffs(72, 8).addBox(3.4F, -0.35F, -5.5F, 3F, 0.7F, 4.6F)
                        .texOffs(86, 0).addBox(-0.35F, -7.2F, -5.5F, 0.7F, 3F, 4.6F)
                        .texOffs(86, 8).addBox(-0.35F, 4.2F, -5.5F, 0.7F, 3F, 4.6F),
                PartPose.offset(0F, 0F, -5.2F));

        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(TechniqueEffectRenderState state) {
        // The offsets below are added, not assigned, so they build on the pose left by the super
        // call.
        super.setupAnim(state);

        // visible is written for all three groups on every frame, so a group shown for one variant
        // does not stay shown when the model next draws another.
        dragonFlame.visible = false;
        phoenixBlaze.visible = false;
        azureBreath.visible = false;

        float age = state.ageInTicks;
        float life = state.lifeProgress;

        // Matching uses the variant's name string, so a name that matches no case falls into the
        // default branch and leaves all three groups hidden.
        switch (state.variant.name()) {
            case "DRAGON_FLAME" -> {
                dragonFlame.visible = true;
                // Staggered sway along the gout chain.
                dragonFlameGout1.yRot += Mth.cos(age * 0.55F - 0.55F) * 0.07F;
                dragonFlameGout2.yRot += Mth.cos(age * 0.55F - 1.10F) * 0.07F;
                dragonFlameGout3.yRot += Mth.cos(age * 0.55F - 1.65F) * 0.07F;
                // Pitch sways at 0.48 rad/tick against the yaw's 0.55, with periods of about 13.1
                // and 11.4 ticks, so the two axes drift in and out of step. Through the chain, the
                // tip can yaw by up to 3 × 0.07 = 0.21 rad.
                dragonFlameGout1.xRot += Mth.sin(age * 0.48F - 0.50F) * 0.06F;
                dragonFlameGout2.xRot += Mth.sin(age * 0.48F - 1.00F) * 0.06F;
                dragonFlameGout3.xRot += Mth.sin(age * 0.48F - 1.50F) * 0.06F;
                // A group roll of ±0.04 rad about the raised pivot shifts the cone base sideways
                // by at most about 8 × 0.04 ≈ 0.32 units.
                dragonFlame.zRot += Mth.sin(age * 0.4F) * 0.04F;
            }
            case "PHOENIX_BLAZE" -> {
                phoenixBlaze.visible = true;
                // One flap value is subtracted on the left and added on the right, matching the
                // mirrored baked rolls of ∓0.4538, so both wings rise and fall together; at the
                // peak the rolls reach ∓0.7338 rad.
                float wingFlap = Mth.sin(age * 0.4F) * 0.28F;
                phoenixBlazeWingLeft.zRot -= wingFlap;
                phoenixBlazeWingRight.zRot += wingFlap;
                // The tail nods ±0.08 rad about its baked 0.2443 pitch. Its plumes end at z 7.5
                // for the centre and 7.0 and 6.7 for the pairs moving outward, so the fan tapers
                // at the sides.
                phoenixBlazeTail.xRot += Mth.sin(age * 0.5F) * 0.08F;
                // The halo spins without bound at 0.2 rad per tick, one turn every ≈31.4 ticks. It
                // is a 10x10 plane behind the body, so rolling about Z turns it within its own
                // plane.
                phoenixBlazeHalo.zRot += age * 0.2F;
                // Head bob.
                phoenixBlazeHead.xRot += Mth.sin(age * 0.3F) * 0.05F;
            }
            case "AZURE_BREATH" -> {
                azureBreath.visible = true;
                azureBreathGout1.yRot += Mth.cos(age * 0.55F - 0.55F) * 0.07F;
                azureBreathGout2.yRot += Mth.cos(age * 0.55F - 1.10F) * 0.07F;
                azureBreathGout3.yRot += Mth.cos(age * 0.55F - 1.65F) * 0.07F;
                azureBreathGout1.xRot += Mth.sin(age * 0.48F - 0.50F) * 0.06F;
                azureBreathGout2.xRot += Mth.sin(age * 0.48F - 1.00F) * 0.06F;
                azureBreathGout3.xRot += Mth.sin(age * 0.48F - 1.50F) * 0.06F;
                azureBreath.zRot += Mth.sin(age * 0.4F) * 0.04F;
            }
            default -> {
            }
        }
    }
}
