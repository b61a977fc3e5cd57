/*
 * Drives the creative-flight attribute from three transient modifiers. The foundation modifier
 * adds +1 while the player is alive and has learned cultivation at REQUIRED_REALM or above. The
 * wings modifier adds +1 and is toggled by setWingsFlight. The suppression modifier multiplies the
 * total by (1 − 1) = 0 when movement is suppressed or a market ward blocks flight. reconcile
 * re-derives the foundation and suppression modifiers from current state, initialize first resets
 * an older direct wings grant, and clear removes all three. Whenever flight may have been taken
 * away, a player still flagged flying without mayFly is grounded.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.worldgen.settlement.MarketWardService;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * Flight granted by the foundation realm and by Phoenix wings is kept as
 * separate transient modifiers on the creative-flight attribute, with a third
 * modifier that suppresses flight altogether.
 */
public final class FoundationFlightState {
    public static final int REQUIRED_REALM = 2;
    public static final float DEFAULT_FLY_SPEED = 0.05F;
    public static final float WINGS_FLY_SPEED = 0.08F;

    private static final Identifier FOUNDATION_ID = Identifier.fromNamespaceAndPath("martialarts", "foundation_flight");
    private static final Identifier WINGS_ID = Identifier.fromNamespaceAndPath("martialarts", "phoenix_wings_flight");
    private static final Identifier SUPPRESSION_ID = Identifier.fromNamespaceAndPath("martialarts", "flight_suppression");

    private FoundationFlightState() {}

    public static boolean unlocked(MartialData data) {
        return data.cultivationLearned && data.realm >= REQUIRED_REALM;
    }

    /**
     * Repeated calls are cheap and stable: setModifier only adds or removes when the current
     * presence differs from the wanted one. Players without the attribute are skipped.
     */
    public static void reconcile(ServerPlayer player, MartialData data, boolean movementSuppressed) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flight == null) return;

        setModifier(flight, FOUNDATION_ID, player.isAlive() && unlocked(data), 1.0, AttributeModifier.Operation.ADD_VALUE);
        boolean suppressed = movementSuppressed || MarketWardService.blocksFlight(player);
        setModifier(flight, SUPPRESSION_ID, suppressed, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Runs after both modifiers are settled, so the mayFly check sees the new total. For
        // example, dying drops the foundation +1 and then grounds an airborne player.
        stopIllegalActiveFlight(player);
    }

    public static void initialize(ServerPlayer player, MartialData data, boolean movementSuppressed) {
        // Must run before reconcile, so a stale direct mayfly grant is gone before the
        // attribute-based flight is evaluated.
        migrateLegacyWingsGrant(player);
        reconcile(player, data, movementSuppressed);
        // Outside creative/spectator, the player never starts out actively flying.
        if (!hasNativeFlightMode(player) && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    public static void setWingsFlight(ServerPlayer player, boolean active) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flight == null) return;
        setModifier(flight, WINGS_ID, active, 1.0, AttributeModifier.Operation.ADD_VALUE);
        // Grounding runs only on removal. If the foundation modifier still grants flight, mayFly
        // stays true and flying continues.
        if (!active) stopIllegalActiveFlight(player);
    }

    /**
     * Reports only whether the wings modifier is present, even when suppression zeroes the total.
     */
    public static boolean ownsWingsFlight(ServerPlayer player) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        return flight != null && flight.getModifier(WINGS_ID) != null;
    }

    /**
     * Grounds any player outside creative and spectator who is flagged flying, without consulting
     * mayFly, because every modifier has just been removed.
     */
    public static void clear(ServerPlayer player) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flight != null) {
            flight.removeModifier(FOUNDATION_ID);
            flight.removeModifier(WINGS_ID);
            flight.removeModifier(SUPPRESSION_ID);
        }
        if (!hasNativeFlightMode(player) && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    /**
     * Brings one modifier to the requested presence. A modifier that is already present keeps its
     * old amount and operation; a new value takes effect only after a removal. Transient modifiers
     * are not saved with the player, so they have to be rebuilt through initialize and reconcile.
     */
    private static void setModifier(AttributeInstance instance, Identifier id, boolean active,
                                    double amount, AttributeModifier.Operation operation) {
        boolean present = instance.getModifier(id) != null;
        if (present == active) return;
        if (present) instance.removeModifier(id);
        if (active) instance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static void stopIllegalActiveFlight(ServerPlayer player) {
        if (!player.mayFly() && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    private static void migrateLegacyWingsGrant(ServerPlayer player) {
        if (hasNativeFlightMode(player)) return;

        Abilities abilities = player.getAbilities();
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        // An attribute value above 0.5 is treated as flight being granted.
        boolean hasAttributeFlight = flight != null && flight.getValue() > 0.5;
        // Fly speed is a float, so it is compared within a 0.0001 tolerance. The reset happens
        // only if the direct mayfly flag is set or no attribute flight exists; a player with
        // attribute flight and mayfly already false keeps the speed.
        boolean wingsSpeedResidue = Math.abs(abilities.getFlyingSpeed() - WINGS_FLY_SPEED) < 0.0001F;
        // A leftover wings fly speed marks an older direct ability grant; reset
        // it to the default abilities.
        if (wingsSpeedResidue && (abilities.mayfly || !hasAttributeFlight)) {
            abilities.mayfly = false;
            abilities.flying = false;
            abilities.setFlyingSpeed(DEFAULT_FLY_SPEED);
            player.onUpdateAbilities();
        }
    }

    /**
     * Creative and spectator grant flight through the game mode, so these players are never
     * grounded or migrated here.
     */
    private static boolean hasNativeFlightMode(ServerPlayer player) {
        GameType gameType = player.gameMode.getGameModeForPlayer();
        return gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
    }
}
