/*
 * Keeps forced-chunk tickets for Void Passage endpoints in step with the saved passage data, using
 * server ticks to drain two bounded queues: reconcile, which decides whether an endpoint's chunks
 * should be forced or released, and audit, which re-checks the pattern of an endpoint already
 * ticketed. A sweep every INTEGRITY_SWEEP_TICKS re-queues ticketed, allowed and damaged endpoints.
 * allowedEndpointIds picks which linked endpoints fit the owner, dimension and global budgets,
 * cached by data graph version. Releases that throw are kept in PENDING_RELEASES, still count
 * against budgets, and are retried. All state is static; beginReconciliation or clearRuntime
 * resets it.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.worldgen.smallworld.DimensionSafety;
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
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;

import org.slf4j.Logger;

/** Runtime chunk-loading tickets for Void Passage endpoints. */
public final class VoidPassageChunkLoading {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Block radius around the eye. With 3 the footprint spans 7 blocks per axis, so it touches at
     * most two chunks per axis, up to 2x2 chunks.
     */
    private static final int FOOTPRINT_RADIUS = 3;
    /**
     * Also caps audits per tick, so each tick handles at most two audits and two queued
     * reconciles.
     */
    private static final int MAX_RECONCILES_PER_TICK = 2;
    /**
     * Measured in overworld game time.
     */
    private static final int INTEGRITY_SWEEP_TICKS = 200;
    /**
     * Audits that find the footprint not fully loaded before the endpoint is marked damaged and
     * released.
     */
    private static final int MAX_AUDIT_ATTEMPTS = 20;
    /**
     * At this count a warning is logged once; later retries come only from the integrity sweep.
     */
    private static final int MAX_RELEASE_ATTEMPTS = 20;
    /**
     * Damaged endpoints queued for audit per call to queueRepairChecks.
     */
    private static final int MAX_REPAIR_CHECKS_PER_SWEEP = 16;

    /** Maximum number of endpoints per owner that can be online together. */
    public static final int MAX_ENDPOINTS_PER_OWNER = 8;
    /** Maximum number of endpoints per dimension that can be online together. */
    public static final int MAX_ENDPOINTS_PER_DIMENSION = 32;
    /** Maximum number of endpoints that can be online globally. Each requests up to a 2x2 chunk footprint from the ticket controller. */
    public static final int MAX_ENDPOINTS_GLOBAL = 64;

    /**
     * Tickets are owned by the endpoint's eye BlockPos. On load, persisted tickets go to
     * validatePersistedTickets, which drops them all.
     */
    private static final TicketController TICKETS = new TicketController(
            Identifier.fromNamespaceAndPath("martialarts", "void_passage_endpoints"),
            VoidPassageChunkLoading::validatePersistedTickets);
    /**
     * FIFO of endpoint ids to reconcile; QUEUED_RECONCILE mirrors its contents so an id is queued
     * at most once. Code that removes from one must remove from the other.
     */
    private static final ArrayDeque<String> PENDING_RECONCILE = new ArrayDeque<>();
    private static final Set<String> QUEUED_RECONCILE = new HashSet<>();
    /**
     * Audit queue with the same deque-plus-set pairing as the reconcile queue.
     */
    private static final ArrayDeque<String> PENDING_AUDIT = new ArrayDeque<>();
    private static final Set<String> QUEUED_AUDIT = new HashSet<>();
    /**
     * Ids this class treats as holding tickets, including ids whose release failed.
     */
    private static final Set<String> TICKETED_ENDPOINTS = new HashSet<>();
    private static final Map<String, Integer> AUDIT_ATTEMPTS = new HashMap<>();
    /**
     * Keeps the full endpoint record so a failed release can be retried even after the record is
     * gone from VoidPassageData.
     */
    private static final Map<String, VoidPassageData.Endpoint> PENDING_RELEASES = new HashMap<>();
    private static final Map<String, Integer> RELEASE_ATTEMPTS = new HashMap<>();
    /**
     * Cache key for allowedEndpointCache: server, data instance and graph version. Version -1
     * means no valid cache.
     */
    private static MinecraftServer allowedCacheServer;
    private static VoidPassageData allowedCacheData;
    private static long allowedCacheVersion = -1L;
    private static Set<String> allowedEndpointCache = Set.of();
    /**
     * Server this runtime state was built for; tick rebuilds everything when a different server
     * arrives.
     */
    private static MinecraftServer runtimeServer;
    private static long nextIntegritySweep;
    private static int repairCursor;

    private VoidPassageChunkLoading() {
    }

    /**
     * Must be registered for TICKETS.forceChunk to work.
     */
    public static void register(RegisterTicketControllersEvent event) {
        event.register(TICKETS);
    }

    /**
     * Rebuilds runtime state from saved data without touching chunks directly: it only queues
     * reconciles, which tick then drains two at a time.
     */
    public static void beginReconciliation(MinecraftServer server) {
        runtimeServer = server;
        // Clearing PENDING_RELEASES also forgets releases that failed earlier in this runtime.
        PENDING_RECONCILE.clear();
        QUEUED_RECONCILE.clear();
        PENDING_AUDIT.clear();
        QUEUED_AUDIT.clear();
        TICKETED_ENDPOINTS.clear();
        AUDIT_ATTEMPTS.clear();
        PENDING_RELEASES.clear();
        RELEASE_ATTEMPTS.clear();
        invalidateAllowedCache();
        repairCursor = 0;
        // First sweep runs INTEGRITY_SWEEP_TICKS after rebuild.
        nextIntegritySweep = server.overworld().getGameTime() + INTEGRITY_SWEEP_TICKS;
        VoidPassageData data = VoidPassageData.get(server);
        Set<String> allowed = allowedEndpointIds(server, data);
        List<VoidPassageData.Endpoint> endpoints = new ArrayList<>(data.endpoints());
        // Counts every endpoint with a live link, eligible or not, so the warning can also fire
        // for endpoints dropped as ineligible.
        long linkedEndpoints = endpoints.stream().filter(data::hasLiveLink).count();
        if (linkedEndpoints > allowed.size()) {
            LOGGER.warn(
                    "Void Passage network contains {} linked endpoints; only {} fit the {}/{}/{} online budgets",
                    linkedEndpoints,
                    allowed.size(),
                    MAX_ENDPOINTS_PER_OWNER,
                    MAX_ENDPOINTS_PER_DIMENSION,
                    MAX_ENDPOINTS_GLOBAL
            );
        }
        // Sorting by id makes queue order, and so the order tickets are applied, repeatable.
        endpoints.sort(Comparator.comparing(VoidPassageData.Endpoint::endpointId));
        for (VoidPassageData.Endpoint endpoint : endpoints) {
            // Damaged endpoints are not reconciled here; queueRepairChecks gives them audits
            // instead.
            if (!data.isDamaged(endpoint.endpointId()) && allowed.contains(endpoint.endpointId())) {
                queueReconcile(endpoint.endpointId());
            }
        }
        queueRepairChecks(server, data);
    }

    public static void tick(MinecraftServer server) {
        // Covers the first tick after clearRuntime (runtimeServer is null) and a change of server.
        if (runtimeServer != server) {
            beginReconciliation(server);
        }
        long now = server.overworld().getGameTime();
        if (now >= nextIntegritySweep) {
            nextIntegritySweep = now + INTEGRITY_SWEEP_TICKS;
            // The cache key only tracks graph version, so the sweep drops it to recompute
            // eligibility that depends on level state such as the world border.
            invalidateAllowedCache();
            VoidPassageData data = VoidPassageData.get(server);
            Set<String> allowed = allowedEndpointIds(server, data);
            for (String endpointId : List.copyOf(TICKETED_ENDPOINTS)) {
                // Ticketed ids with a failed release are reconciled, which retries the release;
                // the rest are audited.
                if (PENDING_RELEASES.containsKey(endpointId)) {
                    queueReconcile(endpointId);
                } else {
                    queueAudit(endpointId);
                }
            }
            for (String endpointId : allowed) {
                if (!TICKETED_ENDPOINTS.contains(endpointId) && !data.isDamaged(endpointId)) {
                    queueReconcile(endpointId);
                }
            }
            queueRepairChecks(server, data);
        }
        // Audits run before reconciles. An audit can call reconcileNow itself, so more than two
        // reconciles can happen in one tick.
        int audits = Math.min(MAX_RECONCILES_PER_TICK, PENDING_AUDIT.size());
        for (int i = 0; i < audits; i++) {
            String endpointId = PENDING_AUDIT.removeFirst();
            QUEUED_AUDIT.remove(endpointId);
            auditLoadedEndpoint(server, endpointId);
        }
        for (int i = 0; i < MAX_RECONCILES_PER_TICK && !PENDING_RECONCILE.isEmpty(); i++) {
            String endpointId = PENDING_RECONCILE.removeFirst();
            QUEUED_RECONCILE.remove(endpointId);
            reconcileNow(server, endpointId);
        }
    }

    /**
     * runtimeServer becomes null, so the next tick calls beginReconciliation.
     */
    public static void clearRuntime() {
        runtimeServer = null;
        PENDING_RECONCILE.clear();
        QUEUED_RECONCILE.clear();
        PENDING_AUDIT.clear();
        QUEUED_AUDIT.clear();
        TICKETED_ENDPOINTS.clear();
        AUDIT_ATTEMPTS.clear();
        PENDING_RELEASES.clear();
        RELEASE_ATTEMPTS.clear();
        invalidateAllowedCache();
        nextIntegritySweep = 0L;
        repairCursor = 0;
    }

    /**
     * Checks whether both endpoints can become part of one online link without
     * exceeding the runtime ticket budgets. Both new endpoints are conservatively
     * counted against the first endpoint's owner quota.
     */
    public static boolean linkFitsBudget(
            MinecraftServer server,
            VoidPassageData data,
            VoidPassageData.Endpoint first,
            VoidPassageData.Endpoint second
    ) {
        // An endpoint in a missing or disallowed dimension, or with its footprint outside the
        // world, can never hold tickets, so the link is refused outright.
        if (!metadataEligible(server, first) || !metadataEligible(server, second)) {
            return false;
        }
        Set<String> active = new HashSet<>();
        int proposedOwnerCount = 0;
        Map<String, Integer> proposedDimensions = new HashMap<>();
        // Counts active endpoints: eligible endpoints with a live link. Only first's owner and the
        // two link dimensions are tallied, since only those quotas can grow.
        for (VoidPassageData.Endpoint endpoint : data.endpoints()) {
            if (!data.hasLiveLink(endpoint) || !metadataEligible(server, endpoint)) {
                continue;
            }
            active.add(endpoint.endpointId());
            if (endpoint.ownerId().equals(first.ownerId())) {
                proposedOwnerCount++;
            }
            if (endpoint.dimension().equals(first.dimension()) || endpoint.dimension().equals(second.dimension())) {
                proposedDimensions.merge(endpoint.dimension(), 1, Integer::sum);
            }
        }
        // Failed releases still hold tickets, so they count too; active.add skips any already
        // counted as live.
        for (VoidPassageData.Endpoint endpoint : PENDING_RELEASES.values()) {
            if (!active.add(endpoint.endpointId())) {
                continue;
            }
            if (endpoint.ownerId().equals(first.ownerId())) {
                proposedOwnerCount++;
            }
            if (endpoint.dimension().equals(first.dimension()) || endpoint.dimension().equals(second.dimension())) {
                proposedDimensions.merge(endpoint.dimension(), 1, Integer::sum);
            }
        }

        int added = 0;
        // Only endpoints not already active add load. Example: first's owner has 7 active
        // endpoints and both ends are new, so the owner count becomes 9 > 8 and the link is
        // refused.
        for (VoidPassageData.Endpoint endpoint : List.of(first, second)) {
            if (active.contains(endpoint.endpointId())) {
                continue;
            }
            added++;
            proposedOwnerCount++;
            proposedDimensions.merge(endpoint.dimension(), 1, Integer::sum);
        }
        if (active.size() + added > MAX_ENDPOINTS_GLOBAL) {
            return false;
        }
        if (proposedOwnerCount > MAX_ENDPOINTS_PER_OWNER) {
            return false;
        }
        return proposedDimensions.values().stream().noneMatch(count -> count > MAX_ENDPOINTS_PER_DIMENSION);
    }

    /**
     * Greedy admission over links sorted by endpoint ids: a link is admitted only if every
     * endpoint it would newly add fits all three budgets, so both ends come online or neither
     * does. Endpoints allowed through an earlier link cost nothing. Example: with 63 admitted, a
     * link adding two new endpoints makes 65 > 64 and is skipped, while a later link sharing an
     * allowed endpoint adds one and reaches 64.
     */
    private static Set<String> allowedEndpointIds(MinecraftServer server, VoidPassageData data) {
        if (allowedCacheServer == server && allowedCacheData == data && allowedCacheVersion == data.graphVersion()) {
            return allowedEndpointCache;
        }
        // Collect each eligible link once, ordered by endpoint id.
        record Edge(VoidPassageData.Endpoint first, VoidPassageData.Endpoint second) {
        }
        List<Edge> edges = new ArrayList<>();
        for (VoidPassageData.Endpoint endpoint : data.endpoints()) {
            for (String linkedId : endpoint.links()) {
                VoidPassageData.Endpoint other = data.endpoint(linkedId);
                // The id comparison keeps each link once, from its lower-id endpoint.
                if (data.areLinked(endpoint, other)
                        && metadataEligible(server, endpoint)
                        && metadataEligible(server, other)
                        && endpoint.endpointId().compareTo(other.endpointId()) < 0) {
                    edges.add(new Edge(endpoint, other));
                }
            }
        }
        edges.sort(Comparator.comparing((Edge edge) -> edge.first().endpointId())
                .thenComparing(edge -> edge.second().endpointId()));

        // Failed releases are pre-charged to the budgets, so admitting them later through a link
        // costs nothing extra.
        Set<String> reserved = Set.copyOf(PENDING_RELEASES.keySet());
        int admittedCount = reserved.size();
        Set<String> allowed = new LinkedHashSet<>();
        Map<String, Integer> byOwner = new HashMap<>();
        Map<String, Integer> byDimension = new HashMap<>();
        for (VoidPassageData.Endpoint pending : PENDING_RELEASES.values()) {
            byOwner.merge(pending.ownerId(), 1, Integer::sum);
            byDimension.merge(pending.dimension(), 1, Integer::sum);
        }

        for (Edge edge : edges) {
            List<VoidPassageData.Endpoint> additions = new ArrayList<>(2);
            if (!allowed.contains(edge.first().endpointId())) {
                additions.add(edge.first());
            }
            if (!allowed.contains(edge.second().endpointId())) {
                additions.add(edge.second());
            }
            if (additions.isEmpty()) {
                continue;
            }

            // Reserved endpoints are excluded here so they are not charged twice.
            List<VoidPassageData.Endpoint> quotaAdditions = additions.stream()
                    .filter(addition -> !reserved.contains(addition.endpointId()))
                    .toList();
            if (admittedCount + quotaAdditions.size() > MAX_ENDPOINTS_GLOBAL) {
                continue;
            }

            Map<String, Integer> ownerAdds = new HashMap<>();
            Map<String, Integer> dimensionAdds = new HashMap<>();
            for (VoidPassageData.Endpoint addition : quotaAdditions) {
                ownerAdds.merge(addition.ownerId(), 1, Integer::sum);
                dimensionAdds.merge(addition.dimension(), 1, Integer::sum);
            }
            // Additions are grouped first because both ends of a link may share an owner or
            // dimension; each group total is checked against what is already admitted.
            boolean ownerOverflow = ownerAdds.entrySet().stream()
                    .anyMatch(entry -> byOwner.getOrDefault(entry.getKey(), 0) + entry.getValue() > MAX_ENDPOINTS_PER_OWNER);
            boolean dimensionOverflow = dimensionAdds.entrySet().stream()
                    .anyMatch(entry -> byDimension.getOrDefault(entry.getKey(), 0) + entry.getValue()
                            > MAX_ENDPOINTS_PER_DIMENSION);
            if (ownerOverflow || dimensionOverflow) {
                continue;
            }

            // Reserved endpoints still enter allowed, so they can be re-ticketed, without touching
            // the counters.
            for (VoidPassageData.Endpoint addition : additions) {
                allowed.add(addition.endpointId());
                if (!reserved.contains(addition.endpointId())) {
                    admittedCount++;
                    byOwner.merge(addition.ownerId(), 1, Integer::sum);
                    byDimension.merge(addition.dimension(), 1, Integer::sum);
                }
            }
        }
        allowedCacheServer = server;
        allowedCacheData = data;
        allowedCacheVersion = data.graphVersion();
        // Cached as an immutable copy.
        allowedEndpointCache = Set.copyOf(allowed);
        return allowedEndpointCache;
    }

    /**
     * Null is treated as not ticketed.
     */
    public static boolean reconcileNow(MinecraftServer server, VoidPassageData.Endpoint endpoint) {
        return endpoint != null && reconcileNow(server, endpoint.endpointId());
    }

    /** Invalidates the quota cache, prunes audit attempts of removed endpoints, and queues ticketed, pending and allowed endpoints for reconciliation. */
    public static void graphChanged(MinecraftServer server) {
        VoidPassageData data = VoidPassageData.get(server);
        invalidateAllowedCache();
        // Only attempts for endpoints no longer in the data are dropped.
        AUDIT_ATTEMPTS.keySet().removeIf(endpointId -> data.endpoint(endpointId) == null);
        // Ticketed and pending ids are included so endpoints no longer allowed get reconciled and
        // thereby released.
        Set<String> candidates = new LinkedHashSet<>(TICKETED_ENDPOINTS);
        candidates.addAll(PENDING_RELEASES.keySet());
        candidates.addAll(allowedEndpointIds(server, data));
        for (String endpointId : candidates) {
            queueReconcile(endpointId);
        }
    }

    /**
     * Returns true when every footprint ticket was removed, or when the dimension no longer exists
     * and there is nothing to remove. On failure the endpoint becomes a pending release that stays
     * in TICKETED_ENDPOINTS and keeps counting against budgets, which is why the cache is
     * invalidated. Attempts 1 to 19 are requeued at once; the 20th logs; after that only the sweep
     * retries.
     */
    public static boolean release(MinecraftServer server, VoidPassageData.Endpoint endpoint) {
        if (endpoint == null) {
            return true;
        }
        ServerLevel level = level(server, endpoint.dimension());
        if (level == null) {
            completeRelease(endpoint.endpointId());
            return true;
        }
        boolean released = setFootprintTickets(level, endpoint.pos(), false);
        if (!released) {
            String endpointId = endpoint.endpointId();
            PENDING_RELEASES.put(endpointId, endpoint);
            invalidateAllowedCache();
            TICKETED_ENDPOINTS.add(endpointId);
            int attempts = RELEASE_ATTEMPTS.merge(endpointId, 1, Integer::sum);
            if (attempts < MAX_RELEASE_ATTEMPTS) {
                queueReconcile(endpointId);
            } else if (attempts == MAX_RELEASE_ATTEMPTS) {
                LOGGER.warn("Void Passage ticket {} still could not be fully released after {} attempts; retrying during the periodic integrity sweep", endpointId, attempts);
            }
            return false;
        }
        completeRelease(endpoint.endpointId());
        return true;
    }

    /**
     * Removes the id from every queue and tracking set so no stale reconcile or audit runs for it.
     */
    private static void completeRelease(String endpointId) {
        cancelPendingRelease(endpointId);
        TICKETED_ENDPOINTS.remove(endpointId);
        AUDIT_ATTEMPTS.remove(endpointId);
        QUEUED_RECONCILE.remove(endpointId);
        PENDING_RECONCILE.remove(endpointId);
        QUEUED_AUDIT.remove(endpointId);
        PENDING_AUDIT.remove(endpointId);
    }

    /**
     * The cache is invalidated only if a pending release really existed, since only that changes
     * the budgets.
     */
    private static void cancelPendingRelease(String endpointId) {
        if (PENDING_RELEASES.remove(endpointId) != null) {
            invalidateAllowedCache();
        }
        RELEASE_ATTEMPTS.remove(endpointId);
    }

    public static void markDamagedAndRelease(MinecraftServer server, VoidPassageData.Endpoint endpoint) {
        if (endpoint == null) {
            return;
        }
        // Damage is recorded before release so reconcile and the sweep will not ticket the
        // endpoint again until an audit repairs it.
        VoidPassageData.get(server).markDamaged(endpoint);
        release(server, endpoint);
    }

    public static void afterRuneRemoved(ServerLevel level, VoidPassageData.Endpoint endpoint) {
        verifyLoadedDiagram(level, endpoint);
    }

    /**
     * Looks for endpoints whose eye lies within FOOTPRINT_RADIUS of the trace on the same y level,
     * a 7x7 square, so each returned endpoint's footprint covers the trace. The map removes
     * duplicates by id and keeps discovery order.
     */
    public static List<VoidPassageData.Endpoint> affectedEndpoints(ServerLevel level, BlockPos trace) {
        VoidPassageData data = VoidPassageData.get(level.getServer());
        Map<String, VoidPassageData.Endpoint> affected = new LinkedHashMap<>();
        for (int dx = -FOOTPRINT_RADIUS; dx <= FOOTPRINT_RADIUS; dx++) {
            for (int dz = -FOOTPRINT_RADIUS; dz <= FOOTPRINT_RADIUS; dz++) {
                BlockPos eye = trace.offset(-dx, 0, -dz);
                VoidPassageData.Endpoint endpoint = data.endpointAt(level, eye);
                if (endpoint != null) {
                    affected.put(endpoint.endpointId(), endpoint);
                }
            }
        }
        return List.copyOf(affected.values());
    }

    /**
     * Only reports whether a failed release is recorded for this eye in this dimension; it changes
     * nothing.
     */
    public static boolean releasePendingAt(ServerLevel level, BlockPos eye) {
        String dimension = level.dimension().identifier().toString();
        for (VoidPassageData.Endpoint pending : PENDING_RELEASES.values()) {
            if (pending.dimension().equals(dimension) && pending.pos().equals(eye)) {
                return true;
            }
        }
        return false;
    }

    public static void onRuneChanged(ServerLevel level, BlockPos trace) {
        for (VoidPassageData.Endpoint endpoint : affectedEndpoints(level, trace)) {
            verifyLoadedDiagram(level, endpoint);
        }
    }

    /**
     * Returns true only when the pattern is fully loaded and complete; that clears damage and
     * reconciles, which can still decline tickets over budget. Anything else, including a
     * footprint not fully loaded, marks the endpoint damaged and releases it.
     */
    public static boolean verifyLoadedDiagram(ServerLevel level, VoidPassageData.Endpoint endpoint) {
        if (endpoint == null) {
            return false;
        }
        FormationType.PatternCheck check = FormationType.VOID_PASSAGE.check(level, endpoint.pos());
        if (check.fullyLoaded() && check.complete()) {
            VoidPassageData.get(level.getServer()).clearDamaged(endpoint);
            reconcileNow(level.getServer(), endpoint);
            return true;
        }
        markDamagedAndRelease(level.getServer(), endpoint);
        return false;
    }

    /**
     * Order matters: a missing record finishes any pending release; an ineligible, over-budget or
     * damaged endpoint is released; a loaded but incomplete pattern is damaged; only then are
     * tickets added and the pattern checked again.
     */
    private static boolean reconcileNow(MinecraftServer server, String endpointId) {
        VoidPassageData data = VoidPassageData.get(server);
        VoidPassageData.Endpoint endpoint = data.endpoint(endpointId);
        if (endpoint == null) {
            // The record may be gone while its tickets remain, so the release is retried with the
            // kept record.
            VoidPassageData.Endpoint pendingRelease = PENDING_RELEASES.get(endpointId);
            if (pendingRelease != null) {
                release(server, pendingRelease);
            } else {
                TICKETED_ENDPOINTS.remove(endpointId);
            }
            AUDIT_ATTEMPTS.remove(endpointId);
            return false;
        }

        ServerLevel level = level(server, endpoint.dimension());
        if (level == null || !DimensionSafety.allowsVoidEndpoint(level.dimension()) || !allowedEndpointIds(server, data).contains(endpointId) || data.isDamaged(endpointId) || !footprintWithinWorld(level, endpoint.pos())) {
            release(server, endpoint);
            return false;
        }

        FormationType.PatternCheck check = FormationType.VOID_PASSAGE.check(level, endpoint.pos());
        // Only a fully loaded pattern can be judged incomplete; one not fully loaded goes on to be
        // ticketed so it can load.
        if (check.fullyLoaded() && !check.complete()) {
            markDamagedAndRelease(server, endpoint);
            return false;
        }

        // setFootprintTickets has already rolled back a partial add; release is called to record
        // and retry cleanly.
        if (!setFootprintTickets(level, endpoint.pos(), true)) {
            release(server, endpoint);
            return false;
        }
        // Recording the ticket and then cancelling any pending release moves the endpoint from
        // pending release to plainly ticketed.
        TICKETED_ENDPOINTS.add(endpointId);
        cancelPendingRelease(endpointId);

        // A fresh check is only needed when the first one saw unloaded chunks, since forcing the
        // chunks may have loaded them.
        FormationType.PatternCheck loadedCheck = check.fullyLoaded()
                ? check
                : FormationType.VOID_PASSAGE.check(level, endpoint.pos());
        if (loadedCheck.fullyLoaded() && !loadedCheck.complete()) {
            markDamagedAndRelease(server, endpoint);
            return false;
        }
        if (!loadedCheck.fullyLoaded()) {
            // The footprint is not fully loaded yet; audit it again later
            // instead of judging the pattern now.
            queueAudit(endpointId);
        } else {
            AUDIT_ATTEMPTS.remove(endpointId);
        }
        return true;
    }

    /**
     * Re-checks an endpoint taken from the audit queue, finishing releases, repairing damaged
     * endpoints, or releasing those now ineligible, over budget or incomplete.
     */
    private static void auditLoadedEndpoint(MinecraftServer server, String endpointId) {
        VoidPassageData data = VoidPassageData.get(server);
        VoidPassageData.Endpoint endpoint = data.endpoint(endpointId);
        if (endpoint == null) {
            VoidPassageData.Endpoint pendingRelease = PENDING_RELEASES.get(endpointId);
            if (pendingRelease != null) {
                release(server, pendingRelease);
            } else {
                TICKETED_ENDPOINTS.remove(endpointId);
            }
            AUDIT_ATTEMPTS.remove(endpointId);
            return;
        }
        // reconcileNow decides between re-ticketing, which cancels the pending release, and
        // releasing again.
        if (PENDING_RELEASES.containsKey(endpointId)) {
            reconcileNow(server, endpointId);
            return;
        }
        ServerLevel level = level(server, endpoint.dimension());
        if (level == null
                || !DimensionSafety.allowsVoidEndpoint(level.dimension())
                || !footprintWithinWorld(level, endpoint.pos())) {
            release(server, endpoint);
            return;
        }

        FormationType.PatternCheck check = FormationType.VOID_PASSAGE.check(level, endpoint.pos());
        if (data.isDamaged(endpointId)) {
            // A damaged endpoint stays unticketed until its pattern is fully
            // loaded and complete again; then it is repaired and reconciled.
            if (check.fullyLoaded() && check.complete()) {
                data.clearDamaged(endpoint);
                reconcileNow(server, endpoint);
            }
            AUDIT_ATTEMPTS.remove(endpointId);
            return;
        }
        if (!allowedEndpointIds(server, data).contains(endpointId)) {
            release(server, endpoint);
            return;
        }
        if (!check.fullyLoaded()) {
            // Each failed audit requeues itself. Example: after 19 unloaded audits the 20th
            // reaches MAX_AUDIT_ATTEMPTS and the endpoint is damaged and released.
            int attempts = AUDIT_ATTEMPTS.merge(endpointId, 1, Integer::sum);
            if (attempts >= MAX_AUDIT_ATTEMPTS) {
                LOGGER.warn("Releasing Void Passage ticket {} after {} incomplete load audits", endpointId, attempts);
                markDamagedAndRelease(server, endpoint);
            } else {
                queueAudit(endpointId);
            }
            return;
        }
        if (!check.complete()) {
            markDamagedAndRelease(server, endpoint);
        } else {
            AUDIT_ATTEMPTS.remove(endpointId);
        }
    }

    /**
     * Set.add returns false for an id already queued, so the deque never holds duplicates.
     */
    private static void queueReconcile(String endpointId) {
        if (QUEUED_RECONCILE.add(endpointId)) {
            PENDING_RECONCILE.addLast(endpointId);
        }
    }

    private static void queueAudit(String endpointId) {
        if (QUEUED_AUDIT.add(endpointId)) {
            PENDING_AUDIT.addLast(endpointId);
        }
    }

    /**
     * Gives damaged endpoint records a low-rate re-validation path by queueing
     * audits for a rotating slice of them, so they can be repaired once their
     * footprint is loaded and complete again.
     */
    private static void queueRepairChecks(MinecraftServer server, VoidPassageData data) {
        int total = data.damagedEndpointCount();
        if (total == 0) {
            repairCursor = 0;
            return;
        }
        // floorMod re-wraps the cursor because the damaged count may have shrunk since the last
        // call. Example: total 5, cursor 7 gives 2; checks is min(16, 5) = 5, so each damaged
        // endpoint is visited once.
        repairCursor = Math.floorMod(repairCursor, total);
        int checks = Math.min(MAX_REPAIR_CHECKS_PER_SWEEP, total);
        for (int i = 0; i < checks; i++) {
            String endpointId = data.damagedEndpointAt(repairCursor);
            repairCursor = (repairCursor + 1) % total;
            // Null ids and endpoints that could never hold tickets are skipped but still advance
            // the cursor.
            if (endpointId != null && metadataEligible(server, data.endpoint(endpointId))) {
                queueAudit(endpointId);
            }
        }
    }

    /**
     * Attempts every chunk even after a failure so each failure is logged. A failed add then
     * removes the whole footprint, including chunks that succeeded. The result reflects only the
     * first pass; rollback failures are just logged.
     */
    private static boolean setFootprintTickets(ServerLevel level, BlockPos eye, boolean add) {
        Set<ChunkPos> chunks = footprintChunks(eye);
        boolean success = true;
        for (ChunkPos chunk : chunks) {
            try {
                changeTicket(level, eye, chunk, add);
            } catch (RuntimeException failure) {
                success = false;
                LOGGER.error(
                        "Could not {} Void Passage chunk {},{} for eye {} in {}",
                        add ? "load" : "release",
                        chunk.x(),
                        chunk.z(),
                        eye,
                        level.dimension().identifier(),
                        failure
                );
            }
        }
        if (!success && add) {
            // Roll back a partially applied batch so no chunk stays forced.
            for (ChunkPos chunk : chunks) {
                try {
                    changeTicket(level, eye, chunk, false);
                } catch (RuntimeException rollbackFailure) {
                    LOGGER.error(
                            "Could not roll back Void Passage chunk {},{} for eye {} in {}",
                            chunk.x(),
                            chunk.z(),
                            eye,
                            level.dimension().identifier(),
                            rollbackFailure
                    );
                }
            }
        }
        return success;
    }

    private static boolean changeTicket(ServerLevel level, BlockPos eye, ChunkPos chunk, boolean add) {
        // Only a thrown exception counts as failure; the boolean result is not used by
        // setFootprintTickets. The last argument false requests non-ticking forced chunks.
        return TICKETS.forceChunk(level, eye, chunk.x(), chunk.z(), add, false);
    }

    /**
     * floorDiv rounds toward negative infinity, so negative coordinates map to the right chunk.
     * Examples: x 14 spans 11..17, chunks 0 and 1; x 8 spans 5..11, chunk 0 only; x -2 spans
     * -5..1, chunks -1 and 0.
     */
    private static Set<ChunkPos> footprintChunks(BlockPos eye) {
        int minChunkX = Math.floorDiv(eye.getX() - FOOTPRINT_RADIUS, 16);
        int maxChunkX = Math.floorDiv(eye.getX() + FOOTPRINT_RADIUS, 16);
        int minChunkZ = Math.floorDiv(eye.getZ() - FOOTPRINT_RADIUS, 16);
        int maxChunkZ = Math.floorDiv(eye.getZ() + FOOTPRINT_RADIUS, 16);
        Set<ChunkPos> chunks = new LinkedHashSet<>(4);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunks.add(new ChunkPos(chunkX, chunkZ));
            }
        }
        return Set.copyOf(chunks);
    }

    private static boolean footprintWithinWorld(ServerLevel level, BlockPos eye) {
        // The eye and the block below must both be inside build height; only the two opposite
        // corners of the square are tested against the world border.
        if (level.isOutsideBuildHeight(eye) || level.isOutsideBuildHeight(eye.below())) {
            return false;
        }
        return level.getWorldBorder().isWithinBounds(eye.offset(-FOOTPRINT_RADIUS, 0, -FOOTPRINT_RADIUS))
                && level.getWorldBorder().isWithinBounds(eye.offset(FOOTPRINT_RADIUS, 0, FOOTPRINT_RADIUS));
    }

    /**
     * Checks eligibility from the record and level only: a null record, unknown dimension,
     * dimension refused by DimensionSafety, or footprint outside the world makes it false.
     */
    private static boolean metadataEligible(MinecraftServer server, VoidPassageData.Endpoint endpoint) {
        if (endpoint == null) {
            return false;
        }
        ServerLevel level = level(server, endpoint.dimension());
        return level != null && DimensionSafety.allowsVoidEndpoint(level.dimension()) && footprintWithinWorld(level, endpoint.pos());
    }

    /**
     * Version -1 cannot match a real graph version, so the next lookup recomputes.
     */
    private static void invalidateAllowedCache() {
        allowedCacheServer = null;
        allowedCacheData = null;
        allowedCacheVersion = -1L;
        allowedEndpointCache = Set.of();
    }

    /**
     * Both block-owned and entity-owned tickets are removed.
     */
    private static void validatePersistedTickets(ServerLevel level, TicketHelper helper) {
        // Runtime ownership is rebuilt from the saved passage data. This callback discards old persisted ownership instead of activating stale tickets.
        for (BlockPos owner : helper.getBlockTickets().keySet()) {
            helper.removeAllTickets(owner);
        }
        for (UUID owner : helper.getEntityTickets().keySet()) {
            helper.removeAllTickets(owner);
        }
    }

    private static ServerLevel level(MinecraftServer server, String dimension) {
        try {
            // A malformed dimension id is treated like a missing level, so callers handle both
            // with the same null check.
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension));
            return server.getLevel(key);
        } catch (RuntimeException malformed) {
            return null;
        }
    }
}
