// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** One behaviour of a mob, run by its GoalSelector; it holds its flags (the controls it takes over) while it runs. */
public abstract class Goal {
    EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags = EnumSet.copyOf(flags);
    }

    /** The entity of the type nearest to the mob within range horizontally and height vertically that passes the filter, or null. */
    protected static <T extends Entity> T nearest(Mob mob, Class<T> type, double range, double height,
            Predicate<? super T> filter) {
        return mob.level().getEntitiesOfClass(type, mob.getBoundingBox().inflate(range, height, range),
                entity -> entity != mob && filter.test(entity)).stream()
                .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
    }

    protected int adjustedTickDelay(int ticks) {
        return requiresUpdateEveryTick() ? ticks : (ticks + 1) / 2;
    }

    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }
}
