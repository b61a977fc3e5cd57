// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;

public class RegisterPayloadHandlersEvent extends Event {
}
