/*
 * Draws a pill furnace container screen over a 202x180 image: a vermilion frame, four ingredient
 * slots in two coloured pairs, a heat slot with a heat mark, an output slot and a progress bar,
 * all through RefinementStationScreenDecor. Labels above the slots and a heat status line are
 * drawn in image-relative coordinates. Heat code, heat power and cook progress are read from the
 * menu on each frame, so the screen keeps no state of its own.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.inventory.PillFurnaceMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class PillFurnaceScreen extends AbstractContainerScreen<PillFurnaceMenu> {
    public PillFurnaceScreen(PillFurnaceMenu menu, Inventory inv, Component title) {
        // The 202x180 size is used by the superclass to centre the image; the label positions
        // below are relative to it.
        super(menu, inv, title, 202, 180);
        this.titleLabelX = 12;
        this.titleLabelY = 5;
        this.inventoryLabelX = 20;
        this.inventoryLabelY = 92;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        super.extractBackground(g, mx, my, partialTick);
        // Centres the image, e.g. a 480-wide screen gives left = (480 - 202) / 2 = 139.
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        RefinementStationScreenDecor.drawFrame(g, left, top, MartialUiTheme.VERMILION);

        // The top pair is jade and the bottom pair is gold, 24 pixels apart across and 22 down,
        // matching the labels at y 16 and y 69.
        RefinementStationScreenDecor.drawSlot(g, left + 34, top + 28, MartialUiTheme.JADE, true);
        RefinementStationScreenDecor.drawSlot(g, left + 58, top + 28, MartialUiTheme.JADE, true);
        RefinementStationScreenDecor.drawSlot(g, left + 34, top + 50, MartialUiTheme.GOLD, true);
        RefinementStationScreenDecor.drawSlot(g, left + 58, top + 50, MartialUiTheme.GOLD, true);
        RefinementStationScreenDecor.drawSlot(g, left + 82, top + 51, MartialUiTheme.VERMILION, true);
        RefinementStationScreenDecor.drawHeatMark(g, left + 82, top + 51, menu.heatCode());
        RefinementStationScreenDecor.drawSlot(g, left + 150, top + 39, MartialUiTheme.GOLD_LIGHT, true);
        RefinementStationScreenDecor.drawProgress(g, left, top, menu.cookProgress(), MartialUiTheme.VERMILION);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.text(this.font, this.title, this.titleLabelX, this.titleLabelY, MartialUiTheme.GOLD_LIGHT, false);
        g.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, MartialUiTheme.TEXT_DIM, false);
        drawSlotLabel(g, Component.translatable("gui.martialarts.alchemy.role.sovereign.short"), 34, 16, MartialUiTheme.JADE);
        drawSlotLabel(g, Component.translatable("gui.martialarts.alchemy.role.minister.short"), 58, 16, MartialUiTheme.JADE);
        drawSlotLabel(g, Component.translatable("gui.martialarts.alchemy.role.assistant.short"), 34, 69, MartialUiTheme.GOLD_LIGHT);
        drawSlotLabel(g, Component.translatable("gui.martialarts.alchemy.role.envoy.short"), 58, 69, MartialUiTheme.GOLD_LIGHT);
        drawSlotLabel(g, Component.translatable("gui.martialarts.refinement.heat.short"), 82, 39, MartialUiTheme.VERMILION);
        String status = RefinementStationScreenDecor.heatStatus(menu.heatCode(), menu.heatPower()).getString();
        // The status is cut to 178 pixels without an ellipsis and uses the GOOD colour only while
        // heat power is positive.
        g.text(font, font.plainSubstrByWidth(status, 178), 12, 80, menu.heatPower() > 0 ? MartialUiTheme.GOOD : MartialUiTheme.TEXT_DIM, false);
    }

    private void drawSlotLabel(GuiGraphicsExtractor g, Component label, int slotX, int y, int color) {
        // Centres the label over a 16-pixel slot, e.g. width 10 at slot 34 gives x 37; wider
        // labels get a negative offset, so width 20 gives x 32.
        int x = slotX + (16 - font.width(label)) / 2;
        g.text(font, label, x, y, color, false);
    }
}
