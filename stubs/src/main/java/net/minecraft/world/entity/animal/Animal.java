// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;

public abstract class Animal extends AgeableMob {
}
