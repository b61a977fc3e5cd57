// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Random;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * One possible start per square cell of spacing x spacing chunks, at a seeded random offset that
 * keeps separation chunks free towards the next cell.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(instance ->
            spreadCodec(instance).apply(instance, (spacing, separation, salt) ->
                    new RandomSpreadStructurePlacement(spacing, separation, RandomSpreadType.LINEAR, salt)));

    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        super(salt);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    /** The "spacing", "separation" and "salt" fields shared by random-spread placement codecs. */
    protected static <P extends RandomSpreadStructurePlacement> Products.P3<P, Integer, Integer, Integer> spreadCodec(
            RecordCodecBuilder.Instance<P> instance) {
        return instance.group(
                Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
                Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
                Codec.INT.fieldOf("salt").forGetter(StructurePlacement::salt));
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    /** The start chunk of the cell that contains the given chunk. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        Random random = new Random(java.util.Objects.hash(seed, salt(), cellX, cellZ));
        int range = spacing - separation;
        return new ChunkPos(cellX * spacing + spreadType.evaluate(random, range),
                cellZ * spacing + spreadType.evaluate(random, range));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos start = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return start.x() == chunkX && start.z() == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.RANDOM_SPREAD;
    }
}
