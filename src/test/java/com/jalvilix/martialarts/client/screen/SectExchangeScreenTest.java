/*
 * Opens a sect exchange block as its sect's founder and checks the manager's price buttons and the
 * label layout of SectExchangeScreen. openExchange founds a sect through SectScreenTest.foundSect,
 * places the exchange three blocks south of the core and uses it, so the screen is open and its
 * block entity is returned. The layout test captures each text call with its y coordinate. It then
 * checks the hint and the inventory label against each other and against the first nine menu
 * slots.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.SectExchangeBlockEntity;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class SectExchangeScreenTest {
    @Test
    void managerPriceButtonsRaiseAndLowerTheSlotPrice() {
        // Each test uses its own core position, so the two exchanges sit at separate places.
        SectExchangeBlockEntity exchange = openExchange(new BlockPos(3250, 64, 0));
        int price = exchange.price(0);

        // The + and - buttons change slot 0's price by one step each, so for example 10 goes to 11
        // and back to 10.
        Host.run("click +");
        assertEquals(price + 1, exchange.price(0));
        Host.run("click -");
        assertEquals(price, exchange.price(0));
        // Closing the container leaves no menu open for the next test.
        Host.player().closeContainer();
    }

    @Test
    void hintAndInventoryLabelHaveTheirOwnLinesBelowTheExchangeSlots() {
        openExchange(new BlockPos(3300, 64, 0));
        SectExchangeScreen screen = (SectExchangeScreen) Minecraft.getInstance().gui.screen();
        Map<String, Integer> lines = new HashMap<>();
        // The anonymous extractor overrides only text and records each string with its y; a string
        // drawn twice keeps its last y.
        screen.extractLabels(new GuiGraphicsExtractor() {
            @Override
            public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
                lines.put(text.getString(), y);
            }
        }, 0, 0);
        int hint = lines.get("screen.martialarts.sect_exchange.manager_hint");
        int inventory = lines.get("container.inventory");
        // Nine pixels is taken as one line of text, so the two labels must be at least a line
        // apart.
        assertTrue(Math.abs(hint - inventory) >= 9, "hint at " + hint + ", inventory label at " + inventory);
        // The first nine menu slots are the exchange slots the labels must stay clear of.
        for (Slot slot : screen.getMenu().slots.subList(0, 9)) {
            // A slot is drawn in a 20-pixel frame from two pixels above it.
            for (int line : new int[] {hint, inventory}) {
                // Each text line must lie wholly below the frame bottom at slot.y + 18 or wholly
                // above the frame top at slot.y - 2. For a slot at y 20, any text with y from 10
                // to 37 fails.
                assertTrue(line >= slot.y + 18 || line + 9 <= slot.y - 2, "text at " + line + " over the slot at " + slot.y);
            }
        }
        Host.player().closeContainer();
    }

    /** Dev founds a sect, places its exchange and opens it. */
    private static SectExchangeBlockEntity openExchange(BlockPos core) {
        SectScreenTest.foundSect(core, "Bamboo Ledger");
        BlockPos pos = core.south(3);
        BlockState state = ModBlocks.SECT_EXCHANGE.get().defaultBlockState();
        Host.level().setBlockAndUpdate(pos, state);
        // setBlockAndUpdate does not run placement, so setPlacedBy is called with the player to
        // give the block a placer as a real placement would.
        state.getBlock().setPlacedBy(Host.level(), pos, state, Host.player(), new ItemStack(ModBlocks.SECT_EXCHANGE.get()));
        Minecraft.getInstance().gui.setScreen(null);
        // The screen was cleared first, so the screen check below shows that this empty-hand use
        // opened the exchange.
        Host.useOn(ItemStack.EMPTY, pos);
        assertInstanceOf(SectExchangeScreen.class, Minecraft.getInstance().gui.screen());
        // The block entity at the position is cast to the exchange type whose prices the tests
        // read.
        return (SectExchangeBlockEntity) Host.level().getBlockEntity(pos);
    }
}
