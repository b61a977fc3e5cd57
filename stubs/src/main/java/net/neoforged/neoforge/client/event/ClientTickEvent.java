// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
