// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Entries by id. A defaulted registry (items, blocks, entity types) answers an unknown id with
 * its default entry and an unregistered value with the default id.
 */
public class Registry<T> implements HolderGetter<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Adds an entry (used by the stand-in's vanilla constants and by DeferredRegister). */
    public <V extends T> V register(Identifier id, V value) {
        registerForHolder(id, value);
        return value;
    }

    public Holder.Reference<T> registerForHolder(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    /** An entry as data: its id. */
    public Codec<T> byNameCodec() {
        return Codec.STRING.comapFlatMap(name -> Optional.ofNullable(Identifier.tryParse(name)).map(byId::get)
                .map(ref -> DataResult.success(ref.value())).orElseGet(() -> DataResult.error(() -> "Unknown " + key.identifier() + " entry: " + name)),
                value -> getKey(value).toString());
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
        return Optional.ofNullable(byId.get(entry.identifier()));
    }

    public Set<Identifier> keySet() { return byId.keySet(); }

    public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }
}
