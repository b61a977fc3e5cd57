/*
 * Drives a 3x3 shop grid of sect exchange stock, laid out above the player's 27 main inventory
 * slots and 9 hotbar slots, and mirrors 11 synced integers: nine per-slot prices, a contribution
 * value and a manager flag. On the server, a left or right pickup click on a stock slot becomes a
 * purchase on the block entity instead of a normal item move. Numbered menu buttons adjust prices.
 * Only managers may place, take or shift-move stock. startOpen in the constructor is paired with
 * stopOpen in removed.
 */
package com.jalvilix.martialarts.inventory;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.SectExchangeBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Menu for {@link SectExchangeBlockEntity}.
 */
public final class SectExchangeMenu extends AbstractContainerMenu {
    public static final int WIDTH = 230;
    public static final int HEIGHT = 194;
    public static final int STOCK_X = 14;
    public static final int STOCK_Y = 23;
    public static final int LISTING_X_STEP = 72;
    public static final int LISTING_Y_STEP = 24;
    public static final int INVENTORY_X = 35;
    public static final int INVENTORY_Y = 111;
    public static final int HOTBAR_Y = 169;
    public static final int PRICE_DECREASE_BASE = 0;
    /**
     * Evaluates to 16, so decrease buttons use ids 0-8 and increase buttons use ids 16-24, leaving
     * ids 9-15 unused.
     */
    public static final int PRICE_INCREASE_BASE = 9 * 2 - 2;

    private static final int INV_START = 9;
    /**
     * Evaluates to 45: menu slots 9-35 are the main inventory and 36-44 the hotbar.
     */
    private static final int INV_END = INV_START + 3 * 9 + 9;

    private final Container exchange;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    public SectExchangeMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        // On the client the exchange and data are empty placeholders; addDataSlots lets the
        // server's values for prices, contribution and manager flag arrive through normal data
        // sync.
        this(containerId, playerInventory, new SimpleContainer(9), new SimpleContainerData(11));
    }

    public SectExchangeMenu(
        int containerId,
        Inventory playerInventory,
        Container exchange,
        ContainerData data
    ) {
        super(ModMenus.SECT_EXCHANGE.get(), containerId);
        checkContainerSize(exchange, 9);
        checkContainerDataCount(data, 11);
        this.exchange = exchange;
        this.data = data;
        // Only a container that is a block entity gets a world position; the block and distance
        // check in stillValid uses this access.
        this.access = exchange instanceof BlockEntity blockEntity
            ? ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos())
            : ContainerLevelAccess.NULL;
        exchange.startOpen(playerInventory.player);

        for (int slot = 0; slot < 9; slot++) {
            final int column = slot % 3;
            final int row = slot / 3;
            // Slot i sits at column i % 3 and row i / 3, so slot 5 lands at column 2, row 1, which
            // is x 14 + 144 = 158 and y 23 + 24 = 47.
            addSlot(new Slot(exchange, slot, STOCK_X + column * LISTING_X_STEP, STOCK_Y + row * LISTING_Y_STEP) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return isManager() && exchange.canPlaceItem(getContainerSlot(), stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    return isManager();
                }
            });
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }

        addDataSlots(data);
    }

    @Override
    public boolean stillValid(Player player) {
        // Server players must also still pass the block entity's own access check, so losing
        // access closes the menu even while standing next to the block.
        return stillValid(access, player, ModBlocks.SECT_EXCHANGE.get())
            && (!(player instanceof ServerPlayer serverPlayer)
            || !(exchange instanceof SectExchangeBlockEntity blockEntity)
            || blockEntity.canAccess(serverPlayer));
    }

    public int price(int slot) {
        // Indices 0-8 read the synced price; any other index returns a fixed value without
        // touching the data.
        return slot >= 0 && slot < 9 ? data.get(slot) : 10000;
    }

    public int contribution() {
        return data.get(9);
    }

    public boolean isManager() {
        return data.get(10) != 0;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // Only server-side pickup clicks on stock slots backed by the real block entity are turned
        // into purchases; every other click, including clicks on the client, falls through to
        // normal slot handling.
        if (slotId >= 0 && slotId < 9
            && clickType == ContainerInput.PICKUP
            && (button == 0 || button == 1)
            && player instanceof ServerPlayer serverPlayer
            && exchange instanceof SectExchangeBlockEntity blockEntity) {
            blockEntity.purchase(serverPlayer, slotId);
            // Pushes the purchase's changes to stock and synced data out to the client at once.
            broadcastChanges();
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)
            || !(exchange instanceof SectExchangeBlockEntity blockEntity)) {
            return false;
        }
        final int slot;
        final int delta;
        // For example, id 18 falls in the increase range and becomes slot 2 with a delta of +1,
        // while id 12 matches neither range and is rejected.
        if (id >= PRICE_DECREASE_BASE && id < PRICE_DECREASE_BASE + 9) {
            slot = id - PRICE_DECREASE_BASE;
            delta = -1;
        } else if (id >= PRICE_INCREASE_BASE && id < PRICE_INCREASE_BASE + 9) {
            slot = id - PRICE_INCREASE_BASE;
            delta = 1;
        } else {
            return false;
        }
        boolean changed = blockEntity.adjustPrice(serverPlayer, slot, delta);
        if (changed) {
            broadcastChanges();
        }
        // Returning the block entity's result means a refused adjustment is reported as unhandled.
        return changed;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Non-managers get EMPTY, so shift-clicking does nothing for them in either direction.
        if (!isManager() || index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        if (index < INV_START) {
            // Stock goes back into the player's slots searching from the end, so the hotbar is
            // filled before the main inventory.
            if (!moveItemStackTo(source, INV_START, INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(source, 0, INV_START, false)) {
            int mainEnd = INV_START + 3 * 9;
            if (index < mainEnd) {
                if (!moveItemStackTo(source, mainEnd, INV_END, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(source, INV_START, mainEnd, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved; returning EMPTY ends the repeated shift-click
        // loop.
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, source);
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        exchange.stopOpen(player);
    }
}
