package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.CosmeticArmor;
import com.jalvilix.martialarts.core.CosmeticArmorData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import org.junit.jupiter.api.Test;

class CosmeticArmorScreenTest {
    @Test
    void inventoryWardrobeButtonOpensTheWardrobeWhoseEyeHidesASlot() {
        Minecraft mc = Minecraft.getInstance();
        Host.player().closeContainer();
        CosmeticArmor.set(Host.player(), CosmeticArmorData.EMPTY);
        mc.gui.setScreen(new InventoryScreen(mc.player));
        Host.run("click screen.martialarts.wardrobe.open");
        assertInstanceOf(CosmeticArmorScreen.class, mc.gui.screen());
        assertTrue(CosmeticArmor.get(Host.player()).headVisible());
        Host.run("click screen.martialarts.wardrobe.visibility.hide(screen.martialarts.wardrobe.slot.head)");
        assertFalse(CosmeticArmor.get(Host.player()).headVisible());
        Host.run("click container.inventory");
        assertInstanceOf(InventoryScreen.class, mc.gui.screen());
        Host.player().closeContainer();
        CosmeticArmor.set(Host.player(), CosmeticArmorData.EMPTY);
        mc.gui.setScreen(null);
    }
}
