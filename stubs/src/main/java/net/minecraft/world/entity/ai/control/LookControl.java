// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Where a mob wants to look; the stand-in records it and turns nothing. */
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
}
