// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import net.minecraft.world.entity.player.Player;

public class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT =
            register("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    // No cow class is named by the mod: the cow is a plain animal that eats wheat.
    public static final EntityType<Animal> COW = register("cow", (type, level) -> new Animal(type, level) {
        @Override
        public boolean isFood(ItemStack stack) {
            return stack.is(Items.WHEAT);
        }

        @Override
        public AgeableMob getBreedOffspring(ServerLevel serverLevel, AgeableMob partner) {
            return type.create(serverLevel, EntitySpawnReason.BREEDING);
        }
    }, MobCategory.CREATURE, 0.9F, 1.4F);

    static {
        // Named by id only (sect quest hunt targets in the mod's game tests).
        register("skeleton", null, MobCategory.MONSTER, 0.6F, 1.99F);
        register("creeper", null, MobCategory.MONSTER, 0.6F, 1.7F);
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
            MobCategory category, float width, float height) {
        EntityType<T> type = EntityType.vanilla(name, factory, category, width, height);
        BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), type);
        return type;
    }
}
