/*
 * Holds a single entity id, where -1 means no target. isLocked compares ids directly, while target
 * looks the id up in the current level on every call and returns null when it cannot resolve it.
 */
package com.jalvilix.martialarts.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Client-side copy of the server-synced lock-on target. */
public final class ClientLockOnState {
    private static int targetId = -1;

    private ClientLockOnState() {}

    public static void set(int entityId) {
        targetId = entityId;
    }

    public static void clear() {
        targetId = -1;
    }

    public static boolean isLocked(Entity entity) {
        return entity != null && entity.getId() == targetId;
    }

    public static Entity target() {
        Minecraft minecraft = Minecraft.getInstance();
        // If the entity has left the level, the lookup also yields null even though the id is
        // still held.
        return targetId >= 0 && minecraft.level != null ? minecraft.level.getEntity(targetId) : null;
    }
}
