// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Game-bus events around one client tick. */
public abstract class ClientTickEvent extends Event {
    /** After the client ticked. */
    public static class Post extends ClientTickEvent {
    }
}
