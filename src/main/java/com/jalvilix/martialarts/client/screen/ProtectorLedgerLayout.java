/*
 * Computes vertical offsets from the panel top for four direction rows, using only the panel
 * height. Every method derives from contentTopOffset and paperBottomOffset, so callers must pass
 * the same height throughout.
 */
package com.jalvilix.martialarts.client.screen;

/** Pure geometry for the protector ledger layout. */
public final class ProtectorLedgerLayout {
    public static final int DIRECTION_ROWS = 4;

    private ProtectorLedgerLayout() {}

    public static int contentTopOffset(int panelHeight) {
        return panelHeight < 190 ? 40 : 46;
    }

    public static int paperBottomOffset(int panelHeight) {
        // Keeps the paper bottom at least one pixel below the content top.
        return Math.max(contentTopOffset(panelHeight) + 1, panelHeight - 31);
    }

    /** Distributes four directions into the writable area above the paper bottom. */
    public static int directionRowStep(int panelHeight) {
        int contentTop = contentTopOffset(panelHeight);
        int paperBottom = paperBottomOffset(panelHeight);
        // Example: height 220 gives top 46 and bottom 189, so 141 / 4 = 35. The floor of 60 keeps
        // every step at least 15.
        int available = Math.max(DIRECTION_ROWS * 15, paperBottom - contentTop - 2);
        return clamp(available / DIRECTION_ROWS, 15, 38);
    }

    public static int directionRowHeight(int panelHeight) {
        return Math.max(13, directionRowStep(panelHeight) - 2);
    }

    public static int directionButtonHeight(int panelHeight) {
        return clamp(directionRowStep(panelHeight) - 3, 12, 18);
    }

    public static boolean compactDirectionText(int panelHeight) {
        return directionRowStep(panelHeight) < 21;
    }

    public static int directionRowsBottomOffset(int panelHeight) {
        return contentTopOffset(panelHeight)
                + (DIRECTION_ROWS - 1) * directionRowStep(panelHeight)
                + directionRowHeight(panelHeight);
    }

    /**
     * Because of that floor, small panels can overrun: height 100 gives rows ending at 98, which
     * is past the paper bottom at 69.
     */
    public static boolean directionRowsFit(int panelHeight) {
        return directionRowsBottomOffset(panelHeight) <= paperBottomOffset(panelHeight);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
