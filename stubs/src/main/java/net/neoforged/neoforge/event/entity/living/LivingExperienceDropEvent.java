// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

import net.neoforged.bus.api.Event;

/** The experience a dying entity drops; cancelling drops none. */
public class LivingExperienceDropEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, int droppedExperience) {
        this.entity = entity;
        this.droppedExperience = droppedExperience;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public void setDroppedExperience(int droppedExperience) {
        this.droppedExperience = droppedExperience;
    }
}
