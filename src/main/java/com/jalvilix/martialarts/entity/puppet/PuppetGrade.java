/*
 * Defines the five puppet tiers in ascending order, each holding fixed unlock requirements, combat
 * stats, a crafting material and, above the first tier, a binding core item. Ordinal order
 * matters: next() walks it for upgrades and byNetworkId() decodes it, so reordering constants
 * changes both progression and the meaning of synced ids. Lookups by string id and by network id
 * fall back to TRAINING on bad input, while forMaterial returns null when no grade matches.
 */
package com.jalvilix.martialarts.entity.puppet;

import com.jalvilix.martialarts.item.ModItems;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Puppet grades, each tied to a crafting material and carrying its combat stats and unlock requirements.
 */
public enum PuppetGrade {
	/**
	 * Arguments follow constructor order: id, realm, mastery, health, damage, armor, toughness,
	 * speed, max integrity, weight; for example MYTHRIL needs realm 2 and mastery 60.
	 */
	TRAINING("training", 0, 0, 80.0D, 6.0D, 4.0D, 0.0D, 0.28D, 60.0F, 1),
	SPIRIT_IRON("spirit_iron", 1, 25, 240.0D, 16.0D, 8.0D, 2.0D, 0.29D, 80.0F, 2),
	MYTHRIL("mythril", 2, 60, 720.0D, 32.0D, 12.0D, 4.0D, 0.30D, 110.0F, 3),
	ADAMANTINE_CORE("adamantine_core", 3, 90, 2100.0D, 55.0D, 18.0D, 6.0D, 0.31D, 150.0F, 5),
	EMPYREAN_NASCENT("empyrean_nascent", 4, 100, 4800.0D, 85.0D, 24.0D, 10.0D, 0.32D, 200.0F, 8);

	public static final int REFORGE_COST = 8;
	public static final float REPAIR_INTEGRITY = 10.0F;
	public static final float REPAIR_BODY_FRACTION = 0.20F;

	private final String id;
	private final int requiredRealm;
	private final int requiredMastery;
	private final double effectiveHealth;
	private final double baseDamage;
	private final double armor;
	private final double toughness;
	private final double movementSpeed;
	private final float maxIntegrity;
	private final int combatWeight;

	PuppetGrade(String id, int requiredRealm, int requiredMastery, double effectiveHealth, double baseDamage, double armor,
			double toughness, double movementSpeed, float maxIntegrity, int combatWeight) {
		this.id = id;
		this.requiredRealm = requiredRealm;
		this.requiredMastery = requiredMastery;
		this.effectiveHealth = effectiveHealth;
		this.baseDamage = baseDamage;
		this.armor = armor;
		this.toughness = toughness;
		this.movementSpeed = movementSpeed;
		this.maxIntegrity = maxIntegrity;
		this.combatWeight = combatWeight;
	}

	public String id() { return id; }
	public int requiredRealm() { return requiredRealm; }
	public int requiredMastery() { return requiredMastery; }
	public double effectiveHealth() { return effectiveHealth; }
	public double baseDamage() { return baseDamage; }
	public double armor() { return armor; }
	public double toughness() { return toughness; }
	public double movementSpeed() { return movementSpeed; }
	public float maxIntegrity() { return maxIntegrity; }
	public int combatWeight() { return combatWeight; }
	/**
	 * For example SPIRIT_IRON gives "puppet_grade.martialarts.spirit_iron".
	 */
	public String translationKey() { return "puppet_grade.martialarts." + id; }

	/**
	 * Returns the grade one ordinal higher, or null from EMPYREAN_NASCENT, so callers must treat
	 * null as "already at the top tier".
	 */
	public PuppetGrade next() {
		int next = ordinal() + 1;
		return next < values().length ? values()[next] : null;
	}

	/**
	 * The switch expression has no default, so adding a constant without a case here fails to
	 * compile.
	 */
	public Item material() {
		return switch (this) {
			case TRAINING -> Items.IRON_INGOT;
			case SPIRIT_IRON -> ModItems.SPIRIT_IRON_INGOT.get();
			case MYTHRIL -> ModItems.MYTHRIL_INGOT.get();
			case ADAMANTINE_CORE -> ModItems.ADAMANTINE_INGOT.get();
			case EMPYREAN_NASCENT -> ModItems.EMPYREAN_ALLOY_INGOT.get();
		};
	}

	/**
	 * Empty stacks never match, whatever the item.
	 */
	public boolean matchesMaterial(ItemStack stack) {
		return !stack.isEmpty() && stack.is(material());
	}

	/** Binding core item for this grade, or null for the training grade. */
	public Item heartwoodCore() {
		return switch (this) {
			case TRAINING -> null;
			case SPIRIT_IRON, MYTHRIL -> ModItems.JADEHEART_BINDING_CORE.get();
			case ADAMANTINE_CORE -> ModItems.CLOUDVEIL_RESONANCE_CORE.get();
			case EMPYREAN_NASCENT -> ModItems.EMBERBLOOD_SOUL_CORE.get();
		};
	}

	/**
	 * Trims and lower-cases before comparing, so " Mythril " resolves to MYTHRIL; null or unknown
	 * ids give TRAINING rather than failing.
	 */
	public static PuppetGrade byId(String id) {
		if (id == null) {
			return TRAINING;
		}
		String normalized = id.trim().toLowerCase(Locale.ROOT);
		for (PuppetGrade grade : values()) {
			if (grade.id.equals(normalized)) {
				return grade;
			}
		}
		return TRAINING;
	}

	/**
	 * Decodes an ordinal; anything outside 0 to 4, such as -1 or 5, falls back to TRAINING.
	 */
	public static PuppetGrade byNetworkId(int id) {
		return id >= 0 && id < values().length ? values()[id] : TRAINING;
	}

	/**
	 * Returns the first grade in ordinal order whose material matches, or null for empty or
	 * unrelated stacks, unlike the other lookups, which default to TRAINING.
	 */
	public static PuppetGrade forMaterial(ItemStack stack) {
		for (PuppetGrade grade : values()) {
			if (grade.matchesMaterial(stack)) {
				return grade;
			}
		}
		return null;
	}
}
