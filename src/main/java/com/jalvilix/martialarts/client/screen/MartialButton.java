/*
 * A button with two drawing styles, the default lacquer style and a "codex" style, chosen once at
 * build time through the Builder. Both styles draw a shadow and layered fills, change colour on
 * hover or focus, and mark a selected button with a stripe and a different fill. The default style
 * leaves the label to Button's own drawing. The codex style centres its own label and shrinks it
 * through fitCodexLabel, which can fall back to an optional compact label, an ellipsis or a bare
 * prefix.
 */
package com.jalvilix.martialarts.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class MartialButton extends Button {
    /**
     * Only this flag can change after construction, through setSelected; style and compact label
     * are fixed per button.
     */
    private boolean selected;
    private final boolean codex;
    private final Component compactMessage;

    private MartialButton(int x, int y, int width, int height, Component message,
                          OnPress onPress, boolean codex, Component compactMessage) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.codex = codex;
        this.compactMessage = compactMessage;
    }

    public static Builder create(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /**
     * Returns this so a caller can chain it; build uses it to apply the builder's selection.
     */
    public MartialButton setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    /**
     * Fills are nested insets drawn back to front. The shadow is offset 1 right and 2 down, so it
     * extends past the button bounds.
     */
    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        int x = getX();
        int y = getY();
        int width = getWidth();
        int height = getHeight();
        boolean hot = isHoveredOrFocused();
        if (codex) {
            graphics.fill(x + 1, y + 2, x + width + 1, y + height + 2,
                    MartialUiTheme.CODEX_SHADOW);
            graphics.fill(x, y, x + width, y + height,
                    hot ? MartialUiTheme.CODEX_JADE_LIGHT : MartialUiTheme.CODEX_BRONZE);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                    selected ? MartialUiTheme.CODEX_CINNABAR : MartialUiTheme.CODEX_JADE_DEEP);
            graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3,
                    selected ? MartialUiTheme.CODEX_CINNABAR
                            : hot ? MartialUiTheme.CODEX_JADE : MartialUiTheme.CODEX_JADE_DARK);
            if (selected) graphics.fill(x + 3, y + 3, x + 5, y + height - 3,
                    MartialUiTheme.CODEX_PARCHMENT_LIGHT);
            // Codex labels are muted only when inactive, and selection does not change the label
            // colour.
            int labelColor = !active ? MartialUiTheme.CODEX_MUTED
                    : MartialUiTheme.CODEX_PARCHMENT_LIGHT;
            setFGColor(labelColor);
            Font font = Minecraft.getInstance().font;
            // Narrow buttons of 40 pixels or less keep 4 pixels of horizontal padding instead of
            // 10, leaving more room for the label.
            int horizontalPadding = width <= 40 ? 4 : 10;
            Component label = fitCodexLabel(font, Math.max(1, width - horizontalPadding));
            // Integer halving centres the label; the extra 1 pixel on y lowers it slightly within
            // the button.
            int labelX = x + (width - font.width(label)) / 2;
            int labelY = y + (height - font.lineHeight) / 2 + 1;
            graphics.text(font, label, labelX, labelY, labelColor, false);
            return;
        }
        graphics.fill(x + 1, y + 2, x + width + 1, y + height + 2, MartialUiTheme.SHADOW);
        graphics.fill(x, y, x + width, y + height,
                hot ? MartialUiTheme.GOLD_LIGHT : MartialUiTheme.GOLD_DARK);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                selected ? MartialUiTheme.VERMILION_DARK : MartialUiTheme.INK);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2,
                hot ? MartialUiTheme.PANEL_RAISED : MartialUiTheme.LACQUER);
        // Draws a 1-pixel accent line along the inner top edge, vermilion when selected.
        graphics.fill(x + 2, y + 2, x + width - 2, y + 3,
                selected ? MartialUiTheme.VERMILION
                        : hot ? MartialUiTheme.GOLD : MartialUiTheme.GOLD_DARK);
        if (selected) graphics.fill(x + 2, y + 3, x + 4, y + height - 2,
                MartialUiTheme.VERMILION);
        // Selection takes priority over the inactive state, so a disabled selected button still
        // shows the bright label.
        setFGColor(selected ? MartialUiTheme.GOLD_LIGHT
                : !active ? MartialUiTheme.TEXT_DIM
                : hot ? MartialUiTheme.GOLD_LIGHT : MartialUiTheme.TEXT);
        extractDefaultLabel(graphics.textRendererForWidget(this,
                GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }

    /**
     * Fallback order: the full trimmed message, then the compact label if it is meaningful and
     * narrower, then a cut with "...", then a bare cut prefix, then an empty component. A message
     * of only dots or spaces becomes "?". The ellipsis is used only if the cut body still holds a
     * meaningful glyph.
     */
    private Component fitCodexLabel(Font font, int maximumWidth) {
        Component message = getMessage();
        String source = message.getString().strip();
        if (!containsMeaningfulGlyph(source)) source = "?";
        if (font.width(source) <= maximumWidth) return Component.literal(source);
        String compact = compactMessage == null ? "" : compactMessage.getString().strip();
        if (containsMeaningfulGlyph(compact) && font.width(compact) < font.width(source)) {
            source = compact;
            if (font.width(source) <= maximumWidth) return Component.literal(source);
        }
        String ellipsis = "...";
        int ellipsisWidth = font.width(ellipsis);
        if (maximumWidth > ellipsisWidth) {
            String body = font.plainSubstrByWidth(source,
                    maximumWidth - ellipsisWidth).stripTrailing();
            if (containsMeaningfulGlyph(body)) return Component.literal(body + ellipsis);
        }
        String prefix = font.plainSubstrByWidth(source, maximumWidth).stripTrailing();
        if (!prefix.isEmpty()) return Component.literal(prefix);
        return Component.empty();
    }

    // True if the text has any character other than whitespace, dots or an ellipsis.
    private static boolean containsMeaningfulGlyph(String value) {
        // A null value counts as not meaningful.
        return value != null && value.codePoints().anyMatch(codePoint ->
                !Character.isWhitespace(codePoint)
                        && codePoint != '.'
                        && codePoint != '…');
    }

    /**
     * Defaults to a 150x20 button at 0,0, unselected and in the default style; bounds is simply
     * pos plus size.
     */
    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private boolean selected;
        private boolean codex;
        private Component compactMessage;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder codex() {
            this.codex = true;
            return this;
        }

        public Builder compactLabel(Component compactMessage) {
            this.compactMessage = compactMessage;
            return this;
        }

        /**
         * Selection is applied after construction because the constructor takes no selected
         * argument.
         */
        public MartialButton build() {
            return new MartialButton(x, y, width, height, message, onPress,
                    codex, compactMessage).setSelected(selected);
        }
    }
}
