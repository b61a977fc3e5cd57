/*
 * Runs a hunger-based cultivation path: a player with no path eats four cooked foods in a fixed
 * order, eight of each, to awaken it, and after that each finished meal becomes Qi that raises
 * minor stages and, with a set cooked beast meat, major realms. Event handlers pass data to a few
 * pure rules (advanceRitual, previewMealGain, applyFoodEssence, applyStarvationRegression) that
 * change the player's MartialData, then sync it and post feedback. Each server tick, an awakened
 * player gains exhaustion; at zero hunger a saved starvation counter grows, which raises
 * suppression tiers, triggers regression at set intervals and summons tagged hunter mobs that
 * per-entity ticks later remove. A map keyed by UUID carries cake clicks from the right-click
 * event to the next player tick, so a cake bite can reset the ritual.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.beasttaming.BeastTamingService;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.family.PlayerLineageService;
import com.jalvilix.martialarts.item.BeastMeatItem;
import com.jalvilix.martialarts.item.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class GluttonyPath {
    /**
     * Number of the expected food a player must finish to complete one ritual phase; when the
     * count reaches this value it resets to zero and the phase advances.
     */
    public static final int RITUAL_STACK_SIZE = 8;
    /**
     * Phase values 0 to 3 name the food expected next, and reaching 4 awakens the path; ritualFood
     * clamps its input into 0 to 3.
     */
    public static final int RITUAL_PHASES = 4;

    public static final int THRESHOLD_NUMERATOR = 3;
    public static final int THRESHOLD_DENOMINATOR = 2;
    /**
     * Factor applied once for each realm the eater stands above a beast meal's prey rank; realm 3
     * eating rank-1 meat gets 0.8 squared, or 0.64, of the base Qi.
     */
    public static final double BEAST_RELEVANCE_PER_REALM = 0.80D;
    /**
     * Limit on stage and realm changes that one meal can cause in applyFoodEssence, so the loop
     * ends even for a huge Qi gain.
     */
    private static final int MAX_MEAL_TRANSITIONS = 16;

    /**
     * Starvation tick counts for suppression tiers 1 to 4; at 20 ticks a second these are 30
     * seconds and 2, 5 and 8 minutes at zero hunger.
     */
    public static final int SUPPRESSION_TIER_ONE_TICKS = 600;
    public static final int SUPPRESSION_TIER_TWO_TICKS = 2400;
    public static final int SUPPRESSION_TIER_THREE_TICKS = 6000;
    public static final int SUPPRESSION_TIER_FOUR_TICKS = 9600;
    /**
     * Regression fires first at 12000 starving ticks and then every 6000 after that (18000, 24000,
     * ...), as shouldRegress checks.
     */
    public static final int REGRESSION_START_TICKS = 12000;
    public static final int REGRESSION_INTERVAL_TICKS = 6000;
    /**
     * Minimum starvation before a regression step may take a minor stage or a major realm instead
     * of Qi.
     */
    public static final int STAGE_REGRESSION_START_TICKS = 18000;
    public static final int REALM_REGRESSION_START_TICKS = 24000;
    /**
     * Starvation ticks after which hunter waves may spawn; this is the same as the tier-two
     * threshold.
     */
    public static final int HUNT_START_TICKS = 2400;

    /**
     * Upper bound for the stored starvation counter, keeping it from overflowing.
     */
    public static final int MAX_PERSISTED_STARVATION_TICKS = 1_000_000_000;

    /**
     * Added to overworld game time and stored in each hunter; cleanupHunter removes the hunter
     * once that time has passed.
     */
    private static final int HUNT_LIFETIME_TICKS = 12_000;
    /**
     * Number of random positions findLoadedSpawn tries for one hunter before that hunter is
     * skipped.
     */
    private static final int HUNT_ATTEMPTS_PER_BEAST = 12;
    /**
     * Most mobs that one drawNearbyPredators call will retarget.
     */
    private static final int MAX_AGGRO_ASSIGNMENTS = 24;
    /**
     * Cap on loaded hunters across the whole server, counting every dimension and every target;
     * countLoadedHunters also stops counting at this value.
     */
    private static final int MAX_GLOBAL_HUNTERS = 48;
    /**
     * Spawn points closer than this many blocks to another valid survival player are rejected.
     */
    private static final int OTHER_PLAYER_EXCLUSION_RADIUS = 32;
    /**
     * Inner and outer radius, in blocks, of the ring around the starving player where hunters
     * spawn.
     */
    private static final double HUNT_MIN_DISTANCE = 26.0D;
    private static final double HUNT_MAX_DISTANCE = 54.0D;

    /**
     * Exhaustion per tick is base plus realm and stage parts, capped at the maximum; realm 2 at
     * stage 1 gives 0.010 + 0.004 + 0.001 = 0.015.
     */
    public static final float BASE_PASSIVE_EXHAUSTION = 0.010F;
    public static final float REALM_PASSIVE_EXHAUSTION = 0.002F;
    public static final float STAGE_PASSIVE_EXHAUSTION = 0.001F;
    public static final float MAX_PASSIVE_EXHAUSTION = 0.025F;

    /**
     * Persistent-data keys on hunter mobs: a marker flag, the target's UUID as a string, and the
     * expiry game time.
     */
    private static final String HUNT_MARKER = "MartialGluttonyHunter";
    private static final String HUNT_TARGET = "MartialGluttonyTarget";
    private static final String HUNT_EXPIRES = "MartialGluttonyExpires";
    /**
     * Pending cake clicks keyed by player UUID; onRightClickCake writes them, and the player's
     * next post tick or logout removes them, so an entry lasts at most one tick for an online
     * player.
     */
    private static final Map<UUID, CakeAttempt> PENDING_CAKE = new HashMap<>();
    /**
     * Separate feedback channels for the ritual, per-meal Qi, stage and gate messages, starvation,
     * and hunts; each status call also passes a string built from current values.
     */
    private static final PlayerFeedback.FeedbackKey RITUAL_FEEDBACK =
            PlayerFeedback.key("gluttony", "ritual");
    private static final PlayerFeedback.FeedbackKey FOOD_FEEDBACK =
            PlayerFeedback.key("gluttony", "food_qi");
    private static final PlayerFeedback.FeedbackKey GATE_FEEDBACK =
            PlayerFeedback.key("gluttony", "major_gate");
    private static final PlayerFeedback.FeedbackKey STARVATION_FEEDBACK =
            PlayerFeedback.key("gluttony", "starvation");
    private static final PlayerFeedback.FeedbackKey HUNT_FEEDBACK =
            PlayerFeedback.key("gluttony", "hunt");

    /**
     * Result of one finished meal for the ritual; handleRitualResult turns each value into
     * feedback, while IGNORED makes onFoodFinished return before any sync.
     */
    public enum RitualResult {
        IGNORED,
        PROGRESSED,
        PHASE_COMPLETE,
        RESET,
        BLOCKED_COMPLETED,
        BLOCKED_CULTIVATOR,
        PATH_AWAKENED
    }

    /**
     * Result of one regression step; onPlayerTick reconciles stats and posts a message for every
     * value except NONE and FLOOR_REACHED.
     */
    public enum RegressionResult {
        NONE,
        QI_LOST,
        MINOR_STAGE_LOST,
        MAJOR_REALM_LOST,
        FLOOR_REACHED
    }

    /**
     * Qi a meal yields: whole Qi plus leftover thousandths carried to the next meal, with the
     * beast flag, prey rank and base milli-Qi kept for display.
     */
    public record MealGain(long qi, int remainderMilli, boolean beast, int preyRank, long baseQiMilli) {
        public static final MealGain NONE = new MealGain(0L, 0, false, 0, 0L);
    }

    /**
     * Result of applyFoodEssence: Qi earned, applied and thrown away, counts of stage and realm
     * gains, whether a major gate held Qi back, and whether world peak was reached.
     */
    public record MealProgress(
            long earnedQi,
            long appliedQi,
            long discardedQi,
            int minorAdvancements,
            int majorAdvancements,
            boolean majorGateBlocked,
            boolean worldPeak) {
        public static final MealProgress NONE = new MealProgress(0L, 0L, 0L, 0, 0, false, false);

        /**
         * True when the meal raised at least one minor stage or major realm.
         */
        public boolean advanced() {
            return this.minorAdvancements > 0 || this.majorAdvancements > 0;
        }
    }

    private GluttonyPath() {
    }

    /**
     * Gives the four ritual foods phase indices 0 to 3 in eating order; any other item gives -1,
     * which callers read as not a ritual food.
     */
    public static int ritualFoodIndex(Item item) {
        if (item == Items.COOKED_BEEF) {
            return 0;
        }
        if (item == Items.COOKED_PORKCHOP) {
            return 1;
        }
        if (item == Items.COOKED_MUTTON) {
            return 2;
        }
        if (item == Items.COOKED_SALMON) {
            return 3;
        }
        return -1;
    }

    /**
     * The clamp makes phase 4 (awakened) or higher return salmon and negative phases return beef.
     */
    public static Item ritualFood(int phase) {
        return switch (Math.max(0, Math.min(RITUAL_PHASES - 1, phase))) {
            case 0 -> Items.COOKED_BEEF;
            case 1 -> Items.COOKED_PORKCHOP;
            case 2 -> Items.COOKED_MUTTON;
            default -> Items.COOKED_SALMON;
        };
    }

    /**
     * The ritual counts as started once one food has been counted, even while still in phase 0.
     */
    public static boolean ritualStarted(MartialData data) {
        return data.gluttonyRitualPhase > 0 || data.gluttonyRitualCount > 0;
    }

    /**
     * Only a player at realm 0, with no path, who has not learned cultivation can do the ritual.
     */
    public static boolean eligibleForRitual(MartialData data) {
        return data.cultivationPath == MartialData.CultivationPath.NONE
                && data.realm == 0
                && !data.cultivationLearned;
    }

    /**
     * True for foods of phases already finished; at phase 2, beef (index 0) and porkchop (index 1)
     * qualify and mutton does not.
     */
    public static boolean isCompletedRitualFood(MartialData data, Item item) {
        int food = ritualFoodIndex(item);
        return food >= 0 && food < Math.min(RITUAL_PHASES, data.gluttonyRitualPhase);
    }

    /**
     * Applies one finished food to the ritual. An ineligible player loses any ritual progress. For
     * an eligible player, a food from an earlier phase is refused without a reset, a wrong food
     * resets a started ritual but is ignored before the start, and the right food raises the count
     * until eight move the ritual to the next phase.
     */
    public static RitualResult advanceRitual(MartialData data, Item consumedFood) {
        if (!eligibleForRitual(data)) {
            // The attempt flag is taken before the reset, so a ritual that had started still
            // reports BLOCKED_CULTIVATOR after it is cleared.
            boolean ritualAttempt = ritualFoodIndex(consumedFood) >= 0 || ritualStarted(data);
            if (ritualStarted(data)) {
                resetRitual(data);
            }
            return ritualAttempt ? RitualResult.BLOCKED_CULTIVATOR : RitualResult.IGNORED;
        }
        // After all four phases are done, more food changes nothing here.
        if (data.gluttonyRitualPhase >= RITUAL_PHASES) {
            return RitualResult.IGNORED;
        }

        int food = ritualFoodIndex(consumedFood);
        if (food >= 0 && food < data.gluttonyRitualPhase) {
            return RitualResult.BLOCKED_COMPLETED;
        }
        // Covers non-ritual food (-1) as well as food from later phases; in phase 1, bread or
        // cooked salmon both reset a started ritual.
        if (food != data.gluttonyRitualPhase) {
            if (!ritualStarted(data)) {
                return RitualResult.IGNORED;
            }
            resetRitual(data);
            return RitualResult.RESET;
        }

        // Worked case: in phase 0 with count 7, eating beef makes 8, so the count goes back to 0
        // and the phase to 1, giving PHASE_COMPLETE; the same step in phase 3 gives PATH_AWAKENED.
        data.gluttonyRitualCount++;
        if (data.gluttonyRitualCount < RITUAL_STACK_SIZE) {
            return RitualResult.PROGRESSED;
        }

        data.gluttonyRitualCount = 0;
        data.gluttonyRitualPhase++;
        return data.gluttonyRitualPhase >= RITUAL_PHASES
                ? RitualResult.PATH_AWAKENED
                : RitualResult.PHASE_COMPLETE;
    }

    /**
     * Returns the ritual to phase 0 with count 0; wrong foods, cake bites, ineligible eaters and
     * admin path changes all use it.
     */
    public static void resetRitual(MartialData data) {
        data.gluttonyRitualPhase = 0;
        data.gluttonyRitualCount = 0;
    }

    /**
     * Runs on the right-click, before eating starts. An ineligible player who is not a glutton has
     * the ritual cleared and gets a warning, but the use is not cancelled. A player in the ritual
     * has food from an earlier phase cancelled outright, while food for the current phase lowers a
     * full hunger bar so that the game allows the bite.
     */
    @SubscribeEvent
    public static void onRightClickFood(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
            return;
        }
        MartialData data = MartialData.get(player);
        ItemStack held = event.getItemStack();
        int food = ritualFoodIndex(held.getItem());
        if (food < 0) {
            return;
        }
        if (!eligibleForRitual(data)) {
            if (data.isGluttonyCultivator()) {
                // Awakened gluttons eat ritual foods as ordinary meals.
                return;
            }
            if (ritualStarted(data)) {
                resetRitual(data);
            }
            denyCultivatorRitual(player);
            MartialData.sync(player);
            return;
        }
        if (food < data.gluttonyRitualPhase) {
            denyCompletedFood(player, data, held);
            // Cancelling stops the item use, and the cancellation result sets what the click
            // reports back.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS_SERVER);
            return;
        }
        if (food == data.gluttonyRitualPhase && player.getFoodData().getFoodLevel() >= 20) {
            // Lower hunger so the expected ritual food can be eaten even when full.
            player.getFoodData().setFoodLevel(19);
            // Saturation is clamped to the new food level of 19 so it does not stay above it.
            player.getFoodData().setSaturation(Math.min(player.getFoodData().getSaturationLevel(), 19.0F));
        }
    }

    /**
     * Records a click on a cake or candle cake by an eligible player whose ritual has started and
     * who is not full. It stores the bite count before the click (-1 for a candle cake, which
     * lacks the BITES property) and the hunger level. Eating cake is a block action rather than a
     * food item, so onFoodFinished does not see it; finishCakeAttempt checks on the next tick
     * instead.
     */
    @SubscribeEvent
    public static void onRightClickCake(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
            return;
        }
        MartialData data = MartialData.get(player);
        if (!eligibleForRitual(data) || !ritualStarted(data)) return;
        BlockPos pos = event.getPos();
        var before = event.getLevel().getBlockState(pos);
        boolean cake = before.getBlock() instanceof CakeBlock;
        if (!cake && !(before.getBlock() instanceof CandleCakeBlock)) return;
        int hunger = player.getFoodData().getFoodLevel();
        // With full hunger no bite can happen, so there is nothing to track.
        if (hunger >= 20) return;
        int bites = cake ? before.getValue(CakeBlock.BITES) : -1;
        PENDING_CAKE.put(player.getUUID(), new CakeAttempt(
                player.level().dimension(), pos.immutable(), bites, hunger));
    }

    /**
     * Removes a pending cake click so the map does not keep entries for players who left.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING_CAKE.remove(event.getEntity().getUUID());
    }

    /**
     * Takes the pending click out of the map first, so it is checked only once. It counts as a
     * bite only when the player is in the same dimension, hunger rose, and the block was a candle
     * cake, is no longer a cake (last slice eaten), or has more bites; bites going from 2 to 3
     * with hunger going from 14 to 16 resets the ritual.
     */
    private static void finishCakeAttempt(ServerPlayer player) {
        CakeAttempt previous = PENDING_CAKE.remove(player.getUUID());
        if (previous == null || !player.level().dimension().equals(previous.dimension())) return;
        // A rise in hunger tells eating apart from other clicks on the cake.
        if (player.getFoodData().getFoodLevel() <= previous.foodBefore()) return;
        var after = player.level().getBlockState(previous.pos());
        boolean bitten = previous.bitesBefore() < 0
                || !(after.getBlock() instanceof CakeBlock)
                || after.getValue(CakeBlock.BITES) > previous.bitesBefore();
        if (!bitten) return;
        MartialData data = MartialData.get(player);
        // Checked again because the player's state may have changed between the click and this
        // tick.
        if (!eligibleForRitual(data) || !ritualStarted(data)) return;
        resetRitual(data);
        PlayerFeedback.status(player, RITUAL_FEEDBACK, "reset:cake",
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.gluttony_ritual_reset"));
        MartialData.sync(player);
    }

    /**
     * Cancels the start of eating a finished ritual food for an eligible player; unlike the other
     * handlers, this one also runs for creative and spectator players.
     */
    @SubscribeEvent
    public static void onUseFoodStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MartialData data = MartialData.get(player);
        if (eligibleForRitual(data)
                && isCompletedRitualFood(data, event.getItem().getItem())) {
            denyCompletedFood(player, data, event.getItem());
            event.setCanceled(true);
        }
    }

    /**
     * Only items with a food component get past this point; creative and spectator players are
     * skipped, awakened gluttons go to meal Qi, and everyone else goes to the ritual.
     */
    @SubscribeEvent
    public static void onFoodFinished(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
            return;
        }
        ItemStack consumed = event.getItem();
        if (consumed.get(DataComponents.FOOD) == null) {
            return;
        }
        MartialData data = MartialData.get(player);
        if (data.isGluttonyCultivator()) {
            applyConsumedMeal(player, data, consumed);
            return;
        }
        RitualResult result = advanceRitual(data, consumed.getItem());
        if (result == RitualResult.IGNORED) {
            return;
        }
        handleRitualResult(player, data, consumed, result);
    }

    /**
     * Turns a ritual result into feedback and then syncs; by PHASE_COMPLETE the phase has already
     * been raised, so ritualFood(phase) names the food to eat next.
     */
    private static void handleRitualResult(
            ServerPlayer player,
            MartialData data,
            ItemStack consumed,
            RitualResult result) {
        switch (result) {
            case PROGRESSED ->
                PlayerFeedback.status(player, RITUAL_FEEDBACK,
                        "progress:" + data.gluttonyRitualPhase + ":" + data.gluttonyRitualCount,
                        PlayerFeedback.Priority.PROGRESS,
                        Component.translatable("message.martialarts.gluttony_ritual_progress",
                                consumed.getHoverName(),
                                data.gluttonyRitualCount,
                                RITUAL_STACK_SIZE));
            case PHASE_COMPLETE -> {
                PlayerFeedback.status(player, RITUAL_FEEDBACK,
                        "phase:" + data.gluttonyRitualPhase,
                        PlayerFeedback.Priority.CONFIRMATION,
                        Component.translatable("message.martialarts.gluttony_ritual_phase",
                                ritualFood(data.gluttonyRitualPhase).getDefaultInstance().getHoverName()));
            }
            case RESET -> PlayerFeedback.status(player, RITUAL_FEEDBACK, "reset",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.gluttony_ritual_reset"));
            case BLOCKED_COMPLETED -> denyCompletedFood(player, data, consumed);
            case BLOCKED_CULTIVATOR -> denyCultivatorRitual(player);
            case PATH_AWAKENED -> awaken(player, data);
            default -> {
            }
        }
        MartialData.sync(player);
    }

    /**
     * The status string holds the current phase and the refused food's index, so each phase and
     * food pair has its own text.
     */
    private static void denyCompletedFood(ServerPlayer player, MartialData data, ItemStack consumed) {
        PlayerFeedback.status(player, RITUAL_FEEDBACK,
                "sealed:" + data.gluttonyRitualPhase + ":" + ritualFoodIndex(consumed.getItem()),
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.gluttony_ritual_sealed",
                        consumed.getHoverName()));
    }

    private static void denyCultivatorRitual(ServerPlayer player) {
        PlayerFeedback.status(player, RITUAL_FEEDBACK, "cultivator_locked",
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.gluttony_ritual_cultivator_locked"));
    }

    /**
     * Sets the path, realm 1 at the early stage, and clears Qi, the carried remainder, starvation
     * and the hunt timer.
     */
    private static void awaken(ServerPlayer player, MartialData data) {
        data.cultivationPath = MartialData.CultivationPath.GLUTTONY;
        data.cultivationLearned = true;
        data.realm = 1;
        data.minorStage = MartialData.CultivationStage.EARLY.id();
        data.qi = 0L;
        data.gluttonyFoodQiMilli = 0;
        data.gluttonyStarvationTicks = 0;
        data.gluttonyHuntReadyAt = 0L;

        // Stats are recalculated before energy and stamina are filled, so the new realm-1 maximums
        // apply.
        StatEffects.recalc(player);
        BodyHealthService.restoreBoth(player);
        data.energy = data.maxEnergy();
        data.stamina = data.maxStamina();
        MartialData.sync(player);

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(new DustParticleOptions(0xA92720, 1.5F),
                    player.getX(), player.getY() + 1.0D, player.getZ(), 64, 0.7, 1.0, 0.7, 0.08);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    player.getX(), player.getY() + 1.0D, player.getZ(), 24, 0.5, 0.8, 0.5, 0.04);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.75F, 0.72F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 0.65F);
        }
        PlayerFeedback.status(player, RITUAL_FEEDBACK, "awakened",
                PlayerFeedback.Priority.CRITICAL,
                Component.translatable("message.martialarts.gluttony_awakened"));
    }

    /**
     * Gluttons get Qi only from food, so meditation Qi is refused for them.
     */
    public static boolean allowsMeditationQi(MartialData data) {
        return !data.isGluttonyCultivator();
    }

    /**
     * Scales the ordinary threshold by the realm's ratio, rounding up. A realm-2 base of 1000
     * gives (1000 × 7 + 3) / 4 = 1750. A base of zero or less becomes 0, and Long.MAX_VALUE passes
     * through; applyFoodEssence reads both as no further progress. The guard returns
     * Long.MAX_VALUE when ordinary × numerator + denominator − 1 would overflow.
     */
    public static long stageThreshold(int realm, int minorStage) {
        long ordinary = MartialData.qiThreshold(realm, minorStage);
        if (ordinary == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        if (ordinary <= 0L) {
            return 0L;
        }

        int numerator = thresholdNumerator(realm);
        int denominator = thresholdDenominator(realm);
        return ordinary > (Long.MAX_VALUE - denominator + 1L) / numerator
                ? Long.MAX_VALUE
                : (ordinary * numerator + denominator - 1L) / denominator;
    }

    /**
     * Realms below 1 use the realm-1 ratio; the ratios are 2/1, 7/4, 3/2, and 5/4 for realm 4 and
     * up.
     */
    public static int thresholdNumerator(int realm) {
        return switch (Math.max(1, realm)) {
            case 1 -> 2;
            case 2 -> 7;
            case 3 -> 3;
            default -> 5;
        };
    }

    public static int thresholdDenominator(int realm) {
        return switch (Math.max(1, realm)) {
            case 1 -> 1;
            case 2 -> 4;
            case 3 -> 2;
            default -> 4;
        };
    }

    /**
     * Cooked meat needed to leave each realm's peak stage; any other realm gives AIR, meaning no
     * food opens that gate.
     */
    public static Item majorGateFood(int sourceRealm) {
        return switch (sourceRealm) {
            case 1 -> ModItems.COOKED_DIRE_WOLF_MEAT.get();
            case 2 -> ModItems.COOKED_STONE_BEAST_MEAT.get();
            case 3 -> ModItems.COOKED_FLOOD_DRAGON_MEAT.get();
            default -> Items.AIR;
        };
    }

    public static boolean isMajorGateFood(int sourceRealm, Item item) {
        Item required = majorGateFood(sourceRealm);
        // The AIR check stops any item from matching a realm with no gate food.
        return required != Items.AIR && item == required;
    }

    /**
     * Adds Qi to the pool, then pays the current stage threshold again and again. Below the peak
     * stage, each payment raises the minor stage. At the peak, the realm rises only if this meal
     * is the gate food; otherwise Qi is held at the threshold and the rest is thrown away. At
     * realm 4's peak, all of it is thrown away. Say Qi 80 plus 50 with threshold 100: the stage
     * rises, 30 is left, and the loop stops if the next threshold is above 30.
     */
    public static MealProgress applyFoodEssence(MartialData data, Item meal, long addedQi) {
        if (!data.isGluttonyCultivator() || data.isWorldPeak() || addedQi < 0L) {
            return MealProgress.NONE;
        }

        // Adding with saturation keeps a huge gain from wrapping to a negative pool.
        long remaining = data.qi > Long.MAX_VALUE - addedQi
                ? Long.MAX_VALUE
                : data.qi + addedQi;
        long discarded = 0L;
        int minor = 0;
        int major = 0;
        boolean blocked = false;

        for (int transitions = 0; transitions < MAX_MEAL_TRANSITIONS; transitions++) {
            if (data.isWorldPeak()) {
                discarded = saturatingAdd(discarded, remaining);
                remaining = 0L;
                break;
            }

            long required = stageThreshold(data.realm, data.minorStage);
            // Stops when Qi falls short or the threshold is unusable (zero or less, or saturated).
            if (required <= 0L || required == Long.MAX_VALUE || remaining < required) {
                break;
            }

            if (data.minorStage < MartialData.PEAK_STAGE) {
                remaining -= required;
                data.minorStage++;
                minor++;
                continue;
            }
            if (data.realm >= 4) {
                discarded = saturatingAdd(discarded, remaining);
                remaining = 0L;
                break;
            }
            // Gate blocked: at the peak with threshold 500 and 800 on hand from ordinary food, 300
            // is thrown away and Qi stays at 500, so a later gate-food meal is at or above the
            // threshold and crosses.
            if (!isMajorGateFood(data.realm, meal)) {
                discarded = saturatingAdd(discarded, Math.max(0L, remaining - required));
                remaining = required;
                blocked = true;
                break;
            }

            remaining -= required;
            data.realm++;
            data.minorStage = MartialData.CultivationStage.EARLY.id();
            major++;
        }

        // Reaching world peak sets Qi to zero; otherwise what is left stays for the next meal.
        data.qi = data.isWorldPeak() ? 0L : Math.max(0L, remaining);
        // What was thrown away can include Qi stored before this meal, so applied Qi is clamped at
        // zero rather than going negative.
        long applied = Math.max(0L, addedQi - Math.min(addedQi, discarded));
        return new MealProgress(addedQi, applied, discarded, minor, major, blocked, data.isWorldPeak());
    }

    /**
     * Adds only a positive right side and clamps the sum at Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (right <= 0L) {
            return left;
        }
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Preview with a neutral 1.0 multiplier, so lineage bonuses are left out.
     */
    public static MealGain previewMealGain(MartialData data, ItemStack stack) {
        return previewMealGain(data, stack, 1.0D);
    }

    /**
     * Milli-Qi is base × relevance × cooking × progression, rounded, plus the carried remainder,
     * then split into whole Qi and thousandths. Bread-like food with nutrition 8 gives 6000; at
     * realm 2 relevance is 0.18, giving 1080; with a carried 950 the total is 2030, so 2 Qi and 30
     * left over. A cooked dire wolf at realm 3 gives 750000 × 0.8 × 4/3 = 800000, or 800 Qi.
     */
    private static MealGain previewMealGain(
            MartialData data,
            ItemStack stack,
            double progressionMultiplier) {
        if (!data.isGluttonyCultivator() || data.isWorldPeak()) {
            return MealGain.NONE;
        }
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) {
            return MealGain.NONE;
        }
        MealProfile profile = mealProfile(stack, food);
        if (profile.baseQiMilli <= 0L) {
            return MealGain.NONE;
        }

        // Realm zero is treated as realm one.
        int effectiveRealm = Math.max(1, data.realm);
        // Beast relevance drops only when the realm is above the prey rank, and is 1.0 at or below
        // it; ordinary food drops by a factor of 0.18 for each realm above 1.
        double relevance = profile.beast
                ? Math.pow(BEAST_RELEVANCE_PER_REALM, Math.max(0, effectiveRealm - profile.preyRank))
                : Math.pow(0.18D, Math.max(0, effectiveRealm - 1));
        // Cooked meals yield a third more Qi.
        double cooking = profile.cooked ? 4.0D / 3.0D : 1.0D;
        // With a threshold of zero or Long.MAX_VALUE the meal yields NONE, and its zero remainder
        // then replaces the stored one in applyConsumedMeal.
        long threshold = data.qiThreshold();
        if (threshold <= 0L || threshold == Long.MAX_VALUE) {
            return MealGain.NONE;
        }

        // The lineage multiplier is clamped to between 1.0 and 1.16, so it can raise a meal by at
        // most 16 percent.
        double boundedProgression = Math.max(1.0D, Math.min(1.16D, progressionMultiplier));
        // Apply every multiplier before rounding to whole milli-Qi.
        double exactMilli = profile.baseQiMilli * relevance * cooking * boundedProgression;
        long earnedMilli = Math.max(0L, Math.round(exactMilli));
        // Capping earned milli-Qi before adding the stored remainder (0 to 999 as this class sets
        // it) keeps the sum from overflowing.
        long totalMilli = Math.min(Long.MAX_VALUE - 999L, earnedMilli) + data.gluttonyFoodQiMilli;
        return new MealGain(
                totalMilli / 1000L,
                (int) (totalMilli % 1000L),
                profile.beast,
                profile.preyRank,
                profile.baseQiMilli);
    }

    /**
     * Beast meat from this mod uses tables keyed on parts of the item id, falling back to its
     * tier, and counts as cooked if the item says so or the id starts with "cooked_"; spirit koi
     * get fixed values; any other food is valued from nutrition and is not counted as cooked.
     */
    private static MealProfile mealProfile(ItemStack stack, FoodProperties food) {
        Item item = stack.getItem();
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        // The registry path is lower-cased so the substring checks below match as written.
        String id = key.getPath().toLowerCase(Locale.ROOT);
        boolean mainModItem = "martialarts".equals(key.getNamespace());
        boolean cookedByName = id.startsWith("cooked_");

        if (mainModItem && item instanceof BeastMeatItem beastMeat) {
            int preyRank = preyRank(id, beastMeat.tier());
            long beastQi = beastBaseQiMilli(id, beastMeat.tier());
            return new MealProfile(
                    beastQi,
                    preyRank,
                    true,
                    beastMeat.cooked() || cookedByName);
        }
        if (item == ModItems.RAW_SPIRIT_KOI.get() || item == ModItems.COOKED_SPIRIT_KOI.get()) {
            // Spirit koi count as a rank-one beast meal.
            return new MealProfile(75_000L, 1, true, cookedByName);
        }

        // Ordinary food yields Qi from its nutrition, within fixed bounds.
        long ordinary = Math.max(250L, Math.min(16_500L, (long)food.nutrition() * 750L));
        return new MealProfile(ordinary, 0, false, false);
    }

    /**
     * Checks name parts in order and the first match wins; cooked_dire_wolf_meat gives 750000
     * milli-Qi, or 750 Qi. Other ids fall back by tier, clamped to 1 to 5.
     */
    private static long beastBaseQiMilli(String id, int fallbackTier) {
        if (id.contains("white_tiger")) return 37_500_000L;
        if (id.contains("flood_dragon") || id.contains("kun_meat")) return 37_500_000L;
        if (id.contains("demon_ape") || id.contains("stone_beast")) return 3_000_000L;
        if (id.contains("ink_kraken") || id.contains("dire_wolf")) return 750_000L;
        if (id.contains("spirit_boar") || id.contains("qi_stag")) return 225_000L;

        return switch (Math.max(1, Math.min(5, fallbackTier))) {
            case 1 -> 225_000L;
            case 2 -> 750_000L;
            case 3 -> 3_000_000L;
            case 4 -> 11_250_000L;
            default -> 37_500_000L;
        };
    }

    /**
     * Ids matching none of the names use their tier, clamped to 1 to 5, as prey rank.
     */
    private static int preyRank(String id, int fallbackTier) {
        if (id.contains("white_tiger") || id.contains("flood_dragon") || id.contains("kun_meat")) {
            return 5;
        }
        if (id.contains("stone_beast") || id.contains("demon_ape") || id.contains("ink_kraken")) {
            return 3;
        }
        if (id.contains("dire_wolf")) {
            return 2;
        }
        return Math.max(1, Math.min(5, fallbackTier));
    }

    /**
     * The new remainder is stored before applyFoodEssence, so carried thousandths survive even
     * when no whole Qi comes from the meal. Then come stat updates and refills, flight setup on
     * reaching realm 2, a sync, one feedback message, effects, and a server broadcast for a realm
     * gain. applyFoodEssence runs even on zero gain, so Qi held at a gate can still cross with a
     * gate food.
     */
    public static void applyConsumedMeal(ServerPlayer player, MartialData data, ItemStack consumed) {
        if (!data.isGluttonyCultivator() || !data.cultivationLearned || data.realm <= 0 || consumed.get(DataComponents.FOOD) == null) {
            return;
        }
        int previousRealm = data.realm;
        MealGain gain = previewMealGain(data, consumed, PlayerLineageService.gluttonyFoodMultiplier(player));
        data.gluttonyFoodQiMilli = gain.remainderMilli();
        MealProgress progress = applyFoodEssence(data, consumed.getItem(), gain.qi());
        // A meal that gives nothing and changes nothing only flags regeneration and skips sync and
        // feedback.
        if (gain.qi() <= 0L && !progress.advanced() && !progress.majorGateBlocked()) {
            data.regenDirty = true;
            return;
        }

        if (progress.advanced()) {
            StatEffects.recalc(player);
            if (progress.majorAdvancements() > 0) {
                BodyHealthService.restoreBoth(player);
                data.energy = data.maxEnergy();
                data.stamina = data.maxStamina();
            } else {
                // Each minor stage gained restores a fifth of max energy and stamina, capped at
                // the maximum; two stages restore 40 percent.
                int recovered = Math.max(1, progress.minorAdvancements());
                data.energy = Math.min(data.maxEnergy(), data.energy + data.maxEnergy() * recovered / 5);
                data.stamina = Math.min(data.maxStamina(), data.stamina + data.maxStamina() * recovered / 5);
            }
            // Moving from realm 1 to realm 2 or higher sets up flight state.
            if (previousRealm < 2 && data.realm >= 2) {
                FoundationFlightState.reconcile(
                        player,
                        data,
                        LegendaryArtifactRuntime.movementSuppressed(player));
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.foundation_flight_awakened"));
            }
        }
        data.regenDirty = true;
        MartialData.sync(player);

        // Only one message is sent, in order of priority: gate blocked, realm gained, stage
        // gained, then plain Qi; when blocked the realm has not changed, so
        // majorGateFood(data.realm) names the food that is needed.
        if (progress.majorGateBlocked()) {
            PlayerFeedback.status(player, GATE_FEEDBACK,
                    "blocked:" + data.realm,
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.gluttony_major_gate",
                            majorGateFood(data.realm).getDefaultInstance().getHoverName(),
                            data.qi, data.qiThreshold()));
        } else if (progress.majorAdvancements() > 0) {
            PlayerFeedback.status(player, GATE_FEEDBACK,
                    "advanced:" + data.realm,
                    PlayerFeedback.Priority.CRITICAL,
                    Component.translatable("message.martialarts.gluttony_major_advance",
                            data.fullRealmName(), progress.appliedQi()));
        } else if (progress.minorAdvancements() > 0) {
            PlayerFeedback.status(player, GATE_FEEDBACK,
                    "minor:" + data.realm + ":" + data.minorStage,
                    PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable("message.martialarts.gluttony_minor_advance",
                            data.fullRealmName(), progress.appliedQi()));
        } else {
            PlayerFeedback.status(player, FOOD_FEEDBACK, data.qi + ":" + data.qiThreshold(),
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable(gain.beast() ? "message.martialarts.gluttony_beast_qi"
                                    : "message.martialarts.gluttony_food_qi",
                            progress.appliedQi(), data.qi, data.qiThreshold()));
        }
        if (player.level() instanceof ServerLevel level) {
            gluttonyAdvancementFx(player, level, progress, gain.beast());
            if (progress.majorAdvancements() > 0) {
                level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
                        "message.martialarts.breakthrough_broadcast",
                        player.getDisplayName(), data.fullRealmName()), false);
            }
        }
    }

    /**
     * Plays one tier of effects: full particles and sounds for a realm gain, smaller ones for a
     * stage gain, otherwise a pickup sound pitched lower for beast meals.
     */
    private static void gluttonyAdvancementFx(
            ServerPlayer player,
            ServerLevel level,
            MealProgress progress,
            boolean beast) {
        double x = player.getX();
        double y = player.getY() + 1.0D;
        double z = player.getZ();

        if (progress.majorAdvancements() > 0) {
            level.sendParticles(new DustParticleOptions(0xA92720, 1.8F),
                    x, y, z, 72, 0.9D, 1.4D, 0.9D, 0.08D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    x, y, z, 30, 0.65D, 1.0D, 0.65D, 0.05D);
            level.playSound(null, x, player.getY(), z,
                    SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.80F, 0.78F);
            level.playSound(null, x, player.getY(), z,
                    SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.85F, 0.90F);
            return;
        }

        if (progress.minorAdvancements() > 0) {
            level.sendParticles(new DustParticleOptions(0xD86030, 1.35F),
                    x, y, z, 24, 0.5D, 0.8D, 0.5D, 0.04D);
            level.playSound(null, x, player.getY(), z,
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.70F, 1.20F);
            return;
        }

        level.playSound(null, x, player.getY(), z,
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                0.50F, beast ? 0.72F : 1.10F);
    }

    /**
     * Highest tier whose threshold has been reached; 3000 starving ticks gives tier 2.
     */
    public static int suppressionTier(int starvationTicks) {
        if (starvationTicks >= SUPPRESSION_TIER_FOUR_TICKS) return 4;
        if (starvationTicks >= SUPPRESSION_TIER_THREE_TICKS) return 3;
        if (starvationTicks >= SUPPRESSION_TIER_TWO_TICKS) return 2;
        if (starvationTicks >= SUPPRESSION_TIER_ONE_TICKS) return 1;
        return 0;
    }

    /**
     * True only at exactly 12000, 18000, 24000 and so on; since the counter rises by one per tick,
     * each step fires once.
     */
    public static boolean shouldRegress(int starvationTicks) {
        return starvationTicks >= REGRESSION_START_TICKS
                && (starvationTicks - REGRESSION_START_TICKS) % REGRESSION_INTERVAL_TICKS == 0;
    }

    /**
     * Does one step per call, in order: take half the Qi (at least a twentieth of the threshold),
     * then, once Qi is zero, drop a minor stage from 18000 ticks, then drop a realm to its peak
     * stage from 24000. With Qi 900 and threshold 1000, the floor is 50 and half rounded up is
     * 450, so 450 is lost; with Qi 30, min(30, 50) takes it all.
     */
    public static RegressionResult applyStarvationRegression(MartialData data, int starvationTicks) {
        if (!data.isGluttonyCultivator() || data.realm < 1) {
            return RegressionResult.NONE;
        }
        if (starvationTicks >= REGRESSION_START_TICKS && data.qi > 0L) {
            long floor = Math.max(1L, data.qiThreshold() / 20L);
            long lost = Math.min(data.qi, Math.max(floor, (data.qi + 1L) / 2L));
            data.qi -= lost;
            data.gluttonyFoodQiMilli = 0;
            return RegressionResult.QI_LOST;
        }
        if (starvationTicks >= STAGE_REGRESSION_START_TICKS
                && data.minorStage > MartialData.CultivationStage.EARLY.id()) {
            data.minorStage--;
            data.qi = 0L;
            data.gluttonyFoodQiMilli = 0;
            return RegressionResult.MINOR_STAGE_LOST;
        }
        if (starvationTicks >= REALM_REGRESSION_START_TICKS && data.realm > 1) {
            data.realm--;
            data.minorStage = MartialData.CultivationStage.PEAK.id();
            data.qi = 0L;
            data.gluttonyFoodQiMilli = 0;
            return RegressionResult.MAJOR_REALM_LOST;
        }
        // FLOOR_REACHED means nothing is left to lose; onPlayerTick treats it like NONE.
        return data.realm == 1
                && data.minorStage == MartialData.CultivationStage.EARLY.id()
                && starvationTicks >= REALM_REGRESSION_START_TICKS
                        ? RegressionResult.FLOOR_REACHED
                        : RegressionResult.NONE;
    }

    /**
     * The realm part counts realm 0 as 1; the minor stage adds its id, and the total is capped at
     * 0.025 per tick.
     */
    public static float passiveExhaustionPerTick(MartialData data) {
        if (!data.isGluttonyCultivator()) {
            return 0.0F;
        }
        return Math.min(MAX_PASSIVE_EXHAUSTION,
                BASE_PASSIVE_EXHAUSTION
                        + Math.max(1, data.realm) * REALM_PASSIVE_EXHAUSTION
                        + Math.max(0, data.minorStage) * STAGE_PASSIVE_EXHAUSTION);
    }

    /**
     * Runs each post tick, in order: resolve any cake click, then handle gluttons only. Dead,
     * creative and spectator gluttons recover. The rest gain exhaustion; with food above zero they
     * clear starvation and, at hunger 6 or less, draw predators once a second. At zero food,
     * starvation grows, tier changes are applied, predators are drawn, regression is checked and
     * hunts are started.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs before the glutton check because cake tracking concerns ritual players who have not
        // awakened.
        finishCakeAttempt(player);
        MartialData data = MartialData.get(player);
        if (!data.isGluttonyCultivator()) {
            return;
        }
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) {
            recoverFromStarvation(player, data);
            return;
        }

        // Gluttony cultivators burn hunger every tick, scaled by realm and stage.
        player.getFoodData().addExhaustion(passiveExhaustionPerTick(data));

        int food = player.getFoodData().getFoodLevel();
        if (food > 0) {
            recoverFromStarvation(player, data);
            if (food <= 6 && player.tickCount % 20 == 0) {
                drawNearbyPredators(player, data, food);
            }
            return;
        }

        int beforeTier = suppressionTier(data.gluttonyStarvationTicks);
        // The cap stops the counter from wrapping; once it stops there, shouldRegress stays false,
        // since 1,000,000,000 − 12,000 is not a multiple of 6000.
        if (data.gluttonyStarvationTicks < MAX_PERSISTED_STARVATION_TICKS) {
            data.gluttonyStarvationTicks++;
        }
        int afterTier = suppressionTier(data.gluttonyStarvationTicks);
        // A tier change updates stats and reports the power factor as a percent; without one,
        // regeneration is flagged every 200 ticks.
        if (afterTier != beforeTier) {
            reconcileSuppression(player, data);
            PlayerFeedback.status(player, STARVATION_FEEDBACK,
                    "tier:" + afterTier, PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.gluttony_suppressed",
                            Math.round(data.gluttonyPowerFactor() * 100.0D)));
        } else if (player.tickCount % 200 == 0) {
            data.regenDirty = true;
        }
        if (player.tickCount % 20 == 0) {
            drawNearbyPredators(player, data, 0);
        }

        if (shouldRegress(data.gluttonyStarvationTicks)) {
            RegressionResult result = applyStarvationRegression(data, data.gluttonyStarvationTicks);
            if (result != RegressionResult.NONE && result != RegressionResult.FLOOR_REACHED) {
                reconcileSuppression(player, data);
                PlayerFeedback.status(player, STARVATION_FEEDBACK,
                        "regression:" + data.realm + ":" + data.minorStage + ":" + data.qi,
                        PlayerFeedback.Priority.CRITICAL,
                        Component.translatable("message.martialarts.gluttony_regression",
                                Component.translatable(data.realmNameKey()),
                                Component.translatable(data.stageNameKey())));
            }
        }

        if (data.gluttonyStarvationTicks >= HUNT_START_TICKS
                && player.level() instanceof ServerLevel level) {
            // Overworld game time acts as one clock across dimensions, the same clock used for
            // hunter expiry.
            long now = level.getServer().overworld().getGameTime();
            // A ready time of zero means no wave is scheduled yet, so the first eligible tick
            // tries at once.
            if (data.gluttonyHuntReadyAt <= 0L || now >= data.gluttonyHuntReadyAt) {
                int spawned = spawnHunterWave(level, player, data);
                // After a successful wave the wait is max(3600, 6600 − 600 × realm): 6000 ticks at
                // realm 1, 4200 at realm 4, 3600 from realm 5; a failed try waits 200 ticks.
                data.gluttonyHuntReadyAt = now + (spawned > 0
                        ? Math.max(3600L, 6600L - data.realm * 600L)
                        : 200L);
                MartialData.sync(player);
                if (spawned > 0) {
                    PlayerFeedback.status(player, HUNT_FEEDBACK,
                            "wave:" + now, PlayerFeedback.Priority.CRITICAL,
                            Component.translatable("message.martialarts.gluttony_hunt",
                                    spawned));
                }
            }
        }
    }

    /**
     * Resets the counter; if a suppression tier was active, stats are reconciled (which also
     * syncs), otherwise it only syncs.
     */
    private static void recoverFromStarvation(ServerPlayer player, MartialData data) {
        if (data.gluttonyStarvationTicks <= 0) {
            return;
        }
        int beforeTier = suppressionTier(data.gluttonyStarvationTicks);
        data.gluttonyStarvationTicks = 0;
        if (beforeTier > 0) {
            reconcileSuppression(player, data);
        } else {
            MartialData.sync(player);
        }
    }

    /**
     * Recalculates stats, then cuts energy and stamina down to any lower maximums before syncing.
     */
    private static void reconcileSuppression(ServerPlayer player, MartialData data) {
        StatEffects.recalc(player);
        data.energy = Math.min(data.energy, data.maxEnergy());
        data.stamina = Math.min(data.stamina, data.maxStamina());
        MartialData.sync(player);
    }

    /**
     * The radius is 30, plus 10 per realm, plus 6 for each point of hunger below 6, capped at 96;
     * realm 2 at hunger 0 gives 86. Height reach is half the radius, capped at 40. Only live mobs
     * with no target that are aggressive on sight and can attack the player are chosen.
     */
    private static void drawNearbyPredators(ServerPlayer player, MartialData data, int food) {
        if (!(player.level() instanceof ServerLevel level) || DuelManager.isDueling(player)) {
            return;
        }
        double radius = Math.min(96.0D, 30.0D + data.realm * 10.0D + Math.max(0, 6 - food) * 6.0D);
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(radius, Math.min(40.0D, radius / 2.0D), radius),
                mob -> mob.isAlive() && mob.getTarget() == null
                        && SpiritBeastEcology.isAggressiveOnSight(mob)
                        && mob.canAttack(player));
        int assignments = 0;
        for (Mob mob : mobs) {
            // Post-increment means 24 mobs are assigned and the 25th ends the loop.
            if (assignments++ >= MAX_AGGRO_ASSIGNMENTS) {
                break;
            }
            mob.setTarget(player);
        }
    }

    /**
     * Between 4 and 7 hunters: realm 1 or less gives 4, realm 4 or more gives 7.
     */
    public static int hunterWaveSize(int realm) {
        return 3 + Math.max(1, Math.min(4, realm));
    }

    /**
     * Wave size is the smallest of the realm's wave size, the room under this player's cap of 8 +
     * 2 × realm, and the room under the 48 global cap; at realm 3 with 12 hunters already on the
     * player, the cap is 14, so 2 spawn.
     */
    private static int spawnHunterWave(ServerLevel level, ServerPlayer player, MartialData data) {
        if (level.getDifficulty() == Difficulty.PEACEFUL
                || !level.isSpawningMonsters()
                || !NightEncounterService.isValidSurvivalTarget(player)
                || DuelManager.isDueling(player)
                || !SpiritBeastEcology.isWildernessSpawn(level, player.blockPosition())) {
            return 0;
        }
        int activeCap = 8 + Math.max(1, data.realm) * 2;
        int alreadyLoaded = countLoadedHunters(player.level().getServer(), player.getUUID());
        int globalRemaining = MAX_GLOBAL_HUNTERS - countLoadedHunters(player.level().getServer(), null);
        int remaining = Math.min(hunterWaveSize(data.realm),
                Math.min(Math.max(0, activeCap - alreadyLoaded), Math.max(0, globalRemaining)));
        if (remaining <= 0) {
            return 0;
        }
        RandomSource random = level.getRandom();
        int spawned = 0;
        // Rolled once per wave: 5 percent at realm 3, 18 percent at realm 4 and up; while it
        // holds, each try uses a jade serpent until one spawns.
        boolean apexRoll = data.realm >= 3
                && random.nextFloat() < (data.realm >= 4 ? 0.18F : 0.05F);
        for (int i = 0; i < remaining; i++) {
            BlockPos pos = findLoadedSpawn(level, player, random);
            if (pos == null) {
                continue;
            }
            EntityType<?> type = apexRoll
                    ? ModEntities.JADE_SERPENT.get()
                    : hunterType(data.realm, random);
            Entity entity = type.create(level, EntitySpawnReason.EVENT);
            if (!(entity instanceof Mob mob)) {
                continue;
            }
            mob.snapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
                    random.nextFloat() * 360.0F, 0.0F);
            // A hunter whose box reaches into an unloaded chunk is dropped before it is added.
            if (!boxFullyLoaded(level, mob.getBoundingBox())) {
                mob.discard();
                continue;
            }
            if (level.noCollision(mob, mob.getBoundingBox())) {
                // Finalized and tagged before addFreshEntity, so the hunter carries its tags when
                // it enters the world.
                EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
                        EntitySpawnReason.EVENT, null);
                markHunter(mob, level, player);
                if (!level.addFreshEntity(mob)) {
                    mob.discard();
                    continue;
                }
                BeastIndividualStrength.ensureApplied(mob);
                if (mob.canAttack(player)) {
                    mob.setTarget(player);
                }
                spawned++;
                if (type == ModEntities.JADE_SERPENT.get()) {
                    // Only one apex predator per wave.
                    apexRoll = false;
                }
            } else {
                mob.discard();
            }
        }
        return spawned;
    }

    /**
     * Species odds by realm: realm 1 or less is 68 percent boar; realm 2 is 45 percent wolf, 33
     * percent stone beast, 22 percent ape; realm 3 is 56 percent stone beast; higher realms are 68
     * percent ape.
     */
    private static EntityType<? extends Mob> hunterType(int realm, RandomSource random) {
        float roll = random.nextFloat();
        if (realm <= 1) {
            return roll < 0.68F ? ModEntities.SPIRIT_BOAR.get() : ModEntities.DIRE_WOLF.get();
        }
        if (realm == 2) {
            if (roll < 0.45F) return ModEntities.DIRE_WOLF.get();
            if (roll < 0.78F) return ModEntities.STONE_BEAST.get();
            return ModEntities.DEMON_APE.get();
        }
        if (realm == 3) {
            return roll < 0.56F ? ModEntities.STONE_BEAST.get() : ModEntities.DEMON_APE.get();
        }
        return roll < 0.68F ? ModEntities.DEMON_APE.get() : ModEntities.STONE_BEAST.get();
    }

    /**
     * A null target counts every hunter, otherwise only those tagged with that UUID; it walks
     * every entity in every level and stops at 48.
     */
    private static int countLoadedHunters(MinecraftServer server, UUID target) {
        int count = 0;
        String targetId = target == null ? null : target.toString();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!isStarvationHunter(entity)) {
                    continue;
                }
                if (targetId == null
                        || entity.getPersistentData().getString(HUNT_TARGET).orElse("").equals(targetId)) {
                    count++;
                    if (count >= MAX_GLOBAL_HUNTERS) return count;
                }
            }
        }
        return count;
    }

    /**
     * Picks a random angle and a distance from 26 to 54, then needs a loaded chunk, standing
     * ground, a spot inside the world border, a height within 32 of the player, wilderness, and no
     * other valid survival player within 32 blocks; it gives null after 12 failures.
     */
    private static BlockPos findLoadedSpawn(ServerLevel level, ServerPlayer player, RandomSource random) {
        for (int attempt = 0; attempt < HUNT_ATTEMPTS_PER_BEAST; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = HUNT_MIN_DISTANCE
                    + random.nextDouble() * (HUNT_MAX_DISTANCE - HUNT_MIN_DISTANCE);
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            BlockPos loadedProbe = new BlockPos(x, player.getBlockY(), z);
            if (!level.hasChunkAt(loadedProbe)) {
                continue;
            }
            int y = findGroundNearTarget(level, player, x, z, random);
            if (y == Integer.MIN_VALUE) {
                continue;
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || Math.abs(y - player.getY()) > 32.0D
                    || !SpiritBeastEcology.isWildernessSpawn(level, pos)) {
                continue;
            }
            Vec3 center = Vec3.atBottomCenterOf(pos);
            // Flooring the coordinates, or a height difference, can change the distance, so it is
            // checked again in 3D.
            if (player.distanceToSqr(center) < HUNT_MIN_DISTANCE * HUNT_MIN_DISTANCE) {
                continue;
            }
            boolean nearOtherPlayer = false;
            for (ServerPlayer other : level.players()) {
                if (other != player && NightEncounterService.isValidSurvivalTarget(other)
                        && other.distanceToSqr(center)
                                < OTHER_PLAYER_EXCLUSION_RADIUS
                                        * (double)OTHER_PLAYER_EXCLUSION_RADIUS) {
                    nearOtherPlayer = true;
                    break;
                }
            }
            if (!nearOtherPlayer) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Scans downward from near the target's height for dry standing room, then falls back to the
     * surface heightmap.
     */
    private static int findGroundNearTarget(
            ServerLevel level,
            ServerPlayer player,
            int x,
            int z,
            RandomSource random) {
        // Starts within 8 blocks above or below the player, clamped inside the world, and scans 25
        // heights downward before using the heightmap.
        int minY = level.getMinY() + 1;
        int maxY = level.getMaxY() - 3;
        int start = Mth.clamp(player.getBlockY() + random.nextInt(17) - 8, minY, maxY);
        for (int step = 0; step <= 24; step++) {
            int y = start - step;
            if (y < minY) break;
            BlockPos ground = new BlockPos(x, y, z);
            if (isDryHunterGround(level, ground)) return y;
        }

        // The heightmap gives the first Y above the surface, so the ground test there needs the
        // block below it to be solid.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (Math.abs(surfaceY - player.getY()) <= 32.0D
                && isDryHunterGround(level, new BlockPos(x, surfaceY, z))) {
            return surfaceY;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Needs two blocks with no collision and no fluid, at the position and above it, over a block
     * with a sturdy top face.
     */
    private static boolean isDryHunterGround(ServerLevel level, BlockPos ground) {
        return level.hasChunkAt(ground)
                && level.getFluidState(ground).isEmpty()
                && level.getFluidState(ground.above()).isEmpty()
                && level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()
                && level.getBlockState(ground.above()).getCollisionShape(level, ground.above()).isEmpty()
                && level.getBlockState(ground.below()).isFaceSturdy(level, ground.below(), Direction.UP);
    }

    /**
     * Converts the floored bounds to chunk coordinates with floorDiv by 16, which rounds correctly
     * for negative values; getChunkNow returns null for a chunk that is not loaded, without
     * loading it.
     */
    private static boolean boxFullyLoaded(ServerLevel level, AABB box) {
        int minChunkX = Math.floorDiv(Mth.floor(box.minX), 16);
        int maxChunkX = Math.floorDiv(Mth.floor(box.maxX), 16);
        int minChunkZ = Math.floorDiv(Mth.floor(box.minZ), 16);
        int maxChunkZ = Math.floorDiv(Mth.floor(box.maxZ), 16);
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tags the mob with its target and expiry and also blocks taming.
     */
    private static void markHunter(Mob mob, ServerLevel level, ServerPlayer player) {
        CompoundTag data = mob.getPersistentData();
        data.putBoolean(HUNT_MARKER, true);
        data.putString(HUNT_TARGET, player.getUUID().toString());
        data.putLong(HUNT_EXPIRES, level.getServer().overworld().getGameTime() + HUNT_LIFETIME_TICKS);
        BeastTamingService.markTamingForbidden(mob);
    }

    /**
     * A missing marker reads as false, so untagged entities are not hunters.
     */
    public static boolean isStarvationHunter(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(HUNT_MARKER).orElse(false);
    }

    /**
     * Highest priority cancels hunter drops early, so hunters give no loot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHunterDrops(LivingDropsEvent event) {
        if (isStarvationHunter(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Sets experience to zero and also cancels the drop.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHunterExperience(LivingExperienceDropEvent event) {
        if (isStarvationHunter(event.getEntity())) {
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }

    /**
     * Each tick, a hunter is removed (or untagged if bonded) when it has expired, or its target is
     * offline, dead, in another dimension or more than 96 blocks away; otherwise it takes the
     * target again if it lost it.
     */
    @SubscribeEvent
    public static void cleanupHunter(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = mob.getPersistentData();
        if (!data.getBoolean(HUNT_MARKER).orElse(false)) return;

        long now = level.getServer().overworld().getGameTime();
        long expires = data.getLong(HUNT_EXPIRES).orElse(0L);
        String targetText = data.getString(HUNT_TARGET).orElse("");
        ServerPlayer target = null;
        // An empty or malformed string throws, which leaves the target null so the hunter is
        // removed.
        try {
            target = level.getServer().getPlayerList().getPlayer(UUID.fromString(targetText));
        } catch (IllegalArgumentException ignored) {
        }
        if (expires <= now || target == null || !target.isAlive() || target.level() != level
                || mob.distanceToSqr(target) > 96.0D * 96.0D) {
            discardHunterUnlessBonded(mob);
            return;
        }
        if (mob.getTarget() == null && mob.canAttack(target)) {
            mob.setTarget(target);
        }
    }

    /**
     * A bonded beast is kept, but its hunt tags and taming ban are removed and its target is
     * cleared, so cleanupHunter no longer handles it.
     */
    private static void discardHunterUnlessBonded(Mob mob) {
        if (OwnedCompanions.isBondedBeast(mob)) {
            CompoundTag data = mob.getPersistentData();
            data.remove(HUNT_MARKER);
            data.remove(HUNT_TARGET);
            data.remove(HUNT_EXPIRES);
            data.remove("MartialBeastTamingForbidden");
            mob.setTarget(null);
            return;
        }
        mob.discard();
    }

    /**
     * Clears ritual and gluttony counters; if the new path is gluttony, it marks the ritual done
     * and makes sure of at least realm 1 at the early stage. Then it removes this player's
     * hunters, recalculates stats and cuts energy and stamina to their maximums.
     */
    public static void onAdminPathChanged(ServerPlayer player, MartialData data) {
        resetRitual(data);
        data.gluttonyFoodQiMilli = 0;
        data.gluttonyStarvationTicks = 0;
        data.gluttonyHuntReadyAt = 0L;
        if (data.isGluttonyCultivator()) {
            // Set after resetRitual, so a glutton set by an admin shows a finished ritual.
            data.gluttonyRitualPhase = RITUAL_PHASES;
            data.cultivationLearned = true;
            if (data.realm <= 0) {
                data.realm = 1;
                data.minorStage = MartialData.CultivationStage.EARLY.id();
                data.qi = 0L;
            }
        }
        removeLoadedHunters(player);
        StatEffects.recalc(player);
        data.energy = Math.min(data.energy, data.maxEnergy());
        data.stamina = Math.min(data.stamina, data.maxStamina());
        MartialData.sync(player);
    }

    /**
     * Gathers matches first and discards them afterward, so no entity is removed while the entity
     * lists are being read.
     */
    private static void removeLoadedHunters(ServerPlayer player) {
        String target = player.getUUID().toString();
        List<Mob> discard = new ArrayList<>();
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob mob && isStarvationHunter(mob)
                        && mob.getPersistentData().getString(HUNT_TARGET).orElse("").equals(target)) {
                    discard.add(mob);
                }
            }
        }
        discard.forEach(GluttonyPath::discardHunterUnlessBonded);
    }

    /**
     * Base Qi is in thousandths; cooked triggers the 4/3 factor in previewMealGain.
     */
    private record MealProfile(long baseQiMilli, int preyRank, boolean beast, boolean cooked) {
    }
    /**
     * bitesBefore is -1 for a candle cake; foodBefore is the hunger level at the click.
     */
    private record CakeAttempt(
            ResourceKey<Level> dimension,
            BlockPos pos,
            int bitesBefore,
            int foodBefore) {
    }
}
