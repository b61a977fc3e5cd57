// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;

public class TemptGoal extends Goal {
    public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
    }

    /** Nothing runs goals in the stand-in. */
    @Override
    public boolean canUse() {
        return false;
    }
}
