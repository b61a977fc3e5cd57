/*
 * Stores a legendary artifact's identity (id, type, owner, revision) and a small tooltip view
 * (charge, two cooldowns in seconds, attunement) as plain keys in an item stack's custom data.
 * `write` stamps the identity and view together, while `refreshView` rewrites only the view and
 * skips the write when nothing shown would change. `read` sorts a stack into three outcomes: no
 * identity keys at all, keys present but unusable, or a parsed identity. `tooltipView` reads the
 * view back with clamping, so display code never sees negative or non-finite numbers.
 */
package com.jalvilix.martialarts.artifact;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Reads and writes the artifact identity and tooltip view stored in an item stack's custom data.
 */
public record LegendaryArtifactIdentity(
        UUID artifactId,
        Identifier typeId,
        Optional<UUID> ownerId,
        String ownerName,
        long revision) {

    /**
     * Keys written by `write` and checked by `read`; the three core keys (id, type, revision) must
     * all be present or all absent for a stack to count as well formed.
     */
    static final String ARTIFACT_ID = "LegendaryArtifactId";
    static final String TYPE_ID = "LegendaryArtifactType";
    static final String OWNER_ID = "LegendaryArtifactOwnerId";
    static final String OWNER_NAME = "LegendaryArtifactOwnerName";
    static final String REVISION = "LegendaryArtifactRevision";
    /**
     * View keys hold display copies of record state; only `writeView` writes them.
     */
    static final String VIEW_CHARGE = "LegendaryArtifactViewCharge";
    static final String VIEW_PRIMARY_SECONDS = "LegendaryArtifactViewPrimarySeconds";
    static final String VIEW_SECONDARY_SECONDS = "LegendaryArtifactViewSecondarySeconds";
    static final String VIEW_ATTUNED = "LegendaryArtifactViewAttuned";

    /**
     * A missing owner id becomes empty and a null or blank owner name becomes "Unbound", so
     * callers can use both without null checks.
     */
    public LegendaryArtifactIdentity {
        ownerId = ownerId == null ? Optional.empty() : ownerId;
        ownerName = ownerName == null || ownerName.isBlank() ? "Unbound" : ownerName;
    }

    /**
     * `present` tells whether any core key exists; an empty `identity` together with `present`
     * true marks a stack whose data exists but could not be parsed.
     */
    public record ReadResult(boolean present, Optional<LegendaryArtifactIdentity> identity) {
        static final ReadResult BLANK = new ReadResult(false, Optional.empty());
        static final ReadResult MALFORMED = new ReadResult(true, Optional.empty());
    }

    public record TooltipView(
            double charge,
            long primaryRemainingSeconds,
            long secondaryRemainingSeconds,
            boolean attuned
    ) {
        public static final TooltipView EMPTY = new TooltipView(0.0, 0L, 0L, false);
    }

    public static ReadResult read(ItemStack stack) {
        // `copyTag` gives a working copy, so reading never changes the stack.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        Optional<String> rawArtifactId = tag.getString(ARTIFACT_ID);
        Optional<String> rawTypeId = tag.getString(TYPE_ID);
        Optional<Long> revisionTag = tag.getLong(REVISION);
        // No core key at all means the stack has never been stamped and is not an error.
        if (rawArtifactId.isEmpty() && rawTypeId.isEmpty() && revisionTag.isEmpty()) {
            return ReadResult.BLANK;
        }
        // Only some of the core keys being present counts as malformed, not blank.
        if (rawArtifactId.isEmpty() || rawTypeId.isEmpty() || revisionTag.isEmpty()) {
            return ReadResult.MALFORMED;
        }

        try {
            UUID artifactId = UUID.fromString(rawArtifactId.get());
            Identifier typeId = Identifier.tryParse(rawTypeId.get());
            if (typeId == null) {
                return ReadResult.MALFORMED;
            }
            long revision = revisionTag.get();
            // Revisions start at 1; a zero or negative revision is rejected.
            if (revision <= 0L) {
                return ReadResult.MALFORMED;
            }
            // An absent or blank owner id means unbound; any other text must be a valid UUID, or
            // the catch below reports the whole stack as malformed.
            String rawOwner = tag.getString(OWNER_ID).orElse("");
            Optional<UUID> ownerId = rawOwner.isBlank()
                    ? Optional.empty()
                    : Optional.of(UUID.fromString(rawOwner));
            String ownerName = tag.getString(OWNER_NAME).orElse("Unbound");
            return new ReadResult(true, Optional.of(new LegendaryArtifactIdentity(
                    artifactId,
                    typeId,
                    ownerId,
                    ownerName,
                    revisionTag.get()
            )));
        } catch (IllegalArgumentException invalid) {
            return ReadResult.MALFORMED;
        }
    }

    public static TooltipView tooltipView(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        double charge = tag.getDouble(VIEW_CHARGE).orElse(0.0);
        // NaN, infinities and negative charge all show as 0.
        if (!Double.isFinite(charge) || charge < 0.0) {
            charge = 0.0;
        }
        return new TooltipView(
                charge,
                Math.max(0L, tag.getLong(VIEW_PRIMARY_SECONDS).orElse(0L)),
                Math.max(0L, tag.getLong(VIEW_SECONDARY_SECONDS).orElse(0L)),
                tag.getBoolean(VIEW_ATTUNED).orElse(false)
        );
    }

    public static void write(ItemStack stack, LegendaryArtifactData.ArtifactRecord record, boolean attunedForStackWriter) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(ARTIFACT_ID, record.artifactId().toString());
            tag.putString(TYPE_ID, record.typeId().toString());
            tag.putString(OWNER_ID, record.ownerId().map(UUID::toString).orElse(""));
            tag.putString(OWNER_NAME, record.ownerName());
            tag.putLong(REVISION, record.revision());
            writeView(tag, record, attunedForStackWriter);
        });
    }

    /**
     * Sets the view only when a displayed value differs, so a stack whose tooltip is already
     * current is left untouched.
     */
    public static void refreshView(
            ItemStack stack,
            LegendaryArtifactData.ArtifactRecord record,
            boolean attunedForStackWriter
    ) {
        TooltipView current = tooltipView(stack);
        // One timestamp is used both for the comparison and for the write, so the seconds compared
        // are the same seconds stored.
        long now = System.currentTimeMillis();
        long primary = secondsRemaining(record.primaryReadyAtMillis(), now);
        long secondary = secondsRemaining(record.secondaryReadyAtMillis(), now);
        if (Double.compare(current.charge(), record.storedCharge()) == 0
                && current.primaryRemainingSeconds() == primary
                && current.secondaryRemainingSeconds() == secondary
                && current.attuned() == attunedForStackWriter) {
            return;
        }

        CustomData.update(
                DataComponents.CUSTOM_DATA,
                stack,
                tag -> writeView(tag, record, attunedForStackWriter, now)
        );
    }

    private static void writeView(
            CompoundTag tag,
            LegendaryArtifactData.ArtifactRecord record,
            boolean attunedForStackWriter
    ) {
        writeView(tag, record, attunedForStackWriter, System.currentTimeMillis());
    }

    private static void writeView(
            CompoundTag tag,
            LegendaryArtifactData.ArtifactRecord record,
            boolean attunedForStackWriter,
            long now
    ) {
        tag.putDouble(VIEW_CHARGE, record.storedCharge());
        tag.putLong(VIEW_PRIMARY_SECONDS, secondsRemaining(record.primaryReadyAtMillis(), now));
        tag.putLong(VIEW_SECONDARY_SECONDS, secondsRemaining(record.secondaryReadyAtMillis(), now));
        tag.putBoolean(VIEW_ATTUNED, attunedForStackWriter);
    }

    /**
     * Rounds up to whole seconds, so any wait still left shows as at least 1: 1500 ms left gives
     * (1500 + 999) / 1000 = 2, and 1 ms gives 1.
     */
    private static long secondsRemaining(long readyAt, long now) {
        if (readyAt <= now) {
            return 0L;
        }
        return (readyAt - now + 999L) / 1000L;
    }
}
