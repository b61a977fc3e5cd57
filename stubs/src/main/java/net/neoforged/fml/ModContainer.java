// Stand-in for FML (not served here): only the members this mod calls.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/** A loaded mod: its id and metadata. */
public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;

    public ModContainer(String modId, IModInfo modInfo) {
        this.modId = modId;
        this.modInfo = modInfo;
    }

    public String getModId() { return modId; }

    public IModInfo getModInfo() { return modInfo; }
}
