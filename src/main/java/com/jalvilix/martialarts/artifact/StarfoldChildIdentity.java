/*
 * Holds the identity a starfold child item carries: which mother, slot and generation it belongs
 * to, plus owner, bearer and consent details. The identity is kept in the stack's custom data.
 * write copies a mother record and child slot onto the stack, and read parses them back, telling
 * absent, broken and valid data apart. sameGeneration then checks a read identity against the
 * current mother and slot.
 */
package com.jalvilix.martialarts.artifact;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public record StarfoldChildIdentity(
        UUID motherId,
        UUID childId,
        int slotIndex,
        long generation,
        UUID motherOwnerId,
        String motherOwnerName,
        Optional<UUID> bearerId,
        String bearerName,
        boolean arrivalConsent,
        boolean groupArrivalConsent
) {
    /**
     * read and write share these custom-data keys, so changing one makes stacks written under the
     * old key read as blank or malformed.
     */
    private static final String MOTHER_ID = "StarfoldMotherId";
    private static final String CHILD_ID = "StarfoldChildId";
    private static final String SLOT = "StarfoldSlot";
    private static final String GENERATION = "StarfoldGeneration";
    private static final String MOTHER_OWNER_ID = "StarfoldMotherOwnerId";
    private static final String MOTHER_OWNER_NAME = "StarfoldMotherOwnerName";
    private static final String BEARER_ID = "StarfoldBearerId";
    private static final String BEARER_NAME = "StarfoldBearerName";
    private static final String CONSENT = "StarfoldArrivalConsent";
    private static final String GROUP_CONSENT = "StarfoldGroupArrivalConsent";

    public StarfoldChildIdentity {
        // A null bearerId is stored as Optional.empty().
        bearerId = bearerId == null ? Optional.empty() : bearerId;
        motherOwnerName = cleanName(motherOwnerName, "Unknown");
        bearerName = cleanName(bearerName, "Unbound");
        // Group consent needs arrival consent, so the pair (false, true) is stored as (false,
        // false).
        if (!arrivalConsent) {
            groupArrivalConsent = false;
        }
    }

    /**
     * present is false only when none of the four core keys exist (BLANK). MALFORMED marks data
     * that exists but can't form an identity.
     */
    public record ReadResult(boolean present, Optional<StarfoldChildIdentity> identity) {
        public static final ReadResult BLANK = new ReadResult(false, Optional.empty());
        public static final ReadResult MALFORMED = new ReadResult(true, Optional.empty());
    }

    public static ReadResult read(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        Optional<String> rawMother = tag.getString(MOTHER_ID);
        Optional<String> rawChild = tag.getString(CHILD_ID);
        Optional<Integer> rawSlot = tag.getInt(SLOT);
        Optional<Long> rawGeneration = tag.getLong(GENERATION);
        // If all four core keys are missing, the stack is treated as blank; if only some are
        // missing, it is malformed.
        if (rawMother.isEmpty() && rawChild.isEmpty() && rawSlot.isEmpty() && rawGeneration.isEmpty()) {
            return ReadResult.BLANK;
        }
        if (rawMother.isEmpty() || rawChild.isEmpty() || rawSlot.isEmpty() || rawGeneration.isEmpty()) {
            return ReadResult.MALFORMED;
        }
        try {
            int slot = rawSlot.get();
            long generation = rawGeneration.get();
            // Slots run 0 to 3 and generations start at 1, so slot 4 or generation 0 is rejected.
            if (slot < 0 || slot >= 4 || generation <= 0L) {
                return ReadResult.MALFORMED;
            }
            // A missing or blank owner id makes the data malformed, while a blank bearer id below
            // just means there is no bearer.
            String rawOwner = tag.getString(MOTHER_OWNER_ID).orElse("");
            if (rawOwner.isBlank()) {
                return ReadResult.MALFORMED;
            }
            String rawBearer = tag.getString(BEARER_ID).orElse("");
            Optional<UUID> bearer = rawBearer.isBlank() ? Optional.empty() : Optional.of(UUID.fromString(rawBearer));
            return new ReadResult(true, Optional.of(new StarfoldChildIdentity(
                    UUID.fromString(rawMother.get()),
                    UUID.fromString(rawChild.get()),
                    slot,
                    generation,
                    UUID.fromString(rawOwner),
                    tag.getString(MOTHER_OWNER_NAME).orElse("Unknown"),
                    bearer,
                    tag.getString(BEARER_NAME).orElse("Unbound"),
                    tag.getBoolean(CONSENT).orElse(false),
                    tag.getBoolean(GROUP_CONSENT).orElse(false)
            )));
        } catch (IllegalArgumentException ignored) {
            // UUID.fromString throws IllegalArgumentException on non-UUID text, so a bad mother,
            // child, owner or bearer id becomes MALFORMED.
            return ReadResult.MALFORMED;
        }
    }

    public static void write(ItemStack stack, StarfoldData.MotherRecord mother, StarfoldData.ChildSlot child) {
        // When the slot has no child id, nothing is written and the stack keeps its existing
        // custom data.
        if (child.childId().isEmpty()) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(MOTHER_ID, mother.motherId().toString());
            tag.putString(CHILD_ID, child.childId().get().toString());
            tag.putInt(SLOT, child.slotIndex());
            tag.putLong(GENERATION, child.generation());
            tag.putString(MOTHER_OWNER_ID, mother.ownerId().toString());
            tag.putString(MOTHER_OWNER_NAME, mother.ownerName());
            // An absent bearer is written as an empty string, which read turns back into
            // Optional.empty().
            tag.putString(BEARER_ID, child.bearerId().map(UUID::toString).orElse(""));
            tag.putString(BEARER_NAME, child.bearerName());
            tag.putBoolean(CONSENT, child.arrivalConsent());
            tag.putBoolean(GROUP_CONSENT, child.groupArrivalConsent());
        });
    }

    /**
     * Returns true only when mother id, child id, slot and generation all match; an empty child id
     * or any differing generation gives false.
     */
    public boolean sameGeneration(StarfoldData.MotherRecord mother, StarfoldData.ChildSlot child) {
        return motherId.equals(mother.motherId())
                && child.childId().filter(childId::equals).isPresent()
                && slotIndex == child.slotIndex()
                && generation == child.generation();
    }

    /**
     * A null or blank name becomes the fallback, and a longer name is cut to 64 characters, so a
     * 70-character name keeps its first 64.
     */
    private static String cleanName(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.length() > 64 ? value.substring(0, 64) : value;
    }
}
