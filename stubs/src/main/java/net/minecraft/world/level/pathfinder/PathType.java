// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED,
    FENCE,
    LAVA,
    WATER,
    WATER_BORDER,
    POWDER_SNOW,
    FIRE,
    FIRE_IN_NEIGHBOR,
    DAMAGING,
    DAMAGING_IN_NEIGHBOR,
    DAMAGE_CAUTIOUS,
    BREACH,
    UNPASSABLE_RAIL,
    BIG_MOBS_CLOSE_TO_DANGER
}
