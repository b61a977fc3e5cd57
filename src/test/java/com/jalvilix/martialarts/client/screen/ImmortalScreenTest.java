/*
 * Checks two actions in the immortal master's dialog. Learning cultivation must set the orthodox
 * path. Buying from the trade list must take one unit from that master's stock and put the item in
 * the player's inventory. Each action reopens the dialog by interacting with the master, and coins
 * are topped up only after the dialog is open.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.ImmortalTradeCatalog;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.entity.ImmortalMasterEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ImmortalScreenTest {
    @Test
    void learnSetsTheOrthodoxPathAndATradeSellsFromTheMastersStock() {
        Host.run("/martialarts reset");
        Host.player().getInventory().clearContent();
        Host.player().teleportTo(3090, 64, 2);
        ImmortalMasterEntity master = Host.spawn(ModEntities.IMMORTAL_MASTER, 3090, 64, 0);
        // Clearing the screen first means any screen seen after the interaction was opened by it.
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(master, ItemStack.EMPTY);
        Host.run("/martialarts coins 1000");
        // The trailing * lets the click match a button whose label has more after the key.
        String out = Host.run("click dialog.martialarts.immortal_learn*");
        MartialData data = MartialData.get(Host.player());
        assertTrue(data.cultivationLearned, out);
        assertEquals(MartialData.CultivationPath.ORTHODOX, data.cultivationPath);

        // Stock is read before buying so the check is relative: a stock of 5, for example, must
        // end at 4.
        int stock = master.tradeStockOf(ImmortalTradeCatalog.MEDITATION_CUSHION.id());
        // The learn click replaced the dialog, so the master is interacted with again before
        // trading.
        Host.interact(master, ItemStack.EMPTY);
        Host.run("/martialarts coins 1000");
        Host.run("click dialog.martialarts.immortal_trade");
        out = Host.run("click " + ImmortalTradeCatalog.MEDITATION_CUSHION.labelKey() + "*");
        assertTrue(out.contains("message.martialarts.purchased"), out);
        assertEquals(stock - 1, master.tradeStockOf(ImmortalTradeCatalog.MEDITATION_CUSHION.id()));
        assertEquals(1, Host.player().getInventory().countItem(ModItems.MEDITATION_CUSHION_ITEM.get()));
        // The master is discarded so it does not stay in the shared world for later tests.
        master.discard();
    }
}
