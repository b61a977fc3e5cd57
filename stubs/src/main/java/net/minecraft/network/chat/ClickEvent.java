// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Runs the command as the clicking player. */
    public record RunCommand(String command) implements ClickEvent {
    }
}
