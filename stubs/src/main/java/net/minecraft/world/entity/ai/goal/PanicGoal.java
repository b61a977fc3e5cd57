// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** A mob hurt by another in the last 100 ticks, or on fire, runs to a random spot up to five blocks away. */
public class PanicGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private Vec3 spot;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!(mob.getLastHurtByMob() != null && mob.tickCount - mob.getLastHurtByMobTimestamp() <= 100
                || mob.getRemainingFireTicks() > 0)) {
            return false;
        }
        spot = mob.position().add(mob.getRandom().nextInt(11) - 5, 0.0D, mob.getRandom().nextInt(11) - 5);
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(spot.x, spot.y, spot.z, speedModifier);
    }
}
