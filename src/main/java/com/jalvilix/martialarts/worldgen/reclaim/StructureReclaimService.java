/*
 * Keeps structures from this mod as persistent sites, each with a roster of resident spawn slots
 * and a set of loot-container anchors, stored through StructureReclaimData, and renews them in
 * numbered cycles once their residents are gone. Chunk loads queue chunk anchors in a per-server
 * RuntimeState, and every 20 ticks up to four anchors are processed: unseen sites are built from
 * their jigsaw templates, and known sites go through processDueSite. Death, discard, block-break
 * and explosion events write back into the site data by marking slots dead or disabling a site
 * permanently. A renewal cycle is stored as pending before any resident spawns, and onLevelSaved
 * confirms it only after two further saves of both the overworld and the site's dimension.
 * Residents are tagged in their persistent data, pulled back when they stray more than 32 blocks
 * from their slot, and blocked from mounting or changing dimension.
 */
package com.jalvilix.martialarts.worldgen.reclaim;

import com.jalvilix.martialarts.entity.CivilianEntity;
import com.jalvilix.martialarts.entity.DemonicCultivatorEntity;
import com.jalvilix.martialarts.entity.DemonicMerchantEntity;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.GrandmasterEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ImmortalMasterEntity;
import com.jalvilix.martialarts.entity.MasterEntity;
import com.jalvilix.martialarts.entity.MerchantEntity;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.entity.ScholarEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Tracks managed structure sites and renews their residents and loot. Chunk loads only
 * queue anchors; all entity and block changes happen on the server tick.
 */
@EventBusSubscriber(modid = "martialarts")
public final class StructureReclaimService {
  /**
   * Persistent-data key holding the owning site id, written on both residents and loot containers;
   * an absent or blank value means the object is unmanaged.
   */
  public static final String SITE_TAG = "MartialReclaimSite";
  /**
   * Persistent-data key holding a resident's roster index; when it is absent the code reads -1 and
   * treats the entity as unmanaged.
   */
  public static final String ENTITY_SLOT_TAG = "MartialReclaimEntitySlot";
  /**
   * The next four keys are written only on loot containers and are compared against the stored
   * LootSlot during preflight, so any change to them disables the site.
   */
  private static final String LOOT_SLOT_TAG = "MartialReclaimLootSlot";
  private static final String LOOT_TABLE_TAG = "MartialReclaimLootTable";
  private static final String LOOT_BLOCK_TAG = "MartialReclaimLootBlock";
  /**
   * Last cycle a container was refilled for; refreshLoot skips a container once this reaches the
   * target cycle, and a value missing at preflight reads as -1 and disables the site.
   */
  private static final String LOOT_CYCLE_TAG = "MartialReclaimLootCycle";
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Anchors are drained once every 20 ticks, so this allows at most four anchors per second at 20
   * ticks per second.
   */
  private static final int MAX_ANCHORS_PER_SECOND = 4;
  /**
   * enqueue drops anchors silently beyond this limit; a dropped anchor can be queued again by a
   * later load of its chunk.
   */
  private static final int MAX_PENDING_ANCHORS = 8192;
  /**
   * Caps the pending save barriers and also the size of the audit schedule map.
   */
  private static final int MAX_PENDING_POPULATION_BARRIERS = 16_384;
  /**
   * 1,200 ticks, one minute at 20 ticks per second, between population audits of the same site.
   */
  private static final long POPULATION_AUDIT_INTERVAL = 1_200L;
  private static final int MAX_UNMARKED_LOOT_DISTURBANCES = 4_096;
  /**
   * An unmarked chest or barrel disturbance is remembered for 72,000 ticks, one hour at 20 ticks
   * per second, measured on the overworld clock.
   */
  private static final long UNMARKED_LOOT_DISTURBANCE_TTL = 72_000L;
  /**
   * Sanitized template entity NBT larger than 32 KiB throws, and initialize turns that into a
   * disabled site.
   */
  private static final int MAX_TEMPLATE_ENTITY_NBT_BYTES = 32 * 1024;
  /**
   * Horizontal margin around the structure bounds when matching the first residents; the vertical
   * margin is a fixed 24 blocks.
   */
  private static final double INITIAL_ROSTER_SEARCH_MARGIN = 40.0;
  private static final double MARKET_INITIAL_ROSTER_SEARCH_MARGIN = 24.0;
  /**
   * Radius within which an unmarked entity, or its home position, must lie from a slot to be
   * adopted as that slot's original resident.
   */
  private static final double LEGACY_ROSTER_ORIGIN_RADIUS = 6.0;
  /**
   * Residents farther than this from their slot are snapped back; the same radius sets how many
   * entity sections must be loaded before a slot's state counts as observable.
   */
  private static final double MANAGED_RESIDENT_MAX_DISTANCE = 32.0;
  /**
   * No resident is spawned while a non-spectator player is strictly closer than 16 blocks to the
   * slot.
   */
  private static final double RESIDENT_RESPAWN_PRIVACY_DISTANCE = 16.0;
  /**
   * Measured from the container's block centre; a closer player defers that container's refill.
   */
  private static final double LOOT_REFRESH_PRIVACY_DISTANCE = 8.0;
  /**
   * Paths under the martialarts namespace; the same names key the allowed entity types in
   * isManagedEntity.
   */
  private static final Set<String> MANAGED_STRUCTURES = Set.of(
      "bandit_camp", "bandit_fortress", "martial_village", "dojo", "grandmaster_pavilion",
      "ancient_temple", "black_lotus_hall", "blood_furnace_grotto", "jade_market_town");
  /**
   * Weakly keyed by server and never saved, so queues, barriers, audit times and disturbances
   * exist only in memory for the life of one server.
   */
  private static final Map<MinecraftServer, RuntimeState> RUNTIME = new WeakHashMap<>();

  private StructureReclaimService() {}

  @SubscribeEvent
  public static void onChunkLoad(ChunkEvent.Load event) {
    // Only fully loaded chunks in server levels count; proto chunks during generation are skipped.
    if (!(event.getLevel() instanceof ServerLevel level)) return;
    if (!(event.getChunk() instanceof LevelChunk chunk)) return;
    Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
    // References are checked as well as starts because a chunk that only overlaps a structure
    // still leads processAnchor to the structure's start chunk.
    if (chunk.getAllStarts().keySet().stream().noneMatch(s -> isManagedStructure(registry, s))
        && chunk.getAllReferences().keySet().stream().noneMatch(s -> isManagedStructure(registry, s))) {
      return;
    }
    // Only chunks holding managed structure starts or references are queued; the anchor is just the
    // packed chunk position.
    runtime(level.getServer()).enqueue(new Anchor(level.dimension(), chunk.getPos().pack()));
  }

  /**
   * An unregistered structure has no key and is never managed; both the namespace and the path
   * must match.
   */
  private static boolean isManagedStructure(Registry<Structure> registry, Structure structure) {
    Identifier id = registry.getKey(structure);
    return id != null && id.getNamespace().equals("martialarts") && MANAGED_STRUCTURES.contains(id.getPath());
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    // The overworld clock drives the cadence for every dimension.
    var server = event.getServer();
    // Process queued anchors once every 20 ticks.
    if (server.overworld().getGameTime() % 20L != 0L) return;
    runtime(server).tick(server);
  }

  @SubscribeEvent
  public static void onLevelSaved(LevelEvent.Save event) {
    if (!(event.getLevel() instanceof ServerLevel level)) return;
    RuntimeState runtime = runtime(level.getServer());
    // The epoch must be advanced before draining, or a barrier that needs exactly this save would
    // wait for the next one.
    runtime.observeLevelSave(level.dimension());
    List<String> ready = runtime.drainPopulationSaveBarriers(level.dimension());
    if (ready.isEmpty()) return;
    StructureReclaimData data = StructureReclaimData.get(level.getServer());
    String dimension = level.dimension().identifier().toString();
    for (String siteId : ready) {
      StructureReclaimData.Site site = data.site(siteId);
      // The barrier has already been removed by the drain, so a site that vanished, was disabled,
      // was already confirmed or lies in another dimension is simply dropped here.
      if (site == null
          || site.disabled()
          || !site.populationCommitPending()
          || !site.dimension().equals(dimension)) {
        continue;
      }
      data.put(site.confirmPopulationCommit());
      LOGGER.info("Population save barrier confirmed reclaim cycle {} for {}",
          site.cycle(), site.siteId());
    }
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    // Dropping the state also drops barriers that never saw their saves; those sites stay
    // commit-pending in storage, and a later processDueSite finds no barrier, runs recovery again
    // and arms a new one.
    RUNTIME.remove(event.getServer());
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onManagedEntityDeath(LivingDeathEvent event) {
    // Lowest priority plus the cancel check means only deaths that other handlers let through mark
    // the slot dead.
    if (event.isCanceled()) return;
    if (!(event.getEntity().level() instanceof ServerLevel level)) return;
    recordManagedSlotGone(level, event.getEntity());
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onManagedEntityDiscarded(EntityLeaveLevelEvent event) {
    if (!(event.getLevel() instanceof ServerLevel level)) return;
    // Only discards are recorded here; an entity leaving through chunk unload keeps its slot
    // claim, and kills arrive through the death handler.
    if (event.getEntity().getRemovalReason() != Entity.RemovalReason.DISCARDED) return;
    recordManagedSlotGone(level, event.getEntity());
  }

  @SubscribeEvent
  public static void onManagedResidentDimensionTravel(EntityTravelToDimensionEvent event) {
    // Keeping residents in their dimension keeps them inside the level that markerConfirmedSlots
    // scans for this site.
    if (isManagedResident(event.getEntity())) event.setCanceled(true);
  }

  @SubscribeEvent
  public static void onManagedResidentMount(EntityMountEvent event) {
    // Only mounting is cancelled; dismounting is left alone.
    if (event.isMounting() && isManagedResident(event.getEntityMounting())) event.setCanceled(true);
  }

  @SubscribeEvent
  public static void onManagedResidentTick(EntityTickEvent.Post event) {
    Entity entity = event.getEntity();
    if (!(entity.level() instanceof ServerLevel level) || !canBeManagedResident(entity)) return;
    CompoundTag marker = entity.getPersistentData();
    String siteId = marker.getString(SITE_TAG).orElse("");
    int slotIndex = marker.getInt(ENTITY_SLOT_TAG).orElse(-1);
    // Entities without both a site id and a non-negative slot are not managed residents.
    if (siteId.isBlank() || slotIndex < 0) return;
    var site = StructureReclaimData.get(level.getServer()).site(siteId);
    if (site == null || site.disabled() || slotIndex < 0 || slotIndex >= site.roster().size()) return;
    if (!site.dimension().equals(level.dimension().identifier().toString())) return;
    StructureReclaimData.SpawnSlot slot = site.roster().get(slotIndex);
    double limitSqr = MANAGED_RESIDENT_MAX_DISTANCE * MANAGED_RESIDENT_MAX_DISTANCE;
    // Compared squared: an entity 40 blocks from its slot gives 1600, above the 1024 limit, and is
    // moved back.
    if (distanceSqr(entity, slot) <= limitSqr) return;
    // The snap waits until the slot's own chunk is loaded so the target position exists.
    if (!level.hasChunkAt(slot.blockPos())) return;
    // Riding links are broken first so the snap moves only this entity, and motion and fall
    // distance are cleared so the move does not carry momentum or earlier falling into the new
    // position.
    if (entity.isPassenger()) entity.stopRiding();
    if (entity.isVehicle()) entity.ejectPassengers();
    entity.absSnapTo(slot.x(), slot.y(), slot.z(), entity.getYRot(), entity.getXRot());
    entity.setDeltaMovement(Vec3.ZERO);
    entity.fallDistance = 0.0;
  }

  /**
   * True when the entity is one of the resident classes and carries both markers; this gates the
   * mount and dimension-travel cancels.
   */
  private static boolean isManagedResident(Entity entity) {
    if (!canBeManagedResident(entity)) return false;
    CompoundTag marker = entity.getPersistentData();
    return !marker.getString(SITE_TAG).orElse("").isBlank()
        && marker.getInt(ENTITY_SLOT_TAG).orElse(-1) >= 0;
  }

  /**
   * These are instanceof checks, so subclasses of these entity classes also count.
   */
  private static boolean canBeManagedResident(Entity entity) {
    return entity instanceof EvilMartialArtistEntity
        || entity instanceof DemonicCultivatorEntity
        || entity instanceof DemonicMerchantEntity
        || entity instanceof GuardEntity
        || entity instanceof CivilianEntity
        || entity instanceof MerchantEntity
        || entity instanceof ScholarEntity
        || entity instanceof MasterEntity
        || entity instanceof GrandmasterEntity
        || entity instanceof ImmortalMasterEntity;
  }

  /**
   * Works from the markers alone, with no entity-class check, so any marked entity that dies or is
   * discarded frees its slot.
   */
  private static void recordManagedSlotGone(ServerLevel level, Entity entity) {
    CompoundTag tag = entity.getPersistentData();
    String siteId = tag.getString(SITE_TAG).orElse("");
    int slot = tag.getInt(ENTITY_SLOT_TAG).orElse(-1);
    if (siteId.isBlank() || slot < 0) return;
    StructureReclaimData data = StructureReclaimData.get(level.getServer());
    // The site is read before and after markDead to detect a depleting death, where the renewal
    // tick goes from -1 to a scheduled value; only that change is logged.
    StructureReclaimData.Site before = data.site(siteId);
    data.markDead(siteId, slot, level.getGameTime());
    StructureReclaimData.Site after = data.site(siteId);
    if (before != null && after != null && before.readyAtGameTick() < 0L && after.readyAtGameTick() >= 0L) {
      LOGGER.info("Reclaim site {} depleted; renewal eligible at game tick {}",
          siteId, after.readyAtGameTick());
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onManagedContainerBroken(BreakBlockEvent event) {
    // A broken block disables its site if it was a marked loot anchor, and is also recorded as a
    // disturbance when it is an unmarked chest or barrel.
    if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
    BlockEntity blockEntity = level.getBlockEntity(event.getPos());
    disableFromBlockEntity(level, blockEntity, "managed loot anchor was broken");
    recordUnmarkedLootDisturbance(level, event.getPos(), blockEntity);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onManagedContainerExploded(ExplosionEvent.Detonate event) {
    if (!(event.getLevel() instanceof ServerLevel level)) return;
    for (BlockPos pos : event.getAffectedBlocks()) {
      BlockEntity blockEntity = level.getBlockEntity(pos);
      disableFromBlockEntity(level, blockEntity, "managed loot anchor was destroyed by an explosion");
      recordUnmarkedLootDisturbance(level, pos, blockEntity);
    }
  }

  /**
   * Remembers unmarked chests and barrels that were broken or blown up, so initialize can disable
   * a site whose template container was disturbed before registration.
   */
  private static void recordUnmarkedLootDisturbance(ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
    String blockId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
    if (!blockId.equals("minecraft:chest") && !blockId.equals("minecraft:barrel")) return;
    // A marked container is handled by disableFromBlockEntity instead.
    if (blockEntity != null && !blockEntity.getPersistentData().getString(SITE_TAG).orElse("").isBlank()) return;
    runtime(level.getServer()).recordLootDisturbance(
        new LootDisturbance(level.dimension(), pos.asLong()), level.getServer().overworld().getGameTime());
  }

  /**
   * Reads the site id from a container's marker and disables that site permanently; unknown or
   * already disabled sites are left unchanged.
   */
  private static void disableFromBlockEntity(ServerLevel level, BlockEntity blockEntity, String reason) {
    if (blockEntity == null) return;
    String siteId = blockEntity.getPersistentData().getString(SITE_TAG).orElse("");
    if (siteId.isBlank()) return;
    StructureReclaimData data = StructureReclaimData.get(level.getServer());
    StructureReclaimData.Site site = data.site(siteId);
    if (site == null || site.disabled()) return;
    data.put(site.disable(reason));
    LOGGER.warn("Permanently disabled reclaim site {}: {}", siteId, reason);
  }

  private static RuntimeState runtime(MinecraftServer server) {
    // One state object per server, created on first use.
    return RUNTIME.computeIfAbsent(server, ignored -> new RuntimeState());
  }

  /**
   * Record equality on dimension and packed chunk lets the queued set dedupe anchors.
   */
  private record Anchor(ResourceKey<Level> dimension, long chunk) {}

  /**
   * Keyed by dimension and packed block position.
   */
  private record LootDisturbance(ResourceKey<Level> dimension, long pos) {}

  /**
   * Target save epochs; a barrier is released only when the overworld count and the dimension
   * count have both reached their targets.
   */
  private record PopulationSaveBarrier(long overworldEpoch, long dimensionEpoch) {}

  /**
   * Holds the in-memory scheduling state; all access comes from server event handlers.
   */
  private static final class RuntimeState {
    /**
     * The deque keeps anchors in FIFO order and the set gives fast membership; enqueue and tick
     * update both together so they stay in step.
     */
    private final ArrayDeque<Anchor> anchors = new ArrayDeque<>();
    private final Set<Anchor> queued = new HashSet<>();
    /**
     * Value is the expiry tick, and insertion order is oldest first, which pruning and eviction
     * both rely on.
     */
    private final LinkedHashMap<LootDisturbance, Long> lootDisturbances = new LinkedHashMap<>();
    /**
     * Pending barriers per dimension, keyed by site id; populationSaveBarrierCount tracks the
     * total across all dimensions.
     */
    private final Map<ResourceKey<Level>, LinkedHashMap<String, PopulationSaveBarrier>> populationSaveBarriers = new HashMap<>();
    private final Map<ResourceKey<Level>, Long> levelSaveEpochs = new HashMap<>();
    /**
     * Next audit tick per site, in insertion order so the oldest entry is evicted first.
     */
    private final LinkedHashMap<String, Long> nextPopulationAudits = new LinkedHashMap<>();
    private int populationSaveBarrierCount;
    /**
     * Counts overworld saves separately because every barrier also waits on the overworld.
     */
    private long overworldSaveEpoch;

    private void enqueue(Anchor anchor) {
      // Duplicate anchors and anchors beyond the cap are dropped without notice.
      if (queued.contains(anchor) || queued.size() >= MAX_PENDING_ANCHORS) return;
      queued.add(anchor);
      anchors.addLast(anchor);
    }

    private void tick(MinecraftServer server) {
      pruneLootDisturbances(server.overworld().getGameTime());
      // The budget is fixed before the loop, so a re-queued anchor goes to the back and is not
      // handled twice: with [A, B] and a budget of 2, A returns behind B, B is processed, and A
      // waits for the next tick.
      int budget = Math.min(MAX_ANCHORS_PER_SECOND, anchors.size());
      for (int i = 0; i < budget; i++) {
        Anchor anchor = anchors.removeFirst();
        // Removing it from the set first lets processAnchor and the re-enqueue below add it again.
        queued.remove(anchor);
        // Anchors that still own an active site go back into the queue.
        if (processAnchor(server, anchor)) enqueue(anchor);
      }
    }

    private void recordLootDisturbance(LootDisturbance disturbance, long gameTime) {
      pruneLootDisturbances(gameTime);
      // Removing first makes a repeat disturbance move to the end with a fresh expiry, so
      // insertion order keeps matching expiry order.
      lootDisturbances.remove(disturbance);
      // Evicts the oldest records until there is room for one more.
      while (lootDisturbances.size() >= MAX_UNMARKED_LOOT_DISTURBANCES) {
        var iterator = lootDisturbances.keySet().iterator();
        if (!iterator.hasNext()) break;
        iterator.next();
        iterator.remove();
      }
      lootDisturbances.put(disturbance, gameTime + UNMARKED_LOOT_DISTURBANCE_TTL);
    }

    private boolean wasLootDisturbed(LootDisturbance disturbance, long gameTime) {
      pruneLootDisturbances(gameTime);
      Long expiresAt = lootDisturbances.get(disturbance);
      // Expiry is inclusive: a record expiring at tick 1000 still counts at tick 1000.
      return expiresAt != null && expiresAt >= gameTime;
    }

    /**
     * Stops at the first unexpired record; this is enough because every record has the same
     * lifetime and is re-inserted at the end, so while game time only grows, earlier records never
     * expire later.
     */
    private void pruneLootDisturbances(long gameTime) {
      var iterator = lootDisturbances.entrySet().iterator();
      while (iterator.hasNext() && iterator.next().getValue() < gameTime) iterator.remove();
    }

    /**
     * Arms at most one barrier per site; at the cap nothing is armed, so the site stays pending
     * and a later pass tries again.
     */
    private void awaitPopulationSaveBarrier(ResourceKey<Level> dimension, String siteId) {
      LinkedHashMap<String, PopulationSaveBarrier> sites =
          populationSaveBarriers.computeIfAbsent(dimension, ignored -> new LinkedHashMap<>());
      if (sites.containsKey(siteId) || populationSaveBarrierCount >= MAX_PENDING_POPULATION_BARRIERS) return;
      // With overworld epoch 7 and dimension epoch 3 the barrier waits for (9, 5); for an
      // overworld site both numbers come from the same save count.
      long dimensionEpoch = levelSaveEpochs.getOrDefault(dimension, 0L);
      // Wait for two further saves of both the overworld and this dimension.
      sites.put(siteId, new PopulationSaveBarrier(
          plusTwo(overworldSaveEpoch), plusTwo(dimensionEpoch)));
      populationSaveBarrierCount++;
    }

    private boolean isAwaitingPopulationSaveBarrier(ResourceKey<Level> dimension, String siteId) {
      Map<String, PopulationSaveBarrier> sites = populationSaveBarriers.get(dimension);
      return sites != null && sites.containsKey(siteId);
    }

    /**
     * Counts saturate at Long.MAX_VALUE instead of wrapping; an overworld save advances both its
     * own dimension entry and overworldSaveEpoch.
     */
    private void observeLevelSave(ResourceKey<Level> dimension) {
      long current = levelSaveEpochs.getOrDefault(dimension, 0L);
      levelSaveEpochs.put(dimension, current < Long.MAX_VALUE ? current + 1L : Long.MAX_VALUE);
      if (dimension.equals(Level.OVERWORLD) && overworldSaveEpoch < Long.MAX_VALUE) overworldSaveEpoch++;
    }

    /**
     * Returns true at most once per 1,200 ticks for a site, and a true result books the next
     * audit: an audit at tick 10,000 books 11,200, so a call at 11,199 returns false.
     */
    private boolean populationAuditDue(String siteId, long gameTime) {
      Long next = nextPopulationAudits.get(siteId);
      if (next != null && gameTime < next) return false;
      // Evict the oldest entries to keep the map bounded.
      nextPopulationAudits.remove(siteId);
      // An evicted site has no booking left, so its next check counts as due.
      while (nextPopulationAudits.size() >= MAX_PENDING_POPULATION_BARRIERS) {
        var iterator = nextPopulationAudits.keySet().iterator();
        if (!iterator.hasNext()) break;
        iterator.next();
        iterator.remove();
      }
      nextPopulationAudits.put(siteId, gameTime + POPULATION_AUDIT_INTERVAL);
      return true;
    }

    /**
     * Removes and returns the site ids whose barriers in this dimension are satisfied by the
     * current save counts.
     */
    private List<String> drainPopulationSaveBarriers(ResourceKey<Level> dimension) {
      LinkedHashMap<String, PopulationSaveBarrier> sites = populationSaveBarriers.get(dimension);
      if (sites == null || sites.isEmpty()) return List.of();
      long dimensionEpoch = levelSaveEpochs.getOrDefault(dimension, 0L);
      List<String> ready = new ArrayList<>();
      var iterator = sites.entrySet().iterator();
      while (iterator.hasNext()) {
        var entry = iterator.next();
        PopulationSaveBarrier barrier = entry.getValue();
        if (barrier.overworldEpoch() <= overworldSaveEpoch
            && barrier.dimensionEpoch() <= dimensionEpoch) {
          ready.add(entry.getKey());
          iterator.remove();
        }
      }
      // Empty dimension maps are removed so the outer map only holds dimensions with waiting
      // sites.
      if (sites.isEmpty()) populationSaveBarriers.remove(dimension);
      // The total count is clamped at zero so it cannot go negative.
      populationSaveBarrierCount = Math.max(0, populationSaveBarrierCount - ready.size());
      return List.copyOf(ready);
    }

    /**
     * Saturating add: values within two of the maximum return Long.MAX_VALUE instead of
     * overflowing.
     */
    private static long plusTwo(long value) {
      return value >= Long.MAX_VALUE - 2L ? Long.MAX_VALUE : value + 2L;
    }
  }

  /**
   * Returns true while the chunk is the home of a managed start that still has work, which makes
   * tick re-queue the anchor; false drops it until the chunk loads again.
   */
  private static boolean processAnchor(MinecraftServer server, Anchor anchor) {
    ServerLevel level = server.getLevel(anchor.dimension());
    // A missing level or an unloaded chunk drops the anchor.
    if (level == null) {
      return false;
    }
    int chunkX = ChunkPos.getX(anchor.chunk());
    int chunkZ = ChunkPos.getZ(anchor.chunk());
    LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
    if (chunk == null) return false;

    Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
    StructureReclaimData data = StructureReclaimData.get(server);
    boolean activeManagedAnchor = false;
    // A chunk that only overlaps a structure wakes the structure's start chunk, but only when that
    // chunk is already loaded.
    for (var entry : chunk.getAllReferences().entrySet()) {
      Identifier structureId = registry.getKey(entry.getKey());
      if (structureId == null
          || !structureId.getNamespace().equals("martialarts")
          || !MANAGED_STRUCTURES.contains(structureId.getPath())) {
        continue;
      }
      // Queue the loaded start chunks that this chunk references.
      for (var reference = entry.getValue().iterator(); reference.hasNext(); ) {
        long referencedStart = reference.next();
        // A chunk that references its own start is handled by the loop over starts below.
        if (referencedStart == chunk.getPos().pack()) {
          continue;
        }
        int startX = ChunkPos.getX(referencedStart);
        int startZ = ChunkPos.getZ(referencedStart);
        if (level.getChunkSource().getChunkNow(startX, startZ) != null) {
          runtime(server).enqueue(new Anchor(level.dimension(), referencedStart));
        }
      }
    }
    // Only valid starts of managed structures whose home chunk is this one are processed.
    for (var entry : chunk.getAllStarts().entrySet()) {
      Identifier structureId = registry.getKey(entry.getKey());
      StructureStart start = entry.getValue();
      if (structureId == null
          || !structureId.getNamespace().equals("martialarts")
          || !MANAGED_STRUCTURES.contains(structureId.getPath())
          || start == null
          || !start.isValid()) {
        continue;
      }
      ChunkPos anchorChunk = start.getChunkPos();
      if (!anchorChunk.equals(chunk.getPos())) continue; // one canonical home anchor only
      // The id depends only on dimension, structure and start chunk, so the same structure maps to
      // the same stored site across reloads.
      String siteId = siteId(level, structureId, anchorChunk);
      StructureReclaimData.Site site = data.site(siteId);
      if (site == null && StructureReclaimData.isNaturalWardStructure(structureId.toString())) {
        // Natural ward sites get their geometry registered first; population and loot
        // are attached by the registration below.
        registerNaturalWardGeometry(level, start, structureId);
        site = data.site(siteId);
        // A null here means the ward geometry was rejected, for example at the site cap, so the
        // anchor is dropped.
        if (site == null) {
          return false;
        }
      }
      // Unknown sites and pending ward records both need registration; the anchor is marked active
      // first so it stays queued while chunks keep loading.
      if (site == null || site.pendingWardRegistration()) {
        activeManagedAnchor = true;
        // Wait until every chunk the structure covers is loaded.
        if (!allChunksLoaded(level, start.getBoundingBox())) {
          continue;
        }
        // The original residents are searched around the bounds, so their entity
        // sections must be loaded as well.
        double initialRosterMargin = initialRosterSearchMargin(structureId);
        if (!allInitialRegistrationEntitySectionsLoaded(level, start.getBoundingBox(),
            initialRosterMargin)) {
          continue;
        }
        // Checked before initialize so a site over the cap writes no markers on containers or
        // residents.
        if (!data.canAdd(siteId, level.dimension().identifier().toString())) {
          LOGGER.warn("Rejected reclaim site {} because the persistent site cap was reached", siteId);
          return false;
        }
        // initialize returns null when a container's block entity has not appeared yet; nothing is
        // stored, and the still-active anchor retries on a later pass.
        site = initialize(level, start, structureId, siteId);
        if (site != null && !data.put(site)) {
          LOGGER.warn("Rejected reclaim site {} because the persistent site cap was reached", siteId);
          return false;
        }
      }
      // Disabled sites get no processing, so an anchor whose only site is disabled and already
      // registered returns false.
      if (site != null && !site.disabled()) {
        activeManagedAnchor = true;
        processDueSite(level, data, site);
      }
    }
    return activeManagedAnchor;
  }

  /**
   * Persists the geometry of a natural ward site as a pending record.
   *
   * <p>The pending record holds no roster and no loot; the ordinary registration fills
   * those in later.</p>
   */
  public static boolean registerNaturalWardGeometry(
      ServerLevel level,
      StructureStart start,
      Identifier structureId) {
    // Rejects null inputs, invalid starts and structures that are not natural ward structures of
    // this mod.
    if (level == null || start == null || structureId == null
        || !start.isValid()
        || !structureId.getNamespace().equals("martialarts")
        || !StructureReclaimData.isNaturalWardStructure(structureId.toString())) {
      return false;
    }
    String siteId = siteId(level, structureId, start.getChunkPos());
    StructureReclaimData data = StructureReclaimData.get(level.getServer());
    StructureReclaimData.Site existing = data.site(siteId);
    // A fully registered site is left as it is; a pending record is written again.
    if (existing != null && !existing.pendingWardRegistration()) return true;
    if (existing == null
        && !data.canAdd(siteId, level.dimension().identifier().toString())) {
      LOGGER.warn("Rejected natural ward geometry {} because the persistent site cap was reached", siteId);
      return false;
    }
    // After the pending record is stored, the start chunk is queued so processAnchor can finish
    // the real registration.
    StructureReclaimData.Site pending = pendingWardSite(level, start, structureId, siteId);
    if (!data.put(pending)) return false;
    runtime(level.getServer()).enqueue(new Anchor(level.dimension(), start.getChunkPos().pack()));
    LOGGER.info("Registered natural ward geometry {} before deferred population/loot ownership", siteId);
    return true;
  }

  private static StructureReclaimData.Site pendingWardSite(
      ServerLevel level,
      StructureStart start,
      Identifier structureId,
      String siteId) {
    // No timer (-1) and cycle 0, with empty roster, loot and alive lists.
    return new StructureReclaimData.Site(
        siteId,
        level.dimension().identifier().toString(),
        structureId.toString(),
        start.getBoundingBox(),
        start.getChunkPos().x(),
        start.getChunkPos().z(),
        List.of(),
        List.of(),
        List.of(),
        -1L,
        0,
        false,
        "natural ward geometry awaiting reclaim registration");
  }

  /**
   * Builds a site from the template blueprint and the world state; it returns a disabled record
   * for permanent mismatches and null when a container's block entity is still missing.
   */
  private static StructureReclaimData.Site initialize(
      ServerLevel level,
      StructureStart start,
      Identifier structureId,
      String siteId) {
    // Any runtime exception, such as a bad palette index or oversized entity NBT thrown by
    // extractBlueprint, becomes a disabled site instead of a crash.
    try {
      Blueprint blueprint = extractBlueprint(level, start, structureId);
      // A site needs at least one resident slot and one loot anchor.
      if (blueprint.roster().isEmpty()) {
        return disabledSite(level, start, structureId, siteId,
            "template contained no managed population slots");
      }
      if (blueprint.loot().isEmpty()) {
        return disabledSite(level, start, structureId, siteId,
            "template contained no managed loot anchors");
      }
      // Every anchor is checked against the disturbance records before any marker is written.
      long registrationTime = level.getServer().overworld().getGameTime();
      for (LootDraft draft : blueprint.loot()) {
        if (runtime(level.getServer()).wasLootDisturbed(
            new LootDisturbance(level.dimension(), draft.pos().asLong()), registrationTime)) {
          return disabledSite(level, start, structureId, siteId,
              "loot anchor was broken or exploded before reclaim registration at "
                  + draft.pos().toShortString());
        }
      }
      List<StructureReclaimData.LootSlot> loot = new ArrayList<>();
      // New sites start at cycle 0, so each container must carry cycle 0 or no cycle marker.
      int lootCycle = 0;
      for (LootDraft draft : blueprint.loot()) {
        BlockEntity rawBlockEntity = level.getBlockEntity(draft.pos());
        String blockId = BuiltInRegistries.BLOCK.getKey(
            level.getBlockState(draft.pos()).getBlock()).toString();
        // The block at the anchor must be the same chest or barrel the template authored.
        if (!blockId.equals(draft.block())) {
          return disabledSite(level, start, structureId, siteId,
              "loot anchor missing or replaced at " + draft.pos().toShortString());
        }
        if (!(rawBlockEntity instanceof RandomizableContainerBlockEntity container)) {
          // No block entity yet: leave the site unregistered and retry later.
          if (rawBlockEntity == null) return null;
          return disabledSite(level, start, structureId, siteId,
              "loot anchor has the wrong block entity at " + draft.pos().toShortString());
        }
        CompoundTag marker = container.getPersistentData();
        String existingSite = marker.getString(SITE_TAG).orElse("");
        // A container already marked for a different site disables this one.
        if (!existingSite.isBlank() && !existingSite.equals(siteId)) {
          return disabledSite(level, start, structureId, siteId,
              "loot anchor is already owned by another structure");
        }
        // The template slot is the default, so an unmarked container passes; the slot is compared
        // only when a site marker is already present.
        int existingSlot = marker.getInt(LOOT_SLOT_TAG).orElse(draft.slot());
        if (!existingSite.isBlank() && existingSlot != draft.slot()) {
          return disabledSite(level, start, structureId, siteId,
              "loot anchor slot marker does not match its template");
        }
        int existingCycle = marker.getInt(LOOT_CYCLE_TAG).orElse(0);
        if (existingCycle != lootCycle) {
          return disabledSite(level, start, structureId, siteId,
              "loot anchor cycle marker is inconsistent");
        }
        // If a later anchor returns null, these markers stay on the earlier containers, but a
        // retry still passes because they carry this site's id, their own slot and cycle 0.
        marker.putString(SITE_TAG, siteId);
        marker.putInt(LOOT_SLOT_TAG, draft.slot());
        marker.putString(LOOT_TABLE_TAG, draft.lootTable());
        marker.putString(LOOT_BLOCK_TAG, draft.block());
        marker.putInt(LOOT_CYCLE_TAG, lootCycle);
        // setChanged flags the block entity so the new markers are saved.
        container.setChanged();
        loot.add(new StructureReclaimData.LootSlot(draft.slot(), draft.pos(),
            draft.block(), draft.lootTable()));
      }

      // Residents matched now become the initial alive slots and are tagged for this site.
      List<Integer> alive = captureOriginalPopulation(level, siteId,
          start.getBoundingBox(), blueprint.roster(), initialRosterSearchMargin(structureId));
      // -1 means no renewal timer is running.
      var site = new StructureReclaimData.Site(siteId,
          level.dimension().identifier().toString(), structureId.toString(),
          start.getBoundingBox(), start.getChunkPos().x(), start.getChunkPos().z(),
          blueprint.roster(), loot, alive, -1L, lootCycle, false, "");
      if (site.triggerPopulationDead()) {
        // The original roster may already be gone at registration; start the grace period now.
        site = site.withReadyAt(level.getGameTime() + 48000L);
      }
      LOGGER.info(
          "Registered reclaim site {} with {} population slots and {} loot anchors",
          siteId,
          site.roster().size(),
          site.loot().size());
      return site;
    } catch (RuntimeException malformed) {
      LOGGER.error("Could not register reclaim site {}", siteId, malformed);
      return disabledSite(level, start, structureId, siteId,
          "template registration failed: " + malformed.getClass().getSimpleName());
    }
  }

  /**
   * Builds a permanent disabled record with no roster, loot or alive slots and logs the reason.
   */
  private static StructureReclaimData.Site disabledSite(
      ServerLevel level,
      StructureStart start,
      Identifier structureId,
      String siteId,
      String reason) {
    LOGGER.warn("Permanently disabled reclaim site {}: {}", siteId, reason);
    return new StructureReclaimData.Site(
        siteId, level.dimension().identifier().toString(), structureId.toString(),
        start.getBoundingBox(), start.getChunkPos().x(), start.getChunkPos().z(),
        List.of(), List.of(), List.of(), -1L, 0, false, reason);
  }

  /**
   * Reads every single-template jigsaw piece from this mod and collects the allowed entities as
   * resident slots and containers with authored loot tables as loot anchors, all in world
   * coordinates.
   */
  private static Blueprint extractBlueprint(ServerLevel level, StructureStart start, Identifier structureId) {
    List<StructureReclaimData.SpawnSlot> roster = new ArrayList<>();
    Map<Long, LootDraft> lootByPosition = new LinkedHashMap<>();
    for (StructurePiece rawPiece : start.getPieces()) {
      if (!(rawPiece instanceof PoolElementStructurePiece piece)
          || !(piece.getElement() instanceof SinglePoolElement single)) {
        continue;
      }
      Identifier templateId = single.getTemplateLocation();
      if (!templateId.getNamespace().equals("martialarts")) continue;
      var template = level.getServer().getStructureManager().getOrCreate(templateId);
      // The template is saved to NBT so its entity and block lists can be read.
      CompoundTag root = template.save(new CompoundTag());
      List<CompoundTag> palette = root.getListOrEmpty("palette")
          .compoundStream().toList();

      // Template positions are relative to the piece: they are rotated about the origin without
      // mirroring, then offset by the piece's position.
      for (CompoundTag entityInfo : root.getListOrEmpty("entities").compoundStream().toList()) {
        CompoundTag entityNbt = entityInfo.getCompoundOrEmpty("nbt");
        String entityId = entityNbt.getStringOr("id", "");
        if (!isManagedEntity(structureId.getPath(), entityId)) continue;
        ListTag relativeList = entityInfo.getListOrEmpty("pos");
        // Entries with fewer than three coordinates are skipped.
        if (relativeList.size() < 3) continue;
        Vec3 relative = new Vec3(
            relativeList.getDoubleOr(0, 0.0),
            relativeList.getDoubleOr(1, 0.0),
            relativeList.getDoubleOr(2, 0.0));
        Vec3 transformed = StructureTemplate.transform(
                relative, Mirror.NONE, piece.getRotation(), BlockPos.ZERO)
            .add(piece.getPosition().getX(), piece.getPosition().getY(), piece.getPosition().getZ());
        CompoundTag templateData = sanitizeTemplateEntityData(entityNbt);
        ListTag rotation = entityNbt.getListOrEmpty("Rotation");
        // Missing rotation values default to 0 degrees, and yaw turns with the piece.
        float yaw = rotation.size() > 0 ? rotation.getFloatOr(0, 0.0f) : 0.0f;
        float pitch = rotation.size() > 1 ? rotation.getFloatOr(1, 0.0f) : 0.0f;
        yaw = rotateYaw(yaw, piece.getRotation());
        // Index 0 is a placeholder; slots are renumbered after sorting.
        roster.add(new StructureReclaimData.SpawnSlot(
            0, entityId, transformed.x(), transformed.y(), transformed.z(), yaw, pitch, templateData));
      }

      // A bad palette index or a loot table on anything but a chest or barrel throws, which makes
      // initialize disable the whole site.
      for (CompoundTag blockInfo : root.getListOrEmpty("blocks").compoundStream().toList()) {
        CompoundTag blockNbt = blockInfo.getCompoundOrEmpty("nbt");
        String lootTable = blockNbt.getStringOr("LootTable", "");
        if (!isAuthoredLootTable(lootTable)) continue;
        int stateIndex = blockInfo.getIntOr("state", -1);
        if (stateIndex < 0 || stateIndex >= palette.size()) {
          throw new IllegalArgumentException("loot anchor references an invalid template palette state");
        }
        String blockId = palette.get(stateIndex).getStringOr("Name", "");
        if (!blockId.equals("minecraft:chest") && !blockId.equals("minecraft:barrel")) {
          throw new IllegalArgumentException("authored loot anchor is not a chest or barrel");
        }
        ListTag relativeList = blockInfo.getListOrEmpty("pos");
        if (relativeList.size() < 3) continue;
        BlockPos relative = new BlockPos(
            relativeList.getIntOr(0, 0), relativeList.getIntOr(1, 0), relativeList.getIntOr(2, 0));
        BlockPos transformed = StructureTemplate.transform(
                relative, Mirror.NONE, piece.getRotation(), BlockPos.ZERO)
            .offset(piece.getPosition());
        // putIfAbsent keeps the first piece's entry when two pieces put a container at the same
        // block.
        lootByPosition.putIfAbsent(transformed.asLong(), new LootDraft(
            0, transformed.immutable(), blockId, lootTable));
      }
    }

    // Sorting by type and then by coordinates makes slot indices independent of piece order; for
    // example, bandit_leader sorts before rogue_disciple. Residents store these indices in their
    // markers, so a different order would point existing markers at the wrong slots.
    roster.sort(Comparator.comparing(StructureReclaimData.SpawnSlot::entityType)
        .thenComparingDouble(StructureReclaimData.SpawnSlot::x)
        .thenComparingDouble(StructureReclaimData.SpawnSlot::y)
        .thenComparingDouble(StructureReclaimData.SpawnSlot::z));
    List<StructureReclaimData.SpawnSlot> indexedRoster = new ArrayList<>();
    for (int i = 0; i < roster.size(); i++) {
      StructureReclaimData.SpawnSlot slot = roster.get(i);
      indexedRoster.add(new StructureReclaimData.SpawnSlot(i, slot.entityType(), slot.x(), slot.y(), slot.z(), slot.yaw(), slot.pitch(), slot.templateData()));
    }
    // Loot anchors are numbered in x, then y, then z order for the same reason.
    List<LootDraft> indexedLoot = lootByPosition.values().stream()
        .sorted(Comparator.comparingInt((LootDraft draft) -> draft.pos().getX())
            .thenComparingInt(draft -> draft.pos().getY())
            .thenComparingInt(draft -> draft.pos().getZ()))
        .toList();
    List<LootDraft> rebuiltLoot = new ArrayList<>();
    for (int i = 0; i < indexedLoot.size(); i++) {
      LootDraft slot = indexedLoot.get(i);
      rebuiltLoot.add(new LootDraft(i, slot.pos(), slot.block(), slot.lootTable()));
    }
    return new Blueprint(List.copyOf(indexedRoster), List.copyOf(rebuiltLoot));
  }

  /**
   * Works on a copy and drops identity, position, motion, rotation, passenger and leash data, so
   * each respawn gets a fresh identity and takes its pose from the slot.
   */
  private static CompoundTag sanitizeTemplateEntityData(CompoundTag source) {
    CompoundTag data = source.copy();
    data.remove("UUID");
    data.remove("UUIDMost");
    data.remove("UUIDLeast");
    data.remove("Pos");
    data.remove("Motion");
    data.remove("Rotation");
    data.remove("Passengers");
    data.remove("Leash");
    if (data.sizeInBytes() > MAX_TEMPLATE_ENTITY_NBT_BYTES) {
      throw new IllegalArgumentException("managed entity template NBT exceeds safety limit");
    }
    return data;
  }

  /**
   * Example: a yaw of 170 with CLOCKWISE_180 gives 350, which wrapDegrees turns into -10.
   */
  private static float rotateYaw(float yaw, Rotation rotation) {
    float degrees = switch (rotation) {
      case NONE -> 0.0f;
      case CLOCKWISE_90 -> 90.0f;
      case CLOCKWISE_180 -> 180.0f;
      case COUNTERCLOCKWISE_90 -> -90.0f;
    };
    return Mth.wrapDegrees(yaw + degrees);
  }

  private static List<Integer> captureOriginalPopulation(
      ServerLevel level,
      String siteId,
      net.minecraft.world.level.levelgen.structure.BoundingBox bounds,
      List<StructureReclaimData.SpawnSlot> roster,
      double searchMargin) {
    // Prefer an entity already marked with this site and slot. Otherwise fall back to an
    // unmarked entity of the right type whose position or home lies within six blocks
    // of the authored slot.
    AABB search = aabb(bounds).inflate(searchMargin, 24.0, searchMargin);
    // Only living entities that are not night encounters are candidates.
    List<Entity> candidates = level.getEntitiesOfClass(Entity.class, search,
        entity -> entity.isAlive() && !entity.isRemoved() && !NightEncounterService.isNightEncounter(entity));
    Set<Integer> usedEntityIds = new HashSet<>();
    List<Integer> alive = new ArrayList<>();
    // Slots are matched in roster order, so when two slots compete for the same entity, the lower
    // index takes it.
    for (StructureReclaimData.SpawnSlot slot : roster) {
      Entity match = candidates.stream()
          .filter(entity -> !usedEntityIds.contains(entity.getId()))
          .filter(entity -> EntityType.getKey(entity.getType()).toString().equals(slot.entityType()))
          .filter(entity -> {
            String markedSite = entity.getPersistentData().getString(SITE_TAG).orElse("");
            int markedSlot = entity.getPersistentData().getInt(ENTITY_SLOT_TAG).orElse(-1);
            return markedSite.equals(siteId) && markedSlot == slot.slot();
          })
          .findFirst()
          .orElse(null);
      if (match == null) {
        match = candidates.stream()
            .filter(entity -> !usedEntityIds.contains(entity.getId()))
            .filter(entity -> EntityType.getKey(entity.getType()).toString().equals(slot.entityType()))
            .filter(entity -> {
              String markedSite = entity.getPersistentData().getString(SITE_TAG).orElse("");
              return markedSite.isBlank();
            })
            .filter(entity -> hasAuthoredLegacyOrigin(entity, slot))
            .min(Comparator.comparingDouble(entity -> distanceSqr(entity, slot)))
            .orElse(null);
      }
      // An unmatched slot is left out of the alive list, which can mark the site as depleted at
      // once.
      if (match == null) continue;
      markManagedEntity(match, siteId, slot.slot());
      // Two structure slots can target the same coordinate/type. Never let one
      // entity satisfy both indices.
      usedEntityIds.add(match.getId());
      alive.add(slot.slot());
    }
    return alive;
  }

  /**
   * Example: a home at (10, 64, 10) is taken at its block centre (10.5, 64, 10.5); against a slot
   * at (10.5, 64, 14.5) that gives 0 + 0 + 16 = 16, within the squared limit of 36, so the entity
   * is adopted.
   */
  private static boolean hasAuthoredLegacyOrigin(Entity entity, StructureReclaimData.SpawnSlot slot) {
    double limitSqr = LEGACY_ROSTER_ORIGIN_RADIUS * LEGACY_ROSTER_ORIGIN_RADIUS;
    if (distanceSqr(entity, slot) <= limitSqr) return true;
    if (entity instanceof PathfinderMob mob && mob.hasHome()) {
      BlockPos home = mob.getHomePosition();
      double dx = home.getX() + 0.5 - slot.x();
      double dy = home.getY() - slot.y();
      double dz = home.getZ() + 0.5 - slot.z();
      return dx * dx + dy * dy + dz * dz <= limitSqr;
    }
    return false;
  }

  /**
   * Squared distance, compared against squared limits throughout, so no square root is needed.
   */
  private static double distanceSqr(Entity entity, StructureReclaimData.SpawnSlot slot) {
    double dx = entity.getX() - slot.x();
    double dy = entity.getY() - slot.y();
    double dz = entity.getZ() - slot.z();
    return dx * dx + dy * dy + dz * dz;
  }

  private static void markManagedEntity(Entity entity, String siteId, int slot) {
    CompoundTag tag = entity.getPersistentData();
    tag.putString(SITE_TAG, siteId);
    tag.putInt(ENTITY_SLOT_TAG, slot);
    // Mobs are marked persistent so they do not despawn naturally and leave the slot empty.
    if (entity instanceof Mob mob) mob.setPersistenceRequired();
  }

  /**
   * Runs one step of a site's lifecycle: an audit when due, then either finishing a pending
   * commit, cancelling a stale timer, a market role refill, a loot catch-up, or starting a new
   * cycle.
   */
  private static void processDueSite(ServerLevel level, StructureReclaimData data, StructureReclaimData.Site initialSite) {
    RuntimeState runtime = runtime(level.getServer());
    StructureReclaimData.Site site = initialSite;
    // Audits are skipped while a commit is pending so they cannot rewrite its alive list.
    boolean auditDue = !site.populationCommitPending()
        && runtime.populationAuditDue(site.siteId(), level.getGameTime());
    if (auditDue) site = auditPopulation(level, data, site);
    // A pending cycle is confirmed only after every claimed slot has a loaded resident; then the
    // loot is checked and refilled for the stored cycle, and the save barrier is armed.
    if (site.populationCommitPending()) {
      if (runtime.isAwaitingPopulationSaveBarrier(level.dimension(), site.siteId())) {
        // Already waiting for the saves that confirm this cycle.
        return;
      }
      if (banditRespawnPaused(level, site)) return;
      if (!recoverPendingPopulation(level, site)) return;
      // Residents are recovered before the loot anchors are validated.
      ContainerPreflight preflight = preflightContainers(level, site);
      if (disableForInvalidLoot(data, site, preflight)) return;
      refreshLoot(level, preflight.containers(), site.cycle());
      runtime.awaitPopulationSaveBarrier(level.dimension(), site.siteId());
      return;
    }

    if (site.readyAtGameTick() >= 0L && !site.triggerPopulationDead()) {
      // The population recovered after the grace timer had started; cancel the timer.
      data.put(site.withReadyAt(-1L));
      return;
    }
    // Due only once the timer is set and game time has reached it.
    boolean cycleDue = site.readyAtGameTick() >= 0L && level.getGameTime() >= site.readyAtGameTick();
    // A due market site that only needs its essential roles refills those roles and leaves loot
    // and the cycle alone.
    if (cycleDue && site.marketEssentialRecoveryOnly()) {
      recoverMarketEssentialRoles(level, data, site);
      return;
    }
    // Loot is validated on every pass, so a tampered container disables the site even when no
    // cycle is due.
    ContainerPreflight preflight = preflightContainers(level, site);
    if (disableForInvalidLoot(data, site, preflight)) return;
    if (!cycleDue) {
      List<ContainerHandle> containers = preflight.containers();
      // Bring containers that were deferred earlier up to the current cycle without
      // starting a new one.
      LootRefreshResult catchUp = refreshLoot(level, containers, site.cycle());
      if (catchUp.refreshed() > 0) {
        LOGGER.info("Caught up {} deferred loot anchors for {} to cycle {}",
            catchUp.refreshed(), site.siteId(), site.cycle());
      }
      return;
    }
    if (banditRespawnPaused(level, site)) {
      List<ContainerHandle> containers = preflight.containers();
      // While respawning is paused, loot still catches up to the current cycle.
      refreshLoot(level, containers, site.cycle());
      return;
    }

    site = reconcileLoadedResidents(level, data, site);
    if (!site.triggerPopulationDead()) {
      // Loaded residents complete the roster again; cancel the grace timer.
      data.put(site.withReadyAt(-1L));
      return;
    }
    // Cycles stop at one billion, leaving room for the +1 below.
    if (site.cycle() >= 1_000_000_000) {
      data.put(site.disable("reclaim cycle safety cap reached"));
      return;
    }
    // Loot moves to the target cycle before the pending record is stored; preflight accepts a
    // marker one cycle ahead, so stopping between these steps leaves the site valid.
    int targetCycle = site.cycle() + 1;
    LootRefreshResult lootResult = refreshLoot(level, preflight.containers(), targetCycle);
    List<Integer> targetRoster = site.roster().stream().map(StructureReclaimData.SpawnSlot::slot).toList();
    // Record the pending cycle before any resident is spawned.
    StructureReclaimData.Site pendingSite = site.beginPopulationCommit(targetRoster, targetCycle);
    // If the server stops before the barrier confirms, the stored pending state makes a later pass
    // run recovery again, and it skips slots whose marked residents are already loaded.
    data.put(pendingSite);
    // The barrier is armed only when every slot is filled; otherwise the pending branch retries on
    // later passes.
    if (recoverPendingPopulation(level, pendingSite)) {
      runtime.awaitPopulationSaveBarrier(level.dimension(), site.siteId());
    }
    LOGGER.info(
        "Prepared reclaim cycle {} for {}: {} residents, {} fresh loot anchors, {} occupied anchors deferred",
        targetCycle, site.siteId(), targetRoster.size(), lootResult.refreshed(), lootResult.deferred());
  }

  /**
   * Respawns missing essential market slots without touching loot or the cycle, then either clears
   * the timer or reschedules it.
   */
  private static void recoverMarketEssentialRoles(
      ServerLevel level,
      StructureReclaimData data,
      StructureReclaimData.Site site) {
    LinkedHashSet<Integer> alive = new LinkedHashSet<>(site.aliveSlots());
    boolean deferred = false;
    int restored = 0;
    for (StructureReclaimData.SpawnSlot slot : site.roster()) {
      if (!site.marketEssentialSlot(slot.slot()) || alive.contains(slot.slot())) continue;
      // Slots whose surroundings are not loaded, or with a player nearby, are deferred rather than
      // spawned.
      if (!slotEntityEnvelopeLoaded(level, slot) || playerNearSlot(level, slot)) {
        deferred = true;
        continue;
      }
      Entity spawned = spawnSlot(level, site, slot);
      // If the level refuses the entity, it is discarded and the slot counts as deferred.
      if (spawned != null && !level.addFreshEntity(spawned)) {
        spawned.discard();
        spawned = null;
      }
      if (spawned == null || !spawned.isAlive() || spawned.isRemoved()) {
        deferred = true;
        continue;
      }
      alive.add(slot.slot());
      restored++;
    }
    StructureReclaimData.Site updated = site.withAliveSlots(List.copyOf(alive));
    // Retry shortly while an essential role is still missing or a spawn was deferred.
    if (updated.marketEssentialPopulationMissing() || deferred) {
      // 200 ticks, ten seconds at 20 ticks per second, before the next attempt.
      updated = updated.withReadyAt(level.getGameTime() + 200L);
    } else {
      updated = updated.withReadyAt(-1L);
    }
    data.put(updated);
    if (restored > 0) {
      LOGGER.info("Restored {} essential Jade Market role(s) for {} without refreshing loot",
          restored, site.siteId());
    }
  }

  /**
   * Returns true when preflight found a bad container, after storing the site as disabled.
   */
  private static boolean disableForInvalidLoot(
      StructureReclaimData data,
      StructureReclaimData.Site site,
      ContainerPreflight preflight) {
    if (preflight.disabledReason() == null) return false;
    data.put(site.disable(preflight.disabledReason()));
    LOGGER.warn("Permanently disabled reclaim site {}: {}", site.siteId(), preflight.disabledReason());
    return true;
  }

  /**
   * Spawns residents for claimed slots that have no loaded marked resident, and returns true only
   * when every claimed slot is present afterwards.
   */
  private static boolean recoverPendingPopulation(ServerLevel level, StructureReclaimData.Site site) {
    LinkedHashSet<Integer> present = markerConfirmedSlots(level, site);
    for (int claimed : site.aliveSlots()) {
      if (present.contains(claimed)) continue;
      StructureReclaimData.SpawnSlot slot = site.roster().get(claimed);
      // Slots whose 32-block surroundings are not fully loaded are skipped, because their resident
      // may exist in an unloaded section and would be doubled.
      if (!slotEntityEnvelopeLoaded(level, slot)) continue;
      if (playerNearSlot(level, slot)) continue; // never spawn in sight of a nearby player
      Entity spawned = spawnSlot(level, site, slot);
      if (spawned == null) continue;
      if (!level.addFreshEntity(spawned)) {
        spawned.discard();
        continue;
      }
      // Only a resident that is still alive after being added counts as present.
      if (spawned.isAlive() && !spawned.isRemoved()) present.add(claimed);
      else spawned.discard();
    }
    return present.containsAll(site.aliveSlots());
  }

  /**
   * Scans every loaded entity in the level, so the cost grows with the number of loaded entities.
   */
  private static LinkedHashSet<Integer> markerConfirmedSlots(ServerLevel level, StructureReclaimData.Site site) {
    // Slots whose loaded resident carries this site's marker and the slot's entity type.
    LinkedHashSet<Integer> present = new LinkedHashSet<>();
    for (Entity entity : level.getAllEntities()) {
      if (!canBeManagedResident(entity) || !entity.isAlive() || entity.isRemoved()
          || NightEncounterService.isNightEncounter(entity)) continue;
      CompoundTag marker = entity.getPersistentData();
      if (!marker.getString(SITE_TAG).orElse("").equals(site.siteId())) continue;
      int slot = marker.getInt(ENTITY_SLOT_TAG).orElse(-1);
      // A marker outside the roster's index range is ignored.
      if (slot < 0 || slot >= site.roster().size()) continue;
      if (EntityType.getKey(entity.getType()).toString().equals(site.roster().get(slot).entityType())) {
        present.add(slot);
      }
    }
    return present;
  }

  /**
   * Rebuilds the alive list from what can be observed, and starts or clears the 48,000-tick timer
   * to match the result.
   */
  private static StructureReclaimData.Site auditPopulation(
      ServerLevel level,
      StructureReclaimData data,
      StructureReclaimData.Site site) {
    LinkedHashSet<Integer> markers = markerConfirmedSlots(level, site);
    LinkedHashSet<Integer> claimed = new LinkedHashSet<>(site.aliveSlots());
    List<Integer> actual = new ArrayList<>();
    // Example: claimed {0, 1, 2}, markers seen for {0}, slot 1 unloaded and slot 2 loaded gives
    // [0, 1], so slot 2 is dropped.
    for (StructureReclaimData.SpawnSlot slot : site.roster()) {
      if (markers.contains(slot.slot())) {
        actual.add(slot.slot());
      } else if (claimed.contains(slot.slot()) && !slotEntityEnvelopeLoaded(level, slot)) {
        // The slot's surroundings are not loaded, so the claim cannot be checked; keep it.
        actual.add(slot.slot());
      }
    }
    // Compared as sets so order alone does not cause a rewrite.
    if (new LinkedHashSet<>(actual).equals(new LinkedHashSet<>(site.aliveSlots()))) return site;

    StructureReclaimData.Site updated = site.withAliveSlots(actual);
    if (updated.triggerPopulationDead()) {
      if (updated.readyAtGameTick() < 0L) {
        // 48,000 ticks, forty minutes at 20 ticks per second, before a depleted site may renew.
        updated = updated.withReadyAt(level.getGameTime() + 48000L);
      }
    } else if (updated.readyAtGameTick() >= 0L) {
      updated = updated.withReadyAt(-1L);
    }
    data.put(updated);
    LOGGER.warn("Reconciled observable reclaim population for {} from {} claimed slots to {} safe claims",
        site.siteId(), site.aliveSlots().size(), actual.size());
    return updated;
  }

  /**
   * Only adds slots whose marked residents are loaded and never removes a claim; an unchanged size
   * returns the same site without a write.
   */
  private static StructureReclaimData.Site reconcileLoadedResidents(
      ServerLevel level,
      StructureReclaimData data,
      StructureReclaimData.Site site) {
    if (site.completePopulationAlive()) return site;

    LinkedHashSet<Integer> alive = new LinkedHashSet<>(site.aliveSlots());
    // Loaded residents carrying this site's marker count as alive again.
    alive.addAll(markerConfirmedSlots(level, site));
    if (alive.size() == site.aliveSlots().size()) return site;

    StructureReclaimData.Site updated = site.withAliveSlots(List.copyOf(alive));
    data.put(updated);
    return updated;
  }

  /**
   * Checks every loaded loot anchor against its stored identity and returns handles for refilling,
   * or a disabled result at the first mismatch; anchors in unloaded chunks get no handle and are
   * skipped this pass.
   */
  private static ContainerPreflight preflightContainers(ServerLevel level, StructureReclaimData.Site site) {
    List<ContainerHandle> handles = new ArrayList<>();
    for (StructureReclaimData.LootSlot loot : site.loot()) {
      // Shifting right by 4 turns block coordinates into chunk coordinates.
      if (level.getChunkSource().getChunkNow(loot.pos().getX() >> 4, loot.pos().getZ() >> 4) == null) continue;
      String currentBlock = BuiltInRegistries.BLOCK.getKey(level.getBlockState(loot.pos()).getBlock()).toString();
      if (!currentBlock.equals(loot.block())) {
        return ContainerPreflight.disabled("loot anchor missing or replaced at " + loot.pos().toShortString());
      }
      BlockEntity raw = level.getBlockEntity(loot.pos());
      if (!(raw instanceof RandomizableContainerBlockEntity container)) {
        return ContainerPreflight.disabled("loot anchor block entity missing at " + loot.pos().toShortString());
      }
      CompoundTag marker = container.getPersistentData();
      if (!marker.getString(SITE_TAG).orElse("").equals(site.siteId())
          || marker.getInt(LOOT_SLOT_TAG).orElse(-1) != loot.slot()
          || !marker.getString(LOOT_TABLE_TAG).orElse("").equals(loot.lootTable())
          || !marker.getString(LOOT_BLOCK_TAG).orElse("").equals(loot.block())) {
        return ContainerPreflight.disabled("loot anchor identity marker was removed or changed at "
            + loot.pos().toShortString());
      }
      int markerCycle = marker.getInt(LOOT_CYCLE_TAG).orElse(-1);
      // The marker may be at most one cycle ahead of the site, since loot is refilled before the
      // pending cycle is stored: with site cycle 4, markers 0 to 5 pass.
      if (markerCycle < 0 || markerCycle > site.cycle() + 1) {
        return ContainerPreflight.disabled("loot anchor cycle is inconsistent at "
            + loot.pos().toShortString());
      }
      Identifier lootId;
      try {
        lootId = Identifier.parse(loot.lootTable());
      } catch (RuntimeException malformed) {
        return ContainerPreflight.disabled("loot anchor has an invalid authored loot table");
      }
      ResourceKey<LootTable> expected = ResourceKey.create(Registries.LOOT_TABLE, lootId);
      // A container whose loot has already been generated has no table left, so null is allowed.
      ResourceKey<LootTable> current = container.getLootTable();
      if (current != null && !current.equals(expected)) {
        return ContainerPreflight.disabled("loot anchor table was replaced at " + loot.pos().toShortString());
      }
      // Only containers that still hold their table or are empty may be refilled;
      // a table-less container with contents stays untouched.
      boolean refreshable = current != null || container.isEmpty();
      handles.add(new ContainerHandle(loot.pos(), container, expected, markerCycle, refreshable));
    }
    return ContainerPreflight.valid(List.copyOf(handles));
  }

  /**
   * Sets a fresh seed and loot table on each eligible container below the target cycle and stamps
   * the target; the result counts refilled and deferred containers.
   */
  private static LootRefreshResult refreshLoot(ServerLevel level, List<ContainerHandle> handles, int targetCycle) {
    int refreshed = 0;
    int deferred = 0;
    for (ContainerHandle handle : handles) {
      // Re-read the cycle so a container is never advanced twice.
      int markerCycle = handle.container().getPersistentData().getInt(LOOT_CYCLE_TAG).orElse(handle.markerCycle());
      // Deferred containers stay below the target, so the not-due branch in processDueSite catches
      // them up later.
      if (markerCycle >= targetCycle) continue;
      // Never refill a container while a player is close to it.
      if (handle.refreshable() && !playerNearLootAnchor(level, handle.pos())) {
        handle.container().setLootTableSeed(nonZeroSeed(level));
        handle.container().setLootTable(handle.lootTableKey());
        handle.container().getPersistentData().putInt(LOOT_CYCLE_TAG, targetCycle);
        handle.container().setChanged();
        refreshed++;
      } else {
        deferred++;
      }
    }
    return new LootRefreshResult(refreshed, deferred);
  }

  /**
   * Applies only to the two bandit structures.
   */
  private static boolean banditRespawnPaused(ServerLevel level, StructureReclaimData.Site site) {
    boolean banditSite = site.structure().equals("martialarts:bandit_camp")
        || site.structure().equals("martialarts:bandit_fortress");
    // Bandits stay absent while monsters cannot spawn.
    return banditSite && (level.getDifficulty() == Difficulty.PEACEFUL
        || !level.isSpawningMonsters());
  }

  /**
   * Rebuilds a slot's entity from its template NBT at the slot's pose, tagged for the site, and
   * returns it without adding it; null covers an unloaded chunk, an unknown type, a failed load
   * and a blocked spot.
   */
  private static Entity spawnSlot(ServerLevel level, StructureReclaimData.Site site, StructureReclaimData.SpawnSlot slot) {
    if (!level.hasChunkAt(slot.blockPos())) return null;
    Identifier typeId;
    try {
      typeId = Identifier.parse(slot.entityType());
    } catch (RuntimeException malformed) {
      return null;
    }
    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(typeId);
    // The key round trip rejects an id that the registry resolves to some other type.
    if (type == null || !EntityType.getKey(type).equals(typeId)) {
      return null;
    }
    CompoundTag entityData = slot.templateData();
    // The id is written into the data so loadEntityRecursive can build the type.
    entityData.putString("id", slot.entityType());
    // Place the entity at the template pose and mark it before it is returned.
    Entity entity;
    try {
      entity = EntityType.loadEntityRecursive(type, entityData, level, EntitySpawnReason.STRUCTURE, fresh -> {
        fresh.absSnapTo(slot.x(), slot.y(), slot.z(), slot.yaw(), slot.pitch());
        fresh.setDeltaMovement(Vec3.ZERO);
        markManagedEntity(fresh, site.siteId(), slot.slot());
        return fresh;
      });
    } catch (RuntimeException malformed) {
      LOGGER.error("Could not recreate slot {} for reclaim site {}", slot.slot(), site.siteId(), malformed);
      return null;
    }
    // An entity that would collide at the slot is discarded instead of being returned.
    if (entity == null || !level.noCollision(entity, entity.getBoundingBox())) {
      if (entity != null) entity.discard();
      return null;
    }
    return entity;
  }

  /**
   * Example: x from -5 to 20 covers chunks -1 to 1, since -5 >> 4 is -1 and 20 >> 4 is 1.
   */
  private static boolean allChunksLoaded(ServerLevel level, BoundingBox bounds) {
    for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
      for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
        if (level.getChunkSource().getChunkNow(x, z) == null) return false;
      }
    }
    return true;
  }

  private static double initialRosterSearchMargin(Identifier structureId) {
    // The Jade Market uses a smaller search margin than every other structure.
    return structureId.getPath().equals("jade_market_town")
        ? MARKET_INITIAL_ROSTER_SEARCH_MARGIN
        : INITIAL_ROSTER_SEARCH_MARGIN;
  }

  private static boolean allInitialRegistrationEntitySectionsLoaded(
      ServerLevel level,
      BoundingBox boundingBox,
      double searchMargin) {
    // Every chunk the horizontally widened search area can overlap.
    int margin = (int) Math.ceil(searchMargin);
    // Example: minX 100 with margin 40 starts at chunk 60 >> 4 = 3, and maxX 130 ends at chunk 170
    // >> 4 = 10.
    int minChunkX = (boundingBox.minX() - margin) >> 4;
    int maxChunkX = (boundingBox.maxX() + margin) >> 4;
    int minChunkZ = (boundingBox.minZ() - margin) >> 4;
    int maxChunkZ = (boundingBox.maxZ() + margin) >> 4;
    for (int x = minChunkX; x <= maxChunkX; x++) {
      for (int z = minChunkZ; z <= maxChunkZ; z++) {
        if (!level.areEntitiesLoaded(ChunkPos.pack(x, z))) return false;
      }
    }
    return true;
  }

  private static boolean slotEntityEnvelopeLoaded(
      ServerLevel level,
      StructureReclaimData.SpawnSlot slot) {
    // Entity sections within 32 blocks of the slot must all be loaded.
    int radius = (int) Math.ceil(MANAGED_RESIDENT_MAX_DISTANCE);
    // Example: a slot at x 100.7 floors to 100 and spans chunks 68 >> 4 = 4 to 132 >> 4 = 8, five
    // columns; with the same in z that is 25 chunks.
    int minChunkX = (Mth.floor(slot.x()) - radius) >> 4;
    int maxChunkX = (Mth.floor(slot.x()) + radius) >> 4;
    int minChunkZ = (Mth.floor(slot.z()) - radius) >> 4;
    int maxChunkZ = (Mth.floor(slot.z()) + radius) >> 4;
    for (int x = minChunkX; x <= maxChunkX; x++) {
      for (int z = minChunkZ; z <= maxChunkZ; z++) {
        if (!level.areEntitiesLoaded(ChunkPos.pack(x, z))) return false;
      }
    }
    return true;
  }

  /**
   * Spectators are ignored, and the test is strict: a player exactly 16 blocks away does not block
   * a spawn.
   */
  private static boolean playerNearSlot(ServerLevel level, StructureReclaimData.SpawnSlot slot) {
    double limitSqr = RESIDENT_RESPAWN_PRIVACY_DISTANCE * RESIDENT_RESPAWN_PRIVACY_DISTANCE;
    return level.players().stream().anyMatch(player ->
        !player.isSpectator() && player.distanceToSqr(slot.x(), slot.y(), slot.z()) < limitSqr);
  }

  /**
   * Distance is taken to the block centre, and spectators are ignored.
   */
  private static boolean playerNearLootAnchor(ServerLevel level, BlockPos pos) {
    double limitSqr = LOOT_REFRESH_PRIVACY_DISTANCE * LOOT_REFRESH_PRIVACY_DISTANCE;
    return level.players().stream().anyMatch(player ->
        !player.isSpectator()
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < limitSqr);
  }

  private static AABB aabb(BoundingBox bounds) {
    // Box bounds include their max block, so one is added to reach the far faces.
    return new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0);
  }

  private static String siteId(ServerLevel level, Identifier structure, ChunkPos anchor) {
    // Produces text such as "minecraft:overworld|martialarts:dojo|12,-3".
    return level.dimension().identifier() + "|" + structure + "|" + anchor.x() + "," + anchor.z();
  }

  private static boolean isAuthoredLootTable(String id) {
    // Only this mod's chest tables count, and ids longer than 128 characters are rejected.
    return id.startsWith("martialarts:chests/") && id.length() <= 128;
  }

  /**
   * Allowed resident types per structure path; a path not listed here allows none.
   */
  private static boolean isManagedEntity(String structure, String entity) {
    return switch (structure) {
      case "bandit_camp", "bandit_fortress" -> entity.equals("martialarts:rogue_disciple")
          || entity.equals("martialarts:bandit_leader")
          || entity.equals("martialarts:bandit_grandmaster");
      case "martial_village" -> entity.equals("martialarts:guard")
          || entity.equals("martialarts:guard_leader")
          || entity.equals("martialarts:cultivator_protector")
          || entity.equals("martialarts:civilian")
          || entity.equals("martialarts:merchant")
          || entity.equals("martialarts:scholar");
      case "jade_market_town" -> entity.equals("martialarts:guard")
          || entity.equals("martialarts:guard_leader")
          || entity.equals("martialarts:civilian")
          || entity.equals("martialarts:merchant")
          || entity.equals("martialarts:scholar");
      case "black_lotus_hall", "blood_furnace_grotto" -> entity.equals("martialarts:demonic_cultivator")
          || entity.equals("martialarts:demonic_merchant");
      case "dojo" -> entity.equals("martialarts:master");
      case "grandmaster_pavilion" -> entity.equals("martialarts:grandmaster");
      case "ancient_temple" -> entity.equals("martialarts:immortal_master");
      default -> false;
    };
  }

  /**
   * A drawn zero is replaced by 1, so the stored seed is never zero.
   */
  private static long nonZeroSeed(ServerLevel level) {
    long seed = level.getRandom().nextLong();
    return seed == 0L ? 1L : seed;
  }

  /**
   * Slot 0 is a placeholder until extractBlueprint renumbers the sorted drafts.
   */
  private record LootDraft(int slot, BlockPos pos, String block, String lootTable) {}

  private record Blueprint(
      List<StructureReclaimData.SpawnSlot> roster,
      List<LootDraft> loot) {}

  /**
   * markerCycle is the value read during preflight and serves as the fallback when refreshLoot
   * reads the marker again.
   */
  private record ContainerHandle(
      BlockPos pos,
      RandomizableContainerBlockEntity container,
      ResourceKey<LootTable> lootTableKey,
      int markerCycle,
      boolean refreshable) {}

  /**
   * Counts of containers refilled and deferred in one refreshLoot call.
   */
  private record LootRefreshResult(int refreshed, int deferred) {}

  /**
   * A null reason means the containers are valid; a disabled result carries a reason and no
   * handles.
   */
  private record ContainerPreflight(String disabledReason, List<ContainerHandle> containers) {
    private static ContainerPreflight valid(List<ContainerHandle> containers) {
      return new ContainerPreflight(null, containers);
    }

    private static ContainerPreflight disabled(String reason) {
      return new ContainerPreflight(reason, List.of());
    }
  }
}
