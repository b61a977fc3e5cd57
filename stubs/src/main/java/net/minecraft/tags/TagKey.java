// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.tags;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * A named tag of a registry. Its members are the entry ids its constant lists (vanilla tags in
 * BlockTags/ItemTags/...) plus those of every tag file data/<ns>/tags/<registry>/<path>.json on
 * the class path, read on first use; a tag with no members matches nothing. Keys are interned, so every create() of the same tag shares its members.
 * Hosts answer {@code is(TagKey)} with {@code tag.contains(id of the value)}.
 */
public final class TagKey<T> {
    private static final Map<List<Object>, TagKey<?>> KEYS = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Set<Identifier> members = ConcurrentHashMap.newKeySet();
    private volatile boolean loaded;

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return (TagKey<T>) KEYS.computeIfAbsent(List.of(registry, location), k -> new TagKey<>(registry, location));
    }

    /** Vanilla tag with the given member paths in the minecraft namespace (the stand-in's tag data). */
    static <T> TagKey<T> vanilla(ResourceKey<? extends Registry<T>> registry, String path, String... memberPaths) {
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(path));
        for (String member : memberPaths) tag.members.add(Identifier.withDefaultNamespace(member));
        return tag;
    }

    public boolean contains(Identifier id) {
        return id != null && loadedMembers().contains(id);
    }

    /** Adds the "values" of the tag's files; "#ns:path" adds the members of that tag. */
    @SuppressWarnings("unchecked")
    private synchronized void load() {
        if (loaded) return;
        loaded = true;
        String file = "data/" + location.getNamespace() + "/tags/" + registry.identifier().getPath() + "/" + location.getPath() + ".json";
        for (Object json : LootTable.readDataFiles(file)) {
            for (Object entry : (List<Object>) ((Map<String, Object>) json).getOrDefault("values", List.of())) {
                String value = (String) entry;
                if (!value.startsWith("#")) members.add(Identifier.parse(value));
                else members.addAll(create(registry, Identifier.parse(value.substring(1))).loadedMembers());
            }
        }
    }

    private Set<Identifier> loadedMembers() {
        if (!loaded) load();
        return members;
    }
}
