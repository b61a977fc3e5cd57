// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

/** The crafter; only a mixin target here. */
public abstract class CrafterBlock extends BaseEntityBlock {
    protected CrafterBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
