// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Assembles pieces from a start pool by their jigsaw connections. */
public class JigsawPlacement {
    /** World generation is not run here, so no pieces are ever assembled. */
    public static Optional<Structure.GenerationStub> addPieces(Structure.GenerationContext context,
            Holder<StructureTemplatePool> startPool, int maxDepth, BlockPos startPos, int maxDistanceFromCenter) {
        return Optional.empty();
    }
}
