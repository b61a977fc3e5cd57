// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.projectile.Projectile;

public abstract class Fireball extends Projectile {
}
