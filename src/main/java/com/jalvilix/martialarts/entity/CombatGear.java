package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Equips a non-player mob with a style weapon and an outfit. Drop chances for the
 * equipped gear are kept low.
 */
public class CombatGear {

    /** The signature weapon for a style, or {@code null} for a bare-handed style. */
    public static Item styleWeapon(FightingStyle style) {
        // Null marks a bare-handed style; every FightingStyle constant must map to an item or
        // null.
        return switch (style) {
            case TIGER, THUNDER, NONE -> null;
            case DRAGON, SHADOW, PHOENIX -> ModItems.STAFF.get();
            case CRANE, SERPENT, BLOOD_DEMON -> ModItems.SABER.get();
            case DEMON_SPEAR -> ModItems.SPEAR.get();
            case VOID -> ModItems.SWORD.get();
        };
    }

    /**
     * Give {@code mob} its style weapon in the main hand with probability {@code styleWeaponChance}.
     * A mob with style NONE has a 40% chance to get a random weapon instead.
     */
    public static void equipWeapon(Mob mob, FightingStyle style, float styleWeaponChance) {
        RandomSource r = mob.getRandom();
        Item weapon = styleWeapon(style);
        // A NONE mob gets a weapon 40% of the time, picked uniformly, so each of the four has a
        // 10% chance.
        if (weapon == null && style == FightingStyle.NONE && r.nextFloat() < 0.4f) {
            Item[] pool = {ModItems.SWORD.get(), ModItems.SABER.get(), ModItems.SPEAR.get(), ModItems.STAFF.get()};
            weapon = pool[r.nextInt(pool.length)];
        } else if (weapon != null && r.nextFloat() > styleWeaponChance) {
            weapon = null;
        }
        if (weapon != null) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapon));
            mob.setDropChance(EquipmentSlot.MAINHAND, 0.05f);
        }
    }

    /**
     * Give {@code mob} a top (chest) and bottoms (legs), each with its own chance,
     * replacing whatever those slots held.
     */
    public static void equipOutfit(Mob mob, Item top, Item pants, float topChance, float pantsChance) {
        RandomSource r = mob.getRandom();
        // Each piece has its own independent roll, so chances of 0.5 and 0.5 give a full outfit
        // 25% of the time; 1.0 always equips.
        if (r.nextFloat() < topChance) {
            mob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(top));
            mob.setDropChance(EquipmentSlot.CHEST, 0.04f);
        }
        if (r.nextFloat() < pantsChance) {
            mob.setItemSlot(EquipmentSlot.LEGS, new ItemStack(pants));
            mob.setDropChance(EquipmentSlot.LEGS, 0.04f);
        }
    }
}
