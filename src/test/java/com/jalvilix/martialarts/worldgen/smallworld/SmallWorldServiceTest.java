/*
 * Covers entering the small worlds through their rituals and leaving them again. Helpers build the
 * preconditions. ritualSite registers a tier-1 spirit mine site with a floor and readies a realm-1
 * player holding six low stones, and delve runs the resonator ritual into the grotto.
 * besideOwnCore forms an owned array core, and swordRitualSite adds realm 2 and four medium stones
 * for the sword domain. The tests then check the price and arrival point, the reversion gate and
 * keys, who is carried along, rejoining a busy mine, refused rituals, the herb land's rain rule,
 * and the sword domain's night rule and three-wave trial.
 */
package com.jalvilix.martialarts.worldgen.smallworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.worldgen.renewal.SpiritMineRenewalData;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SmallWorldServiceTest {
    /**
     * Most tests here enter the earthvein grotto, the world the resonator opens.
     */
    private static final SmallWorldType GROTTO = SmallWorldType.EARTHVEIN_GROTTO;

    /**
     * A stone floor at (x, 63, 300) inside a tier-1 spirit mine site of its own, as the mine's
     * generation records it, with the named realm-1 player standing two blocks south holding six
     * low spirit stones; returns the clicked floor block.
     */
    static BlockPos ritualSite(ServerPlayer player, int x) {
        // The floor sits at y 63, so a player placed at y 64 stands on top of it.
        BlockPos floor = new BlockPos(x, 63, 300);
        ServerLevel overworld = Host.server().overworld();
        // The site id includes x, so each x gets a mine site of its own; its box runs from x - 8
        // to x + 8, y 50 to 80 and z 292 to 308, around the floor at z 300.
        SpiritMineRenewalData.get(overworld).register(new SpiritMineRenewalData.Site("f2_mine_" + x,
                "martialarts:spirit_stone_mine_t1", 0L, x - 8, 50, 292, x + 8, 80, 308, List.of(), List.of(),
                Long.MAX_VALUE / 2, false, false, false, SpiritMineRenewalData.RenewalStats.empty()));
        for (int dx = -1; dx <= 1; dx++) {
            // The stone runs three blocks wide from z 299 to z 303, so the clicked block at z 300
            // and the player's standing block at z 302 are both solid.
            for (int dz = -1; dz <= 3; dz++) overworld.setBlockAndUpdate(floor.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
        }
        Host.run("/martialarts cultivation realm 1 " + player.getScoreboardName());
        // Crouch state is reset because a crouching player beside an activator is carried along,
        // as the companion test shows.
        player.setShiftKeyDown(false);
        // Clearing the inventory first leaves slot 20 holding exactly the six stones the grotto's
        // price takes, so an empty slot afterwards proves payment.
        player.getInventory().clearContent();
        player.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 6));
        // The player stands at the centre of the block two south of the floor block, which is the
        // spot every later return is checked against.
        player.teleportTo(overworld, x + 0.5, 64, 302.5, Set.of(), 0, 0, false);
        return floor;
    }

    /** The named player at a fresh ritual site at x, through the resonator ritual into the grotto. */
    static ServerPlayer delve(String name, int x) {
        ServerPlayer player = Host.otherPlayer(name);
        BlockPos floor = ritualSite(player, x);
        // Using the resonator only starts the channel; the move into the grotto happens once
        // CHANNEL_TICKS have passed.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(player, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get()), floor));
        Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        assertEquals(GROTTO.dimension(), player.level().dimension());
        return player;
    }

    static BlockPos sanctuaryOf(ServerPlayer player) {
        // The sanctuary is derived from the cell index stored in the player's recorded origin, so
        // this works only while that origin exists.
        return GROTTO.nominalSanctuary(SmallWorldData.get(Host.server()).origin(player.getUUID()).orElseThrow().cellIndex());
    }

    /**
     * The player, at the realm and with an empty inventory, beside an active core of the type of
     * their own at core, standing on the floor block three blocks south of it; returns
     * that floor block.
     */
    static BlockPos besideOwnCore(ServerPlayer player, BlockPos core, FormationType type, int realm) {
        // The player is placed at the core's height, three blocks south of it.
        player.teleportTo(Host.server().overworld(), core.getX() + 0.5, core.getY(), core.getZ() + 3.5, Set.of(), 0, 0, false);
        // The core is set up as formed and owned by the player, without building it block by
        // block.
        FormationSites.formed(player, core, type);
        // The fuelled core runs from its next once-a-second check while its owner is near.
        Host.run("tick 20");
        // The realm is set after the core has run, and the inventory is cleared so each ritual
        // test decides the player's stones itself.
        Host.run("/martialarts cultivation realm " + realm + " " + player.getScoreboardName());
        player.getInventory().clearContent();
        // The returned block is one below and three south of the core, directly under the player's
        // feet.
        return core.offset(0, -1, 3);
    }

    /** The player at realm 2, holding four medium stones, beside a formed Five-Sword core of their own at (x, 100, 300). */
    static BlockPos swordRitualSite(ServerPlayer player, int x) {
        // The Five-Sword Killing core at y 100 together with realm 2 gives the sword array the
        // domain ritual checks for.
        BlockPos floor = besideOwnCore(player, new BlockPos(x, 100, 300), FormationType.FIVE_SWORD_KILLING, 2);
        player.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_MEDIUM.get(), 4));
        return floor;
    }

    /** The player raises a sword tomb tally on the floor at midnight and holds the channel to its end. */
    static void raiseTallyAtMidnight(ServerPlayer player, BlockPos floor) {
        // Game time 18000 is midnight; both the tally use and the whole channel run inside that
        // time.
        Host.atTime(18000, () -> {
            Host.useOn(player, new ItemStack(ModItems.SWORD_TOMB_TALLY.get()), floor);
            Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        });
    }

    @Test
    void aResonatorRitualAtASpiritMineTakesThePlayerIntoTheGrottoForItsPrice() {
        ServerPlayer delver = Host.otherPlayer("F2Delver");
        BlockPos floor = ritualSite(delver, 2500);
        String out = Host.capture(() -> {
            // The whole ritual runs inside capture, so the entry message shows up in the captured
            // output.
            Host.useOn(delver, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get()), floor);
            Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        });
        assertEquals(GROTTO.dimension(), delver.level().dimension());
        assertTrue(out.contains("[to F2Delver] message.martialarts.small_world_entered(dimension.martialarts.earthvein_grotto, 20)"), out);
        // A squared distance under 9 means the player arrived within 3 blocks of the block three
        // south of their sanctuary.
        assertTrue(delver.distanceToSqr(Vec3.atCenterOf(sanctuaryOf(delver).south(3))) < 9.0D, delver.blockPosition().toString());
        // An empty slot 20 means all six low stones were taken as the price.
        assertTrue(delver.getInventory().getItem(20).isEmpty());
        // true brings the player back at once, without waiting out the emergency delay.
        SmallWorldService.returnPlayer(delver, true);
    }

    @Test
    void theReversionGateTakesThePlayerBackToWhereTheRitualBegan() {
        ServerPlayer delver = delve("F2GateWalker", 2540);
        BlockPos gate = sanctuaryOf(delver);
        // Using an empty hand on the sanctuary block is the reversion gate, which sends the player
        // straight home.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(delver, ItemStack.EMPTY, gate));
        assertEquals(Host.server().overworld(), delver.level());
        // The player is back on the block where they stood for the ritual, and the origin is
        // cleared.
        assertEquals(new BlockPos(2540, 64, 302), delver.blockPosition());
        assertFalse(SmallWorldService.hasRecordedOrigin(delver));
    }

    @Test
    void insideOnlyTheWorldsOwnKeyTakesThePlayerHome() {
        ServerPlayer delver = delve("F2KeyHolder", 2580);
        String out = Host.capture(() -> {
            // The sword tomb tally is another world's key, so inside the grotto it fails and the
            // player stays.
            assertInstanceOf(InteractionResult.Fail.class, Host.use(delver, new ItemStack(ModItems.SWORD_TOMB_TALLY.get())));
            // The resonator that opened the way stays on cooldown for 10 ticks after the channel.
            Host.run("tick 10");
        });
        assertTrue(out.contains("[to F2KeyHolder (action bar)] message.martialarts.small_world_wrong_key"), out);
        assertEquals(GROTTO.dimension(), delver.level().dimension());
        // Once the cooldown has passed, the grotto's own resonator takes the player home at once.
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
        // The companion crouches one block east of the leader's spot, while the bystander stands
        // one block west without crouching, so crouching is the only difference between them.
        companion.teleportTo(Host.server().overworld(), 2741.5, 64, 302.5, Set.of(), 0, 0, false);
        companion.setShiftKeyDown(true);
        bystander.teleportTo(Host.server().overworld(), 2739.5, 64, 302.5, Set.of(), 0, 0, false);
        bystander.setShiftKeyDown(false);

        Host.useOn(leader, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get()), floor);
        Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        // The crouch is released after the channel so it does not carry over into later tests.
        companion.setShiftKeyDown(false);
        assertEquals(GROTTO.dimension(), leader.level().dimension());
        assertEquals(GROTTO.dimension(), companion.level().dimension());
        assertEquals(Host.server().overworld(), bystander.level());
        // Both travellers are rescued so nobody is left in the grotto for later tests.
        Host.run("/smallworld rescue F2Leader");
        Host.run("/smallworld rescue F2Companion");
    }

    @Test
    void aDelverWhoLeftEarlyRejoinsForFreeWhileOthersFindTheMineBusy() {
        ServerPlayer rejoiner = delve("F2Rejoiner", 2780);
        // The rejoiner leaves early through the gate while the mine at x 2780 still has the
        // session they opened.
        Host.useOn(rejoiner, ItemStack.EMPTY, sanctuaryOf(rejoiner));
        BlockPos floor = new BlockPos(2780, 63, 300);

        ServerPlayer latecomer = Host.otherPlayer("F2Latecomer");
        // The same x gives the latecomer the same mine site and floor the rejoiner used.
        ritualSite(latecomer, 2780);
        String out = Host.capture(() -> {
            // The mine is in use, so the latecomer's resonator is refused with a busy message and
            // takes none of their stones.
            assertInstanceOf(InteractionResult.Fail.class, Host.useOn(latecomer, new ItemStack(ModItems.EARTHVEIN_RESONATOR.get()), floor));
            Host.run("tick 1");
        });
        assertTrue(out.contains("[to F2Latecomer (action bar)] message.martialarts.small_world_source_busy"), out);
        // The latecomer moves to z 320, past the mine box's southern edge at z 308, before the
        // rejoiner starts.
        latecomer.teleportTo(2780.5, 64, 320.5);

        rejoiner.teleportTo(2780.5, 64, 302.5);
        // The rejoiner holds no stones, so a successful channel below shows that re-entry costs
        // nothing.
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
            // Twenty blocks north is z 280, outside the mine box that starts at z 292, so the site
            // check fails there.
            Host.level().setBlockAndUpdate(floor.north(20), Blocks.STONE.defaultBlockState());
            assertInstanceOf(InteractionResult.Fail.class, Host.useOn(delver, resonator, floor.north(20)));
            // Waiting between attempts lets both refusal messages reach the captured output.
            Host.run("tick " + PlayerFeedback.GLOBAL_FLOOR_TICKS);
            // Five stones is one short of the six the price needs.
            delver.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 5));
            assertInstanceOf(InteractionResult.Fail.class, Host.useOn(delver, resonator, floor));
            Host.run("tick " + PlayerFeedback.GLOBAL_FLOOR_TICKS);
        });
        assertTrue(out.contains("message.martialarts.small_world_earthvein_site_required"), out);
        assertTrue(out.contains("message.martialarts.small_world_cost_missing(6, item.martialarts.spirit_stone_low)"), out);

        delver.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 6));
        out = Host.capture(() -> {
            assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(delver, resonator, floor));
            // Moving two blocks south during the channel breaks it before it completes.
            delver.teleportTo(2620.5, 64, 304.5);
            Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        });
        assertTrue(out.contains("message.martialarts.small_world_channel_broken"), out);
        assertEquals(Host.server().overworld(), delver.level());
        // A broken channel takes no stones, so all six remain.
        assertEquals(6, delver.getInventory().getItem(20).getCount());
    }

    @Test
    void aWorldseedPlantedInTheRainOnSpiritualSoilBesideAGatheringArrayOpensTheHerbLand() {
        ServerPlayer herbalist = Host.otherPlayer("F3Herbalist");
        // Realm 1 and an owned Spirit Gathering core at (7100, 64, 300) are set up; the returned
        // block, under the player, becomes the spiritual soil.
        BlockPos soil = besideOwnCore(herbalist, new BlockPos(7100, 64, 300), FormationType.SPIRIT_GATHERING, 1);
        Host.level().setBlockAndUpdate(soil, ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState());
        herbalist.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 4));
        ItemStack seed = new ItemStack(ModItems.RAIN_NOURISHED_WORLDSEED.get());
        String out = Host.capture(() -> {
            // Without rain the worldseed is refused with the herb-ritual message.
            assertInstanceOf(InteractionResult.Fail.class, Host.useOn(herbalist, seed, soil), "no rain");
            Host.run("tick 1");
        });
        assertTrue(out.contains("[to F3Herbalist (action bar)] message.martialarts.small_world_herb_ritual_required"), out);
        // The finally block restores clear weather even if an assertion fails, so rain does not
        // carry into other tests.
        try {
            Host.run("weather rain");
            assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(herbalist, seed, soil));
            Host.run("tick " + SmallWorldService.CHANNEL_TICKS);
        } finally {
            Host.run("weather clear");
        }
        assertEquals(SmallWorldType.HUNDRED_HERB_BLESSED_LAND.dimension(), herbalist.level().dimension());
        // The four low stones in slot 20 are used up as the herb land's price.
        assertTrue(herbalist.getInventory().getItem(20).isEmpty());
        SmallWorldService.returnPlayer(herbalist, true);
    }

    @Test
    void aTallyRaisedAtNightBesideAHighSwordArrayOpensTheShatteredDomain() {
        ServerPlayer swordsman = Host.otherPlayer("F3Swordsman");
        BlockPos floor = swordRitualSite(swordsman, 7200);
        // Game time 6000 is midday, so the tally is refused with the sword-ritual message.
        String out = Host.capture(() -> Host.atTime(6000, () -> {
            assertInstanceOf(InteractionResult.Fail.class, Host.useOn(swordsman, new ItemStack(ModItems.SWORD_TOMB_TALLY.get()), floor), "daytime");
            Host.run("tick 1");
        }));
        assertTrue(out.contains("[to F3Swordsman (action bar)] message.martialarts.small_world_sword_ritual_required"), out);
        raiseTallyAtMidnight(swordsman, floor);
        assertEquals(SmallWorldType.SHATTERED_SWORD_DOMAIN.dimension(), swordsman.level().dimension());
        assertTrue(swordsman.getInventory().getItem(20).isEmpty());
        SmallWorldService.returnPlayer(swordsman, true);
    }

    @Test
    void clearingTheSwordTrialsThreeWavesOfEchoesRewardsTheDelverAndSendsThemHome() {
        ServerPlayer duelist = Host.otherPlayer("F3Duelist");
        BlockPos floor = swordRitualSite(duelist, 7260);
        raiseTallyAtMidnight(duelist, floor);
        ServerLevel domain = duelist.level();
        // Each tick lets the next wave appear, and the echoes found within 32 blocks of the
        // duelist must number trialWaveCount for that wave with 1 as its second argument.
        for (int wave = 1; wave <= 3; wave++) {
            Host.run("tick 1");
            List<Mob> echoes = domain.getEntitiesOfClass(Mob.class, duelist.getBoundingBox().inflate(32.0D), SmallWorldService::isTrialEcho);
            assertEquals(SmallWorldService.trialWaveCount(wave, 1), echoes.size(), "wave " + wave);
            // Killing every echo in one hit clears the wave before the next tick.
            echoes.forEach(echo -> echo.hurtServer(domain, domain.damageSources().genericKill(), 100000.0F));
        }
        // One more tick after the third wave completes the trial, sends the duelist home and gives
        // the reward.
        String out = Host.run("tick 1");
        assertTrue(out.contains("[to F3Duelist] message.martialarts.small_world_trial_complete"), out);
        assertEquals(Host.server().overworld(), duelist.level());
        // The reward is exactly one technique scroll.
        assertEquals(1, duelist.getInventory().countItem(ModItems.TECHNIQUE_SCROLL.get()));
    }
}
