/*
 * Holds a fixed table of beast species, each tied to a deferred entity type, a taming
 * classification, realm and mastery thresholds, bond and trust values, an offering item, an
 * essence cost, a calm-health fraction and a capability set. Numeric values are clamped once in
 * the constructor. Lookups map a live entity, an entity type or a registry id string back to its
 * species by scanning the enum in declaration order.
 */
package com.jalvilix.martialarts.beasttaming;

import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.item.ModItems;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/** Taming suitability data for each beast species. */
public final class BeastTamingProfiles {
    /**
     * Tameability and breedability come from the constant alone: only UNTAMEABLE fails tameable(),
     * and only DOMESTIC_BREEDABLE passes breedable().
     */
    public enum Classification {
        DOMESTIC_BREEDABLE, TAMEABLE_STERILE, UNTAMEABLE;
        public boolean tameable() { return this != UNTAMEABLE; }
        public boolean breedable() { return this == DOMESTIC_BREEDABLE; }
    }

    public enum Capability { COMBAT, GROUND_MOUNT, AIR_MOUNT, AQUATIC, MATERIAL, BREEDING, TANK }

    /**
     * Untameable constants use the two-argument constructor; the rest pass realm, mastery, bond
     * weight, trust, offering, essence cost, calm fraction and capabilities, in that order.
     */
    public enum Species {
        SPIRIT_BOAR(ModEntities.SPIRIT_BOAR, Classification.DOMESTIC_BREEDABLE, 0, 0, 1, 3,
            ModItems.SPIRIT_RICE_GRAIN, 1, 0.45, Capability.COMBAT, Capability.MATERIAL, Capability.BREEDING),
        DIRE_WOLF(ModEntities.DIRE_WOLF, Classification.TAMEABLE_STERILE, 2, 30, 2, 6,
            ModItems.SPIRIT_BOAR_MEAT, 4, 0.35, Capability.COMBAT),
        STONE_BEAST(ModEntities.STONE_BEAST, Classification.TAMEABLE_STERILE, 3, 70, 4, 10,
            ModItems.IRON_BARK_ROOT_MATURE, 8, 0.25, Capability.COMBAT, Capability.TANK),
        JADE_SERPENT(ModEntities.JADE_SERPENT, Classification.UNTAMEABLE),
        STONE_COLOSSUS(ModEntities.STONE_COLOSSUS, Classification.UNTAMEABLE),
        AZURE_DRAGON(ModEntities.AZURE_DRAGON, Classification.UNTAMEABLE),
        VERMILION_PHOENIX(ModEntities.VERMILION_PHOENIX, Classification.UNTAMEABLE),
        WHITE_TIGER(ModEntities.WHITE_TIGER, Classification.UNTAMEABLE),
        BLACK_TORTOISE(ModEntities.BLACK_TORTOISE, Classification.UNTAMEABLE),
        SPIRIT_CRANE(ModEntities.SPIRIT_CRANE, Classification.TAMEABLE_STERILE, 2, 45, 2, 6,
            ModItems.SPIRIT_RICE_GRAIN, 4, 1.0, Capability.COMBAT, Capability.AIR_MOUNT, Capability.MATERIAL),
        DEMON_APE(ModEntities.DEMON_APE, Classification.UNTAMEABLE),
        QI_STAG(ModEntities.QI_STAG, Classification.TAMEABLE_STERILE, 1, 15, 1, 4,
            ModItems.CLOUD_LOTUS_YOUNG, 2, 0.5, Capability.COMBAT, Capability.GROUND_MOUNT, Capability.MATERIAL),
        FLOOD_DRAGON(ModEntities.FLOOD_DRAGON, Classification.UNTAMEABLE),
        KUN(ModEntities.KUN, Classification.UNTAMEABLE),
        INK_KRAKEN(ModEntities.INK_KRAKEN, Classification.UNTAMEABLE),
        MOON_JELLY(ModEntities.MOON_JELLY, Classification.TAMEABLE_STERILE, 1, 20, 1, 4,
            ModItems.MOONDEW_ORCHID_YOUNG, 2, 1.0, Capability.AQUATIC, Capability.MATERIAL),
        SPIRIT_KOI(ModEntities.SPIRIT_KOI, Classification.DOMESTIC_BREEDABLE, 0, 0, 1, 3,
            ModItems.COMMON_RICE_GRAIN, 1, 1.0, Capability.AQUATIC, Capability.MATERIAL, Capability.BREEDING);

        /**
         * Kept as a supplier and resolved on each call of entityType(), so the registered type is
         * read only when a lookup runs.
         */
        private final Supplier<? extends EntityType<? extends LivingEntity>> entityType;
        private final Classification classification;
        private final int requiredRealm;
        private final int requiredMastery;
        private final int bondWeight;
        private final int trustRequired;
        private final Supplier<? extends Item> offering;
        private final int essenceCost;
        private final double calmHealthFraction;
        private final Set<Capability> capabilities;

        /**
         * Untameable profile: realm and mastery requirements of Integer.MAX_VALUE, zero bond,
         * trust and essence, no offering, a calm fraction of 0.0 and an empty capability set.
         */
        Species(Supplier<? extends EntityType<? extends LivingEntity>> entityType, Classification classification) {
            this(entityType, classification, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0, null, 0, 0.0);
        }
        Species(Supplier<? extends EntityType<? extends LivingEntity>> entityType, Classification classification, int requiredRealm,
                int requiredMastery, int bondWeight, int trustRequired, Supplier<? extends Item> offering,
                int essenceCost, double calmHealthFraction, Capability... capabilities) {
            this.entityType = entityType;
            this.classification = classification;
            this.requiredRealm = requiredRealm; this.requiredMastery = requiredMastery;
            // Out-of-range inputs are clamped rather than rejected: bond weight to 0–8, trust to
            // 0–32 and essence cost to 0–64, so an essenceCost of 100 is stored as 64 and -3 as 0.
            this.bondWeight = Math.max(0, Math.min(8, bondWeight));
            this.trustRequired = Math.max(0, Math.min(32, trustRequired));
            this.offering = offering; this.essenceCost = Math.max(0, Math.min(64, essenceCost));
            // Clamped to 0.0–1.0; several species sit at the upper bound of 1.0.
            this.calmHealthFraction = Math.max(0.0, Math.min(1.0, calmHealthFraction));
            // EnumSet.of(first, rest) needs at least one element, hence the empty check. The first
            // capability appears twice in the call, which the set collapses, and Set.copyOf yields
            // an unmodifiable set.
            this.capabilities = capabilities.length == 0 ? Set.of() : Set.copyOf(EnumSet.of(capabilities[0], capabilities));
        }

        public EntityType<? extends LivingEntity> entityType() { return entityType.get(); }
        public Classification classification() { return classification; }
        public boolean tameable() { return classification.tameable(); }
        public boolean breedable() { return classification.breedable(); }
        /**
         * Hard-coded to two constants instead of derived from the classification. These are the
         * same two that are DOMESTIC_BREEDABLE, so a new breeding species must also be added here
         * to appear in breedableSpecies().
         */
        public boolean liveBreedable() { return this == SPIRIT_BOAR || this == SPIRIT_KOI; }
        public int requiredRealm() { return requiredRealm; }
        public int requiredMastery() { return requiredMastery; }
        public int bondWeight() { return bondWeight; }
        public int trustRequired() { return trustRequired; }
        /**
         * Empty for untameable species, whose offering supplier is null; otherwise the supplier is
         * resolved on each call.
         */
        public Optional<Item> offering() { return Optional.ofNullable(offering).map(Supplier::get); }
        public int essenceCost() { return essenceCost; }
        public double calmHealthFraction() { return calmHealthFraction; }
        public Set<Capability> capabilities() { return capabilities; }
        public boolean has(Capability capability) { return capabilities.contains(capability); }
        /**
         * Full registry key as namespace:path text, looked up again from the resolved entity type
         * on every call.
         */
        public String id() { return BuiltInRegistries.ENTITY_TYPE.getKey(entityType()).toString(); }
        /**
         * Returns the text after the first colon, or the whole id if there is none; for example
         * "a:b_c" gives "b_c".
         */
        public String path() { String id = id(); int separator = id.indexOf(':'); return separator < 0 ? id : id.substring(separator + 1); }
        /**
         * Lower-cases the enum name with Locale.ROOT, so TAMEABLE_STERILE becomes
         * "tameable_sterile".
         */
        public String classificationId() { return classification.name().toLowerCase(Locale.ROOT); }
    }

    private BeastTamingProfiles() {}
    /**
     * Linear scan comparing by reference, so the argument must be the same registered EntityType
     * instance; null or an unlisted type yields empty.
     */
    public static Optional<Species> find(EntityType<?> type) {
        if (type == null) return Optional.empty();
        for (Species species : Species.values()) if (species.entityType() == type) return Optional.of(species);
        return Optional.empty();
    }
    public static Optional<Species> find(LivingEntity entity) { return entity == null ? Optional.empty() : find(entity.getType()); }
    public static Optional<Species> byId(String id) {
        if (id == null) return Optional.empty();
        // Trimmed and lower-cased, then matched against the full namespaced id. " A:B " therefore
        // matches "a:b", but a bare path without its namespace never matches.
        String canonical = id.strip().toLowerCase(Locale.ROOT);
        return List.of(Species.values()).stream().filter(species -> species.id().equals(canonical)).findFirst();
    }
    /**
     * Filters on liveBreedable rather than breedable, keeping declaration order; the returned list
     * is unmodifiable.
     */
    public static List<Species> breedableSpecies() { return List.of(Species.values()).stream().filter(Species::liveBreedable).toList(); }
}
