// Stand-in for TerraBlender (not served here): only the members this mod calls.
package terrablender.api;

import com.mojang.datafixers.util.Pair;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

/** A weighted set of biome climate mappings blended into one dimension's biome layout. */
public abstract class Region {
    /** Stands for "the biome the dimension would place here anyway". */
    public static final ResourceKey<Biome> DEFERRED_PLACEHOLDER =
            ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("terrablender", "deferred_placeholder"));

    private final Identifier name;
    private final RegionType type;
    private final int weight;

    public Region(Identifier name, RegionType type, int weight) {
        this.name = name;
        this.type = type;
        this.weight = weight;
    }

    public Identifier getName() {
        return name;
    }

    public RegionType getType() {
        return type;
    }

    public int getWeight() {
        return weight;
    }

    /** Hands every climate point of this region with its biome to the mapper. */
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
    }
}
