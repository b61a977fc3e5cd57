/*
 * Displays the provision gourd container as a 176x132 panel. The background is stitched from two
 * slices of a shared texture: a 35 px top strip and a 96 px inventory section. Titles are drawn
 * over it in theme colours.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.inventory.ProvisionGourdMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public final class ProvisionGourdScreen extends AbstractContainerScreen<ProvisionGourdMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("martialarts", "textures/gui/cultivation_container.png");

    public ProvisionGourdScreen(ProvisionGourdMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 132);
        // Moves the inventory label up to sit just below the 35 px top strip.
        this.inventoryLabelY = 38;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        // Copies texture rows 0..34 for the top strip, then rows 126..221 placed directly beneath
        // it.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, left, top, 0.0F, 0.0F, imageWidth, 35, 256, 256);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, left, top + 35, 0.0F, 126.0F, imageWidth, 96, 256, 256);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Both labels are drawn without shadow, the title in gold and the inventory caption
        // dimmed.
        graphics.text(font, title, titleLabelX, titleLabelY, MartialUiTheme.GOLD_LIGHT, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, MartialUiTheme.TEXT_DIM, false);
    }
}
