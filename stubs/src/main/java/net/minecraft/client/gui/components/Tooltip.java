// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Text shown while a widget is hovered. */
public record Tooltip(Component message) {
    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }
}

