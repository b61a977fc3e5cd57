// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Decides what an explosion breaks and how hard it hits; subclasses narrow it. */
public class ExplosionDamageCalculator {
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }

    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }

    public float getKnockbackMultiplier(Entity entity) {
        return 1.0F;
    }

    /** Falls off linearly to nothing at twice the radius; exposure 1 is a clear line to the center. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity, float exposure) {
        double reach = explosion.radius() * 2.0D;
        double impact = Math.max(0.0D, 1.0D - Math.sqrt(entity.distanceToSqr(explosion.center())) / reach) * exposure;
        return (float) (impact * 4.0D * reach);
    }
}
