/*
 * Defines the NeoForge events for formation projections. Pre is cancellable and gives listeners
 * the owner, level, center, formation type and source kind of a projection about to be deployed.
 */
package com.jalvilix.martialarts.formation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** NeoForge events for deployed formation projections. */
public final class DeployedFormationEvent {
    private DeployedFormationEvent() {}

    /** Cancellable event fired before a formation projection is deployed. */
    public static final class Pre extends Event implements ICancellableEvent {
        private final ServerPlayer owner;
        private final ServerLevel level;
        private final BlockPos center;
        private final FormationType formationType;
        private final DeployedFormationData.SourceKind sourceKind;

        public Pre(ServerPlayer owner, ServerLevel level, BlockPos center,
                FormationType formationType, DeployedFormationData.SourceKind sourceKind) {
            this.owner = owner;
            this.level = level;
            // Stored as an immutable copy, so a mutable position passed in cannot change the
            // event's center later.
            this.center = center.immutable();
            this.formationType = formationType;
            this.sourceKind = sourceKind;
        }

        public ServerPlayer getOwner() {
            return owner;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public BlockPos getCenter() {
            return center;
        }

        /**
         * Returns the block directly below the center, computed on each call.
         */
        public BlockPos getGround() {
            return center.below();
        }

        public FormationType getFormationType() {
            return formationType;
        }

        public DeployedFormationData.SourceKind getSourceKind() {
            return sourceKind;
        }
    }
}
