// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public class ModelLayers {
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "main");
    public static final ModelLayerLocation PLAYER_SLIM = new ModelLayerLocation(Identifier.withDefaultNamespace("player_slim"), "main");
}

