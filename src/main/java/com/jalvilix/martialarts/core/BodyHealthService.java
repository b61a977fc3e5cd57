/*
 * Keeps each player's body meter, a BodyHealthData attachment, in step with cultivation progress
 * and vanilla combat. Reads fall back to the authored maximum while the attachment is
 * uninitialized. Most mutators first run ensureInitialized, which fills the body, and then sync to
 * the client when something changed. Damage runs in two steps that share PENDING_BREAKS.
 * absorbDuringDamage takes from the qi shield, then the body, and records a break when the body
 * empties. finishDamage later removes that record and, if the vanilla player survived, restores a
 * small share of the body.
 */
package com.jalvilix.martialarts.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Server-side translation layer between vanilla player health and
 * the cultivation body meter.
 *
 * Vanilla absorption is applied first; the qi shield is a separate layer
 * above the body.
 */
public final class BodyHealthService {
    /** Numeric health points, not raw milli-health units. */
    private static final double BASE_BODY_HEALTH = 20.0D;
    /**
     * The share of the maximum that finishDamage restores when vanilla health outlives an emptied
     * body; it is floored at 1 point.
     */
    private static final double DEATH_PROTECTION_FRACTION = 0.05D;
    /**
     * Keyed by player UUID. An entry exists from the hit that empties the body until the matching
     * finishDamage or clearTransient call.
     */
    private static final Map<UUID, PendingBodyBreak> PENDING_BREAKS = new HashMap<>();

    private BodyHealthService() {}

    public static BodyHealthData get(Player player) {
        return player.getData(ModAttachments.BODY_HEALTH);
    }

    /**
     * Body maximum from body training or the cultivation maximum, whichever
     * is larger, clamped to the storable range.
     */
    public static double authoredMaximum(MartialData data) {
        // Example: body level 11 gives 20 + 10 / 2 = 25 points, unless the cultivation maximum is
        // higher. A NaN or infinite result falls back to the largest storable value.
        double trainedBase = BASE_BODY_HEALTH + Math.max(0, data.bodyLevel - 1) / 2.0D;
        double result = Math.max(trainedBase, data.cultivationBodyMaximum());
        if (!Double.isFinite(result)) return BodyHealthData.fromUnits(BodyHealthData.MAX_UNITS);
        return Math.max(1.0D, Math.min(result, BodyHealthData.fromUnits(BodyHealthData.MAX_UNITS)));
    }

    public static double current(Player player) {
        BodyHealthData data = get(player);
        // Before first setup the body reads as full at the authored maximum, which matches
        // fraction returning 1.
        return data.initialized() ? data.current() : authoredMaximum(MartialData.get(player));
    }

    public static double maximum(Player player) {
        BodyHealthData data = get(player);
        return data.initialized() ? data.maximum() : authoredMaximum(MartialData.get(player));
    }

    public static double fraction(Player player) {
        BodyHealthData data = get(player);
        return data.initialized() ? data.fraction() : 1.0D;
    }

    public static double effectiveCurrent(LivingEntity entity) {
        // Players count the body plus vanilla absorption, while other entities use vanilla health
        // plus absorption. effectiveMaximum leaves absorption out.
        return entity instanceof Player player
                ? current(player) + Math.max(0.0D, player.getAbsorptionAmount())
                : entity.getHealth() + entity.getAbsorptionAmount();
    }

    public static double effectiveMaximum(LivingEntity entity) {
        return entity instanceof Player player ? maximum(player) : entity.getMaxHealth();
    }

    /** Health as perceived by sensing, scaled to the effective maximum where one exists. */
    public static double sensedCurrent(LivingEntity entity) {
        if (entity instanceof Player player) return current(player);
        // Scales vanilla health by the ratio of the effective maximum to the runtime maximum.
        // Example: 20 of 40 runtime health with an effective maximum of 400 senses as 200. The
        // floor of 1 prevents a division by zero.
        if (entity instanceof EffectiveHealthCarrier carrier) {
            double runtimeMaximum = Math.max(1.0D, entity.getMaxHealth());
            double scale = carrier.effectiveMaxHealth() / runtimeMaximum;
            return Math.max(0.0D, entity.getHealth()) * scale;
        }
        return Math.max(0.0D, entity.getHealth());
    }

    public static double sensedMaximum(LivingEntity entity) {
        if (entity instanceof Player player) return maximum(player);
        if (entity instanceof EffectiveHealthCarrier carrier) return Math.max(1.0D, carrier.effectiveMaxHealth());
        return Math.max(1.0D, entity.getMaxHealth());
    }

    public static boolean reconcileMaximum(Player player) {
        BodyHealthData data = get(player);
        double target = authoredMaximum(MartialData.get(player));
        // An uninitialized body is set up from the vanilla health ratio, so 10 of 20 vanilla
        // health starts the body at half the authored maximum.
        boolean migrated = !data.initialized();
        boolean changed;
        if (migrated) {
            double legacyMaximum = Math.max(1.0D, player.getMaxHealth());
            double legacyFraction = Math.max(0.0D, Math.min(1.0D, player.getHealth() / legacyMaximum));
            changed = data.initialize(target, legacyFraction);
        } else {
            changed = data.reconcileMaximum(target);
        }
        if (changed && player instanceof ServerPlayer sp) sync(sp);
        // Returns whether a migration happened, not whether anything changed.
        return migrated;
    }

    public static void sync(ServerPlayer player) {
        // Skips players that have no network connection.
        if (player.connection != null) player.syncData(ModAttachments.BODY_HEALTH.get());
    }

    public static double heal(ServerPlayer player, double healthPoints) {
        BodyHealthData data = get(player);
        // A first heal on an uninitialized body fills it first, so that heal returns 0.
        ensureInitialized(player, data);
        double healed = data.heal(healthPoints);
        if (healed > 0.0D) sync(player);
        return healed;
    }

    public static void fill(ServerPlayer player) {
        BodyHealthData data = get(player);
        ensureInitialized(player, data);
        if (data.fill()) sync(player);
    }

    /** Raises the body to at least the given fraction; never lowers it. */
    public static void restoreAtLeastFraction(ServerPlayer player, double fraction) {
        BodyHealthData data = get(player);
        ensureInitialized(player, data);
        double bounded = Math.max(0.0D, Math.min(1.0D, fraction));
        double target = data.maximum() * bounded;
        // Example: a maximum of 40 at fraction 0.25 targets 10, which raises a current of 6 and
        // leaves a current of 12 alone.
        if (target > data.current() && data.setCurrent(target)) sync(player);
    }

    /** Fully restores both the body and vanilla health. */
    public static void restoreBoth(ServerPlayer player) {
        fill(player);
        player.setHealth(player.getMaxHealth());
    }

    /**
     * Drains a fraction of the body maximum without dropping below 1.0 HP
     * (or the current value, if already lower). Returns the amount spent.
     */
    public static double spendFractionNonlethal(ServerPlayer player, double fraction) {
        BodyHealthData data = get(player);
        ensureInitialized(player, data);
        double cost = maximum(player) * Math.max(0.0D, Math.min(1.0D, fraction));
        double before = data.current();
        // Example: a maximum of 40 and fraction 0.1 costs 4. A current of 3 stops at 1 and spends
        // 2, while a current of 0.5 spends nothing.
        double nonlethalFloor = Math.min(before, 1.0D);
        data.setCurrent(Math.max(nonlethalFloor, before - cost));
        double spent = Math.max(0.0D, before - data.current());
        if (spent > 0.0D) sync(player);
        return spent;
    }

    public static boolean routesToBody(DamageSource source) {
        // A source carrying both tags still routes to the body, because the body tag is checked
        // first.
        if (source.is(ModDamageTypeTags.DAMAGES_BODY)) return true;
        // Everything not tagged as life damage hits the body.
        return !source.is(ModDamageTypeTags.DAMAGES_LIFE);
    }

    public static double previewBodyDamage(ServerPlayer player, float postMitigationDamage) {
        // Changes no state. Example: 10 damage with 4 absorption and 3 shield capacity left leaves
        // 3 for the body.
        double afterVanillaAbsorption = Math.max(0.0D,
                postMitigationDamage - Math.max(0.0D, player.getAbsorptionAmount()));
        return Math.max(0.0D, afterVanillaAbsorption - ImmortalTechniqueState.qiShieldCapacityRemaining(player));
    }

    /**
     * Absorbs the qi shield first, then the body, and records a pending
     * body break if the body reaches zero.
     */
    public static double absorbDuringDamage(ServerPlayer player, DamageSource source, double requestedDamage) {
        BodyHealthData data = get(player);
        return absorbDuringDamage(player, data, source, requestedDamage);
    }

    public static double absorbDuringDamage(ServerPlayer player, BodyHealthData data, DamageSource source, double requestedDamage) {
        ensureInitialized(player, data);
        double shieldAbsorbed = ImmortalTechniqueState.absorbQiShield(player, requestedDamage);
        double remaining = Math.max(0.0D, requestedDamage - shieldAbsorbed);
        double bodyAbsorbed = data.damage(remaining);
        // A break is recorded only by the hit that empties the body. Hits on an already empty body
        // absorb nothing and record none, and a later break replaces any earlier entry for the
        // player.
        if (bodyAbsorbed > 0.0D && data.currentUnits() <= 0L) {
            PENDING_BREAKS.put(player.getUUID(), new PendingBodyBreak(player.level().getGameTime(), source));
        }
        // The sum lets callers see how much of the request the shield and body took together.
        return shieldAbsorbed + bodyAbsorbed;
    }

    /** Grants the protected 5% only when vanilla health actually survives. */
    public static void finishDamage(ServerPlayer player, DamageSource source) {
        // The entry is removed unconditionally, so a stale break cannot carry over to a later hit.
        PendingBodyBreak pending = PENDING_BREAKS.remove(player.getUUID());
        BodyHealthData data = get(player);
        if (pending != null && data.currentUnits() <= 0L && player.isAlive() && player.getHealth() > 0.0F) {
            // Example: a maximum of 40 restores 2 points, while a maximum of 10 gives 0.5, which
            // is raised to 1.
            data.setCurrent(Math.max(1.0D, data.maximum() * DEATH_PROTECTION_FRACTION));
        }
        // Syncs whether or not anything was restored.
        sync(player);
    }

    public static void clearTransient(ServerPlayer player) {
        // Drops any pending break, so a later finishDamage cannot restore from it.
        PENDING_BREAKS.remove(player.getUUID());
    }

    private static void ensureInitialized(Player player, BodyHealthData data) {
        // First setup uses the authored maximum with a full body.
        if (!data.initialized()) data.initialize(authoredMaximum(MartialData.get(player)), 1.0D);
    }

    private record PendingBodyBreak(long gameTime, DamageSource source) {}
}
