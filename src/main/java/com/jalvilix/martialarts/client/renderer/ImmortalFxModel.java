/*
 * Builds the mesh for six technique effects and animates whichever one the render state names.
 * createBodyLayer defines six sibling subtrees under the root. The constructor fetches their parts
 * by the same child names and groups the repeated ones into arrays. setupAnim hides every subtree,
 * shows the one matching state.variant, and adjusts its parts from state.ageInTicks and
 * state.lifeProgress. Each adjustment is added to or multiplied into the pose from
 * createBodyLayer, so setupAnim depends on the superclass call at its start returning parts to
 * that pose; a child name changed in createBodyLayer but not in the constructor makes construction
 * throw.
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
 * Effect model for the immortal technique variants (qi shield, golden bell,
 * flame bolt, detonation, binding, venom burst). Each variant's parts are kept
 * as {@link ModelPart} children of one root; each frame only that variant's
 * subtree is visible and its transforms are animated from the state's age and
 * life progress.
 */
public final class ImmortalFxModel extends EntityModel<TechniqueEffectRenderState> {

    /**
     * Key under which this model's layer definition is registered: the namespace and path form the
     * identifier, and "main" is the layer name. The ModelPart root passed to the constructor is
     * expected to be baked from createBodyLayer's definition under this key, because the
     * constructor looks up children by the names that method assigns.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "immortal_fx"), "main");

    /**
     * Handles to the variant roots and their named children, each resolved once by getChild in the
     * constructor. Parts under different variant roots share local names (core, spikes_a, w0s0,
     * spark0 and so on), so the field prefix records which subtree each one came from.
     */
    private final ModelPart qiShield, qiShieldT0p0, qiShieldT0p1, qiShieldT0p2, qiShieldT0p3, qiShieldT0p4, qiShieldT0p5, qiShieldT0p6, qiShieldT0p7, qiShieldT1p0, qiShieldT1p1, qiShieldT1p2, qiShieldT1p3, qiShieldT1p4, qiShieldT1p5, qiShieldT1p6, qiShieldT1p7, qiShieldT2p0, qiShieldT2p1, qiShieldT2p2, qiShieldT2p3, qiShieldT2p4, qiShieldT2p5, qiShieldT2p6, qiShieldT2p7, qiShieldCap, qiShieldGem, qiShieldRuneRingA, qiShieldRuneRingB, qiShieldCore, goldenBell, goldenBellBell, goldenBellCrown, goldenBellClapper, goldenBellTalismanA, goldenBellTalismanB, goldenBellTalismanC, goldenBellTalismanD, flameBolt, flameBoltCore, flameBoltFinsV, flameBoltFinsH, flameBoltFinsV2, flameBoltFinsH2, flameBoltRibbonA, flameBoltRibbonB, flameBoltTail, flameBoltTail2, flameBoltEmbers, detonation, detonationCore, detonationSpikesA, detonationSpikesB, detonationSpikesC, detonationSpikesD, detonationSmoke, detonationW0s0, detonationW0s1, detonationW0s2, detonationW0s3, detonationW0s4, detonationW0s5, detonationW0s6, detonationW0s7, detonationW1s0, detonationW1s1, detonationW1s2, detonationW1s3, detonationW1s4, detonationW1s5, detonationW1s6, detonationW1s7, detonationSpark0, detonationSpark1, detonationSpark2, detonationSpark3, detonationSpark4, detonationSpark5, detonationSpark6, detonationSpark7, immortalBinding, immortalBindingShackle, immortalBindingChainN, immortalBindingHookN, immortalBindingChainS, immortalBindingHookS, immortalBindingChainE, immortalBindingChainW, venomBurst, venomBurstCore, venomBurstSpikesA, venomBurstSpikesB, venomBurstSpikesC, venomBurstSpikesD, venomBurstSmoke, venomBurstW0s0, venomBurstW0s1, venomBurstW0s2, venomBurstW0s3, venomBurstW0s4, venomBurstW0s5, venomBurstW0s6, venomBurstW0s7, venomBurstW1s0, venomBurstW1s1, venomBurstW1s2, venomBurstW1s3, venomBurstW1s4, venomBurstW1s5, venomBurstW1s6, venomBurstW1s7, venomBurstSpark0, venomBurstSpark1, venomBurstSpark2, venomBurstSpark3, venomBurstSpark4, venomBurstSpark5, venomBurstSpark6, venomBurstSpark7;

    /**
     * All 24 qi shield panels in one array, indexed t * 8 + i for tier t in 0..2 and panel i in
     * 0..7, so one breathe factor per tier can be applied in a nested loop; index 11 is tier 1,
     * panel 3. Tier 0 is the lowest and widest ring (radius 7.2 at y 17.5), tier 1 has radius 6 at
     * y 12.4, and tier 2 has radius 3.9 at y 8.6, each tilted more steeply than the one below.
     */
    private final ModelPart[] qiShieldTiers;

    /**
     * Eight parts per array, with index i matching suffix i of the part name. sparks holds
     * spark0..spark7. waveV holds the w0s segments, which form a ring of radius 6 around (x 0, y
     * 8) in the x-y plane. waveH holds the w1s segments, which form a ring of the same radius at y
     * 8 in the x-z plane. Because the rings lie in different planes, setupAnim scales x and y for
     * waveV but x and z for waveH.
     */
    private final ModelPart[] detonationSparks, detonationWaveV, detonationWaveH;

    /**
     * Same layout as the detonation arrays, filled from the venom_burst subtree, whose children
     * carry the same names and poses as detonation's.
     */
    private final ModelPart[] venomBurstSparks, venomBurstWaveV, venomBurstWaveH;


    /**
     * Expects a root baked from createBodyLayer. ModelPart.getChild throws when no child has the
     * given name, so each lookup must use the same string and the same parent as in
     * createBodyLayer. Nested parts such as crown, tail2 and hook_n are therefore fetched from
     * their parent part, not from the variant root.
     */
    public ImmortalFxModel(ModelPart root) {
        super(root);
        this.qiShield = root.getChild("qi_shield");
        this.qiShieldT0p0 = qiShield.getChild("t0p0");
        this.qiShieldT0p1 = qiShield.getChild("t0p1");
        this.qiShieldT0p2 = qiShield.getChild("t0p2");
        this.qiShieldT0p3 = qiShield.getChild("t0p3");
        this.qiShieldT0p4 = qiShield.getChild("t0p4");
        this.qiShieldT0p5 = qiShield.getChild("t0p5");
        this.qiShieldT0p6 = qiShield.getChild("t0p6");
        this.qiShieldT0p7 = qiShield.getChild("t0p7");
        this.qiShieldT1p0 = qiShield.getChild("t1p0");
        this.qiShieldT1p1 = qiShield.getChild("t1p1");
        this.qiShieldT1p2 = qiShield.getChild("t1p2");
        this.qiShieldT1p3 = qiShield.getChild("t1p3");
        this.qiShieldT1p4 = qiShield.getChild("t1p4");
        this.qiShieldT1p5 = qiShield.getChild("t1p5");
        this.qiShieldT1p6 = qiShield.getChild("t1p6");
        this.qiShieldT1p7 = qiShield.getChild("t1p7");
        this.qiShieldT2p0 = qiShield.getChild("t2p0");
        this.qiShieldT2p1 = qiShield.getChild("t2p1");
        this.qiShieldT2p2 = qiShield.getChild("t2p2");
        this.qiShieldT2p3 = qiShield.getChild("t2p3");
        this.qiShieldT2p4 = qiShield.getChild("t2p4");
        this.qiShieldT2p5 = qiShield.getChild("t2p5");
        this.qiShieldT2p6 = qiShield.getChild("t2p6");
        this.qiShieldT2p7 = qiShield.getChild("t2p7");
        this.qiShieldCap = qiShield.getChild("cap");
        this.qiShieldGem = qiShield.getChild("gem");
        this.qiShieldRuneRingA = qiShield.getChild("rune_ring_a");
        this.qiShieldRuneRingB = qiShield.getChild("rune_ring_b");
        this.qiShieldCore = qiShield.getChild("core");
        // Crown, clapper and the four talismans are children of bell rather than of golden_bell.
        // They are looked up on goldenBellBell and inherit the bell's sway and bob in setupAnim.
        this.goldenBell = root.getChild("golden_bell");
        this.goldenBellBell = goldenBell.getChild("bell");
        this.goldenBellCrown = goldenBellBell.getChild("crown");
        this.goldenBellClapper = goldenBellBell.getChild("clapper");
        this.goldenBellTalismanA = goldenBellBell.getChild("talisman_a");
        this.goldenBellTalismanB = goldenBellBell.getChild("talisman_b");
        this.goldenBellTalismanC = goldenBellBell.getChild("talisman_c");
        this.goldenBellTalismanD = goldenBellBell.getChild("talisman_d");
        // Fins, ribbons and tail hang under the core part, and tail2 hangs under tail, while
        // embers sit directly under flame_bolt; these lookups follow that nesting.
        this.flameBolt = root.getChild("flame_bolt");
        this.flameBoltCore = flameBolt.getChild("core");
        this.flameBoltFinsV = flameBoltCore.getChild("fins_v");
        this.flameBoltFinsH = flameBoltCore.getChild("fins_h");
        this.flameBoltFinsV2 = flameBoltCore.getChild("fins_v2");
        this.flameBoltFinsH2 = flameBoltCore.getChild("fins_h2");
        this.flameBoltRibbonA = flameBoltCore.getChild("ribbon_a");
        this.flameBoltRibbonB = flameBoltCore.getChild("ribbon_b");
        this.flameBoltTail = flameBoltCore.getChild("tail");
        this.flameBoltTail2 = flameBoltTail.getChild("tail2");
        this.flameBoltEmbers = flameBolt.getChild("embers");
        this.detonation = root.getChild("detonation");
        this.detonationCore = detonation.getChild("core");
        this.detonationSpikesA = detonation.getChild("spikes_a");
        this.detonationSpikesB = detonation.getChild("spikes_b");
        this.detonationSpikesC = detonation.getChild("spikes_c");
        this.detonationSpikesD = detonation.getChild("spikes_d");
        this.detonationSmoke = detonation.getChild("smoke");
        this.detonationW0s0 = detonation.getChild("w0s0");
        this.detonationW0s1 = detonation.getChild("w0s1");
        this.detonationW0s2 = detonation.getChild("w0s2");
        this.detonationW0s3 = detonation.getChild("w0s3");
        this.detonationW0s4 = detonation.getChild("w0s4");
        this.detonationW0s5 = detonation.getChild("w0s5");
        this.detonationW0s6 = detonation.getChild("w0s6");
        this.detonationW0s7 = detonation.getChild("w0s7");
        this.detonationW1s0 = detonation.getChild("w1s0");
        this.detonationW1s1 = detonation.getChild("w1s1");
        this.detonationW1s2 = detonation.getChild("w1s2");
        this.detonationW1s3 = detonation.getChild("w1s3");
        this.detonationW1s4 = detonation.getChild("w1s4");
        this.detonationW1s5 = detonation.getChild("w1s5");
        this.detonationW1s6 = detonation.getChild("w1s6");
        this.detonationW1s7 = detonation.getChild("w1s7");
        this.detonationSpark0 = detonation.getChild("spark0");
        this.detonationSpark1 = detonation.getChild("spark1");
        this.detonationSpark2 = detonation.getChild("spark2");
        this.detonationSpark3 = detonation.getChild("spark3");
        this.detonationSpark4 = detonation.getChild("spark4");
        this.detonationSpark5 = detonation.getChild("spark5");
        this.detonationSpark6 = detonation.getChild("spark6");
        this.detonationSpark7 = detonation.getChild("spark7");
        // hook_n and hook_s are children of their chains, so they are fetched from the chain part
        // and move with that chain's sway.
        this.immortalBinding = root.getChild("immortal_binding");
        this.immortalBindingShackle = immortalBinding.getChild("shackle");
        this.immortalBindingChainN = immortalBinding.getChild("chain_n");
        this.immortalBindingHookN = immortalBindingChainN.getChild("hook_n");
        this.immortalBindingChainS = immortalBinding.getChild("chain_s");
        this.immortalBindingHookS = immortalBindingChainS.getChild("hook_s");
        this.immortalBindingChainE = immortalBinding.getChild("chain_e");
        this.immortalBindingChainW = immortalBinding.getChild("chain_w");
        this.venomBurst = root.getChild("venom_burst");
        this.venomBurstCore = venomBurst.getChild("core");
        this.venomBurstSpikesA = venomBurst.getChild("spikes_a");
        this.venomBurstSpikesB = venomBurst.getChild("spikes_b");
        this.venomBurstSpikesC = venomBurst.getChild("spikes_c");
        this.venomBurstSpikesD = venomBurst.getChild("spikes_d");
        this.venomBurstSmoke = venomBurst.getChild("smoke");
        this.venomBurstW0s0 = venomBurst.getChild("w0s0");
        this.venomBurstW0s1 = venomBurst.getChild("w0s1");
        this.venomBurstW0s2 = venomBurst.getChild("w0s2");
        this.venomBurstW0s3 = venomBurst.getChild("w0s3");
        this.venomBurstW0s4 = venomBurst.getChild("w0s4");
        this.venomBurstW0s5 = venomBurst.getChild("w0s5");
        this.venomBurstW0s6 = venomBurst.getChild("w0s6");
        this.venomBurstW0s7 = venomBurst.getChild("w0s7");
        this.venomBurstW1s0 = venomBurst.getChild("w1s0");
        this.venomBurstW1s1 = venomBurst.getChild("w1s1");
        this.venomBurstW1s2 = venomBurst.getChild("w1s2");
        this.venomBurstW1s3 = venomBurst.getChild("w1s3");
        this.venomBurstW1s4 = venomBurst.getChild("w1s4");
        this.venomBurstW1s5 = venomBurst.getChild("w1s5");
        this.venomBurstW1s6 = venomBurst.getChild("w1s6");
        this.venomBurstW1s7 = venomBurst.getChild("w1s7");
        this.venomBurstSpark0 = venomBurst.getChild("spark0");
        this.venomBurstSpark1 = venomBurst.getChild("spark1");
        this.venomBurstSpark2 = venomBurst.getChild("spark2");
        this.venomBurstSpark3 = venomBurst.getChild("spark3");
        this.venomBurstSpark4 = venomBurst.getChild("spark4");
        this.venomBurstSpark5 = venomBurst.getChild("spark5");
        this.venomBurstSpark6 = venomBurst.getChild("spark6");
        this.venomBurstSpark7 = venomBurst.getChild("spark7");

        // The arrays below rebuild the same child names as strings and fetch the tree's own child
        // parts again, so transforms written through the arrays are what gets drawn. A change to
        // the naming pattern in createBodyLayer must be mirrored both in the explicit getChild
        // calls above and in these concatenations.
        this.qiShieldTiers = new ModelPart[24];
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < 8; i++) {
                // For t = 2, i = 7 the name is "t2p7" and the slot is 2 * 8 + 7 = 23, the last of
                // the 24.
                this.qiShieldTiers[t * 8 + i] = qiShield.getChild("t" + t + "p" + i);
            }
        }
        // The loop bound of 8 must equal the number of spark, w0s and w1s children defined in
        // createBodyLayer; one more would make getChild throw.
        this.detonationSparks = new ModelPart[8];
        this.detonationWaveV = new ModelPart[8];
        this.detonationWaveH = new ModelPart[8];
        for (int i = 0; i < 8; i++) {
            this.detonationSparks[i] = detonation.getChild("spark" + i);
            // w0s segments go to waveV and w1s segments to waveH; swapping them would make
            // setupAnim scale each ring along the wrong pair of axes.
            this.detonationWaveV[i] = detonation.getChild("w0s" + i);
            this.detonationWaveH[i] = detonation.getChild("w1s" + i);
        }
        // Filled from venomBurst with the same names as the detonation loop, so both effects can
        // share identical expansion code in setupAnim.
        this.venomBurstSparks = new ModelPart[8];
        this.venomBurstWaveV = new ModelPart[8];
        this.venomBurstWaveH = new ModelPart[8];
        for (int i = 0; i < 8; i++) {
            this.venomBurstSparks[i] = venomBurst.getChild("spark" + i);
            this.venomBurstWaveV[i] = venomBurst.getChild("w0s" + i);
            this.venomBurstWaveH[i] = venomBurst.getChild("w1s" + i);
        }
    }

    /**
     * Builds all six variant subtrees in one mesh whose texture offsets share a single 64 by 64
     * space. A repeated name under the same parent would replace the earlier child, and each
     * parent must be created before its children because its PartDefinition is needed to add them.
     * Each variant root has no boxes and is offset upward (model y grows downward), while its
     * children sit mostly near y 8; for example, the flame core ends up at -8 + 8 = 0.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Qi shield panels sit with their pivots on each tier's circle and yRot equal to that
        // pivot's angle around the axis. This keeps each panel's thin side along the radius, so
        // the panel lies tangent to its ring. Each box spans y 0 to its height, hanging below its
        // pivot, and the negative xRot leans it.
        PartDefinition qiShield = root.addOrReplaceChild("qi_shield", CubeListBuilder.create(), PartPose.offset(0.0F, -8.5F, 0.0F));
        // Tier 0 panels are 45 degrees apart on radius 7.2. The diagonal ones sit at 7.2 × cos 45°
        // = 5.0912 on x and z, and yRot steps by 0.7854. Even and odd panels alternate between
        // texture offsets (0, 0) and (12, 0).
        qiShield.addOrReplaceChild("t0p0", CubeListBuilder.create().texOffs(0, 0).addBox(-2.6F, 0.0F, -0.3F, 5.2F, 6.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 17.5F, 7.2F, -0.1047F, 0.0F, 0.0F));
        qiShield.addOrReplaceChild("t0p1", CubeListBuilder.create().texOffs(12, 0).addBox(-2.6F, 0.0F, -0.3F, 5.2F, 6.5F, 0.6F), PartPose.offsetAndRotation(5.0912F, 17.5F, 5.0912F, -0.1047F, 0.7854F, 0.0F));
        qiShield.addOrReplaceChild("t0p2", CubeListBuilder.create().texOffs(0, 0).addBox(-2.6F, 0.0F, -0.3F, 5.2F, 6.5F, 0.6F), PartPose.offsetAndRotation(7.2F, 17.5F, 0.0F, -0.1047F, 1.5708F, 0.0F));
        qiShield.addOrReplaceChild("t0p3", CubeListBuilder.create().texOffs(12, 0).addBox(-2.6F, 0.0F, -0.3F, 5.2F, 6.5F, 0.6F), PartPose.offsetAndRotation(5.0912F, 17.5F, -5.0912F, -0.1047F, 2.3562F, 0.0F));
        qiShield.addOrReplaceChild("t0p4", CubeListBuilder.create().texOffs(0, 0).addBox(-2.6F, 0.0F, -0.3F, 5.2F, 6.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 17.5F, -7.2F, -0.1047F, 3.1416F, 0.0F));
        qiShield.addOrReplaceChild("t0p5", CubeListBuilder.create().texOffs(12, 0).addBox(-2.6F, 0.0F, -0.3F, 5.2F, 6.5F, 0.6F), PartPose.offsetAndRotation(-5.0912F, 17.5F, -5.0912F, -0.1047F, 3.927F, 0.0F));
        qiShield.addOrReplaceChild("t0p6", CubeListBuilder.create().texOffs(0, 0).addBox(-2.6F, 0.0F, -0.3F, 5.2F, 6.5F, 0.6F), PartPose.offsetAndRotation(-7.2F, 17.5F, -0.0F, -0.1047F, 4.7124F, 0.0F));
        qiShield.addOrReplaceChild("t0p7", CubeListBuilder.create().texOffs(12, 0).addBox(-2.6F, 0.0F, -0.3F, 5.2F, 6.5F, 0.6F), PartPose.offsetAndRotation(-5.0912F, 17.5F, 5.0912F, -0.1047F, 5.4978F, 0.0F));
        // Tier 1 is turned half a step, 22.5 degrees, so its panels fall between those of tiers 0
        // and 2. On radius 6 that gives 6 × sin 22.5° = 2.2961 and 6 × cos 22.5° = 5.5433, with
        // yRot starting at 0.3927. Its xRot of -0.4538 leans the panels further than tier 0's
        // -0.1047.
        qiShield.addOrReplaceChild("t1p0", CubeListBuilder.create().texOffs(24, 0).addBox(-2.2F, 0.0F, -0.3F, 4.4F, 5.5F, 0.6F), PartPose.offsetAndRotation(2.2961F, 12.4F, 5.5433F, -0.4538F, 0.3927F, 0.0F));
        qiShield.addOrReplaceChild("t1p1", CubeListBuilder.create().texOffs(36, 0).addBox(-2.2F, 0.0F, -0.3F, 4.4F, 5.5F, 0.6F), PartPose.offsetAndRotation(5.5433F, 12.4F, 2.2961F, -0.4538F, 1.1781F, 0.0F));
        qiShield.addOrReplaceChild("t1p2", CubeListBuilder.create().texOffs(24, 0).addBox(-2.2F, 0.0F, -0.3F, 4.4F, 5.5F, 0.6F), PartPose.offsetAndRotation(5.5433F, 12.4F, -2.2961F, -0.4538F, 1.9635F, 0.0F));
        qiShield.addOrReplaceChild("t1p3", CubeListBuilder.create().texOffs(36, 0).addBox(-2.2F, 0.0F, -0.3F, 4.4F, 5.5F, 0.6F), PartPose.offsetAndRotation(2.2961F, 12.4F, -5.5433F, -0.4538F, 2.7489F, 0.0F));
        qiShield.addOrReplaceChild("t1p4", CubeListBuilder.create().texOffs(24, 0).addBox(-2.2F, 0.0F, -0.3F, 4.4F, 5.5F, 0.6F), PartPose.offsetAndRotation(-2.2961F, 12.4F, -5.5433F, -0.4538F, 3.5343F, 0.0F));
        qiShield.addOrReplaceChild("t1p5", CubeListBuilder.create().texOffs(36, 0).addBox(-2.2F, 0.0F, -0.3F, 4.4F, 5.5F, 0.6F), PartPose.offsetAndRotation(-5.5433F, 12.4F, -2.2961F, -0.4538F, 4.3197F, 0.0F));
        qiShield.addOrReplaceChild("t1p6", CubeListBuilder.create().texOffs(24, 0).addBox(-2.2F, 0.0F, -0.3F, 4.4F, 5.5F, 0.6F), PartPose.offsetAndRotation(-5.5433F, 12.4F, 2.2961F, -0.4538F, 5.1051F, 0.0F));
        qiShield.addOrReplaceChild("t1p7", CubeListBuilder.create().texOffs(36, 0).addBox(-2.2F, 0.0F, -0.3F, 4.4F, 5.5F, 0.6F), PartPose.offsetAndRotation(-2.2961F, 12.4F, 5.5433F, -0.4538F, 5.8905F, 0.0F));
        // Tier 2 returns to tier 0's 45-degree grid on radius 3.9 (3.9 × cos 45° = 2.7577), with
        // the steepest lean, -0.8727, and the smallest panels, 3.0 by 4.5.
        qiShield.addOrReplaceChild("t2p0", CubeListBuilder.create().texOffs(44, 0).addBox(-1.5F, 0.0F, -0.3F, 3.0F, 4.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 8.6F, 3.9F, -0.8727F, 0.0F, 0.0F));
        qiShield.addOrReplaceChild("t2p1", CubeListBuilder.create().texOffs(52, 0).addBox(-1.5F, 0.0F, -0.3F, 3.0F, 4.5F, 0.6F), PartPose.offsetAndRotation(2.7577F, 8.6F, 2.7577F, -0.8727F, 0.7854F, 0.0F));
        qiShield.addOrReplaceChild("t2p2", CubeListBuilder.create().texOffs(44, 0).addBox(-1.5F, 0.0F, -0.3F, 3.0F, 4.5F, 0.6F), PartPose.offsetAndRotation(3.9F, 8.6F, 0.0F, -0.8727F, 1.5708F, 0.0F));
        qiShield.addOrReplaceChild("t2p3", CubeListBuilder.create().texOffs(52, 0).addBox(-1.5F, 0.0F, -0.3F, 3.0F, 4.5F, 0.6F), PartPose.offsetAndRotation(2.7577F, 8.6F, -2.7577F, -0.8727F, 2.3562F, 0.0F));
        qiShield.addOrReplaceChild("t2p4", CubeListBuilder.create().texOffs(44, 0).addBox(-1.5F, 0.0F, -0.3F, 3.0F, 4.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 8.6F, -3.9F, -0.8727F, 3.1416F, 0.0F));
        qiShield.addOrReplaceChild("t2p5", CubeListBuilder.create().texOffs(52, 0).addBox(-1.5F, 0.0F, -0.3F, 3.0F, 4.5F, 0.6F), PartPose.offsetAndRotation(-2.7577F, 8.6F, -2.7577F, -0.8727F, 3.927F, 0.0F));
        qiShield.addOrReplaceChild("t2p6", CubeListBuilder.create().texOffs(44, 0).addBox(-1.5F, 0.0F, -0.3F, 3.0F, 4.5F, 0.6F), PartPose.offsetAndRotation(-3.9F, 8.6F, -0.0F, -0.8727F, 4.7124F, 0.0F));
        qiShield.addOrReplaceChild("t2p7", CubeListBuilder.create().texOffs(52, 0).addBox(-1.5F, 0.0F, -0.3F, 3.0F, 4.5F, 0.6F), PartPose.offsetAndRotation(-2.7577F, 8.6F, 2.7577F, -0.8727F, 5.4978F, 0.0F));
        // cap and gem lie on the shield's vertical axis at y 7.8 and 6.0, above the tier-2 pivots
        // at 8.6, so their spin in setupAnim turns them in place.
        qiShield.addOrReplaceChild("cap", CubeListBuilder.create().texOffs(0, 8).addBox(-2.3F, -0.3F, -2.3F, 4.6F, 0.6F, 4.6F), PartPose.offsetAndRotation(0.0F, 7.8F, 0.0F, 0.0F, 0.384F, 0.0F));
        // The 45-degree xRot and zRot set the gem cube diagonally; setupAnim then adds spin about
        // y on top of that pose.
        qiShield.addOrReplaceChild("gem", CubeListBuilder.create().texOffs(20, 8).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F), PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.7854F, 0.0F, 0.7854F));
        // Eight boxes are placed by coordinates rather than by rotation, centred on a circle of
        // radius 7.8. The box at z 7.5 to 8.1 has centre 7.8, and the diagonal ones have centres
        // at 4.7154 + 0.8 = 5.5154 on each axis, which is 7.8 × cos 45°. The boxes stay
        // axis-aligned; the pivot at x 0, z 0 turns the whole ring in setupAnim.
        qiShield.addOrReplaceChild("rune_ring_a", CubeListBuilder.create()
                .texOffs(30, 8).addBox(-0.8F, -0.5F, 7.5F, 1.6F, 1.0F, 0.6F)
                .texOffs(30, 8).addBox(4.7154F, -0.5F, 5.2154F, 1.6F, 1.0F, 0.6F)
                .texOffs(30, 8).addBox(7.0F, -0.5F, -0.3F, 1.6F, 1.0F, 0.6F)
                .texOffs(30, 8).addBox(4.7154F, -0.5F, -5.8154F, 1.6F, 1.0F, 0.6F)
                .texOffs(30, 8).addBox(-0.8F, -0.5F, -8.1F, 1.6F, 1.0F, 0.6F)
                .texOffs(30, 8).addBox(-6.3154F, -0.5F, -5.8154F, 1.6F, 1.0F, 0.6F)
                .texOffs(30, 8).addBox(-8.6F, -0.5F, -0.3F, 1.6F, 1.0F, 0.6F)
                .texOffs(30, 8).addBox(-6.3154F, -0.5F, 5.2154F, 1.6F, 1.0F, 0.6F),
                PartPose.offset(0.0F, 22.6F, 0.0F));
        // Six boxes sit 60 degrees apart on radius 6.9: the centre at 5.2756 + 0.7 = 5.9756 and
        // 3.15 + 0.3 = 3.45 gives √(5.9756² + 3.45²) ≈ 6.9. The ring starts 30 degrees round
        // through its yRot of 0.5236.
        qiShield.addOrReplaceChild("rune_ring_b", CubeListBuilder.create()
                .texOffs(36, 8).addBox(-0.7F, -0.4F, 6.6F, 1.4F, 0.8F, 0.6F)
                .texOffs(36, 8).addBox(5.2756F, -0.4F, 3.15F, 1.4F, 0.8F, 0.6F)
                .texOffs(36, 8).addBox(5.2756F, -0.4F, -3.75F, 1.4F, 0.8F, 0.6F)
                .texOffs(36, 8).addBox(-0.7F, -0.4F, -7.2F, 1.4F, 0.8F, 0.6F)
                .texOffs(36, 8).addBox(-6.6756F, -0.4F, -3.75F, 1.4F, 0.8F, 0.6F)
                .texOffs(36, 8).addBox(-6.6756F, -0.4F, 3.15F, 1.4F, 0.8F, 0.6F),
                PartPose.offsetAndRotation(0.0F, 15.0F, 0.0F, 0.0F, 0.5236F, 0.0F));
        // core shares rune_ring_b's pivot height of 15, inside the rings, and is given the same
        // diagonal 45-degree pose as the gem before setupAnim tumbles it.
        qiShield.addOrReplaceChild("core", CubeListBuilder.create().texOffs(42, 8).addBox(-1.4F, -1.4F, -1.4F, 2.8F, 2.8F, 2.8F), PartPose.offsetAndRotation(0.0F, 15.0F, 0.0F, 0.7854F, 0.0F, 0.7854F));

        // golden_bell carries no boxes; all bell geometry lives on the bell child at +8. setupAnim
        // can then tilt and bob bell, together with its nested crown, clapper and talismans, while
        // the variant root stays fixed.
        PartDefinition goldenBell = root.addOrReplaceChild("golden_bell", CubeListBuilder.create(), PartPose.offset(0.0F, -9.0F, 0.0F));
        // The four boxes stack from the widest rim at y 3.4 to 5.4 (11 wide) to the narrowest top
        // box starting at y -3.6 (7 wide). Widths shrink as y decreases, which in model space
        // means upward.
        PartDefinition bell = goldenBell.addOrReplaceChild("bell", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5.5F, 3.4F, -5.5F, 11.0F, 2.0F, 11.0F)
                .texOffs(0, 14).addBox(-4.5F, -1.2F, -4.5F, 9.0F, 4.6F, 9.0F)
                .texOffs(0, 28).addBox(-4.9F, 1.2F, -4.9F, 9.8F, 1.4F, 9.8F)
                .texOffs(0, 40).addBox(-3.5F, -3.6F, -3.5F, 7.0F, 2.4F, 7.0F),
                PartPose.offset(0.0F, 8.0F, 0.0F));
        // Two posts and a crossbar rise from the top of the bell; the pivot at -3.1 places them on
        // the top box.
        bell.addOrReplaceChild("crown", CubeListBuilder.create().texOffs(46, 0).addBox(-1.6F, -2.2F, -0.6F, 1.2F, 2.2F, 1.2F).texOffs(46, 0).addBox(0.4F, -2.2F, -0.6F, 1.2F, 2.2F, 1.2F).texOffs(46, 6).addBox(-1.6F, -3.0F, -0.6F, 3.2F, 0.8F, 1.2F), PartPose.offset(0.0F, -3.1F, 0.0F));
        // The clapper pivot at y 0.5 is the top of its rod. The rod hangs 4.2 down with a 1.8 cube
        // below it, so a zRot swings the cube around that pivot like a pendulum.
        bell.addOrReplaceChild("clapper", CubeListBuilder.create().texOffs(46, 12).addBox(-0.4F, 0.0F, -0.4F, 0.8F, 4.2F, 0.8F).texOffs(46, 20).addBox(-0.9F, 4.2F, -0.9F, 1.8F, 1.8F, 1.8F), PartPose.offset(0.0F, 0.5F, 0.0F));
        // Talismans hang from the rim corners at (±5, 5, ±5), each turned by a multiple of 45
        // degrees on y. A small ±0.1047 xRot leans each one, and setupAnim adds flutter to that
        // lean.
        bell.addOrReplaceChild("talisman_a", CubeListBuilder.create().texOffs(52, 28).addBox(-0.8F, 0.0F, -0.2F, 1.6F, 4.6F, 0.4F), PartPose.offsetAndRotation(-5.0F, 5.0F, -5.0F, 0.1047F, 0.7854F, 0.0F));
        bell.addOrReplaceChild("talisman_b", CubeListBuilder.create().texOffs(52, 36).addBox(-0.8F, 0.0F, -0.2F, 1.6F, 4.6F, 0.4F), PartPose.offsetAndRotation(5.0F, 5.0F, -5.0F, 0.1047F, -0.7854F, 0.0F));
        bell.addOrReplaceChild("talisman_c", CubeListBuilder.create().texOffs(52, 44).addBox(-0.8F, 0.0F, -0.2F, 1.6F, 4.6F, 0.4F), PartPose.offsetAndRotation(-5.0F, 5.0F, 5.0F, -0.1047F, 2.3562F, 0.0F));
        bell.addOrReplaceChild("talisman_d", CubeListBuilder.create().texOffs(52, 52).addBox(-0.8F, 0.0F, -0.2F, 1.6F, 4.6F, 0.4F), PartPose.offsetAndRotation(5.0F, 5.0F, 5.0F, -0.1047F, -2.3562F, 0.0F));

        PartDefinition flameBolt = root.addOrReplaceChild("flame_bolt", CubeListBuilder.create(), PartPose.offset(0.0F, -8.0F, 0.0F));
        // The core pivot at (0, 8, 0) in flame_bolt space lies on the bolt's axis. The boxes taper
        // from the body toward -z, ending at z -9.2. The second box is grown by a CubeDeformation
        // of 1.6 on each side, giving a 6.4 by 6.4 by 7.0 shell around the 4.6-wide body.
        PartDefinition flameCore = flameBolt.addOrReplaceChild("core", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.3F, -2.3F, -2.6F, 4.6F, 4.6F, 5.2F)
                .texOffs(20, 0).addBox(-1.6F, -1.6F, -1.9F, 3.2F, 3.2F, 3.8F, new CubeDeformation(1.6F))
                .texOffs(34, 0).addBox(-1.6F, -1.6F, -5.8F, 3.2F, 3.2F, 3.4F)
                .texOffs(48, 0).addBox(-1.0F, -1.0F, -7.9F, 2.0F, 2.0F, 2.3F)
                .texOffs(48, 6).addBox(-0.6F, -0.6F, -9.2F, 1.2F, 1.2F, 1.5F),
                PartPose.offset(0.0F, 8.0F, 0.0F));
        // The first vertical and horizontal fin pairs sit 1.6 behind the core centre, with one box
        // on each side of the axis and initial tilts of 0.1396 in magnitude. fins_v2 and fins_h2
        // repeat the pattern smaller and further back at z 4.4, tilted 0.2443.
        flameCore.addOrReplaceChild("fins_v", CubeListBuilder.create().texOffs(0, 10).addBox(-0.35F, -7.0F, -0.8F, 0.7F, 4.8F, 5.6F).texOffs(0, 10).addBox(-0.35F, 2.2F, -0.8F, 0.7F, 4.8F, 5.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 1.6F, -0.1396F, 0.0F, 0.0F));
        flameCore.addOrReplaceChild("fins_h", CubeListBuilder.create().texOffs(14, 10).addBox(-7.0F, -0.35F, -0.8F, 4.8F, 0.7F, 5.6F).texOffs(14, 10).addBox(2.2F, -0.35F, -0.8F, 4.8F, 0.7F, 5.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 1.6F, 0.0F, 0.1396F, 0.0F));
        flameCore.addOrReplaceChild("fins_v2", CubeListBuilder.create().texOffs(28, 10).addBox(-0.3F, -5.2F, -0.6F, 0.6F, 3.2F, 4.2F).texOffs(28, 10).addBox(-0.3F, 2.0F, -0.6F, 0.6F, 3.2F, 4.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 4.4F, -0.2443F, 0.0F, 0.0F));
        flameCore.addOrReplaceChild("fins_h2", CubeListBuilder.create().texOffs(38, 10).addBox(-5.2F, -0.3F, -0.6F, 3.2F, 0.6F, 4.2F).texOffs(38, 10).addBox(2.0F, -0.3F, -0.6F, 3.2F, 0.6F, 4.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 4.4F, 0.0F, 0.2443F, 0.0F));
        // Two flat square plates surround the axis, pre-rolled by opposite zRot (0.6981 and
        // -0.5585) so they start out of line with each other.
        flameCore.addOrReplaceChild("ribbon_a", CubeListBuilder.create().texOffs(0, 22).addBox(-2.7F, -0.35F, -2.7F, 5.4F, 0.7F, 5.4F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.4F, 0.0F, 0.0F, 0.6981F));
        flameCore.addOrReplaceChild("ribbon_b", CubeListBuilder.create().texOffs(0, 30).addBox(-2.3F, -0.3F, -2.3F, 4.6F, 0.6F, 4.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 2.6F, 0.0F, 0.0F, -0.5585F));
        // tail extends toward +z from z 3 as two crossing fins, rolled 45 degrees so they sit
        // between the vertical and horizontal fins. tail2 is its child at +6.2 along the tail, so
        // it inherits both the tail's pose and the core's roll.
        PartDefinition flameTail = flameCore.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(24, 22).addBox(-0.4F, -3.2F, 0.0F, 0.8F, 6.4F, 7.0F)
                .texOffs(24, 36).addBox(-3.2F, -0.4F, 0.0F, 6.4F, 0.8F, 7.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 3.0F, 0.0F, 0.0F, 0.7854F));
        flameTail.addOrReplaceChild("tail2", CubeListBuilder.create()
                .texOffs(42, 22).addBox(-0.3F, -2.0F, 0.0F, 0.6F, 4.0F, 4.5F)
                .texOffs(42, 32).addBox(-2.0F, -0.3F, 0.0F, 4.0F, 0.6F, 4.5F),
                PartPose.offset(0.0F, 0.0F, 6.2F));
        // Five loose cubes lie behind the core, their z running from 0.5 to 6.4 past the 12.5
        // offset. They shrink from 1.3 to 0.8 the further back they sit.
        flameBolt.addOrReplaceChild("embers", CubeListBuilder.create()
                .texOffs(56, 22).addBox(-2.8F, -1.8F, 0.5F, 1.3F, 1.3F, 1.3F)
                .texOffs(56, 22).addBox(1.7F, 0.8F, 1.9F, 1.1F, 1.1F, 1.1F)
                .texOffs(56, 22).addBox(-0.6F, -0.5F, 3.6F, 1.0F, 1.0F, 1.0F)
                .texOffs(56, 22).addBox(2.4F, -1.4F, 5.2F, 0.9F, 0.9F, 0.9F)
                .texOffs(56, 22).addBox(-1.9F, 1.3F, 6.4F, 0.8F, 0.8F, 0.8F),
                PartPose.offset(0.0F, 8.0F, 12.5F));

        // The pivots of the detonation children lie at the burst centre (0, 8, 0), on rings around
        // it, or, for smoke, above it on the same axis. setupAnim's scaling about that centre
        // depends on this layout.
        PartDefinition det = root.addOrReplaceChild("detonation", CubeListBuilder.create(), PartPose.offset(0.0F, -8.0F, 0.0F));
        // A solid cube plus a smaller cube grown by 1.8 per side into a 6.4 shell, both tilted 45
        // degrees on x and z.
        det.addOrReplaceChild("core", CubeListBuilder.create().texOffs(0, 0).addBox(-2.1F, -2.1F, -2.1F, 4.2F, 4.2F, 4.2F).texOffs(18, 0).addBox(-1.4F, -1.4F, -1.4F, 2.8F, 2.8F, 2.8F, new CubeDeformation(1.8F)), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.7854F, 0.0F, 0.7854F));
        // Each spikes part is four rods radiating along its local ±x and ±y axes, starting 1.6
        // out. spikes_b rolls that cross 45 degrees. spikes_c turns it with xRot 90° and yRot 45°.
        // spikes_d uses longer, thinner rods tilted on y and z, so the four sets point in
        // different directions.
        det.addOrReplaceChild("spikes_a", CubeListBuilder.create().texOffs(32, 0).addBox(-0.55F, -7.4F, -0.55F, 1.1F, 5.8F, 1.1F).texOffs(32, 8).addBox(-0.55F, 1.6F, -0.55F, 1.1F, 5.8F, 1.1F).texOffs(40, 0).addBox(-7.4F, -0.55F, -0.55F, 5.8F, 1.1F, 1.1F).texOffs(40, 4).addBox(1.6F, -0.55F, -0.55F, 5.8F, 1.1F, 1.1F), PartPose.offset(0.0F, 8.0F, 0.0F));
        det.addOrReplaceChild("spikes_b", CubeListBuilder.create().texOffs(32, 16).addBox(-0.5F, -6.8F, -0.5F, 1.0F, 5.2F, 1.0F).texOffs(32, 24).addBox(-0.5F, 1.6F, -0.5F, 1.0F, 5.2F, 1.0F).texOffs(40, 8).addBox(-6.8F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F).texOffs(40, 12).addBox(1.6F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.7854F));
        det.addOrReplaceChild("spikes_c", CubeListBuilder.create().texOffs(32, 32).addBox(-0.5F, -6.8F, -0.5F, 1.0F, 5.2F, 1.0F).texOffs(32, 40).addBox(-0.5F, 1.6F, -0.5F, 1.0F, 5.2F, 1.0F).texOffs(40, 16).addBox(-6.8F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F).texOffs(40, 20).addBox(1.6F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 1.5708F, 0.7854F, 0.0F));
        det.addOrReplaceChild("spikes_d", CubeListBuilder.create().texOffs(12, 48).addBox(-0.35F, -9.0F, -0.35F, 0.7F, 6.5F, 0.7F).texOffs(12, 48).addBox(-0.35F, 2.5F, -0.35F, 0.7F, 6.5F, 0.7F).texOffs(16, 48).addBox(-9.0F, -0.35F, -0.35F, 6.5F, 0.7F, 0.7F).texOffs(16, 52).addBox(2.5F, -0.35F, -0.35F, 6.5F, 0.7F, 0.7F), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.0F, 0.384F, 0.384F));
        // Four smoke puffs surround a pivot 3.5 above the burst centre; setupAnim decides their
        // visibility and height each frame.
        det.addOrReplaceChild("smoke", CubeListBuilder.create().texOffs(20, 48).addBox(-4.6F, -1.2F, -0.8F, 1.7F, 1.7F, 1.7F).texOffs(20, 48).addBox(2.9F, -2.0F, 0.6F, 1.6F, 1.6F, 1.6F).texOffs(20, 48).addBox(-0.8F, -3.1F, -4.2F, 1.5F, 1.5F, 1.5F).texOffs(20, 48).addBox(0.4F, -2.6F, 3.6F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(0.0F, 4.5F, 0.0F, 0.0F, 0.5236F, 0.0F));
        // Vertical wave ring: eight 4-long segments at 45-degree steps on radius 6 around (x 0, y
        // 8), each rolled by a zRot equal to its angle so it lies tangent to the ring. For
        // example, w0s1 sits at x 6 × sin 45° = 4.2426, y 8 + 4.2426 = 12.2426.
        det.addOrReplaceChild("w0s0", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offset(0.0F, 14.0F, 0.0F));
        det.addOrReplaceChild("w0s1", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(4.2426F, 12.2426F, 0.0F, 0.0F, 0.0F, 0.7854F));
        det.addOrReplaceChild("w0s2", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(6.0F, 8.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
        det.addOrReplaceChild("w0s3", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(4.2426F, 3.7574F, 0.0F, 0.0F, 0.0F, 2.3562F));
        det.addOrReplaceChild("w0s4", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 0.0F, 0.0F, 3.1416F));
        det.addOrReplaceChild("w0s5", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-4.2426F, 3.7574F, 0.0F, 0.0F, 0.0F, 3.927F));
        det.addOrReplaceChild("w0s6", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-6.0F, 8.0F, 0.0F, 0.0F, 0.0F, 4.7124F));
        det.addOrReplaceChild("w0s7", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-4.2426F, 12.2426F, 0.0F, 0.0F, 0.0F, 5.4978F));
        // Horizontal wave ring: the same segments at y 8 on radius 6 in the x-z plane, turned by
        // yRot instead of zRot.
        det.addOrReplaceChild("w1s0", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offset(0.0F, 8.0F, 6.0F));
        det.addOrReplaceChild("w1s1", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(4.2426F, 8.0F, 4.2426F, 0.0F, 0.7854F, 0.0F));
        det.addOrReplaceChild("w1s2", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(6.0F, 8.0F, 0.0F, 0.0F, 1.5708F, 0.0F));
        det.addOrReplaceChild("w1s3", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(4.2426F, 8.0F, -4.2426F, 0.0F, 2.3562F, 0.0F));
        det.addOrReplaceChild("w1s4", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 8.0F, -6.0F, 0.0F, 3.1416F, 0.0F));
        det.addOrReplaceChild("w1s5", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-4.2426F, 8.0F, -4.2426F, 0.0F, 3.927F, 0.0F));
        det.addOrReplaceChild("w1s6", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-6.0F, 8.0F, -0.0F, 0.0F, 4.7124F, 0.0F));
        det.addOrReplaceChild("w1s7", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-4.2426F, 8.0F, 4.2426F, 0.0F, 5.4978F, 0.0F));
        // Sparks lie at y 8 on a circle of radius about 8.2 (√(3.138² + 7.5758²) ≈ 8.2), at 22.5
        // degrees plus multiples of 45. That places them between the directions of the horizontal
        // wave segments.
        det.addOrReplaceChild("spark0", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(3.138F, 8.0F, 7.5758F, 0.0F, 0.3927F, 0.0F));
        det.addOrReplaceChild("spark1", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(7.5758F, 8.0F, 3.138F, 0.0F, 1.1781F, 0.0F));
        det.addOrReplaceChild("spark2", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(7.5758F, 8.0F, -3.138F, 0.0F, 1.9635F, 0.0F));
        det.addOrReplaceChild("spark3", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(3.138F, 8.0F, -7.5758F, 0.0F, 2.7489F, 0.0F));
        det.addOrReplaceChild("spark4", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(-3.138F, 8.0F, -7.5758F, 0.0F, 3.5343F, 0.0F));
        det.addOrReplaceChild("spark5", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(-7.5758F, 8.0F, -3.138F, 0.0F, 4.3197F, 0.0F));
        det.addOrReplaceChild("spark6", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(-7.5758F, 8.0F, 3.138F, 0.0F, 5.1051F, 0.0F));
        det.addOrReplaceChild("spark7", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(-3.138F, 8.0F, 7.5758F, 0.0F, 5.8905F, 0.0F));

        PartDefinition binding = root.addOrReplaceChild("immortal_binding", CubeListBuilder.create(), PartPose.offset(0.0F, -8.0F, 0.0F));
        // The shackle plate is 5.2 square and 1.0 thick, turned 90 degrees on x so it lies flat
        // around the binding centre.
        binding.addOrReplaceChild("shackle", CubeListBuilder.create().texOffs(0, 0).addBox(-2.6F, -2.6F, -0.5F, 5.2F, 5.2F, 1.0F), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 1.5708F, 0.0F, 0.0F));
        // A chain is a run of 1.9-long links alternating between a flat box (1.8 by 0.5) and an
        // upright one (0.5 by 1.8), laid from the pivot toward local -z. chain_n starts 3 from the
        // centre on -z, with four links spanning z 0 to -7.3 and a hook child at -8.6.
        PartDefinition chainN = binding.addOrReplaceChild("chain_n", CubeListBuilder.create().texOffs(24, 0).addBox(-0.9F, -0.25F, -1.9F, 1.8F, 0.5F, 1.9F).texOffs(24, 4).addBox(-0.25F, -0.9F, -3.7F, 0.5F, 1.8F, 1.9F).texOffs(24, 8).addBox(-0.9F, -0.25F, -5.5F, 1.8F, 0.5F, 1.9F).texOffs(24, 12).addBox(-0.25F, -0.9F, -7.3F, 0.5F, 1.8F, 1.9F), PartPose.offset(0.0F, 8.0F, -3.0F));
        // The hook is a child of chain_n, so the chain's sway in setupAnim carries it; its xRot of
        // 0.3491 tips it.
        chainN.addOrReplaceChild("hook_n", CubeListBuilder.create().texOffs(0, 16).addBox(-0.4F, -1.6F, -1.4F, 0.8F, 2.2F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, -8.6F, 0.3491F, 0.0F, 0.0F));
        // chain_s mirrors chain_n: the pivot at +3 on z and a yRot of π turn the same link layout
        // to run the other way.
        PartDefinition chainS = binding.addOrReplaceChild("chain_s", CubeListBuilder.create().texOffs(36, 0).addBox(-0.9F, -0.25F, -1.9F, 1.8F, 0.5F, 1.9F).texOffs(36, 4).addBox(-0.25F, -0.9F, -3.7F, 0.5F, 1.8F, 1.9F).texOffs(36, 8).addBox(-0.9F, -0.25F, -5.5F, 1.8F, 0.5F, 1.9F).texOffs(36, 12).addBox(-0.25F, -0.9F, -7.3F, 0.5F, 1.8F, 1.9F), PartPose.offsetAndRotation(0.0F, 8.0F, 3.0F, 0.0F, 3.1416F, 0.0F));
        chainS.addOrReplaceChild("hook_s", CubeListBuilder.create().texOffs(0, 16).addBox(-0.4F, -1.6F, -1.4F, 0.8F, 2.2F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, -8.6F, 0.3491F, 0.0F, 0.0F));
        // chain_e and chain_w have three links and no hook. Their ∓90-degree yRot points the local
        // -z run along the x axis from pivots at x ±3.
        binding.addOrReplaceChild("chain_e", CubeListBuilder.create().texOffs(48, 0).addBox(-0.9F, -0.25F, -1.9F, 1.8F, 0.5F, 1.9F).texOffs(48, 4).addBox(-0.25F, -0.9F, -3.7F, 0.5F, 1.8F, 1.9F).texOffs(48, 8).addBox(-0.9F, -0.25F, -5.5F, 1.8F, 0.5F, 1.9F), PartPose.offsetAndRotation(3.0F, 8.0F, 0.0F, 0.0F, -1.5708F, 0.0F));
        binding.addOrReplaceChild("chain_w", CubeListBuilder.create().texOffs(24, 18).addBox(-0.9F, -0.25F, -1.9F, 1.8F, 0.5F, 1.9F).texOffs(24, 22).addBox(-0.25F, -0.9F, -3.7F, 0.5F, 1.8F, 1.9F).texOffs(24, 26).addBox(-0.9F, -0.25F, -5.5F, 1.8F, 0.5F, 1.9F), PartPose.offsetAndRotation(-3.0F, 8.0F, 0.0F, 0.0F, 1.5708F, 0.0F));

        // The venom burst repeats the detonation subtree box for box, with the same texture
        // offsets and poses, so the matching code in setupAnim gives both effects the same motion.
        PartDefinition venom = root.addOrReplaceChild("venom_burst", CubeListBuilder.create(), PartPose.offset(0.0F, -8.0F, 0.0F));
        venom.addOrReplaceChild("core", CubeListBuilder.create().texOffs(0, 0).addBox(-2.1F, -2.1F, -2.1F, 4.2F, 4.2F, 4.2F).texOffs(18, 0).addBox(-1.4F, -1.4F, -1.4F, 2.8F, 2.8F, 2.8F, new CubeDeformation(1.8F)), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.7854F, 0.0F, 0.7854F));
        venom.addOrReplaceChild("spikes_a", CubeListBuilder.create().texOffs(32, 0).addBox(-0.55F, -7.4F, -0.55F, 1.1F, 5.8F, 1.1F).texOffs(32, 8).addBox(-0.55F, 1.6F, -0.55F, 1.1F, 5.8F, 1.1F).texOffs(40, 0).addBox(-7.4F, -0.55F, -0.55F, 5.8F, 1.1F, 1.1F).texOffs(40, 4).addBox(1.6F, -0.55F, -0.55F, 5.8F, 1.1F, 1.1F), PartPose.offset(0.0F, 8.0F, 0.0F));
        venom.addOrReplaceChild("spikes_b", CubeListBuilder.create().texOffs(32, 16).addBox(-0.5F, -6.8F, -0.5F, 1.0F, 5.2F, 1.0F).texOffs(32, 24).addBox(-0.5F, 1.6F, -0.5F, 1.0F, 5.2F, 1.0F).texOffs(40, 8).addBox(-6.8F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F).texOffs(40, 12).addBox(1.6F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.7854F));
        venom.addOrReplaceChild("spikes_c", CubeListBuilder.create().texOffs(32, 32).addBox(-0.5F, -6.8F, -0.5F, 1.0F, 5.2F, 1.0F).texOffs(32, 40).addBox(-0.5F, 1.6F, -0.5F, 1.0F, 5.2F, 1.0F).texOffs(40, 16).addBox(-6.8F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F).texOffs(40, 20).addBox(1.6F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 1.5708F, 0.7854F, 0.0F));
        venom.addOrReplaceChild("spikes_d", CubeListBuilder.create().texOffs(12, 48).addBox(-0.35F, -9.0F, -0.35F, 0.7F, 6.5F, 0.7F).texOffs(12, 48).addBox(-0.35F, 2.5F, -0.35F, 0.7F, 6.5F, 0.7F).texOffs(16, 48).addBox(-9.0F, -0.35F, -0.35F, 6.5F, 0.7F, 0.7F).texOffs(16, 52).addBox(2.5F, -0.35F, -0.35F, 6.5F, 0.7F, 0.7F), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.0F, 0.384F, 0.384F));
        venom.addOrReplaceChild("smoke", CubeListBuilder.create().texOffs(20, 48).addBox(-4.6F, -1.2F, -0.8F, 1.7F, 1.7F, 1.7F).texOffs(20, 48).addBox(2.9F, -2.0F, 0.6F, 1.6F, 1.6F, 1.6F).texOffs(20, 48).addBox(-0.8F, -3.1F, -4.2F, 1.5F, 1.5F, 1.5F).texOffs(20, 48).addBox(0.4F, -2.6F, 3.6F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(0.0F, 4.5F, 0.0F, 0.0F, 0.5236F, 0.0F));
        venom.addOrReplaceChild("w0s0", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offset(0.0F, 14.0F, 0.0F));
        venom.addOrReplaceChild("w0s1", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(4.2426F, 12.2426F, 0.0F, 0.0F, 0.0F, 0.7854F));
        venom.addOrReplaceChild("w0s2", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(6.0F, 8.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
        venom.addOrReplaceChild("w0s3", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(4.2426F, 3.7574F, 0.0F, 0.0F, 0.0F, 2.3562F));
        venom.addOrReplaceChild("w0s4", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 0.0F, 0.0F, 3.1416F));
        venom.addOrReplaceChild("w0s5", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-4.2426F, 3.7574F, 0.0F, 0.0F, 0.0F, 3.927F));
        venom.addOrReplaceChild("w0s6", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-6.0F, 8.0F, 0.0F, 0.0F, 0.0F, 4.7124F));
        venom.addOrReplaceChild("w0s7", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-4.2426F, 12.2426F, 0.0F, 0.0F, 0.0F, 5.4978F));
        venom.addOrReplaceChild("w1s0", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offset(0.0F, 8.0F, 6.0F));
        venom.addOrReplaceChild("w1s1", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(4.2426F, 8.0F, 4.2426F, 0.0F, 0.7854F, 0.0F));
        venom.addOrReplaceChild("w1s2", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(6.0F, 8.0F, 0.0F, 0.0F, 1.5708F, 0.0F));
        venom.addOrReplaceChild("w1s3", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(4.2426F, 8.0F, -4.2426F, 0.0F, 2.3562F, 0.0F));
        venom.addOrReplaceChild("w1s4", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 8.0F, -6.0F, 0.0F, 3.1416F, 0.0F));
        venom.addOrReplaceChild("w1s5", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-4.2426F, 8.0F, -4.2426F, 0.0F, 3.927F, 0.0F));
        venom.addOrReplaceChild("w1s6", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-6.0F, 8.0F, -0.0F, 0.0F, 4.7124F, 0.0F));
        venom.addOrReplaceChild("w1s7", CubeListBuilder.create().texOffs(0, 52).addBox(-2.0F, -0.5F, -0.4F, 4.0F, 1.0F, 0.8F), PartPose.offsetAndRotation(-4.2426F, 8.0F, 4.2426F, 0.0F, 5.4978F, 0.0F));
        venom.addOrReplaceChild("spark0", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(3.138F, 8.0F, 7.5758F, 0.0F, 0.3927F, 0.0F));
        venom.addOrReplaceChild("spark1", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(7.5758F, 8.0F, 3.138F, 0.0F, 1.1781F, 0.0F));
        venom.addOrReplaceChild("spark2", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(7.5758F, 8.0F, -3.138F, 0.0F, 1.9635F, 0.0F));
        venom.addOrReplaceChild("spark3", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(3.138F, 8.0F, -7.5758F, 0.0F, 2.7489F, 0.0F));
        venom.addOrReplaceChild("spark4", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(-3.138F, 8.0F, -7.5758F, 0.0F, 3.5343F, 0.0F));
        venom.addOrReplaceChild("spark5", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(-7.5758F, 8.0F, -3.138F, 0.0F, 4.3197F, 0.0F));
        venom.addOrReplaceChild("spark6", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(-7.5758F, 8.0F, 3.138F, 0.0F, 5.1051F, 0.0F));
        venom.addOrReplaceChild("spark7", CubeListBuilder.create().texOffs(52, 0).addBox(-0.7F, -0.7F, -0.7F, 1.4F, 1.4F, 1.4F), PartPose.offsetAndRotation(-3.138F, 8.0F, 7.5758F, 0.0F, 5.8905F, 0.0F));

        // Every texOffs above is a coordinate within this 64 by 64 texture size.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(TechniqueEffectRenderState state) {
        // The superclass call is relied on to return every part to its createBodyLayer pose. Each
        // update below is a += or *= on that pose, so without the reset, rotations and radial
        // scales would compound from frame to frame; a breathe factor of 1.03 applied twice, for
        // example, gives 1.0609.
        super.setupAnim(state);
        // Each case shows only its own root. Hiding all six first keeps the previous variant's
        // subtree from staying drawn when the variant changes.
        this.qiShield.visible = false;
        this.goldenBell.visible = false;
        this.flameBolt.visible = false;
        this.detonation.visible = false;
        this.immortalBinding.visible = false;
        this.venomBurst.visible = false;

        // age drives continuous motion: spins grow without bound as age × rate, while sways repeat
        // through sin and cos.
        float age = state.ageInTicks;
        // lp drives only the growth of the two burst effects; the other variants ignore it.
        // Nothing here clamps it, so values past 1 keep scaling the sparks and waves linearly.
        float lp = state.lifeProgress;

        // Matches on the enum constant's name string, so each case label must equal a constant's
        // name exactly. A constant with no matching label falls to default, and nothing is shown.
        switch (state.variant.name()) {
            case "QI_SHIELD" -> {
                // Counter-rotating rune rings; core, cap and gem spin.
                this.qiShield.visible = true;
                // Rates are in radians per tick: ring A turns once about every 28.6 ticks (2π /
                // 0.22), and ring B once about every 37 ticks the other way.
                this.qiShieldRuneRingA.yRot += age * 0.22F;
                this.qiShieldRuneRingB.yRot -= age * 0.17F;
                // Adding to both yRot and xRot makes the core tumble on two axes rather than spin
                // flat like the rings.
                this.qiShieldCore.yRot += age * 0.4F;
                this.qiShieldCore.xRot += age * 0.3F;
                this.qiShieldCap.yRot += age * 0.1F;
                this.qiShieldGem.yRot += age * 0.45F;
                // Panel tiers breathe via their radial offsets.
                for (int t = 0; t < 3; t++) {
                    // breathe oscillates between 0.97 and 1.03, and each tier runs 0.5 rad later
                    // than the one before, so the tiers pulse out of step. For tier 0, the factor
                    // is 1.0 at age 0 and 1.03 at age ≈ 6.28, pushing a panel at radius 7.2 out to
                    // 7.416.
                    float breathe = 1.0F + Mth.sin(age * 0.25F + t * 0.5F) * 0.03F;
                    for (int i = 0; i < 8; i++) {
                        ModelPart panel = this.qiShieldTiers[t * 8 + i];
                        // Only the pivot's x and z are scaled, so each panel slides along its own
                        // radius while keeping its height, tilt and size.
                        panel.x *= breathe;
                        panel.z *= breathe;
                    }
                }
            }
            case "GOLDEN_BELL" -> {
                // Bell sways and bobs; clapper swings.
                this.goldenBell.visible = true;
                // The z and x sways use different rates, 0.18 and 0.14 (periods of about 35 and 45
                // ticks), so the bell's tilt does not swing back and forth along one line. Their
                // amplitudes are at most 0.04 and 0.03 rad.
                this.goldenBellBell.zRot += Mth.sin(age * 0.18F) * 0.04F;
                this.goldenBellBell.xRot += Mth.cos(age * 0.14F) * 0.03F;
                // Bob of ±0.2 units with a period of about 10.5 ticks (2π / 0.6), added to the
                // bell's offset of 8.
                this.goldenBellBell.y += Mth.sin(age * 0.6F) * 0.2F;
                // The clapper is a child of bell, so this rotation is relative to the bell's sway.
                // It has the opposite sign, the same rate, a phase 0.8 rad later and up to 0.1 rad
                // of swing, so it lags and swings against the bell.
                this.goldenBellClapper.zRot -= Mth.sin(age * 0.18F + 0.8F) * 0.1F;
                // Talisman strips flutter.
                this.goldenBellTalismanA.xRot += Mth.sin(age * 0.5F) * 0.12F;
                // The four strips share rate and amplitude but start 1.1 rad apart, so they
                // flutter one after another rather than together.
                this.goldenBellTalismanB.xRot += Mth.sin(age * 0.5F + 1.1F) * 0.12F;
                this.goldenBellTalismanC.xRot += Mth.sin(age * 0.5F + 2.2F) * 0.12F;
                this.goldenBellTalismanD.xRot += Mth.sin(age * 0.5F + 3.3F) * 0.12F;
            }
            case "FLAME_BOLT" -> {
                // Bolt rolls about its axis; fins flutter, ribbons and embers
                // spin.
                this.flameBolt.visible = true;
                // Roll is age × 0.9 rad, about one turn every 7 ticks. It is applied to the core
                // and the embers, whose pivots lie on the bolt axis, so every flame part rolls in
                // place.
                this.flameBoltCore.zRot += age * 0.9F;
                this.flameBoltEmbers.zRot += age * 0.9F;
                // Flutter adds at most ±0.06 (±0.08 for the rear pair) to the fins' initial tilts.
                // The fins are children of the core, so this wobble rides on top of the core's
                // roll.
                this.flameBoltFinsV.xRot += Mth.sin(age * 1.1F) * 0.06F;
                this.flameBoltFinsH.yRot += Mth.sin(age * 1.1F + 0.5F) * 0.06F;
                this.flameBoltFinsV2.xRot += Mth.sin(age * 1.3F + 0.9F) * 0.08F;
                this.flameBoltFinsH2.yRot += Mth.sin(age * 1.3F + 1.4F) * 0.08F;
                // The ribbons are also children of the core, so relative to flame_bolt ribbon A
                // turns at 0.9 + 0.7 = 1.6 rad per tick and ribbon B at 0.9 - 0.55 = 0.35. Both
                // turn in the roll's direction but at different speeds.
                this.flameBoltRibbonA.zRot += age * 0.7F;
                this.flameBoltRibbonB.zRot -= age * 0.55F;
                // This second addition brings the embers' total to age × 1.4, for example 14 rad
                // at age 10.
                this.flameBoltEmbers.zRot += age * 0.5F;
                // Embers are a child of the variant root, not the core. They get the same roll
                // plus their own spin and a ±0.4 bob.
                this.flameBoltEmbers.y += Mth.sin(age * 0.9F) * 0.4F;
            }
            case "DETONATION" -> {
                // Sparks and shockwave rings expand with life progress.
                this.detonation.visible = true;
                float burst = 0.4F + lp * 2.4F;
                for (ModelPart spark : this.detonationSparks) {
                    spark.x *= burst;
                    spark.z *= burst;
                }
                // Waves expand around the burst height.
                float wave = 0.3F + lp * 2.8F;
                for (int i = 0; i < 8; i++) {
                    ModelPart v = this.detonationWaveV[i];
                    v.x *= wave;
                    // The vertical ring is centred at y 8, not 0, so y is scaled about 8. w0s0 at
                    // y 14 with wave 2 lands at 8 + 6 × 2 = 20, whereas multiplying y by 2 would
                    // give 28 and move the ring's centre down to 16.
                    v.y = 8.0F + (v.y - 8.0F) * wave;
                    ModelPart h = this.detonationWaveH[i];
                    // The horizontal ring already lies at y 8, so only x and z are scaled.
                    h.x *= wave;
                    h.z *= wave;
                }
                // Spins are added to the initial poses, so spikes_b starts 45 degrees off spikes_a
                // and then turns the other way. Their relative angle changes by 0.3 + 0.25 = 0.55
                // rad per tick.
                this.detonationSpikesA.zRot += age * 0.3F;
                this.detonationSpikesB.zRot -= age * 0.25F;
                this.detonationSpikesC.yRot += age * 0.3F;
                this.detonationSpikesD.yRot -= age * 0.4F;
                // Core hides after 0.7; smoke shows and rises after 0.45.
                this.detonationCore.visible = lp < 0.7F;
                boolean smoking = lp > 0.45F;
                this.detonationSmoke.visible = smoking;
                if (smoking) {
                    // Smoke rises 10 units per unit of lp past 0.45, reaching 5.5 at lp 1.
                    // Subtracting moves it up because model y grows downward.
                    this.detonationSmoke.y -= (lp - 0.45F) * 10.0F;
                    this.detonationSmoke.yRot += age * 0.12F;
                }
            }
            case "IMMORTAL_BINDING" -> {
                // Chains sway; shackle spins.
                this.immortalBinding.visible = true;
                // Each chain sways by at most 0.05 rad. N and S share a rate with 1.3 rad of phase
                // between them, and E and W share a slower rate; W subtracts its sine, so it
                // swings opposite to an unshifted sine of that rate.
                this.immortalBindingChainN.yRot += Mth.sin(age * 0.9F) * 0.05F;
                this.immortalBindingChainS.yRot += Mth.sin(age * 0.9F + 1.3F) * 0.05F;
                this.immortalBindingChainE.xRot += Mth.sin(age * 0.8F + 0.7F) * 0.05F;
                this.immortalBindingChainW.xRot -= Mth.sin(age * 0.8F) * 0.05F;
                // The shackle turns at 0.25 rad per tick, once about every 25 ticks.
                this.immortalBindingShackle.yRot += age * 0.25F;
            }
            case "VENOM_BURST" -> {
                // Same mechanic as DETONATION.
                this.venomBurst.visible = true;
                // Uses the same constants as DETONATION (0.4 + lp × 2.4 and 0.3 + lp × 2.8), so
                // the two bursts expand identically; changing one without the other makes them
                // diverge.
                float vburst = 0.4F + lp * 2.4F;
                for (ModelPart spark : this.venomBurstSparks) {
                    spark.x *= vburst;
                    spark.z *= vburst;
                }
                float vwave = 0.3F + lp * 2.8F;
                for (int i = 0; i < 8; i++) {
                    ModelPart v = this.venomBurstWaveV[i];
                    v.x *= vwave;
                    // Same centre-at-8 scaling as the detonation ring: w0s4 at y 2 with vwave 0.3
                    // goes to 8 + (2 - 8) × 0.3 = 6.2.
                    v.y = 8.0F + (v.y - 8.0F) * vwave;
                    ModelPart h = this.venomBurstWaveH[i];
                    h.x *= vwave;
                    h.z *= vwave;
                }
                this.venomBurstSpikesA.zRot += age * 0.3F;
                this.venomBurstSpikesB.zRot -= age * 0.25F;
                this.venomBurstSpikesC.yRot += age * 0.3F;
                this.venomBurstSpikesD.yRot -= age * 0.4F;
                // Same thresholds as DETONATION: the core is hidden from lp 0.7, and the smoke
                // shows above 0.45 and rises up to 5.5 units by lp 1.
                this.venomBurstCore.visible = lp < 0.7F;
                boolean vsmoking = lp > 0.45F;
                this.venomBurstSmoke.visible = vsmoking;
                if (vsmoking) {
                    this.venomBurstSmoke.y -= (lp - 0.45F) * 10.0F;
                    this.venomBurstSmoke.yRot += age * 0.12F;
                }
            }
            default -> {
            }
        }
    }
}
