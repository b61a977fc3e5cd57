// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
}
