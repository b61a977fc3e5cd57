// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

public final class FluidState {
    /** No fluid: what every block but water and lava holds. */
    public static final FluidState EMPTY = new FluidState(null);

    private final @Nullable Identifier fluid;

    public FluidState(@Nullable Identifier fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() { return fluid == null; }

    public boolean is(TagKey<FluidState> tag) { return tag.contains(fluid); }
}
