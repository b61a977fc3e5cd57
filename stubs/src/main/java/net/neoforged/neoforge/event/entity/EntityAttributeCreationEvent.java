// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.neoforged.bus.api.Event;

public class EntityAttributeCreationEvent extends Event {
}
