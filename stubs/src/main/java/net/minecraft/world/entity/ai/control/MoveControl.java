// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Where a mob wants to move next; each tick it is stepped there in a straight line. */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.operation = Operation.MOVE_TO;
    }

    public void setWait() {
        this.operation = Operation.WAIT;
    }

    /**
     * Turns the mob toward the wanted position and moves it there horizontally by its speed (the
     * movement speed attribute times the speed modifier) at most; a block's collision box in the way
     * stops it, and its navigation. The wish lasts one tick: navigation renews it.
     */
    public void tick() {
        if (operation != Operation.MOVE_TO) {
            return;
        }
        operation = Operation.WAIT;
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 1.0E-4D) {
            return;
        }
        mob.setYRot(rotlerp(mob.getYRot(), (float) Math.toDegrees(Mth.atan2(dz, dx)) - 90.0F, 90.0F));
        mob.yBodyRot = mob.getYRot();
        double step = Math.min(distance, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        Vec3 offset = new Vec3(dx / distance * step, 0.0D, dz / distance * step);
        if (mob.level().noCollision(mob, mob.getBoundingBox().move(offset))) {
            mob.move(MoverType.SELF, offset);
        } else {
            mob.getNavigation().stop();
        }
    }

    /** Turns from one angle towards another by at most the given step, in degrees. */
    protected float rotlerp(float from, float to, float maxStep) {
        float delta = Mth.wrapDegrees(to - from);
        return from + Math.max(-maxStep, Math.min(maxStep, delta));
    }

    protected float rotateTowards(float from, float to, float maxStep) {
        return rotlerp(from, to, maxStep);
    }

    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}
