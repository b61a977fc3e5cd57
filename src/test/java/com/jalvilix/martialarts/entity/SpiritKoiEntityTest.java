/*
 * Bonds a spirit koi that leads a school to a fresh player. It then checks that the bond breaks up
 * the school: two ticks later the follower no longer follows and the leader has no followers left.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class SpiritKoiEntityTest {
    @Test
    void aSchoolLeaderBondedToAPlayerReleasesItsFollowers() {
        Host.run("/martialarts reset");
        ServerPlayer dev = Host.freshPlayer();
        dev.teleportTo(5300, 64, 5062);
        SpiritKoiEntity leader = Host.spawn(ModEntities.SPIRIT_KOI, 5300, 64, 5060);
        SpiritKoiEntity follower = Host.spawn(ModEntities.SPIRIT_KOI, 5301, 64, 5060);
        assertTrue(leader.tryJoinNearbySchool() && follower.isFollower());

        // The seal offers are made with spirit essence in slot 20 and three rice grains in the off
        // hand, and the bond assertion below depends on this setup.
        dev.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_ESSENCE.get()));
        dev.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.COMMON_RICE_GRAIN.get(), 3));
        // Three seal offers are made 41 ticks apart; the first goes out without a wait.
        for (int offer = 0; offer < 3; offer++) {
            if (offer > 0) Host.run("tick 41");
            Host.interact(leader, new ItemStack(ModItems.BEAST_TAMER_SEAL.get()));
        }
        assertTrue(OwnedCompanions.isBondedBeast(leader));
        Host.run("tick 2");
        assertFalse(follower.isFollower());
        assertFalse(leader.hasFollowers());

        // Clears the player's bonds, so later tests start without this koi bonded to him.
        Host.dropBonds(dev);
        leader.discard();
        follower.discard();
    }
}
