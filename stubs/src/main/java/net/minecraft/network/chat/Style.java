// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A component's colour and click action. */
public final class Style {
    static final Style EMPTY = new Style(null, null);

    private final ChatFormatting color;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, ClickEvent clickEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, clickEvent);
    }
}
