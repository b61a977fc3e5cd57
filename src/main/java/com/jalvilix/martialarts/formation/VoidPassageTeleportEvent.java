/*
 * Carries the details of one Void Passage trip for NeoForge event listeners: who triggered it,
 * which living entity travels, the source and destination levels and eye block positions, the
 * arrival point and the group size. The outer class only holds the nested Pre event and cannot be
 * instantiated. Pre is cancellable through ICancellableEvent and exposes only getters over final
 * fields, so a listener can read the trip and cancel it but cannot change its values.
 */
package com.jalvilix.martialarts.formation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public final class VoidPassageTeleportEvent {
    private VoidPassageTeleportEvent() {}

    public static final class Pre extends Event implements ICancellableEvent {
        private final ServerPlayer activator;
        private final LivingEntity traveler;
        private final ServerLevel sourceLevel;
        private final BlockPos sourceEye;
        private final ServerLevel destinationLevel;
        private final BlockPos destinationEye;
        private final Vec3 arrival;
        private final int groupSize;

        public Pre(ServerPlayer activator, LivingEntity traveler, ServerLevel sourceLevel,
                BlockPos sourceEye, ServerLevel destinationLevel, BlockPos destinationEye,
                Vec3 arrival, int groupSize) {
            this.activator = activator;
            this.traveler = traveler;
            this.sourceLevel = sourceLevel;
            // Stores immutable copies of both positions, so a mutable BlockPos passed in cannot
            // change after the event is built.
            this.sourceEye = sourceEye.immutable();
            this.destinationLevel = destinationLevel;
            this.destinationEye = destinationEye.immutable();
            // Stored as given, since Vec3 is already immutable.
            this.arrival = arrival;
            this.groupSize = groupSize;
        }

        public ServerPlayer getActivator() { return activator; }
        public LivingEntity getTraveler() { return traveler; }
        public ServerLevel getSourceLevel() { return sourceLevel; }
        public BlockPos getSourceEye() { return sourceEye; }
        public ServerLevel getDestinationLevel() { return destinationLevel; }
        public BlockPos getDestinationEye() { return destinationEye; }
        public Vec3 getArrival() { return arrival; }
        public int getGroupSize() { return groupSize; }
    }
}
