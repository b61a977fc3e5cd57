// Stand-in for the Minecraft host (not served here): the base of the target goals this mod adds.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** Chooses the mob's target; the mob keeps it while it may still be targeted, and drops it when the goal stops. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    private final boolean mustSee;

    protected TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canContinueToUse() {
        return canTarget(mob.getTarget());
    }

    @Override
    public void stop() {
        mob.setTarget(null);
    }

    protected double followDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    /** Alive, attackable, no ally, within the follow range, and in sight if the goal must see it. */
    protected boolean canTarget(LivingEntity target) {
        return target != null && target != mob && target.isAlive() && !target.isSpectator() && mob.canAttack(target)
                && !mob.isAlliedTo(target) && mob.distanceToSqr(target) <= followDistance() * followDistance()
                && (!mustSee || mob.getSensing().hasLineOfSight(target));
    }
}
