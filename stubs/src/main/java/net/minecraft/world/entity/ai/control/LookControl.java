// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Where a mob wants to look; each tick it turns to look there. */
public class LookControl {
    protected final Mob mob;
    private Vec3 wanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 pos) {
        this.wanted = pos;
    }

    public void setLookAt(Entity entity, float maxYaw, float maxPitch) {
        setLookAt(entity.getEyePosition());
    }

    /** Turns the mob at once (its head, and its facing, which the stand-in keeps as one); the wish lasts one tick. */
    public void tick() {
        if (wanted == null) {
            return;
        }
        double dx = wanted.x - mob.getX();
        double dz = wanted.z - mob.getZ();
        mob.setYRot((float) Math.toDegrees(Mth.atan2(dz, dx)) - 90.0F);
        mob.setYHeadRot(mob.getYRot());
        mob.setXRot((float) -Math.toDegrees(Mth.atan2(wanted.y - mob.getEyeY(), Math.sqrt(dx * dx + dz * dz))));
        wanted = null;
    }
}
