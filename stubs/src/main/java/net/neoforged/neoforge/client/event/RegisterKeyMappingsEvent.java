// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Adds key bindings to the list the host hands in. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings;

    public RegisterKeyMappingsEvent(List<KeyMapping> mappings) {
        this.mappings = mappings;
    }

    /** Categories only group keys in the controls list, which the stand-in does not have. */
    public void registerCategory(KeyMapping.Category category) {
    }

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }
}
