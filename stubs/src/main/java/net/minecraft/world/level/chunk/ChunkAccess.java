// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public abstract class ChunkAccess implements BlockGetter {
}
