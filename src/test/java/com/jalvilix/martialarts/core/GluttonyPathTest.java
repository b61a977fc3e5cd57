/*
 * Drives the gluttony ritual by posting item-use events for the host's player, the same events the
 * host posts when food is started or finished. Eating cooked beef RITUAL_STACK_SIZE times seals
 * phase 1 and zeroes the count, and from then on starting to eat beef is canceled. A pork chop
 * then counts toward the next phase, and bread, which is off the plan, throws the ritual back to
 * phase 0. The player is reset before and after, because the player and its data are shared with
 * other tests.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import org.junit.jupiter.api.Test;

class GluttonyPathTest {
    @Test
    void eightBeefSealThePhaseAndAnOffPlanMealResetsTheRitual() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        MartialData data = MartialData.get(player);
        // Each Finish event counts as one completed meal, so a full stack of beef fills the phase
        // exactly. One meal fewer would leave the phase at 0.
        for (int i = 0; i < GluttonyPath.RITUAL_STACK_SIZE; i++) {
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, new ItemStack(Items.COOKED_BEEF)));
        }
        assertEquals(1, data.gluttonyRitualPhase);
        assertEquals(0, data.gluttonyRitualCount);
        // Start is the event posted when eating begins. Its cancellation is how a sealed food is
        // refused before any of it is eaten.
        assertTrue(NeoForge.EVENT_BUS.post(
                new LivingEntityUseItemEvent.Start(player, new ItemStack(Items.COOKED_BEEF))).isCanceled());

        // With phase 1 sealed, the pork chop is taken as ritual food, and the count rises from 0
        // to 1.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, new ItemStack(Items.COOKED_PORKCHOP)));
        assertEquals(1, data.gluttonyRitualCount);
        // Bread resets both counters. This holds even with one pork chop already counted.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, new ItemStack(Items.BREAD)));
        assertEquals(0, data.gluttonyRitualPhase);
        assertEquals(0, data.gluttonyRitualCount);
        Host.run("/martialarts reset");
    }
}
