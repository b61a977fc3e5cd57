// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    public BreedGoal(Animal animal, double speedModifier) {
    }

    /** Breeding is not modelled: two animals in love never make offspring. */
    @Override
    public boolean canUse() {
        return false;
    }
}
