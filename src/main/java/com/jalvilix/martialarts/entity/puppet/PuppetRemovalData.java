/*
 * Keeps, in overworld saved data, a map from owner UUID string to the puppet UUID strings waiting
 * to be removed from that owner. queue() adds an id without duplicates and marks the data dirty.
 * reconcile(), given the owner as a ServerPlayer, drains that owner's list and unregisters each
 * puppet from the owner's CraftPathData. The codec stores the map under "removals" and reads a
 * missing field as an empty map.
 */
package com.jalvilix.martialarts.entity.puppet;

import com.jalvilix.martialarts.core.CraftPathData;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persists queued puppet removals per owner until the owner is reconciled. */
public final class PuppetRemovalData extends SavedData {
	private static final Codec<Map<String, List<String>>> REMOVALS_CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf());
	/**
	 * Decoding goes through the private constructor, which copies each saved list.
	 */
	public static final Codec<PuppetRemovalData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			REMOVALS_CODEC.optionalFieldOf("removals", Map.of()).forGetter(data -> data.removals)
	).apply(instance, PuppetRemovalData::new));
	public static final SavedDataType<PuppetRemovalData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("martialarts", "puppet_removals"), PuppetRemovalData::new, CODEC);

	private final Map<String, List<String>> removals = new HashMap<>();

	public PuppetRemovalData() {
		this(Map.of());
	}

	private PuppetRemovalData(Map<String, List<String>> saved) {
		// Each list is copied into an ArrayList so later queue calls can append to it.
		saved.forEach((owner, ids) -> removals.put(owner, new ArrayList<>(ids)));
	}

	public static PuppetRemovalData get(MinecraftServer server) {
		// Always stored in the overworld's data storage, whatever dimension the caller is in, and
		// created empty if absent.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public void queue(UUID owner, UUID puppet) {
		if (owner == null || puppet == null) {
			return;
		}
		List<String> ids = removals.computeIfAbsent(owner.toString(), ignored -> new ArrayList<>());
		String value = puppet.toString();
		// A duplicate id changes nothing, so the data is not marked dirty.
		if (!ids.contains(value)) {
			ids.add(value);
			setDirty();
		}
	}

	public void reconcile(ServerPlayer owner) {
		// The owner's entry is removed before unregistering, so it is cleared even when some ids
		// fail to parse.
		List<String> ids = removals.remove(owner.getUUID().toString());
		if (ids == null || ids.isEmpty()) {
			return;
		}
		CraftPathData data = CraftPathData.get(owner);
		for (String value : ids) {
			try {
				data.unregisterPuppet(UUID.fromString(value));
			} catch (IllegalArgumentException ignored) {
				// Malformed saved id: skipped, and the queue entry is still discarded.
			}
		}
		setDirty();
	}
}
