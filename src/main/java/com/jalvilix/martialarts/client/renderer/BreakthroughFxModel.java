/*
 * Builds and animates one cuboid model that holds twelve effect groups: a spiral, a pillar, a
 * sigil and a ring set, each in three copies (qi/realm/breakthrough, demonic and gluttony).
 * setupAnim shows at most one group per render state. createBodyLayer declares every group under
 * the mesh root with named children, and the constructor looks those names up once and caches the
 * parts, so the two must agree name for name. On each render setupAnim hides all twelve groups and
 * picks one by the state's variant name. It then offsets that group's children from their baked
 * pose: it spins parts by ageInTicks, bobs some on a sine, and for ring sets pushes the 24
 * segments outward and along y by lifeProgress.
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
 * Cuboid FX models for breakthrough effects. One model, one part group per effect variant.
 */
public final class BreakthroughFxModel extends EntityModel<TechniqueEffectRenderState> {

    /**
     * Key that pairs this model with a layer: the martialarts:breakthrough_fx identifier plus the
     * "main" layer name. The root ModelPart given to the constructor has to be baked from
     * createBodyLayer's definition, because the constructor fetches children by the exact names
     * defined there and fails on any it cannot find.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "breakthrough_fx"), "main");

    /**
     * Qi spiral group root plus its two helix strands and the mote cluster. setupAnim toggles
     * visibility and applies the bob on the root, and spins each of the three children at its own
     * rate, so they need separate references.
     */
    private final ModelPart qiSpiral;
    private final ModelPart qiSpiralHelixA;
    private final ModelPart qiSpiralHelixB;
    private final ModelPart qiSpiralMotes;
    /**
     * Breakthrough pillar group and its seven children: three stacked columns, a full-height beam,
     * two rune rings and a crown. setupAnim spins the two rune orbits, the crown and the upper two
     * columns. col0 and the beam keep their baked pose, but they are still cached like the rest.
     */
    private final ModelPart breakthroughPillar;
    private final ModelPart breakthroughPillarCol0;
    private final ModelPart breakthroughPillarCol1;
    private final ModelPart breakthroughPillarCol2;
    private final ModelPart breakthroughPillarBeam;
    private final ModelPart breakthroughPillarRuneOrbitA;
    private final ModelPart breakthroughPillarRuneOrbitB;
    private final ModelPart breakthroughPillarCrown;
    /**
     * Demonic pillar parts, built from the same geometry as the breakthrough pillar. setupAnim
     * turns the crown and the upper columns the opposite way from the breakthrough version.
     */
    private final ModelPart demonicPillar;
    private final ModelPart demonicPillarCol0;
    private final ModelPart demonicPillarCol1;
    private final ModelPart demonicPillarCol2;
    private final ModelPart demonicPillarBeam;
    private final ModelPart demonicPillarRuneOrbitA;
    private final ModelPart demonicPillarRuneOrbitB;
    private final ModelPart demonicPillarCrown;
    /**
     * Breakthrough ring set: 24 segments named r<ring>s<segment>, three rings of eight. These
     * fields point at the same ModelPart objects that the constructor also stores in
     * breakthroughRingSegs, and setupAnim walks that array, not these fields.
     */
    private final ModelPart breakthroughRings;
    private final ModelPart breakthroughRingsR0s0;
    private final ModelPart breakthroughRingsR0s1;
    private final ModelPart breakthroughRingsR0s2;
    private final ModelPart breakthroughRingsR0s3;
    private final ModelPart breakthroughRingsR0s4;
    private final ModelPart breakthroughRingsR0s5;
    private final ModelPart breakthroughRingsR0s6;
    private final ModelPart breakthroughRingsR0s7;
    private final ModelPart breakthroughRingsR1s0;
    private final ModelPart breakthroughRingsR1s1;
    private final ModelPart breakthroughRingsR1s2;
    private final ModelPart breakthroughRingsR1s3;
    private final ModelPart breakthroughRingsR1s4;
    private final ModelPart breakthroughRingsR1s5;
    private final ModelPart breakthroughRingsR1s6;
    private final ModelPart breakthroughRingsR1s7;
    private final ModelPart breakthroughRingsR2s0;
    private final ModelPart breakthroughRingsR2s1;
    private final ModelPart breakthroughRingsR2s2;
    private final ModelPart breakthroughRingsR2s3;
    private final ModelPart breakthroughRingsR2s4;
    private final ModelPart breakthroughRingsR2s5;
    private final ModelPart breakthroughRingsR2s6;
    private final ModelPart breakthroughRingsR2s7;
    /**
     * Realm sigil group: a wide flat plate, a smaller turned plate, a ring of eight runes and a
     * centre gem. setupAnim spins each at its own rate and also bobs the gem.
     */
    private final ModelPart realmSigil;
    private final ModelPart realmSigilDiscA;
    private final ModelPart realmSigilDiscB;
    private final ModelPart realmSigilRunes;
    private final ModelPart realmSigilGem;
    /**
     * Demonic spiral parts. The helix and mote geometry matches the qi spiral, and the animation
     * reverses every spin sign.
     */
    private final ModelPart demonicSpiral;
    private final ModelPart demonicSpiralHelixA;
    private final ModelPart demonicSpiralHelixB;
    private final ModelPart demonicSpiralMotes;
    /**
     * Demonic sigil parts. The geometry matches the realm sigil, and the spins use the realm
     * sigil's rates with the signs flipped.
     */
    private final ModelPart demonicSigil;
    private final ModelPart demonicSigilDiscA;
    private final ModelPart demonicSigilDiscB;
    private final ModelPart demonicSigilRunes;
    private final ModelPart demonicSigilGem;
    /**
     * Demonic ring segments, also stored in demonicRingSegs. Their geometry and expansion match
     * the breakthrough rings exactly.
     */
    private final ModelPart demonicRings;
    private final ModelPart demonicRingsR0s0;
    private final ModelPart demonicRingsR0s1;
    private final ModelPart demonicRingsR0s2;
    private final ModelPart demonicRingsR0s3;
    private final ModelPart demonicRingsR0s4;
    private final ModelPart demonicRingsR0s5;
    private final ModelPart demonicRingsR0s6;
    private final ModelPart demonicRingsR0s7;
    private final ModelPart demonicRingsR1s0;
    private final ModelPart demonicRingsR1s1;
    private final ModelPart demonicRingsR1s2;
    private final ModelPart demonicRingsR1s3;
    private final ModelPart demonicRingsR1s4;
    private final ModelPart demonicRingsR1s5;
    private final ModelPart demonicRingsR1s6;
    private final ModelPart demonicRingsR1s7;
    private final ModelPart demonicRingsR2s0;
    private final ModelPart demonicRingsR2s1;
    private final ModelPart demonicRingsR2s2;
    private final ModelPart demonicRingsR2s3;
    private final ModelPart demonicRingsR2s4;
    private final ModelPart demonicRingsR2s5;
    private final ModelPart demonicRingsR2s6;
    private final ModelPart demonicRingsR2s7;
    /**
     * Gluttony pillar parts. Both geometry and animation match the breakthrough pillar.
     */
    private final ModelPart gluttonyPillar;
    private final ModelPart gluttonyPillarCol0;
    private final ModelPart gluttonyPillarCol1;
    private final ModelPart gluttonyPillarCol2;
    private final ModelPart gluttonyPillarBeam;
    private final ModelPart gluttonyPillarRuneOrbitA;
    private final ModelPart gluttonyPillarRuneOrbitB;
    private final ModelPart gluttonyPillarCrown;
    /**
     * Gluttony spiral parts. The shape is the qi spiral's, spun in the same directions but 0.05
     * rad per tick faster on each child.
     */
    private final ModelPart gluttonySpiral;
    private final ModelPart gluttonySpiralHelixA;
    private final ModelPart gluttonySpiralHelixB;
    private final ModelPart gluttonySpiralMotes;
    /**
     * Gluttony sigil parts. The shape is the realm sigil's, turned in the same directions at
     * slightly higher rates.
     */
    private final ModelPart gluttonySigil;
    private final ModelPart gluttonySigilDiscA;
    private final ModelPart gluttonySigilDiscB;
    private final ModelPart gluttonySigilRunes;
    private final ModelPart gluttonySigilGem;
    /**
     * Gluttony ring segments, also stored in gluttonyRingSegs for the expansion loop in setupAnim.
     */
    private final ModelPart gluttonyRings;
    private final ModelPart gluttonyRingsR0s0;
    private final ModelPart gluttonyRingsR0s1;
    private final ModelPart gluttonyRingsR0s2;
    private final ModelPart gluttonyRingsR0s3;
    private final ModelPart gluttonyRingsR0s4;
    private final ModelPart gluttonyRingsR0s5;
    private final ModelPart gluttonyRingsR0s6;
    private final ModelPart gluttonyRingsR0s7;
    private final ModelPart gluttonyRingsR1s0;
    private final ModelPart gluttonyRingsR1s1;
    private final ModelPart gluttonyRingsR1s2;
    private final ModelPart gluttonyRingsR1s3;
    private final ModelPart gluttonyRingsR1s4;
    private final ModelPart gluttonyRingsR1s5;
    private final ModelPart gluttonyRingsR1s6;
    private final ModelPart gluttonyRingsR1s7;
    private final ModelPart gluttonyRingsR2s0;
    private final ModelPart gluttonyRingsR2s1;
    private final ModelPart gluttonyRingsR2s2;
    private final ModelPart gluttonyRingsR2s3;
    private final ModelPart gluttonyRingsR2s4;
    private final ModelPart gluttonyRingsR2s5;
    private final ModelPart gluttonyRingsR2s6;
    private final ModelPart gluttonyRingsR2s7;
    /**
     * Flat views of each ring set, with 24 entries each, indexed ring * 8 + segment so that a loop
     * can recover the ring as i / 8. For example, index 13 is ring 1, segment 5, the child named
     * r1s5. The ring is needed per entry because the expansion rate depends on it.
     */
    private final ModelPart[] breakthroughRingSegs;
    private final ModelPart[] demonicRingSegs;
    private final ModelPart[] gluttonyRingSegs;

    /**
     * Resolves every named child once from the baked root and keeps direct references, so
     * setupAnim never searches by name on the render path. getChild throws when a name is absent,
     * so a rename in createBodyLayer has to be mirrored here or construction fails before anything
     * renders.
     */
    public BreakthroughFxModel(ModelPart root) {
        super(root);
        // Group roots come from the top-level root and their children from the group, matching the
        // two-level tree that createBodyLayer builds. Asking the root directly for "helix_a" would
        // not find it.
        this.qiSpiral = root.getChild("qi_spiral");
        this.qiSpiralHelixA = this.qiSpiral.getChild("helix_a");
        this.qiSpiralHelixB = this.qiSpiral.getChild("helix_b");
        this.qiSpiralMotes = this.qiSpiral.getChild("motes");
        this.breakthroughPillar = root.getChild("breakthrough_pillar");
        this.breakthroughPillarCol0 = this.breakthroughPillar.getChild("col0");
        this.breakthroughPillarCol1 = this.breakthroughPillar.getChild("col1");
        this.breakthroughPillarCol2 = this.breakthroughPillar.getChild("col2");
        this.breakthroughPillarBeam = this.breakthroughPillar.getChild("beam");
        this.breakthroughPillarRuneOrbitA = this.breakthroughPillar.getChild("rune_orbit_a");
        this.breakthroughPillarRuneOrbitB = this.breakthroughPillar.getChild("rune_orbit_b");
        this.breakthroughPillarCrown = this.breakthroughPillar.getChild("crown");
        this.demonicPillar = root.getChild("demonic_pillar");
        this.demonicPillarCol0 = this.demonicPillar.getChild("col0");
        this.demonicPillarCol1 = this.demonicPillar.getChild("col1");
        this.demonicPillarCol2 = this.demonicPillar.getChild("col2");
        this.demonicPillarBeam = this.demonicPillar.getChild("beam");
        this.demonicPillarRuneOrbitA = this.demonicPillar.getChild("rune_orbit_a");
        this.demonicPillarRuneOrbitB = this.demonicPillar.getChild("rune_orbit_b");
        this.demonicPillarCrown = this.demonicPillar.getChild("crown");
        this.breakthroughRings = root.getChild("breakthrough_rings");
        // Each segment is fetched by its literal name here. The loop at the end of the constructor
        // fetches the same names again into the arrays, and getChild returns the same child object
        // both times.
        this.breakthroughRingsR0s0 = this.breakthroughRings.getChild("r0s0");
        this.breakthroughRingsR0s1 = this.breakthroughRings.getChild("r0s1");
        this.breakthroughRingsR0s2 = this.breakthroughRings.getChild("r0s2");
        this.breakthroughRingsR0s3 = this.breakthroughRings.getChild("r0s3");
        this.breakthroughRingsR0s4 = this.breakthroughRings.getChild("r0s4");
        this.breakthroughRingsR0s5 = this.breakthroughRings.getChild("r0s5");
        this.breakthroughRingsR0s6 = this.breakthroughRings.getChild("r0s6");
        this.breakthroughRingsR0s7 = this.breakthroughRings.getChild("r0s7");
        this.breakthroughRingsR1s0 = this.breakthroughRings.getChild("r1s0");
        this.breakthroughRingsR1s1 = this.breakthroughRings.getChild("r1s1");
        this.breakthroughRingsR1s2 = this.breakthroughRings.getChild("r1s2");
        this.breakthroughRingsR1s3 = this.breakthroughRings.getChild("r1s3");
        this.breakthroughRingsR1s4 = this.breakthroughRings.getChild("r1s4");
        this.breakthroughRingsR1s5 = this.breakthroughRings.getChild("r1s5");
        this.breakthroughRingsR1s6 = this.breakthroughRings.getChild("r1s6");
        this.breakthroughRingsR1s7 = this.breakthroughRings.getChild("r1s7");
        this.breakthroughRingsR2s0 = this.breakthroughRings.getChild("r2s0");
        this.breakthroughRingsR2s1 = this.breakthroughRings.getChild("r2s1");
        this.breakthroughRingsR2s2 = this.breakthroughRings.getChild("r2s2");
        this.breakthroughRingsR2s3 = this.breakthroughRings.getChild("r2s3");
        this.breakthroughRingsR2s4 = this.breakthroughRings.getChild("r2s4");
        this.breakthroughRingsR2s5 = this.breakthroughRings.getChild("r2s5");
        this.breakthroughRingsR2s6 = this.breakthroughRings.getChild("r2s6");
        this.breakthroughRingsR2s7 = this.breakthroughRings.getChild("r2s7");
        this.realmSigil = root.getChild("realm_sigil");
        this.realmSigilDiscA = this.realmSigil.getChild("disc_a");
        this.realmSigilDiscB = this.realmSigil.getChild("disc_b");
        this.realmSigilRunes = this.realmSigil.getChild("runes");
        this.realmSigilGem = this.realmSigil.getChild("gem");
        this.demonicSpiral = root.getChild("demonic_spiral");
        this.demonicSpiralHelixA = this.demonicSpiral.getChild("helix_a");
        this.demonicSpiralHelixB = this.demonicSpiral.getChild("helix_b");
        this.demonicSpiralMotes = this.demonicSpiral.getChild("motes");
        this.demonicSigil = root.getChild("demonic_sigil");
        this.demonicSigilDiscA = this.demonicSigil.getChild("disc_a");
        this.demonicSigilDiscB = this.demonicSigil.getChild("disc_b");
        this.demonicSigilRunes = this.demonicSigil.getChild("runes");
        this.demonicSigilGem = this.demonicSigil.getChild("gem");
        this.demonicRings = root.getChild("demonic_rings");
        this.demonicRingsR0s0 = this.demonicRings.getChild("r0s0");
        this.demonicRingsR0s1 = this.demonicRings.getChild("r0s1");
        this.demonicRingsR0s2 = this.demonicRings.getChild("r0s2");
        this.demonicRingsR0s3 = this.demonicRings.getChild("r0s3");
        this.demonicRingsR0s4 = this.demonicRings.getChild("r0s4");
        this.demonicRingsR0s5 = this.demonicRings.getChild("r0s5");
        this.demonicRingsR0s6 = this.demonicRings.getChild("r0s6");
        this.demonicRingsR0s7 = this.demonicRings.getChild("r0s7");
        this.demonicRingsR1s0 = this.demonicRings.getChild("r1s0");
        this.demonicRingsR1s1 = this.demonicRings.getChild("r1s1");
        this.demonicRingsR1s2 = this.demonicRings.getChild("r1s2");
        this.demonicRingsR1s3 = this.demonicRings.getChild("r1s3");
        this.demonicRingsR1s4 = this.demonicRings.getChild("r1s4");
        this.demonicRingsR1s5 = this.demonicRings.getChild("r1s5");
        this.demonicRingsR1s6 = this.demonicRings.getChild("r1s6");
        this.demonicRingsR1s7 = this.demonicRings.getChild("r1s7");
        this.demonicRingsR2s0 = this.demonicRings.getChild("r2s0");
        this.demonicRingsR2s1 = this.demonicRings.getChild("r2s1");
        this.demonicRingsR2s2 = this.demonicRings.getChild("r2s2");
        this.demonicRingsR2s3 = this.demonicRings.getChild("r2s3");
        this.demonicRingsR2s4 = this.demonicRings.getChild("r2s4");
        this.demonicRingsR2s5 = this.demonicRings.getChild("r2s5");
        this.demonicRingsR2s6 = this.demonicRings.getChild("r2s6");
        this.demonicRingsR2s7 = this.demonicRings.getChild("r2s7");
        this.gluttonyPillar = root.getChild("gluttony_pillar");
        this.gluttonyPillarCol0 = this.gluttonyPillar.getChild("col0");
        this.gluttonyPillarCol1 = this.gluttonyPillar.getChild("col1");
        this.gluttonyPillarCol2 = this.gluttonyPillar.getChild("col2");
        this.gluttonyPillarBeam = this.gluttonyPillar.getChild("beam");
        this.gluttonyPillarRuneOrbitA = this.gluttonyPillar.getChild("rune_orbit_a");
        this.gluttonyPillarRuneOrbitB = this.gluttonyPillar.getChild("rune_orbit_b");
        this.gluttonyPillarCrown = this.gluttonyPillar.getChild("crown");
        this.gluttonySpiral = root.getChild("gluttony_spiral");
        this.gluttonySpiralHelixA = this.gluttonySpiral.getChild("helix_a");
        this.gluttonySpiralHelixB = this.gluttonySpiral.getChild("helix_b");
        this.gluttonySpiralMotes = this.gluttonySpiral.getChild("motes");
        this.gluttonySigil = root.getChild("gluttony_sigil");
        this.gluttonySigilDiscA = this.gluttonySigil.getChild("disc_a");
        this.gluttonySigilDiscB = this.gluttonySigil.getChild("disc_b");
        this.gluttonySigilRunes = this.gluttonySigil.getChild("runes");
        this.gluttonySigilGem = this.gluttonySigil.getChild("gem");
        this.gluttonyRings = root.getChild("gluttony_rings");
        this.gluttonyRingsR0s0 = this.gluttonyRings.getChild("r0s0");
        this.gluttonyRingsR0s1 = this.gluttonyRings.getChild("r0s1");
        this.gluttonyRingsR0s2 = this.gluttonyRings.getChild("r0s2");
        this.gluttonyRingsR0s3 = this.gluttonyRings.getChild("r0s3");
        this.gluttonyRingsR0s4 = this.gluttonyRings.getChild("r0s4");
        this.gluttonyRingsR0s5 = this.gluttonyRings.getChild("r0s5");
        this.gluttonyRingsR0s6 = this.gluttonyRings.getChild("r0s6");
        this.gluttonyRingsR0s7 = this.gluttonyRings.getChild("r0s7");
        this.gluttonyRingsR1s0 = this.gluttonyRings.getChild("r1s0");
        this.gluttonyRingsR1s1 = this.gluttonyRings.getChild("r1s1");
        this.gluttonyRingsR1s2 = this.gluttonyRings.getChild("r1s2");
        this.gluttonyRingsR1s3 = this.gluttonyRings.getChild("r1s3");
        this.gluttonyRingsR1s4 = this.gluttonyRings.getChild("r1s4");
        this.gluttonyRingsR1s5 = this.gluttonyRings.getChild("r1s5");
        this.gluttonyRingsR1s6 = this.gluttonyRings.getChild("r1s6");
        this.gluttonyRingsR1s7 = this.gluttonyRings.getChild("r1s7");
        this.gluttonyRingsR2s0 = this.gluttonyRings.getChild("r2s0");
        this.gluttonyRingsR2s1 = this.gluttonyRings.getChild("r2s1");
        this.gluttonyRingsR2s2 = this.gluttonyRings.getChild("r2s2");
        this.gluttonyRingsR2s3 = this.gluttonyRings.getChild("r2s3");
        this.gluttonyRingsR2s4 = this.gluttonyRings.getChild("r2s4");
        this.gluttonyRingsR2s5 = this.gluttonyRings.getChild("r2s5");
        this.gluttonyRingsR2s6 = this.gluttonyRings.getChild("r2s6");
        this.gluttonyRingsR2s7 = this.gluttonyRings.getChild("r2s7");
        // Each array holds 3 rings × 8 segments. The loop below fills all 24 slots of each, so no
        // slot is left null when setupAnim indexes 0..23.
        this.breakthroughRingSegs = new ModelPart[24];
        this.demonicRingSegs = new ModelPart[24];
        this.gluttonyRingSegs = new ModelPart[24];

        // Builds each child name from the indices. For example, ri = 2 and i = 7 give "r2s7" in
        // slot 23, the last one. The three ring groups use the same naming scheme, so one loop
        // fills all three arrays in step.
        for (int ri = 0; ri < 3; ri++) {
            for (int i = 0; i < 8; i++) {
                this.breakthroughRingSegs[ri * 8 + i] = this.breakthroughRings.getChild("r" + ri + "s" + i);
                this.demonicRingSegs[ri * 8 + i] = this.demonicRings.getChild("r" + ri + "s" + i);
                this.gluttonyRingSegs[ri * 8 + i] = this.gluttonyRings.getChild("r" + ri + "s" + i);
            }
        }
    }

    /**
     * Declares the whole part tree. Twelve groups sit directly under the root, each an empty
     * cuboid list whose PartPose offset shifts all its children, and the children's own offsets
     * mostly cancel that group offset so bases land near model y 0. Units are model pixels. The
     * returned LayerDefinition fixes the 64×64 sheet that every texOffs below is laid out on.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Every effect group is added directly under this root. addOrReplaceChild replaces an
        // earlier child of the same name, so names must stay unique per parent or a group silently
        // loses a part.
        PartDefinition root = mesh.getRoot();

        // The spiral group sits 8 units toward -y. setupAnim bobs this group's y, which carries
        // both helices and the motes with it without touching their own offsets.
        PartDefinition qiSpiral = root.addOrReplaceChild("qi_spiral",
                CubeListBuilder.create(),
                PartPose.offset(0f, -8f, 0f));
        // Six 3×0.8×1.4 steps, 3.2 apart in y, from 14 to -2. Using each box centre (min x + 1.5,
        // min z + 0.7), the steps walk 72° around the y axis while the radius shrinks by 0.65 per
        // step. The first centre is (0, 6.5), radius 6.5; the second is (5.5637, 1.8077), radius
        // about 5.85; the last is (0, 3.25). Five steps make one full tapering turn. The boxes
        // stay axis-aligned and do not turn tangent.
        qiSpiral.addOrReplaceChild("helix_a",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.5f, 14f, 5.8f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 4).addBox(4.0637f, 10.8f, 1.1077f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 8).addBox(1.5565f, 7.6f, -4.9069f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 12).addBox(-4.1744f, 4.4f, -4.3810f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 16).addBox(-5.2091f, 1.2f, 0.5052f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 20).addBox(-1.5f, -2f, 2.55f, 3f, 0.8f, 1.4f),
                PartPose.ZERO);
        // Second strand over the same six heights and the same taper. Its first centre (3.8206,
        // 5.2586) is also at radius 6.5 and its last at 3.25, but each step sits 36° around from
        // helix_a's. The baked yaw of 0.5236 rad (30°) turns it further before setupAnim spins it
        // against helix_a.
        qiSpiral.addOrReplaceChild("helix_b",
                CubeListBuilder.create().texOffs(22, 0).addBox(2.3206f, 14f, 4.5586f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 4).addBox(4.0637f, 10.8f, -2.5077f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 8).addBox(-1.5f, 7.6f, -5.9f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 12).addBox(-5.8273f, 4.4f, -2.1060f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 16).addBox(-3.7924f, 1.2f, 2.4552f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 20).addBox(0.4103f, -2f, 1.9293f, 3f, 0.8f, 1.4f),
                PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0.5236f, 0f));
        // Four small cubes shrinking from 1.1 to 0.8 units, all mapped to the same texOffs (44, 0)
        // patch. Because they form one part, they rotate together about the group axis as a single
        // cluster.
        qiSpiral.addOrReplaceChild("motes", CubeListBuilder.create()
                .texOffs(44, 0).addBox(-5.2f, 12.5f, 1.8f, 1.1f, 1.1f, 1.1f)
                .texOffs(44, 0).addBox(4f, 8.2f, -3.6f, 1f, 1f, 1f)
                .texOffs(44, 0).addBox(-2.4f, 4.4f, 4.2f, 0.9f, 0.9f, 0.9f)
                .texOffs(44, 0).addBox(3f, 1f, 2f, 0.8f, 0.8f, 0.8f),
                PartPose.ZERO);

        // The pillar group is pulled 20 units toward -y, while col0 and the beam are placed at +20
        // inside it. col0's face at pivot y 0 therefore lands at model y 0, and the narrower tiers
        // stack toward -y from there.
        PartDefinition breakthroughPillar = root.addOrReplaceChild("breakthrough_pillar",
                CubeListBuilder.create(),
                PartPose.offset(0f, -20f, 0f));
        // Widest tier, 5.6 square and 10 tall (half-width 2.8). With its pivot at group y 20 and
        // the box reaching -10, it fills group y 10..20.
        breakthroughPillar.addOrReplaceChild("col0",
                CubeListBuilder.create().texOffs(0, 0).addBox(-2.8f, -10f, -2.8f, 5.6f, 10f, 5.6f),
                PartPose.offset(0f, 20f, 0f));
        // Middle tier, 4.6 square (half-width 2.3), filling group y 0..10 and turned 0.2618 rad
        // (15°). Its pivot lies on the pillar axis, so the yaw that setupAnim adds spins it in
        // place without moving it off centre.
        breakthroughPillar.addOrReplaceChild("col1",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2.3f, -10f, -2.3f, 4.6f, 10f, 4.6f),
                PartPose.offsetAndRotation(0f, 10f, 0f, 0f, 0.2618f, 0f));
        // Top tier, 3.8 square (half-width 1.9), filling group y -10..0 and turned 0.5236 rad
        // (30°). The three tiers step 0°, 15° and 30° in yaw while their half-widths go 2.8, 2.3
        // and 1.9.
        breakthroughPillar.addOrReplaceChild("col2",
                CubeListBuilder.create().texOffs(0, 32).addBox(-1.9f, -10f, -1.9f, 3.8f, 10f, 3.8f),
                PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0.5236f, 0f));
        // A 2×2 core from group y -11 to 21 (pivot 20, box -31..1). It reaches one unit past
        // col0's face at 20 and one past col2's face at -10, so it shows beyond both ends of the
        // stack.
        breakthroughPillar.addOrReplaceChild("beam",
                CubeListBuilder.create().texOffs(24, 0).addBox(-1f, -31f, -1f, 2f, 32f, 2f),
                PartPose.offset(0f, 20f, 0f));
        // Six runes at 60° steps on a radius-5 circle around the axis at group y 14, within col0's
        // span of 10..20. Box centres are (0, 5), (4.3301, 2.5) and so on, outside the column's
        // 2.8 half-width. The pivot is on the axis, so one yaw turns the whole ring.
        breakthroughPillar.addOrReplaceChild("rune_orbit_a", CubeListBuilder.create()
                .texOffs(42, 0).addBox(-0.8f, -0.6f, 4.6f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 3).addBox(3.5301f, -0.6f, 2.1f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 6).addBox(3.5301f, -0.6f, -2.9f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 9).addBox(-0.8f, -0.6f, -5.4f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 12).addBox(-5.1301f, -0.6f, -2.9f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 15).addBox(-5.1301f, -0.6f, 2.1f, 1.6f, 1.2f, 0.8f),
                PartPose.offset(0f, 14f, 0f));
        // A smaller ring of six at radius 4, with centres (0, 4), (3.4641, 2) and so on, at group
        // y 2 within col1's span. Its baked 30° yaw puts its runes between ring A's at age 0,
        // before the two rings start turning at different rates.
        breakthroughPillar.addOrReplaceChild("rune_orbit_b", CubeListBuilder.create()
                .texOffs(42, 20).addBox(-0.7f, -0.5f, 3.6f, 1.4f, 1f, 0.8f)
                .texOffs(42, 23).addBox(2.7641f, -0.5f, 1.6f, 1.4f, 1f, 0.8f)
                .texOffs(42, 26).addBox(2.7641f, -0.5f, -2.4f, 1.4f, 1f, 0.8f)
                .texOffs(42, 29).addBox(-0.7f, -0.5f, -4.4f, 1.4f, 1f, 0.8f)
                .texOffs(42, 32).addBox(-4.1641f, -0.5f, -2.4f, 1.4f, 1f, 0.8f)
                .texOffs(42, 35).addBox(-4.1641f, -0.5f, 1.6f, 1.4f, 1f, 0.8f),
                PartPose.offsetAndRotation(0f, 2f, 0f, 0f, 0.5236f, 0f));
        // A cross of four arms, each 3.4 long and running from 1.2 to 4.6 out along ±x and ±z,
        // around a 2.2 cube core. The pivot at group y -10.5 sits just past col2's face at -10.
        // The baked yaw of 0.384 rad is the base that setupAnim adds its spin to.
        breakthroughPillar.addOrReplaceChild("crown", CubeListBuilder.create()
                .texOffs(42, 40).addBox(-4.6f, -0.4f, -0.6f, 3.4f, 0.8f, 1.2f)
                .texOffs(42, 44).addBox(1.2f, -0.4f, -0.6f, 3.4f, 0.8f, 1.2f)
                .texOffs(42, 48).addBox(-0.6f, -0.4f, -4.6f, 1.2f, 0.8f, 3.4f)
                .texOffs(42, 52).addBox(-0.6f, -0.4f, 1.2f, 1.2f, 0.8f, 3.4f)
                .texOffs(50, 40).addBox(-1.1f, -1.5f, -1.1f, 2.2f, 2.2f, 2.2f),
                PartPose.offsetAndRotation(0f, -10.5f, 0f, 0f, 0.384f, 0f));

        // Same definition as the breakthrough pillar, down to every offset and texOffs. Only
        // setupAnim's spin signs set the two apart.
        PartDefinition demonicPillar = root.addOrReplaceChild("demonic_pillar",
                CubeListBuilder.create(),
                PartPose.offset(0f, -20f, 0f));
        demonicPillar.addOrReplaceChild("col0",
                CubeListBuilder.create().texOffs(0, 0).addBox(-2.8f, -10f, -2.8f, 5.6f, 10f, 5.6f),
                PartPose.offset(0f, 20f, 0f));
        demonicPillar.addOrReplaceChild("col1",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2.3f, -10f, -2.3f, 4.6f, 10f, 4.6f),
                PartPose.offsetAndRotation(0f, 10f, 0f, 0f, 0.2618f, 0f));
        demonicPillar.addOrReplaceChild("col2",
                CubeListBuilder.create().texOffs(0, 32).addBox(-1.9f, -10f, -1.9f, 3.8f, 10f, 3.8f),
                PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0.5236f, 0f));
        demonicPillar.addOrReplaceChild("beam",
                CubeListBuilder.create().texOffs(24, 0).addBox(-1f, -31f, -1f, 2f, 32f, 2f),
                PartPose.offset(0f, 20f, 0f));
        demonicPillar.addOrReplaceChild("rune_orbit_a", CubeListBuilder.create()
                .texOffs(42, 0).addBox(-0.8f, -0.6f, 4.6f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 3).addBox(3.5301f, -0.6f, 2.1f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 6).addBox(3.5301f, -0.6f, -2.9f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 9).addBox(-0.8f, -0.6f, -5.4f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 12).addBox(-5.1301f, -0.6f, -2.9f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 15).addBox(-5.1301f, -0.6f, 2.1f, 1.6f, 1.2f, 0.8f),
                PartPose.offset(0f, 14f, 0f));
        demonicPillar.addOrReplaceChild("rune_orbit_b", CubeListBuilder.create()
                .texOffs(42, 20).addBox(-0.7f, -0.5f, 3.6f, 1.4f, 1f, 0.8f)
                .texOffs(42, 23).addBox(2.7641f, -0.5f, 1.6f, 1.4f, 1f, 0.8f)
                .texOffs(42, 26).addBox(2.7641f, -0.5f, -2.4f, 1.4f, 1f, 0.8f)
                .texOffs(42, 29).addBox(-0.7f, -0.5f, -4.4f, 1.4f, 1f, 0.8f)
                .texOffs(42, 32).addBox(-4.1641f, -0.5f, -2.4f, 1.4f, 1f, 0.8f)
                .texOffs(42, 35).addBox(-4.1641f, -0.5f, 1.6f, 1.4f, 1f, 0.8f),
                PartPose.offsetAndRotation(0f, 2f, 0f, 0f, 0.5236f, 0f));
        demonicPillar.addOrReplaceChild("crown", CubeListBuilder.create()
                .texOffs(42, 40).addBox(-4.6f, -0.4f, -0.6f, 3.4f, 0.8f, 1.2f)
                .texOffs(42, 44).addBox(1.2f, -0.4f, -0.6f, 3.4f, 0.8f, 1.2f)
                .texOffs(42, 48).addBox(-0.6f, -0.4f, -4.6f, 1.2f, 0.8f, 3.4f)
                .texOffs(42, 52).addBox(-0.6f, -0.4f, 1.2f, 1.2f, 0.8f, 3.4f)
                .texOffs(50, 40).addBox(-1.1f, -1.5f, -1.1f, 2.2f, 2.2f, 2.2f),
                PartPose.offsetAndRotation(0f, -10.5f, 0f, 0f, 0.384f, 0f));

        // The ring group is offset -16, and its segments sit at group y 14, 9 and 4, which is
        // model y -2, -7 and -12 at rest. setupAnim moves them further toward -y as lifeProgress
        // rises.
        PartDefinition breakthroughRings = root.addOrReplaceChild("breakthrough_rings",
                CubeListBuilder.create(),
                PartPose.offset(0f, -16f, 0f));
        // Ring 0: eight 4×0.8×1.2 bars at 45° steps on radius 5.5, where 3.8891 = 5.5 × cos 45°.
        // Each bar sits at (r sin θ, r cos θ) with θ = 0 on +z, and its yaw equals θ, so its long
        // x side lies tangent to the ring. Eight bars cover 32 of the ring's 34.6 circumference.
        breakthroughRings.addOrReplaceChild("r0s0", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offset(0f, 14f, 5.5f));
        breakthroughRings.addOrReplaceChild("r0s1", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.8891f, 14f, 3.8891f, 0f, 0.7854f, 0f));
        breakthroughRings.addOrReplaceChild("r0s2", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(5.5f, 14f, 0.0f, 0f, 1.5708f, 0f));
        breakthroughRings.addOrReplaceChild("r0s3", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.8891f, 14f, -3.8891f, 0f, 2.3562f, 0f));
        breakthroughRings.addOrReplaceChild("r0s4", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(0.0f, 14f, -5.5f, 0f, 3.1416f, 0f));
        breakthroughRings.addOrReplaceChild("r0s5", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.8891f, 14f, -3.8891f, 0f, 3.9270f, 0f));
        breakthroughRings.addOrReplaceChild("r0s6", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-5.5f, 14f, -0.0f, 0f, 4.7124f, 0f));
        breakthroughRings.addOrReplaceChild("r0s7", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.8891f, 14f, 3.8891f, 0f, 5.4978f, 0f));
        // Ring 1: radius 4.4, since √(1.1388² + 4.2501²) = 4.4, at group y 9. It starts at 15°
        // (0.2618 rad) so its bars fall between ring 0's. All eight bars share texOffs (0, 4).
        breakthroughRings.addOrReplaceChild("r1s0", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(1.1388f, 9f, 4.2501f, 0f, 0.2618f, 0f));
        breakthroughRings.addOrReplaceChild("r1s1", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.8105f, 9f, 2.2f, 0f, 1.0472f, 0f));
        breakthroughRings.addOrReplaceChild("r1s2", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(4.2501f, 9f, -1.1388f, 0f, 1.8326f, 0f));
        breakthroughRings.addOrReplaceChild("r1s3", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(2.2f, 9f, -3.8105f, 0f, 2.6180f, 0f));
        breakthroughRings.addOrReplaceChild("r1s4", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-1.1388f, 9f, -4.2501f, 0f, 3.4034f, 0f));
        breakthroughRings.addOrReplaceChild("r1s5", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.8105f, 9f, -2.2f, 0f, 4.1888f, 0f));
        breakthroughRings.addOrReplaceChild("r1s6", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-4.2501f, 9f, 1.1388f, 0f, 4.9742f, 0f));
        breakthroughRings.addOrReplaceChild("r1s7", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-2.2f, 9f, 3.8105f, 0f, 5.7596f, 0f));
        // Ring 2: radius 3.3, since √(1.65² + 2.8579²) = 3.3, at group y 4, starting at 30°. The
        // three rings shrink 5.5, 4.4, 3.3 as y falls 14, 9, 4, forming a cone. setupAnim expands
        // the inner rings proportionally more, which flattens that taper.
        breakthroughRings.addOrReplaceChild("r2s0", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(1.6500f, 4f, 2.8579f, 0f, 0.5236f, 0f));
        breakthroughRings.addOrReplaceChild("r2s1", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.1876f, 4f, 0.8541f, 0f, 1.3090f, 0f));
        breakthroughRings.addOrReplaceChild("r2s2", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(2.8579f, 4f, -1.6500f, 0f, 2.0944f, 0f));
        breakthroughRings.addOrReplaceChild("r2s3", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(0.8541f, 4f, -3.1876f, 0f, 2.8798f, 0f));
        breakthroughRings.addOrReplaceChild("r2s4", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-1.6500f, 4f, -2.8579f, 0f, 3.6652f, 0f));
        breakthroughRings.addOrReplaceChild("r2s5", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.1876f, 4f, -0.8541f, 0f, 4.4506f, 0f));
        breakthroughRings.addOrReplaceChild("r2s6", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-2.8579f, 4f, 1.6500f, 0f, 5.2360f, 0f));
        breakthroughRings.addOrReplaceChild("r2s7", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-0.8541f, 4f, 3.1876f, 0f, 6.0214f, 0f));

        // The sigil group is at -14 and disc_a at +14, so the base plate's centre lands at model y
        // 0. The second plate, the runes and the gem sit at smaller y (13.2, 13, 12.6) on the same
        // axis.
        PartDefinition realmSigil = root.addOrReplaceChild("realm_sigil",
                CubeListBuilder.create(),
                PartPose.offset(0f, -14f, 0f));
        // Base plate, a 13×0.6×13 slab centred on the axis. It is square, not round, so
        // setupAnim's spin visibly sweeps its corners, which reach about 9.19 from the centre.
        realmSigil.addOrReplaceChild("disc_a",
                CubeListBuilder.create().texOffs(0, 0).addBox(-6.5f, -0.3f, -6.5f, 13f, 0.6f, 13f),
                PartPose.offset(0f, 14f, 0f));
        // A smaller 9×9 plate 0.8 units toward -y from disc_a, baked 0.384 rad off it, so the two
        // squares show offset corners even before spinning.
        realmSigil.addOrReplaceChild("disc_b",
                CubeListBuilder.create().texOffs(0, 14).addBox(-4.5f, -0.3f, -4.5f, 9f, 0.6f, 9f),
                PartPose.offsetAndRotation(0f, 13.2f, 0f, 0f, 0.384f, 0f));
        // Eight runes at 45° steps on radius 7.2, with centres (0, 7.2), (5.0912, 5.0912) and so
        // on, just beyond disc_a's edge midpoints at 6.5. The baked yaw of 0.192 rad is half of
        // disc_b's.
        realmSigil.addOrReplaceChild("runes", CubeListBuilder.create()
                .texOffs(0, 25).addBox(-0.8f, -0.5f, 6.8f, 1.6f, 1f, 0.8f)
                .texOffs(0, 28).addBox(4.2912f, -0.5f, 4.6912f, 1.6f, 1f, 0.8f)
                .texOffs(0, 31).addBox(6.4f, -0.5f, -0.4f, 1.6f, 1f, 0.8f)
                .texOffs(0, 34).addBox(4.2912f, -0.5f, -5.4912f, 1.6f, 1f, 0.8f)
                .texOffs(0, 37).addBox(-0.8f, -0.5f, -7.6f, 1.6f, 1f, 0.8f)
                .texOffs(0, 40).addBox(-5.8912f, -0.5f, -5.4912f, 1.6f, 1f, 0.8f)
                .texOffs(0, 43).addBox(-8f, -0.5f, -0.4f, 1.6f, 1f, 0.8f)
                .texOffs(0, 46).addBox(-5.8912f, -0.5f, 4.6912f, 1.6f, 1f, 0.8f),
                PartPose.offsetAndRotation(0f, 13f, 0f, 0f, 0.192f, 0f));
        // A 2×1.6×2 gem turned 45° so that its corners point along the axes. setupAnim spins it
        // and bobs its y around the baked 12.6.
        realmSigil.addOrReplaceChild("gem",
                CubeListBuilder.create().texOffs(30, 25).addBox(-1f, -0.8f, -1f, 2f, 1.6f, 2f),
                PartPose.offsetAndRotation(0f, 12.6f, 0f, 0f, 0.7854f, 0f));

        // Same offset, boxes and texOffs as qi_spiral, so the demonic spiral differs from it only
        // in animation.
        PartDefinition demonicSpiral = root.addOrReplaceChild("demonic_spiral",
                CubeListBuilder.create(),
                PartPose.offset(0f, -8f, 0f));
        // Copy of qi_spiral's helix_a: six tapering steps from radius 6.5 to 3.25 over one full
        // turn.
        demonicSpiral.addOrReplaceChild("helix_a",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.5f, 14f, 5.8f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 4).addBox(4.0637f, 10.8f, 1.1077f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 8).addBox(1.5565f, 7.6f, -4.9069f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 12).addBox(-4.1744f, 4.4f, -4.3810f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 16).addBox(-5.2091f, 1.2f, 0.5052f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 20).addBox(-1.5f, -2f, 2.55f, 3f, 0.8f, 1.4f),
                PartPose.ZERO);
        // Copy of qi_spiral's helix_b, including the 0.5236 rad baked yaw that setupAnim adds to.
        demonicSpiral.addOrReplaceChild("helix_b",
                CubeListBuilder.create().texOffs(22, 0).addBox(2.3206f, 14f, 4.5586f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 4).addBox(4.0637f, 10.8f, -2.5077f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 8).addBox(-1.5f, 7.6f, -5.9f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 12).addBox(-5.8273f, 4.4f, -2.1060f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 16).addBox(-3.7924f, 1.2f, 2.4552f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 20).addBox(0.4103f, -2f, 1.9293f, 3f, 0.8f, 1.4f),
                PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0.5236f, 0f));
        demonicSpiral.addOrReplaceChild("motes", CubeListBuilder.create()
                .texOffs(44, 0).addBox(-5.2f, 12.5f, 1.8f, 1.1f, 1.1f, 1.1f)
                .texOffs(44, 0).addBox(4f, 8.2f, -3.6f, 1f, 1f, 1f)
                .texOffs(44, 0).addBox(-2.4f, 4.4f, 4.2f, 0.9f, 0.9f, 0.9f)
                .texOffs(44, 0).addBox(3f, 1f, 2f, 0.8f, 0.8f, 0.8f),
                PartPose.ZERO);

        // Same geometry and texOffs as realm_sigil: base plate at model y 0, plate, runes and gem
        // stacked toward -y.
        PartDefinition demonicSigil = root.addOrReplaceChild("demonic_sigil",
                CubeListBuilder.create(),
                PartPose.offset(0f, -14f, 0f));
        demonicSigil.addOrReplaceChild("disc_a",
                CubeListBuilder.create().texOffs(0, 0).addBox(-6.5f, -0.3f, -6.5f, 13f, 0.6f, 13f),
                PartPose.offset(0f, 14f, 0f));
        demonicSigil.addOrReplaceChild("disc_b",
                CubeListBuilder.create().texOffs(0, 14).addBox(-4.5f, -0.3f, -4.5f, 9f, 0.6f, 9f),
                PartPose.offsetAndRotation(0f, 13.2f, 0f, 0f, 0.384f, 0f));
        demonicSigil.addOrReplaceChild("runes", CubeListBuilder.create()
                .texOffs(0, 25).addBox(-0.8f, -0.5f, 6.8f, 1.6f, 1f, 0.8f)
                .texOffs(0, 28).addBox(4.2912f, -0.5f, 4.6912f, 1.6f, 1f, 0.8f)
                .texOffs(0, 31).addBox(6.4f, -0.5f, -0.4f, 1.6f, 1f, 0.8f)
                .texOffs(0, 34).addBox(4.2912f, -0.5f, -5.4912f, 1.6f, 1f, 0.8f)
                .texOffs(0, 37).addBox(-0.8f, -0.5f, -7.6f, 1.6f, 1f, 0.8f)
                .texOffs(0, 40).addBox(-5.8912f, -0.5f, -5.4912f, 1.6f, 1f, 0.8f)
                .texOffs(0, 43).addBox(-8f, -0.5f, -0.4f, 1.6f, 1f, 0.8f)
                .texOffs(0, 46).addBox(-5.8912f, -0.5f, 4.6912f, 1.6f, 1f, 0.8f),
                PartPose.offsetAndRotation(0f, 13f, 0f, 0f, 0.192f, 0f));
        demonicSigil.addOrReplaceChild("gem",
                CubeListBuilder.create().texOffs(30, 25).addBox(-1f, -0.8f, -1f, 2f, 1.6f, 2f),
                PartPose.offsetAndRotation(0f, 12.6f, 0f, 0f, 0.7854f, 0f));

        // Same 24 segments as breakthrough_rings, with identical names, so the constructor's
        // shared name loop resolves them.
        PartDefinition demonicRings = root.addOrReplaceChild("demonic_rings",
                CubeListBuilder.create(),
                PartPose.offset(0f, -16f, 0f));
        demonicRings.addOrReplaceChild("r0s0", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offset(0f, 14f, 5.5f));
        demonicRings.addOrReplaceChild("r0s1", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.8891f, 14f, 3.8891f, 0f, 0.7854f, 0f));
        demonicRings.addOrReplaceChild("r0s2", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(5.5f, 14f, 0.0f, 0f, 1.5708f, 0f));
        demonicRings.addOrReplaceChild("r0s3", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.8891f, 14f, -3.8891f, 0f, 2.3562f, 0f));
        demonicRings.addOrReplaceChild("r0s4", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(0.0f, 14f, -5.5f, 0f, 3.1416f, 0f));
        demonicRings.addOrReplaceChild("r0s5", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.8891f, 14f, -3.8891f, 0f, 3.9270f, 0f));
        demonicRings.addOrReplaceChild("r0s6", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-5.5f, 14f, -0.0f, 0f, 4.7124f, 0f));
        demonicRings.addOrReplaceChild("r0s7", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.8891f, 14f, 3.8891f, 0f, 5.4978f, 0f));
        demonicRings.addOrReplaceChild("r1s0", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(1.1388f, 9f, 4.2501f, 0f, 0.2618f, 0f));
        demonicRings.addOrReplaceChild("r1s1", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.8105f, 9f, 2.2f, 0f, 1.0472f, 0f));
        demonicRings.addOrReplaceChild("r1s2", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(4.2501f, 9f, -1.1388f, 0f, 1.8326f, 0f));
        demonicRings.addOrReplaceChild("r1s3", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(2.2f, 9f, -3.8105f, 0f, 2.6180f, 0f));
        demonicRings.addOrReplaceChild("r1s4", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-1.1388f, 9f, -4.2501f, 0f, 3.4034f, 0f));
        demonicRings.addOrReplaceChild("r1s5", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.8105f, 9f, -2.2f, 0f, 4.1888f, 0f));
        demonicRings.addOrReplaceChild("r1s6", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-4.2501f, 9f, 1.1388f, 0f, 4.9742f, 0f));
        demonicRings.addOrReplaceChild("r1s7", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-2.2f, 9f, 3.8105f, 0f, 5.7596f, 0f));
        demonicRings.addOrReplaceChild("r2s0", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(1.6500f, 4f, 2.8579f, 0f, 0.5236f, 0f));
        demonicRings.addOrReplaceChild("r2s1", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.1876f, 4f, 0.8541f, 0f, 1.3090f, 0f));
        demonicRings.addOrReplaceChild("r2s2", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(2.8579f, 4f, -1.6500f, 0f, 2.0944f, 0f));
        demonicRings.addOrReplaceChild("r2s3", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(0.8541f, 4f, -3.1876f, 0f, 2.8798f, 0f));
        demonicRings.addOrReplaceChild("r2s4", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-1.6500f, 4f, -2.8579f, 0f, 3.6652f, 0f));
        demonicRings.addOrReplaceChild("r2s5", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.1876f, 4f, -0.8541f, 0f, 4.4506f, 0f));
        demonicRings.addOrReplaceChild("r2s6", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-2.8579f, 4f, 1.6500f, 0f, 5.2360f, 0f));
        demonicRings.addOrReplaceChild("r2s7", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-0.8541f, 4f, 3.1876f, 0f, 6.0214f, 0f));

        // Same definition as breakthrough_pillar; setupAnim also animates it the same way.
        PartDefinition gluttonyPillar = root.addOrReplaceChild("gluttony_pillar",
                CubeListBuilder.create(),
                PartPose.offset(0f, -20f, 0f));
        gluttonyPillar.addOrReplaceChild("col0",
                CubeListBuilder.create().texOffs(0, 0).addBox(-2.8f, -10f, -2.8f, 5.6f, 10f, 5.6f),
                PartPose.offset(0f, 20f, 0f));
        gluttonyPillar.addOrReplaceChild("col1",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2.3f, -10f, -2.3f, 4.6f, 10f, 4.6f),
                PartPose.offsetAndRotation(0f, 10f, 0f, 0f, 0.2618f, 0f));
        gluttonyPillar.addOrReplaceChild("col2",
                CubeListBuilder.create().texOffs(0, 32).addBox(-1.9f, -10f, -1.9f, 3.8f, 10f, 3.8f),
                PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0.5236f, 0f));
        gluttonyPillar.addOrReplaceChild("beam",
                CubeListBuilder.create().texOffs(24, 0).addBox(-1f, -31f, -1f, 2f, 32f, 2f),
                PartPose.offset(0f, 20f, 0f));
        gluttonyPillar.addOrReplaceChild("rune_orbit_a", CubeListBuilder.create()
                .texOffs(42, 0).addBox(-0.8f, -0.6f, 4.6f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 3).addBox(3.5301f, -0.6f, 2.1f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 6).addBox(3.5301f, -0.6f, -2.9f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 9).addBox(-0.8f, -0.6f, -5.4f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 12).addBox(-5.1301f, -0.6f, -2.9f, 1.6f, 1.2f, 0.8f)
                .texOffs(42, 15).addBox(-5.1301f, -0.6f, 2.1f, 1.6f, 1.2f, 0.8f),
                PartPose.offset(0f, 14f, 0f));
        gluttonyPillar.addOrReplaceChild("rune_orbit_b", CubeListBuilder.create()
                .texOffs(42, 20).addBox(-0.7f, -0.5f, 3.6f, 1.4f, 1f, 0.8f)
                .texOffs(42, 23).addBox(2.7641f, -0.5f, 1.6f, 1.4f, 1f, 0.8f)
                .texOffs(42, 26).addBox(2.7641f, -0.5f, -2.4f, 1.4f, 1f, 0.8f)
                .texOffs(42, 29).addBox(-0.7f, -0.5f, -4.4f, 1.4f, 1f, 0.8f)
                .texOffs(42, 32).addBox(-4.1641f, -0.5f, -2.4f, 1.4f, 1f, 0.8f)
                .texOffs(42, 35).addBox(-4.1641f, -0.5f, 1.6f, 1.4f, 1f, 0.8f),
                PartPose.offsetAndRotation(0f, 2f, 0f, 0f, 0.5236f, 0f));
        gluttonyPillar.addOrReplaceChild("crown", CubeListBuilder.create()
                .texOffs(42, 40).addBox(-4.6f, -0.4f, -0.6f, 3.4f, 0.8f, 1.2f)
                .texOffs(42, 44).addBox(1.2f, -0.4f, -0.6f, 3.4f, 0.8f, 1.2f)
                .texOffs(42, 48).addBox(-0.6f, -0.4f, -4.6f, 1.2f, 0.8f, 3.4f)
                .texOffs(42, 52).addBox(-0.6f, -0.4f, 1.2f, 1.2f, 0.8f, 3.4f)
                .texOffs(50, 40).addBox(-1.1f, -1.5f, -1.1f, 2.2f, 2.2f, 2.2f),
                PartPose.offsetAndRotation(0f, -10.5f, 0f, 0f, 0.384f, 0f));

        // Same geometry as qi_spiral; only the spin rates in setupAnim differ.
        PartDefinition gluttonySpiral = root.addOrReplaceChild("gluttony_spiral",
                CubeListBuilder.create(),
                PartPose.offset(0f, -8f, 0f));
        gluttonySpiral.addOrReplaceChild("helix_a",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.5f, 14f, 5.8f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 4).addBox(4.0637f, 10.8f, 1.1077f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 8).addBox(1.5565f, 7.6f, -4.9069f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 12).addBox(-4.1744f, 4.4f, -4.3810f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 16).addBox(-5.2091f, 1.2f, 0.5052f, 3f, 0.8f, 1.4f)
                        .texOffs(0, 20).addBox(-1.5f, -2f, 2.55f, 3f, 0.8f, 1.4f),
                PartPose.ZERO);
        gluttonySpiral.addOrReplaceChild("helix_b",
                CubeListBuilder.create().texOffs(22, 0).addBox(2.3206f, 14f, 4.5586f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 4).addBox(4.0637f, 10.8f, -2.5077f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 8).addBox(-1.5f, 7.6f, -5.9f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 12).addBox(-5.8273f, 4.4f, -2.1060f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 16).addBox(-3.7924f, 1.2f, 2.4552f, 3f, 0.8f, 1.4f)
                        .texOffs(22, 20).addBox(0.4103f, -2f, 1.9293f, 3f, 0.8f, 1.4f),
                PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0.5236f, 0f));
        gluttonySpiral.addOrReplaceChild("motes", CubeListBuilder.create()
                .texOffs(44, 0).addBox(-5.2f, 12.5f, 1.8f, 1.1f, 1.1f, 1.1f)
                .texOffs(44, 0).addBox(4f, 8.2f, -3.6f, 1f, 1f, 1f)
                .texOffs(44, 0).addBox(-2.4f, 4.4f, 4.2f, 0.9f, 0.9f, 0.9f)
                .texOffs(44, 0).addBox(3f, 1f, 2f, 0.8f, 0.8f, 0.8f),
                PartPose.ZERO);

        // Same geometry as realm_sigil; setupAnim spins it in the realm sigil's directions at
        // higher rates.
        PartDefinition gluttonySigil = root.addOrReplaceChild("gluttony_sigil",
                CubeListBuilder.create(),
                PartPose.offset(0f, -14f, 0f));
        gluttonySigil.addOrReplaceChild("disc_a",
                CubeListBuilder.create().texOffs(0, 0).addBox(-6.5f, -0.3f, -6.5f, 13f, 0.6f, 13f),
                PartPose.offset(0f, 14f, 0f));
        gluttonySigil.addOrReplaceChild("disc_b",
                CubeListBuilder.create().texOffs(0, 14).addBox(-4.5f, -0.3f, -4.5f, 9f, 0.6f, 9f),
                PartPose.offsetAndRotation(0f, 13.2f, 0f, 0f, 0.384f, 0f));
        gluttonySigil.addOrReplaceChild("runes", CubeListBuilder.create()
                .texOffs(0, 25).addBox(-0.8f, -0.5f, 6.8f, 1.6f, 1f, 0.8f)
                .texOffs(0, 28).addBox(4.2912f, -0.5f, 4.6912f, 1.6f, 1f, 0.8f)
                .texOffs(0, 31).addBox(6.4f, -0.5f, -0.4f, 1.6f, 1f, 0.8f)
                .texOffs(0, 34).addBox(4.2912f, -0.5f, -5.4912f, 1.6f, 1f, 0.8f)
                .texOffs(0, 37).addBox(-0.8f, -0.5f, -7.6f, 1.6f, 1f, 0.8f)
                .texOffs(0, 40).addBox(-5.8912f, -0.5f, -5.4912f, 1.6f, 1f, 0.8f)
                .texOffs(0, 43).addBox(-8f, -0.5f, -0.4f, 1.6f, 1f, 0.8f)
                .texOffs(0, 46).addBox(-5.8912f, -0.5f, 4.6912f, 1.6f, 1f, 0.8f),
                PartPose.offsetAndRotation(0f, 13f, 0f, 0f, 0.192f, 0f));
        gluttonySigil.addOrReplaceChild("gem",
                CubeListBuilder.create().texOffs(30, 25).addBox(-1f, -0.8f, -1f, 2f, 1.6f, 2f),
                PartPose.offsetAndRotation(0f, 12.6f, 0f, 0f, 0.7854f, 0f));

        // Same 24 segments as breakthrough_rings, expanded by the same loop in setupAnim.
        PartDefinition gluttonyRings = root.addOrReplaceChild("gluttony_rings",
                CubeListBuilder.create(),
                PartPose.offset(0f, -16f, 0f));
        gluttonyRings.addOrReplaceChild("r0s0", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offset(0f, 14f, 5.5f));
        gluttonyRings.addOrReplaceChild("r0s1", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.8891f, 14f, 3.8891f, 0f, 0.7854f, 0f));
        gluttonyRings.addOrReplaceChild("r0s2", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(5.5f, 14f, 0.0f, 0f, 1.5708f, 0f));
        gluttonyRings.addOrReplaceChild("r0s3", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.8891f, 14f, -3.8891f, 0f, 2.3562f, 0f));
        gluttonyRings.addOrReplaceChild("r0s4", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(0.0f, 14f, -5.5f, 0f, 3.1416f, 0f));
        gluttonyRings.addOrReplaceChild("r0s5", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.8891f, 14f, -3.8891f, 0f, 3.9270f, 0f));
        gluttonyRings.addOrReplaceChild("r0s6", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-5.5f, 14f, -0.0f, 0f, 4.7124f, 0f));
        gluttonyRings.addOrReplaceChild("r0s7", CubeListBuilder.create().texOffs(0, 0).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.8891f, 14f, 3.8891f, 0f, 5.4978f, 0f));
        gluttonyRings.addOrReplaceChild("r1s0", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(1.1388f, 9f, 4.2501f, 0f, 0.2618f, 0f));
        gluttonyRings.addOrReplaceChild("r1s1", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.8105f, 9f, 2.2f, 0f, 1.0472f, 0f));
        gluttonyRings.addOrReplaceChild("r1s2", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(4.2501f, 9f, -1.1388f, 0f, 1.8326f, 0f));
        gluttonyRings.addOrReplaceChild("r1s3", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(2.2f, 9f, -3.8105f, 0f, 2.6180f, 0f));
        gluttonyRings.addOrReplaceChild("r1s4", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-1.1388f, 9f, -4.2501f, 0f, 3.4034f, 0f));
        gluttonyRings.addOrReplaceChild("r1s5", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.8105f, 9f, -2.2f, 0f, 4.1888f, 0f));
        gluttonyRings.addOrReplaceChild("r1s6", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-4.2501f, 9f, 1.1388f, 0f, 4.9742f, 0f));
        gluttonyRings.addOrReplaceChild("r1s7", CubeListBuilder.create().texOffs(0, 4).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-2.2f, 9f, 3.8105f, 0f, 5.7596f, 0f));
        gluttonyRings.addOrReplaceChild("r2s0", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(1.6500f, 4f, 2.8579f, 0f, 0.5236f, 0f));
        gluttonyRings.addOrReplaceChild("r2s1", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(3.1876f, 4f, 0.8541f, 0f, 1.3090f, 0f));
        gluttonyRings.addOrReplaceChild("r2s2", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(2.8579f, 4f, -1.6500f, 0f, 2.0944f, 0f));
        gluttonyRings.addOrReplaceChild("r2s3", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(0.8541f, 4f, -3.1876f, 0f, 2.8798f, 0f));
        gluttonyRings.addOrReplaceChild("r2s4", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-1.6500f, 4f, -2.8579f, 0f, 3.6652f, 0f));
        gluttonyRings.addOrReplaceChild("r2s5", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-3.1876f, 4f, -0.8541f, 0f, 4.4506f, 0f));
        gluttonyRings.addOrReplaceChild("r2s6", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-2.8579f, 4f, 1.6500f, 0f, 5.2360f, 0f));
        gluttonyRings.addOrReplaceChild("r2s7", CubeListBuilder.create().texOffs(0, 8).addBox(-2f, -0.4f, -0.6f, 4f, 0.8f, 1.2f), PartPose.offsetAndRotation(-0.8541f, 4f, 3.1876f, 0f, 6.0214f, 0f));

        // 64×64 is the texture size every texOffs above is laid out against. A cuboid's box-UV
        // patch is 2 × (depth + width) wide and depth + height tall. For example, the beam at (24,
        // 0) uses u 24..32 and v 0..34, and disc_a at (0, 0) uses u 0..52 and v 0..13.6, ending
        // before disc_b's patch at v 14.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Runs once per render state. It resets, hides every group, then reveals and animates at most
     * one, chosen by state.variant. All motion here is written as +=, -= or *= on the current
     * values, so the result depends only on the state if each part starts from its baked pose. The
     * call to super.setupAnim, made first, resets the part tree to those poses in this model API.
     */
    @Override
    public void setupAnim(TechniqueEffectRenderState state) {
        // Must stay first. Without the reset, yaw and offset edits from earlier frames would
        // compound, and ring segments would be scaled by k again on every frame, flying off
        // geometrically.
        super.setupAnim(state);
        // visible is not part of a pose, so the reset does not restore it. Each group is hidden
        // explicitly so that one shown for an earlier state does not linger on this model
        // instance. Hiding a group root also skips all its children, which is why only the twelve
        // roots are set here.
        this.qiSpiral.visible = false;
        this.breakthroughPillar.visible = false;
        this.demonicPillar.visible = false;
        this.breakthroughRings.visible = false;
        this.realmSigil.visible = false;
        this.demonicSpiral.visible = false;
        this.demonicSigil.visible = false;
        this.demonicRings.visible = false;
        this.gluttonyPillar.visible = false;
        this.gluttonySpiral.visible = false;
        this.gluttonySigil.visible = false;
        this.gluttonyRings.visible = false;

        // age drives rotations in radians per tick, so a rate of 0.5 at age 40 adds 20 rad. lp
        // scales only the ring expansion and is used as given, with no clamp, so values above 1
        // keep pushing the rings outward linearly.
        float age = state.ageInTicks;
        float lp = state.lifeProgress;

        // Matches on the constant's name() as a string. A constant whose name is not one of these
        // labels falls to default and draws nothing, so renaming a variant means updating its
        // label here too. A null variant throws at this call.
        switch (state.variant.name()) {
            case "QI_SPIRAL" -> {
                this.qiSpiral.visible = true;
                // The helices turn in opposite senses at 0.5 and 0.42 rad per tick, so the strands
                // sweep past each other. The motes turn faster still, at 0.65.
                this.qiSpiralHelixA.yRot += age * 0.5f;
                this.qiSpiralHelixB.yRot -= age * 0.42f;
                this.qiSpiralMotes.yRot += age * 0.65f;
                // Bobs the group's y by ±0.4 with a period of 2π / 0.35 ≈ 18 ticks. Moving the
                // group carries both helices and the motes while their spins continue.
                this.qiSpiral.y += Mth.sin(age * 0.35f) * 0.4f;
            }
            case "BREAKTHROUGH_PILLAR" -> {
                this.breakthroughPillar.visible = true;
                // The rune rings counter-rotate (+0.35 and -0.28 rad per tick) on top of ring B's
                // baked 30°. The crown spins fastest, while col1 and col2 drift slowly in opposite
                // directions so the tier corners shift against each other. col0 and the beam stay
                // at their baked pose.
                this.breakthroughPillarRuneOrbitA.yRot += age * 0.35f;
                this.breakthroughPillarRuneOrbitB.yRot -= age * 0.28f;
                this.breakthroughPillarCrown.yRot += age * 0.5f;
                this.breakthroughPillarCol1.yRot += age * 0.06f;
                this.breakthroughPillarCol2.yRot -= age * 0.05f;
            }
            case "DEMONIC_PILLAR" -> {
                this.demonicPillar.visible = true;
                this.demonicPillarRuneOrbitA.yRot += age * 0.35f;
                this.demonicPillarRuneOrbitB.yRot -= age * 0.28f;
                // The demonic pillar keeps the breakthrough pillar's rune-ring directions but
                // reverses the crown and both upper columns.
                this.demonicPillarCrown.yRot -= age * 0.5f;
                this.demonicPillarCol1.yRot -= age * 0.06f;
                this.demonicPillarCol2.yRot += age * 0.05f;
            }
            case "BREAKTHROUGH_RINGS" -> {
                this.breakthroughRings.visible = true;
                // Worked case for i = 13: ring = 1, so at lp = 0.5, k = 1 + 0.5 × 0.75 = 1.375.
                // r1s5's offset (-3.8105, 9, -2.2) becomes (-5.2394, 6.25, -3.025), so its radius
                // grows from 4.4 to 6.05 and its y drops by 2.75.
                for (int i = 0; i < 24; i++) {
                    int ring = i / 8;
                    // The spread factor per ring at lp = 1 is 1.5, 1.75 and 2.0, so the radii go
                    // 5.5→8.25, 4.4→7.7 and 3.3→6.6. At lp = 0, k is 1 and every segment stays at
                    // its baked offset.
                    float k = 1f + lp * (0.5f + 0.25f * ring);
                    ModelPart seg = this.breakthroughRingSegs[i];
                    // Scaling x and z by the same k moves a segment straight out along its own
                    // radius from the group axis. Its yaw is left alone, so it stays tangent. Bar
                    // length stays 4, so gaps open: ring 0 at k = 1.5 has a circumference of about
                    // 51.8 against the same 32 units of bars.
                    seg.x *= k;
                    seg.z *= k;
                    // Moves the rings toward -y by 3, 5.5 and 8 units for rings 0, 1 and 2 at lp =
                    // 1. The rings go from y 14, 9, 4 to 11, 3.5, -4, stretching the cone's height
                    // from 10 to 15.
                    seg.y -= lp * (3f + ring * 2.5f);
                }
            }
            case "REALM_SIGIL" -> {
                this.realmSigil.visible = true;
                // Each layer spins at its own rate: 0.15, -0.25, 0.35 and 0.5 rad per tick from
                // the base plate to the gem. Only disc_b turns the other way, so adjacent square
                // plates slide past each other.
                this.realmSigilDiscA.yRot += age * 0.15f;
                this.realmSigilDiscB.yRot -= age * 0.25f;
                this.realmSigilRunes.yRot += age * 0.35f;
                this.realmSigilGem.yRot += age * 0.5f;
                // The gem bobs ±0.3 around its baked y of 12.6, so it stays between 12.3 and 12.9,
                // once every 2π / 0.5 ≈ 12.6 ticks. Its own y moves while the group stays put.
                this.realmSigilGem.y += Mth.sin(age * 0.5f) * 0.3f;
            }
            case "DEMONIC_SPIRAL" -> {
                this.demonicSpiral.visible = true;
                // Qi spiral animation with each rotation sign flipped. The group bob below is
                // identical.
                this.demonicSpiralHelixA.yRot -= age * 0.5f;
                this.demonicSpiralHelixB.yRot += age * 0.42f;
                this.demonicSpiralMotes.yRot -= age * 0.65f;
                this.demonicSpiral.y += Mth.sin(age * 0.35f) * 0.4f;
            }
            case "DEMONIC_SIGIL" -> {
                this.demonicSigil.visible = true;
                // Realm sigil rates with all four spin signs flipped; the gem bob is unchanged.
                this.demonicSigilDiscA.yRot -= age * 0.15f;
                this.demonicSigilDiscB.yRot += age * 0.25f;
                this.demonicSigilRunes.yRot -= age * 0.35f;
                this.demonicSigilGem.yRot -= age * 0.5f;
                this.demonicSigilGem.y += Mth.sin(age * 0.5f) * 0.3f;
            }
            case "DEMONIC_RINGS" -> {
                this.demonicRings.visible = true;
                // Same expansion as the breakthrough rings, applied through demonicRingSegs. Any
                // tuning of k or the lift has to be repeated in all three ring cases.
                for (int i = 0; i < 24; i++) {
                    int ring = i / 8;
                    float k = 1f + lp * (0.5f + 0.25f * ring);
                    ModelPart seg = this.demonicRingSegs[i];
                    seg.x *= k;
                    seg.z *= k;
                    seg.y -= lp * (3f + ring * 2.5f);
                }
            }
            case "GLUTTONY_PILLAR" -> {
                this.gluttonyPillar.visible = true;
                // Same spin rates and directions as the breakthrough pillar.
                this.gluttonyPillarRuneOrbitA.yRot += age * 0.35f;
                this.gluttonyPillarRuneOrbitB.yRot -= age * 0.28f;
                this.gluttonyPillarCrown.yRot += age * 0.5f;
                this.gluttonyPillarCol1.yRot += age * 0.06f;
                this.gluttonyPillarCol2.yRot -= age * 0.05f;
            }
            case "GLUTTONY_SPIRAL" -> {
                this.gluttonySpiral.visible = true;
                // Qi spiral directions, with each rate 0.05 rad per tick higher: 0.55, 0.47 and
                // 0.7.
                this.gluttonySpiralHelixA.yRot += age * 0.55f;
                this.gluttonySpiralHelixB.yRot -= age * 0.47f;
                this.gluttonySpiralMotes.yRot += age * 0.7f;
                this.gluttonySpiral.y += Mth.sin(age * 0.35f) * 0.4f;
            }
            case "GLUTTONY_SIGIL" -> {
                this.gluttonySigil.visible = true;
                // Realm sigil directions, with rates raised to 0.18, 0.28, 0.4 and 0.55; the gem
                // bob is unchanged.
                this.gluttonySigilDiscA.yRot += age * 0.18f;
                this.gluttonySigilDiscB.yRot -= age * 0.28f;
                this.gluttonySigilRunes.yRot += age * 0.4f;
                this.gluttonySigilGem.yRot += age * 0.55f;
                this.gluttonySigilGem.y += Mth.sin(age * 0.5f) * 0.3f;
            }
            case "GLUTTONY_RINGS" -> {
                this.gluttonyRings.visible = true;
                // Third copy of the ring expansion, applied to gluttonyRingSegs with the same
                // per-ring k and lift.
                for (int i = 0; i < 24; i++) {
                    int ring = i / 8;
                    float k = 1f + lp * (0.5f + 0.25f * ring);
                    ModelPart seg = this.gluttonyRingSegs[i];
                    seg.x *= k;
                    seg.z *= k;
                    seg.y -= lp * (3f + ring * 2.5f);
                }
            }
            // Every group was hidden above, so an unmatched variant renders nothing and leaves no
            // part animated.
            default -> {
            }
        }
    }
}
