/*
 * Sorts entities into four factions and decides whether two entities are allies or whether an
 * attacker should be hostile to a target. factionOf tests fixed entity types first, then bandit
 * membership, then village residency, and only then a player's true path; areAllies and
 * isHostileTo both build on it. When a ServerPlayer is judged by a living observer, the player's
 * faction comes from the path that observer perceives rather than the true path, so different NPCs
 * can judge the same player differently. No state is kept.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.MartialData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class NpcFactionPolicy {
    /**
     * NONE never makes two entities allies, and NONE attackers are never hostile.
     */
    public enum Faction {
        NONE,
        ORTHODOX,
        BANDIT,
        DEMONIC
    }

    private NpcFactionPolicy() {
    }

    /**
     * The first matching check wins, so a demonic type stays DEMONIC even if it would also pass
     * the bandit or village tests. Players are reached only after those tests fail. Anything else
     * is NONE.
     */
    public static Faction factionOf(Entity entity) {
        if (entity instanceof DemonicCultivatorEntity || entity instanceof DemonicMerchantEntity) {
            return Faction.DEMONIC;
        }
        if (BanditFaction.isMember(entity)) {
            return Faction.BANDIT;
        }
        if (GuardEntity.isProtectedVillageResident(entity)) {
            return Faction.ORTHODOX;
        }
        if (entity instanceof Player player) {
            return actualPlayerFaction(player);
        }
        return Faction.NONE;
    }

    /**
     * The player's true allegiance, taken from their actual path rather than
     * from what an observer perceives.
     */
    public static Faction actualPlayerFaction(Player player) {
        MartialData data = MartialData.get(player);
        // Both NONE and GLUTTONY map to Faction.NONE, so such players are allied with nobody.
        return switch (AuraAlignmentService.truePath(data)) {
            case ORTHODOX -> Faction.ORTHODOX;
            case DEMONIC -> Faction.DEMONIC;
            case NONE, GLUTTONY -> Faction.NONE;
        };
    }

    /**
     * Whether the observer should avoid the living entity as a bandit or demonic
     * threat; players are judged by how the observer perceives them.
     */
    public static boolean isOrthodoxAvoidanceThreat(LivingEntity observer, LivingEntity living) {
        if (observer == null || living == null || observer == living) {
            return false;
        }
        // Only a ServerPlayer is judged by perception; any other Player falls through to factionOf
        // and its true path.
        Faction perceived = living instanceof ServerPlayer player
                ? perceivedPlayerFaction(player, observer) : factionOf(living);
        return perceived == Faction.BANDIT || perceived == Faction.DEMONIC;
    }

    /**
     * Compares true factions, not perceived ones, so a demonic player whom observers perceive as
     * orthodox is still allied with demonic NPCs.
     */
    public static boolean areAllies(Entity first, Entity second) {
        if (first == null || second == null || first == second) {
            return false;
        }
        Faction faction = factionOf(first);
        return faction != Faction.NONE && faction == factionOf(second);
    }

    public static boolean isHostileTo(Entity attacker, LivingEntity target) {
        // Allies are ruled out first, so same-faction pairs are never hostile, whatever a disguise
        // shows.
        if (attacker == null || target == null || attacker == target || areAllies(attacker, target)) {
            return false;
        }
        Faction attackerFaction = factionOf(attacker);
        // Perception is used only when the target is a ServerPlayer and the attacker is living;
        // otherwise the target's true faction is used.
        Faction targetFaction = target instanceof ServerPlayer player && attacker instanceof LivingEntity observer
                ? perceivedPlayerFaction(player, observer) : factionOf(target);
        // Demonic attackers strike any player not perceived as demonic, including NONE, but strike
        // non-players only if they are orthodox. For example, a demonic cultivator against a
        // bandit NPC gives false.
        if (attackerFaction == Faction.DEMONIC) {
            return target instanceof Player ? targetFaction != Faction.DEMONIC : targetFaction == Faction.ORTHODOX;
        }
        // Orthodox attackers strike players only when perceived as demonic, but strike bandit or
        // demonic non-players.
        if (attackerFaction == Faction.ORTHODOX) {
            if (target instanceof Player) {
                return targetFaction == Faction.DEMONIC;
            }
            return targetFaction == Faction.BANDIT || targetFaction == Faction.DEMONIC;
        }
        // Bandits strike players not perceived as demonic and never strike non-players; every
        // other case ends as not hostile.
        if (attackerFaction == Faction.BANDIT && target instanceof Player) {
            return targetFaction != Faction.DEMONIC;
        }
        return false;
    }

    private static Faction perceivedPlayerFaction(ServerPlayer player, LivingEntity observer) {
        return switch (AuraAlignmentService.perceivedPath(player, observer)) {
            case ORTHODOX -> Faction.ORTHODOX;
            case DEMONIC -> Faction.DEMONIC;
            case NONE, GLUTTONY -> Faction.NONE;
        };
    }
}
