// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Attributes {
    private static final ResourceKey<Registry<Attribute>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("attribute"));

    public static final Holder<Attribute> ARMOR = register("armor", 0.0D, 0.0D, 30.0D);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0.0D, 0.0D, 20.0D);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0D, 0.0D, 2048.0D);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", 0.0D, 0.0D, 5.0D);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", 3.0D, 0.0D, 64.0D);
    public static final Holder<Attribute> FLYING_SPEED = register("flying_speed", 0.4D, 0.0D, 1024.0D);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0D, 0.0D, 2048.0D);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0.0D, 0.0D, 1.0D);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0D, 1.0D, 1024.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7D, 0.0D, 1024.0D);
    public static final Holder<Attribute> SCALE = register("scale", 1.0D, 0.0625D, 16.0D);

    /**
     * Builds each attribute from its default, minimum and maximum alone, unlike Minecraft, which
     * registers ranged attributes that also carry a translation key and, for most, a flag to sync
     * them to clients.
     */
    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        return BuiltInRegistries.registry(REGISTRY).registerForHolder(Identifier.withDefaultNamespace(name),
                new Attribute(defaultValue, min, max));
    }
}
