/*
 * Checks a market ward's protections through two helpers that the black lotus ward test also
 * calls. putWardSite registers a 41-block-square ward site in the reclaim data, and breakRefused
 * posts a stone BreakBlockEvent and reports whether a handler cancelled it. One test shows that a
 * block three blocks from the center cannot be broken while one twelve blocks out can, and that
 * hurting a guard inside marks the player wanted at that site. The other shows that being wanted
 * at one market brings no slowness at a second.
 */
package com.jalvilix.martialarts.worldgen.settlement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import org.junit.jupiter.api.Test;

class MarketWardEventsTest {
    /** Registers a natural ward site of the structure, 41 blocks square, with its floor at the center's height. */
    static String putWardSite(String structure, String siteId, BlockPos center) {
        // The box rises 16 blocks above the floor.
        BoundingBox bounds = new BoundingBox(center.getX() - 20, center.getY(), center.getZ() - 20,
                center.getX() + 20, center.getY() + 16, center.getZ() + 20);
        // The chunk coordinates come from the center shifted right by 4, and all three lists are
        // empty, so the site has no spawn slots or residents of its own.
        StructureReclaimData.get(Host.server()).put(new StructureReclaimData.Site(siteId, "minecraft:overworld", structure,
                bounds, center.getX() >> 4, center.getZ() >> 4, List.of(), List.of(), List.of(), -1L, 0, false, ""));
        return siteId;
    }

    /** Whether the player's break of a stone block at the position is refused. */
    static boolean breakRefused(ServerPlayer player, BlockPos pos) {
        // Posting the event directly breaks no block; only its cancelled flag is read.
        return NeoForge.EVENT_BUS.post(
                new BreakBlockEvent(Host.level(), pos, Blocks.STONE.defaultBlockState(), player)).isCanceled();
    }

    @Test
    void theWardEyeIsUnbreakableAndStrikingAResidentMakesThePlayerWanted() {
        BlockPos center = new BlockPos(5800, 64, 5600);
        String site = putWardSite(StructureReclaimData.MARKET_WARD_STRUCTURE, "t5-jade-market", center);
        ServerPlayer player = Host.player();
        player.teleportTo(center.getX() + 10, center.getY(), center.getZ());
        // Three blocks east of the center is refused, while twelve blocks east is still inside the
        // 20-block reach of the site yet may be broken.
        assertTrue(breakRefused(player, center.east(3)));
        assertFalse(breakRefused(player, center.east(12)));

        // The guard stands eleven blocks east of the center, inside the ward.
        GuardEntity guard = Host.spawn(ModEntities.GUARD, center.getX() + 11, center.getY(), center.getZ());
        MarketWardData wards = MarketWardData.get(Host.server());
        assertFalse(wards.isWanted(player.getUUID(), site));
        // One point of player-attack damage is enough to make the player wanted; the guard does
        // not need to die.
        guard.hurtServer(Host.level(), Host.level().damageSources().playerAttack(player), 1.0F);
        assertTrue(wards.isWanted(player.getUUID(), site));
        // Clearing the wanted state and queued feedback and discarding the guard keep this test's
        // effects away from later tests that use the same player.
        wards.clearWanted(player.getUUID(), Host.level().getGameTime());
        PlayerFeedback.clear(player);
        guard.discard();
    }

    @Test
    void aPlayerWantedAtOneMarketIsNotPunishedAtAnother() {
        BlockPos first = new BlockPos(6100, 64, 5600);
        // The two centers are 100 blocks apart on Z, so their 41-block boxes cannot overlap.
        BlockPos second = new BlockPos(6100, 64, 5700);
        putWardSite(StructureReclaimData.MARKET_WARD_STRUCTURE, "t5-jade-market-east", first);
        putWardSite(StructureReclaimData.MARKET_WARD_STRUCTURE, "t5-jade-market-south", second);
        ServerPlayer player = Host.player();
        player.teleportTo(first.getX() + 10, first.getY(), first.getZ());
        GuardEntity guard = Host.spawn(ModEntities.GUARD, first.getX() + 11, first.getY(), first.getZ());
        guard.hurtServer(Host.level(), Host.level().damageSources().playerAttack(player), 1.0F);
        // The player is now inside the second market, where the wanted status earned at the first
        // must not count.
        player.teleportTo(second.getX() + 10, second.getY(), second.getZ());
        // The ward's pulse runs every 10 ticks.
        Host.run("tick 10");
        // No slowness after a full pulse shows that the second ward did not punish the player.
        assertFalse(player.hasEffect(MobEffects.SLOWNESS));
        MarketWardData.get(Host.server()).clearWanted(player.getUUID(), Host.level().getGameTime());
        PlayerFeedback.clear(player);
        guard.discard();
        // 100 blocks east of the first center is outside both boxes, which span 6080 to 6120 on X.
        player.teleportTo(first.getX() + 100, first.getY(), first.getZ());
    }
}
