/*
 * Tests the training puppet: summoning it with a sneak-use of its core, the owner-only
 * interactions, loading a mining matrix, spirit stones and a tool, reclaiming it, and giving it an
 * ore to mine. Both tests summon through one helper, which resets the player and waits out the
 * core's cooldown first. The mining test restores the ore block to air afterwards.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CultivationPuppetEntityTest {
    /** Sneak-uses a puppet core (once it has cooled down) on the block below the position: the puppet stands there. */
    private static CultivationPuppetEntity summon(BlockPos at) {
        // The reset and the 20 ticks that follow let the core cool down before it is used, as the
        // helper's own comment requires.
        Host.run("/martialarts reset");
        Host.run("tick 20");
        Host.player().teleportTo(at.getX(), at.getY(), at.getZ() + 2);
        Host.player().setShiftKeyDown(true);
        Host.useOn(new ItemStack(ModItems.TRAINING_PUPPET_CORE.get()), at.below());
        Host.player().setShiftKeyDown(false);
        // Finds the new puppet in a one-block margin around the target position; getFirst throws
        // if no puppet was placed there.
        return Host.level().getEntitiesOfClass(CultivationPuppetEntity.class, new AABB(at).inflate(1.0D)).getFirst();
    }

    @Test
    void ownerInstallsChargesAndReclaimsWhileStrangersAreRefused() {
        CultivationPuppetEntity puppet = summon(new BlockPos(5300, 64, 5010));
        assertTrue(puppet.isOwnedBy(Host.player()));
        ServerPlayer stranger = Host.otherPlayer("PuppetStranger");
        String out = Host.capture(() -> {
            puppet.interact(stranger, InteractionHand.MAIN_HAND);
            Host.run("tick 1");
        });
        // A stranger gets the refusal on their own action bar, and the interaction does not go
        // through.
        assertTrue(out.contains("[to PuppetStranger (action bar)] message.martialarts.puppet_not_owner"), out);

        ItemStack matrix = new ItemStack(ModItems.EARTHPULSE_MINING_MATRIX.get());
        Host.interact(puppet, matrix);
        ItemStack stones = new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 2);
        Host.interact(puppet, stones);
        Host.interact(puppet, new ItemStack(Items.IRON_PICKAXE));
        // The matrix stack is used up on installation, and one of the two spirit stones is taken,
        // adding 32 mining charges.
        assertTrue(puppet.hasMiningMatrix() && matrix.isEmpty());
        assertEquals(1, stones.getCount());
        assertEquals(32, puppet.miningCharges());
        assertTrue(puppet.miningTool().is(Items.IRON_PICKAXE));

        // A sneaking empty-hand click by the owner removes the puppet and drops the matrix and
        // pickaxe it carried.
        Host.player().setShiftKeyDown(true);
        Host.interact(puppet, ItemStack.EMPTY);
        Host.player().setShiftKeyDown(false);
        assertTrue(puppet.isRemoved());
        assertEquals(1, Host.dropped(puppet, ModItems.EARTHPULSE_MINING_MATRIX.get()));
        assertEquals(1, Host.dropped(puppet, Items.IRON_PICKAXE));
    }

    @Test
    void coreOnAMarkedOreGivesAMiningOrderOnlyToAnEquippedPuppet() {
        CultivationPuppetEntity puppet = summon(new BlockPos(5320, 64, 5010));
        // The ore lies two blocks east of the puppet, close enough for the order to reach it.
        BlockPos ore = new BlockPos(5322, 64, 5010);
        Host.level().setBlockAndUpdate(ore, Blocks.IRON_ORE.defaultBlockState());
        Host.run("tick 20");
        String out = Host.capture(() -> {
            Host.useOn(new ItemStack(ModItems.TRAINING_PUPPET_CORE.get()), ore);
            Host.run("tick 1");
        });
        // Without a matrix the puppet refuses the order, and the player is told a matrix is
        // required.
        assertTrue(out.contains("message.martialarts.puppet_matrix_required"), out);

        Host.interact(puppet, new ItemStack(ModItems.EARTHPULSE_MINING_MATRIX.get()));
        Host.interact(puppet, new ItemStack(ModItems.SPIRIT_STONE_LOW.get()));
        Host.interact(puppet, new ItemStack(Items.IRON_PICKAXE));
        // Another 20 ticks let the core cool down again before the second use.
        Host.run("tick 20");
        Host.useOn(new ItemStack(ModItems.TRAINING_PUPPET_CORE.get()), ore);
        assertEquals("mining", puppet.mode());
        // A successful order switches the puppet to "mining" and queues at least one block.
        assertTrue(puppet.queuedBlocks() > 0);
        puppet.discard();
        Host.level().setBlockAndUpdate(ore, Blocks.AIR.defaultBlockState());
    }
}
