/*
 * Runs the server-side meditation and cultivation loop and the breakthrough ceremony. start spawns
 * a MeditationSeatEntity, mounts the player on it and records a fresh State in STATES; from then
 * on the presence of that entry is what marks the player as meditating. Each later call to tick
 * checks posture and input, rescans the surroundings for an ambient multiplier, and accrues Qi in
 * fractions. Once Qi is full it runs a surge countdown that ends in performAdvancement, which
 * raises the minor stage or performs a realm breakthrough that consumes spirit stones and heart
 * demon shards. stop, interrupt and clear remove state; damage also leaves a restart lock in
 * DAMAGE_LOCK. divineVein separately finds the nearest spirit stone mine and reports a rounded
 * distance and compass direction.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.block.IncenseBurnerBlock;
import com.jalvilix.martialarts.block.MeditationCushionBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.SpiritCropBlock;
import com.jalvilix.martialarts.block.SpiritLanternBlock;
import com.jalvilix.martialarts.block.SpiritStoneClusterBlock;
import com.jalvilix.martialarts.entity.MeditationSeatEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.TechniqueEffectEntity;
import com.jalvilix.martialarts.family.PlayerLineageService;
import com.jalvilix.martialarts.formation.FormationNetwork;
import com.jalvilix.martialarts.item.HeartDemonShardItem;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.worldgen.MartialBiomes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Static-only holder of per-player meditation state; the private constructor blocks instantiation.
 */
public final class Cultivation {

    /**
     * Length of a minor-stage surge countdown, counted down once per tick call; 160 ticks is eight
     * seconds at the standard 20 ticks per second.
     */
    private static final int MINOR_SURGE_TICKS = 160;
    /**
     * Added to player.tickCount when meditation is broken by damage; start refuses while tickCount
     * is still below that sum, so restarts are blocked for about five seconds.
     */
    private static final int DAMAGE_LOCK_TICKS = 100;
    /**
     * Cap on the summed scan bonus: scanAmbient returns at most 1 + 5 = 6, and
     * effectiveEnvironmentMultiplier clamps ambient to the same range of 1 to 6.
     */
    private static final double AMBIENT_BONUS_CAP = 5.0;
    /**
     * Half-width of the scanned cube: 8 gives 17 blocks per side, so one scan reads 17 × 17 × 17 =
     * 4913 block states.
     */
    private static final int SCAN_RADIUS = 8;
    /** Multiplier applied by a Qi Gathering Pill's buff window. */
    public static final float QI_GATHERING_PILL_MULTIPLIER = 2.5F;
    /** Upper bound of the combined ambient and formation multiplier. */
    public static final float MAX_EFFECTIVE_ENVIRONMENT = 18.0F;
    /**
     * Activation denials are sent under this key, separately from state changes, progress lines,
     * surge countdowns and requirement warnings, each of which has its own key below.
     */
    private static final PlayerFeedback.FeedbackKey MEDITATION_ACTIVATION_FEEDBACK = PlayerFeedback.key("cultivation",
            "meditation_activation");
    private static final PlayerFeedback.FeedbackKey MEDITATION_STATE_FEEDBACK = PlayerFeedback.key("cultivation",
            "meditation_state");
    private static final PlayerFeedback.FeedbackKey MEDITATION_PROGRESS_FEEDBACK = PlayerFeedback.key("cultivation",
            "meditation_progress");
    private static final PlayerFeedback.FeedbackKey BREAKTHROUGH_COUNTDOWN_FEEDBACK = PlayerFeedback.key("cultivation",
            "breakthrough_countdown");
    private static final PlayerFeedback.FeedbackKey BREAKTHROUGH_REQUIREMENT_FEEDBACK = PlayerFeedback.key("cultivation",
            "breakthrough_requirement");

    /**
     * Passed as the state token for the periodic progress line; as a record it compares by its
     * four components, so two seconds with the same Qi, threshold and formatted rates produce
     * equal tokens.
     */
    private record MeditationProgressToken(long qi, long threshold, String gain, String ambient) {
    }

    /**
     * The four effect variants of one cultivation path: sigil and spiral are spawned when a surge
     * starts, pillar and rings at a realm breakthrough, and the sigil again at a minor
     * breakthrough.
     */
    private record CeremonyVisuals(
            TechniqueEffectEntity.VisualVariant sigil,
            TechniqueEffectEntity.VisualVariant spiral,
            TechniqueEffectEntity.VisualVariant pillar,
            TechniqueEffectEntity.VisualVariant rings
    ) {
    }

    /**
     * Used both for the orthodox path and for players with no path, per ceremonyVisuals.
     */
    private static final CeremonyVisuals ORTHODOX_CEREMONY = new CeremonyVisuals(
            TechniqueEffectEntity.VisualVariant.REALM_SIGIL,
            TechniqueEffectEntity.VisualVariant.QI_SPIRAL,
            TechniqueEffectEntity.VisualVariant.BREAKTHROUGH_PILLAR,
            TechniqueEffectEntity.VisualVariant.BREAKTHROUGH_RINGS);
    private static final CeremonyVisuals DEMONIC_CEREMONY = new CeremonyVisuals(
            TechniqueEffectEntity.VisualVariant.DEMONIC_SIGIL,
            TechniqueEffectEntity.VisualVariant.DEMONIC_SPIRAL,
            TechniqueEffectEntity.VisualVariant.DEMONIC_PILLAR,
            TechniqueEffectEntity.VisualVariant.DEMONIC_RINGS);
    private static final CeremonyVisuals GLUTTONY_CEREMONY = new CeremonyVisuals(
            TechniqueEffectEntity.VisualVariant.GLUTTONY_SIGIL,
            TechniqueEffectEntity.VisualVariant.GLUTTONY_SPIRAL,
            TechniqueEffectEntity.VisualVariant.GLUTTONY_PILLAR,
            TechniqueEffectEntity.VisualVariant.GLUTTONY_RINGS);

    // Per-player transient meditation state (server-side, not persisted).
    static final class State {
        // Fractional Qi carried forward between whole-point gains.
        float qiFraction;
        /**
         * Starting at 0 (below the 1.0 floor a scan can return) makes tick's "ambient < 1.0" test
         * force a scan on the first tick after start, without waiting for t to reach a multiple of
         * 40.
         */
        float ambient = 0;        // 1.0 baseline, up to 1 + CAP
        /**
         * 1.0 is the neutral value in effectiveEnvironmentMultiplier: the environment then equals
         * the ambient value alone.
         */
        float formationMultiplier = 1.0F;
        /**
         * Cached from the last scan; surgeTick's array check reads this, so it can lag the real
         * formation by up to 40 ticks.
         */
        boolean arrayNear;
        /**
         * surgeTicks counts down the running surge and is 0 when none runs; surgeTotalTicks keeps
         * the full length so surgeParticles can compute progress.
         */
        int surgeTicks, surgeTotalTicks;
        /**
         * Absolute overworld game time at which the surge finishes, used as the countdown target.
         */
        long surgeReadyAtGameTick;
        /**
         * Selects between major and minor wording in breakthroughCountdown.
         */
        boolean majorSurge;
    }

    /**
     * Keyed by player UUID; an entry exists exactly from a successful start until stop or clear,
     * and isMeditating tests nothing else.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Holds a tickCount deadline per player; only clear removes entries, and an expired entry
     * stays harmless because start compares the current tickCount against it.
     */
    private static final Map<UUID, Integer> DAMAGE_LOCK = new HashMap<>();

    private Cultivation() {}

    /**
     * Checks map membership only; it does not check that the player is still seated.
     */
    public static boolean isMeditating(Player player) {
        return STATES.containsKey(player.getUUID());
    }

    public static boolean isFormallyMeditating(ServerPlayer player, MartialData data) {
        // Every condition must hold: a state entry, cultivation learned, riding a living
        // MeditationSeatEntity and not sneaking.
        if (!STATES.containsKey(player.getUUID()) || !data.cultivationLearned
                || !(player.getVehicle() instanceof MeditationSeatEntity seat)
                || !seat.isAlive() || player.isShiftKeyDown()) return false;
        // Any held movement or jump key in the last client input ends formal meditation, so a
        // player who starts moving is stopped on the next tick.
        Input input = player.getLastClientInput();
        return !input.forward() && !input.backward() && !input.left() && !input.right() && !input.jump();
    }

    public static void toggle(ServerPlayer player) {
        // Stopping this way never sets the damage lock; starting passes no cushion, so start picks
        // the seat height from the block at the player's feet.
        if (isMeditating(player)) {
            stop(player, false, "message.martialarts.meditate_end");
        } else {
            start(player, null);
        }
    }

    /** Enter seated meditation on the interacted cushion, or self-mount while kneeling on one. */
    public static void start(ServerPlayer player, BlockPos cushion) {
        // Checks run in a fixed order and the first failure sends its own warning and returns, so
        // only one reason is reported per attempt.
        MartialData d = MartialData.get(player);
        if (!d.cultivationLearned) {
            meditationDenied(player, "unlearned", "message.martialarts.meditate_unlearned");
            return;
        }
        // Already meditating: returns without any message, which keeps a repeated use from
        // creating a second seat.
        if (isMeditating(player)) return;
        if (player.isShiftKeyDown()) {
            meditationDenied(player, "release_sneak", "message.martialarts.meditate_release_sneak");
            return;
        }
        // Riding anything, being airborne or flying all fall under the same grounded warning.
        if (player.isPassenger() || !player.onGround() || player.getAbilities().flying) {
            meditationDenied(player, "grounded", "message.martialarts.meditate_grounded");
            return;
        }
        if (DuelManager.isDueling(player)) {
            meditationDenied(player, "dueling", "message.martialarts.meditate_dueling");
            return;
        }
        // Set by stop when meditation was broken by damage; a missing entry or a deadline already
        // passed lets the start continue.
        Integer lock = DAMAGE_LOCK.get(player.getUUID());
        if (lock != null && player.tickCount < lock) {
            meditationDenied(player, "hurt_lock", "message.martialarts.meditate_hurt");
            return;
        }
        // Same input test isFormallyMeditating uses, so a start that passed here is not stopped on
        // the first tick for held keys.
        Input held = player.getLastClientInput();
        if (held.forward() || held.backward() || held.left() || held.right() || held.jump()) {
            meditationDenied(player, "movement_input", "message.martialarts.meditate_still");
            return;
        }
        // The level check and the null seat both return without feedback, unlike the checks above.
        if (!(player.level() instanceof ServerLevel level)) return;
        MeditationSeatEntity seat = ModEntities.MEDITATION_SEAT.get().create(level, EntitySpawnReason.TRIGGERED);
        if (seat == null) return;
        double sx, sy, sz;
        // An interacted cushion places the seat at the block's horizontal center, 0.25 above its
        // base.
        if (cushion != null) {
            sx = cushion.getX() + 0.5;
            sy = cushion.getY() + 0.25;
            sz = cushion.getZ() + 0.5;
        } else {
            // Without a given cushion the seat stays at the player's own position: cushion height
            // if the feet block is a cushion, otherwise 0.05 above the feet.
            BlockPos feet = player.blockPosition();
            boolean onCushion = level.getBlockState(feet).is(ModBlocks.MEDITATION_CUSHION.get());
            sx = player.getX();
            sy = onCushion ? feet.getY() + 0.25 : player.getY() + 0.05;
            sz = player.getZ();
        }
        seat.snapTo(sx, sy, sz);
        level.addFreshEntity(seat);
        // The state is registered before mounting and rolled back together with the seat if
        // mounting fails, so a failed mount leaves neither a state entry nor an orphan seat.
        STATES.put(player.getUUID(), new State());
        if (!player.startRiding(seat, true, true)) {
            STATES.remove(player.getUUID());
            seat.discard();
            return;
        }
        meditationState(player, "started", PlayerFeedback.Priority.CONFIRMATION,
                "message.martialarts.meditate_start");
        level.playSound(null, sx, sy, sz, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F, 0.7F);
    }

    public static void stop(ServerPlayer player, boolean fromDamage, String messageKey) {
        // remove returns null when the player is not meditating, so a second stop is a no-op and
        // sends no message or lock.
        if (STATES.remove(player.getUUID()) == null) return;
        // Only a MeditationSeatEntity is dismounted and discarded; any other vehicle is left
        // alone.
        if (player.getVehicle() instanceof MeditationSeatEntity seat) {
            player.stopRiding();
            seat.discard();
        }
        // Deadline example: tickCount 1000 stores 1100, and start refuses until tickCount reaches
        // 1100.
        if (fromDamage) {
            DAMAGE_LOCK.put(player.getUUID(), player.tickCount + DAMAGE_LOCK_TICKS);
        }
        // A null key stops silently; only the broken key is sent as a warning, every other key as
        // a confirmation.
        if (messageKey != null) meditationState(player, messageKey,
                "message.martialarts.meditate_broken".equals(messageKey)
                        ? PlayerFeedback.Priority.WARNING : PlayerFeedback.Priority.CONFIRMATION, messageKey);
    }

    public static void interrupt(ServerPlayer player, boolean fromDamage) {
        // Damage uses the broken message and sets the lock; any other interruption ends with the
        // normal message.
        if (isMeditating(player)) {
            stop(player, fromDamage, fromDamage
                    ? "message.martialarts.meditate_broken" : "message.martialarts.meditate_end");
        }
    }

    /**
     * Drops both the meditation state and the damage lock without dismounting or messaging; the
     * seat, if any, is left to other code.
     */
    public static void clear(ServerPlayer player) {
        STATES.remove(player.getUUID());
        DAMAGE_LOCK.remove(player.getUUID());
    }

    /** Per-tick handler for meditating players: hold-check, ambient, qi gain, surge. Returns true if data dirtied. */
    public static boolean tick(ServerPlayer player, MartialData d, int t) {
        // Fast exit when nobody is meditating, before any per-player map lookup.
        if (STATES.isEmpty()) return false;
        State s = STATES.get(player.getUUID());
        if (s == null) return false;
        // Anything but a stable player-owned vehicle interaction ends cultivation.
        if (!isFormallyMeditating(player, d)) {
            // Stopped here with fromDamage false, so a posture or input failure never triggers the
            // restart lock.
            stop(player, false, "message.martialarts.meditate_end");
            return false;
        }
        if (!(player.level() instanceof ServerLevel level)) return false;

        boolean dirty = false;

        // Ambient scan (heavy-ish) every two seconds, plus once immediately.
        if (t % 40 == 0 || s.ambient < 1.0f) {
            // Every 40 values of t (two seconds when t advances once per tick), plus the forced
            // first scan; the formation multiplier is refreshed in the same step.
            s.ambient = scanAmbient(player, level, s);
            s.formationMultiplier = FormationNetwork.cultivationMultiplier(level, player.blockPosition());
            // Any formation multiplier above 1 counts as an array for the surge requirement check.
            s.arrayNear = s.formationMultiplier > 1.0F;
        }
        // Runs every tick before any gain, independent of the one-second gain cadence.
        DemonicCultivation.meditationMaintenance(player, d);

        // At the world peak Qi is never gained and no surge runs; only a status line is shown.
        boolean atPeak = d.isWorldPeak();
        float environment = effectiveEnvironmentMultiplier(s.ambient, s.formationMultiplier);

        // Qi gain once per second.
        if (!atPeak && !d.qiFull() && t % 20 == 0 && GluttonyPath.allowsMeditationQi(d)) {
            // Rate is qiPerSecond × the lineage multiplier, passed through
            // DemonicCultivation.meditationGain; fractions carry over, e.g. 1.5 per second adds 1
            // Qi and keeps 0.5, then the next second adds 2.
            float ordinaryRate = qiPerSecond(d, environment)
                    * (float) PlayerLineageService.cultivationMultiplier(player);
            s.qiFraction += DemonicCultivation.meditationGain(d, ordinaryRate);
            long gained = (long) s.qiFraction;
            if (gained > 0) {
                s.qiFraction -= gained;
                // Clamped so Qi never exceeds the threshold; the chime plays only on the second a
                // gain actually fills it.
                d.qi = Math.min(d.qiThreshold(), d.qi + gained);
                dirty = true;
                if (d.qiFull()) {
                    level.playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.4F);
                }
            }
        }

        // Slow passive physical-health recovery from realm 1 upward.
        if (d.realm >= 1 && t % 80 == 0
                && BodyHealthService.current(player) < BodyHealthService.maximum(player)) {
            // Every 80 ticks while below maximum body health; e.g. realm 2 stage 1 heals 0.5 + 1.5
            // + 0.25 = 2.25, and the 6.0 cap limits higher realms.
            float heal = Math.min(6.0F, 0.5F + d.realm * 0.75F + d.minorStage * 0.25F);
            BodyHealthService.heal(player, heal);
        }

        // Ambient particles every 0.5s — density scales with the ambient level.
        if (t % 10 == 0) ambientParticles(player, level, s, t);

        // Surge progression.
        if (atPeak) {
            // Every 40 ticks at the world peak, instead of progress or surge handling.
            if (t % 40 == 0) PlayerFeedback.status(player, MEDITATION_PROGRESS_FEEDBACK,
                    "world_peak", PlayerFeedback.Priority.AMBIENT, Component.translatable("message.martialarts.meditate_peak"));
        } else if (d.qiFull() && !d.isGluttonyCultivator()) {
            // Gluttony cultivators never surge here even with full Qi; dirty becomes true only
            // when a surge completes and advancement succeeds.
            dirty |= surgeTick(player, d, level, s, t);
        } else if (t % 20 == 0) {
            // Once per second while not full, the progress line recomputes the same rate as the
            // gain but uses the preview call, and shows zero when gluttony blocks meditation Qi.
            long threshold = d.qiThreshold();
            float ordinaryRate = GluttonyPath.allowsMeditationQi(d)
                    ? qiPerSecond(d, environment)
                    * (float) PlayerLineageService.cultivationMultiplier(player)
                    : 0F;
            // Locale.ROOT keeps a dot as the decimal separator regardless of server locale, e.g.
            // "2.5".
            String gain = String.format(Locale.ROOT, "%.1f",
                    DemonicCultivation.previewMeditationGain(d, ordinaryRate));
            String ambient = String.format(Locale.ROOT, "%.1f", environment);
            PlayerFeedback.status(player, MEDITATION_PROGRESS_FEEDBACK,
                    new MeditationProgressToken(d.qi, threshold, gain, ambient),
                    PlayerFeedback.Priority.AMBIENT,
                    Component.translatable("message.martialarts.qi_progress",
                            d.qi, threshold, gain, ambient));
        }
        return dirty;
    }

    // ---- breakthroughs / ceremony services -----------------------------------

    public static Item stoneFor(int realm) {
        // Realms 0 to 2 map to low, medium and high stones; any other value, negative ones
        // included, falls to the top stone.
        return switch (realm) {
            case 0 -> ModItems.SPIRIT_STONE_LOW.get();
            case 1 -> ModItems.SPIRIT_STONE_MEDIUM.get();
            case 2 -> ModItems.SPIRIT_STONE_HIGH.get();
            default -> ModItems.SPIRIT_STONE_TOP.get();
        };
    }

    public static Component stoneName(int realm) {
        // Display name taken from a default stack of the matching stone, for requirement messages.
        return stoneFor(realm).getDefaultInstance().getHoverName();
    }

    public static int requiredStones(int realm) {
        // Stones consumed by a realm breakthrough from the given realm; like stoneFor, realms
        // outside 0 to 2 use the last case.
        return switch (realm) {
            case 0 -> 16;
            case 1 -> 24;
            case 2 -> 32;
            default -> 48;
        };
    }

    public static boolean requiresArray(int realm) {
        // A realm 0 breakthrough needs no formation; every higher one does.
        return realm >= 1;
    }

    public static int majorSurgeTicks(int realm) {
        // Major surge length: 600 ticks (30 s) for realms 0 and 1, 900 for realm 2, 1200 for
        // anything else.
        return switch (realm) {
            case 0 -> 600;
            case 1 -> 600;
            case 2 -> 900;
            default -> 1200;
        };
    }

    public static int countStones(Player player, int realm) {
        // Matches on item identity alone, with no further per-stack check.
        return countItems(player, stoneFor(realm));
    }

    public static int requiredHeartDemonShards(MartialData data) {
        // Only demonic cultivators need a shard, exactly one; other paths need none.
        return data.isDemonicCultivator() ? 1 : 0;
    }

    public static int countHeartDemonShards(Player player) {
        // Unlike countItems, a shard stack counts only if HeartDemonShardItem.isUsableBy accepts
        // it for this player.
        int total = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(ModItems.HEART_DEMON_SHARD.get())
                    && HeartDemonShardItem.isUsableBy(stack, player)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** True when a formation boosts cultivation at {@code center}. */
    public static boolean arrayNearby(ServerLevel level, BlockPos center) {
        // Queries the formation network fresh at the given position, unlike the cached arrayNear
        // flag.
        return FormationNetwork.cultivationMultiplier(level, center) > 1.0F;
    }

    private static boolean surgeTick(ServerPlayer player, MartialData d, ServerLevel level, State s, int t) {
        // Guarded again here so no surge can start for gluttony even if a caller skips tick's own
        // check.
        if (d.isGluttonyCultivator()) return false;
        // A non-demonic player at realm 0 never starts a surge from meditation; a guided message
        // repeats every 40 ticks instead.
        if (d.realm == 0 && !d.isDemonicCultivator()) {
            if (t % 40 == 0) breakthroughRequirement(player, "guided",
                    "message.martialarts.breakthrough_guided");
            return false;
        }
        // A running surge decrements once per call and completes at zero; the countdown line is
        // refreshed each time the remaining ticks hit a multiple of 20.
        if (s.surgeTicks > 0) {
            s.surgeTicks--;
            surgeParticles(player, level, s);
            if (s.surgeTicks == 0) {
                return performAdvancement(player, d);
            }
            if (s.surgeTicks % 20 == 0) breakthroughCountdown(player, s, false);
            return false;
        }
        // Requirements are only checked once per second, so a new surge starts on a tick where t
        // is a multiple of 20.
        if (t % 20 != 0) return false; // check requirements once per second
        // A minor surge has no requirements: stones, shards and array all default to zero or
        // ready.
        boolean major = d.isMajorBreakthroughReady();
        int required = major ? requiredStones(d.realm) : 0;
        int owned = major ? countStones(player, d.realm) : 0;
        int requiredCatalysts = major ? requiredHeartDemonShards(d) : 0;
        int ownedCatalysts = requiredCatalysts > 0 ? countHeartDemonShards(player) : 0;
        boolean arrayRequired = major && requiresArray(d.realm);
        boolean arrayReady = !arrayRequired || s.arrayNear;
        // Missing items are reported in priority order, stones, then catalyst, then array, and
        // only every 40 ticks although the check runs every 20.
        if (major && (owned < required || ownedCatalysts < requiredCatalysts || !arrayReady)) {
            if (t % 40 == 0) {
                if (owned < required) {
                    // The token embeds realm, required and owned counts, so gathering more stones
                    // produces a different token.
                    breakthroughRequirement(player, "stones:" + d.realm + ":" + required + ":" + owned,
                            "message.martialarts.breakthrough_stones", required, stoneName(d.realm), owned);
                } else if (ownedCatalysts < requiredCatalysts) {
                    breakthroughRequirement(player, "catalyst:" + requiredCatalysts + ":" + ownedCatalysts,
                            "message.martialarts.breakthrough_catalyst", requiredCatalysts, ownedCatalysts);
                } else {
                    breakthroughRequirement(player, "array", "message.martialarts.breakthrough_array");
                }
            }
            return false;
        }
        // Starting a surge: minor surges always use 160 ticks, major ones the realm length.
        s.surgeTotalTicks = major ? majorSurgeTicks(d.realm) : MINOR_SURGE_TICKS;
        s.surgeTicks = s.surgeTotalTicks;
        s.majorSurge = major;
        // Uses overworld game time whatever dimension the player is in, so the countdown shares
        // one clock.
        s.surgeReadyAtGameTick = level.getServer().overworld().getGameTime() + s.surgeTotalTicks;
        surgeStartFx(player, d, level, s.surgeTotalTicks);
        breakthroughCountdown(player, s, true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.2F);
        return false;
    }

    /**
     * Called when a surge completes; Qi must still be full, otherwise nothing changes and false is
     * returned.
     */
    private static boolean performAdvancement(ServerPlayer player, MartialData d) {
        if (d.isGluttonyCultivator()) return false;
        if (!d.qiFull()) return false;
        if (d.isMinorBreakthroughReady()) {
            // A minor breakthrough resets Qi to 0 and consumes nothing.
            d.minorStage++;
            d.qi = 0;
            // Stats are recalculated before energy and stamina are topped up, since those lines
            // read maxEnergy and maxStamina.
            StatEffects.recalc(player);
            // Restores a fifth of the maximum, capped: max 100 with 90 current gives min(100, 110)
            // = 100.
            d.energy = Math.min(d.maxEnergy(), d.energy + d.maxEnergy() / 5);
            d.stamina = Math.min(d.maxStamina(), d.stamina + d.maxStamina() / 5);
            MartialData.sync(player);
            player.sendSystemMessage(Component.translatable("message.martialarts.minor_breakthrough_done",
                    Component.translatable(d.stageNameKey()), Component.translatable(d.realmNameKey())));
            if (player.level() instanceof ServerLevel level) minorBreakthroughFx(player, d, level);
            return true;
        }
        // Not ready for a minor step, so the realm breakthrough path decides.
        return performBreakthrough(player, d);
    }

    /** Re-validates at consume time so an interrupted or cancelled ceremony wastes nothing. */
    public static boolean performBreakthrough(ServerPlayer player, MartialData d) {
        // Every requirement is checked again at completion, so items dropped during the surge
        // cancel it before anything is consumed.
        if (d.isGluttonyCultivator()) return false;
        if (!d.isMajorBreakthroughReady()) return false;
        if (!(player.level() instanceof ServerLevel level)) return false;
        Item stone = stoneFor(d.realm);
        int required = requiredStones(d.realm);
        int owned = countItems(player, stone);
        if (owned < required) {
            breakthroughRequirement(player, "cancelled_stones:" + d.realm + ":" + required + ":" + owned,
                    "message.martialarts.breakthrough_cancelled");
            return false;
        }
        int requiredCatalysts = requiredHeartDemonShards(d);
        int ownedCatalysts = countHeartDemonShards(player);
        if (ownedCatalysts < requiredCatalysts) {
            breakthroughRequirement(player, "catalyst:" + requiredCatalysts + ":" + ownedCatalysts,
                    "message.martialarts.breakthrough_catalyst", requiredCatalysts, ownedCatalysts);
            return false;
        }
        // Recomputes the array at the current position rather than trusting the cached arrayNear.
        if (requiresArray(d.realm) && !arrayNearby(level, player.blockPosition())) {
            breakthroughRequirement(player, "array", "message.martialarts.breakthrough_array");
            return false;
        }
        // Consumption happens only after every check passes, so a failure above never leaves
        // partial consumption.
        consumeItems(player, stone, required);
        if (requiredCatalysts > 0) consumeHeartDemonShards(player, requiredCatalysts);
        // New realm starts at the early stage with zero Qi; health, energy and stamina are then
        // fully restored.
        d.realm++;
        d.minorStage = MartialData.CultivationStage.EARLY.id();
        d.qi = 0;
        StatEffects.recalc(player);
        BodyHealthService.restoreBoth(player);
        d.energy = d.maxEnergy();
        d.stamina = d.maxStamina();
        MartialData.sync(player);
        // Reaching realm 2 reconciles foundation flight and announces it to the player alone.
        if (d.realm == 2) {
            FoundationFlightState.reconcile(player, d,
                    LegendaryArtifactRuntime.movementSuppressed(player));
            player.sendSystemMessage(Component.translatable("message.martialarts.foundation_flight_awakened"));
        }
        // Unlike the minor step, a realm breakthrough is announced to every player on the server.
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.martialarts.breakthrough_broadcast",
                        player.getDisplayName(), Component.translatable(d.realmNameKey())), false);
        breakthroughFx(player, d, level);
        return true;
    }

    private static void minorBreakthroughFx(ServerPlayer player, MartialData d, ServerLevel level) {
        double x = player.getX(), y = player.getY(), z = player.getZ();
        // Only the sigil variant is used for a minor step, with a 12-tick lifetime.
        TechniqueEffectEntity.spawn(level, player, ceremonyVisuals(d).sigil(), player.position(),
                player.getLookAngle(), 12, 1.6F);
        level.sendParticles(ParticleTypes.END_ROD, x, y + 1.0, z, 10, 0.4, 0.8, 0.4, 0.08);
        level.sendParticles(new DustParticleOptions(0x7FE8B0, 1.25F),
                x, y + 1.0, z, 16, 0.55, 0.9, 0.55, 0.04);
        level.playSound(null, x, y, z, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.3F);
    }

    private static void breakthroughFx(ServerPlayer player, MartialData d, ServerLevel level) {
        double x = player.getX(), y = player.getY(), z = player.getZ();
        CeremonyVisuals visuals = ceremonyVisuals(d);
        // d.realm is already incremented here, so entering realm 3 or higher gets the larger
        // pillar.
        float pillarScale = d.realm >= 3 ? 3.6F : 3.0F;
        TechniqueEffectEntity.spawn(level, player, visuals.pillar(), player.position(),
                player.getLookAngle(), 30, pillarScale);
        TechniqueEffectEntity.spawn(level, player, visuals.rings(), player.position(),
                player.getLookAngle(), 24, 3.0F);
        level.sendParticles(ParticleTypes.END_ROD, x, y + 1.0, z, 18, 0.5, 1.0, 0.5, 0.12);
        DustParticleOptions jade = new DustParticleOptions(0x7FE8B0, 1.6F);
        // Eight small dust bursts stacked 0.4 apart form a column from the feet up to 2.8 blocks.
        for (int i = 0; i < 8; i++) {
            level.sendParticles(jade, x, y + i * 0.4, z, 2, 0.35, 0.08, 0.35, 0.02);
        }
        level.playSound(null, x, y, z, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.9F, 1.3F);
        level.playSound(null, x, y, z, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    // ---- spirit vein divination -----------------------------------------------

    private static ResourceKey<Structure> mineKey(String path) {
        // Structure key in the martialarts namespace for the given mine path.
        return ResourceKey.create(Registries.STRUCTURE,
                Identifier.fromNamespaceAndPath("martialarts", path));
    }

    public static boolean divineVein(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        MartialData d = MartialData.get(player);
        // Realms 0 and 1 look for tier 1 mines, realm 2 for tier 2, any higher realm for tier 3.
        String mine = d.realm <= 1 ? "spirit_stone_mine_t1"
                : d.realm == 2 ? "spirit_stone_mine_t2"
                : "spirit_stone_mine_t3";
        var lookup = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        var holder = lookup.get(mineKey(mine));
        // A structure key missing from the registry gives the same silent reply as finding no
        // structure.
        if (holder.isEmpty()) {
            player.sendSystemMessage(Component.translatable("dialog.martialarts.immortal_veins_silent"));
            return false;
        }
        BlockPos origin = player.blockPosition();
        // Searches from the player's block position with a radius argument of 100.
        var result = level.getChunkSource().getGenerator().findNearestMapStructure(
                level, HolderSet.direct(holder.get()), origin, 100, false);
        if (result == null) {
            player.sendSystemMessage(Component.translatable("dialog.martialarts.immortal_veins_silent"));
            return false;
        }
        BlockPos pos = result.getFirst();
        int dx = pos.getX() - origin.getX();
        int dz = pos.getZ() - origin.getZ();
        // Distance is rounded to hundreds so the reveal stays vague.
        int distance = Math.max(100, (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz) / 100.0) * 100);
        // atan2(dx, -dz) yields 0 for north (negative z) and 90 for east; e.g. dx = 50, dz = 0
        // gives 90.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // Adding 22.5 centers each 45-degree sector on its direction and adding 360 keeps negative
        // angles positive; 90 becomes 112.5 / 45 = 2.5, floored to 2, so east.
        String dir = switch ((int) Math.floor((angle + 360.0 + 22.5) % 360.0 / 45.0)) {
            case 0 -> "north";
            case 1 -> "northeast";
            case 2 -> "east";
            case 3 -> "southeast";
            case 4 -> "south";
            case 5 -> "southwest";
            case 6 -> "west";
            default -> "northwest";
        };
        player.sendSystemMessage(Component.translatable(
                "dialog.martialarts.immortal_vein_" + tierOf(mine),
                distance, Component.translatable("direction.martialarts." + dir)));
        return true;
    }

    private static String tierOf(String mineKey) {
        // Relies on every mine path ending in the two-character tier suffix.
        return mineKey.substring(mineKey.length() - 2); // the t1/t2/t3 suffix
    }

    // ---- ambient scan ---------------------------------------------------------

    static float qiPerSecond(MartialData d, float ambient) {
        // Base rate grows with realm and stage; e.g. realm 1 stage 2 gives 1.7, times environment
        // 2, comprehension 100 (1.5) and an active pill (2.5) equals 12.75 per second.
        float base = 1.0f + 0.5f * d.realm + 0.1f * d.minorStage;
        float comprehension = 1.0f + d.comprehensionLevel * 0.005f;
        float pill = d.qiBoostTicks > 0 ? QI_GATHERING_PILL_MULTIPLIER : 1.0F;
        return base * ambient * comprehension * pill;
    }

    /**
     * Combine ambience and an active formation. Weakening formations scale the ambience down; strengthening ones add
     * half of the ambience's excess over one, never dropping below the ambience alone.
     */
    public static float effectiveEnvironmentMultiplier(float ambient, float formation) {
        // Ambient is clamped to 1 to 6 and the formation to 0.5 to 16 before combining.
        float boundedAmbient = Math.max(1.0F, Math.min(1.0F + (float) AMBIENT_BONUS_CAP, ambient));
        float boundedFormation = Math.max(0.5F, Math.min(16.0F, formation));
        // Weakening formation scales ambient down with a floor of 0.5: ambient 3 with formation
        // 0.5 gives 1.5.
        if (boundedFormation < 1.0F) return Math.max(0.5F, boundedAmbient * boundedFormation);
        if (boundedFormation == 1.0F) return boundedAmbient;
        // Strengthening formation adds half the ambient excess: formation 4 with ambient 3 gives
        // 5; formation 16 with ambient 6 gives 18.5, capped at 18; formation 1.01 with ambient 6
        // gives 3.51, so ambient 6 wins.
        float resonant = boundedFormation + (boundedAmbient - 1.0F) * 0.5F;
        return Math.min(MAX_EFFECTIVE_ENVIRONMENT, Math.max(boundedAmbient, resonant));
    }

    static float scanAmbient(ServerPlayer player, ServerLevel level, State s) {
        BlockPos center = player.blockPosition();
        double bonus = 0;
        // Spirit stone blocks are counted per tier (low, medium, high, top) and capped after the
        // scan rather than summed as they are found.
        int[] batteryCounts = new int[4];
        double farmBonus = 0;
        double crystalBonus = 0;
        double lanternBonus = 0;
        int incenseSticks = 0;
        boolean seated = false;

        // Resolve the block holders once before the scan.
        AmethystClusterBlock oreLow = ModBlocks.SPIRIT_STONE_LOW_ORE.get();
        AmethystClusterBlock oreLowDeep = ModBlocks.DEEPSLATE_SPIRIT_STONE_LOW_ORE.get();
        AmethystClusterBlock oreMedium = ModBlocks.SPIRIT_STONE_MEDIUM_ORE.get();
        AmethystClusterBlock oreMediumDeep = ModBlocks.DEEPSLATE_SPIRIT_STONE_MEDIUM_ORE.get();
        AmethystClusterBlock oreHigh = ModBlocks.DEEPSLATE_SPIRIT_STONE_HIGH_ORE.get();
        AmethystClusterBlock oreTop = ModBlocks.DEEPSLATE_SPIRIT_STONE_TOP_ORE.get();
        SpiritStoneClusterBlock batteryLow = ModBlocks.SPIRIT_STONE_BLOCK_LOW.get();
        SpiritStoneClusterBlock batteryMedium = ModBlocks.SPIRIT_STONE_BLOCK_MEDIUM.get();
        SpiritStoneClusterBlock batteryHigh = ModBlocks.SPIRIT_STONE_BLOCK_HIGH.get();
        SpiritStoneClusterBlock batteryTop = ModBlocks.SPIRIT_STONE_BLOCK_TOP.get();
        Block soil = ModBlocks.SPIRITUAL_SOIL.get();
        Block jade = ModBlocks.JADE_CRYSTAL_BLOCK.get();
        Block frost = ModBlocks.FROST_CRYSTAL_BLOCK.get();
        Block ember = ModBlocks.EMBER_CRYSTAL_BLOCK.get();
        SpiritLanternBlock lantern = ModBlocks.SPIRIT_LANTERN.get();
        IncenseBurnerBlock incense = ModBlocks.SPIRIT_INCENSE_BURNER.get();
        MeditationCushionBlock cushion = ModBlocks.MEDITATION_CUSHION.get();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dy = -SCAN_RADIUS; dy <= SCAN_RADIUS; dy++) {
                for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                    pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    BlockState state = level.getBlockState(pos);
                    // Air is skipped before the category chain, which is the most common case in
                    // an open scan.
                    if (state.isAir()) continue;
                    // The else-if chain means each block counts toward at most one category, the
                    // first that matches.
                    if (state.is(oreLow) || state.is(oreLowDeep)) {
                        bonus += 0.04;
                    } else if (state.is(oreMedium) || state.is(oreMediumDeep)) {
                        bonus += 0.09;
                    } else if (state.is(oreHigh)) {
                        bonus += 0.18;
                    } else if (state.is(oreTop)) {
                        bonus += 0.35;
                    } else if (state.is(batteryLow)) {
                        batteryCounts[0]++;
                    } else if (state.is(batteryMedium)) {
                        batteryCounts[1]++;
                    } else if (state.is(batteryHigh)) {
                        batteryCounts[2]++;
                    } else if (state.is(batteryTop)) {
                        batteryCounts[3]++;
                    } else if (state.getBlock() instanceof SpiritCropBlock crop) {
                        // A mature crop adds 0.075, five times an unripe one.
                        farmBonus += crop.isMaxAge(state) ? 0.075 : 0.015;
                    } else if (state.is(soil)) {
                        farmBonus += 0.015;
                    } else if (state.is(jade) || state.is(frost) || state.is(ember)) {
                        crystalBonus += 0.10;
                    } else if (state.is(lantern)) {
                        lanternBonus += 0.03;
                    } else if (state.is(incense)) {
                        incenseSticks++;
                    } else if (state.is(cushion) && dx == 0 && dz == 0 && dy >= -1 && dy <= 0) {
                        seated = true;
                    }
                }
            }
        }
        // At most two blocks per tier count; all eight would add 0.8 + 1.6 + 3.0 + 6.0 = 11.4,
        // already above the cap of 5.
        bonus += Math.min(2, batteryCounts[0]) * 0.40;
        bonus += Math.min(2, batteryCounts[1]) * 0.80;
        bonus += Math.min(2, batteryCounts[2]) * 1.50;
        bonus += Math.min(2, batteryCounts[3]) * 3.00;
        // Group caps: farming 0.75 (fifty soil blocks or ten mature crops), crystals 0.75 (eight
        // blocks), lanterns 0.15 (five), incense six sticks for 0.9, cushion 0.25.
        bonus += Math.min(0.75, farmBonus);
        bonus += Math.min(0.75, crystalBonus);
        bonus += Math.min(0.15, lanternBonus);
        bonus += Math.min(6, incenseSticks) * 0.15;
        bonus += seated ? 0.25 : 0;

        // Natural cultivation landscapes add a fixed small bonus.
        Holder<Biome> biome = level.getBiome(center);
        // Standing in one of these three biomes adds a flat 0.75, checked at the player's block.
        if (biome.is(MartialBiomes.SPIRIT_PEAKS)
                || biome.is(MartialBiomes.CLOUDPIERCER)
                || biome.is(MartialBiomes.ASHEN_RIDGE)) {
            bonus += 0.75;
        }

        // Example: ten low ores (0.4) plus one low stone block (0.4) gives 1.8; anything past a
        // bonus of 5 is dropped.
        return 1.0f + (float) Math.min(AMBIENT_BONUS_CAP, bonus);
    }

    private static void ambientParticles(ServerPlayer player, ServerLevel level, State s, int t) {
        DustParticleOptions jade = new DustParticleOptions(0x7FE8B0, 1.1f);
        // One particle plus the whole part of ambient, e.g. 3.4 gives 4, evenly spaced on a
        // 0.8-radius ring that turns once every 80 ticks.
        int count = 1 + (int) s.ambient;
        double phase = ((t % 80) / 80.0) * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            double a = phase + i * (Math.PI * 2 / count);
            level.sendParticles(jade,
                    player.getX() + Math.cos(a) * 0.8,
                    player.getY() + 0.7 + Math.sin(t * 0.05) * 0.2,
                    player.getZ() + Math.sin(a) * 0.8,
                    1, 0.02, 0.02, 0.02, 0.0);
        }
        // tick calls this only when t is a multiple of 10, so this rod particle appears on every
        // second call.
        if (t % 20 == 0) {
            level.sendParticles(ParticleTypes.END_ROD,
                    player.getX(), player.getY() + 1.3, player.getZ(), 1, 0.15, 0.25, 0.15, 0.01);
        }
    }

    private static void surgeStartFx(ServerPlayer player, MartialData data, ServerLevel level, int lifetimeTicks) {
        CeremonyVisuals visuals = ceremonyVisuals(data);
        // Both effects live for the whole surge length, so they disappear when the countdown ends.
        TechniqueEffectEntity.spawn(level, player, visuals.sigil(), player.position(),
                player.getLookAngle(), lifetimeTicks, 2.4F);
        TechniqueEffectEntity.spawn(level, player, visuals.spiral(), player.position().add(0, 0.2, 0),
                player.getLookAngle(), lifetimeTicks, 2.2F);
    }

    private static CeremonyVisuals ceremonyVisuals(MartialData data) {
        // Covers each enum constant shown, with NONE sharing the orthodox visuals.
        return switch (data.cultivationPath) {
            case DEMONIC -> DEMONIC_CEREMONY;
            case GLUTTONY -> GLUTTONY_CEREMONY;
            case NONE, ORTHODOX -> ORTHODOX_CEREMONY;
        };
    }

    private static void surgeParticles(ServerPlayer player, ServerLevel level, State s) {
        // Progress runs from 0 to 1 as the countdown falls; Math.max(1, ...) avoids dividing by
        // zero if the total is still 0.
        double progress = 1.0 - (s.surgeTicks / (double) Math.max(1, s.surgeTotalTicks));
        double a = s.surgeTicks * 0.45;
        // The gold spiral tightens from radius 1.4 to 0.4 while rising from 0.3 to 2.3 blocks
        // above the feet.
        double r = 1.4 - progress;
        if (s.surgeTicks % 4 == 0) {
            DustParticleOptions gold = new DustParticleOptions(0xFFE08A, 1.3f);
            level.sendParticles(gold,
                    player.getX() + Math.cos(a) * r,
                    player.getY() + 0.3 + progress * 2.0,
                    player.getZ() + Math.sin(a) * r,
                    1, 0.02, 0.02, 0.02, 0.0);
        }
        // Rod bursts every 20 remaining ticks grow from 1 to 4 particles as progress approaches 1.
        if (s.surgeTicks % 20 == 0) {
            level.sendParticles(ParticleTypes.END_ROD,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    1 + (int)(progress * 3), 0.3, 0.5, 0.3, 0.03);
        }
    }

    // ---- inventory helpers ------------------------------------------------------

    private static int countItems(Player player, Item item) {
        // Sums whole stacks whose item is identical to the given one, across every inventory slot.
        int total = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == item) total += stack.getCount();
        }
        return total;
    }

    private static void consumeItems(ServerPlayer player, Item item, int amount) {
        // Takes from slots in index order and stops once the amount is met; if fewer exist it
        // takes what is there, so callers count first.
        int remaining = amount;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == item) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
        }
    }

    private static void consumeHeartDemonShards(ServerPlayer player, int amount) {
        // Uses the same usability filter as countHeartDemonShards, so unusable shards are neither
        // counted nor taken.
        int remaining = amount;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(ModItems.HEART_DEMON_SHARD.get())
                    && HeartDemonShardItem.isUsableBy(stack, player)) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
        }
    }

    private static void meditationDenied(
            ServerPlayer player, Object stateToken, String messageKey) {
        // All denials share the activation key and warning priority; the token distinguishes the
        // reason.
        PlayerFeedback.status(player, MEDITATION_ACTIVATION_FEEDBACK, stateToken,
                PlayerFeedback.Priority.WARNING, Component.translatable(messageKey));
    }

    private static void meditationState(
            ServerPlayer player, Object stateToken,
            PlayerFeedback.Priority priority, String messageKey) {
        // Start and stop messages share this key; callers pass the priority.
        PlayerFeedback.status(player, MEDITATION_STATE_FEEDBACK, stateToken,
                priority, Component.translatable(messageKey));
    }

    private static void breakthroughCountdown(
            ServerPlayer player, State state, boolean beginning) {
        // Four wordings: major or minor surge, each with a start line and a running line.
        String key = state.majorSurge
                ? beginning ? "message.martialarts.breakthrough_begins" : "message.martialarts.breakthrough_surge"
                : beginning ? "message.martialarts.minor_breakthrough_begins"
                        : "message.martialarts.minor_breakthrough_surge";
        // The countdown runs against the surge's ready game tick.
        PlayerFeedback.cooldownTicks(player, BREAKTHROUGH_COUNTDOWN_FEEDBACK,
                state.surgeReadyAtGameTick, PlayerFeedback.Priority.PROGRESS,
                seconds -> Component.translatable(key, seconds));
    }

    private static void breakthroughRequirement(
            ServerPlayer player, Object stateToken, String messageKey, Object... arguments) {
        // Every requirement message is a warning under one key; extra arguments fill the
        // translation, such as counts and the stone name.
        PlayerFeedback.status(player, BREAKTHROUGH_REQUIREMENT_FEEDBACK, stateToken,
                PlayerFeedback.Priority.WARNING, Component.translatable(messageKey, arguments));
    }
}
