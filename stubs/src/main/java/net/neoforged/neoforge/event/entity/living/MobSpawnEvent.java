// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;

import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    /** Whether a natural spawn may be placed at a position; a result other than DEFAULT decides. */
    public static class SpawnPlacementCheck extends MobSpawnEvent {
        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final EntitySpawnReason spawnType;
        private final BlockPos pos;
        private Result result = Result.DEFAULT;

        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, EntitySpawnReason spawnType,
                BlockPos pos) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
        }

        public EntityType<?> getEntityType() {
            return entityType;
        }

        public ServerLevelAccessor getLevel() {
            return level;
        }

        public EntitySpawnReason getSpawnType() {
            return spawnType;
        }

        public BlockPos getPos() {
            return pos;
        }

        /**
         * Nothing in this stub reads the stored result, so setting it changes no spawn, unlike
         * NeoForge, where SUCCEED or FAIL overrides the placement check.
         */
        public void setResult(Result result) {
            this.result = result;
        }

        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }
    }
}
