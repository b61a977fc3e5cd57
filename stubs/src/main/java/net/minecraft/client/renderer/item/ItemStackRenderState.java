// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.item;

/** What a held item draws; drawing does nothing here, so there is nothing to clear. */
public class ItemStackRenderState {
    public void clear() {
    }
}
