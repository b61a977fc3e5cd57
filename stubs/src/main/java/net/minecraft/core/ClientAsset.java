// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** Client-side assets named by id. */
public interface ClientAsset {
    record Texture(Identifier texturePath) implements ClientAsset {
    }
}
