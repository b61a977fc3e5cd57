// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

import net.neoforged.bus.api.Event;

/** A player throws an item out; cancelling keeps it. */
public class ItemTossEvent extends Event implements ICancellableEvent {
    private final ItemEntity entity;
    private final Player player;

    public ItemTossEvent(ItemEntity entity, Player player) {
        this.entity = entity;
        this.player = player;
    }

    public ItemEntity getEntity() {
        return entity;
    }

    public Player getPlayer() {
        return player;
    }
}
