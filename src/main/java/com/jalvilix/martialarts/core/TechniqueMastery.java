/*
 * Tracks how well a player has mastered each technique and turns that mastery into damage, cost
 * and cooldown modifiers. Mastery XP is stored per string key (martial, immortal or one of two
 * passive arts) in MartialData. Tier, progress and every multiplier are derived from that XP,
 * measured against a per-key perfection requirement. A cast opens a Scope through execution or
 * npcExecution, which puts its multipliers in a thread-local so damage code can call the scale
 * methods without being handed them. Closing the Scope restores the outer one. The record methods
 * and the learned path of tickAuraInsight grant XP through award, and the can-practice checks scan
 * the world for a valid target in the shape each technique reaches.
 */
package com.jalvilix.martialarts.core;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TechniqueMastery {
    /**
     * Mastery keys are a two-character prefix plus an enum constant name, e.g. "M:" + TIGER_PALM.
     * validKey cuts at index 2 literally, so these prefixes must stay two characters long.
     */
    public static final String MARTIAL_PREFIX = "M:";
    public static final String IMMORTAL_PREFIX = "I:";
    /**
     * The two passive-art keys carry a "P:" prefix but are matched only by whole-string equality,
     * never by prefix parsing.
     */
    public static final String FAR_REACHING_SENSE = "P:FAR_REACHING_SPIRITUAL_SENSE";
    public static final String MERIDIAN_HARVESTING = "P:MERIDIAN_HARVESTING_ART";

    /**
     * Qi-sense radius in blocks before Far-Reaching Sense is learned. qiSenseRange returns it for
     * unlearned players, and tickAuraInsight scans with it.
     */
    public static final int BASE_AURA_RANGE = 28;

    /**
     * Intervals are in player ticks. Observation runs when tickCount is a multiple of 100 and
     * practice when it is a multiple of 200, so every practice tick is also an observation tick.
     */
    private static final int AURA_OBSERVATION_INTERVAL = 100;
    private static final int AURA_PRACTICE_INTERVAL = 200;
    /**
     * Insight stops accumulating at 5,000, which caps its share of the comprehension chance at
     * 5,000 / 500,000 = 0.01.
     */
    private static final int AURA_INSIGHT_CAP = 5_000;
    /**
     * Perfection XP for the far-sense key, and also the fallback that perfectionRequirement
     * returns for any key it cannot resolve.
     */
    private static final int AURA_PERFECTION_XP = 1_600;
    /**
     * Holds the multipliers of the cast currently running on this thread. Scope.close puts back
     * whatever was there when the scope opened, so nested scopes behave as a stack.
     */
    private static final ThreadLocal<Execution> ACTIVE_EXECUTION = new ThreadLocal<>();

    private TechniqueMastery() {
    }

    /**
     * Mastery stages, ordered by rank. martialPower is the damage factor for every non-immortal
     * key, while the cost and cooldown factors apply to all keys. At PERFECTION a 100-cost art
     * costs 90 and a 200-tick cooldown becomes 184.
     */
    public enum Tier {
        ENTRY(0, 1.0F, 1.0F, 1.0F),
        SMALL_SUCCESS(1, 1.08F, 0.97F, 0.98F),
        GREAT_SUCCESS(2, 1.18F, 0.94F, 0.95F),
        PERFECTION(3, 1.30F, 0.90F, 0.92F);

        private final int rank;
        private final float martialPower;
        private final float costMultiplier;
        private final float cooldownMultiplier;

        Tier(int rank, float martialPower, float costMultiplier, float cooldownMultiplier) {
            this.rank = rank;
            this.martialPower = martialPower;
            this.costMultiplier = costMultiplier;
            this.cooldownMultiplier = cooldownMultiplier;
        }

        public int rank() {
            return rank;
        }

        /**
         * Yields keys such as mastery_tier.martialarts.great_success, lowercased with the root
         * locale so the result does not depend on the default locale.
         */
        public String translationKey() {
            return "mastery_tier.martialarts." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Snapshot for display: xp is capped at perfectionXp, and nextTierXp equals perfectionXp once
     * the tier is GREAT_SUCCESS or higher.
     */
    public record Progress(Tier tier, int xp, int nextTierXp, int perfectionXp) {
        public boolean perfected() {
            return tier == Tier.PERFECTION;
        }
    }

    /**
     * Opens a scope whose damage multiplier comes from the player's mastery tier for key and whose
     * technique power comes from their stats and the art's grade. Used with try-with-resources
     * around the cast, the outer execution is restored even if the cast throws.
     */
    public static Scope execution(ServerPlayer player, String key) {
        // Captured before the set so the Scope can restore it, which means scopes must be closed
        // in reverse order of opening.
        Execution previous = ACTIVE_EXECUTION.get();
        MartialData data = MartialData.get(player);
        ACTIVE_EXECUTION.set(new Execution(
                key,
                damageMultiplier(data, key),
                powerMultiplier(data, key)
        ));
        return new Scope(previous);
    }

    /**
     * NPC variant: strength scales damage only, technique power stays 1.0, and the stored key is
     * the literal "NPC".
     */
    public static Scope npcExecution(float strengthScale) {
        Execution previous = ACTIVE_EXECUTION.get();
        // Clamped to the range 1 to 2, so 0.5 becomes 1.0 and 3.7 becomes 2.0. NaN or infinite
        // input falls back to 1.0.
        float bounded = Float.isFinite(strengthScale) ? Math.max(1.0F, Math.min(2.0F, strengthScale)) : 1.0F;
        ACTIVE_EXECUTION.set(new Execution("NPC", bounded, 1.0F));
        return new Scope(previous);
    }

    /**
     * Applies only the mastery multiplier. Outside any scope the base is returned unchanged.
     */
    public static float scaleActiveDamage(float base) {
        Execution execution = ACTIVE_EXECUTION.get();
        return execution == null ? base : base * execution.damageMultiplier();
    }

    /**
     * Applies mastery and technique power together: base 10 at PERFECTION (1.30) with power 2.34
     * gives 30.42.
     */
    public static float scaleActiveTechniqueDamage(float base) {
        Execution execution = ACTIVE_EXECUTION.get();
        return execution == null
                ? base
                : base * execution.damageMultiplier() * execution.techniquePowerMultiplier();
    }

    /**
     * Handle returned by execution and npcExecution. close is idempotent, so a second call cannot
     * pop an outer scope.
     */
    public static final class Scope implements AutoCloseable {
        private final Execution previous;
        private boolean closed;

        private Scope(Execution previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // When nothing was active before, the thread-local entry is removed rather than set to
            // null.
            if (previous == null) {
                ACTIVE_EXECUTION.remove();
            } else {
                ACTIVE_EXECUTION.set(previous);
            }
        }
    }

    /**
     * Per-cast multipliers read by the scale methods. key is carried along, but none of the
     * methods here read it.
     */
    private record Execution(
            String key,
            float damageMultiplier,
            float techniquePowerMultiplier
    ) {
    }

    /**
     * Builds the storage key, e.g. M:TIGER_PALM. The I: overload below does the same for immortal
     * arts.
     */
    public static String key(Technique technique) {
        return MARTIAL_PREFIX + technique.name();
    }

    public static String key(ImmortalTechnique technique) {
        return IMMORTAL_PREFIX + technique.name();
    }

    /**
     * Accepts the two passive keys, or a prefixed name that the matching enum's byName resolves.
     * Null, shorter-than-three and unprefixed strings are rejected.
     */
    public static boolean validKey(String key) {
        if (FAR_REACHING_SENSE.equals(key) || MERIDIAN_HARVESTING.equals(key)) {
            return true;
        }
        // The passive checks above use equals, which is false for null, so null is first caught
        // here.
        if (key == null || key.length() < 3) {
            return false;
        }
        if (key.startsWith(MARTIAL_PREFIX)) {
            return Technique.byName(key.substring(2)) != null;
        }
        if (key.startsWith(IMMORTAL_PREFIX)) {
            return ImmortalTechnique.byName(key.substring(2)) != null;
        }
        return false;
    }

    /**
     * Missing keys read as 0, and negative stored values are clamped to 0.
     */
    public static int xp(MartialData data, String key) {
        return Math.max(0, data.techniqueMasteryXp.getOrDefault(key, 0));
    }

    /**
     * Thresholds scale with the key's requirement. For a 1,600 XP art, SMALL_SUCCESS starts at
     * 320, GREAT_SUCCESS at 880 and PERFECTION at 1,600.
     */
    public static Tier tier(MartialData data, String key) {
        int xp = xp(data, key);
        int total = perfectionRequirement(key);
        if (xp >= total) {
            return Tier.PERFECTION;
        }
        if (xp >= greatSuccessRequirement(total)) {
            return Tier.GREAT_SUCCESS;
        }
        if (xp >= smallSuccessRequirement(total)) {
            return Tier.SMALL_SUCCESS;
        }
        return Tier.ENTRY;
    }

    public static Progress progress(MartialData data, String key) {
        int total = perfectionRequirement(key);
        // Stored XP above the requirement is shown as exactly the requirement.
        int xp = Math.min(total, xp(data, key));
        Tier tier = tier(data, key);
        // Target XP for the next stage. GREAT_SUCCESS and PERFECTION both point at the full
        // requirement, so a perfected art shows xp equal to next.
        int next = switch (tier) {
            case ENTRY -> smallSuccessRequirement(total);
            case SMALL_SUCCESS -> greatSuccessRequirement(total);
            case GREAT_SUCCESS, PERFECTION -> total;
        };
        return new Progress(tier, xp, next, total);
    }

    /**
     * Rejects unknown keys explicitly, because perfectionRequirement would otherwise quietly use
     * the 1,600 fallback.
     */
    public static int xpForTier(String key, Tier tier) {
        if (!validKey(key)) {
            throw new IllegalArgumentException("Unknown technique mastery key: " + key);
        }
        int total = perfectionRequirement(key);
        return switch (tier) {
            case ENTRY -> 0;
            case SMALL_SUCCESS -> smallSuccessRequirement(total);
            case GREAT_SUCCESS -> greatSuccessRequirement(total);
            case PERFECTION -> total;
        };
    }

    /**
     * Small success is 20% of the requirement with a floor of 1, and great success below is 55%
     * with a floor of 2.
     */
    private static int smallSuccessRequirement(int total) {
        return Math.max(1, Math.round(total * 0.20F));
    }

    private static int greatSuccessRequirement(int total) {
        return Math.max(2, Math.round(total * 0.55F));
    }

    /**
     * Resolves a key to its requirement. Meridian Harvesting is fixed at 1,200 and prefixed keys
     * go to the enum overloads. The far-sense key, null and anything unresolved get 1,600.
     */
    public static int perfectionRequirement(String key) {
        if (FAR_REACHING_SENSE.equals(key)) {
            return AURA_PERFECTION_XP;
        }
        if (MERIDIAN_HARVESTING.equals(key)) {
            return 1_200;
        }
        if (key != null && key.startsWith(MARTIAL_PREFIX)) {
            Technique technique = Technique.byName(key.substring(MARTIAL_PREFIX.length()));
            if (technique != null) {
                return perfectionRequirement(technique);
            }
        }
        if (key != null && key.startsWith(IMMORTAL_PREFIX)) {
            ImmortalTechnique technique = ImmortalTechnique.byName(key.substring(IMMORTAL_PREFIX.length()));
            if (technique != null) {
                return perfectionRequirement(technique);
            }
        }
        return AURA_PERFECTION_XP;
    }

    /**
     * Grows with the art's stat requirement, then scales up for legendary styles and again for
     * requirements of 250 or more. A non-legendary art needing 50 gives 700 + 900 = 1,600. A
     * legendary one needing 250 gives 5,200 × 1.5 × 1.18 = 9,204, rounded to 9,210.
     */
    public static int perfectionRequirement(Technique technique) {
        double base = 700.0 + technique.requiredStatTotal() * 18.0;
        if (technique.style().isLegendary()) {
            base *= 1.50;
        }
        if (technique.requiredStatTotal() >= 250) {
            base *= 1.18;
        }
        // Rounds up to the next multiple of 10. The cast applies to the ceiling before the
        // multiplication.
        return (int) Math.ceil(base / 10.0) * 10;
    }

    /**
     * Spiritual Rain is fixed at 1,200. Others follow a realm curve of 2,500 × 1.65^(realm − 1),
     * plus 0.75 per cooldown tick up to 1,800, times 1.1 for demonic-only arts. Realm 2 with a
     * 1,200-tick cooldown gives 4,125 + 900 = 5,025, rounded up to 5,030, or 5,530 if
     * demonic-only.
     */
    public static int perfectionRequirement(ImmortalTechnique technique) {
        if (technique == ImmortalTechnique.SPIRITUAL_RAIN) {
            return 1_200;
        }
        // The max treats realms below 1 as realm 1.
        double realmCurve = 2_500.0 * Math.pow(1.65, Math.max(0, technique.requiredRealm() - 1));
        double longArtWeight = Math.min(1_800.0, technique.cooldownTicks() * 0.75);
        double pathWeight = technique.demonicOnly() ? 1.10 : 1.0;
        return (int) Math.ceil((realmCurve + longArtWeight) * pathWeight / 10.0) * 10;
    }

    /**
     * Immortal keys use their own damage table. Every other key, passive ones included, uses the
     * tier's martialPower.
     */
    public static float damageMultiplier(MartialData data, String key) {
        Tier tier = tier(data, key);
        if (key != null && key.startsWith(IMMORTAL_PREFIX)) {
            return switch (tier) {
                case ENTRY -> 1.00F;
                case SMALL_SUCCESS -> 1.06F;
                case GREAT_SUCCESS -> 1.14F;
                case PERFECTION -> 1.24F;
            };
        }
        return tier.martialPower;
    }

    /**
     * Body and qi levels are clamped to 1..120, and each level above 1 adds 3.5% or 2.5%; the sum
     * is then multiplied by the art's grade. Body 21 and qi 11 give 1 + 0.70 + 0.25 = 1.95, which
     * with grade 1.20 becomes 2.34.
     */
    public static float powerMultiplier(MartialData data, Technique technique) {
        int body = boundedCombatStat(data.bodyLevel);
        int qi = boundedCombatStat(data.chiLevel);
        float trainedPower = 1.0F + (body - 1) * 0.035F + (qi - 1) * 0.025F;
        return trainedPower * martialArtGrade(technique);
    }

    /**
     * Cultivation refinement times a grade chosen by required realm. Realms below 1 count as 1,
     * and realm 4 or higher shares the top grade of 2.15.
     */
    public static float powerMultiplier(MartialData data, ImmortalTechnique technique) {
        float cultivatedPower = (float) data.cultivationRefinementMultiplier();
        float artGrade = switch (Math.max(1, technique.requiredRealm())) {
            case 1 -> 1.20F;
            case 2 -> 1.45F;
            case 3 -> 1.75F;
            default -> 2.15F;
        };
        return cultivatedPower * artGrade;
    }

    /**
     * Passive keys and unresolvable names give 1.0, so execution on such a key scales technique
     * damage by mastery alone.
     */
    private static float powerMultiplier(MartialData data, String key) {
        if (key != null && key.startsWith(MARTIAL_PREFIX)) {
            Technique technique = Technique.byName(key.substring(MARTIAL_PREFIX.length()));
            if (technique != null) {
                return powerMultiplier(data, technique);
            }
        }
        if (key != null && key.startsWith(IMMORTAL_PREFIX)) {
            ImmortalTechnique technique = ImmortalTechnique.byName(key.substring(IMMORTAL_PREFIX.length()));
            if (technique != null) {
                return powerMultiplier(data, technique);
            }
        }
        return 1.0F;
    }

    private static int boundedCombatStat(int level) {
        return Math.max(1, Math.min(120, level));
    }

    /**
     * Grade bands by stat requirement: legendary styles run from 1.50 to 2.15, others from 1.05 to
     * 1.45. Checks go from the highest band down, so the first threshold met wins.
     */
    private static float martialArtGrade(Technique technique) {
        int requirement = technique.requiredStatTotal();
        if (technique.style().isLegendary()) {
            if (requirement >= 250) {
                return 2.15F;
            }
            if (requirement >= 225) {
                return 1.95F;
            }
            if (requirement >= 165) {
                return 1.82F;
            }
            if (requirement >= 120) {
                return 1.70F;
            }
            if (requirement >= 90) {
                return 1.60F;
            }
            return 1.50F;
        }
        if (requirement >= 180) {
            return 1.45F;
        }
        if (requirement >= 45) {
            return 1.20F;
        }
        if (requirement >= 30) {
            return 1.12F;
        }
        return 1.05F;
    }

    /**
     * Non-positive base costs stay free. Otherwise the result is at least 1, so a 1-cost art at
     * PERFECTION still costs round(0.9) = 1.
     */
    public static int effectiveCost(MartialData data, String key, int base) {
        if (base <= 0) {
            return 0;
        }
        return Math.max(1, Math.round(base * tier(data, key).costMultiplier));
    }

    /**
     * Unlike cost, zero or negative base ticks still come out as 1. A 200-tick cooldown at
     * GREAT_SUCCESS becomes 190.
     */
    public static int effectiveCooldown(MartialData data, String key, int baseTicks) {
        return Math.max(1, Math.round(baseTicks * tier(data, key).cooldownMultiplier));
    }

    /**
     * Exposes the target check. recordMartialUse does not run it itself and uses its
     * meaningfulBeforeCast flag as given.
     */
    public static boolean canPracticeMartialUse(ServerPlayer player, Technique technique) {
        return meaningfulMartialUse(player, technique);
    }

    public static boolean recordMartialUse(
            ServerPlayer player,
            Technique technique,
            boolean meaningfulBeforeCast) {
        if (!meaningfulBeforeCast) {
            return false;
        }
        // Gain grows by 1 per 18 comprehension and caps at 8, so comprehension 54 gives 2 + 3 = 5.
        // The practice window is the art's cooldown, but never under 100 ticks.
        int gain = Math.min(8, 2 + MartialData.get(player).comprehensionLevel / 18);
        return award(
                player,
                key(technique),
                gain,
                Math.max(100, technique.cooldownTicks()),
                Component.translatable(technique.translationKey())
        );
    }

    public static boolean canPracticeImmortalUse(ServerPlayer player, ImmortalTechnique technique) {
        return meaningfulImmortalUse(player, technique);
    }

    public static boolean recordImmortalUse(
            ServerPlayer player,
            ImmortalTechnique technique,
            boolean meaningfulBeforeCast) {
        if (!meaningfulBeforeCast) {
            return false;
        }
        MartialData data = MartialData.get(player);
        // Base 4, plus 1 per 15 comprehension, plus 1 per 200 cooldown ticks up to 8, capped at 18
        // in total. Comprehension 30 and a 1,200-tick cooldown give 4 + 2 + 6 = 12. The practice
        // window is the cooldown, but at least 160 ticks.
        int gain = 4
                + data.comprehensionLevel / 15
                + Math.min(8, technique.cooldownTicks() / 200);
        gain = Math.min(18, gain);
        return award(
                player,
                key(technique),
                gain,
                Math.max(160, technique.cooldownTicks()),
                Component.translatable(technique.translationKey())
        );
    }

    /**
     * Awards Meridian Harvesting XP when at least one extra block was harvested. On top of 2, it
     * adds 1 per 8 extra blocks (up to 3) and 1 per 20 comprehension (up to 4). Twenty blocks at
     * comprehension 45 give 2 + 2 + 2 = 6, with a 100-tick practice window.
     */
    public static boolean recordMeridianHarvest(ServerPlayer player, int successfulExtraBlocks) {
        if (successfulExtraBlocks <= 0) {
            return false;
        }
        MartialData data = MartialData.get(player);
        int gain = 2 + Math.min(3, successfulExtraBlocks / 8)
                + Math.min(4, data.comprehensionLevel / 20);
        return award(
                player,
                MERIDIAN_HARVESTING,
                Math.min(9, gain),
                100,
                Component.translatable("passive_technique.martialarts.meridian_harvesting_art")
        );
    }

    /**
     * Only whether any growth happened matters; the count does not change the gain, which is 3
     * plus 1 per 18 comprehension, capped at 8.
     */
    public static boolean recordSpiritualRain(ServerPlayer player, int successfulGrowths) {
        if (successfulGrowths <= 0) {
            return false;
        }
        MartialData data = MartialData.get(player);
        int gain = Math.min(8, 3 + data.comprehensionLevel / 18);
        return award(
                player,
                key(ImmortalTechnique.SPIRITUAL_RAIN),
                gain,
                100,
                Component.translatable(ImmortalTechnique.SPIRITUAL_RAIN.translationKey())
        );
    }

    /**
     * Shared grant path. It returns false when the art is already perfected or its per-key
     * practice window is still open. Otherwise it adds at least 1 XP without passing the
     * requirement, restarts the window and returns true. A tier change is announced with a
     * message, particles and a sound.
     */
    private static boolean award(
            ServerPlayer player,
            String key,
            int gain,
            int practiceInterval,
            Component displayName) {
        MartialData data = MartialData.get(player);
        int requirement = perfectionRequirement(key);
        // Capping first means stored XP at or above the requirement counts as perfected, and no
        // new window is started.
        int oldXp = Math.min(requirement, xp(data, key));
        if (oldXp >= requirement) {
            return false;
        }

        // Windows are measured in level game time. masteryPracticeUntil holds the time each key
        // may next gain XP, and a missing key is ready at once.
        long now = player.level().getGameTime();
        long readyAt = data.masteryPracticeUntil.getOrDefault(key, 0L);
        if (now < readyAt) {
            return false;
        }

        // The window restarts before anything else, and the before tier is read while XP still
        // holds the old value.
        data.masteryPracticeUntil.put(key, now + practiceInterval);
        Tier before = tier(data, key);
        // A gain of 0 or less is raised to 1.
        int next = Math.min(requirement, oldXp + Math.max(1, gain));
        data.techniqueMasteryXp.put(key, next);
        Tier after = tier(data, key);

        // Particle count and sound pitch rise with the new rank: reaching GREAT_SUCCESS gives 36
        // particles at pitch 1.14.
        if (after != before) {
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.mastery_advanced",
                    displayName,
                    Component.translatable(after.translationKey())
            ));
            // Effects are skipped if the player's level is not a ServerLevel, but the message has
            // already been sent.
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(
                        ParticleTypes.ENCHANT,
                        player.getX(),
                        player.getY() + 1.10D,
                        player.getZ(),
                        20 + after.rank() * 8,
                        0.45D,
                        0.65D,
                        0.45D,
                        0.08D
                );
                level.playSound(
                        null,
                        player.blockPosition(),
                        SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS,
                        0.80F,
                        0.90F + after.rank() * 0.12F
                );
            }
        }
        return true;
    }

    /**
     * Each Technique constant maps to one check. Self-targeted arts always count; the others need
     * a valid target in a forward box, a radius around the player, a projectile ray or a cube
     * ahead. The switch expression has no default, so a new Technique constant will not compile
     * until it gets a case here.
     */
    private static boolean meaningfulMartialUse(ServerPlayer player, Technique technique) {
        int limitBreaks = MartialData.get(player).limitBreaks;
        return switch (technique) {
            // These count on every use, with no target needed.
            case TIGER_FURY, WIND_STEP, CRANE_ASCENSION, UMBRAL_VEIL, REBIRTH_FLAME,
                    WINGS_OF_THE_PHOENIX, BLOOD_FRENZY, BLINK_STEP, VOID_SHROUD,
                    PHOENIX_IMMORTAL,
                    BLOOD_MOON_ASCENSION -> true;
            case CHI_FIREBALL, SHADOW_BOLT -> hasProjectileTarget(player, 24.0, 0.65);
            case TIGER_PALM -> hasForwardTarget(player, 3.0, 1.0, 0.30, false);
            case DRAGON_BREATH -> hasForwardTarget(player, 6.0, 1.5, 0.50, true);
            case VENOM_STRIKE -> hasForwardTarget(player, 3.0, 0.8, 0.40, false);
            // A minimumDot of −1.0 disables the direction test, leaving only the stretched box.
            case SERPENT_LUNGE -> hasForwardTarget(player, 4.0, 0.8, -1.0, false);
            case DEATH_FANG -> hasForwardTarget(player, 4.0, 1.0, 0.50, false);
            case IMPALING_THRUST -> hasForwardTarget(player, 5.0, 0.8, 0.60, true);
            case DEMON_PIERCE -> hasForwardTarget(player, 8.0, 0.8, 0.60, true);
            case FLAME_WING_STRIKE -> hasForwardTarget(player, 3.5, 1.2, 0.30, false);
            case PHOENIX_DIVE -> hasForwardTarget(player, 5.0, 1.2, -1.0, false);
            case THUNDER_JAB -> hasForwardTarget(player, 3.0, 0.8, 0.40, false);
            case STATIC_RUSH -> hasForwardTarget(player, 5.0, 1.0, -1.0, false);
            case LIGHTNING_PALM -> hasForwardTarget(player, 6.0, 1.5, 0.50, false);
            case BLOOD_REND -> hasForwardTarget(player, 3.0, 1.0, 0.40, false);
            case HEMORRHAGE -> hasForwardTarget(player, 4.0, 1.0, 0.50, false);
            case CRIMSON_EXECUTION -> hasForwardTarget(player, 5.0, 1.2, 0.40, false);
            case VOID_SLASH -> hasForwardTarget(player, 6.0, 0.8, 0.60, true);
            case TIGER_ASSAULT -> hasForwardTarget(player, 4.0, 1.5, 0.20, false);
            case DRAGON_INFERNO -> hasForwardTarget(player, 6.0, 1.8, 0.40, true);
            case SERPENT_BARRAGE -> hasForwardTarget(player, 4.0, 1.2, 0.30, false);
            case TIGER_ROAR -> hasRadialTarget(player, 5.0, 2.0);
            case CRANE_SWEEP -> hasRadialTarget(player, 3.0, 1.0);
            case CHI_NOVA -> hasRadialTarget(player, 4.5, 1.5);
            case SWEEPING_DOOM -> hasRadialTarget(player, 4.0, 1.0);
            case SOUL_DRAIN -> hasRadialTarget(player, 4.0, 1.5);
            // Reach grows with limit breaks: two breaks give 10 blocks horizontally and 3
            // vertically.
            case PHOENIX_NOVA -> hasRadialTarget(player, 6.0 + limitBreaks * 2.0,
                    2.0 + limitBreaks * 0.5);
            case STORM_CIRCLE -> hasRadialTarget(player, 5.0, 1.5);
            case JUDGMENT_BOLT -> hasRadialTarget(player, 8.0, 4.0);
            case CRIMSON_CHAINS -> hasRadialTarget(player, 4.5, 1.5);
            case NULL_SPHERE -> hasRadialTarget(player, 4.5, 1.5);
            case EVENT_HORIZON -> hasRadialTarget(player, 6.5, 2.5);
            case THUNDER_HEAVENS_JUDGMENT -> hasRadialTarget(player, 8.0 + limitBreaks * 2.0, 4.0);
            case CRANE_CYCLONE -> hasRadialTarget(player, 4.0, 1.5);
            case WHIRLWIND_LANCE -> hasRadialTarget(player, 4.5, 1.2);
            case SHADOW_SHROUD -> hasRadialTarget(player, 4.0, 1.5);
            // A cube of half-size 7 plus 1.5 per limit break, centred 4 blocks ahead of the eyes.
            case VOID_OBLIVION -> hasCenteredTarget(player, 4.0, 7.0 + limitBreaks * 1.5);
        };
    }

    /**
     * Uses the same padding horizontally and vertically.
     */
    private static boolean hasForwardTarget(
            ServerPlayer player,
            double range,
            double inflate,
            double minimumDot,
            boolean eyeAim) {
        return hasForwardTarget(player, range, inflate, inflate, minimumDot, eyeAim);
    }

    /**
     * Stretches the player's hitbox range blocks along the look and pads it, then keeps living
     * targets that pass validPracticeTarget. Unless minimumDot is below −0.5, a target must also
     * lie inside the cone whose cosine is minimumDot: 0.5 allows about 60° off the look, 0.30
     * about 73°.
     */
    private static boolean hasForwardTarget(
            ServerPlayer player,
            double range,
            double horizontalInflate,
            double verticalInflate,
            double minimumDot,
            boolean eyeAim) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        Vec3 look = player.getLookAngle().normalize();
        // With eyeAim, direction is measured from the eyes to the target's mid-height; otherwise
        // it is measured from feet to feet.
        Vec3 origin = eyeAim ? player.getEyePosition() : player.position();
        AABB area = player.getBoundingBox()
                .expandTowards(look.scale(range))
                .inflate(horizontalInflate, verticalInflate, horizontalInflate);
        return !level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> {
                    if (!validPracticeTarget(player, target)) {
                        return false;
                    }
                    if (minimumDot < -0.5) {
                        return true;
                    }
                    Vec3 destination = eyeAim
                            ? target.position().add(0.0D, target.getBbHeight() / 2.0D, 0.0D)
                            : target.position();
                    Vec3 toTarget = destination.subtract(origin);
                    // A target exactly at the origin is rejected, because normalizing a near-zero
                    // vector gives no direction.
                    return toTarget.lengthSqr() > 1.0E-6
                            && toTarget.normalize().dot(look) >= minimumDot;
                }
        ).isEmpty();
    }

    /**
     * Keeps any valid target within the player's hitbox grown by the horizontal and vertical pads,
     * with no facing test.
     */
    private static boolean hasRadialTarget(ServerPlayer player, double horizontal, double vertical) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        AABB area = player.getBoundingBox().inflate(horizontal, vertical, horizontal);
        return !level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> validPracticeTarget(player, target)
        ).isEmpty();
    }

    private static boolean hasCenteredTarget(ServerPlayer player, double forwardOffset, double radius) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        // The centre is offset along the look from the eyes, so the cube can sit wholly in front
        // of the player.
        Vec3 center = player.getEyePosition().add(player.getLookAngle().normalize().scale(forwardOffset));
        AABB area = new AABB(
                center.x - radius,
                center.y - radius,
                center.z - radius,
                center.x + radius,
                center.y + radius,
                center.z + radius
        );
        return !level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> validPracticeTarget(player, target)
        ).isEmpty();
    }

    /**
     * Works in two stages. A coarse box along the look, padded by 2 blocks, gathers candidates.
     * Each candidate's hitbox, grown by aimPadding, must then be hit by the ray from the eyes to
     * range blocks ahead. Blocks are not ray-tested here; only validPracticeTarget's line-of-sight
     * check applies.
     */
    private static boolean hasProjectileTarget(
            ServerPlayer player,
            double range,
            double aimPadding) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = eye.add(look.scale(range));
        AABB corridor = player.getBoundingBox()
                .expandTowards(look.scale(range))
                .inflate(2.0D);
        return !level.getEntitiesOfClass(
                LivingEntity.class,
                corridor,
                target -> validPracticeTarget(player, target)
                        && target.getBoundingBox()
                        .inflate(aimPadding)
                        .clip(eye, end)
                        .isPresent()
        ).isEmpty();
    }

    /**
     * SPIRITUAL_RAIN never counts here; its XP comes only through recordSpiritualRain. The lock-on
     * arts pass when LockOnState.preferredOrNearest returns a target for the listed value.
     * AZURE_DRAGON_PROJECTION uses a box padded wider (2.1) than tall (1.5).
     */
    private static boolean meaningfulImmortalUse(ServerPlayer player, ImmortalTechnique technique) {
        return switch (technique) {
            case BLOOD_MIST_STEP, GOLDEN_BELL_DOMAIN, SEVEN_STAR_CLOUD_STEP,
                    NASCENT_SOUL_AVATAR, VEILED_DEVIL_HEART, WHITE_ROBED_FALSEHOOD,
                    QI_SHIELD -> true;
            case THOUSAND_MILE_TRACKING -> TrackingTechniqueState.canStart(player);
            case SPIRITUAL_RAIN -> false;
            case SPIRIT_SWORD_ARRAY -> LockOnState.preferredOrNearest(player, 24.0) != null;
            case SOUL_SHACKLES -> LockOnState.preferredOrNearest(player, 14.0) != null;
            case IMMORTAL_BINDING -> LockOnState.preferredOrNearest(player, 16.0) != null;
            case DIVINE_JUDGEMENT -> LockOnState.preferredOrNearest(player, 24.0) != null;
            case FLAME_BOLT -> hasProjectileTarget(player, 24.0, 0.85);
            case HEAVENLY_PALM -> hasHeavenlyPalmTarget(player);
            case AZURE_DRAGON_PROJECTION -> hasForwardTarget(player, 14.0, 2.1, 1.5, 0.68, true);
        };
    }

    /**
     * Models the palm as a capsule: a segment along the aim from 0.35 blocks out to just before
     * the first block hit (at most 14 blocks), with a 2.75-block radius. A target counts when its
     * extent along the aim overlaps the segment and its centre lies within the radius plus half
     * its width.
     */
    private static boolean hasHeavenlyPalmTarget(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        // The lock-on aim is used when available. A near-zero vector falls back to the look
        // direction.
        Vec3 aim = LockOnState.aimDirection(player);
        if (aim.lengthSqr() < 1.0E-6) {
            aim = player.getLookAngle();
        }
        Vec3 direction = aim.normalize();
        Vec3 origin = player.getEyePosition();
        Vec3 maximumEnd = origin.add(direction.scale(14.0D));
        HitResult obstruction = level.clip(new ClipContext(
                origin,
                maximumEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        // Shorten the palm's reach to just before the first blocking surface
        double range = obstruction.getType() == HitResult.Type.BLOCK
                ? Math.max(0.0D, Math.min(14.0D, origin.distanceTo(obstruction.getLocation()) - 0.25D))
                : 14.0D;
        // A wall closer than 0.6 blocks leaves less than 0.35 of reach, so no target can count.
        if (range < 0.35D) {
            return false;
        }

        double radius = 2.75D;
        double nearest = Math.min(0.35D, range);
        Vec3 from = origin.add(direction.scale(nearest));
        Vec3 to = origin.add(direction.scale(range));
        // Coarse candidate box around the segment, padded by the radius on all sides. The lambda
        // below does the exact test.
        AABB area = new AABB(from, to).inflate(radius);
        return !level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> {
                    if (!validPracticeTarget(player, target)) {
                        return false;
                    }
                    Vec3 center = target.position()
                            .add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
                    double longitudinalAllowance = projectedHalfExtent(target, direction);
                    // Distance of the target's centre along the aim. The half-extent lets a body
                    // that only partly reaches the segment still count.
                    double progress = center.subtract(origin).dot(direction);
                    if (progress + longitudinalAllowance < nearest
                            || progress - longitudinalAllowance > range) {
                        return false;
                    }
                    // Width-based padding with a 0.25 floor: a 0.6-wide mob widens the accepted
                    // distance to 2.75 + 0.3 = 3.05 blocks.
                    double bodyAllowance = Math.max(0.25D, target.getBbWidth() * 0.5D);
                    double pressure = radius + bodyAllowance;
                    return distanceToSegmentSqr(center, from, to) <= pressure * pressure;
                }
        ).isEmpty();
    }

    /**
     * Half-length of the entity's box measured along a unit direction. Straight up on a 1.8-tall
     * target gives 0.9; along the x axis on a 0.6-wide one it gives 0.3.
     */
    private static double projectedHalfExtent(LivingEntity entity, Vec3 direction) {
        double halfWidth = entity.getBbWidth() * 0.5D;
        double halfHeight = entity.getBbHeight() * 0.5D;
        return Math.abs(direction.x) * halfWidth + Math.abs(direction.y) * halfHeight
                + Math.abs(direction.z) * halfWidth;
    }

    /**
     * Squared distance from the point to the nearest point on the segment, found by clamping the
     * projection parameter to 0..1. A segment shorter than about 3e-5 blocks is treated as a
     * single point.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 segment = to.subtract(from);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr < 1.0E-9) {
            return point.distanceToSqr(from);
        }
        double progress = Math.max(0.0D, Math.min(1.0D,
                point.subtract(from).dot(segment) / lengthSqr));
        return point.distanceToSqr(from.add(segment.scale(progress)));
    }

    /**
     * Rejects the caster, dead or spectating entities, creative or spectator players, and targets
     * invisible to or out of sight of the caster. It also rejects targets Technique.allowedTarget
     * refuses and the caster's own companions.
     */
    private static boolean validPracticeTarget(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        if (target instanceof ServerPlayer other && (other.isCreative() || other.isSpectator())) {
            return false;
        }
        if (target.isInvisibleTo(player) || !player.hasLineOfSight(target)) {
            return false;
        }
        if (!Technique.allowedTarget(player, target)) {
            return false;
        }
        return !OwnedCompanions.isOwnedBy(target, player);
    }

    /**
     * Called with the player and acts only on multiples of 100 ticks while aura is on. Before
     * Far-Reaching Sense is learned, each observation of a nearby creature adds insight and rolls
     * a chance to learn it. Afterwards, every 200 ticks an observation grants mastery XP through
     * award. Returns true when insight was added or XP granted.
     */
    public static boolean tickAuraInsight(ServerPlayer player, MartialData data) {
        if (!data.auraOn || player.tickCount % AURA_OBSERVATION_INTERVAL != 0) {
            return false;
        }
        int range = data.farReachingSenseLearned ? auraSenseRange(data) : BASE_AURA_RANGE;
        if (!hasAuraObservation(player, range)) {
            return false;
        }
        if (!data.farReachingSenseLearned) {
            // Insight per observation is 1 plus 1 per 12 comprehension.
            int insight = 1 + data.comprehensionLevel / 12;
            data.farReachingSenseInsight = Math.min(
                    AURA_INSIGHT_CAP,
                    data.farReachingSenseInsight + insight
            );
            // The chance grows with comprehension and insight and is capped at 2%. Comprehension
            // 36 and 1,000 insight give 0.0005 + 0.00432 + 0.002 = 0.00682 per observation.
            double chance = Math.min(
                    0.020D,
                    0.0005D
                            + data.comprehensionLevel * 0.00012D
                            + data.farReachingSenseInsight / 500_000.0D
            );
            if (player.getRandom().nextDouble() < chance) {
                // Learning resets insight and seeds a 0 XP entry without overwriting any XP
                // already stored.
                data.farReachingSenseLearned = true;
                data.farReachingSenseInsight = 0;
                data.techniqueMasteryXp.putIfAbsent(FAR_REACHING_SENSE, 0);
                player.sendSystemMessage(Component.translatable("message.martialarts.far_sense_comprehended"));
                if (player.level() instanceof ServerLevel level) {
                    level.sendParticles(
                            ParticleTypes.END_ROD,
                            player.getX(),
                            player.getEyeY(),
                            player.getZ(),
                            48,
                            1.20D,
                            0.80D,
                            1.20D,
                            0.12D
                    );
                    level.playSound(
                            null,
                            player.blockPosition(),
                            SoundEvents.AMETHYST_BLOCK_CHIME,
                            SoundSource.PLAYERS,
                            1.10F,
                            1.25F
                    );
                }
            }
            // An observation counts as progress even when the roll fails.
            return true;
        }

        // Practice comes on every second observation tick, and award's own 200-tick window applies
        // on top.
        if (player.tickCount % AURA_PRACTICE_INTERVAL != 0) {
            return false;
        }
        int gain = Math.min(8, 2 + data.comprehensionLevel / 18);
        return award(
                player,
                FAR_REACHING_SENSE,
                gain,
                AURA_PRACTICE_INTERVAL,
                Component.translatable("passive_technique.martialarts.far_reaching_spiritual_sense")
        );
    }

    /**
     * Looser than validPracticeTarget, with no line-of-sight or allowedTarget test. The box is
     * trimmed to a sphere by distance from the player. Vertical padding is capped at 24, so at
     * range 72 only targets within 24 blocks above or below the hitbox are seen.
     */
    private static boolean hasAuraObservation(ServerPlayer player, int range) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        // Squared once, so the per-target check compares squared distances without a square root.
        double rangeSqr = (double) range * range;
        AABB area = player.getBoundingBox().inflate(range, Math.min(range, 24), range);
        return !level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> target != player
                        && target.isAlive()
                        && !target.isSpectator()
                        && player.distanceToSqr(target) <= rangeSqr
                        && (!(target instanceof ServerPlayer other)
                        || (!other.isCreative() && !other.isSpectator()))
                        && !target.isInvisibleTo(player)
                        && !OwnedCompanions.isOwnedBy(target, player)
        ).isEmpty();
    }

    /**
     * Unlearned players sense 28 blocks. After learning, the radius rises from 40 to 72 with the
     * far-sense tier.
     */
    public static int qiSenseRange(MartialData data) {
        if (!data.farReachingSenseLearned) {
            return BASE_AURA_RANGE;
        }
        return switch (tier(data, FAR_REACHING_SENSE)) {
            case ENTRY -> 40;
            case SMALL_SUCCESS -> 48;
            case GREAT_SUCCESS -> 58;
            case PERFECTION -> 72;
        };
    }

    /**
     * Alias of qiSenseRange. tickAuraInsight uses it for the scan radius once the sense is
     * learned.
     */
    public static int auraSenseRange(MartialData data) {
        return qiSenseRange(data);
    }

    /**
     * Shares the self, alive, spectator, creative and invisibility filters of hasAuraObservation,
     * but has no distance or companion test and accepts any Player as viewer.
     */
    public static boolean canDisplayAuraTarget(Player viewer, LivingEntity target) {
        if (target == viewer || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        if (target instanceof Player other && (other.isCreative() || other.isSpectator())) {
            return false;
        }
        return !target.isInvisibleTo(viewer);
    }
}
