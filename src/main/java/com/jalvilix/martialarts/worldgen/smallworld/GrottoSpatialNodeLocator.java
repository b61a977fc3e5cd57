/*
 * Builds a sorted list of spatial ore nodes from the saved cell records of the earthvein grotto,
 * then answers a command with the node nearest the caller. recordedNodes reads only
 * SmallWorldData. locate calls it, checks whether the grotto level is loaded and which dimension
 * the caller is in, then reports either the first node in sort order or the horizontally nearest
 * one. For the nearest node it adds a distance, a compass label from directionKey and a height
 * difference.
 */
package com.jalvilix.martialarts.worldgen.smallworld;

import com.jalvilix.martialarts.block.ModBlocks;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Locates spatial ore nodes from recorded grotto cell data without scanning the world. */
public final class GrottoSpatialNodeLocator {
    private GrottoSpatialNodeLocator() {
    }

    public record LocatedNode(BlockPos position, long cellIndex, int tier) {
    }

    /**
     * A null data object gives an empty list. Only initialized cells count, and only nodes whose
     * original state was deepslate spatial ore. distinct drops records that match in position,
     * cell and tier. Sorting by cell index and then by packed position fixes the order, so
     * nodes.getFirst() in locate is always the same node for the same data.
     */
    public static List<LocatedNode> recordedNodes(SmallWorldData data) {
        if (data == null) return List.of();
        return data.cellsSnapshot(SmallWorldType.EARTHVEIN_GROTTO).stream()
                .filter(SmallWorldData.Cell::initialized)
                .flatMap(cell -> cell.resourceNodes().stream()
                        .filter(node -> node.originalState().is(ModBlocks.DEEPSLATE_SPATIAL_ORE.get()))
                        .map(node -> new LocatedNode(
                                BlockPos.of(node.packedPos()), cell.cellIndex(), cell.tier())))
                .distinct()
                .sorted(Comparator.comparingLong(LocatedNode::cellIndex)
                        .thenComparingLong(node -> node.position().asLong()))
                .toList();
    }

    /**
     * Returns 0 when the command fails and 1 when it reports a node. The checks run in order: no
     * nodes, then grotto level not loaded, then caller in another dimension, then the nearest-node
     * search.
     */
    public static int locate(CommandSourceStack source) {
        List<LocatedNode> nodes = recordedNodes(SmallWorldData.get(source.getServer()));
        if (nodes.isEmpty()) {
            source.sendFailure(Component.translatable("command.martialarts.grotto_spatial_none"));
            return 0;
        }

        ResourceKey<Level> grottoDimension = SmallWorldType.EARTHVEIN_GROTTO.dimension();
        String dimensionName = grottoDimension.identifier().toString();
        // The grotto level is not loaded, so the coordinates of the first node are still reported,
        // but as a failure.
        if (source.getServer().getLevel(grottoDimension) == null) {
            LocatedNode first = nodes.getFirst();
            source.sendFailure(Component.translatable(
                    "command.martialarts.grotto_spatial_dimension_unavailable", dimensionName,
                    first.position().getX(), first.position().getY(), first.position().getZ()));
            return 0;
        }

        Vec3 origin = source.getPosition();
        // When the caller is outside the grotto, no distance is computed. The reply gives the
        // first node in sort order, the node count and the caller's dimension.
        if (!source.getLevel().dimension().equals(grottoDimension)) {
            LocatedNode first = nodes.getFirst();
            source.sendSuccess(() -> Component.translatable("command.martialarts.grotto_spatial_cross_dimension",
                    dimensionName, first.position().getX(), first.position().getY(),
                    first.position().getZ(), nodes.size(), first.cellIndex(), first.tier(),
                    source.getLevel().dimension().identifier().toString()), false);
            return 1;
        }

        // Picks the smallest squared horizontal distance to the block centre. Ties go to the
        // smaller vertical gap and then to the lower cell index. orElseThrow cannot fire because
        // the empty case returned earlier.
        LocatedNode nearest = nodes.stream()
                .min(Comparator.comparingDouble((LocatedNode node) -> horizontalDistanceSqr(origin, node.position()))
                        .thenComparingDouble(node -> Math.abs(node.position().getY() - origin.y))
                        .thenComparingLong(LocatedNode::cellIndex))
                .orElseThrow();
        // Worked example: an origin of (10.2, 64.7, 3.0) and a node at (13, 60, 7) give dx = 3.3
        // and dz = 4.5. The distance is then round(sqrt(31.14)) = 6, and the vertical delta is 60
        // - floor(64.7) = -4.
        double dx = nearest.position().getX() + 0.5 - origin.x;
        double dz = nearest.position().getZ() + 0.5 - origin.z;
        long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
        int verticalDelta = nearest.position().getY() - (int) Math.floor(origin.y);
        Component direction = Component.translatable(directionKey(dx, dz));
        source.sendSuccess(() -> Component.translatable("command.martialarts.grotto_spatial_located",
                dimensionName, nearest.position().getX(), nearest.position().getY(),
                nearest.position().getZ(), distance, direction, verticalDelta,
                nearest.cellIndex(), nearest.tier()), false);
        return 1;
    }

    private static double horizontalDistanceSqr(Vec3 origin, BlockPos target) {
        double dx = target.getX() + 0.5 - origin.x;
        double dz = target.getZ() + 0.5 - origin.z;
        return dx * dx + dz * dz;
    }

    /**
     * Offsets under half a block on both axes mean "here". Negative z maps to north and positive z
     * to south. Example: dx = 3, dz = -1 gives east, since 3 > 2.414. With dx = 3, dz = -2,
     * neither axis dominates, so the result is northeast.
     */
    public static String directionKey(double dx, double dz) {
        double absoluteX = Math.abs(dx);
        double absoluteZ = Math.abs(dz);
        if (absoluteX < 0.5 && absoluteZ < 0.5) return "command.martialarts.direction.here";
        // 2.414 is tan(67.5 degrees), the boundary between a cardinal and a diagonal sector of the eight-way compass.
        if (absoluteX > absoluteZ * 2.414_213_562_37) {
            return dx > 0 ? "command.martialarts.direction.east" : "command.martialarts.direction.west";
        }
        if (absoluteZ > absoluteX * 2.414_213_562_37) {
            return dz > 0 ? "command.martialarts.direction.south" : "command.martialarts.direction.north";
        }
        if (dz < 0) {
            return dx > 0 ? "command.martialarts.direction.northeast" : "command.martialarts.direction.northwest";
        }
        return dx > 0 ? "command.martialarts.direction.southeast" : "command.martialarts.direction.southwest";
    }
}
