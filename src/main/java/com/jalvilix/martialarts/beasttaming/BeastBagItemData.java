/*
 * Keeps a bag item's contents (up to four beast capsule slots, a bag id, an owner id and a
 * selected index) inside the stack's custom data component under one root compound. Every public
 * operation reads the whole State, builds a new State and writes it back whole. The State and Slot
 * compact constructors canonicalize UUID strings, clamp indices to 0..3, strip control and format
 * characters, and drop incomplete or conflicting slots, so every read and every write passes
 * through that normalization. add and ensureIdentity check ownership and assign a random bag UUID
 * when none is stored.
 */
package com.jalvilix.martialarts.beasttaming;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class BeastBagItemData {
    /**
     * Bounds the slot index clamp, the sanitize cap and the modulus of the selection ring.
     */
    public static final int SLOT_COUNT = 4;

    /**
     * Stamped into the root compound on every write.
     */
    private static final int FORMAT_VERSION = 2;
    /**
     * write replaces only this key inside the custom data tag, so other entries in that component
     * are kept.
     */
    private static final String ROOT = "MartialBeastBag";

    private BeastBagItemData() {
    }

    /**
     * A null or empty stack yields a blank state with no slots. Missing keys fall back to blank
     * strings or 0, non-compound list entries are skipped, and incomplete slots are dropped before
     * the State constructor sanitizes the rest.
     */
    public static State read(final ItemStack bag) {
        if (bag == null || bag.isEmpty()) {
            return new State("", "", 0, List.of());
        }

        final CompoundTag tag = bag.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getCompoundOrEmpty(ROOT);
        final String bagId = tag.getString("bag_id").orElse("");
        final String ownerId = tag.getString("owner_id").orElse("");
        final int selected = tag.getInt("selected").orElse(0);
        final List<Slot> slots = new ArrayList<>();

        for (final Tag rawSlot : tag.getListOrEmpty("slots")) {
            if (rawSlot instanceof CompoundTag slotTag) {
                // A slot entry without a "slot" key reads as -1, which the Slot constructor clamps
                // to 0; sanitize then drops it if an earlier slot already claimed index 0.
                final Slot slot = new Slot(
                        slotTag.getInt("slot").orElse(-1),
                        slotTag.getString("capsule_id").orElse(""),
                        slotTag.getString("beast_id").orElse(""),
                        slotTag.getString("bond_id").orElse(""),
                        slotTag.getString("species").orElse(""),
                        slotTag.getString("name").orElse("Spirit Beast"));
                if (slot.complete()) {
                    slots.add(slot);
                }
            }
        }

        return new State(bagId, ownerId, selected, slots);
    }

    /**
     * Returns empty for a foreign owner. Otherwise it writes only when the bag id or owner is
     * missing, so repeated calls return the same bag id once it has been stored.
     */
    public static Optional<UUID> ensureIdentity(final ItemStack bag, final UUID ownerId) {
        if (bag == null || bag.isEmpty() || ownerId == null) {
            return Optional.empty();
        }

        final State current = read(bag);
        if (!current.ownedBy(ownerId)) {
            return Optional.empty();
        }

        final UUID bagId = current.bagUuid().orElseGet(UUID::randomUUID);
        // When both are present they are equal, because ownedBy passed; the stored value is used
        // only to keep its canonical string.
        final String canonicalOwner = current.ownerUuid().orElse(ownerId).toString();

        if (current.bagUuid().isEmpty() || current.ownerUuid().isEmpty()) {
            write(bag, new State(bagId.toString(), canonicalOwner, current.selected(), current.slots()));
        }

        return Optional.of(bagId);
    }

    /**
     * Rejects the record when the bag belongs to someone else, already holds four slots, or shares
     * any of the three ids with an existing slot. On success the bag is claimed by ownerId.
     */
    public static boolean add(
            final ItemStack bag,
            final UUID ownerId,
            final BeastBagStorageData.CapsuleRecord record
    ) {
        if (bag == null || bag.isEmpty() || ownerId == null || record == null) {
            return false;
        }

        final State current = read(bag);
        if (!current.ownedBy(ownerId) || current.full()) {
            return false;
        }

        // Matching on any single id is enough to reject, so one beast or bond can never occupy two
        // slots.
        final boolean duplicate = current.slots().stream().anyMatch(slot ->
                slot.capsuleId().equals(record.capsuleId())
                        || slot.beastId().equals(record.beastId())
                        || slot.bondId().equals(record.bondId()));
        if (duplicate) {
            return false;
        }

        // The new capsule takes the lowest free index, not the end of the list.
        final int slotIndex = current.firstEmpty();
        if (slotIndex < 0) {
            return false;
        }

        final UUID bagId = current.bagUuid().orElseGet(UUID::randomUUID);
        final List<Slot> slots = new ArrayList<>(current.slots());
        slots.add(new Slot(
                slotIndex,
                record.capsuleId(),
                record.beastId(),
                record.bondId(),
                record.species(),
                record.lastKnownName()));
        // The owner is rewritten as the caller and the new slot becomes the selection, so a player
        // sees what they just stored.
        write(bag, new State(bagId.toString(), ownerId.toString(), slotIndex, slots));
        return true;
    }

    /**
     * Succeeds only when the slot at slotIndex exists and holds exactly the given capsule UUID. An
     * empty or mismatched slot leaves the stack untouched.
     */
    public static boolean remove(final ItemStack bag, final int slotIndex, final UUID capsuleId) {
        final State current = read(bag);
        final Slot slot = current.slot(slotIndex).orElse(null);
        if (slot == null || capsuleId == null || slot.capsuleUuid().filter(capsuleId::equals).isEmpty()) {
            return false;
        }

        final List<Slot> slots = new ArrayList<>(current.slots());
        slots.removeIf(candidate -> candidate.index() == slotIndex);

        // Select the next occupied slot going forward from the removed one, wrapping around.
        final int selected = slots.isEmpty()
                ? slotIndex
                : slots.stream()
                .min(Comparator.comparingInt(candidate -> circularDistance(slotIndex, candidate.index())))
                .orElseThrow()
                .index();
        // Example: removing slot 2 with slots 0 and 3 left gives distances 1 to slot 3 and 2 to
        // slot 0, so slot 3 is selected. With no slots left, the selection stays on the removed
        // index.
        write(bag, new State(current.bagId(), current.ownerId(), selected, slots));
        return true;
    }

    /**
     * An empty bag steps 0, 1, 2, 3, 0. Otherwise it jumps to the nearest occupied index above the
     * current one, wrapping to the lowest occupied index. Example: slots {0, 2} with 2 selected
     * has nothing above, so it returns 0. The new index is written to the stack before it is
     * returned.
     */
    public static int cycleSelected(final ItemStack bag) {
        final State current = read(bag);
        final int next;
        if (current.slots().isEmpty()) {
            next = (current.selected() + 1) % SLOT_COUNT;
        } else {
            next = current.slots().stream()
                    .mapToInt(Slot::index)
                    .filter(index -> index > current.selected())
                    .min()
                    .orElseGet(() -> current.slots().stream()
                            .mapToInt(Slot::index)
                            .min()
                            .orElse(0));
        }
        write(bag, new State(current.bagId(), current.ownerId(), next, current.slots()));
        return next;
    }

    /**
     * Performs no range check itself: the State constructor clamps, so 7 becomes 3 and -2 becomes
     * 0. An unoccupied index may be selected.
     */
    public static void select(final ItemStack bag, final int selected) {
        final State current = read(bag);
        write(bag, new State(current.bagId(), current.ownerId(), selected, current.slots()));
    }

    /**
     * Serializes state exactly as given; callers pass an already sanitized State.
     */
    private static void write(final ItemStack bag, final State state) {
        final ListTag slots = new ListTag();
        for (final Slot slot : state.slots()) {
            final CompoundTag slotTag = new CompoundTag();
            slotTag.putInt("slot", slot.index());
            slotTag.putString("capsule_id", slot.capsuleId());
            slotTag.putString("beast_id", slot.beastId());
            slotTag.putString("bond_id", slot.bondId());
            slotTag.putString("species", slot.species());
            slotTag.putString("name", slot.name());
            slots.add(slotTag);
        }

        CustomData.update(DataComponents.CUSTOM_DATA, bag, tag -> {
            final CompoundTag root = new CompoundTag();
            root.putInt("version", FORMAT_VERSION);
            root.putString("bag_id", state.bagId());
            root.putString("owner_id", state.ownerId());
            root.putInt("selected", state.selected());
            root.put("slots", slots);
            tag.put(ROOT, root);
        });
    }

    /**
     * Keeps the first occurrence of each index, capsule, beast and bond, stops at four slots, and
     * returns them sorted by index as an unmodifiable list. Example: two slots both at index 1
     * keep only the earlier one.
     */
    private static List<Slot> sanitize(final List<Slot> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }

        final List<Slot> safe = new ArrayList<>(SLOT_COUNT);
        final Set<Integer> indices = new HashSet<>();
        final Set<String> capsules = new HashSet<>();
        final Set<String> beasts = new HashSet<>();
        final Set<String> bonds = new HashSet<>();

        for (final Slot slot : raw) {
            // The four-slot cap counts only accepted slots, so rejected entries earlier in the
            // list do not use up room.
            if (slot == null || safe.size() >= SLOT_COUNT || !slot.complete()) {
                continue;
            }
            if (!indices.add(slot.index())
                    || !capsules.add(slot.capsuleId())
                    || !beasts.add(slot.beastId())
                    || !bonds.add(slot.bondId())) {
                continue;
            }
            safe.add(slot);
        }
        safe.sort(Comparator.comparingInt(Slot::index));
        return List.copyOf(safe);
    }

    // Forward distance around the ring of slots; the same slot counts as a full turn.
    private static int circularDistance(final int from, final int to) {
        // Example: from 3 to 1 gives (1 - 3 + 4) % 4 = 2.
        final int distance = (to - from + SLOT_COUNT) % SLOT_COUNT;
        return distance == 0 ? SLOT_COUNT : distance;
    }

    /**
     * Blank or unparsable text yields empty instead of throwing, so corrupt stored ids behave as
     * absent.
     */
    private static Optional<UUID> uuid(final String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (final IllegalArgumentException malformed) {
            return Optional.empty();
        }
    }

    /**
     * Parsing and reprinting gives ids one spelling, so the equality checks in add and sanitize
     * compare like with like. Invalid input becomes "".
     */
    private static String canonicalUuid(final String raw) {
        return uuid(raw).map(UUID::toString).orElse("");
    }

    /**
     * Drops ISO control and Unicode format code points and keeps at most maxLength of the rest.
     * Input that is blank, or that has nothing left after filtering, gets the fallback.
     */
    private static String clean(final String raw, final String fallback, final int maxLength) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        final StringBuilder clean = new StringBuilder();
        raw.codePoints()
                .filter(cp -> !Character.isISOControl(cp) && Character.getType(cp) != Character.FORMAT)
                .limit(maxLength)
                .forEach(clean::appendCodePoint);
        return clean.isEmpty() ? fallback : clean.toString();
    }

    public record Slot(
            int index,
            String capsuleId,
            String beastId,
            String bondId,
            String species,
            String name
    ) {
        public Slot {
            // Out-of-range indices are clamped rather than rejected, which can make two slots
            // collide at 0 or 3. sanitize resolves such collisions.
            index = Math.max(0, Math.min(SLOT_COUNT - 1, index));
            capsuleId = canonicalUuid(capsuleId);
            beastId = canonicalUuid(beastId);
            bondId = canonicalUuid(bondId);
            species = clean(species, "", 192);
            name = clean(name, "Spirit Beast", 64);
        }

        public Optional<UUID> capsuleUuid() {
            return uuid(capsuleId);
        }

        public Optional<UUID> beastUuid() {
            return uuid(beastId);
        }

        public Optional<UUID> bondUuid() {
            return uuid(bondId);
        }

        /**
         * A slot needs three valid UUIDs and a species. The name always has a fallback, so it
         * never makes a slot incomplete.
         */
        public boolean complete() {
            return capsuleUuid().isPresent()
                    && beastUuid().isPresent()
                    && bondUuid().isPresent()
                    && !species.isBlank();
        }
    }

    /**
     * Constructing a State is the single normalization point. Every instance holds canonical ids,
     * a selection in 0..3 and at most four distinct, sorted slots.
     */
    public record State(String bagId, String ownerId, int selected, List<Slot> slots) {
        public State {
            bagId = canonicalUuid(bagId);
            ownerId = canonicalUuid(ownerId);
            selected = Math.max(0, Math.min(SLOT_COUNT - 1, selected));
            slots = BeastBagItemData.sanitize(slots);
        }

        public Optional<UUID> bagUuid() {
            return uuid(bagId);
        }

        public Optional<UUID> ownerUuid() {
            return uuid(ownerId);
        }

        /**
         * Empty when the selected index has no slot, which cycleSelected and select both allow.
         */
        public Optional<Slot> selectedSlot() {
            return slots.stream().filter(slot -> slot.index() == selected).findFirst();
        }

        public Optional<Slot> slot(final int index) {
            return slots.stream().filter(slot -> slot.index() == index).findFirst();
        }

        /**
         * Returns -1 only when all four indices are occupied.
         */
        public int firstEmpty() {
            for (int index = 0; index < SLOT_COUNT; index++) {
                if (slot(index).isEmpty()) {
                    return index;
                }
            }
            return -1;
        }

        public boolean full() {
            return slots.size() >= SLOT_COUNT;
        }

        // A bag without a recorded owner counts as owned by anyone.
        public boolean ownedBy(final UUID playerId) {
            return ownerUuid().map(playerId::equals).orElse(true);
        }
    }
}
