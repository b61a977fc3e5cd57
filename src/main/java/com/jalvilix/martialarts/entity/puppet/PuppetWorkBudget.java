/*
 * Keeps per-server counters for puppet inspections and mutations, reset lazily on the first claim
 * in each new server tick. A claim returns false once its cap is reached and otherwise counts
 * itself and returns true; for example the ninth mutation claim in one tick fails. The weak map
 * lets a stopped server's entry be dropped.
 */
package com.jalvilix.martialarts.entity.puppet;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** Server-wide, per-tick work caps shared by all puppets on a server. */
public final class PuppetWorkBudget {
	public static final int MAX_INSPECTIONS_PER_TICK = 128;
	public static final int MAX_MUTATIONS_PER_TICK = 8;

	private static final Map<MinecraftServer, Budget> BUDGETS = new WeakHashMap<>();

	private PuppetWorkBudget() {}

	public static boolean claimInspection(MinecraftServer server) {
		Budget budget = current(server);
		if (budget.inspections >= MAX_INSPECTIONS_PER_TICK) {
			return false;
		}
		budget.inspections++;
		return true;
	}

	public static boolean claimMutation(MinecraftServer server) {
		Budget budget = current(server);
		if (budget.mutations >= MAX_MUTATIONS_PER_TICK) {
			return false;
		}
		budget.mutations++;
		return true;
	}

	private static Budget current(MinecraftServer server) {
		long tick = server.getTickCount();
		Budget budget = BUDGETS.computeIfAbsent(server, ignored -> new Budget());
		if (budget.tick != tick) {
			budget.tick = tick;
			budget.inspections = 0;
			budget.mutations = 0;
		}
		return budget;
	}

	private static final class Budget {
		/**
		 * Starting at Long.MIN_VALUE makes the first claim reset the counters.
		 */
		private long tick = Long.MIN_VALUE;
		private int inspections;
		private int mutations;
	}
}
