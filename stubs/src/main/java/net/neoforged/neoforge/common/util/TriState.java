// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.util;

/** Yes, no, or leave it to the default behaviour. */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;

    public boolean isDefault() {
        return this == DEFAULT;
    }

    public boolean isFalse() {
        return this == FALSE;
    }
}
