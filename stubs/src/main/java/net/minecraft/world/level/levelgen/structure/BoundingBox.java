// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.BlockPos;

/** A box of whole blocks, both corners inclusive (given in any order). */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** Saved as the list [minX, minY, minZ, maxX, maxY, maxZ]. */
    public static final Codec<BoundingBox> CODEC = Codec.INT.listOf(6, 6).xmap(
            v -> new BoundingBox(v.get(0), v.get(1), v.get(2), v.get(3), v.get(4), v.get(5)),
            box -> List.of(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));

    public BoundingBox {
        int x = minX, y = minY, z = minZ;
        minX = Math.min(x, maxX);
        minY = Math.min(y, maxY);
        minZ = Math.min(z, maxZ);
        maxX = Math.max(x, maxX);
        maxY = Math.max(y, maxY);
        maxZ = Math.max(z, maxZ);
    }

    public BoundingBox(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
    }

    public boolean isInside(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }
}
