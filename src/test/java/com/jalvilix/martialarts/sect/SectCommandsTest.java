/*
 * Tests the /sect command by running it as the shared Dev player and checking the returned
 * translation keys with their arguments, along with the resulting SectData state. Helpers set up
 * each case: freshDev resets Dev and moves him, freeOther fetches a second player, foundSect
 * creates a sect directly in SectData without fee or foundation, buildFoundation forms a Sect
 * Foundation, and putDojo registers a reclaim site. Players and saved data are shared with other
 * test classes, so leaveSects clears every player's sect after each test and tests place their
 * sites at separate coordinates.
 */
package com.jalvilix.martialarts.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SectCommandsTest {
    /**
     * Prefix of every error key; tests append the error code and any formatted arguments.
     */
    private static final String ERROR = "command.martialarts.sect.error.";

    @Test
    void helpPrintsFourLines() {
        String out = Host.run("/sect");
        // Help keys are numbered 1 to 4.
        for (int i = 1; i <= 4; i++) assertTrue(out.contains("command.martialarts.sect.help." + i), out);
    }

    @Test
    void createFoundsTheSectOnAFormedFoundationForEightyOneEssence() {
        BlockPos core = new BlockPos(2000, 64, 0);
        ServerPlayer dev = freshDev(core.east(2));
        CultivationArrayBlockEntity foundation = buildFoundation(core);
        // 90 essence, so 9 should remain after the 81 fee.
        giveEssence(dev, 90);

        // The double space in the name is collapsed, as the created message shows "Iron Lotus".
        String out = Host.run("/sect create Iron  Lotus");
        assertTrue(out.contains("command.martialarts.sect.created(Iron Lotus, 81)"), out);
        assertTrue(out.contains("command.martialarts.sect.token.issued"), out);
        // 90 minus the 81 fee leaves 9.
        assertEquals(9, dev.getInventory().countItem(ModItems.SPIRIT_ESSENCE.get()));
        assertEquals(1, dev.getInventory().countItem(ModItems.SECT_TOKEN.get()));
        SectData.Sect sect = data().sectOf(dev.getUUID()).orElseThrow();
        // Founding binds the foundation to the new sect's id and gives the sect a seat.
        assertEquals(sect.id(), foundation.boundSectUuid());
        assertTrue(sect.seat().isPresent());
    }

    @Test
    void createRefusalsLeaveNoSectAndKeepTheFee() {
        ServerPlayer dev = freshDev(new BlockPos(2200, 64, 0));
        giveEssence(dev, 81);
        // Refusals come in check order: realm first, then name (a two-letter name is rejected),
        // then the fee, then the foundation. With 81 essence the fee passes and the missing
        // foundation is reported; once the inventory is emptied the fee is reported instead, so
        // cost is checked before the foundation.
        Host.run("/martialarts cultivation realm 0");
        assertTrue(Host.run("/sect create Quiet Pine").contains(ERROR + "realm_required"));
        Host.run("/martialarts cultivation realm 1");
        assertTrue(Host.run("/sect create ab").contains(ERROR + "invalid_name"));
        assertTrue(Host.run("/sect create Quiet Pine").contains(ERROR + "foundation_required"));
        dev.getInventory().clearContent();
        assertTrue(Host.run("/sect create Quiet Pine").contains(ERROR + "founding_cost(81)"));
        // None of the refused attempts created a sect.
        assertTrue(data().sectOf(dev.getUUID()).isEmpty());
    }

    @Test
    void tokenIsIssuedOnlyNearTheActiveSeat() {
        BlockPos core = new BlockPos(2100, 64, 0);
        ServerPlayer dev = freshDev(core.east(2));
        // Before any sect exists, the token request is refused as not a member.
        assertTrue(Host.run("/sect token").contains(ERROR + "not_member"));
        buildFoundation(core);
        giveEssence(dev, 81);
        Host.run("/sect create Cloud Anvil");

        // Founding already issued a token, so asking again two blocks from the core refreshes it.
        assertTrue(Host.run("/sect token").contains("command.martialarts.sect.token.refreshed"));
        // Moving 20 blocks east puts Dev too far from the seat for a token to be issued.
        dev.teleportTo(core.getX() + 20.5, core.getY(), core.getZ() + 0.5);
        assertTrue(Host.run("/sect token").contains(ERROR + "token_seat_required"));
    }

    @Test
    void infoTopAndMembersDescribeTheSect() {
        ServerPlayer dev = freshDev(new BlockPos(2300, 64, 0));
        assertTrue(Host.run("/sect info").contains(ERROR + "not_member"));
        assertTrue(Host.run("/sect members").contains(ERROR + "not_member"));
        foundSect(dev, "Jade Gate");
        // Contributing 10 directly gives 40 renown (4 per point, as the contribute test also
        // shows), which is the 40 in the header.
        data().contribute(dev.getUUID(), 10, 0L);

        String info = Host.run("/sect info");
        assertTrue(info.contains("command.martialarts.sect.info.header(Jade Gate, 1, 40, 512)"), info);
        assertTrue(info.contains("command.martialarts.sect.info.roster(1, 16, 0, 1)"), info);
        assertTrue(info.contains("command.martialarts.sect.info.master(Dev)"), info);
        // Lookup by name ignores case and extra spaces.
        assertTrue(Host.run("/sect info jade   gate").contains("info.header(Jade Gate"));
        // An unknown name is reported as an invalid target rather than as not a member.
        assertTrue(Host.run("/sect info No Such Sect").contains(ERROR + "invalid_target"));
        String top = Host.run("/sect top");
        assertTrue(top.contains("command.martialarts.sect.top.header"), top);
        assertTrue(top.contains(", Jade Gate, 1, 40, 1)"), top);
        String members = Host.run("/sect members");
        assertTrue(members.contains("command.martialarts.sect.members.header(Jade Gate, 1, 16)"), members);
        // Dev is the leader with contribution 10 in both columns after a single contribution.
        assertTrue(members.contains("members.row(Dev, sect_rank.martialarts.sect_leader, 10, 10)"), members);
    }

    @Test
    void invitationsAcceptAndLeave() {
        ServerPlayer dev = freshDev(new BlockPos(2300, 64, 0));
        ServerPlayer ana = freeOther("Ana");
        UUID hall = foundSect(ana, "Ana Hall");
        assertTrue(Host.run("/sect invitations").contains(ERROR + "invite_missing"));
        // The invitation is written straight into SectData; the command path for inviting is
        // covered in the next test.
        data().invite(ana.getUUID(), dev.getUUID(), "Dev", now());

        assertTrue(Host.run("/sect invitations").contains("command.martialarts.sect.invitations.row(Ana Hall, 600)"));
        assertTrue(Host.run("/sect accept Ana Hall").contains("command.martialarts.sect.joined(Ana Hall)"));
        assertEquals(hall, data().sectOf(dev.getUUID()).orElseThrow().id());
        // A second accept after joining is refused as already a member.
        assertTrue(Host.run("/sect accept Ana Hall").contains(ERROR + "already_member"));
        assertTrue(Host.run("/sect leave").contains("command.martialarts.sect.left(Ana Hall)"));
        assertTrue(data().sectOf(dev.getUUID()).isEmpty());
        // After leaving, the invitation is gone, because accepting consumed it.
        assertTrue(Host.run("/sect accept Ana Hall").contains(ERROR + "invite_missing"));
    }

    @Test
    void inviteAndKickNeedRankOverTheTarget() {
        ServerPlayer dev = freshDev(new BlockPos(2300, 64, 0));
        ServerPlayer ana = freeOther("Ana");
        foundSect(dev, "Stone Bell");
        String invited = Host.run("/sect invite Ana");
        assertTrue(invited.contains("[to Dev] command.martialarts.sect.invited(Ana, Stone Bell)"), invited);
        assertTrue(invited.contains("[to Ana] message.martialarts.sect_invited(Dev, Stone Bell)"), invited);
        // Ana joins through SectData after the command invite, so the next invite finds her
        // already a member.
        data().accept(ana.getUUID(), "Ana", "Stone Bell", now());
        assertTrue(Host.run("/sect invite Ana").contains(ERROR + "target_already_member"));
        // The master cannot leave, and kicking himself is refused because his rank is not above
        // his own.
        assertTrue(Host.run("/sect leave").contains(ERROR + "master_cannot_leave"));
        assertTrue(Host.run("/sect kick Dev").contains(ERROR + "no_permission"));

        String kicked = Host.run("/sect kick Ana");
        assertTrue(kicked.contains("command.martialarts.sect.kicked(Ana)"), kicked);
        assertTrue(kicked.contains("[to Ana] message.martialarts.sect_kicked(Stone Bell)"), kicked);
        assertTrue(data().sectOf(ana.getUUID()).isEmpty());
        // Once kicked, Ana is no longer a target for another kick.
        assertTrue(Host.run("/sect kick Ana").contains(ERROR + "target_not_member"));
    }

    @Test
    void promoteDemoteAndTransferFollowTheRankLadder() {
        ServerPlayer dev = freshDev(new BlockPos(2300, 64, 0));
        ServerPlayer ana = freeOther("Ana");
        UUID sect = foundSect(dev, "Red Crane");
        data().invite(dev.getUUID(), ana.getUUID(), "Ana", now());
        data().accept(ana.getUUID(), "Ana", "Red Crane", now());

        // Promotion from servant to outer disciple needs 64 contribution.
        assertTrue(Host.run("/sect promote Ana").contains(ERROR + "contribution_required(64)"));
        // Sixty-four days of 64 each (4096 in all) keep every call within the daily cap of 64 and
        // leave enough contribution for every later promotion.
        for (int day = 0; day < 64; day++) data().contribute(ana.getUUID(), 64, day);
        String promoted = Host.run("/sect promote Ana");
        assertTrue(promoted.contains("rank_changed(Ana, sect_rank.martialarts.outer_disciple)"), promoted);
        assertTrue(Host.run("/sect demote Ana").contains("rank_changed(Ana, sect_rank.martialarts.servant)"));
        // Servant is the lowest rank, so a further demote is refused; transfer is refused while
        // Ana is a servant.
        assertTrue(Host.run("/sect demote Ana").contains(ERROR + "invalid_rank_change"));
        assertTrue(Host.run("/sect transfer Ana").contains(ERROR + "invalid_rank_change"));
        // Four promotions from servant reach ELDER; the next promotion is refused because the
        // leader rank is only reached by transfer.
        for (int step = 0; step < 4; step++) Host.run("/sect promote Ana");
        assertEquals(SectData.Rank.ELDER, data().membership(ana.getUUID()).orElseThrow().rank());
        assertTrue(Host.run("/sect promote Ana").contains(ERROR + "invalid_rank_change"));

        assertTrue(Host.run("/sect transfer Ana").contains("command.martialarts.sect.transferred(Ana)"));
        assertEquals(ana.getUUID(), data().sect(sect).orElseThrow().masterId());
        // After the transfer Dev becomes an elder, so disbanding is no longer his to do.
        assertEquals(SectData.Rank.ELDER, data().membership(dev.getUUID()).orElseThrow().rank());
        assertTrue(Host.run("/sect disband confirm").contains(ERROR + "no_permission"));
    }

    @Test
    void disbandNeedsConfirmAndRemovesTheSect() {
        ServerPlayer dev = freshDev(new BlockPos(2300, 64, 0));
        UUID sect = foundSect(dev, "Ash Lantern");
        // Without "confirm" the sect survives.
        Host.run("/sect disband");
        assertTrue(data().sect(sect).isPresent());
        assertTrue(Host.run("/sect disband confirm").contains("command.martialarts.sect.disbanded(Ash Lantern)"));
        assertTrue(data().sect(sect).isEmpty());
        // Disbanding also frees the name for reuse.
        assertTrue(data().sectByName("Ash Lantern").isEmpty());
    }

    @Test
    void contributeSpendsEssenceForRenownUpToTheDailyCap() {
        ServerPlayer dev = freshDev(new BlockPos(2300, 64, 0));
        UUID sect = foundSect(dev, "Lotus Well");
        // Contributing with no essence in the inventory is refused before any renown changes.
        assertTrue(Host.run("/sect contribute 10").contains("command.martialarts.sect.essence_required"));
        giveEssence(dev, 70);

        String out = Host.run("/sect contribute 10");
        // 10 essence yields 40 renown; the last argument, 54, is what remains of the daily cap of
        // 64.
        assertTrue(out.contains("command.martialarts.sect.contributed(10, 40, 40, 1, 54)"), out);
        assertEquals(60, dev.getInventory().countItem(ModItems.SPIRIT_ESSENCE.get()));
        // 54 more reaches the cap, so even 1 more is refused. 70 minus 64 spent leaves 6, and 64
        // points at 4 renown each is 256.
        Host.run("/sect contribute 54");
        assertTrue(Host.run("/sect contribute 1").contains(ERROR + "daily_limit"));
        assertEquals(6, dev.getInventory().countItem(ModItems.SPIRIT_ESSENCE.get()));
        assertEquals(256L, data().sect(sect).orElseThrow().renown());
        // The amount argument is bounded at 64 by the command's integer argument, so 65 fails at
        // parsing.
        assertTrue(Host.run("/sect contribute 65").contains("Integer must not be more than 64"));
    }

    @Test
    void diplomacyProposalsAreListedAndAccepted() {
        ServerPlayer dev = freshDev(new BlockPos(2300, 64, 0));
        ServerPlayer ana = freeOther("Ana");
        UUID own = foundSect(dev, "North Peak");
        UUID other = foundSect(ana, "South Lake");

        String proposed = Host.run("/sect diplomacy propose war South Lake");
        assertTrue(proposed.contains("[to Dev] command.martialarts.sect.diplomacy.proposed(sect_diplomacy.martialarts.war, South Lake)"), proposed);
        assertTrue(proposed.contains("[to Ana] message.martialarts.sect_diplomacy_proposed(North Peak, sect_diplomacy.martialarts.war)"), proposed);
        // The war proposal is still pending, so proposing neutral matches the current relation and
        // is refused as unchanged.
        assertTrue(Host.run("/sect diplomacy propose neutral South Lake").contains(ERROR + "diplomacy_unchanged"));
        // There is no incoming proposal from South Lake yet, so accepting reports that it is
        // missing.
        assertTrue(Host.run("/sect diplomacy accept South Lake").contains(ERROR + "diplomacy_missing"));
        assertTrue(Host.run("/sect diplomacy propose war No Such Sect").contains(ERROR + "invalid_target"));

        // South Lake proposes an alliance directly through SectData, so Dev has an incoming
        // proposal to list and accept.
        data().proposeDiplomacy(ana.getUUID(), own, SectData.DiplomacyState.ALLIED, now());
        assertTrue(Host.run("/sect diplomacy list").contains("diplomacy.proposal(South Lake, sect_diplomacy.martialarts.allied)"));
        String accepted = Host.run("/sect diplomacy accept South Lake");
        assertTrue(accepted.contains("[to Ana] message.martialarts.sect_diplomacy_changed(North Peak, South Lake, sect_diplomacy.martialarts.allied)"), accepted);
        assertEquals(SectData.DiplomacyState.ALLIED, data().relation(own, other));
        String list = Host.run("/sect diplomacy list");
        assertTrue(list.contains("command.martialarts.sect.diplomacy.header(1, 0)"), list);
        assertTrue(list.contains("diplomacy.row(South Lake, sect_diplomacy.martialarts.allied)"), list);
    }

    @Test
    void holdingIsInspectedClaimedListedAndReleased() {
        BlockPos inside = new BlockPos(2510, 64, 10);
        ServerPlayer dev = freshDev(inside);
        // Before putDojo there is no reclaim site at Dev's position.
        assertTrue(Host.run("/sect holding inspect").contains("command.martialarts.sect.holding_site_no_authored_site"));
        String site = putDojo("t2:dojo_claim", inside);
        foundSect(dev, "Willow Court");

        String inspect = Host.run("/sect holding inspect");
        // A freshly registered dojo is unclaimed and would be taken by patronage.
        assertTrue(inspect.contains("holding.inspect(dojo, Unclaimed, sect_holding_path.martialarts.patronage, 1, 1, 1)"), inspect);
        assertTrue(Host.run("/sect holding claim").contains("command.martialarts.sect.holding.claimed(dojo)"));
        // A holding already owned by the sect cannot be claimed again.
        assertTrue(Host.run("/sect holding claim").contains(ERROR + "holding_already_claimed"));
        String list = Host.run("/sect holding list");
        assertTrue(list.contains("holding.header(1, 1)"), list);
        assertTrue(list.contains("holding.row(dojo, sect_holding_path.martialarts.patronage, minecraft:overworld, 0, 0)"), list);
        // After the claim, inspect names Willow Court as the owner.
        assertTrue(Host.run("/sect holding inspect").contains("(dojo, Willow Court,"));
        assertTrue(Host.run("/sect holding release").contains("command.martialarts.sect.holding.released"));
        // Release clears the owner in SectData.
        assertTrue(data().holdingOwner(site).isEmpty());
    }

    @Test
    void raidNeedsWarAndTheDefenderSeesItsStatus() {
        BlockPos theirs = new BlockPos(2610, 64, 10);
        BlockPos ours = new BlockPos(2710, 64, 10);
        ServerPlayer dev = freshDev(theirs);
        ServerPlayer ana = freeOther("Ana");
        String theirSite = putDojo("t2:dojo_theirs", theirs);
        String ourSite = putDojo("t2:dojo_ours", ours);
        UUID own = foundSect(dev, "East Gate");
        UUID other = foundSect(ana, "West Gate");
        // Eight rewards of 64 raise West Gate's contribution before it claims Dev's starting site.
        for (int i = 0; i < 8; i++) data().rewardContribution(ana.getUUID(), 64);
        data().claimHolding(ana.getUUID(), reclaim().site(theirSite), now());
        // Dev stands on West Gate's holding, and without war the raid is refused.
        assertTrue(Host.run("/sect holding raid").contains(ERROR + "raid_relation"));
        data().proposeDiplomacy(dev.getUUID(), other, SectData.DiplomacyState.WAR, now());
        // Dev proposes war and West Gate accepts, which makes the raid allowed.
        data().acceptDiplomacy(ana.getUUID(), own, now());

        String raid = Host.run("/sect holding raid");
        assertTrue(raid.contains("[to Dev] message.martialarts.sect_raid_started(East Gate, West Gate, 1, 600)"), raid);
        assertTrue(raid.contains("[to Ana] message.martialarts.sect_raid_started(East Gate, West Gate, 1, 600)"), raid);
        // The holding under attack belongs to West Gate, so Dev has no right to defend it.
        assertTrue(Host.run("/sect holding defend").contains(ERROR + "no_permission"));

        dev.teleportTo(ours.getX() + 0.5, ours.getY(), ours.getZ() + 0.5);
        Host.run("/sect holding claim");
        // Dev's sect now owns the second site, but no raid is running on it yet.
        assertTrue(Host.run("/sect holding defend").contains("command.martialarts.sect.no_active_raid"));
        ana.teleportTo(ours.getX() + 0.5, ours.getY(), ours.getZ() + 0.5);
        // Ana starts a raid on Dev's holding through the service directly, since the commands run
        // as Dev.
        assertTrue(SectHoldingService.beginRaid(ana).success());
        assertTrue(Host.run("/sect holding defend").contains("command.martialarts.sect.holding.defend(0, 1, 0, 3, 600)"));
        assertTrue(data().activeRaid(ourSite, now()).isPresent());
    }

    /** Other tests found sects with Dev too, so no sect of this class outlives its test. */
    @AfterEach
    void leaveSects() {
        Host.server().getPlayerList().getPlayers().forEach(SectCommandsTest::leaveSect);
    }

    private static SectData data() {
        return SectData.get(Host.server());
    }

    private static StructureReclaimData reclaim() {
        return StructureReclaimData.get(Host.server());
    }

    /**
     * Current game time, passed as the timestamp to every direct SectData call.
     */
    private static long now() {
        return Host.level().getGameTime();
    }

    /** Dev outside every sect, at realm 1 with an empty inventory, standing at the position. */
    static ServerPlayer freshDev(BlockPos at) {
        ServerPlayer dev = Host.player();
        // Leaves any sect before the reset, so Dev starts outside every sect.
        leaveSect(dev);
        Host.run("/martialarts reset");
        Host.run("/martialarts cultivation realm 1");
        dev.getInventory().clearContent();
        dev.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        return dev;
    }

    static ServerPlayer freeOther(String name) {
        ServerPlayer other = Host.otherPlayer(name);
        leaveSect(other);
        return other;
    }

    private static void leaveSect(ServerPlayer player) {
        data().sectOf(player.getUUID()).ifPresent(sect -> {
            // A master cannot leave his sect, so his sect is disbanded instead.
            if (sect.masterId().equals(player.getUUID())) data().disband(player.getUUID());
            else data().leave(player.getUUID());
        });
    }

    /** A seatless sect led by the player, as SectData creates one. */
    private static UUID foundSect(ServerPlayer master, String name) {
        // Goes straight to SectData.create, so no realm, fee or foundation check applies; the new
        // sect's id comes from subjectSect.
        return data().create(master.getUUID(), master.getGameProfile().name(), name, now()).subjectSect();
    }

    static void giveEssence(ServerPlayer player, int count) {
        // Adds the count in stacks of at most 64, for example 90 as 64 plus 26 and 81 as 64 plus
        // 17.
        for (int left = count; left > 0; left -= 64) {
            player.getInventory().add(new ItemStack(ModItems.SPIRIT_ESSENCE.get(), Math.min(64, left)));
        }
    }

    /** A reclaimable dojo around the position with one living resident. */
    private static String putDojo(String siteId, BlockPos center) {
        // The box spans 10 blocks each way horizontally and runs from 4 below to 12 above the
        // centre, so the position handed to freshDev lies inside it.
        BoundingBox bounds = new BoundingBox(center.getX() - 10, center.getY() - 4, center.getZ() - 10,
                center.getX() + 10, center.getY() + 12, center.getZ() + 10);
        StructureReclaimData.SpawnSlot resident = new StructureReclaimData.SpawnSlot(0, "martialarts:martial_artist",
                center.getX() + 2, center.getY(), center.getZ() + 2, 0.0F, 0.0F, new CompoundTag());
        // Chunk coordinates come from shifting by 4 (2510 >> 4 is 156); List.of(0) gives the same
        // living-resident form as SectDataTest.site with alive set.
        reclaim().put(new StructureReclaimData.Site(siteId, "minecraft:overworld", "martialarts:dojo", bounds,
                center.getX() >> 4, center.getZ() >> 4, List.of(resident), List.of(), List.of(0), -1L, 0, false, ""));
        return siteId;
    }

    /** A Sect Foundation formed and fuelled by Dev at the core. */
    static CultivationArrayBlockEntity buildFoundation(BlockPos core) {
        CultivationArrayBlockEntity foundation = FormationSites.formed(core, FormationType.SECT_FOUNDATION);
        // Fails the test early if the formation did not activate, so later sect checks are not
        // misread.
        assertTrue(foundation.isActive(), "the foundation did not form");
        return foundation;
    }
}
