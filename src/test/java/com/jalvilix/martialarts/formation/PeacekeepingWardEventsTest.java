/*
 * Checks that hitting another player inside a market peacekeeping ward brands the attacker. Dev
 * forms the ward, four low spirit-stone blocks go down six blocks out on each side, and after a
 * second the core must be active. A brawler then hurts a victim standing one block away. The
 * brawler must get the offense message on the action bar.
 */
package com.jalvilix.martialarts.formation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PeacekeepingWardEventsTest {
    @Test
    void strikingSomeoneInsideAPeacekeepingWardBrandsTheAttacker() {
        Host.run("/martialarts reset");
        BlockPos corePos = new BlockPos(5450, 64, 5950);
        Host.player().teleportTo(corePos.getX() + 2, corePos.getY(), corePos.getZ());
        CultivationArrayBlockEntity core = FormationSites.formed(corePos, FormationType.MARKET_PEACEKEEPING_WARD);
        // A large ward draws on four spirit-stone pylons six blocks out; the formed core lights once they stand.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            Host.level().setBlockAndUpdate(corePos.relative(side, 6), ModBlocks.SPIRIT_STONE_BLOCK_LOW.get().defaultBlockState());
        }
        Host.run("tick 20");
        assertTrue(core.isActive(), "the ward did not form");
        ServerPlayer brawler = Host.otherPlayer("WardBrawler");
        ServerPlayer victim = Host.otherPlayer("WardVictim");
        // The brawler stands six blocks out on both x and z, and the victim seven on x, both still
        // within the ward's reach.
        brawler.teleportTo(corePos.getX() + 6, corePos.getY(), corePos.getZ() + 6);
        victim.teleportTo(corePos.getX() + 7, corePos.getY(), corePos.getZ() + 6);

        String out = Host.capture(() -> {
            // The damage source is a player attack by the brawler, which makes the brawler the one
            // branded.
            victim.hurtServer(Host.level(), Host.level().damageSources().playerAttack(brawler), 1.0F);
            Host.run("tick 1");
        });
        assertTrue(out.contains("[to WardBrawler (action bar)] message.martialarts.peacekeeping_ward_offense"), out);
        Host.run("/martialarts reset");
    }
}
