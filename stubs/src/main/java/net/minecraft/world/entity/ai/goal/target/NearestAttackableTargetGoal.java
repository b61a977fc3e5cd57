// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** Now and then (one check in randomInterval) targets the nearest entity of the type that may be targeted and passes the selector. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> targetType;
    private final int randomInterval;
    private final TargetingConditions.Selector selector;
    private LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, mustSee, (target, level) -> true);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee,
            TargetingConditions.Selector selector) {
        this(mob, targetType, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
            boolean mustReach, TargetingConditions.Selector selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = adjustedTickDelay(randomInterval);
        this.selector = selector;
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0
                || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        target = nearest(mob, targetType, followDistance(), 4.0D,
                candidate -> canTarget(candidate) && selector.test(candidate, level));
        return target != null;
    }

    @Override
    public void start() {
        mob.setTarget(target);
    }
}
