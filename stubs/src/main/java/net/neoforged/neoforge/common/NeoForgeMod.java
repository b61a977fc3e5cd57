// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class NeoForgeMod {
    /** Above zero, the player may fly as in creative mode. */
    public static final Holder<Attribute> CREATIVE_FLIGHT = BuiltInRegistries
            .registry(ResourceKey.<Attribute>createRegistryKey(Identifier.withDefaultNamespace("attribute")))
            .registerForHolder(Identifier.fromNamespaceAndPath("neoforge", "creative_flight"),
                    new Attribute(0.0D, 0.0D, 1.0D) {
                    });
}
