/*
 * Computes where the wardrobe launcher button goes relative to an inventory panel and returns a
 * Bounds record, without reading or changing any screen state. survival first tries above the
 * panel's right edge, then below it. creative tries a row a fixed distance above the panel, left
 * of a reserved arrow area. Both fall back to attachedSide, which picks the roomier side or
 * finally the panel's own corner, and every placement goes through bounded, which keeps the
 * position within the screen margin.
 */
package com.jalvilix.martialarts.client;

/** Pure geometry for placing the wardrobe launcher button beside survival and creative inventory panels. */
public final class WardrobeLauncherLayout {
    public static final int SCREEN_MARGIN = 3;
    public static final int PANEL_GAP = 2;
    public static final int BUTTON_HEIGHT = 19;
    public static final int SURVIVAL_BUTTON_WIDTH = 72;
    public static final int CREATIVE_BUTTON_WIDTH = 58;
    public static final int CREATIVE_ARROW_RESERVE = 22;
    public static final int CREATIVE_PAGE_RAIL_OFFSET = 50;
    public static final int CREATIVE_PAGE_RAIL_MIN_Y = 2;

    private WardrobeLauncherLayout() {}

    public static Bounds survival(int screenWidth, int screenHeight, int panelLeft,
                                  int panelTop, int panelWidth, int panelHeight) {
        // Width and height are first shrunk to fit the screen less both margins. Example: panel
        // top 40 and height 19 give aboveY 40 - 2 - 19 = 19, which clears the margin, so the
        // button sits above the panel, right-aligned to it.
        int width = fitWidth(SURVIVAL_BUTTON_WIDTH, screenWidth);
        int height = fitHeight(screenHeight);
        int panelRight = panelLeft + panelWidth;
        int aboveY = panelTop - PANEL_GAP - height;
        if (aboveY >= SCREEN_MARGIN) {
            return bounded(panelRight - width, aboveY, width, height,
                    screenWidth, screenHeight);
        }
        int belowY = panelTop + panelHeight + PANEL_GAP;
        // The space below is used only if it holds the button plus the bottom margin.
        if (screenHeight - belowY >= SCREEN_MARGIN + height) {
            return bounded(panelRight - width, belowY, width, height,
                    screenWidth, screenHeight);
        }
        return attachedSide(screenWidth, screenHeight, panelLeft, panelTop,
                panelWidth, width, height);
    }

    public static Bounds creative(int screenWidth, int screenHeight, int panelLeft,
                                  int panelTop, int panelWidth, int panelHeight) {
        int width = fitWidth(CREATIVE_BUTTON_WIDTH, screenWidth);
        int height = fitHeight(screenHeight);
        int railY = panelTop - CREATIVE_PAGE_RAIL_OFFSET;
        // If the row above the panel would start higher than y = 2, the side placement is used
        // instead.
        if (railY >= CREATIVE_PAGE_RAIL_MIN_Y) {
            int panelRight = panelLeft + panelWidth;
            // Right-aligned to the panel but shifted left by the arrow reserve, so the page arrows
            // keep their space.
            return bounded(panelRight - CREATIVE_ARROW_RESERVE - width, railY,
                    width, height, screenWidth, screenHeight);
        }
        return attachedSide(screenWidth, screenHeight, panelLeft, panelTop,
                panelWidth, width, height);
    }

    private static Bounds attachedSide(int screenWidth, int screenHeight, int panelLeft,
                                       int panelTop, int panelWidth,
                                       int desiredWidth, int height) {
        int panelRight = panelLeft + panelWidth;
        // These are the free widths beside the panel after the margin and gap, and the right side
        // wins ties. Example: screen 320 and panel x 100..276 give right = 320 - 3 - 276 - 2 = 39
        // and left = 100 - 3 - 2 = 95, so the button goes left, at most 95 wide.
        int rightCapacity = screenWidth - SCREEN_MARGIN - panelRight - PANEL_GAP;
        int leftCapacity = panelLeft - SCREEN_MARGIN - PANEL_GAP;
        // The outer max keeps the upper limit from falling below the margin on very short screens.
        int y = clamp(panelTop + 5, SCREEN_MARGIN,
                Math.max(SCREEN_MARGIN, screenHeight - SCREEN_MARGIN - height));
        if (rightCapacity >= leftCapacity && rightCapacity > 0) {
            int width = Math.min(desiredWidth, rightCapacity);
            return bounded(panelRight + PANEL_GAP, y, width, height,
                    screenWidth, screenHeight);
        }
        if (leftCapacity > 0) {
            int width = Math.min(desiredWidth, leftCapacity);
            return bounded(panelLeft - PANEL_GAP - width, y, width, height,
                    screenWidth, screenHeight);
        }
        // No room on either side: keep the button inside the panel's top-right corner.
        int width = Math.min(desiredWidth, Math.max(1, panelWidth - 6));
        return bounded(panelRight - SCREEN_MARGIN - width, panelTop + SCREEN_MARGIN,
                width, height, screenWidth, screenHeight);
    }

    private static Bounds bounded(int x, int y, int width, int height,
                                  int screenWidth, int screenHeight) {
        // Only x and y are clamped; width and height pass through unchanged, so fitWidth and
        // fitHeight are what bound the size.
        int maxX = Math.max(SCREEN_MARGIN, screenWidth - SCREEN_MARGIN - width);
        int maxY = Math.max(SCREEN_MARGIN, screenHeight - SCREEN_MARGIN - height);
        return new Bounds(clamp(x, SCREEN_MARGIN, maxX),
                clamp(y, SCREEN_MARGIN, maxY), width, height);
    }

    private static int fitWidth(int desiredWidth, int screenWidth) {
        // Math.max(1, ...) keeps the size positive even when the screen is narrower than both
        // margins.
        return Math.min(desiredWidth, Math.max(1, screenWidth - SCREEN_MARGIN * 2));
    }

    private static int fitHeight(int screenHeight) {
        return Math.min(BUTTON_HEIGHT, Math.max(1, screenHeight - SCREEN_MARGIN * 2));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Bounds(int x, int y, int width, int height) {
        /**
         * True only when the whole rectangle has a positive size and lies within the screen.
         */
        public boolean isInside(int screenWidth, int screenHeight) {
            return x >= 0 && y >= 0 && width > 0 && height > 0
                    && x + width <= screenWidth && y + height <= screenHeight;
        }
    }
}
