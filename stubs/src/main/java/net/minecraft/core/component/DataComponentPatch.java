// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** The components a stack carries, to be laid over another stack with applyComponents. */
public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Object> values;

    public DataComponentPatch(Map<DataComponentType<?>, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Map<DataComponentType<?>, Object> values() { return values; }
}
