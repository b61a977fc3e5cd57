// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.ai.goal.Goal;

import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends Goal {
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
    }

    /** Others of the mob's kind nearby would join in; the stand-in runs no goals. */
    public HurtByTargetGoal setAlertOthers(Class<?>... reinforcementTypes) {
        return this;
    }

    /** Nothing runs goals in the stand-in. */
    @Override
    public boolean canUse() {
        return false;
    }
}
