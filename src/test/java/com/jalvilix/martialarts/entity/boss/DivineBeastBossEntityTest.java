/*
 * Builds a summoning altar: a 7×7 stone floor with altar wood in the middle and a spirit seal
 * block on each horizontal side. It gives the player realm 3 with cultivation learned and uses the
 * four symbols challenge seal on the altar. The divine beast this summons is moved 150 blocks away
 * and must be back within 16 blocks of the altar centre after one tick.
 */
package com.jalvilix.martialarts.entity.boss;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DivineBeastBossEntityTest {
    @Test
    void aSealSummonedDivineBeastIsLeashedBackToItsAltar() {
        Host.run("/martialarts reset");
        ServerLevel level = Host.level();
        BlockPos altar = new BlockPos(5200, 64, 5900);
        // The floor spans offsets −3 to 3 on both axes, one block below the altar.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) level.setBlockAndUpdate(altar.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
        }
        level.setBlockAndUpdate(altar, ModBlocks.ALTAR_WOOD.get().defaultBlockState());
        for (Direction side : Direction.Plane.HORIZONTAL) {
            level.setBlockAndUpdate(altar.relative(side), ModBlocks.SPIRIT_SEAL_BLOCK.get().defaultBlockState());
        }
        MartialData data = MartialData.get(Host.player());
        // The test sets these fields directly as the conditions under which the seal summons the
        // beast.
        data.cultivationLearned = true;
        data.realm = 3;
        Host.player().teleportTo(altar.getX() + 3, altar.getY(), altar.getZ());
        Host.useOn(new ItemStack(ModItems.FOUR_SYMBOLS_CHALLENGE_SEAL.get()), altar);
        DivineBeastBossEntity boss = level.getEntitiesOfClass(DivineBeastBossEntity.class, new AABB(altar).inflate(16.0D)).getFirst();

        // Moves the boss 150.5 blocks east and 10 up, far outside the 16-block range the assertion
        // checks.
        boss.teleportTo(altar.getX() + 150.5, altar.getY() + 10, altar.getZ() + 0.5);
        Host.run("tick 1");
        // Distance is compared squared, against 16 × 16 = 256, and the boss's position is the
        // failure message.
        assertTrue(boss.distanceToSqr(Vec3.atCenterOf(altar)) < 16.0D * 16.0D, boss.position().toString());
        boss.discard();
        // Resets so the raised realm does not carry into later tests.
        Host.run("/martialarts reset");
    }
}
