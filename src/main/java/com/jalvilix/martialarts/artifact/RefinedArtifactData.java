/*
 * Reads and writes a refined weapon's identity in the stack's custom data component: a random
 * UUID, a tier, a quality, a non-negative refinement score and a crafter name. view decodes these
 * entries with fallbacks, so a stack with no data still yields a View. ensure stamps a
 * Mortal/Crude identity only when no readable UUID is stored. write replaces all five entries and
 * rolls a fresh UUID each time. readId is the shared test for whether an identity exists.
 */
package com.jalvilix.martialarts.artifact;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Stores the rolled identity of a refined weapon in the stack's custom data.
 */
public final class RefinedArtifactData {
    /**
     * Tag keys inside the custom data compound; renaming any of them makes previously written
     * stacks read as unstamped.
     */
    private static final String ID = "RefinedArtifactId";
    private static final String TIER = "RefinedArtifactTier";
    private static final String QUALITY = "RefinedArtifactQuality";
    private static final String SCORE = "RefinedArtifactScore";
    private static final String CRAFTER = "RefinedArtifactCrafter";

    private RefinedArtifactData() {
    }

    public record View(
            UUID id,
            ArtifactTier tier,
            ArtifactQuality quality,
            int refinementScore,
            String crafter
    ) {
    }

    public static View view(ItemStack stack) {
        // copyTag returns a detached compound, so reading through it never modifies the stack.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing or malformed id produces a new random UUID on every call, so view by itself
        // gives no stable id for an unstamped stack; ensure is what persists one.
        UUID id = readId(tag).orElseGet(UUID::randomUUID);
        ArtifactTier tier = ArtifactTier.fromName(tag.getString(TIER).orElse("mortal"));
        ArtifactQuality quality = ArtifactQuality.fromName(tag.getString(QUALITY).orElse("crude"));
        // Stored negative scores are clamped, so -5 reads back as 0.
        int score = Math.max(0, tag.getInt(SCORE).orElse(0));
        String crafter = tag.getString(CRAFTER).orElse("Unknown");
        return new View(id, tier, quality, score, crafter);
    }

    /**
     * Returns existing identity if present, otherwise stamps the conservative Mortal/Crude
     * identity.
     */
    public static View ensure(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (readId(tag).isPresent()) {
            return view(stack);
        }
        // Re-reading after the write makes the returned View hold the normalized stored values,
        // including the new UUID.
        write(stack, ArtifactTier.MORTAL, ArtifactQuality.CRUDE, 0, "Unrecorded");
        return view(stack);
    }

    public static void write(ItemStack stack, ArtifactTier tier, ArtifactQuality quality,
            int refinementScore, String crafter) {
        // A fresh UUID is rolled on every write, so rewriting an already stamped stack changes its
        // identity.
        UUID id = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(ID, id.toString());
            // Names are lowercased with Locale.ROOT so the stored text does not depend on the
            // server's default locale.
            tag.putString(TIER, tier.name().toLowerCase(java.util.Locale.ROOT));
            tag.putString(QUALITY, quality.name().toLowerCase(java.util.Locale.ROOT));
            tag.putInt(SCORE, Math.max(0, refinementScore));
            // A null or blank crafter is stored as "Unknown".
            tag.putString(CRAFTER, crafter == null || crafter.isBlank() ? "Unknown" : crafter);
        });
    }

    private static Optional<UUID> readId(CompoundTag tag) {
        try {
            // Blank ids count as absent, and UUID.fromString throws IllegalArgumentException on
            // malformed text, which is caught below and also reported as absent.
            return tag.getString(ID).filter(value -> !value.isBlank()).map(UUID::fromString);
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
