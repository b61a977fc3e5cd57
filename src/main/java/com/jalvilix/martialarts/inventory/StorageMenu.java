/*
 * Shows a storage ring's contents as a scrollable window of up to six rows above the player's
 * inventory, for a ring held in a hand or worn in the accessory slot. On the server, open loads
 * the ring's container component into a ScrollContainer, and the menu writes the full contents
 * back to the ring on every change and again on close. The client receives only the slot count and
 * source, so it gets a plain container the size of the window, and scrolling is requested through
 * menu button ids. Each action first checks that the same ring, with unchanged stored contents, is
 * still where it was opened, and closes the menu if not.
 */
package com.jalvilix.martialarts.inventory;

import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.item.StorageRingItem;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * The portable interface for a storage ring, opened from a held item or the
 * equipped accessory slot.
 */
public class StorageMenu extends AbstractContainerMenu implements AccessorySlot.LockingMenu {
    public static final int COLS = 9;
    public static final int MAX_VISIBLE_ROWS = 6;

    private final Container store;
    private final PortableItemSource source;
    /**
     * Last contents this menu wrote or loaded; validSource compares the ring's component against
     * it to detect edits made elsewhere.
     */
    private ItemContainerContents persistedContents;
    private final int totalSize;
    private final int visibleRows;
    private final int visible;
    private final int maxRowOffset;

    // Client-side constructor.
    public StorageMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf extra) {
        this(id, playerInv, extra.readVarInt(), null, PortableItemSource.read(extra));
    }

    // Server-side constructor, backed by the ring's loaded container.
    private StorageMenu(int id, Inventory playerInv, int slots, Container store, PortableItemSource source) {
        super(ModMenus.STORAGE.get(), id);
        this.totalSize = slots;
        int rows = slots / COLS;
        this.visibleRows = Math.min(MAX_VISIBLE_ROWS, rows);
        this.visible = visibleRows * COLS;
        // For example, an 81-slot ring has 9 rows, shows 6 of them as 54 slots, and can scroll by
        // up to 3 rows.
        this.maxRowOffset = rows - visibleRows;
        this.store = store != null ? store : new SimpleContainer(visible);
        this.source = source;
        this.persistedContents = source.stack().getOrDefault(
                DataComponents.CONTAINER,
                ItemContainerContents.EMPTY);
        // The window's slots address indices 0 to visible - 1, so a server store of another size
        // fails this check.
        checkContainerSize(this.store, visible);
        this.store.startOpen(playerInv.player);

        for (int r = 0; r < visibleRows; r++) {
            for (int c = 0; c < COLS; c++) {
                addSlot(new Slot(this.store, r * COLS + c, 8 + c * 18, 18 + r * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        // Accessories cannot be stored in the ring, and quickMoveStack applies the
                        // same rule.
                        return !AccessorySlot.isAccessory(stack);
                    }
                });
            }
        }

        // With 6 visible rows the main inventory starts at y 139 and the hotbar 58 pixels lower at
        // 197.
        int invY = 18 + visibleRows * 18 + 13;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < COLS; c++) {
                addSlot(guarded(playerInv, COLS + r * COLS + c, 8 + c * 18, invY + r * 18));
            }
        }
        for (int c = 0; c < COLS; c++) {
            addSlot(guarded(playerInv, c, 8 + c * 18, invY + 58));
        }

        if (!playerInv.player.level().isClientSide() && this.store instanceof ScrollContainer scroll) {
            // Only the server gets the listener; each change is saved without resyncing the
            // accessory, which happens only on close.
            scroll.setChangeListener(() -> saveIfValid(playerInv.player, scroll, false));
        }
    }

    private Slot guarded(Inventory inv, int index, int x, int y) {
        // Inventory slots the source reports as locked can neither be taken from nor placed into.
        if (source.locksInventorySlot(index)) {
            return new Slot(inv, index, x, y) {
                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            };
        }
        return new Slot(inv, index, x, y);
    }

    public int visibleRows() {
        return visibleRows;
    }

    public int maxRowOffset() {
        return maxRowOffset;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!ensureValid(player)) {
            return false;
        }
        // A button id is the requested row offset, valid from 0 to maxRowOffset; on the client the
        // store is never a ScrollContainer, so this only acts on the server.
        if (store instanceof ScrollContainer scroll && buttonId >= 0 && buttonId <= maxRowOffset) {
            scroll.setRowOffset(buttonId);
            broadcastChanges();
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client always treats the menu as valid; the server decides when to close it.
        return player.level().isClientSide()
                || (player.isAlive() && validSource(player));
    }

    @Override
    public boolean locksAccessorySlot() {
        return source.isAccessory();
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput input, Player player) {
        if (!ensureValid(player)) {
            return;
        }
        super.clicked(slotIndex, buttonNum, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int idx) {
        if (!ensureValid(p) || idx < 0 || idx >= slots.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack quickMoved = ItemStack.EMPTY;
        Slot slot = this.slots.get(idx);
        // Checking mayPickup stops shift-clicks from pulling items out of locked inventory slots.
        if (slot == null || !slot.hasItem() || !slot.mayPickup(p))
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        quickMoved = stack.copy();
        if (idx < visible) {
            if (!moveItemStackTo(stack, visible, this.slots.size(), true))
                return ItemStack.EMPTY;
        } else {
            // Accessories are refused here to match the store slots' mayPlace.
            if (AccessorySlot.isAccessory(stack) || !moveItemStackTo(stack, 0, visible, false))
                return ItemStack.EMPTY;
        }
        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        return quickMoved;
    }

    @Override
    public void removed(Player p) {
        if (!p.level().isClientSide() && store instanceof ScrollContainer scroll) {
            // The final save also syncs the accessory slot when the ring is worn.
            saveIfValid(p, scroll, true);
        }
        store.stopOpen(p);
        super.removed(p);
    }

    private boolean saveIfValid(Player player, ScrollContainer scroll, boolean syncAccessory) {
        if (!validSource(player)) {
            return false;
        }
        ItemStack sourceStack = source.stack();
        ItemContainerContents previous = persistedContents;
        // Entries past the ring's slot count that already exist in the stored component are kept.
        // For example, a 27-slot ring whose stored contents hold 30 entries writes indices 0-26
        // from the store and copies 27-29 unchanged.
        int storedSize = Math.max(totalSize, previous.getSlots());
        NonNullList<ItemStack> list = NonNullList.withSize(storedSize, ItemStack.EMPTY);
        for (int i = 0; i < totalSize; i++) {
            list.set(i, scroll.raw(i));
        }
        for (int i = totalSize; i < previous.getSlots(); i++) {
            list.set(i, previous.getStackInSlot(i));
        }
        ItemContainerContents updated = ItemContainerContents.fromItems(list);
        sourceStack.set(DataComponents.CONTAINER, updated);
        // Updating this right after writing keeps validSource passing for the menu's own later
        // saves.
        persistedContents = updated;
        // A held ring only needs the inventory marked changed on each save, while a worn ring is
        // synced only when the caller asks for it.
        if (source.isAccessory() && syncAccessory) {
            AccessorySlot.sync(player);
        } else if (!source.isAccessory()) {
            player.getInventory().setChanged();
        }
        return true;
    }

    private boolean validSource(Player player) {
        // Fails if the ring has moved, been replaced by another item or ring size, or had its
        // stored contents changed by anything other than this menu.
        return source.matches(player)
                && source.stack().getItem() instanceof StorageRingItem ring
                && ring.slots() == totalSize
                && source.stack()
                        .getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                        .equals(persistedContents);
    }

    private boolean ensureValid(Player player) {
        if (stillValid(player)) {
            return true;
        }
        if (!player.level().isClientSide()) {
            // Only the server closes the menu, since the client never sees it as invalid.
            player.closeContainer();
        }
        return false;
    }

    // ---- Opening helpers ----

    /** Open the ring in {@code hand}. Server-side. */
    public static void openHeld(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof StorageRingItem)) {
            return;
        }
        open(player, PortableItemSource.held(player, hand));
    }

    /** Open the ring in the equipped accessory slot. Server-side. */
    public static void openEquipped(ServerPlayer player) {
        ItemStack stack = AccessorySlot.get(player);
        if (!(stack.getItem() instanceof StorageRingItem)) {
            // Without an equipped ring the player gets a message and no menu opens.
            player.sendSystemMessage(Component.translatable("message.martialarts.ring_none"));
            return;
        }
        open(player, PortableItemSource.accessory(player));
    }

    private static void open(ServerPlayer player, PortableItemSource source) {
        ItemStack stack = source.stack();
        // Callers have already checked that the item is a StorageRingItem, so this cast holds.
        int total = ((StorageRingItem) stack.getItem()).slots();
        ScrollContainer store = load(stack, total);
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new StorageMenu(id, inv, total, store, source),
                stack.getHoverName()),
                buf -> {
                    // Written in the same order the client constructor reads: slot count, then the
                    // source.
                    buf.writeVarInt(total);
                    source.write(buf);
                });
    }

    private static ScrollContainer load(ItemStack stack, int total) {
        int rows = total / COLS;
        int visible = Math.min(MAX_VISIBLE_ROWS, rows) * COLS;
        ScrollContainer store = new ScrollContainer(total, visible);
        ItemContainerContents contents = stack.getOrDefault(
                DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        // The list is sized to the ring's slot count, so the store holds only those entries, and
        // saveIfValid carries any stored entries past that count over from the previous component.
        NonNullList<ItemStack> list = NonNullList.withSize(total, ItemStack.EMPTY);
        contents.copyInto(list);
        for (int i = 0; i < total; i++) {
            store.setRaw(i, list.get(i));
        }
        return store;
    }
}
