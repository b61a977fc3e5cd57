// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ScreenEvent extends Event {
    public static class Init extends ScreenEvent {
        public static class Post extends Init {
        }
    }
}
