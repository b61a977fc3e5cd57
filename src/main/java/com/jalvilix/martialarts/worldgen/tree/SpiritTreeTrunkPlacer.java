/*
 * Builds the logs of three tree shapes and returns the points where the tree's foliage placer adds
 * leaves. The shape field, read from the codec, picks one of three recipes in placeTrunk. Each
 * recipe places its ground block and draws a random horizontal direction and a per-tree variation
 * record from the shared RandomSource. It then lays logs through the inherited placeLog helpers
 * and collects FoliageAttachments whose integer slot holds one of the CROWN_ codes. No mutable
 * state is shared between calls, so a given seed always gives the same tree, as long as the order
 * of random draws stays the same.
 */
package com.jalvilix.martialarts.worldgen.tree;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacerType;

/**
 * One trunk placer for all three spirit-tree shapes.
 *
 * The shape enum selects the branching recipe; each recipe draws its
 * per-tree variation from the placement RandomSource.
 */
public final class SpiritTreeTrunkPlacer extends TrunkPlacer {
    /**
     * Extends the inherited base-height and two height-randomiser fields with a required "shape"
     * field; the constructor parameters must stay in this same order for apply to bind them.
     */
    public static final MapCodec<SpiritTreeTrunkPlacer> CODEC = RecordCodecBuilder.mapCodec(
            instance -> trunkPlacerParts(instance)
                    .and(SpiritTreeShape.CODEC.fieldOf("shape").forGetter(placer -> placer.shape))
                    .apply(instance, SpiritTreeTrunkPlacer::new)
    );

    /**
     * GINKGO_SWEEP_COUNT plus two stem tops sizes the ginkgo attachment list, and PINE_TIER_COUNT
     * fixes both the number of pine tiers and part of the pine log budget.
     */
    public static final int GINKGO_SWEEP_COUNT = 4;
    public static final int PINE_TIER_COUNT = 5;
    public static final int IRONWOOD_CLAW_COUNT = 8;
    /**
     * Codes stored in the integer slot of each FoliageAttachment, which vanilla calls the radius
     * offset; they are passed through unchanged for the foliage side to read.
     */
    public static final int CROWN_SWEEP_TIP = -1;
    public static final int CROWN_GINKGO_DOME = 1;
    public static final int CROWN_GINKGO_SHELF = 2;
    public static final int CROWN_IRONWOOD_UMBRELLA = 0;
    public static final int CROWN_IRONWOOD_SLIM = 3;

    private final SpiritTreeShape shape;

    public SpiritTreeTrunkPlacer(int baseHeight, int heightRandA, int heightRandB, SpiritTreeShape shape) {
        super(baseHeight, heightRandA, heightRandB);
        this.shape = shape;
    }

    public SpiritTreeShape shape() {
        return shape;
    }

    @Override
    protected TrunkPlacerType<?> type() {
        // The registered type is what vanilla's trunk placer dispatch codec uses to find CODEC
        // again when it serialises a configuration.
        return ModSpiritTreePlacers.SPIRIT_TREE_TRUNK.get();
    }

    @Override
    public List<FoliagePlacer.FoliageAttachment> placeTrunk(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter,
                                                            RandomSource random, int treeHeight, BlockPos origin, TreeConfiguration config) {
        // This switch expression has no default, so adding a SpiritTreeShape constant fails to
        // compile until it gets a case here and in maximumLogCount.
        return switch (shape) {
            case GINKGO -> placeGinkgo(level, trunkSetter, random, treeHeight, origin, config);
            case PINE -> placePine(level, trunkSetter, random, treeHeight, origin, config);
            case IRONWOOD -> placeIronwood(level, trunkSetter, random, treeHeight, origin, config);
        };
    }

    /**
     * Two diverging stems carrying four rising sweep branches, two per stem.
     *
     * Per-tree variation: fork split height, crown style per stem, sweep
     * reach, short-stem drop, profile, doubled roots, or a single tall stem
     * beside a short one.
     */
    private List<FoliagePlacer.FoliageAttachment> placeGinkgo(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter,
                                                              RandomSource random, int treeHeight, BlockPos origin,
                                                              TreeConfiguration config) {
        // The ground block goes under the single centre column only; the ironwood recipe does this
        // for four columns instead.
        placeBelowTrunkBlock(level, trunkSetter, random, origin.below(), config);
        // The direction is drawn before the variation record; swapping these draws changes every
        // tree generated from an existing seed.
        Direction direction = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        Direction side = direction.getClockWise();
        SpiritTreeVariation.GinkgoTrunk trunk = SpiritTreeVariation.ginkgoTrunk(random);

        int splitHeight = trunk.splitHeight(treeHeight);
        // The loop is inclusive, so the shared trunk has splitHeight + 1 logs, from y = 0 to y =
        // splitHeight.
        for (int y = 0; y <= splitHeight; y++) {
            placeLog(level, trunkSetter, random, origin.above(y), config);
        }
        for (Direction rootSide : Direction.Plane.HORIZONTAL) {
            // Root flares lie along the direction they point away from the trunk.
            placeOrientedLog(level, trunkSetter, random, origin.relative(rootSide), config, rootSide.getAxis());
        }
        if (trunk.doubledRoots()) {
            // Doubled roots extend the flare two blocks out along the fork axis in both
            // directions, while the other axis keeps only its single flares.
            placeOrientedLog(level, trunkSetter, random, origin.relative(direction, 2), config, direction.getAxis());
            placeOrientedLog(level, trunkSetter, random, origin.relative(direction.getOpposite(), 2), config, direction.getAxis());
        }

        // mirrorCrown swaps which stem top gets the dome code and which gets the shelf code.
        int topMid = trunk.mirrorCrown() ? CROWN_GINKGO_SHELF : CROWN_GINKGO_DOME;
        int topBr = trunk.mirrorCrown() ? CROWN_GINKGO_DOME : CROWN_GINKGO_SHELF;

        // Both branches below add exactly two stem-top attachments and four sweep tips, so six
        // entries fit without resizing.
        List<FoliagePlacer.FoliageAttachment> attachments = new ArrayList<>(GINKGO_SWEEP_COUNT + 2);
        if (trunk.singleStem()) {
            // One tall stem beside the trunk; the original trunk ends just
            // above the split. All four sweeps hang off the tall stem.
            BlockPos stem = origin.relative(direction);
            // The stem starts one block sideways and one block up from the last trunk log, at
            // splitHeight + 1, and ends at treeHeight - 1; its attachment sits one block above, at
            // treeHeight.
            for (int y = splitHeight + 1; y < treeHeight; y++) {
                placeLog(level, trunkSetter, random, stem.above(y), config);
            }
            BlockPos sub = origin;
            attachments.add(new FoliagePlacer.FoliageAttachment(stem.above(treeHeight), topMid, false));
            // The second crown sits directly on top of the shared trunk, which ends at
            // splitHeight.
            attachments.add(new FoliagePlacer.FoliageAttachment(sub.above(splitHeight + 1), topBr, false));
            // Sweeps step down the tall stem one block at a time, from treeHeight - 3 to
            // treeHeight - 6, and alternate between the fork direction and the two sides.
            attachments.add(placeRisingSweep(level, trunkSetter, random, config,
                    stem.above(treeHeight - 3), direction, trunk.tallSweepLength()));
            attachments.add(placeRisingSweep(level, trunkSetter, random, config,
                    stem.above(treeHeight - 4), side, trunk.shortSweepLength()));
            attachments.add(placeRisingSweep(level, trunkSetter, random, config,
                    stem.above(treeHeight - 5), direction, 2));
            attachments.add(placeRisingSweep(level, trunkSetter, random, config,
                    stem.above(treeHeight - 6), side.getOpposite(), 2));
            return attachments;
        }

        // The low-crown profile changes both the stem tops and where the sweeps start.
        boolean lowCrown = trunk.profile() == SpiritTreeVariation.GinkgoProfile.LOW_CROWN;

        // Low-crown profile stops both stems one block short.
        int topA = lowCrown ? treeHeight - 1 : treeHeight;
        // For example, treeHeight 12 with a low crown and a drop of 2 gives topA = 11 and topB =
        // 9, so stem A has logs up to y = 10 and stem B up to y = 8.
        int topB = topA - trunk.shortStemDrop();

        // The two stems lean opposite ways along the drawn direction, one block out from the trunk
        // on each side.
        BlockPos stemA = origin.relative(direction);
        BlockPos stemB = origin.relative(direction.getOpposite());
        for (int y = splitHeight + 1; y < topA; y++) {
            placeLog(level, trunkSetter, random, stemA.above(y), config);
        }
        for (int y = splitHeight + 1; y < topB; y++) {
            placeLog(level, trunkSetter, random, stemB.above(y), config);
        }
        // Each stem's attachment sits one block above its last log, because each loop stops below
        // its top.
        attachments.add(new FoliagePlacer.FoliageAttachment(stemA.above(topA), topMid, false));
        attachments.add(new FoliagePlacer.FoliageAttachment(stemB.above(topB), topBr, false));

        // Low crown starts its sweeps just above the split; the other
        // profiles start them three blocks below the tree top.
        int sweepTop = switch (trunk.profile()) {
            case ROOTED_ANCIENT -> treeHeight - 3;
            case LOW_CROWN -> splitHeight + 2;
            default -> treeHeight - 3;
        };
        // Twin elder drops the cross sweeps two blocks below the main
        // sweeps instead of one.
        int ladderSpan = trunk.profile() == SpiritTreeVariation.GinkgoProfile.TWIN_ELDER ? 2 : 1;
        // The two long sweeps follow each stem's own lean. The two length-2 cross sweeps point to
        // opposite sides, ladderSpan blocks lower.
        attachments.add(placeRisingSweep(level, trunkSetter, random, config,
                stemA.above(sweepTop), direction, trunk.tallSweepLength()));
        attachments.add(placeRisingSweep(level, trunkSetter, random, config,
                stemA.above(sweepTop - ladderSpan), side, 2));
        attachments.add(placeRisingSweep(level, trunkSetter, random, config,
                stemB.above(sweepTop), direction.getOpposite(), trunk.shortSweepLength()));
        attachments.add(placeRisingSweep(level, trunkSetter, random, config,
                stemB.above(sweepTop - ladderSpan), side.getOpposite(), 2));
        return attachments;
    }

    /**
     * Extends a horizontal branch whose last log rises one block, and
     * returns a sweep-tip foliage attachment just above that log.
     */
    private FoliagePlacer.FoliageAttachment placeRisingSweep(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter,
                                                             RandomSource random, TreeConfiguration config, BlockPos attach,
                                                             Direction direction, int length) {
        // When length is 0 no log is placed and the attachment lands directly above attach.
        BlockPos tip = attach;
        for (int step = 1; step <= length; step++) {
            // For example, length 3 eastward from (0,10,0) places logs at (1,10,0), (2,10,0) and
            // (3,11,0), and returns an attachment at (3,12,0).
            int rise = step == length ? 1 : 0;
            tip = attach.relative(direction, step).above(rise);
            // Every log, including the raised last one, lies along the branch axis.
            placeOrientedLog(level, trunkSetter, random, tip, config, direction.getAxis());
        }
        return new FoliagePlacer.FoliageAttachment(tip.above(), CROWN_SWEEP_TIP, false);
    }

    /**
     * One drifting trunk carrying five tiers of paired cloud-curl boughs,
     * placed from the top down.
     *
     * Per-tree variation: bend heights and drift, spiral or alternating
     * bough directions, bough lengths, and tier spacing.
     */
    private List<FoliagePlacer.FoliageAttachment> placePine(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter,
                                                            RandomSource random, int treeHeight, BlockPos origin,
                                                            TreeConfiguration config) {
        placeBelowTrunkBlock(level, trunkSetter, random, origin.below(), config);
        Direction drift = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        SpiritTreeVariation.PineTrunk trunk = SpiritTreeVariation.pineTrunk(random);

        // Indexed by height, so each tier can later find the drifted trunk column at its own y.
        BlockPos[] trunkPositions = new BlockPos[treeHeight];
        // The bend heights start from one third and two thirds of treeHeight, then get per-tree
        // offsets; drift turns these into a sideways shift for each y.
        int firstBend = treeHeight / 3 + trunk.firstBendOffset();
        int secondBend = treeHeight * 2 / 3 + trunk.secondBendOffset();
        for (int y = 0; y < treeHeight; y++) {
            int offset = trunk.drift(y, firstBend, secondBend);
            // Every log shifts only along the one drawn drift direction, so the trunk leans within
            // a single vertical plane.
            BlockPos position = origin.relative(drift, offset).above(y);
            trunkPositions[y] = position;
            placeLog(level, trunkSetter, random, position, config);
        }

        List<FoliagePlacer.FoliageAttachment> attachments = new ArrayList<>(PINE_TIER_COUNT);
        // Tiers are built from the top log downward; treeHeight minus the four spacings must stay
        // at zero or above, or trunkPositions is indexed out of range.
        int tierY = treeHeight - 1;
        for (int tier = 0; tier < PINE_TIER_COUNT; tier++) {
            BlockPos attach = trunkPositions[tierY];
            // In spiral mode the first bough of tiers 0 to 4 turns clockwise, along the drift,
            // counter-clockwise, opposite, then clockwise again. In alternating mode even tiers
            // point clockwise and odd tiers point along the drift.
            Direction first = trunk.spiralBoughs()
                    ? switch (tier & 3) {
                        case 0 -> drift.getClockWise();
                        case 1 -> drift;
                        case 2 -> drift.getCounterClockWise();
                        default -> drift.getOpposite();
                    }
                    : ((tier & 1) == 0 ? drift.getClockWise() : drift);
            placeCloudCurl(level, trunkSetter, random, config, attach, first, trunk.boughLength(tier, false));
            // Each tier's second bough mirrors the first and asks the variation for its
            // opposite-side length.
            placeCloudCurl(level, trunkSetter, random, config, attach, first.getOpposite(), trunk.boughLength(tier, true));
            // The crown code grows with depth, so tiers 0 to 4 get 1, 2, 3, 4, 4, and the
            // attachment sits on the trunk just above the tier's log, not on the bough ends.
            attachments.add(new FoliagePlacer.FoliageAttachment(attach.above(), Math.min(4, tier + 1), false));
            // Spacing is applied only between tiers, so four spacings are used for five tiers.
            if (tier < PINE_TIER_COUNT - 1) {
                tierY -= trunk.tierSpacing(tier);
            }
        }
        return attachments;
    }

    private void placeCloudCurl(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter, RandomSource random,
                                TreeConfiguration config, BlockPos attach, Direction first, int length) {
        // Straight horizontal bough capped by one upright log at its end.
        BlockPos tip = attach;
        for (int step = 1; step <= length; step++) {
            // When length is 0 the loop does nothing, and the upright cap lands directly above the
            // trunk log.
            tip = attach.relative(first, step);
            placeOrientedLog(level, trunkSetter, random, tip, config, first.getAxis());
        }
        placeLog(level, trunkSetter, random, tip.above(), config);
    }

    /**
     * A 2x2 trunk with root claws that splits into two diagonal forks,
     * each ending in angular antler prongs.
     *
     * Per-tree variation: claw tips, fork split height, fork lengths,
     * antler turn direction, second antler and doubled prongs, profile,
     * and an optional central spike.
     */
    private List<FoliagePlacer.FoliageAttachment> placeIronwood(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter,
                                                               RandomSource random, int treeHeight, BlockPos origin,
                                                               TreeConfiguration config) {
        // Ground block under each of the four base columns.
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                // offset(dx, -1, dz) covers the ground under the 2x2 footprint, with origin as its
                // minimum-x, minimum-z corner.
                placeBelowTrunkBlock(level, trunkSetter, random, origin.offset(dx, -1, dz), config);
            }
        }

        Direction direction = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        SpiritTreeVariation.IronwoodTrunk trunk = SpiritTreeVariation.ironwoodTrunk(random);
        int splitHeight = trunk.splitHeight(treeHeight);

        // Solid 2x2 trunk from the ground up to the split.
        for (int y = 0; y <= splitHeight; y++) {
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    placeLog(level, trunkSetter, random, origin.offset(dx, y, dz), config);
                }
            }
        }

        placeIronwoodClaws(level, trunkSetter, random, origin, config, trunk.clawTips());

        // The clockwise neighbour's opposite is the counter-clockwise direction, so turnClockwise
        // picks which side of the fork axis the prongs turn to.
        Direction antlerSide = trunk.turnClockwise() ? direction.getClockWise() : direction.getClockWise().getOpposite();
        // The forks start from diagonally opposite corners of the 2x2 top, (0,s,0) and (1,s,1),
        // and lean away from each other along the drawn direction.
        BlockPos tall = placeIronwoodFork(level, trunkSetter, random, config, origin.above(splitHeight),
                direction, trunk.firstForkLength());
        BlockPos low = placeIronwoodFork(level, trunkSetter, random, config, origin.offset(1, splitHeight, 1),
                direction.getOpposite(), trunk.secondForkLength());
        // Prongs attach to each fork's last log; the lower fork gets prongs only when secondAntler
        // is set.
        placeAngularAntler(level, trunkSetter, random, config, tall, antlerSide);
        if (trunk.doubledProngs()) {
            placeAngularAntler(level, trunkSetter, random, config, tall, antlerSide.getOpposite());
        }
        if (trunk.secondAntler()) {
            placeAngularAntler(level, trunkSetter, random, config, low, antlerSide.getOpposite());
            if (trunk.doubledProngs()) {
                placeAngularAntler(level, trunkSetter, random, config, low, antlerSide);
            }
        }

        // Holds two fork crowns plus one optional spike crown.
        List<FoliagePlacer.FoliageAttachment> attachments = new ArrayList<>(3);
        int tallTip = trunk.centralSpike() ? CROWN_IRONWOOD_SLIM : CROWN_IRONWOOD_UMBRELLA;
        // A prong's upright log sits one block above the fork tip, so tip.above(2) puts the crown
        // one block higher, level with the top of the prongs.
        attachments.add(new FoliagePlacer.FoliageAttachment(tall.above(2), tallTip, false));
        int antlerTip = switch (trunk.profile()) {
            case TRIDENT, SPIRE -> CROWN_IRONWOOD_SLIM;
            default -> CROWN_IRONWOOD_UMBRELLA;
        };
        attachments.add(new FoliagePlacer.FoliageAttachment(low.above(2), antlerTip, false));

        if (trunk.centralSpike()) {
            // The spike rises from the (1,0) column of the 2x2 trunk, which neither fork starts
            // from; it has logs from splitHeight + 1 to splitHeight + 3 and its crown at
            // splitHeight + 4.
            BlockPos spikeBase = origin.offset(1, splitHeight, 0);
            for (int y = 1; y <= 3; y++) {
                placeLog(level, trunkSetter, random, spikeBase.above(y), config);
            }
            attachments.add(new FoliagePlacer.FoliageAttachment(spikeBase.above(4), CROWN_IRONWOOD_SLIM, false));
        }
        return attachments;
    }

    /**
     * Horizontal root logs along each side of the 2x2 base, with an extra
     * pair of tips on the west and east sides when clawTips is set.
     */
    private void placeIronwoodClaws(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter,
                                    RandomSource random, BlockPos origin, TreeConfiguration config,
                                    boolean clawTips) {
        // The loops place eight root logs, two against each face of the 2x2 base; clawTips adds
        // four more, one block further out on the x faces only.
        for (int dz = 0; dz <= 1; dz++) {
            placeOrientedLog(level, trunkSetter, random, origin.offset(-1, 0, dz), config, Direction.Axis.X);
            placeOrientedLog(level, trunkSetter, random, origin.offset(2, 0, dz), config, Direction.Axis.X);
        }
        for (int dx = 0; dx <= 1; dx++) {
            placeOrientedLog(level, trunkSetter, random, origin.offset(dx, 0, -1), config, Direction.Axis.Z);
            placeOrientedLog(level, trunkSetter, random, origin.offset(dx, 0, 2), config, Direction.Axis.Z);
        }
        if (clawTips) {
            for (int dz = 0; dz <= 1; dz++) {
                placeOrientedLog(level, trunkSetter, random, origin.offset(-2, 0, dz), config, Direction.Axis.X);
                placeOrientedLog(level, trunkSetter, random, origin.offset(3, 0, dz), config, Direction.Axis.X);
            }
        }
    }

    /**
     * Diagonal fork rising one block per horizontal step; returns the
     * position of its last log.
     */
    private BlockPos placeIronwoodFork(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter, RandomSource random,
                                       TreeConfiguration config, BlockPos split, Direction direction, int length) {
        BlockPos tip = split;
        for (int step = 1; step <= length; step++) {
            // The fork rises one block for every step, for example direction north from (0,s,0)
            // with length 3 gives (0,s+1,-1), (0,s+2,-2) and (0,s+3,-3). With length 0 it returns
            // split unchanged.
            tip = split.relative(direction, step).above(step);
            placeOrientedLog(level, trunkSetter, random, tip, config, direction.getAxis());
        }
        return tip;
    }

    private void placeAngularAntler(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter, RandomSource random,
                                    TreeConfiguration config, BlockPos tip, Direction side) {
        // The prong lies sideways from the tip and is topped by one upright log, so it forms an L
        // shape.
        BlockPos prong = tip.relative(side);
        placeOrientedLog(level, trunkSetter, random, prong, config, side.getAxis());
        placeLog(level, trunkSetter, random, prong.above(), config);
    }

    private boolean placeOrientedLog(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter, RandomSource random,
                                     BlockPos pos, TreeConfiguration config, Direction.Axis axis) {
        // trySetValue leaves the state unchanged when the configured block has no AXIS property,
        // so non-pillar trunk blocks still place.
        Function<BlockState, BlockState> orient =
                state -> state.trySetValue(RotatedPillarBlock.AXIS, axis);
        return placeLog(level, trunkSetter, random, pos, config, orient);
    }

    /**
     * Log-count budget for a shape at a given tree height, independent of
     * the per-tree variation.
     */
    public static int maximumLogCount(SpiritTreeShape shape, int treeHeight) {
        return switch (shape) {
            case GINKGO -> 2 * treeHeight + 8;
            case PINE -> treeHeight + 6 * PINE_TIER_COUNT;
            case IRONWOOD -> 4 * treeHeight + 4;
        };
    }
}
