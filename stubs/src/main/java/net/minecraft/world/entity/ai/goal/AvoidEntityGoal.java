// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Flees the nearest entity of the type within maxDistance that passes the predicate (players in
 * creative or spectator mode aside): eight blocks straight away from it, sprinting while it is
 * within seven blocks.
 */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    private final PathfinderMob mob;
    private final Class<T> avoidClass;
    private final float maxDistance;
    private final double walkSpeedModifier;
    private final double sprintSpeedModifier;
    private final Predicate<LivingEntity> predicateOnAvoidEntity;
    private T toAvoid;
    private Vec3 away;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDistance, double walkSpeedModifier,
            double sprintSpeedModifier) {
        this(mob, avoidClass, maxDistance, walkSpeedModifier, sprintSpeedModifier, entity -> true);
    }

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDistance, double walkSpeedModifier,
            double sprintSpeedModifier, Predicate<LivingEntity> predicateOnAvoidEntity) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDistance = maxDistance;
        this.walkSpeedModifier = walkSpeedModifier;
        this.sprintSpeedModifier = sprintSpeedModifier;
        this.predicateOnAvoidEntity = predicateOnAvoidEntity;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        toAvoid = nearest(mob, avoidClass, maxDistance, 3.0D, entity -> entity.isAlive() && !entity.isSpectator()
                && !(entity instanceof Player player && player.isCreative())
                && predicateOnAvoidEntity.test(entity));
        if (toAvoid == null) {
            return false;
        }
        Vec3 from = mob.position().subtract(toAvoid.position()).multiply(1.0D, 0.0D, 1.0D);
        // Minecraft's version picks a random reachable spot up to sixteen blocks off, farther from
        // the threat, and gives up if none is found; this stub always flees eight blocks straight
        // away, or along +X when the threat shares its column.
        away = mob.position().add(from.lengthSqr() < 1.0E-4D ? new Vec3(8.0D, 0.0D, 0.0D) : from.normalize().scale(8.0D));
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(away.x, away.y, away.z, walkSpeedModifier);
    }

    @Override
    public void stop() {
        toAvoid = null;
    }

    @Override
    public void tick() {
        double speed = mob.distanceToSqr(toAvoid) < 49.0D ? sprintSpeedModifier : walkSpeedModifier;
        mob.getNavigation().moveTo(away.x, away.y, away.z, speed);
    }
}
