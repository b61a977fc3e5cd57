/*
 * Rate-limits and deduplicates overlay status messages per player, sending at most one per player
 * per tick. status, transition and the cooldown variants each turn a message into a pending offer
 * keyed by FeedbackKey. An offer is dropped at once when a stamp shows the same state was already
 * displayed. tick must run every server tick: it prunes expired entries, sends each player's best
 * pending offer within a minimum gap that only a higher priority may break, and stamps what was
 * shown. All state sits in static maps bound to one server and its thread, so clearAll must run
 * before a different server can use the class.
 */
package com.jalvilix.martialarts.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-owned arbitration for sparse, session-local player status messages.
 * Callers submit semantic facts; this class owns stamps, timing, priority,
 * pending replacement, flushing and server lifecycle cleanup.
 */
public final class PlayerFeedback {
    public static final int GLOBAL_FLOOR_TICKS = 4; // Five messages per second unless a higher priority interrupts.
    /**
     * Window for THROTTLED repeats: an identical status sent at tick 100 is suppressed through
     * tick 139 and may be queued again from tick 140.
     */
    public static final int FIXED_STATUS_REPEAT_TICKS = 40;
    /**
     * 1200 ticks. A stamp is dropped after this long untouched, and so is a player's whole state
     * once nothing is pending.
     */
    public static final int STAMP_TTL_TICKS = 20 * 60;
    /**
     * A queued offer not sent within 20 ticks of being queued is discarded rather than shown late.
     */
    public static final int PENDING_TTL_TICKS = 20;
    /**
     * Per-player caps. Past them, the least recently used stamp is evicted, or the lowest-priority
     * pending offer, oldest first among equals.
     */
    public static final int MAX_STAMPS_PER_PLAYER = 64;
    public static final int MAX_PENDING_PER_PLAYER = 8;

    /**
     * Shared token for status calls that give none, so every such call on a key compares equal and
     * is limited only by time.
     */
    private static final Object FIXED_STATUS = new Object();
    /**
     * Keyed by player UUID, so entries outlive the ServerPlayer object; they are removed by tick,
     * clear or clearAll.
     */
    private static final Map<UUID, PlayerState> PLAYERS = new LinkedHashMap<>();

    /**
     * Bound by the first server that passes the thread check and released only by clearAll; any
     * other server is refused while one is bound.
     */
    private static MinecraftServer ownerServer;
    /**
     * Grows with each queued offer. Among offers of equal priority, the newer one is sent first
     * and the older one is evicted first.
     */
    private static long nextSequence;

    private PlayerFeedback() {}

    public static FeedbackKey key(String family, String subject) {
        return new FeedbackKey(family, subject);
    }

    /** Repeats an unchanged message at most once per fixed 40-tick window. */
    public static void status(ServerPlayer player, FeedbackKey key,
                              Priority priority, Component message) {
        status(player, key, FIXED_STATUS, priority, message);
    }

    /** Repeats a caller-defined unchanged state at most once per fixed window. */
    public static void status(ServerPlayer player, FeedbackKey key, Object stateToken,
                              Priority priority, Component message) {
        offer(player, key, stateToken, RepeatPolicy.THROTTLED, priority, message);
    }

    /** Submits a cooldown using the authoritative readyAt game tick. */
    public static void cooldownTicks(ServerPlayer player, FeedbackKey key, long readyAtGameTick,
                                     Priority priority, Component message) {
        MinecraftServer server = requireServerThread(player);
        long now = server.overworld().getGameTime();
        long remaining = positiveDifference(readyAtGameTick, now);
        // A ready time at or before now means the cooldown is over, so nothing is queued.
        if (remaining == 0L) return;

        // Rounds up to whole seconds: 21 ticks left gives (20 / 20) + 1 = 2, and 20 ticks gives 1,
        // so a running cooldown never shows zero.
        long seconds = ((remaining - 1L) / 20L) + 1L;
        // The token holds the rounded seconds, so a new message is shown each time the displayed
        // second changes, while repeat calls within the same second are suppressed.
        offerChecked(player, key, new CooldownToken(ClockKind.GAME_TICK, readyAtGameTick, seconds),
                RepeatPolicy.TOKEN_CHANGE, priority, message, server, now);
    }

    /** Builds the message after rounding, so its copy matches its stamp exactly. */
    public static void cooldownTicks(ServerPlayer player, FeedbackKey key, long readyAtGameTick,
                                     Priority priority, LongFunction<Component> messageFactory) {
        MinecraftServer server = requireServerThread(player);
        long now = server.overworld().getGameTime();
        long remaining = positiveDifference(readyAtGameTick, now);
        if (remaining == 0L) return;

        long seconds = ((remaining - 1L) / 20L) + 1L;
        // The factory receives the same rounded seconds stored in the token; a null factory or a
        // null result throws.
        Component message = Objects.requireNonNull(
                Objects.requireNonNull(messageFactory, "messageFactory").apply(seconds),
                "cooldown message");
        offerChecked(player, key, new CooldownToken(ClockKind.GAME_TICK, readyAtGameTick, seconds),
                RepeatPolicy.TOKEN_CHANGE, priority, message, server, now);
    }

    /** Submits a cooldown using the authoritative readyAt epoch-millisecond timestamp. */
    public static void cooldownMillis(ServerPlayer player, FeedbackKey key, long readyAtMillis,
                                      Priority priority, Component message) {
        MinecraftServer server = requireServerThread(player);
        long remaining = positiveDifference(readyAtMillis, System.currentTimeMillis());
        if (remaining == 0L) return;

        // Same round-up in milliseconds: 1500 ms left gives (1499 / 1000) + 1 = 2 seconds.
        long seconds = ((remaining - 1L) / 1000L) + 1L;
        // Only readiness uses the wall clock; queueing and stamp ages still use overworld game
        // time, as every other offer does.
        offerChecked(player, key, new CooldownToken(ClockKind.WALL_CLOCK, readyAtMillis, seconds),
                RepeatPolicy.TOKEN_CHANGE, priority, message, server, server.overworld().getGameTime());
    }

    /** Builds the wall-clock-seconds-rounded cooldown message. */
    public static void cooldownMillis(ServerPlayer player, FeedbackKey key, long readyAtMillis,
                                      Priority priority, LongFunction<Component> messageFactory) {
        MinecraftServer server = requireServerThread(player);
        long remaining = positiveDifference(readyAtMillis, System.currentTimeMillis());
        if (remaining == 0L) return;

        long seconds = ((remaining - 1L) / 1000L) + 1L;
        Component message = Objects.requireNonNull(
                Objects.requireNonNull(messageFactory, "messageFactory").apply(seconds),
                "cooldown message");
        offerChecked(player, key, new CooldownToken(ClockKind.WALL_CLOCK, readyAtMillis, seconds),
                RepeatPolicy.TOKEN_CHANGE, priority, message, server, server.overworld().getGameTime());
    }

    /** Displays only when the caller-provided transition token differs from its last stamp. */
    public static void transition(ServerPlayer player, FeedbackKey key, Object transitionToken,
                                  Priority priority, Component message) {
        // The shown token is stamped as TOKEN_CHANGE with no time limit, so an equal token stays
        // silent until that stamp is pruned or evicted; tokens are compared with equals.
        offer(player, key, transitionToken, RepeatPolicy.TOKEN_CHANGE, priority, message);
    }

    /** Sends at most the highest-priority queued message and expires old stamps. */
    public static void tick(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        requireServerThread(server);
        long now = server.overworld().getGameTime();

        Iterator<Map.Entry<UUID, PlayerState>> states = PLAYERS.entrySet().iterator();
        while (states.hasNext()) {
            PlayerState state = states.next().getValue();
            // Runs before pruning, so a backwards clock resets the state before any ages are
            // judged against the old timeline.
            state.observe(now);
            state.prune(now);
            flush(state, server, now);
            // A player's state is dropped only once nothing is pending and it has been idle longer
            // than the stamp lifetime, so throttling survives short gaps.
            if (state.pending.isEmpty() && elapsed(now, state.lastTouchedAt) > STAMP_TTL_TICKS) {
                states.remove();
            }
        }
    }

    /** Removes all queued and throttle state for a player. */
    public static void clear(ServerPlayer player) {
        requireServerThread(player);
        PLAYERS.remove(player.getUUID());
    }

    /** Removes every queued/stamped session message and releases the owning server. */
    public static void clearAll() {
        // The thread check runs only while a server is bound; with none bound, the reset may run
        // from any thread.
        if (ownerServer != null) requireServerThread(ownerServer);
        PLAYERS.clear();
        ownerServer = null;
        nextSequence = 0L;
    }

    private static void offer(ServerPlayer player, FeedbackKey key, Object token,
                              RepeatPolicy repeatPolicy, Priority priority, Component message) {
        MinecraftServer server = requireServerThread(player);
        offerChecked(player, key, token, repeatPolicy, priority, message,
                server, server.overworld().getGameTime());
    }

    private static void offerChecked(ServerPlayer player, FeedbackKey key, Object token,
                                     RepeatPolicy repeatPolicy, Priority priority,
                                     Component message, MinecraftServer server, long now) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(repeatPolicy, "repeatPolicy");
        Objects.requireNonNull(priority, "priority");
        Objects.requireNonNull(message, "message");
        // Refuses a player whose server is not the one just bound, so offers never mix servers.
        if (player.level().getServer() != server) {
            throw new IllegalArgumentException("Feedback player is not owned by this server");
        }

        PlayerState state = PLAYERS.computeIfAbsent(player.getUUID(), ignored -> new PlayerState(now));
        state.observe(now);
        state.lastTouchedAt = now;

        // stamps is access-ordered, so this lookup also marks the key as recently used and
        // protects it from eviction.
        Stamp stamp = state.stamps.get(key);
        if (stamp != null) {
            // Each offer refreshes the stamp's age, so a TOKEN_CHANGE state that is offered
            // steadily stays suppressed past the stamp lifetime.
            stamp.lastTouchedAt = now;
            if (stamp.suppresses(token, repeatPolicy, now)) {
                // The shown state is current again, so an older queued offer for this key is stale.
                state.pending.remove(key);
                return;
            }
        }

        PendingOffer offered = new PendingOffer(player, key, token, repeatPolicy,
                priority, message.copy(), now, nextSequence++);
        // Replaces any earlier offer under the same key, so only the latest message per key waits.
        state.pending.put(key, offered);
        state.trimPending();
    }

    private static void flush(PlayerState state, MinecraftServer server, long now) {
        // Preserve the global floor even for an exceptional priority.
        if (state.lastSentAt == now) return;

        PendingOffer pending;
        // Discards queued offers whose state has since been stamped as shown, stopping at the
        // first one that would change what the player sees.
        while ((pending = state.bestPending(server, now)) != null) {
            Stamp stamp = state.stamps.get(pending.key());
            if (stamp == null || !stamp.suppresses(pending.token(), pending.repeatPolicy(), now)) {
                break;
            }
            // The current state was already seen after this offer was queued.
            state.pending.remove(pending.key());
        }
        if (pending == null) return;

        // With no earlier send, or after a backwards gap, elapsed returns Long.MAX_VALUE, so the
        // floor does not apply.
        long sinceLast = elapsed(now, state.lastSentAt);
        // Example: after a CONFIRMATION at tick 100, a WARNING may send at tick 102, but a
        // PROGRESS waits until tick 104; the waiting offer can expire in the meantime.
        if (state.lastSentAt != Long.MIN_VALUE
                && sinceLast < GLOBAL_FLOOR_TICKS
                && pending.priority().ordinal() <= state.lastSentPriority.ordinal()) {
            return; // Equal priority cannot cause a burst; higher priority may punctuate.
        }

        state.pending.remove(pending.key());
        pending.player().sendOverlayMessage(pending.message());
        state.lastSentAt = now;
        state.lastSentPriority = pending.priority();
        state.lastTouchedAt = now;
        // The new stamp records what was shown, so later equal offers are suppressed by
        // offerChecked or by the loop above.
        state.stamps.put(pending.key(), new Stamp(pending.token(), pending.repeatPolicy(), now, now));
        state.trimStamps();
    }

    private static MinecraftServer requireServerThread(ServerPlayer player) {
        MinecraftServer server = Objects.requireNonNull(
                Objects.requireNonNull(player, "player").level().getServer(), "player server");
        requireServerThread(server);
        return server;
    }

    private static void requireServerThread(MinecraftServer server) {
        // State lives in static maps with no synchronization, so any access off the server thread
        // is refused.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Player feedback accessed off the server thread");
        }
        // A new server would otherwise inherit the old session's queues and stamps, so it is
        // refused until clearAll releases the binding.
        if (ownerServer != null && ownerServer != server) {
            throw new IllegalStateException("Player feedback crossed server lifecycle boundaries");
        }
        ownerServer = server;
    }

    private static long positiveDifference(long future, long now) {
        // Returns 0 when the target is now or past. If the subtraction overflows, for example a
        // far-future value against a very negative now, it returns Long.MAX_VALUE instead of a
        // negative number.
        if (future <= now) return 0L;
        long difference = future - now;
        return difference > 0L ? difference : Long.MAX_VALUE;
    }

    private static long elapsed(long now, long then) {
        // Long.MIN_VALUE marks "never", and a negative gap from a clock rewind also returns
        // Long.MAX_VALUE, so both count as long ago.
        if (then == Long.MIN_VALUE) return Long.MAX_VALUE;
        long difference = now - then;
        return difference >= 0L ? difference : Long.MAX_VALUE;
    }

    /** Message severity, lowest first. */
    public enum Priority {
        /**
         * Declaration order is the ranking used by flush, beats and trimPending, so reordering the
         * constants changes which messages win.
         */
        AMBIENT,
        PROGRESS,
        CONFIRMATION,
        WARNING,
        CRITICAL
    }

    private enum RepeatPolicy {
        /**
         * THROTTLED suppresses an equal token only for FIXED_STATUS_REPEAT_TICKS; TOKEN_CHANGE
         * suppresses it for as long as the stamp lives.
         */
        THROTTLED,
        TOKEN_CHANGE
    }

    private enum ClockKind {
        GAME_TICK,
        WALL_CLOCK
    }

    /**
     * Record equality covers all three fields, so a new readyAt or a new rounded second makes a
     * different token.
     */
    private record CooldownToken(ClockKind clock, long readyAt, long secondsRemaining) {}

    /** A semantic stamp namespace and subject, not a stored localization key. */
    public record FeedbackKey(String family, String subject) {
        public FeedbackKey {
            family = requirePart(family, "family");
            subject = requirePart(subject, "subject");
        }

        private static String requirePart(String value, String name) {
            Objects.requireNonNull(value, name);
            // Keys are built from the trimmed parts, so " fire" and "fire" name the same key.
            String trimmed = value.trim();
            if (trimmed.isEmpty()) {
                throw new IllegalArgumentException("Feedback " + name + " must not be blank");
            }
            return trimmed;
        }
    }

    private record PendingOffer(ServerPlayer player, FeedbackKey key, Object token,
                                RepeatPolicy repeatPolicy, Priority priority,
                                Component message, long queuedAt, long sequence) {
        private boolean beats(PendingOffer previous) {
            int priorityOrder = Integer.compare(priority.ordinal(), previous.priority.ordinal());
            return priorityOrder > 0 || (priorityOrder == 0 && sequence > previous.sequence);
        }

        private boolean expired(long now) {
            // Uses >=, so an offer queued at tick 100 counts as expired from tick 120.
            return elapsed(now, queuedAt) >= PENDING_TTL_TICKS;
        }
    }

    private static final class Stamp {
        private final Object token;
        private final RepeatPolicy repeatPolicy;
        private final long sentAt;
        private long lastTouchedAt;

        private Stamp(Object token, RepeatPolicy repeatPolicy, long sentAt, long lastTouchedAt) {
            this.token = token;
            this.repeatPolicy = repeatPolicy;
            this.sentAt = sentAt;
            this.lastTouchedAt = lastTouchedAt;
        }

        private boolean suppresses(Object offeredToken, RepeatPolicy offeredPolicy, long now) {
            // A stamp suppresses only an equal token under the same policy; an offer with a
            // different policy always passes.
            if (!Objects.equals(token, offeredToken) || repeatPolicy != offeredPolicy) {
                return false;
            }
            return offeredPolicy == RepeatPolicy.TOKEN_CHANGE
                    || elapsed(now, sentAt) < FIXED_STATUS_REPEAT_TICKS;
        }
    }

    private static final class PlayerState {
        /**
         * Access order (true) makes iteration start at the least recently used key, which
         * trimStamps removes first.
         */
        private final LinkedHashMap<FeedbackKey, Stamp> stamps = new LinkedHashMap<>(16, 0.75f, true);
        private final LinkedHashMap<FeedbackKey, PendingOffer> pending = new LinkedHashMap<>();
        /**
         * Long.MIN_VALUE means nothing has been sent yet, which flush checks and elapsed treats as
         * infinitely long ago.
         */
        private long lastSentAt = Long.MIN_VALUE;
        private Priority lastSentPriority = Priority.AMBIENT;
        private long lastTouchedAt;
        private long lastObservedAt;

        private PlayerState(long now) {
            lastTouchedAt = now;
            lastObservedAt = now;
        }

        private void observe(long now) {
            if (now < lastObservedAt) {
                // The world clock went backwards. State from the older
                // timeline is dropped so nothing stays suppressed indefinitely.
                stamps.clear();
                pending.clear();
                lastSentAt = Long.MIN_VALUE;
                lastSentPriority = Priority.AMBIENT;
                lastTouchedAt = now;
            }
            lastObservedAt = now;
        }

        private void prune(long now) {
            // Stamps age from their last touch, so a stamp that keeps being offered survives;
            // pending offers age from when they were queued.
            stamps.entrySet().removeIf(entry -> elapsed(now, entry.getValue().lastTouchedAt) > STAMP_TTL_TICKS);
            pending.entrySet().removeIf(entry -> entry.getValue().expired(now));
            trimStamps();
            trimPending();
        }

        private void trimStamps() {
            Iterator<FeedbackKey> keys = stamps.keySet().iterator();
            // Removes from the head, where the least recently accessed stamps sit, until at most
            // 64 remain.
            while (stamps.size() > MAX_STAMPS_PER_PLAYER && keys.hasNext()) {
                keys.next();
                keys.remove();
            }
        }

        private PendingOffer bestPending(MinecraftServer server, long now) {
            // Also drops offers whose player now reports a server other than the one flushing.
            pending.entrySet().removeIf(entry -> entry.getValue().expired(now)
                    || entry.getValue().player().level().getServer() != server);
            PendingOffer best = null;
            for (PendingOffer candidate : pending.values()) {
                if (best == null || candidate.beats(best)) best = candidate;
            }
            return best;
        }

        private void trimPending() {
            // Each pass removes the lowest-priority offer, choosing the smallest sequence among
            // equals, until at most 8 remain.
            while (pending.size() > MAX_PENDING_PER_PLAYER) {
                FeedbackKey worstKey = null;
                PendingOffer worst = null;
                for (Map.Entry<FeedbackKey, PendingOffer> entry : pending.entrySet()) {
                    PendingOffer candidate = entry.getValue();
                    if (worst == null
                            || candidate.priority().ordinal() < worst.priority().ordinal()
                            || (candidate.priority() == worst.priority()
                            && candidate.sequence() < worst.sequence())) {
                        worstKey = entry.getKey();
                        worst = candidate;
                    }
                }
                if (worstKey == null) return;
                pending.remove(worstKey);
            }
        }
    }
}
