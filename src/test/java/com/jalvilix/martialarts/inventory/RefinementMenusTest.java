/*
 * Checks how the pill furnace and spirit forge menus route items and give back their output. Each
 * test places a station at its own x coordinate in the shared host level and opens it through
 * open(). It then moves items in one of two ways: by calling menu.clicked directly, or by sending
 * mouse clicks to the open screen through Host.run. The slot indices assume the station's slots
 * come first in the menu, followed by the player's inventory: 6 for the furnace and 4 for the
 * forge. Tests that leave a menu open close it, so the next test starts from the player's own
 * inventory menu.
 */
package com.jalvilix.martialarts.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.item.ModItems;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class RefinementMenusTest {
    /** Places the station, stands the player beside it with an empty inventory and opens it with an empty hand. */
    private static AbstractContainerMenu open(Supplier<? extends Block> station, BlockPos pos) {
        ServerPlayer player = Host.freshPlayer();
        Host.level().setBlockAndUpdate(pos, station.get().defaultBlockState());
        // The player stands two blocks south of the block's centre (z + 2.5), close enough for the
        // use to reach it.
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // The menu the use opens becomes player.containerMenu and is returned as is, so if nothing
        // opens, the caller's cast to the station menu fails.
        Host.useOn(ItemStack.EMPTY, pos);
        return player.containerMenu;
    }

    /** Shift-clicks main inventory slot 9, the first slot after the station's own. */
    private static void shiftClickFirstInventorySlot(AbstractContainerMenu menu, int stationSlots, ItemStack stack) {
        // The stack overwrites slot 9, and a stack that quick-move rejects stays there, which the
        // furnace test's third move checks.
        Host.player().getInventory().setItem(9, stack);
        menu.clicked(stationSlots, 0, ContainerInput.QUICK_MOVE, Host.player());
    }

    @Test
    void pillFurnaceShiftClickSendsFlamesToTheHeatSlotAndHerbsToTheIngredients() {
        // The x coordinates 4020, 4024, 4028 and 4032 keep each test's station apart from the
        // others.
        PillFurnaceMenu menu = (PillFurnaceMenu) open(ModBlocks.PILL_FURNACE, new BlockPos(4020, 64, 0));
        shiftClickFirstInventorySlot(menu, 6, new ItemStack(ModItems.EARTHHEART_FLAME.get()));
        assertTrue(menu.getSlot(2).getItem().is(ModItems.EARTHHEART_FLAME.get()));
        shiftClickFirstInventorySlot(menu, 6, new ItemStack(ModItems.GINSENG_YOUNG.get()));
        assertTrue(menu.getSlot(0).getItem().is(ModItems.GINSENG_YOUNG.get()));
        // With a flame already in heat slot 2, the expected result is that this flame stays put
        // rather than spilling into slot 0 or 1.
        shiftClickFirstInventorySlot(menu, 6, new ItemStack(ModItems.EARTHHEART_FLAME.get()));
        assertTrue(Host.player().getInventory().getItem(9).is(ModItems.EARTHHEART_FLAME.get()),
                "a second flame waits rather than falling into an ingredient slot");
        assertFalse(menu.getSlot(3).mayPlace(new ItemStack(ModItems.VIGOR_PILL.get())), "the result slot only gives");
        // Closing returns the player to the inventory menu before the next test.
        Host.player().closeContainer();
    }

    /** Clicks (or shift-clicks) the slot with that menu index where the open screen draws it (the launcher's "click X Y"). */
    private static void clickSlot(String click, int index) {
        // The cast fails unless a container screen is open, so this helper must follow open().
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().gui.screen();
        Slot slot = screen.getMenu().getSlot(index);
        // Slot x and y are relative to the screen's panel, so the left and top offsets are added
        // to get the point to click.
        Host.run(click + " " + (screen.getLeftPos() + slot.x) + " " + (screen.getTopPos() + slot.y));
    }

    @Test
    void pillFurnaceFilledByClicksMakesAPillThatAClickTakesAndEscapeReturns() {
        open(ModBlocks.PILL_FURNACE, new BlockPos(4028, 64, 0));
        ServerPlayer player = Host.player();
        Host.run("hold martialarts:iron_bark_root_young");
        // Menu index 33 is 6 station slots plus 27 main-inventory slots, i.e. the first hotbar
        // slot, where the held item is expected to be. Clicking it picks the root onto the cursor,
        // and clicking 0 drops it into the first ingredient slot.
        clickSlot("click", 33);
        clickSlot("click", 0);
        for (String item : List.of("martialarts:ginseng_young", "martialarts:earthheart_flame", "minecraft:sugar", "martialarts:common_rice_grain")) {
            Host.run("hold " + item);
            // Each held item is shift-clicked from the same hotbar slot, so quick-move decides its
            // station slot.
            clickSlot("shiftclick", 33);
        }
        // 240 ticks is the time allowed for the furnace to finish one pill.
        Host.run("tick 240");
        String screen = Host.run("screen");
        // The screen dump must name the furnace screen and list one vigor pill; the dump is also
        // the failure message.
        assertTrue(screen.contains("PillFurnaceScreen \"container.martialarts.pill_furnace\"") && screen.contains(": 1 martialarts:vigor_pill"), screen);
        // Clicking result slot 3 with an empty cursor lifts the pill onto the cursor, which the
        // next line checks.
        clickSlot("click", 3);
        assertTrue(player.containerMenu.getCarried().is(ModItems.VIGOR_PILL.get()));
        // Escape must close both the screen and the menu, and the pill held on the cursor must end
        // up in the inventory, not be lost.
        Host.run("esc");
        assertSame(player.inventoryMenu, player.containerMenu);
        assertNull(Minecraft.getInstance().gui.screen());
        assertEquals(1, player.getInventory().countItem(ModItems.VIGOR_PILL.get()), "the pill on the cursor goes back to the inventory");
    }

    @Test
    void aMenuOutOfReachClosesOnThePlayersTick() {
        assertInstanceOf(PillFurnaceMenu.class, open(ModBlocks.PILL_FURNACE, new BlockPos(4032, 64, 0)));
        // 4052 is 20 blocks east of the furnace at 4032, far enough that a single tick must close
        // the menu and its screen.
        Host.run("tp 4052 64 0");
        Host.run("tick");
        assertSame(Host.player().inventoryMenu, Host.player().containerMenu);
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void spiritForgeShiftClickSendsFlamesToTheHeatSlotAndMetalsToTheInputs() {
        SpiritForgeMenu menu = (SpiritForgeMenu) open(ModBlocks.SPIRIT_FORGE, new BlockPos(4024, 64, 0));
        // With 4 station slots, menu index 4 is main inventory slot 9.
        shiftClickFirstInventorySlot(menu, 4, new ItemStack(ModItems.STILLWATER_MOON_FLAME.get()));
        assertTrue(menu.getSlot(2).getItem().is(ModItems.STILLWATER_MOON_FLAME.get()));
        shiftClickFirstInventorySlot(menu, 4, new ItemStack(ModItems.MYTHRIL_INGOT.get()));
        assertTrue(menu.getSlot(0).getItem().is(ModItems.MYTHRIL_INGOT.get()));
        // Coal ends up in slot 1, next to the ingot in slot 0, while heat slot 2 already holds the
        // moon flame.
        shiftClickFirstInventorySlot(menu, 4, new ItemStack(Items.COAL));
        assertTrue(menu.getSlot(1).getItem().is(Items.COAL));
        // Result slot 3 accepts nothing placed into it, shown here with coal.
        assertFalse(menu.getSlot(3).mayPlace(new ItemStack(Items.COAL)));
        Host.player().closeContainer();
    }
}
