/*
 * Tests the village merchant: a click opens the shop, and the sell tab buys spirit boar meat and
 * pays for it in coins. The sale test sets up the stock, then drives the shop screen with text
 * clicks and checks the inventory and the wallet afterwards. It clears the screen and resets the
 * player at the end.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.MerchantScreen;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.item.ModItems;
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

    @Test
    void theSellTabBuysSpiritBoarMeat() {
        Host.run("/martialarts reset");
        Host.freshPlayer().teleportTo(5060, 64, 5012);
        MerchantEntity merchant = Host.spawn(ModEntities.MERCHANT, 5060, 64, 5010);
        // The stock is refreshed first and the meat order restored, so the buy order is open
        // whatever earlier tests did to it.
        merchant.refreshStockIfNewDay();
        merchant.restoreOne("village.buy_lesser_beast_meats");
        Host.interact(merchant, ItemStack.EMPTY);
        // The meat is added after the shop opens, and four pieces match the "4x" named in the
        // offer clicked below.
        Host.player().getInventory().add(new ItemStack(ModItems.SPIRIT_BOAR_MEAT.get(), 4));
        // The clicks move to the sell page, go one page on, and pick the lesser-beast-meat offer.
        Host.run("click merchant.martialarts.page.sell");
        Host.run("click >");
        Host.run("click dialog.martialarts.sell_offer(4x merchant.martialarts.order.lesser_beast_meats*");
        Host.run("tick 1");
        assertEquals(0, Host.player().getInventory().countItem(ModItems.SPIRIT_BOAR_MEAT.get()));
        // All four pieces are taken, and the wallet then holds 9.
        assertEquals(9, Wallet.count(Host.player()));
        Minecraft.getInstance().gui.setScreen(null);
        Host.freshPlayer();
        merchant.discard();
    }
}
