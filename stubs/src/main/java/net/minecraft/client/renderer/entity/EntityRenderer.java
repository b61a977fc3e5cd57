// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T, S> {
}
