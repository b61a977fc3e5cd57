// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);

    /** Nothing sets an age here (breeding is not modelled), so no mob is a baby. */
    public boolean isBaby() {
        return false;
    }
}
