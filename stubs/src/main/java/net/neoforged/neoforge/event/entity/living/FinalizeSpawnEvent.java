// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

import net.neoforged.bus.api.Event;

/** A mob is about to be finalized as spawned; cancelling the spawn keeps it out of the level. */
public class FinalizeSpawnEvent extends Event implements ICancellableEvent {
    private final Mob entity;
    private final ServerLevelAccessor level;
    private final EntitySpawnReason spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob entity, ServerLevelAccessor level, EntitySpawnReason spawnType) {
        this.entity = entity;
        this.level = level;
        this.spawnType = spawnType;
    }

    public Mob getEntity() {
        return entity;
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public EntitySpawnReason getSpawnType() {
        return spawnType;
    }

    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }
}
