/*
 * Turns a beast's designed "effective" health into something the engine can hold and keeps combat
 * proportional to it. runtimeMaxHealth caps health at 1024. ordinaryIncomingDamageScale shrinks
 * ordinary damage by the same ratio, so a hit removes the same fraction of health as it would at
 * full size. Damage that bypasses invulnerability is not scaled. scaleBeastClashDamage puts a
 * floor, built from both beasts' effective health and compressed to the victim's scale, under
 * damage between rival beasts. recoverNaturally heals a fixed fraction of the runtime maximum on a
 * tick schedule once a beast has gone unhurt long enough. Threat profiles pair each id with a
 * tier, effective health and melee damage.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.EffectiveHealthCarrier;

import java.util.List;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class BeastThreatBalance {
    public enum ThreatTier {
        AMBIENT,
        EARLY_QI,
        QI_PACK,
        FOUNDATION_PREDATOR,
        FOUNDATION_CORE_RELIC,
        CORE_RELIC,
        NASCENT_RAID
    }

    public record Profile(String id, ThreatTier tier, double effectiveHealth, double meleeDamage) {
        /**
         * Health must be finite and strictly positive. Melee only has to be finite and
         * non-negative, so the harmless tiers can carry 0 damage.
         */
        public Profile {
            if (id == null
                    || id.isBlank()
                    || tier == null
                    || !Double.isFinite(effectiveHealth)
                    || effectiveHealth <= 0
                    || !Double.isFinite(meleeDamage)
                    || meleeDamage < 0) {
                throw new IllegalArgumentException("invalid spirit-beast threat profile");
            }
        }
    }

    /**
     * The runtime health cap. Effective values at or below it, such as QILIN at 1000, pass through
     * unscaled. Larger ones, such as JADE_SERPENT at 15600, are compressed.
     */
    public static final double ENGINE_SAFE_MAX_HEALTH = 1024;

    /**
     * The health and damage doubles below are in effective (uncompressed) units; only their health
     * side is capped by runtimeMaxHealth.
     */
    public static final double SPIRIT_KOI_HEALTH = 8;
    public static final double MOON_JELLY_HEALTH = 12;
    public static final double SPIRIT_CRANE_HEALTH = 36;
    public static final double SPIRIT_CRANE_DAMAGE = 6;
    public static final double QI_STAG_HEALTH = 42;
    public static final double QI_STAG_DAMAGE = 10;
    public static final double BOAR_HEALTH = 60;
    public static final double BOAR_DAMAGE = 14;
    public static final double WOLF_HEALTH = 120;
    public static final double WOLF_DAMAGE = 26;
    public static final double INK_KRAKEN_HEALTH = 480;
    public static final double INK_KRAKEN_DAMAGE = 48;
    public static final double MIST_RAM_HEALTH = 32;
    public static final double GOLDEN_TOAD_HEALTH = 18;
    public static final double SILK_SYLPH_HEALTH = 16;

    public static final double BLOOD_BAT_HEALTH = 36;
    public static final double BLOOD_BAT_DAMAGE = 10;
    public static final double GALE_SHRIKE_HEALTH = 55;
    public static final double GALE_SHRIKE_DAMAGE = 16;
    public static final double CINDER_HOUND_HEALTH = 150;
    public static final double CINDER_HOUND_DAMAGE = 30;
    public static final double THUNDER_MOTH_HEALTH = 140;
    public static final double THUNDER_MOTH_DAMAGE = 24;

    public static final double STONE_BEAST_HEALTH = 800;
    public static final double STONE_BEAST_DAMAGE = 64;
    public static final double DEMON_APE_HEALTH = 650;
    public static final double DEMON_APE_DAMAGE = 58;
    public static final double NINE_TAILED_FOX_HEALTH = 360;
    public static final double NINE_TAILED_FOX_DAMAGE = 34;
    public static final double PIXIU_HEALTH = 480;
    public static final double PIXIU_DAMAGE = 46;
    public static final double TAOTIE_SPAWN_HEALTH = 520;
    public static final double TAOTIE_SPAWN_DAMAGE = 54;
    public static final double BONE_SERPENT_HEALTH = 420;
    public static final double BONE_SERPENT_DAMAGE = 46;

    public static final double QILIN_HEALTH = 1_000;

    public static final double STORM_ROC_HEALTH = 3_200;
    public static final double STORM_ROC_DAMAGE = 125;
    public static final double JADE_SERPENT_HEALTH = 15_600;
    public static final double JADE_SERPENT_MELEE = 188;
    /**
     * The float-typed ability amounts are not part of any Profile in ALL; only health and the
     * melee value enter each profile.
     */
    public static final float JADE_SERPENT_VENOM_BURST = 163f;
    public static final double STONE_COLOSSUS_HEALTH = 36_400;
    public static final double STONE_COLOSSUS_MELEE = 273;
    public static final float STONE_COLOSSUS_SLAM = 247f;

    public static final double FLOOD_DRAGON_HEALTH = 180_000;
    public static final double FLOOD_DRAGON_MELEE = 540;
    public static final float FLOOD_DRAGON_TIDAL_PULSE = 480f;
    public static final double KUN_HEALTH = 210_000;
    public static final double KUN_RETALIATION_DAMAGE = 510;
    public static final float KUN_BODY_SWEEP = 465f;

    public static final double AZURE_DRAGON_HEALTH = 270_000;
    public static final double AZURE_DRAGON_MELEE = 690;
    public static final float AZURE_DRAGON_BREATH = 630f;
    public static final float AZURE_DRAGON_DIVE = 585f;
    public static final double AZURE_DRAGON_FLYING_SPEED = 0.52;
    public static final double VERMILION_PHOENIX_HEALTH = 240_000;
    public static final double VERMILION_PHOENIX_MELEE = 645;
    public static final float VERMILION_PHOENIX_CINDER_FAN = 375f;
    public static final float VERMILION_PHOENIX_SUNFIRE = 615f;
    public static final double VERMILION_PHOENIX_FLYING_SPEED = 0.50;
    public static final double FLYING_PURSUIT_THRESHOLD = 16;
    public static final double FLYING_PURSUIT_MIN_EFFECTIVE_SPEED = 0.40;
    public static final double WHITE_TIGER_HEALTH = 262_500;
    public static final double WHITE_TIGER_MELEE = 735;
    public static final float WHITE_TIGER_POUNCE = 675f;
    public static final float WHITE_TIGER_ROAR = 330f;
    public static final double BLACK_TORTOISE_HEALTH = 315_000;
    public static final double BLACK_TORTOISE_MELEE = 675;
    public static final float BLACK_TORTOISE_TAIL = 630f;
    public static final float BLACK_TORTOISE_PULSE = 390f;

    /**
     * One profile per id. The ids are the same thirty that BeastSizeProfiles.ALL uses, though in a
     * different order, and nothing here checks that the two lists stay in step. Building the list
     * runs every Profile check during class initialization.
     */
    public static final List<Profile> ALL =
            List.of(
                    new Profile("spirit_koi", ThreatTier.AMBIENT, SPIRIT_KOI_HEALTH, 0),
                    new Profile("moon_jelly", ThreatTier.AMBIENT, MOON_JELLY_HEALTH, 0),
                    new Profile(
                            "spirit_crane",
                            ThreatTier.EARLY_QI,
                            SPIRIT_CRANE_HEALTH,
                            SPIRIT_CRANE_DAMAGE),
                    new Profile("qi_stag", ThreatTier.EARLY_QI, QI_STAG_HEALTH, QI_STAG_DAMAGE),
                    new Profile("spirit_boar", ThreatTier.EARLY_QI, BOAR_HEALTH, BOAR_DAMAGE),
                    new Profile("dire_wolf", ThreatTier.QI_PACK, WOLF_HEALTH, WOLF_DAMAGE),
                    new Profile(
                            "ink_kraken",
                            ThreatTier.FOUNDATION_PREDATOR,
                            INK_KRAKEN_HEALTH,
                            INK_KRAKEN_DAMAGE),
                    new Profile(
                            "stone_beast",
                            ThreatTier.FOUNDATION_PREDATOR,
                            STONE_BEAST_HEALTH,
                            STONE_BEAST_DAMAGE),
                    new Profile(
                            "demon_ape",
                            ThreatTier.FOUNDATION_PREDATOR,
                            DEMON_APE_HEALTH,
                            DEMON_APE_DAMAGE),
                    new Profile("mist_ram", ThreatTier.AMBIENT, MIST_RAM_HEALTH, 0),
                    new Profile("golden_toad", ThreatTier.AMBIENT, GOLDEN_TOAD_HEALTH, 0),
                    new Profile("silk_sylph", ThreatTier.AMBIENT, SILK_SYLPH_HEALTH, 0),
                    new Profile(
                            "blood_bat", ThreatTier.QI_PACK, BLOOD_BAT_HEALTH, BLOOD_BAT_DAMAGE),
                    new Profile(
                            "gale_shrike",
                            ThreatTier.QI_PACK,
                            GALE_SHRIKE_HEALTH,
                            GALE_SHRIKE_DAMAGE),
                    new Profile(
                            "cinder_hound",
                            ThreatTier.QI_PACK,
                            CINDER_HOUND_HEALTH,
                            CINDER_HOUND_DAMAGE),
                    new Profile(
                            "thunder_moth",
                            ThreatTier.QI_PACK,
                            THUNDER_MOTH_HEALTH,
                            THUNDER_MOTH_DAMAGE),
                    new Profile(
                            "nine_tailed_fox",
                            ThreatTier.FOUNDATION_PREDATOR,
                            NINE_TAILED_FOX_HEALTH,
                            NINE_TAILED_FOX_DAMAGE),
                    new Profile(
                            "pixiu",
                            ThreatTier.FOUNDATION_PREDATOR,
                            PIXIU_HEALTH,
                            PIXIU_DAMAGE),
                    new Profile(
                            "taotie_spawn",
                            ThreatTier.FOUNDATION_PREDATOR,
                            TAOTIE_SPAWN_HEALTH,
                            TAOTIE_SPAWN_DAMAGE),
                    new Profile(
                            "bone_serpent",
                            ThreatTier.FOUNDATION_PREDATOR,
                            BONE_SERPENT_HEALTH,
                            BONE_SERPENT_DAMAGE),
                    new Profile("qilin", ThreatTier.AMBIENT, QILIN_HEALTH, 0),
                    new Profile(
                            "storm_roc",
                            ThreatTier.FOUNDATION_CORE_RELIC,
                            STORM_ROC_HEALTH,
                            STORM_ROC_DAMAGE),
                    new Profile(
                            "jade_serpent",
                            ThreatTier.FOUNDATION_CORE_RELIC,
                            JADE_SERPENT_HEALTH,
                            JADE_SERPENT_MELEE),
                    new Profile(
                            "stone_colossus",
                            ThreatTier.CORE_RELIC,
                            STONE_COLOSSUS_HEALTH,
                            STONE_COLOSSUS_MELEE),
                    new Profile(
                            "flood_dragon",
                            ThreatTier.NASCENT_RAID,
                            FLOOD_DRAGON_HEALTH,
                            FLOOD_DRAGON_MELEE),
                    new Profile(
                            "kun", ThreatTier.NASCENT_RAID, KUN_HEALTH, KUN_RETALIATION_DAMAGE),
                    new Profile(
                            "azure_dragon",
                            ThreatTier.NASCENT_RAID,
                            AZURE_DRAGON_HEALTH,
                            AZURE_DRAGON_MELEE),
                    new Profile(
                            "vermilion_phoenix",
                            ThreatTier.NASCENT_RAID,
                            VERMILION_PHOENIX_HEALTH,
                            VERMILION_PHOENIX_MELEE),
                    new Profile(
                            "white_tiger",
                            ThreatTier.NASCENT_RAID,
                            WHITE_TIGER_HEALTH,
                            WHITE_TIGER_MELEE),
                    new Profile(
                            "black_tortoise",
                            ThreatTier.NASCENT_RAID,
                            BLACK_TORTOISE_HEALTH,
                            BLACK_TORTOISE_MELEE));

    public static final int COORDINATED_TEAM_SIZE = 3;
    public static final double TEAM_PRESSURE_RADIUS = 48;
    public static final double TEAM_PRESSURE_HEAL_FRACTION = 0.006;
    /**
     * At the standard 20 ticks per second, the delay is ten seconds without being hurt and the
     * interval is two seconds between heals.
     */
    public static final int NATURAL_RECOVERY_DELAY_TICKS = 200;
    public static final int NATURAL_RECOVERY_INTERVAL_TICKS = 40;
    /**
     * Each recovery heals 0.5% of the runtime maximum, never less than the half-point minimum
     * below.
     */
    public static final double NATURAL_RECOVERY_FRACTION = 0.005;
    public static final float NATURAL_RECOVERY_MINIMUM = .5f;
    public static final double BEAST_CLASH_FRACTION = 0.012;

    /**
     * Returns 0 for a non-finite or non-positive maximum, so a malformed value never heals.
     * Example: 1024 × 0.005 = 5.12. A 60-health boar gets 0.3, which is raised to the 0.5 minimum.
     */
    public static float naturalRecoveryAmount(double runtimeMaxHealth) {
        if (!Double.isFinite(runtimeMaxHealth) || runtimeMaxHealth <= 0) {
            return 0f;
        }
        return (float) Math.max(NATURAL_RECOVERY_MINIMUM, runtimeMaxHealth * NATURAL_RECOVERY_FRACTION);
    }

    /**
     * Called from a beast's own tick: once it has gone the recovery delay without being hurt, it
     * heals naturalRecoveryAmount of its maximum health on each interval.
     */
    public static void recoverNaturally(LivingEntity beast) {
        // peace counts ticks since the last hurt-by-mob timestamp, minus the delay. Example: hurt
        // at tick 1000 gives peace 0 at tick 1200 (heal), then heals again at 1240, 1280 and so
        // on. The equality test only fires if this runs on every tick; skipped ticks miss heals.
        int peace = beast.tickCount - beast.getLastHurtByMobTimestamp() - NATURAL_RECOVERY_DELAY_TICKS;
        if (peace >= 0 && peace % NATURAL_RECOVERY_INTERVAL_TICKS == 0) {
            // getMaxHealth is the capped runtime maximum. Because damage is scaled by the same
            // ratio, 0.5% of runtime health is also 0.5% of effective health.
            beast.heal(naturalRecoveryAmount(beast.getMaxHealth()));
        }
    }

    /**
     * Throws rather than clamping on NaN, infinite, zero or negative input;
     * ordinaryIncomingDamageScale inherits that. Example: 15600 gives 1024, and 800 gives 800.
     */
    public static double runtimeMaxHealth(double effectiveHealth) {
        if (!Double.isFinite(effectiveHealth) || effectiveHealth <= 0) {
            throw new IllegalArgumentException("effective health must be finite and positive");
        }
        return Math.min(effectiveHealth, ENGINE_SAFE_MAX_HEALTH);
    }

    /**
     * Ratio by which ordinary damage is reduced, matching the compression of the effective
     * maximum health into the engine-safe runtime maximum.
     */
    public static double ordinaryIncomingDamageScale(double effectiveHealth) {
        // Equals 1.0 whenever effective health is at most 1024. Example: JADE_SERPENT gives 1024 /
        // 15600 ≈ 0.0656.
        return runtimeMaxHealth(effectiveHealth) / effectiveHealth;
    }

    /**
     * Scales ordinary incoming damage; damage that bypasses invulnerability stays absolute.
     */
    public static float scaleIncomingDamage(
            DamageSource source, float amount, double effectiveHealth) {
        // Zero or negative amounts and invulnerability-bypassing damage are returned exactly as
        // given. Example: 100 ordinary damage to JADE_SERPENT becomes ≈ 6.56 runtime damage, the
        // same 100/15600 share of its health.
        if (amount <= 0f || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        return (float) (amount * ordinaryIncomingDamageScale(effectiveHealth));
    }

    /**
     * Minimum effective damage in a clash between beasts: a fraction of the geometric mean of
     * both beasts' effective maximum health.
     */
    public static double beastClashEffectiveFloor(double attackerEffectiveHealth,
            double victimEffectiveHealth) {
        // Returns 0 on any invalid input, so the Math.max in scaleBeastClashDamage keeps the
        // incoming damage unchanged.
        if (!Double.isFinite(attackerEffectiveHealth) || attackerEffectiveHealth <= 0
                || !Double.isFinite(victimEffectiveHealth) || victimEffectiveHealth <= 0) {
            return 0;
        }
        // Example: a 120-health wolf against an 800-health stone beast gives sqrt(96000) ≈ 309.8,
        // times 0.012 ≈ 3.72 effective damage.
        return BEAST_CLASH_FRACTION * Math.sqrt(attackerEffectiveHealth * victimEffectiveHealth);
    }

    public static float scaleBeastClashDamage(
            LivingEntity attacker, LivingEntity victim, float incomingRuntimeDamage) {
        // The floor applies only when a Mob beast hits another beast it may rival; every other hit
        // passes through untouched.
        if (incomingRuntimeDamage <= 0f
                || !(attacker instanceof Mob hunter)
                || !SpiritBeastEcology.isBeast(attacker)
                || !SpiritBeastEcology.isBeast(victim)
                || !SpiritBeastEcology.canRival(hunter, victim)) {
            return incomingRuntimeDamage;
        }
        double attackerEffective = effectiveMaximum(attacker);
        double victimEffective = effectiveMaximum(victim);
        // Example: AZURE_DRAGON (270000) hitting JADE_SERPENT (15600) gives sqrt(4.212e9) ≈ 64900
        // × 0.012 ≈ 779 effective damage. Scaled by 1024/15600, that is ≈ 51.1 runtime damage.
        double effectiveFloor = beastClashEffectiveFloor(attackerEffective, victimEffective);
        // Compress the floor to the defending beast's runtime health scale.
        double runtimeFloor = effectiveFloor * ordinaryIncomingDamageScale(victimEffective);
        // A non-finite floor leaves the incoming damage unchanged.
        if (!Double.isFinite(runtimeFloor)) {
            return incomingRuntimeDamage;
        }
        // The floor can only raise damage; a hit already stronger than the floor is kept as is.
        return Math.max(incomingRuntimeDamage, (float) runtimeFloor);
    }

    /**
     * Carriers report their uncompressed effective maximum, and other entities fall back to the
     * runtime maximum. Both are raised to at least 1 so the clash floor gets a positive input.
     */
    private static double effectiveMaximum(LivingEntity entity) {
        return entity instanceof EffectiveHealthCarrier carrier
                ? Math.max(1.0, carrier.effectiveMaxHealth())
                : Math.max(1.0, entity.getMaxHealth());
    }

    private BeastThreatBalance() {}
}
