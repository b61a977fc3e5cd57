/*
 * Maps the four humanoid armor slots to fixed indices 0 to 3 (head, chest, legs, feet) and reads
 * or replaces a player's cosmetic armor set, which is kept as player data. set stores the EMPTY
 * set in place of null, so sets written through it are never null.
 */
package com.jalvilix.martialarts.core;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CosmeticArmor {
    private static final List<EquipmentSlot> SLOTS = List.of(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET);

    private CosmeticArmor() {}

    public static CosmeticArmorData get(Player player) {
        return player.getData(ModAttachments.COSMETIC_ARMOR);
    }

    public static void set(Player player, CosmeticArmorData data) {
        player.setData(ModAttachments.COSMETIC_ARMOR,
                data == null ? CosmeticArmorData.EMPTY : data);
    }

    public static CosmeticArmorData of(ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
        return new CosmeticArmorData(head, chest, legs, feet);
    }

    /**
     * Returns -1 for any slot not in the list, such as MAINHAND.
     */
    public static int indexOf(EquipmentSlot slot) {
        return SLOTS.indexOf(slot);
    }

    public static int slotCount() {
        return SLOTS.size();
    }

    /**
     * Throws IndexOutOfBoundsException for any index outside 0 to slotCount() - 1.
     */
    public static EquipmentSlot slotAt(int index) {
        return SLOTS.get(index);
    }
}
