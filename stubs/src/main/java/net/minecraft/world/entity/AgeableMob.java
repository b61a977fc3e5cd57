// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);

    /** Negative while a baby, counting up to 0; positive while waiting to breed again. */
    public int getAge() {
        return age;
    }

    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (age < 0) {
            age++;
        } else if (age > 0) {
            age--;
        }
    }
}
