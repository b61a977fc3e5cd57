// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** A player's respawn point is about to be set; cancelling keeps the old one. */
public class PlayerSetSpawnEvent extends PlayerEvent implements ICancellableEvent {
    private final ResourceKey<Level> spawnLevel;

    public PlayerSetSpawnEvent(Player player, ResourceKey<Level> spawnLevel) {
        super(player);
        this.spawnLevel = spawnLevel;
    }

    public ResourceKey<Level> getSpawnLevel() {
        return spawnLevel;
    }
}
