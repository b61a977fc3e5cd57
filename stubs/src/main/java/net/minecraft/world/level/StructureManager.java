// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The level's generated structures; nothing is generated here, so no position is inside one. */
public class StructureManager {
    private static final StructureStart NONE = new StructureStart(null, new ChunkPos(0, 0), List.of());

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> structures) {
        return NONE;
    }

    public boolean structureHasPieceAt(BlockPos pos, StructureStart start) {
        return false;
    }
}
