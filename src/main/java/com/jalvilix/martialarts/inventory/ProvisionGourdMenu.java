/*
 * Opens a three-slot food store kept in a provision gourd's CONTAINER component, from either hand
 * or the accessory slot. On the server, open loads the component into a TrackedContainer capped at
 * four per food item, and each change to it writes the slots back to the source stack; closing
 * writes once more. Each write first checks that the same stack is still in its source and that
 * its component still equals the last value this menu wrote, so a swapped or externally edited
 * gourd stops saves and closes the menu on the next click. The inventory slot holding the gourd is
 * locked.
 */
package com.jalvilix.martialarts.inventory;

import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.item.ProvisionGourdItem;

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

/** Three-slot food store backed by the provision gourd's container data. */
public final class ProvisionGourdMenu extends AbstractContainerMenu implements AccessorySlot.LockingMenu {
    public static final int SIZE = 3;

    private final Container provisions;
    private final PortableItemSource source;
    /**
     * Last CONTAINER value read or written by this menu; validSource compares the stack against it
     * to detect outside edits.
     */
    private ItemContainerContents persistedContents;

    public ProvisionGourdMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf extra) {
        // Client side: an empty container and a source rebuilt from the slot number, whose stack
        // is empty, so persistedContents starts as EMPTY.
        this(id, playerInventory, new SimpleContainer(SIZE), PortableItemSource.read(extra));
    }

    private ProvisionGourdMenu(int id, Inventory playerInventory, Container provisions,
                               PortableItemSource source) {
        super(ModMenus.PROVISION_GOURD.get(), id);
        checkContainerSize(provisions, SIZE);
        this.provisions = provisions;
        this.source = source;
        ItemStack stack = source.stack();
        this.persistedContents = stack.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY);
        provisions.startOpen(playerInventory.player);

        for (int slot = 0; slot < SIZE; slot++) {
            addSlot(new Slot(provisions, slot, 62 + slot * 18, 18) {
                @Override public boolean mayPlace(ItemStack itemStack) {
                    return ProvisionGourdItem.isStorableFood(itemStack);
                }

                // Cap of four per slot; the stack overload also honours smaller native limits, so
                // a 16-max item gets 4 and a 1-max item gets 1.
                @Override public int getMaxStackSize() { return 4; }

                @Override public int getMaxStackSize(ItemStack itemStack) {
                    return Math.min(4, itemStack.getMaxStackSize());
                }
            });
        }

        int top = 49;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(guarded(playerInventory, 9 + row * 9 + col, 8 + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(guarded(playerInventory, col, 8 + col * 18, top + 58));

        // Server-side edits auto-save as well as the explicit close flush.
        if (!playerInventory.player.level().isClientSide() && provisions instanceof TrackedContainer tracked) {
            tracked.setChangeListener(() -> saveIfValid(playerInventory.player));
        }
    }

    private Slot guarded(Inventory inventory, int index, int x, int y) {
        // The gourd's own slot refuses pickup and placement so the identity stack cannot be moved
        // or replaced from this menu.
        if (source.locksInventorySlot(index)) {
            return new Slot(inventory, index, x, y) {
                @Override public boolean mayPickup(Player player) { return false; }
                @Override public boolean mayPlace(ItemStack stack) { return false; }
            };
        }
        return new Slot(inventory, index, x, y);
    }

    @Override
    public boolean stillValid(Player player) {
        // Validation runs on the server only; the server closes the client menu when it fails.
        if (player.level().isClientSide()) return true;
        // Requires a living player who still qualifies as a cultivator and an unchanged source
        // stack.
        return player.isAlive() && ProvisionGourdItem.eligibleCultivator(MartialData.get(player))
                && validSource(player);
    }

    @Override
    public boolean locksAccessorySlot() { return source.isAccessory(); }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        // Each click rechecks validity first; on failure the server closes the menu and the click
        // is dropped.
        if (!ensureValid(player)) return;
        super.clicked(slotIndex, button, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (!ensureValid(player) || slotIndex < 0 || slotIndex >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(slotIndex);
        // mayPickup also blocks shift-clicking the locked gourd slot.
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack raw = slot.getItem();
        ItemStack copy = raw.copy();
        // Gourd slots empty into player slots from the hotbar end; player items go in only if they
        // are storable food.
        boolean moved = slotIndex < SIZE
                ? moveItemStackTo(raw, SIZE, slots.size(), true)
                : ProvisionGourdItem.isStorableFood(raw) && moveItemStackTo(raw, 0, SIZE, false);
        if (!moved) return ItemStack.EMPTY;
        if (raw.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    @Override
    public void removed(Player player) {
        // Final flush on the server; a failed validSource leaves the stack untouched.
        if (!player.level().isClientSide()) saveIfValid(player);
        provisions.stopOpen(player);
        super.removed(player);
    }

    /** Writes the capped provision slots back to the source stack. */
    private boolean saveIfValid(Player player) {
        if (!validSource(player)) return false;
        // All three slots are rebuilt: non-food becomes empty and counts above four are cut, so a
        // stack of 7 is saved as 4.
        NonNullList<ItemStack> capped = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        for (int slot = 0; slot < SIZE; slot++) {
            ItemStack stack = provisions.getItem(slot);
            if (ProvisionGourdItem.isStorableFood(stack)) {
                capped.set(slot, stack.copyWithCount(Math.min(4, stack.getCount())));
            }
        }
        ItemContainerContents update = ItemContainerContents.fromItems(capped);
        source.stack().set(DataComponents.CONTAINER, update);
        // Updating persistedContents lets the next validSource check accept this menu's own write.
        persistedContents = update;
        // Accessory items get an explicit sync; inventory items are marked changed.
        if (source.isAccessory()) AccessorySlot.sync(player);
        else player.getInventory().setChanged();
        return true;
    }

    private boolean validSource(Player player) {
        return source.matches(player)
                && source.stack().getItem() instanceof ProvisionGourdItem
                && source.stack().getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY).equals(persistedContents);
    }

    private boolean ensureValid(Player player) {
        if (stillValid(player)) return true;
        // The client only refuses the action; closing is done from the server.
        if (!player.level().isClientSide()) player.closeContainer();
        return false;
    }

    public static void openHeld(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Non-gourd items and ineligible players are ignored silently here, while openEquipped
        // reports them with messages.
        if (!(stack.getItem() instanceof ProvisionGourdItem)
                || !ProvisionGourdItem.eligibleCultivator(MartialData.get(player))) return;
        open(player, PortableItemSource.held(player, hand));
    }

    public static void openEquipped(ServerPlayer player) {
        ItemStack stack = AccessorySlot.get(player);
        if (!(stack.getItem() instanceof ProvisionGourdItem)) {
            player.sendSystemMessage(Component.translatable("message.martialarts.gluttons_provision_gourd_none"));
            return;
        }
        if (!ProvisionGourdItem.eligibleCultivator(MartialData.get(player))) {
            player.sendSystemMessage(Component.translatable("message.martialarts.gluttons_provision_gourd_locked"));
            return;
        }
        open(player, PortableItemSource.accessory(player));
    }

    private static void open(ServerPlayer player, PortableItemSource source) {
        ItemStack stack = source.stack();
        SimpleContainer provisions = load(stack);
        // The loaded container is passed to the menu, and source::write sends the slot number to
        // the client.
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                new ProvisionGourdMenu(id, inventory, provisions, source), stack.getHoverName()), source::write);
    }

    private static SimpleContainer load(ItemStack stack) {
        SimpleContainer provisions = new TrackedContainer(SIZE);
        ItemContainerContents contents = stack.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY);
        NonNullList<ItemStack> saved = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        // copyInto fills a fixed three-entry list so stored contents line up with slot indices.
        contents.copyInto(saved);
        for (int slot = 0; slot < SIZE; slot++) {
            ItemStack stored = saved.get(slot);
            if (ProvisionGourdItem.isStorableFood(stored)) {
                provisions.setItem(slot, stored.copyWithCount(Math.min(4,
                        stored.getCount())));
            }
        }
        return provisions;
    }

    private static final class TrackedContainer extends SimpleContainer {
        private Runnable changeListener = () -> {};
        private TrackedContainer(int size) { super(size); }
        private void setChangeListener(Runnable listener) {
            this.changeListener = listener != null ? listener : () -> {};
        }
        /**
         * Each setChanged runs the listener after the normal update, so any slot edit triggers a
         * save.
         */
        @Override public void setChanged() {
            super.setChanged();
            changeListener.run();
        }
    }
}
