/*
 * Shared static helpers for wave-four spirit beasts cover target and damage filtering, a per-tick
 * target cleanup, and spawn rules for ground and flying species. They also cover martialarts item
 * lookups, nearby item scans, chunk-load checks and a goal that walks a beast to items and hands
 * them to a callback. tickCommon relies on canAttack to drop targets that stop qualifying.
 * nearbyItems supplies SeekItemGoal, and protectedRecentPlayerDrop reads the grace marker that
 * WaveFourBeastEvents writes. Both spawn checks end with the same social-group and wilderness
 * tests but gate first on different conditions: block support and light, or sky and time of day.
 */
package com.jalvilix.martialarts.entity.wave4;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;
import com.jalvilix.martialarts.entity.BeastThreatBalance;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WaveFourBeastSupport {
    /**
     * nearbyItems sorts before applying this cap, so it keeps the closest 12 matches.
     */
    public static final int MAX_ITEM_SCAN_RESULTS = 12;
    public static final double DEFAULT_SETTLEMENT_CLEARANCE = 96.0D;

    private WaveFourBeastSupport() {
    }

    /**
     * Returns false for any mob that is not a WaveFourSpiritBeast. It also rejects itself, its own
     * entity type, allies in either direction, dead targets and spectators.
     */
    public static boolean canAttack(Mob beast, LivingEntity target) {
        if (!(beast instanceof WaveFourSpiritBeast beastStats)) return false;
        if (target == beast || target.getType() == beast.getType() || beast.isAlliedTo(target) || target.isAlliedTo(beast)) {
            return false;
        }
        if (!target.isAlive() || target.isSpectator()) return false;
        // A bonded beast passes only its current target, so this check never lets it pick up a new
        // one.
        if (OwnedCompanions.isBondedBeast(beast) && beast.getTarget() != target) {
            return false;
        }
        // Non-player targets are judged only by the ecology rival rule.
        if (!(target instanceof Player)) {
            return SpiritBeastEcology.canRival(beast, target);
        }

        // Retaliation lets a beast that is not naturally aggressive fight a player it already
        // targets or that last hurt it. The player must still be a valid survival target and must
        // not be in a duel.
        boolean retaliation = beast.getTarget() == target || beast.getLastHurtByMob() == target;
        return target instanceof ServerPlayer player
                && (beastStats.naturallyAggressive() || retaliation)
                && NightEncounterService.isValidSurvivalTarget(player)
                && !DuelManager.isDueling(player);
    }

    /**
     * Damage is refused for duel attacks, from companion allies, from the victim's own entity type
     * and from team allies either way. Damage with no living attacker always passes.
     */
    public static boolean canReceiveDamage(LivingEntity victim, DamageSource source) {
        if (SpiritBeastEcology.isDuelingPlayerAttack(source)) {
            return false;
        }

        Entity attacker = source.getEntity();
        // A projectile whose source entity is not living is credited to its owner, so arrows from
        // allies are filtered like melee hits.
        if (!(attacker instanceof LivingEntity) && source.getDirectEntity() instanceof Projectile projectile) {
            attacker = projectile.getOwner();
        }
        if (!(attacker instanceof LivingEntity livingAttacker)) return true;

        return !OwnedCompanions.allied(livingAttacker, victim)
                && livingAttacker.getType() != victim.getType()
                && !livingAttacker.isAlliedTo(victim)
                && !victim.isAlliedTo(livingAttacker);
    }

    /**
     * Scales against effectiveMaxHealth, which already includes the individual strength
     * multiplier.
     */
    public static float scaleIncoming(WaveFourSpiritBeast beast, DamageSource source, float amount) {
        return BeastThreatBalance.scaleIncomingDamage(source, amount, beast.effectiveMaxHealth());
    }

    /**
     * Runs only on the server. When the current target no longer passes canAttack, the target is
     * cleared, the path is stopped and the move control is set to wait, so the beast does not keep
     * walking toward it.
     */
    public static void tickCommon(Mob beast) {
        if (beast.level().isClientSide()) return;
        BeastIndividualStrength.ensureApplied(beast);
        BeastThreatBalance.recoverNaturally(beast);
        LivingEntity target = beast.getTarget();
        if (target == null || canAttack(beast, target)) return;

        beast.setTarget(null);
        beast.getNavigation().stop();
        beast.getMoveControl().setWait();
    }

    public static boolean checkGroundSpawn(
            EntityType<? extends Mob> type,
            ServerLevelAccessor level,
            EntitySpawnReason reason,
            BlockPos pos,
            RandomSource random,
            Class<? extends Mob> speciesClass,
            double localRadius,
            int localCap,
            int initialGroupChance,
            boolean brightnessRestricted,
            boolean darknessRestricted
    ) {
        // The block below must have a sturdy top face.
        if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
            return false;
        }
        // A bright-only species needs raw brightness above 8: level 8 rejects and level 9 passes.
        if (brightnessRestricted && level.getRawBrightness(pos, 0) <= 8) return false;
        // A dark-only species rejects max local brightness above 7, unless the spawn reason
        // ignores light requirements.
        if (darknessRestricted
                && !EntitySpawnReason.ignoresLightRequirements(reason)
                && level.getMaxLocalRawBrightness(pos) > 7) {
            return false;
        }
        if (!SpiritBeastEcology.allowsSocialSpawnMember(
                level,
                cast(speciesClass),
                reason,
                pos,
                random,
                localRadius,
                localCap,
                initialGroupChance
        )) {
            return false;
        }
        // Any accessor that is not a ServerLevel passes without the wilderness test.
        return !(level instanceof ServerLevel serverLevel)
                || SpiritBeastEcology.isWildernessSpawn(serverLevel, pos);
    }

    // Narrows the wildcard species class to the generic type expected by the ecology helper.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Mob> Class<T> cast(Class<? extends Mob> type) {
        return (Class<T>) (Class) type;
    }

    public static boolean checkFlyingSpawn(
            EntityType<? extends Mob> type,
            ServerLevelAccessor level,
            EntitySpawnReason reason,
            BlockPos pos,
            RandomSource random,
            Class<? extends Mob> speciesClass,
            double localRadius,
            int localCap,
            int initialGroupChance,
            boolean dayOnly,
            boolean nightOnly,
            int clearSkyStartY
    ) {
        // The position must be at or above clearSkyStartY and see the sky.
        if (pos.getY() < clearSkyStartY || !level.canSeeSky(pos)) return false;

        // With dayOnly and nightOnly both true, no position can pass.
        boolean outsideDay = level.getLevel().isBrightOutside();
        if (dayOnly && !outsideDay) return false;
        if (nightOnly && outsideDay) return false;
        if (!SpiritBeastEcology.allowsSocialSpawnMember(
                level,
                cast(speciesClass),
                reason,
                pos,
                random,
                localRadius,
                localCap,
                initialGroupChance
        )) {
            return false;
        }
        return !(level instanceof ServerLevel serverLevel)
                || SpiritBeastEcology.isWildernessSpawn(serverLevel, pos);
    }

    /**
     * Compares the looked-up item's key back to the requested id, so an unregistered path yields
     * AIR instead of whatever the registry falls back to.
     */
    public static Item item(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("martialarts", path);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return BuiltInRegistries.ITEM.getKey(item).equals(id) ? item : Items.AIR;
    }

    public static ItemStack stack(String path, int count) {
        Item item = item(path);
        // An unknown path or a count of zero or less gives EMPTY.
        return item == Items.AIR || count <= 0 ? ItemStack.EMPTY : new ItemStack(item, count);
    }

    public static boolean isModItem(ItemStack stack, String path) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem())
                .equals(Identifier.fromNamespaceAndPath("martialarts", path));
    }

    public static String itemPath(ItemStack stack) {
        // Returns the path without its namespace, so items from different namespaces with the same
        // path give the same string; an empty stack gives "".
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    /**
     * Casts the level to ServerLevel, so callers must be on the server side.
     */
    public static void drop(Mob beast, ItemStack stack) {
        if (!stack.isEmpty()) {
            beast.spawnAtLocation((ServerLevel) beast.level(), stack);
        }
    }

    public static List<ItemEntity> nearbyItems(
            ServerLevel level,
            PathfinderMob beast,
            double radius,
            Predicate<ItemEntity> predicate
    ) {
        // The search box is the beast's bounding box grown by radius on every axis, so diagonal
        // items can lie farther than radius. Survivors are sorted by squared distance, nearest
        // first, and then capped.
        return level.getEntitiesOfClass(
                        ItemEntity.class,
                        beast.getBoundingBox().inflate(radius),
                        item -> item.isAlive()
                                && !item.getItem().isEmpty()
                                && predicate.test(item)
                ).stream()
                .sorted(Comparator.comparingDouble(beast::distanceToSqr))
                .limit(MAX_ITEM_SCAN_RESULTS)
                .toList();
    }

    /**
     * A missing key reads as 0, so unmarked items are never protected. The comparison is strict,
     * so protection ends on the deadline tick itself.
     */
    public static boolean protectedRecentPlayerDrop(ItemEntity item) {
        if (!(item.level() instanceof ServerLevel level)) return false;
        long protectedUntil = item.getPersistentData()
                .getLong(WaveFourBeastEvents.DEATH_DROP_GRACE_UNTIL)
                .orElse(0L);
        return protectedUntil > level.getGameTime();
    }

    public static boolean boxFullyLoaded(ServerLevel level, AABB box) {
        // floorDiv rounds negative block coordinates down: block x -1 falls in chunk -1, not chunk
        // 0.
        int minX = Math.floorDiv(Mth.floor(box.minX), 16);
        int maxX = Math.floorDiv(Mth.floor(box.maxX), 16);
        int minZ = Math.floorDiv(Mth.floor(box.minZ), 16);
        int maxZ = Math.floorDiv(Mth.floor(box.maxZ), 16);
        ServerChunkCache chunks = level.getChunkSource();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // getChunkNow does not load chunks; the first chunk not already loaded makes the
                // result false.
                if (chunks.getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    /**
     * Scans a horizontal disc from 2 blocks below to 4 above origin. It returns true at the first
     * block whose registry path, without namespace, satisfies matches.
     */
    public static boolean hasLoadedBlockPath(
            ServerLevel level,
            BlockPos origin,
            int maxCells,
            Predicate<String> matches
    ) {
        // The radius is clamped to 1..8. For example, maxCells 20 gives radius 8 and radiusSq 64,
        // so the corner offset (6,6), at 72, is skipped.
        int radius = Mth.clamp(maxCells, 1, 8);
        int radiusSq = radius * radius;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = -2; dy <= 4; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz > radiusSq) continue;
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (level.getChunkSource().getChunkNow(
                            Math.floorDiv(cursor.getX(), 16),
                            Math.floorDiv(cursor.getZ(), 16)
                    ) == null) {
                        // Blocks in unloaded chunks are skipped instead of failing the whole
                        // search.
                        continue;
                    }
                    String path = BuiltInRegistries.BLOCK.getKey(
                            level.getBlockState(cursor).getBlock()
                    ).getPath();
                    if (matches.test(path)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Claims MOVE and LOOK. It picks the nearest matching item about every 10 ticks, walks to it
     * and calls the consumer once in contact; it can also drag the item toward the beast.
     */
    public static final class SeekItemGoal extends Goal {
        private final PathfinderMob beast;
        private final double radius;
        private final double speed;
        /**
         * When false, the goal neither starts nor continues while the beast has an attack target.
         */
        private final boolean interruptsCombat;
        private final boolean moveItemTowardBeast;
        private final Predicate<ItemEntity> predicate;
        private final Consumer<ItemEntity> consumer;
        private ItemEntity target;
        /**
         * Countdown to the next scan. It starts at 0, so the first canUse call scans at once.
         */
        private int nextScan;

        public SeekItemGoal(
                PathfinderMob beast,
                double radius,
                double speed,
                boolean interruptsCombat,
                boolean moveItemTowardBeast,
                Predicate<ItemEntity> predicate,
                Consumer<ItemEntity> consumer
        ) {
            this.beast = beast;
            this.radius = radius;
            this.speed = speed;
            this.interruptsCombat = interruptsCombat;
            this.moveItemTowardBeast = moveItemTowardBeast;
            this.predicate = predicate;
            this.consumer = consumer;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (!interruptsCombat && beast.getTarget() != null) return false;
            // Between scans, canUse only reports whether the cached target is still alive.
            if (--nextScan > 0) return target != null && target.isAlive();

            // adjustedTickDelay converts the 10-tick interval to this goal's update rate.
            nextScan = adjustedTickDelay(10);
            target = null;
            if (!(beast.level() instanceof ServerLevel level)) return false;

            List<ItemEntity> candidates = nearbyItems(level, beast, radius, predicate);
            if (!candidates.isEmpty()) {
                // The first candidate is the nearest one, because nearbyItems sorts by distance.
                target = candidates.getFirst();
            }
            return target != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Unlike the box scan, this check uses a true sphere of radius around the beast.
            return target != null
                    && target.isAlive()
                    && target.distanceToSqr(beast) <= radius * radius
                    && (interruptsCombat || beast.getTarget() == null);
        }

        @Override
        public void tick() {
            if (target == null) return;
            beast.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Contact reach grows with width: width 1.4 gives 0.91 + 0.75 = 1.66, and width 0.6
            // gives 1.14, which is raised to the 1.15 floor.
            double contact = Math.max(1.15D, beast.getBbWidth() * 0.65D + 0.75D);
            if (beast.distanceToSqr(target) <= contact * contact) {
                // If the consumer leaves the item alive, the target is kept and the consumer runs
                // again on the next tick.
                consumer.accept(target);
                if (!target.isAlive()) target = null;
                return;
            }

            beast.getNavigation().moveTo(target, speed);
            // Each tick the item keeps 75% of its velocity and gains 0.075 toward a point 45% up
            // the beast's height. The pull is skipped within 0.1 blocks to avoid normalizing a
            // near-zero vector.
            if (moveItemTowardBeast && target.isAlive()) {
                Vec3 pull = beast.position()
                        .add(0.0D, beast.getBbHeight() * 0.45D, 0.0D)
                        .subtract(target.position());
                if (pull.lengthSqr() > 0.01D) {
                    target.setDeltaMovement(target.getDeltaMovement().scale(0.75D)
                            .add(pull.normalize().scale(0.075D)));
                }
            }
        }

        @Override
        public void stop() {
            // nextScan is not reset here, so canUse stays false until the countdown expires.
            target = null;
            beast.getNavigation().stop();
        }
    }
}
