package com.jalvilix.martialarts.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * A jigsaw structure (martialarts:martial_jigsaw) that may refuse to start on wet or broken
 * ground: before any piece is assembled, DryLandPlacement samples the footprint around the
 * chunk's center.
 */
public final class MartialJigsawStructure extends Structure {
    /**
     * Dry land is required unless the data opts out. The radius is capped by DryLandPlacement's
     * limit and defaults to its 8-block footprint.
     */
    public static final MapCodec<MartialJigsawStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            StructureTemplatePool.CODEC.fieldOf("start_pool").forGetter(structure -> structure.startPool),
            Codec.intRange(0, 20).fieldOf("size").forGetter(structure -> structure.maxDepth),
            Codec.INT.optionalFieldOf("start_height", 0).forGetter(structure -> structure.startHeight),
            Codec.intRange(1, 128).optionalFieldOf("max_distance_from_center", 80)
                    .forGetter(structure -> structure.maxDistanceFromCenter),
            Codec.BOOL.optionalFieldOf("requires_dry_land", true).forGetter(MartialJigsawStructure::requiresDryLand),
            Codec.intRange(0, DryLandPlacement.MAX_RADIUS)
                    .optionalFieldOf("dry_land_radius", DryLandPlacement.DEFAULT_RADIUS)
                    .forGetter(MartialJigsawStructure::dryLandRadius)
    ).apply(instance, MartialJigsawStructure::new));

    private final Holder<StructureTemplatePool> startPool;
    private final int maxDepth;
    private final int startHeight;
    private final int maxDistanceFromCenter;
    private final boolean requiresDryLand;
    private final int dryLandRadius;

    public MartialJigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int maxDepth,
            int startHeight, int maxDistanceFromCenter, boolean requiresDryLand, int dryLandRadius) {
        super(settings);
        this.startPool = startPool;
        this.maxDepth = maxDepth;
        this.startHeight = startHeight;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
        this.requiresDryLand = requiresDryLand;
        this.dryLandRadius = dryLandRadius;
    }

    public boolean requiresDryLand() {
        return requiresDryLand;
    }

    public int dryLandRadius() {
        return dryLandRadius;
    }

    /**
     * The start sits at the chunk's center, start_height blocks off the pre-feature surface. A
     * dry-land structure whose footprint holds water or steep ground gives no start at all.
     */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        BlockPos center = new BlockPos(chunk.getMiddleBlockX(), 0, chunk.getMiddleBlockZ());
        if (requiresDryLand && !DryLandPlacement.isDryArea(context, center, dryLandRadius)) {
            return Optional.empty();
        }
        int surface = context.chunkGenerator().getFirstFreeHeight(center.getX(), center.getZ(),
                Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
        return JigsawPlacement.addPieces(context, startPool, maxDepth,
                new BlockPos(center.getX(), surface + startHeight, center.getZ()), maxDistanceFromCenter);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.MARTIAL_JIGSAW.get();
    }
}
