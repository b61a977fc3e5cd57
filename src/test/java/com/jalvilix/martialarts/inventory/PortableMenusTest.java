/*
 * Exercises the portable container menus: backpack, storage ring, provision gourd and cosmetic
 * armor wardrobe. Each test starts from a fresh player with an empty accessory slot. It opens a
 * menu by using an item or by sending a key or open packet. It then drives the menu with clicks,
 * quick moves and menu buttons, and reads back the item's CONTAINER component or the player's
 * stored data.
 */
package com.jalvilix.martialarts.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.CosmeticArmor;
import com.jalvilix.martialarts.core.CosmeticArmorData;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.Payloads;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

class PortableMenusTest {
    /**
     * The accessory slot is emptied as well, so no worn ring is left for the backpack key to open.
     */
    private static ServerPlayer fresh() {
        ServerPlayer player = Host.freshPlayer();
        AccessorySlot.set(player, ItemStack.EMPTY);
        return player;
    }

    /**
     * An item whose contents were never set has no CONTAINER component, so EMPTY is returned in
     * place of a missing value.
     */
    private static ItemContainerContents contents(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
    }

    @Test
    void backpackSlotRules() {
        ServerPlayer player = fresh();
        player.getInventory().setItem(9, new ItemStack(Items.BREAD, 4));
        player.getInventory().setItem(10, new ItemStack(ModItems.STORAGE_RING_LOW.get()));
        ItemStack backpack = new ItemStack(ModItems.BACKPACK.get());
        Host.use(backpack);
        BackpackMenu menu = (BackpackMenu) player.containerMenu;
        assertFalse(menu.getSlot(0).mayPlace(new ItemStack(ModItems.STORAGE_RING_LOW.get())), "accessories stay out");
        // Menu slots run container first, then 27 main inventory slots, then the hotbar. So
        // BackpackMenu.SIZE is inventory slot 9 (the bread) and SIZE + 1 is slot 10 (the ring).
        menu.clicked(BackpackMenu.SIZE, 0, ContainerInput.QUICK_MOVE, player);
        menu.clicked(BackpackMenu.SIZE + 1, 0, ContainerInput.QUICK_MOVE, player);
        assertEquals(4, menu.getSlot(0).getItem().getCount());
        assertTrue(player.getInventory().getItem(10).is(ModItems.STORAGE_RING_LOW.get()), "the ring is not shift-moved in");
        int heldSlot = BackpackMenu.SIZE + 27 + player.getInventory().getSelectedSlot();
        assertFalse(menu.getSlot(heldSlot).mayPickup(player), "the open backpack's own slot is locked");
        player.closeContainer();
        // Closing writes the menu back into the item: all four bread sit in stored slot 0.
        assertEquals(4, contents(backpack).getStackInSlot(0).getCount());
    }

    @Test
    void theBackpacksScreenIsHeadedByItsName() {
        fresh();
        Host.run("hold martialarts:backpack");
        Host.run("use");
        String screen = Host.run("screen");
        assertTrue(screen.contains("BackpackScreen \"item.martialarts.backpack\""), screen);
        Host.run("esc");
    }

    @Test
    void aBackpackChangedElsewhereClosesItsMenuWithoutOverwriting() {
        ServerPlayer player = fresh();
        ItemStack backpack = new ItemStack(ModItems.BACKPACK.get());
        Host.use(backpack);
        BackpackMenu menu = (BackpackMenu) player.containerMenu;
        ItemContainerContents elsewhere = ItemContainerContents.fromItems(List.of(new ItemStack(Items.COOKED_BEEF)));
        backpack.set(DataComponents.CONTAINER, elsewhere);
        // A click made after the item's contents changed from outside closes the menu and keeps
        // the outside contents instead of writing the menu's copy over them.
        menu.clicked(0, 0, ContainerInput.PICKUP, player);
        assertSame(player.inventoryMenu, player.containerMenu);
        assertEquals(elsewhere, contents(backpack));
    }

    @Test
    void storageRingScrollButtonPagesThroughTheWholeStore() {
        ServerPlayer player = fresh();
        ItemStack ring = new ItemStack(ModItems.STORAGE_RING_HIGH.get());
        // The store holds 108 slots. Button 6 is a row offset of 6 × 9 = 54 slots, so view slot 6
        // shows stored slot 60 and view slot 0 writes to stored slot 54.
        NonNullList<ItemStack> stored = NonNullList.withSize(108, ItemStack.EMPTY);
        stored.set(60, new ItemStack(Items.GOLDEN_APPLE, 2));
        ring.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(stored));
        Host.use(ring);
        StorageMenu menu = (StorageMenu) player.containerMenu;
        assertTrue(menu.getSlot(6).getItem().isEmpty());
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, 6);
        assertTrue(menu.getSlot(6).getItem().is(Items.GOLDEN_APPLE), "row offset 6 shows stored slot 60 in view slot 6");
        menu.getSlot(0).set(new ItemStack(Items.BREAD));
        assertTrue(contents(ring).getStackInSlot(54).is(Items.BREAD));
        assertTrue(contents(ring).getStackInSlot(60).is(Items.GOLDEN_APPLE));
        // The button one past maxRowOffset is refused.
        assertFalse(menu.clickMenuButton(player, menu.maxRowOffset() + 1), "offsets past the last page are refused");
        player.closeContainer();
    }

    @Test
    void provisionGourdTakesOnlyFoodUpToFourPerSlot() {
        ServerPlayer player = fresh();
        Host.run("/martialarts cultivation learn");
        Host.use(new ItemStack(ModItems.GLUTTONS_PROVISION_GOURD.get()));
        ProvisionGourdMenu menu = (ProvisionGourdMenu) player.containerMenu;
        assertFalse(menu.getSlot(0).mayPlace(new ItemStack(Items.STONE)));
        player.getInventory().setItem(9, new ItemStack(Items.BREAD, 10));
        // Quick-moving ten bread fills the gourd at four per slot: 4, 4, then the last 2.
        menu.clicked(ProvisionGourdMenu.SIZE, 0, ContainerInput.QUICK_MOVE, player);
        assertEquals(4, menu.getSlot(0).getItem().getCount());
        assertEquals(4, menu.getSlot(1).getItem().getCount());
        assertEquals(2, menu.getSlot(2).getItem().getCount());
        player.closeContainer();
    }

    @Test
    void backpackKeyOpensTheWornAccessoryAndUnequipsIt() {
        ServerPlayer player = fresh();
        AccessorySlot.set(player, new ItemStack(ModItems.STORAGE_RING_LOW.get()));
        // The payload flag false opens the worn ring's menu; true, sent next, unequips it.
        ClientPacketDistributor.sendToServer(new Payloads.BackpackKeyPayload(false));
        Host.run("tick 1");
        assertInstanceOf(StorageMenu.class, player.containerMenu);
        String out = Host.capture(() -> ClientPacketDistributor.sendToServer(new Payloads.BackpackKeyPayload(true)));
        Host.run("tick 1");
        assertTrue(out.contains("message.martialarts.ring_unequipped"), out);
        assertSame(player.inventoryMenu, player.containerMenu, "unequipping closes the menu that locks the slot");
        assertTrue(AccessorySlot.get(player).isEmpty());
        // The unequipped ring goes back into the inventory as one item.
        assertEquals(1, player.getInventory().countItem(ModItems.STORAGE_RING_LOW.get()));
    }

    @Test
    void cosmeticWardrobeTakesOneFittingPieceAndTogglesVisibility() {
        ServerPlayer player = fresh();
        // Cosmetic data is reset first so every piece starts out empty.
        CosmeticArmor.set(player, CosmeticArmorData.EMPTY);
        ClientPacketDistributor.sendToServer(new Payloads.OpenCosmeticArmorPayload(true));
        Host.run("tick 1");
        CosmeticArmorMenu menu = assertInstanceOf(CosmeticArmorMenu.class, player.containerMenu);
        // The head slot's index is also the menu button id that toggles that slot's visibility.
        int head = CosmeticArmor.indexOf(EquipmentSlot.HEAD);
        assertFalse(menu.getSlot(head).mayPlace(new ItemStack(ModItems.SPIRITSTEEL_BOOTS.get())));
        player.getInventory().setItem(9, new ItemStack(ModItems.SPIRITSTEEL_HELMET.get()));
        // INVENTORY_START is inventory slot 9, where the helmet sits; quick-moving it puts the
        // helmet into the head slot, the one it fits.
        menu.clicked(CosmeticArmorMenu.INVENTORY_START, 0, ContainerInput.QUICK_MOVE, player);
        assertTrue(CosmeticArmor.get(player).head().is(ModItems.SPIRITSTEEL_HELMET.get()));
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, head);
        assertFalse(menu.isCosmeticVisible(head));
        assertFalse(CosmeticArmor.get(player).headVisible());
        player.closeContainer();
    }
}
