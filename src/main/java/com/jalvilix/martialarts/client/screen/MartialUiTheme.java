/*
 * Stateless palette and drawing kit for the mod's screens: ARGB color constants in two families, a
 * dark lacquer-and-gold set and a jade-and-parchment codex set, plus static helpers that build
 * frames, panels, bars, dividers, seals and a scrollbar from filled rectangles. Each drawing
 * helper issues its fills outermost first, so every smaller rectangle lands on top of the larger
 * one before it, and one-pixel steps between them show as border rings. The scrollbar helper takes
 * its positions from CodexScrollbar geometry rather than computing them itself, and statColor maps
 * each stat to one of the palette accents.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.MartialData;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.ARGB;

public final class MartialUiTheme {
    public static final int SAFE_FRAME_MARGIN = 6;
    /**
     * ARGB.color takes alpha first, then red, green and blue; alpha 150 of 255 leaves whatever is
     * behind the screen partly visible.
     */
    public static final int BACKDROP = ARGB.color(150, 4, 4, 5);
    public static final int SHADOW = ARGB.color(210, 0, 0, 0);
    public static final int INK = ARGB.color(255, 12, 11, 11);
    public static final int LACQUER = ARGB.color(245, 25, 20, 18);
    public static final int PANEL = ARGB.color(245, 38, 30, 25);
    public static final int PANEL_RAISED = ARGB.color(245, 50, 39, 30);
    public static final int GRID_LINE = ARGB.color(70, 110, 82, 47);
    public static final int GOLD_DARK = ARGB.color(255, 91, 62, 27);
    public static final int GOLD = ARGB.color(255, 181, 132, 52);
    public static final int GOLD_LIGHT = ARGB.color(255, 244, 205, 111);
    public static final int VERMILION = ARGB.color(255, 151, 42, 29);
    public static final int VERMILION_DARK = ARGB.color(255, 88, 24, 20);
    public static final int JADE = ARGB.color(255, 99, 190, 139);
    public static final int CYAN = ARGB.color(255, 50, 205, 226);
    public static final int BLUE = ARGB.color(255, 76, 139, 230);
    public static final int VIOLET = ARGB.color(255, 174, 107, 235);
    public static final int TEXT = ARGB.color(255, 239, 228, 205);
    public static final int TEXT_DIM = ARGB.color(255, 165, 151, 130);
    public static final int GOOD = ARGB.color(255, 121, 219, 142);
    public static final int BAD = ARGB.color(255, 235, 91, 72);
    public static final int BAR_BG = ARGB.color(255, 14, 17, 18);

    /**
     * Codex colors pair with the drawCodex helpers below, while the unprefixed ones pair with
     * drawPanel, drawInset, drawDivider and drawBar.
     */
    public static final int CODEX_BACKDROP = ARGB.color(170, 3, 18, 17);
    public static final int CODEX_SHADOW = ARGB.color(215, 0, 5, 5);
    public static final int CODEX_JADE_DEEP = ARGB.color(255, 12, 43, 39);
    public static final int CODEX_JADE_DARK = ARGB.color(255, 24, 73, 61);
    public static final int CODEX_JADE = ARGB.color(255, 54, 126, 96);
    public static final int CODEX_JADE_LIGHT = ARGB.color(255, 139, 198, 160);
    public static final int CODEX_PARCHMENT = ARGB.color(255, 218, 203, 158);
    public static final int CODEX_PARCHMENT_LIGHT = ARGB.color(255, 239, 225, 184);
    public static final int CODEX_PARCHMENT_DARK = ARGB.color(255, 184, 162, 108);
    public static final int CODEX_ROW = ARGB.color(255, 210, 192, 143);
    public static final int CODEX_ROW_ALT = ARGB.color(255, 199, 179, 128);
    public static final int CODEX_INK = ARGB.color(255, 43, 38, 29);
    public static final int CODEX_MUTED = ARGB.color(255, 102, 89, 66);
    public static final int CODEX_CINNABAR = ARGB.color(255, 157, 48, 35);
    public static final int CODEX_CINNABAR_LIGHT = ARGB.color(255, 211, 83, 57);
    public static final int CODEX_BRONZE = ARGB.color(255, 177, 129, 46);
    public static final int CODEX_GOOD = ARGB.color(255, 31, 103, 71);
    public static final int CODEX_BAD = ARGB.color(255, 153, 39, 34);
    public static final int CODEX_HEADER_SUBTITLE_OFFSET = 26;

    /**
     * Private so the class is never instantiated; everything is reached statically.
     */
    private MartialUiTheme() {
    }

    public static void drawBackdrop(GuiGraphicsExtractor g, int width, int height) {
        g.fill(0, 0, width, height, BACKDROP);
    }

    public static void drawCodexBackdrop(GuiGraphicsExtractor g, int width, int height) {
        g.fill(0, 0, width, height, CODEX_BACKDROP);
    }

    public static void drawCodexFrame(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        // The shadow is drawn first and shifted 4 right and 5 down, so the frame covers it except
        // for a strip along the right and bottom edges.
        g.fill(x + 4, y + 5, x + width + 4, y + height + 5, CODEX_SHADOW);
        g.fill(x - 3, y - 3, x + width + 3, y + height + 3, CODEX_JADE_DEEP);
        g.fill(x - 2, y - 2, x + width + 2, y + height + 2, CODEX_BRONZE);
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, CODEX_JADE_LIGHT);
        g.fill(x, y, x + width, y + height, CODEX_JADE_DEEP);
        g.fill(x + 3, y + 4, x + width - 3, y + height - 3, CODEX_PARCHMENT_DARK);
        g.fill(x + 5, y + 6, x + width - 5, y + height - 5, CODEX_PARCHMENT);
        // Header band from y+6 to y+38 (32 px) painted over the parchment, with a 2 px jade rule
        // at its top and a 2 px bronze rule at its bottom.
        g.fill(x + 5, y + 6, x + width - 5, y + 38, CODEX_JADE_DEEP);
        g.fill(x + 7, y + 8, x + width - 7, y + 10, CODEX_JADE);
        g.fill(x + 7, y + 36, x + width - 7, y + 38, CODEX_BRONZE);
        // Corners are inset 6 px horizontally and 6 or 7 px vertically so they sit on the
        // parchment rather than the outer rings.
        drawCodexCorner(g, x + 6, y + 7, false, false);
        drawCodexCorner(g, x + width - 6, y + 7, true, false);
        drawCodexCorner(g, x + 6, y + height - 6, false, true);
        drawCodexCorner(g, x + width - 6, y + height - 6, true, true);
    }

    private static void drawCodexCorner(GuiGraphicsExtractor g, int x, int y, boolean right, boolean bottom) {
        // sx and sy mirror the ornament toward the frame's interior; Math.min and Math.max reorder
        // each pair so fill always gets left below right and top below bottom, e.g. right corner
        // at x=100 gives a bar from 90 to 100.
        int sx = right ? -1 : 1;
        int sy = bottom ? -1 : 1;
        // Horizontal arm 10 px long and 2 px tall, then a vertical arm 2 px wide and 8 px tall
        // offset 2 px in, then a small bronze 4x2 accent at offsets 4 to 8 and 5 to 7.
        g.fill(Math.min(x, x + sx * 10), Math.min(y, y + sy * 2), Math.max(x, x + sx * 10), Math.max(y, y + sy * 2), CODEX_JADE_LIGHT);
        g.fill(Math.min(x + sx * 2, x + sx * 4), Math.min(y, y + sy * 8), Math.max(x + sx * 2, x + sx * 4), Math.max(y, y + sy * 8), CODEX_JADE_LIGHT);
        g.fill(Math.min(x + sx * 4, x + sx * 8), Math.min(y + sy * 5, y + sy * 7), Math.max(x + sx * 4, x + sx * 8), Math.max(y + sy * 5, y + sy * 7), CODEX_BRONZE);
    }

    public static void drawCodexRail(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, CODEX_BRONZE);
        g.fill(x, y, x + width, y + height, CODEX_JADE_DEEP);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, CODEX_JADE_DARK);
        // A 2 px jade strip 2 px in from the right edge, stopping 4 px short of top and bottom.
        g.fill(x + width - 4, y + 4, x + width - 2, y + height - 4, CODEX_JADE);
    }

    public static void drawCodexPaper(GuiGraphicsExtractor g, int x, int y, int width, int height, int accent) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, CODEX_BRONZE);
        g.fill(x, y, x + width, y + height, CODEX_PARCHMENT_DARK);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, CODEX_PARCHMENT);
        // Two-pixel accent strip across the top of the parchment, drawn over it.
        g.fill(x + 2, y + 2, x + width - 2, y + 4, accent);
        // Faint ruled lines every 23 px, starting 17 px below the top and only while above height
        // minus 3; with height 40 the only line is at y+17.
        for (int yy = y + 17; yy < y + height - 3; yy += 23) {
            g.fill(x + 5, yy, x + width - 6, yy + 1, ARGB.color(45, 120, 94, 54));
        }
    }

    public static void drawCodexDivider(GuiGraphicsExtractor g, int x, int y, int width, int accent) {
        g.fill(x, y, x + width, y + 1, CODEX_PARCHMENT_DARK);
        g.fill(x + 5, y + 1, x + width - 5, y + 2, accent);
        // Integer division centers the 4x4 bronze knot, e.g. width 101 puts mid at x+50; it
        // reaches 1 px above and below the two-pixel line.
        int mid = x + width / 2;
        g.fill(mid - 2, y - 1, mid + 2, y + 3, CODEX_BRONZE);
    }

    public static void drawCodexSeal(GuiGraphicsExtractor g, int x, int y) {
        // Two crossing cinnabar rectangles form a 10x10 square missing a 2x2 notch at each corner,
        // then a lighter center and a parchment core.
        g.fill(x + 2, y, x + 8, y + 10, CODEX_CINNABAR);
        g.fill(x, y + 2, x + 10, y + 8, CODEX_CINNABAR);
        g.fill(x + 3, y + 2, x + 7, y + 8, CODEX_CINNABAR_LIGHT);
        g.fill(x + 4, y + 3, x + 6, y + 7, CODEX_PARCHMENT_LIGHT);
    }

    public static void drawCodexBadge(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, CODEX_BRONZE);
        g.fill(x, y, x + width, y + height, CODEX_JADE_DARK);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, CODEX_JADE_DEEP);
        g.fill(x + 3, y + 3, x + width - 3, y + 4, CODEX_JADE);
    }

    public static void drawCodexScrollbar(GuiGraphicsExtractor g, int x, int y, int height, int viewportHeight, int contentHeight, int scrollOffset) {
        // Convenience overload: computes the geometry from raw sizes and offset, then draws it.
        drawCodexScrollbar(g, CodexScrollbar.geometry(x, y, height, viewportHeight, contentHeight, scrollOffset));
    }

    public static void drawCodexScrollbar(GuiGraphicsExtractor g, CodexScrollbar.Geometry scrollbar) {
        // Nothing is drawn for a null geometry or one that reports no scrolling.
        if (scrollbar == null || !scrollbar.scrollable()) {
            return;
        }
        int x = scrollbar.x();
        int y = scrollbar.y();
        int height = scrollbar.height();
        int thumbY = scrollbar.thumbY();
        int thumbHeight = scrollbar.thumbHeight();
        // The track is a fixed 5 px wide; its inner face needs height above 2, because a 1 px
        // border on both ends would otherwise leave an empty or inverted rectangle; the thumb
        // follows the same rule.
        g.fill(x, y, x + 5, y + height, CODEX_PARCHMENT_DARK);
        if (height > 2) {
            g.fill(x + 1, y + 1, x + 5 - 1, y + height - 1, CODEX_JADE_DEEP);
        }
        g.fill(x, thumbY, x + 5, thumbY + thumbHeight, CODEX_BRONZE);
        if (thumbHeight > 2) {
            g.fill(x + 1, thumbY + 1, x + 5 - 1, thumbY + thumbHeight - 1, CODEX_JADE_LIGHT);
        }
    }

    public static void drawCodexBar(GuiGraphicsExtractor g, int x, int y, int width, int height, float ratio, int color) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, CODEX_JADE_DEEP);
        g.fill(x, y, x + width, y + height, CODEX_PARCHMENT_DARK);
        // Ratio is clamped to 0..1 before scaling, so overflowing values fill exactly the width
        // and a NaN ratio rounds to 0; width 80 and ratio 0.37 give 29.6, rounded to 30 px.
        int filled = Math.round(width * Math.max(0.0F, Math.min(1.0F, ratio)));
        if (filled > 0) {
            g.fill(x, y, x + filled, y + height, color);
            if (height >= 4) {
                // Math.max keeps the highlight's right edge at x+1 or beyond; with filled 1 it
                // becomes zero width.
                g.fill(x + 1, y + 1, x + Math.max(1, filled - 1), y + 2, ARGB.color(105, 255, 255, 255));
            }
        }
        // Tick marks at 25, 50 and 75 percent are drawn over both filled and empty parts; width 80
        // puts them at x+20, x+40 and x+60.
        for (int mark = 25; mark < 100; mark += 25) {
            int markerX = x + width * mark / 100;
            g.fill(markerX, y, markerX + 1, y + height, ARGB.color(90, 35, 28, 19));
        }
    }

    public static void drawPanel(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        // Default accent is vermilion.
        drawPanel(g, x, y, width, height, VERMILION);
    }

    public static void drawPanel(GuiGraphicsExtractor g, int x, int y, int width, int height, int accent) {
        // Shadow offset 4 px both ways, then ink, dark gold and gold rings one pixel apart around
        // the lacquer face.
        g.fill(x + 4, y + 4, x + width + 4, y + height + 4, SHADOW);
        g.fill(x - 3, y - 3, x + width + 3, y + height + 3, INK);
        g.fill(x - 2, y - 2, x + width + 2, y + height + 2, GOLD_DARK);
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, GOLD);
        g.fill(x, y, x + width, y + height, LACQUER);
        // Body starts at y+5 so the 3 px accent strip from y+2 to y+5 sits above it, underlined by
        // a dark gold line.
        g.fill(x + 2, y + 5, x + width - 2, y + height - 2, PANEL);
        g.fill(x + 2, y + 2, x + width - 2, y + 5, accent);
        g.fill(x + 3, y + 5, x + width - 3, y + 6, GOLD_DARK);
        // Grid lines every 18 px from y+20 while above height minus 4.
        for (int yy = y + 20; yy < y + height - 4; yy += 18) {
            g.fill(x + 5, yy, x + width - 5, yy + 1, GRID_LINE);
        }
        // Unlike the codex corners, these are anchored on the panel's own edge points and drawn
        // last so they cover the rings.
        drawCorner(g, x, y, false, false);
        drawCorner(g, x + width, y, true, false);
        drawCorner(g, x, y + height, false, true);
        drawCorner(g, x + width, y + height, true, true);
    }

    private static void drawCorner(GuiGraphicsExtractor g, int x, int y, boolean right, boolean bottom) {
        int sx = right ? -1 : 1;
        int sy = bottom ? -1 : 1;
        // Both 10 px arms sit 1 px inside the anchor point, on the row or column between offsets 1
        // and 2, with a dark gold 4x2 block at offsets 3 to 7 and 3 to 5.
        g.fill(Math.min(x, x + sx * 10), Math.min(y + sy, y + sy * 2), Math.max(x, x + sx * 10), Math.max(y + sy, y + sy * 2), GOLD_LIGHT);
        g.fill(Math.min(x + sx, x + sx * 2), Math.min(y, y + sy * 10), Math.max(x + sx, x + sx * 2), Math.max(y, y + sy * 10), GOLD_LIGHT);
        g.fill(Math.min(x + sx * 3, x + sx * 7), Math.min(y + sy * 3, y + sy * 5), Math.max(x + sx * 3, x + sx * 7), Math.max(y + sy * 3, y + sy * 5), GOLD_DARK);
    }

    public static void drawInset(GuiGraphicsExtractor g, int x, int y, int width, int height, int accent) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, GOLD_DARK);
        g.fill(x, y, x + width, y + height, INK);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL_RAISED);
        // A one-pixel accent line along the inner top edge.
        g.fill(x + 2, y + 2, x + width - 2, y + 3, accent);
    }

    public static void drawDivider(GuiGraphicsExtractor g, int x, int y, int width) {
        g.fill(x, y, x + width, y + 1, INK);
        g.fill(x + 4, y + 1, x + width - 4, y + 2, GOLD_DARK);
        int mid = x + width / 2;
        g.fill(mid - 2, y - 1, mid + 2, y + 3, GOLD);
    }

    /**
     * Same clamping and rounding as drawCodexBar, but with a brighter highlight and black ticks
     * every 20 percent, e.g. width 50 puts them at x+10, 20, 30 and 40.
     */
    public static void drawBar(GuiGraphicsExtractor g, int x, int y, int width, int height, float ratio, int color) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, GOLD_DARK);
        g.fill(x, y, x + width, y + height, BAR_BG);
        int filled = Math.round(width * Math.max(0.0F, Math.min(1.0F, ratio)));
        if (filled > 0) {
            g.fill(x, y, x + filled, y + height, color);
            if (height >= 4) {
                g.fill(x + 1, y + 1, x + Math.max(1, filled - 1), y + 2, ARGB.color(130, 255, 255, 255));
            }
        }
        for (int mark = 20; mark < 100; mark += 20) {
            int mx = x + width * mark / 100;
            g.fill(mx, y, mx + 1, y + height, ARGB.color(130, 0, 0, 0));
        }
    }

    public static int statColor(MartialData.Stat stat) {
        // The switch expression has no default, so each Stat constant needs a case here or it
        // stops compiling; a null stat throws NullPointerException.
        return switch (stat) {
            case BODY -> VERMILION;
            case QI -> CYAN;
            case ENDURANCE -> JADE;
            case COMPREHENSION -> VIOLET;
        };
    }
}
