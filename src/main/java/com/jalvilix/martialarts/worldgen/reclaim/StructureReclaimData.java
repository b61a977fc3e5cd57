/*
 * Keeps the reclaim state for generated structure sites as a single SavedData instance in
 * overworld storage. It reads and writes that state through Mojang codecs that cap string lengths,
 * list sizes and template NBT size. Each Site cleans itself up in its constructor: it trims
 * oversized lists, drops bad alive indices and records a disabled reason instead of throwing. The
 * outer class stores sites by id and keeps two secondary indexes of natural-ward site ids, one by
 * chunk and one by dimension, which put updates together with the main map. markDead removes a
 * living slot and, once the trigger population counts as dead, schedules the reclaim time.
 */
package com.jalvilix.martialarts.worldgen.reclaim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved reclaim records for generated structure sites: their spawn roster,
 * loot slots, living roster slots and reclaim timing, plus a chunk index of
 * natural ward sites.
 */
public final class StructureReclaimData extends SavedData {
    /** 2 Minecraft days at the normal 24000-tick day length. */
    public static final long RECLAIM_DELAY_TICKS = 2L * 24_000L;
    /**
     * Applied both when loading and in canAdd/put; since a single dimension stops at
     * MAX_SITES_PER_DIMENSION, reaching this total needs sites in at least two dimensions.
     */
    public static final int MAX_SITES = 16_384;
    public static final int MAX_SITES_PER_DIMENSION = 8_192;
    /**
     * Also bounds the alive_slots list in the codec, because alive indices can only refer to
     * roster positions.
     */
    public static final int MAX_ROSTER_SLOTS = 128;
    public static final int MAX_LOOT_SLOTS = 64;

    /** Maximum accepted settlement plot dimensions, in blocks. */
    private static final int MAX_HORIZONTAL_SPAN = 256;
    /**
     * Spans are compared as max minus min, so a horizontal limit of 256 still admits a box 257
     * blocks wide when both ends are inclusive.
     */
    private static final int MAX_VERTICAL_SPAN = 512;
    /** Per-template safety cap. */
    private static final int MAX_TEMPLATE_NBT_BYTES = 32 * 1024;
    /** Largest horizontal margin used by ward queries and the ward chunk index. */
    private static final int MAX_WARD_QUERY_MARGIN = 32;

    /**
     * The two ward structures double as the only members of NATURAL_WARD_STRUCTURES, which gates
     * every ward index and ward query below.
     */
    public static final String MARKET_WARD_STRUCTURE = "martialarts:jade_market_town";
    public static final String BLACK_LOTUS_WARD_STRUCTURE = "martialarts:black_lotus_hall";
    /**
     * Used as a disabledReason value: a site carrying it counts as disabled, yet
     * pendingWardRegistration can pick it out from other disabled states.
     */
    public static final String PENDING_WARD_REGISTRATION = "natural ward geometry awaiting reclaim registration";

    private static final Set<String> NATURAL_WARD_STRUCTURES = Set.of(
            MARKET_WARD_STRUCTURE, BLACK_LOTUS_WARD_STRUCTURE);

    /**
     * These length limits match the ones the Site constructor checks (384 for ids, 128 for
     * identifiers), so hand-built sites hit the same bounds as decoded ones.
     */
    private static final Codec<String> SITE_ID_CODEC =
            Codec.sizeLimitedString(384);
    private static final Codec<String> IDENTIFIER_CODEC =
            Codec.sizeLimitedString(128);
    private static final Codec<String> REASON_CODEC =
            Codec.sizeLimitedString(256);
    /**
     * The same size test runs on decode and on encode, so a template over 32 KiB gives a codec
     * error instead of being cut down.
     */
    private static final Codec<CompoundTag> TEMPLATE_DATA_CODEC = CompoundTag.CODEC.flatXmap(
            tag -> tag.sizeInBytes() <= MAX_TEMPLATE_NBT_BYTES
                    ? DataResult.success(tag)
                    : DataResult.error(() -> "reclaim entity template NBT exceeds safety limit"),
            tag -> tag.sizeInBytes() <= MAX_TEMPLATE_NBT_BYTES
                    ? DataResult.success(tag)
                    : DataResult.error(() -> "reclaim entity template NBT exceeds safety limit"));

    /**
     * One roster entry: an entity type id, its exact position and rotation, and an NBT template
     * describing the entity.
     */
    public record SpawnSlot(int slot, String entityType, double x, double y, double z,
                            float yaw, float pitch, CompoundTag templateData) {
        public static final Codec<SpawnSlot> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.INT.fieldOf("slot").forGetter(SpawnSlot::slot),
                        IDENTIFIER_CODEC.fieldOf("entity_type").forGetter(SpawnSlot::entityType),
                        Codec.DOUBLE.fieldOf("x").forGetter(SpawnSlot::x),
                        Codec.DOUBLE.fieldOf("y").forGetter(SpawnSlot::y),
                        Codec.DOUBLE.fieldOf("z").forGetter(SpawnSlot::z),
                        Codec.FLOAT.optionalFieldOf("yaw", 0.0F).forGetter(SpawnSlot::yaw),
                        Codec.FLOAT.optionalFieldOf("pitch", 0.0F).forGetter(SpawnSlot::pitch),
                        TEMPLATE_DATA_CODEC
                                .optionalFieldOf("template_data", new CompoundTag())
                                .forGetter(SpawnSlot::templateData)
                ).apply(instance, SpawnSlot::new));

        /**
         * Null fields become empty values, and the template is deep-copied in so later edits to
         * the caller's tag cannot change the record.
         */
        public SpawnSlot {
            entityType = entityType == null ? "" : entityType;
            templateData = templateData == null
                    ? new CompoundTag() : templateData.copy();
        }

        /**
         * Returns a fresh copy on every call, so callers may edit the result freely; each call
         * allocates, including the size and role checks elsewhere in this file.
         */
        @Override
        public CompoundTag templateData() {
            return templateData.copy();
        }

        /**
         * containing floors each coordinate, so x = -0.5 maps to block -1 rather than 0.
         */
        public BlockPos blockPos() {
            return BlockPos.containing(x, y, z);
        }
    }

    public record LootSlot(int slot, BlockPos pos, String block, String lootTable) {
        public static final Codec<LootSlot> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.INT.fieldOf("slot").forGetter(LootSlot::slot),
                        BlockPos.CODEC.fieldOf("pos").forGetter(LootSlot::pos),
                        IDENTIFIER_CODEC.fieldOf("block").forGetter(LootSlot::block),
                        IDENTIFIER_CODEC.fieldOf("loot_table").forGetter(LootSlot::lootTable)
                ).apply(instance, LootSlot::new));

        /**
         * immutable() keeps a mutable position passed in from being changed later through the
         * record.
         */
        public LootSlot {
            pos = pos == null ? BlockPos.ZERO : pos.immutable();
            block = block == null ? "" : block;
            lootTable = lootTable == null ? "" : lootTable;
        }
    }

    public record Site(
            String siteId,
            String dimension,
            String structure,
            BoundingBox bounds,
            int anchorChunkX,
            int anchorChunkZ,
            List<SpawnSlot> roster,
            List<LootSlot> loot,
            List<Integer> aliveSlots,
            long readyAtGameTick,
            int cycle,
            boolean populationCommitPending,
            String disabledReason
    ) {
        /**
         * A missing ready_at decodes as -1, which the code treats as no reclaim scheduled; a
         * missing alive_slots decodes as an empty list, meaning nobody alive.
         */
        public static final Codec<Site> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        SITE_ID_CODEC.fieldOf("site_id").forGetter(Site::siteId),
                        IDENTIFIER_CODEC.fieldOf("dimension").forGetter(Site::dimension),
                        IDENTIFIER_CODEC.fieldOf("structure").forGetter(Site::structure),
                        BoundingBox.CODEC.fieldOf("bounds").forGetter(Site::bounds),
                        Codec.INT.fieldOf("anchor_chunk_x").forGetter(Site::anchorChunkX),
                        Codec.INT.fieldOf("anchor_chunk_z").forGetter(Site::anchorChunkZ),
                        SpawnSlot.CODEC.listOf(0, MAX_ROSTER_SLOTS)
                                .fieldOf("roster").forGetter(Site::roster),
                        LootSlot.CODEC.listOf(0, MAX_LOOT_SLOTS)
                                .fieldOf("loot").forGetter(Site::loot),
                        Codec.INT.listOf(0, MAX_ROSTER_SLOTS)
                                .optionalFieldOf("alive_slots", List.of())
                                .forGetter(Site::aliveSlots),
                        Codec.LONG.optionalFieldOf("ready_at", -1L).forGetter(Site::readyAtGameTick),
                        Codec.INT.optionalFieldOf("cycle", 0).forGetter(Site::cycle),
                        Codec.BOOL.optionalFieldOf("population_commit_pending", false)
                                .forGetter(Site::populationCommitPending),
                        REASON_CODEC.optionalFieldOf("disabled_reason", "")
                                .forGetter(Site::disabledReason)
                ).apply(instance, Site::new));

        /**
         * Never rejects data. Out-of-limit values are trimmed or clamped and flagged through the
         * local unsafe, which ends up as a disabled reason.
         */
        public Site {
            siteId = siteId == null ? "" : siteId;
            dimension = dimension == null ? "" : dimension;
            structure = structure == null ? "" : structure;
            bounds = bounds == null ? new BoundingBox(BlockPos.ZERO) : bounds;
            var rawRoster = roster == null ? List.<SpawnSlot>of() : roster;
            var rawLoot = loot == null ? List.<LootSlot>of() : loot;
            // Spans are widened to long so that extreme bounds cannot overflow int subtraction.
            boolean unsafe = rawRoster.size() > MAX_ROSTER_SLOTS
                    || rawLoot.size() > MAX_LOOT_SLOTS
                    || siteId.length() > 384
                    || dimension.length() > 128
                    || structure.length() > 128
                    || (long) bounds.maxX() - bounds.minX() > MAX_HORIZONTAL_SPAN
                    || (long) bounds.maxZ() - bounds.minZ() > MAX_HORIZONTAL_SPAN
                    || (long) bounds.maxY() - bounds.minY() > MAX_VERTICAL_SPAN;
            // Truncation happens after unsafe has been computed from the raw sizes, so a 130-slot
            // roster keeps its first 128 slots and the site is disabled.
            roster = List.copyOf(rawRoster.subList(
                    0, Math.min(rawRoster.size(), MAX_ROSTER_SLOTS)));
            loot = List.copyOf(rawLoot.subList(
                    0, Math.min(rawLoot.size(), MAX_LOOT_SLOTS)));
            disabledReason = disabledReason == null ? "" : disabledReason;
            var rosterIds = new java.util.LinkedHashSet<Integer>();
            // Each slot number must equal its list position: a roster holding slots 0 and 2 fails
            // at i = 1. Every spawn position must also lie inside bounds after flooring.
            for (int i = 0; i < roster.size(); i++) {
                var slot = roster.get(i);
                unsafe |= slot == null
                        || slot.slot() != i
                        || !rosterIds.add(slot.slot())
                        || slot.entityType().length() > 128
                        || !Double.isFinite(slot.x())
                        || !Double.isFinite(slot.y())
                        || !Double.isFinite(slot.z())
                        || slot.templateData().sizeInBytes() > MAX_TEMPLATE_NBT_BYTES
                        || !bounds.isInside(slot.blockPos());
            }
            var lootIds = new java.util.LinkedHashSet<Integer>();
            var lootPositions = new java.util.LinkedHashSet<Long>();
            // Loot slots follow the same index rule and must also sit at distinct blocks, which
            // are compared through BlockPos.asLong.
            for (int i = 0; i < loot.size(); i++) {
                var slot = loot.get(i);
                unsafe |= slot == null
                        || slot.slot() != i
                        || !lootIds.add(slot.slot())
                        || !lootPositions.add(slot.pos().asLong())
                        || slot.block().length() > 128
                        || slot.lootTable().length() > 128
                        || !bounds.isInside(slot.pos());
            }
            // Out-of-range and repeated alive indices are dropped quietly without disabling the
            // site, and first-seen order is kept: with 4 roster slots, [3, 1, 3, 200] becomes [3,
            // 1].
            var sanitized = new java.util.LinkedHashSet<Integer>();
            if (aliveSlots != null) {
                for (int slot : aliveSlots) {
                    if (slot >= 0 && slot < roster.size()) sanitized.add(slot);
                }
            }
            aliveSlots = List.copyOf(sanitized);
            // A cycle outside 0..1,000,000,000 both disables the site and is clamped, so a site
            // built with cycle -5 stores 0.
            unsafe |= cycle < 0 || cycle > 1_000_000_000;
            cycle = Math.max(0, Math.min(1_000_000_000, cycle));
            // An existing reason is never overwritten, so a pending ward registration or a custom
            // disable reason survives a reload with other faults.
            if (unsafe && disabledReason.isBlank()) {
                disabledReason = "saved reclaim site failed safety limits";
            }
        }

        public boolean disabled() {
            return !disabledReason.isBlank();
        }

        public boolean pendingWardRegistration() {
            return PENDING_WARD_REGISTRATION.equals(disabledReason);
        }

        public boolean village() {
            return structure.equals("martialarts:martial_village");
        }

        public boolean protectedSettlement() {
            return village()
                    || structure.equals(MARKET_WARD_STRUCTURE);
        }

        /**
         * Chooses which roster entries decide whether the population is dead. In protected
         * settlements only guards count; in the black lotus hall and the blood furnace grotto only
         * demonic cultivators count; everywhere else every entity counts.
         */
        private boolean triggerResident(String entityType) {
            if (protectedSettlement()) return isGuard(entityType);
            if (structure.equals(BLACK_LOTUS_WARD_STRUCTURE)
                    || structure.equals("martialarts:blood_furnace_grotto")) {
                return entityType.equals("martialarts:demonic_cultivator");
            }
            return true;
        }

        /**
         * The population counts as dead once a market essential slot is missing
         * or every trigger resident has died.
         */
        public boolean triggerPopulationDead() {
            // The market check runs first, so a market town counts as dead as soon as one
            // essential slot is lost, even while guards remain.
            if (marketEssentialPopulationMissing()) return true;
            return triggerResidentsAllDead();
        }

        /** True when the roster has trigger residents and none of them is alive. */
        private boolean triggerResidentsAllDead() {
            var alive = new java.util.LinkedHashSet<>(aliveSlots);
            boolean foundTriggerSlot = false;
            for (var slot : roster) {
                boolean trigger = triggerResident(slot.entityType());
                if (!trigger) continue;
                foundTriggerSlot = true;
                if (alive.contains(slot.slot())) return false;
            }
            // Returns false when no trigger slot exists, so a village without guards can never
            // count as dead by this test.
            return foundTriggerSlot;
        }

        /** True when a market town has lost any of its essential roster slots. */
        public boolean marketEssentialPopulationMissing() {
            // Only market towns have essential slots; every other structure returns false here.
            if (!structure.equals(MARKET_WARD_STRUCTURE)) return false;
            var alive = new java.util.LinkedHashSet<>(aliveSlots);
            for (var slot : roster) {
                if (marketEssentialSlot(slot) && !alive.contains(slot.slot())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when essential slots are missing while trigger residents are not all dead, which
         * includes a roster that has no trigger residents at all.
         */
        public boolean marketEssentialRecoveryOnly() {
            return marketEssentialPopulationMissing()
                    && !triggerResidentsAllDead();
        }

        public boolean marketEssentialSlot(int slotIndex) {
            return slotIndex >= 0
                    && slotIndex < roster.size()
                    && marketEssentialSlot(roster.get(slotIndex));
        }

        /**
         * The role comes from string tags in the template. WARDEN or CAPTAIN match in any letter
         * case, and parseBoolean accepts "true" in any case for MarketWarden.
         */
        private static boolean marketEssentialSlot(SpawnSlot slot) {
            var data = slot.templateData();
            String role = data.getString("MarketRole").orElse("");
            return "WARDEN".equalsIgnoreCase(role)
                    || "CAPTAIN".equalsIgnoreCase(role)
                    || Boolean.parseBoolean(data.getString("MarketWarden").orElse("false"));
        }

        public boolean triggerSlot(int slotIndex) {
            if (slotIndex < 0 || slotIndex >= roster.size()) return false;
            var slot = roster.get(slotIndex);
            return triggerResident(slot.entityType());
        }

        /**
         * Counts roster positions by index through triggerSlot, so it follows the same
         * per-structure rules as the death test.
         */
        public int triggerSlotCount() {
            int count = 0;
            for (int slot = 0; slot < roster.size(); slot++) {
                if (triggerSlot(slot)) count++;
            }
            return count;
        }

        /**
         * Needs every roster slot alive, and returns false for an empty roster so an empty site
         * never counts as fully populated.
         */
        public boolean completePopulationAlive() {
            var alive = new java.util.LinkedHashSet<>(aliveSlots);
            for (var slot : roster) {
                if (!alive.contains(slot.slot())) return false;
            }
            return !roster.isEmpty();
        }

        /**
         * Each with-style method goes back through the constructor, so the checks run again:
         * passing alive index 200 to a 4-slot roster drops it.
         */
        public Site withAliveSlots(List<Integer> alive) {
            return new Site(siteId, dimension, structure, bounds, anchorChunkX, anchorChunkZ,
                    roster, loot, alive, readyAtGameTick, cycle,
                    populationCommitPending, disabledReason);
        }

        public Site withReadyAt(long readyAt) {
            return new Site(siteId, dimension, structure, bounds, anchorChunkX, anchorChunkZ,
                    roster, loot, aliveSlots, readyAt, cycle,
                    populationCommitPending, disabledReason);
        }

        /**
         * The first step of a two-step commit: it records the living slots and the finished cycle,
         * clears ready_at to -1 and sets the pending flag. confirmPopulationCommit then clears the
         * flag.
         */
        public Site beginPopulationCommit(List<Integer> alive, int completedCycle) {
            return new Site(siteId, dimension, structure, bounds, anchorChunkX, anchorChunkZ,
                    roster, loot, alive, -1L, completedCycle,
                    true, disabledReason);
        }

        public Site confirmPopulationCommit() {
            // Returns the same instance when nothing is pending, so calling it twice is harmless.
            if (!populationCommitPending) return this;
            return new Site(siteId, dimension, structure, bounds, anchorChunkX, anchorChunkZ,
                    roster, loot, aliveSlots, readyAtGameTick, cycle,
                    false, disabledReason);
        }

        /**
         * Clears any scheduled reclaim and any pending commit; a blank reason is replaced so the
         * result always reports disabled.
         */
        public Site disable(String reason) {
            return new Site(siteId, dimension, structure, bounds, anchorChunkX, anchorChunkZ,
                    roster, loot, aliveSlots, -1L, cycle,
                    false,
                    reason == null || reason.isBlank()
                            ? "unsafe site state" : reason);
        }

        private static boolean isGuard(String entityType) {
            return entityType.equals("martialarts:guard")
                    || entityType.equals("martialarts:guard_leader");
        }
    }

    private static final Codec<List<Site>> SITES_CODEC =
            Site.CODEC.listOf(0, MAX_SITES);
    /**
     * Sites are saved through savedSites in id order, so the saved list has a stable order.
     */
    public static final Codec<StructureReclaimData> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    SITES_CODEC.optionalFieldOf("sites", List.of())
                            .forGetter(StructureReclaimData::savedSites)
            ).apply(instance, StructureReclaimData::new));

    /**
     * The no-argument constructor supplies empty data the first time the storage has no saved
     * entry.
     */
    public static final SavedDataType<StructureReclaimData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("martialarts", "structure_reclaim"),
                    StructureReclaimData::new,
                    CODEC
            );

    /**
     * The main store, keyed by siteId; both indexes below hold only ids and resolve them through
     * this map at query time.
     */
    private final Map<String, Site> sites = new HashMap<>();
    /**
     * Each natural-ward site id is listed under every chunk its bounds cover, widened by
     * MAX_WARD_QUERY_MARGIN.
     */
    private final Map<WardChunk, LinkedHashSet<String>> wardSitesByChunk = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> wardSitesByDimension = new HashMap<>();

    public StructureReclaimData() {
        this(List.of());
    }

    /**
     * Sorting by id before applying the caps makes over-limit data shed the same sites on every
     * load, keeping the lowest ids. Entries that are null or have a blank id are dropped, and a
     * repeated id replaces the earlier entry.
     */
    private StructureReclaimData(List<Site> loaded) {
        if (loaded != null) {
            var perDimension = new HashMap<String, Integer>();
            loaded.stream()
                    .filter(site -> site != null && !site.siteId().isBlank())
                    .sorted(Comparator.comparing(Site::siteId))
                    .limit(MAX_SITES)
                    .forEach(site -> {
                        int count = perDimension.getOrDefault(site.dimension(), 0);
                        if (count >= MAX_SITES_PER_DIMENSION) return;
                        sites.put(site.siteId(), site);
                        perDimension.put(site.dimension(), count + 1);
                    });
        }
        // The indexes are built only after the map is complete, from the sites that passed the
        // caps.
        sites.values().forEach(this::indexWardSite);
    }

    private List<Site> savedSites() {
        return sites.values().stream()
                .sorted(Comparator.comparing(Site::siteId))
                .toList();
    }

    /**
     * Every dimension shares this one instance, which is why sites carry their own dimension
     * string.
     */
    public static StructureReclaimData get(MinecraftServer server) {
        // Stored once, in the overworld's data storage.
        return server.overworld().getDataStorage()
                .computeIfAbsent(TYPE);
    }

    /**
     * Returns null for an unknown id.
     */
    public Site site(String siteId) {
        return sites.get(siteId);
    }

    public static boolean isNaturalWardStructure(String structure) {
        return structure != null && NATURAL_WARD_STRUCTURES.contains(structure);
    }

    /**
     * Enabled sites whose bounds contain the block, smallest volume first,
     * capped at 16 results.
     */
    public List<Site> sitesContaining(String dimension, BlockPos pos, int limit) {
        if (dimension == null || pos == null || limit <= 0) return List.of();
        // Sorting by box volume puts the innermost site first, and ties fall back to site id. A
        // box from 0 to 9 on each axis has volume 10 × 10 × 10 = 1000, because both ends are
        // counted.
        int boundedLimit = Math.min(16, limit);
        return sites.values().stream()
                .filter(site -> !site.disabled()
                        && site.dimension().equals(dimension)
                        && site.bounds().isInside(pos))
                .sorted(Comparator
                        .comparingLong((Site site) -> {
                            BoundingBox bounds = site.bounds();
                            return ((long) bounds.maxX() - bounds.minX() + 1L)
                                    * ((long) bounds.maxY() - bounds.minY() + 1L)
                                    * ((long) bounds.maxZ() - bounds.minZ() + 1L);
                        })
                        .thenComparing(Site::siteId))
                .limit(boundedLimit)
                .toList();
    }

    /**
     * Returns enabled sites of one structure whose horizontal bounds, widened by
     * the clamped margin, contain the position. This scans every stored site.
     */
    public List<Site> sitesOfStructureNear(String dimension, BlockPos pos, String structure,
                                           int horizontalMargin, int limit) {
        if (dimension == null || pos == null || structure == null || limit <= 0) return List.of();
        // The margin is clamped to 0..32 and the limit to at most 16; unlike the indexed ward
        // query, this walks every site.
        int margin = Math.max(0, Math.min(MAX_WARD_QUERY_MARGIN, horizontalMargin));
        int boundedLimit = Math.min(16, limit);
        return sites.values().stream()
                .filter(site -> !site.disabled()
                        && site.dimension().equals(dimension)
                        && site.structure().equals(structure)
                        && pos.getX() >= site.bounds().minX() - margin
                        && pos.getX() <= site.bounds().maxX() + margin
                        && pos.getZ() >= site.bounds().minZ() - margin
                        && pos.getZ() <= site.bounds().maxZ() + margin)
                .sorted(Comparator.comparing(Site::siteId))
                .limit(boundedLimit)
                .toList();
    }

    /**
     * Natural-ward sites of one structure near the position, looked up through
     * the chunk index. Margin and limit are clamped locally.
     */
    public List<Site> naturalWardSitesNear(String dimension, BlockPos pos, String structure,
                                           int horizontalMargin, int limit) {
        if (dimension == null || pos == null || structure == null || limit <= 0
                || !NATURAL_WARD_STRUCTURES.contains(structure)) return List.of();
        int margin = Math.max(0, Math.min(MAX_WARD_QUERY_MARGIN, horizontalMargin));
        int boundedLimit = Math.min(16, limit);
        // The chunk key floors through >> 4, so x = -1 gives chunk -1. Because index entries
        // already cover bounds plus the largest margin, every site within the clamped margin is
        // listed under the query's chunk.
        var candidates = wardSitesByChunk.getOrDefault(
                new WardChunk(dimension, pos.getX() >> 4, pos.getZ() >> 4),
                new LinkedHashSet<>());
        // Only wardGeometryUsable is checked, not disabled(), so disabled ward sites such as those
        // pending registration are returned too.
        return candidates.stream()
                .map(sites::get)
                .filter(site -> site != null
                        && wardGeometryUsable(site)
                        && site.structure().equals(structure)
                        && pos.getX() >= site.bounds().minX() - margin
                        && pos.getX() <= site.bounds().maxX() + margin
                        && pos.getZ() >= site.bounds().minZ() - margin
                        && pos.getZ() <= site.bounds().maxZ() + margin)
                .sorted(Comparator.comparing(Site::siteId))
                .limit(boundedLimit)
                .toList();
    }

    public List<Site> marketWardSitesNear(String dimension, BlockPos pos, int horizontalMargin,
                                          int limit) {
        return naturalWardSitesNear(
                dimension, pos, MARKET_WARD_STRUCTURE, horizontalMargin, limit);
    }

    /**
     * All indexed natural-ward sites of one structure in a dimension, sorted by
     * site id and capped at the per-dimension limit.
     */
    public List<Site> naturalWardSites(String dimension, String structure) {
        if (dimension == null || structure == null || !NATURAL_WARD_STRUCTURES.contains(structure)) {
            return List.of();
        }
        // The per-dimension set avoids scanning all sites; the structure filter then splits market
        // and black lotus entries that share it.
        return wardSitesByDimension.getOrDefault(dimension, new LinkedHashSet<>())
                .stream()
                .map(sites::get)
                .filter(site -> site != null
                        && wardGeometryUsable(site)
                        && site.structure().equals(structure))
                .sorted(Comparator.comparing(Site::siteId))
                .limit(MAX_SITES_PER_DIMENSION)
                .toList();
    }

    public List<Site> marketWardSites(String dimension) {
        return naturalWardSites(dimension, MARKET_WARD_STRUCTURE);
    }

    /**
     * An existing id always fits because replacing it does not raise any count; otherwise the
     * dimension count is found by scanning every site.
     */
    public boolean canAdd(String siteId, String dimension) {
        if (sites.containsKey(siteId)) return true;
        if (sites.size() >= MAX_SITES) return false;
        long perDimension = sites.values().stream()
                .filter(site -> site.dimension().equals(dimension))
                .count();
        return perDimension < MAX_SITES_PER_DIMENSION;
    }

    /**
     * Uses the same caps as canAdd and returns false without marking anything dirty when a new id
     * would exceed them.
     */
    public boolean put(Site site) {
        boolean replacing = sites.containsKey(site.siteId());
        if (!replacing) {
            if (sites.size() >= MAX_SITES) return false;
            long perDimension = sites.values().stream()
                    .filter(existing -> existing.dimension().equals(site.dimension()))
                    .count();
            if (perDimension >= MAX_SITES_PER_DIMENSION) return false;
        }
        Site previous = sites.put(site.siteId(), site);
        if (previous != null) {
            // The old entry is unindexed before the new one is indexed, so moved bounds or a
            // changed structure leave no stale chunk entries.
            unindexWardSite(previous);
        }
        indexWardSite(site);
        setDirty();
        return true;
    }

    /**
     * Only natural-ward sites with an id, a dimension and well-formed bounds
     * within the span limits enter the ward index.
     */
    private static boolean wardGeometryUsable(Site site) {
        if (site == null || !NATURAL_WARD_STRUCTURES.contains(site.structure())
                || site.siteId().isBlank() || site.dimension().isBlank()) return false;
        var bounds = site.bounds();
        return bounds.maxX() >= bounds.minX()
                && bounds.maxY() >= bounds.minY()
                && bounds.maxZ() >= bounds.minZ()
                && (long) bounds.maxX() - bounds.minX() <= MAX_HORIZONTAL_SPAN
                && (long) bounds.maxZ() - bounds.minZ() <= MAX_HORIZONTAL_SPAN
                && (long) bounds.maxY() - bounds.minY() <= MAX_VERTICAL_SPAN;
    }

    /**
     * Sites that fail the geometry test are left out of both indexes, and the queries apply the
     * same test when reading.
     */
    private void indexWardSite(Site site) {
        if (!wardGeometryUsable(site)) return;
        wardSitesByDimension.computeIfAbsent(site.dimension(), ignored -> new LinkedHashSet<>())
                .add(site.siteId());
        forEachWardChunk(site, key -> wardSitesByChunk.computeIfAbsent(
                        key, ignored -> new LinkedHashSet<>())
                .add(site.siteId()));
    }

    /**
     * Empty id sets are removed so the index maps do not keep keys for chunks and dimensions that
     * no longer hold any site.
     */
    private void unindexWardSite(Site site) {
        if (!wardGeometryUsable(site)) return;
        var byDimension = wardSitesByDimension.get(site.dimension());
        if (byDimension != null) {
            byDimension.remove(site.siteId());
            if (byDimension.isEmpty()) wardSitesByDimension.remove(site.dimension());
        }
        forEachWardChunk(site, key -> {
            var current = wardSitesByChunk.get(key);
            if (current == null) return;
            current.remove(site.siteId());
            if (current.isEmpty()) wardSitesByChunk.remove(key);
        });
    }

    /**
     * Covers bounds widened by 32 blocks on each horizontal side. For minX 100 and maxX 140, that
     * gives chunks (68 >> 4) = 4 through (172 >> 4) = 10, which is 7 columns.
     */
    private static void forEachWardChunk(Site site, Consumer<WardChunk> consumer) {
        int minChunkX = (site.bounds().minX() - MAX_WARD_QUERY_MARGIN) >> 4;
        int maxChunkX = (site.bounds().maxX() + MAX_WARD_QUERY_MARGIN) >> 4;
        int minChunkZ = (site.bounds().minZ() - MAX_WARD_QUERY_MARGIN) >> 4;
        int maxChunkZ = (site.bounds().maxZ() + MAX_WARD_QUERY_MARGIN) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                consumer.accept(new WardChunk(site.dimension(), chunkX, chunkZ));
            }
        }
    }

    private record WardChunk(String dimension, int chunkX, int chunkZ) {}

    /**
     * Ignores unknown or disabled sites, out-of-range slots and slots already dead, so repeated
     * death reports change nothing.
     */
    public void markDead(String siteId, int slot, long gameTime) {
        var current = sites.get(siteId);
        if (current == null || current.disabled()
                || slot < 0 || slot >= current.roster().size()
                || !current.aliveSlots().contains(slot)) return;
        var alive = new ArrayList<>(current.aliveSlots());
        alive.remove(Integer.valueOf(slot));
        var updated = current.withAliveSlots(alive);
        // Only an unscheduled site gets a reclaim time, so later deaths do not push the timer
        // back; a last death at tick 1000 sets ready_at to 49000.
        if (updated.readyAtGameTick() < 0L && updated.triggerPopulationDead()) {
            updated = updated.withReadyAt(gameTime + RECLAIM_DELAY_TICKS);
        }
        put(updated);
    }
}
