/*
 * Maps each pagoda artifact to a numbered cell in one shared pocket dimension and converts cell
 * and story numbers to block coordinates and back. Item stacks carry an identity (artifact id,
 * owner id, revision) that is checked against the server record in PagodaData, so a copy with
 * another revision or owner is refused. Players go in through enter, change story through gates
 * with moveStory, and leave through exit or emergencyExit, while PagodaData keeps the occupant
 * record that enforceCell and moveStory read. Outbound player teleports run inside a thread-local
 * permit that hasScopedTravelPermit exposes, and ensureBuilt builds each cell's rooms on first
 * entry or capture.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.artifact.PagodaData.ArtifactRecord;
import com.jalvilix.martialarts.artifact.PagodaData.OccupantRecord;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.SevenStoryPagodaItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Seven-Story Pagoda pocket-dimension geometry, canonical item ownership, entry, and breach rules.
 */
public final class PagodaService {
    /**
     * One dimension holds every artifact's rooms; artifacts are kept apart only by their cell
     * coordinates.
     */
    public static final ResourceKey<Level> PAGODA_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("martialarts", "seven_story_pagoda"));
    /**
     * Entity types in this tag are refused by captureCreature.
     */
    public static final TagKey<EntityType<?>> CAPTURE_BLACKLIST = TagKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("martialarts", "pagoda_capture_blacklist"));

    public static final int STORIES = 7;
    /**
     * Cells are 2048 blocks apart on both axes with 1024 per row, so cell 1025 is column 1, row 1,
     * centred at x = z = 8 + 2048 = 2056.
     */
    public static final int CELL_SPACING = 2048;
    public static final int CELLS_PER_ROW = 1024;
    /**
     * Story floors sit at y = 16 + 48 * story, so story 0 is at 16 and story 6 at 304.
     */
    public static final int FIRST_FLOOR_Y = 16;
    public static final int STORY_SPACING = 48;
    /**
     * Rooms span offsets -7 to 7 from the centre, 15 blocks across, with walls on the ±7 ring.
     */
    public static final int ROOM_RADIUS = 7;
    /**
     * Capture is refused once this many non-player living entities are already in the cell's box.
     */
    public static final int MAX_CREATURES = 64;

    private static final PlayerFeedback.FeedbackKey ITEM_USE_FEEDBACK = PlayerFeedback.key("pagoda", "item_use");
    private static final PlayerFeedback.FeedbackKey PORTAL_FEEDBACK = PlayerFeedback.key("pagoda", "portal");
    private static final PlayerFeedback.FeedbackKey STORY_FEEDBACK = PlayerFeedback.key("pagoda", "story");
    private static final PlayerFeedback.FeedbackKey EXIT_FEEDBACK = PlayerFeedback.key("pagoda", "exit");
    private static final PlayerFeedback.FeedbackKey ESCAPE_FEEDBACK = PlayerFeedback.key("pagoda", "escape");
    /**
     * Holds a permit only while authorizedPlayerTeleport is running; being thread-local, a permit
     * set on one thread is not visible on another.
     */
    private static final ThreadLocal<PlayerTravelPermit> AUTHORIZED_PLAYER_TRAVEL = new ThreadLocal<>();

    /**
     * Binds the permit to one player and one destination dimension, so it does not cover other
     * players or other dimensions.
     */
    private record PlayerTravelPermit(UUID playerId, ResourceKey<Level> destination) {}

    /**
     * audit uses the severities "ERROR" and "WARNING"; code is a short tag such as
     * "duplicate_cell".
     */
    public record AuditIssue(String severity, String artifactId, String code, String detail) {}

    public record AuditReport(
            int artifactCount,
            int boundCount,
            int placedCount,
            List<AuditIssue> issues) {
        /**
         * List.copyOf makes the issue list unmodifiable and rejects null elements, so the report
         * cannot change after it is built.
         */
        public AuditReport {
            issues = List.copyOf(issues);
        }

        /**
         * Only ERROR issues count; a report that holds only warnings, such as a missing owner
         * name, is still healthy.
         */
        public boolean healthy() {
            return issues.stream().noneMatch(issue -> "ERROR".equals(issue.severity()));
        }
    }

    private PagodaService() {}

    /** Audits canonical identity invariants without changing saved ownership or world state. */
    public static AuditReport audit(MinecraftServer server) {
        var artifacts = PagodaData.get(server).artifactsSnapshot();
        List<AuditIssue> issues = new ArrayList<>();
        // Maps each cell to the first artifact id seen with it, so a second artifact on the same
        // cell is reported.
        Map<Long, String> cells = new HashMap<>();
        int bound = 0;
        int placed = 0;
        for (var entry : artifacts.entrySet()) {
            String artifactId = entry.getKey();
            var record = entry.getValue();
            if (!isUuid(artifactId)) {
                issues.add(new AuditIssue("ERROR", artifactId, "bad_artifact_id", "Pagoda id is not a UUID"));
            }
            if (record.cell() < 0L) {
                issues.add(new AuditIssue("ERROR", artifactId, "negative_cell", "Pagoda cell is " + record.cell()));
            } else {
                // putIfAbsent returns the id already stored for the cell, and the later artifact
                // in iteration order is the one reported.
                String previous = cells.putIfAbsent(record.cell(), artifactId);
                if (previous != null && !previous.equals(artifactId)) {
                    issues.add(new AuditIssue("ERROR", artifactId, "duplicate_cell",
                            "Cell " + record.cell() + " is also assigned to " + previous));
                }
            }
            if (record.revision() < 1) {
                issues.add(new AuditIssue("ERROR", artifactId, "bad_revision", "Revision is " + record.revision()));
            }
            // An unbound record is only an error when it is also placed.
            if (record.ownerId().isEmpty()) {
                if (record.placed()) {
                    issues.add(new AuditIssue("ERROR", artifactId, "placed_unbound",
                            "Placed Pagoda has no canonical owner"));
                }
            } else {
                bound++;
                if (!isUuid(record.ownerId())) {
                    issues.add(new AuditIssue("ERROR", artifactId, "bad_owner_id", "Owner id is not a UUID"));
                }
                // The literal name "Unbound" is treated the same as a blank name.
                if (record.ownerName().isBlank() || "Unbound".equals(record.ownerName())) {
                    issues.add(new AuditIssue("WARNING", artifactId, "missing_owner_name", "Bound Pagoda has no owner name"));
                }
            }
            if (record.placed()) {
                placed++;
                // tryParse returns null for a malformed identifier; exit and
                // releaseNearestCreature later pass this same string to Identifier.parse.
                if (Identifier.tryParse(record.exteriorDimension()) == null) {
                    issues.add(new AuditIssue("ERROR", artifactId, "bad_exterior_dimension",
                            "Invalid exterior dimension " + record.exteriorDimension()));
                }
            }
        }
        return new AuditReport(artifacts.size(), bound, placed, issues);
    }

    /**
     * Null and blank strings are rejected before parsing; UUID.fromString throws
     * IllegalArgumentException on any other bad format.
     */
    private static boolean isUuid(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * The column is cell % 1024, so cell 3 gives x = 8 + 3 * 2048 = 6152; a negative cell gives a
     * negative column, which audit reports.
     */
    public static int centerX(long cell) {
        return 8 + (int) (cell % CELLS_PER_ROW) * CELL_SPACING;
    }

    /**
     * The row is cell / 1024, so cells 0 to 1023 all have z = 8.
     */
    public static int centerZ(long cell) {
        return 8 + (int) (cell / CELLS_PER_ROW) * CELL_SPACING;
    }

    /**
     * The story is clamped to 0 through 6, so floorY(-1) is 16 and floorY(9) is 304.
     */
    public static int floorY(int story) {
        return FIRST_FLOOR_Y + Math.max(0, Math.min(STORIES - 1, story)) * STORY_SPACING;
    }

    /**
     * The gate stands one block above the floor at the cell centre.
     */
    public static BlockPos gatePos(long cell, int story) {
        return new BlockPos(centerX(cell), floorY(story) + 1, centerZ(cell));
    }

    /**
     * Inverts centerX and centerZ by removing the 8-block offset and using floorDiv, so x = 2056
     * to 4103 all give column 1, and positions below a centre floor into the previous column
     * instead of rounding toward zero.
     */
    public static long cellAt(BlockPos pos) {
        long gridX = Math.floorDiv(pos.getX() - 8, CELL_SPACING);
        long gridZ = Math.floorDiv(pos.getZ() - 8, CELL_SPACING);
        return gridZ * CELLS_PER_ROW + gridX;
    }

    public static int storyAt(BlockPos pos) {
        // Subtracts the gate height 17, divides by 48 and rounds to the nearest story, then
        // clamps: y = 65 gives 48 / 48 = 1, and y = 40 gives 23 / 48 ≈ 0.48, so story 0.
        return Math.max(0, Math.min(STORIES - 1, Math.round((pos.getY() - (FIRST_FLOOR_Y + 1)) / (float) STORY_SPACING)));
    }

    /** Returns the server-authoritative record usable by this player, assigning an unstamped item first. */
    public static ArtifactRecord prepareOwnerItem(ServerPlayer player, ItemStack stack) {
        // The realm check comes before ensureImprinted, so a player below the required realm never
        // stamps or binds an item.
        if (!PagodaProgression.isAwakened(MartialData.get(player).realm)) {
            PlayerFeedback.status(player, ITEM_USE_FEEDBACK, "realm_one_required", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_requires_realm_one"));
            return null;
        }
        // This can create or bind a record; it returns null only when the stack names a missing
        // record that is stamped for another player.
        ArtifactRecord record = ensureImprinted(player, stack);
        var identity = SevenStoryPagodaItem.identity(stack);
        if (record == null) {
            PlayerFeedback.status(player, ITEM_USE_FEEDBACK, "unknown_imprint", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_unknown_imprint"));
            return null;
        } else if (identity.revision() != record.revision() || !identity.ownerId().equals(record.ownerId())) {
            PlayerFeedback.status(player, ITEM_USE_FEEDBACK, "stale_copy", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_stale_copy"));
            return null;
        } else if (!record.isOwner(player.getUUID())) {
            PlayerFeedback.status(player, ITEM_USE_FEEDBACK, "not_owner:" + record.ownerName(), PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_not_owner", record.ownerName()));
            return null;
        } else if (record.placed()) {
            PlayerFeedback.status(player, ITEM_USE_FEEDBACK, "already_placed", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_already_placed"));
            return null;
        }
        return record;
    }

    /**
     * Resolves the stack to its server record, creating or binding one when needed and writing the
     * result back to the stack so the stack then passes matchesCanonical.
     */
    public static ArtifactRecord ensureImprinted(ServerPlayer player, ItemStack stack) {
        var identity = SevenStoryPagodaItem.identity(stack);
        PagodaData data = PagodaData.get(player.level().getServer());
        String artifactId = identity.artifactId();
        // An empty id marks a fresh item: it gets a random UUID and a new record owned by this
        // player.
        if (artifactId.isEmpty()) {
            artifactId = UUID.randomUUID().toString();
            ArtifactRecord record = data.create(artifactId, player.getUUID(), player.getGameProfile().name());
            SevenStoryPagodaItem.writeIdentity(stack, artifactId, record);
            player.sendSystemMessage(Component.translatable("message.martialarts.pagoda_imprinted", record.ownerName()));
            return record;
        }
        ArtifactRecord record = data.artifact(artifactId);
        // The stack names an artifact with no record, which is created again only when the stack
        // has no owner or names this player.
        if (record == null) {
            if (!identity.ownerId().isEmpty() && !identity.ownerId().equals(player.getUUID().toString())) return null;
            record = data.create(artifactId, player.getUUID(), player.getGameProfile().name());
            SevenStoryPagodaItem.writeIdentity(stack, artifactId, record);
            return record;
        }
        // An unbound record is bound to this player only when the stack's revision and empty owner
        // match it; otherwise the record is returned unchanged and the caller's checks decide.
        if (record.ownerId().isEmpty() && identity.revision() == record.revision()
                && identity.ownerId().equals(record.ownerId())) {
            record = data.bind(artifactId, player.getUUID(), player.getGameProfile().name());
            SevenStoryPagodaItem.writeIdentity(stack, artifactId, record);
            player.sendSystemMessage(Component.translatable("message.martialarts.pagoda_imprinted", record.ownerName()));
        }
        return record;
    }

    /**
     * Checks only the stack against the record, not who holds it; an unstamped stack never
     * matches.
     */
    public static boolean matchesCanonical(ItemStack stack, ArtifactRecord record) {
        var identity = SevenStoryPagodaItem.identity(stack);
        return !identity.artifactId().isEmpty()
                && identity.revision() == record.revision()
                && identity.ownerId().equals(record.ownerId());
    }

    public static boolean enter(ServerPlayer player, String artifactId) {
        MinecraftServer server = player.level().getServer();
        PagodaData data = PagodaData.get(server);
        ArtifactRecord record = data.artifact(artifactId);
        // A missing or unplaced artifact gives false with no message to the player.
        if (record == null || !record.placed()) return false;
        // Guests may enter only while the owner has guestsOpen set.
        if (!record.isOwner(player.getUUID()) && !record.guestsOpen()) {
            PlayerFeedback.status(player, PORTAL_FEEDBACK, "private:" + record.ownerName(), PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_portal_private", record.ownerName()));
            return false;
        }
        ServerLevel pagoda = server.getLevel(PAGODA_LEVEL);
        if (pagoda == null) {
            PlayerFeedback.status(player, PORTAL_FEEDBACK, "dimension_missing", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_dimension_missing"));
            return false;
        }
        // The rooms are built before the teleport so the arrival floor exists.
        ensureBuilt(pagoda, artifactId, record);
        // Entry time is stored in overworld ticks; emergencyExit measures its one-minute wait from
        // it.
        data.enter(player.getUUID(), artifactId, server.overworld().getGameTime());
        // Players arrive three blocks south of the ground-story gate, and yaw 180 turns them north
        // to face it.
        BlockPos destination = gatePos(record.cell(), 0).south(3);
        player.teleportTo(pagoda, destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5,
                Set.of(), 180.0F, 0.0F, false);
        // Story index 0 is shown to the player as story 1 of 7.
        PlayerFeedback.status(player, STORY_FEEDBACK, 0, PlayerFeedback.Priority.PROGRESS,
                Component.translatable("message.martialarts.pagoda_story", 1, STORIES));
        pagoda.playSound(null, destination, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.7F, 1.35F);
        return true;
    }

    public static boolean moveStory(ServerPlayer player, BlockPos gate, int direction) {
        PagodaData data = PagodaData.get(player.level().getServer());
        // The gate's cell must match the player's occupied artifact, so a gate in another cell
        // does nothing.
        long cell = cellAt(gate);
        var occupant = data.occupant(player.getUUID());
        if (occupant.isEmpty()) return false;
        ArtifactRecord record = data.artifact(occupant.get().artifactId());
        if (record == null || record.cell() != cell) return false;
        int story = storyAt(gate);
        int destinationStory = story + direction;
        // Going down from the ground story leaves the pagoda through exit.
        if (destinationStory < 0) return exit(player, record);
        // Going up from the top story wraps to the ground story: 6 + 1 = 7 becomes 0.
        if (destinationStory >= STORIES) destinationStory = 0;
        BlockPos destination = gatePos(cell, destinationStory).south(3);
        // Movement between stories stays in the same level and keeps the player's facing, with no
        // travel permit set.
        player.teleportTo(player.level(), destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), false);
        PlayerFeedback.status(player, STORY_FEEDBACK, destinationStory, PlayerFeedback.Priority.PROGRESS,
                Component.translatable("message.martialarts.pagoda_story", destinationStory + 1, STORIES));
        return true;
    }

    public static boolean exit(ServerPlayer player, ArtifactRecord record) {
        // An artifact that is no longer placed has no exterior, so the player stays inside and is
        // told it is sealed.
        if (!record.placed()) {
            PlayerFeedback.status(player, EXIT_FEEDBACK, PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_sealed"));
            return false;
        }
        MinecraftServer server = player.level().getServer();
        ResourceKey<Level> exteriorKey = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(record.exteriorDimension()));
        ServerLevel exterior = server.getLevel(exteriorKey);
        // Falls back to the overworld when the recorded dimension is not loaded.
        if (exterior == null) exterior = server.overworld();
        BlockPos safe = findExteriorExit(exterior, new BlockPos(record.exteriorX(), record.exteriorY(), record.exteriorZ()));
        // Occupancy is cleared only after the teleport succeeds, so a refused teleport leaves the
        // player recorded as inside.
        if (!authorizedPlayerTeleport(player, exterior, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5)) return false;
        PagodaData.get(server).leave(player.getUUID());
        return true;
    }

    public static boolean emergencyExit(ServerPlayer player, boolean adminOverride) {
        MinecraftServer server = player.level().getServer();
        PagodaData data = PagodaData.get(server);
        long now = server.overworld().getGameTime();
        Optional<OccupantRecord> occupant = data.occupant(player.getUUID());
        // The wait is 20 * 60 = 1200 ticks from entry: entered at 5000 and now 5600 gives 600 <
        // 1200, so it is refused until 6200. Admin override or having no occupant record skips the
        // wait.
        if (!adminOverride && occupant.isPresent() && now - occupant.get().enteredAt() < 20L * 60L) {
            long readyAt = occupant.get().enteredAt() + 20L * 60L;
            PlayerFeedback.cooldownTicks(player, ESCAPE_FEEDBACK, readyAt, PlayerFeedback.Priority.WARNING,
                    seconds -> Component.translatable("message.martialarts.pagoda_escape_wait", seconds));
            return false;
        }
        // Without override, a player whose pagoda is still placed leaves through its normal
        // exterior exit, not world spawn.
        if (!adminOverride && occupant.isPresent()) {
            ArtifactRecord record = data.artifact(occupant.get().artifactId());
            if (record != null && record.placed()) return exit(player, record);
        }
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        // The destination is one block above the world respawn position.
        if (!authorizedPlayerTeleport(player, overworld, spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5)) return false;
        data.leave(player.getUUID());
        player.sendSystemMessage(Component.translatable("message.martialarts.pagoda_emergency_exit"));
        return true;
    }

    /** True while this thread is performing an authorized teleport of this player to that destination. */
    static boolean hasScopedTravelPermit(ServerPlayer player, ResourceKey<Level> destination) {
        PlayerTravelPermit permit = AUTHORIZED_PLAYER_TRAVEL.get();
        return permit != null && permit.playerId().equals(player.getUUID()) && permit.destination().equals(destination);
    }

    /**
     * The previous permit is restored in finally, so a nested authorized teleport keeps the outer
     * permit and the permit is cleared even if the teleport throws.
     */
    private static boolean authorizedPlayerTeleport(ServerPlayer player, ServerLevel destination, double x, double y, double z) {
        PlayerTravelPermit previous = AUTHORIZED_PLAYER_TRAVEL.get();
        AUTHORIZED_PLAYER_TRAVEL.set(new PlayerTravelPermit(player.getUUID(), destination.dimension()));
        try {
            return player.teleportTo(destination, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);
        } finally {
            if (previous == null) AUTHORIZED_PLAYER_TRAVEL.remove();
            else AUTHORIZED_PLAYER_TRAVEL.set(previous);
        }
    }

    public static void enforceCell(ServerPlayer player) {
        // Players outside the pagoda dimension are never affected.
        if (!player.level().dimension().equals(PAGODA_LEVEL)) return;
        PagodaData data = PagodaData.get(player.level().getServer());
        Optional<OccupantRecord> occupant = data.occupant(player.getUUID());
        // A player in the dimension with no occupant or artifact record is sent to world spawn
        // with the override, skipping the cooldown.
        if (occupant.isEmpty()) { emergencyExit(player, true); return; }
        ArtifactRecord record = data.artifact(occupant.get().artifactId());
        if (record == null) { emergencyExit(player, true); return; }
        double dx = player.getX() - (centerX(record.cell()) + 0.5);
        double dz = player.getZ() - (centerZ(record.cell()) + 0.5);
        // Allows 18 blocks horizontally from the cell centre, well past the ±7 walls, and y from 2
        // to 370; outside that, the player returns to the arrival spot of the nearest story.
        if (dx * dx + dz * dz > 18.0 * 18.0 || player.getY() < 2.0 || player.getY() > 370.0) {
            int story = storyAt(player.blockPosition());
            BlockPos safe = gatePos(record.cell(), story).south(3);
            player.teleportTo(player.level(), safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5,
                    Set.of(), player.getYRot(), player.getXRot(), false);
        }
    }

    public static boolean captureCreature(ServerLevel exterior, String artifactId, ArtifactRecord record, LivingEntity creature) {
        // Cheap checks on the passed record and the creature run before any world lookup.
        if (!record.placed() || !record.creaturesOpen() || creature instanceof Player) return false;
        if (GluttonyPath.isStarvationHunter(creature)) return false;
        if (creature.getType().builtInRegistryHolder().is(CAPTURE_BLACKLIST) || creature.isPassenger() || !creature.getPassengers().isEmpty()) return false;
        // Rejects creatures owned by someone other than the pagoda owner; creatures with no owner
        // pass.
        if (OwnedCompanions.ownerId(creature).filter(owner -> !owner.toString().equals(record.ownerId())).isPresent()) return false;
        ServerLevel interior = exterior.getServer().getLevel(PAGODA_LEVEL);
        if (interior == null) return false;
        // Counts non-player living entities in a 32 by 32 box around the centre from y 0 to 384,
        // against the limit of 64.
        AABB cell = new AABB(centerX(record.cell()) - 16, 0.0, centerZ(record.cell()) - 16,
                centerX(record.cell()) + 16, 384.0, centerZ(record.cell()) + 16);
        if (interior.getEntitiesOfClass(LivingEntity.class, cell, entity -> !(entity instanceof Player)).size() >= MAX_CREATURES) return false;
        // The canonical record is read again, and the caller's record must match its revision and
        // cell, so a stale record cannot send a creature in.
        ArtifactRecord canonical = PagodaData.get(exterior.getServer()).artifact(artifactId);
        if (canonical == null || !canonical.placed() || !canonical.creaturesOpen()
                || canonical.revision() != record.revision() || canonical.cell() != record.cell()) return false;
        ensureBuilt(interior, artifactId, canonical);
        // Creatures arrive three blocks north of the ground-story gate, the opposite side from
        // players.
        BlockPos destination = gatePos(record.cell(), 0).north(3);
        return creature.teleportTo(interior, destination.getX() + 0.5, destination.getY(),
                destination.getZ() + 0.5, Set.of(), creature.getYRot(), creature.getXRot(), false);
    }

    public static boolean releaseNearestCreature(ServerPlayer owner, BlockPos gate) {
        PagodaData data = PagodaData.get(owner.level().getServer());
        ArtifactRecord record = data.artifactAtCell(cellAt(gate));
        Optional<OccupantRecord> occupant = data.occupant(owner.getUUID());
        // The gate's cell must belong to the artifact the owner currently occupies, and that
        // artifact must be placed.
        if (record == null || occupant.isEmpty() || !occupant.get().artifactId().equals(artifactIdAtCell(data, record.cell()))
                || !record.isOwner(owner.getUUID()) || !record.placed()) return false;
        // Picks the non-player living entity nearest the owner within five blocks of the gate
        // block.
        LivingEntity creature = owner.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(gate).inflate(5.0), entity -> !(entity instanceof Player)).stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(owner))).orElse(null);
        if (creature == null) return false;
        ResourceKey<Level> exteriorKey = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(record.exteriorDimension()));
        ServerLevel exterior = owner.level().getServer().getLevel(exteriorKey);
        if (exterior == null) exterior = owner.level().getServer().overworld();
        // Released creatures use the same exterior spot search as exiting players.
        BlockPos safe = findExteriorExit(exterior, new BlockPos(record.exteriorX(), record.exteriorY(), record.exteriorZ()));
        return creature.teleportTo(exterior, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5,
                Set.of(), creature.getYRot(), creature.getXRot(), false);
    }

    private static String artifactIdAtCell(PagodaData data, long cell) {
        return data.artifactIdAtCell(cell);
    }

    public static void ensureBuilt(ServerLevel level, String artifactId, ArtifactRecord record) {
        // Runs once per artifact; the initialized flag set at the end makes later calls return at
        // once.
        if (record.initialized()) return;
        int cx = centerX(record.cell());
        int cz = centerZ(record.cell());
        // Each centre is x ≡ 8 and z ≡ 8 modulo 16, so the ±7 room covers offsets 1 to 15 and fits
        // in this one chunk.
        level.getChunk(cx >> 4, cz >> 4);
        for (int story = 0; story < STORIES; story++) {
            int floor = floorY(story);
            for (int x = -ROOM_RADIUS; x <= ROOM_RADIUS; x++) {
                for (int z = -ROOM_RADIUS; z <= ROOM_RADIUS; z++) {
                    BlockPos floorPos = new BlockPos(cx + x, floor, cz + z);
                    // Flag 2 sends the change to clients without neighbour updates; the gate below
                    // uses 3, which also updates neighbours.
                    level.setBlock(floorPos, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 2);
                    // The ceiling sits seven blocks above the floor, well below the next story 48
                    // blocks up.
                    level.setBlock(floorPos.above(ROOM_RADIUS), Blocks.DARK_PRISMARINE.defaultBlockState(), 2);
                    boolean wall = Math.abs(x) == ROOM_RADIUS || Math.abs(z) == ROOM_RADIUS;
                    if (wall) for (int y = 1; y <= 6; y++) {
                        // Windows fill wall rows 2 to 4 where (x + z) & 3 is 0: x = 7, z = -3
                        // gives 4, so glass, while the corner x = z = 7 gives 14 & 3 = 2, so
                        // planks.
                        boolean window = y >= 2 && y <= 4 && ((x + z) & 3) == 0;
                        level.setBlock(floorPos.above(y), (window ? Blocks.RED_STAINED_GLASS : Blocks.DARK_OAK_PLANKS).defaultBlockState(), 2);
                    }
                }
            }
            level.setBlock(gatePos(record.cell(), story), ModBlocks.PAGODA_FLOOR_GATE.get().defaultBlockState(), 3);
            // Places four lanterns at offsets (±5, ±5), one block above the floor.
            for (int sx : new int[] {-5, 5}) for (int sz : new int[] {-5, 5}) {
                level.setBlock(new BlockPos(cx + sx, floor + 1, cz + sz), Blocks.SEA_LANTERN.defaultBlockState(), 2);
            }
        }
        // Marks the artifact initialized only after all seven stories are placed.
        PagodaData.get(level.getServer()).initialized(artifactId);
    }

    private static BlockPos findExteriorExit(ServerLevel level, BlockPos pagoda) {
        // Tries rings at distances 3 to 5 in the four horizontal directions, at the pagoda's own
        // height and clear of its capture box. A spot needs two passable blocks over a block with a
        // sturdy top face.
        for (int radius = 3; radius <= 5; radius++) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = pagoda.relative(direction, radius);
                if (level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty()
                        && level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty()
                        && level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP)) return candidate;
            }
        }
        // When no ring spot qualifies, returns two blocks above the stored position without
        // checking it.
        return pagoda.above(2);
    }
}
