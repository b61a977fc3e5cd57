/*
 * Moving a player into a new area charts the map chunks around them. The chunk holding block
 * (5480, 7000) is absent for the player before the teleport, and ten ticks later both it and its
 * north-east neighbour are recorded in the overworld.
 */
package com.jalvilix.martialarts.worldgen.map;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalvilix.martialarts.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CultivationMapServiceTest {
    @Test
    void walkingSomewhereNewChartsTheChunksAroundThePlayer() {
        ServerPlayer player = Host.player();
        CultivationMapData data = CultivationMapData.get(Host.server());
        // Shifting right by 4 turns block coordinates into chunk coordinates: 5480 >> 4 is 342 and
        // 7000 >> 4 is 437.
        int chunkX = 5480 >> 4;
        int chunkZ = 7000 >> 4;
        assertNull(data.chunk(player.getUUID(), "minecraft:overworld", chunkX, chunkZ));
        player.teleportTo(5480, 64, 7000);
        // The ten ticks give the server time to process the move before the chunks are checked.
        Host.run("tick 10");
        assertNotNull(data.chunk(player.getUUID(), "minecraft:overworld", chunkX, chunkZ));
        // A neighbouring chunk, one east and one north, is charted too, so the charting reaches
        // past the player's own chunk.
        assertNotNull(data.chunk(player.getUUID(), "minecraft:overworld", chunkX + 1, chunkZ - 1));
    }
}
