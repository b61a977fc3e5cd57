// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.PathfinderMob;

public abstract class WaterAnimal extends PathfinderMob {
}
