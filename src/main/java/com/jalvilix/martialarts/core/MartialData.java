/*
 * Holds one player's martial and cultivation state and derives every combat, growth and capacity
 * figure from it on demand. Saved data comes in through MAP_CODEC, which calls fromCodec, and
 * synced data comes in through STREAM_CODEC, which calls readFromBuffer. Both paths build the
 * object with the long constructor and then call restoreLoadouts, restoreExtras,
 * restoreCultivation and restoreTechniqueProgression in that order, and each restore step clamps
 * its input. Cultivation figures are computed from realm and minorStage, and for Gluttony
 * cultivators they are scaled down by gluttonyPowerFactor. The live slots array is the same array
 * object as the active style's entry in movesets, while equippedBindings holds the prefixed
 * martial or immortal binding for each of the four slots.
 */
package com.jalvilix.martialarts.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;

/**
 * Per-player martial and cultivation state: stats, training methods, alignment karma,
 * stamina, the energy pool, quests and cultivation progress. Stored as a NeoForge data
 * attachment and synced from the server.
 */
public class MartialData {

    /**
     * Every slot, binding and moveset array has this many entries, and the four-element array
     * literals and the fixed-count stream reads depend on that.
     */
    public static final int SLOT_COUNT = 4;

    /** Hard level caps from combat identity. Training methods add their matched-stat cap. */
    public static final int CAP_UNTRAINED = 10;
    public static final int CAP_STYLED = 25;
    /**
     * Also the base for limit breaks: readyForLimitBreak first asks for stats at 50, then at 75
     * after one break.
     */
    public static final int CAP_TRAINED = 50;

    /** Chance to permanently learn Air Step; comprehension raises it up to a cap. */
    private static final double AIR_STEP_BASE_LEARN_CHANCE = 0.0014;
    /**
     * Each comprehension level adds this much to the base chance, so comprehension 10 gives 0.0014
     * + 10 * 0.0007 = 0.0084.
     */
    private static final double AIR_STEP_COMPREHENSION_CHANCE = 0.0007;
    /**
     * Comprehension 58 reaches the cap exactly: 0.0014 + 58 * 0.0007 = 0.042. Higher levels add
     * nothing.
     */
    private static final double AIR_STEP_LEARN_CHANCE_CAP = 0.042;

    /** Karma at or below this counts as evil. */
    public static final int EVIL_THRESHOLD = -30;

    /** Core stat levels and their progress toward the next level. */
    public int bodyLevel = 1;
    /**
     * Each xp field is progress inside the current level only. addXp subtracts the cost of every
     * level it grants and sets the field to 0 once the stat reaches its cap.
     */
    public int bodyXp = 0;
    public int chiLevel = 1;
    public int chiXp = 0;
    public int enduranceLevel = 1;
    public int enduranceXp = 0;
    public int comprehensionLevel = 1;
    public int comprehensionXp = 0;

    /**
     * Current stamina; the ceiling comes from maxStamina().
     */
    public int stamina = 100;

    /** Current True Energy. */
    public int energy = 100;

    /** Alignment; at or below {@link #EVIL_THRESHOLD} the player counts as evil. */
    public int karma = 0;

    /** Each limit break raises the trained caps by 25. */
    public int limitBreaks = 0;

    /**
     * NONE limits unmatched stats to CAP_UNTRAINED. It is never a key in movesets, because
     * learnStyle and restoreLoadouts both skip it.
     */
    public FightingStyle style = FightingStyle.NONE;

    /**
     * Stored as plain strings and carried through both codecs without validation.
     */
    public final Set<String> recipes = new HashSet<>();
    /**
     * An empty gender means no character has been created (hasCreatedCharacter), and only the
     * exact string "FEMALE" counts for isFemale.
     */
    public String gender = "";
    public boolean auraOn = false;
    public boolean airStep = false;
    /**
     * An empty string means unmarried (isMarried).
     */
    public String spouseUuid = "";
    public long pregnantUntilDay = -1L;
    public int chestSize = 1;
    public int chestColor = 0;

    /** Permanently known techniques. */
    public final Set<Technique> techniques = EnumSet.noneOf(Technique.class);

    /** Learned training methods. */
    public final Set<TrainingMethod> methods = EnumSet.noneOf(TrainingMethod.class);

    /** Mastery progress per technique key. */
    public final Map<String, Integer> techniqueMasteryXp = new HashMap<>();

    /** Practice cooldowns: technique key -> time it may resume. */
    public final Map<String, Long> masteryPracticeUntil = new HashMap<>();

    /** Whether Far-Reaching Spiritual Sense has been learned. */
    public boolean farReachingSenseLearned = false;
    /** Insight gathered toward Far-Reaching Spiritual Sense; reset once learned. */
    public int farReachingSenseInsight = 0;

    /** Slot contents = technique names; "" = empty. */
    public String[] slots = {"", "", "", ""};

    /** Polymorphous active bindings: empty, a martial technique, or an immortal technique. */
    public String[] equippedBindings = {"", "", "", ""};

    /** Per-style movesets - your configured loadout for every style you know. */
    public final Map<FightingStyle, String[]> movesets = new EnumMap<>(FightingStyle.class);

    // --- NPC quest progress ------------------------------------------------

    /** In-progress NPC quests as serialized "defId" or "defId:progress" (max {@link #MAX_ACTIVE_QUESTS}). */
    public final List<String> activeQuests = new ArrayList<>();
    /** Pills picked up so far. */
    public final Set<String> pillsDiscovered = new HashSet<>();
    /** Completed quests as "defName:day"; only entries of the latest completion day are kept. */
    public final List<String> completedQuests = new ArrayList<>();

    /** Ticks left during which stat XP gains are doubled. */
    public int enlightenedTicks = 0;

    // --- cultivation: realm + minor-stage qi -----------------------------------

    /** 0 = mortal; realms go up to {@link #MAX_REALM}. */
    public int realm = 0;

    /** Minor breakthrough progress inside the current realm. */
    public int minorStage = CultivationStage.EARLY.id();

    /** Qi gathered toward the current stage's threshold. */
    public long qi = 0;

    /** True once the "Cultivation" technique has been learned. */
    public boolean cultivationLearned = false;

    /** Remaining qi boost ticks. */
    public int qiBoostTicks = 0;

    /** The player's chosen cultivation path. */
    public CultivationPath cultivationPath = CultivationPath.NONE;

    /** Baleful essence, capped by {@link DemonicCultivation#essenceCapacity(MartialData)} on restore. */
    public int balefulEssence = 0;

    /** Demonic meditation progress and the provision gourd's ready time. */
    public int demonicMeditationTicks = 0;
    /**
     * restoreTechniqueProgression clamps this to 0 or more, and the demonic meditation ticks to
     * 0..199.
     */
    public long provisionGourdReadyAt = 0L;

    /** Qi deviation, the baleful harvest window, and Gluttony ritual, hunt and digestion state. */
    public int qiDeviation = 0;
    /**
     * On restore the deviation is clamped to 0..100 and the crisis ticks to 0 or more.
     */
    public int deviationCrisisTicks = 0;
    public boolean crisisRewardPending = false;
    /**
     * The harvest window start and the harvest count are both clamped to 0 or more on restore.
     */
    public long balefulHarvestWindowStart = 0L;
    public int balefulHarvestsInWindow = 0;
    /**
     * On restore the ritual phase is clamped to 0..4, and the count is forced to 0 once the phase
     * reaches 4; otherwise it is clamped to 0..63.
     */
    public int gluttonyRitualPhase = 0;
    public int gluttonyRitualCount = 0;
    /**
     * Drives gluttonyPowerFactor through GluttonyPath.suppressionTier and is clamped to
     * 0..1,000,000,000 on restore.
     */
    public int gluttonyStarvationTicks = 0;
    public long gluttonyHuntReadyAt = 0L;
    /**
     * Clamped to 0..999 on restore.
     */
    public int gluttonyFoodQiMilli = 0;

    /**
     * Realms run 0..4. Realm 4 at PEAK is the world peak, whose qi threshold is Long.MAX_VALUE.
     */
    public static final int MAX_REALM = 4;
    /**
     * Equals 3, the id of the last minor stage.
     */
    public static final int PEAK_STAGE = CultivationStage.PEAK.id();
    /** Current save format version for cultivation progress. */
    private static final int CULTIVATION_PROGRESSION_VERSION = 3;
    /** Per-realm strike damage baselines at the early stage. */
    private static final double[] EARLY_REALM_STRIKE_BASELINES =
            {0.0, 40.0, 240.0, 1_800.0, 12_000.0};
    /** Offense multiplier per minor stage. */
    public static final double CULTIVATION_MINOR_OFFENSE_STEP = 1.18;
    public static final double CULTIVATION_UNARMED_SHARE = 0.20;

    /** Maximum number of quests in progress at once. */
    public static final int MAX_ACTIVE_QUESTS = 3;

    /**
     * Saved through CultivationInfo, keyed by enum name. On restore, unknown names, null times and
     * times of 0 or less are dropped. The stream codec does not carry either cooldown map.
     */
    public final Map<Technique, Long> cooldownUntil = new HashMap<>();
    public final Map<ImmortalTechnique, Long> immortalCooldownUntil = new HashMap<>();
    /**
     * Not written by either codec, so every decoded instance starts with false.
     */
    public transient boolean regenDirty = false;

    /**
     * Fields read with fieldOf are required, so a save missing one of them fails to decode, while
     * karma, limit breaks, slots, recipes and the whole nested social block fall back to defaults.
     * Enum sets are saved as name lists and read back through fromCodec.
     */
    public static final MapCodec<MartialData> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("body_level").forGetter(d -> d.bodyLevel),
            Codec.INT.fieldOf("body_xp").forGetter(d -> d.bodyXp),
            Codec.INT.fieldOf("chi_level").forGetter(d -> d.chiLevel),
            Codec.INT.fieldOf("chi_xp").forGetter(d -> d.chiXp),
            Codec.INT.fieldOf("endurance_level").forGetter(d -> d.enduranceLevel),
            Codec.INT.fieldOf("endurance_xp").forGetter(d -> d.enduranceXp),
            Codec.INT.fieldOf("stamina").forGetter(d -> d.stamina),
            Codec.INT.fieldOf("energy").forGetter(d -> d.energy),
            Codec.INT.optionalFieldOf("karma", 0).forGetter(d -> d.karma),
            Codec.INT.optionalFieldOf("limit_breaks", 0).forGetter(d -> d.limitBreaks),
            Codec.STRING.fieldOf("style").forGetter(d -> d.style.name()),
            Codec.STRING.listOf().fieldOf("techniques").forGetter(d -> d.techniques.stream().map(Enum::name).toList()),
            Codec.STRING.listOf().fieldOf("methods").forGetter(d -> d.methods.stream().map(Enum::name).toList()),
            Codec.STRING.listOf().optionalFieldOf("slots", List.of("", "", "", "")).forGetter(d -> List.of(d.slots)),
            Codec.STRING.listOf().optionalFieldOf("recipes", List.of()).forGetter(d -> List.copyOf(d.recipes)),
            SocialInfo.CODEC.optionalFieldOf("social", SocialInfo.DEFAULT).forGetter(SocialInfo::of))
            .apply(i, MartialData::fromCodec));

    /**
     * writeToBuffer and readFromBuffer must handle the same fields in the same order, because the
     * buffer has no field names or lengths to realign a mismatch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MartialData> STREAM_CODEC =
            StreamCodec.of(MartialData::writeToBuffer, MartialData::readFromBuffer);

    /**
     * Caps trained stats at 50 + 2 * 25 = 100 before the realm bonus.
     */
    public static final int MAX_LIMIT_BREAKS = 2;

    /** Qi required to finish a given minor stage of a realm. */
    public static long qiThreshold(int realm, int minorStage) {
        // Realm 0 has a single threshold of 3000, whatever the stage. Any realm outside 0..4 and
        // realm 4 PEAK return Long.MAX_VALUE, which no qi total can reach.
        return switch (realm) {
            case 0 -> 3_000;
            // byId clamps the stage, so a negative id reads as EARLY and an id above 3 reads as
            // PEAK.
            case 1 -> switch (CultivationStage.byId(minorStage)) {
                case EARLY -> 10_000;
                case MIDDLE -> 14_000;
                case LATE -> 20_000;
                case PEAK -> 30_000;
            };
            case 2 -> switch (CultivationStage.byId(minorStage)) {
                case EARLY -> 50_000;
                case MIDDLE -> 70_000;
                case LATE -> 100_000;
                case PEAK -> 150_000;
            };
            case 3 -> switch (CultivationStage.byId(minorStage)) {
                case EARLY -> 250_000;
                case MIDDLE -> 350_000;
                case LATE -> 500_000;
                case PEAK -> 750_000;
            };
            case 4 -> switch (CultivationStage.byId(minorStage)) {
                case EARLY -> 1_250_000;
                case MIDDLE -> 1_750_000;
                case LATE -> 2_500_000;
                case PEAK -> Long.MAX_VALUE;
            };
            default -> Long.MAX_VALUE;
        };
    }

    /** Qi threshold of a realm's early stage. */
    public static long qiThreshold(int realm) {
        // Used for realm entry costs; for realm 0 the result is the same 3000 as for any other
        // stage.
        return qiThreshold(realm, CultivationStage.EARLY.id());
    }

    /** The Qi container for this player's exact realm + minor stage. */
    public long qiThreshold() {
        // Gluttony cultivators follow GluttonyPath's own ladder, so every readiness check and the
        // qi clamps in the restore code change with the path. That is why restoreCultivation sets
        // the path before it reads this threshold.
        return isGluttonyCultivator()
                ? GluttonyPath.stageThreshold(realm, minorStage)
                : qiThreshold(realm, minorStage);
    }

    /** True when qi has reached the current threshold, except at the world peak. */
    public boolean qiFull() {
        // The explicit world-peak check also covers the Gluttony ladder, whose peak threshold is
        // not defined here.
        return !isWorldPeak() && qi >= qiThreshold();
    }

    public boolean isMinorBreakthroughReady() {
        // Realm 0 has no minor stages, and a PEAK stage leads to a major breakthrough instead.
        return realm > 0 && minorStage < PEAK_STAGE && qiFull();
    }

    public boolean isMajorBreakthroughReady() {
        // A mortal goes straight to realm 1 once qi reaches 3000. Any other realm needs PEAK
        // stage, full qi and a realm below 4.
        return realm < MAX_REALM && (realm == 0 || minorStage == PEAK_STAGE) && qiFull();
    }

    public boolean isWorldPeak() {
        // The only state with no further step; qiFull and nextCultivationStepName both
        // special-case it.
        return realm == MAX_REALM && minorStage == PEAK_STAGE;
    }

    public CultivationStage cultivationStage() {
        // Out-of-range stored stages map to the nearest valid stage.
        return CultivationStage.byId(minorStage);
    }

    public boolean isDemonicCultivator() {
        return cultivationPath == CultivationPath.DEMONIC;
    }

    public boolean isGluttonyCultivator() {
        return cultivationPath == CultivationPath.GLUTTONY;
    }

    /**
     * Built from the raw realm with no clamping, unlike fullRealmName.
     */
    public String realmNameKey() { return "realm.martialarts." + realm; }

    public String stageNameKey() { return cultivationStage().translationKey(); }

    /** Compose the stage and realm names through translation keys rather than baking in grammar. */
    public Component fullRealmName() {
        return fullRealmName(realm, minorStage);
    }
    public static Component fullRealmName(int realm, int minorStage) {
        // Mortals get the realm-0 name alone; there is no stage word.
        if (realm <= 0) return Component.translatable("realm.martialarts.0");
        // The full key receives the stage name and the realm name as arguments, and the realm is
        // clamped to at most 4.
        return Component.translatable("realm.martialarts.full",
                Component.translatable(CultivationStage.byId(minorStage).translationKey()),
                Component.translatable("realm.martialarts." + Math.min(MAX_REALM, realm)));
    }

    public Component nextCultivationStepName() {
        // The world peak names itself, since there is no next step.
        if (isWorldPeak()) return fullRealmName();
        // For example, a mortal's next step is realm 1 EARLY.
        if (realm == 0) return fullRealmName(1, CultivationStage.EARLY.id());
        // For example, realm 2 MIDDLE leads to realm 2 LATE, and realm 2 PEAK falls through to
        // realm 3 EARLY.
        if (minorStage < PEAK_STAGE) return fullRealmName(realm, minorStage + 1);
        return fullRealmName(realm + 1, CultivationStage.EARLY.id());
    }

    /** Offense multiplier from the realm's baseline and the minor stage, reduced by Gluttony suppression. */
    public double cultivationOffenseMultiplier() {
        if (realm <= 0) return 1.0D;
        // The realm and stage are clamped so that the baseline array index stays within 1..4.
        int boundedRealm = Math.max(1, Math.min(MAX_REALM, realm));
        int boundedStage = Math.max(0, Math.min(PEAK_STAGE, minorStage));
        // Dividing by 12.5 makes 12.5 times this multiplier equal to the baseline. Realm 1 EARLY
        // gives 40 / 12.5 = 3.2, and realm 2 MIDDLE gives 240 / 12.5 * 1.18 = 22.656.
        double full = EARLY_REALM_STRIKE_BASELINES[boundedRealm] / 12.5D
                * Math.pow(CULTIVATION_MINOR_OFFENSE_STEP, boundedStage);
        return suppressCultivationBonus(full);
    }

    /** Health multiplier from realm and minor stage. */
    public double cultivationHealthMultiplier() {
        if (realm <= 0) return 1.0D;
        // For example, realm 2 MIDDLE gives 1.5 * 2.30 * 1.10 = 3.795, before suppression.
        double full = 1.5D * Math.pow(2.30D, realm - 1)
                * Math.pow(1.10D, minorStage);
        return suppressCultivationBonus(full);
    }

    /** True-Energy capacity follows a stronger curve than stamina. */
    public double cultivationEnergyMultiplier() {
        if (realm <= 0) return 1.0D;
        // For example, realm 2 MIDDLE gives 1.55 * 1.85 * 1.11 ≈ 3.18, before suppression.
        double full = 1.55D * Math.pow(1.85D, realm - 1)
                * Math.pow(1.11D, minorStage);
        return suppressCultivationBonus(full);
    }

    /** Stamina multiplier from realm and minor stage. */
    public double cultivationStaminaMultiplier() {
        if (realm <= 0) return 1.0D;
        // For example, realm 2 MIDDLE gives 1.30 * 1.55 * 1.08 ≈ 2.18, before suppression.
        double full = 1.30D * Math.pow(1.55D, realm - 1)
                * Math.pow(1.08D, minorStage);
        return suppressCultivationBonus(full);
    }

    /** Comprehension adds 0.25% per level above 1, up to level 100. */
    public double cultivationRefinementMultiplier() {
        // Comprehension 41 gives 1 + 40 * 0.0025 = 1.10, and the value tops out at 1.2475 for
        // level 100 and above.
        int understanding = Math.max(1, Math.min(100, comprehensionLevel));
        return 1.0D + (understanding - 1) * 0.0025D;
    }

    /** Base cultivation strike damage before refinement. */
    public double cultivationStrikeBaseDamage() {
        if (realm <= 0) return 0.0D;
        // Realm 1 EARLY with no suppression gives 12.5 * 3.2 = 40, the realm's baseline.
        return 12.5D * cultivationOffenseMultiplier();
    }

    /** Strike damage including refinement. */
    public double cultivationStrikeDamage() {
        return cultivationStrikeBaseDamage() * cultivationRefinementMultiplier();
    }

    /** Unarmed damage from cultivation; 1.0 for mortals. */
    public double cultivationUnarmedDamage() {
        if (realm <= 0) return 1.0D;
        // Realm 1 EARLY at comprehension 1 gives 2.5 * 3.2 * 1.0 = 8.
        return 2.5D * cultivationOffenseMultiplier() * cultivationRefinementMultiplier();
    }

    /**
     * Conscious unarmed weapon charge. Quadratic ramping keeps a mashed jab weak, while
     * a full charge deals the full amount.
     */
    public double cultivationUnarmedDamage(float attackStrength) {
        // Scales the full unarmed damage by the squared charge, so a half charge deals 25% of the
        // full amount.
        return cultivationUnarmedDamage() * cultivationUnarmedChargeMultiplier(attackStrength);
    }

    /** Squared attack charge, clamped to [0, 1]; 0 when the charge is not finite. */
    public static double cultivationUnarmedChargeMultiplier(float attackStrength) {
        // NaN and infinite charges return 0 so they never reach the damage math.
        if (!Float.isFinite(attackStrength)) return 0.0D;
        // For example, a charge of 0.5 becomes 0.25, and charges above 1 count as 1.
        double charge = Math.max(0.0D, Math.min(1.0D, attackStrength));
        return charge * charge;
    }

    /** Maximum health from cultivation; 20 for mortals. */
    public double cultivationBodyMaximum() {
        // Realm 1 EARLY gives a full value of 30. At a power factor of 0.5 the result is 20 + (30
        // - 20) * 0.5 = 25, so suppression only trims the part above the mortal 20.
        if (realm <= 0) return 20.0D;
        double full = 30.0D * Math.pow(4.70D, realm - 1)
                * Math.pow(1.20D, minorStage);
        return 20.0D + (full - 20.0D) * gluttonyPowerFactor();
    }

    /** True Energy maximum from cultivation; 0 for mortals. */
    public int cultivationEnergyMaximum() {
        if (realm <= 0) return 0;
        double full = 200.0D * Math.pow(2.50D, realm - 1)
                * Math.pow(1.15D, minorStage);
        // Suppression pulls the value toward 95, not toward 0. Realm 1 EARLY gives 200 in full,
        // and round(95 + 105 * 0.5) = 148 at a factor of 0.5.
        return (int) Math.round(95.0D + (full - 95.0D) * gluttonyPowerFactor());
    }

    /** Stamina maximum from cultivation; 0 for mortals. */
    public int cultivationStaminaMaximum() {
        if (realm <= 0) return 0;
        // Realm 1 EARLY gives 150 in full. maxStamina takes the larger of this and the martial
        // formula.
        double full = 150.0D * Math.pow(2.00D, realm - 1)
                * Math.pow(1.10D, minorStage);
        return (int) Math.round(95.0D + (full - 95.0D) * gluttonyPowerFactor());
    }

    /** Global danger, not burst damage; moves per minor stage and jumps by realm. */
    public int cultivationPowerLevel() {
        if (realm <= 0) return 0;
        // Each realm multiplies the value by 10 and each stage by 1.25, so realm 2 EARLY at
        // comprehension 1 gives 1000.
        double full = 100.0D * Math.pow(10.0D, realm - 1)
                * Math.pow(1.25D, minorStage)
                * gluttonyPowerFactor()
                * cultivationRefinementMultiplier();
        // Non-finite or oversized results saturate at Integer.MAX_VALUE, and any finite result
        // rounds to at least 1.
        return Double.isFinite(full) && full < Integer.MAX_VALUE
                ? Math.max(1, (int) Math.round(full))
                : Integer.MAX_VALUE;
    }

    /** Damage reduction from realm and minor stage, capped at 0.68 before Gluttony suppression. */
    public float cultivationDefense() {
        if (realm <= 0) return 0.0F;
        // Realms of 4 and above share the 0.60 base.
        float base = switch (realm) { case 1 -> 0.12F; case 2 -> 0.28F; case 3 -> 0.45F; default -> 0.60F; };
        // Each stage adds 0.025, so realm 4 PEAK gives 0.675. The 0.68 cap only bites for stages
        // above PEAK. Here the power factor scales the whole value rather than just the bonus
        // above a baseline.
        return (float) (Math.min(0.68F, base + 0.025F * minorStage) * gluttonyPowerFactor());
    }

    private double suppressCultivationBonus(double fullMultiplier) {
        // Only the part above 1 is scaled. A full value of 3.2 at a factor of 0.5 becomes 1 + 2.2
        // * 0.5 = 2.1, and results never drop below 1.
        return 1.0D + Math.max(0.0D, fullMultiplier - 1.0D) * gluttonyPowerFactor();
    }

    /** Gluttony cultivators lose cultivation-derived bonuses as starvation suppression rises. */
    public double gluttonyPowerFactor() {
        // Orthodox, demonic and pathless players always get the full 1.0.
        if (!isGluttonyCultivator()) return 1.0D;
        return switch (GluttonyPath.suppressionTier(gluttonyStarvationTicks)) {
            // Tier 4 and anything beyond it fall through to the floor of 0.35.
            case 0 -> 1.0D; case 1 -> 0.90D; case 2 -> 0.72D; case 3 -> 0.50D; default -> 0.35D;
        };
    }

    /**
     * Fresh players start with level 1 stats, 100 stamina and energy, mortal realm and empty
     * collections.
     */
    public MartialData() {}

    /**
     * The shared entry point for both codecs. It sets the scalar fields and resolves name lists to
     * enums, and the restore methods fill in everything else afterwards.
     */
    public MartialData(int bodyLevel, int bodyXp, int chiLevel, int chiXp,
                       int enduranceLevel, int enduranceXp, int stamina, int energy,
                       int karma, int limitBreaks, String style, List<String> techniques,
                       List<String> methods, List<String> slots, List<String> recipes,
                       String gender, boolean auraOn, String spouseUuid, long pregnantUntilDay,
                       int chestSize, int chestColor, int comprehensionLevel,
                       int comprehensionXp, boolean airStep) {
        this.gender = gender;
        this.auraOn = auraOn;
        this.spouseUuid = spouseUuid;
        this.pregnantUntilDay = pregnantUntilDay;
        this.chestSize = chestSize;
        this.chestColor = chestColor;
        this.comprehensionLevel = comprehensionLevel;
        this.comprehensionXp = comprehensionXp;
        this.airStep = airStep;
        this.bodyLevel = bodyLevel;
        this.bodyXp = bodyXp;
        this.chiLevel = chiLevel;
        this.chiXp = chiXp;
        this.enduranceLevel = enduranceLevel;
        this.enduranceXp = enduranceXp;
        this.stamina = stamina;
        this.energy = energy;
        this.karma = karma;
        this.limitBreaks = limitBreaks;
        // The stored style name is resolved through FightingStyle.byName.
        this.style = FightingStyle.byName(style);
        for (String t : techniques) {
            Technique tech = Technique.byName(t);
            // Names that do not resolve to a current enum constant are dropped, so renamed or
            // removed techniques and methods disappear on load.
            if (tech != null) this.techniques.add(tech);
        }
        for (String m : methods) {
            TrainingMethod method = TrainingMethod.byName(m);
            if (method != null) this.methods.add(method);
        }
        // Copies at most four entries. Extra entries are ignored, and missing ones stay "".
        for (int i = 0; i < SLOT_COUNT && i < slots.size(); i++) this.slots[i] = slots.get(i);
        this.recipes.addAll(recipes);
    }

    /** Restore cultivation state from a saved record, clamping values and migrating older versions. */
    void restoreCultivation(CultivationInfo c) {
        // The realm is clamped first, because every later step, including the qi threshold,
        // depends on it.
        realm = Math.max(0, Math.min(MAX_REALM, c.realm()));
        CultivationPath loadedPath = CultivationPath.byName(c.path());
        // Old saves without a path, which had learned cultivation or passed realm 0, are treated
        // as ORTHODOX. The path must be settled before qiThreshold() is read, since Gluttony uses
        // its own ladder.
        cultivationPath = loadedPath == CultivationPath.NONE && (c.learned() || realm > 0)
                ? CultivationPath.ORTHODOX : loadedPath;
        // Versions 0 and 1 stored realm-wide qi with no minor stage. A missing version field
        // decodes as 0 and lands here.
        if (c.progressionVersion() < 2) {
            restoreLegacyCultivationProgress(c.qi());
        } else {
            minorStage = CultivationStage.byId(c.minorStage()).id();
            long threshold = qiThreshold();
            // At the world peak no threshold exists, so any stored qi is discarded.
            if (threshold == Long.MAX_VALUE) {
                qi = 0;
            } else if (c.progressionVersion() == 2) {
                // Version 2 used smaller absolute thresholds, so the qi is rescaled by its
                // fraction of the old requirement.
                qi = migrateVersionTwoQi(realm, minorStage, c.qi());
            } else {
                // Current-format qi is trusted only within 0..threshold.
                qi = Math.max(0L, Math.min(threshold, c.qi()));
            }
        }
        cultivationLearned = c.learned();
        qiBoostTicks = Math.max(0, c.qiBoostTicks());
        // Runs after the realm, stage and path are restored, so the capacity check sees the loaded
        // state. Negative essence becomes 0 before the cap applies.
        balefulEssence = Math.min(DemonicCultivation.essenceCapacity(this), Math.max(0, c.balefulEssence()));
        qiDeviation = Math.max(0, Math.min(100, c.qiDeviation()));
        deviationCrisisTicks = Math.max(0, c.deviationCrisisTicks());
        crisisRewardPending = c.crisisRewardPending();
        balefulHarvestWindowStart = Math.max(0L, c.harvestWindowStart());
        balefulHarvestsInWindow = Math.max(0, c.harvestsInWindow());
        // Must run after the slots are final, because empty saved bindings are rebuilt from the
        // slot names.
        restoreEquippedBindings(c.equippedBindings());
        // The maps are cleared first, so a restore replaces any existing cooldowns rather than
        // merging with them.
        cooldownUntil.clear();
        c.martialCooldowns().forEach((name, readyAt) -> {
            Technique technique = Technique.byName(name);
            if (technique != null && readyAt != null && readyAt > 0L) cooldownUntil.put(technique, readyAt);
        });
        immortalCooldownUntil.clear();
        c.immortalCooldowns().forEach((name, readyAt) -> {
            ImmortalTechnique technique = ImmortalTechnique.byName(name);
            if (technique != null && readyAt != null && readyAt > 0L) immortalCooldownUntil.put(technique, readyAt);
        });
    }

    void restoreTechniqueProgression(TechniqueProgressionInfo progress) {
        // Keys that TechniqueMastery does not accept are dropped. Each value is clamped to 0 and
        // to that key's perfection requirement.
        techniqueMasteryXp.clear();
        progress.masteryXp().forEach((key, value) -> {
            if (TechniqueMastery.validKey(key) && value != null) {
                int cap = TechniqueMastery.perfectionRequirement(key);
                techniqueMasteryXp.put(key, Math.max(0, Math.min(cap, value)));
            }
        });
        masteryPracticeUntil.clear();
        progress.practiceUntil().forEach((key, readyAt) -> {
            // Only valid keys with a positive ready time survive.
            if (TechniqueMastery.validKey(key) && readyAt != null && readyAt > 0L) {
                masteryPracticeUntil.put(key, readyAt);
            }
        });
        farReachingSenseLearned = progress.farSenseLearned();
        // Insight counts only toward learning. Once the sense is learned it is zeroed; otherwise
        // it is clamped to 0..5000.
        farReachingSenseInsight = farReachingSenseLearned
                ? 0 : Math.max(0, Math.min(5000, progress.farSenseInsight()));
        if (farReachingSenseLearned) {
            // A learned sense is given a mastery entry at 0 if none was saved, while an existing
            // value is kept.
            techniqueMasteryXp.putIfAbsent("P:FAR_REACHING_SPIRITUAL_SENSE", 0);
        }
        // Null sub-records, as built by hand rather than by the codec, fall back to the defaults.
        GluttonyInfo gluttony = progress.gluttony() == null ? GluttonyInfo.DEFAULT : progress.gluttony();
        gluttonyRitualPhase = Math.max(0, Math.min(4, gluttony.ritualPhase()));
        // Reaching phase 4 resets the ritual count.
        gluttonyRitualCount = gluttonyRitualPhase >= 4 ? 0 : Math.max(0, Math.min(63, gluttony.ritualCount()));
        gluttonyStarvationTicks = Math.max(0, Math.min(1_000_000_000, gluttony.starvationTicks()));
        gluttonyHuntReadyAt = Math.max(0L, gluttony.huntReadyAt());
        gluttonyFoodQiMilli = Math.max(0, Math.min(999, gluttony.foodQiMilli()));
        ProgressionRuntimeInfo runtime = progress.runtime() == null
                ? ProgressionRuntimeInfo.DEFAULT
                : progress.runtime();
        // Meditation ticks are clamped to 0..199.
        demonicMeditationTicks = Math.max(0, Math.min(199, runtime.demonicMeditationTicks()));
        provisionGourdReadyAt = Math.max(0L, runtime.provisionGourdReadyAt());
    }

    /** Translate pre-v2 progress, as a fraction of the old realm threshold, onto the minor-stage ladder. */
    private void restoreLegacyCultivationProgress(long legacyQi) {
        // The method starts from EARLY with 0 qi, so the world peak and any failed translation end
        // there.
        minorStage = CultivationStage.EARLY.id();
        qi = 0;
        if (realm >= MAX_REALM) return;
        // The pre-v2 per-realm thresholds. The default branch is never reached, because realm is
        // already within 0..3 here.
        long legacyThreshold = switch (realm) { case 0 -> 300; case 1 -> 1_200; case 2 -> 3_600; case 3 -> 9_000; default -> 1L; };
        // Progress becomes a fraction, clamped to 0..1. For example, 600 of realm 1's 1200 gives
        // 0.5.
        double fraction = Math.max(0.0D, Math.min(1.0D, legacyQi / (double) legacyThreshold));
        // Realm 0 has a single stage, so for example a fraction of 0.5 gives 1500 of 3000.
        if (realm == 0) { qi = Math.round(fraction * qiThreshold(0, 0)); return; }
        long totalPath = 0L;
        // For realm 1 the whole path is 10,000 + 14,000 + 20,000 + 30,000 = 74,000.
        for (int stage = 0; stage <= PEAK_STAGE; stage++) totalPath += qiThreshold(realm, stage);
        long translated = Math.round(fraction * totalPath);
        // The translated amount fills whole stages in turn. With a fraction of 0.5, 37,000 pays
        // 10,000 for EARLY and 14,000 for MIDDLE and stops in LATE with 13,000 left.
        while (minorStage < PEAK_STAGE && translated >= qiThreshold(realm, minorStage)) {
            translated -= qiThreshold(realm, minorStage);
            minorStage++;
        }
        // The leftover is clamped to the current threshold. qiThreshold() is path-aware, so a
        // Gluttony player is clamped to the Gluttony ladder.
        qi = Math.min(qiThreshold(), translated);
    }

    /** Preserve a player's relative progress when moving from v2 to the current thresholds. */
    public static long migrateVersionTwoQi(int realm, int minorStage, long oldQi) {
        long newThreshold = qiThreshold(realm, minorStage);
        long oldThreshold = versionTwoQiThreshold(realm, minorStage);
        // A stage with no threshold on either table has nothing to preserve.
        if (newThreshold == Long.MAX_VALUE || oldThreshold == Long.MAX_VALUE) return 0L;
        // For example, realm 2 MIDDLE with 1800 old qi is 1800 / 3600 = 0.5 of the old
        // requirement, which becomes 35,000 of the new 70,000.
        double fraction = Math.max(0.0D, Math.min(1.0D, oldQi / (double) oldThreshold));
        return Math.min(newThreshold, Math.round(fraction * newThreshold));
    }

    /** Historical v2 requirements, retained only to translate old absolute charge faithfully. */
    private static long versionTwoQiThreshold(int realm, int minorStage) {
        // A frozen copy of the version-2 table. Changing it would alter how version-2 saves are
        // rescaled.
        return switch (realm) {
            case 0 -> 1_200L;
            case 1 -> switch (CultivationStage.byId(minorStage)) {
                case EARLY -> 600L; case MIDDLE -> 900L; case LATE -> 1_500L; case PEAK -> 3_000L;
            };
            case 2 -> switch (CultivationStage.byId(minorStage)) {
                case EARLY -> 2_400L; case MIDDLE -> 3_600L; case LATE -> 6_000L; case PEAK -> 12_000L;
            };
            case 3 -> switch (CultivationStage.byId(minorStage)) {
                case EARLY -> 9_000L; case MIDDLE -> 15_000L; case LATE -> 26_000L; case PEAK -> 50_000L;
            };
            case 4 -> switch (CultivationStage.byId(minorStage)) {
                case EARLY -> 35_000L; case MIDDLE -> 55_000L; case LATE -> 90_000L; case PEAK -> Long.MAX_VALUE;
            };
            default -> Long.MAX_VALUE;
        };
    }

    private void restoreEquippedBindings(List<String> saved) {
        // The method always starts from four empty bindings, so absent or unrecognised entries end
        // up "".
        equippedBindings = new String[] {"", "", "", ""};
        if (saved == null || saved.isEmpty()) {
            // No saved bindings: derive martial bindings from the legacy slot names.
            for (int i = 0; i < SLOT_COUNT; i++) {
                Technique technique = Technique.byName(slots[i]);                   // permission is rechecked when used
                equippedBindings[i] = martialBinding(technique);
            }
            return;
        }
        // Saved lists longer than four are cut off. Entries with neither prefix stay empty.
        for (int i = 0; i < SLOT_COUNT && i < saved.size(); i++) {
            String binding = saved.get(i);
            if (isMartialBinding(binding)) {
                Technique technique = Technique.byName(binding.substring(MARTIAL_BINDING_PREFIX.length()));
                equippedBindings[i] = martialBinding(technique);                    // permission is rechecked when used
            } else if (isImmortalBinding(binding)) {
                ImmortalTechnique technique = ImmortalTechnique.byName(binding.substring(IMMORTAL_BINDING_PREFIX.length()));
                equippedBindings[i] = immortalBinding(technique);                   // permission is rechecked when used
            }
        }
    }

    /** Restore quest, pill and enlightenment state. */
    void restoreExtras(List<String> activeQuests, Collection<String> pillsDiscovered,
                       int enlightenedTicks, List<String> completedQuests) {
        // Each collection is replaced rather than merged. No clamping happens here, and
        // MAX_ACTIVE_QUESTS is not enforced on load.
        this.activeQuests.clear();
        this.activeQuests.addAll(activeQuests);
        this.pillsDiscovered.clear();
        this.pillsDiscovered.addAll(pillsDiscovered);
        this.enlightenedTicks = enlightenedTicks;
        this.completedQuests.clear();
        this.completedQuests.addAll(completedQuests);
    }

    // --- quest tracker ----------------------------------------------------------

    /** Record a completion for this day, dropping entries from any other day. */
    public void markQuestCompleted(String defName, long day) {
        // The day goes in the suffix. Completing "a" on day 5 after "b" on day 4 removes "b:4" and
        // leaves just "a:5". Completing the same quest twice on one day adds a second identical
        // entry.
        String suffix = ":" + day;
        completedQuests.removeIf(entry -> !entry.endsWith(suffix));
        completedQuests.add(defName + suffix);
    }
    public boolean isQuestCompleted(String defName, long day) {
        // Matches only the exact name and day pair.
        return completedQuests.contains(defName + ":" + day);
    }

    /** True if an active (in-progress) quest with this definition name is on the board. */
    public boolean hasQuest(String defName) { return questIndex(defName) >= 0; }

    /** Current progress toward an active quest (0 if it tracks none). */
    public int questProgress(String defName) {
        int index = questIndex(defName);
        // Quests that are not active report 0.
        if (index < 0) return 0;
        String entry = activeQuests.get(index);
        int colon = entry.indexOf(':');
        // Entries stored as a bare "defId" carry no counter and read as 0.
        if (colon < 0) return 0;
        try {
            // Text after the first colon that is not an integer also reads as 0.
            return Integer.parseInt(entry.substring(colon + 1));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public void setQuestProgress(String defName, int progress) {
        int index = questIndex(defName);
        // Updates an existing entry in place, keeping the quest's position on the board.
        if (index >= 0) {
            activeQuests.set(index, defName + ":" + progress);
        } else if (activeQuests.size() < MAX_ACTIVE_QUESTS) {
            activeQuests.add(defName + ":" + progress);
        }
    }

    public void removeQuest(String defName) {
        int index = questIndex(defName);
        // Only the first matching entry is removed.
        if (index >= 0) activeQuests.remove(index);
    }

    /** Definition name part of a serialized "defId:progress" quest entry. */
    public static String questName(String entry) {
        // Everything before the first colon is the name, and an entry with no colon is all name.
        int colon = entry.indexOf(':');
        return colon < 0 ? entry : entry.substring(0, colon);
    }

    /**
     * A linear scan in board order that returns the first match or -1.
     */
    private int questIndex(String defName) {
        for (int i = 0; i < activeQuests.size(); i++) {
            if (questName(activeQuests.get(i)).equals(defName)) return i;
        }
        return -1;
    }

    // --- attachment + sync ------------------------------------------------------

    public static MartialData get(Player player) {
        // Reads the MARTIAL data attachment from the player.
        return player.getData(ModAttachments.MARTIAL);
    }

    public static boolean isEvil(Player player) {
        return get(player).isEvil();
    }

    // --- alignment (the description panel's good/evil read) ----------------------

    public boolean isEvil() { return karma <= EVIL_THRESHOLD; }

    public String alignmentKey() {
        // Karma of -30 or lower is evil, -29 to -1 is neutral, and 0 or higher is good.
        if (isEvil()) return "alignment.martialarts.evil";
        return karma >= 0 ? "alignment.martialarts.good" : "alignment.martialarts.neutral";
    }

    public boolean isFemale() {
        return "FEMALE".equals(gender);
    }

    public boolean hasCreatedCharacter() {
        return !gender.isEmpty();
    }

    public boolean isMarried() {
        return !spouseUuid.isEmpty();
    }

    /** The aura color readable from the outside, per fighting style. */
    public static int auraColor(FightingStyle style) {
        // The switch covers every style with no default, so adding a FightingStyle constant
        // requires a colour here before the code compiles.
        return switch (style) {
            case TIGER -> 0xFF8C1A;
            case CRANE -> 0xBFEFFF;
            case DRAGON -> 0xFFD700;
            case SERPENT -> 0x44CC44;
            case DEMON_SPEAR -> 0x8B1A1A;
            case SHADOW -> 0x552266;
            case PHOENIX -> 0xFF4500;
            case THUNDER -> 0x99E6FF;
            case BLOOD_DEMON -> 0xCC0000;                      // deep blood crimson
            case VOID -> 0x7722CC;
            case NONE -> 0xFFFFFF;
        };
    }

    /** Sync this player's public appearance and attachment data; server side only. */
    public static void sync(Player player) {
        // Does nothing on the client. On the server it pushes the public appearance first and then
        // the full attachment.
        if (!player.level().isClientSide()) {
            PublicAppearance.sync(player, get(player));
            player.syncData(ModAttachments.MARTIAL.get());
        }
    }

    // --- growth -----------------------------------------------------------------

    public int level(Stat stat) {
        // Maps the QI stat onto the chi fields.
        return switch (stat) {
            case BODY -> bodyLevel;
            case QI -> chiLevel;
            case ENDURANCE -> enduranceLevel;
            case COMPREHENSION -> comprehensionLevel;
        };
    }

    public int xp(Stat stat) {
        return switch (stat) {
            case BODY -> bodyXp;
            case QI -> chiXp;
            case ENDURANCE -> enduranceXp;
            case COMPREHENSION -> comprehensionXp;
        };
    }

    /** XP needed to get from this level to the next - gentle curve, low levels quick. */
    public static int xpForNextLevel(int level) {
        // Level 1 needs 20 XP, level 10 needs round(20 * 10^1.6) = 796, and level 50 needs about
        // 10,510.
        return (int) Math.round(20 * Math.pow(level, 1.6));
    }

    /** Current cap for a stat: 10 untrained, 25 with a style, or 50 + 25 per limit break for
     *  comprehension and any stat with a matched {@link TrainingMethod}; non-body stats gain 5 per realm. */
    public int cap(Stat stat) {
        // BODY never gets the realm bonus, and the bonus applies only in the trained branches.
        // Untrained and styled stats stay at 10 or 25 in any realm.
        int realmBonus = stat == Stat.BODY ? 0 : 5 * realm;
        // Comprehension always counts as trained. At realm 2 with one limit break its cap is 50 +
        // 25 + 10 = 85.
        if (stat == Stat.COMPREHENSION) return CAP_TRAINED + 25 * limitBreaks + realmBonus;
        for (TrainingMethod m : methods) {
            if (m.stat() == stat) return CAP_TRAINED + 25 * limitBreaks + realmBonus;
        }
        // Stats without a matching method are capped at 25 with any style and 10 without one.
        return style != FightingStyle.NONE ? CAP_STYLED : CAP_UNTRAINED;
    }

    public boolean readyForLimitBreak() {
        // Body, qi and endurance must all sit at the current trained cap (50, then 75) with every
        // training method learned. Comprehension is not checked.
        int lbCap = CAP_TRAINED + 25 * limitBreaks;
        return limitBreaks < MAX_LIMIT_BREAKS
                && bodyLevel >= lbCap && chiLevel >= lbCap && enduranceLevel >= lbCap
                && methods.size() == TrainingMethod.values().length;
    }

    /**
     * Grow a stat. Returns how many levels were gained. Respects caps - if the player
     * is stat-capped, XP does not bank (hitting the wall means taking a limit break).
     */
    public int addXp(Stat stat, int amount) {
        // Zero and negative amounts never reduce progress; they return 0.
        if (amount <= 0) return 0;
        // Doubling happens before the method bonus. 10 XP while enlightened with a matching method
        // becomes 20 and then 30.
        if (enlightenedTicks > 0) amount *= 2;                    // enlightenment doubles gains
        for (TrainingMethod m : methods) {                          // method-aligned practice: +50%
            if (m.stat() == stat) {
                // Integer halving rounds the bonus down, so 5 XP becomes 7.
                amount += amount / 2;
                break;
            }
        }
        int cap = cap(stat);
        int levels = 0;
        int level = level(stat);
        int xp = xp(stat);
        // A capped stat discards the XP entirely, so nothing is banked for after a limit break.
        if (level >= cap) return 0;

        xp += amount;
        // Several levels can be gained at once. At level 1 with 0 XP, 50 XP pays 20 for level 2
        // and stops with 30 left, because level 2 needs round(20 * 2^1.6) ≈ 61.
        while (level < cap && xp >= xpForNextLevel(level)) {
            xp -= xpForNextLevel(level);
            level++;
            levels++;
        }
        // XP left over on reaching the cap is discarded.
        if (level >= cap) xp = 0;

        // The new level and XP are written back to the field pair for the stat that grew.
        switch (stat) {
            case BODY -> { bodyLevel = level; bodyXp = xp; }
            case QI -> { chiLevel = level; chiXp = xp; }
            case ENDURANCE -> { enduranceLevel = level; enduranceXp = xp; }
            case COMPREHENSION -> { comprehensionLevel = level; comprehensionXp = xp; }
        }
        return levels;
    }

    /** Air Step learn chance, rising with comprehension up to a cap. */
    public double airStepLearnChance() {
        // Comprehension 1 gives 0.0021, and levels from 58 up give the 0.042 cap.
        return Math.min(AIR_STEP_LEARN_CHANCE_CAP,
                AIR_STEP_BASE_LEARN_CHANCE + comprehensionLevel * AIR_STEP_COMPREHENSION_CHANCE);
    }

    public int auraSenseRange() {
        return qiSenseRange();
    }
    /**
     * Both sense ranges are delegated to TechniqueMastery, which reads this whole object.
     */
    public int qiSenseRange() { return TechniqueMastery.qiSenseRange(this); }

    // --- derived -----------------------------------------------------------------

    public int maxStamina() {
        boolean staminaStyle = style == FightingStyle.THUNDER || style == FightingStyle.BLOOD_DEMON;
        // For example, endurance 10 in THUNDER gives 95 + 50 + 20 = 165.
        int martialStamina = 95 + 5 * enduranceLevel + (staminaStyle ? 20 : 0);
        // The larger pool wins, so a realm 1 EARLY cultivator at 150 still keeps a martial 165.
        return Math.max(martialStamina, cultivationStaminaMaximum());
    }

    public int maxEnergy() {
        // DRAGON and SHADOW add 10, PHOENIX and VOID add 20, and every other style adds nothing.
        int styleBonus = switch (style) {
            case DRAGON, SHADOW -> 10;
            case PHOENIX, VOID -> 20;
            default -> 0;
        };
        // For example, chi 10 in PHOENIX gives 95 + 50 + 20 = 165, and the larger of this and the
        // cultivation maximum is returned.
        int martialEnergy = 95 + 5 * chiLevel + styleBonus;
        return Math.max(martialEnergy, cultivationEnergyMaximum());
    }

    /**
     * Combat score: martial power for mortals; otherwise cultivation power plus trained
     * martial power, capped at a realm-dependent fraction of the cultivation power.
     */
    public int powerLevel() {
        int martial = martialPowerLevel();
        if (realm <= 0) return martial;
        int cultivation = cultivationPowerLevel();
        // The first 10 martial points, the base every mortal has, are not added on top of
        // cultivation.
        int trainedMartial = Math.max(0, martial - 10);
        // Martial power counts for less as the realm rises: 35% of cultivation power at realm 1,
        // down to 4% from realm 4.
        double realmFraction = switch (realm) {
            case 1 -> 0.35; case 2 -> 0.18; case 3 -> 0.08; default -> 0.04;
        };
        int realmCap = (int) Math.min((double) Integer.MAX_VALUE,
                Math.floor((double) cultivation * realmFraction));
        // The sum is taken in long to avoid overflow. For example, realm 1 with cultivation 100
        // and martial 60 gives 100 + min(50, 35) = 135.
        long combined = (long) cultivation + Math.min(trainedMartial, realmCap);
        return combined >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) combined;
    }

    /** Mortal power from stats, known techniques and style. */
    public int martialPowerLevel() {
        // Each stat is clamped to 1..100, so limit-break levels above 100 add nothing here.
        int body = Math.max(1, Math.min(100, bodyLevel));
        int qi = Math.max(1, Math.min(100, chiLevel));
        int endurance = Math.max(1, Math.min(100, enduranceLevel));
        int trainedStats = Math.max(0, body + qi + endurance - 3);
        // Only the first five known techniques count, at 8 each.
        int techniquePower = Math.min(5, techniques.size()) * 8;
        int stylePower = style == FightingStyle.NONE ? 0 : 10;
        if (style.isLegendary()) stylePower += 30;
        // For example, stats of 20/20/20 with three techniques and a non-legendary style give 10 +
        // 57 * 35 / 100 (19 after integer division) + 24 + 10 = 63.
        return 10 + trainedStats * 35 / 100 + techniquePower + stylePower;
    }

    public boolean knows(Technique technique) {
        return techniques.contains(technique);
    }

    public boolean knows(TrainingMethod method) {
        return methods.contains(method);
    }

    public int statTotal() {
        // Comprehension is not part of the total.
        return bodyLevel + chiLevel + enduranceLevel;
    }

    // --- combat / regen ----------------------------------------------------------

    /**
     * Endurance toughens you up. Applied as a damage multiplier on incoming hits,
     * capped so endurance complements enchanted armor rather than replacing it.
     */
    public static float naturalDefense(int enduranceLevel) {
        // Each endurance point adds 0.3%, and the cap of 0.30 is reached at endurance 100.
        return Math.min(0.30f, enduranceLevel * 0.003f);
    }

    /** Mortal and realm defense stacked multiplicatively, capped at 0.75. */
    public float naturalDefense() {
        float mortalDefense = naturalDefense(enduranceLevel);
        float realmDefense = cultivationDefense();
        // The two reductions stack multiplicatively. Endurance 50 (0.15) with realm 1 EARLY (0.12)
        // gives 1 - 0.85 * 0.88 = 0.252.
        return Math.min(0.75F, 1.0F - (1.0F - mortalDefense) * (1.0F - realmDefense));
    }

    // --- Q-hotbar data helpers ----------------------------------------------------

    public static String martialBinding(Technique technique) {
        // A null technique gives "", the empty-slot marker used throughout.
        return technique == null ? "" : MARTIAL_BINDING_PREFIX + technique.name();
    }

    public static String immortalBinding(ImmortalTechnique technique) {
        return technique == null ? "" : IMMORTAL_BINDING_PREFIX + technique.name();
    }

    /**
     * The prefix is what tells martial from immortal bindings in the shared equippedBindings
     * array, and the restore and lookup code strips exactly this length.
     */
    private static final String MARTIAL_BINDING_PREFIX = "M:";
    private static final String IMMORTAL_BINDING_PREFIX = "I:";

    /**
     * Null is never treated as a binding, and the empty string matches neither prefix.
     */
    public static boolean isMartialBinding(String binding) {
        return binding != null && binding.startsWith(MARTIAL_BINDING_PREFIX);
    }

    public static boolean isImmortalBinding(String binding) {
        return binding != null && binding.startsWith(IMMORTAL_BINDING_PREFIX);
    }

    public String equippedBinding(int slot) {
        // Out-of-range slots read as empty instead of throwing.
        return slot >= 0 && slot < SLOT_COUNT ? equippedBindings[slot] : "";
    }

    /**
     * The technique that would actually fire from a slot right now - only if it is still
     * known AND still belongs to the active fighting style (style changes gate slots).
     */
    public Technique techniqueInSlot(int slot) {
        Technique t = assignedTechnique(slot);
        // A technique that is bound but unlearned, or belongs to another style, yields null, so
        // switching style disables the old style's moves without unbinding them.
        return t != null && knows(t) && t.style() == style ? t : null;
    }

    /** The martial technique equipped in this slot, independent of active style or current knowledge. */
    public Technique assignedTechnique(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) return null;
        String binding = equippedBindings[slot];
        // Slots holding an immortal binding or nothing return null.
        if (!isMartialBinding(binding)) return null;
        return Technique.byName(binding.substring(MARTIAL_BINDING_PREFIX.length()));
    }

    /** Explicit name for combat paths asking "what is equipped here?" rather than "what may cast now?". */
    public Technique assignedMartialTechnique(int slot) {
        return assignedTechnique(slot);
    }

    public boolean isMartialEquipped(int slot, Technique technique) {
        // Compares the prefixed binding, so a martial and an immortal technique with the same enum
        // name never match each other.
        return technique != null && martialBinding(technique).equals(equippedBinding(slot));
    }

    /** The immortal technique bound to this slot, only if it is currently unlocked. */
    public ImmortalTechnique immortalTechniqueInSlot(int slot) {
        ImmortalTechnique technique = assignedImmortalTechnique(slot);
        // Immortal bindings survive losing access; they just stop firing until unlockedFor passes
        // again.
        return technique != null && technique.unlockedFor(this) ? technique : null;
    }

    public ImmortalTechnique assignedImmortalTechnique(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) return null;
        String binding = equippedBindings[slot];
        if (!isImmortalBinding(binding)) return null;
        return ImmortalTechnique.byName(binding.substring(IMMORTAL_BINDING_PREFIX.length()));
    }

    public boolean isImmortalEquipped(int slot, ImmortalTechnique technique) {
        return technique != null && immortalBinding(technique).equals(equippedBinding(slot));
    }

    /**
     * Put a technique in a slot, bumping it out of any other slot it occupied (one slot
     * per technique), and mirror the change into the active style's moveset. Pass
     * null to clear the slot.
     */
    public void assignSlot(int slot, Technique technique) {
        // Out-of-range slots are ignored.
        if (slot < 0 || slot >= SLOT_COUNT) return;
        // Clears every earlier placement of the technique from both the name array and the
        // bindings, so it is never bound in two slots.
        if (technique != null) for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i].equals(technique.name())) slots[i] = "";
            if (martialBinding(technique).equals(equippedBindings[i])) equippedBindings[i] = "";
        }
        // The slots array is the active style's moveset array, so this write also updates the
        // saved loadout. Any immortal binding in the target slot is replaced.
        slots[slot] = technique == null ? "" : technique.name();
        equippedBindings[slot] = martialBinding(technique);
    }

    public void assignMartialSlot(int slot, Technique technique) {
        assignSlot(slot, technique);
    }

    public void assignImmortalSlot(int slot, ImmortalTechnique technique) {
        // Unlike martial assignment this leaves slots untouched, so the moveset keeps its martial
        // name underneath while the binding shows the immortal technique.
        if (slot < 0 || slot >= SLOT_COUNT) return;
        if (technique != null) {
            String binding = immortalBinding(technique);
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (binding.equals(equippedBindings[i])) equippedBindings[i] = "";
            }                                                      // an immortal path lives in only one slot
        }
        equippedBindings[slot] = immortalBinding(technique);
    }

    /** After a learn, drop the technique into the first free slot if it isn't placed already. */
    public void autoAssign(Technique technique) {
        // The technique must not be null. If it is already placed, nothing changes.
        for (String s : slots) if (s.equals(technique.name())) return;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i].isEmpty()) {
                slots[i] = technique.name();
                // Only the first empty name slot is used. If that slot holds an immortal binding,
                // the name goes into the moveset while the binding keeps the immortal technique.
                if (!isImmortalBinding(equippedBindings[i])) {              // immortal paths keep their explicitly chosen slot
                    equippedBindings[i] = martialBinding(technique);
                }
                return;
            }
        }
    }

    /**
     * Does the same placement on a bare moveset array and leaves equippedBindings untouched; it is
     * used while building movesets for inactive or new styles.
     */
    private static void autoAssignInto(String[] arr, Technique technique) {
        for (String s : arr) if (s.equals(technique.name())) return;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].isEmpty()) { arr[i] = technique.name(); return; }
        }
    }

    // --- style forging (per-style movesets) ---------------------------------------

    public List<FightingStyle> learnedStyles() {
        // Returns a copy in EnumMap order, so callers cannot change movesets through it.
        return new ArrayList<>(movesets.keySet());
    }

    public boolean knowsStyle(FightingStyle s) {
        // NONE never counts as a known style.
        return s != FightingStyle.NONE && movesets.containsKey(s);
    }

    /** Learn a style, building a fresh moveset from its already known techniques, and switch to it. */
    public void learnStyle(FightingStyle newStyle) {
        // Learning NONE is ignored, which keeps NONE out of movesets.
        if (newStyle == FightingStyle.NONE) return;
        // Relearning a known style keeps its configured loadout and only switches to it.
        boolean fresh = !movesets.containsKey(newStyle);
        if (fresh) {
            String[] arr = {"", "", "", ""};
            // Known techniques of the new style fill the slots in ofStyle order, up to four.
            for (Technique t : Technique.ofStyle(newStyle)) {
                if (knows(t)) autoAssignInto(arr, t);
            }
            movesets.put(newStyle, arr);
        }
        style = newStyle;
        // Points slots at the map's own array, so later slot edits show up in this style's
        // moveset.
        slots = movesets.get(newStyle);
        refreshMartialBindingsFromActivePreset();
    }

    /** Tab-switch to a style you've already forged. */
    public boolean switchStyle(FightingStyle newStyle) {
        // Fails for NONE and for styles with no moveset, leaving the current style in place.
        if (!knowsStyle(newStyle)) return false;
        style = newStyle;
        slots = movesets.get(newStyle);
        refreshMartialBindingsFromActivePreset();
        return true;
    }

    /** Rebind martial slots from the active style's moveset. Immortal slots remain independently bound. */
    private void refreshMartialBindingsFromActivePreset() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Immortal bindings keep their slots across style changes.
            if (isImmortalBinding(equippedBindings[i])) continue;
            // Names that fail to resolve leave the slot's binding empty.
            Technique technique = Technique.byName(slots[i]);
            equippedBindings[i] = martialBinding(technique);
        }
    }

    /** Movesets keyed by style name, for serialization. */
    public Map<String, List<String>> serializeMovesets() {
        // Keeps EnumMap order, and each array is turned into a list of its four names.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (var e : movesets.entrySet()) out.put(e.getKey().name(), List.of(e.getValue()));
        return out;
    }

    public void restoreLoadouts(Map<String, List<String>> saved) {
        for (var e : saved.entrySet()) {
            // Keys that resolve to NONE are skipped.
            FightingStyle s = FightingStyle.byName(e.getKey());
            if (s == FightingStyle.NONE) continue;
            String[] arr = {"", "", "", ""};
            List<String> list = e.getValue();
            // Saved lists are cut to four entries, and shorter lists leave "" in the remaining
            // slots.
            for (int i = 0; i < SLOT_COUNT && i < list.size(); i++) arr[i] = list.get(i);
            movesets.put(s, arr);
        }
        // The live `slots` array must BE the map's entry for the active style, or
        // learn/assign edits would update a copy the moveset never sees.
        if (style != FightingStyle.NONE) movesets.put(style, slots);
        // Heal a partial/old save: any style a known technique belongs to without a
        // persisted loadout gets its learned moves auto-filled.
        Set<FightingStyle> fromTechs = EnumSet.noneOf(FightingStyle.class);
        // Styles come from known techniques only, so movesets are rebuilt for these and no others.
        for (Technique t : techniques) if (t.style() != FightingStyle.NONE) fromTechs.add(t.style());
        for (FightingStyle s : fromTechs) {
            if (movesets.containsKey(s)) continue;
            String[] arr = {"", "", "", ""};
            for (Technique t : Technique.ofStyle(s)) if (knows(t)) autoAssignInto(arr, t);
            movesets.put(s, arr);
        }
        // Makes sure slots again refers to the map's entry after any rebuilding.
        if (style != FightingStyle.NONE) slots = movesets.get(style);
    }

    /**
     * Reads fields in exactly the order writeToBuffer writes them, then rebuilds the object
     * through the same constructor and restore sequence as fromCodec.
     */
    private static MartialData readFromBuffer(RegistryFriendlyByteBuf buf) {
        int bodyLevel = buf.readVarInt();
        int bodyXp = buf.readVarInt();
        int chiLevel = buf.readVarInt();
        int chiXp = buf.readVarInt();
        int endLevel = buf.readVarInt();
        int endXp = buf.readVarInt();
        int stamina = buf.readVarInt();
        int energy = buf.readVarInt();
        int karma = buf.readVarInt();
        int limitBreaks = buf.readVarInt();
        String style = buf.readUtf();
        int techniqueCount = buf.readVarInt();
        List<String> techniques = new ArrayList<>();
        for (int k = 0; k < techniqueCount; k++) techniques.add(buf.readUtf());
        int methodCount = buf.readVarInt();
        List<String> methods = new ArrayList<>();
        for (int k = 0; k < methodCount; k++) methods.add(buf.readUtf());
        List<String> slots = new ArrayList<>();
        // Slots, moveset rows and bindings have no count prefix; exactly four strings are read
        // each time.
        for (int k = 0; k < SLOT_COUNT; k++) slots.add(buf.readUtf());
        int recipeCount = buf.readVarInt();
        List<String> recipes = new ArrayList<>();
        for (int k = 0; k < recipeCount; k++) recipes.add(buf.readUtf());
        String gender = buf.readUtf();
        boolean auraOn = buf.readBoolean();
        String spouseUuid = buf.readUtf();
        long pregnantUntilDay = buf.readLong();
        int chestSize = buf.readVarInt();
        int chestColor = buf.readVarInt();
        int comprehensionLevel = buf.readVarInt();
        int comprehensionXp = buf.readVarInt();
        boolean airStep = buf.readBoolean();
        int movesetCount = buf.readVarInt();
        Map<String, List<String>> movesets = new LinkedHashMap<>();
        for (int k = 0; k < movesetCount; k++) {
            String styleName = buf.readUtf();
            List<String> moves = new ArrayList<>();
            for (int j = 0; j < SLOT_COUNT; j++) moves.add(buf.readUtf());
            movesets.put(styleName, moves);
        }
        int questCount = buf.readVarInt();
        List<String> activeQuests = new ArrayList<>();
        for (int k = 0; k < questCount; k++) activeQuests.add(buf.readUtf());
        int pillCount = buf.readVarInt();
        List<String> pillsDiscovered = new ArrayList<>();
        for (int k = 0; k < pillCount; k++) pillsDiscovered.add(buf.readUtf());
        int enlightenedTicks = buf.readVarInt();
        int completedCount = buf.readVarInt();
        List<String> completedQuests = new ArrayList<>();
        for (int k = 0; k < completedCount; k++) completedQuests.add(buf.readUtf());
        int realm = buf.readVarInt();
        int minorStage = buf.readVarInt();
        long qi = buf.readVarLong();
        boolean cultivationLearned = buf.readBoolean();
        int qiBoostTicks = buf.readVarInt();
        List<String> equippedBindings = new ArrayList<>();
        for (int k = 0; k < SLOT_COUNT; k++) equippedBindings.add(buf.readUtf());
        String cultivationPath = buf.readUtf();
        int balefulEssence = buf.readVarInt();
        int qiDeviation = buf.readVarInt();
        int deviationCrisisTicks = buf.readVarInt();
        boolean crisisRewardPending = buf.readBoolean();
        long harvestWindowStart = buf.readVarLong();
        int harvestsInWindow = buf.readVarInt();
        int masteryCount = buf.readVarInt();
        Map<String, Integer> masteryXp = new HashMap<>();
        for (int k = 0; k < masteryCount; k++) {
            String key = buf.readUtf();
            int value = buf.readVarInt();
            if (k < 256) masteryXp.put(key, value);                 // entries past 256 are read but ignored
        }
        int practiceCount = buf.readVarInt();
        Map<String, Long> practiceUntil = new HashMap<>();
        for (int k = 0; k < practiceCount; k++) {
            String key = buf.readUtf();
            long value = buf.readVarLong();
            // Entries past 256 are still read, so the stream stays aligned for the fields that
            // follow.
            if (k < 256) practiceUntil.put(key, value);
        }
        boolean farSenseLearned = buf.readBoolean();
        int farSenseInsight = buf.readVarInt();
        int gluttonyRitualPhase = buf.readVarInt();
        int gluttonyRitualCount = buf.readVarInt();
        int gluttonyStarvationTicks = buf.readVarInt();
        long gluttonyHuntReadyAt = buf.readVarLong();
        int gluttonyFoodQiMilli = buf.readVarInt();
        MartialData d = new MartialData(bodyLevel, bodyXp, chiLevel, chiXp, endLevel, endXp, stamina, energy, karma,
                limitBreaks, style, techniques, methods, slots, recipes, gender, auraOn, spouseUuid, pregnantUntilDay,
                chestSize, chestColor, comprehensionLevel, comprehensionXp, airStep);
        // Loadouts are restored before cultivation, because restoreEquippedBindings may fall back
        // to the slot names.
        d.restoreLoadouts(movesets);
        d.restoreExtras(activeQuests, pillsDiscovered, enlightenedTicks, completedQuests);
        // Tags the data as the current format so qi is only clamped, not migrated. The stream
        // carries no cooldown maps, so empty maps go into the restore.
        d.restoreCultivation(new CultivationInfo(realm, minorStage, qi, cultivationLearned, qiBoostTicks,
                CULTIVATION_PROGRESSION_VERSION, equippedBindings, Map.of(), Map.of(), cultivationPath,
                balefulEssence, qiDeviation, deviationCrisisTicks, crisisRewardPending, harvestWindowStart,
                harvestsInWindow));
        // Runtime timers are not part of the stream, so the decoded copy takes the defaults.
        d.restoreTechniqueProgression(new TechniqueProgressionInfo(masteryXp, practiceUntil, farSenseLearned,
                farSenseInsight,
                new GluttonyInfo(gluttonyRitualPhase, gluttonyRitualCount, gluttonyStarvationTicks,
                        gluttonyHuntReadyAt, gluttonyFoodQiMilli),
                ProgressionRuntimeInfo.DEFAULT));
        return d;
    }

    /**
     * Any field added here needs a matching read at the same position in readFromBuffer.
     */
    private static void writeToBuffer(RegistryFriendlyByteBuf buf, MartialData d) {
        buf.writeVarInt(d.bodyLevel);
        buf.writeVarInt(d.bodyXp);
        buf.writeVarInt(d.chiLevel);
        buf.writeVarInt(d.chiXp);
        buf.writeVarInt(d.enduranceLevel);
        buf.writeVarInt(d.enduranceXp);
        buf.writeVarInt(d.stamina);
        buf.writeVarInt(d.energy);
        buf.writeVarInt(d.karma);
        buf.writeVarInt(d.limitBreaks);
        buf.writeUtf(d.style.name());
        buf.writeVarInt(d.techniques.size());
        for (Technique t : d.techniques) buf.writeUtf(t.name());
        buf.writeVarInt(d.methods.size());
        for (TrainingMethod m : d.methods) buf.writeUtf(m.name());
        // The slots array always has four entries, matching the fixed-count read.
        for (String s : d.slots) buf.writeUtf(s);
        buf.writeVarInt(d.recipes.size());
        for (String r : d.recipes) buf.writeUtf(r);
        buf.writeUtf(d.gender);
        buf.writeBoolean(d.auraOn);
        buf.writeUtf(d.spouseUuid);
        buf.writeLong(d.pregnantUntilDay);
        buf.writeVarInt(d.chestSize);
        buf.writeVarInt(d.chestColor);
        buf.writeVarInt(d.comprehensionLevel);
        buf.writeVarInt(d.comprehensionXp);
        buf.writeBoolean(d.airStep);
        // Each moveset row is written as its four names after the style name.
        buf.writeVarInt(d.movesets.size());
        for (var e : d.movesets.entrySet()) {
            buf.writeUtf(e.getKey().name());
            for (String s : e.getValue()) buf.writeUtf(s);
        }
        buf.writeVarInt(d.activeQuests.size());
        for (String q : d.activeQuests) buf.writeUtf(q);
        buf.writeVarInt(d.pillsDiscovered.size());
        for (String p : d.pillsDiscovered) buf.writeUtf(p);
        buf.writeVarInt(d.enlightenedTicks);
        buf.writeVarInt(d.completedQuests.size());
        for (String c : d.completedQuests) buf.writeUtf(c);
        buf.writeVarInt(d.realm);
        buf.writeVarInt(d.minorStage);
        buf.writeVarLong(d.qi);
        buf.writeBoolean(d.cultivationLearned);
        buf.writeVarInt(d.qiBoostTicks);
        // All four bindings are written, including empty ones.
        for (String binding : d.equippedBindings) buf.writeUtf(binding);
        buf.writeUtf(d.cultivationPath.name());
        buf.writeVarInt(d.balefulEssence);
        buf.writeVarInt(d.qiDeviation);
        buf.writeVarInt(d.deviationCrisisTicks);
        buf.writeBoolean(d.crisisRewardPending);
        buf.writeVarLong(d.balefulHarvestWindowStart);
        buf.writeVarInt(d.balefulHarvestsInWindow);
        // The entry count goes first, then each key and value pair.
        buf.writeVarInt(d.techniqueMasteryXp.size());
        for (Map.Entry<String, Integer> entry : d.techniqueMasteryXp.entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeVarInt(entry.getValue());
        }
        buf.writeVarInt(d.masteryPracticeUntil.size());
        for (Map.Entry<String, Long> entry : d.masteryPracticeUntil.entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeVarLong(entry.getValue());
        }
        buf.writeBoolean(d.farReachingSenseLearned);
        buf.writeVarInt(d.farReachingSenseInsight);
        buf.writeVarInt(d.gluttonyRitualPhase);
        buf.writeVarInt(d.gluttonyRitualCount);
        buf.writeVarInt(d.gluttonyStarvationTicks);
        buf.writeVarLong(d.gluttonyHuntReadyAt);
        buf.writeVarInt(d.gluttonyFoodQiMilli);
    }

    /**
     * Receives MAP_CODEC's fields in group order and completes the object from the nested social
     * record.
     */
    private static MartialData fromCodec(Integer bodyLevel, Integer bodyXp, Integer chiLevel, Integer chiXp,
                                         Integer enduranceLevel, Integer enduranceXp, Integer stamina, Integer energy,
                                         Integer karma, Integer limitBreaks, String style, List<String> techniques,
                                         List<String> methods, List<String> slots, List<String> recipes,
                                         SocialInfo social) {
        MartialData d = new MartialData(bodyLevel, bodyXp, chiLevel, chiXp, enduranceLevel, enduranceXp,
                stamina, energy, karma, limitBreaks, style, techniques, methods, slots, recipes,
                social.gender(), social.auraOn(), social.spouseUuid(), social.pregnantUntilDay(),
                social.chestSize(), social.chestColor(), social.comprehensionLevel(), social.comprehensionXp(),
                social.airStep());
        // The same restore order as readFromBuffer: loadouts first, so binding fallback and slot
        // sharing see the final slots.
        d.restoreLoadouts(social.movesets());
        d.restoreExtras(social.activeQuests(), social.pillsDiscovered(), social.enlightenedTicks(),
                social.completedQuests());
        // The nested cultivation record is read from the save, including its progression version,
        // so old saves go through migration here.
        d.restoreCultivation(social.cultivation());
        d.restoreTechniqueProgression(social.techniqueProgression());
        return d;
    }

    /**
     * QI is backed by the chi fields.
     */
    public enum Stat { BODY, QI, ENDURANCE, COMPREHENSION }

    /**
     * Ids match ordinal positions, which byId relies on when it indexes values().
     */
    public enum CultivationStage {
        EARLY(0),
        MIDDLE(1),
        LATE(2),
        PEAK(3);

        private final int id;
        CultivationStage(int id) { this.id = id; }
        public int id() { return id; }
        public String translationKey() {
            return "cultivation_stage.martialarts." + name().toLowerCase(Locale.ROOT);
        }
        public static CultivationStage byId(int id) {
            // Clamps instead of throwing: -1 gives EARLY and 7 gives PEAK.
            return values()[Math.max(0, Math.min(values().length - 1, id))];
        }
    }

    /** The player's long-term cultivation path. */
    public enum CultivationPath {
        NONE,
        ORTHODOX,
        DEMONIC,
        GLUTTONY;

        public String translationKey() { return "cultivation_path.martialarts." + name().toLowerCase(Locale.ROOT); }
        /**
         * Null, blank and unrecognised names all give NONE, and matching ignores case.
         */
        public static CultivationPath byName(String name) {
            if (name == null || name.isBlank()) return NONE;
            try {
                return valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return NONE;
            }
        }
    }

    /** Social, quest and progression part of the attachment codec. */
    public record SocialInfo(String gender, boolean auraOn, String spouseUuid, long pregnantUntilDay,
                             int chestSize, int chestColor, int comprehensionLevel,
                             int comprehensionXp, boolean airStep,
                             Map<String, List<String>> movesets,
                             List<String> activeQuests, List<String> pillsDiscovered,
                             int enlightenedTicks, List<String> completedQuests,
                             CultivationInfo cultivation, TechniqueProgressionInfo techniqueProgression) {
        /**
         * Used when the save has no "social" object, giving a fresh mortal with empty collections.
         */
        public static final SocialInfo DEFAULT = new SocialInfo("", false, "", -1, 1, 0, 1, 0, false, Map.of(),
                List.of(), List.of(), 0, List.of(), CultivationInfo.DEFAULT, TechniqueProgressionInfo.DEFAULT);
        /**
         * Every field is optional, so saves missing any of them still decode with the defaults
         * shown.
         */
        public static final Codec<SocialInfo> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("gender", "").forGetter(SocialInfo::gender),
                Codec.BOOL.optionalFieldOf("aura_on", false).forGetter(SocialInfo::auraOn),
                Codec.STRING.optionalFieldOf("spouse", "").forGetter(SocialInfo::spouseUuid),
                Codec.LONG.optionalFieldOf("pregnant_until", -1L).forGetter(SocialInfo::pregnantUntilDay),
                Codec.INT.optionalFieldOf("chest_size", 1).forGetter(SocialInfo::chestSize),
                Codec.INT.optionalFieldOf("chest_color", 0).forGetter(SocialInfo::chestColor),
                Codec.INT.optionalFieldOf("comprehension_level", 1).forGetter(SocialInfo::comprehensionLevel),
                Codec.INT.optionalFieldOf("comprehension_xp", 0).forGetter(SocialInfo::comprehensionXp),
                Codec.BOOL.optionalFieldOf("air_step", false).forGetter(SocialInfo::airStep),
                Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                        .optionalFieldOf("movesets", Map.of()).forGetter(SocialInfo::movesets),
                Codec.STRING.listOf().optionalFieldOf("active_quests", List.of()).forGetter(SocialInfo::activeQuests),
                Codec.STRING.listOf().optionalFieldOf("pills_discovered", List.of()).forGetter(SocialInfo::pillsDiscovered),
                Codec.INT.optionalFieldOf("enlightened_ticks", 0).forGetter(SocialInfo::enlightenedTicks),
                Codec.STRING.listOf().optionalFieldOf("completed_quests", List.of())
                        .forGetter(SocialInfo::completedQuests),
                CultivationInfo.CODEC.optionalFieldOf("cultivation", CultivationInfo.DEFAULT).forGetter(SocialInfo::cultivation),
                TechniqueProgressionInfo.CODEC.optionalFieldOf("technique_progression",
                        TechniqueProgressionInfo.DEFAULT).forGetter(SocialInfo::techniqueProgression))
                .apply(i, SocialInfo::new));

        /**
         * Copies the lists, and serializeMovesets builds fresh lists, so the record does not
         * expose the live collections.
         */
        static SocialInfo of(MartialData d) {
            return new SocialInfo(d.gender, d.auraOn, d.spouseUuid, d.pregnantUntilDay, d.chestSize,
                    d.chestColor, d.comprehensionLevel, d.comprehensionXp, d.airStep, d.serializeMovesets(),
                    List.copyOf(d.activeQuests), List.copyOf(d.pillsDiscovered),
                    d.enlightenedTicks, List.copyOf(d.completedQuests), CultivationInfo.of(d),
                    TechniqueProgressionInfo.of(d));
        }
    }

    /** Technique mastery, Far-Reaching Sense, Gluttony and runtime timers. */
    public record TechniqueProgressionInfo(Map<String, Integer> masteryXp, Map<String, Long> practiceUntil,
                                           boolean farSenseLearned, int farSenseInsight,
                                           GluttonyInfo gluttony, ProgressionRuntimeInfo runtime) {
        /**
         * Used when "technique_progression" is absent.
         */
        public static final TechniqueProgressionInfo DEFAULT = new TechniqueProgressionInfo(Map.of(), Map.of(),
                false, 0, GluttonyInfo.DEFAULT, ProgressionRuntimeInfo.DEFAULT);
        /**
         * Every field is optional, with empty maps, false, 0 or the nested defaults as fallbacks.
         */
        public static final Codec<TechniqueProgressionInfo> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("mastery_xp", Map.of())
                        .forGetter(TechniqueProgressionInfo::masteryXp),
                Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("practice_until", Map.of())
                        .forGetter(TechniqueProgressionInfo::practiceUntil),
                Codec.BOOL.optionalFieldOf("far_sense_learned", false)
                        .forGetter(TechniqueProgressionInfo::farSenseLearned),
                Codec.INT.optionalFieldOf("far_sense_insight", 0).forGetter(TechniqueProgressionInfo::farSenseInsight),
                GluttonyInfo.CODEC.optionalFieldOf("gluttony", GluttonyInfo.DEFAULT)
                        .forGetter(TechniqueProgressionInfo::gluttony),
                ProgressionRuntimeInfo.CODEC.optionalFieldOf("runtime", ProgressionRuntimeInfo.DEFAULT)
                        .forGetter(TechniqueProgressionInfo::runtime)).apply(i, TechniqueProgressionInfo::new));
        static TechniqueProgressionInfo of(MartialData d) {
            // Copies both maps into the record.
            return new TechniqueProgressionInfo(Map.copyOf(d.techniqueMasteryXp), Map.copyOf(d.masteryPracticeUntil),
                    d.farReachingSenseLearned, d.farReachingSenseInsight, GluttonyInfo.of(d),
                    ProgressionRuntimeInfo.of(d));
        }
    }

    public record GluttonyInfo(int ritualPhase, int ritualCount, int starvationTicks, long huntReadyAt,
                               int foodQiMilli) {
        /**
         * All timers and counters start at 0.
         */
        public static final GluttonyInfo DEFAULT = new GluttonyInfo(0, 0, 0, 0L, 0);
        public static final Codec<GluttonyInfo> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("ritual_phase", 0).forGetter(GluttonyInfo::ritualPhase),
                Codec.INT.optionalFieldOf("ritual_count", 0).forGetter(GluttonyInfo::ritualCount),
                Codec.INT.optionalFieldOf("starvation_ticks", 0).forGetter(GluttonyInfo::starvationTicks),
                Codec.LONG.optionalFieldOf("hunt_ready_at", 0L).forGetter(GluttonyInfo::huntReadyAt),
                Codec.INT.optionalFieldOf("food_qi_milli", 0).forGetter(GluttonyInfo::foodQiMilli)).apply(i, GluttonyInfo::new));
        static GluttonyInfo of(MartialData d) {
            return new GluttonyInfo(d.gluttonyRitualPhase, d.gluttonyRitualCount, d.gluttonyStarvationTicks,
                    d.gluttonyHuntReadyAt, d.gluttonyFoodQiMilli);
        }
    }

    /** Runtime timers saved with the progression record. */
    public record ProgressionRuntimeInfo(int demonicMeditationTicks, long provisionGourdReadyAt) {
        /**
         * Both timers start at 0.
         */
        public static final ProgressionRuntimeInfo DEFAULT = new ProgressionRuntimeInfo(0, 0L);
        public static final Codec<ProgressionRuntimeInfo> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("demonic_meditation_ticks", 0)
                        .forGetter(ProgressionRuntimeInfo::demonicMeditationTicks),
                Codec.LONG.optionalFieldOf("provision_gourd_ready_at", 0L)
                        .forGetter(ProgressionRuntimeInfo::provisionGourdReadyAt)).apply(i, ProgressionRuntimeInfo::new));
        static ProgressionRuntimeInfo of(MartialData d) {
            return new ProgressionRuntimeInfo(d.demonicMeditationTicks, d.provisionGourdReadyAt);
        }
    }

    /** The compact qi/bindings/cooldowns tail of {@link SocialInfo}; default is mortal and timer-free. */
    public record CultivationInfo(int realm, int minorStage, long qi, boolean learned, int qiBoostTicks,
                                  int progressionVersion, List<String> equippedBindings,
                                  Map<String, Long> martialCooldowns,
                                  Map<String, Long> immortalCooldowns, String path, int balefulEssence,
                                  int qiDeviation, int deviationCrisisTicks, boolean crisisRewardPending,
                                  long harvestWindowStart, int harvestsInWindow) {
        /**
         * Carries the current progression version, so a save that has no "cultivation" object at
         * all does not go through migration.
         */
        public static final CultivationInfo DEFAULT = new CultivationInfo(0, 0, 0, false, 0,
                CULTIVATION_PROGRESSION_VERSION, List.of(), Map.of(), Map.of(), "", 0,
                0, 0, false, 0L, 0);
        // A missing progression_version reads as 0, which restores through the legacy migration path.
        public static final Codec<CultivationInfo> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("realm", 0).forGetter(CultivationInfo::realm),
                Codec.INT.optionalFieldOf("minor_stage", 0).forGetter(CultivationInfo::minorStage),
                Codec.LONG.optionalFieldOf("qi", 0L).forGetter(CultivationInfo::qi),
                Codec.BOOL.optionalFieldOf("learned", false).forGetter(CultivationInfo::learned),
                Codec.INT.optionalFieldOf("qi_boost_ticks", 0).forGetter(CultivationInfo::qiBoostTicks),
                Codec.INT.optionalFieldOf("progression_version", 0).forGetter(CultivationInfo::progressionVersion),
                Codec.STRING.listOf().optionalFieldOf("equipped_bindings", List.of())
                        .forGetter(CultivationInfo::equippedBindings),
                Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("martial_cooldowns", Map.of())
                        .forGetter(CultivationInfo::martialCooldowns),
                Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("immortal_cooldowns", Map.of())
                        .forGetter(CultivationInfo::immortalCooldowns),
                Codec.STRING.optionalFieldOf("path", "").forGetter(CultivationInfo::path),
                Codec.INT.optionalFieldOf("baleful_essence", 0).forGetter(CultivationInfo::balefulEssence),
                Codec.INT.optionalFieldOf("qi_deviation", 0).forGetter(CultivationInfo::qiDeviation),
                Codec.INT.optionalFieldOf("deviation_crisis_ticks", 0)
                        .forGetter(CultivationInfo::deviationCrisisTicks),
                Codec.BOOL.optionalFieldOf("crisis_reward_pending", false)
                        .forGetter(CultivationInfo::crisisRewardPending),
                Codec.LONG.optionalFieldOf("harvest_window_start", 0L)
                        .forGetter(CultivationInfo::harvestWindowStart),
                Codec.INT.optionalFieldOf("harvests_in_window", 0).forGetter(CultivationInfo::harvestsInWindow))
                .apply(i, CultivationInfo::new));

        /**
         * Converts the enum-keyed cooldown maps to name-keyed maps for saving and always stamps
         * the current progression version.
         */
        static CultivationInfo of(MartialData d) {
            Map<String, Long> martial = new HashMap<>();
            d.cooldownUntil.forEach((technique, readyAt) -> martial.put(technique.name(), readyAt));
            Map<String, Long> immortal = new HashMap<>();
            d.immortalCooldownUntil.forEach((technique, readyAt) -> immortal.put(technique.name(), readyAt));
            return new CultivationInfo(d.realm, d.minorStage, d.qi, d.cultivationLearned,
                    d.qiBoostTicks, CULTIVATION_PROGRESSION_VERSION, List.of(d.equippedBindings), martial, immortal,
                    d.cultivationPath.name(), d.balefulEssence, d.qiDeviation, d.deviationCrisisTicks,
                    d.crisisRewardPending, d.balefulHarvestWindowStart, d.balefulHarvestsInWindow);
        }
    }

}
