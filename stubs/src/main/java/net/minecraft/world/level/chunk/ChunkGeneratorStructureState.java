// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** The seed and structure placements a level's generator uses (no structure sets are loaded here). */
public class ChunkGeneratorStructureState {
    private final long levelSeed;

    public ChunkGeneratorStructureState(long levelSeed) {
        this.levelSeed = levelSeed;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        return List.of();
    }
}
