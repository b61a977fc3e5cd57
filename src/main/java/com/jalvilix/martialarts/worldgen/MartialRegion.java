/*
 * Adds three mountain biomes to the overworld through a TerraBlender region. addBiomes hands every
 * pair from buildOverlayMappings to the mapper; that method walks each Profile and maps it to one
 * or two continentalness and erosion ranges. addMountainRange expands each range into parameter
 * points over full humidity and weirdness at surface and floor depth, feeding them to a
 * VanillaParameterOverlayBuilder paired with the profile's biome.
 */
package com.jalvilix.martialarts.worldgen;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

import terrablender.api.ParameterUtils;
import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.VanillaParameterOverlayBuilder;

public class MartialRegion extends Region {
    public static final int REGION_WEIGHT = 2;
    /**
     * Equals the sum of the profiles' directPointCount values, 2 + 4 + 2: each addMountainRange
     * call yields two points, one per depth value, and Cloudpiercer makes two calls.
     */
    public static final int TOTAL_DIRECT_POINT_COUNT = 8;

    public enum Profile {
        /**
         * Temperature keeps profiles apart: Ashen Ridge and Cloudpiercer share inland
         * continentalness and low erosion, and only hot versus frozen separates their points.
         */
        SPIRIT_PEAKS(MartialBiomes.SPIRIT_PEAKS, 2, ParameterUtils.Temperature.NEUTRAL.parameter()),
        CLOUDPIERCER(MartialBiomes.CLOUDPIERCER, 4, ParameterUtils.Temperature.FROZEN.parameter()),
        ASHEN_RIDGE(MartialBiomes.ASHEN_RIDGE, 2, ParameterUtils.Temperature.HOT.parameter());

        private final ResourceKey<Biome> biome;
        private final int directPointCount;
        private final Climate.Parameter temperature;

        Profile(
                ResourceKey<Biome> biome,
                int directPointCount,
                Climate.Parameter temperature
        ) {
            this.biome = biome;
            this.directPointCount = directPointCount;
            this.temperature = temperature;
        }

        public ResourceKey<Biome> biome() {
            return biome;
        }

        public int directPointCount() {
            return directPointCount;
        }

        public Climate.Parameter temperature() {
            return temperature;
        }
    }

    private static final Climate.Parameter INLAND_MOUNTAINS = ParameterUtils.Continentalness.span(
            ParameterUtils.Continentalness.MID_INLAND,
            ParameterUtils.Continentalness.FAR_INLAND
    );
    /**
     * Starts one band nearer the coast than INLAND_MOUNTAINS, so Spirit Peaks can reach
     * near-inland land the other two profiles never use.
     */
    private static final Climate.Parameter CULTIVATED_INLAND_MOUNTAINS =
            ParameterUtils.Continentalness.span(
                    ParameterUtils.Continentalness.NEAR_INLAND,
                    ParameterUtils.Continentalness.FAR_INLAND
            );
    private static final Climate.Parameter RUGGED_EROSION = ParameterUtils.Erosion.span(
            ParameterUtils.Erosion.EROSION_0,
            ParameterUtils.Erosion.EROSION_2
    );
    private static final Climate.Parameter TERRACED_EROSION = ParameterUtils.Erosion.span(
            ParameterUtils.Erosion.EROSION_0,
            ParameterUtils.Erosion.EROSION_3
    );
    /**
     * Cloudpiercer's core range; its second range adds erosion 2 only in far-inland land.
     */
    private static final Climate.Parameter CLOUD_CORE_EROSION = ParameterUtils.Erosion.span(
            ParameterUtils.Erosion.EROSION_0,
            ParameterUtils.Erosion.EROSION_1
    );

    /**
     * Registers as an overworld region; weight 2 sets how often TerraBlender picks this region
     * relative to others.
     */
    public MartialRegion(Identifier name) {
        super(name, RegionType.OVERWORLD, REGION_WEIGHT);
    }

    @Override
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        buildOverlayMappings().forEach(mapper);
    }

    public static List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> buildOverlayMappings() {
        VanillaParameterOverlayBuilder builder = new VanillaParameterOverlayBuilder();
        for (Profile profile : Profile.values()) {
            // A Profile constant without a case here contributes no points, since this switch
            // statement is not required to cover every constant.
            switch (profile) {
                case SPIRIT_PEAKS -> addMountainRange(
                        builder,
                        profile,
                        CULTIVATED_INLAND_MOUNTAINS,
                        TERRACED_EROSION
                );
                case CLOUDPIERCER -> {
                    addMountainRange(
                            builder,
                            profile,
                            INLAND_MOUNTAINS,
                            CLOUD_CORE_EROSION
                    );
                    addMountainRange(
                            builder,
                            profile,
                            ParameterUtils.Continentalness.FAR_INLAND.parameter(),
                            ParameterUtils.Erosion.EROSION_2.parameter()
                    );
                }
                case ASHEN_RIDGE -> addMountainRange(
                        builder,
                        profile,
                        INLAND_MOUNTAINS,
                        RUGGED_EROSION
                );
            }
        }
        return builder.build();
    }

    private static void addMountainRange(
            VanillaParameterOverlayBuilder builder,
            Profile profile,
            Climate.Parameter continentalness,
            Climate.Parameter erosion
    ) {
        // Humidity and weirdness span their full ranges, so placement depends only on temperature,
        // continentalness, erosion and depth.
        new ParameterUtils.ParameterPointListBuilder()
                .temperature(profile.temperature())
                .humidity(ParameterUtils.Humidity.FULL_RANGE.parameter())
                .continentalness(continentalness)
                .erosion(erosion)
                .depth(ParameterUtils.Depth.SURFACE, ParameterUtils.Depth.FLOOR)
                .weirdness(ParameterUtils.Weirdness.FULL_RANGE.parameter())
                .build()
                .forEach(point -> builder.add(point, profile.biome()));
    }

}
