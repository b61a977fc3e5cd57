package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.core.TechniqueMastery;
import com.jalvilix.martialarts.entity.boss.BanditWarlordEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Shared technique use for NPC mobs: picks a technique from a style's pool and executes it
 * against the mob's current target, returning the mob's next cooldown.
 */
public class MobTechniques {

    /**
     * One "use a technique if you can" tick for any {@link Mob} holding a target.
     * Requires a living target within 6.5 blocks and in line of sight, and a server level.
     *
     * @param style the mob's style / martial tree
     * @param maxTier how many techniques from the start of the style's pool the mob may roll
     * @param cooldown the mob's current cooldown counter
     * @return the (usually decremented) cooldown
     */
    public static int tick(Mob mob, FightingStyle style, int maxTier, int cooldown) {
        // While cooling down, the counter only drops by one per tick and no target checks are
        // made.
        if (cooldown > 0) return cooldown - 1;
        // Every failed check returns 0, so the mob tries again on the next tick.
        if (style == FightingStyle.NONE) return 0;
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return 0;
        if (mob.distanceTo(target) > 6.5f) return 0;
        if (!mob.hasLineOfSight(target)) return 0;
        if (!(mob.level() instanceof ServerLevel level)) return 0;

        List<Technique> pool = Technique.ofStyle(style);
        if (pool.isEmpty()) return 0;
        // Only the first maxTier techniques of the pool are eligible.
        int cap = Math.min(maxTier, pool.size());
        Technique technique;
        if (mob instanceof GuardEntity && style == FightingStyle.DRAGON) {
            // Dragon-style guards never roll the first technique of the pool; with nothing
            // else available they wait 40 ticks.
            if (cap <= 1) return 40;
            // Example: with a cap of 3 this picks index 1 or 2.
            technique = pool.get(1 + mob.getRandom().nextInt(cap - 1));
        } else {
            technique = pool.get(mob.getRandom().nextInt(cap));
        }
        mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        // Mobs with a mastery scale above 1 execute the technique inside an NPC mastery scope.
        float npcScale = npcTechniqueScale(mob);
        // A scale of 1 or below runs the technique without a mastery scope.
        if (npcScale > 1f) {
            try (TechniqueMastery.Scope ignored = TechniqueMastery.npcExecution(npcScale)) {
                technique.execute(mob, level);
            }
        } else {
            technique.execute(mob, level);
        }
        // After a technique the mob waits 80 to 159 ticks.
        return 80 + mob.getRandom().nextInt(80);
    }

    /** Picks one of the given styles at random each tick and rolls from its first three techniques. */
    public static int tickMastered(Mob mob, FightingStyle[] styles, int cooldown) {
        // The style is re-picked on every call, so a multi-style mob can change style from one use
        // to the next.
        FightingStyle style = styles[mob.getRandom().nextInt(styles.length)];
        return tick(mob, style, 3, cooldown);
    }

    /** Like {@link #tick}, but a boss that delivered a technique waits 40 to 79 ticks. */
    public static int tickBoss(Mob mob, FightingStyle style, int maxTier, int cooldown) {
        int next = tick(mob, style, maxTier, cooldown);
        // A raised cooldown means a technique was used: roll the boss window. Otherwise keep
        // the counter tick returned.
        return next > cooldown ? 40 + mob.getRandom().nextInt(40) : next;
    }

    /** The technique strength scale applied to each kind of NPC caster. */
    private static float npcTechniqueScale(Mob mob) {
        if (mob instanceof GuardEntity guard) return guard.techniqueStrengthScale();
        // Bandits and cultivators multiply their strength scale by a rank factor, capped at 2.
        if (mob instanceof EvilMartialArtistEntity evil) {
            float rank = switch (evil.getRank()) {
                case DISCIPLE -> 1.0f;
                case LEADER -> 1.20f;
                case GRANDMASTER -> 1.40f;
            };
            // Example: strength scale 1.5 at LEADER gives 1.8; at GRANDMASTER 2.1 is capped to 2.
            return Math.min(2f, evil.getStrengthScale() * rank);
        }
        if (mob instanceof DemonicCultivatorEntity demon) {
            float realm = switch (demon.getRank()) {
                case ACOLYTE -> 1.0f;
                case INSTRUCTOR -> 1.25f;
                case ELDER -> 1.75f;
            };
            // Example: strength scale 1.2 at ELDER gives 2.1, capped to 2.
            return Math.min(2f, demon.getStrengthScale() * realm);
        }
        if (mob instanceof GrandmasterEntity) return 1.75f;
        if (mob instanceof MasterEntity) return 1.25f;
        if (mob instanceof BanditWarlordEntity) return 2f;
        return 1f;
    }
}
