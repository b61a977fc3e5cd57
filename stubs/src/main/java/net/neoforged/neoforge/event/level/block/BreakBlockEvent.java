// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.level.block;

import net.neoforged.bus.api.Event;

public class BreakBlockEvent extends Event {
}
