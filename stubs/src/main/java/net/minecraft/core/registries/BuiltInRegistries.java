// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Every registry of the stand-in, by key. Registries the mod does not name as a field here are
 * created empty the first time their key is asked for (DeferredRegister, RegistryAccess).
 */
public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig");
    public static final Registry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final Registry<Consumer<GameTestHelper>> TEST_FUNCTION = registry(Registries.TEST_FUNCTION);

    private static <T> Registry<T> defaulted(ResourceKey<Registry<T>> key, String defaultPath) {
        Registry<T> registry = new Registry<>(key, Identifier.withDefaultNamespace(defaultPath));
        ALL.put(key, registry);
        return registry;
    }

    /** Stand-in plumbing: the registry for a key, created empty on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>(key, null));
    }

    /** Stand-in plumbing: every registry in creation order (the launcher fires RegisterEvent for each). */
    public static synchronized List<Registry<?>> all() {
        return new ArrayList<>(ALL.values());
    }
}
