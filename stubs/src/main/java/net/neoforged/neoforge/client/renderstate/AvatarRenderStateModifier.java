// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.renderstate;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

/** Adds data to a player's render state after the game filled it. */
public interface AvatarRenderStateModifier {
    <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state);
}
