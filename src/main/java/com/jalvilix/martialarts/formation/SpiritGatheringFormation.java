/*
 * Forwards each call to FormationType.SPIRIT_GATHERING, giving older callers fixed names for the
 * formation's radius, separation, nodes, pattern check, core search, guide and clue key.
 */
package com.jalvilix.martialarts.formation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Public compatibility facade for the Spirit Gathering definition. */
@Deprecated
public final class SpiritGatheringFormation {
	public static final int INNER_RADIUS = FormationType.SPIRIT_GATHERING.effectRadius();
	/**
	 * Unlike the other constants, this value is a literal and is not read from the formation
	 * definition.
	 */
	public static final int DRAIN_RADIUS = 12;
	public static final int MIN_CORE_SEPARATION = FormationType.SPIRIT_GATHERING.minimumSeparation();

	private SpiritGatheringFormation() { }

	public static List<FormationType.Node> nodes() {
		return FormationType.SPIRIT_GATHERING.nodes();
	}

	public static FormationType.PatternCheck check(ServerLevel level, BlockPos core) {
		return FormationType.SPIRIT_GATHERING.check(level, core);
	}

	public static BlockPos findNearbyCore(ServerLevel level, BlockPos origin, int radius) {
		return FormationType.findNearbyCore(level, origin, radius);
	}

	public static void showGuide(ServerPlayer player, ServerLevel level, BlockPos core, boolean exact) {
		FormationType.SPIRIT_GATHERING.showGuide(player, level, core, exact);
	}

	/**
	 * The clue key depends on how many validation attempts have been made.
	 */
	public static String clueKey(int validationAttempts) {
		return FormationType.SPIRIT_GATHERING.clueKey(validationAttempts);
	}
}
