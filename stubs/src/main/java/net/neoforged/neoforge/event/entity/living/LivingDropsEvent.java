// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import java.util.Collection;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.ICancellableEvent;

import net.neoforged.bus.api.Event;

/** Fired with the item entities a dying entity is about to drop; cancelling it drops nothing. */
public class LivingDropsEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    private final Collection<ItemEntity> drops;

    public LivingDropsEvent(LivingEntity entity, Collection<ItemEntity> drops) {
        this.entity = entity;
        this.drops = drops;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public Collection<ItemEntity> getDrops() {
        return drops;
    }
}
