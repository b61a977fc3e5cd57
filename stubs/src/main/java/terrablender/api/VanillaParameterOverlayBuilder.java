// Stand-in for TerraBlender (not served here): only the members this mod calls.
package terrablender.api;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

/**
 * Collects climate points for a region; build() adds a deferred placeholder over the whole
 * climate space, so everywhere the added points do not win the dimension keeps its own biome.
 */
public class VanillaParameterOverlayBuilder {
    private static final Climate.Parameter FULL = Climate.Parameter.span(-1.0F, 1.0F);
    private final List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mappings = new ArrayList<>();

    public VanillaParameterOverlayBuilder add(Climate.ParameterPoint point, ResourceKey<Biome> biome) {
        mappings.add(Pair.of(point, biome));
        return this;
    }

    public List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> build() {
        List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> result = new ArrayList<>(mappings);
        result.add(Pair.of(new Climate.ParameterPoint(FULL, FULL, FULL, FULL, FULL, FULL), Region.DEFERRED_PLACEHOLDER));
        return result;
    }
}
