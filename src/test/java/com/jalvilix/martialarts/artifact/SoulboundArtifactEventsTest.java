/*
 * Kills a player holding a beast bag and three bones with generic kill damage. The three bones
 * drop, but the bag neither drops nor stays in the dead player's inventory. The player returned by
 * respawn holds exactly one bag again.
 */
package com.jalvilix.martialarts.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class SoulboundArtifactEventsTest {
    @Test
    void aSoulboundArtifactStaysOutOfTheDeathDropsAndReturnsOnRespawn() {
        ServerPlayer keeper = Host.otherPlayer("SoulKeeper");
        keeper.teleportTo(5500, 64, 5000);
        keeper.getInventory().add(new ItemStack(ModItems.BEAST_BAG.get()));
        keeper.getInventory().add(new ItemStack(Items.BONE, 3));
        keeper.hurtServer(Host.level(), Host.level().damageSources().genericKill(), 100000.0F);
        assertEquals(3, Host.dropped(keeper, Items.BONE));
        assertEquals(0, Host.dropped(keeper, ModItems.BEAST_BAG.get()));
        assertEquals(0, keeper.getInventory().countItem(ModItems.BEAST_BAG.get()));

        ServerPlayer respawned = Host.server().getPlayerList().respawn(keeper);
        assertEquals(1, respawned.getInventory().countItem(ModItems.BEAST_BAG.get()));
    }
}
