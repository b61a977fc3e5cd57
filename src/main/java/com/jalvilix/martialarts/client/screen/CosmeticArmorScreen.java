/*
 * Draws a wardrobe container screen with four cosmetic armor slots, a visibility toggle beside
 * each slot, a live preview of the player, and the player inventory and hotbar below. init adds a
 * button that leaves for the vanilla inventory, plus one VisibilityButton per cosmetic slot. A
 * toggle does not change state on the client: it sends the slot index as a container button click
 * through the game mode. extractBackground paints layered filled rectangles, and extractLabels
 * draws text relative to the panel origin. Each VisibilityButton rereads the menu's flag every
 * frame, so its icon follows whatever the menu reports.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.inventory.CosmeticArmorMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class CosmeticArmorScreen extends AbstractContainerScreen<CosmeticArmorMenu> {
    /**
     * Panel size is passed to the superclass as the image size, and every offset below is relative
     * to leftPos and topPos.
     */
    private static final int WIDTH = 212;
    private static final int HEIGHT = 210;
    /**
     * Top-left of the first main inventory slot; the three rows follow at 18-pixel steps and the
     * hotbar row sits 58 pixels below.
     */
    private static final int INVENTORY_X = 26;
    private static final int INVENTORY_Y = 128;
    private static final int COSMETIC_X = 18;
    private static final int COSMETIC_Y = 33;
    /**
     * Cosmetic slot i sits at COSMETIC_Y + i * 19, so the last slot (i = 3) starts at 90 and ends
     * at 106, inside the parchment area that ends at 109.
     */
    private static final int COSMETIC_STEP = 19;
    private static final int VISIBILITY_X = 39;
    private static final int VISIBILITY_SIZE = 15;
    private static final int SLOT_LABEL_X = 58;
    private static final int INVENTORY_BUTTON_X = 136;
    private static final int INVENTORY_BUTTON_Y = 7;
    private static final int INVENTORY_BUTTON_WIDTH = 68;
    private static final int INVENTORY_BUTTON_HEIGHT = 16;
    /**
     * Both keys take the slot name as their argument; the hide text is shown while the slot is
     * currently visible.
     */
    private static final String VISIBILITY_HIDE_KEY =
            "screen.martialarts.wardrobe.visibility.hide";
    private static final String VISIBILITY_SHOW_KEY =
            "screen.martialarts.wardrobe.visibility.show";
    /**
     * The order is the slot index order. init indexes this array with every index below
     * COSMETIC_SIZE, so the array must be at least that long.
     */
    private static final String[] SLOT_KEYS = {"head", "chest", "legs", "feet"};

    public CosmeticArmorScreen(CosmeticArmorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
        this.titleLabelX = 13;
        this.titleLabelY = 9;
        this.inventoryLabelX = INVENTORY_X;
        // The inventory label sits 13 pixels above the first inventory row, at 115.
        this.inventoryLabelY = INVENTORY_Y - 13;
    }

    @Override
    protected void init() {
        super.init();

        // leftPos and topPos are computed by super.init, so they are read only after that call.
        int left = leftPos;
        int top = topPos;

        // The button covers x 136 to 204, ending 8 pixels short of the 212-wide panel edge, inside
        // the dark title band.
        addRenderableWidget(MartialButton.create(playerInventoryTitle,
                        button -> openPlayerInventory())
                .compactLabel(Component.translatable(
                        "screen.martialarts.wardrobe.inventory_short"))
                .bounds(left + INVENTORY_BUTTON_X, top + INVENTORY_BUTTON_Y,
                        INVENTORY_BUTTON_WIDTH, INVENTORY_BUTTON_HEIGHT)
                .codex()
                .build());

        for (int slotIndex = 0; slotIndex < CosmeticArmorMenu.COSMETIC_SIZE; slotIndex++) {
            // The loop variable is copied into an effectively final local, so each lambda captures
            // its own slot index.
            int index = slotIndex;
            Component slotName = Component.translatable(
                    "screen.martialarts.wardrobe.slot." + SLOT_KEYS[index]);
            // The toggle sits 1 pixel lower than its slot and to its right: the slot border ends
            // at 35, and the toggle starts at 39.
            addRenderableWidget(new VisibilityButton(
                    left + VISIBILITY_X,
                    top + COSMETIC_Y + index * COSMETIC_STEP + 1,
                    index,
                    slotName,
                    button -> toggleVisibility(index)));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                  float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int left = leftPos;
        int top = topPos;
        // A shadow offset by 3 and 4 pixels is drawn first. Each later fill paints over the one
        // before it, so this order produces the nested bronze, jade and parchment border.
        graphics.fill(left + 3, top + 4, left + WIDTH + 3, top + HEIGHT + 4, MartialUiTheme.SHADOW);
        graphics.fill(left, top, left + WIDTH, top + HEIGHT, MartialUiTheme.CODEX_BRONZE);
        graphics.fill(left + 1, top + 1, left + WIDTH - 1, top + HEIGHT - 1,
                MartialUiTheme.CODEX_JADE_DEEP);
        graphics.fill(left + 3, top + 3, left + WIDTH - 3, top + HEIGHT - 3,
                MartialUiTheme.CODEX_PARCHMENT);
        graphics.fill(left + 6, top + 6, left + WIDTH - 6, top + 25,
                MartialUiTheme.CODEX_JADE_DARK);

        graphics.fill(left + 8, top + 26, left + WIDTH - 8, top + 113,
                MartialUiTheme.CODEX_PARCHMENT_DARK);
        graphics.fill(left + 10, top + 28, left + WIDTH - 10, top + 111,
                MartialUiTheme.CODEX_JADE_DEEP);
        graphics.fill(left + 12, top + 30, left + WIDTH - 12, top + 109,
                MartialUiTheme.CODEX_PARCHMENT);
        // The preview frame spans x 84 to 145 and has three inset rings; the entity is drawn
        // inside the innermost one.
        graphics.fill(left + 84, top + 29, left + 145, top + 108,
                MartialUiTheme.CODEX_BRONZE);
        graphics.fill(left + 86, top + 31, left + 143, top + 106,
                MartialUiTheme.CODEX_JADE_DARK);
        graphics.fill(left + 88, top + 33, left + 141, top + 104,
                MartialUiTheme.CODEX_PARCHMENT_DARK);
        InventoryScreen.extractEntityInInventoryFollowsMouse(
                graphics, left + 89, top + 34, left + 140, top + 103, 27,
                0.0625f, mouseX, mouseY, minecraft.player);
        // Two 1-pixel vertical rules at x 148 and 149 divide the preview from the text column that
        // starts at x 152.
        graphics.fill(left + 148, top + 34, left + 149, top + 103,
                MartialUiTheme.CODEX_PARCHMENT_DARK);
        graphics.fill(left + 149, top + 34, left + 150, top + 103,
                MartialUiTheme.CODEX_BRONZE);
        // The tray begins 4 pixels left of and 2 pixels above the first slot. It is 168 wide (9 ×
        // 18 + 6), and its height of 57 holds three 18-pixel rows. The hotbar tray starts at +56
        // and is 22 tall, around hotbar slots at +58.
        drawInventoryTray(graphics, left + INVENTORY_X - 4, top + INVENTORY_Y - 2,
                168, 57, false);
        drawInventoryTray(graphics, left + INVENTORY_X - 4, top + INVENTORY_Y + 56,
                168, 22, true);

        // These calls paint only the slot wells; the items appear wherever the menu's slots are
        // placed.
        for (int i = 0; i < CosmeticArmorMenu.COSMETIC_SIZE; i++) {
            drawSlot(graphics, left + COSMETIC_X, top + COSMETIC_Y + i * COSMETIC_STEP,
                    SlotStyle.WARDROBE);
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawSlot(graphics,
                        left + INVENTORY_X + col * 18,
                        top + INVENTORY_Y + row * 18,
                        SlotStyle.INVENTORY);
            }
        }
        for (int col = 0; col < 9; col++) {
            drawSlot(graphics, left + INVENTORY_X + col * 18, top + INVENTORY_Y + 58,
                    SlotStyle.HOTBAR);
        }

    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel origin, unlike the absolute positions used in
        // extractBackground.
        graphics.text(font, title, titleLabelX, titleLabelY,
                MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        graphics.text(font, Component.translatable("screen.martialarts.wardrobe.subtitle"),
                152, 34, MartialUiTheme.CODEX_CINNABAR, false);
        // The +4 offset centres the text in the 16-pixel slot row. x 58 lies right of the toggle,
        // which ends at 54.
        for (int i = 0; i < SLOT_KEYS.length; i++) {
            graphics.text(font,
                    Component.translatable("screen.martialarts.wardrobe.slot." + SLOT_KEYS[i]),
                    SLOT_LABEL_X, COSMETIC_Y + 4 + i * COSMETIC_STEP,
                    MartialUiTheme.CODEX_INK, false);
        }

        graphics.text(font, Component.translatable("screen.martialarts.wardrobe.no_stats"),
                152, 53, MartialUiTheme.CODEX_MUTED, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                MartialUiTheme.CODEX_INK, false);
    }

    /**
     * Clicks are ignored when there is no game mode or the index is out of range. The button id
     * sent is the cosmetic slot index itself.
     */
    private void toggleVisibility(int index) {
        if (minecraft != null && minecraft.gameMode != null
                && index >= 0 && index < CosmeticArmorMenu.COSMETIC_SIZE) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, index);
        }
    }

    private enum SlotStyle {
        WARDROBE,
        INVENTORY,
        HOTBAR
    }

    /**
     * The current container is closed before the vanilla inventory screen opens, so the wardrobe
     * menu is not left open behind it.
     */
    private void openPlayerInventory() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        minecraft.player.closeContainer();
        minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
    }

    private final class VisibilityButton extends Button {
        private final int slotIndex;
        private final Component slotName;
        /**
         * lastVisible caches the state behind the current message. initialized forces the first
         * refresh, because the default false would otherwise skip it for a slot that starts
         * hidden.
         */
        private boolean lastVisible;
        private boolean initialized;

        private VisibilityButton(int x, int y, int slotIndex, Component slotName,
                                 Button.OnPress onPress) {
        super(x, y, VISIBILITY_SIZE, VISIBILITY_SIZE, Component.empty(), onPress, DEFAULT_NARRATION);
            this.slotIndex = slotIndex;
            this.slotName = slotName;
            refreshState();
        }

        // Updates message and tooltip only when the visibility state changed.
        private boolean refreshState() {
            boolean visible = menu.isCosmeticVisible(slotIndex);
            // The message and tooltip are rebuilt only on a change, not every frame. For example,
            // a visible slot named "Head" gets the hide key formatted with that name.
            if (!initialized || visible != lastVisible) {
                Component action = Component.translatable(
                        visible ? VISIBILITY_HIDE_KEY : VISIBILITY_SHOW_KEY,
                        slotName);
                setMessage(action);
                setTooltip(Tooltip.create(action));
                lastVisible = visible;
                initialized = true;
            }
            return visible;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                       float partialTick) {
            // Refreshing on each frame picks up the new flag once the menu's state changes after a
            // click.
            boolean visible = refreshState();
            int x = getX();
            int y = getY();
            boolean hot = isHoveredOrFocused();

            // Layers: a shadow offset by 1 and 2 pixels, then a border that lights up when hovered
            // or focused, then a face whose colour shows the state.
            graphics.fill(x + 1, y + 2, x + VISIBILITY_SIZE + 1, y + VISIBILITY_SIZE + 2,
                    MartialUiTheme.CODEX_SHADOW);
            graphics.fill(x, y, x + VISIBILITY_SIZE, y + VISIBILITY_SIZE,
                    hot ? MartialUiTheme.CODEX_JADE_LIGHT : MartialUiTheme.CODEX_BRONZE);
            graphics.fill(x + 1, y + 1, x + VISIBILITY_SIZE - 1, y + VISIBILITY_SIZE - 1,
                    visible ? MartialUiTheme.CODEX_PARCHMENT_LIGHT
                            : MartialUiTheme.CODEX_ROW_ALT);
            int ink = visible ? MartialUiTheme.CODEX_JADE_DEEP
                    : MartialUiTheme.CODEX_MUTED;
            // The icon uses pixel offsets within the 15-pixel box. The open eye has outline rows
            // at 4 and 10, side walls at x 2 to 4 and 11 to 13, an iris from 5 to 10 and a pupil
            // from 7 to 9.
            if (visible) {
                // open eye
                graphics.fill(x + 4, y + 4, x + 11, y + 5, ink);
                graphics.fill(x + 2, y + 6, x + 4, y + 9, ink);
                graphics.fill(x + 11, y + 6, x + 13, y + 9, ink);
                graphics.fill(x + 4, y + 10, x + 11, y + 11, ink);
                graphics.fill(x + 5, y + 5, x + 10, y + 10,
                        MartialUiTheme.CODEX_JADE);
                graphics.fill(x + 7, y + 6, x + 9, y + 9,
                        MartialUiTheme.CODEX_JADE_DEEP);
            } else {
                // closed eye
                graphics.fill(x + 3, y + 7, x + 12, y + 9, ink);
                graphics.fill(x + 2, y + 6, x + 5, y + 7, ink);
                graphics.fill(x + 10, y + 6, x + 13, y + 7, ink);
                graphics.fill(x + 4, y + 9, x + 6, y + 10, ink);
                graphics.fill(x + 9, y + 9, x + 11, y + 10, ink);
            }
        }
    }

    /**
     * The tray is drawn as a bronze edge, then a jade ring inset 1 pixel, then a well inset 3
     * pixels (2 at the bottom), and finally a 1-pixel accent line along the top of the well. The
     * hotbar tray gets darker and cinnabar variants.
     */
    private static void drawInventoryTray(GuiGraphicsExtractor graphics, int x, int y,
                                          int width, int height, boolean hotbar) {
        graphics.fill(x, y, x + width, y + height, MartialUiTheme.CODEX_BRONZE);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                hotbar ? MartialUiTheme.CODEX_JADE_DARK
                        : MartialUiTheme.CODEX_JADE_DEEP);
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 2,
                hotbar ? MartialUiTheme.CODEX_ROW_ALT
                        : MartialUiTheme.CODEX_PARCHMENT_DARK);
        graphics.fill(x + 5, y + 3, x + width - 5, y + 4,
                hotbar ? MartialUiTheme.CODEX_CINNABAR
                        : MartialUiTheme.CODEX_JADE);
    }

    /**
     * Draws an 18-pixel border from x-1 to x+17 around a 16-pixel well, then a 1-pixel highlight
     * on the top and left inner edges. Only wardrobe slots get a cinnabar border.
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, SlotStyle style) {
        int border = style == SlotStyle.WARDROBE
                ? MartialUiTheme.CODEX_CINNABAR : MartialUiTheme.CODEX_BRONZE;
        int well = switch (style) {
            case WARDROBE -> MartialUiTheme.CODEX_ROW;
            case INVENTORY -> MartialUiTheme.CODEX_PARCHMENT_LIGHT;
            case HOTBAR -> MartialUiTheme.CODEX_ROW_ALT;
        };
        graphics.fill(x - 1, y - 1, x + 17, y + 17, border);
        graphics.fill(x, y, x + 16, y + 16, well);
        graphics.fill(x + 1, y + 1, x + 15, y + 2,
                style == SlotStyle.HOTBAR ? MartialUiTheme.CODEX_PARCHMENT_DARK
                        : MartialUiTheme.CODEX_PARCHMENT);
        graphics.fill(x + 1, y + 2, x + 2, y + 15,
                MartialUiTheme.CODEX_PARCHMENT_DARK);
    }
}
