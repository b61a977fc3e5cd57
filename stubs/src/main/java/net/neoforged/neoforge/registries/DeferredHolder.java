// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry entry that exists before its value: bound when its registry's RegisterEvent fires. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    void bind(T value) {
        this.value = value;
    }

    boolean isBound() {
        return value != null;
    }

    /** The value; throws until the registry has been filled. */
    @Override
    public T get() {
        if (value == null) throw new IllegalStateException("Trying to access unbound value: " + key);
        return value;
    }

    @Override
    public R value() { return get(); }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    public ResourceKey<R> getKey() { return key; }

    public Identifier getId() { return key.identifier(); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
