// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

/** A player's skin textures; only the body texture is read. */
public record PlayerSkin(ClientAsset.Texture body) {
}
