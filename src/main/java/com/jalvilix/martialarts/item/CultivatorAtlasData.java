/*
 * Stores up to 64 map markers as a versioned list in an item stack's custom data and offers read,
 * add-or-update and remove operations over it. Each change reads the whole list through read,
 * edits a mutable copy and saves it with write, which rewrites the list and stamps format version
 * 1. Marker's constructor normalizes every field, so markers built from partial data still carry a
 * dimension, position, kind and label key.
 */
package com.jalvilix.martialarts.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Bounded marker store kept in the cultivator atlas item's custom data. */
public final class CultivatorAtlasData {
    public static final int MAX_PERSONAL_MARKERS = 64;
    private static final int FORMAT_VERSION = 1;
    private static final String VERSION = "CultivatorAtlasVersion";
    private static final String MARKERS = "CultivatorAtlasMarkers";

    private CultivatorAtlasData() {}

    public enum Kind {
        PERSONAL, FORMATION, VOID_PASSAGE, SPIRIT_MINE, SMALL_WORLD,
        VESSEL_DOCK, SECT, LANDMARK, MINERAL;

        /**
         * Matches constant names ignoring case, so the lowercase names written by write read back;
         * null or unknown names become LANDMARK.
         */
        static Kind byName(String raw) {
            if (raw != null) {
                for (Kind kind : values()) if (kind.name().equalsIgnoreCase(raw)) return kind;
            }
            return LANDMARK;
        }

        public String translationKey() {
            return "atlas.martialarts.kind_" + name().toLowerCase(Locale.ROOT);
        }
    }

    public record Marker(String dimension, BlockPos pos, Kind kind, String labelKey, long markedAt) {
        /**
         * kind is normalized before labelKey because labelKey falls back to the kind's translation
         * key; a blank dimension becomes the overworld, a null position the origin, a negative
         * timestamp 0, and long strings are cut to 128 or 160 characters.
         */
        public Marker {
            dimension = clean(dimension, "minecraft:overworld", 128);
            pos = pos == null ? BlockPos.ZERO : pos.immutable();
            kind = kind == null ? Kind.LANDMARK : kind;
            labelKey = clean(labelKey, kind.translationKey(), 160);
            markedAt = Math.max(0L, markedAt);
        }

        /**
         * Ignores height: markers at (0,64,0) and (3,10,4) are 25 apart squared.
         */
        public double horizontalDistanceSqr(BlockPos other) {
            double dx = pos.getX() - other.getX();
            double dz = pos.getZ() - other.getZ();
            return dx * dx + dz * dz;
        }
    }

    public static List<Marker> read(ItemStack atlas) {
        // Null or empty stacks read as no markers.
        if (atlas == null || atlas.isEmpty()) return List.of();
        CompoundTag root = atlas.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = root.getListOrEmpty(MARKERS);
        List<Marker> markers = new ArrayList<>(Math.min(list.size(), MAX_PERSONAL_MARKERS));
        for (Tag entry : list) {
            // Non-compound entries and entries past the 64th are ignored; an entry with a blank
            // dimension is dropped rather than given the default one.
            if (!(entry instanceof CompoundTag tag) || markers.size() >= MAX_PERSONAL_MARKERS) continue;
            String dimension = tag.getString("dimension").orElse("");
            String kind = tag.getString("kind").orElse("");
            String label = tag.getString("label_key").orElse("");
            long packed = tag.getLong("pos").orElse(0L);
            long markedAt = tag.getLong("marked_at").orElse(0L);
            if (!dimension.isBlank()) markers.add(new Marker(
                    dimension, BlockPos.of(packed),
                    Kind.byName(kind), label, markedAt));
        }
        return List.copyOf(markers);
    }

    public enum AddResult { ADDED, UPDATED, FULL }

    public static AddResult addOrUpdate(ItemStack atlas, Marker marker) {
        List<Marker> markers = new ArrayList<>(read(atlas));
        for (int index = 0; index < markers.size(); ++index) {
            Marker existing = markers.get(index);
            // A marker in the same dimension within Manhattan distance 2 replaces the first such
            // entry in place, e.g. (1,64,1) replaces (0,64,0); this runs before the cap check, so
            // a full atlas can still be updated.
            if (existing.dimension().equals(marker.dimension())
                    && existing.pos().distManhattan(marker.pos()) <= 2) {
                markers.set(index, marker);
                write(atlas, markers);
                return AddResult.UPDATED;
            }
        }
        if (markers.size() >= MAX_PERSONAL_MARKERS) return AddResult.FULL;
        markers.add(marker);
        write(atlas, markers);
        return AddResult.ADDED;
    }

    public static Marker removeNearest(ItemStack atlas, String dimension, BlockPos origin,
            double maximumDistance) {
        List<Marker> markers = new ArrayList<>(read(atlas));
        // Keeps same-dimension markers whose horizontal distance is at most maximumDistance
        // (compared squared) and picks the closest.
        Marker nearest = markers.stream()
                .filter(marker -> marker.dimension().equals(dimension))
                .filter(marker -> marker.horizontalDistanceSqr(origin) <= maximumDistance * maximumDistance)
                .min(Comparator.comparingDouble(marker -> marker.horizontalDistanceSqr(origin)))
                .orElse(null);
        // Returns null and leaves the stack unwritten when no marker qualifies.
        if (nearest == null) return null;
        markers.remove(nearest);
        write(atlas, markers);
        return nearest;
    }

    /**
     * Returns how many markers matched; the stack is rewritten only when at least one was removed.
     */
    static int removeIf(ItemStack atlas, Predicate<Marker> predicate) {
        List<Marker> markers = new ArrayList<>(read(atlas));
        int before = markers.size();
        markers.removeIf(predicate);
        int removed = before - markers.size();
        if (removed > 0) write(atlas, markers);
        return removed;
    }

    /**
     * Kinds are stored in lowercase, and the version key is written on every save together with
     * the replaced list.
     */
    private static void write(ItemStack atlas, List<Marker> markers) {
        ListTag list = new ListTag();
        markers.stream().limit(MAX_PERSONAL_MARKERS).forEach(marker -> {
            CompoundTag tag = new CompoundTag();
            tag.putString("dimension", marker.dimension());
            tag.putLong("pos", marker.pos().asLong());
            tag.putString("kind", marker.kind().name().toLowerCase(Locale.ROOT));
            tag.putString("label_key", marker.labelKey());
            tag.putLong("marked_at", marker.markedAt());
            list.add(tag);
        });
        CustomData.update(DataComponents.CUSTOM_DATA, atlas, tag -> {
            tag.putInt(VERSION, FORMAT_VERSION);
            tag.put(MARKERS, list);
        });
    }

    /**
     * Null or blank values take the fallback, then anything longer than maximumLength keeps only
     * its first maximumLength characters.
     */
    private static String clean(String value, String fallback, int maximumLength) {
        String cleaned = value == null || value.isBlank() ? fallback : value;
        return cleaned.length() > maximumLength ? cleaned.substring(0, maximumLength) : cleaned;
    }
}
