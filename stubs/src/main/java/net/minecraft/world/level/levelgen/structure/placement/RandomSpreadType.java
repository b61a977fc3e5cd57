// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;

public enum RandomSpreadType {
    LINEAR;

    /** An offset in [0, limit). */
    int evaluate(Random random, int limit) {
        return random.nextInt(limit);
    }
}
