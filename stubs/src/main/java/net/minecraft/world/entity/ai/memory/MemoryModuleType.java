// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<?> WALK_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<?> CANT_REACH_WALK_TARGET_SINCE = new MemoryModuleType<>();
}
