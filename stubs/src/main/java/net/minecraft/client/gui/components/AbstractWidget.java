// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a message; it is clicked with the left button while active and visible. */
public abstract class AbstractWidget implements GuiEventListener {
    public boolean active = true;
    public boolean visible = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private Component message;
    private boolean focused;
    private boolean hovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    /** Tooltips, colours and tab order only change how the widget looks, so they are not kept. */
    public void setTooltip(Tooltip tooltip) { }

    public void setFGColor(int color) { }

    public void setTabOrderGroup(int group) { }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isFocused() { return focused; }

    /** Hover is taken from the mouse position of the last frame drawn. */
    public boolean isHoveredOrFocused() {
        return hovered || focused;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        hovered = isMouseOver(mouseX, mouseY);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** Draws the message centred in the widget. */
    protected void extractDefaultLabel(GuiGraphicsExtractor.TextRenderer renderer) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }
}

