/*
 * A dialog opened from the cultivation map screen for one world X/Z position, where the player
 * names a new waypoint, cycles its colour through the packet palette, and saves or cancels. Saving
 * hands name, colour and position to ClientCultivationMap.addWaypoint. A positive request id is
 * passed back to the parent map screen, and the dialog returns there. Otherwise a failure message
 * replaces the hint line until a tick countdown runs out. Layout is computed in init and stored in
 * panel fields, which rendering reads.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.client.ClientCultivationMap;
import com.jalvilix.martialarts.network.CultivationMapPackets;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

final class CultivationWaypointEditorScreen extends Screen {
    private static final int PANEL_HEIGHT = 126;
    private final CultivationMapScreen parent;
    private final int worldX;
    private final int worldZ;
    private EditBox nameBox;
    /**
     * Starts at 0 and wraps modulo the palette size; being a field, it survives init re-running.
     */
    private int colorIndex;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private Component localFeedback = Component.empty();
    /**
     * While above zero, the hint line shows localFeedback in cinnabar instead of the default hint.
     */
    private int localFeedbackTicks;

    CultivationWaypointEditorScreen(CultivationMapScreen parent, int worldX, int worldZ) {
        super(Component.translatable("screen.martialarts.cultivation_map.waypoint_editor"));
        this.parent = parent;
        this.worldX = worldX;
        this.worldZ = worldZ;
    }

    @Override
    protected void init() {
        // Requests a 244 by PANEL_HEIGHT panel; the returned bounds position both the widgets and
        // the drawn frame.
        ResponsiveDialogLayout.Layout bounds = ResponsiveDialogLayout.calculate(width, height, 244, PANEL_HEIGHT);
        panelWidth = bounds.width();
        panelHeight = bounds.height();
        panelLeft = bounds.x();
        panelTop = bounds.y();
        int contentLeft = panelLeft + 12;
        int contentWidth = Math.max(1, panelWidth - 24);

        // Clearing first keeps a repeated init from stacking duplicate widgets.
        clearWidgets();
        nameBox = new EditBox(font, contentLeft, panelTop + 46, contentWidth, 18,
                Component.translatable("screen.martialarts.cultivation_map.waypoint_name"));
        nameBox.setMaxLength(32);
        nameBox.setValue(Component.translatable("screen.martialarts.cultivation_map.waypoint_default").getString());
        addRenderableWidget(nameBox);

        int gap = 4;
        // With contentWidth 220, buttonArea is 212, colour and save get 70 each and cancel gets
        // 72, so rounding leftovers go to cancel and the row fills exactly.
        int buttonArea = Math.max(3, contentWidth - gap * 2);
        int colorWidth = Math.max(1, buttonArea / 3);
        int saveWidth = Math.max(1, buttonArea / 3);
        int cancelWidth = Math.max(1, buttonArea - colorWidth - saveWidth);
        addRenderableWidget(MartialButton.create(Component.translatable("screen.martialarts.cultivation_map.waypoint_color"), button -> {
            // With a palette of 8, index 7 wraps back to 0.
            colorIndex = (colorIndex + 1) % CultivationMapPackets.waypointPaletteSize();
        }).bounds(contentLeft, panelTop + 72, colorWidth, 20).codex().build());
        addRenderableWidget(MartialButton.create(Component.translatable("screen.martialarts.cultivation_map.waypoint_save"), button -> {
            save();
        }).bounds(contentLeft + colorWidth + gap, panelTop + 72, saveWidth, 20).codex().build());
        addRenderableWidget(MartialButton.create(Component.translatable("gui.cancel"), button -> {
            onClose();
        }).bounds(contentLeft + colorWidth + gap + saveWidth + gap, panelTop + 72, cancelWidth, 20).codex().build());
        setInitialFocus(nameBox);
    }

    private void save() {
        // Guards against save running before init has built the box; surrounding whitespace is
        // dropped from the name.
        String name = nameBox == null ? "" : nameBox.getValue().strip();
        int requestId = ClientCultivationMap.addWaypoint(
                name,
                CultivationMapPackets.waypointPaletteColor(colorIndex),
                worldX,
                worldZ
        );
        // Only a positive id counts as queued; otherwise the dialog stays open so the player can
        // retry.
        if (requestId > 0) {
            parent.waypointSaveQueued(requestId, name);
            onClose();
            return;
        }
        localFeedback = Component.translatable("screen.martialarts.cultivation_map.waypoint_send_failed");
        // 80 client ticks is about four seconds at the usual 20 ticks per second.
        localFeedbackTicks = 80;
    }

    @Override
    public void tick() {
        super.tick();
        // Stops at zero, so the feedback check never sees a negative count.
        if (localFeedbackTicks > 0) {
            localFeedbackTicks--;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter and keypad Enter save the waypoint
        if (event.key() == 257 || event.key() == 335) {
            save();
            // Returning true consumes the key so it is not also passed to the focused name box.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Backdrop, frame and text draw before the super call, so widgets paint on top.
        MartialUiTheme.drawCodexBackdrop(graphics, width, height);
        MartialUiTheme.drawCodexFrame(graphics, panelLeft, panelTop, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, panelLeft + 13, panelTop + 14);
        // The title is cut to fit the space right of the seal.
        graphics.text(font, font.plainSubstrByWidth(getTitle().getString(), Math.max(1, panelWidth - 43)), panelLeft + 31,
                panelTop + 15, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        Component position = Component.translatable("screen.martialarts.cultivation_map.waypoint_position", worldX, worldZ);
        graphics.text(font, font.plainSubstrByWidth(position.getString(), Math.max(1, panelWidth - 24)), panelLeft + 12,
                panelTop + 26, MartialUiTheme.CODEX_MUTED, false);

        int color = CultivationMapPackets.waypointPaletteColor(colorIndex);
        graphics.fill(panelLeft + 16, panelTop + 96, panelLeft + 32, panelTop + 112, MartialUiTheme.CODEX_BRONZE);
        // A 12-pixel swatch inset 2 pixels into the bronze square gives a border.
        graphics.fill(panelLeft + 18, panelTop + 98, panelLeft + 30, panelTop + 110, color);

        Component hint = localFeedbackTicks > 0 ? localFeedback : Component.translatable("screen.martialarts.cultivation_map.waypoint_hint");
        graphics.text(font, font.plainSubstrByWidth(hint.getString(), Math.max(1, panelWidth - 52)), panelLeft + 38,
                panelTop + 99, localFeedbackTicks > 0 ? MartialUiTheme.CODEX_CINNABAR : MartialUiTheme.CODEX_MUTED,
                false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Returns to the map screen instead of closing all screens.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the dialog is open.
        return false;
    }
}
