// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/**
 * Walks to the mob's target and, once within melee reach and in sight, hits it through the mob's
 * own doHurtTarget, at most once in adjustedTickDelay(20) ticks. The wait outlasts a stop: the
 * goal stops whenever the mob has walked up to its target and starts again on the next tick.
 */
public class MeleeAttackGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.canAttack(target);
    }

    /** While the target stays attackable within the mob's home (and, unless it follows unseen, while it still walks). */
    @Override
    public boolean canContinueToUse() {
        return canUse() && mob.isWithinHome(mob.getTarget().blockPosition())
                && (followingTargetEvenIfNotSeen || !mob.getNavigation().isDone());
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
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
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return;
        }
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        mob.getNavigation().moveTo(target, speedModifier);
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        if (ticksUntilNextAttack == 0 && mob.isWithinMeleeAttackRange(target)
                && mob.getSensing().hasLineOfSight(target) && mob.level() instanceof ServerLevel level) {
            ticksUntilNextAttack = adjustedTickDelay(20);
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(level, target);
        }
    }
}
