/*
 * Shearing a mist ram must consume the action, drop one to three cloudwool and cost the shears one
 * point of durability. A second shearing straight after must be refused and drop nothing more.
 */
package com.jalvilix.martialarts.entity.wave4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class MistRamEntityTest {
    @Test
    void shearingDropsCloudwoolOnceUntilTheFleeceRegrows() {
        MistRamEntity ram = Host.spawn(ModEntities.MIST_RAM, 5200, 64, 5010);
        ItemStack shears = new ItemStack(Items.SHEARS);
        assertTrue(Host.interact(ram, shears).consumesAction());
        int wool = Host.dropped(ram, ModItems.CLOUDWOOL.get());
        assertTrue(wool >= 1 && wool <= 3, "cloudwool " + wool);
        // Damage value 1 means exactly one use was charged to the shears.
        assertEquals(1, shears.getDamageValue());

        // The fleece has not regrown, so the same shears are refused and the cloudwool count stays
        // where it was.
        assertTrue(!Host.interact(ram, shears).consumesAction());
        assertEquals(wool, Host.dropped(ram, ModItems.CLOUDWOOL.get()));
        ram.discard();
    }
}
