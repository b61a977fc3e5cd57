// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A named pool of elements that jigsaw assembly draws pieces from. */
public class StructureTemplatePool {
    private static final ResourceKey<Registry<StructureTemplatePool>> TEMPLATE_POOL =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/template_pool"));

    /** A pool referred to by its id in the template-pool registry. */
    public static final Codec<Holder<StructureTemplatePool>> CODEC = Codec.STRING.comapFlatMap(
            id -> BuiltInRegistries.registry(TEMPLATE_POOL).get(ResourceKey.create(TEMPLATE_POOL, Identifier.parse(id)))
                    .<DataResult<Holder<StructureTemplatePool>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown template pool " + id)),
            Holder::getRegisteredName);
}
