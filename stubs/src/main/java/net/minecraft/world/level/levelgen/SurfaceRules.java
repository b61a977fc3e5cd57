// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Surface rules as plain values: they are built and handed on, but nothing applies them here. */
public class SurfaceRules {
    public static final ConditionSource ON_FLOOR = new Named("on_floor");
    public static final ConditionSource UNDER_FLOOR = new Named("under_floor");
    private static final ConditionSource STEEP = new Named("steep");

    /**
     * In this stub a condition is only a marker that nothing can test, while Minecraft's
     * ConditionSource builds a condition from the surface context and has a codec.
     */
    public interface ConditionSource {
    }

    /**
     * Here a rule only holds its parts and never picks a block, unlike Minecraft's RuleSource,
     * which is applied during surface building.
     */
    public interface RuleSource {
    }

    private record Named(String name) implements ConditionSource {
    }

    private record NoiseThreshold(ResourceKey<NormalNoise.NoiseParameters> noise, double min, double max)
            implements ConditionSource {
    }

    private record BiomeCondition(List<ResourceKey<Biome>> biomes) implements ConditionSource {
    }

    private record YCondition(VerticalAnchor anchor, int surfaceDepthMultiplier) implements ConditionSource {
    }

    private record StateRule(BlockState state) implements RuleSource {
    }

    private record TestRule(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
    }

    private record SequenceRule(List<RuleSource> sequence) implements RuleSource {
    }

    public static ConditionSource steep() {
        return STEEP;
    }

    public static ConditionSource noiseCondition2d(ResourceKey<NormalNoise.NoiseParameters> noise, double min, double max) {
        return new NoiseThreshold(noise, min, max);
    }

    @SafeVarargs
    public static ConditionSource isBiome(HolderGetter<Biome> biomes, ResourceKey<Biome>... keys) {
        return new BiomeCondition(List.of(keys));
    }

    public static ConditionSource yBlockCheck(VerticalAnchor anchor, int surfaceDepthMultiplier) {
        return new YCondition(anchor, surfaceDepthMultiplier);
    }

    public static RuleSource state(BlockState state) {
        return new StateRule(state);
    }

    public static RuleSource ifTrue(ConditionSource condition, RuleSource rule) {
        return new TestRule(condition, rule);
    }

    public static RuleSource sequence(RuleSource... rules) {
        return new SequenceRule(List.of(rules));
    }
}
