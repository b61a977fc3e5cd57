// Stand-in for the Minecraft host (not served here): the kind of position a spawn placement needs.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}
