/*
 * Loads a taotie spawn with its devoured-item count at MAX_DEVOURED_ITEMS and checks that its
 * health matches the grown maximum. It then wounds the taotie with a 200-point player hit and
 * checks that the wounded health survives a save and reload, within 0.01.
 */
package com.jalvilix.martialarts.entity.wave4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.TagValueInput;
import org.junit.jupiter.api.Test;

class TaotieSpawnEntityTest {
    @Test
    void aWoundedGrownTaotieKeepsItsWoundsAcrossASaveAndLoad() {
        TaotieSpawnEntity taotie = Host.spawn(ModEntities.TAOTIE_SPAWN, 6200, 64, 5200);
        CompoundTag grown = new CompoundTag();
        grown.putInt("Wave4DevouredItems", TaotieSpawnEntity.MAX_DEVOURED_ITEMS);
        taotie.load(TagValueInput.create(ProblemReporter.DISCARDING, Host.level().registryAccess(), grown));
        // Health must equal max health after growth, which the wounded reload check builds on.
        assertEquals(taotie.getMaxHealth(), taotie.getHealth());
        taotie.hurtServer(Host.level(), Host.level().damageSources().playerAttack(Host.player()), 200.0F);
        float health = taotie.getHealth();
        LivingEntity loaded = Host.reloaded(taotie);
        // Within 0.01, the reload keeps the wounds rather than resetting health to full.
        assertEquals(health, loaded.getHealth(), 0.01F);
    }
}
