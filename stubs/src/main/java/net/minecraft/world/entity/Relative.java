// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

/** A teleport coordinate given relative to where the entity is instead of absolute. */
public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
