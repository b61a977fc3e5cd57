// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A named tag of a registry. Its members are the entry ids its constant lists (vanilla tags in
 * BlockTags/ItemTags/...) plus those of every tag file data/<ns>/tags/<registry>/<path>.json on
 * the class path, read on first use; a tag with no members matches nothing. Keys are interned, so every create() of the same tag shares its members.
 * Hosts answer {@code is(TagKey)} with {@code tag.contains(id of the value)}.
 */
public final class TagKey<T> {
    private static final Map<List<Object>, TagKey<?>> KEYS = new ConcurrentHashMap<>();

    private static final Pattern VALUES = Pattern.compile("\"values\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern STRING = Pattern.compile("\"([^\"]+)\"");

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
    private synchronized void load() {
        if (loaded) return;
        loaded = true;
        String file = "data/" + location.getNamespace() + "/tags/" + registry.identifier().getPath() + "/" + location.getPath() + ".json";
        try {
            for (URL url : Collections.list(TagKey.class.getClassLoader().getResources(file))) {
                try (InputStream in = url.openStream()) {
                    Matcher values = VALUES.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (!values.find()) continue;
                    for (Matcher entry = STRING.matcher(values.group(1)); entry.find(); ) {
                        String value = entry.group(1);
                        if (!value.startsWith("#")) members.add(Identifier.parse(value));
                        else members.addAll(create(registry, Identifier.parse(value.substring(1))).loadedMembers());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read tag " + file, e);
        }
    }

    private Set<Identifier> loadedMembers() {
        if (!loaded) load();
        return members;
    }
}
