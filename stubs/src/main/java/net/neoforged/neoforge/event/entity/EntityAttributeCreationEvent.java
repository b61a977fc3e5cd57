// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: each living entity type gets its default attributes here. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** Stand-in plumbing: the attributes put for a type, read when a living entity is built. */
    public static AttributeSupplier supplierFor(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}
