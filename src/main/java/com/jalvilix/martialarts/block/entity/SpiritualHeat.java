package com.jalvilix.martialarts.block.entity;

import com.jalvilix.martialarts.formation.FormationNetwork;
import com.jalvilix.martialarts.item.SpiritualFlameItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Heat sources for alchemy and forging stations: a spiritual flame catalyst or earth fire. */
public final class SpiritualHeat {
	/**
	 * Flames take their code from their temperament; these two cover no heat and earth fire.
	 */
	public static final int NO_HEAT = 0;
	public static final int EARTH_FIRE_HEAT = 1;
	// Plain earth fire runs at the normal rate.
	public static final int NORMAL_POWER = 1_000;

	private SpiritualHeat() {
	}

	/** Uses the catalyst's alchemy power if it is a spiritual flame, otherwise earth fire at the station. */
	public static HeatSource forAlchemy(ServerLevel level, BlockPos station, ItemStack catalyst) {
		// A flame in the catalyst slot takes precedence over earth fire, even when its power is
		// lower.
		if (catalyst.getItem() instanceof SpiritualFlameItem flame) {
			return new HeatSource(flame.temperament().heatCode(), flame.alchemyPower());
		}
		return FormationNetwork.hasEarthFireHeat(level, station)
				? new HeatSource(EARTH_FIRE_HEAT, NORMAL_POWER)
				: HeatSource.NONE;
	}

	/** Uses the catalyst's forging power if it is a spiritual flame, otherwise earth fire at the station. */
	public static HeatSource forForging(ServerLevel level, BlockPos station, ItemStack catalyst) {
		if (catalyst.getItem() instanceof SpiritualFlameItem flame) {
			return new HeatSource(flame.temperament().heatCode(), flame.forgingPower());
		}
		return FormationNetwork.hasEarthFireHeat(level, station)
				? new HeatSource(EARTH_FIRE_HEAT, NORMAL_POWER)
				: HeatSource.NONE;
	}

	public static boolean isFlame(ItemStack stack) {
		return stack.getItem() instanceof SpiritualFlameItem;
	}

	public record HeatSource(int code, int power) {
		public static final HeatSource NONE = new HeatSource(NO_HEAT, 0);

		/**
		 * Heat counts only with positive power, so a zero-power flame acts as no heat while
		 * keeping its code.
		 */
		public boolean available() {
			return power > 0;
		}
	}
}
