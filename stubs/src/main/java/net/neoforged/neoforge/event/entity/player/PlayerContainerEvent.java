// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.neoforged.bus.api.Event;

public class PlayerContainerEvent extends Event {
    public static class Open extends PlayerContainerEvent {
    }
}
