/*
 * Decides whether a puppet may join a fight by sharing a fixed command capacity of 8 among the
 * owner's puppets. canInitiateCombat gathers the owner's registered puppets that are loaded, alive
 * and owned, and adds the requested one. It then orders them and walks that order, subtracting
 * each grade's combat weight, until it reaches the requested puppet.
 */
package com.jalvilix.martialarts.entity.puppet;

import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.entity.CultivationPuppetEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PuppetCombatAuthority {
    public static final int COMMAND_CAPACITY = 8;

    private PuppetCombatAuthority() {
    }

    public static boolean canInitiateCombat(ServerLevel level, ServerPlayer owner,
                                            CultivationPuppetEntity requested) {
        CraftPathData data = CraftPathData.get(owner);
        UUID selected = data.activePuppetId().orElse(null);

        List<CultivationPuppetEntity> loaded = new ArrayList<>();
        for (UUID id : data.puppetIds()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof CultivationPuppetEntity puppet
                    && puppet.isOwnedBy(owner) && puppet.isAlive()) {
                loaded.add(puppet);
            }
        }
        // The requested puppet is always included, even when it is not in the owner's list or
        // failed the checks above, so the walk below reaches it.
        if (!loaded.contains(requested)) loaded.add(requested);

        // Preserve the player's selected puppet first; otherwise deterministic UUID order.
        loaded.sort(Comparator.<CultivationPuppetEntity, Boolean>comparing(puppet ->
                        !puppet.getUUID().equals(selected))
                .thenComparing(puppet -> puppet.getUUID().toString()));

        // The walk is greedy: a puppet that does not fit is refused, but later lighter ones can
        // still fit. For example, weights 5, 4, 2 allow the 5 (3 left), refuse the 4, then allow
        // the 2.
        int remaining = COMMAND_CAPACITY;
        for (CultivationPuppetEntity puppet : loaded) {
            int weight = puppet.grade().combatWeight();
            boolean authorized = weight <= remaining;
            if (authorized) remaining -= weight;
            if (puppet == requested) return authorized;
        }
        return false;
    }
}
