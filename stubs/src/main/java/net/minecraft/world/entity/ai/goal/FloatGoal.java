// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    public FloatGoal(Mob mob) {
    }

    /** The stand-in tracks no fluids around entities (none is ever in water), so there is nothing to float in. */
    @Override
    public boolean canUse() {
        return false;
    }
}
