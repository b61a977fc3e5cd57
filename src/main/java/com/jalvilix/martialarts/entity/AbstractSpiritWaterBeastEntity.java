/*
 * Base for beasts bound to water, which hand movement, navigation, spawn settling and water safety
 * to SpiritWaterBoundBehavior. It adds targeting rules. Players are valid only as server players
 * who are valid survival targets and are not dueling. Other entities must pass the ecology rivalry
 * check, and the beast's own type and allies are refused. One target at a time can be deferred as
 * unreachable until a retry time, and being hurt by that target lifts the deferral. Static helpers
 * check water room, throttling, local caps and wilderness for spawn rules.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.DuelManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TryFindWaterGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class AbstractSpiritWaterBeastEntity extends WaterAnimal {
    public static final float SWIM_INPUT_SCALE = 0.01F;
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    public static final int UNREACHABLE_TARGET_RETRY_TICKS = 200;

    private final float swimInputScale;
    /**
     * Only one deferred target is held, so a new deferral replaces the old one.
     */
    private UUID temporarilyUnreachableTarget;
    private long unreachableTargetRetryAt;

    protected AbstractSpiritWaterBeastEntity(
            EntityType<? extends WaterAnimal> type,
            Level level,
            int maxPitch,
            int maxYaw,
            float waterSpeedModifier,
            float swimInputScale) {
        super(type, level);
        // Keeps the scale within 0.005 to 0.1, so for example 0.2 becomes 0.1.
        this.swimInputScale = Mth.clamp(swimInputScale, 0.005F, 0.1F);
        this.moveControl = SpiritWaterBoundBehavior.neutralMoveControl(
                this, maxPitch, maxYaw, waterSpeedModifier);
    }

    protected final void registerWaterMovementGoals(double speed, int interval) {
        // Lower priority numbers run first, so returning to water at 0 outranks random swimming at
        // 7.
        goalSelector.addGoal(0, SpiritWaterBoundBehavior.returnToSubmergedWaterGoal(this));
        goalSelector.addGoal(1, new TryFindWaterGoal(this));
        goalSelector.addGoal(7, SpiritWaterBoundBehavior.boundedRandomSwimmingGoal(this, speed, interval));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override protected PathNavigation createNavigation(Level level) {
        return new SpiritWaterBoundBehavior.SubmergedWaterPathNavigation(this, level);
    }

    @Override
    protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
        SpiritWaterBoundBehavior.travelInWater(this, input, swimInputScale);
    }

    @Override
    public void travel(Vec3 input) {
        // When the vanilla water check fails but the beast counts as fully submerged, water
        // movement still applies instead of land physics.
        if (!isInWater() && SpiritWaterBoundBehavior.isFullySubmerged(this)) {
            SpiritWaterBoundBehavior.travelInWater(this, input, swimInputScale);
            return;
        }

        super.travel(input);
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            EntitySpawnReason spawnReason,
            @Nullable SpawnGroupData groupData) {
        SpawnGroupData finalized = super.finalizeSpawn(level, difficulty, spawnReason, groupData);
        SpiritWaterBoundBehavior.settleInitialSpawn(this);
        return finalized;
    }

    @Override
    public void aiStep() {
        // A beast stranded on the ground hops upward by 0.36 with a random sideways push of up to
        // ±0.08 on each axis. needsSync sends that motion to clients.
        if (!isInWater() && onGround() && verticalCollision) {
            setDeltaMovement(getDeltaMovement().add(
                    (random.nextFloat() * 2F - 1F) * 0.08F,
                    0.36D,
                    (random.nextFloat() * 2F - 1F) * 0.08F));
            setOnGround(false);
            needsSync = true;
        }
        super.aiStep();
        SpiritWaterBoundBehavior.tickWaterSafety(this);
        // ensureApplied runs once per beast because it checks for its marker modifier first.
        if (!level().isClientSide()) BeastIndividualStrength.ensureApplied(this);
        // Drops a target that has become invalid, such as a player who started a duel, and stops
        // the path toward it.
        if (!level().isClientSide() && getTarget() != null && !canAttack(getTarget())) {
            setTarget(null);
            getNavigation().stop();
        }
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // The deferral is checked first, and canPursueWaterTarget may also clear the deferral as a
        // side effect.
        if (!canPursueWaterTarget(target)) return false;

        if (target instanceof Player) {
            // A Player that is not a ServerPlayer can never be attacked.
            if (!(target instanceof ServerPlayer player)) return false;
            if (!NightEncounterService.isValidSurvivalTarget(player)) return false;
            if (DuelManager.isDueling(player)) return false;
        } else if (!SpiritBeastEcology.canRival(this, target)) {
            return false;
        }
        return target.getType() != getType()
                && !isAlliedTo(target)
                && !target.isAlliedTo(this)
                && super.canAttack(target);
    }

    @Override
    public boolean hurtServer(ServerLevel level,
                              DamageSource source,
                              float amount) {
        // Returning false here cancels the damage entirely.
        if (SpiritBeastEcology.sameSpeciesAttack(this, source)
                || SpiritBeastEcology.isDuelingPlayerAttack(source)) {
            return false;
        }
        // Being hit by the deferred target lifts the deferral, so the beast can respond at once.
        if (source.getEntity() instanceof LivingEntity attacker
                && attacker.getUUID().equals(temporarilyUnreachableTarget)) {
            temporarilyUnreachableTarget = null;
            unreachableTargetRetryAt = 0L;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Targeting is checked again at hit time because conditions can change after the target
        // was chosen.
        if (target instanceof LivingEntity living && !canAttack(living)) return false;
        return super.doHurtTarget(level, target);
    }

    public final boolean canPursueWaterTarget(LivingEntity target) {
        // For example, deferred at time 1000 with a retry at 1200. At 1100 the same target on land
        // is refused. At 1100 the same target in water clears the deferral and is allowed. A
        // different target is allowed and the deferral is kept. From 1200 on, any check clears it.
        if (temporarilyUnreachableTarget == null) return true;
        if (level().getGameTime() < unreachableTargetRetryAt && !target.isInWater()
                && target.getUUID().equals(temporarilyUnreachableTarget)) {
            return false;
        }
        if (target.getUUID().equals(temporarilyUnreachableTarget)
                || level().getGameTime() >= unreachableTargetRetryAt) {
            temporarilyUnreachableTarget = null;
            unreachableTargetRetryAt = 0L;
        }
        return true;
    }

    public final void deferUnreachableWaterTarget(LivingEntity target) {
        temporarilyUnreachableTarget = target.getUUID();
        unreachableTargetRetryAt = level().getGameTime() + UNREACHABLE_TARGET_RETRY_TICKS;
        // Compares by reference, so the current target is cleared only when it is that exact
        // entity.
        if (getTarget() == target) setTarget(null);
        getNavigation().stop();
    }

    public final float swimInputScale() {
        return swimInputScale;
    }

    /**
     * Needs water at the position and in the blocks directly above and below it.
     */
    public static boolean hasWaterColumn(ServerLevelAccessor level, BlockPos pos) {
        return level.getFluidState(pos).is(FluidTags.WATER)
                && level.getFluidState(pos.above()).is(FluidTags.WATER)
                && level.getFluidState(pos.below()).is(FluidTags.WATER);
    }

    public static boolean hasWaterClearance(
            ServerLevelAccessor level, BlockPos pos, BeastSizeProfiles.Profile size) {
        // The hitbox footprint is centered on the block. The tiny epsilon stops an edge that lies
        // exactly on a block boundary from adding the next column. Width 1.0 covers one column,
        // width 2.0 covers three, and height 1.5 spans y to y+1.
        double centerX = pos.getX() + 0.5D;
        double centerZ = pos.getZ() + 0.5D;
        double halfWidth = size.hitboxWidth() * 0.5D;
        int minX = Mth.floor(centerX - halfWidth);
        int maxX = Mth.floor(centerX + halfWidth - 0.000001D);
        int minY = pos.getY();
        int maxY = Mth.ceil(pos.getY() + size.hitboxHeight()) - 1;
        int minZ = Mth.floor(centerZ - halfWidth);
        int maxZ = Mth.floor(centerZ + halfWidth - 0.000001D);
        // The chunk check needs a ServerLevel, so other accessors skip it. floorDiv gives the
        // correct chunk coordinate for negative blocks.
        ServerLevel server = level instanceof ServerLevel loaded ? loaded : null;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Unloaded chunks count as blocked
                if (server != null && server.getChunkSource().getChunkNow(
                        Math.floorDiv(x, 16), Math.floorDiv(z, 16)) == null) return false;
                for (int y = minY; y <= maxY; y++) {
                    if (!level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) return false;
                }
            }
        }
        return true;
    }

    public static boolean passesNaturalThrottle(EntitySpawnReason reason, RandomSource random, int oneIn) {
        // Only natural spawns are throttled. With oneIn 4, about one in four passes.
        return reason != EntitySpawnReason.NATURAL || random.nextInt(oneIn) == 0;
    }

    public static <T extends Entity> boolean belowLocalCap(
            ServerLevelAccessor level, BlockPos pos, Class<T> type,
            double horizontalRadius, double verticalRadius, int cap) {
        // Only living entities of the class are counted, and the cap is exclusive, so a cap of 3
        // allows a spawn while 0 to 2 are present.
        AABB bounds = new AABB(pos).inflate(horizontalRadius, verticalRadius, horizontalRadius);
        return level.getEntitiesOfClass(type, bounds, Entity::isAlive).size() < cap;
    }

    public static boolean isWilderness(ServerLevelAccessor level, BlockPos pos) {
        // Accessors that are not a ServerLevel always count as wilderness.
        return !(level instanceof ServerLevel server) || SpiritBeastEcology.isWildernessSpawn(server, pos);
    }
}
