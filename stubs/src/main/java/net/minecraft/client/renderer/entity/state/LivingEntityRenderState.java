// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    /** Head pitch and yaw, in degrees. */
    public float xRot;
    public float yRot;
    public boolean isBaby;
}

