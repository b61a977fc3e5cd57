/*
 * Runs on every 20th server tick during overworld night. It loads NightEncounterData and starts
 * the night, saving the storage at once on the first such tick, then tries a beast encounter and
 * then a rogue encounter unless the difficulty is peaceful or monster spawning is off. Each try
 * picks a random eligible player, searches for a dark open-sky spot near them and checks local
 * caps. It then reserves a slot and saves it before spawning, and releases the slot if the save or
 * the spawn fails. Spawned mobs carry persistent tags, and onEntityTick reads them to discard
 * expired, peaceful-mode or idle daytime encounters.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.SpiritLanternWard;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Nocturnal encounters: 0-1 finite beast and 0-1 rogue per night. */
@EventBusSubscriber(modid = "martialarts")
public final class NightEncounterService {
    public static final String NIGHT_ENCOUNTER_TAG = "MartialNightEncounter";
    private static final String EXPIRES_TAG = "MartialNightEncounterExpires";
    private static final String KIND_TAG = "MartialNightEncounterKind";
    private static final String PLAYER_TAG = "MartialNightEncounterPlayer";
    private static final String RESERVATION_NIGHT_TAG = "MartialNightEncounterNight";
    private static final String RESERVATION_SLOT_TAG = "MartialNightEncounterSlot";
    /**
     * Night is the clock range 13000 (inclusive) to 23000 (exclusive) within each 24000-tick day.
     */
    private static final long DAY_LENGTH = 24000L;
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END = 23000L;
    /**
     * An encounter mob lives at most 18000 ticks after it spawns.
     */
    private static final long MAX_LIFETIME = 18000L;
    private static final int CANDIDATE_ATTEMPTS = 12;
    private static final double MIN_PLAYER_DISTANCE = 32.0;
    private static final double MAX_ANCHOR_DISTANCE = 64.0;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final double LOCAL_RADIUS = 96.0;
    private static final int LOCAL_KIND_CAP = 1;
    /**
     * With the combined cap at 1, any tagged encounter inside the search box blocks a new
     * encounter of either kind.
     */
    private static final int LOCAL_COMBINED_CAP = 1;

    private NightEncounterService() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        long gameTime = level.getGameTime();
        // The rest of the handler runs once per 20 game ticks.
        if (gameTime % 20L != 0L) return;
        long dayTime = level.getOverworldClockTime();
        if (!isNight(dayTime)) return;
        NightEncounterData data = NightEncounterData.get(event.getServer());
        // A day time of 37000 gives night index 1 and a clock of 13000, the first night tick of
        // the second day.
        long nightIndex = Math.floorDiv(dayTime, DAY_LENGTH);
        // This is read before beginNight, which overwrites the stored night.
        boolean firstTickOfNight = !data.isCurrentNight(nightIndex);
        data.beginNight(nightIndex, gameTime, level.getRandom());
        if (firstTickOfNight) {
            try {
                // Writing to disk here means the night's rolls survive a crash; a failed save is
                // only logged and the night goes on.
                level.getDataStorage().saveAndJoin();
            } catch (RuntimeException persistenceFailure) {
                LOGGER.error("Night encounter probabilities could not be persisted", persistenceFailure);
            }
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL || !level.isSpawningMonsters()) return;
        tryEncounter(level, data, NightEncounterData.Kind.BEAST, gameTime);
        tryEncounter(level, data, NightEncounterData.Kind.ROGUE, gameTime);
    }

    private static void tryEncounter(ServerLevel level, NightEncounterData data,
                                     NightEncounterData.Kind kind, long gameTime) {
        if (!data.isDue(kind, gameTime)) return;
        List<ServerPlayer> players = eligiblePlayers(level, data, kind);
        if (players.isEmpty()) return;
        RandomSource random = level.getRandom();
        // The anchor is chosen uniformly from eligible players.
        ServerPlayer anchor = players.get(random.nextInt(players.size()));
        BlockPos pos = findSpawnPos(level, anchor, random);
        // Recording the failure postpones this kind by 800 to 1600 ticks instead of retrying every
        // second.
        if (pos == null || !belowLocalCaps(level, pos, kind)) {
            data.recordFailedAttempt(kind, gameTime, random);
            return;
        }
        NightEncounterData.Reservation reservation = data.reserveSlot(kind, anchor.getUUID(), gameTime, random);
        // A null reservation means reserveSlot rejected the attempt without changing any state.
        if (reservation == null) return;
        try {
            // The reservation is saved before the mob exists; if saving throws, the slot is
            // released and nothing spawns.
            level.getDataStorage().saveAndJoin();
        } catch (RuntimeException persistenceFailure) {
            data.releaseReservation(reservation, gameTime, random);
            LOGGER.error("Night encounter reservation {}:{} could not be persisted; spawn aborted",
                    reservation.kind(), reservation.slot(), persistenceFailure);
            return;
        }
        if (!spawn(level, anchor, pos, kind, random, reservation)) {
            data.releaseReservation(reservation, gameTime, random);
        }
    }

    /**
     * A player qualifies when alive, not a spectator or in creative mode, not dueling and under
     * the nightly limit; for rogues the player must also not be marked evil by MartialData.
     */
    private static List<ServerPlayer> eligiblePlayers(ServerLevel level, NightEncounterData data, NightEncounterData.Kind kind) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (isValidSurvivalTarget(player)
                    && !DuelManager.isDueling(player)
                    && data.canSpawnFor(kind, player.getUUID())
                    && (kind != NightEncounterData.Kind.ROGUE || !MartialData.isEvil(player))) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Makes up to 12 tries on a ring 34 to 56 blocks from the anchor horizontally, taking the
     * surface height at each point. It returns the first spot that passes the terrain checks, lies
     * 32 to 64 blocks from the anchor in 3D, and has no non-spectator player within 32 blocks;
     * otherwise it returns null.
     */
    private static BlockPos findSpawnPos(ServerLevel level, ServerPlayer anchor, RandomSource random) {
        for (int attempt = 0; attempt < CANDIDATE_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = MIN_PLAYER_DISTANCE + 2.0 + random.nextDouble() * 22.0;
            int x = Mth.floor(anchor.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(anchor.getZ() + Math.sin(angle) * distance);
            // World queries remain on the main thread but only inspect resident chunks.
            BlockPos loadedProbe = new BlockPos(x, anchor.getBlockY(), z);
            if (!level.hasChunkAt(loadedProbe)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // The spot must lie within 20 blocks of the anchor's height, see the sky, have light
            // of 7 or less and be outside lantern protection. Feet and head must be free of fluid
            // and collision, and the floor must be sturdy on top.
            if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || Math.abs(pos.getY() - anchor.getY()) > 20.0 || !level.canSeeSky(pos)
                    || level.getMaxLocalRawBrightness(pos) > 7 || SpiritLanternWard.isProtected(level, pos)
                    || !level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.above()).isEmpty()
                    || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    || !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                    || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) continue;
            Vec3 center = Vec3.atBottomCenterOf(pos);
            double anchorDistance = anchor.distanceToSqr(center);
            // The distances are compared as squares, and the vertical offset counts too, so a
            // steep spot can fall outside the range.
            if (anchorDistance < MIN_PLAYER_DISTANCE * MIN_PLAYER_DISTANCE
                    || anchorDistance > MAX_ANCHOR_DISTANCE * MAX_ANCHOR_DISTANCE) continue;
            boolean tooClose = level.players().stream()
                    .filter(player -> !player.isSpectator())
                    .anyMatch(player -> player.distanceToSqr(center) < MIN_PLAYER_DISTANCE * MIN_PLAYER_DISTANCE);
            if (!tooClose) return pos;
        }
        return null;
    }

    private static boolean belowLocalCaps(ServerLevel level, BlockPos pos, NightEncounterData.Kind kind) {
        // The box reaches 96 blocks horizontally and 40 blocks vertically around the spot.
        AABB area = new AABB(pos).inflate(LOCAL_RADIUS, 40.0, LOCAL_RADIUS);
        List<PathfinderMob> active = level.getEntitiesOfClass(PathfinderMob.class, area, NightEncounterService::isNightEncounter);
        if (active.size() >= LOCAL_COMBINED_CAP) return false;
        // kindOf returns null for a missing or unknown kind tag, so such mobs never count toward
        // either kind.
        long sameKind = active.stream().filter(entity -> kindOf(entity) == kind).count();
        return sameKind < LOCAL_KIND_CAP;
    }

    private static boolean spawn(ServerLevel level, ServerPlayer anchor, BlockPos pos,
                                 NightEncounterData.Kind kind, RandomSource random,
                                 NightEncounterData.Reservation reservation) {
        Mob mob;
        if (kind == NightEncounterData.Kind.BEAST) {
            // A beast is a spirit boar 72% of the time and a dire wolf otherwise.
            mob = (random.nextFloat() < 0.72F ? ModEntities.SPIRIT_BOAR.get() : ModEntities.DIRE_WOLF.get())
                    .create(level, EntitySpawnReason.NATURAL);
        } else {
            mob = ModEntities.ROGUE_DISCIPLE.get().create(level, EntitySpawnReason.NATURAL);
        }
        if (mob == null) return false;
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        // A blocked spot discards the mob before finalizeMobSpawn runs.
        if (!level.noCollision(mob, mob.getBoundingBox())) {
            mob.discard(); return false;
        }
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
        // The tags are written before addFreshEntity, so they are present when the mob joins the
        // level.
        markNightEncounter(mob, level, anchor, kind, reservation);
        if (!level.addFreshEntity(mob)) {
            mob.discard();
            return false;
        }
        return true;
    }

    private static void markNightEncounter(Mob mob, ServerLevel level, ServerPlayer anchor,
                                           NightEncounterData.Kind kind,
                                           NightEncounterData.Reservation reservation) {
        CompoundTag tag = mob.getPersistentData();
        tag.putBoolean(NIGHT_ENCOUNTER_TAG, true);
        // The expiry is stored as an absolute game time.
        tag.putLong(EXPIRES_TAG, level.getGameTime() + MAX_LIFETIME);
        tag.putString(KIND_TAG, kind.name());
        tag.putString(PLAYER_TAG, anchor.getUUID().toString());
        tag.putLong(RESERVATION_NIGHT_TAG, reservation.nightIndex());
        tag.putInt(RESERVATION_SLOT_TAG, reservation.slot());
        // Marking the mob persistent keeps it from normal despawning, so removal is left to
        // onEntityTick.
        mob.setPersistenceRequired();
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // The check runs on every 100th tick of each mob's own tickCount.
        if (!(event.getEntity() instanceof Mob mob) || mob.tickCount % 100 != 0) return;
        if (!(mob instanceof SpiritBeastEntity) && !(mob instanceof EvilMartialArtistEntity)) return;
        if (!(mob.level() instanceof ServerLevel level) || !isNightEncounter(mob)) return;
        long expires = mob.getPersistentData().getLong(EXPIRES_TAG).orElse(0L);
        // A missing expiry tag reads as 0, which counts as expired.
        boolean expired = expires <= 0L || level.getGameTime() >= expires;
        boolean peaceful = level.getDifficulty() == Difficulty.PEACEFUL;
        // During the day a mob is removed only when it has no target and no player is within 32
        // blocks.
        boolean quietDaylight = !isNight(level.getOverworldClockTime()) && mob.getTarget() == null
                && level.getNearestPlayer(mob, 32.0) == null;
        if (expired || peaceful || quietDaylight) mob.discard();
    }

    public static boolean isNightEncounter(Entity entity) {
        // Both the class check and the tag are required; a tag on any other entity type is
        // ignored.
        if (!(entity instanceof SpiritBeastEntity) && !(entity instanceof EvilMartialArtistEntity)) return false;
        return entity.getPersistentData().getBoolean(NIGHT_ENCOUNTER_TAG).orElse(false);
    }

    private static NightEncounterData.Kind kindOf(Entity entity) {
        String value = entity.getPersistentData().getString(KIND_TAG).orElse("");
        try { return NightEncounterData.Kind.valueOf(value); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private static boolean isNight(long dayTime) {
        // floorMod keeps the clock in 0..23999 even for negative day times.
        long clock = Math.floorMod(dayTime, DAY_LENGTH);
        return clock >= NIGHT_START && clock < NIGHT_END;
    }

    public static boolean isValidSurvivalTarget(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative();
    }
}
