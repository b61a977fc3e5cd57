// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.neoforged.bus.api.Event;

public class LevelEvent extends Event {
    public static class Save extends LevelEvent {
    }
    public static class Unload extends LevelEvent {
    }
}
