// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Fireball extends AbstractHurtingProjectile {
    protected Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
    }
}
