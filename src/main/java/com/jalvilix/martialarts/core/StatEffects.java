/*
 * Rebuilds the player's attribute modifiers from MartialData: body-level attack, style-based
 * damage, movement speed, attack speed and reach, plus removal of the body and realm health
 * modifiers. Every modifier goes through apply, which removes it by its fixed id and re-adds it
 * only when active, so recalc can run repeatedly without stacking bonuses. Health is then refilled
 * if reconcileMaximum reports a migration, and clamped to the new maximum.
 */
package com.jalvilix.martialarts.core;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class StatEffects {
  /** Attack damage added per body level above the first. */
  public static final double BODY_ATTACK_PER_LEVEL = 0.35;

  private static final Identifier BODY_HEALTH_ID = Identifier.fromNamespaceAndPath("martialarts", "body_health");
  private static final Identifier REALM_HEALTH_ID = Identifier.fromNamespaceAndPath("martialarts", "realm_health");
  private static final Identifier BODY_DAMAGE_ID = Identifier.fromNamespaceAndPath("martialarts", "body_damage");
  private static final Identifier STYLE_DAMAGE_ID = Identifier.fromNamespaceAndPath("martialarts", "style_damage");
  private static final Identifier STYLE_SPEED_ID = Identifier.fromNamespaceAndPath("martialarts", "style_speed");
  private static final Identifier STYLE_ATTACK_SPEED_ID = Identifier.fromNamespaceAndPath("martialarts", "style_attack_speed");
  private static final Identifier STYLE_REACH_ID = Identifier.fromNamespaceAndPath("martialarts", "style_reach");

    public static void recalc(Player player) {
        MartialData data = MartialData.get(player);
        boolean migratedBody = BodyHealthService.reconcileMaximum(player);
        // Passing active as false only strips any body health modifier; nothing here adds one
        // back.
        apply(player.getAttribute(Attributes.MAX_HEALTH), BODY_HEALTH_ID, 0,
                AttributeModifier.Operation.ADD_VALUE, false);
        // Flat bonus above level 1: body level 5 adds 4 × 0.35 = 1.4 damage, and level 1 or below
        // adds nothing.
        apply(player.getAttribute(Attributes.ATTACK_DAMAGE), BODY_DAMAGE_ID,
                (data.bodyLevel - 1) * BODY_ATTACK_PER_LEVEL, AttributeModifier.Operation.ADD_VALUE,
                data.bodyLevel > 1);
        // The realm health modifier is only removed, never re-added.
        apply(player.getAttribute(Attributes.MAX_HEALTH), REALM_HEALTH_ID, 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, false);
        // ADD_MULTIPLIED_TOTAL scales the final value, so 0.10 makes attack damage 1.10 times its
        // total.
        double damageBonus = switch (data.style) {
            case TIGER, THUNDER -> 0.10;
            case DEMON_SPEAR, BLOOD_DEMON -> 0.15;
            default -> 0;
        };
        apply(player.getAttribute(Attributes.ATTACK_DAMAGE), STYLE_DAMAGE_ID,
                damageBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, damageBonus > 0);
        double speedBonus = switch (data.style) {
            case THUNDER, CRANE, VOID -> 0.10;
            default -> 0;
        };
        apply(player.getAttribute(Attributes.MOVEMENT_SPEED), STYLE_SPEED_ID, speedBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, speedBonus > 0);
        // Attack-speed remains multiplicative over Minecraft's per-item base value.
        double attackSpeedBonus = switch (data.style) {
            case THUNDER -> 0.15;
            case SERPENT -> 0.10;
            default -> 0;
        };
        apply(player.getAttribute(Attributes.ATTACK_SPEED), STYLE_ATTACK_SPEED_ID,
                attackSpeedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, attackSpeedBonus > 0);
        // Only DEMON_SPEAR gets 0.75 extra interaction range; every other style has the modifier
        // removed.
        apply(player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE), STYLE_REACH_ID, 0.75,
                AttributeModifier.Operation.ADD_VALUE, data.style == FightingStyle.DEMON_SPEAR);
        // Refill health after a body migration, then clamp health to the maximum.
        if (migratedBody) player.setHealth(player.getMaxHealth());
        // Removing or shrinking health modifiers can leave current health above the new maximum,
        // so it is clamped.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * A null instance is skipped. Removing before adding lets a changed amount replace the old
     * modifier under the same id.
     */
    private static void apply(AttributeInstance instance, Identifier id, double amount,
                              AttributeModifier.Operation operation, boolean active) {
        if (instance == null) return;
        instance.removeModifier(id);
        if (active) {
            instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }
}
