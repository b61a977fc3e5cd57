/*
 * Searches one chunk column for a mineable block a slice at a time, so a caller keeps the returned
 * nextCursor and calls again on later ticks until complete is true. Each column position is
 * flattened to an index: layer times 256 plus a local index whose low four bits give X and next
 * four bits give Z. yForLayer maps layers to Y values spreading outward from the preferred height.
 * A scan stops early at the first eligible in-range block, resuming just past it next time. An
 * unloaded chunk reports chunkLoaded false and leaves the cursor unchanged.
 */
package com.jalvilix.martialarts.entity.puppet;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Bounded, loaded-chunk-only block search for puppet mining. */
public final class PuppetMiningPlanner {
	public static final int SCAN_BUDGET_PER_TICK = 256;
	private static final int BLOCKS_PER_LAYER = 16 * 16;

	private PuppetMiningPlanner() {}

	public record ScanResult(@Nullable BlockPos target, int nextCursor, boolean complete,
			boolean chunkLoaded, int inspected) {}

	public static ScanResult scanLoadedChunk(ServerLevel level, ChunkPos chunk, int cursor,
			int requestedBudget, int preferredY, BlockPos workAnchor, double workRangeSqr,
			BiPredicate<BlockPos, BlockState> eligible) {
		int height = level.getHeight();
		int total = height * BLOCKS_PER_LAYER;
		// Out-of-range cursors are clamped; a cursor already at total runs no iterations and
		// reports complete.
		int boundedCursor = Math.max(0, Math.min(cursor, total));
		// The budget is kept between 1 and 256, so a request of 0 still inspects one position and
		// 1000 inspects 256.
		int budget = Math.max(1, Math.min(requestedBudget, SCAN_BUDGET_PER_TICK));
		// Clamped into the world's Y range so the probe and the layer ordering both start from a
		// valid height.
		int probeY = Math.max(level.getMinY(), Math.min(preferredY, level.getMaxY() - 1));
		BlockPos loadedProbe = new BlockPos(chunk.getMiddleBlockX(), probeY, chunk.getMiddleBlockZ());
		// Only scan chunks that are already loaded; never trigger chunk loading.
		if (!level.hasChunkAt(loadedProbe)) {
			return new ScanResult(null, boundedCursor, false, false, 0);
		}
		int end = Math.min(total, boundedCursor + budget);
		int inspected = 0;
		for (int logical = boundedCursor; logical < end; logical++) {
			inspected++;
			// For example logical 300 gives layer 1 and local 44, which is X offset 12 and Z
			// offset 2 within the chunk.
			int layer = logical / BLOCKS_PER_LAYER;
			int local = logical % BLOCKS_PER_LAYER;
			int y = yForLayer(level, probeY, layer);
			int x = chunk.getBlockX(local & 15);
			int z = chunk.getBlockZ((local >>> 4) & 15);
			BlockPos pos = new BlockPos(x, y, z);
			// Positions outside the work range still count as inspected and use up budget.
			if (pos.distSqr(workAnchor) > workRangeSqr) {
				continue;
			}
			BlockState state = level.getBlockState(pos);
			if (eligible.test(pos, state)) {
				// Resuming at logical + 1 skips the block just returned; complete is set only when
				// it was the column's last position.
				int next = logical + 1;
				return new ScanResult(pos.immutable(), next, next >= total, true, inspected);
			}
		}
		return new ScanResult(null, end, end >= total, true, inspected);
	}

	/**
	 * Same formula as the scan's total, so callers can compare a cursor against it.
	 */
	public static int totalPositions(ServerLevel level) {
		return level.getHeight() * BLOCKS_PER_LAYER;
	}

	// Layers alternate below and above the preferred Y, then continue in whichever direction has room left.
	private static int yForLayer(ServerLevel level, int preferredY, int layer) {
		int minimum = level.getMinY();
		int maximum = level.getMaxY() - 1;
		// With min 0, max 15 and preferred 10: below 10, above 5, paired 5; layers 1 and 2 give 9
		// and 11, layer 10 gives 15, layer 11 gives 4.
		int below = preferredY - minimum;
		int above = maximum - preferredY;
		if (layer == 0) {
			return preferredY;
		}
		int paired = Math.min(below, above);
		if (layer <= paired * 2) {
			int offset = (layer + 1) / 2;
			return (layer & 1) == 1 ? preferredY - offset : preferredY + offset;
		}
		int remainder = layer - paired * 2;
		// Once the shorter side is used up, the rest of the layers continue down (or up) the
		// longer side, so layers 0 to height-1 cover every Y exactly once.
		return below > above ? preferredY - paired - remainder : preferredY + paired + remainder;
	}
}
