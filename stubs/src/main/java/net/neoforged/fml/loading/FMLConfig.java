// Stand-in for FML (not served here): only the members this mod calls.
package net.neoforged.fml.loading;

public class FMLConfig {
    public enum ConfigValue {
        VERSION_CHECK
    }

    /** No online version check runs in the stand-in, so every switch reads as off. */
    public static boolean getBoolConfigValue(ConfigValue value) {
        return false;
    }
}
