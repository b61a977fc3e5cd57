// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Where a mob was told to go. Nothing pathfinds in the stand-in (no path is ever found): each tick
 * the mob's move control steers it in a straight line toward the destination, until it is there or
 * a block in its way stops it.
 */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        target = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        return true;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speedModifier);
    }

    public boolean moveTo(Path path, double speedModifier) {
        return false;
    }

    public Path createPath(BlockPos pos, int reach) {
        return null;
    }

    public boolean isDone() {
        return target == null;
    }

    public void stop() {
        target = null;
    }

    public void setCanFloat(boolean canFloat) {
    }

    /** Arrived once the mob stands within half its width (at least half a block) of the destination, horizontally. */
    public void tick() {
        if (target == null) {
            return;
        }
        double reach = Math.max(0.5D, mob.getBbWidth() / 2.0D);
        if (mob.position().subtract(target).horizontalDistanceSqr() <= reach * reach) {
            stop();
        } else {
            mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
        }
    }
}
