// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * A GUI screen. The host opens it with init(width, height), which lays out its widgets and then
 * lets listeners add theirs (ScreenEvent.Init.Post); input is handed to the widgets (the one that
 * takes a click gets the focus), Escape closes it.
 */
public abstract class Screen implements GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    protected final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by the host when the screen is shown or the window is resized. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        clearFocus();
        init();
        setInitialFocus();
        // Only the Post event is posted here, while NeoForge also posts ScreenEvent.Init.Pre
        // before the screen lays out its widgets.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addRenderableWidget));
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void clearFocus() {
        setFocused(null);
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Called when the screen is replaced or closed. */
    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(renderables)) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(renderables)) {
            if (widget.mouseClicked(event, doubleClick)) {
                setFocused(widget);
                dragging = event.button() == 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return dragging && focused != null && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget widget : List.copyOf(renderables)) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the screen every time here; Minecraft's Screen does so only when
        // shouldCloseOnEsc allows it, and also moves the focus with Tab and the arrow keys.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }
}

