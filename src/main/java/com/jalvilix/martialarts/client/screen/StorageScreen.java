/*
 * Draws a storage container whose panel grows 18px for each row the menu shows, built from the
 * texture's top section and its player-inventory section. When the menu reports hidden rows, a
 * proportional scrollbar is drawn at the right. Wheel scrolling changes a local rowOffset and
 * sends it through the game mode's inventory button click. The offset starts at 0 each time the
 * screen opens.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.inventory.StorageMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public class StorageScreen extends AbstractContainerScreen<StorageMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("martialarts", "textures/gui/cultivation_container.png");

    private final int rows;
    private final int maxRowOffset;
    private int rowOffset;

    public StorageScreen(StorageMenu menu, Inventory inventory, Component title) {
        // The height is 114 + 18 per row; for example, 3 rows give 168.
        super(menu, inventory, title, 176, 114 + menu.visibleRows() * 18);
        this.rows = menu.visibleRows();
        this.maxRowOffset = menu.maxRowOffset();
        // The inventory label sits 94px above the panel bottom, which keeps it in the same spot
        // inside the bottom texture section whatever the row count.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int xo = (width - imageWidth) / 2;
        int yo = (height - imageHeight) / 2;
        // The top blit takes a 17px title strip plus one 18px band per row. The second blit then
        // copies the 96px player-inventory section from v = 126 directly below it.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, xo, yo, 0.0f, 0.0f, imageWidth, rows * 18 + 17, 256, 256);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, xo, yo + rows * 18 + 17, 0.0f, 126.0f, imageWidth, 96, 256, 256);

        // This guard also keeps maxRowOffset from being a zero divisor in the thumb position.
        if (maxRowOffset > 0) {
            int trackX = xo + 169;
            int trackTop = yo + 18;
            int trackH = rows * 18;
            graphics.fill(trackX, trackTop, trackX + 6, trackTop + trackH, MartialUiTheme.INK);
            int totalRows = rows + maxRowOffset;
            // The thumb scales with the visible fraction but is never shorter than 15px. For
            // example, 6 rows with an offset limit of 6 give trackH 108, a thumb of 54 and travel
            // of 54, so rowOffset 3 puts the thumb 27px down.
            int thumbH = Math.max(15, trackH * rows / totalRows);
            int travel = trackH - thumbH;
            int thumbY = trackTop + travel * rowOffset / maxRowOffset;
            graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, MartialUiTheme.GOLD_DARK);
            // The lighter fill is one pixel narrower and shorter, which leaves a dark edge on the
            // right and bottom.
            graphics.fill(trackX, thumbY, trackX + 5, thumbY + thumbH - 1, MartialUiTheme.GOLD_LIGHT);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, MartialUiTheme.GOLD_LIGHT, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, MartialUiTheme.TEXT_DIM, false);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // While scrolling is possible, every wheel event is consumed, even at a limit. Each event
        // moves one row, and scrolling up moves toward offset 0.
        if (maxRowOffset > 0 && scrollY != 0) {
            int next = Math.max(0, Math.min(maxRowOffset, rowOffset - (int) Math.signum(scrollY)));
            if (next != rowOffset) {
                rowOffset = next;
                // The server reads the button id as the new row offset
                if (minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, rowOffset);
                }
            }
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }
}
