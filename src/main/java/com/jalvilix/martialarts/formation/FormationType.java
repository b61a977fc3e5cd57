/*
 * Describes each formation as a fixed pattern of rune nodes placed around a center block, together
 * with per-type numbers, and tests or hints that pattern in a live server level. The static
 * builder methods build the node lists once, in placement order, when the constants are created.
 * check() walks those lists to count matching runes, missing nodes and stray runes in the
 * surrounding square. showGuide() turns one check into particles and status messages for a player.
 * The finder methods search the area for a center, either a core block or a focus rune scored
 * against the void passage pattern.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.PlayerFeedback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public enum FormationType {
    /**
     * Arguments are required mastery, discovery mastery, effect radius, minimum separation, RGB
     * color, whether a core is required, and the node list. Declaration order matters because
     * previous() reads ordinal(), and the first seven constants take their default prerequisites
     * from it. For example, VOID_PASSAGE falls back to FIVE_SWORD_KILLING and
     * GRAND_SPIRIT_GATHERING to VOID_PASSAGE.
     */
    SPIRIT_GATHERING(0, 100, 4, 24, 7726784, true, spiritGatheringNodes()),
    EIGHT_GATE_WARD(100, 100, 5, 12, 7325695, true, eightGateWardNodes()),
    /**
     * Uses heavenRevealingEchoNodes, and presentationId() maps it to heaven_revealing_echo while
     * its serialized name stays verdant_breath.
     */
    VERDANT_BREATH(200, 100, 12, 12, 9562367, true, heavenRevealingEchoNodes()),
    FIVE_SWORD_KILLING(300, 150, 8, 12, 15096399, true, fiveSwordKillingNodes()),
    /**
     * The only constant with requiresCore false. Its pattern puts a focus rune at the center, and
     * the coreless-eye finders score candidates against it.
     */
    VOID_PASSAGE(500, 250, 3, 32, 11955455, false, voidPassageNodes()),
    GRAND_SPIRIT_GATHERING(650, 300, 96, 160, 6550226, true, grandSpiritGatheringNodes()),
    SECT_BOUNDARY_WARD(900, 350, 64, 128, 8038399, true, sectBoundaryWardNodes()),

    /**
     * Every constant from here on has an explicit case in prerequisites(), so their own
     * prerequisites do not depend on declaration order.
     */
    MYRIAD_SWORD_TEMPEST(450, 150, 16, 32, 9431039, true, myriadSwordTempestNodes()),
    NINEFOLD_EARTH_LOCKING_PRISON(450, 150, 14, 28, 13936734, true, ninefoldEarthLockingPrisonNodes()),
    NINE_HEAVENS_THUNDER_NET(700, 200, 20, 40, 9555967, true, nineHeavensThunderNetNodes()),
    MOON_MIRROR_BEWILDERING_MAZE(600, 175, 18, 32, 14470143, true, moonMirrorBewilderingMazeNodes()),
    EARTH_FIRE(150, 100, 8, 12, 16747069, true, earthFireNodes()),
    SECT_FOUNDATION(250, 150, 12, 24, 15189610, true, sectFoundationNodes()),
    MARKET_PEACEKEEPING_WARD(1600, 500, 96, 192, 16044143, true, marketPeacekeepingWardNodes()),
    BLOOD_LOTUS_REJECTION_WARD(750, 250, 18, 36, 9379917, true, bloodLotusRejectionWardNodes()),
    SOUL_REAVING_CRIMSON_ARRAY(900, 300, 20, 40, 13708101, true, soulReavingCrimsonArrayNodes());

    /**
     * Lists all sixteen constants once, in an order independent of declaration order. List.of
     * makes it unmodifiable, so researchOrder() can hand it out directly.
     */
    private static final List<FormationType> RESEARCH_ORDER = List.of(
            SPIRIT_GATHERING,
            EIGHT_GATE_WARD,
            EARTH_FIRE,
            VERDANT_BREATH,
            FIVE_SWORD_KILLING,
            MYRIAD_SWORD_TEMPEST,
            NINEFOLD_EARTH_LOCKING_PRISON,
            VOID_PASSAGE,
            MOON_MIRROR_BEWILDERING_MAZE,
            SECT_FOUNDATION,
            GRAND_SPIRIT_GATHERING,
            NINE_HEAVENS_THUNDER_NET,
            BLOOD_LOTUS_REJECTION_WARD,
            SOUL_REAVING_CRIMSON_ARRAY,
            SECT_BOUNDARY_WARD,
            MARKET_PEACEKEEPING_WARD
    );

    /**
     * Keys passed to PlayerFeedback.status in showGuide(): one for the next-node hint and one for
     * the unloaded-chunk warning, each sent with its own state string.
     */
    private static final PlayerFeedback.FeedbackKey GUIDE_NODE_FEEDBACK =
            PlayerFeedback.key("formation", "guide_node");
    private static final PlayerFeedback.FeedbackKey GUIDE_LOADING_FEEDBACK =
            PlayerFeedback.key("formation", "guide_loading");

    private final int requiredMastery;
    private final int discoveryMastery;
    private final int effectRadius;
    private final int minimumSeparation;
    /**
     * Used as the color of the dust particles that mark correct nodes in showGuide().
     */
    private final int color;
    /**
     * When set, check() leaves the center cell out of its stray scan.
     */
    private final boolean requiresCore;
    private final List<Node> nodes;

    FormationType(int requiredMastery, int discoveryMastery, int effectRadius, int minimumSeparation,
                  int color, boolean requiresCore, List<Node> nodes) {
        this.requiredMastery = requiredMastery;
        this.discoveryMastery = discoveryMastery;
        this.effectRadius = effectRadius;
        this.minimumSeparation = minimumSeparation;
        this.color = color;
        this.requiresCore = requiresCore;
        // List.copyOf stores an unmodifiable copy, so nodes() can return the field and no builder
        // list stays shared. It throws if a node is null.
        this.nodes = List.copyOf(nodes);
    }

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String presentationId() {
        // Only VERDANT_BREATH differs here. Its translation, clue and effect keys use
        // heaven_revealing_echo, while getSerializedName() and byName() keep the enum name.
        return this == VERDANT_BREATH ? "heaven_revealing_echo" : getSerializedName();
    }

    public String translationKey() {
        return "formation.martialarts." + presentationId();
    }

    public String clueKey(int clueIndex) {
        // The clue index is clamped to 0..4, so 7 yields the _clue_4 key and -1 yields _clue_0.
        return "message.martialarts." + presentationId() + "_clue_" + Math.min(4, Math.max(0, clueIndex));
    }

    public String effectKey() {
        return "message.martialarts." + presentationId() + "_effect";
    }

    public int requiredMastery() { return requiredMastery; }

    public int discoveryMastery() { return discoveryMastery; }

    public int effectRadius() { return effectRadius; }

    public int minimumSeparation() { return minimumSeparation; }

    public int color() { return color; }

    public boolean requiresCore() { return requiresCore; }

    public List<Node> nodes() { return nodes; }

    /**
     * Symmetric test: a type interferes with itself, and two different types interfere only when
     * both are sword fields or both are control fields. FIVE_SWORD_KILLING with
     * NINE_HEAVENS_THUNDER_NET gives true, FIVE_SWORD_KILLING with NINEFOLD_EARTH_LOCKING_PRISON
     * gives false, and null gives false.
     */
    public boolean interferesWith(FormationType other) {
        if (other == null) return false;
        if (this == other) return true;
        boolean swordField = isSwordField(this) && isSwordField(other);
        boolean controlField = isControlField(this) && isControlField(other);
        return swordField || controlField;
    }

    private static boolean isSwordField(FormationType type) {
        return type == FIVE_SWORD_KILLING
                || type == MYRIAD_SWORD_TEMPEST
                || type == NINE_HEAVENS_THUNDER_NET
                || type == SOUL_REAVING_CRIMSON_ARRAY;
    }

    private static boolean isControlField(FormationType type) {
        return type == NINEFOLD_EARTH_LOCKING_PRISON
                || type == MOON_MIRROR_BEWILDERING_MAZE;
    }
    public static List<FormationType> researchOrder() { return RESEARCH_ORDER; }
    /**
     * Returns the constant declared just before this one, or null for the first. It follows
     * declaration order, not RESEARCH_ORDER, and values() builds a fresh array on each call.
     */
    public FormationType previous() {
        int index = ordinal();
        return index == 0 ? null : values()[index - 1];
    }
    /**
     * The explicit cases cover the nine later constants, and the default covers the first seven.
     * SPIRIT_GATHERING gets no prerequisite, and each of the other six gets the constant declared
     * before it; for example, EIGHT_GATE_WARD needs SPIRIT_GATHERING.
     */
    public List<FormationType> prerequisites() {
        return switch (this) {
            case MYRIAD_SWORD_TEMPEST -> List.of(FIVE_SWORD_KILLING);
            case NINEFOLD_EARTH_LOCKING_PRISON -> List.of(
                    EIGHT_GATE_WARD,
                    FIVE_SWORD_KILLING
            );
            case NINE_HEAVENS_THUNDER_NET -> List.of(MYRIAD_SWORD_TEMPEST);
            case MOON_MIRROR_BEWILDERING_MAZE -> List.of(NINEFOLD_EARTH_LOCKING_PRISON);
            case EARTH_FIRE -> List.of(SPIRIT_GATHERING);
            case SECT_FOUNDATION -> List.of(
                    EIGHT_GATE_WARD,
                    EARTH_FIRE
            );
            case MARKET_PEACEKEEPING_WARD -> List.of(
                    SECT_BOUNDARY_WARD,
                    NINE_HEAVENS_THUNDER_NET
            );
            case BLOOD_LOTUS_REJECTION_WARD -> List.of(
                    EIGHT_GATE_WARD,
                    NINEFOLD_EARTH_LOCKING_PRISON
            );
            case SOUL_REAVING_CRIMSON_ARRAY -> List.of(
                    VERDANT_BREATH,
                    MYRIAD_SWORD_TEMPEST
            );
            default -> {
                FormationType previous = previous();
                yield previous == null ? List.of() : List.of(previous);
            }
        };
    }

    /**
     * Accepts the enum name in any case, so void_passage and VOID_PASSAGE both resolve. Null,
     * blank or unknown names give null instead of throwing, and that includes the presentation id
     * heaven_revealing_echo.
     */
    public static FormationType byName(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return FormationType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Compares the pattern against blocks on the center's own layer. A node counts as correct only
     * if it holds a formation rune that can survive there, with the node's symbol and, when the
     * node names one, its facing; otherwise it joins missing in node order. Nodes in unloaded
     * chunks are neither correct nor missing and only clear fullyLoaded.
     */
    public PatternCheck check(ServerLevel level, BlockPos core) {
        int correct = 0;
        boolean fullyLoaded = true;
        List<Node> missing = new ArrayList<>();

        for (Node node : nodes) {
            BlockPos pos = node.at(core);
            if (!level.hasChunkAt(pos)) {
                fullyLoaded = false;
                continue;
            }

            BlockState state = level.getBlockState(pos);
            boolean matches = state.is(ModBlocks.FORMATION_RUNE.get())
                    && state.canSurvive(level, pos)
                    && state.getValue(FormationRuneBlock.SYMBOL) == node.symbol
                    && (node.facing == null || state.getValue(FormationRuneBlock.FACING) == node.facing);
            if (matches) {
                correct++;
            } else {
                missing.add(node);
            }
        }

        // The scan square reaches the farthest node on either axis, so extent 2 for
        // SPIRIT_GATHERING gives a 5x5 square. The fallback 2 applies only to an empty node list.
        int extent = nodes.stream()
                .mapToInt(node -> Math.max(Math.abs(node.dx), Math.abs(node.dz)))
                .max()
                .orElse(2);
        // A stray is any formation rune in the square at a cell that is not a node offset. A rune
        // at a node offset with the wrong symbol or facing counts as missing, not stray.
        int stray = 0;
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                // With a core the center cell is skipped, so whatever sits there is never a stray.
                // VOID_PASSAGE has no core but lists a center node, so a rune there is not stray
                // either.
                if (requiresCore && dx == 0 && dz == 0) continue;
                BlockPos pos = core.offset(dx, 0, dz);
                if (!level.hasChunkAt(pos)) {
                    fullyLoaded = false;
                    continue;
                }
                if (level.getBlockState(pos).is(ModBlocks.FORMATION_RUNE.get())) {
                    boolean required = false;
                    for (Node node : nodes) {
                        if (node.dx == dx && node.dz == dz) {
                            required = true;
                            break;
                        }
                    }
                    if (!required) stray++;
                }
            }
        }

        // The missing list is copied into an unmodifiable list before it leaves the method.
        return new PatternCheck(this, correct, stray, List.copyOf(missing), fullyLoaded);
    }

    /**
     * Runs check() once for the missing and loading data. It then tests each loaded node again and
     * marks the correct ones with two small dust particles in the formation color. That test must
     * match the one in check(), or the marks and the hint could disagree.
     */
    public void showGuide(ServerPlayer player, ServerLevel level, BlockPos core, boolean exact) {
        PatternCheck check = check(level, core);
        DustParticleOptions correctColor = new DustParticleOptions(color, 0.9f);
        DustParticleOptions hintColor = new DustParticleOptions(0xFFD36A, 1.1f);

        for (Node node : nodes) {
            BlockPos pos = node.at(core);
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            boolean correct = state.is(ModBlocks.FORMATION_RUNE.get())
                    && state.canSurvive(level, pos)
                    && state.getValue(FormationRuneBlock.SYMBOL) == node.symbol
                    && (node.facing == null || state.getValue(FormationRuneBlock.FACING) == node.facing);
            if (correct) {
                level.sendParticles(player, correctColor, false, false,
                        pos.getX() + 0.5, pos.getY() + 0.18, pos.getZ() + 0.5,
                        2, 0.12, 0.02, 0.12, 0.0);
            }
        }

        // The player gets a hint only when exact is set. The hint is the first missing node in
        // list order, so the builders' order decides which node is suggested next. Since check()
        // leaves unloaded nodes out of missing, the hinted node was in a loaded chunk during the
        // check.
        if (exact && !check.missing.isEmpty()) {
            Node next = check.missing.getFirst();
            BlockPos pos = next.at(core);
            level.sendParticles(player, hintColor, false, false,
                    pos.getX() + 0.5, pos.getY() + 0.35, pos.getZ() + 0.5,
                    16, 0.18, 0.08, 0.18, 0.0);
            // Names type, symbol, offsets and facing, such as SPIRIT_GATHERING:GATHERING:-2:-2:any
            // for the first spirit gathering node, so the string changes whenever a different node
            // is hinted.
            String state = name() + ":" + next.symbol.name() + ":" + next.dx + ":"
                    + next.dz + ":" + (next.facing == null ? "any" : next.facing.getName());
            PlayerFeedback.status(
                    player,
                    GUIDE_NODE_FEEDBACK,
                    state,
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.feedback.formation.next_node",
                            Component.translatable(next.symbol.translationKey()),
                            relativeText(next),
                            next.facing == null
                                    ? Component.translatable("formation.martialarts.any_facing")
                                    : Component.translatable("formation.martialarts.face_"
                                            + next.facing.getName())));
        }
        // Sent whenever any node or scanned cell was unloaded, with the type name as state,
        // whether or not exact is set.
        if (!check.fullyLoaded()) {
            PlayerFeedback.status(
                    player,
                    GUIDE_LOADING_FEEDBACK,
                    name(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.formation_chunks_unloaded"));
        }
    }

    /**
     * Finds the closest cultivation array block within radius horizontally and three blocks up or
     * down, or returns null. Vertical offsets weigh four times, so a block two above (2*2*4 = 16)
     * ties with one four to the east (16). Cells no closer than the best so far are skipped before
     * any block lookup, and on a tie the first one found (lowest dy, then dx, then dz) is kept.
     */
    public static BlockPos findNearbyCore(ServerLevel level, BlockPos origin, int radius) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    double distance = dx * dx + dz * dz + dy * dy * 4.0;
                    if (distance >= bestDistance) continue;
                    mutable.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (level.hasChunkAt(mutable)
                            && level.getBlockState(mutable).is(ModBlocks.CULTIVATION_ARRAY.get())) {
                        bestDistance = distance;
                        best = mutable.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Searches three layers above and below the origin.
     */
    public static BlockPos findNearbyCorelessEye(ServerLevel level, BlockPos origin, int radius) {
        return findNearbyCorelessEye(level, origin, radius, 3);
    }

    /**
     * Searches only the origin's own layer.
     */
    public static BlockPos findNearbyCorelessEyeOnPlane(
            ServerLevel level,
            BlockPos origin,
            int radius
    ) {
        return findNearbyCorelessEye(level, origin, radius, 0);
    }

    /**
     * Every loaded focus rune in the box is a candidate center, scored by VOID_PASSAGE.check() as
     * correct minus stray. The highest score wins, and a closer candidate wins only on an equal
     * score, so a finished passage beats a nearer half-built one: 20 correct with 2 strays scores
     * 18, above 17. Candidates whose node positions are not all loaded are skipped.
     */
    private static BlockPos findNearbyCorelessEye(
            ServerLevel level,
            BlockPos origin,
            int radius,
            int verticalRadius
    ) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        // Starting at -1 means a candidate must score at least -1 to be picked. If none does, null
        // is returned.
        int bestResonance = -1;
        double bestDistance = Double.MAX_VALUE;

        for (int dy = -verticalRadius; dy <= verticalRadius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    double distance = dx * dx + dz * dz + dy * dy * 4.0;
                    mutable.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (!level.hasChunkAt(mutable)) continue;

                    BlockState state = level.getBlockState(mutable);
                    if (!state.is(ModBlocks.FORMATION_RUNE.get())
                            || state.getValue(FormationRuneBlock.SYMBOL) != FormationSymbol.FOCUS) {
                        continue;
                    }

                    BlockPos candidate = mutable.immutable();
                    boolean loaded = true;
                    for (Node node : VOID_PASSAGE.nodes) {
                        if (!level.hasChunkAt(node.at(candidate))) {
                            loaded = false;
                            break;
                        }
                    }
                    if (!loaded) continue;

                    PatternCheck check = VOID_PASSAGE.check(level, candidate);
                    int resonance = check.correct() - check.stray();
                    if (resonance > bestResonance
                            || (resonance == bestResonance && distance < bestDistance)) {
                        bestResonance = resonance;
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Builds plain English text from the offsets, with negative x as west and negative z as north.
     * (-2, 1) gives "2 west, 1 south", (0, -3) gives "3 north", and (0, 0) gives empty text.
     */
    private static Component relativeText(Node node) {
        String eastWest = node.dx < 0 ? Math.abs(node.dx) + " west"
                : node.dx > 0 ? node.dx + " east" : "";
        String northSouth = node.dz < 0 ? Math.abs(node.dz) + " north"
                : node.dz > 0 ? node.dz + " south" : "";
        String joined = eastWest.isEmpty() ? northSouth
                : northSouth.isEmpty() ? eastWest : eastWest + ", " + northSouth;
        return Component.literal(joined);
    }

    /**
     * Node order is the order in which check() reports missing nodes and showGuide() hints them,
     * here outer ring first, then inner. The capacity matches the sixteen nodes added.
     */
    private static List<Node> spiritGatheringNodes() {
        List<Node> nodes = new ArrayList<>(16);
        addCorners(nodes, 2, FormationSymbol.GATHERING);
        addCardinals(nodes, 2, FormationSymbol.FLOW, true);
        addCorners(nodes, 1, FormationSymbol.ANCHOR);
        addCardinals(nodes, 1, FormationSymbol.FOCUS, null);
        return nodes;
    }

    /**
     * An outer ring of anchors, inner corners of focus runes, and inner cardinal flows facing
     * outward.
     */
    private static List<Node> eightGateWardNodes() {
        List<Node> nodes = new ArrayList<>(16);
        addCorners(nodes, 2, FormationSymbol.ANCHOR);
        addCardinals(nodes, 2, FormationSymbol.ANCHOR, null);
        addCorners(nodes, 1, FormationSymbol.FOCUS);
        addCardinals(nodes, 1, FormationSymbol.FLOW, false);
        return nodes;
    }

    /**
     * The inner corner flows face clockwise along the ring, while the outer cardinal gatherings
     * face the center.
     */
    private static List<Node> earthFireNodes() {
        List<Node> nodes = new ArrayList<>(16);
        addCorners(nodes, 2, FormationSymbol.ANCHOR);
        addCardinals(nodes, 2, FormationSymbol.GATHERING, true);
        addClockwiseCorners(nodes, 1, FormationSymbol.FLOW);
        addCardinals(nodes, 1, FormationSymbol.FOCUS, null);
        return nodes;
    }

    /**
     * The four hand-placed flow nodes are the same ones addClockwiseCorners(nodes, 1,
     * FormationSymbol.FLOW) would add.
     */
    private static List<Node> heavenRevealingEchoNodes() {
        List<Node> nodes = new ArrayList<>(16);
        addCorners(nodes, 2, FormationSymbol.GATHERING);
        addCardinals(nodes, 2, FormationSymbol.ANCHOR, null);
        nodes.add(new Node(-1, -1, FormationSymbol.FLOW, Direction.EAST));
        nodes.add(new Node(1, -1, FormationSymbol.FLOW, Direction.SOUTH));
        nodes.add(new Node(1, 1, FormationSymbol.FLOW, Direction.WEST));
        nodes.add(new Node(-1, 1, FormationSymbol.FLOW, Direction.NORTH));
        addCardinals(nodes, 1, FormationSymbol.GATHERING, null);
        return nodes;
    }

    /**
     * Sixteen nodes over a 5x5 square, with inner cardinal flows facing outward.
     */
    private static List<Node> fiveSwordKillingNodes() {
        List<Node> nodes = new ArrayList<>(16);
        addCorners(nodes, 2, FormationSymbol.FOCUS);
        addCardinals(nodes, 2, FormationSymbol.GATHERING, null);
        addCorners(nodes, 1, FormationSymbol.ANCHOR);
        addCardinals(nodes, 1, FormationSymbol.FLOW, false);
        return nodes;
    }

    /**
     * Unlike the cored layouts, this one lists a focus node at the center itself, first in the
     * list. It spans a 7x7 square with 25 nodes, and the coreless-eye finders look for that center
     * focus rune.
     */
    private static List<Node> voidPassageNodes() {
        List<Node> nodes = new ArrayList<>(25);
        nodes.add(new Node(0, 0, FormationSymbol.FOCUS, null));
        addCorners(nodes, 3, FormationSymbol.ANCHOR);
        addCardinals(nodes, 3, FormationSymbol.GATHERING, true);
        nodes.add(new Node(-2, -2, FormationSymbol.FLOW, Direction.EAST));
        nodes.add(new Node(2, -2, FormationSymbol.FLOW, Direction.SOUTH));
        nodes.add(new Node(2, 2, FormationSymbol.FLOW, Direction.WEST));
        nodes.add(new Node(-2, 2, FormationSymbol.FLOW, Direction.NORTH));
        addCardinals(nodes, 2, FormationSymbol.FLOW, true);
        addCorners(nodes, 1, FormationSymbol.ANCHOR);
        addCardinals(nodes, 1, FormationSymbol.FOCUS, null);
        return nodes;
    }

    /**
     * Four rings from distance 5 inward, 32 nodes in all, so check() scans an 11x11 square.
     */
    private static List<Node> grandSpiritGatheringNodes() {
        List<Node> nodes = new ArrayList<>(32);
        addCorners(nodes, 5, FormationSymbol.GATHERING);
        addCardinals(nodes, 5, FormationSymbol.FLOW, true);
        addCorners(nodes, 4, FormationSymbol.ANCHOR);
        addCardinals(nodes, 4, FormationSymbol.FOCUS, null);
        addClockwiseCorners(nodes, 3, FormationSymbol.FLOW);
        addCardinals(nodes, 3, FormationSymbol.GATHERING, null);
        addCorners(nodes, 2, FormationSymbol.ANCHOR);
        addCardinals(nodes, 2, FormationSymbol.FOCUS, null);
        return nodes;
    }

    /**
     * Four rings from distance 5 down to 2, 32 nodes, with the distance 2 corners facing
     * clockwise.
     */
    private static List<Node> sectBoundaryWardNodes() {
        List<Node> nodes = new ArrayList<>(32);
        addCorners(nodes, 5, FormationSymbol.ANCHOR);
        addCardinals(nodes, 5, FormationSymbol.ANCHOR, null);
        addCorners(nodes, 4, FormationSymbol.FOCUS);
        addCardinals(nodes, 4, FormationSymbol.FLOW, false);
        addCorners(nodes, 3, FormationSymbol.GATHERING);
        addCardinals(nodes, 3, FormationSymbol.FOCUS, null);
        addClockwiseCorners(nodes, 2, FormationSymbol.FLOW);
        addCardinals(nodes, 2, FormationSymbol.ANCHOR, null);
        return nodes;
    }

    /**
     * The edge pairs at distance 3 fill (±2, ±3) and (±3, ±2), between the corners and cardinals
     * of that ring.
     */
    private static List<Node> sectFoundationNodes() {
        List<Node> nodes = new ArrayList<>(24);
        addCorners(nodes, 3, FormationSymbol.ANCHOR);
        addCardinals(nodes, 3, FormationSymbol.FOCUS, null);
        addEdgePairs(nodes, 3, 2, FormationSymbol.GATHERING);
        addClockwiseCorners(nodes, 2, FormationSymbol.FLOW);
        addCardinals(nodes, 1, FormationSymbol.FOCUS, null);
        return nodes;
    }

    /**
     * The largest layout: 48 nodes over an 11x11 square, with no two nodes at the same offset.
     */
    private static List<Node> marketPeacekeepingWardNodes() {
        List<Node> nodes = new ArrayList<>(48);
        addCorners(nodes, 5, FormationSymbol.ANCHOR);
        addCardinals(nodes, 5, FormationSymbol.ANCHOR, null);
        addClockwiseEdgePairs(nodes, 5, 2, FormationSymbol.FLOW);
        addCorners(nodes, 4, FormationSymbol.FOCUS);
        addCardinals(nodes, 4, FormationSymbol.GATHERING, true);
        addEdgePairs(nodes, 4, 2, FormationSymbol.ANCHOR);
        addClockwiseCorners(nodes, 3, FormationSymbol.FLOW);
        addCardinals(nodes, 3, FormationSymbol.FOCUS, null);
        addCorners(nodes, 2, FormationSymbol.GATHERING);
        addCardinals(nodes, 1, FormationSymbol.FOCUS, null);
        return nodes;
    }

    /**
     * The single extra node sits at (0, -4) on the north side, facing south toward the center,
     * making 25 nodes in all.
     */
    private static List<Node> bloodLotusRejectionWardNodes() {
        List<Node> nodes = new ArrayList<>(25);
        addCorners(nodes, 5, FormationSymbol.ANCHOR);
        addCardinals(nodes, 5, FormationSymbol.FOCUS, null);
        addEdgePairs(nodes, 5, 2, FormationSymbol.FLOW);
        addCorners(nodes, 3, FormationSymbol.GATHERING);
        addCardinals(nodes, 2, FormationSymbol.FLOW, false);
        nodes.add(new Node(0, -4, FormationSymbol.FOCUS, Direction.SOUTH));
        return nodes;
    }

    /**
     * (0, -2) is the only node at distance 2, a flow facing south toward the center.
     */
    private static List<Node> soulReavingCrimsonArrayNodes() {
        List<Node> nodes = new ArrayList<>(25);
        addCorners(nodes, 5, FormationSymbol.FOCUS);
        addCardinals(nodes, 5, FormationSymbol.GATHERING, true);
        addClockwiseEdgePairs(nodes, 4, 2, FormationSymbol.FLOW);
        addCorners(nodes, 3, FormationSymbol.ANCHOR);
        addCardinals(nodes, 1, FormationSymbol.FOCUS, null);
        nodes.add(new Node(0, -2, FormationSymbol.FLOW, Direction.SOUTH));
        return nodes;
    }

    /**
     * The clockwise edge pairs at offset 1 sit beside each distance 3 cardinal, so every side of
     * that ring has three adjacent nodes.
     */
    private static List<Node> myriadSwordTempestNodes() {
        List<Node> nodes = new ArrayList<>(24);
        addCorners(nodes, 3, FormationSymbol.ANCHOR);
        addCardinals(nodes, 3, FormationSymbol.FOCUS, null);
        addClockwiseEdgePairs(nodes, 3, 1, FormationSymbol.FLOW);
        addCorners(nodes, 2, FormationSymbol.GATHERING);
        addCardinals(nodes, 1, FormationSymbol.FLOW, false);
        return nodes;
    }

    private static List<Node> ninefoldEarthLockingPrisonNodes() {
        List<Node> nodes = new ArrayList<>(24);
        addCorners(nodes, 3, FormationSymbol.ANCHOR);
        addCardinals(nodes, 3, FormationSymbol.ANCHOR, null);
        addEdgePairs(nodes, 3, 2, FormationSymbol.FOCUS);
        addCorners(nodes, 2, FormationSymbol.GATHERING);
        addCardinals(nodes, 1, FormationSymbol.FLOW, true);
        return nodes;
    }

    private static List<Node> nineHeavensThunderNetNodes() {
        List<Node> nodes = new ArrayList<>(24);
        addCorners(nodes, 4, FormationSymbol.ANCHOR);
        addCardinals(nodes, 4, FormationSymbol.FOCUS, null);
        addClockwiseEdgePairs(nodes, 4, 2, FormationSymbol.FLOW);
        addCorners(nodes, 2, FormationSymbol.GATHERING);
        addCardinals(nodes, 1, FormationSymbol.FLOW, true);
        return nodes;
    }

    private static List<Node> moonMirrorBewilderingMazeNodes() {
        List<Node> nodes = new ArrayList<>(24);
        addCorners(nodes, 4, FormationSymbol.FOCUS);
        addCardinals(nodes, 4, FormationSymbol.ANCHOR, null);
        addClockwiseEdgePairs(nodes, 3, 1, FormationSymbol.FLOW);
        addCorners(nodes, 2, FormationSymbol.FOCUS);
        addCardinals(nodes, 1, FormationSymbol.GATHERING, null);
        return nodes;
    }

    /**
     * Adds north-west, north-east, south-west and south-east in that order, each accepting any
     * facing. Distance 2 gives (-2,-2), (2,-2), (-2,2) and (2,2).
     */
    private static void addCorners(List<Node> nodes, int distance, FormationSymbol symbol) {
        nodes.add(new Node(-distance, -distance, symbol, null));
        nodes.add(new Node(distance, -distance, symbol, null));
        nodes.add(new Node(-distance, distance, symbol, null));
        nodes.add(new Node(distance, distance, symbol, null));
    }

    /**
     * Walks the corners clockwise from north-west, each rune facing along its side toward the next
     * corner. North-west faces east, north-east south, south-east west, and south-west north.
     */
    private static void addClockwiseCorners(List<Node> nodes, int distance, FormationSymbol symbol) {
        nodes.add(new Node(-distance, -distance, symbol, Direction.EAST));
        nodes.add(new Node(distance, -distance, symbol, Direction.SOUTH));
        nodes.add(new Node(distance, distance, symbol, Direction.WEST));
        nodes.add(new Node(-distance, distance, symbol, Direction.NORTH));
    }

    /**
     * Adds two nodes per side at plus and minus offset along a side at the given distance, going
     * round clockwise from the north side. Distance 3 with offset 2 starts (-2,-3), (2,-3),
     * (3,-2), (3,2).
     */
    private static void addEdgePairs(List<Node> nodes, int distance, int offset, FormationSymbol symbol) {
        nodes.add(new Node(-offset, -distance, symbol, null));
        nodes.add(new Node(offset, -distance, symbol, null));
        nodes.add(new Node(distance, -offset, symbol, null));
        nodes.add(new Node(distance, offset, symbol, null));
        nodes.add(new Node(offset, distance, symbol, null));
        nodes.add(new Node(-offset, distance, symbol, null));
        nodes.add(new Node(-distance, offset, symbol, null));
        nodes.add(new Node(-distance, -offset, symbol, null));
    }

    /**
     * Same positions as addEdgePairs, with both nodes on a side facing clockwise along it: the
     * north side faces east, east south, south west, and west north.
     */
    private static void addClockwiseEdgePairs(List<Node> nodes, int distance, int offset,
                                              FormationSymbol symbol) {
        nodes.add(new Node(-offset, -distance, symbol, Direction.EAST));
        nodes.add(new Node(offset, -distance, symbol, Direction.EAST));
        nodes.add(new Node(distance, -offset, symbol, Direction.SOUTH));
        nodes.add(new Node(distance, offset, symbol, Direction.SOUTH));
        nodes.add(new Node(offset, distance, symbol, Direction.WEST));
        nodes.add(new Node(-offset, distance, symbol, Direction.WEST));
        nodes.add(new Node(-distance, offset, symbol, Direction.NORTH));
        nodes.add(new Node(-distance, -offset, symbol, Direction.NORTH));
    }

    /**
     * A null inward leaves the facing free. True turns each rune toward the center, so the north
     * node at (0, -distance) faces south, and false turns it away.
     */
    private static void addCardinals(List<Node> nodes, int distance, FormationSymbol symbol,
                                     Boolean inward) {
        Direction north = inward == null ? null : inward ? Direction.SOUTH : Direction.NORTH;
        Direction east = inward == null ? null : inward ? Direction.WEST : Direction.EAST;
        Direction south = inward == null ? null : inward ? Direction.NORTH : Direction.SOUTH;
        Direction west = inward == null ? null : inward ? Direction.EAST : Direction.WEST;
        nodes.add(new Node(0, -distance, symbol, north));
        nodes.add(new Node(distance, 0, symbol, east));
        nodes.add(new Node(0, distance, symbol, south));
        nodes.add(new Node(-distance, 0, symbol, west));
    }

    /**
     * dx runs east-west and dz north-south, relative to the center, and a null facing accepts any
     * FACING value. at() keeps the center's y, so patterns are flat.
     */
    public record Node(int dx, int dz, FormationSymbol symbol, Direction facing) {
        public BlockPos at(BlockPos core) {
            return core.offset(dx, 0, dz);
        }
    }

    /**
     * Result of one check(): matching nodes, stray runes, unmatched loaded nodes, and whether
     * every position looked at was loaded.
     */
    public record PatternCheck(FormationType type, int correct, int stray, List<Node> missing,
                               boolean fullyLoaded) {
        public int required() { return type.nodes.size(); }

        /**
         * Needs everything loaded, every node matched and no strays. SPIRIT_GATHERING with 16 of
         * 16 correct but one stray rune is not complete.
         */
        public boolean complete() {
            return fullyLoaded && correct == type.nodes.size() && stray == 0;
        }
    }
}
