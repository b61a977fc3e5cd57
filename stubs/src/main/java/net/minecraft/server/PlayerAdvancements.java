// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server;

/** A player's advancement progress; the stand-in tracks no advancements. */
public class PlayerAdvancements {
    public void clearTriggers() {
    }
}
