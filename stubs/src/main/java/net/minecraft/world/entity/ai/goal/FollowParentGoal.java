// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

/** A baby follows the nearest adult of its kind within eight blocks while it is more than three blocks away. */
public class FollowParentGoal extends Goal {
    private final Animal animal;
    private final double speedModifier;
    private Animal parent;

    public FollowParentGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        if (!animal.isBaby()) {
            return false;
        }
        parent = nearest(animal, animal.getClass(), 8.0D, 4.0D, adult -> !adult.isBaby());
        return parent != null && animal.distanceToSqr(parent) >= 9.0D;
    }

    @Override
    public boolean canContinueToUse() {
        return animal.isBaby() && parent.isAlive() && animal.distanceToSqr(parent) >= 9.0D
                && animal.distanceToSqr(parent) <= 256.0D;
    }

    @Override
    public void stop() {
        parent = null;
    }

    @Override
    public void tick() {
        animal.getNavigation().moveTo(parent, speedModifier);
    }
}
