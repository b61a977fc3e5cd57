// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * An explosion on the server: posts ExplosionEvent.Start (cancellable), then Detonate with the
 * entities in reach, then hurts those the calculator lets it. Knockback and block breaking are
 * physics, which the stand-in leaves out (the only interaction here is NONE).
 */
public record ServerExplosion(ServerLevel level, Entity getDirectSourceEntity, DamageSource damageSource,
                              ExplosionDamageCalculator damageCalculator, Vec3 center, float radius)
        implements Explosion {

    public void explode() {
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, this)).isCanceled()) return;
        double reach = radius * 2.0D;
        List<Entity> entities = new ArrayList<>(level.getEntities(getDirectSourceEntity, new AABB(
                center.x - reach, center.y - reach, center.z - reach, center.x + reach, center.y + reach, center.z + reach),
                entity -> entity.distanceToSqr(center) <= reach * reach));
        List<BlockPos> blocks = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities, blocks));
        for (Entity entity : entities) {
            if (damageCalculator.shouldDamageEntity(this, entity)) {
                entity.hurtServer(level, damageSource, damageCalculator.getEntityDamageAmount(this, entity, 1.0F));
            }
        }
    }
}
