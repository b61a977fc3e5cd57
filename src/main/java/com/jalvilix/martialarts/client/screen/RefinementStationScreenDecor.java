/*
 * Draws the refinement station's frame, slot outlines, progress arrow and heat marks, and builds
 * its heat status text, all from fixed offsets against the screen's top-left corner. drawFrame
 * lays out the 202x180 panel, an inset area, a divider, three rows of nine slot frames and a
 * separate row of nine lower down. The heat helpers share integer kind codes: values of 0 or less
 * mean no heat, 2 to 4 choose distinct colours and messages, and kind 1 has its own message.
 */
package com.jalvilix.martialarts.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Drawing helpers for the refinement station screen. */
final class RefinementStationScreenDecor {
    /**
     * The frame size that drawFrame uses for the panel.
     */
    static final int WIDTH = 202;
    static final int HEIGHT = 180;
    private RefinementStationScreenDecor() {}

    static void drawFrame(GuiGraphicsExtractor graphics, int left, int top, int accent) {
        MartialUiTheme.drawPanel(graphics, left, top, WIDTH, HEIGHT, accent);
        MartialUiTheme.drawInset(graphics, left + 10, top + 17, 182, 73, accent);
        MartialUiTheme.drawDivider(graphics, left + 12, top + 90, 178);
        // Slots sit on an 18 px pitch starting at left+20 and top+104.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, left + 20 + column * 18, top + 104 + row * 18,
                        MartialUiTheme.GOLD_DARK, false);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, left + 20 + column * 18, top + 160, MartialUiTheme.GOLD_DARK, false);
        }
    }

    /**
     * x and y give the 16 px interior; a 2 px ink ring and a 1 px border surround it, with a
     * highlight line along the top.
     */
    static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int border, boolean active) {
        graphics.fill(x - 2, y - 2, x + 18, y + 18, MartialUiTheme.INK);
        graphics.fill(x - 1, y - 1, x + 17, y + 17, border);
        graphics.fill(x, y, x + 16, y + 16,
                active ? MartialUiTheme.PANEL_RAISED : MartialUiTheme.BAR_BG);
        graphics.fill(x + 1, y + 1, x + 15, y + 2,
                active ? MartialUiTheme.GOLD_LIGHT : MartialUiTheme.GRID_LINE);
    }

    static void drawProgress(GuiGraphicsExtractor graphics, int left, int top, int progress, int color) {
        int x = left + 108;
        int y = top + 41;
        int width = 32;
        // Progress runs 0 to 24 and is scaled to 0 to 32 px and clamped, so a progress of 12 fills
        // 16 px.
        int filled = Math.max(0, Math.min(width, Math.round(progress * width / 24.0F)));
        graphics.fill(x - 2, y - 2, x + width + 2, y + 13, MartialUiTheme.INK);
        graphics.fill(x - 1, y - 1, x + width + 1, y + 12, MartialUiTheme.GOLD_DARK);
        graphics.fill(x, y, x + width, y + 11, MartialUiTheme.BAR_BG);
        if (filled > 0) {
            graphics.fill(x, y, x + filled, y + 11, color);
            // The highlight strip is at least 1 px wide and stops short of the fill's end.
            graphics.fill(x + 1, y + 1, x + Math.max(1, filled - 1), y + 3,
                    MartialUiTheme.GOLD_LIGHT);
        }
        // Three overlapping fills past the bar's right end form the arrowhead.
        graphics.fill(x + width + 1, y + 3, x + width + 6, y + 9, MartialUiTheme.GOLD_DARK);
        graphics.fill(x + width + 4, y + 1, x + width + 8, y + 11, MartialUiTheme.GOLD);
        graphics.fill(x + width + 7, y + 4, x + width + 10, y + 8, MartialUiTheme.GOLD_LIGHT);
    }

    static void drawHeatMark(GuiGraphicsExtractor graphics, int x, int y, int kind) {
        // Kinds of 0 or less draw nothing; kind 1 and other unlisted kinds use GOLD_LIGHT.
        if (kind <= 0) return;
        int color = switch (kind) {
            case 2 -> MartialUiTheme.CYAN;
            case 3 -> MartialUiTheme.GOLD;
            case 4 -> MartialUiTheme.VERMILION;
            default -> MartialUiTheme.GOLD_LIGHT;
        };
        graphics.fill(x + 6, y + 10, x + 11, y + 15, color);
        graphics.fill(x + 7, y + 6, x + 10, y + 12, color);
        graphics.fill(x + 9, y + 3, x + 11, y + 8, color);
        graphics.fill(x + 7, y + 11, x + 9, y + 14, MartialUiTheme.GOLD_LIGHT);
    }

    static Component heatStatus(int kind, int permille) {
        if (kind <= 0 || permille <= 0) {
            return Component.translatable("screen.martialarts.refinement.no_heat");
        }
        // Permille becomes a whole percent of at least 1, so 5 gives 1 and 735 gives 73.
        int percent = Math.max(1, permille / 10);
        MutableComponent component = switch (kind) {
            // The kind 1 message takes no percentage argument.
            case 1 -> Component.translatable("screen.martialarts.refinement.heat_earth_fire");
            case 2 -> Component.translatable("screen.martialarts.refinement.heat_calm", percent);
            case 3 -> Component.translatable("screen.martialarts.refinement.heat_balanced", percent);
            case 4 -> Component.translatable("screen.martialarts.refinement.heat_violent", percent);
            default -> Component.translatable("screen.martialarts.refinement.no_heat");
        };
        return component;
    }
}
