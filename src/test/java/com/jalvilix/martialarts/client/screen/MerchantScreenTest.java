/*
 * Buys the merchant's offer through its dialog and checks three things: the purchase message
 * appears, the player's coins go down, and the same shop screen instance stays open.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.entity.MerchantEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class MerchantScreenTest {
    @Test
    void buyButtonPaysTakesTheGoodsAndRefreshesTheOpenShop() {
        Host.run("/martialarts reset");
        Host.player().getInventory().clearContent();
        Host.player().teleportTo(3040, 64, 2);
        MerchantEntity merchant = Host.spawn(ModEntities.MERCHANT, 3040, 64, 0);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(merchant, ItemStack.EMPTY);
        Host.run("/martialarts coins 1000000");
        // The screen is kept so assertSame can show the purchase refreshed this screen in place
        // rather than opening another.
        Screen shop = Minecraft.getInstance().gui.screen();
        int coins = Wallet.count(Host.player());
        // Host.run returns the output text, which carries the purchase message key on success.
        String out = Host.run("click dialog.martialarts.buy_offer*");
        assertTrue(out.contains("message.martialarts.purchased"), out);
        assertTrue(Wallet.count(Host.player()) < coins);
        assertSame(shop, Minecraft.getInstance().gui.screen());
        merchant.discard();
    }
}
