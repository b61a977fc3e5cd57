// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

import net.neoforged.bus.api.Event;

/** An entity is about to teleport; listeners may cancel it. */
public class EntityTeleportEvent extends Event implements ICancellableEvent {
    private final Entity entity;
    private final double targetX;
    private final double targetY;
    private final double targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        this.entity = entity;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }

    /** A teleport ordered by command, possibly into another level. */
    public static class TeleportCommand extends EntityTeleportEvent {
        private final ServerLevel targetLevel;

        public TeleportCommand(Entity entity, ServerLevel targetLevel, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
            this.targetLevel = targetLevel;
        }

        public ServerLevel getTargetLevel() {
            return targetLevel;
        }
    }
}
