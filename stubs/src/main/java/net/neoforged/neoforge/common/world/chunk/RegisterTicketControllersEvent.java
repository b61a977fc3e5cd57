// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus once, for mods to hand in their ticket controllers. */
public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) {
        controllers.add(controller);
    }
}
