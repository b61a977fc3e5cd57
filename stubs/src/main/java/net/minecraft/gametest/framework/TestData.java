// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;

/** How a registered test runs: its environment, structure, time limit and attempts. */
public record TestData<E>(E environment, Identifier structure, int maxTicks, int setupTicks, boolean required,
        Rotation rotation, boolean manualOnly, int maxAttempts, int requiredSuccesses, boolean skyAccess, int padding) {
}
