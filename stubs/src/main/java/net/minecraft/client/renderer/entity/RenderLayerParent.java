// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

/** A renderer that layers are added to (S: render state, M: model). */
public interface RenderLayerParent<S, M> {
}

