/*
 * Checks the meridian harvesting art. With the harvest mode on, breaking one iron ore by hand lets
 * the rest of a touching vein be harvested over the next ticks, at a cost in stamina. The setup
 * builds a three-ore row east of a root block, gives the player stamina 100 and an iron pickaxe,
 * and switches the mode on with the same payload the client sends. The root is then broken by hand
 * and the BlockDropsEvent is posted. After ten ticks the two other ores must be gone and stamina
 * below 100. The mode is switched off and the player reset at the end.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.network.Payloads;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import org.junit.jupiter.api.Test;

class MeridianHarvestingTest {
    @Test
    void breakingOneOreWhileHoldingHarvestsTheRestOfTheVein() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        ServerLevel level = Host.level();
        MartialData data = MartialData.get(player);
        // Gender and stamina are set by hand after the reset. Stamina starts at 100 so the spend
        // can be seen.
        data.gender = "male";
        data.stamina = 100;
        BlockPos root = new BlockPos(5980, 64, 5040);
        // The player stands two blocks from the root, beside the row.
        player.teleportTo(root.getX(), root.getY(), root.getZ() + 2);
        BlockState ore = Blocks.IRON_ORE.defaultBlockState();
        // The three ores sit at x, x+1 and x+2 on one row, all touching the root.
        for (int dx = 0; dx < 3; dx++) level.setBlockAndUpdate(root.east(dx), ore);
        ItemStack pickaxe = new ItemStack(Items.IRON_PICKAXE);
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        // The harvest mode is switched on through the client-to-server payload, the same route the
        // game uses.
        ClientPacketDistributor.sendToServer(new Payloads.MeridianHarvestPayload(true));

        // The host removes the broken block, then asks who gets its drops.
        level.setBlockAndUpdate(root, Blocks.AIR.defaultBlockState());
        // The drops event names the player and the pickaxe. The harvest is attributed to them
        // through this event.
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, root, ore, null, player, pickaxe));
        // Ten ticks pass before the remaining ores are checked.
        Host.run("tick 10");
        assertTrue(level.getBlockState(root.east(1)).isAir());
        assertTrue(level.getBlockState(root.east(2)).isAir());
        assertTrue(data.stamina < 100);
        // The mode is switched off again so it does not carry over into other tests.
        ClientPacketDistributor.sendToServer(new Payloads.MeridianHarvestPayload(false));
        Host.run("/martialarts reset");
    }
}
