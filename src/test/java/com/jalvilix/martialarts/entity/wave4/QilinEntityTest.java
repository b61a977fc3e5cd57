/*
 * A qilin must take one low spirit stone from a stack of three, refuse a second offer, drop one
 * qilin scale and be gone 40 ticks later.
 */
package com.jalvilix.martialarts.entity.wave4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class QilinEntityTest {
    @Test
    void oneSpiritStoneTributeGivesOneScaleAndTheQilinDeparts() {
        QilinEntity qilin = Host.spawn(ModEntities.QILIN, 5220, 64, 5010);
        ItemStack stones = new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 3);
        assertTrue(Host.interact(qilin, stones).consumesAction());
        // Once paid, the qilin refuses further tribute, so the count only falls from 3 to 2.
        assertFalse(Host.interact(qilin, stones).consumesAction());
        assertEquals(2, stones.getCount());
        assertEquals(1, Host.dropped(qilin, ModItems.QILIN_SCALE.get()));
        Host.run("tick 40");
        assertTrue(qilin.isRemoved());
    }
}
