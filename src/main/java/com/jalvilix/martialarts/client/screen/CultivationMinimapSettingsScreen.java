/*
 * Dialog for the minimap preferences, with a live preview beside a column of eight buttons. init
 * places the panel through ResponsiveDialogLayout and stores the bounds in fields that rendering
 * and mouse handling read. Each button changes CultivationMapPreferences, then refreshButtons
 * reads every preference again so labels and selected states match. A left press inside the
 * preview starts a drag that moves the map. Drag events set the position without persisting, and
 * the release persists it. Closing saves the preferences and returns to the parent screen.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.client.CultivationMapPreferences;
import com.jalvilix.martialarts.client.CultivationMapRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class CultivationMinimapSettingsScreen extends Screen {
    /**
     * Prefix for every translation key this screen uses.
     */
    private static final String KEY = "screen.martialarts.cultivation_map.settings.";
    /**
     * Preferred dialog size. ResponsiveDialogLayout.calculate decides the actual bounds.
     */
    private static final int PREFERRED_WIDTH = 520;
    private static final int PREFERRED_HEIGHT = 286;

    private final Screen parent;

    /**
     * Layout values set in init and read by rendering and the mouse handlers, so they follow the
     * current window size.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int previewLeft;
    private int previewTop;
    private int previewWidth;
    private int previewHeight;
    private int controlsLeft;
    private int controlsWidth;
    /**
     * draggingPreview is true from a left press in the preview until the left release. The offsets
     * hold the cursor position relative to the map's top-left corner, so the map keeps the grab
     * point while moving.
     */
    private boolean draggingPreview;
    private double dragOffsetX;
    private double dragOffsetY;

    private MartialButton visibleButton;
    private MartialButton sizeButton;
    private MartialButton coordinatesButton;
    private MartialButton waypointsButton;
    private MartialButton createDeathButton;
    private MartialButton showDeathButton;

    public CultivationMinimapSettingsScreen(Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ResponsiveDialogLayout.Layout dialog = ResponsiveDialogLayout.calculate(
                width,
                height,
                PREFERRED_WIDTH,
                PREFERRED_HEIGHT);
        left = dialog.x();
        top = dialog.y();
        panelWidth = dialog.width();
        panelHeight = dialog.height();

        // Clearing first stops a repeated init from stacking a second set of buttons.
        clearWidgets();
        // The control column is a third of the panel, clamped to 118..174 px, with a 12 px right
        // margin. For a 520 px panel it is 173 px wide.
        controlsWidth = Math.max(118, Math.min(174, panelWidth / 3));
        controlsLeft = left + panelWidth - controlsWidth - 12;
        previewLeft = left + 12;
        previewTop = top + 48;
        // The preview takes the remaining width, less a 10 px gap, and is at least 42 px in each
        // direction. For a 520 by 286 panel it is 313 by 224.
        previewWidth = Math.max(42, controlsLeft - previewLeft - 10);
        previewHeight = Math.max(42, panelHeight - 62);

        // Eight buttons share panelHeight - 69 px. Height is clamped to 14..19, and the gap comes
        // from the leftover split over seven spaces, clamped to 2..4. At height 286, (286 - 69) /
        // 8 = 27 gives 19, and (217 - 152) / 7 = 9 gives 4.
        int buttonHeight = Math.max(14, Math.min(19, (panelHeight - 69) / 8));
        int gap = Math.max(2, Math.min(4, (panelHeight - 69 - buttonHeight * 8) / 7));
        // The column starts at previewTop so the buttons line up with the preview.
        int y = previewTop;
        // Each toggle reads the preference at press time rather than the value captured here, so
        // repeated presses keep flipping correctly.
        visibleButton = addOption("visible", CultivationMapPreferences.minimapVisible(), y, ignored -> {
            CultivationMapPreferences.setMinimapVisible(!CultivationMapPreferences.minimapVisible());
            refreshButtons();
        });
        y += buttonHeight + gap;

        // The size button cycles through the sizes. It is built here instead of through addOption
        // because it shows the size name rather than on or off.
        sizeButton = addRenderableWidget(MartialButton.create(sizeLabel(), ignored -> {
                    CultivationMapPreferences.cycleMinimapSize();
                    refreshButtons();
                })
                .bounds(controlsLeft, y, controlsWidth, buttonHeight)
                .codex()
                .build());
        sizeButton.setTooltip(Tooltip.create(Component.translatable(KEY + "size.desc")));
        y += buttonHeight + gap;

        coordinatesButton = addOption(
                "coordinates",
                CultivationMapPreferences.showCoordinates(),
                y,
                ignored -> {
                    CultivationMapPreferences.setShowCoordinates(
                            !CultivationMapPreferences.showCoordinates());
                    refreshButtons();
                });
        y += buttonHeight + gap;

        waypointsButton = addOption(
                "waypoints",
                CultivationMapPreferences.showWaypointMarkers(),
                y,
                ignored -> {
                    CultivationMapPreferences.setShowWaypointMarkers(
                            !CultivationMapPreferences.showWaypointMarkers());
                    refreshButtons();
                });
        y += buttonHeight + gap;

        createDeathButton = addOption(
                "create_death",
                CultivationMapPreferences.createDeathWaypoints(),
                y,
                ignored -> {
                    CultivationMapPreferences.setCreateDeathWaypoints(
                            !CultivationMapPreferences.createDeathWaypoints());
                    refreshButtons();
                });
        y += buttonHeight + gap;

        showDeathButton = addOption(
                "show_death",
                CultivationMapPreferences.showDeathMarkers(),
                y,
                ignored -> {
                    CultivationMapPreferences.setShowDeathMarkers(
                            !CultivationMapPreferences.showDeathMarkers());
                    refreshButtons();
                });
        y += buttonHeight + gap;

        // Reset only changes the position. The preview reads that position every frame, so no
        // button needs refreshing.
        addRenderableWidget(MartialButton.create(
                        Component.translatable(KEY + "reset"),
                        ignored -> CultivationMapPreferences.resetPosition())
                .bounds(controlsLeft, y, controlsWidth, buttonHeight)
                .codex()
                .build());
        y += buttonHeight + gap;

        // Done goes through onClose, so preferences are saved just as on any other close.
        addRenderableWidget(MartialButton.create(
                        Component.translatable(KEY + "done"),
                        ignored -> onClose())
                .bounds(controlsLeft, y, controlsWidth, buttonHeight)
                .codex()
                .build());
    }

    /**
     * Recomputes the button height with the same formula as init, so both must change together.
     * The button starts selected when the option is on, and its tooltip uses the ".desc" key of
     * the option.
     */
    private MartialButton addOption(
            String option,
            boolean enabled,
            int y,
            Button.OnPress onPress) {
        int buttonHeight = Math.max(14, Math.min(19, (panelHeight - 69) / 8));
        MartialButton button = addRenderableWidget(MartialButton.create(
                        optionLabel(option, enabled),
                        onPress)
                .bounds(controlsLeft, y, controlsWidth, buttonHeight)
                .selected(enabled)
                .codex()
                .build());
        button.setTooltip(Tooltip.create(Component.translatable(
                KEY + "option." + option + ".desc")));
        return button;
    }

    /**
     * For example, "visible" turned on gives the key ending in "option.visible", with the "on"
     * text passed as its argument.
     */
    private Component optionLabel(String option, boolean enabled) {
        return Component.translatable(
                KEY + "option." + option,
                Component.translatable(KEY + (enabled ? "on" : "off")));
    }

    private Component sizeLabel() {
        return Component.translatable(
                KEY + "size",
                Component.translatable(CultivationMapPreferences.minimapSize().translationKey()));
    }

    /**
     * Updates every toggle and the size label from the stored preferences instead of flipping the
     * current label, so the screen always shows the stored state.
     */
    private void refreshButtons() {
        refreshOption(visibleButton, "visible", CultivationMapPreferences.minimapVisible());
        refreshOption(coordinatesButton, "coordinates", CultivationMapPreferences.showCoordinates());
        refreshOption(waypointsButton, "waypoints", CultivationMapPreferences.showWaypointMarkers());
        refreshOption(createDeathButton, "create_death", CultivationMapPreferences.createDeathWaypoints());
        refreshOption(showDeathButton, "show_death", CultivationMapPreferences.showDeathMarkers());
        if (sizeButton != null) {
            sizeButton.setMessage(sizeLabel());
        }
    }

    /**
     * Skips a button that has not been created yet.
     */
    private void refreshOption(MartialButton button, String option, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setSelected(enabled);
        button.setMessage(optionLabel(option, enabled));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button inside the preview starts a drag. A press on the map keeps the grab
        // point. A press elsewhere in the preview centres the map on the cursor at once.
        if (event.button() == 0 && insidePreview(event.x(), event.y())) {
            int mapSize = previewMapSize();
            int mapLeft = previewMapLeft(mapSize);
            int mapTop = previewMapTop(mapSize);
            if (event.x() >= mapLeft && event.x() < mapLeft + mapSize
                    && event.y() >= mapTop && event.y() < mapTop + mapSize) {
                dragOffsetX = event.x() - mapLeft;
                dragOffsetY = event.y() - mapTop;
            } else {
                dragOffsetX = mapSize / 2.0D;
                dragOffsetY = mapSize / 2.0D;
                updatePosition(event.x(), event.y(), false);
            }
            draggingPreview = true;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag updates change the position without persisting.
        if (draggingPreview && event.button() == 0) {
            updatePosition(event.x(), event.y(), false);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The release makes the final update with persist set to true and ends the drag.
        if (draggingPreview && event.button() == 0) {
            updatePosition(event.x(), event.y(), true);
            draggingPreview = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Turns the cursor position into the fraction of free travel along each axis, the inverse of
     * previewMapLeft and previewMapTop. With previewWidth 313 and mapSize 104, availableX is 313 -
     * 12 - 104 = 197. A map left edge at previewLeft + 6 + 98.5 then gives 0.5. No travel room
     * gives 0 and avoids dividing by zero. The fractions are not clamped here.
     */
    private void updatePosition(double mouseX, double mouseY, boolean persist) {
        int mapSize = previewMapSize();
        int inset = 6;
        int footer = previewFooterHeight();
        int availableX = Math.max(0, previewWidth - inset * 2 - mapSize);
        int availableY = Math.max(0, previewHeight - inset * 2 - mapSize - footer);
        double desiredLeft = mouseX - dragOffsetX;
        double desiredTop = mouseY - dragOffsetY;
        double normalizedX = availableX == 0
                ? 0.0D
                : (desiredLeft - previewLeft - inset) / availableX;
        double normalizedY = availableY == 0
                ? 0.0D
                : (desiredTop - previewTop - inset) / availableY;
        CultivationMapPreferences.setPosition(normalizedX, normalizedY, persist);
    }

    /**
     * Draws back to front: backdrop, frame, seal, title, hint, a 2 px bronze border, the dark
     * preview area, the sample map and the note. super is called last so the buttons draw on top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics,
                                   int mouseX,
                                   int mouseY,
                                   float partialTick) {
        MartialUiTheme.drawCodexBackdrop(graphics, width, height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 12, top + 15);
        graphics.text(font, getTitle(), left + 29, top + 16,
                MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        graphics.text(font, Component.translatable(KEY + "drag_hint"), previewLeft, top + 34,
                MartialUiTheme.CODEX_MUTED, false);

        graphics.fill(previewLeft - 2, previewTop - 2,
                previewLeft + previewWidth + 2, previewTop + previewHeight + 2,
                MartialUiTheme.CODEX_BRONZE);
        graphics.fill(previewLeft, previewTop,
                previewLeft + previewWidth, previewTop + previewHeight,
                0xD20A1714);
        drawPreviewMap(graphics);
        graphics.text(font, Component.translatable(KEY + "local_note"), previewLeft,
                top + panelHeight - 12, MartialUiTheme.CODEX_MUTED, false);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a fixed 13 by 13 sample map, so the chosen size and position can be seen. Two rings, 3
     * px and 2 px wide, frame it.
     */
    private void drawPreviewMap(GuiGraphicsExtractor graphics) {
        int mapSize = previewMapSize();
        int cell = Math.max(1, mapSize / 13);
        mapSize = cell * 13;
        int mapLeft = previewMapLeft(mapSize);
        int mapTop = previewMapTop(mapSize);

        graphics.fill(mapLeft - 3, mapTop - 3, mapLeft + mapSize + 3, mapTop + mapSize + 3, 0xFFB98936);
        graphics.fill(mapLeft - 2, mapTop - 2, mapLeft + mapSize + 2, mapTop + mapSize + 2, 0xFF315C4D);

        for (int z = 0; z < 13; z++) {
            for (int x = 0; x < 13; x++) {
                // variation, 0..18, comes from a fixed formula over the cell coordinates, so the
                // pattern is the same every frame. Two corner regions use different base colours
                // from the rest.
                int variation = Math.floorMod(x * 17 + z * 11, 19);
                int color;
                if (z > 8 && x < 5) {
                    color = 0xFF397E9C + variation * 0x010101;
                } else if (x > 8 && z < 4) {
                    color = 0xFF8D7255 + variation * 0x010100;
                } else {
                    color = 0xFF4E8454 + variation * 0x010101;
                }
                graphics.fill(
                        mapLeft + x * cell,
                        mapTop + z * cell,
                        mapLeft + (x + 1) * cell,
                        mapTop + (z + 1) * cell,
                        color);
            }
        }

        // The player arrow sits at the centre at a fixed angle, and "N" marks the top edge.
        int centerX = mapLeft + mapSize / 2;
        int centerY = mapTop + mapSize / 2;
        CultivationMapRenderer.drawPlayerArrow(graphics, centerX, centerY, -35.0F, 5);
        graphics.text(font, "N", centerX - 2, mapTop + 2, 0xFFFFFFFF, true);

        if (CultivationMapPreferences.showWaypointMarkers()) {
            CultivationMapRenderer.drawDiamond(
                    graphics,
                    mapLeft + mapSize * 3 / 4,
                    mapTop + mapSize / 3,
                    0xFFF2D071,
                    3);
            // Death markers show only when waypoint markers are also on.
            if (CultivationMapPreferences.showDeathMarkers()) {
                CultivationMapRenderer.drawDeathMarker(
                        graphics,
                        mapLeft + mapSize / 4,
                        mapTop + mapSize * 2 / 3,
                        0xFFE96B61,
                        4);
            }
        }

        if (CultivationMapPreferences.showCoordinates()) {
            // A fixed sample string, centred under the map in the footer strip that
            // previewFooterHeight reserves.
            String coordinates = "X 128   Z -64";
            graphics.text(
                    font,
                    coordinates,
                    mapLeft + (mapSize - font.width(coordinates)) / 2,
                    mapTop + mapSize + 5,
                    0xFFD9E6D8,
                    true);
        }
    }

    private boolean insidePreview(double mouseX, double mouseY) {
        return mouseX >= previewLeft
                && mouseX < previewLeft + previewWidth
                && mouseY >= previewTop
                && mouseY < previewTop + previewHeight;
    }

    /**
     * Takes the cell size of the chosen minimap size. It is capped so 13 cells plus the 12 px
     * inset fit the preview's width and its height less the footer, with a minimum of 1 px. For
     * 313 by 224: (313 - 12) / 13 = 23 and (224 - 12 - 26) / 13 = 14. A desired cell of 8 gives
     * mapSize 104.
     */
    private int previewMapSize() {
        int desiredCell = CultivationMapPreferences.minimapSize().cellSize();
        int maxCellX = Math.max(1, (previewWidth - 12) / 13);
        int maxCellY = Math.max(1, (previewHeight - 12 - previewFooterHeight()) / 13);
        return 13 * Math.max(1, Math.min(desiredCell, Math.min(maxCellX, maxCellY)));
    }

    private int previewFooterHeight() {
        return 26;
    }

    /**
     * Scales the stored fraction onto the free horizontal span inside the 6 px inset.
     * previewMapTop does the same vertically, with the footer removed.
     */
    private int previewMapLeft(int mapSize) {
        int available = Math.max(0, previewWidth - 12 - mapSize);
        return previewLeft + 6 + (int) Math.round(CultivationMapPreferences.positionX() * available);
    }

    private int previewMapTop(int mapSize) {
        int available = Math.max(0, previewHeight - 12 - mapSize - previewFooterHeight());
        return previewTop + 6 + (int) Math.round(CultivationMapPreferences.positionY() * available);
    }

    /**
     * Saves the preferences before returning to the parent. The setScreen call is skipped when
     * minecraft is null.
     */
    @Override
    public void onClose() {
        CultivationMapPreferences.save();
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
