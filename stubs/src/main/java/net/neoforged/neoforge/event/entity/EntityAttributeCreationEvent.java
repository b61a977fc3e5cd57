// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: each living entity type gets its default attributes here. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>(Map.of(
            EntityTypes.PLAYER, Player.createAttributes().build(),
            EntityTypes.ZOMBIE, Monster.createMonsterAttributes()
                    .add(Attributes.FOLLOW_RANGE, 35.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.23D)
                    .add(Attributes.ATTACK_DAMAGE, 3.0D)
                    .add(Attributes.ARMOR, 2.0D)
                    .build(),
            EntityTypes.COW, Animal.createAnimalAttributes()
                    .add(Attributes.MAX_HEALTH, 10.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.2D)
                    .build()));

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** Stand-in plumbing: the attributes put for a type (vanilla ones built in), read when a living entity is built. */
    public static AttributeSupplier supplierFor(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}
