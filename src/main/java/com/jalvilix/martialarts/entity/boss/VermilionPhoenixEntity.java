/*
 * An aerial boss built on `DivineBeastBossEntity` whose `tickDivineBoss` runs a priority chain
 * each step. A running rebirth comes first, then an active Sunfire dive, then an active Cinder
 * Fan, then repositioning when blocked, and finally choosing a new attack or flying around the
 * target. `hurtServer` caps damage that does not bypass invulnerability so the first life cannot
 * drop below 1 health, and it blocks such damage entirely during the rebirth, which heals the boss
 * to at least 70%. Save data keeps the rebirth state and the cooldowns, while attacks in progress
 * are cancelled on load.
 */
package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.entity.BeastThreatBalance;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Aerial boss with Sunfire dive and Cinder Fan attacks and a one-time rebirth. */
public final class VermilionPhoenixEntity extends DivineBeastBossEntity {
    private static final int SUNFIRE_COOLDOWN = 170;
    private static final int SUNFIRE_DURATION = 40;
    private static final int CINDER_FAN_COOLDOWN = 70;
    private static final int CINDER_FAN_WINDUP = 16;
    private static final int REBIRTH_DURATION = 80;

    /**
     * The opening cooldowns of 90 and 35 are shorter than the full cooldowns and match the
     * defaults in `readAdditionalSaveData`.
     */
    private int sunfireCooldown = 90;
    private int sunfireTicks;
    /**
     * Fixed when the dive starts as the target's position plus a bounded lead; the dive does not
     * re-aim after that.
     */
    private Vec3 sunfirePoint = Vec3.ZERO;
    private int cinderFanCooldown = 35;
    private int cinderFanTicks;
    /**
     * A horizontal unit vector chosen at wind-up; the release hits along it even if the target has
     * moved.
     */
    private Vec3 cinderFanDirection = Vec3.ZERO;
    /**
     * Persisted, so the single rebirth survives reloads.
     */
    private boolean rebirthUsed;
    private int rebirthTicks;

    public VermilionPhoenixEntity(
            EntityType<? extends VermilionPhoenixEntity> type, Level level) {
        super(type, level, 140, true, 240_000.0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, BeastThreatBalance.runtimeMaxHealth(240_000.0))
                .add(Attributes.ATTACK_DAMAGE, 645.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.8)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FLYING_SPEED, 0.5)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /**
     * No movement or melee goals are registered; all flight comes from the fly-to calls in
     * `tickDivineBoss`.
     */
    protected void registerGoals() {
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 28f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        registerDivineTargets();
    }

    @Override
    protected void tickDivineBoss(ServerLevel level) {
        // This check also runs here, not only in `hurtServer`, so health that drops by any other
        // route still triggers the rebirth.
        if (!rebirthUsed && getHealth() <= getMaxHealth() * 0.5f) {
            beginRebirth(level);
        }
        if (rebirthTicks > 0) {
            tickRebirth(level);
            return;
        }
        // Cooldowns keep counting during an attack but not during the rebirth, which returns
        // above.
        if (sunfireCooldown > 0) sunfireCooldown--;
        if (cinderFanCooldown > 0) cinderFanCooldown--;
        if (sunfireTicks > 0) {
            tickSunfire(level);
            return;
        }
        if (cinderFanTicks > 0) {
            tickCinderFan(level);
            return;
        }
        // When blocked horizontally, the boss tries to climb 3 blocks and yields the tick only if
        // that flight call reports success.
        if (horizontalCollision
                && flyToLoadedWithClearance(
                        level, position().add(0, 3.0, 0), 1.15)) return;

        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            getLookControl().setLookAt(target, 30f, 30f);
            double distance = distanceTo(target);
            // Sunfire takes priority over the fan and needs a target between 4 and 28 blocks away
            // in line of sight.
            if (sunfireCooldown <= 0 && distance >= 4.0 && distance <= 28.0
                    && hasLineOfSight(target)) {
                // Example: a target moving 0.3 blocks per tick along x is led by 2.4 blocks, while
                // one moving 0.7 per tick would give 5.6, which is clamped to 4.
                sunfirePoint = target.position().add(boundedLead(target, 8.0, 4.0));
                sunfireTicks = SUNFIRE_DURATION;
                sunfireCooldown = SUNFIRE_COOLDOWN;
                holdInAir();
                level.playSound(null, blockPosition(), SoundEvents.BLAZE_SHOOT,
                        SoundSource.HOSTILE, 1.3f, 0.65f);
                return;
            }
            if (cinderFanCooldown <= 0 && distance <= 14.0
                    && hasLineOfSight(target)) {
                Vec3 horizontal = target.position().add(boundedLead(target, 5.0, 3.0))
                        .subtract(position()).multiply(1, 0, 1);
                // When the target is almost straight above or below, no direction exists, so the
                // fan is skipped without spending its cooldown.
                if (horizontal.lengthSqr() > 1.0e-5) {
                    cinderFanDirection = horizontal.normalize();
                    cinderFanTicks = CINDER_FAN_WINDUP;
                    cinderFanCooldown = CINDER_FAN_COOLDOWN;
                    holdInAir();
                    level.playSound(null, blockPosition(), SoundEvents.PHANTOM_FLAP,
                            SoundSource.HOSTILE, 1.25f, 1.35f);
                    return;
                }
            }
            // Far targets are chased toward a point 3 blocks above their lead position; near ones
            // are circled.
            if (distance > 16.0) {
                Vec3 lead = boundedLead(target, 8.0, 4.0);
                flyToLoadedWithClearance(
                        level, target.position().add(lead).add(0, 3.0, 0), 1.3);
            } else {
                // At 0.052 radians per tick, a full orbit of radius 8 takes about 121 ticks, with
                // height bobbing between 4 and 6 blocks above the target.
                double phase = tickCount * 0.052;
                Vec3 destination = target.position().add(
                        Math.cos(phase) * 8.0, 5.0 + Math.sin(phase * 1.4) * 1.0,
                        Math.sin(phase) * 8.0);
                flyToLoadedWithClearance(level, destination, 1.08);
            }
        } else {
            roamAirWhenIdle(level, 0.82);
        }
    }

    /**
     * The wind-up lasts 16 ticks and shows flames every other tick at 2, 4, 6 and 8 blocks along
     * the fan direction; the blast fires when the counter reaches zero.
     */
    private void tickCinderFan(ServerLevel level) {
        holdInAir();
        Vec3 origin = position().add(0, 0.8, 0);
        if (cinderFanTicks % 2 == 0) {
            for (int step = 2; step <= 8; step += 2) {
                Vec3 point = origin.add(cinderFanDirection.scale(step));
                level.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z,
                        1, step * 0.08, 0.25, step * 0.08, 0.01);
            }
        }
        if (--cinderFanTicks > 0) return;

        swing(InteractionHand.MAIN_HAND);
        level.playSound(null, blockPosition(), SoundEvents.BLAZE_SHOOT,
                SoundSource.HOSTILE, 1.25f, 1.2f);
        // The search box is 14 blocks wide, then each victim is filtered by a horizontal range of
        // 14 (196 squared), a cone where the dot product is at least 0.57 (about 55° each side),
        // and line of sight.
        AABB bounds = getBoundingBox().inflate(14.0, 5.0, 14.0);
        for (LivingEntity victim : combatants(level, bounds, 8)) {
            Vec3 toward = victim.position().subtract(position())
                    .multiply(1, 0, 1);
            if (toward.lengthSqr() > 196.0 || toward.lengthSqr() < 1.0e-5
                    || cinderFanDirection.dot(toward.normalize()) < 0.57
                    || !hasLineOfSight(victim)) continue;
            // Burning is only ever extended to at least 50 ticks, and knockback applies only to
            // victims actually damaged.
            if (hurtCombatant(level, victim, 375f)) {
                victim.setRemainingFireTicks(Math.max(
                        victim.getRemainingFireTicks(), 50));
                knockAway(level, victim, 0.55, 375f);
            }
        }
    }

    /**
     * With a duration of 40, ticks 40 to 21 hover and charge, and ticks 20 to 1 dive to 2.6 blocks
     * above the locked point.
     */
    private void tickSunfire(ServerLevel level) {
        if (sunfireTicks > SUNFIRE_DURATION - 20) {
            holdInAir();
            if (sunfireTicks % 3 == 0) {
                level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.9,
                        getZ(), 12, 0.7, 0.55, 0.7, 0.025);
                // Particles at the impact point are sent only when its chunk is loaded.
                if (level.hasChunkAt(BlockPos.containing(sunfirePoint))) {
                    level.sendParticles(ParticleTypes.ASH, sunfirePoint.x,
                            sunfirePoint.y + 0.15, sunfirePoint.z, 8,
                            1.8, 0.08, 1.8, 0.0);
                }
            }
        } else {
            flyToLoaded(level, sunfirePoint.add(0, 2.6, 0), 1.55);
            level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.6,
                    getZ(), 5, 0.45, 0.35, 0.45, 0.02);
        }
        // After the blast, most momentum is shed and the boss is pushed upward so it pulls out of
        // the dive.
        if (--sunfireTicks == 0) {
            releaseSunfire(level);
            setDeltaMovement(getDeltaMovement().scale(0.3).add(0, 0.55, 0));
        }
    }

    private void releaseSunfire(ServerLevel level) {
        BlockPos impact = BlockPos.containing(sunfirePoint);
        // An unloaded impact point cancels the blast without effects, but the cooldown is already
        // spent.
        if (!level.hasChunkAt(impact)) return;
        swing(InteractionHand.MAIN_HAND);
        level.playSound(null, impact, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.35f, 1.25f);
        level.sendParticles(ParticleTypes.FLAME, sunfirePoint.x,
                sunfirePoint.y + 0.5, sunfirePoint.z, 18, 2.4, 0.8, 2.4, 0.08);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, sunfirePoint.x,
                sunfirePoint.y + 0.5, sunfirePoint.z, 8, 2.0, 0.6, 2.0, 0.03);

        // Victims are searched in a box reaching 5 blocks horizontally and 2.5 blocks vertically
        // around the impact point.
        AABB bounds = new AABB(sunfirePoint, sunfirePoint).inflate(5.0, 2.5, 5.0);
        for (LivingEntity victim : combatants(level, bounds, 10)) {
            if (hurtCombatant(level, victim, 615f)) {
                victim.setRemainingFireTicks(Math.max(
                        victim.getRemainingFireTicks(), 80));
            }
        }
    }

    /**
     * Divine checks and scaling run first, then the rebirth rules. For example, before the
     * rebirth, a 5000 hit on 1000 health is cut to 999, leaving 1. Damage that bypasses
     * invulnerability skips both the cap and the rebirth block.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!canReceiveDivineDamage(source)) return false;
        amount = scaleDivineIncomingDamage(source, amount);
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (rebirthTicks > 0) return false;
            if (!rebirthUsed) {
                amount = Math.min(amount, Math.max(0f, getHealth() - 1f));
            }
        }
        boolean hurt = hurtDivineServerScaled(level, source, amount);
        // The rebirth starts on the same hit that crosses half health; `isAlive` matters because
        // bypassing damage can kill outright.
        if (hurt && !rebirthUsed && isAlive()
                && getHealth() <= getMaxHealth() * 0.5f) {
            beginRebirth(level);
        }
        return hurt;
    }

    /**
     * Clears any running attack and resets both cooldowns to full, so no attack resumes right
     * after the heal.
     */
    private void beginRebirth(ServerLevel level) {
        if (rebirthUsed) return;
        rebirthUsed = true;
        rebirthTicks = REBIRTH_DURATION;
        sunfireTicks = 0;
        cinderFanTicks = 0;
        sunfireCooldown = SUNFIRE_COOLDOWN;
        cinderFanCooldown = CINDER_FAN_COOLDOWN;
        holdInAir();
        level.playSound(null, blockPosition(), SoundEvents.TOTEM_USE,
                SoundSource.HOSTILE, 1.6f, 0.8f);
    }

    private void tickRebirth(ServerLevel level) {
        holdInAir();
        if (tickCount % 2 == 0) {
            // `rebirthTicks` runs from 80 down to 1 here, so the flame radius grows from 0.8
            // toward about 2.78.
            double radius = 0.8 + (REBIRTH_DURATION - rebirthTicks) * 0.025;
            level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.8,
                    getZ(), 4, radius, 0.7, radius, 0.02);
        }
        if (--rebirthTicks == 0) {
            // Using `max` means the heal never lowers health that is already above 70%.
            setHealth(Math.max(getHealth(), getMaxHealth() * 0.7f));
            level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 1.4f, 1.45f);
            level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.8,
                    getZ(), 20, 3.0, 1.5, 3.0, 0.12);
        }
    }

    /**
     * Only the rebirth state and cooldowns are saved; the dive and fan counters are not.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("DivineRebirthUsed", rebirthUsed);
        output.putInt("DivineRebirthTicks", rebirthTicks);
        output.putInt("DivineSunfireCooldown", sunfireCooldown);
        output.putInt("DivineCinderFanCooldown", cinderFanCooldown);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        rebirthUsed = input.getBooleanOr("DivineRebirthUsed", false);
        // Loaded values are clamped into each counter's valid range, and missing keys fall back to
        // the same opening values as the fields.
        rebirthTicks = Mth.clamp(input.getIntOr(
                "DivineRebirthTicks", 0), 0, REBIRTH_DURATION);
        sunfireCooldown = Mth.clamp(input.getIntOr(
                "DivineSunfireCooldown", 90), 0, SUNFIRE_COOLDOWN);
        cinderFanCooldown = Mth.clamp(input.getIntOr(
                "DivineCinderFanCooldown", 35), 0, CINDER_FAN_COOLDOWN);
        // Attacks in progress are dropped on load; `sunfirePoint` is left alone because it is
        // reassigned whenever a dive starts.
        sunfireTicks = 0;
        cinderFanTicks = 0;
        cinderFanDirection = Vec3.ZERO;
    }

    public static int cinderFanCooldownTicks() { return CINDER_FAN_COOLDOWN; }

    /**
     * Takes the target's horizontal velocity times `ticks`, with vertical speed ignored, and
     * shrinks it to `maxDistance` if it is longer.
     */
    private static Vec3 boundedLead(
            LivingEntity target, double ticks, double maxDistance) {
        Vec3 lead = target.getDeltaMovement().multiply(ticks, 0, ticks);
        double length = lead.horizontalDistance();
        return length > maxDistance ? lead.scale(maxDistance / length) : lead;
    }
}
