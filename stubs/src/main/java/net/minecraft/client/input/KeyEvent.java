// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key press: GLFW key code, scancode and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
    /** Control held (the platform's shortcut modifier). */
    public boolean hasControlDownWithQuirk() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }
}

