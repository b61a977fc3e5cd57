/*
 * Keeps a process-wide registry of legendary artifact types keyed by identifier, each with its
 * item supplier, charge cap, attunement flag, required realm and optional ability keys. `register`
 * checks its arguments, rejects duplicate ids and stores types in registration order; `byId` and
 * `values` read that registry under the same class lock. Each type resolves its item lazily
 * through the supplier and accepts it only if that item points back at the same type, which ties
 * the type and `LegendaryArtifactItem` together in both directions.
 */
package com.jalvilix.martialarts.artifact;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** One registered Legendary carrier identity and its charge/attunement policy. */
public final class LegendaryArtifactType {

    /**
     * Insertion order is kept, so `values` lists types in the order they were registered; all
     * access goes through synchronized static methods.
     */
    private static final Map<Identifier, LegendaryArtifactType> TYPES = new LinkedHashMap<>();

    private final Identifier id;
    private final Supplier<? extends LegendaryArtifactItem> item;
    private final double hardChargeCap;
    private final boolean combatAttunement;
    private final int requiredRealm;
    /**
     * Null here means the ability slot is unused; `normalizeKey` turns blank keys into null at
     * registration.
     */
    private final String primaryAbilityKey;
    private final String secondaryAbilityKey;

    private LegendaryArtifactType(
            Identifier id,
            Supplier<? extends LegendaryArtifactItem> item,
            double hardChargeCap,
            boolean combatAttunement,
            int requiredRealm,
            String primaryAbilityKey,
            String secondaryAbilityKey
    ) {
        this.id = id;
        this.item = item;
        this.hardChargeCap = hardChargeCap;
        this.combatAttunement = combatAttunement;
        this.requiredRealm = requiredRealm;
        this.primaryAbilityKey = primaryAbilityKey;
        this.secondaryAbilityKey = secondaryAbilityKey;
    }

    public static synchronized LegendaryArtifactType register(
            Identifier id,
            Supplier<? extends LegendaryArtifactItem> item,
            double hardChargeCap,
            boolean combatAttunement
    ) {
        // The short form registers with required realm 0 and generic primary and secondary tooltip
        // keys, so both slots count as supported.
        return register(
                id,
                item,
                hardChargeCap,
                combatAttunement,
                0,
                "tooltip.martialarts.legendary.primary",
                "tooltip.martialarts.legendary.secondary"
        );
    }

    public static synchronized LegendaryArtifactType register(
            Identifier id,
            Supplier<? extends LegendaryArtifactItem> item,
            double hardChargeCap,
            boolean combatAttunement,
            int requiredRealm,
            String primaryAbilityKey,
            String secondaryAbilityKey
    ) {
        if (id == null) {
            throw new IllegalArgumentException("Legendary artifact type id is required");
        }
        if (item == null) {
            throw new IllegalArgumentException("Legendary artifact item supplier is required");
        }
        // Zero is allowed and hides the charge line in tooltips; NaN, infinities and negative caps
        // are rejected.
        if (!Double.isFinite(hardChargeCap) || hardChargeCap < 0.0) {
            throw new IllegalArgumentException("Invalid legendary artifact charge cap " + hardChargeCap);
        }
        if (requiredRealm < 0) {
            throw new IllegalArgumentException("Required realm cannot be negative");
        }

        // Arguments are all checked before the duplicate test, and nothing is stored unless every
        // check passes.
        if (TYPES.containsKey(id)) {
            throw new IllegalStateException("Duplicate legendary artifact type " + id);
        }
        LegendaryArtifactType created = new LegendaryArtifactType(
                id,
                item,
                hardChargeCap,
                combatAttunement,
                requiredRealm,
                normalizeKey(primaryAbilityKey),
                normalizeKey(secondaryAbilityKey)
        );
        TYPES.put(id, created);
        return created;
    }

    public static synchronized Optional<LegendaryArtifactType> byId(Identifier id) {
        return Optional.ofNullable(TYPES.get(id));
    }

    public static synchronized Collection<LegendaryArtifactType> values() {
        // Returns an unmodifiable snapshot, so later registrations do not show up in a list
        // already handed out.
        return Collections.unmodifiableList(TYPES.values().stream().toList());
    }

    public Identifier id() {
        return id;
    }

    public double hardChargeCap() {
        return hardChargeCap;
    }

    public boolean occupiesCombatAttunement() {
        return combatAttunement;
    }

    public int requiredRealm() {
        return requiredRealm;
    }

    public Optional<String> primaryAbilityKey() {
        return Optional.ofNullable(primaryAbilityKey);
    }

    public Optional<String> secondaryAbilityKey() {
        return Optional.ofNullable(secondaryAbilityKey);
    }

    public boolean supports(LegendaryArtifactService.AbilitySlot slot) {
        // Any slot other than PRIMARY is treated as the secondary slot.
        return slot == LegendaryArtifactService.AbilitySlot.PRIMARY
                ? primaryAbilityKey != null
                : secondaryAbilityKey != null;
    }

    public Optional<LegendaryArtifactItem> resolveItem() {
        LegendaryArtifactItem resolved;
        // A supplier that throws is treated as an unavailable item instead of passing the error to
        // callers.
        try {
            resolved = item.get();
        } catch (RuntimeException unavailable) {
            return Optional.empty();
        }
        // Rejects an item built for a different type instance, so a supplier pointing at the wrong
        // item resolves to empty.
        if (resolved == null || resolved.artifactType() != this) {
            return Optional.empty();
        }
        return Optional.of(resolved);
    }

    public Optional<ItemStack> createStack() {
        // Empty whenever `resolveItem` fails, so callers must handle a type that has no usable
        // item.
        return resolveItem().map(ItemStack::new);
    }

    private static String normalizeKey(String key) {
        return key == null || key.isBlank() ? null : key;
    }
}
