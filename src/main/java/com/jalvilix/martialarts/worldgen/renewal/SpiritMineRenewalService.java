/*
 * Finds generated structures of six managed ids, records each as a renewal site in
 * SpiritMineRenewalData, and on a timer regrows its ore, resets its loot containers and respawns
 * its guardian beasts. Chunk events go through enqueue into a per-dimension queue that tick drains
 * a few entries at a time into registerStarts and buildSite. Once a second, tick sweeps a bounded
 * number of saved sites round-robin: it stamps their containers, then bootstraps guardians, then
 * renews any site that is due. Every container carries a loot-cycle and a commit-cycle tag, so a
 * renewal that reached the containers but not the saved data is advanced without handing out loot
 * twice. The static per-dimension maps hold runtime state only; clearRuntime empties all of them,
 * and markAnchorBroken and maintainGuardianHome are called from outside for block breaks and
 * guardian upkeep.
 */
package com.jalvilix.martialarts.worldgen.renewal;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class SpiritMineRenewalService {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * At 20 ticks per second this is 20 * 60 * 100 = 120000 ticks, so a site renews at most once
	 * every 100 minutes of game time.
	 */
	public static final long RENEWAL_INTERVAL_TICKS = 20L * 60L * 100L;
	/**
	 * When a dimension's queue reaches this size, chunks not already queued are dropped. Chunks
	 * already queued still merge their flags.
	 */
	private static final int MAX_PENDING_CHUNKS_PER_DIMENSION = 2048;
	private static final int MAX_PENDING_PER_TICK = 4;
	/**
	 * Each one-second sweep checks at most this many sites, or fewer when fewer are saved.
	 */
	private static final int MAX_SITE_CHECKS_PER_SECOND = 32;
	/**
	 * Checked with '>' after collection, so a template with 129 ore blocks is rejected while one
	 * with exactly 128 is kept.
	 */
	private static final int MAX_MANAGED_NODES = 128;
	private static final int MAX_ANCHORS = 16;
	private static final int MAX_SITE_CHUNKS = 64;
	/**
	 * Upper bound on the chunk rectangle that guardian counting may scan. Larger areas are treated
	 * as not loaded, so no guardian work happens for them.
	 */
	private static final int MAX_GUARDIAN_SEARCH_CHUNKS = 1024;
	private static final int MAX_GUARD_SPAWN_ATTEMPTS = 128;
	/**
	 * 200 ticks, which is ten seconds at 20 ticks per second, between guardian bootstrap attempts
	 * for one site.
	 */
	private static final long GUARDIAN_RETRY_TICKS = 200L;
	/**
	 * Extra blocks beyond the home radius before a wandering guardian is pulled back to its home
	 * rather than asked to walk there.
	 */
	private static final int GUARDIAN_HARD_HOME_PADDING = 8;
	private static final int MAX_RECENT_UNMARKED_ANCHOR_BREAKS = 4096;
	/**
	 * An unmarked container break is remembered for 6000 ticks (five minutes) so that a site
	 * registered soon afterwards at that spot can be tombstoned.
	 */
	private static final long UNMARKED_ANCHOR_BREAK_TTL = 6_000L;
	private static final double PLAYER_DEFER_DISTANCE = 12.0D;
	/**
	 * The GUARDIAN_* keys live in a beast's persistent data and the ANCHOR_* keys in a container's
	 * persistent data. They are saved with the entity or block entity, so ownership and cycle
	 * journals survive restarts even though the maps below do not.
	 */
	private static final String GUARDIAN_SITE_TAG = "MartialSpiritMineSite";
	private static final String GUARDIAN_DIMENSION_TAG = "MartialSpiritMineDimension";
	private static final String GUARDIAN_HOME_X_TAG = "MartialSpiritMineHomeX";
	private static final String GUARDIAN_HOME_Y_TAG = "MartialSpiritMineHomeY";
	private static final String GUARDIAN_HOME_Z_TAG = "MartialSpiritMineHomeZ";
	private static final String GUARDIAN_RADIUS_TAG = "MartialSpiritMineHomeRadius";
	private static final String ANCHOR_SITE_TAG = "MartialSpiritMineAnchorSite";
	private static final String ANCHOR_LOOT_CYCLE_TAG = "MartialSpiritMineLootCycle";
	private static final String ANCHOR_COMMIT_CYCLE_TAG = "MartialSpiritMineCommitCycle";
	private static final String SPIRIT_MINE = "martialarts:spirit_mine";
	private static final String SPIRIT_LODE = "martialarts:spirit_lode";
	private static final String DEEP_LODE = "martialarts:deep_lode";
	private static final String MINE_T1 = "martialarts:spirit_stone_mine_t1";
	private static final String MINE_T2 = "martialarts:spirit_stone_mine_t2";
	private static final String MINE_T3 = "martialarts:spirit_stone_mine_t3";
	/**
	 * Only starts whose registry key is in this set are registered. A saved site whose structure
	 * id is no longer in it gets disabled during the sweep.
	 */
	private static final Set<String> MANAGED_STRUCTURES = Set.of(SPIRIT_MINE, SPIRIT_LODE, DEEP_LODE,
			MINE_T1, MINE_T2, MINE_T3);

	/**
	 * Per dimension, this maps a packed chunk position to the pending registration work for that
	 * chunk. Insertion order makes the queue first-in first-out.
	 */
	private static final Map<ResourceKey<Level>, LinkedHashMap<Long, PendingChunk>> PENDING =
			new LinkedHashMap<>();
	/**
	 * A round-robin cursor over the saved site ids for each dimension.
	 */
	private static final Map<ResourceKey<Level>, SweepState> SWEEPS = new LinkedHashMap<>();
	/**
	 * Lazily built reverse lookup from anchor block position to site id, used by markAnchorBroken.
	 */
	private static final Map<ResourceKey<Level>, AnchorIndex> ANCHOR_INDEXES = new LinkedHashMap<>();
	/**
	 * Site id to the game time before which guardian bootstrap is not attempted again.
	 */
	private static final Map<ResourceKey<Level>, Map<String, Long>> GUARDIAN_RETRY_AT =
			new LinkedHashMap<>();
	/**
	 * Packed block position of a recently broken container that carried no site stamp, mapped to
	 * the game time when that record expires.
	 */
	private static final Map<ResourceKey<Level>, LinkedHashMap<Long, Long>>
			RECENT_UNMARKED_ANCHOR_BREAKS = new LinkedHashMap<>();

	private record PendingChunk(boolean newlyGenerated, long queuedAt) {
		/**
		 * Combines two enqueues of the same chunk. The result counts as newly generated if either
		 * enqueue said so, and it keeps the earlier queue time, so repeated enqueues never
		 * postpone processing.
		 */
		PendingChunk merge(PendingChunk other) {
			return new PendingChunk(this.newlyGenerated || other.newlyGenerated,
					Math.min(this.queuedAt, other.queuedAt));
		}
	}

	/**
	 * Walks a snapshot of site ids so that each sweep resumes where the last one stopped instead
	 * of always starting at the same sites.
	 */
	private static final class SweepState {
		private List<String> siteIds = List.of();
		/**
		 * -1 forces the first refresh to take a snapshot, since the data size is never negative.
		 */
		private int knownSize = -1;
		private int cursor;

		void refresh(SpiritMineRenewalData data) {
			// The snapshot is retaken only when the site count changes or the snapshot is empty.
			// Sites that are only disabled keep their slot, and tick rereads each record through
			// data.site anyway.
			if (this.knownSize == data.size() && !this.siteIds.isEmpty()) {
				return;
			}
			this.siteIds = data.siteIdsSnapshot();
			this.knownSize = data.size();
			// Clamps the cursor into the new list. For example, a cursor of 10 over a new list of
			// 4 becomes 3, so the walk continues from the last entry and then wraps.
			this.cursor = this.siteIds.isEmpty() ? 0 : Math.min(this.cursor, this.siteIds.size() - 1);
		}

		String next() {
			if (this.siteIds.isEmpty()) {
				return null;
			}
			if (this.cursor >= this.siteIds.size()) {
				this.cursor = 0;
			}
			return this.siteIds.get(this.cursor++);
		}
	}

	/**
	 * Rebuilt only when the site count changes. An entry may therefore name a site disabled since
	 * the last rebuild, so callers recheck disabled after each lookup.
	 */
	private static final class AnchorIndex {
		private final Map<Long, String> siteByPosition = new LinkedHashMap<>();
		private int knownSiteCount = -1;

		void refresh(SpiritMineRenewalData data) {
			if (this.knownSiteCount == data.size()) {
				return;
			}
			this.siteByPosition.clear();
			for (String siteId : data.siteIdsSnapshot()) {
				SpiritMineRenewalData.Site site = data.site(siteId);
				if (site == null || site.disabled()) {
					continue;
				}
				for (SpiritMineRenewalData.ManagedAnchor anchor : site.anchors()) {
					// putIfAbsent keeps the first site in snapshot order when two sites share an
					// anchor position.
					this.siteByPosition.putIfAbsent(anchor.packedPos(), site.siteId());
				}
			}
			this.knownSiteCount = data.size();
		}
	}

	private SpiritMineRenewalService() {
	}

	public static void enqueue(ServerLevel level, LevelChunk chunk, boolean newlyGenerated) {
		// A chunk with no structure starts cannot begin a site, so it never takes a queue slot.
		if (chunk.getAllStarts().isEmpty()) {
			return;
		}
		LinkedHashMap<Long, PendingChunk> queue =
				PENDING.computeIfAbsent(level.dimension(), ignored -> new LinkedHashMap<>());
		long packed = chunk.getPos().pack();
		PendingChunk incoming = new PendingChunk(newlyGenerated, level.getGameTime());
		if (queue.containsKey(packed)) {
			queue.put(packed, queue.get(packed).merge(incoming));
		} else if (queue.size() < MAX_PENDING_CHUNKS_PER_DIMENSION) {
			queue.put(packed, incoming);
		}
	}

	public static void tick(ServerLevel level) {
		processPending(level);
		// Pending chunks are drained on every tick, but the site sweep runs only when the game
		// time is a multiple of 20, which is once per second.
		if (level.getGameTime() % 20L != 0L) {
			return;
		}
		SpiritMineRenewalData data = SpiritMineRenewalData.get(level);
		if (data.size() == 0) {
			return;
		}
		SweepState sweep = SWEEPS.computeIfAbsent(level.dimension(), ignored -> new SweepState());
		sweep.refresh(data);
		int checks = Math.min(MAX_SITE_CHECKS_PER_SECOND, data.size());
		for (int i = 0; i < checks; i++) {
			String id = sweep.next();
			if (id == null) {
				break;
			}
			SpiritMineRenewalData.Site site = data.site(id);
			if (site == null || site.disabled()) {
				continue;
			}
			// These checks run against persisted records, which may come from older data or be
			// hand-edited. A site that fails them is disabled rather than skipped, so it is not
			// checked again each sweep.
			if (!MANAGED_STRUCTURES.contains(site.structureId())) {
				permanentlyDisable(data, site, "its saved structure id is not managed by this renewal service");
				continue;
			}
			if (!validPersistedSiteBounds(site)) {
				permanentlyDisable(data, site, "its saved bounds exceed the managed chunk budget");
				continue;
			}
			// The order matters. Containers are stamped first, then guardians are bootstrapped,
			// then renewal runs. Each step replaces the saved record, so the site is read again
			// before the next step.
			if (site.integrityPending()) {
				initializeIntegrityIfLoaded(level, data, site);
				site = data.site(id);
				if (site == null || site.disabled() || site.integrityPending()) {
					continue;
				}
			}
			if (site.guardianBootstrapPending()) {
				bootstrapGuardiansIfLoaded(level, data, site);
				site = data.site(id);
				if (site == null || site.disabled()) {
					continue;
				}
			}
			if (level.getGameTime() >= site.nextRenewalAt()) {
				renewIfSafe(level, data, site);
			}
		}
	}

	public static void clearRuntime() {
		PENDING.clear();
		SWEEPS.clear();
		ANCHOR_INDEXES.clear();
		GUARDIAN_RETRY_AT.clear();
		RECENT_UNMARKED_ANCHOR_BREAKS.clear();
	}

	private static void processPending(ServerLevel level) {
		// Processes at most four chunks per tick, in queue order.
		LinkedHashMap<Long, PendingChunk> queue = PENDING.get(level.dimension());
		if (queue == null || queue.isEmpty()) {
			return;
		}
		List<Long> completed = new ArrayList<>(MAX_PENDING_PER_TICK);
		long now = level.getGameTime();
		for (Map.Entry<Long, PendingChunk> entry : queue.entrySet()) {
			if (completed.size() >= MAX_PENDING_PER_TICK) {
				break;
			}
			PendingChunk pending = entry.getValue();
			// An entry queued on the current tick waits at least until the next tick, because only
			// entries with queuedAt earlier than now are handled.
			if (pending.queuedAt() >= now) {
				continue;
			}
			ChunkPos pos = ChunkPos.unpack(entry.getKey());
			LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
			// A chunk that is no longer loaded is dropped without registration. A later enqueue
			// can queue it again.
			if (chunk != null) {
				registerStarts(level, chunk, pending.newlyGenerated());
			}
			completed.add(entry.getKey());
		}
		// Keys are collected during iteration and removed afterwards, since removing while
		// iterating entrySet would throw ConcurrentModificationException.
		completed.forEach(queue::remove);
		if (queue.isEmpty()) {
			PENDING.remove(level.dimension());
		}
	}

	private static void registerStarts(ServerLevel level, LevelChunk chunk, boolean newlyGenerated) {
		SpiritMineRenewalData data = SpiritMineRenewalData.get(level);
		Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
		// The starts are copied into a LinkedHashSet, which removes duplicate values while keeping
		// iteration order stable.
		for (StructureStart start : new LinkedHashSet<>(chunk.getAllStarts().values())) {
			if (start == null || !start.isValid()) {
				continue;
			}
			Identifier key = structures.getKey(start.getStructure());
			if (key == null || !MANAGED_STRUCTURES.contains(key.toString())) {
				continue;
			}
			// Site ids have the form "<structure id>@<packed chunk pos>", where the chunk is the
			// one whose starts are being read. The same start seen again from this chunk therefore
			// yields the same id and is skipped below.
			String siteId = key + "@" + chunk.getPos().pack();
			if (data.contains(siteId)) {
				continue;
			}
			SpiritMineRenewalData.Site site = buildSite(level, start, siteId, key.toString(),
					chunk.getPos().pack(), newlyGenerated);
			// If any anchor position of the new site had an unmarked container broken within the
			// last 6000 ticks, the site is registered already disabled. The id is still stored, so
			// data.contains keeps it from being built again later.
			if (site != null && hasRecentUnmarkedAnchorBreak(level, site)) {
				site = site.permanentlyDisabled();
				LOGGER.warn("Tombstoned spirit mine {} because an authored container was destroyed before registration",
						site.siteId());
			}
			if (site != null && data.register(site)) {
				LOGGER.debug("Registered renewable spirit mine {} with {} node(s), {} anchor(s), next cycle at {}",
						site.siteId(), site.resourceNodes().size(), site.anchors().size(),
						site.nextRenewalAt());
			}
		}
	}

	private static SpiritMineRenewalData.Site buildSite(ServerLevel level, StructureStart start,
			String siteId, String structureId, long startChunk, boolean newlyGenerated) {
		// Returning null means the start is not a renewable site, and nothing is registered for
		// it.
		BoundingBox box = start.getBoundingBox();
		if (!validBounds(box)) {
			return null;
		}
		Map<Long, SpiritMineRenewalData.ManagedBlock> nodes = new LinkedHashMap<>();
		Map<Long, SpiritMineRenewalData.ManagedAnchor> anchors = new LinkedHashMap<>();
		// Only jigsaw pieces built from a single template are scanned. The template is replayed
		// with the piece's rotation and position to get world coordinates for its ore blocks and
		// loot containers.
		for (StructurePiece piece : start.getPieces()) {
			if (piece instanceof PoolElementStructurePiece poolPiece
					&& poolPiece.getElement() instanceof SinglePoolElement single) {
				Optional<StructureTemplate> loaded =
						level.getStructureManager().get(single.getTemplateLocation());
				if (loaded.isEmpty()) {
					continue;
				}
				StructurePlaceSettings settings = new StructurePlaceSettings()
						.setRotation(poolPiece.getRotation());
				StructureTemplate template = loaded.get();
				for (Block block : renewableOreBlocks()) {
					collectTemplateBlocks(template, poolPiece.getPosition(), settings, block, nodes,
							MAX_MANAGED_NODES);
				}
				collectTemplateAnchors(template, poolPiece.getPosition(), settings, Blocks.CHEST, anchors);
				collectTemplateAnchors(template, poolPiece.getPosition(), settings, Blocks.BARREL, anchors);
				collectTemplateAnchors(template, poolPiece.getPosition(), settings, Blocks.TRAPPED_CHEST,
						anchors);
			}
		}
		// A site needs between 1 and 16 loot containers and at most 128 ore nodes. The collectors
		// stop one entry past each limit, so any overflow shows up here as a size greater than the
		// limit.
		if (anchors.isEmpty() || anchors.size() > MAX_ANCHORS || nodes.size() > MAX_MANAGED_NODES) {
			return null;
		}
		// A site with no ore nodes is kept only when its structure has guardians to maintain.
		if (nodes.isEmpty() && guardianTarget(structureId) == 0) {
			return null;
		}
		// Every position is stored as a packed long. The first renewal is due one full interval
		// after registration. The expression newlyGenerated && guardianTarget > 0 is true only for
		// chunks generated just now whose structure has guardians.
		return new SpiritMineRenewalData.Site(siteId, structureId, startChunk, box.minX(), box.minY(),
				box.minZ(), box.maxX(), box.maxY(), box.maxZ(), List.copyOf(nodes.values()),
				List.copyOf(anchors.values()), level.getGameTime() + RENEWAL_INTERVAL_TICKS, true,
				newlyGenerated && guardianTarget(structureId) > 0, false,
				SpiritMineRenewalData.RenewalStats.empty());
	}

	private static void collectTemplateBlocks(StructureTemplate template, BlockPos origin,
			StructurePlaceSettings settings, Block block,
			Map<Long, SpiritMineRenewalData.ManagedBlock> output, int limit) {
		// Returns early once the output has overflowed, so later ore types add nothing to a site
		// that will be rejected anyway.
		if (output.size() > limit) {
			return;
		}
		for (StructureTemplate.StructureBlockInfo info :
				template.filterBlocks(origin, settings, block, true)) {
			// putIfAbsent keeps the first state recorded at a position where overlapping pieces
			// place blocks.
			output.putIfAbsent(info.pos().asLong(),
					new SpiritMineRenewalData.ManagedBlock(info.pos().asLong(), info.state()));
			if (output.size() > limit) {
				return;
			}
		}
	}

	private static void collectTemplateAnchors(StructureTemplate template, BlockPos origin,
			StructurePlaceSettings settings, Block block,
			Map<Long, SpiritMineRenewalData.ManagedAnchor> output) {
		if (output.size() > MAX_ANCHORS) {
			return;
		}
		for (StructureTemplate.StructureBlockInfo info :
				template.filterBlocks(origin, settings, block, true)) {
			// Containers without a LootTable entry in the template NBT, or with one that
			// Identifier.parse rejects, are skipped and never become anchors.
			String lootTable = info.nbt() == null ? "" : info.nbt().getString("LootTable").orElse("");
			if (lootTable.isBlank()) {
				continue;
			}
			try {
				Identifier.parse(lootTable);
			} catch (RuntimeException malformed) {
				continue;
			}
			output.putIfAbsent(info.pos().asLong(),
					new SpiritMineRenewalData.ManagedAnchor(info.pos().asLong(), info.state(), lootTable));
			if (output.size() > MAX_ANCHORS) {
				return;
			}
		}
	}

	private static boolean validBounds(BoundingBox box) {
		if (box == null || box.minY() < -128 || box.maxY() > 512
				|| box.minX() > box.maxX() || box.minY() > box.maxY() || box.minZ() > box.maxZ()) {
			return false;
		}
		// The box is widened by one block on each side before conversion to chunks. For example, x
		// from 0 to 15 gives chunks -1 to 1, so a 16x16 box counts 3 * 3 = 9 chunks against the
		// limit of 64.
		int minChunkX = Math.floorDiv(box.minX() - 1, 16);
		int maxChunkX = Math.floorDiv(box.maxX() + 1, 16);
		int minChunkZ = Math.floorDiv(box.minZ() - 1, 16);
		int maxChunkZ = Math.floorDiv(box.maxZ() + 1, 16);
		// The factors are cast to long before multiplying, so a very wide box cannot overflow int
		// and wrap to a small or negative count.
		long chunks = ((long) maxChunkX - minChunkX + 1L)
				* ((long) maxChunkZ - minChunkZ + 1L);
		return chunks > 0L && chunks <= MAX_SITE_CHUNKS;
	}

	/**
	 * Uses the same chunk arithmetic as validBounds on saved coordinates, which may come from
	 * older data. It has no Y range check.
	 */
	private static boolean validPersistedSiteBounds(SpiritMineRenewalData.Site site) {
		int minChunkX = Math.floorDiv(site.minX() - 1, 16);
		int maxChunkX = Math.floorDiv(site.maxX() + 1, 16);
		int minChunkZ = Math.floorDiv(site.minZ() - 1, 16);
		int maxChunkZ = Math.floorDiv(site.maxZ() + 1, 16);
		long chunks = ((long) maxChunkX - minChunkX + 1L)
				* ((long) maxChunkZ - minChunkZ + 1L);
		return chunks > 0L && chunks <= MAX_SITE_CHUNKS;
	}

	private static void renewIfSafe(ServerLevel level, SpiritMineRenewalData data,
			SpiritMineRenewalData.Site site) {
		// Each step below either disables the site, postpones it to a later sweep, or completes
		// one cycle. nextRenewalAt stays the same while the site is postponed, so the site is
		// retried once a second.
		if (site.disabled() || !allSiteChunksLoaded(level, site)) {
			return;
		}
		if (!hasIntactAnchors(level, site)) {
			permanentlyDisable(data, site, "a required loot anchor was missing or replaced");
			return;
		}
		int completedCycle = site.stats().completedCycles();
		// Keeps completedCycle + 1, which is used as the target cycle, well inside int range.
		if (completedCycle >= 1_000_000_000) {
			permanentlyDisable(data, site, "the renewal cycle safety cap was reached");
			return;
		}
		// A result of -1 means some anchor is missing its container or has a tag outside 0 to
		// completedCycle + 1. For example, with 3 completed cycles, tags of 3 or 4 are accepted
		// and a tag of 5 disables the site.
		int committedCycle = committedAnchorCycle(level, site, completedCycle);
		if (committedCycle < 0 || committedCycle > completedCycle + 1) {
			permanentlyDisable(data, site, "an original loot anchor had an invalid renewal cycle journal");
			return;
		}
		// The anchors already carry the next cycle, so only the saved state is advanced.
		if (committedCycle == completedCycle + 1) {
			SpiritMineRenewalData.Site recovered = site.renewed(level.getGameTime(),
					level.getGameTime() + RENEWAL_INTERVAL_TICKS, 0, 0, 0);
			int guardianTarget = guardianTarget(site.structureId());
			if (guardianTarget > 0 && ownedGuardianCount(level, site) < guardianTarget) {
				recovered = recovered.guardianBootstrapRequired();
				scheduleGuardianRetry(level, site.siteId());
			}
			data.update(recovered);
			LOGGER.warn("Recovered committed spirit mine cycle {} for {} without replaying rewards",
					committedCycle, site.siteId());
			return;
		}
		// A guarded site is not renewed while monster spawning is paused or its search area is not
		// fully loaded. This way loot and ore never come back without their guardians.
		if (guardianSpawningPaused(level, site)) {
			return;
		}
		if (guardianTarget(site.structureId()) > 0
				&& !allGuardianSearchChunksLoaded(level, guardianSearchArea(site))) {
			return;
		}
		// Renewal is skipped while any non-spectator player is within 12 blocks of the site box,
		// so nothing changes in front of them.
		if (hasNearbyPlayer(level, site)) {
			return;
		}

		int targetCycle = completedCycle + 1;
		// Each container's loot tag is set to the target cycle before commitAnchorCycle runs. If
		// the save fails partway, refreshLootAnchors skips the containers already tagged on the
		// next attempt, so none is refilled twice.
		int containers = refreshLootAnchors(level, site, targetCycle);
		int restored = restoreDepletedNodes(level, site);
		int guardians = replenishGuardians(level, site);
		commitAnchorCycle(level, site, targetCycle);
		SpiritMineRenewalData.Site renewed = site.renewed(level.getGameTime(),
				level.getGameTime() + RENEWAL_INTERVAL_TICKS, restored, containers, guardians);
		int guardianTarget = guardianTarget(site.structureId());
		// If the site is still short of guardians after renewal, it goes back to bootstrap, and
		// the retry delay keeps that from running every second.
		if (guardianTarget > 0 && ownedGuardianCount(level, site) < guardianTarget) {
			renewed = renewed.guardianBootstrapRequired();
			scheduleGuardianRetry(level, site.siteId());
		}
		data.update(renewed);
		if (restored > 0 || containers > 0 || guardians > 0) {
			LOGGER.info("Renewed spirit mine {}: restored {} node(s), refreshed {} container(s), added {} guardian(s); cycle {}",
					site.siteId(), restored, containers, guardians, renewed.stats().completedCycles());
		}
	}

	private static int committedAnchorCycle(ServerLevel level, SpiritMineRenewalData.Site site,
			int completedCycle) {
		// Starts at completedCycle, so anchors without a commit tag, which default to that value,
		// can only yield completedCycle or higher.
		int highest = completedCycle;
		for (SpiritMineRenewalData.ManagedAnchor anchor : site.anchors()) {
			if (!(level.getBlockEntity(anchor.pos()) instanceof RandomizableContainerBlockEntity container)) {
				return -1;
			}
			int committed = container.getPersistentData().getInt(ANCHOR_COMMIT_CYCLE_TAG)
					.orElse(completedCycle);
			int loot = container.getPersistentData().getInt(ANCHOR_LOOT_CYCLE_TAG)
					.orElse(completedCycle);
			if (committed < 0 || committed > completedCycle + 1 || loot < 0
					|| loot > completedCycle + 1) {
				return -1;
			}
			highest = Math.max(highest, committed);
		}
		return highest;
	}

	private static void commitAnchorCycle(ServerLevel level, SpiritMineRenewalData.Site site,
			int targetCycle) {
		for (SpiritMineRenewalData.ManagedAnchor anchor : site.anchors()) {
			if (level.getBlockEntity(anchor.pos()) instanceof RandomizableContainerBlockEntity container) {
				// setChanged marks the block entity dirty, so the new tag is written when the
				// chunk is saved.
				container.getPersistentData().putInt(ANCHOR_COMMIT_CYCLE_TAG, targetCycle);
				container.setChanged();
			}
		}
	}

	private static boolean allSiteChunksLoaded(ServerLevel level,
			SpiritMineRenewalData.Site site) {
		// Uses the same padded chunk rectangle as validBounds. Renewal and initialization need the
		// bordering chunks loaded too, not only the chunks the box covers.
		int minChunkX = Math.floorDiv(site.minX() - 1, 16);
		int maxChunkX = Math.floorDiv(site.maxX() + 1, 16);
		int minChunkZ = Math.floorDiv(site.minZ() - 1, 16);
		int maxChunkZ = Math.floorDiv(site.maxZ() + 1, 16);
		long count = ((long) maxChunkX - minChunkX + 1L)
				* ((long) maxChunkZ - minChunkZ + 1L);
		if (count <= 0L || count > MAX_SITE_CHUNKS) {
			return false;
		}
		for (int x = minChunkX; x <= maxChunkX; x++) {
			for (int z = minChunkZ; z <= maxChunkZ; z++) {
				// getChunkNow returns only chunks that are already loaded and never loads or
				// generates one, so this check adds no load.
				if (level.getChunkSource().getChunkNow(x, z) == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Stricter check used after initialization. Each anchor must keep its authored block and
	 * carry this site's id. A site with no anchors never counts as intact.
	 */
	private static boolean hasIntactAnchors(ServerLevel level,
			SpiritMineRenewalData.Site site) {
		if (site.anchors().isEmpty()) {
			return false;
		}
		for (SpiritMineRenewalData.ManagedAnchor anchor : site.anchors()) {
			BlockPos pos = anchor.pos();
			BlockState current = level.getBlockState(pos);
			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (!isAllowedAnchorState(anchor.originalState())
					|| !current.is(anchor.originalState().getBlock())
					|| !(blockEntity instanceof RandomizableContainerBlockEntity container)
					|| !container.getPersistentData().getString(ANCHOR_SITE_TAG).orElse("")
							.equals(site.siteId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Integrity check for before the site has stamped its anchors. An unmarked container is
	 * accepted. One marked for another site, a changed block or a missing block entity fails.
	 */
	private static boolean hasRawAnchorBlocks(ServerLevel level,
			SpiritMineRenewalData.Site site) {
		if (site.anchors().isEmpty()) {
			return false;
		}
		for (SpiritMineRenewalData.ManagedAnchor anchor : site.anchors()) {
			if (!isAllowedAnchorState(anchor.originalState())
					|| !level.getBlockState(anchor.pos()).is(anchor.originalState().getBlock())) {
				return false;
			}
			if (level.getBlockEntity(anchor.pos()) instanceof RandomizableContainerBlockEntity container) {
				String owner = container.getPersistentData().getString(ANCHOR_SITE_TAG).orElse("");
				// An empty owner means the container has not been stamped yet and is accepted. A
				// stamp for any other site fails.
				if (!owner.isEmpty() && !owner.equals(site.siteId())) {
					return false;
				}
				continue;
			}
			return false;
		}
		return true;
	}

	private static void initializeIntegrityIfLoaded(ServerLevel level,
			SpiritMineRenewalData data, SpiritMineRenewalData.Site site) {
		if (!allSiteChunksLoaded(level, site)) {
			return;
		}
		// hasRawAnchorBlocks returns true only when every anchor has a
		// RandomizableContainerBlockEntity, which the casts in both loops below depend on.
		if (!hasRawAnchorBlocks(level, site)) {
			permanentlyDisable(data, site,
					"an original loot anchor was already absent during registration");
			return;
		}
		int completedCycle = site.stats().completedCycles();
		if (completedCycle >= 1_000_000_000) {
			permanentlyDisable(data, site, "the renewal cycle safety cap was reached during integrity initialization");
			return;
		}
		// All anchors are validated before any is stamped, so a failure partway leaves no
		// container half-initialized.
		for (SpiritMineRenewalData.ManagedAnchor anchor : site.anchors()) {
			RandomizableContainerBlockEntity container = (RandomizableContainerBlockEntity)
					level.getBlockEntity(anchor.pos());
			int loot = container.getPersistentData().getInt(ANCHOR_LOOT_CYCLE_TAG)
					.orElse(completedCycle);
			int committed = container.getPersistentData().getInt(ANCHOR_COMMIT_CYCLE_TAG)
					.orElse(completedCycle);
			if (loot < 0 || loot > completedCycle + 1 || committed < 0
					|| committed > completedCycle + 1) {
				permanentlyDisable(data, site,
						"an original loot anchor had an invalid cycle journal during integrity initialization");
				return;
			}
		}
		for (SpiritMineRenewalData.ManagedAnchor anchor : site.anchors()) {
			RandomizableContainerBlockEntity container = (RandomizableContainerBlockEntity)
					level.getBlockEntity(anchor.pos());
			container.getPersistentData().putString(ANCHOR_SITE_TAG, site.siteId());
			// Existing journal tags are kept, and missing ones start at the current cycle. A
			// container already tagged from an earlier registration keeps its progress.
			if (container.getPersistentData().getInt(ANCHOR_LOOT_CYCLE_TAG).isEmpty()) {
				container.getPersistentData().putInt(ANCHOR_LOOT_CYCLE_TAG, completedCycle);
			}
			if (container.getPersistentData().getInt(ANCHOR_COMMIT_CYCLE_TAG).isEmpty()) {
				container.getPersistentData().putInt(ANCHOR_COMMIT_CYCLE_TAG, completedCycle);
			}
			container.setChanged();
		}
		SpiritMineRenewalData.Site ready = site.integrityReady();
		// Every guarded site asks for guardian bootstrap once its containers are stamped, whether
		// or not its chunk was newly generated.
		if (guardianTarget(site.structureId()) > 0) {
			ready = ready.guardianBootstrapRequired();
		}
		data.update(ready);
	}

	private static void bootstrapGuardiansIfLoaded(ServerLevel level,
			SpiritMineRenewalData data, SpiritMineRenewalData.Site site) {
		Map<String, Long> retries = GUARDIAN_RETRY_AT.computeIfAbsent(level.dimension(),
				ignored -> new LinkedHashMap<>());
		// A site with no retry entry defaults to time 0, so it is attempted at once.
		if (level.getGameTime() < retries.getOrDefault(site.siteId(), 0L)) {
			return;
		}
		if (!allSiteChunksLoaded(level, site)) {
			return;
		}
		if (!hasIntactAnchors(level, site)) {
			permanentlyDisable(data, site, "a required loot anchor was missing during guardian bootstrap");
			return;
		}
		int target = guardianTarget(site.structureId());
		if (target == 0) {
			data.update(site.guardianBootstrapComplete());
			return;
		}
		if (guardianSpawningPaused(level, site)) {
			scheduleGuardianRetry(level, site.siteId());
			return;
		}
		replenishGuardians(level, site);
		// Counted after spawning. If the spawns all failed, or found no valid spot, the site stays
		// pending and is retried after GUARDIAN_RETRY_TICKS.
		if (ownedGuardianCount(level, site) >= target) {
			data.update(site.guardianBootstrapComplete());
			retries.remove(site.siteId());
		} else {
			scheduleGuardianRetry(level, site.siteId());
		}
	}

	private static void scheduleGuardianRetry(ServerLevel level, String siteId) {
		Map<String, Long> retries = GUARDIAN_RETRY_AT.computeIfAbsent(level.dimension(),
				ignored -> new LinkedHashMap<>());
		// The retry map is capped at 16384 sites. Sites already in it always get a new time. A new
		// site beyond the cap is not recorded and is therefore attempted again on every sweep.
		if (retries.size() < 16_384 || retries.containsKey(siteId)) {
			retries.put(siteId, level.getGameTime() + GUARDIAN_RETRY_TICKS);
		}
	}

	private static boolean hasNearbyPlayer(ServerLevel level, SpiritMineRenewalData.Site site) {
		// Inflated by 12 blocks on every axis, so a player above or below the site also postpones
		// renewal.
		AABB area = siteBounds(site).inflate(PLAYER_DEFER_DISTANCE);
		return level.players().stream().anyMatch(player -> !player.isSpectator()
				&& player.getBoundingBox().intersects(area));
	}

	private static int restoreDepletedNodes(ServerLevel level, SpiritMineRenewalData.Site site) {
		int restored = 0;
		for (SpiritMineRenewalData.ManagedBlock node : site.resourceNodes()) {
			BlockPos pos = node.pos();
			BlockState current = level.getBlockState(pos);
			// A node is refilled only when its spot is plain air with no fluid and no block
			// entity. Whatever a player placed there is left alone.
			if (!current.isAir() || !level.getFluidState(pos).isEmpty()
					|| level.getBlockEntity(pos) != null) {
				continue;
			}
			BlockState original = node.originalState();
			// The saved state must still be one of the renewable ores and be able to survive at
			// its position, so saved data cannot place other blocks.
			if (!isRenewableOreState(original) || !original.canSurvive(level, pos)) {
				continue;
			}
			// Only placements that setBlock reports as successful are counted in the renewal
			// stats.
			if (level.setBlock(pos, original, Block.UPDATE_ALL)) {
				restored++;
			}
		}
		return restored;
	}

	private static int refreshLootAnchors(ServerLevel level, SpiritMineRenewalData.Site site,
			int targetCycle) {
		int refreshed = 0;
		for (SpiritMineRenewalData.ManagedAnchor anchor : site.anchors()) {
			if (!(level.getBlockEntity(anchor.pos()) instanceof RandomizableContainerBlockEntity container)) {
				continue;
			}
			ResourceKey<LootTable> authored;
			try {
				authored = ResourceKey.create(Registries.LOOT_TABLE,
						Identifier.parse(anchor.lootTable()));
			} catch (RuntimeException malformed) {
				LOGGER.warn("Skipped malformed spirit mine loot anchor {} for {}", anchor.pos(), site.siteId());
				continue;
			}
			int markerCycle = container.getPersistentData().getInt(ANCHOR_LOOT_CYCLE_TAG)
					.orElse(site.stats().completedCycles());
			// An anchor is skipped when its loot tag already reached this cycle, when its loot
			// table was changed to a different one, or when it has no loot table but still holds
			// items. A container whose items are still there is never overwritten.
			if (markerCycle >= targetCycle || (container.getLootTable() != null
							&& !container.getLootTable().equals(authored))
					|| (container.getLootTable() == null && !container.isEmpty())) {
				continue;
			}
			// Setting the loot table with a fresh random seed makes the container produce new loot
			// when it is next opened, instead of filling it now.
			container.setLootTable(authored);
			container.setLootTableSeed(level.getRandom().nextLong());
			container.getPersistentData().putInt(ANCHOR_LOOT_CYCLE_TAG, targetCycle);
			container.setChanged();
			refreshed++;
		}
		return refreshed;
	}

	public static void markAnchorBroken(ServerLevel level, BlockPos pos, BlockState destroyedState,
			String cause) {
		// Only chests, barrels and trapped chests are considered anchors. Breaks of any other
		// block return at once.
		if (!isAllowedAnchorState(destroyedState)) {
			return;
		}
		SpiritMineRenewalData data = SpiritMineRenewalData.get(level);
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof RandomizableContainerBlockEntity container) {
			String marker = container.getPersistentData().getString(ANCHOR_SITE_TAG).orElse("");
			SpiritMineRenewalData.Site markedSite = marker.isEmpty() ? null : data.site(marker);
			// A stamped container disables its site directly. An unmarked one is remembered so
			// that a site registered later over this position gets tombstoned.
			if (markedSite != null && !markedSite.disabled()) {
				permanentlyDisable(data, markedSite, cause);
				return;
			}
			if (marker.isEmpty()) {
				recordUnmarkedAnchorBreak(level, pos);
			}
		}
		// The index lookup runs even when no container is found. It covers anchors whose block
		// entity is already gone or that were never stamped.
		AnchorIndex index = ANCHOR_INDEXES.computeIfAbsent(level.dimension(),
				ignored -> new AnchorIndex());
		index.refresh(data);
		String siteId = index.siteByPosition.get(pos.asLong());
		if (siteId != null) {
			SpiritMineRenewalData.Site site = data.site(siteId);
			if (site != null && !site.disabled()) {
				permanentlyDisable(data, site, cause);
			}
		}
	}

	private static void recordUnmarkedAnchorBreak(ServerLevel level, BlockPos pos) {
		LinkedHashMap<Long, Long> recent = RECENT_UNMARKED_ANCHOR_BREAKS.computeIfAbsent(
				level.dimension(), ignored -> new LinkedHashMap<>());
		pruneUnmarkedAnchorBreaks(recent, level.getGameTime());
		// When the map is full and the position is new, the oldest inserted entry is evicted.
		// Re-putting an existing key keeps its place in insertion order, so entries are evicted by
		// when they were first recorded.
		if (recent.size() >= MAX_RECENT_UNMARKED_ANCHOR_BREAKS && !recent.containsKey(pos.asLong())) {
			Iterator<Long> iterator = recent.keySet().iterator();
			if (iterator.hasNext()) {
				iterator.next();
				iterator.remove();
			}
		}
		recent.put(pos.asLong(), level.getGameTime() + UNMARKED_ANCHOR_BREAK_TTL);
	}

	private static boolean hasRecentUnmarkedAnchorBreak(ServerLevel level,
			SpiritMineRenewalData.Site site) {
		LinkedHashMap<Long, Long> recent = RECENT_UNMARKED_ANCHOR_BREAKS.get(level.dimension());
		if (recent == null || recent.isEmpty()) {
			return false;
		}
		pruneUnmarkedAnchorBreaks(recent, level.getGameTime());
		for (SpiritMineRenewalData.ManagedAnchor anchor : site.anchors()) {
			if (recent.containsKey(anchor.packedPos())) {
				return true;
			}
		}
		return false;
	}

	private static void pruneUnmarkedAnchorBreaks(LinkedHashMap<Long, Long> recent, long now) {
		// An entry expires only once its expiry time is before now, so it still counts on its
		// exact expiry tick.
		recent.entrySet().removeIf(entry -> entry.getValue() < now);
	}

	private static void permanentlyDisable(SpiritMineRenewalData data,
			SpiritMineRenewalData.Site site, String cause) {
		// The warning is logged only when data.disable returns true.
		if (data.disable(site.siteId())) {
			LOGGER.warn("Permanently disabled spirit mine renewal for {} because {}", site.siteId(), cause);
		}
	}

	private static int replenishGuardians(ServerLevel level, SpiritMineRenewalData.Site site) {
		int target = guardianTarget(site.structureId());
		if (target == 0 || guardianSpawningPaused(level, site)) {
			return 0;
		}
		AABB area = guardianSearchArea(site);
		if (!allGuardianSearchChunksLoaded(level, area)) {
			return 0;
		}
		// Only living beasts of a type that matches this structure, that are not night encounters,
		// and whose site tag names this site count toward the target. Their homes are reapplied on
		// every pass.
		List<SpiritBeastEntity> managedGuardians = level.getEntitiesOfClass(SpiritBeastEntity.class, area,
				beast -> beast.isAlive() && !beast.isRemoved()
						&& guardianTypeMatches(site.structureId(), beast.getType())
						&& !NightEncounterService.isNightEncounter(beast)
						&& guardianSiteOwner(beast).equals(site.siteId()));
		for (SpiritBeastEntity beast : managedGuardians) {
			assignGuardianHome(beast, site);
		}
		// For example, MINE_T3 has a target of 3. With one owned guardian found, up to two are
		// spawned, stopping at the first position search or spawn that fails.
		int missing = Math.max(0, target - managedGuardians.size());
		int spawned = 0;
		for (int i = 0; i < missing; i++) {
			BlockPos pos = findGuardianSpawn(level, site);
			if (pos == null || !spawnGuardian(level, site, pos)) {
				break;
			}
			spawned++;
		}
		return spawned;
	}

	private static boolean guardianSpawningPaused(ServerLevel level,
			SpiritMineRenewalData.Site site) {
		// Only guarded sites pause. Sites with no guardians never pause for difficulty or spawn
		// rules.
		return guardianTarget(site.structureId()) > 0
				&& (level.getDifficulty() == Difficulty.PEACEFUL
						|| !level.isSpawningMonsters());
	}

	private static BlockPos findGuardianSpawn(ServerLevel level, SpiritMineRenewalData.Site site) {
		int width = site.maxX() - site.minX() + 1;
		int height = site.maxY() - site.minY() + 1;
		int depth = site.maxZ() - site.minZ() + 1;
		if (width <= 0 || height <= 0 || depth <= 0) {
			return null;
		}
		// Tries up to 128 random block positions inside the site box. A position qualifies when it
		// is inside the world border, has no fluid and no collision at both feet and head, and has
		// a floor whose top face is sturdy.
		for (int attempt = 0; attempt < MAX_GUARD_SPAWN_ATTEMPTS; attempt++) {
			BlockPos pos = new BlockPos(
					site.minX() + level.getRandom().nextInt(width),
					site.minY() + level.getRandom().nextInt(height),
					site.minZ() + level.getRandom().nextInt(depth));
			if (!level.getWorldBorder().isWithinBounds(pos)
					|| !level.getFluidState(pos).isEmpty()
					|| !level.getFluidState(pos.above()).isEmpty()
					|| !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
					|| !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
					|| !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
				continue;
			}
			return pos;
		}
		return null;
	}

	private static boolean spawnGuardian(ServerLevel level, SpiritMineRenewalData.Site site,
			BlockPos pos) {
		EntityType<SpiritBeastEntity> type = guardianType(level, site.structureId());
		SpiritBeastEntity beast = type.create(level, EntitySpawnReason.STRUCTURE);
		if (beast == null) {
			return false;
		}
		// The beast is centered on the block with a random facing. Its full bounding box is then
		// tested, because mobs wider than one block can still collide where the two-block column
		// was clear.
		beast.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
				level.getRandom().nextFloat() * 360.0F, 0.0F);
		if (!level.noCollision(beast, beast.getBoundingBox())) {
			beast.discard();
			return false;
		}
		beast.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.STRUCTURE,
				null);
		// The owner and home tags are written before addFreshEntity, so the new beast is counted
		// as owned as soon as it exists.
		assignGuardianHome(beast, site);
		return level.addFreshEntity(beast);
	}

	private static int ownedGuardianCount(ServerLevel level, SpiritMineRenewalData.Site site) {
		AABB area = guardianSearchArea(site);
		if (!allGuardianSearchChunksLoaded(level, area)) {
			return 0;
		}
		// This count has no night-encounter exclusion, unlike the query in replenishGuardians.
		return level.getEntitiesOfClass(SpiritBeastEntity.class, area,
				beast -> beast.isAlive() && !beast.isRemoved()
						&& guardianTypeMatches(site.structureId(), beast.getType())
						&& guardianSiteOwner(beast).equals(site.siteId())).size();
	}

	private static String guardianSiteOwner(SpiritBeastEntity beast) {
		// Returns an empty string when the beast has no site tag, so the callers' equals and
		// isEmpty checks need no null handling.
		return beast.getPersistentData().getString(GUARDIAN_SITE_TAG).orElse("");
	}

	public static boolean isManagedGuardian(SpiritBeastEntity beast) {
		// Any non-empty site tag counts, even one naming a site that is no longer saved.
		return beast != null && !guardianSiteOwner(beast).isEmpty();
	}

	private static void assignGuardianHome(SpiritBeastEntity beast,
			SpiritMineRenewalData.Site site) {
		CompoundTag tag = beast.getPersistentData();
		String owner = tag.getString(GUARDIAN_SITE_TAG).orElse("");
		int radius = guardianHomeRadius(site);
		// A beast with a different owner, or with no positive radius, is treated as newly
		// assigned. It then takes its current position as home instead of a stale saved one.
		boolean newAssignment = !owner.equals(site.siteId())
				|| tag.getInt(GUARDIAN_RADIUS_TAG).orElse(0) <= 0;
		Optional<Integer> savedX = tag.getInt(GUARDIAN_HOME_X_TAG);
		Optional<Integer> savedY = tag.getInt(GUARDIAN_HOME_Y_TAG);
		Optional<Integer> savedZ = tag.getInt(GUARDIAN_HOME_Z_TAG);
		boolean missingHome = savedX.isEmpty() || savedY.isEmpty() || savedZ.isEmpty();
		BlockPos savedHome = new BlockPos(savedX.orElse(beast.getBlockX()),
				savedY.orElse(beast.getBlockY()), savedZ.orElse(beast.getBlockZ()));
		BlockPos sourceHome = newAssignment || missingHome
				? beast.blockPosition()
				: savedHome;
		// The home is always clamped into the site box, and the tags are rewritten only when the
		// home is new, missing or changed by the clamp.
		BlockPos canonicalHome = clampGuardianHomeToSite(sourceHome, site);
		if (newAssignment || missingHome || !canonicalHome.equals(savedHome)) {
			tag.putInt(GUARDIAN_HOME_X_TAG, canonicalHome.getX());
			tag.putInt(GUARDIAN_HOME_Y_TAG, canonicalHome.getY());
			tag.putInt(GUARDIAN_HOME_Z_TAG, canonicalHome.getZ());
		}
		if (newAssignment) {
			// The dimension is recorded at assignment. maintainGuardianHome later removes the
			// beast if it is found in any other dimension.
			tag.putString(GUARDIAN_DIMENSION_TAG,
					beast.level().dimension().identifier().toString());
		} else if (tag.getString(GUARDIAN_DIMENSION_TAG).orElse("").isEmpty()) {
			tag.putString(GUARDIAN_DIMENSION_TAG, beast.level().dimension().identifier().toString());
		}
		tag.putString(GUARDIAN_SITE_TAG, site.siteId());
		tag.putInt(GUARDIAN_RADIUS_TAG, radius);
		beast.setHomeTo(canonicalHome, radius);
		// Guardians are marked persistent so they are not despawned like ordinary mobs.
		beast.setPersistenceRequired();
	}

	public static void maintainGuardianHome(SpiritBeastEntity beast) {
		if (!(beast.level() instanceof ServerLevel level)) {
			return;
		}
		CompoundTag tag = beast.getPersistentData();
		// Beasts without a site tag, or without a positive radius, are not managed guardians and
		// are left untouched.
		String site = tag.getString(GUARDIAN_SITE_TAG).orElse("");
		int radius = tag.getInt(GUARDIAN_RADIUS_TAG).orElse(0);
		if (site.isEmpty() || radius <= 0) {
			return;
		}
		SpiritMineRenewalData.Site recordedSite = SpiritMineRenewalData.get(level).site(site);
		String currentDimension = level.dimension().identifier().toString();
		String originDimension = tag.getString(GUARDIAN_DIMENSION_TAG).orElse("");
		// A guardian with no dimension tag is adopted into its current dimension if its site is
		// still saved. If the site is gone, the guardian is removed.
		if (originDimension.isEmpty()) {
			if (recordedSite == null) {
				if (beast.isPassenger() || beast.isVehicle()) {
					beast.unRide();
				}
				if (beast.isLeashed()) {
					beast.removeLeash();
				}
				beast.discard();
				return;
			}
			tag.putString(GUARDIAN_DIMENSION_TAG, currentDimension);
		} else if (!originDimension.equals(currentDimension)) {
			if (beast.isPassenger() || beast.isVehicle()) {
				beast.unRide();
			}
			if (beast.isLeashed()) {
				beast.removeLeash();
			}
			beast.discard();
			return;
		}
		// A managed guardian is never left riding, carrying a rider, or leashed.
		if (beast.isPassenger() || beast.isVehicle()) {
			beast.unRide();
		}
		if (beast.isLeashed()) {
			beast.dropLeash();
		}
		// The radius and home are brought back in line with the saved site, so a site resized in
		// saved data also moves its guardians' homes.
		if (recordedSite != null) {
			int canonicalRadius = guardianHomeRadius(recordedSite);
			if (radius != canonicalRadius) {
				radius = canonicalRadius;
				tag.putInt(GUARDIAN_RADIUS_TAG, radius);
			}
		}
		Optional<Integer> savedX = tag.getInt(GUARDIAN_HOME_X_TAG);
		Optional<Integer> savedY = tag.getInt(GUARDIAN_HOME_Y_TAG);
		Optional<Integer> savedZ = tag.getInt(GUARDIAN_HOME_Z_TAG);
		boolean missingHome = savedX.isEmpty() || savedY.isEmpty() || savedZ.isEmpty();
		BlockPos home = new BlockPos(savedX.orElse(beast.getBlockX()),
				savedY.orElse(beast.getBlockY()), savedZ.orElse(beast.getBlockZ()));
		if (recordedSite != null) {
			BlockPos canonicalHome = clampGuardianHomeToSite(home, recordedSite);
			if (missingHome || !canonicalHome.equals(home)) {
				home = canonicalHome;
				tag.putInt(GUARDIAN_HOME_X_TAG, home.getX());
				tag.putInt(GUARDIAN_HOME_Y_TAG, home.getY());
				tag.putInt(GUARDIAN_HOME_Z_TAG, home.getZ());
			}
		}
		int homeX = home.getX();
		int homeY = home.getY();
		int homeZ = home.getZ();
		if (!beast.hasHome() || beast.getHomeRadius() != radius
				|| !beast.getHomePosition().equals(home)) {
			beast.setHomeTo(home, radius);
		}
		// Offsets are measured from the center of the home block. dy uses only the block's Y
		// because entity Y is at the feet.
		double dx = beast.getX() - (homeX + 0.5);
		double dy = beast.getY() - homeY;
		double dz = beast.getZ() - (homeZ + 0.5);
		int hardRadius = radius + GUARDIAN_HARD_HOME_PADDING;
		// Takes a site 20 blocks wide, which gets radius 18 and hard radius 26. A guardian more
		// than 26 blocks away in 3D is teleported back. One more than 18 blocks away horizontally
		// but inside the hard radius is sent to walk home at speed 1.15.
		if (dx * dx + dy * dy + dz * dz > (double) hardRadius * hardRadius) {
			BlockPos returnPos = findLoadedGuardianReturn(level, beast, home);
			// When no free spot exists in the loaded home chunk, the guardian is removed rather
			// than left outside its range. Its site's next replenish pass can spawn another.
			if (returnPos == null) {
				beast.discard();
				return;
			}
			beast.setTarget(null);
			beast.getNavigation().stop();
			beast.setDeltaMovement(Vec3.ZERO);
			beast.snapTo(returnPos.getX() + 0.5, returnPos.getY(), returnPos.getZ() + 0.5,
					beast.getYRot(), beast.getXRot());
		} else if (dx * dx + dz * dz > (double) radius * radius) {
			beast.getNavigation().moveTo(homeX + 0.5, homeY, homeZ + 0.5, 1.15D);
		}
	}

	private static BlockPos findLoadedGuardianReturn(ServerLevel level, SpiritBeastEntity beast,
			BlockPos home) {
		// Only the home chunk is searched, and only if it is already loaded, so a return spot
		// never loads a chunk.
		int homeChunkX = Math.floorDiv(home.getX(), 16);
		int homeChunkZ = Math.floorDiv(home.getZ(), 16);
		if (level.getChunkSource().getChunkNow(homeChunkX, homeChunkZ) == null) {
			return null;
		}
		// Y offsets go from -2 to 4 in the outer loop, so every ring at a lower level is tried
		// before any spot higher up. Within one level, square rings of radius 0 to 3 go outward
		// from the home.
		for (int yOffset = -2; yOffset <= 4; yOffset++) {
			for (int ring = 0; ring <= 3; ring++) {
				for (int xOffset = -ring; xOffset <= ring; xOffset++) {
					for (int zOffset = -ring; zOffset <= ring; zOffset++) {
						// For rings above 0, only cells on the ring's edge pass. The inner cells
						// were already tried in smaller rings.
						if (ring > 0 && Math.abs(xOffset) != ring && Math.abs(zOffset) != ring) {
							continue;
						}
						BlockPos candidate = home.offset(xOffset, yOffset, zOffset);
						if (Math.floorDiv(candidate.getX(), 16) != homeChunkX
								|| Math.floorDiv(candidate.getZ(), 16) != homeChunkZ
								|| !level.getWorldBorder().isWithinBounds(candidate)
								|| !level.getFluidState(candidate).isEmpty()
								|| !level.getFluidState(candidate.above()).isEmpty()
								|| !level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty()
								|| !level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty()
								|| !level.getBlockState(candidate.below()).isFaceSturdy(
										level, candidate.below(), Direction.UP)) {
							continue;
						}
						double x = candidate.getX() + 0.5D;
						double y = candidate.getY();
						double z = candidate.getZ() + 0.5D;
						// The beast's current box is moved to the candidate's standing point and
						// tested, so wide mobs only get spots they fit in.
						AABB moved = beast.getBoundingBox().move(
								x - beast.getX(), y - beast.getY(), z - beast.getZ());
						if (level.noCollision(beast, moved)) {
							return candidate;
						}
					}
				}
			}
		}
		return null;
	}

	private static int guardianHomeRadius(SpiritMineRenewalData.Site site) {
		int horizontal = Math.max(site.maxX() - site.minX() + 1, site.maxZ() - site.minZ() + 1);
		// Half the larger horizontal span plus 8, kept between 12 and 48. A 20-wide site gives 18,
		// a 4-wide site gives 12, and a 100-wide site gives 48.
		return Math.max(12, Math.min(48, horizontal / 2 + 8));
	}

	private static AABB guardianSearchArea(SpiritMineRenewalData.Site site) {
		// Reaches 8 blocks past the home radius on every side. Guardians that have wandered close
		// to the hard-radius limit are still found and counted.
		double searchRadius = guardianHomeRadius(site) + 8.0D;
		return siteBounds(site).inflate(searchRadius, searchRadius, searchRadius);
	}

	private static BlockPos clampGuardianHomeToSite(BlockPos home,
			SpiritMineRenewalData.Site site) {
		// Clamps each axis separately into the inclusive site box, so a position already inside
		// comes back unchanged.
		return new BlockPos(
				Math.max(site.minX(), Math.min(site.maxX(), home.getX())),
				Math.max(site.minY(), Math.min(site.maxY(), home.getY())),
				Math.max(site.minZ(), Math.min(site.maxZ(), home.getZ())));
	}

	private static boolean allGuardianSearchChunksLoaded(ServerLevel level, AABB area) {
		int minChunkX = Math.floorDiv((int) Math.floor(area.minX), 16);
		// AABB max edges are exclusive, so nextDown keeps an edge that lies exactly on a chunk
		// boundary from counting the next chunk. For example, maxX of 32.0 becomes 31.99…, which
		// is chunk 1 rather than 2.
		int maxChunkX = Math.floorDiv((int) Math.floor(Math.nextDown(area.maxX)), 16);
		int minChunkZ = Math.floorDiv((int) Math.floor(area.minZ), 16);
		int maxChunkZ = Math.floorDiv((int) Math.floor(Math.nextDown(area.maxZ)), 16);
		long count = ((long) maxChunkX - minChunkX + 1L)
				* ((long) maxChunkZ - minChunkZ + 1L);
		if (count <= 0L || count > MAX_GUARDIAN_SEARCH_CHUNKS) {
			return false;
		}
		for (int x = minChunkX; x <= maxChunkX; x++) {
			for (int z = minChunkZ; z <= maxChunkZ; z++) {
				// Entities must be loaded as well as blocks. Otherwise unloaded guardians would be
				// missed and counted as absent, and extra ones spawned.
				if (level.getChunkSource().getChunkNow(x, z) == null
						|| !level.areEntitiesLoaded(ChunkPos.pack(x, z))) {
					return false;
				}
			}
		}
		return true;
	}

	private static int guardianTarget(String structureId) {
		// Guardians required per structure. MINE_T1 and any unmanaged id get 0, which means no
		// guardian work and no pausing.
		return switch (structureId) {
			case SPIRIT_MINE, SPIRIT_LODE, DEEP_LODE -> 1;
			case MINE_T2 -> 2;
			case MINE_T3 -> 3;
			default -> 0;
		};
	}

	private static boolean guardianTypeMatches(String structureId, EntityType<?> type) {
		// SPIRIT_MINE accepts both beast types, matching guardianType, which spawns either type
		// for it.
		if (SPIRIT_MINE.equals(structureId)) {
			return type == ModEntities.STONE_BEAST.get() || type == ModEntities.DIRE_WOLF.get();
		}
		if (SPIRIT_LODE.equals(structureId)) {
			return type == ModEntities.DIRE_WOLF.get();
		}
		if (DEEP_LODE.equals(structureId)) {
			return type == ModEntities.STONE_BEAST.get();
		}
		return (MINE_T2.equals(structureId) || MINE_T3.equals(structureId))
				&& type == ModEntities.STONE_BEAST.get();
	}

	private static EntityType<SpiritBeastEntity> guardianType(ServerLevel level, String structureId) {
		if (SPIRIT_LODE.equals(structureId)) {
			return ModEntities.DIRE_WOLF.get();
		}
		// Spirit mines spawn a dire wolf one time in four, when nextInt(4) returns 0, and a stone
		// beast otherwise.
		if (SPIRIT_MINE.equals(structureId) && level.getRandom().nextInt(4) == 0) {
			return ModEntities.DIRE_WOLF.get();
		}
		return ModEntities.STONE_BEAST.get();
	}

	private static AABB siteBounds(SpiritMineRenewalData.Site site) {
		// Block bounds are inclusive, so 1 is added to each max to make the AABB cover the whole
		// last block.
		return new AABB(site.minX(), site.minY(), site.minZ(),
				site.maxX() + 1.0, site.maxY() + 1.0, site.maxZ() + 1.0);
	}

	/**
	 * The same list is used both to pick nodes from templates and to check a saved node state
	 * before it is placed again.
	 */
	private static List<Block> renewableOreBlocks() {
		return List.of(
				ModBlocks.SPIRIT_STONE_LOW_ORE.get(),
				ModBlocks.DEEPSLATE_SPIRIT_STONE_LOW_ORE.get(),
				ModBlocks.SPIRIT_STONE_MEDIUM_ORE.get(),
				ModBlocks.DEEPSLATE_SPIRIT_STONE_MEDIUM_ORE.get(),
				ModBlocks.DEEPSLATE_SPIRIT_STONE_HIGH_ORE.get(),
				ModBlocks.DEEPSLATE_SPIRIT_STONE_TOP_ORE.get());
	}

	private static boolean isRenewableOreState(BlockState state) {
		for (Block block : renewableOreBlocks()) {
			if (state.is(block)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAllowedAnchorState(BlockState state) {
		// Matches the three container blocks that buildSite collects as anchors.
		return state.is(Blocks.CHEST) || state.is(Blocks.BARREL) || state.is(Blocks.TRAPPED_CHEST);
	}
}
