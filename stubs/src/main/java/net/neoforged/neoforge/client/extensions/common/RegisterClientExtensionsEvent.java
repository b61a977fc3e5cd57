// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Binds client extensions to items, in the map the host hands in. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items;

    public RegisterClientExtensionsEvent(Map<Item, IClientItemExtensions> items) {
        this.items = items;
    }

    public void registerItem(IClientItemExtensions extensions, Item... targets) {
        for (Item item : targets) {
            items.put(item, extensions);
        }
    }
}
