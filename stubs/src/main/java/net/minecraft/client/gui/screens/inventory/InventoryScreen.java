// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"), 176, 166);
    }

    /** Draws the entity in the box, turned towards the mouse; drawing does nothing here. */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1,
            int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }

    /** Draws the entity in the box, turned by the given angles; drawing does nothing here. */
    public static void renderEntityInInventoryFollowsAngle(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1,
            int scale, float yOffset, float angleX, float angleY, LivingEntity entity) {
    }
}
