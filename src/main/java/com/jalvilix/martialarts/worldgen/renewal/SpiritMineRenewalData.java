/*
 * Keeps a per-dimension ledger of spirit-mine sites, keyed by site id and saved through a
 * SavedDataType backed by Mojang codecs. Each Site is an immutable record. Its compact constructor
 * clamps the bounding box, drops bad or duplicate nodes and anchors, and forces the site disabled
 * if any input was out of range. Decoded sites and newly built ones therefore pass the same
 * checks. Callers get the ledger with get and change it only through register, update or disable,
 * each of which calls setDirty so the storage writes it back; snapshots return sorted immutable
 * copies.
 */
package com.jalvilix.martialarts.worldgen.renewal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistent, dimension-local ledger of generated spirit-mine sites.
 *
 * <p>The ledger is capped at 16,384 sites per dimension. Every per-site ledger also
 * has a fixed cap on resource nodes and loot anchors, preventing malformed data from
 * turning into an unbounded server allocation.</p>
 */
public final class SpiritMineRenewalData extends SavedData {
    public static final int MAX_SITES_PER_DIMENSION = 16_384;
    public static final int MAX_NODES_PER_SITE = 128;
    public static final int MAX_ANCHORS_PER_SITE = 16;
    /**
     * Horizontal bound for site boxes in both directions; Y uses its own -128..512 range in the
     * Site constructor.
     */
    private static final int WORLD_LIMIT = 30_000_000;
    /**
     * The 384-character limit matches the siteId length check in the Site constructor, so an
     * over-long id fails decoding rather than reaching it.
     */
    private static final Codec<String> SITE_ID_CODEC = Codec.sizeLimitedString(384);
    private static final Codec<String> IDENTIFIER_CODEC = Codec.sizeLimitedString(128);

    /**
     * The position is kept as a packed long and unpacked on demand by pos(); sanitizeNodes dedupes
     * on that long.
     */
    public record ManagedBlock(long packedPos, BlockState originalState) {
        public static final Codec<ManagedBlock> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("pos").forGetter(ManagedBlock::packedPos),
                BlockState.CODEC.fieldOf("state").forGetter(ManagedBlock::originalState)
        ).apply(instance, ManagedBlock::new));

        public BlockPos pos() {
            return BlockPos.of(packedPos);
        }
    }

    public record ManagedAnchor(long packedPos, BlockState originalState, String lootTable) {
        public static final Codec<ManagedAnchor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("pos").forGetter(ManagedAnchor::packedPos),
                BlockState.CODEC.fieldOf("state").forGetter(ManagedAnchor::originalState),
                IDENTIFIER_CODEC.fieldOf("loot_table").forGetter(ManagedAnchor::lootTable)
        ).apply(instance, ManagedAnchor::new));

        /**
         * A null loot table becomes empty and surrounding whitespace is stripped; sanitizeAnchors
         * later drops any anchor whose table is blank or fails Identifier.parse.
         */
        public ManagedAnchor {
            lootTable = lootTable == null ? "" : lootTable.strip();
        }

        public BlockPos pos() {
            return BlockPos.of(packedPos);
        }
    }

    public record RenewalStats(
            long lastRenewalAt,
            int completedCycles,
            int restoredNodes,
            int refreshedContainers,
            int spawnedGuardians
    ) {
        public static final Codec<RenewalStats> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.optionalFieldOf("last_renewal_at", 0L).forGetter(RenewalStats::lastRenewalAt),
                Codec.INT.optionalFieldOf("completed_cycles", 0).forGetter(RenewalStats::completedCycles),
                Codec.INT.optionalFieldOf("restored_nodes", 0).forGetter(RenewalStats::restoredNodes),
                Codec.INT.optionalFieldOf("refreshed_containers", 0).forGetter(RenewalStats::refreshedContainers),
                Codec.INT.optionalFieldOf("spawned_guardians", 0).forGetter(RenewalStats::spawnedGuardians)
        ).apply(instance, RenewalStats::new));

        /**
         * Negative counters clamp to zero, so a decoded restored_nodes of -5 loads as 0; an int
         * sum in completed that wraps negative is clamped the same way.
         */
        public RenewalStats {
            lastRenewalAt = Math.max(0L, lastRenewalAt);
            completedCycles = Math.max(0, completedCycles);
            restoredNodes = Math.max(0, restoredNodes);
            refreshedContainers = Math.max(0, refreshedContainers);
            spawnedGuardians = Math.max(0, spawnedGuardians);
        }

        public static RenewalStats empty() {
            return new RenewalStats(0L, 0, 0, 0, 0);
        }

        /**
         * Adds one cycle and folds the new counts in, e.g. cycles 2 and restored 10 with
         * restored=4 give cycles 3 and restored 14; at becomes the new lastRenewalAt.
         */
        public RenewalStats completed(long at, int restored, int containers, int guardians) {
            return new RenewalStats(at, completedCycles + 1, restoredNodes + restored,
                    refreshedContainers + containers, spawnedGuardians + guardians);
        }
    }

    public record Site(
            String siteId,
            String structureId,
            long startChunk,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            List<ManagedBlock> resourceNodes,
            List<ManagedAnchor> anchors,
            long nextRenewalAt,
            boolean integrityPending,
            boolean guardianBootstrapPending,
            boolean disabled,
            RenewalStats stats
    ) {
        /**
         * The lists accept one entry over each cap, so a ledger with 129 nodes still decodes and
         * the constructor disables that site; 130 or more fails decoding. A missing
         * integrity_pending defaults to true.
         */
        public static final Codec<Site> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                SITE_ID_CODEC.fieldOf("site_id").forGetter(Site::siteId),
                IDENTIFIER_CODEC.fieldOf("structure_id").forGetter(Site::structureId),
                Codec.LONG.fieldOf("start_chunk").forGetter(Site::startChunk),
                Codec.INT.fieldOf("min_x").forGetter(Site::minX),
                Codec.INT.fieldOf("min_y").forGetter(Site::minY),
                Codec.INT.fieldOf("min_z").forGetter(Site::minZ),
                Codec.INT.fieldOf("max_x").forGetter(Site::maxX),
                Codec.INT.fieldOf("max_y").forGetter(Site::maxY),
                Codec.INT.fieldOf("max_z").forGetter(Site::maxZ),
                ManagedBlock.CODEC.listOf(0, MAX_NODES_PER_SITE + 1).optionalFieldOf("resource_nodes", List.of()).forGetter(Site::resourceNodes),
                ManagedAnchor.CODEC.listOf(0, MAX_ANCHORS_PER_SITE + 1).optionalFieldOf("anchors", List.of()).forGetter(Site::anchors),
                Codec.LONG.fieldOf("next_renewal_at").forGetter(Site::nextRenewalAt),
                Codec.BOOL.optionalFieldOf("integrity_pending", Boolean.TRUE).forGetter(Site::integrityPending),
                Codec.BOOL.optionalFieldOf("guardian_bootstrap_pending", Boolean.FALSE).forGetter(Site::guardianBootstrapPending),
                Codec.BOOL.optionalFieldOf("disabled", Boolean.FALSE).forGetter(Site::disabled),
                RenewalStats.CODEC.optionalFieldOf("stats", RenewalStats.empty()).forGetter(Site::stats)
        ).apply(instance, Site::new));

        public Site {
            siteId = siteId == null ? "" : siteId.strip();
            structureId = structureId == null ? "" : structureId.strip();
            List<ManagedBlock> rawNodes = resourceNodes == null ? List.of() : resourceNodes;
            List<ManagedAnchor> rawAnchors = anchors == null ? List.of() : anchors;
            // The unsafe flag is computed from the raw inputs before any clamping, so values that
            // the clamps below would quietly repair still mark the site disabled.
            boolean unsafe = rawNodes.size() > MAX_NODES_PER_SITE
                    || rawAnchors.size() > MAX_ANCHORS_PER_SITE
                    || siteId.isBlank()
                    || siteId.length() > 384
                    || !validIdentifier(structureId)
                    || minX < -WORLD_LIMIT || minX > WORLD_LIMIT
                    || maxX < -WORLD_LIMIT || maxX > WORLD_LIMIT
                    || minZ < -WORLD_LIMIT || minZ > WORLD_LIMIT
                    || maxZ < -WORLD_LIMIT || maxZ > WORLD_LIMIT
                    || minY < -128 || minY > 512
                    || maxY < -128 || maxY > 512
                    || minX > maxX || minY > maxY || minZ > maxZ
                    || nextRenewalAt < 0L;
            // Clamping runs before the swaps, so the box always ends inside the world limits. For
            // example minX 40 and maxX 10 is flagged unsafe above and then stored as 10..40.
            minX = Math.max(-WORLD_LIMIT, Math.min(WORLD_LIMIT, minX));
            maxX = Math.max(-WORLD_LIMIT, Math.min(WORLD_LIMIT, maxX));
            minZ = Math.max(-WORLD_LIMIT, Math.min(WORLD_LIMIT, minZ));
            maxZ = Math.max(-WORLD_LIMIT, Math.min(WORLD_LIMIT, maxZ));
            minY = Math.max(-128, Math.min(512, minY));
            maxY = Math.max(-128, Math.min(512, maxY));
            if (minX > maxX) { int swap = minX; minX = maxX; maxX = swap; }
            if (minY > maxY) { int swap = minY; minY = maxY; maxY = swap; }
            if (minZ > maxZ) { int swap = minZ; minZ = maxZ; maxZ = swap; }
            // Nodes and anchors are filtered against the clamped box; any entry dropped for being
            // null, outside, duplicated, over the cap or (for anchors) having a bad loot table
            // changes the size checked next.
            resourceNodes = sanitizeNodes(rawNodes, minX, minY, minZ, maxX, maxY, maxZ);
            anchors = sanitizeAnchors(rawAnchors, minX, minY, minZ, maxX, maxY, maxZ);
            unsafe |= resourceNodes.size() != rawNodes.size() || anchors.size() != rawAnchors.size();
            nextRenewalAt = Math.max(0L, nextRenewalAt);
            stats = stats == null ? RenewalStats.empty() : stats;
            // Every wither below passes disabled through or sets it true, so none of them clears
            // it; they also rebuild through this constructor, which leaves already-sanitised data
            // unchanged.
            disabled = disabled || unsafe;
        }

        /**
         * Only the schedule and stats change; the pending flags and disabled state carry over.
         */
        public Site renewed(long now, long nextAt, int restored, int containers, int guardians) {
            return new Site(siteId, structureId, startChunk, minX, minY, minZ, maxX, maxY, maxZ,
                    resourceNodes, anchors, nextAt, integrityPending, guardianBootstrapPending, disabled,
                    stats.completed(now, restored, containers, guardians));
        }

        public Site integrityReady() {
            return new Site(siteId, structureId, startChunk, minX, minY, minZ, maxX, maxY, maxZ,
                    resourceNodes, anchors, nextRenewalAt, false, guardianBootstrapPending, disabled, stats);
        }

        public Site guardianBootstrapComplete() {
            return new Site(siteId, structureId, startChunk, minX, minY, minZ, maxX, maxY, maxZ,
                    resourceNodes, anchors, nextRenewalAt, integrityPending, false, disabled, stats);
        }

        /**
         * Returns the same instance when the flag is already set, so callers can compare by
         * identity to see whether anything changed.
         */
        public Site guardianBootstrapRequired() {
            if (guardianBootstrapPending) return this;
            return new Site(siteId, structureId, startChunk, minX, minY, minZ, maxX, maxY, maxZ,
                    resourceNodes, anchors, nextRenewalAt, integrityPending, true, disabled, stats);
        }

        /**
         * Like guardianBootstrapRequired, returns this when already disabled; disable relies on
         * its own check to report no change.
         */
        public Site permanentlyDisabled() {
            if (disabled) return this;
            return new Site(siteId, structureId, startChunk, minX, minY, minZ, maxX, maxY, maxZ,
                    resourceNodes, anchors, nextRenewalAt, integrityPending, guardianBootstrapPending, true, stats);
        }
    }

    /**
     * The size limit is enforced on both decode and encode, so a ledger over 16,384 sites neither
     * loads nor saves; successful results are immutable copies.
     */
    private static final Codec<Map<String, Site>> SITES_CODEC = Codec.unboundedMap(SITE_ID_CODEC, Site.CODEC)
            .flatXmap(
                    sites -> sites.size() <= MAX_SITES_PER_DIMENSION
                            ? DataResult.<Map<String, Site>>success(Map.copyOf(sites))
                            : DataResult.error(() -> "spirit mine site ledger exceeds safety limit"),
                    sites -> sites.size() <= MAX_SITES_PER_DIMENSION
                            ? DataResult.<Map<String, Site>>success(Map.copyOf(sites))
                            : DataResult.error(() -> "spirit mine site ledger exceeds safety limit")
            );

    /**
     * A save without a "sites" field loads as an empty ledger.
     */
    public static final Codec<SpiritMineRenewalData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SITES_CODEC.optionalFieldOf("sites", Map.of()).forGetter(data -> data.sites)
    ).apply(instance, SpiritMineRenewalData::new));

    /**
     * The no-arg constructor supplies a fresh empty ledger when storage has nothing saved under
     * this identifier.
     */
    public static final SavedDataType<SpiritMineRenewalData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "spirit_mine_renewal"),
            SpiritMineRenewalData::new,
            CODEC
    );

    /**
     * Mutable and unordered; snapshot and siteIdsSnapshot sort their copies so callers see a
     * stable order.
     */
    private final Map<String, Site> sites = new HashMap<>();

    public SpiritMineRenewalData() {
        this(Map.of());
    }

    /**
     * An oversized map is ignored entirely. Otherwise an entry is kept only if its key equals the
     * site's stripped id, so key " a" holding a site built from " a" (stored as "a") is dropped.
     */
    private SpiritMineRenewalData(Map<String, Site> sites) {
        if (sites != null && sites.size() <= MAX_SITES_PER_DIMENSION) {
            sites.forEach((key, site) -> {
                if (key != null && site != null && key.equals(site.siteId())) this.sites.put(key, site);
            });
        }
    }

    /**
     * Loads the ledger for this level's dimension from data storage, or creates an empty one if
     * none exists.
     */
    public static SpiritMineRenewalData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean contains(String siteId) {
        return sites.containsKey(siteId);
    }

    public Site site(String siteId) {
        return sites.get(siteId);
    }

    /**
     * Never overwrites: a duplicate id or a full ledger returns false and leaves the map
     * unchanged. setDirty is what makes the new entry persist.
     */
    public boolean register(Site site) {
        if (sites.containsKey(site.siteId()) || sites.size() >= MAX_SITES_PER_DIMENSION) return false;
        sites.put(site.siteId(), site);
        setDirty();
        return true;
    }

    /**
     * Ids not already present are ignored, so update cannot grow the ledger past the cap.
     */
    public void update(Site site) {
        if (!sites.containsKey(site.siteId())) return;
        sites.put(site.siteId(), site);
        setDirty();
    }

    /**
     * Returns false when the id is unknown or the site is already disabled, so setDirty runs only
     * on a real change.
     */
    public boolean disable(String siteId) {
        Site site = sites.get(siteId);
        if (site == null || site.disabled()) return false;
        sites.put(siteId, site.permanentlyDisabled());
        setDirty();
        return true;
    }

    /**
     * Sorted by siteId and copied immutably, so later ledger changes do not affect the returned
     * list.
     */
    public List<Site> snapshot() {
        List<Site> result = new ArrayList<>(sites.values());
        result.sort(Comparator.comparing(Site::siteId));
        return List.copyOf(result);
    }

    public List<String> siteIdsSnapshot() {
        List<String> result = new ArrayList<>(sites.keySet());
        result.sort(String::compareTo);
        return List.copyOf(result);
    }

    public int size() {
        return sites.size();
    }

    /**
     * The LinkedHashMap keeps the first node seen at each packed position in input order. The loop
     * stops once the cap is reached, so of 129 distinct in-box nodes only the first 128 survive.
     */
    private static List<ManagedBlock> sanitizeNodes(List<ManagedBlock> input, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (input == null || input.isEmpty()) return List.of();
        Map<Long, ManagedBlock> unique = new LinkedHashMap<>();
        for (ManagedBlock node : input) {
            if (node == null || !inside(node.pos(), minX, minY, minZ, maxX, maxY, maxZ)) continue;
            unique.putIfAbsent(node.packedPos(), node);
            if (unique.size() >= MAX_NODES_PER_SITE) break;
        }
        return List.copyOf(unique.values());
    }

    private static List<ManagedAnchor> sanitizeAnchors(List<ManagedAnchor> input, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (input == null || input.isEmpty()) return List.of();
        Map<Long, ManagedAnchor> unique = new LinkedHashMap<>();
        for (ManagedAnchor anchor : input) {
            // Anchors must also carry a parseable loot table id; the first valid anchor at a
            // position wins, up to the anchor cap.
            if (anchor == null
                    || !inside(anchor.pos(), minX, minY, minZ, maxX, maxY, maxZ)
                    || !validIdentifier(anchor.lootTable())) continue;
            unique.putIfAbsent(anchor.packedPos(), anchor);
            if (unique.size() >= MAX_ANCHORS_PER_SITE) break;
        }
        return List.copyOf(unique.values());
    }

    /**
     * All bounds are inclusive, so a node exactly on a box face counts as inside.
     */
    private static boolean inside(BlockPos pos, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    /**
     * Identifier.parse throws on malformed text; any RuntimeException is treated as invalid rather
     * than propagated.
     */
    private static boolean validIdentifier(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            Identifier.parse(value);
            return true;
        } catch (RuntimeException malformed) {
            return false;
        }
    }
}
