// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Keys of the vanilla noise settings the mod's surface rules test. */
public class Noises {
    private static final ResourceKey<Registry<NormalNoise.NoiseParameters>> NOISE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/noise"));

    public static final ResourceKey<NormalNoise.NoiseParameters> SURFACE = key("surface");
    public static final ResourceKey<NormalNoise.NoiseParameters> CALCITE = key("calcite");
    public static final ResourceKey<NormalNoise.NoiseParameters> POWDER_SNOW = key("powder_snow");
    public static final ResourceKey<NormalNoise.NoiseParameters> ICE = key("ice");
    public static final ResourceKey<NormalNoise.NoiseParameters> BADLANDS_SURFACE = key("badlands_surface");

    private static ResourceKey<NormalNoise.NoiseParameters> key(String path) {
        return ResourceKey.create(NOISE, Identifier.withDefaultNamespace(path));
    }
}
