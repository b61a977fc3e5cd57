package com.jalvilix.martialarts.artifact;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Soulbound artifact that queues its own recovery and decides whether its
 * dropped stack is removed.
 */
public interface CanonicalSoulboundArtifact extends SoulboundArtifact {
    /**
     * The returned disposition tells the caller whether to remove the dropped stack.
     */
    RecoveryDisposition queueCanonicalRecovery(
        ServerPlayer player,
        ItemStack stack
    );

    /**
     * Both REMOVE values remove the drop. They differ only in whether this call queued the
     * recovery or one was already pending.
     */
    enum RecoveryDisposition {
        KEEP_DROP(false),
        REMOVE_QUEUED(true),
        REMOVE_ALREADY_PENDING(true);

        private final boolean removeDrop;

        RecoveryDisposition(boolean removeDrop) {
            this.removeDrop = removeDrop;
        }

        public boolean removeDrop() {
            return removeDrop;
        }
    }
}
