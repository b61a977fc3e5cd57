package com.jalvilix.martialarts.worldgen.smallworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.worldgen.renewal.SpiritMineRenewalData;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SmallWorldServiceTest {
    private static final SmallWorldType GROTTO = SmallWorldType.EARTHVEIN_GROTTO;

    /**
     * A stone floor at (x, 63, 300) inside a tier-1 spirit mine site of its own, as the mine's
     * generation records it, with the named realm-1 player standing two blocks south holding six
     * low spirit stones; returns the clicked floor block.
     */
    static BlockPos ritualSite(ServerPlayer player, int x) {
        BlockPos floor = new BlockPos(x, 63, 300);
        ServerLevel overworld = Host.server().overworld();
        SpiritMineRenewalData.get(overworld).register(new SpiritMineRenewalData.Site("f2_mine_" + x,
                "martialarts:spirit_stone_mine_t1", 0L, x - 8, 50, 292, x + 8, 80, 308, List.of(), List.of(),
                Long.MAX_VALUE / 2, false, false, false, SpiritMineRenewalData.RenewalStats.empty()));
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 3; dz++) overworld.setBlockAndUpdate(floor.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
        }
        Host.run("/martialarts cultivation realm 1 " + player.getScoreboardName());
        player.setShiftKeyDown(false);
        player.getInventory().clearContent();
        player.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 6));
        player.teleportTo(overworld, x + 0.5, 64, 302.5, Set.of(), 0, 0, false);
        return floor;
    }

    /** The named player at a fresh ritual site at x, through the resonator ritual into the grotto. */
    static ServerPlayer delve(String name, int x) {
        ServerPlayer player = Host.otherPlayer(name);
        BlockPos floor = ritualSite(player, x);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(player, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get()), floor));
        Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        assertEquals(GROTTO.dimension(), player.level().dimension());
        return player;
    }

    static BlockPos sanctuaryOf(ServerPlayer player) {
        return GROTTO.nominalSanctuary(SmallWorldData.get(Host.server()).origin(player.getUUID()).orElseThrow().cellIndex());
    }

    @Test
    void aResonatorRitualAtASpiritMineTakesThePlayerIntoTheGrottoForItsPrice() {
        ServerPlayer delver = Host.otherPlayer("F2Delver");
        BlockPos floor = ritualSite(delver, 2500);
        String out = Host.capture(() -> {
            Host.useOn(delver, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get()), floor);
            Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        });
        assertEquals(GROTTO.dimension(), delver.level().dimension());
        assertTrue(out.contains("[to F2Delver] message.martialarts.small_world_entered(dimension.martialarts.earthvein_grotto, 20)"), out);
        assertTrue(delver.distanceToSqr(Vec3.atCenterOf(sanctuaryOf(delver).south(3))) < 9.0D, delver.blockPosition().toString());
        assertTrue(delver.getInventory().getItem(20).isEmpty());
        SmallWorldService.returnPlayer(delver, true);
    }

    @Test
    void theReversionGateTakesThePlayerBackToWhereTheRitualBegan() {
        ServerPlayer delver = delve("F2GateWalker", 2540);
        BlockPos gate = sanctuaryOf(delver);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(delver, ItemStack.EMPTY, gate));
        assertEquals(Host.server().overworld(), delver.level());
        assertEquals(new BlockPos(2540, 64, 302), delver.blockPosition());
        assertFalse(SmallWorldService.hasRecordedOrigin(delver));
    }

    @Test
    void insideOnlyTheWorldsOwnKeyTakesThePlayerHome() {
        ServerPlayer delver = delve("F2KeyHolder", 2580);
        String out = Host.capture(() -> {
            assertInstanceOf(InteractionResult.Fail.class, Host.use(delver, new ItemStack(ModItems.SWORD_TOMB_TALLY.get())));
            Host.run("tick 1");
        });
        assertTrue(out.contains("[to F2KeyHolder (action bar)] message.martialarts.small_world_wrong_key"), out);
        assertEquals(GROTTO.dimension(), delver.level().dimension());
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(delver, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get())));
        assertEquals(new BlockPos(2580, 64, 302), delver.blockPosition());
    }

    @Test
    void aCrouchingCompanionBesideTheActivatorIsCarriedAlongButABystanderIsNot() {
        ServerPlayer leader = Host.otherPlayer("F2Leader");
        BlockPos floor = ritualSite(leader, 2740);
        ServerPlayer companion = Host.otherPlayer("F2Companion");
        ServerPlayer bystander = Host.otherPlayer("F2Bystander");
        Host.run("/martialarts cultivation realm 1 F2Companion");
        companion.teleportTo(Host.server().overworld(), 2741.5, 64, 302.5, Set.of(), 0, 0, false);
        companion.setShiftKeyDown(true);
        bystander.teleportTo(Host.server().overworld(), 2739.5, 64, 302.5, Set.of(), 0, 0, false);
        bystander.setShiftKeyDown(false);

        Host.useOn(leader, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get()), floor);
        Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        companion.setShiftKeyDown(false);
        assertEquals(GROTTO.dimension(), leader.level().dimension());
        assertEquals(GROTTO.dimension(), companion.level().dimension());
        assertEquals(Host.server().overworld(), bystander.level());
        Host.run("/smallworld rescue F2Leader");
        Host.run("/smallworld rescue F2Companion");
    }

    @Test
    void aDelverWhoLeftEarlyRejoinsForFreeWhileOthersFindTheMineBusy() {
        ServerPlayer rejoiner = delve("F2Rejoiner", 2780);
        Host.useOn(rejoiner, ItemStack.EMPTY, sanctuaryOf(rejoiner));
        BlockPos floor = new BlockPos(2780, 63, 300);

        ServerPlayer latecomer = Host.otherPlayer("F2Latecomer");
        ritualSite(latecomer, 2780);
        String out = Host.capture(() -> {
            assertInstanceOf(InteractionResult.Fail.class, Host.useOn(latecomer, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get()), floor));
            Host.run("tick 1");
        });
        assertTrue(out.contains("[to F2Latecomer (action bar)] message.martialarts.small_world_source_busy"), out);
        latecomer.teleportTo(2780.5, 64, 320.5);

        rejoiner.teleportTo(2780.5, 64, 302.5);
        assertTrue(rejoiner.getInventory().getItem(20).isEmpty());
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(rejoiner, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get()), floor));
        Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        assertEquals(GROTTO.dimension(), rejoiner.level().dimension());
        Host.run("/smallworld rescue F2Rejoiner");
    }

    @Test
    void theRitualNeedsAMineSiteTheStonesAndAnActivatorWhoStaysPut() {
        ServerPlayer delver = Host.otherPlayer("F2Hesitant");
        BlockPos floor = ritualSite(delver, 2620);
        ItemStack resonator = new ItemStack(ModItems.EARTHVEIN_RESONATOR.get());
        String out = Host.capture(() -> {
            Host.level().setBlockAndUpdate(floor.north(20), Blocks.STONE.defaultBlockState());
            assertInstanceOf(InteractionResult.Fail.class, Host.useOn(delver, resonator, floor.north(20)));
            Host.run("tick " + PlayerFeedback.GLOBAL_FLOOR_TICKS);
            delver.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 5));
            assertInstanceOf(InteractionResult.Fail.class, Host.useOn(delver, resonator, floor));
            Host.run("tick " + PlayerFeedback.GLOBAL_FLOOR_TICKS);
        });
        assertTrue(out.contains("message.martialarts.small_world_earthvein_site_required"), out);
        assertTrue(out.contains("message.martialarts.small_world_cost_missing(6, item.martialarts.spirit_stone_low)"), out);

        delver.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 6));
        out = Host.capture(() -> {
            assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(delver, resonator, floor));
            delver.teleportTo(2620.5, 64, 304.5);
            Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        });
        assertTrue(out.contains("message.martialarts.small_world_channel_broken"), out);
        assertEquals(Host.server().overworld(), delver.level());
        assertEquals(6, delver.getInventory().getItem(20).getCount());
    }
}
