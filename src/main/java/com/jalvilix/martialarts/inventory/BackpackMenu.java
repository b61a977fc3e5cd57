/*
 * Shows a 2×9 grid over the item-container component of a backpack stack, taken either from a hand
 * or from the accessory slot, with the player's main inventory and hotbar below it. The server
 * openers load that component into a TrackedContainer, and the menu writes the contents back to
 * the stack through saveIfValid after every change and again on close. Each write is gated by
 * validSource: the source must still match the player, must still hold a BackpackItem, and its
 * component must equal persistedContents, which is the value this menu last read or wrote. Clicks
 * and quick-moves that fail this gate do nothing and close the menu on the server.
 */
package com.jalvilix.martialarts.inventory;

import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.item.BackpackItem;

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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/** A compact two-row portable vault backed by the backpack stack's container component. */
public class BackpackMenu extends AbstractContainerMenu implements AccessorySlot.LockingMenu {

	public static final int ROWS = 2;
	public static final int COLS = 9;
	/**
	 * 18 backpack slots, so menu indices 0–17 are the backpack and 18–53 are the player inventory
	 * and hotbar.
	 */
	public static final int SIZE = ROWS * COLS;
	private final Container backpack;
	private final PortableItemSource source;
	/**
	 * Snapshot of the component as this menu last saw it; when it differs from the stack,
	 * something else has changed the stack and saves are refused.
	 */
	private ItemContainerContents persistedContents;

	// ---- client constructor ---------------------------------------------------------

	public BackpackMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf extra) {
		// Client side: a plain SimpleContainer with no change listener, filled by menu sync; the
		// source is decoded from the bytes written by source::write in open.
		this(id, playerInv, new SimpleContainer(SIZE), PortableItemSource.read(extra));
	}

	// ---- shared construction --------------------------------------------------------

	private BackpackMenu(int id, Inventory playerInv, Container backpack, PortableItemSource source) {
		super(ModMenus.BACKPACK.get(), id);
		// Vanilla check that throws if the container has fewer than 18 slots.
		checkContainerSize(backpack, SIZE);
		this.backpack = backpack;
		this.source = source;
		// Captured before any save, so the first validSource comparison matches the stack exactly
		// as it was opened.
		this.persistedContents = source.stack().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
		backpack.startOpen(playerInv.player);

		// Contents (2 rows of 9): 8 + col*18, 18 + row*18

		for (int r = 0; r < ROWS; r++) for (int c = 0; c < COLS; c++)
			addSlot(new Slot(backpack, r * COLS + c, 8 + c * 18, 18 + r * 18) {
				// Blocks accessories from backpack slots on drag and drop; quickMoveStack repeats
				// this check for shift-clicks.
				@Override public boolean mayPlace(ItemStack s) { return !AccessorySlot.isAccessory(s); }
			});

		// Player inventory: grid at x=8, y=67, hotbar 58 below the grid's top
		final int invY = 67;
		// Main inventory indices 9–35 in rows at y 67, 85 and 103; the hotbar (0–8) follows at y
		// 125.
		for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++)
			addSlot(guarded(playerInv, 9 + r * 9 + c, 8 + c * 18, invY + r * 18));
		for (int c = 0; c < 9; c++) addSlot(guarded(playerInv, c, 8 + c * 18, invY + 58));
		// On the server, every change to the contents is written straight back to the stack.
		if (!playerInv.player.level().isClientSide() && backpack instanceof TrackedContainer tracked) {
			// The per-change save skips the accessory sync; only removed passes true, so the
			// accessory is synced once, on close.
			tracked.setChangeListener(() -> saveIfValid(playerInv.player, false));
		}
	}

	/** Vanilla clicking code strictly obeys slot permissions, including quick-move. */
	private Slot guarded(Inventory inv, int index, int x, int y) {
		// Any inventory index the source reports as locked gets a slot that refuses both pickup
		// and placement, which keeps that stack in place while this menu edits it.
		if (source.locksInventorySlot(index)) {
			return new Slot(inv, index, x, y) {
				@Override public boolean mayPickup(Player p) { return false; }
				@Override public boolean mayPlace(ItemStack stack) { return false; }
			};
		}
		return new Slot(inv, index, x, y);
	}

	@Override
	public boolean stillValid(Player player) {
		// The client always answers true; on the server the player must be alive and the source
		// must still pass validSource.
		return player.level().isClientSide() || (player.isAlive() && validSource(player));
	}

	@Override
	public boolean locksAccessorySlot() { return source.isAccessory(); }

	@Override
	public void clicked(int slotIndex, int buttonNum, ContainerInput input, Player player) {
		// Checked before every click so that no slot changes once the backing stack has been
		// replaced or moved.
		if (!ensureValid(player)) return;
		super.clicked(slotIndex, buttonNum, input, player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		// Rejects stale menus and out-of-range indices before reading slots.
		if (!ensureValid(player) || slotIndex < 0 || slotIndex >= slots.size()) return ItemStack.EMPTY;
		ItemStack clicked = ItemStack.EMPTY;
		Slot slot = slots.get(slotIndex);

		// The mayPickup check keeps locked inventory slots from being shift-clicked.
		if (slot != null && slot.hasItem() && slot.mayPickup(player)) {
			ItemStack stack = slot.getItem();
			clicked = stack.copy();

			// Backpack stacks move into indices 18–53, filled from the hotbar end backward because
			// of the reverse flag.
			if (slotIndex < SIZE) {
				// Backpack contents to the end of player inventory
				if (!moveItemStackTo(stack, SIZE, slots.size(), true)) return ItemStack.EMPTY;
			} else {
				// Accessories never go into the backpack.
				if (AccessorySlot.isAccessory(stack) || !moveItemStackTo(stack, 0, SIZE, false)) {
					// A failed move returns EMPTY, so nothing counts as transferred.
					return ItemStack.EMPTY;
				}
			}
			// For backpack slots both calls reach TrackedContainer.setChanged, which saves the
			// contents at once.
			if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
			else slot.setChanged();
		}
		return clicked;
	}

	@Override
	public void removed(Player player) {
		// A shared validity gate prevents a removed backpack from resurrecting stale item-stack contents.
		if (!player.level().isClientSide()) saveIfValid(player, true);
		// Runs after the save so that the final contents are written first.
		backpack.stopOpen(player);
		super.removed(player);
	}

	// ---- contents persistence -------------------------------------------------------

	private boolean saveIfValid(Player player, boolean syncAccessory) {
		// Returns false without writing anything when the source no longer matches the snapshot.
		if (!validSource(player)) return false;
		ItemStack sourceStack = source.stack();
		ItemContainerContents previous = persistedContents;
		// Keeps any slots beyond 18: if the component held 27 entries, the list has 27, indices
		// 0–17 come from the grid and 18–26 are copied unchanged; an empty component gives a list
		// of 18.
		int storedSize = Math.max(SIZE, previous.getSlots());
		NonNullList<ItemStack> list = NonNullList.withSize(storedSize, ItemStack.EMPTY);

		for (int i = 0; i < SIZE; i++) list.set(i, backpack.getItem(i));
		// Preserve complete backing stacks this menu cannot render without discarding them.
		for (int i = SIZE; i < previous.getSlots(); i++)
			list.set(i, previous.getStackInSlot(i));

		// Writes the new component, then updates the snapshot so the next validSource comparison
		// expects exactly what was just stored.
		ItemContainerContents updated = ItemContainerContents.fromItems(list);
		sourceStack.set(DataComponents.CONTAINER, updated);
		persistedContents = updated;
		// An accessory source is synced only when asked; a held source always marks the player
		// inventory as changed.
		if (source.isAccessory() && syncAccessory) AccessorySlot.sync(player);
		else if (!source.isAccessory()) player.getInventory().setChanged();
		return true;
	}

	private boolean validSource(Player player) {
		// All three conditions must hold for saves and for stillValid on the server.
		return source.matches(player)
				&& source.stack().getItem() instanceof BackpackItem
				&& source.stack().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
						.equals(persistedContents);
	}

	/**
	 * On the client it only reports false; on the server it also closes the menu.
	 */
	private boolean ensureValid(Player player) {
		if (stillValid(player)) return true;
		if (!player.level().isClientSide()) player.closeContainer();
		return false;
	}

	// ---- static openers -------------------------------------------------------------

	public static void openHeld(ServerPlayer player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Returns silently when the hand holds anything other than a backpack.
		if (!(stack.getItem() instanceof BackpackItem)) return;
		open(player, PortableItemSource.held(player, hand));
	}

	public static void openEquipped(ServerPlayer player) {
		ItemStack stack = AccessorySlot.get(player);
		if (!(stack.getItem() instanceof BackpackItem)) {
			// Unlike openHeld, tells the player when no backpack is equipped.
			player.sendSystemMessage(Component.translatable("message.martialarts.backpack_none"));
			return;
		}
		open(player, PortableItemSource.accessory(player));
	}

	private static void open(ServerPlayer player, PortableItemSource source) {
		// The container is built once on the server and captured by the provider; source::write
		// sends the source to the client constructor.
		ItemStack stack = source.stack();
		SimpleContainer container = load(stack);
		player.openMenu(new SimpleMenuProvider(
				(id, inv, p) -> new BackpackMenu(id, inv, container, source), stack.getHoverName()),
				source::write);
	}

	/**
	 * Only the first 18 component entries reach the container; later ones stay in the component
	 * and saveIfValid carries them over.
	 */
	private static SimpleContainer load(ItemStack stack) {
		SimpleContainer container = new TrackedContainer(SIZE);
		ItemContainerContents contents = stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
		NonNullList<ItemStack> list = NonNullList.withSize(SIZE, ItemStack.EMPTY);
		contents.copyInto(list);
		// setItem triggers setChanged, but the listener is still the no-op default here because
		// the constructor attaches the saving listener only afterward.
		for (int i = 0; i < SIZE; i++) container.setItem(i, list.get(i));
		return container;
	}

	/** Notifies its listener the instant any contained slot changes. */
	private static final class TrackedContainer extends SimpleContainer {
		/**
		 * A no-op default lets setChanged run safely before any listener is attached.
		 */
		private Runnable changeListener = () -> {};
		private TrackedContainer(int size) { super(size); }
		private void setChangeListener(Runnable changeListener) {
			this.changeListener = changeListener != null ? changeListener : () -> {};
		}
		@Override public void setChanged() {
			super.setChanged();
			// Runs after the vanilla bookkeeping, on every slot change.
			changeListener.run();
		}
	}
}
