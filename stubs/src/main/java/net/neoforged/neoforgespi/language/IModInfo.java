// Stand-in for FML (not served here): the metadata of a loaded mod, as the mod reads it.
package net.neoforged.neoforgespi.language;

public class IModInfo {
    private final String displayName;
    private final String version;

    public IModInfo(String displayName, String version) {
        this.displayName = displayName;
        this.version = version;
    }

    public String getDisplayName() { return displayName; }

    public String getVersion() { return version; }
}
