// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.neoforged.bus.api.Event;

public class LivingDamageEvent extends Event {
    public static class Post extends LivingDamageEvent {
    }
}
