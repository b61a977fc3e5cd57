/*
 * Gives each beast a fixed bonus between 0 and 0.5, hashed from its UUID, and applies it as
 * permanent modifiers on health, damage, speed, armor, toughness and knockback resistance. A
 * follow-range modifier doubles as a marker that stores the raw bonus. Because of that marker,
 * ensureApplied does its work only once per beast, and multiplier can read the bonus back later.
 */
package com.jalvilix.martialarts.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * An individual-strength scalar rolled once from the beast's immutable
 * UUID and stored as permanent attribute modifiers.
 */
public final class BeastIndividualStrength {
    public static final double MAX_BONUS = 0.5D;
    /**
     * Equals the speed modifier's ceiling, since 0.5 × 0.2 = 0.1.
     */
    public static final double MAX_SPEED_BONUS = 0.1D;

    private static final Identifier MARKER_ID = id("beast_strength_roll");
    private static final Identifier HEALTH_ID = id("beast_strength_health");
    private static final Identifier DAMAGE_ID = id("beast_strength_damage");
    private static final Identifier SPEED_ID = id("beast_strength_speed");
    private static final Identifier ARMOR_ID = id("beast_strength_armor");
    private static final Identifier TOUGHNESS_ID = id("beast_strength_toughness");
    private static final Identifier KNOCKBACK_ID = id("beast_strength_knockback");

    private BeastIndividualStrength() {}

    public static void ensureApplied(Mob beast) {
        if (beast.level().isClientSide()) return;
        AttributeInstance marker = beast.getAttribute(Attributes.FOLLOW_RANGE);
        // If the marker is already present, the roll was applied before and nothing is added
        // again.
        if (marker == null || marker.getModifier(MARKER_ID) != null) return;

        // Keep the same health fraction once the max-health modifier is added.
        double oldMaximum = Math.max(1.0D, beast.getMaxHealth());
        // For example, 15 of 20 health gives 0.75. With a bonus of 0.3, a base of 20 becomes a
        // maximum of 26, and health is set to 19.5.
        double healthFraction = Math.max(0.0D, Math.min(1.0D, beast.getHealth() / oldMaximum));
        double bonus = deterministicBonus(beast.getUUID().getMostSignificantBits(),
                beast.getUUID().getLeastSignificantBits());
        addPermanent(marker, MARKER_ID, bonus, AttributeModifier.Operation.ADD_VALUE);
        addPermanent(beast.getAttribute(Attributes.MAX_HEALTH), HEALTH_ID, bonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addPermanent(beast.getAttribute(Attributes.ATTACK_DAMAGE), DAMAGE_ID, bonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addPermanent(beast.getAttribute(Attributes.MOVEMENT_SPEED), SPEED_ID, bonus * 0.2D,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addPermanent(beast.getAttribute(Attributes.ARMOR), ARMOR_ID, bonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addPermanent(beast.getAttribute(Attributes.ARMOR_TOUGHNESS), TOUGHNESS_ID, bonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addPermanent(beast.getAttribute(Attributes.KNOCKBACK_RESISTANCE), KNOCKBACK_ID,
                bonus * 0.1D, AttributeModifier.Operation.ADD_VALUE);
        // getMaxHealth already includes the new health modifier at this point.
        beast.setHealth((float) (beast.getMaxHealth() * healthFraction));
    }

    public static double multiplier(Mob beast) {
        AttributeInstance marker = beast.getAttribute(Attributes.FOLLOW_RANGE);
        AttributeModifier modifier = marker == null ? null : marker.getModifier(MARKER_ID);
        // Clamps the stored amount to 0 to 0.5, so the result stays between 1.0 and 1.5. A beast
        // without the marker gets 1.0.
        return modifier == null ? 1.0D
                : 1.0D + Math.max(0.0D, Math.min(MAX_BONUS, modifier.amount()));
    }

    public static float scaledDamage(Mob beast, float baselineDamage) {
        return (float) (baselineDamage * multiplier(beast));
    }

    public static double deterministicBonus(long most, long least) {
        // Both UUID halves are mixed, so a beast always gets the same bonus after reloads.
        long mixed = mix64(most ^ Long.rotateLeft(least, 29));
        // floorMod gives 0 to 500 whatever the sign, so the bonus runs from 0.000 to 0.500 in
        // steps of 0.001.
        return Math.floorMod(mixed, 501L) / 1000.0D;
    }

    private static long mix64(long value) {
        // Xor-shifts and multiplications spread nearby inputs across very different results.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static void addPermanent(AttributeInstance instance, Identifier id, double amount,
                                     AttributeModifier.Operation operation) {
        // Skips missing attributes and never replaces an existing modifier with the same id.
        if (instance != null && instance.getModifier(id) == null) {
            instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
