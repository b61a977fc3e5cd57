/*
 * Puts on a storage ring holding one golden apple and checks that scrolling the client
 * StorageScreen moves the window of the server-side menu. The ring's contents are set as a
 * container component and the backpack key opens the screen. The server player's containerMenu is
 * read before and after one scroll step.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import org.junit.jupiter.api.Test;

class StorageScreenTest {
    @Test
    void scrollingTheWornRingsScreenPagesTheServerMenu() {
        ServerPlayer player = Host.player();
        // Closing any open container first makes the backpack key open a fresh menu.
        player.closeContainer();
        ItemStack ring = new ItemStack(ModItems.STORAGE_RING_HIGH.get());
        // There are 108 stored slots, all empty except index 9, the first slot of the second row
        // of nine.
        NonNullList<ItemStack> stored = NonNullList.withSize(108, ItemStack.EMPTY);
        stored.set(9, new ItemStack(Items.GOLDEN_APPLE));
        ring.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(stored));
        AccessorySlot.set(player, ring);
        Minecraft.getInstance().gui.setScreen(null);
        Host.run("key key.martialarts.open_backpack");
        StorageScreen screen = (StorageScreen) Minecraft.getInstance().gui.screen();
        // At the start menu slot 0 shows stored slot 0, which is empty.
        assertTrue(player.containerMenu.getSlot(0).getItem().isEmpty());
        // A vertical scroll of -1 moves one row down, so menu slot 0 then maps to stored slot 9.
        screen.mouseScrolled(0, 0, 0, -1);
        assertTrue(player.containerMenu.getSlot(0).getItem().is(Items.GOLDEN_APPLE), "one row down shows stored slot 9 first");
        player.closeContainer();
        // The accessory slot is emptied so later tests do not start with this ring.
        AccessorySlot.set(player, ItemStack.EMPTY);
    }
}
