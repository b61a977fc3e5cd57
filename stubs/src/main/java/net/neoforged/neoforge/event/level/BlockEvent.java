// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.neoforged.bus.api.Event;

public class BlockEvent extends Event {
    public static class EntityMultiPlaceEvent extends BlockEvent {
    }
    public static class EntityPlaceEvent extends BlockEvent {
    }
    public static class FluidPlaceBlockEvent extends BlockEvent {
    }
    public static class PortalSpawnEvent extends BlockEvent {
    }
}
