// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * A server level's chunks and chunk tickets. The blocks live in the level itself, so every chunk
 * can be read; the chunks near players are the loaded ones (ChunkEvent.Load / Unload). Tickets are
 * kept per chunk.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, List<Ticket>> tickets = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();
    private List<Long> playerChunks = List.of();
    private final ChunkGenerator generator = new ChunkGenerator();
    private final ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState(0L);

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public synchronized LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), packed -> new LevelChunk(level, new ChunkPos(chunkX, chunkZ)));
    }

    /** True for a chunk within the view distance of a player in this level (as of the last tick). */
    public boolean isLoaded(long chunkPos) {
        return loaded.contains(chunkPos);
    }

    /**
     * Loads the chunks within the view distance of the level's players and unloads those no player
     * is near any more, with ChunkEvent.Load (new the first time the chunk is made) and Unload
     * (MinecraftServer.tickServer calls this each tick).
     */
    public void tick() {
        List<Long> centres = level.players().stream().map(player -> player.chunkPosition().pack()).toList();
        if (centres.equals(playerChunks)) return;
        playerChunks = centres;
        int radius = level.getServer().getPlayerList().getViewDistance();
        Set<Long> near = new HashSet<>();
        for (long centre : centres) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) near.add(ChunkPos.pack(ChunkPos.getX(centre) + dx, ChunkPos.getZ(centre) + dz));
            }
        }
        for (long pos : List.copyOf(loaded)) {
            if (!near.contains(pos) && loaded.remove(pos)) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunks.get(pos), level));
        }
        for (long pos : near) {
            boolean fresh = !chunks.containsKey(pos);
            if (loaded.add(pos)) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(getChunkNow(ChunkPos.getX(pos), ChunkPos.getZ(pos)), level, fresh));
        }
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
