/*
 * Checks that the demonic merchant turns away a freshly reset player and opens the shop once the
 * player's karma is -100. Here the merchant's test gate is karma, not the cultivation path, and
 * the closing reset restores the player's karma for later tests.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.MerchantScreen;
import com.jalvilix.martialarts.core.MartialData;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class DemonicMerchantEntityTest {
    @Test
    void tradesOnlyWithDemonicCustomers() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(5060, 64, 5012);
        DemonicMerchantEntity merchant = Host.spawn(ModEntities.DEMONIC_MERCHANT, 5060, 64, 5010);
        Minecraft.getInstance().gui.setScreen(null);
        String out = Host.capture(() -> Host.interact(merchant, ItemStack.EMPTY));
        assertTrue(out.contains("message.martialarts.demonic_merchant_rejects"), out);
        // A refusal opens no screen, which the cleared screen set beforehand makes visible.
        assertNull(Minecraft.getInstance().gui.screen());

        // Karma of -100 is the value set here for a customer the merchant accepts.
        MartialData.get(Host.player()).karma = -100;
        Host.interact(merchant, ItemStack.EMPTY);
        assertInstanceOf(MerchantScreen.class, Minecraft.getInstance().gui.screen());
        Host.run("/martialarts reset");
        merchant.discard();
    }
}
