/*
 * Defines a large hostile water beast built on the shared spirit water beast base, with its tuning
 * held in public constants. It hunts players first and then other living creatures, and only when
 * canAttack allows. Hits that land blind the victim. It removes itself on Peaceful, and natural
 * spawns must pass a chain of depth, light, water space, throttle, local cap and wilderness
 * checks.
 */
package com.jalvilix.martialarts.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public final class InkKrakenEntity extends AbstractSpiritWaterBeastEntity {
    public static final double MAX_HEALTH = 480.0D;
    public static final double MELEE_DAMAGE = 48.0D;
    public static final int BLINDNESS_TICKS = 80;
    /**
     * Passed to passesNaturalThrottle as the roll for natural spawns; other spawn reasons are
     * handled inside that helper.
     */
    public static final int NATURAL_SPAWN_ROLL = 6;
    /**
     * At most this many krakens within LOCAL_RADIUS blocks, as counted by belowLocalCap.
     */
    public static final int LOCAL_CAP = 2;
    public static final double LOCAL_RADIUS = 64.0D;
    public static final double DETECTION_RANGE = 36.0D;
    public static final double PURSUIT_SPEED = 1.20D;
    public static final double MELEE_REACH_PADDING = 1.0D;
    public static final int MELEE_INTERVAL_TICKS = 20;
    /**
     * Also handed to the base constructor, so swim speed is tuned from this one constant.
     */
    public static final float SWIM_INPUT_SCALE = 0.06F;

    public InkKrakenEntity(EntityType<? extends InkKrakenEntity> type, Level level) {
        super(type, level, 75, 11, 1.00F, SWIM_INPUT_SCALE);
        // Experience dropped on death.
        this.xpReward = 16;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, MELEE_DAMAGE)
                .add(Attributes.ATTACK_KNOCKBACK, 0.45D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ARMOR, 6.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.50D)
                .add(Attributes.FOLLOW_RANGE, DETECTION_RANGE);
    }

    @Override
    protected void registerGoals() {
        // Base movement goals are registered first, then melee at priority 2 and looking at
        // players at 8.
        registerWaterMovementGoals(0.90D, 45);
        this.goalSelector.addGoal(2, new SpiritWaterMeleeAttackGoal(this, PURSUIT_SPEED, MELEE_REACH_PADDING,
                MELEE_INTERVAL_TICKS));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 14.0F));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Players come before other creatures; both selectors defer to canAttack.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
                (target, level) -> target instanceof ServerPlayer player && canAttack(player)));
        // The 24 is the random scan interval in ticks; line of sight is required but a reachable
        // path is not, which suits a swimming hunter.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 24, true, false,
                (target, level) -> !(target instanceof Player) && canAttack(target)));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Despawns on the server whenever the world is on Peaceful, including ones already present
        // when difficulty changes.
        if (!level().isClientSide() && level().getDifficulty() == Difficulty.PEACEFUL) {
            discard();
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Refuses the swing outright for targets canAttack rejects, so goals cannot force a hit on
        // them.
        if (target instanceof LivingEntity living && !canAttack(living)) {
            return false;
        }
        boolean hit = super.doHurtTarget(level, target);
        if (hit && target instanceof LivingEntity victim) {
            // Added only after a landed hit; 80 ticks is 4 seconds at 20 ticks per second, at
            // amplifier 0 (level I).
            victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, BLINDNESS_TICKS, 0));
        }
        return hit;
    }

    public static boolean checkNaturalSpawn(EntityType<? extends InkKrakenEntity> type, ServerLevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Conditions short-circuit in order, so the cheap depth and light tests run before the
        // entity count; with sea level 63 a spawn must be at Y 55 or lower, in raw light 7 or
        // less.
        return level.getDifficulty() != Difficulty.PEACEFUL
                && pos.getY() <= level.getSeaLevel() - 8
                && level.getRawBrightness(pos, 0) <= 7
                && hasWaterClearance(level, pos, BeastSizeProfiles.INK_KRAKEN)
                && passesNaturalThrottle(reason, random, NATURAL_SPAWN_ROLL)
                && belowLocalCap(level, pos, InkKrakenEntity.class, LOCAL_RADIUS, 40.0D, LOCAL_CAP)
                && isWilderness(level, pos);
    }
}
