/*
 * Declares item tag keys in the "martialarts" namespace for grouping beast meats and beast
 * materials. A key only names a tag; which items belong to it is set by data-pack tag files. A key
 * with no tag file matches no item, so is() checks against it return false.
 */
package com.jalvilix.martialarts.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ModItemTags {

	public static final TagKey<Item> LESSER_BEAST_MEATS = tag("lesser_beast_meats");
	public static final TagKey<Item> SPIRIT_BEAST_MEATS = tag("spirit_beast_meats");
	public static final TagKey<Item> PRIMAL_BEAST_MEATS = tag("primal_beast_meats");
	public static final TagKey<Item> RAW_BEAST_MEATS = tag("raw_beast_meats");
	public static final TagKey<Item> COOKED_BEAST_MEATS = tag("cooked_beast_meats");
	public static final TagKey<Item> COMMON_BEAST_MATERIALS = tag("common_beast_materials");
	public static final TagKey<Item> SIGNATURE_BEAST_MATERIALS = tag("signature_beast_materials");
	public static final TagKey<Item> BEAST_MATERIALS = tag("beast_materials");

	private ModItemTags() {
	}

	/**
	 * Builds a key in the item registry, where "lesser_beast_meats" becomes
	 * martialarts:lesser_beast_meats.
	 */
	private static TagKey<Item> tag(String path) {
		return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("martialarts", path));
	}
}
