/*
 * Runs Small World travel on the server, from the key ritual to the return trip. beginChannel
 * checks the ritual source, the party, cooldowns and payment, then queues a Channel in CHANNELS.
 * tick advances each channel with particles until it completes. completeChannel then builds or
 * renews the cell, plans landings, posts events, teleports the party and commits payment, session
 * and return origins to SmallWorldData, rolling players back if any step fails. tick also drives
 * sessions (expiry warnings, Sword Domain waves tracked through tagged echo rosters, reward
 * settlement), and enforcePlayer keeps occupants inside their cell. Every teleport goes through
 * authorizedTeleport, which sets a thread-local permit that hasScopedTravelPermit exposes.
 */
package com.jalvilix.martialarts.worldgen.smallworld;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.SpiritualFlameTemperament;
import com.jalvilix.martialarts.block.WildSpiritualFlameBlock;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.SpatialTravelService;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SmallWorldKeyItem;
import com.jalvilix.martialarts.worldgen.renewal.SpiritMineRenewalData;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Server authority for Small World key rituals, bounded party capture, instance allocation,
 * sealed return records, and reward settlement.
 */
@EventBusSubscriber(modid = "martialarts")
public final class SmallWorldService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Ritual length in server ticks: three seconds at 20 ticks per second. tickChannels completes
     * a channel once 60 ticks have elapsed, and the start message shows 60 / 20 = 3 seconds.
     */
    public static final int CHANNEL_TICKS = 60;
    /**
     * Particles are emitted only on elapsed ticks divisible by this value, so every other tick
     * during the 60-tick channel.
     */
    public static final int CHANNEL_VFX_INTERVAL_TICKS = 2;
    public static final int CHANNEL_VFX_MAX_PARTICLES_PER_EMISSION = 14;
    /**
     * Party capture and per-tick channel validation both compare squared distance to the source
     * block's center against 6 * 6 = 36.
     */
    public static final int PARTY_RADIUS = 6;
    /**
     * 1200 ticks, one minute at 20 ticks per second, that must pass after entry before a
     * non-forced returnPlayer call succeeds.
     */
    public static final int EMERGENCY_DELAY_TICKS = 20 * 60;
    /**
     * Meditation target of 100. enforcePlayer adds 5 per meditating call, so 20 consecutive
     * meditating calls trigger a forced return.
     */
    public static final int MEDITATION_RETURN_TICKS = 20 * 5;
    /**
     * 24000 ticks. Every Sword Domain entry uses this as its initial cooldown, and
     * preserveRollbackAuthority uses it as the minimum defensive cooldown after a failed rollback.
     */
    public static final long FAILED_SWORD_COOLDOWN_TICKS = 20L * 60L * 20L;
    /**
     * Persistent-data boolean that marks a mob as a trial echo; isTrialEcho reads it and
     * cleanupTrialEchoes uses it to find candidates.
     */
    public static final String TRIAL_ECHO_TAG = "MartialSmallWorldTrialEcho";
    /**
     * Persistent-data string that binds an echo to its session id, so cleanup and the death
     * handler can match echoes to a session after reloads.
     */
    public static final String TRIAL_SESSION_TAG = "MartialSmallWorldSession";

    /**
     * Half-width of the shrine floor: offsets -6..6 give a 13x13 square at one block below the
     * sanctuary.
     */
    private static final int SHRINE_RADIUS = 6;
    /**
     * Half-width of the protected box used by isProtectedPosition: an 11x11 square that includes
     * the four lanterns at offsets of plus or minus 5.
     */
    private static final int PROTECTED_SHRINE_RADIUS = 5;
    /**
     * Seven cairn anchors as {dx, dz} offsets from the sanctuary. Each cairn takes four nodes, so
     * at most 7 * 4 = 28 Earthvein nodes can be placed.
     */
    private static final int[][] EARTHVEIN_CAIRN_CENTERS = {
            {-14, -12}, {-5, -15}, {7, -14}, {15, -6},
            {14, 8}, {4, 15}, {-10, 13}
    };
    /**
     * Per-cairn node offsets as {dx, dy, dz}. Only the last entry is raised one block, and
     * buildEarthvein adds the surrounding tile ring only for nodes at sanctuary height.
     */
    private static final int[][] EARTHVEIN_CAIRN_SHAPE = {
            {0, 0, 0}, {1, 0, 0}, {0, 0, 1}, {1, 1, 1}
    };

    /**
     * Pending rituals keyed by activator UUID, held in memory only. Insertion order fixes the
     * order tickChannels processes them, and a second put from the same activator replaces the
     * earlier channel.
     */
    private static final Map<UUID, Channel> CHANNELS = new LinkedHashMap<>();
    /**
     * Accumulated meditation progress per player, reset whenever the player stops meditating,
     * leaves a Small World, dies or returns.
     */
    private static final Map<UUID, Integer> MEDITATION_RETURNS = new HashMap<>();
    /**
     * Marks the single player and destination dimension currently being moved by this class, so
     * that teleport listeners can recognise the move through hasScopedTravelPermit.
     */
    private static final ThreadLocal<PlayerTravelPermit> AUTHORIZED_TRAVEL = new ThreadLocal<>();
    /**
     * Overworld game time of the last echo sweep. Long.MIN_VALUE means no sweep has run since the
     * last clearRuntime.
     */
    private static long lastEchoSweep = Long.MIN_VALUE;

    private SmallWorldService() {
    }

    /**
     * Returns true only when a channel was queued. Nothing is consumed here: payment is only
     * checked, and the item is taken later in completeChannel.
     */
    public static boolean beginChannel(
            ServerPlayer activator,
            SmallWorldType type,
            BlockPos clickedPos,
            ItemStack keyStack
    ) {
        // Rituals cannot start from inside a Small World or a spatially sealed dimension, and the
        // activator must pass the general travel check.
        if (activator == null
                || type == null
                || clickedPos == null
                || keyStack.isEmpty()
                || SmallWorldType.isSmallWorld(activator.level().dimension())
                || DimensionSafety.isSpatiallySealed(activator.level().dimension())
                || !canTravel(activator)) {
            message(activator, "message.martialarts.small_world_channel_blocked");
            return false;
        }
        if (!(activator.level() instanceof ServerLevel sourceLevel)) {
            return false;
        }

        // explain is true so the activator is told why the clicked spot is not a valid ritual
        // source.
        RitualSource source = resolveRitual(activator, type, sourceLevel, clickedPos, true);
        if (source == null) {
            return false;
        }

        SmallWorldData data = SmallWorldData.get(sourceLevel.getServer());
        SmallWorldData.Session active = data.sessionForSource(source.sourceId());
        // Re-entry means the activator belongs to an unfinished session of the same type at this
        // source but has no recorded origin, i.e. has already left it. Such a player goes back
        // alone, with no preflight and no payment.
        boolean reentry = active != null
                && active.type() == type
                && !active.completed()
                && active.hasParticipant(activator.getUUID())
                && data.origin(activator.getUUID()).isEmpty();
        List<ServerPlayer> party;
        if (reentry) {
            party = List.of(activator);
        } else {
            // For a fresh expedition, any existing session at the source blocks the ritual,
            // whatever its type or state.
            if (active != null) {
                message(activator, "message.martialarts.small_world_source_busy");
                return false;
            }
            party = captureParty(activator, sourceLevel, clickedPos);
            if (party.isEmpty()) {
                return false;
            }
        }
        // All scheduling uses the Overworld game time, so channels, cooldowns and expiry share one
        // clock across dimensions.
        long now = sourceLevel.getServer().overworld().getGameTime();
        if (!reentry && !preflightParticipants(
                activator, party, type, source.tier(), source.sourceId(), data, now)) {
            return false;
        }
        // A traveler may belong to only one pending channel, including channels started by other
        // activators.
        for (ServerPlayer traveler : party) {
            if (CHANNELS.values().stream().anyMatch(pending ->
                    pending.participants().contains(traveler.getUUID()))) {
                message(activator, "message.martialarts.small_world_channel_busy");
                return false;
            }
        }
        // The cost is checked against the activator's inventory before the channel starts, and
        // checked again twice in completeChannel because the inventory can change during the
        // channel.
        if (!reentry) {
            Payment payment = payment(type, source.tier(), party.size());
            if (!activator.isCreative() && countItem(activator, payment.item()) < payment.count()) {
                message(
                        activator,
                        "message.martialarts.small_world_cost_missing",
                        payment.count(),
                        new ItemStack(payment.item()).getHoverName()
                );
                return false;
            }
        }

        // The activator's start position is stored so validChannel can break the channel if the
        // activator moves more than 1.5 blocks away from it.
        Channel channel = new Channel(
                activator.getUUID(),
                type,
                sourceLevel.dimension(),
                clickedPos.immutable(),
                source.sourceId(),
                source.tier(),
                now,
                party.stream().map(Entity::getUUID).toList(),
                reentry,
                activator.getX(),
                activator.getY(),
                activator.getZ()
        );
        CHANNELS.put(activator.getUUID(), channel);
        // The 70-tick key cooldown outlasts the 60-tick channel.
        activator.getCooldowns().addCooldown(keyStack, CHANNEL_TICKS + 10);
        for (ServerPlayer traveler : party) {
            // The transition key includes source id and start time, so each channel produces its
            // own start notice.
            PlayerFeedback.transition(
                    traveler,
                    PlayerFeedback.key("small_world", "channel"),
                    "started:" + channel.sourceId() + ":" + channel.startedAt(),
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable(
                            "message.martialarts.small_world_channel_started",
                            Component.translatable(type.translationKey()),
                            CHANNEL_TICKS / 20
                    )
            );
        }
        sourceLevel.playSound(null, clickedPos, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.PLAYERS, 0.8F, 1.25F);
        return true;
    }

    /**
     * Consent means sneaking within 6 blocks of the source center in the same level; the activator
     * needs no sneak. Sorting by distance and then by UUID string makes the party order
     * deterministic.
     */
    private static List<ServerPlayer> captureParty(ServerPlayer activator, ServerLevel level, BlockPos sourcePos) {
        List<ServerPlayer> consenting = level.players().stream()
                .filter(player -> player == activator || player.isShiftKeyDown())
                .filter(player -> player.distanceToSqr(Vec3.atCenterOf(sourcePos)) <= PARTY_RADIUS * PARTY_RADIUS)
                .sorted(Comparator.comparingDouble((ServerPlayer player) -> player.distanceToSqr(Vec3.atCenterOf(sourcePos)))
                        .thenComparing(player -> player.getUUID().toString()))
                .toList();
        // If the activator is outside the radius the result is empty, and no message is sent.
        if (!consenting.contains(activator)) {
            return List.of();
        }
        // Parties of more than four are refused outright rather than trimmed.
        if (consenting.size() > 4) {
            message(activator, "message.martialarts.small_world_party_too_large", 4);
            return List.of();
        }
        return List.copyOf(consenting);
    }

    /**
     * Checks shared by the channel start and completeChannel; the first failing traveler is
     * reported to the activator. Capacity allows at most 16 sessions and 64 occupants: 62 current
     * occupants plus a party of 3 gives 65, which is refused.
     */
    private static boolean preflightParticipants(
            ServerPlayer activator,
            List<ServerPlayer> party,
            SmallWorldType type,
            int tier,
            String sourceId,
            SmallWorldData data,
            long now
    ) {
        data.pruneExpiredCooldowns(now);
        if (data.sessionCount() >= 16
                || data.occupantCount() + party.size() > 64) {
            message(activator, "message.martialarts.feedback.small_world.capacity");
            return false;
        }
        // Source cooldown is checked before any per-player check, so a busy source is reported
        // even when travelers would also fail.
        if (data.sourceReadyAt(sourceId) > now) {
            long readyAt = data.sourceReadyAt(sourceId);
            PlayerFeedback.cooldownTicks(
                    activator,
                    PlayerFeedback.key("small_world", "source_cooldown"),
                    readyAt,
                    PlayerFeedback.Priority.WARNING,
                    seconds -> Component.translatable("message.martialarts.small_world_source_cooldown", seconds)
            );
            return false;
        }

        // A traveler fails if they cannot travel, already hold a return origin (they are still
        // inside a Small World), or are below the required realm.
        int requiredRealm = requiredRealm(type, tier);
        for (ServerPlayer traveler : party) {
            if (!canTravel(traveler)
                    || data.origin(traveler.getUUID()).isPresent()
                    || MartialData.get(traveler).realm < requiredRealm) {
                message(
                        activator,
                        "message.martialarts.small_world_party_ineligible",
                        traveler.getDisplayName(),
                        requiredRealm
                );
                return false;
            }
            // Per-player cooldowns are tracked per type, so a player on cooldown for one Small
            // World type may still enter another.
            long readyAt = data.playerReadyAt(traveler.getUUID(), type);
            if (readyAt > now) {
                PlayerFeedback.cooldownTicks(
                        activator,
                        PlayerFeedback.key("small_world", "player_cooldown:" + traveler.getUUID()),
                        readyAt,
                        PlayerFeedback.Priority.WARNING,
                        seconds -> Component.translatable(
                                "message.martialarts.small_world_player_cooldown",
                                traveler.getDisplayName(),
                                seconds
                        )
                );
                return false;
            }
        }
        return true;
    }

    /**
     * Null-safe wrapper that lets the guards treat an offline or missing player as unable to
     * travel.
     */
    private static boolean canTravel(ServerPlayer player) {
        return player != null && SpatialTravelService.canTravel(player, false);
    }

    /**
     * Channels run before sessions, so a session created by a completing channel is ticked in the
     * same call.
     */
    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        tickChannels(server, now);
        SmallWorldData data = SmallWorldData.get(server);
        // Sweeps on the first run, after the clock moves backwards, or once 20 ticks have passed.
        // With the last sweep at 100, time 119 skips and time 120 sweeps.
        if (lastEchoSweep == Long.MIN_VALUE || now < lastEchoSweep || now - lastEchoSweep >= 20L) {
            cleanupTrialEchoes(server, data);
            lastEchoSweep = now;
        }
        for (SmallWorldData.Session session : data.sessionsSnapshot()) {
            tickSession(server, data, session, now);
        }
    }

    private static void tickChannels(MinecraftServer server, long now) {
        // Iterates a copy because entries are removed from CHANNELS inside the loop.
        for (Channel channel : List.copyOf(CHANNELS.values())) {
            ServerPlayer activator = server.getPlayerList().getPlayer(channel.activatorId());
            if (activator == null || !validChannel(activator, channel, server)) {
                CHANNELS.remove(channel.activatorId());
                if (activator != null) {
                    message(activator, "message.martialarts.small_world_channel_broken");
                }
                continue;
            }
            long elapsed = now - channel.startedAt();
            if (elapsed < CHANNEL_TICKS) {
                ServerLevel sourceLevel = server.getLevel(channel.sourceDimension());
                if (sourceLevel != null) {
                    emitChannelVfx(sourceLevel, channel, elapsed);
                }
                continue;
            }
            // The channel is removed before completion, so a completion that returns early is
            // never retried; the activator must start a new ritual.
            CHANNELS.remove(channel.activatorId());
            completeChannel(server, activator, channel, now);
        }
    }

    /** Bounded deterministic particles derived from the captured source and the server game clock. */
    private static void emitChannelVfx(ServerLevel level, Channel channel, long elapsed) {
        // Skips odd elapsed ticks and unloaded source chunks. progress runs from 0 to 1, e.g.
        // elapsed 30 gives 0.5, and phase grows by 0.22 radians per tick.
        if (elapsed < 0L || elapsed % CHANNEL_VFX_INTERVAL_TICKS != 0L
                || !level.hasChunkAt(channel.sourcePos())) {
            return;
        }
        double progress = Math.min(1.0D, (double) elapsed / CHANNEL_TICKS);
        double x = channel.sourcePos().getX() + 0.5D;
        double y = channel.sourcePos().getY() + 1.05D;
        double z = channel.sourcePos().getZ() + 0.5D;
        double phase = elapsed * 0.22D;
        switch (channel.type()) {
            case EARTHVEIN_GROTTO -> emitEarthveinThreshold(level, x, y, z, phase, progress);
            case HUNDRED_HERB_BLESSED_LAND -> emitHerbThreshold(level, x, y, z, phase, progress);
            case SHATTERED_SWORD_DOMAIN -> emitSwordThreshold(level, x, y, z, phase, progress);
        }
    }

    /**
     * Eight dust points spaced 45 degrees apart on a ring whose radius shrinks from 1.35 to 0.90
     * as progress goes 0 to 1. Odd indices sit 0.04 higher, and one spark is added, for nine
     * sends.
     */
    private static void emitEarthveinThreshold(
            ServerLevel level, double x, double y, double z, double phase, double progress) {
        DustParticleOptions jade = new DustParticleOptions(0x49D6B0, 0.85F);
        double radius = 1.35D - progress * 0.45D;
        for (int index = 0; index < 8; index++) {
            double angle = phase + index * Math.PI / 4.0D;
            level.sendParticles(
                    jade,
                    x + Math.cos(angle) * radius,
                    y + 0.04D * (index & 1),
                    z + Math.sin(angle) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D
            );
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.08D, z, 1, 0.12D, 0.02D, 0.12D, 0.0D);
    }

    /**
     * The ring grows from radius 0.60 to 1.35 and rotates opposite to phase at 0.45 times its
     * rate. Odd points sit at 0.55 of the radius, and the height peaks 0.20 above base at half
     * progress through sin(progress * pi).
     */
    private static void emitHerbThreshold(
            ServerLevel level, double x, double y, double z, double phase, double progress) {
        DustParticleOptions leaf = new DustParticleOptions(0x71D889, 0.75F);
        DustParticleOptions pollen = new DustParticleOptions(0xF0D56B, 0.70F);
        double radius = 0.60D + progress * 0.75D;
        for (int index = 0; index < 8; index++) {
            double angle = -phase * 0.45D + index * Math.PI / 4.0D;
            double petal = radius * (index % 2 == 0 ? 1.0D : 0.55D);
            level.sendParticles(
                    index % 2 == 0 ? leaf : pollen,
                    x + Math.cos(angle) * petal,
                    y + 0.18D + Math.sin(progress * Math.PI) * 0.20D,
                    z + Math.sin(angle) * petal,
                    1, 0.0D, 0.0D, 0.0D, 0.0D
            );
        }
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, x, y + 1.05D, z,
                2, 0.45D, 0.30D, 0.45D, 0.0D);
    }

    /**
     * Two mirrored columns of six points rise in 0.32 steps. Each row narrows the half-width by
     * 5.5 percent, the half-width grows from 0.38 to 0.86 with progress, and the sides sway in
     * opposite z directions by up to 0.08. Twelve dust sends plus two enchant particles make 14.
     */
    private static void emitSwordThreshold(
            ServerLevel level, double x, double y, double z, double phase, double progress) {
        DustParticleOptions silver = new DustParticleOptions(0xDCEBFF, 0.82F);
        DustParticleOptions violet = new DustParticleOptions(0x9C72EE, 0.78F);
        double halfWidth = 0.38D + progress * 0.48D;
        double sway = Math.sin(phase) * 0.08D;
        for (int index = 0; index < 6; index++) {
            double height = 0.16D + index * 0.32D;
            double taper = halfWidth * (1.0D - index * 0.055D);
            level.sendParticles(index % 2 == 0 ? silver : violet,
                    x - taper, y + height, z + sway, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(index % 2 == 0 ? violet : silver,
                    x + taper, y + height, z - sway, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        level.sendParticles(ParticleTypes.ENCHANT, x, y + 0.92D, z,
                2, halfWidth * 0.45D, 0.55D, 0.12D, 0.0D);
    }

    private static boolean validChannel(ServerPlayer activator, Channel channel, MinecraftServer server) {
        // The activator must stay within 1.5 blocks (2.25 squared) of the start point in the same
        // dimension and keep a matching key in either hand.
        if (!activator.level().dimension().equals(channel.sourceDimension())
                || activator.distanceToSqr(channel.startX(), channel.startY(), channel.startZ()) > 1.5D * 1.5D
                || !canTravel(activator)
                || !holdsKey(activator, channel.type())
                || !(activator.level() instanceof ServerLevel sourceLevel)) {
            return false;
        }
        // explain is false because this runs every tick, and a message here would repeat for each
        // tick of a failing channel.
        RitualSource source = resolveExpectedRitual(
                activator, channel.type(), sourceLevel, channel.sourcePos(), channel.sourceId(), false);
        if (source == null || !source.sourceId().equals(channel.sourceId())) {
            return false;
        }
        // Every participant must stay online, eligible and within the party radius. Non-activators
        // must keep sneaking, so releasing sneak breaks the whole channel.
        for (UUID participantId : channel.participants()) {
            ServerPlayer participant = server.getPlayerList().getPlayer(participantId);
            if (participant == null || !canTravel(participant) || participant.level() != activator.level()
                    || participant.distanceToSqr(Vec3.atCenterOf(channel.sourcePos()))
                    > PARTY_RADIUS * PARTY_RADIUS
                    || (!participantId.equals(channel.activatorId()) && !participant.isShiftKeyDown())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the two hands are checked, so a key held in another inventory slot does not keep a
     * channel alive.
     */
    private static boolean holdsKey(ServerPlayer player, SmallWorldType type) {
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (stack.getItem() instanceof SmallWorldKeyItem key && key.type() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each early return leaves the channel already removed, so nothing is allocated, charged or
     * moved. The ordering is plan, announce, allocate, build, check, teleport, and finally pay and
     * record, so a failure at any step before the teleport changes nothing for the travelers.
     */
    private static void completeChannel(MinecraftServer server, ServerPlayer activator, Channel channel, long now) {
        ServerLevel sourceLevel = server.getLevel(channel.sourceDimension());
        ServerLevel destinationLevel = server.getLevel(channel.type().dimension());
        if (sourceLevel == null || destinationLevel == null) {
            activator.sendSystemMessage(Component.translatable("message.martialarts.small_world_dimension_missing"));
            return;
        }

        // Resolved once with explain true, so the activator learns why a source that held during
        // the channel no longer qualifies.
        RitualSource source = resolveExpectedRitual(
                activator, channel.type(), sourceLevel, channel.sourcePos(), channel.sourceId(), true);
        if (source == null || !source.sourceId().equals(channel.sourceId())) {
            return;
        }
        List<ServerPlayer> travelers = new ArrayList<>();
        // A single offline participant cancels the whole trip, with no message.
        for (UUID participantId : channel.participants()) {
            ServerPlayer traveler = server.getPlayerList().getPlayer(participantId);
            if (traveler == null) {
                return;
            }
            travelers.add(traveler);
        }

        SmallWorldData data = SmallWorldData.get(server);
        SmallWorldData.Session existing = data.sessionForSource(source.sourceId());
        // Re-entry needs the session to still list the activator. Fresh expeditions repeat the
        // preflight because cooldowns, capacity and realms can change during the three-second
        // channel.
        if (channel.reentry()) {
            if (existing == null || !existing.hasParticipant(activator.getUUID())) {
                return;
            }
        } else if (!preflightParticipants(
                activator, travelers, channel.type(), source.tier(), source.sourceId(), data, now)) {
            return;
        }

        // A source keeps its cell across expeditions. Otherwise the next index is proposed so the
        // Pre event can report the sanctuary before anything is allocated, which means a cancelled
        // event leaves no cell behind.
        SmallWorldData.Cell existingCell = data.cell(source.sourceId());
        long proposedCell = existingCell == null
                ? data.nextCellIndex(channel.type())
                : existingCell.cellIndex();
        BlockPos proposedSanctuary = channel.type().nominalSanctuary(proposedCell);
        SmallWorldTravelEvent.Pre pre = new SmallWorldTravelEvent.Pre(
                activator,
                channel.type(),
                sourceLevel,
                channel.sourcePos(),
                destinationLevel,
                proposedSanctuary,
                travelers
        );
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) {
            message(activator, "message.martialarts.small_world_claim_denied");
            return;
        }

        SmallWorldData.Cell cell = existingCell != null
                ? existingCell
                : data.allocateCell(source.sourceId(), channel.type(), source.tier());
        // The allocated index must equal the one announced in the event; any difference is
        // reported as a capacity failure.
        if (cell == null || cell.cellIndex() != proposedCell) {
            message(activator, "message.martialarts.feedback.small_world.capacity");
            return;
        }
        cell = ensureBuilt(destinationLevel, data, cell, now);
        BlockPos sanctuary = BlockPos.of(cell.sanctuaryPos());
        // Landings are planned around a point three blocks south of the sanctuary, which keeps
        // arrivals off the gate block at the sanctuary itself.
        List<Landing> landings = findLandings(destinationLevel, sanctuary.south(3), travelers);
        if (landings.size() != travelers.size()) {
            message(activator, "message.martialarts.small_world_landing_blocked");
            return;
        }

        // Cost is recomputed from the actual traveler count, which matters for the Sword Domain
        // price that scales with party size.
        Payment payment = payment(channel.type(), source.tier(), travelers.size());
        if (!channel.reentry() && !activator.isCreative()
                && countItem(activator, payment.item()) < payment.count()) {
            message(
                    activator,
                    "message.martialarts.small_world_cost_missing",
                    payment.count(),
                    new ItemStack(payment.item()).getHoverName()
            );
            return;
        }

        // Posts a teleport event for each landing so listeners can move or cancel it; a partial
        // result means at least one landing was refused.
        List<Landing> prepared = prepareCompatibilityTeleports(
                destinationLevel, sanctuary, channel.type(), landings);
        if (prepared.size() != travelers.size()) {
            message(activator, "message.martialarts.small_world_claim_denied");
            return;
        }
        // The event listeners may have changed the world or the players, so channel validity,
        // source identity and tier, preflight and payment are all checked again before anyone
        // moves.
        if (!validChannel(activator, channel, server)) {
            message(activator, "message.martialarts.small_world_channel_broken");
            return;
        }
        RitualSource finalSource = resolveExpectedRitual(
                activator, channel.type(), sourceLevel, channel.sourcePos(), channel.sourceId(), false);
        if (finalSource == null
                || finalSource.tier() != source.tier()
                || !finalSource.sourceId().equals(source.sourceId())
                || (!channel.reentry()
                && !preflightParticipants(
                        activator, travelers, channel.type(), finalSource.tier(),
                        finalSource.sourceId(), data, now))
                || (!channel.reentry() && !activator.isCreative()
                && countItem(activator, payment.item()) < payment.count())) {
            message(activator, "message.martialarts.small_world_channel_broken");
            return;
        }
        // Re-checks each landing box against the world after the listeners ran, reserving boxes
        // again so landings cannot overlap.
        if (!landingPlanStillSafe(destinationLevel, prepared)) {
            message(activator, "message.martialarts.small_world_landing_blocked");
            return;
        }

        String sessionId = channel.reentry() ? existing.sessionId() : UUID.randomUUID().toString();
        // A new session expires at now plus the type duration and lists every traveler by UUID
        // string; the remaining arguments start at zero, false or empty.
        SmallWorldData.Session session = channel.reentry()
                ? existing
                : new SmallWorldData.Session(
                sessionId,
                source.sourceId(),
                channel.type().id(),
                cell.cellIndex(),
                source.tier(),
                now,
                now + channel.type().durationTicks(),
                travelers.stream().map(player -> player.getUUID().toString()).toList(),
                0,
                false,
                List.of(),
                0,
                List.of(),
                false
        );
        // Origins are captured before any teleport and carry the session id, entry time, expiry
        // and cell, which enforcePlayer and returnPlayer later check against the session.
        Map<UUID, SmallWorldData.ReturnOrigin> origins = new HashMap<>();
        for (ServerPlayer traveler : travelers) {
            origins.put(traveler.getUUID(), new SmallWorldData.ReturnOrigin(
                    sessionId,
                    channel.type().id(),
                    sourceLevel.dimension().identifier().toString(),
                    traveler.getX(),
                    traveler.getY(),
                    traveler.getZ(),
                    traveler.getYRot(),
                    traveler.getXRot(),
                    now,
                    session.expiresAt(),
                    cell.cellIndex()
            ));
        }

        int moved = 0;
        // Sorting on a boolean puts false first, so the activator is moved last, and teleporting
        // stops at the first failure with moved counting the successes.
        List<Landing> moveOrder = new ArrayList<>(prepared);
        moveOrder.sort(Comparator.comparing(landing ->
                landing.player().getUUID().equals(activator.getUUID())));
        for (Landing landing : moveOrder) {
            if (!authorizedTeleport(landing.player(), destinationLevel, landing.x(), landing.y(), landing.z())) {
                break;
            }
            moved++;
        }
        // An arrival counts only if the player is alive, in the destination, inside the cell
        // radius, and within 0.1 blocks (0.01 squared) of the planned point.
        boolean arrivalsValid = moved == moveOrder.size() && moveOrder.stream().allMatch(landing ->
                landing.player().isAlive()
                        && landing.player().level() == destinationLevel
                        && withinCellRadius(channel.type(), sanctuary,
                        landing.player().getX(), landing.player().getZ())
                        && landing.player().distanceToSqr(landing.x(), landing.y(), landing.z()) < 0.01D);
        if (!arrivalsValid) {
            // Only the players actually moved are sent back. Any who cannot be moved keep a
            // recovery session and origin so they can still get out later.
            List<ServerPlayer> stranded = rollbackTravelers(moveOrder.subList(0, moved), origins);
            if (!stranded.isEmpty()) {
                preserveRollbackAuthority(
                        data, session, origins, stranded, travelers, channel.type(),
                        source.sourceId(), now, !channel.reentry());
            }
            message(activator, "message.martialarts.small_world_teleport_failed");
            return;
        }

        // Payment is taken only after every traveler has arrived; re-entry and creative activators
        // pay nothing. A failed addSession or putOrigin counts as not committed, and recording
        // stops at the first failed origin.
        boolean paid = channel.reentry() || activator.isCreative()
                || consumeItem(activator, payment.item(), payment.count());
        boolean committed = paid && (channel.reentry() || data.addSession(session));
        List<UUID> recorded = new ArrayList<>();
        if (committed) {
            for (ServerPlayer traveler : travelers) {
                if (!data.putOrigin(traveler.getUUID(), origins.get(traveler.getUUID()))) {
                    committed = false;
                    break;
                }
                recorded.add(traveler.getUUID());
            }
        }
        // Undoes a failed commit. Everyone moved is sent back, origins recorded for players who
        // made it back are removed, a new session is dropped unless someone is stranded, and a
        // paid fee is refunded.
        if (!committed) {
            List<ServerPlayer> stranded = rollbackTravelers(moveOrder, origins);
            Set<UUID> strandedIds = stranded.stream().map(Entity::getUUID).collect(Collectors.toSet());
            for (UUID id : recorded) {
                if (!strandedIds.contains(id)) {
                    data.removeOrigin(id);
                }
            }
            if (stranded.isEmpty()) {
                if (!channel.reentry()) {
                    data.removeSession(sessionId);
                }
            } else {
                preserveRollbackAuthority(
                        data, session, origins, stranded, travelers, channel.type(),
                        source.sourceId(), now, !channel.reentry());
            }
            if (paid && !channel.reentry() && !activator.isCreative()) {
                give(activator, new ItemStack(payment.item(), payment.count()));
            }
            if (!paid) {
                message(activator, "message.martialarts.small_world_cost_missing",
                        payment.count(), new ItemStack(payment.item()).getHoverName());
            } else {
                message(activator, "message.martialarts.small_world_teleport_failed");
            }
            return;
        }

        // Defensive claims are committed only after all participants are safely inside.
        if (!channel.reentry()) {
            // Every new expedition sets cooldowns for both travelers and source. The Sword Domain
            // starts with the 24000-tick cooldown, and trial completion later replaces it with the
            // type's own cooldown.
            long cooldown = channel.type() == SmallWorldType.SHATTERED_SWORD_DOMAIN
                    ? FAILED_SWORD_COOLDOWN_TICKS : channel.type().cooldownTicks();
            data.setCooldowns(travelers.stream().map(Entity::getUUID).toList(),
                    channel.type(), source.sourceId(), now + cooldown);
        }
        // Clears motion, fall distance and portal state on arrival. The message gives the duration
        // in whole minutes, e.g. 36000 ticks / 1200 = 30.
        for (ServerPlayer traveler : travelers) {
            SpatialTravelService.prepareTraveler(traveler);
            traveler.setDeltaMovement(Vec3.ZERO);
            traveler.fallDistance = 0.0D;
            traveler.setPortalCooldown();
            traveler.sendSystemMessage(Component.translatable(
                    "message.martialarts.small_world_entered",
                    Component.translatable(channel.type().translationKey()),
                    channel.type().durationTicks() / (20 * 60)));
        }
        destinationLevel.playSound(null, sanctuary, SoundEvents.PORTAL_TRAVEL,
                SoundSource.PLAYERS, 0.8F, 1.35F);
    }

    /**
     * Walks the moved list in reverse, sending each player to their exact captured point (no safe
     * search) or else to Overworld spawn. Players without an origin, or for whom both teleports
     * fail, are returned as stranded.
     */
    private static List<ServerPlayer> rollbackTravelers(
            List<Landing> moved,
            Map<UUID, SmallWorldData.ReturnOrigin> origins
    ) {
        List<ServerPlayer> stranded = new ArrayList<>();
        for (int index = moved.size() - 1; index >= 0; index--) {
            ServerPlayer player = moved.get(index).player();
            SmallWorldData.ReturnOrigin origin = origins.get(player.getUUID());
            if (origin == null || (!teleportToOrigin(player, origin, false)
                    && !emergencyToSpawn(player))) {
                stranded.add(player);
            }
        }
        return List.copyOf(stranded);
    }

    /**
     * Keeps stranded players able to leave. A new expedition is narrowed to a recovery-only
     * session listing just the stranded players; an existing re-entry session is only re-added if
     * it vanished. Each stranded player's origin is written so later returns still work.
     */
    private static void preserveRollbackAuthority(
            SmallWorldData data,
            SmallWorldData.Session session,
            Map<UUID, SmallWorldData.ReturnOrigin> origins,
            List<ServerPlayer> stranded,
            List<ServerPlayer> travelers,
            SmallWorldType type,
            String sourceId,
            long now,
            boolean newExpedition
    ) {
        SmallWorldData.Session recovery = newExpedition
                ? session.recoveryOnly(stranded.stream().map(Entity::getUUID).toList())
                : session;
        if (data.session(recovery.sessionId()) == null) {
            data.addSession(recovery);
        } else if (newExpedition) {
            data.updateSession(recovery);
        }
        for (ServerPlayer player : stranded) {
            SmallWorldData.ReturnOrigin origin = origins.get(player.getUUID());
            if (origin != null) {
                data.putOrigin(player.getUUID(), origin);
            }
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.small_world_recovery_retained"));
        }
        // Defensive cooldown is the latest of now + 24000, the source cooldown and every
        // traveler's cooldown. At now = 1000 it is at least 25000, and if one traveler is already
        // ready at 30000, all are set to 30000.
        long defensiveReady = Math.max(now + FAILED_SWORD_COOLDOWN_TICKS, data.sourceReadyAt(sourceId));
        for (ServerPlayer traveler : travelers) {
            defensiveReady = Math.max(defensiveReady, data.playerReadyAt(traveler.getUUID(), type));
        }
        data.setCooldowns(travelers.stream().map(Entity::getUUID).toList(),
                type, sourceId, defensiveReady);
        LOGGER.error(
                "Lesser Grotto-Heaven rollback retained recovery authority for {} traveler(s), session {}, source {}: {}",
                stranded.size(),
                session.sessionId(),
                sourceId,
                stranded.stream().map(strandedPlayer -> strandedPlayer.getUUID().toString()).toList()
        );
    }

    /**
     * Nine candidates are tried: the center, four spots two blocks away on each axis, and four
     * diagonal neighbours. Each player takes the first safe spot that does not overlap boxes
     * reserved by earlier players, in party order. Feet are placed 0.08 above the block, and one
     * unplaceable player empties the whole result.
     */
    private static List<Landing> findLandings(ServerLevel level, BlockPos center, List<ServerPlayer> players) {
        List<BlockPos> candidates = List.of(
                center,
                center.east(2),
                center.west(2),
                center.north(2),
                center.south(2),
                center.north().east(),
                center.north().west(),
                center.south().east(),
                center.south().west()
        );
        List<Landing> result = new ArrayList<>();
        List<AABB> reserved = new ArrayList<>();
        for (ServerPlayer player : players) {
            Landing found = null;
            for (BlockPos candidate : candidates) {
                double x = candidate.getX() + 0.5D;
                double y = candidate.getY() + 0.08D;
                double z = candidate.getZ() + 0.5D;
                AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(x, y, z);
                if (safeLanding(level, candidate, player, box, reserved)) {
                    found = new Landing(player, x, y, z, box);
                    reserved.add(box);
                    break;
                }
            }
            if (found == null) {
                return List.of();
            }
            result.add(found);
        }
        return List.copyOf(result);
    }

    /** Performs actual event work before the reward commit while holding a scoped permit. */
    private static List<Landing> prepareCompatibilityTeleports(
            ServerLevel destination,
            BlockPos sanctuary,
            SmallWorldType type,
            List<Landing> landings
    ) {
        List<Landing> prepared = new ArrayList<>();
        List<AABB> reserved = new ArrayList<>();
        for (Landing landing : landings) {
            // The previous permit is restored in finally, so a permit held by an outer caller on
            // this thread survives an exception from a listener.
            PlayerTravelPermit previous = AUTHORIZED_TRAVEL.get();
            AUTHORIZED_TRAVEL.set(new PlayerTravelPermit(landing.player().getUUID(), destination.dimension()));
            EntityTeleportEvent.TeleportCommand event = new EntityTeleportEvent.TeleportCommand(
                    landing.player(), destination, landing.x(), landing.y(), landing.z());
            try {
                NeoForge.EVENT_BUS.post(event);
            } finally {
                if (previous == null) {
                    AUTHORIZED_TRAVEL.remove();
                } else {
                    AUTHORIZED_TRAVEL.set(previous);
                }
            }

            // A cancelled event, or a target moved outside the cell radius, rejects the entire
            // plan rather than just that player.
            if (event.isCanceled()
                    || !withinCellRadius(type, sanctuary, event.getTargetX(), event.getTargetZ())) {
                return List.of();
            }
            // A listener may have moved the target, so safety and overlap are checked at the final
            // coordinates, not the planned ones.
            BlockPos target = BlockPos.containing(event.getTargetX(), event.getTargetY(), event.getTargetZ());
            AABB box = landing.player().getDimensions(Pose.STANDING)
                    .makeBoundingBox(event.getTargetX(), event.getTargetY(), event.getTargetZ());
            if (!safeLanding(destination, target, landing.player(), box, reserved)) {
                return List.of();
            }
            reserved.add(box);
            prepared.add(new Landing(landing.player(), event.getTargetX(), event.getTargetY(), event.getTargetZ(), box));
        }
        return List.copyOf(prepared);
    }

    /**
     * Same check as the planning step, with fresh reservations, so landings that overlap one
     * another or have become unsafe since planning are caught.
     */
    private static boolean landingPlanStillSafe(ServerLevel destination, List<Landing> landings) {
        List<AABB> reserved = new ArrayList<>();
        for (Landing landing : landings) {
            BlockPos target = BlockPos.containing(landing.x(), landing.y(), landing.z());
            AABB box = landing.player().getDimensions(Pose.STANDING)
                    .makeBoundingBox(landing.x(), landing.y(), landing.z());
            if (!safeLanding(destination, target, landing.player(), box, reserved)) {
                return false;
            }
            reserved.add(box);
        }
        return true;
    }

    /**
     * The occupied block range comes from the player box; subtracting a tiny epsilon from the max
     * corner stops a box edge that sits exactly on a block boundary from claiming the next block.
     * A box spanning y 64.08 to 65.88 covers blocks 64 and 65.
     */
    private static boolean safeLanding(
            ServerLevel level,
            BlockPos pos,
            ServerPlayer player,
            AABB box,
            List<AABB> reserved
    ) {
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX - 0.000001D, box.maxY - 0.000001D, box.maxZ - 0.000001D);
        if (level.isOutsideBuildHeight(min) || level.isOutsideBuildHeight(max)
                || !level.getWorldBorder().isWithinBounds(min)
                || !level.getWorldBorder().isWithinBounds(max)
                || !boxChunksLoaded(level, min, max)) {
            return false;
        }
        // The block under pos must have a sturdy top face and must not be magma or fire.
        BlockState support = level.getBlockState(pos.below());
        if (!support.isFaceSturdy(level, pos.below(), Direction.UP)
                || support.is(Blocks.MAGMA_BLOCK)
                || support.is(BlockTags.FIRE)) {
            return false;
        }
        // Every block the box touches must be free of fluid and of the hazardous blocks listed in
        // unsafeArrivalBlock.
        for (BlockPos occupied : BlockPos.betweenClosed(min, max)) {
            if (!level.getFluidState(occupied).isEmpty() || unsafeArrivalBlock(level.getBlockState(occupied))) {
                return false;
            }
        }
        if (!level.noCollision(player, box)) {
            return false;
        }
        // Reserved boxes belong to players already assigned in this plan, which stops two arrivals
        // from overlapping.
        for (AABB other : reserved) {
            if (other.intersects(box)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocks that hurt, slow or transport a player who stands in them; fire is matched through the
     * block tag.
     */
    private static boolean unsafeArrivalBlock(BlockState state) {
        return state.is(BlockTags.FIRE)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.END_GATEWAY)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.SWEET_BERRY_BUSH);
    }

    /** Checks that the chunks under the corners of the box are already loaded. */
    private static boolean boxChunksLoaded(ServerLevel level, BlockPos min, BlockPos max) {
        // Only the min Y layer is sampled, which is enough because chunk presence depends on x and
        // z alone.
        return level.hasChunkAt(min)
                && level.hasChunkAt(new BlockPos(min.getX(), min.getY(), max.getZ()))
                && level.hasChunkAt(new BlockPos(max.getX(), min.getY(), min.getZ()))
                && level.hasChunkAt(max);
    }

    /**
     * First use builds the terrain for the type and then the shrine, so the shrine overwrites the
     * terrain at the center, and schedules renewal after the type's cooldown. Later calls renew
     * when due: each node chunk is loaded once, herb and Earthvein supports are restored, nodes
     * that changed are reset, and the next renewal is scheduled.
     */
    private static SmallWorldData.Cell ensureBuilt(
            ServerLevel level,
            SmallWorldData data,
            SmallWorldData.Cell cell,
            long now
    ) {
        BlockPos sanctuary = cell.type().nominalSanctuary(cell.cellIndex());
        // Loads the sanctuary chunk before any block is placed or read.
        level.getChunk(sanctuary.getX() >> 4, sanctuary.getZ() >> 4);
        if (!cell.initialized()) {
            List<SmallWorldData.ResourceNode> nodes = switch (cell.type()) {
                case EARTHVEIN_GROTTO -> buildEarthvein(level, sanctuary, cell);
                case HUNDRED_HERB_BLESSED_LAND -> buildHerbGarden(level, sanctuary);
                case SHATTERED_SWORD_DOMAIN -> buildSwordArena(level, sanctuary);
            };
            buildShrine(level, sanctuary, cell.type());
            cell = cell.initialized(sanctuary.asLong(), nodes, now + cell.type().cooldownTicks());
            data.updateCell(cell);
            return cell;
        }
        if (now >= cell.nextRenewalAt()) {
            Set<ChunkPos> preparedChunks = new HashSet<>();
            for (SmallWorldData.ResourceNode node : cell.resourceNodes()) {
                BlockPos pos = BlockPos.of(node.packedPos());
                ChunkPos chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
                if (preparedChunks.add(chunk)) {
                    level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
                }
            }
            for (SmallWorldData.ResourceNode node : cell.resourceNodes()) {
                BlockPos pos = BlockPos.of(node.packedPos());
                if (cell.type() == SmallWorldType.HUNDRED_HERB_BLESSED_LAND) {
                    level.setBlock(pos.below(), ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState(), Block.UPDATE_ALL);
                } else if (cell.type() == SmallWorldType.EARTHVEIN_GROTTO) {
                    level.setBlock(pos.below(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
                }
                // Only changed nodes are rewritten, so intact nodes keep their current block
                // state.
                if (!level.getBlockState(pos).equals(node.originalState())) {
                    level.setBlock(pos, node.originalState(), Block.UPDATE_ALL);
                }
            }
            cell = cell.renewed(now + cell.type().cooldownTicks());
            data.updateCell(cell);
        }
        return cell;
    }

    /**
     * Lays a 13x13 floor in the type's tile and clears four blocks of headroom above it. It then
     * places the gate at the sanctuary with full updates and sea lanterns at the four corners at
     * plus or minus 5.
     */
    private static void buildShrine(ServerLevel level, BlockPos center, SmallWorldType type) {
        BlockState floor = switch (type) {
            case EARTHVEIN_GROTTO -> ModBlocks.SPIRIT_SEAL_BLOCK.get().defaultBlockState();
            case HUNDRED_HERB_BLESSED_LAND -> ModBlocks.LOTUS_COURTYARD_TILES.get().defaultBlockState();
            case SHATTERED_SWORD_DOMAIN -> ModBlocks.CLOUD_GOLD_TILES.get().defaultBlockState();
        };
        for (int dx = -SHRINE_RADIUS; dx <= SHRINE_RADIUS; dx++) {
            for (int dz = -SHRINE_RADIUS; dz <= SHRINE_RADIUS; dz++) {
                BlockPos floorPos = center.offset(dx, -1, dz);
                level.setBlock(floorPos, floor, Block.UPDATE_CLIENTS);
                for (int dy = 0; dy <= 3; dy++) {
                    level.setBlock(center.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        level.setBlock(center,
                ModBlocks.REVERSION_GATE.get().defaultBlockState(), Block.UPDATE_ALL);
        for (int dx : new int[]{-5, 5}) {
            for (int dz : new int[]{-5, 5}) {
                level.setBlock(center.offset(dx, 0, dz),
                        Blocks.SEA_LANTERN.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Builds a disk of radius 22 (dx*dx + dz*dz <= 484) with three deepslate layers, a brick floor
     * and five blocks of cleared air. Node states are shuffled with a seed of 31 * source hash +
     * tier, so the same source and tier always produce the same layout.
     */
    private static List<SmallWorldData.ResourceNode> buildEarthvein(
            ServerLevel level, BlockPos center, SmallWorldData.Cell cell
    ) {
        for (int dx = -22; dx <= 22; dx++) {
            for (int dz = -22; dz <= 22; dz++) {
                if (dx * dx + dz * dz > 22 * 22) {
                    continue;
                }
                for (int dy = -4; dy <= -2; dy++) {
                    level.setBlock(center.offset(dx, dy, dz), Blocks.DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                level.setBlock(center.offset(dx, -1, dz), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int dy = 0; dy <= 4; dy++) {
                    level.setBlock(center.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        List<BlockState> states = earthveinStates(cell.tier(), cell.sourceId());
        Collections.shuffle(states, new Random(31L * cell.sourceId().hashCode() + cell.tier()));
        List<BlockPos> positions = earthveinNodePositions(center, states.size(), cell.sourceId());
        List<SmallWorldData.ResourceNode> nodes = new ArrayList<>();
        for (int index = 0; index < states.size(); index++) {
            BlockPos pos = positions.get(index);
            // Each node sits on polished deepslate. Floor-level nodes also get a tile ring below
            // their four horizontal neighbours, while the raised node gets only its own pedestal
            // block.
            level.setBlock(pos.below(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (pos.getY() == center.getY()) {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    level.setBlock(pos.below().relative(direction), Blocks.DEEPSLATE_TILES.defaultBlockState(),
                            Block.UPDATE_CLIENTS);
                }
            }
            level.setBlock(pos, states.get(index), Block.UPDATE_ALL);
            nodes.add(new SmallWorldData.ResourceNode(pos.asLong(), states.get(index)));
        }
        return List.copyOf(nodes);
    }

    /** Seven authored cairn templates rotated and mirrored by hashed source identity; no RNG use. */
    private static List<BlockPos> earthveinNodePositions(BlockPos center, int count, String sourceId) {
        // Nodes fill cairns in order, four per cairn: index 5 falls in cairn 1 with shape entry 1.
        if (count < 0 || count > EARTHVEIN_CAIRN_CENTERS.length * EARTHVEIN_CAIRN_SHAPE.length) {
            throw new IllegalArgumentException("Earthvein node count outside authored cairns: " + count);
        }
        int hash = sourceId.hashCode();
        // The low two bits of the hash pick 0 to 3 quarter turns and bit 2 picks mirroring. Cairn
        // {-14, -12} with shape {0, 0, 0}, mirrored and then turned once, ends at (12, 14) because
        // each turn maps (x, z) to (-z, x).
        int turns = Math.floorMod(hash, 4);
        boolean mirror = (hash & 4) != 0;
        List<BlockPos> positions = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int[] cairn = EARTHVEIN_CAIRN_CENTERS[index / EARTHVEIN_CAIRN_SHAPE.length];
            int[] local = EARTHVEIN_CAIRN_SHAPE[index % EARTHVEIN_CAIRN_SHAPE.length];
            int dx = cairn[0] + local[0];
            int dz = cairn[1] + local[2];
            if (mirror) {
                dx = -dx;
            }
            for (int turn = 0; turn < turns; turn++) {
                int rotatedX = -dz;
                dz = dx;
                dx = rotatedX;
            }
            positions.add(center.offset(dx, local[1], dz));
        }
        return List.copyOf(positions);
    }

    /**
     * Tier 1 yields 25 states and tier 2 yields 28. Any other tier yields 25, or 26 when the
     * source has a spatial node. The list is mutable because buildEarthvein shuffles it in place.
     */
    private static List<BlockState> earthveinStates(int tier, String sourceId) {
        List<BlockState> states = new ArrayList<>();
        if (tier == 1) {
            add(states, ModBlocks.DEEPSLATE_SPIRIT_IRON_ORE.get(), 10);
            add(states, ModBlocks.DEEPSLATE_SPIRIT_ESSENCE_ORE.get(), 6);
            add(states, ModBlocks.DEEPSLATE_SPIRIT_STONE_LOW_ORE.get(), 6);
            add(states, ModBlocks.JADE_CRYSTAL_BLOCK.get(), 1);
            add(states, ModBlocks.FROST_CRYSTAL_BLOCK.get(), 1);
            add(states, ModBlocks.EMBER_CRYSTAL_BLOCK.get(), 1);
        } else if (tier == 2) {
            add(states, ModBlocks.DEEPSLATE_MYTHRIL_ORE.get(), 8);
            add(states, ModBlocks.DEEPSLATE_SPIRIT_IRON_ORE.get(), 4);
            add(states, ModBlocks.DEEPSLATE_SPIRIT_ESSENCE_ORE.get(), 4);
            add(states, ModBlocks.DEEPSLATE_SPIRIT_STONE_MEDIUM_ORE.get(), 5);
            add(states, ModBlocks.DEEPSLATE_SPIRIT_STONE_LOW_ORE.get(), 3);
            add(states, ModBlocks.JADE_CRYSTAL_BLOCK.get(), 1);
            add(states, ModBlocks.FROST_CRYSTAL_BLOCK.get(), 1);
            add(states, ModBlocks.EMBER_CRYSTAL_BLOCK.get(), 1);
            states.add(ModBlocks.WILD_SPIRITUAL_FLAME.get().defaultBlockState()
                    .setValue(WildSpiritualFlameBlock.TEMPERAMENT, SpiritualFlameTemperament.BALANCED));
        } else {
            add(states, ModBlocks.DEEPSLATE_ADAMANTINE_ORE.get(), 5);
            add(states, ModBlocks.DEEPSLATE_STAR_STEEL_ORE.get(), 3);
            add(states, ModBlocks.DEEPSLATE_MYTHRIL_ORE.get(), 3);
            add(states, ModBlocks.DEEPSLATE_SPIRIT_ESSENCE_ORE.get(), 4);
            add(states, ModBlocks.DEEPSLATE_SPIRIT_STONE_HIGH_ORE.get(), 4);
            add(states, ModBlocks.DEEPSLATE_SPIRIT_STONE_MEDIUM_ORE.get(), 2);
            add(states, ModBlocks.JADE_CRYSTAL_BLOCK.get(), 1);
            add(states, ModBlocks.FROST_CRYSTAL_BLOCK.get(), 1);
            add(states, ModBlocks.EMBER_CRYSTAL_BLOCK.get(), 1);
            states.add(ModBlocks.WILD_SPIRITUAL_FLAME.get().defaultBlockState()
                    .setValue(WildSpiritualFlameBlock.TEMPERAMENT, SpiritualFlameTemperament.BALANCED));
            if (hasDeterministicSpatialNode(sourceId)) {
                states.add(ModBlocks.DEEPSLATE_SPATIAL_ORE.get().defaultBlockState());
            }
        }
        return states;
    }

    /**
     * True when the two low bits of the id's hash code are zero: a hash of 8 qualifies, 6 does
     * not. Null ids never qualify.
     */
    public static boolean hasDeterministicSpatialNode(String sourceId) {
        return sourceId != null && (sourceId.hashCode() & 0b11) == 0;
    }

    /**
     * Adds count copies of the block's default state.
     */
    private static void add(List<BlockState> states, Block block, int count) {
        for (int index = 0; index < count; index++) {
            states.add(block.defaultBlockState());
        }
    }

    /**
     * Builds a disk of radius 25 with stone, jade brick and moss layers and six blocks of air.
     * Three-wide tile paths cross along both axes, and two 5x5 ponds sit on the z axis at -14 and
     * 12; the ponds are placed after the paths, so water replaces path tiles where they overlap.
     */
    private static List<SmallWorldData.ResourceNode> buildHerbGarden(ServerLevel level, BlockPos center) {
        int radius = 25;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int distance = dx * dx + dz * dz;
                if (distance > radius * radius) {
                    continue;
                }
                level.setBlock(center.offset(dx, -3, dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(center.offset(dx, -2, dz),
                        ModBlocks.JADE_BRICKS.get().defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(center.offset(dx, -1, dz), Blocks.MOSS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int dy = 0; dy <= 5; dy++) {
                    level.setBlock(center.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        for (int offset = -24; offset <= 24; offset++) {
            for (int width = -1; width <= 1; width++) {
                level.setBlock(center.offset(offset, -1, width),
                        ModBlocks.LOTUS_COURTYARD_TILES.get().defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(center.offset(width, -1, offset),
                        ModBlocks.LOTUS_COURTYARD_TILES.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        for (int pondZ : new int[]{-14, 12}) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    level.setBlock(center.offset(dx, -1, pondZ + dz),
                            Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }

        // Seventeen age-5 herbs (5 + 4 + 2 + 2 + 2 + 2), one for each of the seventeen positions,
        // plus the calm flame make 18 nodes.
        List<BlockState> herbs = new ArrayList<>();
        add(herbs, ModBlocks.GINSENG.get().getStateForAge(5), 5);
        add(herbs, ModBlocks.IRON_BARK_ROOT.get().getStateForAge(5), 4);
        add(herbs, ModBlocks.CLOUD_LOTUS.get().getStateForAge(5), 2);
        add(herbs, ModBlocks.MOONDEW_ORCHID.get().getStateForAge(5), 2);
        add(herbs, ModBlocks.EMBERHEART_BLOOM.get().getStateForAge(5), 2);
        add(herbs, ModBlocks.STARVEIN_FERN.get().getStateForAge(5), 2);
        List<BlockPos> positions = List.of(
                center.offset(-14, 0, -14), center.offset(-10, 0, -14),
                center.offset(-14, 0, -10), center.offset(-10, 0, -10),
                center.offset(10, 0, -14), center.offset(14, 0, -14),
                center.offset(10, 0, -10), center.offset(14, 0, -10),
                center.offset(-14, 0, 10), center.offset(-10, 0, 10),
                center.offset(-14, 0, 14), center.offset(10, 0, 10),
                center.offset(14, 0, 10), center.offset(14, 0, 14),
                center.offset(-4, 0, 18), center.offset(0, 0, 18),
                center.offset(4, 0, 18)
        );
        List<SmallWorldData.ResourceNode> nodes = new ArrayList<>();
        for (int index = 0; index < herbs.size(); index++) {
            BlockPos pos = positions.get(index);
            level.setBlock(pos.below(), ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(pos, herbs.get(index), Block.UPDATE_ALL);
            nodes.add(new SmallWorldData.ResourceNode(pos.asLong(), herbs.get(index)));
        }
        BlockPos flamePos = center.offset(18, 0, -4);
        BlockState calmFlame = ModBlocks.WILD_SPIRITUAL_FLAME.get().defaultBlockState()
                .setValue(WildSpiritualFlameBlock.TEMPERAMENT,
                        SpiritualFlameTemperament.CALM);
        level.setBlock(flamePos.below(), ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(flamePos, calmFlame, Block.UPDATE_ALL);
        nodes.add(new SmallWorldData.ResourceNode(flamePos.asLong(), calmFlame));
        return List.copyOf(nodes);
    }

    /**
     * Same as the Block overload, but for an explicit state such as a grown crop.
     */
    private static void add(List<BlockState> states, BlockState state, int count) {
        for (int index = 0; index < count; index++) {
            states.add(state);
        }
    }

    /**
     * Cloudstone disk of radius 22 with eight monument columns at radius 18 every 45 degrees.
     * Rounding puts the 45-degree monument at (13, 0, 13), since 18 * cos 45 is about 12.73. Each
     * column has three jade bricks under a gold tile, and the only resource node is the violent
     * flame.
     */
    private static List<SmallWorldData.ResourceNode> buildSwordArena(ServerLevel level, BlockPos center) {
        int radius = 22;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                level.setBlock(center.offset(dx, -1, dz), ModBlocks.CLOUDSTONE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int dy = 0; dy <= 4; dy++) {
                    level.setBlock(center.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        buildShrine(level, center, SmallWorldType.SHATTERED_SWORD_DOMAIN);
        for (int step = 0; step < 8; step++) {
            double angle = step * Math.PI / 4.0D;
            BlockPos monument = center.offset((int) Math.round(Math.cos(angle) * 18.0D), 0,
                    (int) Math.round(Math.sin(angle) * 18.0D));
            for (int dy = 0; dy < 4; dy++) {
                level.setBlock(monument.above(dy), dy == 3
                                ? ModBlocks.CLOUD_GOLD_TILES.get().defaultBlockState()
                                : ModBlocks.JADE_BRICKS.get().defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
        }
        BlockPos flamePos = center.offset(7, 0, -16);
        BlockState violentFlame = ModBlocks.WILD_SPIRITUAL_FLAME.get().defaultBlockState()
                .setValue(WildSpiritualFlameBlock.TEMPERAMENT,
                        SpiritualFlameTemperament.VIOLENT);
        level.setBlock(flamePos, violentFlame, Block.UPDATE_ALL);
        return List.of(new SmallWorldData.ResourceNode(flamePos.asLong(), violentFlame));
    }

    private static void tickSession(MinecraftServer server, SmallWorldData data, SmallWorldData.Session session, long now) {
        // Completed Sword sessions past wave 3 with known echo authority are settled again on
        // every tick, which retries rewards for anyone still unrewarded. Other completed sessions
        // just wait for expiry.
        if (session.completed()) {
            if (session.type() == SmallWorldType.SHATTERED_SWORD_DOMAIN
                    && session.wave() >= 4
                    && session.trialEchoAuthorityKnown()) {
                settleCompletedTrial(server, data, session);
                return;
            }
            if (now >= session.expiresAt()) {
                finishSession(server, data, session, false);
            }
            return;
        }
        if (now >= session.expiresAt()) {
            finishSession(server, data, session, false);
            return;
        }
        long remaining = session.expiresAt() - now;
        // Bit 1 marks the five-minute warning (6000 ticks) and bit 2 the one-minute warning (1200
        // ticks). A session first seen with 1000 ticks left sends both in the same tick.
        if (remaining <= 20L * 60L * 5L && (session.warningMask() & 1) == 0) {
            warnParticipants(server, session, 5);
            session = session.warned(1);
            data.updateSession(session);
        }
        if (remaining <= 20L * 60L && (session.warningMask() & 2) == 0) {
            warnParticipants(server, session, 1);
            session = session.warned(2);
            data.updateSession(session);
        }

        if (session.type() == SmallWorldType.SHATTERED_SWORD_DOMAIN && !session.completed()) {
            ServerLevel level = server.getLevel(session.type().dimension());
            SmallWorldData.Cell cell = data.cell(session.sourceId());
            // A Sword session that lost its level or cell cannot run its trial, so it ends as a
            // failure.
            if (level == null || cell == null) {
                finishSession(server, data, session, false);
                return;
            }
            BlockPos center = BlockPos.of(cell.sanctuaryPos());
            // Waves do not advance while any arena chunk is unloaded, because echo state cannot be
            // read there.
            if (!trialArenaLoaded(level, center)) {
                return;
            }
            // If tagged echoes from a previous run are already loaded, wave 1 is not spawned
            // again. The wave is recorded only when the full wave spawned, so an empty result is
            // retried on the next tick.
            if (session.wave() == 0) {
                if (!loadedTaggedEchoes(level, session.sessionId()).isEmpty()) {
                    return;
                }
                List<UUID> spawned = spawnWave(level, center, session, 1);
                if (!spawned.isEmpty()) {
                    data.updateSession(session.withWave(1, spawned));
                }
                return;
            }

            TrialEchoResolution resolution = resolveTrialEchoes(level, center, data, session);
            session = resolution.session();
            if (!trialWaveDefeated(
                    session, resolution.arenaLoaded(), resolution.alive(), resolution.unresolved())) {
                return;
            }
            // Waves 1 and 2 spawn the next wave. Clearing wave 3 marks the session completed,
            // replaces the entry cooldown with the type's cooldown, and settles rewards at once.
            if (session.wave() < 3) {
                int next = session.wave() + 1;
                List<UUID> spawned = spawnWave(level, center, session, next);
                if (!spawned.isEmpty()) {
                    data.updateSession(session.withWave(next, spawned));
                }
            } else if (session.wave() == 3) {
                SmallWorldData.Session completed = session.markCompleted();
                data.updateSession(completed);
                data.setCooldowns(
                        completed.participants().stream().map(UUID::fromString).toList(),
                        completed.type(), completed.sourceId(), now + completed.type().cooldownTicks());
                settleCompletedTrial(server, data, completed);
            }
        }
    }

    /**
     * Offline participants miss the warning. The transition key includes source id and minutes, so
     * each warning is shown once.
     */
    private static void warnParticipants(MinecraftServer server, SmallWorldData.Session session, int minutes) {
        for (String participant : session.participants()) {
            ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(participant));
            if (player != null) {
                PlayerFeedback.transition(
                        player,
                        PlayerFeedback.key("small_world", "time_warning"),
                        session.sourceId() + ":" + minutes,
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.small_world_time_warning", minutes)
                );
            }
        }
    }

    /**
     * Spawns all or nothing: a failed create or add discards every echo spawned so far. Echoes
     * stand evenly on a ring of radius 12, facing along it. A two-player wave 1 has 4 echoes at 0,
     * 90, 180 and 270 degrees. Persistence plus the two tags let an echo survive unloading and
     * still be matched to its session.
     */
    private static List<UUID> spawnWave(ServerLevel level, BlockPos center, SmallWorldData.Session session, int wave) {
        int count = trialWaveCount(wave, session.participants().size());
        List<Mob> spawned = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            Mob spawn = switch (wave) {
                case 1 -> ModEntities.ROGUE_DISCIPLE.get().create(level, EntitySpawnReason.TRIGGERED);
                case 2 -> ModEntities.BANDIT_LEADER.get().create(level, EntitySpawnReason.TRIGGERED);
                default -> index == 0
                        ? ModEntities.BANDIT_GRANDMASTER.get().create(level, EntitySpawnReason.TRIGGERED)
                        : ModEntities.ROGUE_DISCIPLE.get().create(level, EntitySpawnReason.TRIGGERED);
            };
            if (spawn == null) {
                spawned.forEach(Entity::discard);
                return List.of();
            }
            double angle = Math.PI * 2.0D * index / Math.max(1, count);
            spawn.snapTo(center.getX() + 0.5D + Math.cos(angle) * 12.0D, center.getY(),
                    center.getZ() + 0.5D + Math.sin(angle) * 12.0D,
                    (float) Math.toDegrees(angle + Math.PI / 2.0D), 0.0F);
            spawn.getPersistentData().putBoolean(TRIAL_ECHO_TAG, true);
            spawn.getPersistentData().putString(TRIAL_SESSION_TAG, session.sessionId());
            spawn.setPersistenceRequired();
            if (!level.addFreshEntity(spawn)) {
                spawn.discard();
                spawned.forEach(Entity::discard);
                return List.of();
            }
            spawned.add(spawn);
        }
        if (!spawned.isEmpty()) {
            level.playSound(null, center, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.7F, 1.35F + wave * 0.08F);
        }
        return spawned.size() == count ? spawned.stream().map(Entity::getUUID).toList() : List.of();
    }

    /**
     * Party size is clamped to 1..4. For a party of 3, waves 1, 2 and 3 have 5, 4 and 3 echoes,
     * and any other wave has 0.
     */
    public static int trialWaveCount(int wave, int partySize) {
        int party = Math.max(1, Math.min(4, partySize));
        return switch (wave) {
            case 1 -> 2 + party;
            case 2 -> party + 1;
            case 3 -> party;
            default -> 0;
        };
    }

    public static boolean trialWaveDefeated(
            SmallWorldData.Session session,
            boolean arenaLoaded,
            int alive,
            int unresolved
    ) {
        // Requires a loaded arena, a known roster, an empty roster, and no live or unresolved
        // echoes, so an echo that merely unloaded never counts as defeated.
        return session != null
                && arenaLoaded
                && session.trialEchoAuthorityKnown()
                && !session.completed()
                && session.trialEchoes().isEmpty()
                && alive == 0
                && unresolved == 0;
    }

    /** Drops confirmed-dead echoes from the roster; missing or mismatched ones count as unresolved. */
    private static TrialEchoResolution resolveTrialEchoes(
            ServerLevel level,
            BlockPos center,
            SmallWorldData data,
            SmallWorldData.Session session
    ) {
        // While the arena is unloaded, every listed echo counts as unresolved and arenaLoaded is
        // false.
        if (!trialArenaLoaded(level, center)) {
            return new TrialEchoResolution(
                    session, 0, session.trialEchoes().size(), false);
        }
        SmallWorldData.Session current = session;
        int alive = 0;
        int unresolved = 0;
        for (String identity : session.trialEchoes()) {
            UUID echoId = UUID.fromString(identity);
            Entity entity = level.getEntity(echoId);
            if (entity == null) {
                // An unloaded entity may still be alive on disk; never treat absence as a kill.
                unresolved++;
                continue;
            }
            // An entity with the right UUID but a missing echo tag or a different session id is
            // not accepted as this session's echo.
            boolean correctEcho = isTrialEcho(entity) && entity.getPersistentData()
                    .getString(TRIAL_SESSION_TAG).orElse("").equals(session.sessionId());
            if (!correctEcho) {
                unresolved++;
                continue;
            }
            // Live mobs count as alive. A non-mob entity that is still alive counts as unresolved,
            // and anything dead or removed is dropped from the roster.
            if (entity instanceof Mob mob && mob.isAlive() && !mob.isRemoved()) {
                alive++;
            } else if (!entity.isRemoved() && entity.isAlive()) {
                unresolved++;
            } else {
                current = current.withoutTrialEcho(echoId);
            }
        }
        // Compares references: the record is written back only when at least one echo was dropped.
        if (current != session) {
            data.updateSession(current);
        }
        return new TrialEchoResolution(current, alive, unresolved, true);
    }

    /**
     * Checks every chunk column covering 16 blocks on each side of the center. Center x = 100
     * spans chunks 84 >> 4 = 5 to 116 >> 4 = 7, so up to nine chunks in total.
     */
    private static boolean trialArenaLoaded(ServerLevel level, BlockPos center) {
        int minChunkX = (center.getX() - 16) >> 4;
        int maxChunkX = (center.getX() + 16) >> 4;
        int minChunkZ = (center.getZ() - 16) >> 4;
        int maxChunkZ = (center.getZ() + 16) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.hasChunkAt(new BlockPos(chunkX << 4, center.getY(), chunkZ << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Collects loaded echoes tagged for the session, stopping once more than six are found. */
    private static List<Mob> loadedTaggedEchoes(ServerLevel level, String sessionId) {
        List<Mob> result = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && isTrialEcho(mob) && mob.getPersistentData()
                    .getString(TRIAL_SESSION_TAG).orElse("").equals(sessionId)) {
                result.add(mob);
                if (result.size() > 6) {
                    break;
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Discards echoes with no live Sword session or cell, and pulls strays back in. It then
     * reconciles each loaded arena: a completed session loses its echoes, a lost roster is rebuilt
     * when the loaded count matches the expected wave, and echoes not in a known roster are
     * discarded.
     */
    private static void cleanupTrialEchoes(MinecraftServer server, SmallWorldData data) {
        ServerLevel level = server.getLevel(SmallWorldType.SHATTERED_SWORD_DOMAIN.dimension());
        if (level == null) {
            return;
        }
        Map<String, List<Mob>> loadedBySession = new HashMap<>();
        List<Entity> entities = new ArrayList<>();
        // Entities are copied out first because the loop discards and teleports them.
        level.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            if (!(entity instanceof Mob mob) || !isTrialEcho(mob)) {
                continue;
            }
            String sessionId = mob.getPersistentData().getString(TRIAL_SESSION_TAG).orElse("");
            SmallWorldData.Session session = data.session(sessionId);
            SmallWorldData.Cell cell = session == null ? null : data.cell(session.sourceId());
            if (session == null || cell == null || session.type() != SmallWorldType.SHATTERED_SWORD_DOMAIN) {
                mob.discard();
                continue;
            }
            BlockPos center = BlockPos.of(cell.sanctuaryPos());
            // Echoes outside the cell radius, or more than 16 below or 64 above the sanctuary, go
            // to one of eight slots on a radius-10 ring, chosen by UUID hash mod 8.
            if (!withinCellRadius(SmallWorldType.SHATTERED_SWORD_DOMAIN, center, mob.getX(), mob.getZ())
                    || mob.getY() < center.getY() - 16.0D || mob.getY() > center.getY() + 64.0D) {
                int slot = Math.floorMod(mob.getUUID().hashCode(), 8);
                double angle = slot * Math.PI / 4.0D;
                if (mob.teleportTo(level,
                        center.getX() + 0.5D + Math.cos(angle) * 10.0D,
                        center.getY(),
                        center.getZ() + 0.5D + Math.sin(angle) * 10.0D,
                        Set.of(), mob.getYRot(), mob.getXRot(), false)) {
                    mob.setDeltaMovement(Vec3.ZERO);
                    mob.fallDistance = 0.0D;
                }
            }
            loadedBySession.computeIfAbsent(sessionId, ignored -> new ArrayList<>()).add(mob);
        }

        for (SmallWorldData.Session snapshot : data.sessionsSnapshot()) {
            if (snapshot.type() != SmallWorldType.SHATTERED_SWORD_DOMAIN) {
                continue;
            }
            SmallWorldData.Cell cell = data.cell(snapshot.sourceId());
            if (cell == null) {
                continue;
            }
            BlockPos center = BlockPos.of(cell.sanctuaryPos());
            // Unloaded arenas are skipped, so their stored rosters are left as they are.
            if (!trialArenaLoaded(level, center)) {
                // Persistent rosters are the restart authority when no live echoes are resident.
                continue;
            }
            List<Mob> loaded = loadedBySession.getOrDefault(snapshot.sessionId(), List.of());
            // Reads the current record instead of relying on the snapshot entry.
            SmallWorldData.Session session = data.session(snapshot.sessionId());
            if (session == null) {
                continue;
            }
            if (session.completed()) {
                loaded.forEach(Entity::discard);
                continue;
            }
            // Wave 0 is treated as wave 1. The roster is adopted only when the loaded count equals
            // the expected count exactly; any other count leaves authority unknown.
            if (!session.trialEchoAuthorityKnown()) {
                int recoveredWave = session.wave() == 0 ? 1 : session.wave();
                int expected = trialWaveCount(recoveredWave, session.participants().size());
                if (loaded.size() == expected) {
                    data.updateSession(session.recoverTrialEchoAuthority(
                            recoveredWave, loaded.stream().map(Entity::getUUID).toList()));
                }
                continue;
            }
            Set<String> authority = new HashSet<>(session.trialEchoes());
            for (Mob mob : loaded) {
                if (!authority.contains(mob.getUUID().toString())) {
                    mob.discard();
                }
            }
        }
    }

    /**
     * Online players receive items directly and offline players get a queued reward. Only secured
     * grants mark the participant rewarded, and each mark is written before the next participant,
     * so already-rewarded players are skipped on retries.
     */
    private static SmallWorldData.Session awardTrial(
            MinecraftServer server,
            SmallWorldData data,
            SmallWorldData.Session session
    ) {
        SmallWorldData.Session current = session;
        for (String participant : session.participants()) {
            UUID playerId = UUID.fromString(participant);
            if (current.rewardedParticipants().contains(participant)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            boolean secured = player == null ? data.queueTrialReward(playerId) : giveTrialReward(player);
            if (!secured) {
                continue;
            }
            current = current.rewarded(playerId);
            data.updateSession(current);
        }
        return current;
    }

    /**
     * Always grants one scroll, two residue and 2 to 4 essence, since nextInt(3) gives 0 to 2,
     * plus a shard on a 10 percent roll. It always reports success, and items that do not fit are
     * dropped.
     */
    private static boolean giveTrialReward(ServerPlayer player) {
        give(player, new ItemStack(ModItems.TECHNIQUE_SCROLL.get()));
        give(player, new ItemStack(ModItems.REFINEMENT_RESIDUE.get(), 2));
        give(player, new ItemStack(ModItems.SPIRIT_ESSENCE.get(), 2 + player.getRandom().nextInt(3)));
        if (player.getRandom().nextFloat() < 0.10F) {
            give(player, new ItemStack(ModItems.SPATIAL_SHARD.get()));
        }
        player.sendSystemMessage(Component.translatable("message.martialarts.small_world_trial_complete"));
        return true;
    }

    /**
     * Delivers at most 16 queued rewards per call. Each reward is given first and then consumed,
     * and a failed consume logs and stops the loop.
     */
    public static void claimPendingRewards(ServerPlayer player) {
        SmallWorldData data = SmallWorldData.get(player.level().getServer());
        for (int claimed = 0; claimed < 16
                && data.pendingTrialRewards(player.getUUID()) > 0
                && giveTrialReward(player); claimed++) {
            if (!data.consumeTrialReward(player.getUUID())) {
                LOGGER.error("Pending Small World reward changed during delivery for {}", player.getUUID());
                break;
            }
        }
    }

    private static void settleCompletedTrial(
            MinecraftServer server, SmallWorldData data, SmallWorldData.Session session
    ) {
        // Re-reads the session so a stale record cannot settle a session that is no longer
        // completed or no longer exists.
        SmallWorldData.Session current = data.session(session.sessionId());
        if (current == null || !current.completed()) {
            return;
        }
        current = awardTrial(server, data, current);
        finishSession(server, data, current, true);
    }

    /**
     * Discards any loaded roster echoes and force-returns online participants whose origin belongs
     * to this session. Offline participants keep their origin, so enforcePlayer returns them
     * later. The session is removed unless a completed success still has unrewarded participants.
     */
    private static void finishSession(
            MinecraftServer server,
            SmallWorldData data,
            SmallWorldData.Session session,
            boolean success
    ) {
        ServerLevel level = server.getLevel(session.type().dimension());
        if (level != null) {
            for (String identity : session.trialEchoes()) {
                Entity echo = level.getEntity(UUID.fromString(identity));
                if (echo != null) {
                    echo.discard();
                }
            }
        }
        for (String participant : session.participants()) {
            ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(participant));
            if (player != null && data.origin(player.getUUID())
                    .filter(origin -> origin.sessionId().equals(session.sessionId())).isPresent()) {
                returnPlayer(player, true);
                if (!success) {
                    player.sendSystemMessage(Component.translatable("message.martialarts.small_world_expired"));
                }
            }
        }
        if (!success || !session.completed() || session.allParticipantsRewarded()) {
            data.removeSession(session.sessionId());
        } else {
            // Keep the completed session while some participants are still unrewarded.
            data.updateSession(session);
        }
    }

    /** Non-forced returns are refused until EMERGENCY_DELAY_TICKS have passed since entry. */
    public static boolean returnPlayer(ServerPlayer player, boolean force) {
        // Without an origin the player goes to Overworld spawn. The origin and meditation progress
        // are cleared only after the teleport succeeds.
        SmallWorldData data = SmallWorldData.get(player.level().getServer());
        Optional<SmallWorldData.ReturnOrigin> optional = data.origin(player.getUUID());
        if (optional.isEmpty()) {
            return emergencyToSpawn(player);
        }
        SmallWorldData.ReturnOrigin origin = optional.get();
        long now = player.level().getServer().overworld().getGameTime();
        if (!force && now - origin.enteredAt() < EMERGENCY_DELAY_TICKS) {
            long readyAt = origin.enteredAt() + EMERGENCY_DELAY_TICKS;
            PlayerFeedback.cooldownTicks(
                    player,
                    PlayerFeedback.key("small_world", "escape"),
                    readyAt,
                    PlayerFeedback.Priority.WARNING,
                    seconds -> Component.translatable(
                            "message.martialarts.feedback.small_world.escape_wait",
                            seconds
                    )
            );
            return false;
        }
        if (!teleportToOrigin(player, origin, true)) {
            return false;
        }
        data.removeOrigin(player.getUUID());
        MEDITATION_RETURNS.remove(player.getUUID());
        return true;
    }

    /** Returns to the captured point in its recorded dimension, falling back to the Overworld spawn. */
    private static boolean teleportToOrigin(
            ServerPlayer player, SmallWorldData.ReturnOrigin origin, boolean safeSearch) {
        MinecraftServer server = player.level().getServer();
        ServerLevel destination;
        // A malformed dimension id is caught and treated like a missing dimension.
        try {
            ResourceKey<Level> key = ResourceKey.create(
                    Registries.DIMENSION, Identifier.parse(origin.sourceDimension()));
            destination = server.getLevel(key);
        } catch (RuntimeException malformed) {
            destination = null;
        }
        if (destination == null || DimensionSafety.isSpatiallySealed(destination.dimension())) {
            // Unknown or sealed dimensions fall back to the Overworld.
            destination = server.overworld();
        }
        BlockPos requested = BlockPos.containing(origin.x(), origin.y(), origin.z());
        boolean exact = !safeSearch;
        BlockPos landing = requested;
        // With safe search the captured point is used only when it is safe; otherwise nearby spots
        // are searched, and failing that, the Overworld spawn area.
        if (safeSearch) {
            destination.getChunk(requested.getX() >> 4, requested.getZ() >> 4);
            AABB exactBox = player.getDimensions(Pose.STANDING)
                    .makeBoundingBox(origin.x(), origin.y(), origin.z());
            exact = safeLanding(destination, requested, player, exactBox, List.of());
            if (!exact) {
                landing = findSafeReturn(destination, requested, player);
            }
        }
        if (landing == null) {
            destination = server.overworld();
            // Never preserve a captured coordinate after switching dimensions.
            exact = false;
            landing = findSafeReturn(destination, destination.getRespawnData().pos(), player);
        }
        // Final fallback when no safe spot exists near spawn: one block above the respawn
        // position.
        if (landing == null) {
            landing = destination.getRespawnData().pos().above();
        }
        // Exact returns keep the captured coordinates, while searched returns use the block center
        // and the block's y. The captured rotation is kept either way.
        return authorizedTeleport(player, destination,
                exact ? origin.x() : landing.getX() + 0.5D,
                exact ? origin.y() : landing.getY(),
                exact ? origin.z() : landing.getZ() + 0.5D,
                origin.yaw(), origin.pitch());
    }

    /**
     * For each radius 0 to 5, scans the full square around the requested column and tries heights
     * from 3 above to 3 below, returning the first safe block. Nothing safe within that 11x11x7
     * volume gives null.
     */
    private static @Nullable BlockPos findSafeReturn(ServerLevel level, BlockPos requested, ServerPlayer player) {
        level.getChunk(requested.getX() >> 4, requested.getZ() >> 4);
        for (int radius = 0; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos candidate = requested.offset(dx, 0, dz);
                    for (int dy = 3; dy >= -3; dy--) {
                        candidate = new BlockPos(candidate.getX(), requested.getY() + dy, candidate.getZ());
                        double x = candidate.getX() + 0.5D;
                        double y = candidate.getY();
                        double z = candidate.getZ() + 0.5D;
                        AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(x, y, z);
                        if (safeLanding(level, candidate, player, box, List.of())) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Teleports to one block above the Overworld respawn position and clears the recorded origin
     * only if the teleport succeeds.
     */
    private static boolean emergencyToSpawn(ServerPlayer player) {
        ServerLevel overworld = player.level().getServer().overworld();
        BlockPos spawn = overworld.getRespawnData().pos().above();
        boolean moved = authorizedTeleport(
                player, overworld, spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        if (moved) {
            SmallWorldData.get(player.level().getServer()).removeOrigin(player.getUUID());
        }
        return moved;
    }

    /**
     * True only on the thread running one of this class's scoped teleports or teleport events, and
     * only for that player and destination.
     */
    public static boolean hasScopedTravelPermit(ServerPlayer player, ResourceKey<Level> destination) {
        PlayerTravelPermit permit = AUTHORIZED_TRAVEL.get();
        return permit != null
                && permit.playerId().equals(player.getUUID())
                && permit.destination().equals(destination);
    }

    /**
     * Keeps the player's current rotation.
     */
    private static boolean authorizedTeleport(
            ServerPlayer player, ServerLevel destination, double x, double y, double z
    ) {
        return authorizedTeleport(player, destination, x, y, z,
                player.getYRot(), player.getXRot());
    }

    private static boolean authorizedTeleport(
            ServerPlayer player,
            ServerLevel destination,
            double x,
            double y,
            double z,
            float yaw,
            float pitch
    ) {
        // The permit covers just this teleport call, and any outer permit is restored afterwards.
        PlayerTravelPermit previous = AUTHORIZED_TRAVEL.get();
        AUTHORIZED_TRAVEL.set(new PlayerTravelPermit(player.getUUID(), destination.dimension()));
        try {
            return player.teleportTo(destination, x, y, z, Set.of(), yaw, pitch, false);
        } finally {
            if (previous == null) {
                AUTHORIZED_TRAVEL.remove();
            } else {
                AUTHORIZED_TRAVEL.set(previous);
            }
        }
    }

    /** Returns players without a valid session and keeps session members inside their cell. */
    public static void enforcePlayer(ServerPlayer player) {
        // A player outside any Small World who still holds an origin is returned, since the origin
        // means they left without a proper exit. Inside, a missing origin, a mismatched session or
        // expiry each force them out.
        SmallWorldData data = SmallWorldData.get(player.level().getServer());
        Optional<SmallWorldType> type = SmallWorldType.forDimension(player.level().dimension());
        if (type.isEmpty()) {
            MEDITATION_RETURNS.remove(player.getUUID());
            if (data.origin(player.getUUID()).isPresent()) {
                returnPlayer(player, true);
            }
            return;
        }
        Optional<SmallWorldData.ReturnOrigin> optional = data.origin(player.getUUID());
        if (optional.isEmpty()) {
            emergencyToSpawn(player);
            return;
        }
        SmallWorldData.ReturnOrigin origin = optional.get();
        SmallWorldData.Session session = data.session(origin.sessionId());
        SmallWorldData.Cell cell = session == null ? null : data.cell(session.sourceId());
        if (session == null || cell == null || session.type() != type.get()
                || !session.hasParticipant(player.getUUID())) {
            returnPlayer(player, true);
            return;
        }
        long now = player.level().getServer().overworld().getGameTime();
        if (now >= origin.expiresAt()) {
            returnPlayer(player, true);
            return;
        }
        BlockPos center = BlockPos.of(cell.sanctuaryPos());
        // Players outside the cell radius or within two blocks of the level's height limits are
        // placed 3.5 blocks south of the sanctuary center, the same row the landings use.
        if (!withinCellRadius(type.get(), center, player.getX(), player.getZ())
                || player.getY() < player.level().getMinY() + 2
                || player.getY() > player.level().getMaxY() - 2) {
            player.teleportTo(player.level(), center.getX() + 0.5D, center.getY(), center.getZ() + 3.5D,
                    Set.of(), player.getYRot(), player.getXRot(), false);
        }

        // Meditating means sneaking with an empty main hand and horizontal speed below 0.05
        // (0.0025 squared).
        boolean meditating = player.isShiftKeyDown()
                && player.getMainHandItem().isEmpty()
                && player.getDeltaMovement().horizontalDistanceSqr() < 0.0025D;
        if (!meditating) {
            MEDITATION_RETURNS.remove(player.getUUID());
            return;
        }
        // At 100 the player is returned. On multiples of 20 the remaining seconds are rounded up:
        // at 20, (100 - 20 + 19) / 20 = 4.
        int ticks = MEDITATION_RETURNS.merge(player.getUUID(), 5, Integer::sum);
        if (ticks >= MEDITATION_RETURN_TICKS) {
            returnPlayer(player, true);
        } else if (ticks % 20 == 0) {
            int remaining = (MEDITATION_RETURN_TICKS - ticks + 19) / 20;
            PlayerFeedback.status(
                    player,
                    PlayerFeedback.key("small_world", "meditation_return"),
                    Integer.toString(remaining),
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable(
                            "message.martialarts.small_world_meditation_return",
                            remaining
                    )
            );
        }
    }

    /**
     * Horizontal circular test measured from the center of the sanctuary block, with the boundary
     * included. With dx = 3 and dz = 4, the distance is 5 and passes when the radius is at least
     * 5.
     */
    public static boolean withinCellRadius(SmallWorldType type, BlockPos center, double x, double z) {
        double dx = x - (center.getX() + 0.5D);
        double dz = z - (center.getZ() + 0.5D);
        return dx * dx + dz * dz <= type.radius() * type.radius();
    }

    /** True inside the shrine box of an initialized cell. */
    public static boolean isProtectedPosition(ServerLevel level, BlockPos pos) {
        Optional<SmallWorldType> type = SmallWorldType.forDimension(level.dimension());
        if (type.isEmpty()) {
            return false;
        }
        // Maps the position to its cell index first, so only the cell that owns the position is
        // consulted.
        long index = SmallWorldType.cellAt(pos);
        SmallWorldData.Cell cell = SmallWorldData.get(level.getServer()).cell(type.get(), index);
        if (cell == null || !cell.initialized()) {
            return false;
        }
        BlockPos center = BlockPos.of(cell.sanctuaryPos());
        // An 11x11 square from the floor layer up to four blocks above the sanctuary.
        return Math.abs(pos.getX() - center.getX()) <= PROTECTED_SHRINE_RADIUS
                && Math.abs(pos.getZ() - center.getZ()) <= PROTECTED_SHRINE_RADIUS
                && pos.getY() >= center.getY() - 1
                && pos.getY() <= center.getY() + 4;
    }

    /** True where an initialized cell recorded a renewable resource node. */
    public static boolean isResourceNodePosition(ServerLevel level, BlockPos pos) {
        Optional<SmallWorldType> type = SmallWorldType.forDimension(level.dimension());
        if (type.isEmpty()) {
            return false;
        }
        SmallWorldData.Cell cell = SmallWorldData.get(level.getServer())
                .cell(type.get(), SmallWorldType.cellAt(pos));
        if (cell == null || !cell.initialized()) {
            return false;
        }
        // Matches exact packed positions, so blocks next to a node are not included.
        long packed = pos.asLong();
        return cell.resourceNodes().stream().anyMatch(node -> node.packedPos() == packed);
    }

    /**
     * A missing tag counts as false.
     */
    public static boolean isTrialEcho(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TRIAL_ECHO_TAG).orElse(false);
    }

    /**
     * Runs at highest priority so the session roster records the removal before other listeners
     * handle the death. Echoes with a blank session id are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrialEchoDeath(LivingDeathEvent event) {
        Entity echo = event.getEntity();
        if (!isTrialEcho(echo) || !(echo.level() instanceof ServerLevel level)) {
            return;
        }
        String sessionId = echo.getPersistentData().getString(TRIAL_SESSION_TAG).orElse("");
        if (!sessionId.isBlank()) {
            SmallWorldData.get(level.getServer()).confirmTrialEchoRemoved(sessionId, echo.getUUID());
        }
    }

    /**
     * Cancels every pending channel the player belongs to, whether as activator or party member.
     */
    public static void onPlayerDeath(ServerPlayer player) {
        CHANNELS.entrySet().removeIf(entry -> entry.getValue().participants().contains(player.getUUID()));
        MEDITATION_RETURNS.remove(player.getUUID());
    }

    /** Drops the player's return origin and meditation progress. */
    public static void acceptModerationExit(ServerPlayer player) {
        SmallWorldData.get(player.level().getServer()).removeOrigin(player.getUUID());
        MEDITATION_RETURNS.remove(player.getUUID());
    }

    public static boolean hasRecordedOrigin(ServerPlayer player) {
        return SmallWorldData.get(player.level().getServer()).origin(player.getUUID()).isPresent();
    }

    /**
     * Resets all in-memory state; the thread-local permit is cleared only for the calling thread.
     */
    public static void clearRuntime() {
        CHANNELS.clear();
        MEDITATION_RETURNS.clear();
        lastEchoSweep = Long.MIN_VALUE;
        AUTHORIZED_TRAVEL.remove();
    }

    /**
     * Picks the type-specific resolver.
     */
    private static @Nullable RitualSource resolveRitual(
            ServerPlayer player,
            SmallWorldType type,
            ServerLevel level,
            BlockPos clicked,
            boolean explain
    ) {
        return switch (type) {
            case EARTHVEIN_GROTTO -> resolveEarthvein(player, level, clicked, explain);
            case HUNDRED_HERB_BLESSED_LAND -> resolveHerb(player, level, clicked, explain);
            case SHATTERED_SWORD_DOMAIN -> resolveSword(player, level, clicked, explain);
        };
    }

    /** Earthvein sources are re-resolved against the recorded mine site; other types must resolve to the same id. */
    private static @Nullable RitualSource resolveExpectedRitual(
            ServerPlayer player,
            SmallWorldType type,
            ServerLevel level,
            BlockPos clicked,
            String expectedSourceId,
            boolean explain
    ) {
        if (type != SmallWorldType.EARTHVEIN_GROTTO) {
            RitualSource resolved = resolveRitual(player, type, level, clicked, explain);
            return resolved != null && resolved.sourceId().equals(expectedSourceId) ? resolved : null;
        }
        // The expected id must carry this dimension's earthvein prefix; the site id after it
        // selects that one site directly instead of scanning all sites.
        String prefix = level.dimension().identifier() + "|earthvein|";
        if (expectedSourceId == null || !expectedSourceId.startsWith(prefix)) {
            return null;
        }
        String siteId = expectedSourceId.substring(prefix.length());
        SpiritMineRenewalData.Site site = SpiritMineRenewalData.get(level).site(siteId);
        RitualSource resolved = earthveinSource(level, clicked, site);
        if (resolved == null && explain) {
            message(player, "message.martialarts.small_world_earthvein_site_required");
        }
        return resolved;
    }

    /**
     * Returns the first site in the snapshot whose box contains the clicked block.
     */
    private static @Nullable RitualSource resolveEarthvein(
            ServerPlayer player, ServerLevel level, BlockPos clicked, boolean explain
    ) {
        for (SpiritMineRenewalData.Site site : SpiritMineRenewalData.get(level).snapshot()) {
            RitualSource source = earthveinSource(level, clicked, site);
            if (source != null) {
                return source;
            }
        }
        if (explain) {
            message(player, "message.martialarts.small_world_earthvein_site_required");
        }
        return null;
    }

    private static @Nullable RitualSource earthveinSource(
            ServerLevel level, BlockPos clicked, SpiritMineRenewalData.@Nullable Site site
    ) {
        if (site == null) {
            return null;
        }
        int tier = mineTier(site.structureId());
        // A site qualifies only with a known mine tier, not disabled, no pending integrity check,
        // and the clicked block inside its inclusive bounds.
        if (tier == 0 || site.disabled() || site.integrityPending()
                || clicked.getX() < site.minX() || clicked.getX() > site.maxX()
                || clicked.getY() < site.minY() || clicked.getY() > site.maxY()
                || clicked.getZ() < site.minZ() || clicked.getZ() > site.maxZ()) {
            return null;
        }
        // The id is dimension|earthvein|siteId, so any clicked block inside one site resolves to
        // the same source.
        return new RitualSource(
                level.dimension().identifier() + "|earthvein|" + site.siteId(),
                clicked.immutable(),
                tier
        );
    }

    /**
     * Matches the structure path suffix for any namespace; other structures give 0, which makes
     * the site invalid.
     */
    private static int mineTier(String structureId) {
        if (structureId == null) {
            return 0;
        }
        if (structureId.endsWith(":spirit_stone_mine_t1")) {
            return 1;
        }
        if (structureId.endsWith(":spirit_stone_mine_t2")) {
            return 2;
        }
        if (structureId.endsWith(":spirit_stone_mine_t3")) {
            return 3;
        }
        return 0;
    }

    private static @Nullable RitualSource resolveHerb(
            ServerPlayer player, ServerLevel level, BlockPos clicked, boolean explain
    ) {
        // Needs spiritual soil under an open, rained-on sky, plus an authorized, formed, active
        // spirit-gathering core within 8 blocks.
        BlockPos sky = clicked.above();
        BlockPos corePos = findRitualCore(player, level, clicked, 8, FormationType.SPIRIT_GATHERING);
        boolean valid = level.getBlockState(clicked).is(ModBlocks.SPIRITUAL_SOIL.get())
                && level.canSeeSky(sky)
                && level.isRainingAt(sky)
                && corePos != null;
        if (!valid) {
            if (explain) {
                message(player, "message.martialarts.small_world_herb_ritual_required");
            }
            return null;
        }
        // Keyed by core position, so clicks on different soil around the same core share one
        // source and one cooldown.
        return new RitualSource(level.dimension().identifier() + "|herb|" + corePos.asLong(), corePos, 1);
    }

    private static @Nullable RitualSource resolveSword(
            ServerPlayer player, ServerLevel level, BlockPos clicked, boolean explain
    ) {
        BlockPos corePos = findRitualCore(player, level, clicked, 6, FormationType.FIVE_SWORD_KILLING);
        // Needs a matching core within 6 blocks at y 96 or higher with open sky above it,
        // Overworld night, and a player who knows the formation.
        boolean valid = corePos != null
                && corePos.getY() >= 96
                && level.canSeeSky(corePos.above())
                && isNightWindow(level.getOverworldClockTime())
                && FormationKnowledge.get(player)
                .knows(FormationType.FIVE_SWORD_KILLING);
        if (!valid) {
            if (explain) {
                message(player, "message.martialarts.small_world_sword_ritual_required");
            }
            return null;
        }
        return new RitualSource(level.dimension().identifier() + "|sword|" + corePos.asLong(), corePos, 1);
    }

    private static @Nullable BlockPos findRitualCore(
            ServerPlayer player,
            ServerLevel level,
            BlockPos origin,
            int radius,
            FormationType requiredType
    ) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Vertical offsets weigh four times as much, so (3, 0, 0) scores 9 and (0, 2,
                    // 0) scores 16. Positions that cannot beat the best score are skipped before
                    // any chunk or block entity lookup, and ties keep the first position found.
                    double distance = dx * dx + dz * dz + dy * dy * 4.0D;
                    if (distance >= bestDistance) {
                        continue;
                    }
                    mutable.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (!level.hasChunkAt(mutable)) {
                        continue;
                    }
                    if (level.getBlockEntity(mutable) instanceof CultivationArrayBlockEntity core
                            && core.isFormed()
                            && core.isActive()
                            && core.formationType() == requiredType
                            && core.isAuthorized(player)) {
                        best = mutable.immutable();
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    public static boolean isNightWindow(long dayTime) {
        // floorMod keeps negative times in range. The window covers 13000 to 23000 inclusive, so
        // time 37000 maps to 13000 and counts as night.
        long time = Math.floorMod(dayTime, 24_000L);
        return time >= 13_000L && time <= 23_000L;
    }

    public static int costCount(SmallWorldType type, int tier, int partySize) {
        // Earthvein costs 6, 4 or 3 stones by tier and the herb land a flat 4. The Sword Domain
        // costs 4 plus 2 per extra member, so a party of 4 pays 10.
        int party = Math.max(1, Math.min(4, partySize));
        return switch (type) {
            case EARTHVEIN_GROTTO -> switch (Math.max(1, Math.min(3, tier))) {
                case 1 -> 6;
                case 2 -> 4;
                default -> 3;
            };
            case HUNDRED_HERB_BLESSED_LAND -> 4;
            case SHATTERED_SWORD_DOMAIN -> 4 + 2 * (party - 1);
        };
    }

    public static int requiredRealm(SmallWorldType type, int tier) {
        if (type == SmallWorldType.EARTHVEIN_GROTTO) {
            // Earthvein requires at least the mine tier (clamped to 1..3) or the type minimum,
            // whichever is higher.
            return Math.max(type.minimumRealm(), Math.max(1, Math.min(3, tier)));
        }
        return type.minimumRealm();
    }

    /**
     * Node counts per type and clamped tier.
     */
    public static int resourceNodeBudget(SmallWorldType type, int tier) {
        return switch (type) {
            case EARTHVEIN_GROTTO -> switch (Math.max(1, Math.min(3, tier))) {
                case 1 -> 25;
                case 2 -> 28;
                default -> 25;
            };
            case HUNDRED_HERB_BLESSED_LAND -> 18;
            case SHATTERED_SWORD_DOMAIN -> 1;
        };
    }

    /**
     * Stone grade follows the Earthvein tier; the other two types use a fixed grade.
     */
    private static Payment payment(SmallWorldType type, int tier, int partySize) {
        Item item = switch (type) {
            case EARTHVEIN_GROTTO -> switch (Math.max(1, Math.min(3, tier))) {
                case 1 -> ModItems.SPIRIT_STONE_LOW.get();
                case 2 -> ModItems.SPIRIT_STONE_MEDIUM.get();
                default -> ModItems.SPIRIT_STONE_HIGH.get();
            };
            case HUNDRED_HERB_BLESSED_LAND -> ModItems.SPIRIT_STONE_LOW.get();
            case SHATTERED_SWORD_DOMAIN -> ModItems.SPIRIT_STONE_MEDIUM.get();
        };
        return new Payment(item, costCount(type, tier, partySize));
    }

    /**
     * Sums matching stacks across every inventory slot.
     */
    private static int countItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static boolean consumeItem(ServerPlayer player, Item item, int amount) {
        // Refuses up front so that an insufficient inventory is never partly drained.
        if (countItem(player, item) < amount) {
            return false;
        }
        int remaining = amount;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
        }
        return remaining == 0;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Anything the inventory does not accept is dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static void message(@Nullable ServerPlayer player, String key, Object... args) {
        if (player == null) {
            return;
        }
        // The status key is the text after the last dot, e.g. small_world_cost_missing, so
        // repeated messages with the same key share one feedback slot.
        String subject = key.substring(key.lastIndexOf('.') + 1);
        PlayerFeedback.status(
                player,
                PlayerFeedback.key("small_world", subject),
                PlayerFeedback.Priority.WARNING,
                Component.translatable(key, args)
        );
    }

    /**
     * sourceId is the stable identity used for sessions, cells and cooldowns; anchor is the
     * clicked block or the core position.
     */
    private record RitualSource(String sourceId, BlockPos anchor, int tier) {
    }

    /**
     * Snapshot taken at ritual start. The start coordinates bound activator movement, and the
     * participant list is fixed for the rest of the channel.
     */
    private record Channel(
            UUID activatorId,
            SmallWorldType type,
            ResourceKey<Level> sourceDimension,
            BlockPos sourcePos,
            String sourceId,
            int tier,
            long startedAt,
            List<UUID> participants,
            boolean reentry,
            double startX,
            double startY,
            double startZ
    ) {
    }

    private record Payment(Item item, int count) {
    }

    /**
     * Planned arrival for one player; box is the standing bounding box reserved at that point.
     */
    private record Landing(ServerPlayer player, double x, double y, double z, AABB box) {
    }

    /**
     * Outcome of one roster check; arenaLoaded is false when no echo could be inspected.
     */
    private record TrialEchoResolution(
            SmallWorldData.Session session, int alive, int unresolved, boolean arenaLoaded) {
    }

    /**
     * Scope of one authorized move: the player and the destination dimension.
     */
    private record PlayerTravelPermit(UUID playerId, ResourceKey<Level> destination) {
    }
}
