/*
 * Maps an unordered pair of input items to a fixed alloy output with a fixed count. Each recipe is
 * checked in turn, and the first one that matches wins. Only item types are compared, never stack
 * counts.
 */
package com.jalvilix.martialarts.block.entity;

import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Spirit-forge-only recipes. Nothing here is shaped, crafted or smithed; metals and armour
 * are paired in the forge's two input slots, in either order.
 */
public final class SpiritAlloys {
	/**
	 * The forge uses this as the cook total for every alloy.
	 */
	public static final int TIME = 300;

	private SpiritAlloys() {
	}

	/**
	 * Returns `ItemStack.EMPTY` when no pair matches, and the forge treats that as "not an alloy".
	 */
	public static ItemStack match(ItemStack first, ItemStack second) {
		var x = first.getItem();
		var y = second.getItem();
		if (pair(x, y, ModItems.SPIRIT_IRON_INGOT.get(), ModItems.MYTHRIL_INGOT.get())) {
			return new ItemStack(ModItems.SPIRITSTEEL_INGOT.get(), 3);
		}
		if (pair(x, y, ModItems.SPIRITSTEEL_INGOT.get(), ModItems.ADAMANTINE_INGOT.get())) {
			return new ItemStack(ModItems.ASTRAL_ALLOY_INGOT.get(), 3);
		}
		if (pair(x, y, ModItems.ASTRAL_ALLOY_INGOT.get(), ModItems.STAR_STEEL_INGOT.get())) {
			return new ItemStack(ModItems.EMPYREAN_ALLOY_INGOT.get(), 2);
		}
		if (pair(x, y, ModItems.HEART_OF_THE_MOUNTAIN.get(), ModItems.EMPYREAN_CHESTPLATE.get())) {
			return new ItemStack(ModItems.COLOSSUS_PLATE.get());
		}
		return ItemStack.EMPTY;
	}

	private static boolean pair(Item x, Item y, Item a, Item b) {
		// `&&` binds tighter than `||`, so this is true for (a, b) in either order.
		return x == a && y == b || x == b && y == a;
	}
}
