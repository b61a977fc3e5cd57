/*
 * Lets the player pick a HUD placement profile and switch three HUD display options, and draws a
 * small preview of each profile. init derives a panel from the window size, lays out one card per
 * profile in a grid and places a button over each card, then a toggle row and a done button below.
 * The grid fields it sets are read again by extractRenderState to draw the cards under those
 * buttons, so both must use the same math. Clicks write straight to HudPreferences and then
 * relabel the existing buttons instead of rebuilding them. The previews read HudPreferences on
 * every frame, so a toggle shows on the cards at once.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.client.HudLayoutGeometry;
import com.jalvilix.martialarts.client.HudPreferences;
import com.jalvilix.martialarts.client.HudProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

public final class HudSettingsScreen extends Screen {
    /**
     * Prefix for every translation key on this screen; each use appends a suffix such as "title"
     * or "option.labels.desc".
     */
    private static final String KEY = "screen.martialarts.hud.";
    /**
     * Requested panel size handed to ResponsiveDialogLayout.calculate; the layout it returns, not
     * these values, sets the bounds used everywhere else.
     */
    private static final int PREFERRED_WIDTH = 520;
    private static final int PREFERRED_HEIGHT = 290;
    /**
     * Spacing between cards, and between the card area and the toggle row.
     */
    private static final int GAP = 6;
    private final Screen parent;
    /**
     * Holds one button per profile, in HudProfile.values() order, because init adds them in that
     * loop; refreshProfileButtons and setInitialFocus index into it on that basis.
     */
    private final List<MartialButton> profileButtons = new ArrayList<>();
    /**
     * Local copy of HudPreferences.profile(), read again on each init and updated by
     * selectProfile.
     */
    private HudProfile selectedProfile;
    private MartialButton labelsButton;
    private MartialButton valuesButton;
    private MartialButton powerButton;
    /**
     * Geometry below is written only by init and updateViewport and read by extractRenderState; it
     * stays zero until init has run.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int cardsLeft;
    private int cardsTop;
    private int cardsWidth;
    private int cardWidth;
    private int cardHeight;
    private int columns;
    private int toggleY;
    private int descriptionY;

    public HudSettingsScreen(Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        this.selectedProfile = HudPreferences.profile();
    }

    @Override
    protected void init() {
        // Must come first, since every position below is derived from left, top, panelWidth and
        // panelHeight.
        updateViewport();
        selectedProfile = HudPreferences.profile();
        // init runs again on resize, so both the widget list and profileButtons are cleared;
        // otherwise buttons would pile up and the indices would no longer match the profiles.
        profileButtons.clear();
        clearWidgets();
        cardsLeft = left + 12;
        // Offset of the cards from the panel top is a fifth of the height clamped to 40..58; a 290
        // panel gives 58, a 200 panel gives 40. The subtitle is drawn only when this offset is at
        // least 52, which needs a panel height of at least 260.
        cardsTop = top + Math.min(58, Math.max(40, panelHeight / 5));
        cardsWidth = Math.max(1, panelWidth - 24);
        // The taller 82 footer is used from the same 230 height at which extractRenderState draws
        // the two description lines.
        int footerHeight = panelHeight >= 230 ? 82 : 53;
        int cardsBottom = Math.max(cardsTop + 1, top + panelHeight - footerHeight);
        int cardsHeight = Math.max(1, cardsBottom - cardsTop);
        // Two columns when the card area is at least 126 tall, otherwise every profile in one row;
        // a 290 panel gives 290 - 58 - 82 = 150, so two columns.
        columns = cardsHeight >= 126 ? 2 : HudProfile.values().length;
        // Ceiling division, so a partial last row still counts: 3 profiles in 2 columns give (3 +
        // 1) / 2 = 2 rows.
        int rows = (HudProfile.values().length + columns - 1) / columns;
        // Gaps are taken out before splitting; a 520 panel gives cardsWidth 496 and, in two
        // columns, (496 - 6) / 2 = 245 per card.
        cardWidth = Math.max(1, (cardsWidth - GAP * (columns - 1)) / columns);
        cardHeight = Math.max(1, (cardsHeight - GAP * (rows - 1)) / rows);
        // The toggle row sits one gap below the card area, and the description text sits 25 below
        // the toggle row.
        toggleY = cardsBottom + GAP;
        descriptionY = toggleY + 25;

        for (HudProfile profile : HudProfile.values()) {
            // Grid cell comes from the ordinal; extractRenderState uses the array index for the
            // same cell, and the two agree because values() is in ordinal order.
            int column = profile.ordinal() % columns;
            int row = profile.ordinal() / columns;
            int x = cardsLeft + column * (cardWidth + GAP);
            int y = cardsTop + row * (cardHeight + GAP);
            // Button is at most 19 tall and sits 4 above the card bottom, leaving the upper part
            // of the card for the preview.
            int buttonHeight = Math.max(1, Math.min(19, cardHeight - 2));
            int buttonY = y + Math.max(1, cardHeight - buttonHeight - 4);
            // The lambda captures this loop's profile, so each button selects its own profile.
            MartialButton button = addRenderableWidget(MartialButton.create(profileButtonLabel(profile), ignored -> {
                selectProfile(profile);
            }).bounds(x + 4, buttonY, Math.max(1, cardWidth - 8), buttonHeight)
                    .selected(profile == selectedProfile)
                    .codex()
                    .build());
            button.setTooltip(Tooltip.create(Component.translatable(profile.descriptionKey())));
            profileButtons.add(button);
        }

        // Done button is a fifth of the panel width clamped to 54..92; a 520 panel gives 104,
        // capped to 92.
        int doneWidth = Math.min(92, Math.max(54, panelWidth / 5));
        int doneHeight = Math.max(1, Math.min(19, panelHeight - 18));
        // Done button sits 9 above the panel bottom; the toggle height is limited so the toggles
        // end above it.
        int doneY = top + panelHeight - doneHeight - 9;
        int toggleGap = 4;
        // Three toggles share the card width less two gaps; 496 gives (496 - 8) / 3 = 162 each.
        int toggleWidth = Math.max(1, (cardsWidth - toggleGap * 2) / 3);
        // Toggle height is at most 19 and keeps 2 clear above the done button; clamped to 1 when
        // the footer is too short.
        int toggleHeight = Math.max(1, Math.min(19, doneY - toggleY - 2));
        labelsButton = addRenderableWidget(MartialButton
                .create(optionLabel("labels", HudPreferences.showLabels()), ignored -> toggleLabels())
                .bounds(cardsLeft, toggleY, toggleWidth, toggleHeight)
                .selected(HudPreferences.showLabels())
                .compactLabel(Component.translatable(KEY + "option.labels.short"))
                .codex()
                .build());
        labelsButton.setTooltip(Tooltip.create(Component.translatable(KEY + "option.labels.desc")));

        valuesButton = addRenderableWidget(MartialButton
                .create(optionLabel("values", HudPreferences.showResourceValues()), ignored -> toggleResourceValues())
                .bounds(cardsLeft + toggleWidth + toggleGap, toggleY, toggleWidth, toggleHeight)
                .selected(HudPreferences.showResourceValues())
                .compactLabel(Component.translatable(KEY + "option.values.short"))
                .codex()
                .build());
        valuesButton.setTooltip(Tooltip.create(Component.translatable(KEY + "option.values.desc")));

        // The power toggle takes whatever width remains, here 496 - 166 * 2 = 164, so the row ends
        // exactly at the card area's right edge despite the integer division.
        powerButton = addRenderableWidget(MartialButton
                .create(optionLabel("power", HudPreferences.showPower()), ignored -> togglePower())
                .bounds(cardsLeft + (toggleWidth + toggleGap) * 2, toggleY,
                        Math.max(1, cardsWidth - (toggleWidth + toggleGap) * 2), toggleHeight)
                .selected(HudPreferences.showPower())
                .compactLabel(Component.translatable(KEY + "option.power.short"))
                .codex()
                .build());
        powerButton.setTooltip(Tooltip.create(Component.translatable(KEY + "option.power.desc")));

        // Right-aligned with a 12 margin, matching the left margin of the cards.
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "done"), button -> onClose())
                .bounds(left + panelWidth - doneWidth - 12, doneY, doneWidth, doneHeight)
                .codex().build());
    }

    @Override
    protected void setInitialFocus() {
        // Index is clamped into the list bounds, and the empty check guards the get because an
        // empty list would make the clamp give -1.
        int index = Math.max(0, Math.min(profileButtons.size() - 1, selectedProfile.ordinal()));
        if (!profileButtons.isEmpty()) {
            this.setInitialFocus(profileButtons.get(index));
        }
    }

    private Component profileButtonLabel(HudProfile profile) {
        Component name = Component.translatable(profile.translationKey());
        // The selected profile's name is passed as an argument to the "selected" key rather than
        // shown bare.
        return profile == selectedProfile ? Component.translatable(KEY + "selected", name) : name;
    }

    private void selectProfile(HudProfile profile) {
        // Clicking the profile that is already selected writes nothing and relabels nothing.
        if (profile == selectedProfile) {
            return;
        }
        selectedProfile = profile;
        HudPreferences.setProfile(profile);
        // Only labels and selected state change; positions stay as init set them.
        refreshProfileButtons();
    }

    private void refreshProfileButtons() {
        HudProfile[] profiles = HudProfile.values();
        // Bounded by both lengths so a size mismatch cannot index past either one.
        for (int index = 0; index < profileButtons.size() && index < profiles.length; index++) {
            HudProfile profile = profiles[index];
            MartialButton button = profileButtons.get(index);
            button.setSelected(profile == selectedProfile);
            button.setMessage(profileButtonLabel(profile));
        }
    }

    /**
     * The on/off text is its own translated component, passed as an argument to the option key.
     */
    private Component optionLabel(String option, boolean enabled) {
        return Component.translatable(KEY + "option." + option,
                Component.translatable(KEY + (enabled ? "on" : "off")));
    }

    private void toggleLabels() {
        // Each toggle flips the stored preference rather than the button state, then relabels all
        // three buttons from the stored values.
        HudPreferences.setShowLabels(!HudPreferences.showLabels());
        refreshOptionButtons();
    }

    private void toggleResourceValues() {
        HudPreferences.setShowResourceValues(!HudPreferences.showResourceValues());
        refreshOptionButtons();
    }

    private void togglePower() {
        HudPreferences.setShowPower(!HudPreferences.showPower());
        refreshOptionButtons();
    }

    private void refreshOptionButtons() {
        refreshOptionButton(labelsButton, "labels", HudPreferences.showLabels());
        refreshOptionButton(valuesButton, "values", HudPreferences.showResourceValues());
        refreshOptionButton(powerButton, "power", HudPreferences.showPower());
    }

    private void refreshOptionButton(MartialButton button, String option, boolean enabled) {
        // The buttons are null until init has run.
        if (button == null) {
            return;
        }
        button.setSelected(enabled);
        button.setMessage(optionLabel(option, enabled));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Backdrop, frame and cards are drawn first, and super last, so the widgets appear on top
        // of the cards.
        MartialUiTheme.drawCodexBackdrop(graphics, width, height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 12, top + 15);
        graphics.text(font, fitText(getTitle().getString(), Math.max(8, panelWidth - 42)), left + 28, top + 16,
                MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        // Only drawn when init left at least 52 between the panel top and the cards.
        if (cardsTop - top >= 52) {
            graphics.text(font,
                    fitText(Component.translatable(KEY + "subtitle").getString(), Math.max(8, panelWidth - 26)),
                    left + 13, top + 40, MartialUiTheme.CODEX_JADE_LIGHT, false);
        }

        HudProfile[] profiles = HudProfile.values();
        // Same grid math as init, so each card lines up under its button.
        for (int index = 0; index < profiles.length; index++) {
            int column = index % columns;
            int row = index / columns;
            int x = cardsLeft + column * (cardWidth + GAP);
            int y = cardsTop + row * (cardHeight + GAP);
            drawProfileCard(graphics, profiles[index], x, y, cardWidth, cardHeight);
        }

        // Matches the 82 footer chosen in init; shorter panels have no room for these lines.
        if (panelHeight >= 230) {
            // Leaves room on the right for the done button; a 520 panel gives 104 + 20, so the
            // text stops 124 before the panel's right edge.
            int descriptionRight = left + panelWidth - Math.min(104, Math.max(66, panelWidth / 5)) - 20;
            int descriptionWidth = Math.max(8, descriptionRight - (left + 13));
            String description = Component.translatable(selectedProfile.descriptionKey()).getString();
            graphics.text(font, fitText(description, descriptionWidth), left + 13, descriptionY,
                    MartialUiTheme.CODEX_INK, false);
            graphics.text(font,
                    fitText(Component.translatable(KEY + "applies_immediately").getString(), descriptionWidth),
                    left + 13, descriptionY + 11, MartialUiTheme.CODEX_GOOD, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawProfileCard(GuiGraphicsExtractor graphics, HudProfile profile, int x, int y, int width, int height) {
        boolean selected = profile == selectedProfile;
        int accent = selected ? MartialUiTheme.CODEX_CINNABAR : MartialUiTheme.CODEX_JADE;
        // Shadow is offset 2 right and 3 down and drawn before the card so the card covers all but
        // its edge.
        graphics.fill(x + 2, y + 3, x + width + 2, y + height + 3, MartialUiTheme.CODEX_SHADOW);
        graphics.fill(x, y, x + width, y + height,
                selected ? MartialUiTheme.CODEX_BRONZE : MartialUiTheme.CODEX_PARCHMENT_DARK);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                selected ? MartialUiTheme.CODEX_PARCHMENT_LIGHT : MartialUiTheme.CODEX_PARCHMENT);
        // A 3-high strip across the top that marks the selected card in a different color.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 4, accent);

        // Reserves up to 24 at the bottom for the button; the preview also loses 8 at the top and
        // 3 more, so a 150 card gives a 115 preview.
        int buttonSpace = Math.max(1, Math.min(24, height));
        int previewX = x + 5;
        int previewY = y + 8;
        int previewWidth = Math.max(1, width - 10);
        int previewHeight = Math.max(1, height - buttonSpace - 11);
        drawMiniScreen(graphics, profile, previewX, previewY, previewWidth, previewHeight);
    }

    private void drawMiniScreen(GuiGraphicsExtractor graphics, HudProfile profile, int x, int y, int width, int height) {
        // The background is always filled, but below 18 by 14 no detail is drawn on it.
        graphics.fill(x, y, x + width, y + height, ARGB.color(255, 17, 29, 27));
        if (width < 18 || height < 14) {
            return;
        }

        graphics.fill(x + 1, y + height / 2, x + width - 1, y + height / 2 + 1,
                ARGB.color(70, 137, 181, 171));
        // Hotbar mark is centered, a third of the width and at least 10 wide.
        int hotbarWidth = Math.max(10, width / 3);
        graphics.fill(x + (width - hotbarWidth) / 2, y + height - 3,
                x + (width + hotbarWidth) / 2, y + height - 2,
                ARGB.color(170, 218, 203, 158));

        // A profile with no case here shows only the background, midline and hotbar.
        switch (profile) {
            case TOP_LEFT -> drawTopLeftPreview(graphics, x, y, width, height);
            case BOTTOM_CENTER -> drawBottomCenterPreview(graphics, x, y, width, height);
        }
    }

    private void drawTopLeftPreview(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        boolean showLabels = HudPreferences.showLabels();
        boolean showValues = HudPreferences.showResourceValues();
        boolean showPower = HudPreferences.showPower();
        // Bars are stacked 7 apart, and each later one is drawn only if it fits: with height 20
        // the second needs 16 < 20 and is drawn, the third needs 23 < 20 and is skipped.
        int clusterWidth = Math.max(12, width - 8);
        int barX = x + 4;
        int barY = y + 4;
        drawPreviewBar(graphics, "B", "72/100", barX, barY, clusterWidth, 0.72F,
                MartialUiTheme.VERMILION, showLabels, showValues);
        if (barY + 12 < y + height) {
            drawPreviewBar(graphics, "Q", "58/100", barX, barY + 7, clusterWidth, 0.58F,
                    MartialUiTheme.CYAN, showLabels, showValues);
        }
        if (barY + 19 < y + height) {
            drawPreviewBar(graphics, "S", "83/100", barX, barY + 14, clusterWidth, 0.83F,
                    MartialUiTheme.JADE, showLabels, showValues);
        }
        if (showPower && barY + 26 < y + height) {
            // Uses the same lane widths as drawPreviewBar so the power text centers over the
            // meters above it.
            int labelLane = showLabels ? 8 : 0;
            int valueLane = showValues ? 30 : 0;
            int meterWidth = Math.max(6, Math.min(72, clusterWidth - labelLane - valueLane));
            int meterX = barX + labelLane;
            String power = "P 12";
            graphics.text(font, power,
                    meterX + Math.max(0, (meterWidth - font.width(power)) / 2),
                    barY + 21, MartialUiTheme.GOLD_LIGHT, false);
        }
    }

    private void drawBottomCenterPreview(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // A second size check, stricter in width than drawMiniScreen's, since three cells need
        // more room.
        if (width < 30 || height < 14) {
            return;
        }
        boolean showLabels = HudPreferences.showLabels();
        boolean showValues = HudPreferences.showResourceValues();
        boolean showPower = HudPreferences.showPower();
        // Deck keeps 3 on each side and is at most 174 wide, centered in the preview.
        int deckWidth = Math.max(3, Math.min(width - 6, 174));
        int deckX = x + (width - deckWidth) / 2;
        // Deck starts at least a text line plus 3 below the top so it stays clear of the power
        // text drawn at y + 1.
        int deckY = y + Math.max(font.lineHeight + 3, height - 18);
        int deckHeight = Math.max(5, y + height - deckY - 2);
        int gap = 2;
        // Three cells with two gaps; the last takes the remainder, so a 101 deck gives cells of
        // 32, 32 and 33.
        int cellWidth = Math.max(1, (deckWidth - gap * 2) / 3);
        int lastWidth = Math.max(1, deckWidth - cellWidth * 2 - gap * 2);
        if (showPower) {
            String power = "PWR 12";
            int powerX = deckX + cellWidth * 2 + gap * 2;
            graphics.text(font, power,
                    powerX + Math.max(0, (lastWidth - font.width(power)) / 2),
                    y + 1, MartialUiTheme.GOLD_LIGHT, false);
        }
        // The side seals start one lower and are one shorter than the center seal, which is marked
        // primary.
        drawPreviewNexusSeal(graphics, deckX, deckY + 1, cellWidth, Math.max(1, deckHeight - 1),
                "Q", "58", 0.58F, MartialUiTheme.CYAN, false, showLabels, showValues);
        drawPreviewNexusSeal(graphics, deckX + cellWidth + gap, deckY, cellWidth, deckHeight,
                "B", "72", 0.72F, MartialUiTheme.VERMILION, true, showLabels, showValues);
        drawPreviewNexusSeal(graphics, deckX + cellWidth * 2 + gap * 2, deckY + 1, lastWidth,
                Math.max(1, deckHeight - 1), "S", "83", 0.83F, MartialUiTheme.JADE, false,
                showLabels, showValues);
    }

    private void drawPreviewNexusSeal(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                                      String label, String value, float ratio, int color, boolean primary,
                                      boolean showLabels, boolean showValues) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int edge = primary ? MartialUiTheme.GOLD : MartialUiTheme.GOLD_DARK;
        // Two overlapping fills, one narrowed and one shortened, leave the four corner pixels
        // empty.
        graphics.fill(x + 1, y, x + width - 1, y + height, edge);
        graphics.fill(x, y + 1, x + width, y + height - 1, edge);
        if (width > 2 && height > 2) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, ARGB.color(230, 7, 20, 18));
        }

        // The fill line is reserved only when the seal is at least a text line plus 4 tall.
        int pipLane = height >= font.lineHeight + 4 ? 2 : 0;
        int textY = HudLayoutGeometry.centeredTextY(y, height, font.lineHeight, pipLane);
        // Shows label and value, either one alone, or an empty string when both are off, in which
        // case no text is drawn.
        String readout = showLabels && showValues ? label + " " + value : showLabels ? label : showValues ? value : "";
        String fitted = fitText(readout, Math.max(1, width - 4));
        if (!fitted.isEmpty()) {
            graphics.text(font, fitted, x + Math.max(0, (width - font.width(fitted)) / 2),
                    textY, primary ? MartialUiTheme.GOLD_LIGHT : color, false);
        }
        if (pipLane > 0) {
            int usable = Math.max(1, width - 4);
            // Fill is clamped to the usable width; 28 wide at 0.58 gives round(16.24) = 16.
            int filled = Math.max(0, Math.min(usable, Math.round(usable * ratio)));
            graphics.fill(x + 2, y + height - 2, x + width - 2, y + height - 1, MartialUiTheme.GOLD_DARK);
            if (filled > 0) {
                graphics.fill(x + 2, y + height - 2, Math.min(x + width - 2, x + 2 + filled),
                        y + height - 1, color);
            }
        }
    }

    private void drawPreviewBar(GuiGraphicsExtractor graphics, String label, String value,
                                int x, int y, int width, float ratio, int color,
                                boolean showLabels, boolean showValues) {
        // Label lane 8 and value lane 30 are taken only when shown, and the meter is capped at 72.
        int labelLane = showLabels ? 8 : 0;
        int valueLane = showValues ? 30 : 0;
        int meterX = x + labelLane;
        int meterWidth = Math.max(1, Math.min(72, width - labelLane - valueLane));
        if (showLabels) {
            int labelX = HudLayoutGeometry.centeredContentX(x, labelLane, font.width(label));
            graphics.text(font, label, labelX, y - 2, color, false);
        }
        graphics.fill(meterX, y, meterX + meterWidth, y + 4, MartialUiTheme.BAR_BG);
        // Clamped to the meter; a 72 meter at 0.72 gives round(51.84) = 52.
        int filled = Math.max(0, Math.min(meterWidth, Math.round(meterWidth * ratio)));
        if (filled > 0) {
            graphics.fill(meterX, y, meterX + filled, y + 4, color);
        }
        // The highlight is inset by 1 on each side, so it needs more than 2 of fill to be
        // non-empty.
        if (filled > 2) {
            graphics.fill(meterX + 1, y + 1, meterX + filled - 1, y + 2,
                    ARGB.color(105, 255, 255, 255));
        }
        if (showValues) {
            // The value is cut to its lane less 2, since it starts 2 past the meter's end.
            String fitted = fitText(value, Math.max(1, valueLane - 2));
            graphics.text(font, fitted, meterX + meterWidth + 2, y - 2, MartialUiTheme.TEXT, false);
        }
    }

    /**
     * Returns the text unchanged when it fits; otherwise it cuts it and appends "...", with
     * trailing spaces stripped before the dots. When even "..." does not fit, it returns a plain
     * cut with no suffix.
     */
    private String fitText(String text, int maximumWidth) {
        int available = Math.max(1, maximumWidth);
        if (font.width(text) <= available) {
            return text;
        }
        String suffix = "...";
        if (font.width(suffix) >= available) {
            return font.plainSubstrByWidth(text, available);
        }
        return font.plainSubstrByWidth(text, available - font.width(suffix)).stripTrailing() + suffix;
    }

    /**
     * Copies the computed panel bounds into the fields that init and rendering share.
     */
    private void updateViewport() {
        ResponsiveDialogLayout.Layout layout = ResponsiveDialogLayout.calculate(
                width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        left = layout.x();
        top = layout.y();
        panelWidth = layout.width();
        panelHeight = layout.height();
    }

    @Override
    public void onClose() {
        // Closing returns to the screen that opened this one, and does nothing without a client
        // instance.
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
