// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of one level. */
public class DamageSources {
    public DamageSource source(ResourceKey<DamageType> key) {
        return source(key, null, null);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return source(key, entity, entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        Holder<DamageType> type = BuiltInRegistries.registry(Registries.DAMAGE_TYPE).get(key)
                .orElseThrow(() -> new IllegalStateException("Unknown damage type " + key));
        return new DamageSource(type, direct, causing);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource drown() {
        return source(DamageTypes.DROWN);
    }

    public DamageSource starve() {
        return source(DamageTypes.STARVE);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    /**
     * Player explosion only when the cause is a Player; the game picks it whenever both entities
     * are non-null.
     */
    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    /**
     * No owner leaves no causing entity here; the game makes the fireball its own cause.
     */
    public DamageSource fireball(Entity fireball, Entity owner) {
        return source(owner == null ? DamageTypes.UNATTRIBUTED_FIREBALL : DamageTypes.FIREBALL, fireball, owner);
    }

    public DamageSource witherSkull(Entity skull, Entity owner) {
        return source(DamageTypes.WITHER_SKULL, skull, owner);
    }
}
