// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client;

/** The screen reader; the stand-in prints what it would say. */
public class GameNarrator {
    public void saySystemNow(String text) {
        System.out.println("[narrator] " + text);
    }
}
