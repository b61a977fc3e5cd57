/*
 * Checks the route from the inventory into the wardrobe and back. The test finds the wardrobe
 * button in the inventory by its printed position, clicks inside it, and checks that the
 * wardrobe's eye button hides the head slot in the stored cosmetic data. It then returns to the
 * inventory. The cosmetic data is set to EMPTY both before and after, so the head slot starts
 * visible and later tests see no change.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.CosmeticArmor;
import com.jalvilix.martialarts.core.CosmeticArmorData;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import org.junit.jupiter.api.Test;

class CosmeticArmorScreenTest {
    @Test
    void inventoryWardrobeButtonOpensTheWardrobeWhoseEyeHidesASlot() {
        Minecraft mc = Minecraft.getInstance();
        Host.player().closeContainer();
        CosmeticArmor.set(Host.player(), CosmeticArmorData.EMPTY);
        Host.run("inventory");
        // The "screen" command prints each button with its coordinates; the regex takes the two
        // numbers after "at" for the wardrobe button.
        Matcher button = Pattern.compile("\\[screen button] screen.martialarts.wardrobe.open at (\\d+) (\\d+)").matcher(Host.run("screen"));
        assertTrue(button.find());
        // The click lands one pixel right of and below the printed position, so that it falls
        // inside the button.
        Host.run("click " + (Integer.parseInt(button.group(1)) + 1) + " " + (Integer.parseInt(button.group(2)) + 1));
        assertInstanceOf(CosmeticArmorScreen.class, mc.gui.screen());
        assertTrue(Host.run("screen").contains("[screen text] screen.martialarts.wardrobe.subtitle"));
        assertTrue(CosmeticArmor.get(Host.player()).headVisible());
        Host.run("click screen.martialarts.wardrobe.visibility.hide(screen.martialarts.wardrobe.slot.head)");
        assertFalse(CosmeticArmor.get(Host.player()).headVisible());
        // Clicking the inventory label in the wardrobe returns to the player's InventoryScreen.
        Host.run("click container.inventory");
        assertInstanceOf(InventoryScreen.class, mc.gui.screen());
        Host.player().closeContainer();
        CosmeticArmor.set(Host.player(), CosmeticArmorData.EMPTY);
        mc.gui.setScreen(null);
    }
}
