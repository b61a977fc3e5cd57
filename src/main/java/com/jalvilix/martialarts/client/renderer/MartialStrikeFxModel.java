/*
 * Builds and animates the one-piece visual for a martial technique effect, picked per frame from
 * the variant held in TechniqueEffectRenderState. createBodyLayer defines eleven effect groups as
 * direct children of the root, each with its own nested parts and a 64 by 32 texture layout. The
 * constructor bakes that tree into fields by looking up the same child names. Each frame setupAnim
 * hides every group, shows only the one whose name matches the variant, and offsets that group's
 * parts from their defined pose using ageInTicks for looping motion and lifeProgress for one-way
 * travel. The constructor's lookups and createBodyLayer's names and nesting must stay in step.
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
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Multi-link claw arms, crescent wings, crescent void turning.
 * Rings: segments grow outward, crown spins. Chi/Shadow orb: crystal rotation. Ember fan:
 *    pendulum feathers, drifting cinders, spinning hub.
 */
public final class MartialStrikeFxModel extends EntityModel<TechniqueEffectRenderState> {

    /**
     * Layer key made from the namespace "martialarts", the path "martial_strike_fx" and the layer
     * name "main". The ModelPart passed to the constructor must be baked from createBodyLayer,
     * because every getChild call below looks up a name that only that definition creates.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "martial_strike_fx"), "main");
    /**
     * Each first name on these lines is the top-level group whose visible flag setupAnim toggles.
     * The names after it are the nested parts that setupAnim turns or moves for that group.
     */
    private final ModelPart tigerClaw,tigerClawClawMid,tigerClawClawLeft,tigerClawClawRight;
    private final ModelPart bloodClaw,bloodClawClawMid,bloodClawClawLeft,bloodClawClawRight;
    private final ModelPart craneWing,craneWingWingC,craneWingWingL1,craneWingWingL2,craneWingWingR1,craneWingWingR2,craneWingFeathers;
    private final ModelPart voidCrescent,voidCrescentCresC,voidCrescentCresL1,voidCrescentCresL2,voidCrescentCresR1,voidCrescentCresR2;
    private final ModelPart chiOrb,chiOrbCore,chiOrbShellA,chiOrbShellB,chiOrbTail;
    private final ModelPart shadowOrb,shadowOrbCore,shadowOrbShellA,shadowOrbShellB,shadowOrbTail;
    /**
     * The ring0 to ring7 fields on these three lines fetch the same parts that the segment arrays
     * below hold. setupAnim only reaches the segments through the arrays.
     */
    private final ModelPart novaRing,novaRingRing0,novaRingRing1,novaRingRing2,novaRingRing3,novaRingRing4,novaRingRing5,novaRingRing6,novaRingRing7,novaRingDomeA,novaRingDomeB,novaRingDomeC,novaRingCrown;
    private final ModelPart stormRing,stormRingRing0,stormRingRing1,stormRingRing2,stormRingRing3,stormRingRing4,stormRingRing5,stormRingRing6,stormRingRing7,stormRingDomeA,stormRingDomeB,stormRingDomeC,stormRingCrown;
    private final ModelPart tideRing,tideRingRing0,tideRingRing1,tideRingRing2,tideRingRing3,tideRingRing4,tideRingRing5,tideRingRing6,tideRingRing7,tideRingDomeA,tideRingDomeB,tideRingDomeC,tideRingCrown;
    private final ModelPart venomGlob,venomGlobCore,venomGlobShellA,venomGlobShellB,venomGlobTail;
    private final ModelPart emberFan,emberFanHub,emberFanFeather0,emberFanFeather1,emberFanFeather2,emberFanFeather3,emberFanFeather4,emberFanCinders;
    /**
     * Length 8 matches the eight children ring0 to ring7 that createBodyLayer adds under each ring
     * group. A ninth segment would need both a larger array and the loop bound in the constructor
     * changed.
     */
    private final ModelPart[] novaRingSegs = new ModelPart[8];
    private final ModelPart[] stormRingSegs = new ModelPart[8];
    private final ModelPart[] tideRingSegs = new ModelPart[8];

    /**
     * Each lookup must follow the nesting set up in createBodyLayer. For example, claw_left is
     * fetched from claw_mid, not from tiger_claw, because it is defined there. A lookup against
     * the wrong parent fails when the model is built.
     */
    public MartialStrikeFxModel(ModelPart root) {
        super(root);
        tigerClaw = root.getChild("tiger_claw");
        tigerClawClawMid = tigerClaw.getChild("claw_mid");
        tigerClawClawLeft = tigerClawClawMid.getChild("claw_left");
        tigerClawClawRight = tigerClawClawMid.getChild("claw_right");
        bloodClaw = root.getChild("blood_claw");
        bloodClawClawMid = bloodClaw.getChild("claw_mid");
        bloodClawClawLeft = bloodClawClawMid.getChild("claw_left");
        bloodClawClawRight = bloodClawClawMid.getChild("claw_right");
        craneWing = root.getChild("crane_wing");
        craneWingWingC = craneWing.getChild("wing_c");
        craneWingWingL1 = craneWingWingC.getChild("wing_l1");
        craneWingWingL2 = craneWingWingL1.getChild("wing_l2");
        craneWingWingR1 = craneWingWingC.getChild("wing_r1");
        craneWingWingR2 = craneWingWingR1.getChild("wing_r2");
        craneWingFeathers = craneWingWingC.getChild("feathers");
        voidCrescent = root.getChild("void_crescent");
        voidCrescentCresC = voidCrescent.getChild("cres_c");
        voidCrescentCresL1 = voidCrescentCresC.getChild("cres_l1");
        voidCrescentCresL2 = voidCrescentCresL1.getChild("cres_l2");
        voidCrescentCresR1 = voidCrescentCresC.getChild("cres_r1");
        voidCrescentCresR2 = voidCrescentCresR1.getChild("cres_r2");
        chiOrb = root.getChild("chi_orb");
        chiOrbCore = chiOrb.getChild("core");
        chiOrbShellA = chiOrbCore.getChild("shell_a");
        chiOrbShellB = chiOrbCore.getChild("shell_b");
        chiOrbTail = chiOrbCore.getChild("tail");
        shadowOrb = root.getChild("shadow_orb");
        shadowOrbCore = shadowOrb.getChild("core");
        shadowOrbShellA = shadowOrbCore.getChild("shell_a");
        shadowOrbShellB = shadowOrbCore.getChild("shell_b");
        shadowOrbTail = shadowOrbCore.getChild("tail");
        novaRing = root.getChild("nova_ring");
        novaRingRing0 = novaRing.getChild("ring0");
        novaRingRing1 = novaRing.getChild("ring1");
        novaRingRing2 = novaRing.getChild("ring2");
        novaRingRing3 = novaRing.getChild("ring3");
        novaRingRing4 = novaRing.getChild("ring4");
        novaRingRing5 = novaRing.getChild("ring5");
        novaRingRing6 = novaRing.getChild("ring6");
        novaRingRing7 = novaRing.getChild("ring7");
        novaRingDomeA = novaRing.getChild("dome_a");
        novaRingDomeB = novaRing.getChild("dome_b");
        novaRingDomeC = novaRing.getChild("dome_c");
        novaRingCrown = novaRing.getChild("crown");
        stormRing = root.getChild("storm_ring");
        stormRingRing0 = stormRing.getChild("ring0");
        stormRingRing1 = stormRing.getChild("ring1");
        stormRingRing2 = stormRing.getChild("ring2");
        stormRingRing3 = stormRing.getChild("ring3");
        stormRingRing4 = stormRing.getChild("ring4");
        stormRingRing5 = stormRing.getChild("ring5");
        stormRingRing6 = stormRing.getChild("ring6");
        stormRingRing7 = stormRing.getChild("ring7");
        stormRingDomeA = stormRing.getChild("dome_a");
        stormRingDomeB = stormRing.getChild("dome_b");
        stormRingDomeC = stormRing.getChild("dome_c");
        stormRingCrown = stormRing.getChild("crown");
        tideRing = root.getChild("tide_ring");
        tideRingRing0 = tideRing.getChild("ring0");
        tideRingRing1 = tideRing.getChild("ring1");
        tideRingRing2 = tideRing.getChild("ring2");
        tideRingRing3 = tideRing.getChild("ring3");
        tideRingRing4 = tideRing.getChild("ring4");
        tideRingRing5 = tideRing.getChild("ring5");
        tideRingRing6 = tideRing.getChild("ring6");
        tideRingRing7 = tideRing.getChild("ring7");
        tideRingDomeA = tideRing.getChild("dome_a");
        tideRingDomeB = tideRing.getChild("dome_b");
        tideRingDomeC = tideRing.getChild("dome_c");
        tideRingCrown = tideRing.getChild("crown");
        venomGlob = root.getChild("venom_glob");
        venomGlobCore = venomGlob.getChild("core");
        venomGlobShellA = venomGlobCore.getChild("shell_a");
        venomGlobShellB = venomGlobCore.getChild("shell_b");
        venomGlobTail = venomGlobCore.getChild("tail");
        emberFan = root.getChild("ember_fan");
        emberFanHub = emberFan.getChild("hub");
        emberFanFeather0 = emberFanHub.getChild("feather0");
        emberFanFeather1 = emberFanHub.getChild("feather1");
        emberFanFeather2 = emberFanHub.getChild("feather2");
        emberFanFeather3 = emberFanHub.getChild("feather3");
        emberFanFeather4 = emberFanHub.getChild("feather4");
        emberFanCinders = emberFan.getChild("cinders");
        // Fills the three segment arrays by building the names "ring0" to "ring7". Index i always
        // holds the segment defined at angle i times 45 degrees, so iteration order matches the
        // layout around the ring.
        for (int i = 0; i < 8; i++) {
            novaRingSegs[i] = novaRing.getChild("ring" + i);
            stormRingSegs[i] = stormRing.getChild("ring" + i);
            tideRingSegs[i] = tideRing.getChild("ring" + i);
        }
    }

    /**
     * Every group root is an empty part offset to y -8 or -9. Its first child adds +8 or +9 back,
     * so the visible geometry pivots near y 0, while setupAnim can still shift the whole effect by
     * moving the group root. Angles are in radians: 0.4189 is about 24 degrees, 0.5236 is 30,
     * 0.7854 is 45 and 1.5708 is 90.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Tiger claw arm
        PartDefinition tigerClaw = root.addOrReplaceChild("tiger_claw", CubeListBuilder.create(), PartPose.offset(0f, -9f, 0f));
        // Three flat 0.7-thick boxes stacked along y from -6.6 to 2.6 form one claw. The wider
        // middle box is 4.4 across. The base z roll of -0.4189 is the tilt that setupAnim adds its
        // rake offset to.
        PartDefinition tigerClawClawMid = tigerClaw.addOrReplaceChild("claw_mid", CubeListBuilder.create().texOffs(0, 0).addBox(-1.6f, -6.6f, -0.35f, 3.2f, 4.5f, 0.7f).texOffs(0, 6).addBox(-2.2f, -3.2f, -0.35f, 4.4f, 3.6f, 0.7f).texOffs(0, 12).addBox(-1.6f, -0.4f, -0.35f, 3.2f, 3.0f, 0.7f), PartPose.offsetAndRotation(0f, 9f, -4f, 0, 0, -0.4189f));
        // The side claws are children of claw_mid, so they inherit its animated roll and rake as
        // one hand. Their opposite rolls of plus and minus 0.2269 splay them about 13 degrees away
        // from the middle claw.
        tigerClawClawMid.addOrReplaceChild("claw_left", CubeListBuilder.create().texOffs(16, 0).addBox(-1.6f, -6.6f, -0.35f, 3.2f, 4.5f, 0.7f).texOffs(16, 6).addBox(-2.2f, -3.2f, -0.35f, 4.4f, 3.6f, 0.7f).texOffs(16, 12).addBox(-1.6f, -0.4f, -0.35f, 3.2f, 3.0f, 0.7f), PartPose.offsetAndRotation(-4.6f, 0.6f, 0.4f, 0, 0, 0.2269f));
        tigerClawClawMid.addOrReplaceChild("claw_right", CubeListBuilder.create().texOffs(32, 0).addBox(-1.6f, -6.6f, -0.35f, 3.2f, 4.5f, 0.7f).texOffs(32, 6).addBox(-2.2f, -3.2f, -0.35f, 4.4f, 3.6f, 0.7f).texOffs(32, 12).addBox(-1.6f, -0.4f, -0.35f, 3.2f, 3.0f, 0.7f), PartPose.offsetAndRotation(4.6f, -0.6f, 0.4f, 0, 0, -0.2269f));
        // Blood claw arm (same shape)
        PartDefinition bloodClaw = root.addOrReplaceChild("blood_claw", CubeListBuilder.create(), PartPose.offset(0f, -9f, 0f));
        // Geometry, texture offsets and poses copy the tiger claw exactly. A shape change made to
        // one claw group has to be repeated here to keep the two matching.
        PartDefinition bloodClawClawMid = bloodClaw.addOrReplaceChild("claw_mid", CubeListBuilder.create().texOffs(0, 0).addBox(-1.6f, -6.6f, -0.35f, 3.2f, 4.5f, 0.7f).texOffs(0, 6).addBox(-2.2f, -3.2f, -0.35f, 4.4f, 3.6f, 0.7f).texOffs(0, 12).addBox(-1.6f, -0.4f, -0.35f, 3.2f, 3.0f, 0.7f), PartPose.offsetAndRotation(0f, 9f, -4f, 0, 0, -0.4189f));
        bloodClawClawMid.addOrReplaceChild("claw_left", CubeListBuilder.create().texOffs(16, 0).addBox(-1.6f, -6.6f, -0.35f, 3.2f, 4.5f, 0.7f).texOffs(16, 6).addBox(-2.2f, -3.2f, -0.35f, 4.4f, 3.6f, 0.7f).texOffs(16, 12).addBox(-1.6f, -0.4f, -0.35f, 3.2f, 3.0f, 0.7f), PartPose.offsetAndRotation(-4.6f, 0.6f, 0.4f, 0, 0, 0.2269f));
        bloodClawClawMid.addOrReplaceChild("claw_right", CubeListBuilder.create().texOffs(32, 0).addBox(-1.6f, -6.6f, -0.35f, 3.2f, 4.5f, 0.7f).texOffs(32, 6).addBox(-2.2f, -3.2f, -0.35f, 4.4f, 3.6f, 0.7f).texOffs(32, 12).addBox(-1.6f, -0.4f, -0.35f, 3.2f, 3.0f, 0.7f), PartPose.offsetAndRotation(4.6f, -0.6f, 0.4f, 0, 0, -0.2269f));
        // Crane wing: center + 2 segs each side
        PartDefinition craneWing = root.addOrReplaceChild("crane_wing", CubeListBuilder.create(), PartPose.offset(0f, -9f, 0f));
        // The centre plate sits 5.5 units toward negative z. That is the same direction setupAnim
        // later pushes the whole group as lifeProgress grows.
        PartDefinition craneWingWingC = craneWing.addOrReplaceChild("wing_c", CubeListBuilder.create().texOffs(0, 0).addBox(-3.2f, -1.4f, -0.3f, 6.4f, 2.8f, 0.6f), PartPose.offset(0f, 9f, -5.5f));
        PartDefinition craneWingWingL1 = craneWingWingC.addOrReplaceChild("wing_l1", CubeListBuilder.create().texOffs(0, 6).addBox(-2.6f, -1.2f, -0.3f, 5.2f, 2.4f, 0.6f), PartPose.offsetAndRotation(-4.4f, -0.5f, 0f, 0, 0, 0.4189f));
        // wing_l2 hangs off wing_l1, so the rolls add up along the chain. The outer segment ends
        // up about 0.4189 + 0.5236 = 0.94 rad from the centre plate, and the right side mirrors
        // this with negative angles.
        craneWingWingL1.addOrReplaceChild("wing_l2", CubeListBuilder.create().texOffs(0, 12).addBox(-2f, -1f, -0.3f, 4f, 2f, 0.6f), PartPose.offsetAndRotation(-3.6f, -1f, 0f, 0, 0, 0.5236f));
        PartDefinition craneWingWingR1 = craneWingWingC.addOrReplaceChild("wing_r1", CubeListBuilder.create().texOffs(0, 18).addBox(-2.6f, -1.2f, -0.3f, 5.2f, 2.4f, 0.6f), PartPose.offsetAndRotation(4.4f, -0.5f, 0f, 0, 0, -0.4189f));
        craneWingWingR1.addOrReplaceChild("wing_r2", CubeListBuilder.create().texOffs(0, 24).addBox(-2f, -1f, -0.3f, 4f, 2f, 0.6f), PartPose.offsetAndRotation(3.6f, -1f, 0f, 0, 0, -0.5236f));
        // Three narrow feather boxes at x -4.5, -0.7 and 3.1 share one part. A single x pitch,
        // 0.2094 at rest, therefore swings all three together.
        craneWingWingC.addOrReplaceChild("feathers", CubeListBuilder.create().texOffs(28, 0).addBox(-4.5f, 0f, -0.2f, 1.4f, 3.4f, 0.4f).texOffs(28, 6).addBox(-0.7f, 0.6f, -0.2f, 1.4f, 3.4f, 0.4f).texOffs(28, 12).addBox(3.1f, 0f, -0.2f, 1.4f, 3.4f, 0.4f), PartPose.offsetAndRotation(0f, 1f, 0.5f, 0.2094f, 0, 0));
        // Void crescent: center + 2 segs each side
        PartDefinition voidCrescent = root.addOrReplaceChild("void_crescent", CubeListBuilder.create(), PartPose.offset(0f, -9f, 0f));
        // The centre piece already carries a 0.4189 roll. setupAnim's spin is added on top of
        // that, and both side chains are children of cres_c, so the whole arc turns together.
        PartDefinition voidCrescentCresC = voidCrescent.addOrReplaceChild("cres_c", CubeListBuilder.create().texOffs(0, 0).addBox(-3f, -1.7f, -0.6f, 6f, 3.4f, 1.2f), PartPose.offsetAndRotation(0f, 9f, -5f, 0, 0, 0.4189f));
        PartDefinition voidCrescentCresL1 = voidCrescentCresC.addOrReplaceChild("cres_l1", CubeListBuilder.create().texOffs(0, 8).addBox(-2.6f, -1.5f, -0.6f, 5.2f, 3f, 1.2f), PartPose.offsetAndRotation(-4.2f, -0.7f, 0f, 0, 0, 0.4887f));
        // The outer segments shrink from 5.2 to 3.8 wide and roll a further 0.5934. Added to the
        // inner 0.4887, this bends the ends about 1.08 rad from the centre.
        voidCrescentCresL1.addOrReplaceChild("cres_l2", CubeListBuilder.create().texOffs(0, 16).addBox(-1.9f, -1.25f, -0.6f, 3.8f, 2.5f, 1.2f), PartPose.offsetAndRotation(-3.4f, -1.1f, 0f, 0, 0, 0.5934f));
        PartDefinition voidCrescentCresR1 = voidCrescentCresC.addOrReplaceChild("cres_r1", CubeListBuilder.create().texOffs(28, 0).addBox(-2.6f, -1.5f, -0.6f, 5.2f, 3f, 1.2f), PartPose.offsetAndRotation(4.2f, -0.7f, 0f, 0, 0, -0.4887f));
        voidCrescentCresR1.addOrReplaceChild("cres_r2", CubeListBuilder.create().texOffs(28, 8).addBox(-1.9f, -1.25f, -0.6f, 3.8f, 2.5f, 1.2f), PartPose.offsetAndRotation(3.4f, -1.1f, 0f, 0, 0, -0.5934f));
        // Chi orb (center): core + 2 rotating shells + tail
        PartDefinition chiOrb = root.addOrReplaceChild("chi_orb", CubeListBuilder.create(), PartPose.offset(0f, -8f, 0f));
        // The second box is 3 units wide but inflated by 1.4 on every side. It therefore spans 5.8
        // units and encloses the 4.4-unit core, using its own texture area at u 18.
        PartDefinition chiOrbCore = chiOrb.addOrReplaceChild("core", CubeListBuilder.create().texOffs(0, 0).addBox(-2.2f, -2.2f, -2.2f, 4.4f, 4.4f, 4.4f).texOffs(18, 0).addBox(-1.5f, -1.5f, -1.5f, 3f, 3f, 3f, new CubeDeformation(1.4F)), PartPose.offset(0f, 8f, 0f));
        // The two thin shells are tilted 45 degrees on two axes each, so they cross as diagonal
        // planes through the core. They are children of core, so the core's spin carries them as
        // well as their own.
        chiOrbCore.addOrReplaceChild("shell_a", CubeListBuilder.create().texOffs(0, 10).addBox(-3.1f, -3.1f, -0.35f, 6.2f, 6.2f, 0.7f), PartPose.offsetAndRotation(0f, 0f, 0f, 0.7854f, 0, 0.7854f));
        chiOrbCore.addOrReplaceChild("shell_b", CubeListBuilder.create().texOffs(0, 18).addBox(-3.1f, -0.35f, -3.1f, 6.2f, 0.7f, 6.2f), PartPose.offsetAndRotation(0f, 0f, 0f, -0.7854f, 0.7854f, 0f));
        // The tail starts at the core's back face (z 2.2) and runs toward positive z. It uses two
        // crossed long fins, then two shorter crossed fins starting 4.4 further back, so its
        // wobble in setupAnim swings from the core's centre.
        chiOrbCore.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(32, 10).addBox(-0.35f, -1.8f, 0f, 0.7f, 3.6f, 4.6f).texOffs(32, 18).addBox(-1.8f, -0.35f, 0f, 3.6f, 0.7f, 4.6f).texOffs(44, 10).addBox(-0.3f, -1.1f, 4.4f, 0.6f, 2.2f, 3.2f).texOffs(44, 16).addBox(-1.1f, -0.3f, 4.4f, 2.2f, 0.6f, 3.2f), PartPose.offset(0f, 0f, 2.2f));
        // Shadow orb (center): exact same crystal-burst as chi
        PartDefinition shadowOrb = root.addOrReplaceChild("shadow_orb", CubeListBuilder.create(), PartPose.offset(0f, -8f, 0f));
        // A duplicate of the chi orb tree under its own group. The names, boxes and poses match
        // one for one, so the shared animation code in setupAnim can treat both the same.
        PartDefinition shadowOrbCore = shadowOrb.addOrReplaceChild("core", CubeListBuilder.create().texOffs(0, 0).addBox(-2.2f, -2.2f, -2.2f, 4.4f, 4.4f, 4.4f).texOffs(18, 0).addBox(-1.5f, -1.5f, -1.5f, 3f, 3f, 3f, new CubeDeformation(1.4F)), PartPose.offset(0f, 8f, 0f));
        shadowOrbCore.addOrReplaceChild("shell_a", CubeListBuilder.create().texOffs(0, 10).addBox(-3.1f, -3.1f, -0.35f, 6.2f, 6.2f, 0.7f), PartPose.offsetAndRotation(0f, 0f, 0f, 0.7854f, 0, 0.7854f));
        shadowOrbCore.addOrReplaceChild("shell_b", CubeListBuilder.create().texOffs(0, 18).addBox(-3.1f, -0.35f, -3.1f, 6.2f, 0.7f, 6.2f), PartPose.offsetAndRotation(0f, 0f, 0f, -0.7854f, 0.7854f, 0f));
        shadowOrbCore.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(32, 10).addBox(-0.35f, -1.8f, 0f, 0.7f, 3.6f, 4.6f).texOffs(32, 18).addBox(-1.8f, -0.35f, 0f, 3.6f, 0.7f, 4.6f).texOffs(44, 10).addBox(-0.3f, -1.1f, 4.4f, 0.6f, 2.2f, 3.2f).texOffs(44, 16).addBox(-1.1f, -0.3f, 4.4f, 2.2f, 0.6f, 3.2f), PartPose.offset(0f, 0f, 2.2f));
        // Nova ring: 8 expanding segments + 3 dome bars + crown
        PartDefinition novaRing = root.addOrReplaceChild("nova_ring", CubeListBuilder.create(), PartPose.offset(0f, -8f, 0f));
        // Segments sit on a circle of radius 5.2 at y 9. Added to the group's -8 this gives y 1.
        // The even-numbered segments use texture row 28 and the odd ones row 24.
        novaRing.addOrReplaceChild("ring0", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offset(0f, 9f, 5.2f));
        // The diagonal position 3.677 is 5.2 times cos 45 degrees, so this segment lies on the
        // same 5.2 radius. Its y rotation of 0.7854 turns its long side along the circle. Each
        // next segment adds another 0.7854.
        novaRing.addOrReplaceChild("ring1", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(3.677f, 9f, 3.677f, 0, 0.7854f, 0));
        novaRing.addOrReplaceChild("ring2", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(5.2f, 9f, 0f, 0, 1.5708f, 0));
        novaRing.addOrReplaceChild("ring3", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(3.677f, 9f, -3.677f, 0, 2.3562f, 0));
        novaRing.addOrReplaceChild("ring4", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(0f, 9f, -5.2f, 0, 3.1416f, 0));
        novaRing.addOrReplaceChild("ring5", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(-3.677f, 9f, -3.677f, 0, 3.927f, 0));
        novaRing.addOrReplaceChild("ring6", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(-5.2f, 9f, -0f, 0, 4.7124f, 0));
        novaRing.addOrReplaceChild("ring7", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(-3.677f, 9f, 3.677f, 0, 5.4978f, 0));
        // The three dome bars share the pivot at y 8, net 0, with different yaw and roll. They
        // cross above the centre, and setupAnim leaves them at their defined pose.
        novaRing.addOrReplaceChild("dome_a", CubeListBuilder.create().texOffs(0, 0).addBox(-3.2f, -1.4f, -0.5f, 6.4f, 1f, 1f), PartPose.offsetAndRotation(0f, 8f, 0f, 0, 0, 0.3491f));
        novaRing.addOrReplaceChild("dome_b", CubeListBuilder.create().texOffs(0, 4).addBox(-3.2f, -1.4f, -0.5f, 6.4f, 1f, 1f), PartPose.offsetAndRotation(0f, 8f, 0f, 0, 1.5708f, -0.3491f));
        novaRing.addOrReplaceChild("dome_c", CubeListBuilder.create().texOffs(0, 8).addBox(-3.2f, -1.4f, -0.5f, 6.4f, 1f, 1f), PartPose.offsetAndRotation(0f, 8f, 0f, 0, 0.7854f, 1.2217f));
        // Pitched 90 degrees so the square plate lies flat at y 5.4, net -2.6. This is above the
        // segment circle at net 1, since model y grows downward. setupAnim's y spin then turns it
        // like a lid.
        novaRing.addOrReplaceChild("crown", CubeListBuilder.create().texOffs(0, 12).addBox(-2.4f, -2.4f, -0.4f, 4.8f, 4.8f, 0.8f), PartPose.offsetAndRotation(0f, 5.4f, 0f, 1.5708f, 0, 0));
        // Storm ring: 8 expanding segments + 3 dome bars + crown
        PartDefinition stormRing = root.addOrReplaceChild("storm_ring", CubeListBuilder.create(), PartPose.offset(0f, -8f, 0f));
        // Copy of the nova ring layout. Segment radius and angles must stay identical, because all
        // three ring cases scale positions the same way.
        stormRing.addOrReplaceChild("ring0", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offset(0f, 9f, 5.2f));
        stormRing.addOrReplaceChild("ring1", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(3.677f, 9f, 3.677f, 0, 0.7854f, 0));
        stormRing.addOrReplaceChild("ring2", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(5.2f, 9f, 0f, 0, 1.5708f, 0));
        stormRing.addOrReplaceChild("ring3", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(3.677f, 9f, -3.677f, 0, 2.3562f, 0));
        stormRing.addOrReplaceChild("ring4", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(0f, 9f, -5.2f, 0, 3.1416f, 0));
        stormRing.addOrReplaceChild("ring5", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(-3.677f, 9f, -3.677f, 0, 3.927f, 0));
        stormRing.addOrReplaceChild("ring6", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(-5.2f, 9f, -0f, 0, 4.7124f, 0));
        stormRing.addOrReplaceChild("ring7", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(-3.677f, 9f, 3.677f, 0, 5.4978f, 0));
        stormRing.addOrReplaceChild("dome_a", CubeListBuilder.create().texOffs(0, 0).addBox(-3.2f, -1.4f, -0.5f, 6.4f, 1f, 1f), PartPose.offsetAndRotation(0f, 8f, 0f, 0, 0, 0.3491f));
        stormRing.addOrReplaceChild("dome_b", CubeListBuilder.create().texOffs(0, 4).addBox(-3.2f, -1.4f, -0.5f, 6.4f, 1f, 1f), PartPose.offsetAndRotation(0f, 8f, 0f, 0, 1.5708f, -0.3491f));
        stormRing.addOrReplaceChild("dome_c", CubeListBuilder.create().texOffs(0, 8).addBox(-3.2f, -1.4f, -0.5f, 6.4f, 1f, 1f), PartPose.offsetAndRotation(0f, 8f, 0f, 0, 0.7854f, 1.2217f));
        stormRing.addOrReplaceChild("crown", CubeListBuilder.create().texOffs(0, 12).addBox(-2.4f, -2.4f, -0.4f, 4.8f, 4.8f, 0.8f), PartPose.offsetAndRotation(0f, 5.4f, 0f, 1.5708f, 0, 0));
        // Tide ring: 8 expanding segments + 3 dome bars + crown
        PartDefinition tideRing = root.addOrReplaceChild("tide_ring", CubeListBuilder.create(), PartPose.offset(0f, -8f, 0f));
        // Third copy of the ring layout. The same scaling and crown spin apply to it in setupAnim.
        tideRing.addOrReplaceChild("ring0", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offset(0f, 9f, 5.2f));
        tideRing.addOrReplaceChild("ring1", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(3.677f, 9f, 3.677f, 0, 0.7854f, 0));
        tideRing.addOrReplaceChild("ring2", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(5.2f, 9f, 0f, 0, 1.5708f, 0));
        tideRing.addOrReplaceChild("ring3", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(3.677f, 9f, -3.677f, 0, 2.3562f, 0));
        tideRing.addOrReplaceChild("ring4", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(0f, 9f, -5.2f, 0, 3.1416f, 0));
        tideRing.addOrReplaceChild("ring5", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(-3.677f, 9f, -3.677f, 0, 3.927f, 0));
        tideRing.addOrReplaceChild("ring6", CubeListBuilder.create().texOffs(0, 28).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(-5.2f, 9f, -0f, 0, 4.7124f, 0));
        tideRing.addOrReplaceChild("ring7", CubeListBuilder.create().texOffs(0, 24).addBox(-2.3f, -0.5f, -0.65f, 4.6f, 1f, 1.3f), PartPose.offsetAndRotation(-3.677f, 9f, 3.677f, 0, 5.4978f, 0));
        tideRing.addOrReplaceChild("dome_a", CubeListBuilder.create().texOffs(0, 0).addBox(-3.2f, -1.4f, -0.5f, 6.4f, 1f, 1f), PartPose.offsetAndRotation(0f, 8f, 0f, 0, 0, 0.3491f));
        tideRing.addOrReplaceChild("dome_b", CubeListBuilder.create().texOffs(0, 4).addBox(-3.2f, -1.4f, -0.5f, 6.4f, 1f, 1f), PartPose.offsetAndRotation(0f, 8f, 0f, 0, 1.5708f, -0.3491f));
        tideRing.addOrReplaceChild("dome_c", CubeListBuilder.create().texOffs(0, 8).addBox(-3.2f, -1.4f, -0.5f, 6.4f, 1f, 1f), PartPose.offsetAndRotation(0f, 8f, 0f, 0, 0.7854f, 1.2217f));
        tideRing.addOrReplaceChild("crown", CubeListBuilder.create().texOffs(0, 12).addBox(-2.4f, -2.4f, -0.4f, 4.8f, 4.8f, 0.8f), PartPose.offsetAndRotation(0f, 5.4f, 0f, 1.5708f, 0, 0));
        // Venom glob (center): same crystal-burst construction as chi/shadow
        PartDefinition venomGlob = root.addOrReplaceChild("venom_glob", CubeListBuilder.create(), PartPose.offset(0f, -8f, 0f));
        // A third copy of the orb tree. Its core, inflated inner box, crossed shells and tail
        // match the chi and shadow orbs exactly.
        PartDefinition venomGlobCore = venomGlob.addOrReplaceChild("core", CubeListBuilder.create().texOffs(0, 0).addBox(-2.2f, -2.2f, -2.2f, 4.4f, 4.4f, 4.4f).texOffs(18, 0).addBox(-1.5f, -1.5f, -1.5f, 3f, 3f, 3f, new CubeDeformation(1.4F)), PartPose.offset(0f, 8f, 0f));
        venomGlobCore.addOrReplaceChild("shell_a", CubeListBuilder.create().texOffs(0, 10).addBox(-3.1f, -3.1f, -0.35f, 6.2f, 6.2f, 0.7f), PartPose.offsetAndRotation(0f, 0f, 0f, 0.7854f, 0, 0.7854f));
        venomGlobCore.addOrReplaceChild("shell_b", CubeListBuilder.create().texOffs(0, 18).addBox(-3.1f, -0.35f, -3.1f, 6.2f, 0.7f, 6.2f), PartPose.offsetAndRotation(0f, 0f, 0f, -0.7854f, 0.7854f, 0f));
        venomGlobCore.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(32, 10).addBox(-0.35f, -1.8f, 0f, 0.7f, 3.6f, 4.6f).texOffs(32, 18).addBox(-1.8f, -0.35f, 0f, 3.6f, 0.7f, 4.6f).texOffs(44, 10).addBox(-0.3f, -1.1f, 4.4f, 0.6f, 2.2f, 3.2f).texOffs(44, 16).addBox(-1.1f, -0.3f, 4.4f, 2.2f, 0.6f, 3.2f), PartPose.offset(0f, 0f, 2.2f));
        // Ember fan: hub + 5 feathers + drifting cinders
        PartDefinition emberFan = root.addOrReplaceChild("ember_fan", CubeListBuilder.create(), PartPose.offset(0f, -8f, 0f));
        // The hub is a 2.2-unit cube centred slightly forward. Every feather is its child, so the
        // hub's roll in setupAnim carries all five feathers around the z axis.
        PartDefinition emberFanHub = emberFan.addOrReplaceChild("hub", CubeListBuilder.create().texOffs(0, 0).addBox(-1.1f, -1.1f, -1.6f, 2.2f, 2.2f, 2.2f), PartPose.offset(0f, 8f, -1f));
        // Each feather reaches 5.4 units toward negative z from a point 1.2 in front of the hub.
        // Yaws of -0.6283, -0.3142, 0, 0.3142 and 0.6283 (steps of 18 degrees) spread them in a
        // fan, and small matching rolls tip the outer ones.
        emberFanHub.addOrReplaceChild("feather0", CubeListBuilder.create().texOffs(10, 0).addBox(-0.7f, -0.25f, -5.4f, 1.4f, 0.5f, 5.2f), PartPose.offsetAndRotation(0f, 0f, -1.2f, 0, -0.6283f, -0.1396f));
        emberFanHub.addOrReplaceChild("feather1", CubeListBuilder.create().texOffs(10, 6).addBox(-0.7f, -0.25f, -5.4f, 1.4f, 0.5f, 5.2f), PartPose.offsetAndRotation(0f, 0f, -1.2f, 0, -0.3142f, -0.0698f));
        emberFanHub.addOrReplaceChild("feather2", CubeListBuilder.create().texOffs(10, 12).addBox(-0.7f, -0.25f, -5.4f, 1.4f, 0.5f, 5.2f), PartPose.offset(0f, 0f, -1.2f));
        emberFanHub.addOrReplaceChild("feather3", CubeListBuilder.create().texOffs(10, 18).addBox(-0.7f, -0.25f, -5.4f, 1.4f, 0.5f, 5.2f), PartPose.offsetAndRotation(0f, 0f, -1.2f, 0, 0.3142f, 0.0698f));
        emberFanHub.addOrReplaceChild("feather4", CubeListBuilder.create().texOffs(10, 24).addBox(-0.7f, -0.25f, -5.4f, 1.4f, 0.5f, 5.2f), PartPose.offsetAndRotation(0f, 0f, -1.2f, 0, 0.6283f, 0.1396f));
        // The three cinder cubes share one texture spot at u 26. They are attached to ember_fan
        // rather than hub, so they ignore the hub spin and follow only their own roll and drift.
        emberFan.addOrReplaceChild("cinders", CubeListBuilder.create().texOffs(26, 0).addBox(-3.2f, -1.6f, -1f, 0.9f, 0.9f, 0.9f).texOffs(26, 0).addBox(2.4f, 0.8f, -2.2f, 0.8f, 0.8f, 0.8f).texOffs(26, 0).addBox(-0.5f, 1.8f, -3f, 0.7f, 0.7f, 0.7f), PartPose.offset(0f, 8f, -6f));
        // The 64 by 32 size must cover every texOffs used above. The largest, such as u 44 and v
        // 28 with their box sizes, fit inside it.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /**
     * Called once per frame with the current render state. Every edit inside it is relative (+=,
     * -=, *=), so results depend on the parts starting each call from their defined pose.
     */
    @Override
    public void setupAnim(TechniqueEffectRenderState state) {
        // Restores every part to the pose from createBodyLayer before the edits below. Without
        // that reset, the age-based turns and the ring scaling would pile up from frame to frame.
        super.setupAnim(state);
        // All eleven groups are hidden first, so exactly one, or none, is drawn even when a single
        // model instance renders different variants.
        tigerClaw.visible = false;
        bloodClaw.visible = false;
        craneWing.visible = false;
        voidCrescent.visible = false;
        chiOrb.visible = false;
        shadowOrb.visible = false;
        novaRing.visible = false;
        stormRing.visible = false;
        tideRing.visible = false;
        venomGlob.visible = false;
        emberFan.visible = false;
        // ageInTicks keeps growing, so terms like age * 0.3F give steady spin. The sin and cos
        // terms give a repeating sway that never drifts.
        float age = state.ageInTicks;
        // lifeProgress drives the one-way motions: rake, forward travel and ring expansion. The
        // claw clamp shows the code expects it to start at 0, and the ring scale reaches 2.9 at a
        // value of 1.
        float lp = state.lifeProgress;
        // Matches on the enum constant's name as a string. A renamed constant falls to default,
        // where every group stays hidden. Arrow cases do not fall through, so each case touches
        // only its own group.
        switch (state.variant.name()) {
            case "TIGER_CLAW" -> { tigerClaw.visible = true;
                // claw rakes forward then closes
                float rake = Mth.clamp(lp * 2.2F, 0F, 1F);
                // Rake climbs from 0 to 1 over the first 1/2.2 of the life, about 0.45, then
                // holds. At lp 0.25, rake is 0.55, so the roll offset is -0.42 + 0.4675 = 0.0475
                // and the claw moves 1.65 forward and 0.825 down.
                tigerClawClawMid.zRot += -0.42F + rake * 0.85F;
                // Moving the empty group root shifts the whole claw, side claws included. At full
                // rake the claw has moved 3 units toward negative z and 1.5 down.
                tigerClaw.z -= rake * 3.0F; tigerClaw.y += rake * 1.5F; }
            case "BLOOD_CLAW" -> { bloodClaw.visible = true;
                // Same rake curve and offsets as the tiger claw, applied to the blood claw's own
                // parts.
                float rake = Mth.clamp(lp * 2.2F, 0F, 1F);
                bloodClawClawMid.zRot += -0.42F + rake * 0.85F;
                bloodClaw.z -= rake * 3.0F; bloodClaw.y += rake * 1.5F; }
            // The sway period is 2 pi / 0.5, about 12.6 ticks. The outer segments lag the inner
            // ones by a 0.4 phase and swing wider (0.08 against 0.06 rad), and the right side uses
            // the opposite sign so both wings flap as a mirror pair.
            case "CRANE_WING" -> { craneWing.visible = true;
                // wing sweep flap
                craneWingWingL1.zRot += Mth.sin(age * 0.5F) * 0.06F;
                craneWingWingL2.zRot += Mth.sin(age * 0.5F + 0.4F) * 0.08F;
                craneWingWingR1.zRot -= Mth.sin(age * 0.5F) * 0.06F;
                craneWingWingR2.zRot -= Mth.sin(age * 0.5F + 0.4F) * 0.08F;
                craneWingFeathers.xRot += Mth.sin(age * 0.7F) * 0.12F;
                // Travel is linear in life progress, from 0 to 5 units toward negative z. It is
                // applied to the group root so the flapping parts move with it.
                craneWing.z -= lp * 5.0F; }
            case "VOID_CRESCENT" -> { voidCrescent.visible = true;
                // The turn is applied to cres_c about its own pivot, so the crescent and its side
                // segments turn in place. At 0.18 rad per tick, one full turn takes about 35 ticks.
                voidCrescentCresC.zRot += age * 0.18F;
                // Pushes the turning crescent 6 units toward negative z over its life. This is the
                // farthest travel of any variant here.
                voidCrescent.z -= lp * 6.0F; }
            case "CHI_ORB" -> { chiOrb.visible = true;
                // orb shells + tail orbit continuously
                chiOrbShellA.zRot += age * 0.38F;
                // Each shell spins at its own rate: shell_a about once every 16.5 ticks (2 pi /
                // 0.38) and shell_b about every 20.3 ticks. Both also ride the core's slower turn.
                chiOrbShellB.yRot += age * 0.31F;
                // The core turns once about every 31.4 ticks. Shells and tail are its children, so
                // this turn is added to theirs.
                chiOrbCore.yRot += age * 0.2F;
                // Pitch and yaw wobble by up to 0.15 rad each at frequencies 0.8 and 0.66. Because
                // these differ, the tail tip traces a path that shifts from cycle to cycle rather
                // than a fixed loop.
                chiOrbTail.xRot += Mth.sin(age * 0.8F) * 0.15F;
                chiOrbTail.yRot += Mth.cos(age * 0.66F) * 0.15F; }
            case "SHADOW_ORB" -> { shadowOrb.visible = true;
                // exact same crystal orbiting as chi
                shadowOrbShellA.zRot += age * 0.38F;
                shadowOrbShellB.yRot += age * 0.31F;
                shadowOrbCore.yRot += age * 0.2F;
                shadowOrbTail.xRot += Mth.sin(age * 0.8F) * 0.15F;
                shadowOrbTail.yRot += Mth.cos(age * 0.66F) * 0.15F; }
            case "NOVA_RING" -> { novaRing.visible = true;
                // shockwave expands; crown spins
                float k = 1.0F + lp * 1.9F;
                // k runs from 1 at lp 0 to 2.9 at lp 1. Only x and z are scaled, so a segment at
                // radius 5.2 moves out to 15.08 while keeping its size, height and facing, and the
                // gaps between segments widen.
                for (ModelPart seg : novaRingSegs) { seg.x *= k; seg.z *= k; }
                // The crown turns about once every 21 ticks (2 pi / 0.3). The dome bars are not
                // touched and stay still.
                novaRingCrown.yRot += age * 0.3F; }
            case "STORM_RING" -> { stormRing.visible = true;
                // segments expand outward; crown spins
                float k = 1.0F + lp * 1.9F;
                // Same radial scaling as the nova ring, applied through the storm ring's own
                // segment array.
                for (ModelPart seg : stormRingSegs) { seg.x *= k; seg.z *= k; }
                stormRingCrown.yRot += age * 0.3F; }
            case "TIDE_RING" -> { tideRing.visible = true;
                // segments expand outward; crown spins
                float k = 1.0F + lp * 1.9F;
                // Same radial scaling again, through the tide ring's array. The three ring cases
                // differ only in which group they use.
                for (ModelPart seg : tideRingSegs) { seg.x *= k; seg.z *= k; }
                tideRingCrown.yRot += age * 0.3F; }
            case "VENOM_GLOB" -> { venomGlob.visible = true;
                // orb shells + tail orbit
                venomGlobShellA.zRot += age * 0.38F;
                // Same rates and wobble as the chi orb, applied to the venom glob parts.
                venomGlobShellB.yRot += age * 0.31F;
                venomGlobCore.yRot += age * 0.2F;
                venomGlobTail.xRot += Mth.sin(age * 0.8F) * 0.15F;
                venomGlobTail.yRot += Mth.cos(age * 0.66F) * 0.15F; }
            case "EMBER_FAN" -> { emberFan.visible = true;
                // hub spins
                emberFanHub.zRot += age * 0.4F;
                // feathers sway back and forth
                emberFanFeather0.yRot += Mth.sin(age * 0.9F) * 0.07F;
                // Feathers 0 and 4 use the same phase, as do 1 and 3, with opposite signs. Each
                // outer pair therefore swings in mirror image, while the middle feather leads by a
                // 1.2 phase.
                emberFanFeather1.yRot += Mth.sin(age * 0.9F + 0.6F) * 0.07F;
                emberFanFeather2.yRot += Mth.sin(age * 0.9F + 1.2F) * 0.07F;
                emberFanFeather3.yRot -= Mth.sin(age * 0.9F + 0.6F) * 0.07F;
                emberFanFeather4.yRot -= Mth.sin(age * 0.9F) * 0.07F;
                // The cinders roll about once every 10.5 ticks (2 pi / 0.6), faster than the hub's
                // roughly 15.7. They are not under the hub, so the two spins stay independent.
                emberFanCinders.zRot += age * 0.6F;
                // The cinders drift up to 4 units toward negative z over the life, while the hub
                // and feathers stay in place.
                emberFanCinders.z -= lp * 4.0F; }
            // Reached for any variant name without a case, leaving every group hidden so nothing
            // from this model is drawn.
            default -> { }
        }
    }
}
