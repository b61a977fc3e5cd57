/*
 * Integer geometry for placing a HUD panel and the text inside it. calculate picks the panel
 * bounds for a HudProfile: either a fixed top-left block or a strip centred at the bottom, lifted
 * above a reserved status area and moved away from the screen centre when it would overlap it. The
 * helpers derive the bar width and centred text origins within those bounds. Inputs are clamped so
 * widths and heights stay at least 1 even on tiny or zero-sized screens. The shorter calculate
 * overloads default the reserve to 45 and transient UI to false.
 */
package com.jalvilix.martialarts.client;

public final class HudLayoutGeometry {
    public static final int SAFE_MARGIN = 6;
    public static final int BASE_STATUS_RESERVED = 45;
    /**
     * Upper end of the range that boundedStatusReserve clamps the reserve to, and the reserve used
     * whenever transient UI is visible.
     */
    public static final int MAX_STATUS_RESERVED = 79;
    public static final int BOTTOM_RESERVED = 45;
    public static final int CENTER_OBSTRUCTION_BOTTOM_OFFSET = 16;
    public static final int TOP_LEFT_LABEL_WIDTH = 42;
    public static final int TOP_LEFT_BAR_WIDTH = 112;
    public static final int TOP_LEFT_BAR_GAP = 5;
    public static final int TOP_LEFT_VALUE_LANE_WIDTH = 72;
    /**
     * 42 + 5 + 112 + 72 = 231 px.
     */
    public static final int TOP_LEFT_FULL_WIDTH =
            TOP_LEFT_LABEL_WIDTH
                    + TOP_LEFT_BAR_GAP
                    + TOP_LEFT_BAR_WIDTH
                    + TOP_LEFT_VALUE_LANE_WIDTH;
    public static final int LOTUS_TEXT_OPTICAL_OFFSET = 3;

    private HudLayoutGeometry() {
    }

    public record Bounds(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        public boolean inside(int screenWidth, int screenHeight) {
            return x >= 0
                    && y >= 0
                    && right() <= screenWidth
                    && bottom() <= screenHeight;
        }

        /**
         * Strict comparisons treat the exclusion's right and bottom as exclusive, so rectangles
         * that only touch do not intersect.
         */
        public boolean intersects(Exclusion exclusion) {
            return x < exclusion.right()
                    && right() > exclusion.left()
                    && y < exclusion.bottom()
                    && bottom() > exclusion.top();
        }
    }

    public record Exclusion(int left, int top, int right, int bottom) {
    }

    public static Bounds calculate(
            HudProfile profile,
            int screenWidth,
            int screenHeight) {
        return calculate(profile, screenWidth, screenHeight, BASE_STATUS_RESERVED);
    }

    public static Bounds calculate(
            HudProfile profile,
            int screenWidth,
            int screenHeight,
            int statusReserved) {
        return calculate(profile, screenWidth, screenHeight, statusReserved, false);
    }

    public static Bounds calculate(
            HudProfile profile,
            int screenWidth,
            int screenHeight,
            int statusReserved,
            boolean transientUiVisible) {
        int width = Math.max(1, screenWidth);
        int height = Math.max(1, screenHeight);
        // Any caller-given reserve is forced into [45, 79] here.
        int safeStatusReserve = boundedStatusReserve(statusReserved);
        return switch (profile) {
            case TOP_LEFT -> topLeft(width, height);
            case BOTTOM_CENTER -> bottomCenter(
                    width,
                    height,
                    safeStatusReserve,
                    transientUiVisible);
        };
    }

    /**
     * Gives the bar whatever width the label and value lanes leave, capped at 112. E.g. width 231
     * with both lanes shown reserves 119 and leaves 112, and width 150 leaves 31.
     */
    public static int topLeftBarWidth(
            int boundsWidth,
            boolean labelsVisible,
            boolean valuesVisible) {
        int reserved = labelsVisible ? TOP_LEFT_LABEL_WIDTH : 0;
        if (valuesVisible) {
            reserved += TOP_LEFT_BAR_GAP + TOP_LEFT_VALUE_LANE_WIDTH;
        }
        return Math.max(1, Math.min(TOP_LEFT_BAR_WIDTH, boundsWidth - reserved));
    }

    public static int centeredContentX(
            int left,
            int width,
            int contentWidth) {
        // Negative sizes count as zero, and content wider than the area starts at left instead of
        // going past it.
        int safeWidth = Math.max(0, width);
        int safeContentWidth = Math.max(0, contentWidth);
        return left + Math.max(0, (safeWidth - safeContentWidth) / 2);
    }

    public static int centeredTextY(
            int top,
            int height,
            int lineHeight,
            int reservedBottom) {
        int safeHeight = Math.max(1, height);
        int safeLineHeight = Math.max(1, lineHeight);
        int bottomReserve = Math.max(0, Math.min(reservedBottom, Math.max(0, safeHeight - 2)));
        int innerTop = top + (safeHeight >= 3 ? 1 : 0);
        int innerHeight = Math.max(
                1,
                safeHeight
                        - (innerTop - top)
                        - (safeHeight >= 3 ? 1 : 0)
                        - bottomReserve);
        return innerTop + Math.max(0, (innerHeight - safeLineHeight) / 2);
    }

    /**
     * Shifts the centred text origin down by a small optical offset, clamped so the text ink stays
     * above the reserved bottom. Falls back to the centred origin when there is no reserve or the
     * area is too small.
     */
    public static int lotusTextY(
            int top,
            int height,
            int lineHeight,
            int reservedBottom) {
        int centered = centeredTextY(top, height, lineHeight, reservedBottom);
        int safeLineHeight = Math.max(1, lineHeight);
        if (reservedBottom <= 0 || height < safeLineHeight + 5) {
            return centered;
        }

        int inkHeight = Math.max(1, safeLineHeight - 2);
        int lowestSafeOrigin = top + height - reservedBottom - inkHeight;
        return Math.max(centered, Math.min(centered + LOTUS_TEXT_OPTICAL_OFFSET, lowestSafeOrigin));
    }

    private static Bounds topLeft(int screenWidth, int screenHeight) {
        // Origin (10, 8), pulled in only on screens smaller than that.
        int x = Math.min(10, Math.max(0, screenWidth - 1));
        int y = Math.min(8, Math.max(0, screenHeight - 1));
        int width = Math.max(1, Math.min(TOP_LEFT_FULL_WIDTH, screenWidth - x - SAFE_MARGIN));
        // The panel height is at most 56 px.
        int height = Math.max(1, Math.min(56, screenHeight - y - SAFE_MARGIN));
        return new Bounds(x, y, width, height);
    }

    private static Bounds bottomCenter(
            int screenWidth,
            int screenHeight,
            int statusReserved,
            boolean transientUiVisible) {
        int availableWidth = Math.max(1, screenWidth - SAFE_MARGIN * 2);
        int width = Math.min(238, availableWidth);
        int height = Math.min(25, Math.max(1, screenHeight - SAFE_MARGIN * 2));
        int x = Math.max(0, (screenWidth - width) / 2);
        int reserved = transientUiVisible ? MAX_STATUS_RESERVED : statusReserved;
        // E.g. screen height 240, reserve 45 and height 25 give 170.
        int preferredY = screenHeight - reserved - height;
        // Keeps the strip at least 6 px from the top with its bottom on screen.
        int y = clamp(preferredY, SAFE_MARGIN, Math.max(SAFE_MARGIN, screenHeight - height));
        // The centre band runs from (h - 15) / 2 to h / 2 + 16, e.g. 112 to 136 for h = 240.
        int centerObstructionTop = Math.max(0, (screenHeight - 15) / 2);
        int centerObstructionBottom = Math.min(
                screenHeight,
                screenHeight / 2 + CENTER_OBSTRUCTION_BOTTOM_OFFSET);
        if (y < centerObstructionBottom && y + height > centerObstructionTop) {
            // The side lane is half the width minus 30; e.g. width 320 gives 130, so the strip
            // becomes 130 wide at x = 6. A lane of at least 96 px needs a screen at least 252 px
            // wide.
            int safeSideWidth = Math.max(1, screenWidth / 2 - 12 - 18);
            if (safeSideWidth >= 96) {
                // Shrink into the left-hand lane instead of overlapping the screen centre.
                width = Math.min(width, safeSideWidth);
                x = SAFE_MARGIN;
            } else {
                // Otherwise the strip moves to 2 px above the band, but never above the top
                // margin.
                y = Math.max(SAFE_MARGIN, centerObstructionTop - 2 - height);
            }
        }
        return new Bounds(x, y, width, height);
    }

    public static int boundedStatusReserve(int statusReserved) {
        return clamp(statusReserved, BASE_STATUS_RESERVED, MAX_STATUS_RESERVED);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
