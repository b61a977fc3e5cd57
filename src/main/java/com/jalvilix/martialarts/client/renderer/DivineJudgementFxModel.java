/*
 * Builds and animates one technique effect: a zig-zag lightning trunk of chained, tapering boxes
 * with two forks, a flat eight-segment gate ring with a disc, and a six-segment star with a tilted
 * core, all under one divine_judgement part. The constructor must receive a root baked from
 * createBodyLayer, since it fetches each part by the same names and nesting. setupAnim hides the
 * group and shows and spins it only when the state's variant is DIVINE_JUDGEMENT.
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

public final class DivineJudgementFxModel extends EntityModel<TechniqueEffectRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "divine_judgement_fx"), "main");

    /**
     * Parent of every other part; a part that isn't visible skips its children too, so this one
     * flag shows or hides the whole effect.
     */
    private final ModelPart divineJudgement;

    /**
     * Top of the trunk: bolt1 to bolt5 and both forks descend from it, so hiding it blinks the
     * entire lightning column.
     */
    private final ModelPart divineJudgementBolt0;
    private final ModelPart divineJudgementBolt1;
    private final ModelPart divineJudgementBolt2;
    private final ModelPart divineJudgementBolt3;
    private final ModelPart divineJudgementBolt4;
    private final ModelPart divineJudgementBolt5;
    private final ModelPart divineJudgementForkB;
    private final ModelPart divineJudgementForkA;

    private final ModelPart divineJudgementGate;
    private final ModelPart divineJudgementGateDisc;

    private final ModelPart divineJudgementStar;
    private final ModelPart divineJudgementStarCore;

    /**
     * ModelPart.getChild throws when a name is missing, so a root from any other layer definition
     * fails here rather than at render time.
     */
    public DivineJudgementFxModel(ModelPart root) {
        super(root);
        this.divineJudgement = root.getChild("divine_judgement");

        // ---- Lightning column ----
        // Trunk of chained boxes bending zig-zag and tapering, with two side forks.
        this.divineJudgementBolt0 = this.divineJudgement.getChild("bolt0");
        this.divineJudgementBolt1 = this.divineJudgementBolt0.getChild("bolt1");
        this.divineJudgementBolt2 = this.divineJudgementBolt1.getChild("bolt2");
        this.divineJudgementBolt3 = this.divineJudgementBolt2.getChild("bolt3");
        this.divineJudgementBolt4 = this.divineJudgementBolt3.getChild("bolt4");
        this.divineJudgementBolt5 = this.divineJudgementBolt4.getChild("bolt5");
        this.divineJudgementForkB = this.divineJudgementBolt3.getChild("fork_b");
        this.divineJudgementForkA = this.divineJudgementBolt2.getChild("fork_a");

        // ---- Gate: a ring of segments with a disc ----
        this.divineJudgementGate = this.divineJudgement.getChild("gate");
        this.divineJudgementGateDisc = this.divineJudgementGate.getChild("gate_disc");

        // ---- Star: a ring of segments around a rotated core cube ----
        this.divineJudgementStar = this.divineJudgement.getChild("star");
        this.divineJudgementStarCore = this.divineJudgementStar.getChild("star_core");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The star's +20.5 offset cancels this -20.5 and puts the star at the model origin, while
        // the gate lands at y -42 and the trunk top at -38.5; negative y is up in model space.
        PartDefinition divineJudgement = root.addOrReplaceChild(
                "divine_judgement",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, -20.5F, 0.0F));

        // Each bolt grows downward from its pivot, and each child pivots just short of its
        // parent's lower end (bolt1 at 7.0 on a 7.5 box) so the joints overlap. zRot alternates
        // sign and compounds down the chain: 0.2443 plus bolt1's -0.4538 leaves bolt1 at -0.2095
        // rad, bolt2 back at +0.2094.
        PartDefinition divineJudgementBolt0 = divineJudgement.addOrReplaceChild(
                "bolt0",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.3F, 0.0F, -1.3F, 2.6F, 7.5F, 2.6F),
                PartPose.offsetAndRotation(0.0F, -18.0F, 0.0F, 0.0F, 0.0F, 0.2443F));

        PartDefinition divineJudgementBolt1 = divineJudgementBolt0.addOrReplaceChild(
                "bolt1",
                CubeListBuilder.create().texOffs(12, 0).addBox(-1.2F, 0.0F, -1.2F, 2.4F, 7.0F, 2.4F),
                PartPose.offsetAndRotation(2.0F, 7.0F, 0.0F, 0.0F, 0.0F, -0.4538F));

        PartDefinition divineJudgementBolt2 = divineJudgementBolt1.addOrReplaceChild(
                "bolt2",
                CubeListBuilder.create().texOffs(24, 0).addBox(-1.1F, 0.0F, -1.1F, 2.2F, 6.6F, 2.2F),
                PartPose.offsetAndRotation(-2.3F, 6.6F, 0.0F, 0.0F, 0.0F, 0.4189F));

        PartDefinition divineJudgementBolt3 = divineJudgementBolt2.addOrReplaceChild(
                "bolt3",
                CubeListBuilder.create().texOffs(36, 0).addBox(-0.95F, 0.0F, -0.95F, 1.9F, 6.2F, 1.9F),
                PartPose.offsetAndRotation(2.0F, 6.2F, 0.0F, 0.0F, 0.0F, -0.3491F));

        PartDefinition divineJudgementBolt4 = divineJudgementBolt3.addOrReplaceChild(
                "bolt4",
                CubeListBuilder.create().texOffs(48, 0).addBox(-0.8F, 0.0F, -0.8F, 1.6F, 5.8F, 1.6F),
                PartPose.offsetAndRotation(-1.6F, 5.8F, 0.0F, 0.0F, 0.0F, 0.2793F));

        divineJudgementBolt4.addOrReplaceChild(
                "bolt5",
                CubeListBuilder.create().texOffs(60, 0).addBox(-0.6F, 0.0F, -0.6F, 1.2F, 5.6F, 1.2F),
                PartPose.offsetAndRotation(1.2F, 5.4F, 0.0F, 0.0F, 0.0F, -0.1745F));

        // Each fork's second box starts 0.2 before the first ends (4.0 on 4.2, 4.6 on 4.8),
        // keeping the kinked branch joined.
        divineJudgementBolt3.addOrReplaceChild(
                "fork_b",
                CubeListBuilder.create()
                        .texOffs(88, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.2F, 1.0F)
                        .texOffs(96, 0).addBox(-0.4F, 4.0F, -0.5F, 0.8F, 3.0F, 0.8F),
                PartPose.offsetAndRotation(0.8F, 1.2F, 0.0F, 0.0F, 0.0F, -0.8378F));

        divineJudgementBolt2.addOrReplaceChild(
                "fork_a",
                CubeListBuilder.create()
                        .texOffs(72, 0).addBox(-0.55F, 0.0F, -0.55F, 1.1F, 4.8F, 1.1F)
                        .texOffs(80, 0).addBox(-0.45F, 4.6F, -0.55F, 0.9F, 3.6F, 0.9F),
                PartPose.offsetAndRotation(-0.9F, 1.4F, 0.0F, 0.0F, 0.0F, 0.9076F));

        // Segment centres lie 8 from the axis at 45° steps: the second box centres at (3.2569+2.4,
        // 5.0569+0.6) = (5.6569, 5.6569), which is 8·cos 45° on both axes.
        PartDefinition gate = divineJudgement.addOrReplaceChild("gate",
                CubeListBuilder.create()
                        .texOffs(0, 14).addBox(-2.4F, -0.5F, 7.4F, 4.8F, 1.0F, 1.2F)
                        .texOffs(0, 14).addBox(3.2569F, -0.5F, 5.0569F, 4.8F, 1.0F, 1.2F)
                        .texOffs(0, 14).addBox(5.6F, -0.5F, -0.6F, 4.8F, 1.0F, 1.2F)
                        .texOffs(0, 14).addBox(3.2569F, -0.5F, -6.2569F, 4.8F, 1.0F, 1.2F)
                        .texOffs(0, 14).addBox(-2.4F, -0.5F, -8.6F, 4.8F, 1.0F, 1.2F)
                        .texOffs(0, 14).addBox(-8.0569F, -0.5F, -6.2569F, 4.8F, 1.0F, 1.2F)
                        .texOffs(0, 14).addBox(-10.4F, -0.5F, -0.6F, 4.8F, 1.0F, 1.2F)
                        .texOffs(0, 14).addBox(-8.0569F, -0.5F, 5.0569F, 4.8F, 1.0F, 1.2F),
                PartPose.offset(0.0F, -21.5F, 0.0F));

        gate.addOrReplaceChild("gate_disc",
                CubeListBuilder.create().texOffs(0, 20).addBox(-6.0F, -0.3F, -6.0F, 12.0F, 0.6F, 12.0F),
                PartPose.offsetAndRotation(0.0F, 0.4F, 0.0F, 0.0F, 0.384F, 0.0F));

        // Six segments at 60° steps on radius 3.4: (0.1945+2.75, 1.1+0.6) = (2.9445, 1.7), i.e.
        // 3.4·cos 30° and 3.4·sin 30°.
        PartDefinition star = divineJudgement.addOrReplaceChild("star",
                CubeListBuilder.create()
                        .texOffs(0, 34).addBox(-2.75F, -0.4F, 2.8F, 5.5F, 0.8F, 1.2F)
                        .texOffs(0, 34).addBox(0.1945F, -0.4F, 1.1F, 5.5F, 0.8F, 1.2F)
                        .texOffs(0, 34).addBox(0.1945F, -0.4F, -2.3F, 5.5F, 0.8F, 1.2F)
                        .texOffs(0, 34).addBox(-2.75F, -0.4F, -4.0F, 5.5F, 0.8F, 1.2F)
                        .texOffs(0, 34).addBox(-5.6945F, -0.4F, -2.3F, 5.5F, 0.8F, 1.2F)
                        .texOffs(0, 34).addBox(-5.6945F, -0.4F, 1.1F, 5.5F, 0.8F, 1.2F),
                PartPose.offset(0.0F, 20.5F, 0.0F));

        star.addOrReplaceChild("star_core",
                CubeListBuilder.create().texOffs(0, 40).addBox(-1.6F, -1.6F, -1.6F, 3.2F, 3.2F, 3.2F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.7854F));

        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(TechniqueEffectRenderState state) {
        // The base call restores every part's rest pose, so the += and -= below add to rest angles
        // each frame instead of accumulating; visibility isn't part of that pose, hence the
        // explicit hide.
        super.setupAnim(state);
        // Hidden unless the state's variant is this effect.
        divineJudgement.visible = false;

        float age = state.ageInTicks;
        float p = state.lifeProgress;

        switch (state.variant.name()) {
            case "DIVINE_JUDGEMENT" -> {
                this.divineJudgement.visible = true;
                // Flicker the bolt so it reads as lightning.
                this.divineJudgementBolt0.visible = ((int) (age * 2.0F) & 3) != 0;
                // Gate and its disc spin in opposite directions.
                this.divineJudgementGate.yRot += age * 0.20F;
                // The disc rides the gate's +0.20 rad per tick, so it turns -0.15 rad per tick in
                // the effect's frame, starting from its 0.384 rest angle.
                this.divineJudgementGateDisc.yRot -= age * 0.35F;
                // Spin and tumble the star.
                this.divineJudgementStar.yRot += age * 0.50F;
                this.divineJudgementStarCore.xRot += age * 0.40F;
            }
            // Any other variant leaves the group hidden, so this model draws nothing.
            default -> {
            }
        }
    }
}
