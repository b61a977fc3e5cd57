package com.jalvilix.martialarts.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Random-spread placement read from martialarts:martial_spread data. It stays a
 * RandomSpreadStructurePlacement, so location searches walk its spacing grid like any random
 * spread.
 */
public class MartialSpreadPlacement extends RandomSpreadStructurePlacement {
    /** Reads "spacing", "separation" and "salt"; the spread inside each cell is linear. */
    public static final MapCodec<MartialSpreadPlacement> CODEC = RecordCodecBuilder.mapCodec(
            instance -> spreadCodec(instance).apply(instance, MartialSpreadPlacement::new));

    public MartialSpreadPlacement(int spacing, int separation, int salt) {
        super(spacing, separation, RandomSpreadType.LINEAR, salt);
    }

    @Override
    public StructurePlacementType<?> type() {
        return ModStructurePlacements.MARTIAL_SPREAD.get();
    }
}
