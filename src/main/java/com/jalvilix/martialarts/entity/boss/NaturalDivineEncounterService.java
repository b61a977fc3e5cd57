/*
 * Spawns, now and then, one of four divine beast bosses near a survival player standing in a
 * matching martial biome, and keeps that boss tied to its spawn point until it dies or its
 * lifetime ends. Every 200 ticks the server tick handler asks the shared
 * NaturalDivineEncounterData whether an attempt is due. It then gathers eligible witnesses, rolls
 * a 1 in 64 chance, searches loaded terrain for a spot, and reserves and saves the encounter
 * before adding the boss. The entity tick handler checks the reservation, expiry and leash once a
 * second, while the death handler clears the reservation.
 */
package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.entity.BeastSizeProfiles;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.worldgen.MartialBiomes;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "martialarts")
public final class NaturalDivineEncounterService {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Read by isNaturalDivine and both entity handlers, so divine beasts not spawned here are
   * ignored.
   */
  public static final String NATURAL_DIVINE_TAG = "MartialNaturalDivineEncounter";
  private static final String EXPIRES_TAG = "MartialNaturalDivineExpires";
  private static final String ANCHOR_X_TAG = "MartialNaturalDivineAnchorX";
  private static final String ANCHOR_Y_TAG = "MartialNaturalDivineAnchorY";
  private static final String ANCHOR_Z_TAG = "MartialNaturalDivineAnchorZ";
  /**
   * 12000 ticks, ten minutes at 20 ticks per second, passed to scheduleMiss after every failed
   * attempt.
   */
  public static final long ATTEMPT_INTERVAL_TICKS = 10 * 60 * 20L;
  /**
   * An attempt succeeds only when nextInt(64) returns 0, a 1 in 64 chance per due attempt.
   */
  public static final int SUCCESS_ROLL = 64;
  /**
   * 168000 ticks, 140 minutes, handed to reserve as now plus this value.
   */
  public static final long SUCCESS_COOLDOWN_TICKS = 140 * 60 * 20L;
  /**
   * 72000 ticks, one hour; it is stored on the boss as an absolute expiry time.
   */
  public static final long ENCOUNTER_LIFETIME_TICKS = 60 * 60 * 20L;
  public static final int GLOBAL_ACTIVE_CAP = 1;
  public static final int PER_BIOME_ACTIVE_CAP = 1;
  /**
   * Compared squared in onEntityTick: beyond 112 blocks, 12544 squared, the boss is pulled back to
   * its anchor.
   */
  public static final double NATURAL_LEASH_RADIUS = 112.0;
  /**
   * How many random ring positions findLoadedSpawn samples before it returns null.
   */
  private static final int CANDIDATE_ATTEMPTS = 32;

  private NaturalDivineEncounterService() {
  }

  /**
   * Airborne kinds spawn above the ground by their size profile's offset and skip the sturdy floor
   * check; id is what the reservation records.
   */
  private enum Kind {
    AZURE_DRAGON("azure_dragon", true, BeastSizeProfiles.AZURE_DRAGON),
    VERMILION_PHOENIX("vermilion_phoenix", true, BeastSizeProfiles.VERMILION_PHOENIX),
    WHITE_TIGER("white_tiger", false, BeastSizeProfiles.WHITE_TIGER),
    BLACK_TORTOISE("black_tortoise", false, BeastSizeProfiles.BLACK_TORTOISE);

    private final String id;
    private final boolean airborne;
    private final BeastSizeProfiles.Profile size;

    Kind(String id, boolean airborne, BeastSizeProfiles.Profile size) {
      this.id = id;
      this.airborne = airborne;
      this.size = size;
    }
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    ServerLevel level = event.getServer().overworld();
    long now = level.getGameTime();
    // Only the overworld is used, and only every 200 ticks, so at most one check per ten seconds.
    if (now % 200L != 0L || level.getDifficulty() == Difficulty.PEACEFUL || !level.isSpawningMonsters()) {
      return;
    }

    NaturalDivineEncounterData data = NaturalDivineEncounterData.get(event.getServer());
    if (!data.due(now)) {
      return;
    }

    List<Candidate> candidates = eligibleCandidates(level);
    if (candidates.isEmpty()) {
      return;
    }

    RandomSource random = level.getRandom();
    // A lost roll is recorded through scheduleMiss with the same interval as a failed search.
    if (random.nextInt(SUCCESS_ROLL) != 0) {
      data.scheduleMiss(now, ATTEMPT_INTERVAL_TICKS);
      return;
    }

    // Every eligible player has the same chance, whatever the biome; each kind was fixed when its
    // candidate was built.
    Candidate selected = candidates.get(random.nextInt(candidates.size()));
    BlockPos position = findLoadedSpawn(level, selected.witness(), selected.kind(), random);
    if (position == null) {
      data.scheduleMiss(now, ATTEMPT_INTERVAL_TICKS);
      return;
    }

    spawnReserved(level, data, selected, position, now, random);
  }

  /**
   * Adds at most one candidate per player, and only for the three martial biomes; an empty result
   * makes onServerTick return without recording a miss.
   */
  private static List<Candidate> eligibleCandidates(ServerLevel level) {
    List<Candidate> result = new ArrayList<>();
    for (ServerPlayer player : level.players()) {
      if (!NightEncounterService.isValidSurvivalTarget(player)
          || DuelManager.isDueling(player)
          || !SpiritBeastEcology.isWildernessSpawn(level, player.blockPosition())) {
        continue;
      }
      if (level.getBiome(player.blockPosition()).is(MartialBiomes.CLOUDPIERCER)) {
        result.add(new Candidate(player, Kind.WHITE_TIGER, "cloudpiercer"));
      } else if (level.getBiome(player.blockPosition()).is(MartialBiomes.ASHEN_RIDGE)) {
        result.add(new Candidate(player, Kind.VERMILION_PHOENIX, "ashen_ridge"));
      } else if (level.getBiome(player.blockPosition()).is(MartialBiomes.SPIRIT_PEAKS)) {
        // Spirit peaks host the tortoise one time in four, otherwise the dragon.
        Kind kind = level.getRandom().nextInt(4) == 0 ? Kind.BLACK_TORTOISE : Kind.AZURE_DRAGON;
        result.add(new Candidate(player, kind, "spirit_peaks"));
      }
    }
    return result;
  }

  /**
   * Samples points on a ring 52 to 72 blocks from the witness: angle 0 and distance 60 gives x =
   * witness x + 60 with z unchanged. getChunkNow returns null for chunks that are not loaded, so
   * the search never loads terrain.
   */
  private static BlockPos findLoadedSpawn(ServerLevel level, ServerPlayer witness, Kind kind, RandomSource random) {
    for (int attempt = 0; attempt < CANDIDATE_ATTEMPTS; attempt++) {
      double angle = random.nextDouble() * Math.PI * 2.0;
      double distance = 52.0 + random.nextDouble() * 20.0;
      int x = Mth.floor(witness.getX() + Math.cos(angle) * distance);
      int z = Mth.floor(witness.getZ() + Math.sin(angle) * distance);
      if (level.getChunkSource().getChunkNow(Math.floorDiv(x, 16), Math.floorDiv(z, 16)) == null) {
        continue;
      }
      int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
      BlockPos ground = new BlockPos(x, groundY, z);
      // The heightmap gives the first free block above the surface, ignoring leaves.
      BlockPos position = kind.airborne ? ground.above(kind.size.airborneSpawnOffset()) : ground;
      // The spot must lie within 28 blocks of the witness's height and be wilderness in the kind's
      // own biome. The tortoise also needs water near the ground column, and ground kinds need a
      // dry block over a sturdy top face.
      if (level.hasChunkAt(position)
          && level.getWorldBorder().isWithinBounds(position)
          && Math.abs(position.getY() - witness.getY()) <= 28.0
          && SpiritBeastEcology.isWildernessSpawn(level, position)
          && biomeFits(level, position, kind)
          && (kind != Kind.BLACK_TORTOISE || nearLoadedWater(level, ground))
          && (kind.airborne
              || (level.getFluidState(position).isEmpty()
                  && level.getBlockState(position.below()).isFaceSturdy(
                      level, position.below(), Direction.UP)))) {
        return position;
      }
    }
    return null;
  }

  private static boolean biomeFits(ServerLevel level, BlockPos pos, Kind kind) {
    return switch (kind) {
      case AZURE_DRAGON, BLACK_TORTOISE -> level.getBiome(pos).is(MartialBiomes.SPIRIT_PEAKS);
      case VERMILION_PHOENIX -> level.getBiome(pos).is(MartialBiomes.ASHEN_RIDGE);
      case WHITE_TIGER -> level.getBiome(pos).is(MartialBiomes.CLOUDPIERCER);
    };
  }

  /**
   * Scans an 11 by 11 square one block below center, the surface layer itself, and returns at the
   * first water; unloaded samples are skipped.
   */
  private static boolean nearLoadedWater(ServerLevel level, BlockPos center) {
    for (int dx = -5; dx <= 5; dx++) {
      for (int dz = -5; dz <= 5; dz++) {
        BlockPos sample = center.offset(dx, -1, dz);
        if (level.hasChunkAt(sample) && level.getFluidState(sample).is(FluidTags.WATER)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Failures before reserve record a miss; a refused reservation discards the boss without one.
   */
  private static void spawnReserved(ServerLevel level, NaturalDivineEncounterData data, Candidate candidate,
      BlockPos position, long now, RandomSource random) {
    DivineBeastBossEntity boss = switch (candidate.kind()) {
      case AZURE_DRAGON -> ModEntities.AZURE_DRAGON.get().create(level, EntitySpawnReason.NATURAL);
      case VERMILION_PHOENIX -> ModEntities.VERMILION_PHOENIX.get().create(level, EntitySpawnReason.NATURAL);
      case WHITE_TIGER -> ModEntities.WHITE_TIGER.get().create(level, EntitySpawnReason.NATURAL);
      case BLACK_TORTOISE -> ModEntities.BLACK_TORTOISE.get().create(level, EntitySpawnReason.NATURAL);
    };
    if (boss == null) {
      data.scheduleMiss(now, ATTEMPT_INTERVAL_TICKS);
      return;
    }
    // Centres the boss on the block and gives it a random facing.
    boss.snapTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5,
        random.nextFloat() * 360.0F, 0.0F);
    // A large body can span several chunks, so every chunk under its box must be loaded and the
    // box free of collisions.
    if (!boxFullyLoaded(level, boss.getBoundingBox()) || !level.noCollision(boss, boss.getBoundingBox())) {
      boss.discard();
      data.scheduleMiss(now, ATTEMPT_INTERVAL_TICKS);
      return;
    }
    long expires = now + ENCOUNTER_LIFETIME_TICKS;
    if (!data.reserve(boss.getUUID(), candidate.kind().id, candidate.biomeId(), position, expires,
        now + SUCCESS_COOLDOWN_TICKS)) {
      boss.discard();
      return;
    }
    // Persist the reservation before the boss enters the world.
    try {
      // Writes saved data to disk and waits for it. If that throws, the reservation is cleared
      // again, so nothing remains saved for a boss that never appeared.
      level.getDataStorage().saveAndJoin();
    } catch (RuntimeException persistenceFailure) {
      data.clearExact(boss.getUUID());
      boss.discard();
      LOGGER.error("Natural Divine encounter reservation could not be persisted", persistenceFailure);
      return;
    }

    EventHooks.finalizeMobSpawn(boss, level, level.getCurrentDifficultyAt(position),
        EntitySpawnReason.NATURAL, null);
    // Despawning by distance is turned off; the expiry tag ends the encounter instead.
    boss.setPersistenceRequired();
    // Expiry and anchor are stored on the boss so onEntityTick can check them on each entity.
    boss.getPersistentData().putBoolean(NATURAL_DIVINE_TAG, true);
    boss.getPersistentData().putLong(EXPIRES_TAG, expires);
    boss.getPersistentData().putInt(ANCHOR_X_TAG, position.getX());
    boss.getPersistentData().putInt(ANCHOR_Y_TAG, position.getY());
    boss.getPersistentData().putInt(ANCHOR_Z_TAG, position.getZ());
    boss.setCustomName(Component.translatable(
        "message.martialarts.natural_divine.identity", boss.getDisplayName()));
    boss.setCustomNameVisible(true);
    // If the level rejects the entity, the reservation taken above is cleared.
    if (!level.addFreshEntity(boss)) {
      data.clearExact(boss.getUUID());
      boss.discard();
      return;
    }

    // Warns players within 128 blocks of the boss's box, spectators excluded.
    for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
        boss.getBoundingBox().inflate(128.0), candidatePlayer -> !candidatePlayer.isSpectator())) {
      player.sendSystemMessage(Component.translatable(
          "message.martialarts.natural_divine.warning", boss.getDisplayName()));
    }
  }

  @SubscribeEvent
  public static void onEntityTick(EntityTickEvent.Post event) {
    // Runs only for this service's bosses, and only on every 20th tick of the boss's own count.
    if (!(event.getEntity() instanceof DivineBeastBossEntity boss)
        || !(boss.level() instanceof ServerLevel level)
        || !boss.getPersistentData().getBoolean(NATURAL_DIVINE_TAG).orElse(false)
        || boss.tickCount % 20 != 0) {
      return;
    }

    NaturalDivineEncounterData data = NaturalDivineEncounterData.get(level.getServer());
    // A boss whose UUID no longer matches the saved reservation is removed. A boss missing its
    // expiry tag reads 0 and is removed at once.
    if (!data.matches(boss.getUUID())
        || level.getGameTime() >= boss.getPersistentData().getLong(EXPIRES_TAG).orElse(0L)) {
      data.clearExact(boss.getUUID());
      boss.discard();
      return;
    }

    // Each coordinate prefers the entity tag and falls back to the saved anchor.
    BlockPos anchor = new BlockPos(
        boss.getPersistentData().getInt(ANCHOR_X_TAG).orElse(data.anchor().getX()),
        boss.getPersistentData().getInt(ANCHOR_Y_TAG).orElse(data.anchor().getY()),
        boss.getPersistentData().getInt(ANCHOR_Z_TAG).orElse(data.anchor().getZ()));
    if (boss.distanceToSqr(Vec3.atCenterOf(anchor)) <= NATURAL_LEASH_RADIUS * NATURAL_LEASH_RADIUS) {
      return;
    }
    // If the anchor chunk is not loaded, the boss is removed, not moved into unloaded terrain.
    if (!level.hasChunkAt(anchor)) {
      data.clearExact(boss.getUUID());
      boss.discard();
      return;
    }
    // Bottom centre of the anchor block: anchor (10, 70, -3) gives (10.5, 70, -2.5). The box is
    // shifted by the same delta so the destination can be tested first.
    Vec3 destination = Vec3.atBottomCenterOf(anchor);
    AABB moved = boss.getBoundingBox().move(destination.subtract(boss.position()));
    if (!boxFullyLoaded(level, moved) || !level.noCollision(boss, moved)) {
      data.clearExact(boss.getUUID());
      boss.discard();
      return;
    }
    // Target and path are cleared so the boss does not resume its chase from the old position.
    boss.setTarget(null);
    boss.getNavigation().stop();
    boss.snapTo(destination.x, destination.y, destination.z, boss.getYRot(), boss.getXRot());
  }

  @SubscribeEvent
  public static void onLivingDeath(LivingDeathEvent event) {
    // Clears the reservation when one of this service's bosses dies.
    if (event.getEntity() instanceof DivineBeastBossEntity boss
        && boss.level() instanceof ServerLevel level
        && boss.getPersistentData().getBoolean(NATURAL_DIVINE_TAG).orElse(false)) {
      NaturalDivineEncounterData.get(level.getServer()).clearExact(boss.getUUID());
    }
  }

  /**
   * floorDiv keeps negative coordinates correct: minX -1.2 floors to -2, which is chunk -1. Any
   * unloaded chunk under the box fails the check.
   */
  private static boolean boxFullyLoaded(ServerLevel level, AABB box) {
    int minX = Math.floorDiv(Mth.floor(box.minX), 16);
    int maxX = Math.floorDiv(Mth.floor(box.maxX), 16);
    int minZ = Math.floorDiv(Mth.floor(box.minZ), 16);
    int maxZ = Math.floorDiv(Mth.floor(box.maxZ), 16);
    for (int x = minX; x <= maxX; x++) {
      for (int z = minZ; z <= maxZ; z++) {
        if (level.getChunkSource().getChunkNow(x, z) == null) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Null-safe check of the spawn tag for code outside this service.
   */
  public static boolean isNaturalDivine(Entity entity) {
    return entity != null
        && entity.getPersistentData().getBoolean(NATURAL_DIVINE_TAG).orElse(false);
  }

  /**
   * Pairs the witnessing player with the chosen kind and the biome id stored in the reservation.
   */
  private record Candidate(ServerPlayer witness, Kind kind, String biomeId) {
  }
}
