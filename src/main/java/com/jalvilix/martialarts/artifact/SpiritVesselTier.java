/*
 * Defines the five flying-vessel tiers as a fixed table of stats: passenger count, formation
 * slots, mastery requirements, fuel drain and capacity, horizontal and vertical speed, entity size
 * and seat layout. The constructor stores each value as given, except the seat list, which is
 * copied, and plain accessors read them back. A tier can be looked up by ordinal through byOrdinal
 * or by lower-case name through serializedName and byName, so reordering or renaming constants
 * changes what those lookups return.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.ModItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.item.Item;

public enum SpiritVesselTier {
    /**
     * Arguments follow the constructor order: passengers, formation slots, formation mastery,
     * prerequisite formation, fuel drain, fuel capacity, speed, vertical speed, dimensions,
     * artificer mastery, seats. This is the only tier with a null prerequisite and zero formation
     * mastery. In every tier the seat count equals the passenger count, here 3.
     */
    GRAND_SWORD(3, 1, 0, null, 1, 28_800, 0.34F, 0.22F, EntityDimensions.fixed(1.4F, 0.3F), 30, List.of(
            new Seat(0.0F, -0.55F),
            new Seat(-0.42F, 0.38F),
            new Seat(0.42F, 0.38F)
    )),
    SPIRIT_SKIFF(4, 2, 200, FormationType.VERDANT_BREATH, 2, 115_200, 0.27F, 0.18F, EntityDimensions.fixed(2.6F, 0.6F), 25, List.of(
            new Seat(0.0F, -0.95F),
            new Seat(-0.72F, 0.10F),
            new Seat(0.72F, 0.10F),
            new Seat(0.0F, 0.92F)
    )),
    CLOUD_CUTTER(6, 3, 400, FormationType.FIVE_SWORD_KILLING, 4, 230_400, 0.23F, 0.15F, EntityDimensions.fixed(3.7F, 0.72F), 50, List.of(
            new Seat(0.0F, -1.55F),
            new Seat(-0.85F, -0.48F),
            new Seat(0.85F, -0.48F),
            new Seat(-0.85F, 0.70F),
            new Seat(0.85F, 0.70F),
            new Seat(0.0F, 1.48F)
    )),
    HEAVENLY_BARGE(10, 4, 650, FormationType.VOID_PASSAGE, 7, 460_800, 0.18F, 0.12F, EntityDimensions.fixed(4.8F, 0.92F), 75, List.of(
            new Seat(0.0F, -2.25F),
            new Seat(-1.25F, -1.20F),
            new Seat(1.25F, -1.20F),
            new Seat(-1.25F, -0.05F),
            new Seat(1.25F, -0.05F),
            new Seat(-1.25F, 1.10F),
            new Seat(1.25F, 1.10F),
            new Seat(-0.62F, 2.12F),
            new Seat(0.62F, 2.12F),
            new Seat(0.0F, 0.52F)
    )),
    /**
     * hasMobileBase is true only for this tier.
     */
    CLOUD_PALACE_ARK(16, 4, 900, FormationType.SECT_BOUNDARY_WARD, 10, 921_600, 0.14F, 0.10F, EntityDimensions.fixed(8.4F, 1.20F), 100, List.of(
            new Seat(0.0F, -3.15F),
            new Seat(-1.25F, -2.30F),
            new Seat(1.25F, -2.30F),
            new Seat(-2.35F, -1.25F),
            new Seat(0.0F, -1.25F),
            new Seat(2.35F, -1.25F),
            new Seat(-2.35F, 0.0F),
            new Seat(0.0F, 0.0F),
            new Seat(2.35F, 0.0F),
            new Seat(-2.35F, 1.25F),
            new Seat(0.0F, 1.25F),
            new Seat(2.35F, 1.25F),
            new Seat(-1.80F, 2.45F),
            new Seat(0.0F, 2.45F),
            new Seat(1.80F, 2.45F),
            new Seat(0.0F, 3.25F)
    ));

    private final int passengers;
    private final int formationSlots;
    private final int requiredFormationMastery;
    private final FormationType prerequisiteFormation;
    private final int fuelDrain;
    private final int fuelCapacity;
    private final float speed;
    private final float verticalSpeed;
    private final EntityDimensions dimensions;
    private final int requiredArtificerMastery;
    private final List<Seat> seats;

    SpiritVesselTier(int passengers, int formationSlots, int requiredFormationMastery,
                     FormationType prerequisiteFormation, int fuelDrain, int fuelCapacity, float speed,
                     float verticalSpeed, EntityDimensions dimensions, int requiredArtificerMastery,
                     List<Seat> seats) {
        this.passengers = passengers;
        this.formationSlots = formationSlots;
        this.requiredFormationMastery = requiredFormationMastery;
        this.prerequisiteFormation = prerequisiteFormation;
        this.fuelDrain = fuelDrain;
        this.fuelCapacity = fuelCapacity;
        this.speed = speed;
        this.verticalSpeed = verticalSpeed;
        this.dimensions = dimensions;
        this.requiredArtificerMastery = requiredArtificerMastery;
        // List.copyOf makes an unmodifiable copy, so callers of seats() can't change the layout;
        // it throws on a null list or a null seat.
        this.seats = List.copyOf(seats);
    }

    public int passengers() { return this.passengers; }
    public int formationSlots() { return this.formationSlots; }
    public int requiredFormationMastery() { return this.requiredFormationMastery; }
    public FormationType prerequisiteFormation() { return this.prerequisiteFormation; }
    public int fuelDrain() { return this.fuelDrain; }
    public int fuelCapacity() { return this.fuelCapacity; }
    public float speed() { return this.speed; }
    public float verticalSpeed() { return this.verticalSpeed; }
    public EntityDimensions dimensions() { return this.dimensions; }
    public int requiredArtificerMastery() { return this.requiredArtificerMastery; }
    public List<Seat> seats() { return this.seats; }
    /**
     * This is true for every tier except GRAND_SWORD, which is also the only tier whose
     * prerequisiteFormation is null.
     */
    public boolean needsLiftFormation() { return this != GRAND_SWORD; }
    public boolean hasMobileBase() { return this == CLOUD_PALACE_ARK; }
    /**
     * For example, CLOUD_CUTTER gives spirit_vessel.martialarts.cloud_cutter.
     */
    public String translationKey() { return "spirit_vessel.martialarts." + name().toLowerCase(Locale.ROOT); }
    /**
     * Gives the lower-case constant name, such as heavenly_barge, which byName matches against.
     */
    public String serializedName() { return name().toLowerCase(Locale.ROOT); }
    /**
     * The first four tiers resolve through ModItems holders; the ark is looked up in the item
     * registry by the id martialarts:cloud_palace_ark_hull.
     */
    public Item item() {
        return switch (this) {
            case GRAND_SWORD -> ModItems.GRAND_FLYING_SWORD.get();
            case SPIRIT_SKIFF -> ModItems.SPIRIT_SKIFF_HULL.get();
            case CLOUD_CUTTER -> ModItems.CLOUD_CUTTER_HULL.get();
            case HEAVENLY_BARGE -> ModItems.HEAVENLY_BARGE_HULL.get();
            case CLOUD_PALACE_ARK -> BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("martialarts", "cloud_palace_ark_hull"));
        };
    }

    /**
     * Any ordinal outside 0..4, such as -1 or 5, returns GRAND_SWORD instead of throwing.
     */
    public static SpiritVesselTier byOrdinal(int ordinal) {
        SpiritVesselTier[] values = values();
        return ordinal < 0 || ordinal >= values.length ? GRAND_SWORD : values[ordinal];
    }

    /**
     * A null or blank name returns fallback. Otherwise the name is compared case-insensitively
     * with each serializedName, so cloud_cutter and CLOUD_CUTTER both give CLOUD_CUTTER, and an
     * unknown name gives fallback.
     */
    public static SpiritVesselTier byName(String name, SpiritVesselTier fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        for (SpiritVesselTier tier : values()) {
            if (tier.serializedName().equalsIgnoreCase(name)) {
                return tier;
            }
        }
        return fallback;
    }

    /**
     * Gives one seat position as x and z values; each tier lists one seat per passenger.
     */
    public record Seat(float x, float z) {}
}
