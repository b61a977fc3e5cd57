// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import net.minecraft.world.entity.projectile.Projectile;

public class ThrownTrident extends Projectile {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }
}
