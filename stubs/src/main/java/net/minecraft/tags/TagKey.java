// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.tags;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A named tag of a registry. No tag data files are loaded here: a tag's members are the entry ids
 * its constant lists (vanilla tags in BlockTags/ItemTags/...), and a tag with no members matches
 * nothing. Keys are interned, so every create() of the same tag shares its members.
 * Hosts answer {@code is(TagKey)} with {@code tag.contains(id of the value)}.
 */
public final class TagKey<T> {
    private static final Map<List<Object>, TagKey<?>> KEYS = new ConcurrentHashMap<>();

    private final Set<Identifier> members = ConcurrentHashMap.newKeySet();

    private TagKey() {
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return (TagKey<T>) KEYS.computeIfAbsent(List.of(registry, location), k -> new TagKey<>());
    }

    /** Vanilla tag with the given member paths in the minecraft namespace (the stand-in's tag data). */
    static <T> TagKey<T> vanilla(ResourceKey<? extends Registry<T>> registry, String path, String... memberPaths) {
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(path));
        for (String member : memberPaths) tag.members.add(Identifier.withDefaultNamespace(member));
        return tag;
    }

    public boolean contains(Identifier id) {
        return id != null && members.contains(id);
    }
}
