// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One explosion: where it is, how big, and what set it off. */
public interface Explosion {
    Vec3 center();

    float radius();

    /** The entity that exploded (a projectile, say), or null. */
    Entity getDirectSourceEntity();
}
