/*
 * Runs the demonic cultivation path for players: the entry checks and initiation, a meditation
 * gain multiplier, and per-step maintenance that spends Baleful Essence and raises Qi deviation.
 * It also handles the deviation crisis, which ends in a bound shard reward, and essence harvesting
 * from kills or sacrificial arrays under a rolling per-window cap. All state lives in the player's
 * MartialData; methods change its fields and set regenDirty, and they call sync explicitly after
 * initiation and harvests. Two event handlers drive the rest: death events feed harvesting, and
 * post player ticks count down crises and apply deviation debuffs.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.ChildEntity;
import com.jalvilix.martialarts.entity.CivilianEntity;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.GrandmasterEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.MasterEntity;
import com.jalvilix.martialarts.entity.MerchantEntity;
import com.jalvilix.martialarts.entity.ScholarEntity;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.jalvilix.martialarts.item.HeartDemonShardItem;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldService;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class DemonicCultivation {
    /**
     * Separate keys for the harvest progress message and the sated warning sent through
     * PlayerFeedback.
     */
    private static final PlayerFeedback.FeedbackKey HARVEST_FEEDBACK =
            PlayerFeedback.key("demonic", "essence_harvest");
    private static final PlayerFeedback.FeedbackKey SATED_FEEDBACK =
            PlayerFeedback.key("demonic", "essence_sated");
    /**
     * addDeviation clamps deviation at this value, and reaching it from below starts a crisis.
     */
    public static final int MAX_DEVIATION = 100;
    /**
     * onPlayerTick decrements the crisis countdown once per player tick, so 1200 ticks last one
     * minute at 20 ticks per second.
     */
    public static final int CRISIS_TICKS = 1200;
    /**
     * canSeekDemonicInstruction and initiate both use these thresholds; karma must be -5 or lower
     * unless the style is BLOOD_DEMON or DEMON_SPEAR.
     */
    public static final int INITIATION_COMPREHENSION = 5;
    public static final int INITIATION_KARMA = -5;
    /**
     * Meditation gain is doubled while essence is held and scaled by 0.9 when essence is empty.
     */
    public static final float BALEFUL_GAIN_MULTIPLIER = 2.00F;
    public static final float EMPTY_CIRCULATION_MULTIPLIER = 0.90F;
    /**
     * The meditation counter wraps at this value, and each wrap is a circulation pulse.
     */
    public static final int CIRCULATION_TICKS = 200;
    /**
     * When the counter reaches 100, a mid-cycle stabilization pulse fires, so each 200-step cycle
     * has two stabilization chances.
     */
    private static final int STABILIZATION_TICKS = 100;
    /** Rolling one-minute harvest window. */
    private static final long HARVEST_WINDOW_TICKS = 1200L;
    /** Sacrificial arrays share the same sated ceiling as kill-harvesting. */
    public static final int MAX_HARVESTS_PER_WINDOW = 12;
    /**
     * Victims younger than 100 ticks yield nothing, which stops a freshly spawned mob from being
     * harvested at once.
     */
    private static final int MIN_TARGET_AGE_TICKS = 100;
    /**
     * Dust particle shared by the initiation, harvest and deviation visuals.
     */
    private static final DustParticleOptions BALEFUL_DUST =
            new DustParticleOptions(0x8f143b, 1.15F);

    private DemonicCultivation() {
    }

    /**
     * Capacity is 180 plus 100 per realm, and negative realms count as 0; for example, realm 2
     * gives 380.
     */
    public static int essenceCapacity(MartialData data) {
        return 180 + Math.max(0, data.realm) * 100;
    }

    /**
     * Mirrors the checks in initiate without sending messages and returns false for null data.
     */
    public static boolean canSeekDemonicInstruction(MartialData data) {
        return data != null
                && !data.cultivationLearned
                && data.cultivationPath == MartialData.CultivationPath.NONE
                && data.comprehensionLevel >= INITIATION_COMPREHENSION
                && (data.karma <= INITIATION_KARMA
                || data.style == FightingStyle.BLOOD_DEMON
                || data.style == FightingStyle.DEMON_SPEAR);
    }

    /**
     * Integer division makes realms 0 and 1 cost 1, realm 3 cost 2 and realm 5 cost 3 essence per
     * circulation pulse.
     */
    public static int essenceCirculationCost(int realm) {
        return 1 + Math.max(0, realm) / 2;
    }

    public static boolean canOperateSacrificialArray(MartialData data) {
        return data != null
                && data.cultivationLearned
                && data.cultivationPath == MartialData.CultivationPath.DEMONIC;
    }

    /**
     * Enters the demonic path, resetting essence and deviation state, and sends the onboarding
     * messages.
     */
    public static boolean initiate(ServerPlayer player) {
        MartialData data = MartialData.get(player);
        // The checks run in a fixed order, and each failure sends its own message and returns
        // false before any state changes.
        if (data.cultivationLearned
                || data.cultivationPath != MartialData.CultivationPath.NONE) {
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.demonic_path_already_chosen"));
            return false;
        }
        if (data.comprehensionLevel < INITIATION_COMPREHENSION) {
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.demonic_requires_comprehension",
                    INITIATION_COMPREHENSION));
            return false;
        }
        if (data.karma > INITIATION_KARMA
                && data.style != FightingStyle.BLOOD_DEMON
                && data.style != FightingStyle.DEMON_SPEAR) {
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.demonic_rejects_unprepared"));
            return false;
        }
        // Zeroing essence, deviation and the crisis fields means the path starts with no active
        // crisis and no pending shard.
        data.cultivationLearned = true;
        data.cultivationPath = MartialData.CultivationPath.DEMONIC;
        data.balefulEssence = 0;
        data.qiDeviation = 0;
        data.deviationCrisisTicks = 0;
        data.crisisRewardPending = false;
        // Syncs the new path state before the messages and effects.
        MartialData.sync(player);
        player.sendSystemMessage(Component.translatable("message.martialarts.demonic_path_entered"));
        DemonicReckoningService.sendOnboarding(player);
        // The particles and the sound play only when the level is a ServerLevel.
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(BALEFUL_DUST, player.getX(), player.getY() + 1.0,
                    player.getZ(), 45, 0.55, 0.9, 0.55, 0.04);
            level.playSound(
                    null,
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    SoundEvents.WITHER_SPAWN,
                    SoundSource.PLAYERS,
                    0.45F,
                    1.45F);
        }
        return true;
    }

    /**
     * Returns the same value as previewMeditationGain: zero during a crisis and otherwise a scaled
     * gain; for example, 10 becomes 20 with essence held or 9 without.
     */
    public static float meditationGain(MartialData data, float ordinaryGain) {
        if (data.cultivationPath != MartialData.CultivationPath.DEMONIC) {
            return ordinaryGain;
        }
        if (data.deviationCrisisTicks > 0) {
            return 0.0F;
        }
        return ordinaryGain * (data.balefulEssence > 0
                ? BALEFUL_GAIN_MULTIPLIER
                : EMPTY_CIRCULATION_MULTIPLIER);
    }

    /**
     * Advances the demonic meditation counter: every circulation interval spends Baleful Essence
     * and adds deviation, and stabilization pulses reduce deviation.
     */
    public static void meditationMaintenance(ServerPlayer player, MartialData data) {
        if (data.cultivationPath != MartialData.CultivationPath.DEMONIC) {
            return;
        }
        // Tracing the counter: from 99 the step reaches 100, a stabilization-only pulse, and the
        // counter is stored as 100; at 200 a circulation pulse fires and the counter resets to 0.
        int backedTicks = data.demonicMeditationTicks + 1;
        boolean circulationPulse = backedTicks >= CIRCULATION_TICKS;
        boolean stabilizationPulse = backedTicks == STABILIZATION_TICKS || circulationPulse;
        data.demonicMeditationTicks = circulationPulse ? 0 : backedTicks;
        // The Qi sea state is read before any essence is spent and is used below to decide whether
        // stabilization is skipped.
        boolean fullQiSea = data.qiFull();
        boolean consumedEssence = false;

        // No circulation happens during a crisis or with empty essence; for example, realm 3
        // spends up to 2 essence and adds 5 deviation.
        if (circulationPulse && data.deviationCrisisTicks <= 0 && data.balefulEssence > 0) {
            int cost = Math.min(
                    data.balefulEssence,
                    essenceCirculationCost(data.realm));
            data.balefulEssence -= cost;
            consumedEssence = cost > 0;
            // Can push deviation to the maximum and start a crisis in the same call, which also
            // wipes the remaining essence.
            addDeviation(player, data, 2 + data.realm);
            data.regenDirty = true;
        }

        if (!stabilizationPulse) {
            return;
        }
        if (circulationPulse && consumedEssence && !fullQiSea) {
            // Essence was circulated this pulse; stabilize only once the Qi sea is full.
            return;
        }
        // During a crisis each stabilization pulse removes 2 deviation, so 4 per 200 steps;
        // outside a crisis, deviation falls by 1 only once essence is empty.
        if (data.deviationCrisisTicks > 0) {
            stabilize(player, data, 2);
        } else if (data.balefulEssence == 0 && data.qiDeviation > 0) {
            stabilize(player, data, 1);
        }
    }

    /**
     * Returns the Qi-progress multiplier result without mutating essence or deviation state.
     */
    public static float previewMeditationGain(MartialData data, float ordinaryGain) {
        // Gives the same result as meditationGain; neither method changes state.
        if (data.cultivationPath != MartialData.CultivationPath.DEMONIC) {
            return ordinaryGain;
        }
        if (data.deviationCrisisTicks > 0) {
            return 0.0F;
        }
        return ordinaryGain * (data.balefulEssence > 0
                ? BALEFUL_GAIN_MULTIPLIER
                : EMPTY_CIRCULATION_MULTIPLIER);
    }

    /**
     * Reduces deviation by the given amount and awards a heart demon shard once a crisis has been
     * fully stabilized. Costs no energy.
     */
    public static int stabilize(ServerPlayer player, MartialData data, int amount) {
        // Returns the amount actually removed, which is 0 for non-demonic players or a
        // non-positive amount.
        if (data.cultivationPath != MartialData.CultivationPath.DEMONIC || amount <= 0) {
            return 0;
        }
        int before = data.qiDeviation;
        // The clamp at zero limits the reduction; for example, deviation 1 stabilized by 2 returns
        // 1.
        data.qiDeviation = Math.max(0, data.qiDeviation - amount);
        int reduced = before - data.qiDeviation;
        if (reduced <= 0) {
            return 0;
        }
        data.regenDirty = true;
        // The shard is awarded only after a crisis and only once deviation reaches exactly zero;
        // the flag is cleared first, so each crisis pays out once.
        if (data.qiDeviation == 0 && data.crisisRewardPending) {
            data.crisisRewardPending = false;
            awardHeartDemonShard(player);
        }
        return reduced;
    }

    public static void addDeviation(ServerPlayer player, MartialData data, int amount) {
        if (amount <= 0 || data.cultivationPath != MartialData.CultivationPath.DEMONIC) {
            return;
        }
        int before = data.qiDeviation;
        // For example, 97 + 5 is clamped to 100 and starts a crisis, while adding more at 100 does
        // not start it again.
        data.qiDeviation = Math.min(MAX_DEVIATION, data.qiDeviation + amount);
        data.regenDirty = true;
        if (before < MAX_DEVIATION && data.qiDeviation >= MAX_DEVIATION) {
            triggerCrisis(player, data);
        }
    }

    private static void triggerCrisis(ServerPlayer player, MartialData data) {
        // Pins deviation to the maximum, starts the countdown, marks the reward pending and wipes
        // all essence.
        data.qiDeviation = MAX_DEVIATION;
        data.deviationCrisisTicks = CRISIS_TICKS;
        data.crisisRewardPending = true;
        data.balefulEssence = 0;
        Cultivation.interrupt(player, false);
        player.sendSystemMessage(Component.translatable("message.martialarts.deviation_crisis"));
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getY() + 1.0,
                    player.getZ(), 40, 0.6, 1.0, 0.6, 0.06);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WITHER_HURT, SoundSource.PLAYERS, 1.0F, 0.7F);
        }
    }

    private static void awardHeartDemonShard(ServerPlayer player) {
        // The shard is bound to the player, and if the inventory cannot take it, it is dropped at
        // the player instead.
        ItemStack shard = new ItemStack(ModItems.HEART_DEMON_SHARD.get());
        HeartDemonShardItem.bindTo(shard, player);
        if (!player.getInventory().add(shard)) {
            player.drop(shard, false);
        }
        player.sendSystemMessage(Component.translatable("message.martialarts.heart_demon_crystallized"));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.0F, 0.65F);
    }

    @SubscribeEvent
    public static void onHostileDeath(LivingDeathEvent event) {
        // Only kills credited to a server player reach harvesting; harvestEssence rejects
        // non-demonic players.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MartialData data = MartialData.get(player);
        harvestEssence(player, data, event.getEntity(), false);
    }

    /**
     * Harvests essence through a Sacrificial Array, using the same eligibility, rolling budget and
     * sated accounting as kills.
     */
    public static boolean harvestSacrifice(ServerPlayer player, LivingEntity victim) {
        // Null player or victim returns false before MartialData is read.
        return player != null
                && victim != null
                && harvestEssence(player, MartialData.get(player), victim, true);
    }

    private static boolean harvestEssence(
            ServerPlayer player,
            MartialData data,
            LivingEntity victim,
            boolean sacrificialArray) {
        // Trial echoes, starvation hunters, reckoning mobs, ineligible victims, non-demonic
        // players and non-server levels are all rejected before the window bookkeeping.
        if (!(victim.level() instanceof ServerLevel level)
                || data.cultivationPath != MartialData.CultivationPath.DEMONIC
                || SmallWorldService.isTrialEcho(victim)
                || GluttonyPath.isStarvationHunter(victim)
                || DemonicReckoningService.isReckoningMob(victim)
                || !eligibleVictim(victim)) {
            return false;
        }
        long now = level.getGameTime();
        // The window restarts once 1200 ticks have passed or if game time is earlier than the
        // stored start; for example, a start of 1000 stays open until 2199 and resets at 2200.
        if (now < data.balefulHarvestWindowStart
                || now - data.balefulHarvestWindowStart >= HARVEST_WINDOW_TICKS) {
            data.balefulHarvestWindowStart = now;
            data.balefulHarvestsInWindow = 0;
        }
        if (data.balefulHarvestsInWindow >= MAX_HARVESTS_PER_WINDOW) {
            // Only the first over-cap attempt sends the warning; the counter then sits at 13, so
            // later attempts fail silently until the window restarts.
            if (data.balefulHarvestsInWindow == MAX_HARVESTS_PER_WINDOW) {
                PlayerFeedback.transition(
                        player,
                        SATED_FEEDBACK,
                        data.balefulHarvestWindowStart,
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.essence_sated"));
                // Step past the cap so the sated warning is sent only once per window.
                data.balefulHarvestsInWindow++;
                data.regenDirty = true;
            }
            return false;
        }
        int capacity = essenceCapacity(data);
        // An essence pool at capacity rejects the harvest without using a window slot.
        if (data.balefulEssence >= capacity) {
            return false;
        }
        // Sacrifices yield half of a direct kill, rounded up, at least one.
        int yield = essenceYield(victim);
        if (sacrificialArray) {
            // For example, a yield of 4 becomes 2, 3 becomes 2 and 1 stays 1.
            yield = Math.max(1, (yield + 1) / 2);
        }
        // The gain is capped by the remaining room; for example, at 378 of 380 a yield of 4 adds
        // 2.
        int gained = Math.min(yield, capacity - data.balefulEssence);
        if (gained <= 0) {
            return false;
        }
        data.balefulEssence += gained;
        // Only successful harvests count toward the per-window cap.
        data.balefulHarvestsInWindow++;
        data.regenDirty = true;
        MartialData.sync(player);
        PlayerFeedback.status(
                player,
                HARVEST_FEEDBACK,
                data.balefulEssence,
                PlayerFeedback.Priority.PROGRESS,
                Component.translatable(
                        "message.martialarts.essence_harvested",
                        gained,
                        data.balefulEssence,
                        capacity));
        // The particle count grows with the gain as 12 plus 2 per essence point.
        level.sendParticles(BALEFUL_DUST, victim.getX(),
                victim.getY() + victim.getBbHeight() * 0.5,
                victim.getZ(), 12 + gained * 2, 0.35, 0.45, 0.35, 0.035);
        return true;
    }

    /**
     * Only naturally hostile, unowned combat threats qualify; players, companions, bonded beasts,
     * Vexes, Withers, freshly spawned mobs and townsfolk are excluded.
     */
    private static boolean eligibleVictim(LivingEntity victim) {
        // Players, owned companions and bonded beasts are rejected first, then by spawn origin,
        // type and age, then townsfolk types.
        if (victim instanceof Player
                || OwnedCompanions.ownerId(victim).isPresent()
                || OwnedCompanions.isBondedBeast(victim)) {
            return false;
        }
        if (!HostileSpawnOrigin.isEligibleForBaleful(victim)
                || victim instanceof Vex
                || victim instanceof WitherBoss
                || victim.tickCount < MIN_TARGET_AGE_TICKS) {
            return false;
        }
        if (victim instanceof CivilianEntity
                || victim instanceof ChildEntity
                || victim instanceof ScholarEntity
                || victim instanceof MerchantEntity
                || victim instanceof GuardEntity
                || victim instanceof MasterEntity
                || victim instanceof GrandmasterEntity) {
            return false;
        }
        // Any remaining victim must be a Mob that SpiritBeastEcology treats as an automatic combat
        // threat.
        return victim instanceof Mob mob
                && SpiritBeastEcology.isAutomaticCombatThreat(mob);
    }

    private static int essenceYield(LivingEntity victim) {
        // Bandit yield is set by rank, and the switch covers every rank, so it needs no default.
        if (victim instanceof EvilMartialArtistEntity bandit) {
            return switch (bandit.getRank()) {
                case DISCIPLE -> 1;
                case LEADER -> 2;
                case GRANDMASTER -> 4;
            };
        }
        if (victim instanceof SpiritBeastEntity beast) {
            // Spirit beasts yield their tier plus 1, clamped to 1 through 5; for example, tier 0
            // gives 1 and tier 6 gives 5.
            return Math.max(1, Math.min(5, beast.getTier() + 1));
        }
        // Any other eligible mob yields 2 when its maximum health is at least 40 and 1 otherwise.
        return victim.getMaxHealth() >= 40.0F ? 2 : 1;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MartialData data = MartialData.get(player);
        if (data.cultivationPath != MartialData.CultivationPath.DEMONIC) {
            return;
        }
        // The player's own tick count sets the 40-tick cadence below.
        int tick = player.tickCount;

        // The crisis countdown runs every tick, whether or not the player is meditating.
        if (data.deviationCrisisTicks > 0) {
            data.deviationCrisisTicks--;
            data.regenDirty = true;
        }

        // Every two seconds, high deviation applies short debuffs and drains energy.
        if (tick % 40 == 0 && data.qiDeviation >= 25) {
            int drain;
            // Drain tiers are 4 during a crisis, 2 at 75 or more, 1 at 50 or more, and 0 from 25
            // to 49; the 60-tick effects are reapplied every 40 ticks, so they overlap without
            // gaps.
            if (data.deviationCrisisTicks > 0) {
                drain = 4;
                player.addEffect(
                        new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
                player.addEffect(
                        new MobEffectInstance(MobEffects.WEAKNESS, 60, 2, false, false));
            } else if (data.qiDeviation >= 75) {
                drain = 2;
                player.addEffect(
                        new MobEffectInstance(MobEffects.WEAKNESS, 60, 1, false, false));
                player.addEffect(
                        new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, false));
            } else if (data.qiDeviation >= 50) {
                drain = 1;
                player.addEffect(
                        new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false));
            } else {
                drain = 0;
            }
            if (drain > 0) {
                // Energy is clamped at zero, so a drain larger than the remaining energy just
                // empties it.
                data.energy = Math.max(0, data.energy - drain);
                data.regenDirty = true;
            }

            if (player.level() instanceof ServerLevel level) {
                // The particle count rises with deviation as 2 plus deviation divided by 25; for
                // example, 100 gives 6.
                level.sendParticles(BALEFUL_DUST, player.getX(), player.getY() + 1.0,
                        player.getZ(), 2 + data.qiDeviation / 25, 0.35, 0.65, 0.35, 0.01);
            }
        }
    }
}
