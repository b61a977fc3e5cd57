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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import org.junit.jupiter.api.Test;

class PixiuEntityTest {
    @Test
    void aFullPixiuPaysOneTreasureBundleToAnEmptyHand() {
        PixiuEntity pixiu = Host.spawn(ModEntities.PIXIU, 5230, 64, 5010);
        assertFalse(Host.interact(pixiu, ItemStack.EMPTY).consumesAction());
        CompoundTag saved = new CompoundTag();
        saved.putInt("Wave4Fullness", PixiuEntity.PAYOUT_FULLNESS);
        pixiu.load(TagValueInput.create(ProblemReporter.DISCARDING, Host.level().registryAccess(), saved));

        assertFalse(Host.interact(pixiu, new ItemStack(ModItems.GOLD_COIN.get())).consumesAction());
        assertTrue(Host.interact(pixiu, ItemStack.EMPTY).consumesAction());
        assertEquals(1, Host.dropped(pixiu, ModItems.TREASURE_BUNDLE.get()));
        assertEquals(0, pixiu.fullness());
        pixiu.discard();
    }
}
