// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** A mod's forced chunks, by level and by the block that owns them. */
public class TicketController {
    private final Identifier id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<BlockPos, Set<Long>>> blockTickets = new HashMap<>();

    /** Told about the tickets saved with a level when it loads, to keep or drop them. */
    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    public TicketController(Identifier id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    /** Adds or removes the owner's hold on the chunk; true when that changed anything. */
    public synchronized boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Map<BlockPos, Set<Long>> owners = blockTickets.computeIfAbsent(level, l -> new HashMap<>());
        long chunk = ChunkPos.pack(chunkX, chunkZ);
        if (add) return owners.computeIfAbsent(owner.immutable(), o -> new HashSet<>()).add(chunk);
        Set<Long> chunks = owners.get(owner);
        if (chunks == null || !chunks.remove(chunk)) return false;
        if (chunks.isEmpty()) owners.remove(owner);
        return true;
    }
}
