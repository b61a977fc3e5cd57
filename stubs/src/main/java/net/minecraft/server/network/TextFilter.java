// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.network;

/** Filters a player's chat; the stand-in filters nothing. */
public class TextFilter {
    public void leave() {
    }
}
