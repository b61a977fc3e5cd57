// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    BREEDING,
    MOB_SUMMONED,
    JOCKEY,
    EVENT,
    CONVERSION,
    REINFORCEMENT,
    TRIGGERED,
    BUCKET,
    SPAWN_ITEM_USE,
    COMMAND,
    DISPENSER,
    PATROL,
    TRIAL_SPAWNER,
    LOAD,
    DIMENSION_TRAVEL;

    /** Spawns that a player or the game forced ignore the light level a natural spawn needs. */
    public static boolean ignoresLightRequirements(EntitySpawnReason reason) {
        return reason == SPAWNER || reason == TRIAL_SPAWNER || reason == SPAWN_ITEM_USE || reason == COMMAND
                || reason == DISPENSER || reason == TRIGGERED;
    }
}
