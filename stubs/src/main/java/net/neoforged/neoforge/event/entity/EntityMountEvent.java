// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

import net.neoforged.bus.api.Event;

/** An entity mounts or dismounts another; cancelling stops it. */
public class EntityMountEvent extends Event implements ICancellableEvent {
    private final Entity entityMounting;
    private final boolean mounting;

    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, boolean mounting) {
        this.entityMounting = entityMounting;
        this.mounting = mounting;
    }

    public Entity getEntityMounting() {
        return entityMounting;
    }

    public boolean isMounting() {
        return mounting;
    }
}
