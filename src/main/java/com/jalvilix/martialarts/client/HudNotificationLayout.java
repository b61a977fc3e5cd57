/*
 * Turns the HUD panel's top edge into offsets measured up from the screen bottom for the overlay
 * message and the selected-item name, so both sit above the panel but never lower than their
 * default offsets.
 */
package com.jalvilix.martialarts.client;

public final class HudNotificationLayout {
    private static final int VANILLA_OVERLAY_OFFSET = 68;
    private static final int VANILLA_SELECTED_ITEM_OFFSET = 59;

    private HudNotificationLayout() {
    }

    public static int overlayOffset(
            int screenHeight,
            HudLayoutGeometry.Bounds hud) {
        // E.g. screen height 240 and panel y 170 give baseline 164 and offset 76.
        int baseline = Math.max(HudLayoutGeometry.SAFE_MARGIN, hud.y() - HudLayoutGeometry.SAFE_MARGIN);
        return Math.max(VANILLA_OVERLAY_OFFSET, screenHeight - baseline);
    }

    public static int selectedItemOffset(
            int screenHeight,
            HudLayoutGeometry.Bounds hud) {
        // 25 px above the panel, e.g. y 170 gives 145 and an offset of 95 on a 240 px screen.
        int baseline = Math.max(
                HudLayoutGeometry.SAFE_MARGIN,
                hud.y() - 25);
        return Math.max(VANILLA_SELECTED_ITEM_OFFSET, screenHeight - baseline);
    }
}
