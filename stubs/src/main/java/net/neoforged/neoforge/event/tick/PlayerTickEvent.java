// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public class PlayerTickEvent extends Event {
    public static class Post extends PlayerTickEvent {
    }
}
