// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A loot table, as far as blocks and entities use one here: data/<ns>/loot_table/blocks/<path>.json
 * or entities/<path>.json on the class path, read on first use. Each pool whose block_state_property
 * and random_chance conditions hold rolls "rolls" times, each roll dropping one of its item entries
 * (weights and functions are not read).
 */
public class LootTable {
    private static final Map<String, Optional<List<Object>>> POOLS = new ConcurrentHashMap<>();

    /** Stand-in plumbing: what the state's block table drops; nothing without one. */
    public static List<ItemStack> blockDrops(BlockState state, RandomSource random) {
        return Objects.requireNonNullElse(drops("blocks", BuiltInRegistries.BLOCK.getKey(state.getBlock()), state, random), List.of());
    }

    /** Stand-in plumbing: what the entity type's default table (entities/<path>) drops; nothing without one. */
    public static List<ItemStack> entityDrops(Identifier type, RandomSource random) {
        return Objects.requireNonNullElse(drops("entities", type, null, random), List.of());
    }

    @SuppressWarnings("unchecked")
    private static List<ItemStack> drops(String folder, Identifier id, BlockState state, RandomSource random) {
        Optional<List<Object>> pools = POOLS.computeIfAbsent(
                "data/" + id.getNamespace() + "/loot_table/" + folder + "/" + id.getPath() + ".json", LootTable::readPools);
        if (pools.isEmpty()) return null;
        List<ItemStack> drops = new ArrayList<>();
        for (Object value : pools.get()) {
            Map<String, Object> pool = (Map<String, Object>) value;
            if (!conditionsHold((List<Object>) pool.getOrDefault("conditions", List.of()), state, random)) continue;
            List<Object> entries = (List<Object>) pool.get("entries");
            for (int roll = 0; roll < ((Number) pool.getOrDefault("rolls", 1.0)).intValue(); roll++) {
                Map<String, Object> entry = (Map<String, Object>) entries.get(random.nextInt(entries.size()));
                drops.add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse((String) entry.get("name")))));
            }
        }
        return drops;
    }

    @SuppressWarnings("unchecked")
    private static boolean conditionsHold(List<Object> conditions, BlockState state, RandomSource random) {
        for (Object value : conditions) {
            Map<String, Object> condition = (Map<String, Object>) value;
            if (condition.get("condition").equals("minecraft:random_chance")
                    && random.nextFloat() >= ((Number) condition.get("chance")).floatValue()) return false;
            Map<String, Object> wanted = (Map<String, Object>) condition.getOrDefault("properties", Map.of());
            for (Property<?> property : state.getProperties()) {
                Object expected = wanted.get(property.getName());
                if (expected != null && !expected.equals(valueName(state, property))) return false;
            }
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    @SuppressWarnings("unchecked")
    private static Optional<List<Object>> readPools(String file) {
        List<Object> tables = readDataFiles(file);
        if (tables.isEmpty()) return Optional.empty();
        return Optional.of((List<Object>) ((Map<String, Object>) tables.getFirst()).getOrDefault("pools", List.of()));
    }

    /**
     * Stand-in plumbing (tag files are read with it too): every file of that name on the class path,
     * parsed with the JSON reader below.
     */
    public static List<Object> readDataFiles(String file) {
        List<Object> parsed = new ArrayList<>();
        try {
            for (URL url : Collections.list(LootTable.class.getClassLoader().getResources(file))) {
                try (InputStream in = url.openStream()) {
                    parsed.add(new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
        return parsed;
    }

    /** A small JSON reader: objects as maps, arrays as lists, numbers as doubles (no escapes beyond \" and \\). */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) { this.text = text; }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                while (peek() != '}') {
                    String key = string();
                    next();
                    map.put(key, value());
                    if (peek() == ',') next();
                }
                next();
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                while (peek() != ']') {
                    list.add(value());
                    if (peek() == ',') next();
                }
                next();
                return list;
            }
            if (c == '"') { at--; return string(); }
            int start = at - 1;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word.equals("null") ? null : Double.valueOf(word);
        }

        private String string() {
            next();
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) out.append(c == '\\' ? text.charAt(at++) : c);
            return out.toString();
        }

        private char peek() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at);
        }

        private char next() {
            char c = peek();
            at++;
            return c;
        }
    }
}
