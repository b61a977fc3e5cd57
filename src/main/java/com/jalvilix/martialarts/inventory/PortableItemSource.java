/*
 * Records where a container-backed item was opened from (a main-inventory slot, the offhand, or
 * the accessory slot) together with the exact ItemStack instance found there. matches re-reads
 * that location and compares by reference, so a menu stays valid only while that same stack object
 * remains in place. Only the inventory slot number crosses the network: write sends it or -1, and
 * read rebuilds an inventory or offhand source whose identity is empty.
 */
package com.jalvilix.martialarts.inventory;

import com.jalvilix.martialarts.core.AccessorySlot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One identity model for container-backed items opened from any persistent slot. */
final class PortableItemSource {
    private final Kind kind;
    private final int inventorySlot;
    private final ItemStack identity;

    private enum Kind { INVENTORY, OFFHAND, ACCESSORY }

    private PortableItemSource(Kind kind, int inventorySlot, ItemStack identity) {
        this.kind = kind;
        this.inventorySlot = inventorySlot;
        this.identity = identity;
    }

    static PortableItemSource held(Player player, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) {
            int slot = player.getInventory().getSelectedSlot();
            return new PortableItemSource(Kind.INVENTORY, slot, player.getInventory().getItem(slot));
        }
        // -1 marks no inventory slot; resolve never indexes with it for OFFHAND.
        return new PortableItemSource(Kind.OFFHAND, -1, player.getItemInHand(InteractionHand.OFF_HAND));
    }

    static PortableItemSource accessory(Player player) {
        return new PortableItemSource(Kind.ACCESSORY, -1, AccessorySlot.get(player));
    }

    static PortableItemSource read(RegistryFriendlyByteBuf buffer) {
        int slot = buffer.readVarInt();
        // Accessory sources also write -1, so they read back as OFFHAND; the rebuilt source has an
        // empty identity and never matches.
        return new PortableItemSource(slot >= 0 ? Kind.INVENTORY : Kind.OFFHAND, slot, ItemStack.EMPTY);
    }

    void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(kind == Kind.INVENTORY ? inventorySlot : -1);
    }

    ItemStack stack() {
        return identity;
    }

    boolean matches(Player player) {
        ItemStack current = resolve(player);
        // Reference equality: a stack replaced by an equal copy no longer matches, and an empty
        // identity never matches.
        return !identity.isEmpty() && current == identity && !current.isEmpty();
    }

    boolean locksInventorySlot(int slot) {
        return kind == Kind.INVENTORY && inventorySlot == slot;
    }

    boolean isAccessory() {
        return kind == Kind.ACCESSORY;
    }

    private ItemStack resolve(Player player) {
        return switch (kind) {
            // Out-of-range slots resolve to EMPTY rather than indexing the inventory.
            case INVENTORY -> inventorySlot >= 0 && inventorySlot < player.getInventory().getContainerSize()
                    ? player.getInventory().getItem(inventorySlot) : ItemStack.EMPTY;
            case OFFHAND -> player.getItemInHand(InteractionHand.OFF_HAND);
            case ACCESSORY -> AccessorySlot.get(player);
        };
    }
}
