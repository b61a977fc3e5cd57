package com.jalvilix.martialarts.client.screen;

/** Geometry and label budget for the codex navigation column. */
public final class CodexNavigationLayout {
    public static final int MIN_NAV_WIDTH = 48;
    public static final int MAX_NAV_WIDTH = 128;

    /** Width reserved beside each navigation button within the column. */
    public static final int BUTTON_INSET = 22;
    public static final int WIDE_LABEL_PADDING = 10;
    public static final int COMPACT_LABEL_PADDING = 4;
    public static final int LABEL_SLACK = 2;

    private CodexNavigationLayout() {
    }

    public record Layout(int navWidth, int buttonWidth, int labelBudget) {
    }

    /**
     * Returns the navigation dimensions.
     *
     * <p>The width follows the widest label plus inset and padding, clamped
     * to a 128-pixel maximum and a 48-pixel minimum. It is further capped at
     * a third of the panel (but not below the minimum) and at the panel
     * width itself.</p>
     */
    public static Layout calculate(int requestedPanelWidth,
                                   int requestedWidestLabelWidth) {
        int panelWidth = Math.max(1, requestedPanelWidth);
        // Negative widths count as zero.
        int widestLabelWidth = Math.max(0, requestedWidestLabelWidth);
        // For example, a 60 px label asks for 60 + 22 + 10 + 2 = 94. In a 240 px panel the third
        // caps it at 80, giving a 58 px button and a 48 px label budget.
        int requestedWidth = widestLabelWidth + BUTTON_INSET
                + WIDE_LABEL_PADDING + LABEL_SLACK;
        int clampedWidth = clamp(requestedWidth, MIN_NAV_WIDTH, MAX_NAV_WIDTH);

        // The minimum wins when a pane is narrow; otherwise navigation takes
        // at most a third of the panel.
        int shareCeiling = Math.max(MIN_NAV_WIDTH, panelWidth / 3);
        int navWidth = Math.min(panelWidth, Math.min(clampedWidth, shareCeiling));
        navWidth = Math.max(1, navWidth);

        int buttonWidth = Math.max(1, navWidth - BUTTON_INSET);
        // Narrow buttons use the smaller padding so the label keeps usable room.
        int padding = buttonWidth <= 40
                ? COMPACT_LABEL_PADDING : WIDE_LABEL_PADDING;
        int labelBudget = Math.max(1, buttonWidth - padding);
        return new Layout(navWidth, buttonWidth, labelBudget);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
