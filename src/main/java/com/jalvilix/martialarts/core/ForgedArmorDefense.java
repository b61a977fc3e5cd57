/*
 * Turns a player's worn armor into one damage-reduction fraction. Each piece is matched to one of
 * the mod's sets and adds that set's per-piece value, and the sum is clamped to the range 0 to
 * MAX_WARD. Both entry points feed the same pieceReduction lookup: one reads a Player's four armor
 * slots, the other walks any collection of stacks it is given.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Damage reduction granted by the bespoke armor sets, summed per worn piece
 * and capped at MAX_WARD.
 */
public final class ForgedArmorDefense {
    public static final float SPIRITSTEEL_PER_PIECE = 0.03F;
    public static final float ASTRAL_PER_PIECE = 0.05F;
    public static final float EMPYREAN_PER_PIECE = 0.075F;
    public static final float COLOSSUS_PLATE_WARD = 0.10F;
    public static final float MAX_WARD = 0.35F;

    private ForgedArmorDefense() {}

    /**
     * Only head, chest, legs and feet are read, so held items never count. A full Astral set gives
     * 4 × 0.05 = 0.20, and four Empyrean pieces give 4 × 0.075 = 0.30, both under the 0.35 cap.
     */
    public static float reductionFor(Player player) {
        float reduction = pieceReduction(player.getItemBySlot(EquipmentSlot.HEAD))
                + pieceReduction(player.getItemBySlot(EquipmentSlot.CHEST))
                + pieceReduction(player.getItemBySlot(EquipmentSlot.LEGS))
                + pieceReduction(player.getItemBySlot(EquipmentSlot.FEET));
        return Math.min(MAX_WARD, Math.max(0.0F, reduction));
    }

    /**
     * Counts every stack the iterable yields, so repeated or non-armor stacks each add their
     * value. An empty iterable yields 0.
     */
    public static float reductionFor(Iterable<ItemStack> armor) {
        float reduction = 0.0F;
        for (ItemStack stack : armor) reduction += pieceReduction(stack);
        return Math.min(MAX_WARD, Math.max(0.0F, reduction));
    }

    public static float pieceReduction(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0.0F;
        // Colossus plate is checked first and returns its flat ward. The set checks then run in
        // order, and the first match wins.
        if (stack.is(ModItems.COLOSSUS_PLATE.get())) return COLOSSUS_PLATE_WARD;
        if (isSpiritsteel(stack)) return SPIRITSTEEL_PER_PIECE;
        if (isAstral(stack)) return ASTRAL_PER_PIECE;
        if (isEmpyrean(stack)) return EMPYREAN_PER_PIECE;
        return 0.0F;
    }

    private static boolean isSpiritsteel(ItemStack stack) {
        return stack.is(ModItems.SPIRITSTEEL_HELMET.get())
                || stack.is(ModItems.SPIRITSTEEL_CHESTPLATE.get())
                || stack.is(ModItems.SPIRITSTEEL_LEGGINGS.get())
                || stack.is(ModItems.SPIRITSTEEL_BOOTS.get());
    }

    private static boolean isAstral(ItemStack stack) {
        return stack.is(ModItems.ASTRAL_HELMET.get()) || stack.is(ModItems.ASTRAL_CHESTPLATE.get())
                || stack.is(ModItems.ASTRAL_LEGGINGS.get()) || stack.is(ModItems.ASTRAL_BOOTS.get());
    }

    private static boolean isEmpyrean(ItemStack stack) {
        return stack.is(ModItems.EMPYREAN_HELMET.get()) || stack.is(ModItems.EMPYREAN_CHESTPLATE.get())
                || stack.is(ModItems.EMPYREAN_LEGGINGS.get()) || stack.is(ModItems.EMPYREAN_BOOTS.get());
    }
}
