/*
 * Persists, in overworld saved data, per-owner lists of stacks awaiting return, keyed by the
 * string form of the owner's UUID. queue stores a copy and marks the data dirty, skipping empty
 * stacks and exact duplicates. take removes an owner's whole list and hands back copies. The codec
 * round-trips the map through the "recoveries" field, and loading drops empty stacks and owners
 * left with no stacks.
 */
package com.jalvilix.martialarts.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Stores soulbound artifacts waiting to be returned to their owners, keyed by owner UUID.
 */
public final class SoulboundArtifactData extends SavedData {
    /**
     * Owner keys are plain strings because Codec.STRING is the key codec; UUIDs are converted with
     * toString on both queue and take.
     */
    private static final Codec<Map<String, List<ItemStack>>> RECOVERIES_CODEC =
            Codec.unboundedMap(Codec.STRING, ItemStack.CODEC.listOf());

    /**
     * A save without a "recoveries" field decodes to an empty store.
     */
    public static final Codec<SoulboundArtifactData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RECOVERIES_CODEC.optionalFieldOf("recoveries", Map.of()).forGetter(data -> data.recoveries)
    ).apply(instance, SoulboundArtifactData::new));

    public static final SavedDataType<SoulboundArtifactData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "soulbound_artifacts"),
            SoulboundArtifactData::new,
            CODEC
    );

    /**
     * Holds copies owned by this object, never the caller's stack instances.
     */
    private final Map<String, List<ItemStack>> recoveries = new HashMap<>();

    public SoulboundArtifactData() {
        this(Map.of());
    }

    /**
     * Each loaded stack is copied and empty ones are skipped; an owner whose list ends up empty is
     * not kept.
     */
    private SoulboundArtifactData(Map<String, List<ItemStack>> recoveries) {
        recoveries.forEach((owner, stacks) -> {
            List<ItemStack> copies = new ArrayList<>();
            for (ItemStack stack : stacks) {
                if (!stack.isEmpty()) {
                    copies.add(stack.copy());
                }
            }
            if (!copies.isEmpty()) {
                this.recoveries.put(owner, copies);
            }
        });
    }

    public static SoulboundArtifactData get(MinecraftServer server) {
        // Lives on the overworld's data storage so every dimension shares one instance; the
        // no-argument constructor creates it empty when absent.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void queue(UUID owner, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // The owner's list is created on first use; empty stacks returned above, so no empty list
        // is left behind.
        List<ItemStack> queue = recoveries.computeIfAbsent(owner.toString(), ignored -> new ArrayList<>());
        for (ItemStack existing : queue) {
            // ItemStack.matches compares item, count and components, so queuing an identical stack
            // twice stores it once, while the same artifact at a different count would be a
            // separate entry.
            if (ItemStack.matches(existing, stack)) {
                return;
            }
        }
        // Copied so later changes to the caller's stack do not alter the queued one.
        queue.add(stack.copy());
        setDirty();
    }

    public void queueAll(UUID owner, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            queue(owner, stack);
        }
    }

    public List<ItemStack> take(UUID owner) {
        // Removal empties the owner's queue, so a caller must re-queue anything it cannot deliver.
        List<ItemStack> removed = recoveries.remove(owner.toString());
        if (removed == null || removed.isEmpty()) {
            return List.of();
        }
        // Marks the data dirty only when something was actually removed.
        setDirty();
        List<ItemStack> copies = new ArrayList<>(removed.size());
        for (ItemStack stack : removed) {
            if (!stack.isEmpty()) {
                copies.add(stack.copy());
            }
        }
        return copies;
    }
}
