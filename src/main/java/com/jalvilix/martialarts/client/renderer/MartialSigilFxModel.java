/*
 * Builds and animates one entity model that carries seven technique effects as separate part
 * groups under a shared root. createBodyLayer lays out every group's cubes on a 64 by 64 texture,
 * and the constructor looks up the animated parts by the same string names. Each frame, setupAnim
 * picks the group to show from the render state's variant. It hides all seven groups, then reveals
 * and poses only the one whose variant name matches, driving spins from ageInTicks and one-way
 * motions from lifeProgress. The part names in the two methods must stay in step, and the switch
 * labels must match the variant names exactly.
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
 * Unified technique-FX puppet for the five floating sigils, the void rift and the
 * phantom lance. A single mesh holds all seven variants; only the variant's part group
 * is visible (and animated) for a given frame - the rest of the tree is hidden in
 * {@link #setupAnim}. One entity, one cached model, seven props.
 */
public final class MartialSigilFxModel extends EntityModel<TechniqueEffectRenderState> {
    /**
     * The constructor's lookups succeed only on a tree baked from createBodyLayer, so wherever
     * layers are registered this key must be paired with that method.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "martial_sigil_fx"), "main");

    // ---- void rift ----
    private final ModelPart voidRift, voidRiftTearA, voidRiftTearB, voidRiftHeart, voidRiftOrbitA, voidRiftOrbitB;
    // ---- tiger roar ----
    private final ModelPart tigerHead, tigerHeadSkull, tigerHeadJaw, tigerHeadFangsUp, tigerHeadEarLeft, tigerHeadEarRight,
            tigerHeadRoarA, tigerHeadRoarB;
    // ---- serpent fang ----
    private final ModelPart serpentFang, serpentFangCoil0, serpentFangCoil1, serpentFangNeck, serpentFangHead,
            serpentFangHoodLeft, serpentFangHoodRight, serpentFangFangs, serpentFangTongue;
    // ---- phantom lance ----
    private final ModelPart phantomLance, phantomLanceShaft, phantomLanceBlade, phantomLanceTassel,
            phantomLanceRibbonA, phantomLanceRibbonB;
    // ---- crimson chains ----
    private final ModelPart crimsonChains, crimsonChainsShackle, crimsonChainsChainN, crimsonChainsHookN,
            crimsonChainsChainS, crimsonChainsHookS, crimsonChainsChainE, crimsonChainsChainW;
    // ---- thunder sigil ----
    private final ModelPart thunderSigil, thunderSigilBolt0, thunderSigilBolt1, thunderSigilBolt2, thunderSigilBolt3,
            thunderSigilBolt4, thunderSigilSigilA, thunderSigilSigilB, thunderSigilSparks;
    // ---- blood moon ----
    private final ModelPart bloodMoon, bloodMoonDisc, bloodMoonHalo, bloodMoonDrips, bloodMoonCrescent;

    /**
     * Resolves every animated part once so setupAnim never searches by name. Each lookup follows
     * the nesting in createBodyLayer, so jaw is fetched from skull and not from tiger_head. A name
     * or parent that doesn't match makes getChild throw while the model is being built.
     */
    public MartialSigilFxModel(final ModelPart root) {
        super(root);
        this.voidRift = root.getChild("void_rift");
        this.voidRiftTearA = this.voidRift.getChild("tear_a");
        this.voidRiftTearB = this.voidRift.getChild("tear_b");
        this.voidRiftHeart = this.voidRift.getChild("heart");
        this.voidRiftOrbitA = this.voidRift.getChild("orbit_a");
        this.voidRiftOrbitB = this.voidRift.getChild("orbit_b");

        this.tigerHead = root.getChild("tiger_head");
        this.tigerHeadSkull = this.tigerHead.getChild("skull");
        this.tigerHeadJaw = this.tigerHeadSkull.getChild("jaw");
        this.tigerHeadFangsUp = this.tigerHeadSkull.getChild("fangs_up");
        this.tigerHeadEarLeft = this.tigerHeadSkull.getChild("ear_left");
        this.tigerHeadEarRight = this.tigerHeadSkull.getChild("ear_right");
        this.tigerHeadRoarA = this.tigerHeadSkull.getChild("roar_a");
        this.tigerHeadRoarB = this.tigerHeadSkull.getChild("roar_b");

        this.serpentFang = root.getChild("serpent_fang");
        this.serpentFangCoil0 = this.serpentFang.getChild("coil0");
        // coil1 hangs off coil0, neck off coil1 and head off neck. A rotation set on an earlier
        // segment therefore carries every later segment, plus the hood, fangs and tongue.
        this.serpentFangCoil1 = this.serpentFangCoil0.getChild("coil1");
        this.serpentFangNeck = this.serpentFangCoil1.getChild("neck");
        this.serpentFangHead = this.serpentFangNeck.getChild("head");
        this.serpentFangHoodLeft = this.serpentFangHead.getChild("hood_left");
        this.serpentFangHoodRight = this.serpentFangHead.getChild("hood_right");
        this.serpentFangFangs = this.serpentFangHead.getChild("fangs");
        this.serpentFangTongue = this.serpentFangHead.getChild("tongue");

        this.phantomLance = root.getChild("phantom_lance");
        this.phantomLanceShaft = this.phantomLance.getChild("shaft");
        this.phantomLanceBlade = this.phantomLanceShaft.getChild("blade");
        this.phantomLanceTassel = this.phantomLanceShaft.getChild("tassel");
        this.phantomLanceRibbonA = this.phantomLanceShaft.getChild("ribbon_a");
        this.phantomLanceRibbonB = this.phantomLanceShaft.getChild("ribbon_b");

        this.crimsonChains = root.getChild("crimson_chains");
        this.crimsonChainsShackle = this.crimsonChains.getChild("shackle");
        this.crimsonChainsChainN = this.crimsonChains.getChild("chain_n");
        this.crimsonChainsHookN = this.crimsonChainsChainN.getChild("hook_n");
        this.crimsonChainsChainS = this.crimsonChains.getChild("chain_s");
        this.crimsonChainsHookS = this.crimsonChainsChainS.getChild("hook_s");
        this.crimsonChainsChainE = this.crimsonChains.getChild("chain_e");
        this.crimsonChainsChainW = this.crimsonChains.getChild("chain_w");

        this.thunderSigil = root.getChild("thunder_sigil");
        this.thunderSigilBolt0 = this.thunderSigil.getChild("bolt0");
        // Each bolt is a child of the one before, so the flicker in setupAnim only has to toggle
        // bolt0 to hide or show all five.
        this.thunderSigilBolt1 = this.thunderSigilBolt0.getChild("bolt1");
        this.thunderSigilBolt2 = this.thunderSigilBolt1.getChild("bolt2");
        this.thunderSigilBolt3 = this.thunderSigilBolt2.getChild("bolt3");
        this.thunderSigilBolt4 = this.thunderSigilBolt3.getChild("bolt4");
        this.thunderSigilSigilA = this.thunderSigil.getChild("sigil_a");
        this.thunderSigilSigilB = this.thunderSigil.getChild("sigil_b");
        this.thunderSigilSparks = this.thunderSigil.getChild("sparks");

        this.bloodMoon = root.getChild("blood_moon");
        this.bloodMoonDisc = this.bloodMoon.getChild("disc");
        // Halo, drips and crescent are children of the disc, so the disc's turn in setupAnim
        // carries all three, and the halo's own counter-turn is added on top.
        this.bloodMoonHalo = this.bloodMoonDisc.getChild("halo");
        this.bloodMoonDrips = this.bloodMoonDisc.getChild("drips");
        this.bloodMoonCrescent = this.bloodMoonDisc.getChild("crescent");
    }

    /**
     * Each group root has an empty cube list and a pivot offset, and its top parts carry an offset
     * that mostly cancels it. For example, void_rift sits at y -8 and its parts at y 8, so their
     * pivots land at y 0 under the model root. Moving a group root, as setupAnim does for
     * serpent_fang and phantom_lance, shifts the whole prop without touching the parts' own poses.
     */
    public static LayerDefinition createBodyLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();

        // ============ VOID RIFT ============
        final PartDefinition voidRift = root.addOrReplaceChild("void_rift", CubeListBuilder.create(),
                PartPose.offset(0, -8, 0));
        // Two crossing tears form a void fissure; the heart pulses between them.
        voidRift.addOrReplaceChild("tear_a", CubeListBuilder.create().texOffs(0, 0).addBox(-1.4f, -5.0f, -0.4f,
                        2.8f, 10.0f, 0.8f),
                PartPose.offsetAndRotation(0, 8, 0, 0, 0, 0.2094f));
        // Same box as tear_a, turned a quarter turn about Y (1.5708 rad) and tilted the opposite
        // way in Z, so the two slabs cross instead of overlapping.
        voidRift.addOrReplaceChild("tear_b", CubeListBuilder.create().texOffs(8, 0).addBox(-1.4f, -5.0f, -0.4f,
                        2.8f, 10.0f, 0.8f),
                PartPose.offsetAndRotation(0, 8, 0, 0, 1.5708f, -0.2094f));
        // Tilting the cube by 0.7854 rad on both X and Z stands it on a corner, and setupAnim adds
        // its spin on top of these starting angles.
        voidRift.addOrReplaceChild("heart", CubeListBuilder.create().texOffs(16, 0).addBox(-1.3f, -1.3f, -1.3f,
                        2.6f, 2.6f, 2.6f),
                PartPose.offsetAndRotation(0, 8, 0, 0.7854f, 0, 0.7854f));
        // Two rings of small orbiting shards.
        voidRift.addOrReplaceChild("orbit_a", CubeListBuilder.create()
                        .texOffs(28, 0).addBox(-5.6f, -0.7f, -0.7f, 1.4f, 1.4f, 1.4f)
                        .texOffs(28, 0).addBox(4.2f, -0.7f, -0.7f, 1.4f, 1.4f, 1.4f)
                        .texOffs(28, 0).addBox(-0.7f, -0.7f, -5.6f, 1.4f, 1.4f, 1.4f),
                PartPose.offset(0, 8, 0));
        // Its shards sit on the Y and Z axes, while orbit_a's lie in the horizontal plane. With
        // this ring also tipped 0.5236 rad about X, spinning it about Y sweeps a different path
        // from orbit_a.
        voidRift.addOrReplaceChild("orbit_b", CubeListBuilder.create()
                        .texOffs(36, 0).addBox(-0.6f, -4.8f, -0.6f, 1.2f, 1.2f, 1.2f)
                        .texOffs(36, 0).addBox(-0.6f, 3.6f, -0.6f, 1.2f, 1.2f, 1.2f)
                        .texOffs(36, 0).addBox(-0.6f, -0.6f, 4.4f, 1.2f, 1.2f, 1.2f),
                PartPose.offsetAndRotation(0, 8, 0, 0.5236f, 0, 0));

        // ============ TIGER ROAR ============
        final PartDefinition tigerHead = root.addOrReplaceChild("tiger_head", CubeListBuilder.create(),
                PartPose.offset(0, -8, 0));
        // Every tiger part below is a child of skull, so this offset pushes all of it one unit
        // back from the group pivot. The jaw, fang and roar offsets are given in skull space, near
        // the muzzle front around z -9.5.
        final PartDefinition tigerHeadSkull = tigerHead.addOrReplaceChild("skull", CubeListBuilder.create()
                        // head
                        .texOffs(0, 0).addBox(-4f, -3.5f, -6f, 8f, 7f, 7f)
                        // muzzle
                        .texOffs(0, 14).addBox(-2.5f, -1.2f, -9.5f, 5f, 3.4f, 3.6f)
                        .texOffs(18, 14).addBox(-2.2f, -2.2f, -9.2f, 4.4f, 1.2f, 3.2f)
                        // cheek wedges
                        .texOffs(30, 0).addBox(-4.9f, -2.6f, -3.2f, 1.2f, 3.4f, 3.4f)
                        .texOffs(30, 0).addBox(3.7f, -2.6f, -3.2f, 1.2f, 3.4f, 3.4f),
                PartPose.offset(0, 8, -1));
        // The pivot at the back of the lower muzzle and the 0.5934 rad X angle set an open-mouth
        // rest pose, and setupAnim's chatter oscillates around this angle rather than around a
        // closed mouth.
        tigerHeadSkull.addOrReplaceChild("jaw", CubeListBuilder.create()
                        .texOffs(34, 14).addBox(-2.3f, 0f, -3.6f, 4.6f, 1.4f, 3.8f)
                        .texOffs(52, 14).addBox(-1.9f, -1.3f, -3.3f, 0.9f, 1.4f, 0.9f)
                        .texOffs(52, 14).addBox(1.0f, -1.3f, -3.3f, 0.9f, 1.4f, 0.9f),
                PartPose.offsetAndRotation(0, 2.4f, -5.8f, 0.5934f, 0, 0));
        // Pivot just under the muzzle front at z -8.7, so the two upper fangs hang down toward the
        // jaw's lower fangs.
        tigerHeadSkull.addOrReplaceChild("fangs_up", CubeListBuilder.create()
                        .texOffs(56, 0).addBox(-2.1f, 0f, -0.5f, 0.9f, 1.8f, 0.9f)
                        .texOffs(56, 0).addBox(1.2f, 0f, -0.5f, 0.9f, 1.8f, 0.9f),
                PartPose.offset(0, 1.8f, -8.7f));
        tigerHeadSkull.addOrReplaceChild("ear_left", CubeListBuilder.create()
                        .texOffs(42, 0).addBox(-1.1f, -1.8f, -0.4f, 2.2f, 2.0f, 0.9f),
                PartPose.offsetAndRotation(-2.8f, -3.6f, -1.5f, 0, 0, -0.2094f));
        tigerHeadSkull.addOrReplaceChild("ear_right", CubeListBuilder.create()
                        .texOffs(42, 0).addBox(-1.1f, -1.8f, -0.4f, 2.2f, 2.0f, 0.9f),
                PartPose.offsetAndRotation(2.8f, -3.6f, -1.5f, 0, 0, 0.2094f));
        // Roar-ring bars. Parented to the skull, they move forward from the
        // mouth as the effect ages.
        tigerHeadSkull.addOrReplaceChild("roar_a", CubeListBuilder.create()
                        .texOffs(0, 26).addBox(-3.4f, -3.0f, -0.4f, 0.9f, 6.0f, 0.8f)
                        .texOffs(0, 26).addBox(2.5f, -3.0f, -0.4f, 0.9f, 6.0f, 0.8f)
                        .texOffs(4, 26).addBox(-2.8f, -3.8f, -0.4f, 5.6f, 0.9f, 0.8f)
                        .texOffs(4, 30).addBox(-2.8f, 2.9f, -0.4f, 5.6f, 0.9f, 0.8f),
                PartPose.offset(0, 1.0f, -11.5f));
        // A larger ring placed three units further out than roar_a and turned 0.7854 rad about Z,
        // so the pair reads as a square and a diamond; setupAnim also pushes it farther per unit
        // of life.
        tigerHeadSkull.addOrReplaceChild("roar_b", CubeListBuilder.create()
                        .texOffs(20, 26).addBox(-4.2f, -3.6f, -0.35f, 1.0f, 7.2f, 0.7f)
                        .texOffs(20, 26).addBox(3.2f, -3.6f, -0.35f, 1.0f, 7.2f, 0.7f)
                        .texOffs(26, 26).addBox(-3.4f, -4.4f, -0.35f, 6.8f, 1.0f, 0.7f)
                        .texOffs(26, 32).addBox(-3.4f, 3.4f, -0.35f, 6.8f, 1.0f, 0.7f),
                PartPose.offsetAndRotation(0, 1.0f, -14.5f, 0, 0, 0.7854f));

        // ============ SERPENT FANG ============
        final PartDefinition serpentFang = root.addOrReplaceChild("serpent_fang", CubeListBuilder.create(),
                PartPose.offset(0, -9, 0));
        // A coiled body of three chained segments, ending in a striking head.
        final PartDefinition serpentFangCoil0 = serpentFang.addOrReplaceChild("coil0", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.7f, -1.7f, -6.0f, 3.4f, 3.4f, 7.0f),
                PartPose.offsetAndRotation(0, 10f, 4f, 0, 0.4189f, 0));
        // The negative yaw bends this segment back across coil0's positive yaw, and the neck's yaw
        // swings it again, giving the S-shaped coil. Each child pivot sits near its parent's front
        // end, since every box extends toward -Z.
        final PartDefinition serpentFangCoil1 = serpentFangCoil0.addOrReplaceChild("coil1", CubeListBuilder.create()
                        .texOffs(0, 12).addBox(-1.6f, -1.6f, -6.5f, 3.2f, 3.2f, 7.0f),
                PartPose.offsetAndRotation(0, -0.4f, -5.4f, 0, -0.8029f, 0));
        final PartDefinition serpentFangNeck = serpentFangCoil1.addOrReplaceChild("neck", CubeListBuilder.create()
                        .texOffs(0, 24).addBox(-1.5f, -1.5f, -6.0f, 3.0f, 3.0f, 6.5f),
                PartPose.offsetAndRotation(0, -0.6f, -5.8f, -0.3142f, 0.5236f, 0));
        // Three boxes form the skull, the upper snout and a lower plate just below it; the fang
        // and tongue pivots near z -7 sit at the snout tip.
        final PartDefinition serpentFangHead = serpentFangNeck.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 36).addBox(-2.1f, -1.6f, -4.6f, 4.2f, 2.6f, 4.8f)
                        .texOffs(20, 36).addBox(-1.6f, -0.9f, -7.2f, 3.2f, 1.7f, 2.8f)
                        .texOffs(20, 44).addBox(-1.4f, 0.7f, -6.9f, 2.8f, 0.9f, 2.4f),
                PartPose.offsetAndRotation(0, -0.2f, -5.6f, 0.2094f, 0, 0));
        serpentFangHead.addOrReplaceChild("hood_left", CubeListBuilder.create()
                        .texOffs(36, 36).addBox(-0.5f, -2.0f, -2.6f, 1.0f, 4.4f, 4.4f),
                PartPose.offsetAndRotation(-2.0f, -0.4f, -1.8f, 0, 0.4887f, 0));
        // Mirrors hood_left with opposite x offset and yaw, and both use the same texture region.
        serpentFangHead.addOrReplaceChild("hood_right", CubeListBuilder.create()
                        .texOffs(36, 36).addBox(-0.5f, -2.0f, -2.6f, 1.0f, 4.4f, 4.4f),
                PartPose.offsetAndRotation(2.0f, -0.4f, -1.8f, 0, -0.4887f, 0));
        serpentFangHead.addOrReplaceChild("fangs", CubeListBuilder.create()
                        .texOffs(48, 36).addBox(-1.2f, 0f, -0.4f, 0.7f, 2.2f, 0.7f)
                        .texOffs(48, 36).addBox(0.5f, 0f, -0.4f, 0.7f, 2.2f, 0.7f),
                PartPose.offsetAndRotation(0, 0.6f, -6.9f, 0.1396f, 0, 0));
        // The pivot sits at the snout tip, so the tongue's xRot flick in setupAnim swings it from
        // the mouth instead of from its middle.
        serpentFangHead.addOrReplaceChild("tongue", CubeListBuilder.create()
                        .texOffs(54, 36).addBox(-0.3f, -0.2f, -3.4f, 0.6f, 0.5f, 3.4f),
                PartPose.offsetAndRotation(0, 0.4f, -7.1f, -0.0698f, 0, 0));

        // ============ PHANTOM LANCE ============
        final PartDefinition phantomLance = root.addOrReplaceChild("phantom_lance", CubeListBuilder.create(),
                PartPose.offset(0, -8, 0));
        // Shaft along Z with the blade at the front (-Z) and a butt cap at the rear.
        final PartDefinition phantomLanceShaft = phantomLance.addOrReplaceChild("shaft", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-0.7f, -0.7f, -8.0f, 1.4f, 1.4f, 13.0f)
                        .texOffs(0, 16).addBox(-0.5f, -0.5f, 5.2f, 1.0f, 1.0f, 3.4f),
                PartPose.offset(0, 8, 3));
        // Pivot at z -7.6 near the shaft's front end. The three blade boxes narrow toward -Z,
        // bringing the tip to z -16.5 in shaft space, and the two crossguard bars flank the base.
        phantomLanceShaft.addOrReplaceChild("blade", CubeListBuilder.create()
                        .texOffs(30, 0).addBox(-1.1f, -1.1f, -1.6f, 2.2f, 2.2f, 1.8f)
                        .texOffs(30, 6).addBox(-0.85f, -0.85f, -6.2f, 1.7f, 1.7f, 4.8f)
                        .texOffs(40, 6).addBox(-0.45f, -0.45f, -8.9f, 0.9f, 0.9f, 2.8f)
                        // crossguard
                        .texOffs(30, 14).addBox(-2.5f, -0.35f, -1.2f, 1.6f, 0.7f, 1.6f)
                        .texOffs(30, 18).addBox(0.9f, -0.35f, -1.2f, 1.6f, 0.7f, 1.6f),
                PartPose.offset(0, 0, -7.6f));
        // Shares the blade's pivot and hangs below the shaft at positive y, so it turns with the
        // shaft's zRot just as the blade does.
        phantomLanceShaft.addOrReplaceChild("tassel", CubeListBuilder.create()
                        .texOffs(46, 0).addBox(-0.3f, 1.0f, -0.5f, 0.6f, 3.0f, 1.0f)
                        .texOffs(50, 0).addBox(-1.7f, 0.8f, -0.5f, 0.6f, 2.4f, 1.0f)
                        .texOffs(54, 0).addBox(1.1f, 0.8f, -0.5f, 0.6f, 2.4f, 1.0f),
                PartPose.offset(0, 0, -7.6f));
        // Ribbons that spin around the shaft.
        phantomLanceShaft.addOrReplaceChild("ribbon_a", CubeListBuilder.create()
                        .texOffs(0, 22).addBox(-2.6f, -0.3f, -2.6f, 5.2f, 0.6f, 5.2f),
                PartPose.offsetAndRotation(0, 0, -1.5f, 0, 0, 0.6109f));
        // Smaller than ribbon_a, tilted the other way and set behind the pivot rather than ahead;
        // setupAnim turns the two about Y in opposite directions.
        phantomLanceShaft.addOrReplaceChild("ribbon_b", CubeListBuilder.create()
                        .texOffs(0, 32).addBox(-2.2f, -0.3f, -2.2f, 4.4f, 0.6f, 4.4f),
                PartPose.offsetAndRotation(0, 0, 1.8f, 0, 0, -0.4363f));

        // ============ CRIMSON CHAINS ============
        final PartDefinition crimsonChains = root.addOrReplaceChild("crimson_chains", CubeListBuilder.create(),
                PartPose.offset(0, -8, 0));
        // Four chains radiate from a shackle ring that spins in place; the north and south chains end in hooks.
        crimsonChains.addOrReplaceChild("shackle", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.6f, -2.6f, -0.5f, 5.2f, 5.2f, 1.0f),
                PartPose.offsetAndRotation(0, 8, 0, 1.5708f, 0, 0));
        // Links step 1.8 units toward -Z with a depth of 1.9, so neighbours overlap by 0.1, and
        // they alternate flat and upright cross-sections like interlocking links. The fourth link
        // ends at z -9.2, just past the hook's pivot at -8.6.
        final PartDefinition crimsonChainsChainN = crimsonChains.addOrReplaceChild("chain_n", CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-0.9f, -0.25f, -1.9f, 1.8f, 0.5f, 1.9f)
                        .texOffs(24, 4).addBox(-0.25f, -0.9f, -3.7f, 0.5f, 1.8f, 1.9f)
                        .texOffs(24, 8).addBox(-0.9f, -0.25f, -5.5f, 1.8f, 0.5f, 1.9f)
                        .texOffs(24, 12).addBox(-0.25f, -0.9f, -7.3f, 0.5f, 1.8f, 1.9f),
                PartPose.offset(0, 8, -3));
        crimsonChainsChainN.addOrReplaceChild("hook_n", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-0.4f, -1.6f, -1.4f, 0.8f, 2.2f, 1.6f),
                PartPose.offsetAndRotation(0, 0, -8.6f, 0.3491f, 0, 0));
        // Same four-link layout as chain_n, half-turned about Y (3.1416 rad) and placed at z 3, so
        // its links and hook run the opposite way.
        final PartDefinition crimsonChainsChainS = crimsonChains.addOrReplaceChild("chain_s", CubeListBuilder.create()
                        .texOffs(36, 0).addBox(-0.9f, -0.25f, -1.9f, 1.8f, 0.5f, 1.9f)
                        .texOffs(36, 4).addBox(-0.25f, -0.9f, -3.7f, 0.5f, 1.8f, 1.9f)
                        .texOffs(36, 8).addBox(-0.9f, -0.25f, -5.5f, 1.8f, 0.5f, 1.9f)
                        .texOffs(36, 12).addBox(-0.25f, -0.9f, -7.3f, 0.5f, 1.8f, 1.9f),
                PartPose.offsetAndRotation(0, 8, 3, 0, 3.1416f, 0));
        crimsonChainsChainS.addOrReplaceChild("hook_s", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-0.4f, -1.6f, -1.4f, 0.8f, 2.2f, 1.6f),
                PartPose.offsetAndRotation(0, 0, -8.6f, 0.3491f, 0, 0));
        // Three links and no hook. The quarter-turn yaw at x 3 aims its run sideways, and chain_w
        // mirrors it at x -3 with the opposite yaw.
        crimsonChains.addOrReplaceChild("chain_e", CubeListBuilder.create()
                        .texOffs(48, 0).addBox(-0.9f, -0.25f, -1.9f, 1.8f, 0.5f, 1.9f)
                        .texOffs(48, 4).addBox(-0.25f, -0.9f, -3.7f, 0.5f, 1.8f, 1.9f)
                        .texOffs(48, 8).addBox(-0.9f, -0.25f, -5.5f, 1.8f, 0.5f, 1.9f),
                PartPose.offsetAndRotation(3, 8, 0, 0, -1.5708f, 0));
        crimsonChains.addOrReplaceChild("chain_w", CubeListBuilder.create()
                        .texOffs(24, 18).addBox(-0.9f, -0.25f, -1.9f, 1.8f, 0.5f, 1.9f)
                        .texOffs(24, 22).addBox(-0.25f, -0.9f, -3.7f, 0.5f, 1.8f, 1.9f)
                        .texOffs(24, 26).addBox(-0.9f, -0.25f, -5.5f, 1.8f, 0.5f, 1.9f),
                PartPose.offsetAndRotation(-3, 8, 0, 0, 1.5708f, 0));

        // ============ THUNDER SIGIL ============
        final PartDefinition thunderSigil = root.addOrReplaceChild("thunder_sigil", CubeListBuilder.create(),
                PartPose.offset(0, -3, 0));
        // Bolt segments are stacked root -> tip, each child hanging off its parent's tip,
        // so the whole arc zigzags downward from the sigil emitter.
        final PartDefinition thunderSigilBolt0 = thunderSigil.addOrReplaceChild("bolt0", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.8f, 0f, -0.8f, 1.6f, 4.6f, 1.6f), PartPose.offsetAndRotation(0, -6f, 0, 0, 0,  0.3142f));
        // Each child pivot sits near the far end of its parent's box (y 4.2 on the 4.6-long bolt0)
        // and is shifted sideways, with zRot alternating in sign, which makes the zigzag. Changing
        // one segment's length or angle moves every segment after it.
        final PartDefinition thunderSigilBolt1 = thunderSigilBolt0.addOrReplaceChild("bolt1", CubeListBuilder.create()
                .texOffs(8, 0).addBox(-0.75f, 0f, -0.75f, 1.5f, 4.2f, 1.5f), PartPose.offsetAndRotation(1.4f, 4.2f, 0, 0, 0, -0.5934f));
        final PartDefinition thunderSigilBolt2 = thunderSigilBolt1.addOrReplaceChild("bolt2", CubeListBuilder.create()
                .texOffs(16, 0).addBox(-0.7f, 0f, -0.7f, 1.4f, 4.0f, 1.4f), PartPose.offsetAndRotation(-1.7f, 3.4f, 0, 0, 0, 0.5236f));
        final PartDefinition thunderSigilBolt3 = thunderSigilBolt2.addOrReplaceChild("bolt3", CubeListBuilder.create()
                .texOffs(24, 0).addBox(-0.6f, 0f, -0.6f, 1.2f, 3.6f, 1.2f), PartPose.offsetAndRotation(1.5f, 3.6f, 0, 0, 0, -0.4538f));
        thunderSigilBolt3.addOrReplaceChild("bolt4", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-0.45f, 0f, -0.45f, 0.9f, 3.4f, 0.9f), PartPose.offsetAndRotation(-1.2f, 2.8f, 0, 0, 0, 0.2443f));
        // Two counter-rotating rune rings.
        thunderSigil.addOrReplaceChild("sigil_a", CubeListBuilder.create()
                        .texOffs(0, 24).addBox(-4.4f, -0.4f, -4.4f, 8.8f, 0.8f, 8.8f),
                PartPose.offset(0, -7.5f, 0));
        // Same height as sigil_a but smaller and pre-turned 0.7854 rad about Y, so at rest it sits
        // as a diamond inside the larger square.
        thunderSigil.addOrReplaceChild("sigil_b", CubeListBuilder.create()
                        .texOffs(0, 40).addBox(-3.4f, -0.3f, -3.4f, 6.8f, 0.6f, 6.8f),
                PartPose.offsetAndRotation(0, -7.5f, 0, 0, 0.7854f, 0));
        // Spark motes that spin and bob.
        thunderSigil.addOrReplaceChild("sparks", CubeListBuilder.create()
                        .texOffs(40, 0).addBox(-4.6f, 1.5f, -0.6f, 1.1f, 1.1f, 1.1f)
                        .texOffs(40, 0).addBox(3.6f, 3.5f, -0.6f, 1.1f, 1.1f, 1.1f)
                        .texOffs(40, 0).addBox(-0.6f, 6.5f, 3.8f, 1.1f, 1.1f, 1.1f),
                PartPose.offset(0, -2, 0));

        // ============ BLOOD MOON ============
        final PartDefinition bloodMoon = root.addOrReplaceChild("blood_moon", CubeListBuilder.create(),
                PartPose.offset(0, -6, 0));
        // The +6 offset brings the disc's centre back to y 0 under the model root, so the zRot
        // turn in setupAnim spins it in place about its middle.
        final PartDefinition bloodMoonDisc = bloodMoon.addOrReplaceChild("disc", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5.5f, -5.5f, -0.5f, 11f, 11f, 1f),
                PartPose.offset(0, 6, 0));
        bloodMoonDisc.addOrReplaceChild("halo", CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-7f, -7f, -0.35f, 14f, 14f, 0.7f),
                PartPose.offsetAndRotation(0, 0, 0.2f, 0, 0, 0.7854f));
        bloodMoonDisc.addOrReplaceChild("drips", CubeListBuilder.create()
                        .texOffs(0, 24).addBox(-3.4f, 0f, -0.4f, 0.9f, 2.8f, 0.8f)
                        .texOffs(4, 24).addBox(-0.45f, 0.6f, -0.4f, 0.9f, 3.6f, 0.8f)
                        .texOffs(8, 24).addBox(2.6f, 0.2f, -0.4f, 0.9f, 2.4f, 0.8f),
                PartPose.offset(0, 5.8f, 0));
        // Offset up and to one side and moved 0.62 units toward -Z, just past the disc's front
        // face at -0.5, so it shows over the disc and turns with it.
        bloodMoonDisc.addOrReplaceChild("crescent", CubeListBuilder.create()
                        .texOffs(24, 30).addBox(-3.4f, -3.4f, 0f, 6.8f, 6.8f, 0.5f),
                PartPose.offset(2.1f, -2.1f, -0.62f));

        // The texOffs values above are laid out against this 64 by 64 size, so a texture for this
        // layer must use the same size for the UVs to line up.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Poses the tree for one frame. The animation terms below are applied with += and -=, so they
     * act as offsets from whatever pose the parts hold once super.setupAnim has run.
     */
    @Override
    public void setupAnim(final TechniqueEffectRenderState state) {
        super.setupAnim(state);
        // Only the active variant's part group is drawn.
        this.voidRift.visible = false;
        this.tigerHead.visible = false;
        this.serpentFang.visible = false;
        this.phantomLance.visible = false;
        this.crimsonChains.visible = false;
        this.thunderSigil.visible = false;
        this.bloodMoon.visible = false;

        // ageInTicks drives the open-ended spins and waves, while lifeProgress drives the one-way
        // motions. The clamps below keep the thrust and lunge inputs within 0 to 1 whatever
        // lifeProgress holds.
        final float age = state.ageInTicks;
        final float lp = state.lifeProgress;
        // Matches on the variant's name() string. Renaming a variant, or adding one without a
        // matching case, falls through to default and leaves every group hidden.
        switch (state.variant.name()) {
            case "VOID_RIFT" -> {
                this.voidRift.visible = true;
                // These rotations grow linearly with age, giving a steady spin. At age 20, orbit_a
                // has turned 9 rad past its rest yaw and orbit_b 6.8 rad the other way.
                this.voidRiftOrbitA.yRot += age * 0.45f;
                this.voidRiftOrbitB.yRot -= age * 0.34f;
                this.voidRiftHeart.yRot += age * 0.50f;
                this.voidRiftHeart.xRot += age * 0.40f;
                // Tears idly waver.
                this.voidRiftTearA.zRot += Mth.sin(age * 0.30f) * 0.05f;
                // Opposite sign to tear_a, so the two tears waver against each other, each by at
                // most 0.05 rad.
                this.voidRiftTearB.zRot -= Mth.sin(age * 0.30f) * 0.05f;
            }
            case "TIGER_ROAR" -> {
                this.tigerHead.visible = true;
                // Roar: the jaw chatters and the bars move forward over the lifespan.
                this.tigerHeadJaw.xRot += Mth.sin(age * 0.55f) * 0.12f;
                // Pushes the ring bars out from the mouth along -Z in skull space. At lifeProgress
                // 0.5, roar_a sits at z -13.5 and roar_b at -18; at 1.0 they reach -15.5 and
                // -21.5, so the outer ring travels faster.
                this.tigerHeadRoarA.z -= lp * 4.0f;
                this.tigerHeadRoarB.z -= lp * 7.0f;
                // The ears flick in opposite directions by up to 0.08 rad, faster than the jaw
                // chatters.
                this.tigerHeadEarLeft.zRot += Mth.sin(age * 0.8f) * 0.08f;
                this.tigerHeadEarRight.zRot -= Mth.sin(age * 0.8f) * 0.08f;
            }
            case "SERPENT_FANG" -> {
                this.serpentFang.visible = true;
                // The lunge: strike forward and back within the first half of the life.
                final float lunge = Mth.sin(Mth.clamp(lp * 2.0f, 0.0f, 1.0f) * (float) Math.PI);
                // lp times 2 is clamped to 0..1 and fed to sin over 0..π. At lp 0 the offset is 0;
                // at lp 0.25 it is 1, pulling the whole serpent 4 units toward -Z; from lp 0.5 on
                // it is 0, so the serpent holds its rest depth for the second half of its life.
                this.serpentFang.z -= lunge * 4.0f;
                this.serpentFangNeck.xRot += Mth.sin(age * 0.7f) * 0.08f;
                // The tongue flicks at twice the neck's frequency, with a larger swing of up to
                // 0.25 rad.
                this.serpentFangTongue.xRot += Mth.sin(age * 1.4f) * 0.25f;
                // The coils sway.
                this.serpentFangCoil0.yRot += Mth.sin(age * 0.5f) * 0.06f;
                // coil1 sways slightly more than coil0 and in the opposite direction. Because it
                // is coil0's child, its sway adds to coil0's.
                this.serpentFangCoil1.yRot -= Mth.sin(age * 0.5f) * 0.07f;
            }
            case "PHANTOM_LANCE" -> {
                this.phantomLance.visible = true;
                // Spin in flight; thrust forward over the early part of the life.
                this.phantomLanceShaft.zRot += age * 0.60f;
                // Moves the group root. At lp 0.3125 the clamp input is 0.5, giving 2 units of
                // thrust; from lp 0.625 on it holds at the full 4 units toward -Z.
                this.phantomLance.z -= Mth.clamp(lp * 1.6f, 0.0f, 1.0f) * 4.0f;
                // The two ribbons spin at equal speed in opposite directions, and as the shaft's
                // children they also carry its zRot spin.
                this.phantomLanceRibbonA.yRot += age * 0.50f;
                this.phantomLanceRibbonB.yRot -= age * 0.50f;
            }
            case "CRIMSON_CHAINS" -> {
                this.crimsonChains.visible = true;
                // The chains sway.
                this.crimsonChainsChainN.yRot += Mth.sin(age * 0.9f) * 0.05f;
                // Phase offsets of 1.3 and 0.7 rad keep the chains from swaying in lockstep. East
                // and west sway about X rather than Y because their rest yaw already turns them
                // sideways.
                this.crimsonChainsChainS.yRot += Mth.sin(age * 0.9f + 1.3f) * 0.05f;
                this.crimsonChainsChainE.xRot += Mth.sin(age * 0.8f + 0.7f) * 0.05f;
                this.crimsonChainsChainW.xRot -= Mth.sin(age * 0.8f) * 0.05f;
                // Steady spin of 0.25 rad per tick of age. The chains are siblings of the shackle,
                // not its children, so they do not turn with it.
                this.crimsonChainsShackle.yRot += age * 0.25f;
            }
            case "THUNDER_SIGIL" -> {
                this.thunderSigil.visible = true;
                // Counter-rotating sigil rings.
                this.thunderSigilSigilA.yRot += age * 0.28f;
                this.thunderSigilSigilB.yRot -= age * 0.44f;
                // The bolt flickers: the whole segment chain is hidden one step in four.
                this.thunderSigilBolt0.visible = ((int) (age * 1.5f) & 3) != 0;
                this.thunderSigilSparks.yRot += age * 0.5f;
                // Bobs the sparks between y -2.6 and -1.4 around their rest offset of -2.
                this.thunderSigilSparks.y += Mth.sin(age * 0.6f) * 0.6f;
            }
            case "BLOOD_MOON" -> {
                this.bloodMoon.visible = true;
                // The disc turns slowly, the halo counter-turns, drips bob.
                this.bloodMoonDisc.zRot += age * 0.02f;
                // The disc turns at 0.02 rad per tick of age, about 314 ticks per full turn. The
                // halo's -0.06 rides on the disc's turn as its child, so its net turn against the
                // model root is -0.04 rad per tick.
                this.bloodMoonHalo.zRot -= age * 0.06f;
                // Math.abs keeps the bob on one side of the rest pose, so the drips move only
                // between y 5.8 and 6.2, rising and falling twice per sine period.
                this.bloodMoonDrips.y += Math.abs(Mth.sin(age * 0.25f)) * 0.4f;
            }
            // An unmatched variant draws nothing, because all seven groups were hidden above.
            default -> {
            }
        }
    }
}
