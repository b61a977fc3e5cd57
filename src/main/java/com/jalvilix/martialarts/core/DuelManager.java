package com.jalvilix.martialarts.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The duel system: a two-player bout.
 *
 * <p>Flow: a challenge is sent (60s to accept). On accept the duel begins with a 3-second
 * countdown, during which neither may strike, then a bout between the paired duellists only.
 * Drifting too far apart ends the bout as a draw. All duel state is held in memory and does
 * not survive a restart.
 */
public final class DuelManager {
  /**
   * At 20 ticks per second, this is 1200 ticks, or 60 seconds.
   */
  private static final int CHALLENGE_TICKS = 20 * 60;
  private static final int COUNTDOWN_TICKS = 20 * 3;
  /**
   * A live bout tolerates 64 blocks, while challenge and accept require 40 or fewer. A bout
   * therefore starts with room to drift.
   */
  private static final double MAX_DISTANCE = 64.0;
  public static final float END_THRESHOLD = 2.0f;

  private record Challenge(UUID challenger, long expiresAt) {
  }

  /**
   * One instance is stored under both players' UUIDs, so both see the same countdown.
   */
  private static final class Duel {
    final UUID a, b;
    int countdown = COUNTDOWN_TICKS;

    Duel(UUID a, UUID b) {
      this.a = a;
      this.b = b;
    }

    boolean involves(UUID p) {
      return a.equals(p) || b.equals(p);
    }

    /**
     * Any UUID other than `a`, including a stranger's, yields `a`.
     */
    UUID other(UUID p) {
      return a.equals(p) ? b : a;
    }
  }

  /// challenged player -> pending challenge
  private static final Map<UUID, Challenge> CHALLENGES = new HashMap<>();
  private static final Map<UUID, Duel> DUELS = new HashMap<>();

  private DuelManager() {
  }

  /**
   * True only once the duel has gone live (countdown spent) and only between the paired
   * duellists.
   */
  public static boolean isOpponent(ServerPlayer a, ServerPlayer b) {
    var duel = DUELS.get(a.getUUID());
    // Without the self check, a player would count as their own opponent, since involves(a) is
    // true.
    return duel != null && duel.countdown <= 0 && duel.involves(b.getUUID()) &&
        !a.getUUID().equals(b.getUUID());
  }

  /**
   * True while the paired duellists are still in the countdown.
   */
  public static boolean isCountingDown(ServerPlayer a, ServerPlayer b) {
    var duel = DUELS.get(a.getUUID());
    return duel != null && duel.countdown > 0 && duel.involves(b.getUUID()) &&
        !a.getUUID().equals(b.getUUID());
  }

  public static boolean isDueling(ServerPlayer player) {
    return DUELS.containsKey(player.getUUID());
  }

  public static ServerPlayer opponentOf(ServerPlayer player) {
    var duel = DUELS.get(player.getUUID());
    if (duel == null) return null;
    return player.level().getServer().getPlayerList().getPlayer(duel.other(player.getUUID()));
  }

  /**
   * Returns 1 on success and 0 on refusal. A target holds one pending challenge: an expired one,
   * or one from the same challenger, is replaced with a fresh expiry.
   */
  public static int challenge(ServerPlayer challenger, ServerPlayer target) {
    if (challenger == target) {
      challenger.sendSystemMessage(Component.translatable("message.martialarts.duel_self"));
      return 0;
    }
    if (isDueling(challenger) || isDueling(target)) {
      challenger.sendSystemMessage(Component.translatable("message.martialarts.duel_busy"));
      return 0;
    }
    // Comparing levels first keeps distanceTo from measuring across dimensions.
    if (challenger.level() != target.level() || challenger.distanceTo(target) > 40.0f) {
      challenger.sendSystemMessage(Component.translatable("message.martialarts.duel_too_far"));
      return 0;
    }
    var open = CHALLENGES.get(target.getUUID());
    if (open != null && open.expiresAt() >= challenger.level().getGameTime() &&
        !open.challenger().equals(challenger.getUUID())) {
      challenger.sendSystemMessage(Component.translatable("message.martialarts.duel_busy"));
      return 0;
    }
    CHALLENGES.put(target.getUUID(),
        new Challenge(challenger.getUUID(), challenger.level().getGameTime() + CHALLENGE_TICKS));
    challenger.sendSystemMessage(Component.translatable("message.martialarts.duel_sent",
        target.getDisplayName()));
    target.sendSystemMessage(Component.translatable("message.martialarts.duel_received",
        challenger.getDisplayName()));
    return 1;
  }

  public static int accept(ServerPlayer target) {
    // The challenge is consumed even when accepting fails. The conditions are checked again
    // because they may have changed during the wait.
    var challenge = CHALLENGES.remove(target.getUUID());
    if (challenge == null || challenge.expiresAt() < target.level().getGameTime()) {
      target.sendSystemMessage(Component.translatable("message.martialarts.duel_none"));
      return 0;
    }
    var challenger = target.level().getServer().getPlayerList().
        getPlayer(challenge.challenger());
    if (challenger == null || isDueling(challenger) || isDueling(target) ||
        challenger.level() != target.level() ||
        challenger.distanceTo(target) > 40.0f) {
      target.sendSystemMessage(Component.translatable("message.martialarts.duel_none"));
      return 0;
    }
    // A starting duel interrupts any cultivation in progress on both sides.
    Cultivation.interrupt(challenger, false);
    Cultivation.interrupt(target, false);
    var duel = new Duel(challenger.getUUID(), target.getUUID());
    // Registered under both keys so lookups from either side succeed.
    DUELS.put(duel.a, duel);
    DUELS.put(duel.b, duel);
    return 1;
  }

  public static int decline(ServerPlayer target) {
    var challenge = CHALLENGES.remove(target.getUUID());
    if (challenge == null) {
      target.sendSystemMessage(Component.translatable("message.martialarts.duel_none"));
      return 0;
    }
    target.sendSystemMessage(Component.translatable("message.martialarts.duel_declined_you"));
    var challenger = target.level().getServer().getPlayerList().
        getPlayer(challenge.challenger());
    if (challenger != null) {
      challenger.sendSystemMessage(Component.translatable("message.martialarts.duel_declined",
          target.getDisplayName()));
    }
    return 1;
  }

  public static int forfeit(ServerPlayer player) {
    var duel = DUELS.get(player.getUUID());
    if (duel == null) {
      player.sendSystemMessage(Component.translatable("message.martialarts.duel_none"));
      return 0;
    }
    var opponent = player.level().getServer().getPlayerList().getPlayer(duel.other(
        player.getUUID()));
    // The forfeiting player is the loser. If the opponent is offline, the winner name is null and
    // end broadcasts a draw.
    end(duel, player.level().getServer(), opponent != null ? opponent.getDisplayName() : null,
        player.getDisplayName(), "message.martialarts.duel_forfeit", false);
    return 1;
  }

  /**
   * Ends the duel with a win by strike and restores both duellists.
   */
  public static void endByStrike(ServerPlayer winner, ServerPlayer loser) {
    var duel = DUELS.get(winner.getUUID());
    if (duel == null) return;
    end(duel, winner.level().getServer(), winner.getDisplayName(), loser.getDisplayName(),
        "message.martialarts.duel_won", true);
  }

  /**
   * Ends the duel as a draw when a third party interferes, with no winner and no restore.
   */
  public static void endByInterference(ServerPlayer victim) {
    var duel = DUELS.get(victim.getUUID());
    if (duel == null) return;
    end(duel, victim.level().getServer(), null, null, "message.martialarts.duel_draw", false);
  }

  /** A duellist who dies is a loser. */
  public static void endByDeath(ServerPlayer dead) {
    var duel = DUELS.get(dead.getUUID());
    if (duel == null) return;
    var opponent = dead.level().getServer().getPlayerList().getPlayer(duel.other(
        dead.getUUID()));
    end(duel, dead.level().getServer(), opponent != null ? opponent.getDisplayName() : null,
        dead.getDisplayName(), "message.martialarts.duel_won", false);
  }

  public static void onLogout(ServerPlayer player) {
    // Drops challenges addressed to the player and those the player sent.
    CHALLENGES.remove(player.getUUID());
    CHALLENGES.values().removeIf(c -> c.challenger().equals(player.getUUID()));
    var duel = DUELS.get(player.getUUID());
    if (duel == null) return;
    var opponent = player.level().getServer().getPlayerList().getPlayer(duel.other(
        player.getUUID()));
    // Leaving a bout counts as a defeat.
    end(duel, player.level().getServer(), opponent != null ? opponent.getDisplayName() : null,
        player.getDisplayName(), "message.martialarts.duel_won", false);
  }

  /** Countdown feedback, distance check and challenge expiry. */
  public static void tick(MinecraftServer server) {
    // The copy allows end to remove entries while looping. Duel uses identity equality, so the set
    // holds each bout once and each ticks once.
    for (var duel : new HashSet<>(DUELS.values())) {
      var a = server.getPlayerList().getPlayer(duel.a);
      var b = server.getPlayerList().getPlayer(duel.b);
      // A missing duellist removes the bout silently: no broadcast and no clearing of
      // UltimateState.
      if (a == null || b == null) {
        DUELS.remove(duel.a);
        DUELS.remove(duel.b);
        continue;
      }
      if (duel.countdown > 0) {
        // The countdown belongs to BOTH duellists: mirror each step to both clients.
        if (duel.countdown % 20 == 0) {
          var number = Component.literal(String.valueOf(duel.countdown / 20));
          var token = new DuelFeedbackToken(duel, duel.countdown);
          duelFeedback(a, "countdown", token, number);
          duelFeedback(b, "countdown", token, number);
          // A null player plays the sound to everyone nearby, so one sound at `a` serves both
          // duellists.
          a.level().playSound(null, a.getX(), a.getY(), a.getZ(),
              SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 1.0f, 1.2f);
        }
        duel.countdown--;
        if (duel.countdown == 0) {
          var fight = Component.translatable("message.martialarts.duel_fight");
          var token = new DuelFeedbackToken(duel, 0);
          duelFeedback(a, "fight", token, fight);
          duelFeedback(b, "fight", token, fight);
          a.level().playSound(null, a.getX(), a.getY(), a.getZ(),
              SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 1.0f, 1.6f);
        }
      } else {
        // Drifting too far apart, or into another level, ends the duel as a draw.
        if (a.tickCount % 20 == 0) {
          if (a.level() != b.level() || a.distanceTo(b) > MAX_DISTANCE) {
            end(duel, server, null, null, "message.martialarts.duel_draw", false);
          }
        }
      }
    }
    if (!CHALLENGES.isEmpty()) {
      long now = server.overworld().getGameTime();
      CHALLENGES.values().removeIf(c -> c.expiresAt() < now);
    }
  }

  private static void duelFeedback(ServerPlayer player, String subject, Object token,
      Component message) {
    PlayerFeedback.transition(player, PlayerFeedback.key("duel", subject), token,
        PlayerFeedback.Priority.CRITICAL, message);
  }

  /// The stable duel identity makes opponent-side countdown feedback a distinct transition,
  /// while the phase separates the repeated countdown from the one-time FIGHT step.
  private record DuelFeedbackToken(Duel duel, int phase) {
  }

  private static void end(Duel duel, MinecraftServer server, Component winnerName,
      Component loserName, String key, boolean restore) {
    // Both entries are removed first, so isDueling is already false during restore and the
    // broadcast.
    DUELS.remove(duel.a);
    DUELS.remove(duel.b);
    for (var id : new UUID[]{duel.a, duel.b}) {
      var p = server.getPlayerList().getPlayer(id);
      // Offline or dying players get neither restore nor UltimateState clearing.
      if (p == null || p.isDeadOrDying()) continue;
      if (restore) {
        // Restore body health, stamina and energy.
        BodyHealthService.restoreBoth(p);
        var data = MartialData.get(p);
        data.stamina = data.maxStamina();
        data.energy = data.maxEnergy();
        MartialData.sync(p);
      }
      UltimateState.clear(p);
    }
    // Without both names, the draw message is sent whatever `key` was passed. The broadcast
    // reaches every player on the server.
    var message = winnerName != null && loserName != null ?
        Component.translatable(key, winnerName, loserName) :
        Component.translatable("message.martialarts.duel_draw");
    server.getPlayerList().broadcastSystemMessage(message, false);
  }
}
