package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.SectExchangeBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class SectExchangeScreenTest {
    @Test
    void managerPriceButtonsRaiseAndLowerTheSlotPrice() {
        BlockPos core = new BlockPos(3250, 64, 0);
        SectScreenTest.foundSect(core, "Bamboo Ledger");
        BlockPos pos = core.south(3);
        BlockState state = ModBlocks.SECT_EXCHANGE.get().defaultBlockState();
        Host.level().setBlockAndUpdate(pos, state);
        state.getBlock().setPlacedBy(Host.level(), pos, state, Host.player(), new ItemStack(ModBlocks.SECT_EXCHANGE.get()));
        SectExchangeBlockEntity exchange = (SectExchangeBlockEntity) Host.level().getBlockEntity(pos);
        int price = exchange.price(0);

        Minecraft.getInstance().gui.setScreen(null);
        Host.useOn(ItemStack.EMPTY, pos);
        assertInstanceOf(SectExchangeScreen.class, Minecraft.getInstance().gui.screen());
        Host.run("click +");
        assertEquals(price + 1, exchange.price(0));
        Host.run("click -");
        assertEquals(price, exchange.price(0));
        Host.player().closeContainer();
    }
}
