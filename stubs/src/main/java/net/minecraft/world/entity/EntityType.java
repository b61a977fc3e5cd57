// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

import net.minecraft.core.Holder;

import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;

import net.minecraft.network.chat.Component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/**
 * Holds a factory, mob category, size and translation key for each type, and create calls the
 * factory directly; the builder keeps only the size and eye height and drops each of its other
 * settings.
 */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final String descriptionId;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, String descriptionId) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.descriptionId = descriptionId;
    }

    /** A vanilla type, registered as minecraft:<name> by the class that holds the constant. */
    static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category,
            float width, float height) {
        return new EntityType<>(factory, category, EntityDimensions.scalable(width, height), "entity.minecraft." + name);
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    /** The type's display name. */
    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    /** Builds an entity of the type from saved data and hands it to onLoaded; null if it cannot be built. */
    public static Entity loadEntityRecursive(EntityType<?> type, CompoundTag tag, Level level, EntitySpawnReason reason,
            Function<Entity, Entity> onLoaded) {
        Entity entity = type.create(level, reason);
        if (entity == null) {
            return null;
        }
        // Only the entity itself is loaded here, unlike the game, which also rebuilds the saved
        // passengers and mounts them on it.
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        return onLoaded.apply(entity);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        // The holder is looked up on each call and throws for a type that was never registered,
        // unlike the game, which keeps one holder per type.
        return BuiltInRegistries.ENTITY_TYPE.get(ResourceKey.create(Registries.ENTITY_TYPE, getKey(this))).orElseThrow();
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, net.minecraft.world.level.Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        /** Where riders sit is not modelled by the stand-in. */
        public Builder<T> passengerAttachments(float... offsets) {
            return this;
        }

        // Fire damage, saving, summoning, loot tables and client tracking are not modelled by the stand-in.
        public Builder<T> fireImmune() {
            return this;
        }

        public Builder<T> noSave() {
            return this;
        }

        public Builder<T> noSummon() {
            return this;
        }

        public Builder<T> noLootTable() {
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public EntityType<T> build(net.minecraft.resources.ResourceKey<EntityType<?>> key) {
            Identifier id = key.identifier();
            return new EntityType<>(factory, category, dimensions, "entity." + id.getNamespace() + "." + id.getPath());
        }
    }
}
