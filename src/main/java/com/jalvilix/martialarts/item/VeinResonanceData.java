/*
 * Stores up to MAX_SAMPLES ore samples and an active resonance key in an item stack's custom data.
 * read rebuilds a Ledger from the tag, skipping non-compound entries, invalid identifiers and
 * repeated resonance keys. recordSample and selectNext each read the ledger, change a copy of the
 * sample list and write the whole list back with the new active key. The records normalise their
 * fields on construction, so blank text becomes empty and negative times become zero.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.VeinMastery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

/** Ledger of exact ore states attuned to a vein seeker. */
public final class VeinResonanceData {
    /**
     * The cap is applied in read, in the Ledger constructor, when recordSample evicts a sample and
     * again in write.
     */
    public static final int MAX_SAMPLES = 8;
    /**
     * The format version is written with every save under the VERSION key.
     */
    private static final int FORMAT_VERSION = 1;
    private static final String VERSION = "VeinResonanceVersion";
    private static final String SAMPLES = "VeinResonanceSamples";
    private static final String ACTIVE = "VeinResonanceActive";

    public record Sample(String resonanceKey, String blockId, long observedAt) {
        public Sample {
            // Text that is null or blank becomes empty and is cut to 128 characters; an unparsable
            // block id falls back to stone.
            resonanceKey = clean(resonanceKey, 128);
            blockId = validIdentifier(blockId) ? blockId : "minecraft:stone";
            observedAt = Math.max(0L, observedAt);
        }
    }

    public record Ledger(List<Sample> samples, String activeKey) {
        public Ledger {
            // A null list becomes empty, and a list longer than MAX_SAMPLES keeps only its first
            // entries in order.
            samples = samples == null ? List.of() : List.copyOf(samples.stream().limit(MAX_SAMPLES).toList());
            activeKey = clean(activeKey, 128);
        }
        /**
         * Returns the sample whose key matches activeKey, or the first sample when none matches
         * (an empty key included). It returns null only when there are no samples.
         */
        public Sample active() {
            if (samples.isEmpty()) return null;
            for (Sample sample : samples) if (sample.resonanceKey().equals(activeKey)) return sample;
            return samples.getFirst();
        }
    }

    public enum RecordOutcome { ADDED, SELECTED, REPLACED }
    public record RecordResult(RecordOutcome outcome, Sample sample, int size) {}

    private VeinResonanceData() {}

    public static Ledger read(ItemStack seeker) {
        if (seeker == null || seeker.isEmpty()) return new Ledger(List.of(), "");
        CompoundTag root = seeker.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag raw = root.getListOrEmpty(SAMPLES);
        Map<String, Sample> unique = new LinkedHashMap<>();
        for (Tag value : raw) {
            // Once MAX_SAMPLES unique keys are collected, every later entry is skipped.
            if (!(value instanceof CompoundTag tag) || unique.size() >= MAX_SAMPLES) continue;
            String resonance = tag.getString("resonance").orElse("");
            String block = tag.getString("block_id").orElse("");
            long observed = tag.getLong("observed_at").orElse(0L);
            if (validIdentifier(resonance) && validIdentifier(block)) {
                // When a key repeats, the first occurrence wins, and LinkedHashMap keeps the
                // stored order.
                unique.putIfAbsent(resonance, new Sample(resonance, block, observed));
            }
        }
        String active = root.getString(ACTIVE).orElse("");
        return new Ledger(new ArrayList<>(unique.values()), active);
    }

    public static RecordResult recordSample(ItemStack seeker, BlockState state, long observedAt) {
        String resonance = VeinMastery.resonanceKey(state);
        String blockId = VeinMastery.blockId(state);
        // Callers must pass only states that VeinMastery gives non-blank keys for; any other state
        // throws.
        if (resonance.isBlank() || blockId.isBlank()) throw new IllegalArgumentException("Only sampleable ore states may be recorded");
        Ledger ledger = read(seeker);
        List<Sample> next = new ArrayList<>(ledger.samples());
        Sample fresh = new Sample(resonance, blockId, observedAt);
        // An already-known key is overwritten in place with the fresh timestamp and made active,
        // so the size is unchanged and the outcome is SELECTED.
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).resonanceKey().equals(resonance)) {
                next.set(i, fresh);
                write(seeker, next, resonance);
                return new RecordResult(RecordOutcome.SELECTED, fresh, next.size());
            }
        }
        RecordOutcome outcome = RecordOutcome.ADDED;
        // When the ledger is full, the oldest sample other than the active one is evicted; the new
        // sample is then appended at the end and becomes active.
        if (next.size() >= MAX_SAMPLES) {
            int replace = oldestReplaceable(next, ledger.activeKey());
            next.remove(replace);
            outcome = RecordOutcome.REPLACED;
        }
        next.add(fresh);
        write(seeker, next, resonance);
        return new RecordResult(outcome, fresh, next.size());
    }

    /**
     * Advances the active key to the next sample, wrapping around, then saves and returns that
     * sample. For example, with 3 samples and the active one at index 2, index 0 becomes active.
     * An empty ledger returns null and writes nothing.
     */
    public static Sample selectNext(ItemStack seeker) {
        Ledger ledger = read(seeker);
        if (ledger.samples().isEmpty()) return null;
        Sample active = ledger.active();
        int index = Math.max(0, ledger.samples().indexOf(active));
        Sample next = ledger.samples().get((index + 1) % ledger.samples().size());
        write(seeker, ledger.samples(), next.resonanceKey());
        return next;
    }

    /**
     * Finds the smallest observedAt, skipping the active sample unless it is the only one. The
     * strict less-than keeps the earliest index on ties. For example, times [5 (active), 3, 9]
     * choose index 1; if nothing qualifies, index 0 is used.
     */
    private static int oldestReplaceable(List<Sample> samples, String activeKey) {
        int chosen = -1;
        long oldest = Long.MAX_VALUE;
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            if (sample.resonanceKey().equals(activeKey) && samples.size() > 1) continue;
            if (sample.observedAt() < oldest) {
                oldest = sample.observedAt(); chosen = i;
            }
        }
        return chosen >= 0 ? chosen : 0;
    }

    private static void write(ItemStack seeker, List<Sample> samples, String activeKey) {
        ListTag list = new ListTag();
        samples.stream().limit(MAX_SAMPLES).forEach(sample -> {
            CompoundTag tag = new CompoundTag();
            tag.putString("resonance", sample.resonanceKey());
            tag.putString("block_id", sample.blockId());
            tag.putLong("observed_at", sample.observedAt());
            list.add(tag);
        });
        // Only the three ledger keys are set; other entries already in the custom data stay as
        // they were.
        CustomData.update(DataComponents.CUSTOM_DATA, seeker, root -> {
            root.putInt(VERSION, FORMAT_VERSION);
            root.put(SAMPLES, list);
            root.putString(ACTIVE, clean(activeKey, 128));
        });
    }

    /**
     * A string is valid when Identifier.tryParse accepts it; null is rejected before parsing.
     */
    private static boolean validIdentifier(String raw) { return raw != null && Identifier.tryParse(raw) != null; }
    private static String clean(String raw, int maximumLength) {
        return raw == null || raw.isBlank() ? "" : raw.length() <= maximumLength ? raw : raw.substring(0, maximumLength);
    }
}
