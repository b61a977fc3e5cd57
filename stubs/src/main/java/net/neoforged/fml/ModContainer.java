// Stand-in for FML (not served here): only the members this mod calls.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

/** A loaded mod: its id, metadata and mod bus. */
public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;
    private final IEventBus eventBus;

    public ModContainer(String modId, IModInfo modInfo, IEventBus eventBus) {
        this.modId = modId;
        this.modInfo = modInfo;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }

    public IModInfo getModInfo() { return modInfo; }

    public IEventBus getEventBus() { return eventBus; }
}
