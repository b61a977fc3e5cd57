/*
 * Runs a server-side melee chase. canUse and every fifth tick route toward the target through
 * navigation, and the look control keeps facing it. A swing lands when the cooldown is spent and
 * the target is visible within padded bounding-box reach. The chase ends after six failed re-paths
 * in a row while out of reach, or after three 20-tick windows in a row of under 0.75 blocks of
 * movement. Either limit calls giveUpOn, which also resets both counters; start resets them for
 * each new engagement.
 */
package com.jalvilix.martialarts.entity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side melee pursuit and attack for water mobs.
 *
 * <p>This goal:</p>
 * <ul>
 *   <li>re-paths every five ticks,</li>
 *   <li>keeps looking at the target,</li>
 *   <li>and deals melee damage from bounding-box reach.</li>
 * </ul>
 *
 * <p>A target that stays unreachable for several consecutive re-path attempts,
 * or toward which the mob makes no progress for a while, is given up.</p>
 */
public final class SpiritWaterMeleeAttackGoal extends Goal {
    /** Ticks between re-path attempts. */
    public static final int PATH_RECALC_TICKS = 5;
    /** Consecutive failed re-path attempts after which the target is given up. */
    public static final int MAX_CONSECUTIVE_PATH_FAILURES = 6;
    /**
     * Length of each progress window, in ticks.
     */
    public static final int PROGRESS_CHECK_TICKS = 20;
    /**
     * Stalled time that ends the chase: three stalled windows in a row.
     */
    public static final int MAX_STALLED_TICKS = 60;
    /**
     * Movement per window, in blocks, below which a window counts as stalled.
     */
    public static final double MIN_PROGRESS_DISTANCE = 0.75;

    private final PathfinderMob mob;
    private final double speed;
    private final double reachPadding;
    private final int attackInterval;

    private int pathRecalc;
    private int attackCooldown;
    private int failedPathRecalcs;
    private int progressCheck;
    private int stalledTicks;
    private Vec3 progressOrigin = Vec3.ZERO;

    public SpiritWaterMeleeAttackGoal(PathfinderMob mob, double speed, double reachPadding, int attackInterval) {
        this.mob = mob;
        this.speed = speed;
        // Negative padding becomes zero, and attack intervals below 10 ticks become 10.
        this.reachPadding = Math.max(0.0, reachPadding);
        this.attackInterval = Math.max(10, attackInterval);
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        final LivingEntity target = mob.getTarget();
        if (!valid(target) || !withinPursuitBounds(target)) {
            return false;
        }
        // A target already in reach is accepted without asking for a path.
        if (inAttackRange(target)) {
            failedPathRecalcs = 0;
            return true;
        }
        if (mob.getNavigation().moveTo(target, this.speed)) {
            failedPathRecalcs = 0;
            return true;
        }
        // Failures accumulate across canUse calls; the sixth in a row gives the target up.
        if (++failedPathRecalcs >= MAX_CONSECUTIVE_PATH_FAILURES) {
            giveUpOn(target);
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        final LivingEntity target = mob.getTarget();
        return valid(target) && withinPursuitBounds(target)
                && failedPathRecalcs < MAX_CONSECUTIVE_PATH_FAILURES
                && stalledTicks < MAX_STALLED_TICKS;
    }

    @Override
    public void start() {
        // Attack immediately on engagement; interval pacing is between swings.
        this.pathRecalc = 0;
        this.attackCooldown = 0;
        this.failedPathRecalcs = 0;
        // The first progress check comes one full window after engagement.
        this.progressCheck = PROGRESS_CHECK_TICKS;
        this.stalledTicks = 0;
        this.progressOrigin = mob.position();
        mob.setAggressive(true);
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        final LivingEntity target = mob.getTarget();
        if (!valid(target)) {
            return;
        }
        mob.getLookControl().setLookAt(target, 35.0F, 35.0F);

        // pathRecalc starts at 0, so the first tick re-paths immediately and then every 5 ticks
        // after.
        if (--pathRecalc <= 0) {
            pathRecalc = PATH_RECALC_TICKS;
            final boolean routed = mob.getNavigation().moveTo(target, this.speed);
            // A failed route counts only while the target is out of reach; a routed or in-reach
            // check resets the count.
            if (!routed && !inAttackRange(target)) {
                if (++failedPathRecalcs >= MAX_CONSECUTIVE_PATH_FAILURES) {
                    giveUpOn(target);
                    return;
                }
            } else {
                failedPathRecalcs = 0;
            }
        }

        // Give up when the mob barely moves while still out of reach.
        if (--progressCheck <= 0) {
            progressCheck = PROGRESS_CHECK_TICKS;
            final double minimum = MIN_PROGRESS_DISTANCE * MIN_PROGRESS_DISTANCE;
            // Three stalled windows in a row add up to 60 ticks and end the chase; any window with
            // progress, or with the target in reach, resets the tally.
            if (!inAttackRange(target) && mob.position().distanceToSqr(progressOrigin) < minimum) {
                stalledTicks += PROGRESS_CHECK_TICKS;
                if (stalledTicks >= MAX_STALLED_TICKS) {
                    giveUpOn(target);
                    return;
                }
            } else {
                stalledTicks = 0;
            }
            progressOrigin = mob.position();
        }

        if (attackCooldown > 0) {
            attackCooldown--;
        }
        // Bounding-box reach, not raw distance.
        if (attackCooldown <= 0
                && inAttackRange(target)
                && mob.getSensing().hasLineOfSight(target)
                && mob.level() instanceof ServerLevel level) {
            // With an interval of 20, the cooldown drops by one on each following tick and reaches
            // zero on the 20th, so swings come exactly interval ticks apart.
            attackCooldown = attackInterval;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(level, target);
        }
    }

    private boolean valid(LivingEntity target) {
        return target != null && target.isAlive() && mob.canAttack(target);
    }

    private boolean withinPursuitBounds(LivingEntity target) {
        final double followRange = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Compares squared distances, so no square root is taken.
        return mob.distanceToSqr(target) <= followRange * followRange;
    }

    private boolean inAttackRange(LivingEntity target) {
        return mob.isWithinMeleeAttackRange(target)
                || mob.getBoundingBox()
                        .inflate(reachPadding, Math.max(0.75, reachPadding * 0.5), reachPadding)
                        .intersects(target.getBoundingBox());
    }

    private void giveUpOn(LivingEntity target) {
        // Water beasts handle the give-up through their own method; other mobs drop the target
        // only if it is still the current one.
        if (mob instanceof AbstractSpiritWaterBeastEntity waterBeast) {
            waterBeast.deferUnreachableWaterTarget(target);
        } else {
            if (mob.getTarget() == target) {
                mob.setTarget(null);
            }
            mob.getNavigation().stop();
        }
        failedPathRecalcs = 0;
        stalledTicks = 0;
    }
}
