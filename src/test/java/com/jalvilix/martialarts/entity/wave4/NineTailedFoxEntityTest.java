/*
 * Offering golden apples to a nine-tailed fox must take exactly one apple, drop one fox bead and
 * give the player luck, and the fox must be removed one tick later.
 */
package com.jalvilix.martialarts.entity.wave4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class NineTailedFoxEntityTest {
    @Test
    void goldenAppleTributeGivesLuckAndABeadThenTheFoxLeaves() {
        // Luck is cleared first, so the later check shows the tribute granted it.
        Host.player().removeEffect(MobEffects.LUCK);
        NineTailedFoxEntity fox = Host.spawn(ModEntities.NINE_TAILED_FOX, 5210, 64, 5010);
        ItemStack apples = new ItemStack(Items.GOLDEN_APPLE, 2);
        assertTrue(Host.interact(fox, apples).consumesAction());
        // Two apples were offered; one left means exactly one was taken.
        assertEquals(1, apples.getCount());
        assertEquals(1, Host.dropped(fox, ModItems.FOX_BEAD.get()));
        assertTrue(Host.player().hasEffect(MobEffects.LUCK));
        Host.run("tick 1");
        assertTrue(fox.isRemoved());
    }
}
