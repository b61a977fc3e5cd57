// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.context.ContextKey;

public class EntityRenderState {
    public float ageInTicks;
    public boolean isInvisible;
    public int lightCoords;
    public int outlineColor;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    public <T> void setRenderData(ContextKey<T> key, T value) {
        renderData.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    public <T> T getRenderDataOrDefault(ContextKey<T> key, T defaultValue) {
        T value = getRenderData(key);
        return value == null ? defaultValue : value;
    }
}

