/*
 * Keeps one persisted slot for a natural divine encounter: which entity holds it, its kind, biome,
 * anchor and expiry, plus when the next attempt may start. The scheduler calls due() first,
 * because due() is what clears a slot whose expiry has passed; reserve() alone refuses while the
 * slot is held. scheduleMiss() pushes back the next attempt after a miss. clearExact() frees the
 * slot only for the exact entity id stored, and each change marks the data dirty so it is saved.
 */
package com.jalvilix.martialarts.entity.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved state for the single natural divine encounter: the reserved entity, its kind, biome,
 * anchor and expiry, and when the next attempt is due.
 */
public final class NaturalDivineEncounterData extends SavedData {

    /**
     * Every field is optional, so a missing or older save decodes to an empty slot and an
     * immediate attempt time of 0.
     */
    public static final Codec<NaturalDivineEncounterData> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.LONG.optionalFieldOf("next_attempt", 0L).forGetter(d -> d.nextAttemptAt),
        Codec.STRING.optionalFieldOf("active_id", "").forGetter(d -> d.activeId),
        Codec.STRING.optionalFieldOf("active_kind", "").forGetter(d -> d.activeKind),
        Codec.STRING.optionalFieldOf("active_biome", "").forGetter(d -> d.activeBiome),
        BlockPos.CODEC.optionalFieldOf("anchor", BlockPos.ZERO).forGetter(d -> d.anchor),
        Codec.LONG.optionalFieldOf("expires_at", 0L).forGetter(d -> d.expiresAt)
    ).apply(i, (next, active, kind, biome, anchor, expires) ->
        new NaturalDivineEncounterData(next, active, kind, biome, anchor, expires)));

    /**
     * Used by get(), which creates the data with the public constructor when none is stored.
     */
    public static final SavedDataType<NaturalDivineEncounterData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("martialarts", "natural_divine_encounters"),
        NaturalDivineEncounterData::new,
        CODEC
    );

    private long nextAttemptAt;
    private String activeId = "";
    private String activeKind = "";
    private String activeBiome = "";
    private BlockPos anchor = BlockPos.ZERO;
    private long expiresAt;

    public NaturalDivineEncounterData() {}

    /**
     * Decoded values are normalised: a malformed or blank id becomes empty, and an empty id forces
     * expiresAt to 0, so a blank slot never carries an expiry.
     */
    private NaturalDivineEncounterData(long nextAttemptAt, String activeId, String activeKind,
                                       String activeBiome, BlockPos anchor, long expiresAt) {
        this.nextAttemptAt = Math.max(0L, nextAttemptAt);
        this.activeId = canonicalUuidOrEmpty(activeId);
        this.activeKind = activeKind == null ? "" : activeKind;
        this.activeBiome = activeBiome == null ? "" : activeBiome;
        this.anchor = anchor == null ? BlockPos.ZERO : anchor.immutable();
        this.expiresAt = this.activeId.isEmpty() ? 0L : Math.max(0L, expiresAt);
    }

    public static NaturalDivineEncounterData get(MinecraftServer server) {
        // Always reads the overworld's storage, so every dimension shares this one slot.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean due(long now) {
        expireIfNeeded(now);
        return activeId.isEmpty() && now >= nextAttemptAt;
    }

    /** Pushes back the next attempt after a miss; ignored while an encounter is reserved. */
    public void scheduleMiss(long now, long delay) {
        if (!activeId.isEmpty()) return;
        // A delay below 1 is raised to 1, so now=1000 with delay=0 gives nextAttemptAt=1001 and
        // the attempt is never due in the same tick.
        nextAttemptAt = now + Math.max(1L, delay);
        setDirty();
    }

    public boolean reserve(UUID id, String kind, String biome, BlockPos anchor,
                           long expiresAt, long nextDue) {
        // An expiry of 0 or less is rejected because 0 is the "no expiry" value that
        // expireIfNeeded skips.
        if (!activeId.isEmpty() || id == null || expiresAt <= 0L) return false;
        activeId = id.toString();
        activeKind = kind == null ? "" : kind;
        activeBiome = biome == null ? "" : biome;
        this.anchor = anchor.immutable();
        this.expiresAt = expiresAt;
        // Never pulls the next attempt earlier: an existing 5000 with nextDue 3000 stays 5000.
        nextAttemptAt = Math.max(nextAttemptAt, nextDue);
        setDirty();
        return true;
    }

    public boolean matches(UUID id) {
        return id != null && activeId.equals(id.toString());
    }

    public BlockPos anchor() {
        return anchor;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public String activeBiome() {
        return activeBiome;
    }

    /**
     * Checks the full id, so a stale entity cannot clear a newer reservation.
     */
    public void clearExact(UUID id) {
        if (!matches(id)) return;
        activeId = "";
        activeKind = "";
        activeBiome = "";
        anchor = BlockPos.ZERO;
        expiresAt = 0L;
        setDirty();
    }

    private void expireIfNeeded(long now) {
        if (!activeId.isEmpty() && expiresAt > 0L && now >= expiresAt) {
            activeId = "";
            activeKind = "";
            activeBiome = "";
            anchor = BlockPos.ZERO;
            expiresAt = 0L;
            setDirty();
        }
    }

    /**
     * Rewrites the id through UUID parsing so that matches() compares against UUID.toString()
     * output.
     */
    private static String canonicalUuidOrEmpty(String candidate) {
        if (candidate == null || candidate.isBlank()) return "";
        try {
            return UUID.fromString(candidate).toString();
        } catch (IllegalArgumentException malformed) {
            return "";
        }
    }
}
