/*
 * Runs a boss that mixes ordinary melee with two telegraphed moves, a leaping pounce and a
 * close-range roar. Each tick tickDivineBoss counts down both cooldowns, then advances at most one
 * running phase, in the order pounce windup, pounce flight, roar windup. Only when none is running
 * does it choose a new move against the current target. Windups call rootForTelegraph every tick
 * to hold the boss still, and doHurtTarget refuses melee while any phase counter is above zero.
 */
package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.entity.BeastThreatBalance;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WhiteTigerEntity extends DivineBeastBossEntity {
    /**
     * Values are in ticks. Each cooldown restarts when its windup begins, so a pounce that fizzles
     * at launch still costs the full 115.
     */
    private static final int POUNCE_COOLDOWN = 115;
    private static final int POUNCE_WINDUP = 18;
    private static final int POUNCE_DURATION = 30;
    private static final int ROAR_COOLDOWN = 230;
    private static final int ROAR_WINDUP = 25;

    /**
     * Starting cooldowns delay the first pounce by 55 ticks and the first roar by 150.
     */
    private int pounceCooldown = 55;
    private int pounceWindup;
    private int pounceTicks;
    private int roarCooldown = 150;
    private int roarWindup;

    public WhiteTigerEntity(EntityType<? extends WhiteTigerEntity> type, Level level) {
        super(type, level, 140, false, 262500.0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, BeastThreatBalance.runtimeMaxHealth(262500.0))
                .add(Attributes.ATTACK_DAMAGE, 735.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.2)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 5.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.18, true));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 18.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        registerDivineTargets();
    }

    @Override
    protected void tickDivineBoss(ServerLevel level) {
        // Cooldowns also run during active phases, so time spent in a move counts toward the next
        // one.
        if (pounceCooldown > 0) {
            pounceCooldown--;
        }
        if (roarCooldown > 0) {
            roarCooldown--;
        }
        if (pounceWindup > 0) {
            tickPounceWindup(level);
            return;
        }
        if (pounceTicks > 0) {
            tickPounce(level);
            return;
        }
        if (roarWindup > 0) {
            tickRoarWindup(level);
            return;
        }

        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }

        double distance = distanceTo(target);
        // Roar is checked first, so with both ready and the target 6 to 9 blocks away the roar
        // wins. Past 9 blocks only a pounce can start, and only from the ground with line of
        // sight.
        if (roarCooldown <= 0 && distance <= 9.0) {
            roarWindup = ROAR_WINDUP;
            roarCooldown = ROAR_COOLDOWN;
            rootForTelegraph();
            level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.35f, 1.15f);
        } else if (pounceCooldown <= 0 && onGround() && distance >= 6.0 && distance <= 18.0 && hasLineOfSight(target)) {
            pounceWindup = POUNCE_WINDUP;
            pounceCooldown = POUNCE_COOLDOWN;
            rootForTelegraph();
        }
    }

    private void tickPounceWindup(ServerLevel level) {
        rootForTelegraph();
        // The counter reads 18, 15, 12, 9, 6 and 3 here, giving six dust puffs before launch.
        if (pounceWindup % 3 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.15, getZ(),
                    8, 0.65, 0.10, 0.65, 0.015);
        }
        // Launch happens on the tick the counter reaches zero; a lost target or blocked sight at
        // that moment drops the leap.
        if (--pounceWindup > 0) return;

        LivingEntity target = getTarget();
        if (target == null || !canAttack(target) || !hasLineOfSight(target)) return;
        Vec3 horizontal = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        // A target straight above or below leaves no horizontal direction to normalize, so the
        // pounce is dropped.
        if (horizontal.lengthSqr() < 0.0001) return;
        horizontal = horizontal.normalize();
        // The launch is a fixed 1.28 toward the target and 0.62 upward; hurtMarked flags the new
        // velocity for sending to clients.
        setDeltaMovement(horizontal.x * 1.28, 0.62, horizontal.z * 1.28);
        hurtMarked = true;
        pounceTicks = POUNCE_DURATION;
        level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 1.15f, 1.25f);
    }

    private void tickPounce(ServerLevel level) {
        getNavigation().stop();
        LivingEntity target = getTarget();
        if (target == null || !canAttack(target)) {
            pounceTicks = 0;
            return;
        }
        // Contact is either the boxes touching once the boss's box is grown by 0.8, or centers
        // within 3 blocks (9 is 3 squared). One impact ends the pounce.
        if (getBoundingBox().inflate(0.8).intersects(target.getBoundingBox())
                || distanceToSqr(target) <= 9.0) {
            pounceImpact(level);
            pounceTicks = 0;
            return;
        }
        // Flight ends after 30 ticks or on landing. Landing only counts once the counter is below
        // 25, which is from the sixth flight tick, so still touching the ground just after launch
        // does not end the leap.
        if (--pounceTicks <= 0 || (onGround() && pounceTicks < POUNCE_DURATION - 5)) {
            pounceTicks = 0;
        }
    }

    private void pounceImpact(ServerLevel level) {
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, getX(), getY() + 0.8, getZ(),
                8, 1.1, 0.45, 1.1, 0.0);
        level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.1f, 0.72f);
        for (LivingEntity victim : combatants(level, getBoundingBox().inflate(3.5, 1.8, 3.5), 6)) {
            if (hurtCombatant(level, victim, 675.0f)) {
                victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0));
                knockAway(level, victim, 1.1, 675.0f);
            }
        }
        setDeltaMovement(getDeltaMovement().scale(0.25));
    }

    private void tickRoarWindup(ServerLevel level) {
        rootForTelegraph();
        if (roarWindup % 5 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.8, getZ(),
                    14, 1.4, 0.60, 1.4, 0.01);
        }
        if (--roarWindup == 0) releaseRoar(level);
    }

    private void releaseRoar(ServerLevel level) {
        level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.7f, 0.78f);
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.8, getZ(),
                12, 4.0, 1.0, 4.0, 0.08);
        // The roar covers 9.5 blocks sideways and 4 vertically around the boss's box, far more
        // than the pounce, but deals less damage. Victims it hurts get Weakness II for 120 ticks
        // and Slowness II for 80.
        for (LivingEntity victim : combatants(level, getBoundingBox().inflate(9.5, 4.0, 9.5), 12)) {
            if (hurtCombatant(level, victim, 330.0f)) {
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
                knockAway(level, victim, 0.85, 330.0f);
            }
        }
    }

    /**
     * Keeps a quarter of horizontal speed and all vertical speed, so calls on successive ticks
     * bring the boss to a halt while still letting it fall.
     */
    private void rootForTelegraph() {
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0.25, 1.0, 0.25));
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Blocks ordinary melee hits from the attack goal during any telegraph or leap.
        if (pounceWindup > 0 || pounceTicks > 0 || roarWindup > 0) return false;
        return super.doHurtTarget(level, target);
    }
}
