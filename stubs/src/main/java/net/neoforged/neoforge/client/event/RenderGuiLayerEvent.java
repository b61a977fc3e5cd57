// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Game-bus events around drawing one HUD layer. */
public abstract class RenderGuiLayerEvent extends Event {
    private final Identifier name;

    protected RenderGuiLayerEvent(Identifier name) {
        this.name = name;
    }

    public Identifier getName() {
        return name;
    }

    /** Before the layer is drawn; cancelling skips it. */
    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(Identifier name) {
            super(name);
        }
    }
}
