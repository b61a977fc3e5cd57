/*
 * A large hostile water boss that hunts players and other creatures, trades normal melee blows,
 * and at intervals charges a heavy body sweep. Each server tick, aiStep counts down the sweep
 * cooldown and either advances a charge through tickBodySweep or starts a new one when a target is
 * within reach. While a charge is running, doHurtTarget refuses ordinary melee, so the two attacks
 * never land together. Incoming damage is rescaled against effectiveMaxHealth before normal damage
 * handling, and checkNaturalSpawn limits natural spawns to deep, open, uncrowded water.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.EffectiveHealthCarrier;
import com.jalvilix.martialarts.entity.boss.BossEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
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

public final class KunEntity extends AbstractSpiritWaterBeastEntity implements BossEntity, EffectiveHealthCarrier {
    /**
     * The attribute value passes the 210000 base through runtimeMaxHealth, while
     * effectiveMaxHealth multiplies the same raw base by this individual's strength multiplier
     * instead.
     */
    public static final double MAX_HEALTH = BeastThreatBalance.runtimeMaxHealth(210000.0D);
    public static final double RETALIATION_DAMAGE = 510.0D;
    public static final float BODY_SWEEP_DAMAGE = 465.0F;
    public static final int BODY_SWEEP_COOLDOWN = 120;
    public static final int BODY_SWEEP_WINDUP = 24;
    public static final double BODY_SWEEP_REACH = 10.0D;
    public static final int NATURAL_SPAWN_ROLL = 24;
    public static final int LOCAL_CAP = 1;
    public static final double LOCAL_RADIUS = 128.0D;
    public static final double DETECTION_RANGE = 72.0D;
    public static final double PURSUIT_SPEED = 1.35D;
    public static final double MELEE_REACH_PADDING = 3.0D;
    public static final int MELEE_INTERVAL_TICKS = 28;
    public static final int TARGET_SCAN_INTERVAL_TICKS = 5;
    public static final float SWIM_INPUT_SCALE = 0.075F;

    /**
     * Counts down once per server aiStep, so a freshly created boss cannot begin its first sweep
     * until 60 ticks have passed.
     */
    private int bodySweepCooldown = 60;
    /**
     * Ticks left in the current charge; any value above zero blocks normal melee and stops a new
     * sweep from being started.
     */
    private int bodySweepWindup;

    public KunEntity(EntityType<? extends KunEntity> type, Level level) {
        super(type, level, 35, 4, 0.78F, SWIM_INPUT_SCALE);
        this.xpReward = 35;
        // Marks the boss as persistent so it is not removed by ordinary despawning.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, RETALIATION_DAMAGE)
                .add(Attributes.ATTACK_KNOCKBACK, 1.35D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.ARMOR, 12.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, DETECTION_RANGE);
    }

    @Override
    protected void registerGoals() {
        this.registerWaterMovementGoals(0.85D, 30);
        this.goalSelector.addGoal(2, new SpiritWaterMeleeAttackGoal(this, PURSUIT_SPEED, MELEE_REACH_PADDING, MELEE_INTERVAL_TICKS));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 24.0F));
        // Retaliation against whatever hurt it comes first, then players rescanned every 5 ticks,
        // then non-player creatures rescanned only every 24 ticks; both scans require line of
        // sight but not a reachable path.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this,
                Player.class,
                TARGET_SCAN_INTERVAL_TICKS,
                true,
                false,
                (target, level) -> target instanceof ServerPlayer player && this.canAttack(player)));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this,
                LivingEntity.class,
                24,
                true,
                false,
                (target, level) -> !(target instanceof Player) && this.canAttack(target)));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Sweep logic and the peaceful check run only on the server; the client stops after the
        // inherited step.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            // On peaceful difficulty the boss is removed outright rather than just left passive.
            discard();
            return;
        }
        // The cooldown keeps falling during a charge, so with 120 cooldown and a 24-tick charge
        // the next sweep can start about 96 ticks after the strike lands.
        if (this.bodySweepCooldown > 0) {
            this.bodySweepCooldown--;
        }
        // While charging, the trigger check below is skipped, so a sweep already underway cannot
        // restart itself.
        if (this.bodySweepWindup > 0) {
            this.tickBodySweep(level);
            return;
        }
        LivingEntity target = this.getTarget();
        // Starting needs a finished cooldown and a live, attackable target no more than 10 blocks
        // away; both timers are set together so the charge and its cooldown begin on the same
        // tick.
        if (this.bodySweepCooldown <= 0 && target != null && this.canAttack(target) && this.distanceTo(target) <= BODY_SWEEP_REACH) {
            this.bodySweepWindup = BODY_SWEEP_WINDUP;
            this.bodySweepCooldown = BODY_SWEEP_COOLDOWN;
            this.getNavigation().stop();
            level.playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_AMBIENT, SoundSource.HOSTILE, 1.6F, 0.55F);
        }
    }

    /**
     * Each call stops pathing and keeps 55% of the current motion, holding the boss nearly still.
     * The modulo test runs before the decrement, so bubbles burst at windup 24, 20, 16, 12, 8 and
     * 4, six bursts in all, and the strike fires on the call that brings windup to 0.
     */
    private void tickBodySweep(ServerLevel level) {
        this.getNavigation().stop();
        this.setDeltaMovement(this.getDeltaMovement().scale(0.55D));
        if (this.bodySweepWindup % 4 == 0) {
            level.sendParticles(ParticleTypes.BUBBLE, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(),
                    22, this.getBbWidth() * 0.65D, this.getBbHeight() * 0.35D, this.getBbWidth() * 0.65D, 0.05D);
        }
        if (--this.bodySweepWindup > 0) {
            return;
        }
        // The target is read again at strike time, so it may differ from the one that triggered
        // the charge.
        LivingEntity victim = this.getTarget();
        this.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 1.8F, 0.52F);
        level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + this.getBbHeight() * 0.45D, this.getZ(),
                100, this.getBbWidth(), this.getBbHeight() * 0.45D, this.getBbWidth(), 0.18D);
        // The sound and splash play even on a miss; a hit allows 2 extra blocks of reach, so a
        // victim up to 12 blocks away is still struck.
        if (victim == null || !victim.isAlive() || !this.canAttack(victim) || this.distanceTo(victim) > BODY_SWEEP_REACH + 2.0D) {
            return;
        }
        float sweepDamage = BeastIndividualStrength.scaledDamage(this, BODY_SWEEP_DAMAGE);
        // Knockback and Slowness II for 80 ticks (4 seconds) are applied only if the damage was
        // accepted.
        if (victim.hurtServer(level, level.damageSources().mobAttack(this), sweepDamage)) {
            double dx = victim.getX() - this.getX();
            double dz = victim.getZ() - this.getZ();
            victim.knockback(1.55D, -dx, -dz, level.damageSources().mobAttack(this), sweepDamage);
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
        }
    }

    @Override
    public double effectiveMaxHealth() {
        // Uses the unscaled base, so for example a multiplier of 1.5 gives 315000.
        return 210000.0D * BeastIndividualStrength.multiplier(this);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage is rescaled against this individual's effective health before normal damage
        // handling sees it.
        amount = BeastThreatBalance.scaleIncomingDamage(source, amount, this.effectiveMaxHealth());
        return super.hurtServer(level, source, amount);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Blocks the inherited melee hit while a sweep is charging.
        if (this.bodySweepWindup > 0) {
            return false;
        }
        return super.doHurtTarget(level, target);
    }

    @Override
    public int bossXp() {
        return 180;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    public static boolean checkNaturalSpawn(EntityType<? extends KunEntity> type, ServerLevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // The checks short-circuit in order: not peaceful, at least 12 blocks below sea level (y
        // 51 or lower when sea level is 63), enough water around the size profile, a random
        // throttle of 24, at most one boss within the local radius, and wilderness.
        return level.getDifficulty() != Difficulty.PEACEFUL
                && pos.getY() <= level.getSeaLevel() - 12
                && hasWaterClearance(level, pos, BeastSizeProfiles.KUN)
                && passesNaturalThrottle(reason, random, NATURAL_SPAWN_ROLL)
                && belowLocalCap(level, pos, KunEntity.class, LOCAL_RADIUS, 64.0D, LOCAL_CAP)
                && isWilderness(level, pos);
    }
}
