// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** A kind of structure read from data: where it may start and the pieces it lays out. */
public abstract class Structure {
    private final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** The shared "biomes" field of every structure codec. */
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> ((Structure) structure).settings);
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    /** Where a start in the context's chunk would go, or empty when it may not start there. */
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The biomes a structure may start in, by id. */
    public record StructureSettings(HolderSet<Biome> biomes) {
        public static final MapCodec<StructureSettings> CODEC = Codec.STRING.listOf()
                .<HolderSet<Biome>>comapFlatMap(StructureSettings::lookup, StructureSettings::ids)
                .xmap(StructureSettings::new, StructureSettings::biomes).fieldOf("biomes");

        @SuppressWarnings("unchecked")
        private static DataResult<HolderSet<Biome>> lookup(List<String> ids) {
            List<Holder<Biome>> holders = new ArrayList<>();
            for (String id : ids) {
                var found = BuiltInRegistries.registry(Registries.BIOME).get(ResourceKey.create(Registries.BIOME, Identifier.parse(id)));
                if (found.isEmpty()) return DataResult.error(() -> "Unknown biome " + id);
                holders.add(found.get());
            }
            return DataResult.success(HolderSet.direct(holders.toArray(Holder[]::new)));
        }

        private static List<String> ids(HolderSet<Biome> biomes) {
            return biomes.stream().map(Holder::getRegisteredName).toList();
        }
    }

    /** What a structure sees of the world while it decides where to start (nothing is generated here). */
    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState,
                                    LevelHeightAccessor heightAccessor, ChunkPos chunkPos) {
    }

    /** The chosen start position and the pieces laid out from it. */
    public record GenerationStub(BlockPos position, List<StructurePiece> pieces) {
    }
}
