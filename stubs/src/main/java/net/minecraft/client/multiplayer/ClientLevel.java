// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public class ClientLevel extends Level {
    public ClientLevel(net.minecraft.resources.ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The entities the client draws: every entity in the level. */
    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }

    /**
     * The client in this process sees the entities of the server's level of this dimension (as the
     * game's tracking packets would show them), its own player's server copy excepted, besides its own.
     */
    @Override
    public List<Entity> entityList() {
        List<Entity> seen = super.entityList();
        ServerPlayer self = PacketDistributor.connectedClient();
        if (self != null && self.level().dimension().equals(dimension())) {
            for (Entity entity : self.level().entityList()) if (entity != self) seen.add(entity);
        }
        return seen;
    }

    /** The client sees the blocks of the server's level of this dimension, as the game's chunk packets would show them. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        ServerPlayer self = PacketDistributor.connectedClient();
        return self != null && self.level().dimension().equals(dimension()) ? self.level().getBlockState(pos) : super.getBlockState(pos);
    }

    @Override
    public Entity getEntity(int id) {
        for (Entity entity : entityList()) if (entity.getId() == id) return entity;
        return null;
    }
}
