// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class TryFindWaterGoal extends Goal {
    public TryFindWaterGoal(PathfinderMob mob) {
    }

    /** The stand-in tracks no fluids around entities, so a mob never looks for water. */
    @Override
    public boolean canUse() {
        return false;
    }
}
