/*
 * Finds the nearest start of a structure, or the nearest matching biome, without blocking the
 * server thread. The public entry points resolve the registry key, build a distance-sorted list of
 * candidate chunks and take a per-server search slot through acquire. Then they hand the work off.
 * For structures, StructureSearch alternates between candidate scanning on the background executor
 * and chunk loading driven from the server thread. Each step schedules the next, so at most one
 * scan or chunk request is in flight per search. Chunk tickets are reference-counted per level in
 * CHUNK_LEASES, so overlapping requests for the same chunk and status share one ticket.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimService;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

import org.slf4j.Logger;

public final class SafeLocationSearchService {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Measured in placement-grid cells, each one spacing chunks wide, not in chunks. It also caps
	 * legacy and bounded radii.
	 */
	static final int MAX_STRUCTURE_GRID_RADIUS = 64;
	/**
	 * Applied after sorting, so truncation keeps the nearest candidates.
	 */
	static final int MAX_STRUCTURE_CANDIDATES = 16_384;
	/**
	 * Caps how many landing chunks around a found structure are loaded to FULL.
	 */
	static final int MAX_PREPARED_STRUCTURE_CHUNKS = 16;
	/**
	 * Counted per server in RuntimeState; a further request gets BUSY.
	 */
	static final int MAX_CONCURRENT_SEARCHES = 4;
	static final int STRUCTURE_SEARCH_TIMEOUT_SECONDS = 240;
	static final int CHUNK_LOAD_TIMEOUT_SECONDS = 60;
	static final int BIOME_SEARCH_TIMEOUT_SECONDS = 60;
	/**
	 * Progress is reported after every 1024 newly checked candidates, and once more on exhaustion.
	 */
	static final int PROGRESS_INTERVAL_CANDIDATES = 1024;
	/**
	 * Four blocks is one quart cell, so the vertical biome sampling reads each noise-biome layer
	 * once.
	 */
	static final int BIOME_SAMPLE_STEP_BLOCKS = 4;

	/**
	 * Weak keys mean a stopped server's entry does not keep that server reachable.
	 */
	private static final Map<MinecraftServer, RuntimeState> RUNTIMES = new WeakHashMap<>();
	/**
	 * Per level, maps a chunk and ticket level to the number of open requests sharing its ticket.
	 */
	private static final Map<ServerLevel, Map<ChunkLeaseKey, Integer>> CHUNK_LEASES = new WeakHashMap<>();

	private SafeLocationSearchService() {}

	public enum StartStatus { QUEUED, BUSY, UNAVAILABLE }

	public enum FailureKind { EXHAUSTED, TIMED_OUT, LOAD_FAILED }

	public enum SearchOrder { NEAREST, BIOME_PRIORITIZED }
	/**
	 * Only NEAREST keeps strict distance order; BIOME_PRIORITIZED lets scanNextCandidate defer
	 * candidates whose biome does not match.
	 */
	public static boolean preservesNearestCandidateOrder(SearchOrder order) { return order == SearchOrder.NEAREST; }

	public record LegacyRandomSpread(int spacing, int separation, int salt, int maxGridRadius) {
		/**
		 * Spacing 32 with separation 8 passes; spacing 8 with separation 8 throws. The grid radius
		 * must lie within 0..64.
		 */
		public LegacyRandomSpread {
			if (spacing <= separation || separation < 0)
				throw new IllegalArgumentException("legacy spacing must be greater than non-negative separation");
			if (maxGridRadius < 0 || maxGridRadius > MAX_STRUCTURE_GRID_RADIUS)
				throw new IllegalArgumentException("legacy grid radius must be between 0 and " + MAX_STRUCTURE_GRID_RADIUS);
		}

		private RandomSpreadStructurePlacement placement() {
			// Legacy candidates come only from this grid and skip the isStructureChunk test.
			return new RandomSpreadStructurePlacement(spacing, separation, RandomSpreadType.LINEAR, salt);
		}
	}

	public record SearchFailure(FailureKind kind, int checkedCandidates) {}
	/**
	 * preparingDestination is true once a start was found and its landing chunks are loading.
	 */
	public record SearchProgress(int checkedCandidates, int totalCandidates, boolean preparingDestination) {}
	public record StructureResult(BlockPos located, StructureStart start, List<ChunkAccess> preparedChunks) {
		/**
		 * The copy keeps later changes to the caller's list out of the result.
		 */
		public StructureResult { located = located.immutable(); preparedChunks = List.copyOf(preparedChunks); }
	}
	public record BiomeResult(BlockPos located, List<ChunkAccess> preparedChunks) {
		public BiomeResult { located = located.immutable(); preparedChunks = List.copyOf(preparedChunks); }
	}

	/**
	 * Returns without waiting for the search. UNAVAILABLE means an unknown key or no candidates,
	 * and BUSY means no slot was free. Otherwise exactly one of success or failure is called
	 * later, on the server thread. A null legacy list counts as empty and a null order as NEAREST.
	 */
	public static StartStatus searchStructure(ServerLevel level, BlockPos origin, ResourceKey<Structure> key,
			UUID requester, boolean prepareDestination, SearchOrder order, List<LegacyRandomSpread> legacyPlacements,
			Consumer<SearchProgress> progress, Consumer<StructureResult> success, Consumer<SearchFailure> failure) {
		var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
		Optional<Holder.Reference<Structure>> holder = registry.get(key);
		if (holder.isEmpty()) return StartStatus.UNAVAILABLE;

		List<PlacementCandidate> candidates = structureCandidates(level, origin, holder.get(),
				legacyPlacements == null ? List.of() : legacyPlacements);
		if (candidates.isEmpty()) return StartStatus.UNAVAILABLE;
		SearchToken token = acquire(level.getServer(), requester);
		if (token == null) return StartStatus.BUSY;

		StructureSearch search = new StructureSearch(level, origin, holder.get(), candidates, prepareDestination,
				order == null ? SearchOrder.NEAREST : order, STRUCTURE_SEARCH_TIMEOUT_SECONDS, token, progress, success, failure);
		// The hop through the background executor queues the first advance on the server thread
		// instead of running it inside this call.
		CompletableFuture.runAsync(() -> level.getServer().execute(search::advance), Util.backgroundExecutor());
		return StartStatus.QUEUED;
	}

	/**
	 * Throws IllegalArgumentException for out-of-range limits before any lookup. It uses no legacy
	 * placements, never prepares a destination, uses NEAREST order and applies the caller's
	 * timeout. Candidates farther than maxDistanceBlocks are dropped.
	 */
	public static StartStatus searchStructureBounded(ServerLevel level, BlockPos origin, ResourceKey<Structure> key,
			UUID requester, int maxDistanceBlocks, int maxGridRadius, int maxCandidates, int timeoutSeconds,
			Consumer<SearchProgress> progress, Consumer<StructureResult> success, Consumer<SearchFailure> failure) {
		requireBoundedStructureLimits(maxDistanceBlocks, maxGridRadius, maxCandidates, timeoutSeconds);
		var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
		Optional<Holder.Reference<Structure>> holder = registry.get(key);
		if (holder.isEmpty()) return StartStatus.UNAVAILABLE;

		List<PlacementCandidate> candidates = structureCandidates(level, origin, holder.get(), List.of(),
				maxGridRadius, maxCandidates, maxDistanceBlocks);
		if (candidates.isEmpty()) return StartStatus.UNAVAILABLE;
		SearchToken token = acquire(level.getServer(), requester);
		if (token == null) return StartStatus.BUSY;

		StructureSearch search = new StructureSearch(level, origin, holder.get(), candidates, false,
				SearchOrder.NEAREST, timeoutSeconds, token, progress, success, failure);
		CompletableFuture.runAsync(() -> level.getServer().execute(search::advance), Util.backgroundExecutor());
		return StartStatus.QUEUED;
	}

	/**
	 * (512, 16, 2000, 60) passes. A grid radius of 65, 20000 candidates or a 241-second timeout
	 * fails.
	 */
	public static boolean validBoundedStructureLimits(int maxDistanceBlocks, int maxGridRadius, int maxCandidates, int timeoutSeconds) {
		return maxDistanceBlocks > 0
				&& maxGridRadius >= 0 && maxGridRadius <= MAX_STRUCTURE_GRID_RADIUS
				&& maxCandidates > 0 && maxCandidates <= MAX_STRUCTURE_CANDIDATES
				&& timeoutSeconds > 0 && timeoutSeconds <= STRUCTURE_SEARCH_TIMEOUT_SECONDS;
	}

	private static void requireBoundedStructureLimits(int maxDistanceBlocks, int maxGridRadius,
			int maxCandidates, int timeoutSeconds) {
		if (!validBoundedStructureLimits(maxDistanceBlocks, maxGridRadius, maxCandidates, timeoutSeconds))
			throw new IllegalArgumentException("bounded structure survey exceeds the safe search contract");
	}

	/**
	 * Runs findClosestBiome3d on the background executor with a 60-second limit and handles the
	 * outcome on the server thread. Each early branch releases the token before its callback, so a
	 * callback that starts another search for the same requester is not refused as BUSY.
	 */
	public static StartStatus searchBiome(ServerLevel level, BlockPos origin, ResourceKey<Biome> key,
			int radius, int horizontalResolution, int verticalResolution, UUID requester, boolean prepareDestination,
			Consumer<BiomeResult> success, Consumer<SearchFailure> failure) {
		if (level.registryAccess().lookupOrThrow(Registries.BIOME).get(key).isEmpty()) return StartStatus.UNAVAILABLE;
		SearchToken token = acquire(level.getServer(), requester);
		if (token == null) return StartStatus.BUSY;

		CompletableFuture.supplyAsync(() -> level.findClosestBiome3d(
				holder -> holder.is(key), origin, radius, horizontalResolution, verticalResolution), Util.backgroundExecutor())
				.orTimeout(BIOME_SEARCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.whenComplete((found, error) -> level.getServer().execute(() -> {
					if (error != null) {
						LOGGER.warn("Safe biome search for {} stopped without blocking the server", key.identifier(), error);
						token.release();
						// isTimeout walks the cause chain because the TimeoutException from
						// orTimeout may arrive wrapped.
						failure.accept(new SearchFailure(isTimeout(error) ? FailureKind.TIMED_OUT : FailureKind.LOAD_FAILED, 0));
						return;
					}
					// A null result means no matching biome lay within the radius.
					if (found == null) {
						token.release();
						failure.accept(new SearchFailure(FailureKind.EXHAUSTED, 0));
						return;
					}
					if (!prepareDestination) {
						token.release();
						success.accept(new BiomeResult(found.getFirst(), List.of()));
						return;
					}
					// Loads the 3x3 chunks around the found position to FULL.
					List<ChunkPos> landingArea = squareChunks(found.getFirst(), 1);
					prepareChunks(level, landingArea).whenComplete((chunks, prepareError) -> level.getServer().execute(() -> {
						// The slot stays held until the landing chunks finish or fail, and is
						// released before either callback.
						token.release();
						if (prepareError != null) {
							LOGGER.warn("Safe biome destination preparation for {} stopped", key.identifier(), prepareError);
							failure.accept(new SearchFailure(isTimeout(prepareError) ? FailureKind.TIMED_OUT : FailureKind.LOAD_FAILED, 0));
						} else {
							success.accept(new BiomeResult(found.getFirst(), chunks));
						}
					}));
				}));
		return StartStatus.QUEUED;
	}

	/**
	 * legacy marks a LegacyRandomSpread candidate; it is the last sort tiebreaker, with false
	 * ordering first.
	 */
	private record PlacementCandidate(RandomSpreadStructurePlacement placement, ChunkPos pos, boolean legacy) {}
	private record CandidateScan(PlacementCandidate candidate, boolean timedOut) {
		private static CandidateScan found(PlacementCandidate candidate) { return new CandidateScan(candidate, false); }
		private static CandidateScan exhausted() { return new CandidateScan(null, false); }
		private static CandidateScan timedOutScan() { return new CandidateScan(null, true); }
	}

	/**
	 * Uses the maximum radius and candidate count; a distance of 0 disables the distance filter.
	 */
	private static List<PlacementCandidate> structureCandidates(ServerLevel level, BlockPos origin,
			Holder<Structure> structure, List<LegacyRandomSpread> legacyPlacements) {
		return structureCandidates(level, origin, structure, legacyPlacements,
				MAX_STRUCTURE_GRID_RADIUS, MAX_STRUCTURE_CANDIDATES, 0);
	}

	private static List<PlacementCandidate> structureCandidates(ServerLevel level, BlockPos origin,
			Holder<Structure> structure, List<LegacyRandomSpread> legacyPlacements,
			int maxGridRadius, int maxCandidates, int maxDistanceBlocks) {
		var state = level.getChunkSource().getGeneratorState();
		long seed = state.getLevelSeed();
		// The shift floors toward negative infinity, so block -1 maps to chunk -1, not 0.
		int originChunkX = origin.getX() >> 4;
		int originChunkZ = origin.getZ() >> 4;
		List<PlacementCandidate> candidates = new ArrayList<>();
		// seen drops the same placement and chunk reached from several grid cells; different
		// placements on one chunk stay separate.
		Set<CandidateKey> seen = new HashSet<>();

		for (var placement : state.getPlacementsForStructure(structure)) {
			// Only random-spread placements yield candidates. A structure placed otherwise is
			// UNAVAILABLE unless legacy placements are given.
			if (placement instanceof RandomSpreadStructurePlacement spread)
				addPlacementCandidates(candidates, seen, spread, false, seed, originChunkX, originChunkZ, maxGridRadius);
		}
		for (LegacyRandomSpread legacy : legacyPlacements) {
			RandomSpreadStructurePlacement spread = legacy.placement();
			addPlacementCandidates(candidates, seen, spread, true, seed, originChunkX, originChunkZ,
					Math.min(maxGridRadius, legacy.maxGridRadius()));
		}
		// Ordered by squared horizontal distance from the origin to each locate position, then by
		// chunk x, chunk z and legacy. Equal distances therefore still give a deterministic order.
		candidates.sort(Comparator
				.comparingLong((PlacementCandidate candidate) -> horizontalDistanceSquared(
						origin, candidate.placement().getLocatePos(candidate.pos())))
				.thenComparingInt(candidate -> candidate.pos().x())
				.thenComparingInt(candidate -> candidate.pos().z())
				.thenComparing(PlacementCandidate::legacy));
		if (maxDistanceBlocks > 0) {
			// Distance 1000 gives a limit of 1,000,000; a candidate 600 blocks east and 900 south
			// scores 1,170,000 and is removed.
			long maximumDistanceSquared = (long) maxDistanceBlocks * maxDistanceBlocks;
			candidates.removeIf(candidate -> horizontalDistanceSquared(origin,
					candidate.placement().getLocatePos(candidate.pos())) > maximumDistanceSquared);
		}
		if (candidates.size() > maxCandidates) return List.copyOf(candidates.subList(0, maxCandidates));
		return List.copyOf(candidates);
	}

	// Walks the placement grid ring by ring outward from the origin, visiting only each ring's edge cells.
	private static void addPlacementCandidates(List<PlacementCandidate> candidates, Set<CandidateKey> seen,
			RandomSpreadStructurePlacement spread, boolean legacy, long seed,
			int originChunkX, int originChunkZ, int maxGridRadius) {
		int spacing = spread.spacing();
		// Radius 0 is the origin cell alone; radius r adds 8r edge cells, for example 16 at r = 2.
		for (int radius = 0; radius <= maxGridRadius; radius++) {
			for (int gridX = -radius; gridX <= radius; gridX++) {
				boolean xEdge = gridX == -radius || gridX == radius;
				for (int gridZ = -radius; gridZ <= radius; gridZ++) {
					if (!xEdge && gridZ != -radius && gridZ != radius) continue;
					// Stepping the origin chunk by whole spacings lands in successive grid cells;
					// the placement then picks the seeded chunk within each cell.
					ChunkPos candidate = spread.getPotentialStructureChunk(
							seed, originChunkX + spacing * gridX, originChunkZ + spacing * gridZ);
					long packed = candidate.pack();
					var key = new CandidateKey(spread, packed);
					if (seen.add(key)) candidates.add(new PlacementCandidate(spread, candidate, legacy));
				}
			}
		}
	}

	private static long horizontalDistanceSquared(BlockPos first, BlockPos second) {
		// Long arithmetic keeps squares of coordinates near the world limit from overflowing int.
		long dx = (long) first.getX() - second.getX();
		long dz = (long) first.getZ() - second.getZ();
		return dx * dx + dz * dz;
	}

	/**
	 * Samples the noise biome at the chunk's minimum corner from the bottom of the level upward,
	 * one quart layer at a time, and stops at the first biome the structure accepts. A final
	 * sample at sea level, clamped into the level's height range, follows. The uncached lookup
	 * reads biome noise, so the candidate chunk is not loaded.
	 */
	private static boolean matchesAnyStructureBiome(ServerLevel level, Holder<Structure> structure, ChunkPos candidate) {
		int blockX = candidate.getMinBlockX();
		int blockZ = candidate.getMinBlockZ();
		int quartX = QuartPos.fromBlock(blockX);
		int quartZ = QuartPos.fromBlock(blockZ);
		int minimumY = level.getMinY();
		int maximumY = level.getMaxY() - 1;
		for (int blockY = minimumY; blockY <= maximumY; blockY += BIOME_SAMPLE_STEP_BLOCKS) {
			if (structure.value().biomes().contains(level.getUncachedNoiseBiome(
					quartX, QuartPos.fromBlock(blockY), quartZ))) return true;
		}
		int seaY = Math.max(minimumY, Math.min(maximumY, level.getSeaLevel()));
		return structure.value().biomes().contains(level.getUncachedNoiseBiome(
				quartX, QuartPos.fromBlock(seaY), quartZ));
	}

	/**
	 * Collects every chunk the start's bounding box covers and orders them by squared chunk
	 * distance to the start's own chunk. It keeps the nearest 16, so a 6x6-chunk box (36 chunks)
	 * is trimmed to 16 around the anchor.
	 */
	private static List<ChunkPos> structureLandingChunks(StructureStart start) {
		BoundingBox box = start.getBoundingBox();
		ChunkPos anchor = start.getChunkPos();
		List<ChunkPos> chunks = new ArrayList<>();
		for (int chunkX = box.minX() >> 4; chunkX <= box.maxX() >> 4; chunkX++) {
			for (int chunkZ = box.minZ() >> 4; chunkZ <= box.maxZ() >> 4; chunkZ++)
				chunks.add(new ChunkPos(chunkX, chunkZ));
		}
		chunks.sort(Comparator.comparingLong(pos -> {
			long dx = (long) pos.x() - anchor.x();
			long dz = (long) pos.z() - anchor.z();
			return dx * dx + dz * dz;
		}));
		if (chunks.size() > MAX_PREPARED_STRUCTURE_CHUNKS)
			return List.copyOf(chunks.subList(0, MAX_PREPARED_STRUCTURE_CHUNKS));
		return List.copyOf(chunks);
	}

	/**
	 * Radius 1 yields the 9 chunks of a 3x3 square in x-major order.
	 */
	private static List<ChunkPos> squareChunks(BlockPos center, int radius) {
		int centerX = center.getX() >> 4;
		int centerZ = center.getZ() >> 4;
		List<ChunkPos> result = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++)
				result.add(new ChunkPos(centerX + dx, centerZ + dz));
		}
		return List.copyOf(result);
	}

	/**
	 * Registers the release hook before begin is queued, so the ticket is freed on the server
	 * thread however the result ends: loaded, failed or timed out after 60 seconds. Callers may
	 * add their own shorter timeout on the returned future.
	 */
	private static CompletableFuture<ChunkAccess> requestChunkAsync(ServerLevel level, ChunkPos pos, ChunkStatus status) {
		CompletableFuture<ChunkAccess> result = new CompletableFuture<>();
		var lease = new ChunkRequestLease(level, pos, status, result);
		result.whenComplete((chunk, error) -> level.getServer().execute(lease::release));
		result.orTimeout(CHUNK_LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		level.getServer().execute(lease::begin);
		return result;
	}

	private static void acquireChunkLease(ServerLevel level, ChunkLeaseKey key, Ticket ticket, ChunkPos pos) {
		synchronized (CHUNK_LEASES) {
			Map<ChunkLeaseKey, Integer> leases = CHUNK_LEASES.computeIfAbsent(level, ignored -> new HashMap<>());
			int references = leases.getOrDefault(key, 0);
			// Only the first reference adds the ticket; later requests just raise the count.
			if (references == 0) level.getChunkSource().addTicket(ticket, pos);
			leases.put(key, references + 1);
		}
	}

	private static void releaseChunkLease(ServerLevel level, ChunkLeaseKey key, Ticket ticket, ChunkPos pos) {
		synchronized (CHUNK_LEASES) {
			Map<ChunkLeaseKey, Integer> leases = CHUNK_LEASES.get(level);
			if (leases == null) return;
			int references = leases.getOrDefault(key, 0);
			// The last reference removes the ticket. The radius is taken relative to the FULL
			// level, so a FULL ticket is removed with radius 0.
			if (references <= 1) {
				leases.remove(key);
				int radius = ChunkLevel.byStatus(FullChunkStatus.FULL) - ticket.getTicketLevel();
				level.getChunkSource().removeTicketWithRadius(ticket.getType(), pos, radius);
				// Drops an emptied per-level map so the level gets no lingering entry.
				if (leases.isEmpty()) CHUNK_LEASES.remove(level);
			} else {
				leases.put(key, references - 1);
			}
		}
	}

	/**
	 * Requests each chunk separately, each with its own 60-second limit, and bounds the whole
	 * group by another 60 seconds. The join after allOf cannot block, since every future is
	 * already complete. A single failure fails the group.
	 */
	private static CompletableFuture<List<ChunkAccess>> prepareChunks(ServerLevel level, List<ChunkPos> positions) {
		List<CompletableFuture<ChunkAccess>> futures = positions.stream()
				.map(pos -> requestChunkAsync(level, pos, ChunkStatus.FULL)).toList();
		return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
				.orTimeout(CHUNK_LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.thenApply(ignored -> futures.stream().map(CompletableFuture::join).toList());
	}

	/**
	 * Returns null when four searches are active or the requester already has one running. A null
	 * requester is counted toward the limit but never refused as a duplicate.
	 */
	private static SearchToken acquire(MinecraftServer server, UUID requester) {
		RuntimeState runtime;
		synchronized (RUNTIMES) { runtime = RUNTIMES.computeIfAbsent(server, ignored -> new RuntimeState()); }
		if (runtime.activeSearches >= MAX_CONCURRENT_SEARCHES
				|| (requester != null && runtime.requesters.contains(requester))) return null;
		runtime.activeSearches++;
		if (requester != null) runtime.requesters.add(requester);
		return new SearchToken(runtime, requester);
	}

	private static boolean isTimeout(Throwable error) {
		for (Throwable current = error; current != null; current = current.getCause()) {
			if (current instanceof TimeoutException) return true;
		}
		return false;
	}

	private record CandidateKey(RandomSpreadStructurePlacement placement, long chunk) {}
	/**
	 * Including the ticket level keeps a FULL request and a STRUCTURE_STARTS request on the same
	 * chunk as separate counted tickets.
	 */
	private record ChunkLeaseKey(long chunk, int ticketLevel) {}

	private static final class RuntimeState {
		private final Set<UUID> requesters = new HashSet<>();
		private int activeSearches;
	}

	/**
	 * Holds one request's share of a chunk ticket. The acquired and released flags make release a
	 * no-op before begin takes the ticket, and a no-op the second time.
	 */
	private static final class ChunkRequestLease {
		private final ServerLevel level;
		private final ChunkPos pos;
		private final ChunkStatus status;
		private final CompletableFuture<ChunkAccess> result;
		private final int ticketLevel;
		private final ChunkLeaseKey key;
		private final Ticket ticket;
		private boolean acquired;
		private boolean released;

		private ChunkRequestLease(ServerLevel level, ChunkPos pos, ChunkStatus status, CompletableFuture<ChunkAccess> result) {
			this.level = level;
			this.pos = pos;
			this.status = status;
			this.result = result;
			this.ticketLevel = ChunkLevel.byStatus(status);
			this.key = new ChunkLeaseKey(pos.pack(), ticketLevel);
			this.ticket = new Ticket(ModTicketTypes.LOCATION_SEARCH.get(), ticketLevel);
		}

		private void begin() {
			// A result already finished, for instance by timeout before this task ran, takes no
			// ticket.
			if (result.isDone()) return;
			acquireChunkLease(level, key, ticket, pos);
			acquired = true;
			// If the result finished while the lease was being taken, the lease is dropped at once
			// instead of starting a load no one waits for.
			if (result.isDone()) {
				release();
				return;
			}
			level.getChunkSource().getChunkFuture(pos.x(), pos.z(), status, true).whenComplete((chunkResult, error) -> {
				if (error != null) {
					result.completeExceptionally(error);
					return;
				}
				ChunkAccess chunk = chunkResult.orElse(null);
				if (chunk == null) {
					// An empty chunk result becomes an exceptional completion carrying the load
					// error's text, or a generic message when there is none.
					result.completeExceptionally(new CompletionException(new IllegalStateException(
							chunkResult.getError() == null ? "chunk load failed" : chunkResult.getError())));
				} else {
					result.complete(chunk);
				}
			});
		}

		private void release() {
			if (!acquired || released) return;
			released = true;
			releaseChunkLease(level, key, ticket, pos);
		}
	}

	private static final class SearchToken {
		private final RuntimeState runtime;
		private final UUID requester;
		private boolean released;

		private SearchToken(RuntimeState runtime, UUID requester) {
			this.runtime = runtime;
			this.requester = requester;
		}

		private void release() {
			if (released) return;
			released = true;
			// The floor at zero keeps the active count from going negative.
			runtime.activeSearches = Math.max(0, runtime.activeSearches - 1);
			if (requester != null) runtime.requesters.remove(requester);
		}
	}

	/**
	 * Drives one structure search as a chain of steps. advance schedules a background scan, and
	 * candidateScanned receives it on the server thread. That may request the candidate chunk at
	 * STRUCTURE_STARTS, whose result goes to candidateReady, and optionally to destinationReady
	 * after the landing chunks load. Each step starts at most one next step.
	 */
	private static final class StructureSearch {
		private final ServerLevel level;
		private final BlockPos origin;
		private final Holder<Structure> structure;
		private final List<PlacementCandidate> candidates;
		private final boolean prepareDestination;
		private final SearchOrder order;
		private final SearchToken token;
		private final Consumer<SearchProgress> progress;
		private final Consumer<StructureResult> success;
		private final Consumer<SearchFailure> failure;
		/**
		 * One deadline, fixed at construction, bounds the scan loop, each chunk wait and every
		 * advance.
		 */
		private final long deadlineNanos;
		/**
		 * Filled only in BIOME_PRIORITIZED order; deferredCursor walks it once the main list is
		 * used up.
		 */
		private final List<PlacementCandidate> deferredBiomeCandidates = new ArrayList<>();
		private int cursor;
		private int deferredCursor;
		private int checked;
		private int lastProgressReport;
		/**
		 * Once set, every later step and callback returns early, so only the first outcome is
		 * reported.
		 */
		private boolean finished;

		private StructureSearch(ServerLevel level, BlockPos origin, Holder<Structure> structure,
				List<PlacementCandidate> candidates, boolean prepareDestination, SearchOrder order, int timeoutSeconds, SearchToken token,
				Consumer<SearchProgress> progress, Consumer<StructureResult> success, Consumer<SearchFailure> failure) {
			this.level = level;
			this.origin = origin.immutable();
			this.structure = structure;
			this.candidates = candidates;
			this.prepareDestination = prepareDestination;
			this.order = order;
			this.token = token;
			this.progress = progress;
			this.success = success;
			this.failure = failure;
			this.deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
		}

		private void advance() {
			if (finished) return;
			if (System.nanoTime() >= deadlineNanos) {
				fail(FailureKind.TIMED_OUT, null);
				return;
			}
			CompletableFuture.supplyAsync(this::scanNextCandidate, Util.backgroundExecutor())
					.whenComplete((scan, error) -> level.getServer().execute(() -> candidateScanned(scan, error)));
		}

		// Candidates whose biome does not match are deferred and only tried once all others are exhausted.
		private CandidateScan scanNextCandidate() {
			ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
			while (cursor < candidates.size()) {
				if (System.nanoTime() >= deadlineNanos) return CandidateScan.timedOutScan();
				PlacementCandidate candidate = candidates.get(cursor++);
				checked++;
				// A non-legacy candidate must pass its placement's own chunk test; a legacy
				// candidate relies on its grid position alone.
				if (!candidate.legacy() && !candidate.placement().isStructureChunk(
						state, candidate.pos().x(), candidate.pos().z())) continue;
				// In NEAREST order every passing candidate is returned in list order. Otherwise
				// the first one in a matching biome is returned and the rest are set aside.
				if (preservesNearestCandidateOrder(order) || matchesAnyStructureBiome(level, structure, candidate.pos()))
					return CandidateScan.found(candidate);
				deferredBiomeCandidates.add(candidate);
			}
			// Once the main list is exhausted, each further advance hands out one deferred
			// candidate, still nearest first.
			if (deferredCursor < deferredBiomeCandidates.size())
				return CandidateScan.found(deferredBiomeCandidates.get(deferredCursor++));
			return CandidateScan.exhausted();
		}

		private void candidateScanned(CandidateScan scan, Throwable error) {
			if (finished) return;
			if (error != null || scan == null) {
				fail(FailureKind.LOAD_FAILED, error);
				return;
			}
			// With checked at 1500 and the last report at 1024, the gap of 476 triggers no report
			// unless the scan came back with no candidate.
			if (checked - lastProgressReport >= PROGRESS_INTERVAL_CANDIDATES
					|| (scan.candidate() == null && checked > lastProgressReport)) {
				lastProgressReport = checked;
				progress.accept(new SearchProgress(checked, candidates.size(), false));
			}
			if (scan.timedOut()) {
				fail(FailureKind.TIMED_OUT, null);
				return;
			}
			PlacementCandidate candidate = scan.candidate();
			if (candidate == null) {
				fail(FailureKind.EXHAUSTED, null);
				return;
			}
			BlockPos locatePos = candidate.placement().getLocatePos(candidate.pos());
			// A locate position outside the world border moves on to the next candidate without
			// loading anything.
			if (!level.getWorldBorder().isWithinBounds(locatePos)) {
				advance();
				return;
			}
			long remainingNanos = Math.max(1L, deadlineNanos - System.nanoTime());
			// The chunk wait is the smaller of 60 seconds and the time left, and at least 1 ms;
			// 20.5 seconds left gives 20500 ms.
			long candidateTimeoutMillis = Math.max(1L, Math.min(
					TimeUnit.SECONDS.toMillis(CHUNK_LOAD_TIMEOUT_SECONDS), TimeUnit.NANOSECONDS.toMillis(remainingNanos)));
			// STRUCTURE_STARTS is enough to read the chunk's starts without generating the chunk
			// fully.
			requestChunkAsync(level, candidate.pos(), ChunkStatus.STRUCTURE_STARTS)
					.orTimeout(candidateTimeoutMillis, TimeUnit.MILLISECONDS)
					.whenComplete((chunk, chunkError) -> level.getServer().execute(() ->
							candidateReady(candidate, chunk, chunkError)));
		}

		private void candidateReady(PlacementCandidate candidate, ChunkAccess chunk, Throwable error) {
			if (finished) return;
			if (error != null) {
				// In NEAREST order a load error ends the search instead of moving on to a farther
				// candidate. The other order logs it and continues while time remains.
				if (preservesNearestCandidateOrder(order)) {
					fail(isTimeout(error) ? FailureKind.TIMED_OUT : FailureKind.LOAD_FAILED, error);
					return;
				}
				LOGGER.debug("Skipping unavailable structure candidate {} for {}",
						candidate.pos(), structure.getRegisteredName(), error);
				if (System.nanoTime() < deadlineNanos) advance();
				else fail(isTimeout(error) ? FailureKind.TIMED_OUT : FailureKind.LOAD_FAILED, error);
				return;
			}
			StructureStart start = chunk.getAllStarts().get(structure.value());
			// No start, or one that failed to generate, continues with the next candidate.
			if (start == null || !start.isValid()) {
				advance();
				return;
			}
			// The reported position comes from the start's own chunk, not the candidate's.
			BlockPos located = candidate.placement().getLocatePos(start.getChunkPos());
			if (!prepareDestination) {
				succeed(new StructureResult(located, start, List.of()));
				return;
			}
			progress.accept(new SearchProgress(checked, candidates.size(), true));
			prepareChunks(level, structureLandingChunks(start)).whenComplete((chunks, prepareError) ->
					level.getServer().execute(() -> destinationReady(located, start, chunks, prepareError)));
		}

		private void destinationReady(BlockPos located, StructureStart start,
				List<ChunkAccess> chunks, Throwable error) {
			if (finished) return;
			if (error != null) {
				fail(isTimeout(error) ? FailureKind.TIMED_OUT : FailureKind.LOAD_FAILED, error);
				return;
			}
			// Prefers a start re-read from the fully loaded chunks with the same anchor chunk, and
			// falls back to the STRUCTURE_STARTS copy if none is found.
			StructureStart fullStart = start;
			for (ChunkAccess chunk : chunks) {
				StructureStart candidate = chunk.getAllStarts().get(structure.value());
				if (candidate != null && candidate.isValid() && candidate.getChunkPos().equals(start.getChunkPos())) {
					fullStart = candidate;
					break;
				}
			}
			var structureId = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure.value());
			// Geometry is registered only when the structure resolves to a registry id.
			if (structureId != null) StructureReclaimService.registerNaturalWardGeometry(level, fullStart, structureId);
			succeed(new StructureResult(located, fullStart, chunks));
		}

		private void succeed(StructureResult result) {
			if (finished) return;
			// The finished flag is set and the slot freed before the callback, so the callback can
			// start a new search for the same requester.
			finished = true;
			token.release();
			success.accept(result);
		}

		private void fail(FailureKind kind, Throwable error) {
			if (finished) return;
			finished = true;
			token.release();
			// Only failures with a cause are logged; exhaustion and deadline timeouts pass no
			// error.
			if (error != null) {
				LOGGER.warn("Safe structure search for {} stopped after {} candidates",
						structure.getRegisteredName(), checked, error);
			}
			failure.accept(new SearchFailure(kind, checked));
		}
	}
}
