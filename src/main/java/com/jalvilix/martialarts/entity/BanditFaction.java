/*
 * Defines the bandit faction as evil martial artists plus bandit warlords, and keeps them from
 * fighting each other. isFriendlyFire traces a damage source back through technique projectile
 * casters and projectile owners to a bandit. clearFriendlyRetaliation erases a bandit's grudge or
 * target when it points at an ally.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.entity.boss.BanditWarlordEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;

public final class BanditFaction {
    private BanditFaction() {}

    public static boolean isMember(Entity entity) {
        return entity instanceof EvilMartialArtistEntity
                || entity instanceof BanditWarlordEntity;
    }

    public static boolean areAllies(Entity first, Entity second) {
        // An entity is never its own ally, and null on either side gives false.
        return first != null && second != null && first != second && isMember(first) && isMember(second);
    }

    public static boolean isFriendlyFire(LivingEntity victim, DamageSource source) {
        if (!isMember(victim)) return false;
        Entity attacker = resolveBanditAttacker(source.getEntity());
        // Falls back to the direct entity when the causing entity does not lead to a bandit.
        if (attacker == null) attacker = resolveBanditAttacker(source.getDirectEntity());
        // Damage a bandit deals to itself is not friendly fire.
        return attacker != null && attacker != victim;
    }

    private static Entity resolveBanditAttacker(Entity source) {
        if (isMember(source)) return source;
        // The technique caster is tried before the generic projectile owner, and isMember returns
        // false for null.
        if (source instanceof TechniqueProjectile techniqueProjectile) {
            LivingEntity caster = techniqueProjectile.resolveTechniqueCaster();
            if (isMember(caster)) return caster;
        }
        if (source instanceof Projectile projectile && isMember(projectile.getOwner())) {
            return projectile.getOwner();
        }
        return null;
    }

    public static void clearFriendlyRetaliation(Mob bandit) {
        // Forgets retaliation that was aimed at a bandit attacker.
        if (isMember(bandit.getLastHurtByMob())) bandit.setLastHurtByMob(null);
        if (areAllies(bandit, bandit.getTarget())) {
            bandit.setTarget(null);
            bandit.getNavigation().stop();
        }
    }
}
