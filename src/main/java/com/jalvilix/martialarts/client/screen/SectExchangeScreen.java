/*
 * Client screen for an exchange menu with nine priced cells in a 3x3 grid above the player
 * inventory. init adds a minus and a plus button to each cell, and updateButtons shows and enables
 * them only while the menu reports manager status, rechecking on every tick. A click sends a
 * button id to the server through the game mode's inventory button click. Labels show each cell's
 * price, coloured by whether the player's contribution covers it, along with the balance and a
 * role hint.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.inventory.SectExchangeMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class SectExchangeScreen extends AbstractContainerScreen<SectExchangeMenu> {
    /**
     * Filled by init with one minus and one plus button per cell, so updateButtons can toggle all
     * of them together.
     */
    private final List<Button> priceButtons = new ArrayList<>();

    public SectExchangeScreen(SectExchangeMenu menu, Inventory inventory, Component title) {
        // The 230 by 194 image size matches the panel drawn in extractBackground.
        super(menu, inventory, title, 230, 194);
        this.titleLabelX = 12;
        this.titleLabelY = 9;
        this.inventoryLabelX = 35;
        this.inventoryLabelY = 98;
    }

    @Override
    protected void init() {
        super.init();
        int left = getLeftPos();
        int top = getTopPos();
        for (int slot = 0; slot < 9; slot++) {
            // Copied into a per-iteration variable because the click lambdas need an effectively
            // final value.
            int target = slot;
            int column = slot % 3;
            int row = slot / 3;
            // Worked example: slot 4 gives column 1 and row 1, so cellX is left + 86 and y is top
            // + 48, one pixel below the cell's slot top.
            int cellX = left + 14 + column * 72;
            int y = top + 23 + row * 24 + 1;
            // Button ids: 0 + slot lowers the slot's price, 16 + slot raises it.
            Button minus = Button.builder(Component.literal("-"), ignored -> sendPriceButton(0 + target))
                    .bounds(cellX + 21, y, 12, 14)
                    .build();
            // Minus ids run 0 to 8 and plus ids 16 to 24, so the two ranges never overlap.
            Button plus = Button.builder(Component.literal("+"), ignored -> sendPriceButton(16 + target))
                    .bounds(cellX + 52, y, 12, 14)
                    .build();
            priceButtons.add(addRenderableWidget(minus));
            priceButtons.add(addRenderableWidget(plus));
        }
        updateButtons();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Rechecked every tick so a change in the menu's manager flag shows or hides the buttons
        // without reopening the screen.
        updateButtons();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int left = getLeftPos();
        int top = getTopPos();
        MartialUiTheme.drawPanel(graphics, left, top, 230, 194, MartialUiTheme.JADE);
        MartialUiTheme.drawInset(graphics, left + 8, top + 18, 214, 96, MartialUiTheme.JADE);
        MartialUiTheme.drawDivider(graphics, left + 12, top + 105, 206);
        for (int slot = 0; slot < 9; slot++) {
            int column = slot % 3;
            int row = slot / 3;
            drawSlot(graphics, left + 14 + column * 72, top + 23 + row * 24, MartialUiTheme.JADE);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, left + 35 + column * 18, top + 111 + row * 18, MartialUiTheme.GOLD_DARK);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, left + 35 + column * 18, top + 169, MartialUiTheme.GOLD_DARK);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, MartialUiTheme.GOLD_LIGHT, false);
        Component balance = Component.translatable("screen.martialarts.sect_exchange.balance", menu.contribution());
        // Right-aligned so the balance text always ends at x 218, whatever its width.
        graphics.text(font, balance, 218 - font.width(balance), titleLabelY, MartialUiTheme.GOOD, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, MartialUiTheme.TEXT_DIM, false);
        for (int slot = 0; slot < 9; slot++) {
            int column = slot % 3;
            int row = slot / 3;
            String price = Integer.toString(menu.price(slot));
            // Centres the price 42 pixels into the cell, in the gap between the minus button
            // (ending at 33) and the plus button (starting at 52).
            int x = 14 + column * 72 + 42 - font.width(price) / 2;
            int y = 23 + row * 24 + 4;
            // A price equal to the contribution counts as affordable and gets the GOOD colour.
            graphics.text(font, price, x, y, menu.contribution() >= menu.price(slot) ? MartialUiTheme.GOOD : MartialUiTheme.BAD, false);
        }
        graphics.text(font,
                Component.translatable(menu.isManager() ? "screen.martialarts.sect_exchange.manager_hint" : "screen.martialarts.sect_exchange.member_hint"),
                12, 89, MartialUiTheme.TEXT_DIM, false);
    }

    private void updateButtons() {
        boolean manager = menu.isManager();
        for (Button button : priceButtons) {
            button.visible = manager;
            button.active = manager;
        }
    }

    private void sendPriceButton(int id) {
        // The manager check is repeated here, so a click sends nothing once the flag is off, and
        // nothing is sent when there is no game mode.
        if (minecraft != null && minecraft.gameMode != null && menu.isManager()) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int border) {
        // Three nested fills draw a 20-pixel ink frame, an 18-pixel border in the given colour,
        // and a 16-pixel background at the slot position.
        graphics.fill(x - 2, y - 2, x + 18, y + 18, MartialUiTheme.INK);
        graphics.fill(x - 1, y - 1, x + 17, y + 17, border);
        graphics.fill(x, y, x + 16, y + 16, MartialUiTheme.BAR_BG);
    }
}
