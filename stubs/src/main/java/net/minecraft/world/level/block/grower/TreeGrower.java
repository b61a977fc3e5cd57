// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block.grower;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;

/** The configured tree features a sapling grows into. */
public final class TreeGrower {
    private final String name;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree;

    /**
     * megaTree and flowers are ignored, so only the plain tree feature is ever grown; vanilla
     * grows a mega tree from a 2x2 of saplings and a flowering variant near flowers.
     */
    public TreeGrower(String name, Optional<ResourceKey<ConfiguredFeature<?, ?>>> megaTree,
                      Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree, Optional<ResourceKey<ConfiguredFeature<?, ?>>> flowers) {
        this.name = name;
        this.tree = tree;
    }

    /**
     * Grows the tree feature in the sapling's place: the trunk placer lays the logs and names the
     * foliage attachments, the foliage placer puts leaves at each, then each leaf takes its distance
     * to the nearest log. False (the sapling stays) when no such feature is registered.
     */
    public boolean growTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        Optional<Holder.Reference<ConfiguredFeature<?, ?>>> feature = tree.flatMap(level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE)::get);
        if (feature.isEmpty()) return false;
        TreeConfiguration config = (TreeConfiguration) feature.get().value().config();
        // The sapling is removed before anything is placed and is never put back, while vanilla
        // restores the sapling when the feature fails to place.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        Set<BlockPos> placed = new HashSet<>();
        BiConsumer<BlockPos, BlockState> setter = (at, block) -> {
            level.setBlock(at, block, Block.UPDATE_ALL);
            placed.add(at.immutable());
        };
        // Only the trunk and foliage placers run here, with no check for free space and no tree
        // decorators, unlike vanilla's tree feature.
        int height = config.trunkPlacer.getTreeHeight(random);
        List<FoliagePlacer.FoliageAttachment> attachments = config.trunkPlacer.placeTrunk(level, setter, random, height, pos, config);
        int foliageHeight = config.foliagePlacer.foliageHeight(random, height, config);
        for (FoliagePlacer.FoliageAttachment attachment : attachments) {
            config.foliagePlacer.createFoliage(level, setter::accept, random, config, height, attachment, foliageHeight);
        }
        Map<BlockPos, Integer> distance = new HashMap<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        for (BlockPos at : placed) {
            if (level.getBlockState(at).is(BlockTags.LOGS)) {
                distance.put(at, 0);
                open.add(at);
            }
        }
        while (!open.isEmpty()) {
            BlockPos at = open.poll();
            int steps = distance.get(at) + 1;
            if (steps >= LeavesBlock.DECAY_DISTANCE) continue;
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                BlockState leaf = level.getBlockState(next);
                if (placed.contains(next) && leaf.hasProperty(LeavesBlock.DISTANCE) && distance.putIfAbsent(next, steps) == null) {
                    level.setBlock(next, leaf.setValue(LeavesBlock.DISTANCE, steps), Block.UPDATE_ALL);
                    open.add(next);
                }
            }
        }
        return true;
    }

    @Override
    public String toString() { return name + tree.map(key -> " -> " + key.identifier()).orElse(""); }
}
