/*
 * Holds stateless rules for puppet bindings and Cultivation Array refueling: bindingCap sets how
 * many bindings an owner may hold from puppetry mastery and realm, and chooseFuel picks which
 * cargo slot to burn next. Both read values only and change nothing.
 */
package com.jalvilix.martialarts.entity.puppet;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.MartialData;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Pure policy helpers for Cultivation Array custody and low-fuel behavior. */
public final class PuppetFormationCustodian {
    public static final int REFUEL_BELOW_TICKS = 36_000; // 30 real minutes
    public static final int MAX_BINDINGS = 4;

    private PuppetFormationCustodian() {}

    /**
     * Both thresholds must be met, so mastery 95 with realm 1 still yields only 2.
     */
    public static int bindingCap(ServerPlayer owner) {
        int mastery = CraftPathData.get(owner).puppetryMastery();
        int realm = MartialData.get(owner).realm;
        if (mastery >= 90 && realm >= 3) return MAX_BINDINGS; // Grandmaster: all four
        if (mastery >= 60 && realm >= 2) return 3;            // Celestial
        if (mastery >= 25 && realm >= 1) return 2;            // Advanced
        return 1;
    }

    /**
     * Picks the single largest fuel value that still fits within 144_000 minus the current fuel.
     * Ties keep the earliest slot because the comparison is strict. Zero-value items are never
     * chosen. When nothing fits, including when current fuel already exceeds 144_000, NONE is
     * returned.
     */
    public static FuelChoice chooseFuel(NonNullList<ItemStack> cargo, int currentFuel) {
        int remaining = 144_000 - currentFuel;
        int bestSlot = -1;
        int bestValue = 0;
        for (int slot = 0; slot < cargo.size(); slot++) {
            ItemStack stack = cargo.get(slot);
            if (stack.isEmpty()) continue;
            int value = CultivationArrayBlockEntity.fuelValue(stack.getItem());
            if (value > bestValue && value <= remaining) {
                bestSlot = slot;
                bestValue = value;
            }
        }
        return bestSlot < 0 ? FuelChoice.NONE : new FuelChoice(bestSlot, bestValue);
    }

    public record FuelChoice(int slot, int value) {
        public static final FuelChoice NONE = new FuelChoice(-1, 0);
        /**
         * Reports absent for NONE and for any choice with a zero value.
         */
        public boolean present() { return slot >= 0 && value > 0; }
    }
}
