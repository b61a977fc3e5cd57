// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/** Where a mob wants to move next; the stand-in records it and moves nothing. */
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

    public void tick() {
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
