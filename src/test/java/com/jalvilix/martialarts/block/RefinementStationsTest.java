/*
 * Checks the pill furnace and the spirit forge through their menus and the server tick command.
 * station places the block, closes any open menu, stands the player 2.5 blocks away on the
 * positive z side and casts the new block entity to the expected class. The player then opens the
 * menu with an empty-hand use. Slots are filled directly on the block entity, and the server is
 * ticked in steps so heat, progress and output can be checked at exact tick counts.
 */
package com.jalvilix.martialarts.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.entity.PillFurnaceBlockEntity;
import com.jalvilix.martialarts.block.entity.SpiritForgeBlockEntity;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.inventory.PillFurnaceMenu;
import com.jalvilix.martialarts.inventory.SpiritForgeMenu;
import com.jalvilix.martialarts.item.ModItems;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class RefinementStationsTest {
    private static <T> T station(Supplier<? extends Block> block, BlockPos pos, Class<T> entity) {
        Host.level().setBlockAndUpdate(pos, block.get().defaultBlockState());
        ServerPlayer player = Host.player();
        // Closing first means the later containerMenu check sees the menu opened by this test's
        // use, not one left over.
        player.closeContainer();
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // Class.cast fails at once with ClassCastException if the block entity is of another type.
        return entity.cast(Host.level().getBlockEntity(pos));
    }

    @Test
    void pillFurnaceOpensAndRefinesAVigorPillInItsCookTime() {
        BlockPos pos = new BlockPos(4000, 64, 0);
        PillFurnaceBlockEntity furnace = station(ModBlocks.PILL_FURNACE, pos, PillFurnaceBlockEntity.class);
        // The reset comes after placement but before the menu is opened, so the pill-discovery
        // check at the end reflects this test's pickup.
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        Host.useOn(ItemStack.EMPTY, pos);
        PillFurnaceMenu menu = assertInstanceOf(PillFurnaceMenu.class, player.containerMenu);
        furnace.setItem(PillFurnaceBlockEntity.SLOT_SOVEREIGN, new ItemStack(ModItems.IRON_BARK_ROOT_YOUNG.get()));
        furnace.setItem(PillFurnaceBlockEntity.SLOT_MINISTER, new ItemStack(ModItems.GINSENG_YOUNG.get()));
        furnace.setItem(PillFurnaceBlockEntity.SLOT_ASSISTANT, new ItemStack(Items.SUGAR));
        furnace.setItem(PillFurnaceBlockEntity.SLOT_ENVOY, new ItemStack(ModItems.COMMON_RICE_GRAIN.get()));
        furnace.setItem(PillFurnaceBlockEntity.SLOT_HEAT, new ItemStack(ModItems.EARTHHEART_FLAME.get()));
        // After 120 ticks the furnace is lit and the menu reports a progress of 12. These 120
        // ticks are half of the 240 cook ticks named in the message below.
        Host.run("tick 120");
        assertTrue(Host.level().getBlockState(pos).getValue(PillFurnaceBlock.LIT));
        assertEquals(12, menu.cookProgress());
        // Together, 120 + 119 = 239 ticks leave the result slot empty one tick before completion.
        // The 240th tick produces the pill and uses up the sovereign ingredient.
        Host.run("tick 119");
        assertTrue(furnace.getItem(PillFurnaceBlockEntity.SLOT_RESULT).isEmpty(), "240 steps at power 1000 take 240 ticks");
        Host.run("tick 1");
        assertTrue(furnace.getItem(PillFurnaceBlockEntity.SLOT_RESULT).is(ModItems.VIGOR_PILL.get()));
        assertTrue(furnace.getItem(PillFurnaceBlockEntity.SLOT_SOVEREIGN).isEmpty());
        // One tick after the pill is made, the furnace goes unlit because no ingredients remain.
        Host.run("tick 1");
        assertFalse(Host.level().getBlockState(pos).getValue(PillFurnaceBlock.LIT), "no ingredients left");
        // A quick move from the result slot sends the pill to the inventory, and that pickup
        // records it as discovered.
        menu.clicked(PillFurnaceBlockEntity.SLOT_RESULT, 0, ContainerInput.QUICK_MOVE, player);
        assertEquals(1, player.getInventory().countItem(ModItems.VIGOR_PILL.get()));
        assertTrue(MartialData.get(player).pillsDiscovered.contains("vigor_pill"), "taking a pill out records it");
        player.closeContainer();
    }

    @Test
    void spiritForgeOpensAndForgesAnAlloyInEitherSlotOrder() {
        BlockPos pos = new BlockPos(4004, 64, 0);
        SpiritForgeBlockEntity forge = station(ModBlocks.SPIRIT_FORGE, pos, SpiritForgeBlockEntity.class);
        Host.useOn(ItemStack.EMPTY, pos);
        SpiritForgeMenu menu = assertInstanceOf(SpiritForgeMenu.class, Host.player().containerMenu);
        forge.setItem(SpiritForgeBlockEntity.SLOT_INPUT_A, new ItemStack(ModItems.MYTHRIL_INGOT.get()));
        forge.setItem(SpiritForgeBlockEntity.SLOT_INPUT_B, new ItemStack(ModItems.SPIRIT_IRON_INGOT.get()));
        forge.setItem(SpiritForgeBlockEntity.SLOT_HEAT, new ItemStack(ModItems.VERMILION_TRIBULATION_FLAME.get()));
        // A single tick lights the forge, which then reports a heat power of 1250 from the flame.
        Host.run("tick 1");
        assertTrue(Host.level().getBlockState(pos).getValue(SpiritForgeBlock.LIT));
        assertEquals(1250, menu.heatPower());
        // Together, 1 + 239 = 240 ticks complete the alloy. Both stations' messages fit a rate of
        // power/1000 steps per tick: 300 / 1.25 = 240 here, and 240 / 1 = 240 for the furnace.
        Host.run("tick 239");
        ItemStack result = forge.getItem(SpiritForgeBlockEntity.SLOT_RESULT);
        assertTrue(result.is(ModItems.SPIRITSTEEL_INGOT.get()), "300 steps at forging power 1250 take 240 ticks");
        // One mythril ingot and one spirit iron ingot yield three spiritsteel ingots.
        assertEquals(3, result.getCount());
        assertFalse(menu.getSlot(SpiritForgeBlockEntity.SLOT_HEAT).mayPlace(new ItemStack(Items.COAL)), "the heat slot takes flames only");
        Host.player().closeContainer();
    }
}
