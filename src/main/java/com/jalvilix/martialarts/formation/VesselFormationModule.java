/*
 * Lists the formation modules that can be installed on a spirit vessel. Each module has a distinct
 * power-of-two bit, a slot, a mastery requirement, an optional prerequisite formation and a symbol
 * sequence. Modules are found by serialized name or by the first symbol a player strokes. Only the
 * flight module's sequence depends on the vessel tier.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.artifact.SpiritVesselTier;

import java.util.List;
import java.util.Locale;

public enum VesselFormationModule {
	/**
	 * The flight module needs no mastery and no prerequisite formation, so prerequisite() returns
	 * null for it.
	 */
	SKY_BEARING(1, Slot.FLIGHT, true, 0, null),
	AEGIS_WARD(2, Slot.DEFENSIVE, true, 300, FormationType.EIGHT_GATE_WARD),
	SWORD_BATTERY(4, Slot.OFFENSIVE, true, 500, FormationType.FIVE_SWORD_KILLING),
	WIND_GUIDANCE(8, Slot.AUXILIARY, true, 250, FormationType.SPIRIT_GATHERING);

	public enum Slot { FLIGHT, DEFENSIVE, OFFENSIVE, AUXILIARY }

	/**
	 * Bits are 1, 2, 4 and 8, so installed modules can be combined in one int, e.g. AEGIS_WARD
	 * with SWORD_BATTERY gives 6.
	 */
	private final int bit;
	private final Slot slot;
	private final boolean implemented;
	private final int requiredMastery;
	private final FormationType prerequisite;

	VesselFormationModule(int bit, Slot slot, boolean implemented,
			int requiredMastery, FormationType prerequisite) {
		this.bit = bit;
		this.slot = slot;
		this.implemented = implemented;
		this.requiredMastery = requiredMastery;
		this.prerequisite = prerequisite;
	}

	public int bit() { return bit; }
	public Slot slot() { return slot; }
	public boolean implemented() { return implemented; }
	public int requiredMastery() { return requiredMastery; }
	public FormationType prerequisite() { return prerequisite; }
	/**
	 * Lower-cased with Locale.ROOT, so the result does not depend on the server locale, e.g.
	 * "sky_bearing".
	 */
	public String serializedName() { return name().toLowerCase(Locale.ROOT); }
	public String translationKey() { return "vessel_formation.martialarts." + serializedName(); }

	/** Symbol sequence that installs this module on a vessel of the given tier. */
	public List<FormationSymbol> installationSequence(SpiritVesselTier tier) {
		// Only SKY_BEARING varies by tier, growing from 4 symbols on SPIRIT_SKIFF to 10 on
		// CLOUD_PALACE_ARK; the other modules use one sequence for every tier.
		return switch (this) {
			case SKY_BEARING -> switch (tier) {
				case SPIRIT_SKIFF -> List.of(FormationSymbol.ANCHOR, FormationSymbol.FLOW,
						FormationSymbol.GATHERING, FormationSymbol.FOCUS);
				case CLOUD_CUTTER -> List.of(FormationSymbol.ANCHOR, FormationSymbol.FLOW, FormationSymbol.GATHERING,
						FormationSymbol.FLOW, FormationSymbol.ANCHOR, FormationSymbol.FOCUS);
				case HEAVENLY_BARGE -> List.of(FormationSymbol.ANCHOR, FormationSymbol.FLOW,
						FormationSymbol.GATHERING, FormationSymbol.ANCHOR, FormationSymbol.FLOW,
						FormationSymbol.GATHERING, FormationSymbol.FOCUS, FormationSymbol.FOCUS);
				case CLOUD_PALACE_ARK -> List.of(FormationSymbol.ANCHOR, FormationSymbol.FLOW,
						FormationSymbol.GATHERING, FormationSymbol.ANCHOR, FormationSymbol.FLOW,
						FormationSymbol.GATHERING, FormationSymbol.FOCUS, FormationSymbol.ANCHOR,
						FormationSymbol.FLOW, FormationSymbol.FOCUS);
				// GRAND_SWORD has no flight sequence.
				case GRAND_SWORD -> List.of();
			};
			case AEGIS_WARD -> List.of(FormationSymbol.ANCHOR, FormationSymbol.FOCUS, FormationSymbol.ANCHOR,
					FormationSymbol.GATHERING, FormationSymbol.FOCUS);
			case SWORD_BATTERY -> List.of(FormationSymbol.FOCUS, FormationSymbol.FLOW, FormationSymbol.FOCUS,
					FormationSymbol.ANCHOR, FormationSymbol.FLOW, FormationSymbol.GATHERING);
			case WIND_GUIDANCE -> List.of(FormationSymbol.FLOW, FormationSymbol.GATHERING,
					FormationSymbol.FLOW, FormationSymbol.ANCHOR);
		};
	}

	/**
	 * Matching is case-insensitive; null, blank or unknown names give null.
	 */
	public static VesselFormationModule byName(String name) {
		if (name == null || name.isBlank()) return null;
		for (VesselFormationModule module : values()) {
			if (module.serializedName().equalsIgnoreCase(name)) return module;
		}
		return null;
	}

	/**
	 * ANCHOR, FOCUS and FLOW are the first symbols of the three optional modules' sequences; any
	 * other symbol gives null, and SKY_BEARING is never returned here.
	 */
	public static VesselFormationModule optionalForFirstStroke(FormationSymbol symbol) {
		if (symbol == FormationSymbol.ANCHOR) return AEGIS_WARD;
		if (symbol == FormationSymbol.FOCUS) return SWORD_BATTERY;
		if (symbol == FormationSymbol.FLOW) return WIND_GUIDANCE;
		return null;
	}
}
