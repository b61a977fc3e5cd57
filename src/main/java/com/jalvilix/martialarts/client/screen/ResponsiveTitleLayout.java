/*
 * Computes the title menu's panel geometry from window size, text line height and three widget
 * counts, and returns every boundary in one Layout record. calculate first places the panel
 * horizontally and vertically, then measures the content through metrics, which sizes each widget
 * grid with gridHeight. If the content is taller than the panel, seven spacing and height values
 * shrink a pixel at a time in two passes, each pass with lower floors than the last. As a last
 * step the primary buttons split into two columns. A third of any leftover height goes above the
 * title.
 */
package com.jalvilix.martialarts.client.screen;

/**
 * Deterministic title-menu geometry. Every visual boundary is a pure function
 * of the current client window dimensions, the configured line height, and the
 * visible control counts.
 */
public final class ResponsiveTitleLayout {
    /**
     * Upper bound for each of the three widget counts. Negative counts clamp to zero, which
     * metrics treats as an absent section.
     */
    private static final int MAX_WIDGETS_PER_SECTION = 64;

    private ResponsiveTitleLayout() {
    }

    /**
     * Geometry in screen pixels as filled in by calculate. The helper methods add a start to a
     * size to give the right and bottom edges.
     */
    public record Layout(
            int screenWidth,
            int screenHeight,
            int panelX,
            int panelY,
            int panelWidth,
            int panelHeight,
            int innerX,
            int innerWidth,
            int rowHeight,
            int gap,
            int utilityHeight,
            int compactHeight,
            int primaryColumns,
            int utilityColumns,
            int compactColumns,
            int controlsY,
            int controlsHeight,
            int titleTop,
            int titleBottom,
            int dividerY,
            int footerY,
            int footerHeight) {
        public int panelRight() {
            return panelX + panelWidth;
        }

        public int panelBottom() {
            return panelY + panelHeight;
        }

        public int controlsBottom() {
            return controlsY + controlsHeight;
        }
    }

    /**
     * Inputs are sanitised first: sizes below one become one, the line height is held to 6..24 and
     * counts to 0..64, so any int values produce a Layout. For an 854x480 window with a 9-pixel
     * line, sideMargin is 15 and panelX is 26. The width target of 313 is capped to 286, panelY is
     * 26 from the loader reserve, and the panel ends 16 pixels above the bottom, giving
     * panelHeight 438.
     */
    public static Layout calculate(
            int requestedWidth,
            int requestedHeight,
            int requestedLineHeight,
            int requestedPrimaryCount,
            int requestedUtilityCount,
            int requestedCompactCount) {
        int screenWidth = Math.max(1, requestedWidth);
        int screenHeight = Math.max(1, requestedHeight);
        int lineHeight = clamp(requestedLineHeight, 6, 24);
        int primaryCount = clamp(requestedPrimaryCount, 0, MAX_WIDGETS_PER_SECTION);
        int utilityCount = clamp(requestedUtilityCount, 0, MAX_WIDGETS_PER_SECTION);
        int compactCount = clamp(requestedCompactCount, 0, MAX_WIDGETS_PER_SECTION);

        int footerHeight = Math.min(screenHeight, lineHeight + 7);
        // Margins are 1/32 of the smaller screen dimension, held between 4 and 18 pixels.
        int sideMargin = clamp(Math.min(screenWidth, screenHeight) / 32, 4, 18);
        int panelX = clamp(screenWidth / 32, sideMargin, 42);
        // On very narrow windows the clamp above can put panelX past the right edge. A
        // 1-pixel-wide screen gives panelX 4, which this caps to 0.
        panelX = Math.min(panelX, Math.max(0, screenWidth - 1));
        int maximumPanelWidth = Math.max(1, screenWidth - panelX - sideMargin);
        int panelTarget = screenWidth / 4 + 100;
        // If the window is too narrow for 180 pixels, the minimum falls to the width available, so
        // the panel never extends past the right margin.
        int minimumPanelWidth = Math.min(180, maximumPanelWidth);
        int panelWidth = clamp(panelTarget, minimumPanelWidth, Math.min(286, maximumPanelWidth));

        // Reserve room above the panel for a loader notice.
        int loaderNoticeReserve = Math.min(26, Math.max(4, screenHeight / 6));
        int panelY = Math.max(clamp(screenHeight / 28, 4, 16), loaderNoticeReserve);
        // The panel stops above the footer strip, but it is at least one pixel tall and never
        // extends below the screen.
        int panelBottom = Math.max(panelY + 1, screenHeight - footerHeight);
        panelBottom = Math.min(screenHeight, panelBottom);
        int panelHeight = Math.max(1, panelBottom - panelY);

        // Padding is 1/16 of the panel width, held to 8..14. A 286-pixel panel gets 14, leaving
        // innerWidth 258.
        int innerPadding = clamp(panelWidth / 16, 8, 14);
        int innerX = panelX + innerPadding;
        int innerWidth = Math.max(1, panelWidth - innerPadding * 2);

        int rowHeight = 24;
        int gap = 6;
        int utilityHeight = 22;
        int compactHeight = 18;
        int primaryColumns = 1;
        // One column for zero or one utility widget, two otherwise. Unlike primaryColumns, this
        // value never changes later.
        int utilityColumns = Math.max(1, Math.min(2, utilityCount));
        int titleHeight = 82;
        int verticalPadding = 12;
        int dividerGap = 13;

        Metrics metrics = metrics(innerWidth, primaryCount, utilityCount, compactCount,
                rowHeight, gap, utilityHeight, compactHeight, primaryColumns, utilityColumns,
                titleHeight, verticalPadding, dividerGap);
        int shrinkCursor = 0;
        int unavailableMetrics = 0;
        // unavailableMetrics counts consecutive steps whose metric was already at its floor. Seven
        // in a row means the cursor has visited all seven without a change. Each successful step
        // resets the count and remeasures the content.
        while (metrics.requiredHeight() > panelHeight && unavailableMetrics < 7) {
            boolean changed = false;
            // Shrink one metric by a pixel per step, cycling through them,
            // until the content fits or no metric can shrink further.
            switch (shrinkCursor) {
                case 0 -> {
                    if (titleHeight > 48) {
                        titleHeight--;
                        changed = true;
                    }
                }
                case 1 -> {
                    if (verticalPadding > 6) {
                        verticalPadding--;
                        changed = true;
                    }
                }
                case 2 -> {
                    if (dividerGap > 7) {
                        dividerGap--;
                        changed = true;
                    }
                }
                case 3 -> {
                    if (gap > 3) {
                        gap--;
                        changed = true;
                    }
                }
                case 4 -> {
                    if (rowHeight > 18) {
                        rowHeight--;
                        changed = true;
                    }
                }
                case 5 -> {
                    if (utilityHeight > 17) {
                        utilityHeight--;
                        changed = true;
                    }
                }
                case 6 -> {
                    if (compactHeight > 16) {
                        compactHeight--;
                        changed = true;
                    }
                }
                // The modulo below keeps shrinkCursor in 0..6, so this branch is not reached.
                default -> throw new IllegalStateException("Unexpected title-layout metric");
            }
            shrinkCursor = (shrinkCursor + 1) % 7;
            if (changed) {
                unavailableMetrics = 0;
                metrics = metrics(innerWidth, primaryCount, utilityCount, compactCount,
                        rowHeight, gap, utilityHeight, compactHeight, primaryColumns, utilityColumns,
                        titleHeight, verticalPadding, dividerGap);
            } else {
                unavailableMetrics++;
            }
        }

        // If the first floors are not enough, shrink again down to harder minimums.
        shrinkCursor = 0;
        unavailableMetrics = 0;
        // This pass keeps everything the first pass shrank and restarts at the title, now with
        // floors such as an 18-pixel title and a 1-pixel gap.
        while (metrics.requiredHeight() > panelHeight && unavailableMetrics < 7) {
            boolean changed = false;
            switch (shrinkCursor) {
                case 0 -> {
                    if (titleHeight > 18) {
                        titleHeight--;
                        changed = true;
                    }
                }
                case 1 -> {
                    if (verticalPadding > 3) {
                        verticalPadding--;
                        changed = true;
                    }
                }
                case 2 -> {
                    if (dividerGap > 4) {
                        dividerGap--;
                        changed = true;
                    }
                }
                case 3 -> {
                    if (gap > 1) {
                        gap--;
                        changed = true;
                    }
                }
                case 4 -> {
                    if (rowHeight > 14) {
                        rowHeight--;
                        changed = true;
                    }
                }
                case 5 -> {
                    if (utilityHeight > 14) {
                        utilityHeight--;
                        changed = true;
                    }
                }
                case 6 -> {
                    if (compactHeight > 14) {
                        compactHeight--;
                        changed = true;
                    }
                }
                default -> throw new IllegalStateException("Unexpected title-layout metric");
            }
            shrinkCursor = (shrinkCursor + 1) % 7;
            if (changed) {
                unavailableMetrics = 0;
                metrics = metrics(innerWidth, primaryCount, utilityCount, compactCount,
                        rowHeight, gap, utilityHeight, compactHeight, primaryColumns, utilityColumns,
                        titleHeight, verticalPadding, dividerGap);
            } else {
                unavailableMetrics++;
            }
        }

        // Fall back to two primary columns when the content still does not fit.
        if (metrics.requiredHeight() > panelHeight && primaryCount > 1) {
            // Only primary widgets get a second column, and only after both passes; the shrunk
            // metrics are kept. For example, five primary items drop from five rows to three.
            primaryColumns = Math.min(2, primaryCount);
            metrics = metrics(innerWidth, primaryCount, utilityCount, compactCount,
                    rowHeight, gap, utilityHeight, compactHeight, primaryColumns, utilityColumns,
                    titleHeight, verticalPadding, dividerGap);
        }

        // If the content still overflows, freeHeight is zero and controlsBottom can end below
        // panelBottom.
        int freeHeight = Math.max(0, panelHeight - metrics.requiredHeight());
        // Place a third of the free vertical space above the title.
        int titleTop = panelY + verticalPadding + freeHeight / 3;
        int dividerY = titleTop + titleHeight;
        int controlsY = dividerY + dividerGap;
        // The title area ends 3 pixels above the divider, but never above its own top.
        int titleBottom = Math.max(titleTop, dividerY - 3);
        // footerY is lineHeight + 2 above the bottom, which is 5 pixels into the lineHeight + 7
        // footer strip when the screen is tall enough.
        int footerY = Math.max(0, screenHeight - lineHeight - 2);

        return new Layout(
                screenWidth, screenHeight,
                panelX, panelY, panelWidth, panelHeight,
                innerX, innerWidth,
                rowHeight, gap, utilityHeight, compactHeight,
                primaryColumns, utilityColumns, metrics.compactColumns(),
                controlsY, metrics.controlsHeight(),
                titleTop, titleBottom, dividerY, footerY, footerHeight);
    }

    /**
     * Result of measuring one set of metrics: the stacked controls height, the full content height
     * the panel must hold, and the number of compact columns chosen.
     */
    private record Metrics(int controlsHeight, int requiredHeight, int compactColumns) {
    }

    /**
     * Stacks the primary, utility and compact grids in that order, adding a gap only between
     * sections that are present, so empty sections take no space. requiredHeight adds padding
     * above and below, the title height and the divider gap.
     */
    private static Metrics metrics(
            int innerWidth,
            int primaryCount,
            int utilityCount,
            int compactCount,
            int rowHeight,
            int gap,
            int utilityHeight,
            int compactHeight,
            int primaryColumns,
            int utilityColumns,
            int titleHeight,
            int verticalPadding,
            int dividerGap) {
        // Compact cells are 26 pixels wide, and n columns need n*26 + (n-1)*gap, so n fits while n
        // <= (innerWidth + gap) / (26 + gap). A width of 258 with gap 6 gives 264 / 32 = 8
        // columns, further capped by the widget count.
        int compactColumns = compactCount == 0
                ? 1
                : Math.max(1, Math.min(compactCount, (innerWidth + gap) / Math.max(1, 26 + gap)));
        int controlsHeight = 0;
        if (primaryCount > 0) {
            controlsHeight += gridHeight(primaryCount, primaryColumns, rowHeight, gap);
        }
        if (utilityCount > 0) {
            if (controlsHeight > 0) {
                controlsHeight += gap;
            }
            controlsHeight += gridHeight(utilityCount, utilityColumns, utilityHeight, gap);
        }
        if (compactCount > 0) {
            if (controlsHeight > 0) {
                controlsHeight += gap;
            }
            controlsHeight += gridHeight(compactCount, compactColumns, compactHeight, gap);
        }
        int requiredHeight = verticalPadding * 2 + titleHeight + dividerGap + controlsHeight;
        return new Metrics(controlsHeight, requiredHeight, compactColumns);
    }

    /**
     * Rows are the ceiling of itemCount / columns, with gaps only between rows. Five 24-pixel
     * items in 2 columns give 3 rows: 3*24 + 2*6 = 84. Non-positive counts give 0, and columns
     * below one act as one.
     */
    public static int gridHeight(int itemCount, int columns, int itemHeight, int gap) {
        if (itemCount <= 0) {
            return 0;
        }
        int safeColumns = Math.max(1, columns);
        int rows = (itemCount + safeColumns - 1) / safeColumns;
        return rows * itemHeight + Math.max(0, rows - 1) * gap;
    }

    /**
     * When the bounds cross, the maximum wins, so an upper limit smaller than a fixed minimum
     * still caps the value.
     */
    private static int clamp(int value, int minimum, int maximum) {
        if (maximum < minimum) {
            return maximum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}
