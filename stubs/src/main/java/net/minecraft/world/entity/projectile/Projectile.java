// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

import net.minecraft.world.entity.Entity;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    /** Hands an entity hit to onHitEntity and a block hit to onHitBlock. */
    protected void onHit(HitResult hitResult) {
        if (hitResult instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (hitResult instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult hitResult) {
    }

    protected void onHitBlock(BlockHitResult hitResult) {
    }

    /**
     * Flies on by its motion. The first block collision box or entity box (of a pickable entity other
     * than its owner) met on the way this tick is hit: ProjectileImpactEvent, unless cancelled, then onHit.
     */
    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        for (Entity entity : level().getEntities(this, getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0D),
                other -> other != owner && other.isPickable() && !other.isSpectator())) {
            AABB box = entity.getBoundingBox().inflate(0.3D);
            Optional<Vec3> met = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (met.isPresent() && (hit.getType() != HitResult.Type.ENTITY || from.distanceToSqr(met.get()) < from.distanceToSqr(hit.getLocation()))) {
                hit = new EntityHitResult(entity, met.get());
            }
        }
        if (hit.getType() != HitResult.Type.MISS
                && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            onHit(hit);
        }
        if (!isRemoved()) {
            move(MoverType.SELF, getDeltaMovement());
        }
    }
}
