/*
 * Advances a mob's synced ki and stamina by one tick, keeping both between 0 and 100.
 */
package com.jalvilix.martialarts.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Mob;

public final class MartialNpcKi {
    private MartialNpcKi() {
    }

    public static void serverTick(Mob mob,
                                  EntityDataAccessor<Integer> kiAccessor,
                                  EntityDataAccessor<Integer> staminaAccessor,
                                  boolean firedTechnique) {
        SynchedEntityData data = mob.getEntityData();
        int ki = data.get(kiAccessor);
        int stamina = data.get(staminaAccessor);
        boolean inCombat = mob.getTarget() != null;

        // Firing a technique costs 40 ki; otherwise ki regains 2 every 10 ticks.
        if (firedTechnique) {
            ki = Math.max(0, ki - 40);
        } else if (mob.tickCount % 10 == 0) {
            ki = Math.min(100, ki + 2);
        }

        // Swinging drains 3 stamina every other tick; otherwise stamina regains 1 every 12 ticks
        // in combat, or every 4 ticks out of combat.
        if (mob.swinging && mob.tickCount % 2 == 0) {
            stamina = Math.max(0, stamina - 3);
        } else if (mob.tickCount % (inCombat ? 12 : 4) == 0) {
            stamina = Math.min(100, stamina + 1);
        }

        // Values are written back only when they change, so unchanged values are not set again.
        if (ki != data.get(kiAccessor)) {
            data.set(kiAccessor, ki);
        }
        if (stamina != data.get(staminaAccessor)) {
            data.set(staminaAccessor, stamina);
        }
    }
}
