/*
 * Under open sky a wild thunder moth must survive five ticks at time 18000 but be removed after
 * one tick at time 6000, while a moth named Spark stays.
 */
package com.jalvilix.martialarts.entity.wave4;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class ThunderMothEntityTest {
    @Test
    void aMothUnderTheOpenSkyFliesThroughTheNightButBurnsAwayInDaylightUnlessNamed() {
        ThunderMothEntity wild = Host.spawn(ModEntities.THUNDER_MOTH, 7600, 80, 7600);
        ThunderMothEntity named = Host.spawn(ModEntities.THUNDER_MOTH, 7620, 80, 7600);
        // The custom name is the only difference between the two moths.
        named.setCustomName(Component.literal("Spark"));
        Host.atTime(18000, () -> Host.run("tick 5"));
        assertFalse(wild.isRemoved());
        Host.atTime(6000, () -> Host.run("tick 1"));
        assertTrue(wild.isRemoved());
        assertFalse(named.isRemoved());
        named.discard();
    }
}
