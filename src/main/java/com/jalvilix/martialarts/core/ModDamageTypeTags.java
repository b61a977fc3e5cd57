/*
 * Declares two damage-type tag keys in the "martialarts" namespace; their members come from
 * data-pack tag files, not from this code.
 */
package com.jalvilix.martialarts.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypeTags {

	public static final TagKey<DamageType> DAMAGES_LIFE = tag("damages_life");

	public static final TagKey<DamageType> DAMAGES_BODY = tag("damages_body");

	private ModDamageTypeTags() {
	}

	/**
	 * Builds a key in the damage-type registry under the mod namespace.
	 */
	private static TagKey<DamageType> tag(String path) {
		return TagKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("martialarts", path));
	}
}
