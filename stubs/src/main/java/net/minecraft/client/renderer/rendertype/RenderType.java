// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How a model is drawn (kind and texture); drawing does nothing here. */
public record RenderType(String kind, Identifier texture) {
}
