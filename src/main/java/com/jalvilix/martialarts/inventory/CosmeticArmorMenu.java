/*
 * Server-side wardrobe menu with one cosmetic slot per entry from CosmeticArmor, each bound to an
 * equipment slot, plus the player's main inventory and hotbar. It also holds a four-bit visibility
 * mask in a DataSlot that vanilla menu sync sends to the client. open loads the stored
 * CosmeticArmorData into a TrackedContainer with saving suspended, and the constructor then
 * attaches save as its change listener. After that, each slot change, each visibility toggle
 * through clickMenuButton, and closing the menu writes a fresh CosmeticArmorData back through
 * CosmeticArmor.set.
 */
package com.jalvilix.martialarts.inventory;

import com.jalvilix.martialarts.core.CosmeticArmor;
import com.jalvilix.martialarts.core.CosmeticArmorData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Authoritative server menu for the four independent cosmetic armor slots and a standard player
 * inventory.
 */
public final class CosmeticArmorMenu extends AbstractContainerMenu {

	/**
	 * With four cosmetic slots, menu indices are 0–3 cosmetic, 4–30 main inventory and 31–39
	 * hotbar; the END constants are exclusive bounds (31 and 40).
	 */
	public static final int COSMETIC_SIZE = CosmeticArmor.slotCount();
	public static final int INVENTORY_START = COSMETIC_SIZE;
	public static final int INVENTORY_END = INVENTORY_START + 27;
	public static final int HOTBAR_END = INVENTORY_END + 9;

	private final Container cosmetics;
	/**
	 * The player who opened the menu; stillValid and clickMenuButton accept no one else.
	 */
	private final Player owner;
	private final DataSlot visibilityMask;

	public CosmeticArmorMenu(int id, Inventory inventory, RegistryFriendlyByteBuf ignored) {
		// Client side: an empty container and mask 15 (all four bits set) until the server's data
		// arrives by sync.
		this(id, inventory, new SimpleContainer(COSMETIC_SIZE), 15);
	}

	private CosmeticArmorMenu(int id, Inventory inventory, Container cosmetics, int initialVisibilityMask) {
		super(ModMenus.COSMETIC_ARMOR.get(), id);
		checkContainerSize(cosmetics, COSMETIC_SIZE);
		this.cosmetics = cosmetics;
		this.owner = inventory.player;
		cosmetics.startOpen(owner);

		this.visibilityMask = addDataSlot(DataSlot.standalone());
		// Masking with 0xf keeps only the four low bits, one per cosmetic slot.
		visibilityMask.set(initialVisibilityMask & 0xf);

		for (int index = 0; index < CosmeticArmor.slotCount(); index++) {
			EquipmentSlot equipmentSlot = CosmeticArmor.slotAt(index);
			// Cosmetic slots stack vertically at x 18, with y 33, 52, 71 and 90.
			int y = 33 + index * 19;
			addSlot(new CosmeticSlot(cosmetics, index, 18, y, equipmentSlot));
		}

		int inventoryX = 26;
		int inventoryY = 128;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// Inventory rows sit at y 128, 146 and 164; the hotbar follows 58 below the top,
				// at y 186.
				addSlot(new Slot(inventory, 9 + row * 9 + column, inventoryX + column * 18, inventoryY + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			addSlot(new Slot(inventory, column, inventoryX + column * 18, inventoryY + 58));
		}

		if (!owner.level().isClientSide() && cosmetics instanceof TrackedContainer tracked) {
			// Attached only on the server, so client-side slot updates never try to save.
			tracked.setChangeListener(this::save);
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// Only the owning, living player may use this menu.
		return player == owner && player.isAlive();
	}

	public boolean isCosmeticVisible(int cosmeticIndex) {
		// Bit i of the mask stands for cosmetic slot i; indices out of range read as hidden.
		return cosmeticIndex >= 0 && cosmeticIndex < COSMETIC_SIZE
				&& (visibilityMask.get() & (1 << cosmeticIndex)) != 0;
	}

	@Override
	public boolean clickMenuButton(Player player, int buttonId) {
		// Button ids are cosmetic indices; any other caller or id is rejected.
		if (player != owner || !player.isAlive() || buttonId < 0 || buttonId >= COSMETIC_SIZE) {
			return false;
		}
		int bit = 1 << buttonId;
		// XOR flips one bit: mask 15 with button 2 gives 15 ^ 4 = 11, which hides slot 2.
		visibilityMask.set((visibilityMask.get() ^ bit) & 0xf);
		save();
		// Sends the changed DataSlot to the client now instead of waiting for the next sync.
		broadcastChanges();
		return true;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		if (slotIndex < 0 || slotIndex >= this.slots.size()) return ItemStack.EMPTY;

		Slot source = this.slots.get(slotIndex);
		if (!source.hasItem() || !source.mayPickup(player)) return ItemStack.EMPTY;

		ItemStack moving = source.getItem();
		ItemStack original = moving.copy();

		if (slotIndex < COSMETIC_SIZE) {
			// Cosmetic items go back to the inventory and hotbar, filled from the hotbar end
			// backward.
			if (!this.moveItemStackTo(moving, INVENTORY_START, HOTBAR_END, true)) return ItemStack.EMPTY;
		} else {
			// An inventory item goes to its matching cosmetic slot only when that slot exists
			// (indexOf ≥ 0) and is empty; each cosmetic slot takes one item.
			EquipmentSlot equipmentSlot = player.getEquipmentSlotForItem(moving);
			int cosmeticIndex = CosmeticArmor.indexOf(equipmentSlot);
			if (cosmeticIndex >= 0 && !this.slots.get(cosmeticIndex).hasItem()) {
				if (!this.moveItemStackTo(moving, cosmeticIndex, cosmeticIndex + 1, false)) return ItemStack.EMPTY;
			} else if (slotIndex < INVENTORY_END) {
				if (!this.moveItemStackTo(moving, INVENTORY_END, HOTBAR_END, false)) return ItemStack.EMPTY;
			} else if (!this.moveItemStackTo(moving, INVENTORY_START, INVENTORY_END, false)) {
				return ItemStack.EMPTY;
			}
		}

		// setByPlayer also gets the original stack; for cosmetic slots this reaches
		// TrackedContainer, which saves.
		if (moving.isEmpty()) source.setByPlayer(ItemStack.EMPTY, original);
		else source.setChanged();
		// An unchanged count means nothing moved, so EMPTY is returned.
		if (moving.getCount() == original.getCount()) return ItemStack.EMPTY;
		source.onTake(player, moving);
		return original;
	}

	@Override
	public void removed(Player player) {
		// Final save on close, before the container is released.
		if (!player.level().isClientSide()) save();
		cosmetics.stopOpen(player);
		super.removed(player);
	}

	private void save() {
		// The wardrobe data is only written on the server.
		if (owner.level().isClientSide()) return;
		// Reads exactly four items and four visibility bits, matching the 0xf mask.
		CosmeticArmor.set(owner, new CosmeticArmorData(
				cosmetics.getItem(0), cosmetics.getItem(1), cosmetics.getItem(2), cosmetics.getItem(3),
				isCosmeticVisible(0), isCosmeticVisible(1), isCosmeticVisible(2), isCosmeticVisible(3)));
	}

	/** Opens this viewer's authoritative four-slot view, loaded from their stored cosmetic data. */
	public static void open(ServerPlayer player) {
		CosmeticArmorData data = CosmeticArmor.get(player);
		TrackedContainer container = new TrackedContainer(COSMETIC_SIZE);
		// setItem calls setChanged; the flag keeps those calls from running the listener while the
		// stored data is being copied in.
		container.loading = true;
		for (int index = 0; index < CosmeticArmor.slotCount(); index++) {
			container.setItem(index, data.stack(CosmeticArmor.slotAt(index)));
		}
		container.loading = false;
		player.openMenu(new SimpleMenuProvider(
				(id, inventory, ignored) -> new CosmeticArmorMenu(id, inventory, container, data.visibilityMask()),
				Component.translatable("screen.martialarts.wardrobe.title")));
	}

	/** A vanilla slot with an exact equipment binding and the vanilla empty-armor-slot icon. */
	private static final class CosmeticSlot extends Slot {
		private final EquipmentSlot equipmentSlot;

		private CosmeticSlot(Container container, int index, int x, int y, EquipmentSlot equipmentSlot) {
			super(container, index, x, y);
			this.equipmentSlot = equipmentSlot;
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			return CosmeticArmorData.isValidForSlot(stack, equipmentSlot);
		}

		@Override
		public int getMaxStackSize() { return 1; }

		@Override
		public int getMaxStackSize(ItemStack stack) { return 1; }

		@Override
		public Identifier getNoItemIcon() {
			// Armor slots get the vanilla empty-armor outline; any other equipment slot shows no
			// icon.
			return switch (equipmentSlot) {
				case HEAD -> InventoryMenu.EMPTY_ARMOR_SLOT_HELMET;
				case CHEST -> InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE;
				case LEGS -> InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS;
				case FEET -> InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS;
				default -> null;
			};
		}
	}

	/** Saves every real slot change and suspends saves while initializing an open wardrobe. */
	private static final class TrackedContainer extends SimpleContainer {
		private Runnable changeListener = () -> {};
		private boolean loading;

		private TrackedContainer(int size) { super(size); }

		private void setChangeListener(Runnable changeListener) {
			// A null listener falls back to a no-op, so setChanged never has to check for null.
			this.changeListener = changeListener == null ? () -> {} : changeListener;
		}

		@Override
		public void setChanged() {
			super.setChanged();
			if (!loading) changeListener.run();
		}
	}
}
