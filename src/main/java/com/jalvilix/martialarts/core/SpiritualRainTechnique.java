/*
 * Tracks a per-player Spiritual Rain channel in a static map keyed by UUID. setHeld acts as a
 * heartbeat that keeps the channel alive for a short grace window. tick, run per player, spends
 * energy once per pulse to advance spirit crops in a circle around the player and emits rain
 * particles and sound. tick also rolls, at intervals, a chance to comprehend the technique while
 * the player formally meditates under open rain. Crop scanning resumes from a stored cursor, so
 * large radii are covered over several pulses; clear and clearAll drop state explicitly.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.block.SpiritCropBlock;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;

/** Crop-growing rain technique, channeled while the technique is held. */
public final class SpiritualRainTechnique {
  private static final PlayerFeedback.FeedbackKey DEPLETED_FEEDBACK =
      PlayerFeedback.key("spiritual_rain", "depleted");
  /**
   * Each setHeld pushes intentUntil 12 ticks ahead, so held state must be resent more often than
   * that or the channel lapses and tick discards it.
   */
  public static final int HEARTBEAT_GRACE_TICKS = 12;
  public static final int PULSE_INTERVAL_TICKS = 20;
  public static final int ENERGY_PER_PULSE = 5;

  // Crop scanning is bounded per pulse by column count and growth attempts.
  public static final int COLUMNS_PER_PULSE = 16;
  public static final int MAX_GROWTH_ATTEMPTS = 4;
  public static final int VERTICAL_MIN = -2;
  public static final int VERTICAL_MAX = 3;
  public static final int DEPLETION_COOLDOWN_TICKS = 60;

  // Comprehension is rolled once every 5 seconds.
  private static final int INSIGHT_INTERVAL_TICKS = 100;
  /**
   * Entries are created by setHeld and removed by tick once both the heartbeat and any depletion
   * cooldown have lapsed, or at once when channeling becomes invalid.
   */
  private static final Map<UUID, State> STATES = new HashMap<>();

  private SpiritualRainTechnique() {}

  private static final class State {
    /**
     * All three times start at Long.MIN_VALUE, so a fresh state reads as lapsed, due for a pulse
     * and not depleted.
     */
    private long intentUntil = Long.MIN_VALUE;
    private long nextPulseAt = Long.MIN_VALUE;
    private long depletedUntil = Long.MIN_VALUE;
    private int slot = -1;
    /**
     * Index into the square of offsets around the player; it is carried between pulses and wrapped
     * after each scan.
     */
    private int scanCursor;
    /**
     * Only feeds emitRain's every-fourth-pulse sound rule.
     */
    private int pulseCount;
  }

  public static boolean hasComprehended(MartialData data) {
    return data.techniqueMasteryXp.containsKey(
        TechniqueMastery.key(ImmortalTechnique.SPIRITUAL_RAIN));
  }

  public static int radius(MartialData data) {
    return radiusForTier(TechniqueMastery.tier(data, TechniqueMastery.key(ImmortalTechnique.SPIRITUAL_RAIN)));
  }

  public static int radiusForTier(TechniqueMastery.Tier tier) {
    return switch (tier) {
      case ENTRY -> 3;
      case SMALL_SUCCESS -> 4;
      case GREAT_SUCCESS -> 5;
      case PERFECTION -> 6;
    };
  }

  /** Chance per insight roll to comprehend the technique, capped at 4%. */
  public static double comprehensionChance(int comprehensionLevel) {
    // Levels below 1 count as 1 (0.0088). Level 10 gives 0.008 + 0.008 = 0.016; level 40 reaches
    // the 0.04 cap.
    int comprehension = Math.max(1, comprehensionLevel);
    return Math.min(0.04, 0.008 + comprehension * 0.0008);
  }

  public static boolean setHeld(ServerPlayer player, int slot) {
    MartialData data = MartialData.get(player);
    if (!canChannel(player, data, slot)) {
      clear(player);
      return false;
    }
    long now = player.level().getGameTime();
    State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
    // During the depletion cooldown the heartbeat is refused and the state is left untouched, so
    // the cooldown cannot be skipped by re-holding.
    if (now < state.depletedUntil) return false;
    // Only a lapsed channel resets nextPulseAt to now, which makes the first pulse fire on the
    // next tick; repeated heartbeats keep the existing schedule, so holding never speeds up
    // pulses.
    boolean restarting = now > state.intentUntil;
    state.slot = slot;
    state.intentUntil = now + HEARTBEAT_GRACE_TICKS;
    if (restarting) state.nextPulseAt = now;
    Cultivation.interrupt(player, false);
    return true;
  }

  public static boolean isChanneling(ServerPlayer player, MartialData data) {
    State state = STATES.get(player.getUUID());
    if (state == null) return false;
    long now = player.level().getGameTime();
    return now <= state.intentUntil
        && now >= state.depletedUntil
        && canChannel(player, data, state.slot);
  }

  public static boolean tick(ServerPlayer player, MartialData data) {
    boolean dirty = tickRainInsight(player, data);
    State state = STATES.get(player.getUUID());
    if (state == null) return dirty;
    long now = player.level().getGameTime();
    // A lapsed state is kept while the depletion cooldown runs, so that setHeld can still refuse
    // during it.
    if (now > state.intentUntil) {
      if (now >= state.depletedUntil) STATES.remove(player.getUUID());
      return dirty;
    }
    if (!canChannel(player, data, state.slot)) {
      STATES.remove(player.getUUID());
      return dirty;
    }
    if (now < state.nextPulseAt) return dirty;
    // The next pulse is scheduled before the energy check, so a failed pulse also waits a full
    // interval.
    state.nextPulseAt = now + PULSE_INTERVAL_TICKS;
    if (data.energy < ENERGY_PER_PULSE) {
      // Setting intentUntil to MIN_VALUE ends the channel at once; depletedUntil then blocks
      // setHeld for 60 ticks.
      state.intentUntil = Long.MIN_VALUE;
      state.depletedUntil = now + DEPLETION_COOLDOWN_TICKS;
      PlayerFeedback.transition(player, DEPLETED_FEEDBACK, state.depletedUntil,
          PlayerFeedback.Priority.WARNING,
          Component.translatable("message.martialarts.spiritual_rain_depleted"));
      return dirty;
    }
    data.energy -= ENERGY_PER_PULSE;
    dirty = true;
    if (player.level() instanceof ServerLevel level) {
      int successes = growLoadedCrops(level, player.blockPosition(), radius(data), state);
      // Post-increment passes the old count, so the very first pulse (0) always plays the rain
      // sound.
      emitRain(level, player, radius(data), state.pulseCount++, successes);
      if (successes > 0 && TechniqueMastery.recordSpiritualRain(player, successes)) dirty = true;
    }
    return dirty;
  }

  /** Formal meditation under open rain may grant comprehension of the technique. */
  private static boolean tickRainInsight(ServerPlayer player, MartialData data) {
    // The modulo on tickCount limits the roll to one tick in every 100.
    if (hasComprehended(data)
        || !data.cultivationLearned
        || player.tickCount % INSIGHT_INTERVAL_TICKS != 0
        || !player.isAlive()
        || player.isSpectator()
        || !Cultivation.isFormallyMeditating(player, data)
        || !(player.level() instanceof ServerLevel level)) {
      return false;
    }
    if (SmallWorldType.isSmallWorld(level.dimension())) return false;
    if (!level.canSeeSky(player.blockPosition()) || !level.isRainingAt(player.blockPosition())) {
      return false;
    }
    if (player.getRandom().nextDouble() >= comprehensionChance(data.comprehensionLevel)) {
      return false;
    }

    // Storing zero XP is what marks comprehension, because hasComprehended only checks that the
    // key is present.
    data.techniqueMasteryXp.put(TechniqueMastery.key(ImmortalTechnique.SPIRITUAL_RAIN), 0);
    player.sendSystemMessage(Component.translatable("message.martialarts.spiritual_rain_comprehended"));
    level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.15,
        player.getZ(), 36, 0.65, 0.7, 0.65, 0.08);
    level.sendParticles(ParticleTypes.FALLING_WATER, player.getX(), player.getY() + 2.4,
        player.getZ(), 48, 1.4, 0.35, 1.4, 0.02);
    level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
        SoundSource.PLAYERS, 1f, 1.35f);
    return true;
  }

  private static boolean canChannel(ServerPlayer player, MartialData data, int slot) {
    return player.isAlive()
        && !player.isSpectator()
        && ImmortalTechnique.SPIRITUAL_RAIN.unlockedFor(data)
        && slot >= 0
        && slot < 4
        && data.assignedImmortalTechnique(slot) == ImmortalTechnique.SPIRITUAL_RAIN
        && !LegendaryArtifactRuntime.blocksAllActions(player)
        && !LegendaryArtifactRuntime.blocksTechnique(player, ImmortalTechnique.SPIRITUAL_RAIN);
  }

  /** Only spirit crops that have not reached their maximum age are supported. */
  public static boolean isSupportedCrop(BlockState state) {
    return state.getBlock() instanceof SpiritCropBlock crop && !crop.isMaxAge(state);
  }

  private static int growLoadedCrops(ServerLevel level, BlockPos center, int radius, State state) {
    // Radius 3 gives diameter 7 and 49 offsets; the circle test below keeps 29 of them as columns.
    int diameter = radius * 2 + 1;
    int offsetCount = diameter * diameter;
    int inspectedOffsets = 0;
    int inspectedColumns = 0;
    int attempts = 0;
    int successes = 0;
    BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
    // A pulse stops after one full pass over the offsets, 16 in-circle columns, or 4 crops tried,
    // whichever comes first.
    while (inspectedOffsets < offsetCount
        && inspectedColumns < COLUMNS_PER_PULSE
        && attempts < MAX_GROWTH_ATTEMPTS) {
      // Index to offset, radius 3: index 0 gives dx = -3, dz = -3, which lies outside the circle
      // (18 > 9). It counts toward the pass but not toward the columns.
      int offsetIndex = Math.floorMod(state.scanCursor++, offsetCount);
      inspectedOffsets++;
      int dx = offsetIndex % diameter - radius;
      int dz = offsetIndex / diameter - radius;
      if (dx * dx + dz * dz > radius * radius) continue;

      inspectedColumns++;
      sample.set(center.getX() + dx, center.getY(), center.getZ() + dz);
      // Unloaded or out-of-border columns still use up the per-pulse column budget.
      if (!level.hasChunkAt(sample) || !level.getWorldBorder().isWithinBounds(sample)) continue;
      // Six heights, from two below to three above the player's block.
      for (int dy = VERTICAL_MIN; dy <= VERTICAL_MAX; dy++) {
        sample.setY(center.getY() + dy);
        if (level.isOutsideBuildHeight(sample)) continue;
        BlockState cropState = level.getBlockState(sample);
        if (!isSupportedCrop(cropState)) continue;
        SpiritCropBlock crop = (SpiritCropBlock) cropState.getBlock();
        // A try counts toward the limit whether or not the crop actually grows.
        attempts++;
        if (crop.attemptSpiritualRainGrowth(level, sample, cropState, level.getRandom())) {
          successes++;
          level.sendParticles(ParticleTypes.HAPPY_VILLAGER, sample.getX() + 0.5,
              sample.getY() + 0.45, sample.getZ() + 0.5, 4, 0.18, 0.16, 0.18, 0.0);
        }
        // Only the first supported crop in a column is tried.
        break;
      }
    }
    // Wrapping keeps the cursor bounded; floorMod also re-maps it if the radius changed since the
    // last pulse.
    state.scanCursor = Math.floorMod(state.scanCursor, offsetCount);
    return successes;
  }

  private static void emitRain(ServerLevel level, ServerPlayer player, int radius,
      int pulseCount, int successes) {
    // Particle spread scales with radius but never drops below 0.8; radius 3 gives 1.65.
    level.sendParticles(ParticleTypes.FALLING_WATER, player.getX(), player.getY() + 2.8,
        player.getZ(), 18, Math.max(0.8, radius * 0.55), 0.35,
        Math.max(0.8, radius * 0.55), 0.03);
    level.sendParticles(ParticleTypes.SPLASH, player.getX(), player.getY() + 0.1, player.getZ(),
        8, Math.max(0.6, radius * 0.45), 0.08, Math.max(0.6, radius * 0.45), 0.0);
    // Sound plays on any successful growth, at higher volume, or otherwise quietly on every fourth
    // pulse.
    if (successes > 0 || pulseCount % 4 == 0) {
      level.playSound(null, player.blockPosition(), SoundEvents.WEATHER_RAIN, SoundSource.PLAYERS,
          successes > 0 ? 0.38f : 0.22f, 1.35f);
    }
  }

  public static void clear(ServerPlayer player) {
    STATES.remove(player.getUUID());
  }

  public static void clearAll() {
    STATES.clear();
  }
}
