// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * A server level's chunks and chunk tickets. The blocks live in the level itself, so every chunk
 * counts as loaded; tickets are kept per chunk.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, List<Ticket>> tickets = new HashMap<>();
    private final ChunkGenerator generator = new ChunkGenerator();
    private final ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState(0L);

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public synchronized LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), packed -> new LevelChunk(level, new ChunkPos(chunkX, chunkZ)));
    }

    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(ChunkResult.of(getChunkNow(chunkX, chunkZ)));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    public synchronized void addTicket(Ticket ticket, ChunkPos pos) {
        tickets.computeIfAbsent(pos.pack(), packed -> new ArrayList<>()).add(ticket);
    }

    /** A ticket whose reach is radius chunks around pos (a full chunk's level minus the radius). */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicket(new Ticket(type, ChunkLevel.byStatus(FullChunkStatus.FULL) - radius), pos);
    }

    public synchronized void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        List<Ticket> held = tickets.get(pos.pack());
        if (held == null) return;
        held.remove(new Ticket(type, ChunkLevel.byStatus(FullChunkStatus.FULL) - radius));
        if (held.isEmpty()) tickets.remove(pos.pack());
    }
}
