// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The layer definitions the game knows (its own player layers plus those the mods registered). */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();

    public EntityModelSet(Map<ModelLayerLocation, Supplier<LayerDefinition>> registered) {
        LayerDefinition player = LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64);
        layers.put(ModelLayers.PLAYER, player);
        layers.put(ModelLayers.PLAYER_SLIM, player);
        registered.forEach((location, definition) -> layers.put(location, definition.get()));
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = layers.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.bakeRoot();
    }
}

