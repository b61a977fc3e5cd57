// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
}
