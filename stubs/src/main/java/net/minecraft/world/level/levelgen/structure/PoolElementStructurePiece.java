// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/** A piece placed by jigsaw assembly from one pool element. */
public class PoolElementStructurePiece extends StructurePiece {
    private final StructurePoolElement element;
    private final BlockPos position;
    private final Rotation rotation;

    public PoolElementStructurePiece(StructurePoolElement element, BlockPos position, Rotation rotation, BoundingBox box) {
        super(box);
        this.element = element;
        this.position = position;
        this.rotation = rotation;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }
}
