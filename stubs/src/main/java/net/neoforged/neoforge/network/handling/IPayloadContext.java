// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler is told: the player it came from (or was sent to), and the main thread. */
public interface IPayloadContext {
    Player player();

    /** Runs the task on the main thread (in the stand-in the handler already runs there). */
    void enqueueWork(Runnable task);
}
