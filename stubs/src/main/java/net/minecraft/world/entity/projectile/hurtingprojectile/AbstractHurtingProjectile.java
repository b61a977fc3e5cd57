// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A fireball or skull: after each tick's flight it speeds up along its heading, less the air's drag of 5%. */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1D;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) {
            setDeltaMovement(getDeltaMovement().add(getDeltaMovement().normalize().scale(accelerationPower)).scale(0.95D));
        }
    }
}
