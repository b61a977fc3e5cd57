// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A named key binding with a GLFW key code. The host presses and releases it with setDown; each
 * press is counted once for consumeClick.
 */
public class KeyMapping {
    private final String name;
    private final int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    /** The binding's name (its translation key); the host finds keys to press by it. */
    public String getName() {
        return name;
    }

    /** Presses (true) or releases (false) the key; a press that was not already down counts a click. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    /** Takes one counted press, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key's label: its character for printable keys, else its code. */
    public Component getTranslatedKeyMessage() {
        return Component.literal(key > 32 && key < 127 ? String.valueOf((char) key) : "key " + key);
    }

    /** A group of key bindings shown together in the controls list. */
    public record Category(Identifier id) {
    }
}

