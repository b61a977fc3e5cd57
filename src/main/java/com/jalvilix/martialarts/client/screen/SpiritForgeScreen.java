/*
 * Draws the client GUI for a SpiritForgeMenu container as a 202x180 panel, centered on screen,
 * with two cyan slot frames, a vermilion heat slot with a heat mark, a gold slot frame on the
 * right and a progress indicator. All frames are placed as offsets from the panel's top-left
 * corner. Labels come from translation keys. The heat status line and its color are read from the
 * menu's heat code and heat power on every frame, so the screen keeps no state beyond label
 * positions.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.inventory.SpiritForgeMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class SpiritForgeScreen extends AbstractContainerScreen<SpiritForgeMenu> {
    public SpiritForgeScreen(SpiritForgeMenu menu, Inventory inventory, Component title) {
        // The panel size is passed to the base class, and the label coordinates set below are
        // relative to the panel origin, not to the screen.
        super(menu, inventory, title, 202, 180);
        titleLabelX = 12;
        titleLabelY = 5;
        inventoryLabelX = 20;
        inventoryLabelY = 92;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // This centers the panel; for example, a 480px-wide screen gives (480 - 202) / 2 = 139.
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        RefinementStationScreenDecor.drawFrame(graphics, left, top, MartialUiTheme.CYAN);
        RefinementStationScreenDecor.drawSlot(
                graphics,
                left + 40,
                top + 29,
                MartialUiTheme.CYAN,
                true);
        RefinementStationScreenDecor.drawSlot(
                graphics,
                left + 64,
                top + 29,
                MartialUiTheme.CYAN,
                true);
        RefinementStationScreenDecor.drawSlot(
                graphics,
                left + 52,
                top + 61,
                MartialUiTheme.VERMILION,
                true);
        // The heat mark uses the same offsets as the heat slot and is drawn after it, so it sits
        // on top of that slot frame.
        RefinementStationScreenDecor.drawHeatMark(
                graphics,
                left + 52,
                top + 61,
                menu.heatCode());
        RefinementStationScreenDecor.drawSlot(
                graphics,
                left + 150,
                top + 39,
                MartialUiTheme.GOLD_LIGHT,
                true);
        // Only the panel origin is passed here, so where the bar appears is decided inside the
        // decor helper.
        RefinementStationScreenDecor.drawProgress(
                graphics,
                left,
                top,
                menu.cookProgress(),
                MartialUiTheme.CYAN);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, MartialUiTheme.CYAN, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, MartialUiTheme.TEXT_DIM, false);
        // Each label's x matches its slot's x offset, and its y is 12px above the slot top (29 -
        // 17 = 12).
        drawSlotLabel(graphics, Component.translatable("gui.martialarts.refinement.input_a.short"), 40, 17, MartialUiTheme.CYAN);
        drawSlotLabel(graphics, Component.translatable("gui.martialarts.refinement.input_b.short"), 64, 17, MartialUiTheme.CYAN);
        drawSlotLabel(graphics, Component.translatable("gui.martialarts.refinement.heat.short"), 52, 49, MartialUiTheme.VERMILION);
        // The status is clipped to imageWidth - 24 = 178px so it keeps 12px margins on both sides,
        // and it turns GOOD-colored only while heat power is positive.
        String status = RefinementStationScreenDecor.heatStatus(menu.heatCode(), menu.heatPower()).getString();
        graphics.text(font, font.plainSubstrByWidth(status, imageWidth - 24), 12, 80,
                menu.heatPower() > 0 ? MartialUiTheme.GOOD : MartialUiTheme.TEXT_DIM, false);
    }

    /**
     * Centering uses integer division; a 10px label gives x = slotX + 3, and a label wider than
     * 16px gets a negative shift that spreads it past both slot edges.
     */
    private void drawSlotLabel(GuiGraphicsExtractor graphics, Component label, int slotX, int y, int color) {
        // Center the label over a 16px slot
        int x = slotX + (16 - font.width(label)) / 2;
        graphics.text(font, label, x, y, color, false);
    }
}
