// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.world.chunk;

import net.neoforged.bus.api.Event;

public class RegisterTicketControllersEvent extends Event {
}
