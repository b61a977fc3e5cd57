// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    private final net.minecraft.world.entity.@org.jspecify.annotations.Nullable EntityType<?> type;

    public SpawnEggItem(Properties properties) {
        super(properties);
        this.type = properties.spawnEgg;
    }
}
