/*
 * Keeps each player's worn accessory in a data attachment apart from the inventory. equip and
 * unequip move it between that slot and the hand or inventory through set, which resyncs public
 * appearance on the server, after first closing any open menu that says it locks the slot.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.item.BackpackItem;
import com.jalvilix.martialarts.item.ProvisionGourdItem;
import com.jalvilix.martialarts.item.StorageRingItem;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The separate wearable generic-accessory slot and its hand interactions. */
public final class AccessorySlot {
    private AccessorySlot() { }

    public static ItemStack get(Player player) {
        return player.getData(ModAttachments.ACCESSORY.get());
    }

    /**
     * Writes the attachment only; the explicit syncData push happens in sync, not here.
     */
    public static void set(Player player, ItemStack stack) {
        player.setData(ModAttachments.ACCESSORY.get(), stack);
        if (!player.level().isClientSide) {
            PublicAppearance.sync(player, MartialData.get(player));
        }
    }

    public static void sync(Player player) {
        if (!player.level().isClientSide) {
            player.syncData(ModAttachments.ACCESSORY.get());
            PublicAppearance.sync(player, MartialData.get(player));
        }
    }

    public static boolean isAccessory(ItemStack stack) {
        return stack.getItem() instanceof BackpackItem
                || stack.getItem() instanceof StorageRingItem
                || stack.getItem() instanceof ProvisionGourdItem;
    }

    public static boolean isWearingBackpack(Player player) {
        return get(player).getItem() instanceof BackpackItem;
    }

    /** Swaps the held accessory with the current wearable item, preserving both. */
    public static boolean equip(Player player, InteractionHand hand) {
        // Runs before the accessory check, so a locking menu closes even when the held item is
        // rejected.
        closeLockedMenu(player);
        ItemStack held = player.getItemInHand(hand);
        if (!isAccessory(held)) {
            return false;
        }
        ItemStack worn = get(player);
        set(player, held);
        // If nothing was worn, the hand receives the empty stack, so the held item simply moves to
        // the slot.
        player.setItemInHand(hand, worn);
        return true;
    }

    /** Returns the current wearable item to the inventory, dropping it only if the inventory is full. */
    public static boolean unequip(Player player) {
        closeLockedMenu(player);
        ItemStack worn = get(player);
        if (worn.isEmpty()) {
            return false;
        }
        set(player, ItemStack.EMPTY);
        // add returns false when the inventory cannot take the stack, and the stack is then
        // dropped instead.
        if (!player.getInventory().add(worn)) {
            player.drop(worn, false);
        }
        return true;
    }

    private static void closeLockedMenu(Player player) {
        if (!player.level().isClientSide && player.containerMenu instanceof LockingMenu locking
                && locking.locksAccessorySlot()) {
            player.closeContainer();
        }
    }

    /**
     * Menus implement this to be closed before the worn accessory changes.
     */
    public interface LockingMenu {
        boolean locksAccessorySlot();
    }
}
