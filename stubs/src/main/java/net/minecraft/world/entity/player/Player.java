// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Avatar;

public abstract class Player extends Avatar {
    public enum BedSleepingProblem {
        ;
    }
}
