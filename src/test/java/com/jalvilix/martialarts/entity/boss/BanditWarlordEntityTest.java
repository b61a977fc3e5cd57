/*
 * Tests two warlord behaviours. With AI off and the 80-tick cooldown spent, a target ten blocks
 * away must draw the leap, seen as a velocity of 0.9 along x and 0.55 up. A warlord called by the
 * war horn must turn on a player who hits it even though another player stands nearer. Within 60
 * ticks it must also spend ki on a technique.
 */
package com.jalvilix.martialarts.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.item.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class BanditWarlordEntityTest {
    @Test
    void theWarlordLeapsAtATargetInMidRange() {
        // Moves the main player 150 blocks away, so only the named target is in play.
        Host.player().teleportTo(5250, 64, 5300);
        BanditWarlordEntity warlord = Host.spawn(ModEntities.BANDIT_WARLORD, 5250, 64, 5150);
        // Its goals are off, so it neither closes in nor strikes first: only the special is under test.
        warlord.setNoAi(true);
        ServerPlayer target = Host.otherPlayer("LeapTarget");
        // The target stands ten blocks east on the same line, so the leap shows up entirely in x.
        target.teleportTo(5260, 64, 5150);
        // The first leap waits out an 80-tick cooldown.
        Host.run("tick 80");
        // Lays stone under the warlord before the tick on which the leap is checked.
        Host.level().setBlockAndUpdate(new BlockPos(5250, 63, 5150), Blocks.STONE.defaultBlockState());
        warlord.setTarget(target);
        Host.run("tick 1");
        // Velocity is read one tick after targeting: 0.9 towards the target and 0.55 upward, each
        // within 1e-6.
        assertEquals(0.9D, warlord.getDeltaMovement().x, 1.0E-6);
        assertEquals(0.55D, warlord.getDeltaMovement().y, 1.0E-6);
        warlord.discard();
    }

    @Test
    void aWarlordSummonedByItsHornTurnsOnWhoeverHitsItAndStrikesWithATechnique() {
        ServerLevel level = Host.level();
        ServerPlayer nearest = Host.player();
        ServerPlayer hitter = Host.otherPlayer("HornHitter");
        // The nearer player stands about 3.5 blocks from the horn site and the hitter about 6.5,
        // so choosing the hitter shows the warlord follows damage, not distance.
        nearest.teleportTo(5253.5, 64, 5450.5);
        hitter.teleportTo(5256.5, 64, 5450.5);
        // Large absorption keeps both players alive through 60 ticks of fighting.
        for (ServerPlayer player : List.of(nearest, hitter)) player.setAbsorptionAmount(100000.0F);
        Host.useOn(new ItemStack(ModItems.WAR_HORN.get()), new BlockPos(5250, 63, 5450));
        // The box covers the two blocks above the horn site, widened by 4, where the summoned
        // warlord is searched for.
        AABB site = new AABB(5250, 64, 5450, 5251, 66, 5451).inflate(4.0D);
        BanditWarlordEntity warlord = level.getEntitiesOfClass(BanditWarlordEntity.class, site).getFirst();
        Host.run("tick 1");
        warlord.hurtServer(level, level.damageSources().playerAttack(hitter), 1.0F);
        Host.run("tick 60");
        assertSame(hitter, warlord.getTarget());
        // Ki below 100 is taken as proof that a technique was used.
        assertTrue(warlord.kiEnergy() < 100, "no technique spent its ki");
        // Removes every mob near the site, in case the horn brought more than the warlord, then
        // restores both players' absorption and health.
        level.getEntitiesOfClass(Mob.class, site.inflate(8.0D)).forEach(Mob::discard);
        for (ServerPlayer player : List.of(nearest, hitter)) {
            player.setAbsorptionAmount(0.0F);
            player.setHealth(player.getMaxHealth());
        }
    }
}
