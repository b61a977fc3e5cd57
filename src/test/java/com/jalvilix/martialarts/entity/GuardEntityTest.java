package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.QuestScreen;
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
}
