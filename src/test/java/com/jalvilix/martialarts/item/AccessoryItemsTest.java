/*
 * Tests the worn and carried accessory items: the backpack, the storage rings and the provision
 * gourd. Every test starts from fresh(), which empties the accessory slot. Items are used through
 * Host.use, and the test then checks which menu became player.containerMenu or what changed in the
 * item's CONTAINER component. The gourd tests drive automatic feeding with ticks of the host. They
 * reset the provisionGourdReadyAt field in MartialData so that only hunger decides whether the
 * gourd feeds.
 */
package com.jalvilix.martialarts.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.inventory.BackpackMenu;
import com.jalvilix.martialarts.inventory.ProvisionGourdMenu;
import com.jalvilix.martialarts.inventory.StorageMenu;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import org.junit.jupiter.api.Test;

class AccessoryItemsTest {
    private static ServerPlayer fresh() {
        ServerPlayer player = Host.freshPlayer();
        // An empty worn slot gives each test a known start; the sneak-use test relies on it,
        // because it checks exactly which stack is swapped in and out.
        AccessorySlot.set(player, ItemStack.EMPTY);
        return player;
    }

    @Test
    void backpackOpensItsVaultAndKeepsWhatIsPutIn() {
        ServerPlayer player = fresh();
        ItemStack backpack = new ItemStack(ModItems.BACKPACK.get());
        Host.use(backpack);
        BackpackMenu menu = assertInstanceOf(BackpackMenu.class, player.containerMenu);
        // Writing into menu slot 0 and then closing is enough: the assertion reads the bread back
        // from the backpack's CONTAINER component. getOrDefault turns a missing component into a
        // count of 0 instead of a null.
        menu.getSlot(0).set(new ItemStack(Items.BREAD, 5));
        player.closeContainer();
        assertEquals(5, backpack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).getStackInSlot(0).getCount());
    }

    @Test
    void sneakUseWearsTheAccessoryAndHandsBackTheWornOne() {
        ServerPlayer player = fresh();
        ItemStack ring = new ItemStack(ModItems.STORAGE_RING_LOW.get());
        AccessorySlot.set(player, ring);
        // Sneaking makes use wear the backpack instead of opening it. Host.capture collects the
        // output so the message key can be checked.
        player.setShiftKeyDown(true);
        ItemStack backpack = new ItemStack(ModItems.BACKPACK.get());
        String out = Host.capture(() -> Host.use(backpack));
        player.setShiftKeyDown(false);
        // assertSame checks identity: the very backpack stack is worn, and the ring stack that was
        // worn before is handed to the main hand.
        assertSame(backpack, AccessorySlot.get(player));
        assertSame(ring, player.getItemInHand(InteractionHand.MAIN_HAND));
        assertTrue(out.contains("message.martialarts.backpack_equipped"), out);

        // A second sneak-use, this time with the ring, puts the ring back in the accessory slot.
        player.setShiftKeyDown(true);
        Host.use(ring);
        player.setShiftKeyDown(false);
        assertSame(ring, AccessorySlot.get(player));
    }

    @Test
    void storageRingOpensAPagedViewOfItsSlots() {
        ServerPlayer player = fresh();
        Host.use(new ItemStack(ModItems.STORAGE_RING_HIGH.get()));
        StorageMenu menu = assertInstanceOf(StorageMenu.class, player.containerMenu);
        assertEquals(StorageMenu.MAX_VISIBLE_ROWS, menu.visibleRows());
        // The high ring has 108 slots, i.e. 12 rows of 9. Only MAX_VISIBLE_ROWS rows show at once,
        // so the scroll limit is 12 minus that cap. The low ring fits without scrolling, so its
        // offset is 0.
        assertEquals(108 / 9 - StorageMenu.MAX_VISIBLE_ROWS, menu.maxRowOffset());
        player.closeContainer();
        Host.use(new ItemStack(ModItems.STORAGE_RING_LOW.get()));
        assertEquals(0, ((StorageMenu) player.containerMenu).maxRowOffset());
    }

    @Test
    void provisionGourdOpensOnlyForACultivator() {
        ServerPlayer player = fresh();
        // The reset leaves the player without cultivation, so the gourd refuses to open. Learning
        // cultivation then lets it open.
        Host.run("/martialarts reset");
        Host.use(new ItemStack(ModItems.GLUTTONS_PROVISION_GOURD.get()));
        // Checked with instanceof because a refused use leaves some other menu in place, usually
        // the inventory menu.
        assertFalse(player.containerMenu instanceof ProvisionGourdMenu);
        Host.run("/martialarts cultivation learn");
        Host.use(new ItemStack(ModItems.GLUTTONS_PROVISION_GOURD.get()));
        assertInstanceOf(ProvisionGourdMenu.class, player.containerMenu);
        player.closeContainer();
    }

    @Test
    void provisionGourdFeedsAHungryCultivatorFromItsStore() {
        ServerPlayer player = fresh();
        Host.run("/martialarts reset");
        Host.run("/martialarts cultivation learn");
        ItemStack gourd = new ItemStack(ModItems.GLUTTONS_PROVISION_GOURD.get());
        gourd.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.BREAD, 3))));
        // The gourd sits in inventory slot 5, not in a hand, so feeding comes from the periodic
        // scan rather than from a use.
        player.getInventory().setItem(5, gourd);
        // A food level exactly at AUTO_FEED_FOOD_LEVEL counts as hungry. Setting ready-at to 0
        // clears the gourd's cooldown.
        player.getFoodData().setFoodLevel(ProvisionGourdItem.AUTO_FEED_FOOD_LEVEL);
        MartialData.get(player).provisionGourdReadyAt = 0;
        Host.run("tick " + ProvisionGourdItem.AUTO_FEED_SCAN_TICKS);
        // One scan period eats one bread, 3 to 2, and moves ready-at past the current game time.
        assertEquals(2, gourd.get(DataComponents.CONTAINER).getStackInSlot(0).getCount());
        assertTrue(MartialData.get(player).provisionGourdReadyAt > Host.level().getGameTime());

        // One point above the threshold, with the cooldown cleared again, the count must stay at
        // 2, so hunger alone decided.
        player.getFoodData().setFoodLevel(ProvisionGourdItem.AUTO_FEED_FOOD_LEVEL + 1);
        MartialData.get(player).provisionGourdReadyAt = 0;
        Host.run("tick " + ProvisionGourdItem.AUTO_FEED_SCAN_TICKS);
        assertEquals(2, gourd.get(DataComponents.CONTAINER).getStackInSlot(0).getCount(), "not hungry enough");
    }
}
