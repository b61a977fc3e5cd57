// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

/** A reference to an entity by UUID. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    public EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
