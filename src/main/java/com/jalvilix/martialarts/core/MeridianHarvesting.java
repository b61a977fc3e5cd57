/*
 * Server-side chain harvesting: when a player who is holding the harvest input breaks a supported
 * ore, natural log or sand/gravel block in survival, the remaining connected blocks of that kind
 * are queued and broken over later ticks. onSuccessfulBlockDrops classifies the broken block with
 * kindFor and builds a Job with a breadth-first scan, then stores it in JOBS under the player's
 * UUID. Each player tick, tick() takes up to the player's throughput targets from the queue,
 * limited by a per-server-tick budget that all players share. tryBreak re-validates each target
 * and breaks it through the player's game mode while AUTOMATED_BREAK marks the player, so those
 * chained breaks do not start new jobs. A job ends through finish (queue empty), which records
 * mastery, or through cancel, which is driven by a lapsed hold, expiry, moving away, a tool change
 * or player lifecycle events. All state is static and keyed by UUID, and it is cleared when the
 * server stops.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.forestry.SpiritualPlanterService;
import com.jalvilix.martialarts.item.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class MeridianHarvesting {
    /**
     * Start, exhaustion and completion messages share the "meridian_harvest" group and are shown
     * through PlayerFeedback.transition with the job's expiry tick.
     */
    private static final PlayerFeedback.FeedbackKey START_FEEDBACK = PlayerFeedback.key("meridian_harvest", "started");
    private static final PlayerFeedback.FeedbackKey EXHAUSTED_FEEDBACK = PlayerFeedback.key("meridian_harvest", "exhausted");
    private static final PlayerFeedback.FeedbackKey COMPLETE_FEEDBACK = PlayerFeedback.key("meridian_harvest", "complete");
    /**
     * Snapshot of the current mastery tier's limits, built by displayLimits; oreStaminaCost is the
     * per-block stamina cost of an ore job.
     */
    public record DisplayLimits(int oreCap, int treeCap, int throughput, int oreStaminaCost) {}

    /**
     * kindFor classifies a block as ORE only if it is in this tag and is also pickaxe-mineable.
     */
    public static final TagKey<Block> VEIN_HARVESTABLE_ORES = TagKey.create(Registries.BLOCK,
        Identifier.fromNamespaceAndPath("martialarts", "vein_harvestable_ores"));

    /**
     * setHeld stores now + 12, so the hold lapses unless setHeld(player, true) is called again
     * within 12 game ticks.
     */
    private static final int HEARTBEAT_GRACE = 12;
    /**
     * A job expires 240 game ticks after it is built; tick cancels it once game time passes
     * expiresAt.
     */
    private static final int JOB_TTL = 240;
    /**
     * Break attempts allowed per server tick across all players together, not per player.
     */
    private static final int GLOBAL_BREAKS_PER_TICK = 32;
    /**
     * Tree scan aborts (no job) if a 97th connected log is found.
     */
    private static final int TREE_SCAN_LIMIT = 96;
    private static final int TREE_LEAF_SCAN_LIMIT = 192;
    /**
     * Cap on positions visited while looking for a log that still supports a leaf; reaching it
     * counts as supported.
     */
    private static final int TREE_LEAF_SUPPORT_SCAN_LIMIT = 384;
    /**
     * Leaf steps followed from a log, matching the distance values that natural leaves carry.
     */
    private static final int TREE_LEAF_SUPPORT_DISTANCE = 6;
    private static final int TREE_HORIZONTAL_RADIUS = 5;
    private static final int TREE_VERTICAL_RADIUS = 20;
    private static final int TREE_LEAF_HORIZONTAL_RADIUS = 8;
    private static final int TREE_LEAF_VERTICAL_RADIUS = 22;
    private static final int ORE_RADIUS = 5;
    private static final int LOOSE_MATERIAL_RADIUS = 5;
    /**
     * Squared 12-block range: a player farther than this from the root or from a target cancels or
     * skips it.
     */
    private static final double PLAYER_JOB_RANGE_SQR = 12.0 * 12.0;
    /**
     * provesNaturalTree needs at least this many natural leaves near the upper logs.
     */
    private static final int MIN_NATURAL_LEAVES = 8;
    /**
     * Player UUID mapped to the last game tick at which the harvest input still counts as held.
     */
    private static final Map<UUID, Long> HELD_UNTIL = new HashMap<>();
    /**
     * At most one active job per player.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    /**
     * Holds a UUID only while tryBreak's destroyBlock runs, so onSuccessfulBlockDrops ignores the
     * player's chained breaks.
     */
    private static final Set<UUID> AUTOMATED_BREAK = new HashSet<>();
    /**
     * Holds a UUID only while a leaf target is being broken; read through isLeafCleanup.
     */
    private static final Set<UUID> AUTOMATED_LEAF_CLEANUP = new HashSet<>();
    /**
     * Server tick count for which globalBudget was last refilled; MIN_VALUE forces a refill on the
     * first tick.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int globalBudget = GLOBAL_BREAKS_PER_TICK;

    private MeridianHarvesting() {
    }

    /**
     * Each held signal from an available player pushes the deadline forward; a release, or a
     * player who is not available, clears the hold and cancels any running job at once, without
     * calling finish.
     */
    public static void setHeld(ServerPlayer player, boolean held) {
        UUID id = player.getUUID();
        if (held && available(player)) HELD_UNTIL.put(id, player.level().getGameTime() + HEARTBEAT_GRACE);
        else {
            HELD_UNTIL.remove(id);
            cancel(player, false);
        }
    }

    /**
     * Checks both the creative flag and the exact SURVIVAL game type, so adventure mode is
     * excluded as well; the player must also have created a character.
     */
    public static boolean available(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative()
            && player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL
            && MartialData.get(player).hasCreatedCharacter();
    }

    /**
     * Lowest priority lets other handlers cancel the drops first; a canceled event never starts a
     * job.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSuccessfulBlockDrops(BlockDropsEvent event) {
        // Skips blocks with block entities, non-player breakers, breaks made by this class's own
        // automation, players who already have a job, and players not holding the input.
        if (event.isCanceled() || event.getBlockEntity() != null
            || !(event.getBreaker() instanceof ServerPlayer player)
            || !(player.level() instanceof ServerLevel level)
            || AUTOMATED_BREAK.contains(player.getUUID())
            || JOBS.containsKey(player.getUUID())
            || !available(player) || !isHeld(player)) return;
        BlockState rootState = event.getState();
        ItemStack tool = event.getTool();
        Kind kind = kindFor(rootState, tool);
        // The state is checked for a block entity here as well as through the event, since the
        // event's block entity can be null for a block whose state still has one.
        if (kind == null || rootState.hasBlockEntity()) return;

        // The root block was already broken by the player, so each builder marks it visited and
        // queues only the other blocks; each returns null when nothing qualifies.
        Job job = switch (kind) {
            case ORE -> buildOreJob(player, level, event.getPos(), rootState, tool);
            case TREE -> buildTreeJob(player, level, event.getPos(), rootState, tool);
            case LOOSE_MATERIAL -> buildLooseMaterialJob(player, level, event.getPos(), rootState, tool);
        };
        // A job is stored only when at least one target is queued.
        if (job == null || job.queue.isEmpty()) return;
        JOBS.put(player.getUUID(), job);
        // The start message shows resourceTargets, which for trees counts logs but not leaves.
        PlayerFeedback.transition(player, START_FEEDBACK, job.expiresAt, PlayerFeedback.Priority.PROGRESS,
            Component.translatable("message.martialarts.meridian_harvest_started",
                job.resourceTargets, Component.translatable(kind.translationKey)));
        // Chime pitch differs by kind: ore 1.25, tree 0.95, loose material 1.1.
        level.playSound(null, event.getPos(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.75F,
            switch (kind) {
                case ORE -> 1.25F;
                case TREE -> 0.95F;
                case LOOSE_MATERIAL -> 1.1F;
            });
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) tick(player);
    }

    /**
     * Runs each player tick and uses game time for expiry but the server tick count for the shared
     * budget.
     */
    private static void tick(ServerPlayer player) {
        Job job = JOBS.get(player.getUUID());
        if (job == null) return;
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // Any failed condition cancels the whole job, for example a player standing 13 blocks from
        // the root (169 > 144) or holding a different slot.
        if (!available(player) || !isHeld(player) || now > job.expiresAt
            || !level.dimension().equals(job.dimension) || player.distanceToSqr(Vec3.atCenterOf(job.root)) > PLAYER_JOB_RANGE_SQR
            || !sameTool(player, job)) {
            cancel(player, false);
            return;
        }
        long schedulingTick = level.getServer().getTickCount();
        // The first player ticked in a new server tick refills the shared budget; later players
        // draw from what is left.
        if (budgetTick != schedulingTick) {
            budgetTick = schedulingTick;
            globalBudget = GLOBAL_BREAKS_PER_TICK;
        }
        int throughput = throughput(MartialData.get(player));
        // Every attempt uses one unit of budget, even one that fails, so 20 players at throughput
        // 2 would ask for 40 attempts and those ticked after the 32nd get none that tick.
        for (int attempted = 0; attempted < throughput && globalBudget > 0 && !job.queue.isEmpty(); attempted++) {
            Target target = job.queue.removeFirst();
            globalBudget--;
            boolean succeeded = tryBreak(player, level, job, target);
            // When a loose block fails to break, the rest of its column is dropped from the queue
            // so lower blocks are not dug out from under it.
            if (!succeeded && job.kind == Kind.LOOSE_MATERIAL
                && target.kind == TargetKind.RESOURCE) discardLooseMaterialColumn(job, target.pos);
        }
        // Also reached after exhaustion clears the queue, so the successes made so far are still
        // awarded.
        if (job.queue.isEmpty()) finish(player, job);
    }

    /**
     * Returns true only if the block was actually removed; leaf targets skip the stamina check and
     * the costs.
     */
    private static boolean tryBreak(ServerPlayer player, ServerLevel level, Job job, Target target) {
        BlockPos pos = target.pos;
        boolean leafCleanup = target.kind == TargetKind.LEAF;
        if (!safeCandidate(player, level, job, target)) return false;
        MartialData data = MartialData.get(player);
        int staminaCost = staminaCost(data, job.kind);
        // Running out of stamina empties the queue, so tick finishes the job on this same tick.
        if (!leafCleanup && data.stamina < staminaCost) {
            PlayerFeedback.transition(player, EXHAUSTED_FEEDBACK, job.expiresAt,
                PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.meridian_harvest_exhausted"));
            job.queue.clear();
            return false;
        }

        UUID id = player.getUUID();
        // Flags are set before destroyBlock and removed in finally, so an exception cannot leave
        // the player marked as automated.
        AUTOMATED_BREAK.add(id);
        if (leafCleanup) AUTOMATED_LEAF_CLEANUP.add(id);
        boolean accepted;
        try {
            accepted = player.gameMode.destroyBlock(pos);
        } finally {
            if (leafCleanup) AUTOMATED_LEAF_CLEANUP.remove(id);
            AUTOMATED_BREAK.remove(id);
        }
        // A break only counts if the game mode accepted it and the position no longer holds the
        // expected block.
        if (!accepted || level.getBlockState(pos).is(target.expectedBlock)) return false;

        if (leafCleanup) {
            // Leaf cleanup costs no stamina or food and does not count as a harvest success.
            job.leavesCleared++;
            level.sendParticles(ParticleTypes.ENCHANT, pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5, 2, 0.22D, 0.22D, 0.22D, 0.03D);
            return true;
        }

        // Stamina is clamped at zero, and regenDirty is set after the change.
        data.stamina = Math.max(0, data.stamina - staminaCost);
        data.regenDirty = true;
        // Food exhaustion per block: ore 0.035, tree 0.020, loose material 0.025.
        player.causeFoodExhaustion(switch (job.kind) {
            case ORE -> 0.035F;
            case TREE -> 0.020F;
            case LOOSE_MATERIAL -> 0.025F;
        });
        job.successes++;

        level.sendParticles(ParticleTypes.ENCHANT, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6,
            0.30D, 0.30D, 0.30D, 0.06D);
        // Plays on successes 1, 5, 9 and so on, because (n & 3) == 1 picks every fourth success
        // starting with the first.
        if ((job.successes & 3) == 1) {
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.45F,
                switch (job.kind) {
                    case ORE -> 1.35F;
                    case TREE -> 1.05F;
                    case LOOSE_MATERIAL -> 1.18F;
                });
        }
        return true;
    }

    /**
     * Re-checks everything at break time, since the world, the player and the tool may have
     * changed since the scan.
     */
    private static boolean safeCandidate(ServerPlayer player, ServerLevel level, Job job, Target target) {
        BlockPos pos = target.pos;
        // radiusSqr for ore and loose jobs is 75 = 5² + 5² + 5², so every position in their
        // 5-block cube passes; tree jobs use 612 for the leaf envelope.
        if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)
            || !level.hasChunkAt(pos) || pos.distSqr(job.root) > job.radiusSqr
            || player.distanceToSqr(Vec3.atCenterOf(pos)) > PLAYER_JOB_RANGE_SQR
            || !level.mayInteract(player, pos) || level.getServer().isUnderSpawnProtection(level, pos, player)) return false;
        BlockState state = level.getBlockState(pos);
        // Negative destroy speed marks an unbreakable block.
        if (!state.is(target.expectedBlock) || state.hasBlockEntity()
            || level.getBlockEntity(pos) != null || state.getDestroySpeed(level, pos) < 0.0F) return false;
        ItemStack tool = player.getMainHandItem();
        // canHarvestBlock is tested with the player's current tool, after sameTool has confirmed
        // the slot and item.
        if (!sameTool(player, job) || !state.canHarvestBlock(level, pos, player)) return false;
        if (target.kind == TargetKind.LEAF) {
            // A leaf is cleared only in a tree job, only if it is non-persistent and only once no
            // log is reachable through leaves within the support distance.
            return job.kind == Kind.TREE && isNonPersistentLeaf(state) && !hasRemainingLogSupport(level, pos);
        }
        // A loose block is skipped while a falling block or an unloaded chunk is above it.
        if (job.kind == Kind.LOOSE_MATERIAL && !hasGravitySafeSupport(level, pos)) return false;
        // The block must still be the job's block and still classify as the job's kind with the
        // current tool.
        return state.is(job.expectedBlock) && kindFor(state, tool) == job.kind;
    }

    /**
     * The same slot must hold a non-empty stack that matches the snapshot while ignoring only the
     * damage component, so wear from the chained breaks does not cancel the job.
     */
    private static boolean sameTool(ServerPlayer player, Job job) {
        if (player.getInventory().getSelectedSlot() != job.toolSlot) return false;
        ItemStack current = player.getMainHandItem();
        return !current.isEmpty() && ItemStack.matchesIgnoringComponents(current, job.toolSnapshot,
            type -> type == DataComponents.DAMAGE);
    }

    /**
     * Breadth-first over all 26 neighbours inside the 5-block cube around the root, queueing
     * blocks identical to the root until the tier cap is reached (16 at ENTRY).
     */
    private static Job buildOreJob(ServerPlayer player, ServerLevel level, BlockPos root, BlockState rootState, ItemStack tool) {
        int cap = oreCap(MartialData.get(player));
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        ArrayDeque<Target> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        frontier.add(root.immutable());
        visited.add(root.asLong());
        while (!frontier.isEmpty() && queue.size() < cap) {
            BlockPos current = frontier.removeFirst();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        BlockPos next = current.offset(dx, dy, dz);
                        // visited.add runs before the chunk check, so a position in an unloaded
                        // chunk is tried once and then ignored.
                        if (!withinOreEnvelope(root, next) || !visited.add(next.asLong()) || !level.hasChunkAt(next)) continue;
                        BlockState state = level.getBlockState(next);
                        if (!state.is(rootState.getBlock()) || state.hasBlockEntity()) continue;
                        frontier.addLast(next.immutable());
                        queue.addLast(new Target(next.immutable(), rootState.getBlock(), TargetKind.RESOURCE));
                        // Each break only leaves one loop, so the same cap test is repeated in
                        // every enclosing loop to stop all three.
                        if (queue.size() >= cap) break;
                    }
                    if (queue.size() >= cap) break;
                }
                if (queue.size() >= cap) break;
            }
        }
        return queue.isEmpty() ? null : job(player, level, root, rootState.getBlock(), tool, Kind.ORE,
            queue, queue.size(), 75.0D);
    }

    /**
     * Like the ore scan but limited to the 6 face neighbours and to sand, red sand or gravel
     * identical to the root, using the same cap as ores.
     */
    private static Job buildLooseMaterialJob(ServerPlayer player, ServerLevel level, BlockPos root,
                                             BlockState rootState, ItemStack tool) {
        int cap = looseMaterialCap(MartialData.get(player));
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        ArrayDeque<Target> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        frontier.add(root.immutable());
        visited.add(root.asLong());
        while (!frontier.isEmpty() && queue.size() < cap) {
            BlockPos current = frontier.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (!withinLooseMaterialEnvelope(root, next) || !visited.add(next.asLong())
                    || !level.hasChunkAt(next)) continue;
                BlockState state = level.getBlockState(next);
                if (!state.is(rootState.getBlock()) || !isLooseMaterial(state) || state.hasBlockEntity()) continue;
                BlockPos immutable = next.immutable();
                frontier.addLast(immutable);
                queue.addLast(new Target(immutable, rootState.getBlock(), TargetKind.RESOURCE));
                if (queue.size() >= cap) break;
            }
        }
        if (queue.isEmpty()) return null;
        // Drops unsafe columns and then orders targets top-down, so blocks higher in a column are
        // broken before those under them.
        List<Target> gravitySafeOrder = gravitySafeLooseMaterialTargets(level, root, queue);
        if (gravitySafeOrder.isEmpty()) return null;
        gravitySafeOrder.sort((left, right) -> compareLooseMaterialTargets(root, left.pos, right.pos));
        queue.clear();
        queue.addAll(gravitySafeOrder);
        return job(player, level, root, rootState.getBlock(), tool, Kind.LOOSE_MATERIAL,
            queue, queue.size(), 75.0D);
    }

    /**
     * Removes every target in the root's own column, then finds each remaining column's highest
     * target; if the block above it is in an unloaded chunk or is a falling block, that whole
     * column is removed.
     */
    private static List<Target> gravitySafeLooseMaterialTargets(ServerLevel level, BlockPos root,
                                                                ArrayDeque<Target> discovered) {
        List<Target> targets = new ArrayList<>(discovered);
        targets.removeIf(candidate -> sameColumn(root, candidate.pos));
        Map<Long, Target> highestByColumn = new HashMap<>();
        for (Target target : targets) {
            long column = looseColumnKey(target.pos);
            Target highest = highestByColumn.get(column);
            if (highest == null || target.pos.getY() > highest.pos.getY()) highestByColumn.put(column, target);
        }
        Set<Long> unsafeColumns = new HashSet<>();
        for (Map.Entry<Long, Target> entry : highestByColumn.entrySet()) {
            BlockPos above = entry.getValue().pos.above();
            // A highest target at the top of the build height has nothing above it that could
            // fall, so its column stays.
            if (!level.isOutsideBuildHeight(above) && (!level.hasChunkAt(above)
                || level.getBlockState(above).getBlock() instanceof FallingBlock)) unsafeColumns.add(entry.getKey());
        }
        if (!unsafeColumns.isEmpty()) {
            targets.removeIf(candidate -> unsafeColumns.contains(looseColumnKey(candidate.pos)));
        }
        return targets;
    }

    /**
     * Safe when above the build height, or when the block above is loaded and is not a falling
     * block; an unloaded chunk counts as unsafe.
     */
    private static boolean hasGravitySafeSupport(ServerLevel level, BlockPos target) {
        BlockPos above = target.above();
        return level.isOutsideBuildHeight(above)
            || (level.hasChunkAt(above)
            && !(level.getBlockState(above).getBlock() instanceof FallingBlock));
    }

    /**
     * Only resource targets sharing the failed position's x and z are removed.
     */
    private static void discardLooseMaterialColumn(Job job, BlockPos failed) {
        job.queue.removeIf(target -> target.kind == TargetKind.RESOURCE
            && sameColumn(failed, target.pos));
    }

    private static boolean sameColumn(BlockPos left, BlockPos right) {
        return left.getX() == right.getX() && left.getZ() == right.getZ();
    }

    /**
     * x goes in the high 32 bits and z, masked to 32 bits, in the low ones so a negative z cannot
     * sign-extend over x: x = 1, z = -1 gives 0x00000001FFFFFFFF.
     */
    private static long looseColumnKey(BlockPos pos) {
        return (((long) pos.getX()) << 32) ^ (pos.getZ() & 0xFFFFFFFFL);
    }

    /**
     * Higher y first, then nearer the root, then the packed position, giving a total order so
     * equal-height, equal-distance blocks still sort the same way each time.
     */
    private static int compareLooseMaterialTargets(BlockPos root, BlockPos left, BlockPos right) {
        int topDown = Integer.compare(right.getY(), left.getY());
        if (topDown != 0) return topDown;
        int proximity = Double.compare(left.distSqr(root), right.distSqr(root));
        return proximity != 0 ? proximity : Long.compare(left.asLong(), right.asLong());
    }

    /**
     * Collects the whole connected log group before queueing anything; a group that is too big,
     * too small, not a natural tree or above the tier cap yields no job at all.
     */
    private static Job buildTreeJob(ServerPlayer player, ServerLevel level, BlockPos root, BlockState rootState, ItemStack tool) {
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        List<BlockPos> component = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        frontier.add(root.immutable());
        component.add(root.immutable());
        visited.add(root.asLong());
        boolean overflow = false;
        while (!frontier.isEmpty()) {
            BlockPos current = frontier.removeFirst();
            // The overflow checks stop the dx and dy loops after the break leaves the dz loop; the
            // while loop then only drains the frontier without adding more.
            for (int dx = -1; dx <= 1 && !overflow; dx++) for (int dy = -1; dy <= 1 && !overflow; dy++) for (int dz = -1;
                                                                                                              dz <= 1; dz++) {
                if (!isTreeLogNeighbor(dx, dy, dz)) continue;
                BlockPos next = current.offset(dx, dy, dz);
                if (!withinTreeEnvelope(root, next) || !visited.add(next.asLong()) || !level.hasChunkAt(next)) continue;
                BlockState state = level.getBlockState(next);
                // Neighbours must be the root's exact block and also in the natural logs tag.
                if (!state.is(rootState.getBlock()) || !state.is(BlockTags.OVERWORLD_NATURAL_LOGS) || state.hasBlockEntity()) continue;
                if (component.size() >= TREE_SCAN_LIMIT) {
                    overflow = true;
                    break;
                }
                BlockPos immutable = next.immutable();
                component.add(immutable);
                frontier.addLast(immutable);
            }
        }
        // A single log, meaning only the root, gives nothing to chain.
        if (overflow || component.size() < 2) return null;
        if (!provesNaturalTree(level, component)) return null;
        // Logs are ordered bottom-up and, within a layer, nearest the root first.
        component.sort((a, b) -> {
            int y = Integer.compare(a.getY(), b.getY());
            return y != 0 ? y : Double.compare(a.distSqr(root), b.distSqr(root));
        });
        int cap = treeCap(MartialData.get(player));
        // The root was already broken by the player, so it is excluded from the count and the
        // queue.
        int resourceTargets = component.size() - 1;
        if (resourceTargets > cap) return null;
        // A null result means the leaf scan went over its limit, which cancels the whole tree job.
        List<Target> leaves = collectConnectedLeaves(level, root, component);
        if (leaves == null) return null;
        ArrayDeque<Target> queue = new ArrayDeque<>();
        for (BlockPos pos : component) if (!pos.equals(root)) {
            queue.addLast(new Target(pos, rootState.getBlock(), TargetKind.RESOURCE));
        }
        // Leaves follow all logs in the queue, so they are only tried after the logs have been
        // broken.
        queue.addAll(leaves);
        if (queue.isEmpty()) return null;
        // Reaches the corners of the leaf envelope (8, 22, 8).
        double radiusSqr = 612.0D;
        return job(player, level, root, rootState.getBlock(), tool, Kind.TREE, queue, resourceTargets, radiusSqr);
    }

    /**
     * Allows the 6 face neighbours and the 8 one-step-up or one-step-down diagonals: (1,0,0) and
     * (1,1,0) pass, while (1,0,1) and (1,1,1) do not.
     */
    private static boolean isTreeLogNeighbor(int dx, int dy, int dz) {
        int horizontal = Math.abs(dx) + Math.abs(dz);
        int manhattan = horizontal + Math.abs(dy);
        return manhattan == 1 || (Math.abs(dy) == 1 && horizontal == 1);
    }

    /**
     * Seeds from leaves next to any log whose distance value is 1, then spreads only to leaves
     * whose distance is exactly one more than the previous leaf, so it follows leaves whose values
     * point back to these logs; more than 192 leaves returns null.
     */
    private static List<Target> collectConnectedLeaves(ServerLevel level, BlockPos root, List<BlockPos> logs) {
        ArrayDeque<LeafNode> frontier = new ArrayDeque<>();
        List<Target> result = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        for (BlockPos log : logs) for (Direction direction : Direction.values()) {
            BlockPos leafPos = log.relative(direction);
            if (!withinTreeLeafEnvelope(root, leafPos) || visited.contains(leafPos.asLong()) || !level.hasChunkAt(leafPos)) continue;
            BlockState state = level.getBlockState(leafPos);
            if (!isNaturalLeaf(state) || leafDistance(state) != 1) continue;
            visited.add(leafPos.asLong());
            if (result.size() >= TREE_LEAF_SCAN_LIMIT) return null;
            BlockPos immutable = leafPos.immutable();
            result.add(new Target(immutable, state.getBlock(), TargetKind.LEAF));
            frontier.addLast(new LeafNode(immutable, 1));
        }
        while (!frontier.isEmpty()) {
            LeafNode current = frontier.removeFirst();
            // Leaves at the support distance are kept but not expanded further.
            if (current.distance >= TREE_LEAF_SUPPORT_DISTANCE) continue;
            for (Direction direction : Direction.values()) {
                BlockPos next = current.pos.relative(direction);
                if (!withinTreeLeafEnvelope(root, next) || visited.contains(next.asLong()) || !level.hasChunkAt(next)) continue;
                BlockState state = level.getBlockState(next);
                int nextDistance = current.distance + 1;
                if (!isNaturalLeaf(state) || leafDistance(state) != nextDistance) continue;
                visited.add(next.asLong());
                if (result.size() >= TREE_LEAF_SCAN_LIMIT) return null;
                BlockPos immutable = next.immutable();
                result.add(new Target(immutable, state.getBlock(), TargetKind.LEAF));
                frontier.addLast(new LeafNode(immutable, nextDistance));
            }
        }
        return result;
    }

    /**
     * Breadth-first through any leaves, persistent or not, up to 6 steps; finding any log,
     * reaching an unloaded chunk or visiting 384 positions all count as supported, so only a leaf
     * clearly cut off from every log returns false.
     */
    private static boolean hasRemainingLogSupport(ServerLevel level, BlockPos leaf) {
        ArrayDeque<LeafNode> frontier = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        frontier.addLast(new LeafNode(leaf.immutable(), 0));
        visited.add(leaf.asLong());
        while (!frontier.isEmpty()) {
            LeafNode current = frontier.removeFirst();
            if (current.distance >= TREE_LEAF_SUPPORT_DISTANCE) continue;
            for (Direction direction : Direction.values()) {
                BlockPos next = current.pos.relative(direction);
                // Non-leaf, non-log neighbours are marked visited but not expanded.
                if (!visited.add(next.asLong())) continue;
                if (!level.hasChunkAt(next)) return true;
                BlockState state = level.getBlockState(next);
                if (state.is(BlockTags.LOGS)) return true;
                if (!(state.getBlock() instanceof LeavesBlock)) continue;
                if (visited.size() >= TREE_LEAF_SUPPORT_SCAN_LIMIT) return true;
                frontier.addLast(new LeafNode(next.immutable(), current.distance + 1));
            }
        }
        return false;
    }

    /**
     * Natural means non-persistent, carrying a distance property and below the decay distance.
     */
    private static boolean isNaturalLeaf(BlockState state) {
        return isNonPersistentLeaf(state) && state.hasProperty(LeavesBlock.DISTANCE)
            && leafDistance(state) < LeavesBlock.DECAY_DISTANCE;
    }

    private static boolean isNonPersistentLeaf(BlockState state) {
        return state.getBlock() instanceof LeavesBlock && state.hasProperty(LeavesBlock.PERSISTENT)
            && !state.getValue(LeavesBlock.PERSISTENT);
    }

    private static int leafDistance(BlockState state) {
        return state.getValue(LeavesBlock.DISTANCE);
    }

    /**
     * A natural tree spans at least three layers, stands on one to four rooted columns over
     * natural ground and has enough natural leaves around its upper logs.
     */
    private static boolean provesNaturalTree(ServerLevel level, List<BlockPos> logs) {
        int minY = logs.stream().mapToInt(BlockPos::getY).min().orElse(Integer.MAX_VALUE);
        int maxY = logs.stream().mapToInt(BlockPos::getY).max().orElse(Integer.MIN_VALUE);
        if (maxY - minY < 2) return false;
        Set<Long> supportedRootColumns = new HashSet<>();
        for (BlockPos log : logs) {
            if (log.getY() <= minY + 1 && naturalGroundBelow(level, log)) {
                supportedRootColumns.add(BlockPos.asLong(log.getX(), minY, log.getZ()));
            }
        }
        int supportedRoots = supportedRootColumns.size();
        if (supportedRoots < 1 || supportedRoots > 4) return false;

        Set<Long> naturalLeaves = new HashSet<>();
        Set<Long> checkedLeafPositions = new HashSet<>();
        for (BlockPos log : logs) {
            if (log.getY() < minY + 2) continue;
            for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
                BlockPos leafPos = log.offset(dx, dy, dz);
                // checkedLeafPositions keeps overlapping cubes of neighbouring logs from counting
                // the same leaf twice.
                if (!checkedLeafPositions.add(leafPos.asLong()) || !level.hasChunkAt(leafPos)) continue;
                BlockState state = level.getBlockState(leafPos);
                if (!isNaturalLeaf(state)) continue;
                naturalLeaves.add(leafPos.asLong());
                if (naturalLeaves.size() >= MIN_NATURAL_LEAVES) return true;
            }
        }
        return false;
    }

    /** Roots must stand on spiritual soil or ordinary ground within two blocks below. */
    private static boolean naturalGroundBelow(ServerLevel level, BlockPos log) {
        for (int depth = 1; depth <= 2; depth++) {
            BlockPos below = log.below(depth);
            if (!level.hasChunkAt(below)) return false;
            BlockState state = level.getBlockState(below);
            if (state.is(ModBlocks.SPIRITUAL_SOIL.get())
                || state.is(BlockTags.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL)
                || state.is(Blocks.MYCELIUM) || state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.MUD)
                || state.is(Blocks.MUDDY_MANGROVE_ROOTS) || state.is(Blocks.MANGROVE_ROOTS)) return true;
            if (!state.isAir() && !state.is(BlockTags.OVERWORLD_NATURAL_LOGS)) return false;
        }
        return false;
    }

    /**
     * The tool is copied with count 1 so later changes to the held stack do not affect the
     * snapshot; graftingPrepared is set only for tree jobs started with the spirit grafting knife
     * in the off hand.
     */
    private static Job job(ServerPlayer player, ServerLevel level, BlockPos root, Block expectedBlock,
                           ItemStack tool, Kind kind, ArrayDeque<Target> queue, int resourceTargets,
                           double radiusSqr) {
        ItemStack snapshot = tool.copy();
        snapshot.setCount(1);
        boolean graftingPrepared = kind == Kind.TREE
            && player.getOffhandItem().is(ModItems.SPIRIT_GRAFTING_KNIFE.get());
        return new Job(level.dimension(), root.immutable(), expectedBlock, kind, player.getInventory().getSelectedSlot(),
            snapshot, queue, resourceTargets, level.getGameTime() + JOB_TTL, radiusSqr, graftingPrepared);
    }

    /**
     * An empty tool or one that is not correct for drops never chains; the checks run ore, then
     * tree, then loose material, and the first match wins.
     */
    private static Kind kindFor(BlockState state, ItemStack tool) {
        if (tool.isEmpty() || !tool.isCorrectToolForDrops(state)) return null;
        if (state.is(VEIN_HARVESTABLE_ORES) && state.is(BlockTags.MINEABLE_WITH_PICKAXE)) return Kind.ORE;
        if (state.is(BlockTags.OVERWORLD_NATURAL_LOGS) && state.is(BlockTags.MINEABLE_WITH_AXE)) return Kind.TREE;
        if (isLooseMaterial(state) && state.is(BlockTags.MINEABLE_WITH_SHOVEL)) return Kind.LOOSE_MATERIAL;
        return null;
    }

    /**
     * Public form of the classification, true for any block kindFor accepts with this tool.
     */
    public static boolean supportsHarvest(BlockState state, ItemStack tool) {
        return kindFor(state, tool) != null;
    }

    private static boolean isLooseMaterial(BlockState state) {
        return state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.GRAVEL);
    }

    /**
     * Each envelope is a cube (or box for trees) measured per axis from the root, not a sphere.
     */
    private static boolean withinOreEnvelope(BlockPos root, BlockPos pos) {
        return Math.abs(pos.getX() - root.getX()) <= ORE_RADIUS
            && Math.abs(pos.getY() - root.getY()) <= ORE_RADIUS
            && Math.abs(pos.getZ() - root.getZ()) <= ORE_RADIUS;
    }

    private static boolean withinLooseMaterialEnvelope(BlockPos root, BlockPos pos) {
        return Math.abs(pos.getX() - root.getX()) <= LOOSE_MATERIAL_RADIUS
            && Math.abs(pos.getY() - root.getY()) <= LOOSE_MATERIAL_RADIUS
            && Math.abs(pos.getZ() - root.getZ()) <= LOOSE_MATERIAL_RADIUS;
    }

    private static boolean withinTreeEnvelope(BlockPos root, BlockPos pos) {
        return Math.abs(pos.getX() - root.getX()) <= TREE_HORIZONTAL_RADIUS
            && Math.abs(pos.getY() - root.getY()) <= TREE_VERTICAL_RADIUS
            && Math.abs(pos.getZ() - root.getZ()) <= TREE_HORIZONTAL_RADIUS;
    }

    private static boolean withinTreeLeafEnvelope(BlockPos root, BlockPos pos) {
        return Math.abs(pos.getX() - root.getX()) <= TREE_LEAF_HORIZONTAL_RADIUS
            && Math.abs(pos.getY() - root.getY()) <= TREE_LEAF_VERTICAL_RADIUS
            && Math.abs(pos.getZ() - root.getZ()) <= TREE_LEAF_HORIZONTAL_RADIUS;
    }

    /**
     * True only while a leaf target is inside destroyBlock, letting code reached from that break
     * tell leaf cleanup apart from other breaks.
     */
    public static boolean isLeafCleanup(ServerPlayer player) {
        return AUTOMATED_LEAF_CLEANUP.contains(player.getUUID());
    }

    /**
     * Expired entries are removed here when they are read.
     */
    private static boolean isHeld(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long until = HELD_UNTIL.get(player.getUUID());
        if (until != null && until >= now) return true;
        HELD_UNTIL.remove(player.getUUID());
        return false;
    }

    /**
     * Blocks attempted per player tick: 1 at ENTRY and SMALL_SUCCESS, 2 at GREAT_SUCCESS and
     * PERFECTION.
     */
    private static int throughput(MartialData data) {
        return switch (TechniqueMastery.tier(data, "P:MERIDIAN_HARVESTING_ART")) {
            case ENTRY, SMALL_SUCCESS -> 1;
            case GREAT_SUCCESS, PERFECTION -> 2;
        };
    }

    /**
     * Maximum ore targets per job by tier; loose material uses the same values.
     */
    private static int oreCap(MartialData data) {
        return switch (TechniqueMastery.tier(data, "P:MERIDIAN_HARVESTING_ART")) {
            case ENTRY -> 16;
            case SMALL_SUCCESS -> 24;
            case GREAT_SUCCESS -> 36;
            case PERFECTION -> 48;
        };
    }

    /**
     * Maximum logs, root excluded, per tree; a larger tree gets no job rather than a partial one.
     */
    private static int treeCap(MartialData data) {
        return switch (TechniqueMastery.tier(data, "P:MERIDIAN_HARVESTING_ART")) {
            case ENTRY -> 32;
            case SMALL_SUCCESS -> 48;
            case GREAT_SUCCESS -> 64;
            case PERFECTION -> 80;
        };
    }

    private static int looseMaterialCap(MartialData data) {
        return oreCap(data);
    }

    /**
     * Tree and loose material cost 1 stamina per block; ore costs 2 until the tier's rank is at
     * least 2, then 1.
     */
    private static int staminaCost(MartialData data, Kind kind) {
        return kind == Kind.TREE || kind == Kind.LOOSE_MATERIAL
            || TechniqueMastery.tier(data, "P:MERIDIAN_HARVESTING_ART").rank() >= 2 ? 1 : 2;
    }

    /**
     * Reports the ore stamina cost, the only cost that varies by tier.
     */
    public static DisplayLimits displayLimits(MartialData data) {
        return new DisplayLimits(oreCap(data), treeCap(data), throughput(data), staminaCost(data, Kind.ORE));
    }

    /**
     * The job is removed before anything else; with no successes nothing is awarded or synced.
     */
    private static void finish(ServerPlayer player, Job job) {
        JOBS.remove(player.getUUID());
        if (job.successes <= 0) return;
        // Called for every job kind with its block, log count, successes and grafting flag.
        SpiritualPlanterService.awardCompletedTree(player, job.expectedBlock,
            job.resourceTargets, job.successes, job.graftingPrepared);
        TechniqueMastery.recordMeridianHarvest(player, job.successes);
        MartialData.sync(player);
        PlayerFeedback.transition(player, COMPLETE_FEEDBACK, job.expiresAt, PlayerFeedback.Priority.CONFIRMATION,
            Component.translatable("message.martialarts.meridian_harvest_complete", job.successes));
    }

    /**
     * Called with false from tick and setHeld and with true from the lifecycle events; it never
     * records mastery, but it syncs data if stamina was already spent and the connection still
     * accepts messages.
     */
    private static void cancel(ServerPlayer player, boolean forgetHeld) {
        Job canceled = JOBS.remove(player.getUUID());
        AUTOMATED_BREAK.remove(player.getUUID());
        AUTOMATED_LEAF_CLEANUP.remove(player.getUUID());
        if (forgetHeld) HELD_UNTIL.remove(player.getUUID());
        if (canceled != null && canceled.successes > 0 && player.isAlive() && !player.isRemoved()
            && player.connection != null && player.connection.isAcceptingMessages()) {
            MartialData.sync(player);
        }
    }

    /**
     * Death, logout, respawn and dimension change all drop both the job and the hold state.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, true);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, true);
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, true);
    }

    /**
     * Resets all shared state so nothing from one server run carries into the next one started in
     * the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HELD_UNTIL.clear();
        JOBS.clear();
        AUTOMATED_BREAK.clear();
        AUTOMATED_LEAF_CLEANUP.clear();
        budgetTick = Long.MIN_VALUE;
        globalBudget = GLOBAL_BREAKS_PER_TICK;
    }

    /**
     * Each kind's translation key fills the kind name in the start message.
     */
    private enum Kind {
        ORE("harvest_kind.martialarts.ore_vein"),
        TREE("harvest_kind.martialarts.tree"),
        LOOSE_MATERIAL("harvest_kind.martialarts.loose_material");

        private final String translationKey;

        Kind(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * RESOURCE targets cost stamina and food and count as successes; LEAF targets cost nothing and
     * count only toward leavesCleared.
     */
    private enum TargetKind { RESOURCE, LEAF }

    /**
     * expectedBlock is the block the target must still hold at break time; leaf targets carry
     * their own leaf block, not the log.
     */
    private record Target(BlockPos pos, Block expectedBlock, TargetKind kind) {}
    /**
     * distance is the number of leaf steps from the starting log or leaf.
     */
    private record LeafNode(BlockPos pos, int distance) {}

    /**
     * Mutable per-player job state, owned by JOBS and used only on the server thread through the
     * tick and event handlers.
     */
    private static final class Job {
        private final ResourceKey<Level> dimension;
        private final BlockPos root;
        private final Block expectedBlock;
        private final Kind kind;
        private final int toolSlot;
        /**
         * Count-1 copy of the tool at job start, compared by sameTool on each tick and each break.
         */
        private final ItemStack toolSnapshot;
        private final ArrayDeque<Target> queue;
        /**
         * For ore and loose jobs, the queue size at creation; for trees, the log count without the
         * root and without leaves.
         */
        private final int resourceTargets;
        private final long expiresAt;
        /**
         * Squared maximum distance from root for any target: 75 for ore and loose jobs, 612 for
         * trees.
         */
        private final double radiusSqr;
        private final boolean graftingPrepared;
        /**
         * Resource blocks actually broken, used for the sound rhythm, the completion award and the
         * sync on cancel.
         */
        private int successes;
        private int leavesCleared;

        private Job(ResourceKey<Level> dimension, BlockPos root, Block expectedBlock, Kind kind,
                    int toolSlot, ItemStack toolSnapshot, ArrayDeque<Target> queue,
                    int resourceTargets, long expiresAt, double radiusSqr,
                    boolean graftingPrepared) {
            this.dimension = dimension;
            this.root = root;
            this.expectedBlock = expectedBlock;
            this.kind = kind;
            this.toolSlot = toolSlot;
            this.toolSnapshot = toolSnapshot;
            this.queue = queue;
            this.resourceTargets = resourceTargets;
            this.expiresAt = expiresAt;
            this.radiusSqr = radiusSqr;
            this.graftingPrepared = graftingPrepared;
        }
    }
}
