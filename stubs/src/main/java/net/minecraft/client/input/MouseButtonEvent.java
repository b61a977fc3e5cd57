// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.input;

/** A mouse button press or release at a GUI position (button 0 = left). */
public record MouseButtonEvent(double x, double y, int button) {
}

