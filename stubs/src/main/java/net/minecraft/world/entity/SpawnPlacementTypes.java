// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
    public static final SpawnPlacementType ON_GROUND = new SpawnPlacementType() { };
    public static final SpawnPlacementType IN_WATER = new SpawnPlacementType() { };
    public static final SpawnPlacementType NO_RESTRICTIONS = new SpawnPlacementType() { };
}
