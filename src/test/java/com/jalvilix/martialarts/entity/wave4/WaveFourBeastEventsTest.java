/*
 * Kills a player carrying four bread and checks that the dropped bread's persistent data holds a
 * grace-until time. That time must equal the game time at death plus DEATH_DROP_GRACE_TICKS.
 */
package com.jalvilix.martialarts.entity.wave4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class WaveFourBeastEventsTest {
    @Test
    void aDeadPlayersDropsAreMarkedAsProtectedForThirtySeconds() {
        ServerPlayer victim = Host.otherPlayer("TaotieVictim");
        victim.teleportTo(5240, 64, 5000);
        victim.getInventory().add(new ItemStack(Items.BREAD, 4));
        // Game time is read before the kill, and the expected value is exact, so the drop must be
        // stamped in the same tick.
        long now = Host.level().getGameTime();
        victim.hurtServer(Host.level(), Host.level().damageSources().genericKill(), 100000.0F);
        ItemEntity bread = Host.level().getEntitiesOfClass(ItemEntity.class, victim.getBoundingBox().inflate(2.0D),
                drop -> drop.getItem().is(Items.BREAD)).getFirst();
        // A missing entry reads as 0 and fails the check.
        assertEquals(now + WaveFourBeastEvents.DEATH_DROP_GRACE_TICKS,
                bread.getPersistentData().getLongOr(WaveFourBeastEvents.DEATH_DROP_GRACE_UNTIL, 0L));
    }
}
