// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

/** Leaves that drip tinted particles (particles do nothing here). */
public class TintedParticleLeavesBlock extends LeavesBlock {
    public TintedParticleLeavesBlock(float leafParticleChance, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
