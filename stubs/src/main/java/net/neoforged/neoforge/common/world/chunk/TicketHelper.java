// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;

/** The tickets a controller had saved with a level, by owner, for its validation callback. */
public class TicketHelper {
    private final Map<BlockPos, Set<Long>> blockTickets;
    private final Map<UUID, Set<Long>> entityTickets;

    public TicketHelper(Map<BlockPos, Set<Long>> blockTickets, Map<UUID, Set<Long>> entityTickets) {
        this.blockTickets = blockTickets;
        this.entityTickets = entityTickets;
    }

    public Map<BlockPos, Set<Long>> getBlockTickets() {
        return blockTickets;
    }

    public Map<UUID, Set<Long>> getEntityTickets() {
        return entityTickets;
    }

    public void removeAllTickets(BlockPos owner) {
        blockTickets.remove(owner);
    }

    public void removeAllTickets(UUID owner) {
        entityTickets.remove(owner);
    }
}
