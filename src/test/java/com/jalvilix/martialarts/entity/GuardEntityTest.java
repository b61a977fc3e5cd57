/*
 * Tests the guard in two ways: a click opens the village quest board, and a guard's health
 * survives a save and reload while civilians stand nearby. The second test compares health before
 * and after the reload. It discards the reloaded copy and the civilians afterwards.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.QuestScreen;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GuardEntityTest {
    @Test
    void interactingOpensTheVillageQuestBoard() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(5110, 64, 5012);
        GuardEntity guard = Host.spawn(ModEntities.GUARD, 5110, 64, 5010);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(guard, ItemStack.EMPTY);
        assertInstanceOf(QuestScreen.class, Minecraft.getInstance().gui.screen());
        guard.discard();
    }

    @Test
    void aGuardKeepsItsHealthWithItsVillagesBonusAcrossASaveAndLoad() {
        GuardEntity guard = Host.spawn(ModEntities.GUARD, 5110, 64, 5080);
        List<CivilianEntity> civilians = new ArrayList<>();
        // Six civilians stand two blocks apart along x from 5105 to 5115, ten blocks south of the
        // guard.
        for (int i = 0; i < 6; i++) civilians.add(Host.spawn(ModEntities.CIVILIAN, 5105 + 2 * i, 64, 5090));
        // Three ticks let the guard take in its surroundings before its health is read.
        Host.run("tick 3");
        float health = guard.getHealth();
        // The saved and reloaded copy is added to the level as a fresh entity and given the same
        // three ticks.
        GuardEntity loaded = Host.reloaded(guard);
        Host.level().addFreshEntity(loaded);
        Host.run("tick 3");
        // A reload that lost the bonus could clamp health to a lower maximum, so health must match
        // within 0.01.
        assertEquals(health, loaded.getHealth(), 0.01F);
        loaded.discard();
        civilians.forEach(CivilianEntity::discard);
    }
}
