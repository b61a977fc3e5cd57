/*
 * Computes scrollbar track and thumb geometry from viewport and content sizes, and turns pointer
 * presses and drags into scroll offsets. `geometry` builds an immutable snapshot, and callers pass
 * a fresh one to each press or drag. `press` starts a drag and records where the thumb was
 * grabbed, `drag` maps later pointer positions using that grab, and `release` clears it.
 */
package com.jalvilix.martialarts.client.screen;

/** スクロールバーの幾何計算とドラッグ状態を扱う。 */
public final class CodexScrollbar {
    public static final int TRACK_WIDTH = 5;
    public static final int MIN_THUMB_HEIGHT = 14;
    /**
     * Widens the clickable area 3 px on each side of the 5 px track, giving 11 px in all.
     */
    private static final int HIT_PADDING = 3;

    public record Geometry(int x, int y, int height, int viewportSize,
                           int contentSize, int scrollOffset, int maximumOffset,
                           int thumbY, int thumbHeight) {
        public boolean scrollable() {
            // A track of 1 px leaves the thumb no room to move.
            return maximumOffset > 0 && height > 1;
        }

        public int thumbTravel() {
            return Math.max(0, height - thumbHeight);
        }

        public boolean containsTrack(double mouseX, double mouseY) {
            return scrollable()
                    && mouseX >= x - HIT_PADDING
                    && mouseX < x + TRACK_WIDTH + HIT_PADDING
                    && mouseY >= y && mouseY < y + height;
        }

        public boolean containsThumb(double mouseY) {
            return scrollable() && mouseY >= thumbY
                    && mouseY < thumbY + thumbHeight;
        }

        /** Converts a pointer position to an offset using the grabbed-thumb offset. */
        public int offsetAt(double mouseY, double grabOffset) {
            int travel = thumbTravel();
            if (!scrollable() || travel <= 0) return 0;
            // Example: track 100, thumb 20 gives travel 80; with maximumOffset 400 and a pointer
            // 40 px past the grab point, the offset is 40 * 400 / 80 = 200.
            double clamped = Math.max(0, Math.min(travel, mouseY - y - grabOffset));
            return (int) Math.round(clamped * maximumOffset / travel);
        }
    }

    public record DragResult(boolean handled, int scrollOffset) {
        /**
         * Shared result for presses and drags that are not handled; its offset carries no meaning.
         */
        private static final DragResult IGNORED = new DragResult(false, 0);
    }

    public static Geometry geometry(int x, int y, int trackHeight, int viewportSize,
                                    int contentSize, int scrollOffset) {
        int height = Math.max(1, trackHeight);
        int viewport = Math.max(1, viewportSize);
        // Content is raised to at least the viewport, so the maximum offset is never negative and
        // the thumb ratio never exceeds 1.
        int content = Math.max(viewport, contentSize);
        int maximum = Math.max(0, content - viewport);
        int offset = Math.max(0, Math.min(scrollOffset, maximum));

        // The multiplication is widened to long so large sizes cannot overflow int.
        int proportionalThumb = (int) ((long) height * viewport / content);
        // 可動範囲があるとき、つまみは軌道より最低 1 px 短くして移動量を残す。
        int maximumThumb = height <= 1 ? 1 : height - 1;
        // Example: track 100, viewport 50, content 1000 gives a proportional thumb of 5, raised to
        // 14 and capped at 99. With nothing to scroll, the thumb fills the track.
        int thumb = maximum <= 0 ? height
                : Math.max(1, Math.min(maximumThumb, Math.max(MIN_THUMB_HEIGHT, proportionalThumb)));
        int travel = Math.max(0, height - thumb);
        // Example: travel 86 at offset 475 of 950 puts the thumb 43 px down the track.
        int thumbY = y + (maximum <= 0 ? 0
                : (int) ((long) travel * offset / maximum));
        return new Geometry(x, y, height, viewport, content, offset, maximum,
                thumbY, thumb);
    }

    private boolean dragging;
    private double grabOffset;

    /**
     * Begins dragging for a valid pointer press and returns the resulting offset.
     * Pressing the thumb preserves the grab location; pressing the track centres
     * the thumb at the pointer.
     */
    public DragResult press(double mouseX, double mouseY, Geometry geometry) {
        if (geometry == null || !geometry.containsTrack(mouseX, mouseY)) {
            return DragResult.IGNORED;
        }
        dragging = true;
        // A track press uses half the thumb height as the grab, so the thumb's centre jumps to the
        // pointer.
        grabOffset = geometry.containsThumb(mouseY)
                ? mouseY - geometry.thumbY() : geometry.thumbHeight() / 2.0;
        return new DragResult(true, geometry.offsetAt(mouseY, grabOffset));
    }

    /** Returns the dragged offset, or ignored when no drag is active. */
    public DragResult drag(double mouseY, Geometry geometry) {
        if (!dragging || geometry == null) return DragResult.IGNORED;
        return new DragResult(true, geometry.offsetAt(mouseY, grabOffset));
    }

    /** Ends dragging, returning whether there was an active drag to release. */
    public boolean release() {
        boolean wasDragging = dragging;
        dragging = false;
        grabOffset = 0.0;
        return wasDragging;
    }

    public boolean isDragging() {
        return dragging;
    }
}
