// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** The memories of a brain-driven mob; the stand-in's mobs keep none. */
public class Brain<E> {
    public void eraseMemory(MemoryModuleType<?> type) {
    }
}
