// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one baked model layer: a model id and the layer within it. */
public record ModelLayerLocation(Identifier model, String layer) {
}

