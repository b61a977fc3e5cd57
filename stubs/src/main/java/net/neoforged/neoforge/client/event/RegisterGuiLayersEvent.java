// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Adds HUD layers to the ordered layer map the host hands in (later entries draw on top). */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final LinkedHashMap<Identifier, GuiLayer> layers;

    public RegisterGuiLayersEvent(LinkedHashMap<Identifier, GuiLayer> layers) {
        this.layers = layers;
    }

    /** Puts the layer right above another one (at the top when that one is unknown). */
    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        if (!layers.containsKey(other)) {
            registerAboveAll(id, layer);
            return;
        }
        List<Map.Entry<Identifier, GuiLayer>> entries = new ArrayList<>(layers.entrySet());
        layers.clear();
        for (Map.Entry<Identifier, GuiLayer> entry : entries) {
            layers.put(entry.getKey(), entry.getValue());
            if (entry.getKey().equals(other)) layers.put(id, layer);
        }
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        layers.put(id, layer);
    }
}
