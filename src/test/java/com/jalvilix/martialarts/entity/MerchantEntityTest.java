package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.MerchantScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class MerchantEntityTest {
    @Test
    void interactingOpensTheShop() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(5050, 64, 5012);
        MerchantEntity merchant = Host.spawn(ModEntities.MERCHANT, 5050, 64, 5010);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(merchant, ItemStack.EMPTY);
        assertInstanceOf(MerchantScreen.class, Minecraft.getInstance().gui.screen());
        merchant.discard();
    }
}
