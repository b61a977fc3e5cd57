/*
 * Checks the coin wallet through its give, deduct, count and format entry points on the host's own
 * player, reading the coin piles back per kind. Each test starts from an emptied inventory, so
 * every balance comes only from the coins the test adds. The expected piles fit a base-9 ladder:
 * copper 1, silver 9, gold 81, platinum 729. The overflow test fills every slot with stone and
 * empties the inventory again afterwards, so later tests start clear.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.item.ModItems;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class WalletTest {
    /**
     * Returns the host player after clearing the whole inventory, so coins left over from an
     * earlier test cannot change any count.
     */
    private static ServerPlayer emptyHanded() {
        ServerPlayer dev = Host.player();
        dev.getInventory().clearContent();
        return dev;
    }

    /**
     * Returns the number of coins of each kind, largest first: platinum, gold, silver, copper.
     */
    private static int[] coins(ServerPlayer player) {
        Inventory inv = player.getInventory();
        return new int[] {inv.countItem(ModItems.PLATINUM_COIN.get()), inv.countItem(ModItems.GOLD_COIN.get()),
                inv.countItem(ModItems.SILVER_COIN.get()), inv.countItem(ModItems.COPPER_COIN.get())};
    }

    @Test
    void giveSplitsTheAmountIntoTheLargestCoins() {
        ServerPlayer dev = emptyHanded();
        Wallet.give(dev, 800);
        // With 800 = 1×729 + 7×9 + 8, the gold pile stays empty and the remainder goes to silver
        // and copper.
        assertEquals(List.of(1, 0, 7, 8), List.of(coins(dev)[0], coins(dev)[1], coins(dev)[2], coins(dev)[3]));
        assertEquals(800, Wallet.count(dev));
    }

    @Test
    void deductPaysTheChangeBackOrRefusesAShortBalance() {
        ServerPlayer dev = emptyHanded();
        dev.getInventory().add(new ItemStack(ModItems.GOLD_COIN.get(), 3));
        dev.getInventory().add(new ItemStack(Items.STONE, 5));
        // Three gold are worth 3×81 = 243, so paying 100 must break a gold coin and return change
        // worth 143.
        assertTrue(Wallet.deduct(dev, 100));
        assertEquals(143, Wallet.count(dev));
        int[] change = coins(dev);
        // 143 = 1×81 + 6×9 + 8, so the change comes back as one gold, six silver and eight copper,
        // and the stone stays untouched.
        assertEquals(List.of(0, 1, 6, 8), List.of(change[0], change[1], change[2], change[3]));
        assertEquals(5, dev.getInventory().countItem(Items.STONE));

        // A deduction one above the balance is refused and leaves the balance as it was; exactly
        // the balance empties the wallet.
        assertFalse(Wallet.deduct(dev, 144));
        assertEquals(143, Wallet.count(dev));
        assertTrue(Wallet.deduct(dev, 143));
        assertEquals(0, Wallet.count(dev));
    }

    @Test
    void coinsThatDoNotFitAreDroppedAtThePlayer() {
        ServerPlayer dev = emptyHanded();
        dev.setPos(1040.5, 70, 1040.5);
        Inventory inv = dev.getInventory();
        // Every slot holds a full stack of stone, so no coin can be added to the inventory.
        for (int i = 0; i < inv.getContainerSize(); i++) inv.setItem(i, new ItemStack(Items.STONE, 64));
        Wallet.give(dev, 10);
        assertEquals(0, Wallet.count(dev));
        // The 10 given (one silver and one copper) must lie on the ground in a box around the
        // player's position; each drop is discarded once counted.
        List<ItemEntity> dropped = dev.level().getEntitiesOfClass(ItemEntity.class, new AABB(1035, 60, 1035, 1046, 80, 1046));
        int copper = 0;
        int silver = 0;
        for (ItemEntity item : dropped) {
            if (item.getItem().getItem() == ModItems.COPPER_COIN.get()) copper += item.getItem().getCount();
            if (item.getItem().getItem() == ModItems.SILVER_COIN.get()) silver += item.getItem().getCount();
            item.discard();
        }
        assertEquals(1, silver);
        assertEquals(1, copper);
        inv.clearContent();
    }

    @Test
    void formatNamesEachCoinKind() {
        // 820 = 729 + 81 + 9 + 1 names all four kinds, 162 is two gold, 737 skips the empty kinds,
        // and zero prints as "0c".
        assertEquals("1p 1g 1s 1c", Wallet.format(820));
        assertEquals("2g", Wallet.format(162));
        assertEquals("1p 8c", Wallet.format(737));
        assertEquals("0c", Wallet.format(0));
    }
}
