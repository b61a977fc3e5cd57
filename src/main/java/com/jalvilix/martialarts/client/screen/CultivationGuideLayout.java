/*
 * Computes all guide screen rectangles from a requested panel box and the width of the widest rail
 * label, with no stored state. The panel is inset, then split vertically into header, body and
 * footer with gaps. A search strip sits inside the bottom of the header, and the body is split
 * horizontally into a navigation rail and a reader pane. Every size is clamped to at least 1
 * because Rect rejects smaller values, so even tiny panels yield valid if overlapping rectangles.
 * A compact flag reports when the result is too small for the full layout.
 */
package com.jalvilix.martialarts.client.screen;

/** Pure rectangle layout for the cultivation guide screen. */
public final class CultivationGuideLayout {

    /** Inset between the panel edge and its content. */
    public static final int OUTER_INSET = 10;
    public static final int PANE_GAP = 8;
    public static final int HEADER_HEIGHT = 44;
    public static final int FOOTER_HEIGHT = 22;
    public static final int SEARCH_HEIGHT = 18;
    /** Extra downward shift applied to the search text. */
    public static final int SEARCH_TEXT_OPTICAL_OFFSET_Y = 1;
    /**
     * Lower bound for the requested rail width, and also a threshold for the compact flag.
     */
    public static final int MIN_RAIL_WIDTH = 86;
    public static final int MAX_RAIL_WIDTH = 184;
    /**
     * Width kept for the reader when taking it from the rail still leaves the rail at least one
     * pixel.
     */
    public static final int MIN_READER_WIDTH = 124;
    /**
     * Added to the measured label width before clamping to the rail bounds.
     */
    public static final int RAIL_LABEL_PADDING = 20;

    private CultivationGuideLayout() {}

    /**
     * Edges are half-open: x and y are inside, right() and bottom() are outside.
     */
    public record Rect(int x, int y, int width, int height) {
        public Rect {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("Guide rectangle must be positive");
            }
        }

        public int right() { return x + width; }
        public int bottom() { return y + height; }

        public boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        public boolean intersects(Rect other) {
            // Strict comparisons, so rectangles that only share an edge do not intersect.
            return x < other.right() && right() > other.x && y < other.bottom() && bottom() > other.y;
        }
    }

    /**
     * Places a one-line text box within a search rectangle for frame alignment.
     */
    public static Rect searchTextBounds(Rect search, int requestedTextHeight) {
        // Example: a search height of 18 and a text height of 9 give a slack of 9 and a top inset
        // of min(9, 4 + 1) = 5. The result starts 5 below the search top and keeps the remaining
        // 13 rows, not just 9.
        int textHeight = Math.max(1, Math.min(requestedTextHeight, search.height()));
        int slack = Math.max(0, search.height() - textHeight);
        // Capping at slack means a text height that fills the search box gets no inset, so the
        // shift never pushes text past the box.
        int topInset = Math.min(slack, slack / 2 + SEARCH_TEXT_OPTICAL_OFFSET_Y);
        return new Rect(search.x(), search.y() + topInset, search.width(),
                Math.max(1, search.height() - topInset));
    }

    public record Layout(
            Rect panel,
            Rect header,
            Rect search,
            Rect rail,
            Rect reader,
            Rect footer,
            boolean compact
    ) {
        /** Smallest rectangle covering both body panes, including the bridge gap. */
        public Rect body() {
            int x = Math.min(rail.x(), reader.x());
            int right = Math.max(rail.right(), reader.right());
            int y = Math.min(rail.y(), reader.y());
            int bottom = Math.max(rail.bottom(), reader.bottom());
            // Clamped to 1 so a body() call never fails on degenerate panes.
            return new Rect(x, y, Math.max(1, right - x), Math.max(1, bottom - y));
        }
    }

    /**
     * Example: a 400x300 panel with an 80-pixel label gives an inner area of 380x280 at (10, 10),
     * a header from y 10 to 54, a body of 202 rows at y 60 and a footer at y 268. It also gives a
     * 100-wide rail and a reader at x 118 that is 272 wide, and compact is false.
     */
    public static Layout calculate(int requestedX, int requestedY, int requestedWidth,
                                   int requestedHeight, int widestRailLabelWidth) {
        int panelWidth = Math.max(1, requestedWidth);
        int panelHeight = Math.max(1, requestedHeight);
        Rect panel = new Rect(requestedX, requestedY, panelWidth, panelHeight);

        int insetX = boundedInset(OUTER_INSET, panelWidth);
        int insetY = boundedInset(OUTER_INSET, panelHeight);
        int innerX = requestedX + insetX;
        int innerY = requestedY + insetY;
        int innerWidth = Math.max(1, panelWidth - insetX * 2);
        int innerHeight = Math.max(1, panelHeight - insetY * 2);

        Vertical vertical = vertical(innerY, innerHeight);
        Rect header = new Rect(innerX, vertical.headerY(), innerWidth, vertical.headerHeight());

        // The search strip overlaps the bottom of the header and is never taller than the header.
        int searchHeight = Math.max(1, Math.min(SEARCH_HEIGHT, header.height()));
        Rect search = new Rect(header.x(), header.bottom() - searchHeight,
                header.width(), searchHeight);
        Rect footer = new Rect(innerX, vertical.footerY(), innerWidth, vertical.footerHeight());

        Horizontal horizontal = horizontal(innerX, innerWidth, widestRailLabelWidth);
        Rect rail = new Rect(horizontal.railX(), vertical.bodyY(),
                horizontal.railWidth(), vertical.bodyHeight());
        Rect reader = new Rect(horizontal.readerX(), vertical.bodyY(),
                horizontal.readerWidth(), vertical.bodyHeight());

        // Compact when the inner width is under 360, the body is under 150 rows, the rail is under
        // its minimum or the reader is under 180.
        boolean compact = innerWidth < 360 || vertical.bodyHeight() < 150
                || rail.width() < MIN_RAIL_WIDTH || reader.width() < 180;
        return new Layout(panel, header, search, rail, reader, footer, compact);
    }

    private static Horizontal horizontal(int x, int width, int widestRailLabelWidth) {
        // With a single column, the rail and reader both occupy the same pixel.
        if (width == 1) return new Horizontal(x, 1, x, 1);

        // The gap shrinks on narrow widths so there is room for one pixel on each side.
        int gap = Math.min(PANE_GAP, Math.max(0, width - 2));
        int available = width - gap;
        int maximumRail = Math.max(1, available - 1);
        // The reader's minimum width is reserved only when the available space exceeds it.
        // Otherwise the rail may take everything but one pixel.
        if (available > MIN_READER_WIDTH) {
            maximumRail = Math.max(1, available - MIN_READER_WIDTH);
        }

        int shareCeiling = Math.max(1, width / 3);
        int measured = clamp(widestRailLabelWidth, 0, MAX_RAIL_WIDTH);
        int requested = clamp(measured + RAIL_LABEL_PADDING,
                MIN_RAIL_WIDTH, MAX_RAIL_WIDTH);
        // The rail gets the padded label width, capped by the reader reservation and by a third of
        // the width. That third is raised to MIN_RAIL_WIDTH when it is smaller.
        int railWidth = Math.max(1, Math.min(requested, Math.min(maximumRail,
                Math.max(MIN_RAIL_WIDTH, shareCeiling))));
        // Keeps at least one pixel for the reader when the caps still leave the rail too wide.
        if (railWidth >= available) railWidth = Math.max(1, available - 1);
        int readerX = x + railWidth + gap;
        int readerWidth = Math.max(1, (x + width) - readerX);
        return new Horizontal(x, railWidth, readerX, readerWidth);
    }

    private static Vertical vertical(int y, int height) {
        // Two rows or fewer cannot hold three sections, so all three are stacked on the first row
        // with height 1.
        if (height <= 2) return new Vertical(y, 1, y, 1, y, 1);
        // Up to 6 pixels between sections, reduced on short areas so that three usable rows
        // remain.
        int gap = Math.min(6, Math.max(0, (height - 3) / 2));
        int usable = Math.max(3, height - gap * 2);
        // The header takes about two sevenths of the usable height and the footer about one
        // seventh, each capped by its constant. The body gets the rest.
        int header = Math.min(HEADER_HEIGHT, Math.max(1, usable * 2 / 7));
        int footer = Math.min(FOOTER_HEIGHT, Math.max(1, usable / 7));
        int body = usable - header - footer;
        // Rows move from the header first, then the footer, until the body has at least one.
        while (body < 1 && header > 1) {
            header--;
            body++;
        }
        while (body < 1 && footer > 1) {
            footer--;
            body++;
        }
        if (body < 1) body = 1;
        int bodyY = y + header + gap;
        // Keeps the footer inside the inner area even when rounding would otherwise place it
        // lower.
        int footerY = Math.min(y + height - footer, bodyY + body + gap);
        return new Vertical(y, header, bodyY, body, footerY, footer);
    }

    private static int boundedInset(int requested, int extent) {
        // Caps the inset at (extent - 1) / 2 so at least one pixel remains between opposite
        // insets. For example, an extent of 15 gives an inset of 7.
        return Math.max(0, Math.min(requested, Math.max(0, (extent - 1) / 2)));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private record Horizontal(int railX, int railWidth, int readerX, int readerWidth) {}
    private record Vertical(int headerY, int headerHeight, int bodyY, int bodyHeight,
                            int footerY, int footerHeight) {}
}
