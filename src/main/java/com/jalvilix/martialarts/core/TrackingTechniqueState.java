/*
 * Tracks who each player has fought, and lets a caster periodically sense the direction and rough
 * distance of one of those opponents. PvP contact writes a trace into both players' books; each
 * trace expires, and a book holds at most eight. A caster may pin a target with select; otherwise
 * start picks one from the selection, the lock-on target, the duel opponent or the freshest trace,
 * and stores an ActiveTrace indexed both by caster and by target. tick, called per caster, ends
 * the track on expiry or invalid state, and otherwise emits a pulse every PULSE_INTERVAL_TICKS.
 * All state lives in static unsynchronized HashMaps keyed by player UUID and timed in overworld
 * game ticks, and forget and disconnect remove a leaving player from them.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.worldgen.smallworld.DimensionSafety;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class TrackingTechniqueState {
    /**
     * Length of one tracking episode: 1200 ticks, shown to both players as 1200 / 20 = 60 seconds.
     */
    public static final int ACTIVE_TICKS = 1200;
    /**
     * A trace stays usable for 12000 ticks (600 seconds) after the latest contact between the
     * pair.
     */
    public static final int TRACE_MEMORY_TICKS = 12000;
    /**
     * Each PvP contact keeps both players flagged as in combat for 240 ticks (12 seconds).
     */
    public static final int RECENT_PVP_COMBAT_TICKS = 240;
    /**
     * Pulses arrive every 80 ticks (4 seconds) after the first one.
     */
    private static final int PULSE_INTERVAL_TICKS = 80;
    private static final int MAX_TRACES_PER_PLAYER = 8;
    /**
     * Horizontal tracking range is chosen by the caster's realm, and halved when the target's
     * realm is higher.
     */
    private static final double CORE_FORMATION_RANGE = 2048.0;
    private static final double NASCENT_SOUL_RANGE = 4096.0;

    /**
     * Owner UUID mapped to a book of other player UUID to the tick at which that trace expires.
     */
    private static final Map<UUID, Map<UUID, Long>> TRACES = new HashMap<>();
    /**
     * Caster mapped to an explicitly chosen target; it has no expiry of its own and is re-checked
     * each time it is read.
     */
    private static final Map<UUID, UUID> SELECTED = new HashMap<>();
    /**
     * At most one running episode per caster.
     */
    private static final Map<UUID, ActiveTrace> ACTIVE = new HashMap<>();
    /**
     * Reverse index of ACTIVE, from target to the casters tracking it; start adds to it and
     * removeActive removes from it, so the two maps stay in step.
     */
    private static final Map<UUID, Set<UUID>> TRACKERS_BY_TARGET = new HashMap<>();
    private static final Map<UUID, Long> PVP_COMBAT_UNTIL = new HashMap<>();

    private TrackingTechniqueState() {}

    /**
     * Traces are written in both directions, so either fighter can later track the other. The self
     * check compares references, and both players get the same window end.
     */
    public static void recordPvpContact(ServerPlayer attacker, ServerPlayer victim) {
        if (attacker == victim) return;
        long now = serverTime(attacker.level().getServer());
        remember(attacker.getUUID(), victim.getUUID(), now);
        remember(victim.getUUID(), attacker.getUUID(), now);
        long until = now + RECENT_PVP_COMBAT_TICKS;
        PVP_COMBAT_UNTIL.put(attacker.getUUID(), until);
        PVP_COMBAT_UNTIL.put(victim.getUUID(), until);
    }

    /**
     * Expired windows are removed lazily here. The check is strictly greater, so at the tick equal
     * to the stored end the player no longer counts as in combat.
     */
    public static boolean inRecentPvpCombat(ServerPlayer player) {
        long now = serverTime(player.level().getServer());
        Long until = PVP_COMBAT_UNTIL.get(player.getUUID());
        if (until == null) return false;
        if (until > now) return true;
        PVP_COMBAT_UNTIL.remove(player.getUUID());
        return false;
    }

    /**
     * Drops only the combat windows; traces, selections and running tracks are kept.
     */
    public static void clearTransientCombat() {
        PVP_COMBAT_UNTIL.clear();
    }

    /**
     * Returns 1 on success and 0 on failure, as a command result. The target must be eligible,
     * meaning it has an unexpired trace or is the duel opponent. The stored choice has no expiry
     * and is validated again whenever selectedTarget reads it.
     */
    public static int select(ServerPlayer caster, ServerPlayer target) {
        if (!ImmortalTechnique.THOUSAND_MILE_TRACKING.unlockedFor(MartialData.get(caster))) {
            caster.sendSystemMessage(Component.translatable("message.martialarts.tracking_not_learned").withStyle(ChatFormatting.RED));
            return 0;
        }
        long now = serverTime(caster.level().getServer());
        if (!eligible(caster, target, now)) {
            caster.sendSystemMessage(Component.translatable("message.martialarts.tracking_no_trace", target.getName()).withStyle(ChatFormatting.RED));
            return 0;
        }
        SELECTED.put(caster.getUUID(), target.getUUID());
        caster.sendSystemMessage(Component.translatable("message.martialarts.tracking_selected", target.getName()).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Returns 1 and sends the message even when nothing was selected.
     */
    public static int clearSelection(ServerPlayer caster) {
        SELECTED.remove(caster.getUUID());
        caster.sendSystemMessage(Component.translatable("message.martialarts.tracking_selection_cleared").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * selectedTarget removes a selection that is no longer eligible, so asking for status can
     * itself clear it.
     */
    public static int status(ServerPlayer caster) {
        ServerPlayer target = selectedTarget(caster);
        if (target == null) {
            caster.sendSystemMessage(Component.translatable("message.martialarts.tracking_selection_none").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        caster.sendSystemMessage(Component.translatable("message.martialarts.tracking_selection_status", target.getName()).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Same checks that start performs, but resolveTarget still prunes expired traces and stale
     * selections as a side effect.
     */
    public static boolean canStart(ServerPlayer caster) {
        return validCaster(caster) && resolveTarget(caster) != null;
    }

    /**
     * Any running episode is ended silently first, so a caster never has two entries in
     * TRACKERS_BY_TARGET. The first pulse comes 20 ticks after start; for example, starting at
     * tick 1000 gives endsAt 2200 and a first pulse at 1020.
     */
    public static void start(ServerPlayer caster) {
        ServerPlayer target = resolveTarget(caster);
        if (target == null || !validCaster(caster)) return;
        stopCaster(caster, false, null);
        long now = serverTime(caster.level().getServer());
        ActiveTrace active = new ActiveTrace(target.getUUID(), now + ACTIVE_TICKS, now + 20);
        ACTIVE.put(caster.getUUID(), active);
        TRACKERS_BY_TARGET.computeIfAbsent(target.getUUID(), ignored -> new HashSet<>()).add(caster.getUUID());
        caster.sendSystemMessage(Component.translatable("message.martialarts.tracking_started", target.getName(), ACTIVE_TICKS / 20)
                .withStyle(ChatFormatting.GOLD));
        target.sendSystemMessage(Component.translatable("message.martialarts.tracking_warning", caster.getName(), ACTIVE_TICKS / 20)
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Checks run in a fixed order: caster validity, expiry, target online and valid, sealed
     * dimension, and then pulse throttling. A failed check stops the episode before any pulse is
     * sent.
     */
    public static void tick(ServerPlayer caster) {
        ActiveTrace active = ACTIVE.get(caster.getUUID());
        if (active == null) return;
        if (!validCaster(caster)) {
            stopCaster(caster, true, "message.martialarts.tracking_faded");
            return;
        }
        MinecraftServer server = caster.level().getServer();
        long now = serverTime(server);
        if (now >= active.endsAt) {
            stopCaster(caster, true, "message.martialarts.tracking_complete");
            return;
        }
        ServerPlayer target = server.getPlayerList().getPlayer(active.targetId);
        if (!validTarget(caster, target)) {
            stopCaster(caster, true, "message.martialarts.tracking_severed");
            return;
        }
        if (isSealedWorld(caster) || isSealedWorld(target)) {
            stopCaster(caster, true, "message.martialarts.tracking_severed");
            return;
        }
        // Between pulses the method returns here after the validity checks, so an invalid state
        // still ends the episode on the very next tick.
        if (now < active.nextPulseAt) return;
        active.nextPulseAt = now + PULSE_INTERVAL_TICKS;
        // Rounds the remaining time up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2.
        long secondsLeft = Math.max(0L, (active.endsAt - now + 19L) / 20L);
        sendPulse(caster, target, active.endsAt, secondsLeft);
    }

    /**
     * notify decides whether the caster sees the faded message; nothing is sent if no episode was
     * running.
     */
    public static void clearActive(ServerPlayer caster, boolean notify) {
        stopCaster(caster, notify, "message.martialarts.tracking_faded");
    }

    /**
     * Removes the player from every structure: as a caster, as a tracked target, as the owner of a
     * book, as an entry in other books and as someone else's selected target.
     */
    public static void forget(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PVP_COMBAT_UNTIL.remove(playerId);
        stopCaster(player, false, null);
        // Copies the tracker set because stopCaster and removeActive change and may delete the
        // live set while it is being iterated.
        Set<UUID> trackers = new HashSet<>(TRACKERS_BY_TARGET.getOrDefault(playerId, Set.of()));
        for (UUID casterId : trackers) {
            ServerPlayer caster = player.level().getServer().getPlayerList().getPlayer(casterId);
            // Trackers who are offline have their entry dropped without any message.
            if (caster != null) stopCaster(caster, true, "message.martialarts.tracking_severed");
            else removeActive(casterId);
        }
        TRACKERS_BY_TARGET.remove(playerId);
        TRACES.remove(playerId);
        TRACES.values().forEach(book -> book.remove(playerId));
        // Books emptied by the line above are dropped, so every stored book stays non-empty.
        TRACES.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        SELECTED.remove(playerId);
        SELECTED.entrySet().removeIf(entry -> entry.getValue().equals(playerId));
    }

    /**
     * Like forget, but this player's UUID stays in other players' books and selections, and those
     * entries keep their own expiry.
     */
    public static void disconnect(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PVP_COMBAT_UNTIL.remove(playerId);
        stopCaster(player, false, null);
        Set<UUID> trackers = new HashSet<>(TRACKERS_BY_TARGET.getOrDefault(playerId, Set.of()));
        for (UUID casterId : trackers) {
            ServerPlayer caster = player.level().getServer().getPlayerList().getPlayer(casterId);
            if (caster != null) stopCaster(caster, true, "message.martialarts.tracking_severed");
            else removeActive(casterId);
        }
        TRACKERS_BY_TARGET.remove(playerId);
        TRACES.remove(playerId);
        SELECTED.remove(playerId);
    }

    /**
     * Gives one of three readings. A target in a different level gets other_realm with no bearing.
     * A target beyond range gets too_faint. Otherwise the caster gets a bearing plus a distance
     * band. Example: a realm 4 caster against a realm 5 target has 4096 * 0.5 = 2048 blocks of
     * range.
     */
    private static void sendPulse(ServerPlayer caster, ServerPlayer target, long episodeEndsAt, long secondsLeft) {
        if (caster.level() != target.level()) {
            trackingPulse(caster, target, episodeEndsAt, "other_realm", secondsLeft, Component.translatable(
                    "message.martialarts.tracking_other_realm", target.getName(), secondsLeft)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }

        MartialData casterData = MartialData.get(caster);
        MartialData targetData = MartialData.get(target);
        boolean strongerQuarry = targetData.realm > casterData.realm;
        double maxRange = casterData.realm >= 4
                ? NASCENT_SOUL_RANGE : CORE_FORMATION_RANGE;
        if (strongerQuarry) maxRange *= 0.5D;

        // Distance is horizontal only; height difference is ignored.
        double dx = target.getX() - caster.getX();
        double dz = target.getZ() - caster.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > maxRange) {
            trackingPulse(caster, target, episodeEndsAt, "too_faint", secondsLeft, Component.translatable(
                    "message.martialarts.tracking_too_faint", target.getName(), secondsLeft)
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }

        Component bearing = Component.translatable(directionKey(dx, dz, strongerQuarry));
        Component band = Component.translatable(distanceBandKey(distance));
        // The state string combines bearing and band, so it changes whenever either reading
        // changes.
        trackingPulse(caster, target, episodeEndsAt, "bearing:" + directionKey(dx, dz, strongerQuarry)
                + ":" + distanceBandKey(distance), secondsLeft, Component.translatable(
                "message.martialarts.tracking_pulse", target.getName(), bearing, band, secondsLeft)
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * atan2(dx, -dz) measures clockwise from negative Z, which is north in the game, so +X (east)
     * gives 90 degrees. Adding 22.5 and dividing by 45 centres eight sectors on the compass
     * points, and & 7 folds 360 back to 0. Example: dx 10, dz -10 gives 45 degrees, and floor(67.5
     * / 45) = 1 gives northeast.
     */
    private static String directionKey(double dx, double dz, boolean fourWay) {
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        if (degrees < 0.0D) degrees += 360.0D;
        int index = (int) Math.floor((degrees + 22.5D) / 45.0D) & 7;
        // In four-way mode an odd diagonal index moves up to the next even one: 1 becomes 2
        // (east), 3 becomes 4, 5 becomes 6, and 7 becomes 8 & 7 = 0 (north).
        if (fourWay) index = ((index + 1) / 2 * 2) & 7;
        String suffix = switch (index) {
            case 0 -> "north";
            case 1 -> "northeast";
            case 2 -> "east";
            case 3 -> "southeast";
            case 4 -> "south";
            case 5 -> "southwest";
            case 6 -> "west";
            default -> "northwest";
        };
        return "message.martialarts.tracking_direction." + suffix;
    }

    /**
     * Each band's upper bound is exclusive, so exactly 64 blocks already counts as close. distant
     * can only show when the range is above 2048, that is, for a realm 4 or higher caster whose
     * target is not stronger.
     */
    private static String distanceBandKey(double distance) {
        if (distance < 64.0D) return "message.martialarts.tracking_range.very_close";
        if (distance < 256.0D) return "message.martialarts.tracking_range.close";
        if (distance < 1024.0D) return "message.martialarts.tracking_range.far";
        if (distance < 2048.0D) return "message.martialarts.tracking_range.very_far";
        return "message.martialarts.tracking_range.distant";
    }

    /**
     * An offline target resolves to null, which eligible rejects, so the selection is cleared.
     */
    private static ServerPlayer selectedTarget(ServerPlayer caster) {
        UUID selected = SELECTED.get(caster.getUUID());
        if (selected == null) return null;
        ServerPlayer target = caster.level().getServer().getPlayerList().getPlayer(selected);
        long now = serverTime(caster.level().getServer());
        if (!eligible(caster, target, now)) {
            SELECTED.remove(caster.getUUID());
            return null;
        }
        return target;
    }

    private static ServerPlayer resolveTarget(ServerPlayer caster) {
        // Read before selectedTarget, because that call may delete the entry.
        boolean hadExplicitSelection = SELECTED.containsKey(caster.getUUID());
        ServerPlayer selected = selectedTarget(caster);
        if (selected != null) return selected;
        // An explicit pick that has gone stale yields no target, rather than quietly switching to
        // the lock-on target, the duel opponent or a trace.
        if (hadExplicitSelection) return null;

        LivingEntity locked = LockOnState.target(caster);
        long now = serverTime(caster.level().getServer());
        if (locked instanceof ServerPlayer lockedPlayer && eligible(caster, lockedPlayer, now)) {
            return lockedPlayer;
        }

        ServerPlayer opponent = DuelManager.opponentOf(caster);
        if (eligible(caster, opponent, now)) return opponent;

        // Falls back to the traces. Sorting by expiry in descending order puts the most recent
        // contact first, since every expiry is contact time plus the same memory length. Offline
        // players map to null and are filtered out.
        Map<UUID, Long> book = TRACES.get(caster.getUUID());
        if (book == null) return null;
        prune(book, now);
        return book.entrySet().stream()
                .sorted(Map.Entry.<UUID, Long>comparingByValue(Comparator.reverseOrder()))
                .map(entry -> caster.level().getServer().getPlayerList().getPlayer(entry.getKey()))
                .filter(target -> eligible(caster, target, now))
                .findFirst()
                .orElse(null);
    }

    /**
     * A duel opponent qualifies without a trace. A missing trace defaults to Long.MIN_VALUE, so it
     * counts as expired. Expired entries are deleted here, and an emptied book is removed too.
     */
    private static boolean eligible(ServerPlayer caster, ServerPlayer target, long now) {
        if (!validTarget(caster, target)) return false;
        if (DuelManager.isOpponent(caster, target)) return true;
        Map<UUID, Long> book = TRACES.get(caster.getUUID());
        if (book == null) return false;
        long expiresAt = book.getOrDefault(target.getUUID(), Long.MIN_VALUE);
        if (expiresAt <= now) {
            book.remove(target.getUUID());
            if (book.isEmpty()) TRACES.remove(caster.getUUID());
            return false;
        }
        return true;
    }

    private static boolean validCaster(ServerPlayer caster) {
        return caster != null
                && caster.isAlive()
                && !caster.isSpectator()
                && !caster.isCreative()
                && !MartialData.get(caster).gender.isBlank()
                && MartialData.get(caster).auraOn
                && !isSealedWorld(caster);
    }

    /**
     * Alliance is checked in both directions, so either side's alliance rules out the target.
     */
    private static boolean validTarget(ServerPlayer caster, ServerPlayer target) {
        return target != null
                && target != caster
                && target.isAlive()
                && !target.isSpectator()
                && !target.isCreative()
                && !MartialData.get(target).gender.isBlank()
                && !caster.isAlliedTo(target)
                && !target.isAlliedTo(caster)
                && !isSealedWorld(target);
    }

    private static boolean isSealedWorld(ServerPlayer player) {
        return player != null
                && DimensionSafety.isSpatiallySealed(player.level().dimension());
    }

    /**
     * Pruning first keeps expired entries from counting toward the cap. Eviction happens only when
     * a new target would push a full book past eight; then the entry with the earliest expiry
     * goes. A known target just has its expiry refreshed.
     */
    private static void remember(UUID owner, UUID target, long now) {
        Map<UUID, Long> book = TRACES.computeIfAbsent(owner, ignored -> new HashMap<>());
        prune(book, now);
        if (!book.containsKey(target) && book.size() >= MAX_TRACES_PER_PLAYER) {
            UUID oldest = book.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest != null) {
                book.remove(oldest);
            }
        }
        book.put(target, now + TRACE_MEMORY_TICKS);
    }

    /**
     * Uses the same at-or-before comparison as eligible, so both agree on the tick at which a
     * trace expires.
     */
    private static void prune(Map<UUID, Long> book, long now) {
        book.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    /**
     * Notifies only when an episode was actually removed and a message key was given.
     */
    private static void stopCaster(ServerPlayer caster, boolean notify, String messageKey) {
        ActiveTrace removed = removeActive(caster.getUUID());
        if (removed != null && notify && messageKey != null) {
            PlayerFeedback.transition(caster, PlayerFeedback.key("tracking", "stopped"),
                    caster.level().getGameTime(), PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable(messageKey).withStyle(ChatFormatting.GRAY));
        }
    }

    private static void trackingPulse(ServerPlayer caster, ServerPlayer target, long episodeEndsAt, String state,
                                      long secondsLeft, Component message) {
        // The token joins target, episode end, state and seconds left.
        PlayerFeedback.status(caster, PlayerFeedback.key("tracking", "pulse"), target.getUUID()
                + ":" + episodeEndsAt + ":" + state + ":" + secondsLeft, PlayerFeedback.Priority.PROGRESS, message);
    }

    /**
     * Returns null when the caster had no episode. Otherwise it also detaches the caster from the
     * reverse index and drops an emptied tracker set.
     */
    private static ActiveTrace removeActive(UUID casterId) {
        ActiveTrace removed = ACTIVE.remove(casterId);
        if (removed == null) return null;
        Set<UUID> trackers = TRACKERS_BY_TARGET.get(removed.targetId);
        if (trackers != null) {
            trackers.remove(casterId);
            if (trackers.isEmpty()) TRACKERS_BY_TARGET.remove(removed.targetId);
        }
        return removed;
    }

    /**
     * Every stored deadline uses the overworld clock, so values compare the same way whatever
     * dimension a player is in.
     */
    private static long serverTime(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * endsAt is fixed when the episode starts; tick moves nextPulseAt forward after each pulse.
     */
    private static final class ActiveTrace {
        private final UUID targetId;
        private final long endsAt;
        private long nextPulseAt;

        private ActiveTrace(UUID targetId, long endsAt, long nextPulseAt) {
            this.targetId = targetId;
            this.endsAt = endsAt;
            this.nextPulseAt = nextPulseAt;
        }
    }
}
