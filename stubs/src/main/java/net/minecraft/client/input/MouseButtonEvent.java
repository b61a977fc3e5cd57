// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A mouse button press or release at a GUI position (button 0 = left), with the GLFW modifier bits held. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }
}
