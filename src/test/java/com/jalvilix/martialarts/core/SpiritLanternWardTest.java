/*
 * Checks that a lit spirit lantern vetoes natural monster spawns near it by running a zombie
 * through NeoForge's spawn-finalization hook and reading back its spawn type. The first test
 * places the lantern and checks a spot ten blocks east (vetoed), a spot forty blocks south
 * (allowed), a command spawn at the near spot (allowed) and the near spot again after the lantern
 * is replaced by air (allowed). The second test moves the player away and back so the lantern's
 * chunk unloads and reloads, and checks that the ward stops and then resumes with it.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.EventHooks;
import org.junit.jupiter.api.Test;

class SpiritLanternWardTest {
    /** A zombie at the position goes through the host's spawn finalization; its spawn type stays null if vetoed. */
    private static EntitySpawnReason finalizedSpawn(BlockPos pos, EntitySpawnReason reason) {
        ServerLevel level = Host.level();
        // The zombie is created but never added to the level; only its spawn type is read back.
        Zombie zombie = EntityTypes.ZOMBIE.create(level, reason);
        zombie.setPos(pos.getX(), pos.getY(), pos.getZ());
        EventHooks.finalizeMobSpawn(zombie, level, level.getCurrentDifficultyAt(pos), reason, null);
        return zombie.getSpawnType();
    }

    @Test
    void aLitLanternVetoesNaturalMonsterSpawnsWithinItsRadiusOnly() {
        BlockPos lantern = new BlockPos(5950, 64, 5000);
        Host.level().setBlockAndUpdate(lantern, ModBlocks.SPIRIT_LANTERN.get().defaultBlockState());
        assertNull(finalizedSpawn(lantern.east(10), EntitySpawnReason.NATURAL));
        // Forty blocks south lies outside the radius, so the natural spawn goes ahead.
        assertEquals(EntitySpawnReason.NATURAL, finalizedSpawn(lantern.south(40), EntitySpawnReason.NATURAL));
        // Only natural spawns are vetoed: a command spawn at the same near spot keeps its reason.
        assertEquals(EntitySpawnReason.COMMAND, finalizedSpawn(lantern.east(10), EntitySpawnReason.COMMAND));

        Host.level().setBlockAndUpdate(lantern, Blocks.AIR.defaultBlockState());
        // Replacing the lantern with air lifts the veto at once.
        assertEquals(EntitySpawnReason.NATURAL, finalizedSpawn(lantern.east(10), EntitySpawnReason.NATURAL));
    }

    @Test
    void aLanternIsForgottenWithItsUnloadedChunkAndFoundAgainWhenTheChunkLoads() {
        BlockPos lantern = new BlockPos(7000, 64, 7000);
        Host.level().setBlockAndUpdate(lantern, ModBlocks.SPIRIT_LANTERN.get().defaultBlockState());
        Host.player().teleportTo(lantern.getX(), lantern.getY(), lantern.getZ() + 2);
        // One tick with the player beside the lantern lets its chunk load and the lantern be
        // found.
        Host.run("tick 1");
        Host.player().teleportTo(lantern.getX() + 1000, lantern.getY(), lantern.getZ());
        // Moving a thousand blocks away and ticking lets the chunk unload, after which the near
        // spot spawns naturally again.
        Host.run("tick 1");
        assertEquals(EntitySpawnReason.NATURAL, finalizedSpawn(lantern.east(10), EntitySpawnReason.NATURAL));
        Host.player().teleportTo(lantern.getX(), lantern.getY(), lantern.getZ() + 2);
        Host.run("tick 1");
        // Back beside the lantern, the reloaded chunk restores the veto.
        assertNull(finalizedSpawn(lantern.east(10), EntitySpawnReason.NATURAL));
        Host.level().setBlockAndUpdate(lantern, Blocks.AIR.defaultBlockState());
    }
}
