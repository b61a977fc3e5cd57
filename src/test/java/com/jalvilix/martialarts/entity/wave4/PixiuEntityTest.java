/*
 * Checks a pixiu's fullness and payout. An empty pixiu refuses an empty hand. Once loaded to
 * PAYOUT_FULLNESS it refuses a gold coin, pays one treasure bundle to an empty hand and drops to
 * zero fullness. Copper coins thrown four blocks away are eaten within 40 ticks, and a stack of
 * PAYOUT_FULLNESS coins brings it to exactly PAYOUT_FULLNESS.
 */
package com.jalvilix.martialarts.entity.wave4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import org.junit.jupiter.api.Test;

class PixiuEntityTest {
    @Test
    void aFullPixiuPaysOneTreasureBundleToAnEmptyHand() {
        PixiuEntity pixiu = Host.spawn(ModEntities.PIXIU, 5230, 64, 5010);
        assertFalse(Host.interact(pixiu, ItemStack.EMPTY).consumesAction());
        // Fullness is set by loading a tag that holds only Wave4Fullness, so the rest of the pixiu
        // stays as spawned.
        CompoundTag saved = new CompoundTag();
        saved.putInt("Wave4Fullness", PixiuEntity.PAYOUT_FULLNESS);
        pixiu.load(TagValueInput.create(ProblemReporter.DISCARDING, Host.level().registryAccess(), saved));

        // A full pixiu does not take a held coin; only an empty hand collects the payout.
        assertFalse(Host.interact(pixiu, new ItemStack(ModItems.GOLD_COIN.get())).consumesAction());
        assertTrue(Host.interact(pixiu, ItemStack.EMPTY).consumesAction());
        assertEquals(1, Host.dropped(pixiu, ModItems.TREASURE_BUNDLE.get()));
        // Paying out resets fullness to zero.
        assertEquals(0, pixiu.fullness());
        pixiu.discard();
    }

    @Test
    void aPixiuEatsCoinsThrownNearItAndPaysOutOnceFull() {
        PixiuEntity pixiu = Host.spawn(ModEntities.PIXIU, 5230, 64, 5040);
        // Drops a stack of exactly PAYOUT_FULLNESS copper coins four blocks east of the pixiu.
        ItemEntity coins = new ItemEntity(Host.level(), 5234, 64, 5040,
                new ItemStack(ModItems.COPPER_COIN.get(), PixiuEntity.PAYOUT_FULLNESS));
        Host.level().addFreshEntity(coins);
        Host.run("tick 40");
        assertTrue(coins.isRemoved());
        assertEquals(PixiuEntity.PAYOUT_FULLNESS, pixiu.fullness());
        assertTrue(Host.interact(pixiu, ItemStack.EMPTY).consumesAction());
        assertEquals(1, Host.dropped(pixiu, ModItems.TREASURE_BUNDLE.get()));
        // Removes the bundle and any other drops left near the pixiu.
        Host.level().getEntitiesOfClass(ItemEntity.class, pixiu.getBoundingBox().inflate(3.0D)).forEach(ItemEntity::discard);
        pixiu.discard();
    }
}
