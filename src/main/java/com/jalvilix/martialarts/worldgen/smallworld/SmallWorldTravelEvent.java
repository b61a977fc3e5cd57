/*
 * Defines a cancellable Pre event for small-world travel. It carries the activating player, the
 * small-world type, the source and destination levels and positions, and the travelers. Listeners
 * can read every value through the getters and can cancel the move through ICancellableEvent.
 * Cancelling stops the travel that fires this event.
 */
package com.jalvilix.martialarts.worldgen.smallworld;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Public hooks around small-world travel. */
public final class SmallWorldTravelEvent {
    private SmallWorldTravelEvent() {
    }

    /** Cancellable event fired before travelers are moved from the source to the destination. */
    public static final class Pre extends Event implements ICancellableEvent {
        private final ServerPlayer activator;
        private final SmallWorldType type;
        private final ServerLevel sourceLevel;
        private final BlockPos sourcePos;
        private final ServerLevel destinationLevel;
        private final BlockPos destinationPos;
        private final List<ServerPlayer> travelers;

        /**
         * Positions are stored as immutable copies, and the traveler list is stored as an
         * unmodifiable copy. Later changes by the caller therefore do not reach listeners.
         * List.copyOf throws on a null list or on null elements.
         */
        public Pre(ServerPlayer activator, SmallWorldType type, ServerLevel sourceLevel, BlockPos sourcePos,
                   ServerLevel destinationLevel, BlockPos destinationPos, List<ServerPlayer> travelers) {
            this.activator = activator;
            this.type = type;
            this.sourceLevel = sourceLevel;
            this.sourcePos = sourcePos.immutable();
            this.destinationLevel = destinationLevel;
            this.destinationPos = destinationPos.immutable();
            this.travelers = List.copyOf(travelers);
        }

        public ServerPlayer getActivator() {
            return activator;
        }

        public SmallWorldType getSmallWorldType() {
            return type;
        }

        public ServerLevel getSourceLevel() {
            return sourceLevel;
        }

        public BlockPos getSourcePos() {
            return sourcePos;
        }

        public ServerLevel getDestinationLevel() {
            return destinationLevel;
        }

        public BlockPos getDestinationPos() {
            return destinationPos;
        }

        public List<ServerPlayer> getTravelers() {
            return travelers;
        }
    }
}
