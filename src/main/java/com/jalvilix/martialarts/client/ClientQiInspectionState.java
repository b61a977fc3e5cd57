/*
 * Tracks whether qi inspection is on and caches the latest server snapshot for a short window
 * measured in player ticks. beginSession turns inspection on and arms a one-shot initial request,
 * which consumeInitialEnableRequest hands out once. toggle and reset cancel that request.
 * Toggling, starting a session and resetting all drop the cached snapshot, and reads drop it again
 * once inspection is disabled or the snapshot is stale.
 */
package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.network.QiInspectionPackets;

import net.minecraft.client.Minecraft;

/** Client-only activation state and short-lived server snapshot cache. */
public final class ClientQiInspectionState {
    private static final int SNAPSHOT_GRACE_TICKS = 12;

    private static boolean enabled;
    private static boolean initialEnableRequestPending;
    private static QiInspectionPackets.Sync snapshot = QiInspectionPackets.Sync.none();
    private static int expiresAt;

    private ClientQiInspectionState() {}

    public static boolean toggle() {
        enabled = !enabled;
        initialEnableRequestPending = false;
        clearSnapshot();
        return enabled;
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void beginSession() {
        enabled = true;
        initialEnableRequestPending = true;
        clearSnapshot();
    }

    public static boolean consumeInitialEnableRequest() {
        // Returns true at most once after beginSession, and false if inspection was turned off in
        // the meantime.
        boolean shouldSend = initialEnableRequestPending && enabled;
        initialEnableRequestPending = false;
        return shouldSend;
    }

    public static void accept(QiInspectionPackets.Sync packet) {
        if (!enabled || packet == null || packet.kind() == 0) {
            clearSnapshot();
            return;
        }
        snapshot = packet;
        Minecraft minecraft = Minecraft.getInstance();
        // The snapshot stays valid for 12 ticks past the player's current tickCount. With no
        // player, the deadline is simply tick 12.
        expiresAt = minecraft.player == null ? SNAPSHOT_GRACE_TICKS
                : minecraft.player.tickCount + SNAPSHOT_GRACE_TICKS;
    }

    public static QiInspectionPackets.Sync snapshot() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!enabled || minecraft.player == null || minecraft.player.tickCount > expiresAt) {
            clearSnapshot();
            return null;
        }
        // Kind 0 is the empty Sync.none() snapshot, so it also reads as null.
        return snapshot.kind() == 0 ? null : snapshot;
    }

    public static void clearSnapshot() {
        snapshot = QiInspectionPackets.Sync.none();
        expiresAt = 0;
    }

    public static void reset() {
        enabled = false;
        initialEnableRequestPending = false;
        clearSnapshot();
    }
}
