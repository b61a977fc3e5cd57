/*
 * Backpack container screen 176 px wide that builds its background from two slices of the
 * cultivation container texture, stacking the title strip and backpack rows above the player
 * inventory block.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.inventory.BackpackMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * A two-row backpack screen. Reuses the cultivation container texture
 * (top strip + player rows + hotbar).
 */
public class BackpackScreen extends AbstractContainerScreen<BackpackMenu> {

    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath(
            "martialarts", "textures/gui/cultivation_container.png");
    private static final int ROWS = 2;

    public BackpackScreen(BackpackMenu menu, Inventory playerInventory, Component title) {
        // Height 150 matches the drawn slices: 17 + 2 × 18 = 53 px top plus 96 px bottom.
        super(menu, playerInventory, title, 176, 150);
        // Places the inventory label 94 px above the bottom, at y 56, just below the backpack
        // rows.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Centers the texture within the screen.
        int xo = (this.width - this.imageWidth) / 2;
        int yo = (this.height - this.imageHeight) / 2;
        // Top (title strip + the backpack rows) — same region as the cultivation container.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, xo, yo, 0, 0,
                this.imageWidth, 17 + ROWS * 18, 256, 256);
        // Bottom (the player inventory + hotbar block at v=126) — same as the cultivation container.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, xo, yo + 17 + ROWS * 18, 0, 126,
                this.imageWidth, 96, 256, 256);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Labels are drawn without shadow in theme colors: title in light gold, inventory label
        // dimmed.
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY,
                MartialUiTheme.GOLD_LIGHT, false);
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
                MartialUiTheme.TEXT_DIM, false);
    }
}
