/*
 * Holds pixel coordinates for a 202 by 180 refinement station screen, shared by menu slot
 * positions and screen drawing so both place each element at the same spot. Groups cover the title
 * and inset area, the status line, the player inventory block, the result slot and progress arrow,
 * the pill furnace inputs and heat slot, and a forge's two inputs and heat slot.
 */
package com.jalvilix.martialarts.inventory;

/** Coordinates shared by both the menu slots and the screen texture/renderers. */
public final class RefinementStationLayout {
    public static final int WIDTH = 202;
    public static final int HEIGHT = 180;

    public static final int TITLE_X = 12;
    public static final int TITLE_Y = 5;
    public static final int INSET_X = 10;
    public static final int INSET_Y = 17;
    public static final int INSET_WIDTH = 182;
    public static final int INSET_HEIGHT = 73;
    public static final int STATUS_X = 12;
    public static final int STATUS_Y = 80;
    public static final int STATUS_WIDTH = 178;

    public static final int DIVIDER_Y = 90;
    public static final int INVENTORY_LABEL_X = 20;
    public static final int INVENTORY_LABEL_Y = 92;
    public static final int INVENTORY_X = 20;
    public static final int INVENTORY_FIRST_ROW_Y = 104;
    /**
     * The hotbar sits 56 pixels below the first row: three 18-pixel rows (54) plus a 2-pixel gap.
     */
    public static final int HOTBAR_Y = 160;

    public static final int RESULT_X = 150;
    public static final int RESULT_Y = 39;
    public static final int PROGRESS_X = 108;
    public static final int PROGRESS_Y = 41;
    public static final int PROGRESS_WIDTH = 32;

    /**
     * The four pill inputs form a 2 by 2 grid with columns at 34 and 58 and rows at 28 and 50;
     * heat sits in the next column at 82.
     */
    public static final int PILL_SOVEREIGN_X = 34;
    public static final int PILL_MINISTER_X = 58;
    public static final int PILL_TOP_Y = 28;
    public static final int PILL_ASSISTANT_X = 34;
    public static final int PILL_ENVOY_X = 58;
    public static final int PILL_BOTTOM_Y = 50;
    public static final int PILL_HEAT_X = 82;
    public static final int PILL_HEAT_Y = 51;

    public static final int PILL_TOP_LABEL_Y = 16;
    public static final int PILL_BOTTOM_LABEL_Y = 69;
    public static final int PILL_HEAT_LABEL_Y = 39;

    /**
     * Forge inputs are 24 pixels apart; the heat slot at 52 is centred under them.
     */
    public static final int FORGE_INPUT_A_X = 40;
    public static final int FORGE_INPUT_B_X = 64;
    public static final int FORGE_INPUT_Y = 29;
    public static final int FORGE_HEAT_X = 52;
    public static final int FORGE_HEAT_Y = 61;

    public static final int FORGE_INPUT_LABEL_Y = 17;
    public static final int FORGE_HEAT_LABEL_Y = 49;

    /**
     * Constants only; never instantiated.
     */
    private RefinementStationLayout() {}
}
