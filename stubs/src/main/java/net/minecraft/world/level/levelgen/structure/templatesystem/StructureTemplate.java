// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A saved block layout. Templates are not loaded from data here, so every template is empty:
 * it holds no blocks or entities.
 */
public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    /** The blocks of the given kind, placed at origin with the settings' rotation. */
    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block,
                                                 boolean relativePosition) {
        return List.of();
    }

    /** Writes the template ("palette", "blocks", "entities"; all empty here) into the tag. */
    public CompoundTag save(CompoundTag tag) {
        return tag;
    }

    /** A template-relative position turned about the pivot (the only mirror here is NONE). */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        Vec3 turned = transform(new Vec3(pos.getX(), pos.getY(), pos.getZ()), mirror, rotation, pivot);
        return new BlockPos((int) Math.round(turned.x), pos.getY(), (int) Math.round(turned.z));
    }

    /** Clockwise 90 takes (x, z) to (-z, x) around the pivot. */
    public static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.x - pivot.getX();
        double z = pos.z - pivot.getZ();
        return switch (rotation) {
            case NONE -> pos;
            case CLOCKWISE_90 -> new Vec3(pivot.getX() - z, pos.y, pivot.getZ() + x);
            case CLOCKWISE_180 -> new Vec3(pivot.getX() - x, pos.y, pivot.getZ() - z);
            case COUNTERCLOCKWISE_90 -> new Vec3(pivot.getX() + z, pos.y, pivot.getZ() - x);
        };
    }
}
