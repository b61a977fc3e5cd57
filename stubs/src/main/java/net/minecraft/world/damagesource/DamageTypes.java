// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The vanilla damage types, registered under minecraft:<id> with their id as message id. */
public class DamageTypes {
    /**
     * Loading this class fills one global damage-type registry, unlike the game, where these are
     * only keys and the types come from each world's registry data; types here carry no scaling,
     * exhaustion or effects.
     */
    public static final ResourceKey<DamageType> ARROW = register("arrow");
    public static final ResourceKey<DamageType> BAD_RESPAWN_POINT = register("bad_respawn_point");
    public static final ResourceKey<DamageType> CACTUS = register("cactus");
    public static final ResourceKey<DamageType> CAMPFIRE = register("campfire");
    public static final ResourceKey<DamageType> CRAMMING = register("cramming");
    public static final ResourceKey<DamageType> DRAGON_BREATH = register("dragon_breath");
    public static final ResourceKey<DamageType> DROWN = register("drown");
    public static final ResourceKey<DamageType> DRY_OUT = register("dry_out");
    public static final ResourceKey<DamageType> ENDER_PEARL = register("ender_pearl");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion");
    public static final ResourceKey<DamageType> FALL = register("fall");
    public static final ResourceKey<DamageType> FALLING_ANVIL = register("falling_anvil");
    public static final ResourceKey<DamageType> FALLING_BLOCK = register("falling_block");
    public static final ResourceKey<DamageType> FALLING_STALACTITE = register("falling_stalactite");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world");
    public static final ResourceKey<DamageType> FIREBALL = register("fireball");
    public static final ResourceKey<DamageType> FIREWORKS = register("fireworks");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = register("fly_into_wall");
    public static final ResourceKey<DamageType> FREEZE = register("freeze");
    public static final ResourceKey<DamageType> GENERIC = register("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");
    public static final ResourceKey<DamageType> HOT_FLOOR = register("hot_floor");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic");
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire");
    public static final ResourceKey<DamageType> IN_WALL = register("in_wall");
    public static final ResourceKey<DamageType> LAVA = register("lava");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt");
    public static final ResourceKey<DamageType> MACE_SMASH = register("mace_smash");
    public static final ResourceKey<DamageType> MAGIC = register("magic");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = register("mob_attack_no_aggro");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile");
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire");
    public static final ResourceKey<DamageType> OUTSIDE_BORDER = register("outside_border");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion");
    public static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom");
    public static final ResourceKey<DamageType> SPEAR = register("spear");
    public static final ResourceKey<DamageType> SPIT = register("spit");
    public static final ResourceKey<DamageType> STALAGMITE = register("stalagmite");
    public static final ResourceKey<DamageType> STARVE = register("starve");
    public static final ResourceKey<DamageType> STING = register("sting");
    public static final ResourceKey<DamageType> SULFUR_CUBE_HOT = register("sulfur_cube_hot");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = register("sweet_berry_bush");
    public static final ResourceKey<DamageType> THORNS = register("thorns");
    public static final ResourceKey<DamageType> THROWN = register("thrown");
    public static final ResourceKey<DamageType> TRIDENT = register("trident");
    public static final ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = register("unattributed_fireball");
    public static final ResourceKey<DamageType> WIND_CHARGE = register("wind_charge");
    public static final ResourceKey<DamageType> WITHER = register("wither");
    public static final ResourceKey<DamageType> WITHER_SKULL = register("wither_skull");

    /**
     * The message id is the key's path, so getMsgId gives "out_of_world" or "player_attack", where
     * the game's types carry ids such as "outOfWorld" and "player".
     */
    private static ResourceKey<DamageType> register(String id) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(id));
        BuiltInRegistries.registry(Registries.DAMAGE_TYPE).register(key.identifier(), new DamageType(id));
        return key;
    }
}
