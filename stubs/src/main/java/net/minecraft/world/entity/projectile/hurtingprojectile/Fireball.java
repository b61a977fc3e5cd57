// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import net.minecraft.world.entity.projectile.Projectile;

public abstract class Fireball extends Projectile {
    public double accelerationPower = 0.1D;

    protected Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
    }
}
