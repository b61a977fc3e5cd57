package com.jalvilix.martialarts.client.screen;

/** Geometry shared by the client-side martial interfaces.

    Dialogs are centered and capped at their preferred size, shrinking to fit
    inside the screen's safe margins.  The rules use plain integer arithmetic
    and need no Minecraft client object. */
public final class ResponsiveDialogLayout {
    /** Margin kept between a dialog and the screen edge. */
    public static final int SAFE_MARGIN = 6;

    private ResponsiveDialogLayout() {}

    public record Layout(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }

        public int innerX(int desiredPadding) {
            return x + boundedInset(desiredPadding, width);
        }

        public int innerY(int desiredPadding) {
            return y + boundedInset(desiredPadding, height);
        }

        public int innerWidth(int desiredPadding) {
            int horizontal = boundedInset(desiredPadding, width);
            return Math.max(1, width - horizontal * 2);
        }

        public int innerHeight(int desiredPadding) {
            int vertical = boundedInset(desiredPadding, height);
            return Math.max(1, height - vertical * 2);
        }

        private static int boundedInset(int desired, int extent) {
            // The inset is capped at (extent - 1) / 2, so at least 1 px of inner space remains. An
            // extent of 20 with padding 12 gives an inset of 9 and an inner width of 2.
            return Math.max(0, Math.min(desired, Math.max(0, (extent - 1) / 2)));
        }
    }

    /** Compute a centered rectangle no larger than the preferred size that
        stays inside the screen's safe margins.  On very small screens the
        margins shrink, and every dimension is at least one pixel. */
    public static Layout calculate(
            int requestedScreenWidth, int requestedScreenHeight,
            int requestedPreferredWidth, int requestedPreferredHeight
    ) {
        // Zero or negative inputs are treated as 1, so every later division and margin is well
        // defined.
        int screenWidth = Math.max(1, requestedScreenWidth);
        int screenHeight = Math.max(1, requestedScreenHeight);
        int preferredWidth = Math.max(1, requestedPreferredWidth);
        int preferredHeight = Math.max(1, requestedPreferredHeight);

        // The margin shrinks on tiny screens. A screen 8 px wide gets a margin of 3.
        int screenMargin = Math.min(SAFE_MARGIN,
                Math.max(0, (screenWidth - 1) / 2));
        int verticalScreenMargin = Math.min(SAFE_MARGIN,
                Math.max(0, (screenHeight - 1) / 2));
        int maximumWidth = Math.max(1, screenWidth - screenMargin * 2);
        int maximumHeight = Math.max(1, screenHeight - verticalScreenMargin * 2);

        int width = Math.min(preferredWidth, maximumWidth);
        int height = Math.min(preferredHeight, maximumHeight);
        // Centred with integer division, so an odd remainder pixel goes to the right or bottom. A
        // 480 px dialog on a 500 px screen sits at x = 10.
        return new Layout((screenWidth - width) / 2, (screenHeight - height) / 2,
                width, height);
    }
}
