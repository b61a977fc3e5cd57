/*
 * Holds, per player UUID, a projected cultivation path with an absolute expiry game time and a
 * disguise strength. activate stores an entry and resyncs public appearance, while projectedPath,
 * liveProjection and remainingTicks drop an expired entry when they read it. The per-tick handler
 * calls projectedPath so a lapsed entry is removed and appearance resynced within a tick.
 * Observers see the projected path only while their detection does not exceed the stored strength.
 * Damage dealt or taken, death, logout and dimension change clear the entry, and server stop wipes
 * the whole map.
 */
package com.jalvilix.martialarts.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Temporary social projection of a different cultivation path.
 *
 * <p>The true cultivation path remains intact. Only the projected path is seen
 * by observers that do not pierce it, while the projection lasts. Projections
 * are kept in memory only.
 */
@EventBusSubscriber(modid = "martialarts")
public final class AuraDisguiseService {
    public static final int MIN_DURATION_TICKS = 20 * 60;
    public static final int MAX_DURATION_TICKS = 20 * 180;

    /**
     * Each realm above 1 adds 40 seconds to the 60-second base, reaching the 180-second cap at
     * realm 4.
     */
    private static final int DURATION_STEP_TICKS = 20 * 40;
    private static final Map<UUID, Projection> ACTIVE = new HashMap<>();

    /**
     * expiresAt is compared with the player's current level game time on every read.
     */
    private record Projection(MartialData.CultivationPath path, long expiresAt, int disguiseStrength) { }

    private AuraDisguiseService() { }

    public static int durationTicksForRealm(int realm) {
        // Realm is clamped to 1..4, so realm 0 gets 1200 ticks and realm 4 gets 1200 + 3 * 800 =
        // 3600, equal to the maximum.
        int boundedRealm = Math.max(1, Math.min(4, realm));
        return Math.min(MAX_DURATION_TICKS,
                MIN_DURATION_TICKS + (boundedRealm - 1) * DURATION_STEP_TICKS);
    }

    /** Starts or replaces the projection. NONE clears any existing facade. */
    public static void activate(ServerPlayer player, MartialData.CultivationPath projectedPath, int realm,
            int masteryRank) {
        // A null or NONE path routes to clear, which resyncs only if a projection existed.
        if (projectedPath == null || projectedPath == MartialData.CultivationPath.NONE) {
            clear(player);
            return;
        }
        long expiresAt = player.level().getGameTime() + durationTicksForRealm(realm);
        int strength = disguiseStrengthFor(realm, masteryRank);
        // put replaces any earlier projection, so reactivating restarts the timer and recomputes
        // strength.
        ACTIVE.put(player.getUUID(), new Projection(projectedPath, expiresAt, strength));
        PublicAppearance.sync(player, MartialData.get(player));
    }

    public static void activate(ServerPlayer player, MartialData.CultivationPath projectedPath, int realm) {
        activate(player, projectedPath, realm, 0);
    }

    /** The currently displayed path; expires and clears an old projection on access. */
    public static MartialData.CultivationPath projectedPath(ServerPlayer player) {
        Projection p = ACTIVE.get(player.getUUID());
        if (p == null) return MartialData.CultivationPath.NONE;
        // The projection ends on the tick the game time reaches its expiry; removal here does not
        // resync, which onPlayerTick handles.
        if (player.level().getGameTime() >= p.expiresAt()) {
            ACTIVE.remove(player.getUUID());
            return MartialData.CultivationPath.NONE;
        }
        return p.path();
    }

    /**
     * Projected path as seen by one observer. The disguise fails when the
     * observer's detection exceeds the disguise strength.
     */
    public static MartialData.CultivationPath projectedPath(ServerPlayer player, int observerDetection) {
        Projection p = liveProjection(player);
        return p == null || observerPierces(p.disguiseStrength(), observerDetection)
                ? MartialData.CultivationPath.NONE
                : p.path();
    }

    /** Strength of the active disguise, or zero when no facade is active. */
    public static int disguiseStrength(ServerPlayer player) {
        Projection p = liveProjection(player);
        return p == null ? 0 : p.disguiseStrength();
    }

    /** Realm plus mastery rank, clamped to 1..7. */
    public static int disguiseStrengthFor(int realm, int masteryRank) {
        // Example: realm 3 with mastery 2 gives 5; realm 6 with mastery 3 gives 9, clamped to 7; a
        // realm below 1 counts as 1 and negative mastery as 0.
        return Math.max(1, Math.min(7, Math.max(1, realm) + Math.max(0, masteryRank)));
    }

    public static boolean observerPierces(int disguiseStrength, int observerDetection) {
        // Only strictly greater detection wins, so detection 5 does not pierce strength 5;
        // negative values count as 0.
        return Math.max(0, observerDetection) > Math.max(0, disguiseStrength);
    }

    private static Projection liveProjection(ServerPlayer player) {
        Projection p = ACTIVE.get(player.getUUID());
        if (p == null) return null;
        if (player.level().getGameTime() >= p.expiresAt()) {
            ACTIVE.remove(player.getUUID());
            return null;
        }
        return p;
    }

    public static long remainingTicks(ServerPlayer player) {
        Projection p = ACTIVE.get(player.getUUID());
        if (p == null) return 0L;
        // Computes the time left directly and removes the entry once it reaches zero or below.
        long remaining = p.expiresAt() - player.level().getGameTime();
        if (remaining <= 0L) {
            ACTIVE.remove(player.getUUID());
            return 0L;
        }
        return remaining;
    }

    /** Idempotent: resyncs only when a projection was actually removed. */
    public static void clear(ServerPlayer player) {
        if (ACTIVE.remove(player.getUUID()) != null) {
            PublicAppearance.sync(player, MartialData.get(player));
        }
    }

    public static void clearRuntime() {
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Presence is checked before and after projectedPath because that call removes an expired
        // entry without resyncing; the difference reveals the lapse.
        boolean hadProjection = ACTIVE.containsKey(player.getUUID());
        projectedPath(player);
        if (hadProjection && !ACTIVE.containsKey(player.getUUID())) {
            PublicAppearance.sync(player, MartialData.get(player));
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Zero-damage hits leave the disguise in place.
        if (event.getInflictedDamage() <= 0.0f) return;
        // Dealing damage (directly or through owned companions) or taking it ends the disguise.
        OwnedCompanions.responsiblePlayer(event.getSource()).ifPresent(AuraDisguiseService::clear);
        if (event.getEntity() instanceof ServerPlayer victim) clear(victim);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearRuntime();
    }
}
