// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(net.minecraft.resources.ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The entities the client draws: every entity in the level. */
    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }
}
