// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

/** A kind of damage, named by its message id. */
public record DamageType(String msgId) {
}
