// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** The id of an entry together with the id of the registry it belongs to. */
public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }

    public Identifier identifier() { return identifier; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.identifier.equals(identifier);
    }

    @Override
    public int hashCode() { return 31 * registry.hashCode() + identifier.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
