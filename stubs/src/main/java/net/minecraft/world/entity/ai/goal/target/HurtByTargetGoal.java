// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

/** Targets the mob that last hurt this one (once per hit), unless it is of a type whose damage is ignored. */
public class HurtByTargetGoal extends TargetGoal {
    private final List<Class<?>> toIgnoreDamage;
    private boolean alertOthers;
    private int handledHurtTimestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, false);
        this.toIgnoreDamage = List.of(toIgnoreDamage);
    }

    /** Others of the mob's kind nearby without a target join in (the mod names no kinds to leave out). */
    public HurtByTargetGoal setAlertOthers(Class<?>... reinforcementTypes) {
        this.alertOthers = true;
        return this;
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        return mob.getLastHurtByMobTimestamp() != handledHurtTimestamp && canTarget(attacker)
                && toIgnoreDamage.stream().noneMatch(type -> type.isInstance(attacker));
    }

    @Override
    public void start() {
        LivingEntity attacker = mob.getLastHurtByMob();
        handledHurtTimestamp = mob.getLastHurtByMobTimestamp();
        mob.setTarget(attacker);
        if (alertOthers) {
            double range = followDistance();
            for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(range, 10.0D, range),
                    other -> other != mob && other.getTarget() == null && !other.isAlliedTo(attacker))) {
                other.setTarget(attacker);
            }
        }
    }
}
