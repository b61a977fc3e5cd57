/*
 * Tests SectData directly, with no commands, players or world: random UUIDs act as players,
 * explicit tick values act as the clock, and each call's ActionCode and value are checked. The
 * cases cover the tier-1 member cap, invitation expiry and name matching, rank permissions,
 * holding claims by tier and site state, raid defence and capture, and a codec round trip. Reclaim
 * sites are built in memory by the site helper and handed straight to the claim calls.
 */
package com.jalvilix.martialarts.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.sect.SectData.ActionCode;
import com.jalvilix.martialarts.sect.SectData.DiplomacyState;
import com.jalvilix.martialarts.sect.SectData.Rank;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

class SectDataTest {
    static {
        // As on the server, the reclaim data (and with it the codecs of its sites) exists before any site is built.
        StructureReclaimData.get(Host.server());
    }

    /**
     * JUnit makes a new instance for each test method, so every test gets an empty SectData
     * separate from the server's saved one.
     */
    private final SectData data = new SectData();

    @Test
    void membershipIsCappedByTierAndInvitationsExpire() {
        UUID master = UUID.randomUUID();
        UUID sect = data.create(master, "Master", "Pine Hall", 0L).subjectSect();
        // The master plus 15 joins makes 16, the tier-1 cap, so the 17th accept is refused with
        // MEMBER_LIMIT.
        for (int i = 1; i < 16; i++) join(master, UUID.randomUUID(), "Pine Hall", 0L);
        assertEquals(16, data.sect(sect).orElseThrow().members().size());
        UUID late = UUID.randomUUID();
        data.invite(master, late, "Late", 0L);
        assertEquals(ActionCode.MEMBER_LIMIT, data.accept(late, "Late", "Pine Hall", 0L).code());

        UUID slow = UUID.randomUUID();
        UUID other = data.create(UUID.randomUUID(), "Other", "Other Hall", 0L).subjectSect();
        UUID otherMaster = data.sect(other).orElseThrow().masterId();
        data.invite(otherMaster, slow, "Slow", 100L);
        // Accepting one tick past INVITE_TTL_TICKS is refused as expired even though the lowercase
        // name matches.
        assertEquals(ActionCode.INVITE_EXPIRED,
                data.accept(slow, "Slow", "other hall", 100L + SectData.INVITE_TTL_TICKS + 1).code());
        // The expired invitation was removed, so accepting it again reports it as missing.
        assertEquals(ActionCode.INVITE_MISSING, data.accept(slow, "Slow", "Other Hall", 100L).code());
        // "PINE  hall" collides with "Pine Hall", so name matching ignores case and repeated
        // spaces.
        assertEquals(ActionCode.NAME_TAKEN, data.create(slow, "Slow", "PINE  hall", 0L).code());
    }

    @Test
    void elderManagesLowerRanksButOnlyTheLeaderAppointsElders() {
        UUID leader = UUID.randomUUID();
        data.create(leader, "Leader", "Iron Vale", 0L);
        UUID elder = UUID.randomUUID();
        UUID core = UUID.randomUUID();
        join(leader, elder, "Iron Vale", 0L);
        join(leader, core, "Iron Vale", 0L);
        // 4096 lifetime contribution lets each member climb; four steps reach ELDER and three
        // reach CORE_DISCIPLE.
        earnLifetime(elder, 4_096);
        earnLifetime(core, 4_096);
        for (int i = 0; i < 4; i++) data.changeRank(leader, elder, 1);
        for (int i = 0; i < 3; i++) data.changeRank(leader, core, 1);
        assertEquals(Rank.ELDER, data.membership(elder).orElseThrow().rank());
        assertEquals(Rank.CORE_DISCIPLE, data.membership(core).orElseThrow().rank());

        // An elder may demote and kick a core disciple but may not raise one to elder, and may not
        // kick the leader; a core disciple may not demote the elder above him.
        assertEquals(ActionCode.NO_PERMISSION, data.changeRank(elder, core, 1).code());
        assertEquals(ActionCode.OK, data.changeRank(elder, core, -1).code());
        assertEquals(ActionCode.NO_PERMISSION, data.kick(elder, leader).code());
        assertEquals(ActionCode.NO_PERMISSION, data.changeRank(core, elder, -1).code());
        assertEquals(ActionCode.OK, data.kick(elder, core).code());
        // The kicked member is gone, so a contribution from him is refused as not a member.
        assertEquals(ActionCode.NOT_MEMBER, data.contribute(core, 1, 0L).code());
    }

    @Test
    void holdingsNeedTierCapacityAndTheRightPopulation() {
        UUID master = UUID.randomUUID();
        UUID sect = data.create(master, "Master", "Cold Spring", 0L).subjectSect();
        // At tier 1 the village needs a higher tier, the mine is unsupported, and the camp is
        // refused while its resident lives; the cleared camp is accepted by pacification.
        assertEquals(ActionCode.HOLDING_TIER, data.claimHolding(master, site("village", "martial_village", true), 0L).code());
        assertEquals(ActionCode.HOLDING_UNSUPPORTED, data.claimHolding(master, site("mine", "spirit_mine", true), 0L).code());
        assertEquals(ActionCode.HOLDING_NOT_READY, data.claimHolding(master, site("camp", "bandit_camp", true), 0L).code());
        assertEquals(ActionCode.OK, data.claimHolding(master, site("camp", "bandit_camp", false), 0L).code());
        assertEquals(SectData.HoldingPath.PACIFICATION, data.holding("t2:camp").orElseThrow().path());
        // With the camp held, a second claim at tier 1 hits the holding limit.
        assertEquals(ActionCode.HOLDING_LIMIT, data.claimHolding(master, site("dojo", "dojo", true), 0L).code());

        // Two days of 64 raise the sect to tier 2; one more point on day 1 is over that day's cap.
        data.contribute(master, 64, 0L);
        data.contribute(master, 64, 1L);
        assertEquals(2, data.sect(sect).orElseThrow().tier());
        assertEquals(ActionCode.DAILY_LIMIT, data.contribute(master, 1, 1L).code());
        // At tier 2 the village claim that first failed on tier now succeeds.
        assertEquals(ActionCode.OK, data.claimHolding(master, site("village", "martial_village", true), 0L).code());
    }

    @Test
    void raidsAreDefendedByKillsOrCaptureTheHoldingByCredits() {
        UUID attacker = UUID.randomUUID();
        UUID defender = UUID.randomUUID();
        UUID attackers = data.create(attacker, "A", "Storm Blade", 0L).subjectSect();
        UUID defenders = data.create(defender, "D", "Calm Water", 0L).subjectSect();
        // Eight rewards of 64 give the defender enough to hold both dojos.
        for (int i = 0; i < 8; i++) data.rewardContribution(defender, 64);
        data.claimHolding(defender, site("first", "dojo", true), 0L);
        data.claimHolding(defender, site("second", "dojo", true), 0L);
        // Without war the raid is refused; both sects then agree to war at tick 100.
        assertEquals(ActionCode.RAID_RELATION, data.beginRaid(attacker, "t2:first", 2, 100L).code());
        data.proposeDiplomacy(attacker, defenders, DiplomacyState.WAR, 100L);
        data.acceptDiplomacy(defender, attackers, 100L);

        assertEquals(ActionCode.OK, data.beginRaid(attacker, "t2:first", 2, 100L).code());
        // A second raid on a holding already under raid is refused.
        assertEquals(ActionCode.RAID_ACTIVE, data.beginRaid(attacker, "t2:first", 2, 100L).code());
        for (int kill = 0; kill < 2; kill++) data.creditDefenderKill("t2:first", defenders, attackers, 110L);
        // The third defender kill ends the raid as defended and counts one defence win for the
        // holding.
        assertEquals(ActionCode.RAID_DEFENDED, data.creditDefenderKill("t2:first", defenders, attackers, 120L).code());
        assertEquals(1, data.holding("t2:first").orElseThrow().defenseWins());
        assertEquals(612L, data.sect(defenders).orElseThrow().renown());
        // The defended holding is still in its raid cooldown at tick 200, while the second dojo
        // can be raided.
        assertEquals(ActionCode.RAID_COOLDOWN, data.beginRaid(attacker, "t2:first", 2, 200L).code());

        assertEquals(ActionCode.OK, data.beginRaid(attacker, "t2:second", 2, 200L).code());
        assertEquals(ActionCode.RAID_PROGRESS, data.creditRaidNpc("t2:second", attackers, 0, 210L).code());
        // Crediting slot 0 again leaves progress at 1, so each slot counts once; crediting slot 1
        // then captures the site.
        assertEquals(1, data.creditRaidNpc("t2:second", attackers, 0, 210L).value());
        SectData.Action captured = data.creditRaidNpc("t2:second", attackers, 1, 220L);
        assertEquals(ActionCode.RAID_CAPTURED, captured.code());
        assertEquals(350, captured.value());
        assertEquals(attackers, data.holdingOwner("t2:second").orElseThrow().id());
        // The captured holding passes to the attackers and is now held by conquest.
        assertEquals(SectData.HoldingPath.CONQUEST, data.holding("t2:second").orElseThrow().path());
        assertEquals(350L, data.sect(attackers).orElseThrow().renown());
        // Capture also ends the raid on that site.
        assertTrue(data.activeRaid("t2:second", 220L).isEmpty());
    }

    @Test
    void savedDataReloadsSectsRelationsAndHoldings() {
        UUID master = UUID.randomUUID();
        UUID rival = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        UUID sect = data.create(master, "Master", "Silver Moon", 5L).subjectSect();
        UUID other = data.create(rival, "Rival", "Black Sun", 6L).subjectSect();
        join(master, member, "Silver Moon", 7L);
        // 20 contribution gives 80 renown at 4 per point; the round trip checks that this total
        // survives.
        data.contribute(member, 20, 0L);
        data.claimHolding(master, site("saved", "dojo", true), 8L);
        data.proposeDiplomacy(rival, sect, DiplomacyState.RIVAL, 9L);
        data.acceptDiplomacy(master, other, 9L);

        // Encodes the whole SectData to NBT and parses it back, so every check below reads a
        // rebuilt instance.
        Tag saved = SectData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        SectData loaded = SectData.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow();
        // Name lookup on the reloaded data still ignores case.
        assertEquals(sect, loaded.sectByName("silver moon").orElseThrow().id());
        assertEquals(sect, loaded.sectOf(member).orElseThrow().id());
        assertEquals(20, loaded.membership(member).orElseThrow().contribution());
        assertEquals(80L, loaded.sect(sect).orElseThrow().renown());
        assertEquals(DiplomacyState.RIVAL, loaded.relation(other, sect));
        assertEquals(sect, loaded.holdingOwner("t2:saved").orElseThrow().id());
        assertEquals(master, loaded.sect(sect).orElseThrow().masterId());
    }

    private void join(UUID inviter, UUID player, String sectName, long now) {
        data.invite(inviter, player, "Member", now);
        // Fails the calling test at once if the join is refused, instead of letting it surface
        // later as a wrong count.
        assertTrue(data.accept(player, "Member", sectName, now).success());
    }

    private void earnLifetime(UUID player, int amount) {
        // One call of 64 per day until the amount is reached, keeping each call within the daily
        // cap; 4096 takes days 0 to 63, and an amount that is not a multiple of 64 is rounded up,
        // for example 100 becomes 128.
        for (int day = 0; day * 64 < amount; day++) data.contribute(player, 64, day);
    }

    /** A reclaim site of the structure; its one resident is alive or dead. */
    private static StructureReclaimData.Site site(String id, String structure, boolean alive) {
        // Ids get the "t2:" prefix that the tests use in their holding lookups; an empty living
        // list marks the one resident as dead.
        BoundingBox bounds = new BoundingBox(0, 0, 0, 16, 16, 16);
        StructureReclaimData.SpawnSlot resident = new StructureReclaimData.SpawnSlot(0, "martialarts:bandit",
                4, 4, 4, 0.0F, 0.0F, new CompoundTag());
        return new StructureReclaimData.Site("t2:" + id, "minecraft:overworld", "martialarts:" + structure, bounds,
                0, 0, List.of(resident), List.of(), alive ? List.of(0) : List.of(), -1L, 0, false, "");
    }
}
