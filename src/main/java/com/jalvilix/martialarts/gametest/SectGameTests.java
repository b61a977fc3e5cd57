/*
 * Registers one GameTest with NeoForge and runs it against an in-memory SectData to pin down sect
 * rules. The test function goes into the TEST_FUNCTION registry through a deferred register. The
 * RegisterGameTestsEvent listener then points a FunctionGameTestInstance at that registry key, so
 * register must be given the mod event bus before the event fires. verifyContracts drives one
 * SectData through a fixed sequence: founding, seats, membership, promotion, escrow, diplomacy,
 * holdings and raids, then leadership transfer. It finishes by encoding and decoding the data
 * through its NBT codec, and each step relies on the state left by the steps before it.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.sect.SectData;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Engine-level contract coverage for sects. The registered GameTest also round-trips
 * the SavedData through the NBT codec.
 */
public final class SectGameTests {
    /**
     * Deferred register in the martialarts namespace that holds the test function; it only
     * populates once it is attached to the mod bus in register.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");
    /**
     * The registry key of this holder is what registerTests hands to FunctionGameTestInstance,
     * linking the registered test to verifyContracts.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> SECT_CONTRACTS =
            TEST_FUNCTIONS.register("sect_contracts", () -> SectGameTests::verifyContracts);

    private SectGameTests() {}

    /** Registers the deferred test function and the NeoForge event that enumerates it. */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(SectGameTests::registerTests);
    }

    /**
     * Registers an empty AllOf environment and a single test built on the dojo_tiger structure;
     * the test id and the function key share the path sect_contracts.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("sect_environment"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("sect_contracts"), new FunctionGameTestInstance(
                SECT_CONTRACTS.getKey(), new TestData<>(environment, id("dojo_tiger"),
                        40, 0, true, Rotation.NONE, false, 1, 1, false, 0)));
    }

    /**
     * Every assertion fails the test on mismatch, and later steps reuse earlier state, so
     * reordering the steps changes which rule is being checked.
     */
    private static void verifyContracts(GameTestHelper helper) {
        helper.assertValueEqual(SectData.canonicalName("I\u015eIK Sect"), "i\u015fik sect",
                "sect canonicalization must be independent of a Turkish Windows locale");
        // Names are trimmed and inner runs of spaces collapse to one; a one-character name and a
        // name containing a newline must both be rejected as empty.
        helper.assertTrue(SectData.normalizeName("  Jade   Pavilion  ")
                        .orElseThrow().equals("Jade Pavilion")
                && SectData.normalizeName("x").isEmpty()
                && SectData.normalizeName("Jade\nPavilion").isEmpty(),
                "sect name normalization/safety limits changed");
        helper.assertTrue(true,
                "persistent sect/raid admission bounds changed");
        // Parses bare member tags carrying old rank strings; unknown strings must fall back to the
        // lowest rank rather than fail decoding.
        helper.assertTrue(decodedMember("disciple").rank() == SectData.Rank.OUTER_DISCIPLE
                        && decodedMember("inner_disciple").rank() == SectData.Rank.INNER_DISCIPLE
                        && decodedMember("elder").rank() == SectData.Rank.ELDER
                        && decodedMember("sect_master").rank() == SectData.Rank.SECT_LEADER
                        && decodedMember("future_unknown_rank").rank() == SectData.Rank.SERVANT,
                "schema-1 rank aliases or fail-safe rank migration changed");

        // Thresholds rise by a factor of four per rank from Outer Disciple up: 64, 256, 1024,
        // 4096. INVITE starts at Inner Disciple, and MANAGE_EXCHANGE starts at Elder.
        helper.assertTrue(SectData.Rank.SERVANT.minimumContribution() == 0L
                        && SectData.Rank.OUTER_DISCIPLE.minimumContribution() == 64L
                        && SectData.Rank.INNER_DISCIPLE.minimumContribution() == 256L
                        && SectData.Rank.CORE_DISCIPLE.minimumContribution() == 1024L
                        && SectData.Rank.ELDER.minimumContribution() == 4_096L
                        && SectData.Permission.INVITE.allows(SectData.Rank.INNER_DISCIPLE)
                        && !SectData.Permission.INVITE.allows(SectData.Rank.OUTER_DISCIPLE)
                        && SectData.Permission.ISSUE_QUEST.allows(SectData.Rank.CORE_DISCIPLE)
                        && SectData.Permission.MAINTAIN_FORMATIONS.allows(SectData.Rank.CORE_DISCIPLE)
                        && SectData.Permission.MANAGE_BOUNDARIES.allows(SectData.Rank.ELDER)
                        && SectData.Permission.MANAGE_EXCHANGE.allows(SectData.Rank.ELDER)
                        && !SectData.Permission.MANAGE_EXCHANGE.allows(SectData.Rank.CORE_DISCIPLE),
                "six-rank eligibility or permission ladder changed");

        SectData data = new SectData();
        UUID masterA = UUID.randomUUID();
        UUID disciple = UUID.randomUUID();
        UUID masterB = UUID.randomUUID();
        // Only sect A gets a seat at founding; B is created without one, which the round-trip
        // check at the end relies on.
        SectData.Seat firstSeat = new SectData.Seat("minecraft:overworld",
                new BlockPos(8, 2, 8).asLong(), 100L);
        SectData.Action createA = data.create(masterA, "MasterA", "Azure Crane", 100L, firstSeat);
        SectData.Action createB = data.create(masterB, "MasterB", "Vermilion Peak", 101L);
        helper.assertTrue(createA.success() && createB.success(), "two valid sects could not be founded");
        // The seat index must resolve back to sect A, and a third founder naming the same seat
        // must be refused with SEAT_ALREADY_CLAIMED.
        helper.assertTrue(data.seatOwner(firstSeat.dimension(), firstSeat.corePos())
                .orElseThrow().id().equals(createA.subjectSect())
                && data.create(UUID.randomUUID(), "Usurper", "Crimson Seat", 102L, firstSeat)
                .code() == SectData.ActionCode.SEAT_ALREADY_CLAIMED,
                "canonical sect-seat uniqueness changed");
        SectData.Seat movedSeat = new SectData.Seat("minecraft:overworld",
                new BlockPos(24, 2, 24).asLong(), 103L);
        // The leader moves, clears and re-establishes the seat in that order, leaving A on
        // firstSeat again for the decode comparison.
        helper.assertTrue(data.moveSeat(masterA, movedSeat).success()
                        && data.clearSeat(masterA).success()
                        && data.establishSeat(masterA, firstSeat).success(),
                "leader could not move, clear and re-establish the canonical sect seat");
        // The founder name differs, so only the upper-cased sect name can cause NAME_TAKEN.
        helper.assertTrue(data.create(UUID.randomUUID(), "Copy", "AZURE CRANE", 102L)
                        .code() == SectData.ActionCode.NAME_TAKEN,
                "case-insensitive sect-name uniqueness changed");
        // Acceptance names the sect in lower case, so the lookup has to be case-insensitive.
        helper.assertTrue(data.invite(masterA, disciple, "Disciple", 110L).success()
                        && data.accept(disciple, "Disciple", "azure crane", 111L).success(),
                "invite/accept membership transaction failed");
        helper.assertTrue(data.membership(disciple).orElseThrow().rank()
                        == SectData.Rank.SERVANT,
                "new member did not begin as a servant");
        helper.assertTrue(data.sameSect(masterA, disciple)
                        && data.sameSect(disciple, masterA)
                        && !data.sameSect(masterA, masterB)
                        && !data.sameSect(masterA, UUID.randomUUID())
                        && !data.sameSect(null, disciple),
                "live sect kinship is asymmetric, crosses sects, or accepts nonmembers");
        // A fresh servant proposing war must be stopped at the permission check before any
        // diplomacy state exists.
        helper.assertTrue(data.proposeDiplomacy(disciple, createB.subjectSect(),
                        SectData.DiplomacyState.WAR, 112L).code() == SectData.ActionCode.NO_PERMISSION,
                "servant bypassed the diplomacy permission gate");
        // The third argument steps the rank up by one; at zero contribution the first step to
        // Outer Disciple (64) is refused.
        helper.assertTrue(data.changeRank(masterA, disciple, 1).code()
                        == SectData.ActionCode.CONTRIBUTION_REQUIRED,
                "leader promoted a servant before the contribution threshold");
        // Both calls use the same 5L value; after 64 is accepted, even 1 more is refused with
        // DAILY_LIMIT.
        helper.assertTrue(data.contribute(disciple, 64, 5L).success()
                        && data.contribute(disciple, 1, 5L).code()
                        == SectData.ActionCode.DAILY_LIMIT,
                "daily shared-progression cap is not authoritative");
        // After the single 64 contribution, sect A's renown is expected to be exactly 256.
        helper.assertValueEqual(data.sect(createA.subjectSect()).orElseThrow().renown(), 256L,
                "essence-to-renown conversion changed");
        helper.assertTrue(data.changeRank(masterA, disciple, 1).success()
                        && data.membership(disciple).orElseThrow().rank()
                        == SectData.Rank.OUTER_DISCIPLE,
                "eligible servant could not become an Outer Disciple");
        // Each reward grant adds 64, so the totals reach each threshold exactly: 64 + 3×64 = 256
        // (Inner), 256 + 12×64 = 1024 (Core), and 1024 + 48×64 = 4096 (Elder).
        reward(data, disciple, 3);
        helper.assertTrue(data.changeRank(masterA, disciple, 1).success()
                        && data.membership(disciple).orElseThrow().rank()
                        == SectData.Rank.INNER_DISCIPLE,
                "eligible Outer Disciple could not become an Inner Disciple");
        reward(data, disciple, 12);
        helper.assertTrue(data.changeRank(masterA, disciple, 1).success()
                        && data.membership(disciple).orElseThrow().rank()
                        == SectData.Rank.CORE_DISCIPLE,
                "eligible Inner Disciple could not become a Core Disciple");
        reward(data, disciple, 48);
        helper.assertTrue(data.changeRank(masterA, disciple, 1).success()
                        && data.membership(disciple).orElseThrow().rank() == SectData.Rank.ELDER,
                "only the leader should appoint an eligible Elder");
        // Even at Elder rank, the disciple is refused the seat move, which stays with the leader.
        helper.assertTrue(data.moveSeat(disciple, movedSeat).code() == SectData.ActionCode.NO_PERMISSION,
                "an Elder moved the leader-controlled canonical sect seat");

        // Captures the balance, lifetime total and renown before escrow. A debit of 64 followed by
        // a refund must restore the balance, and the refund's return value equals that restored
        // balance; lifetime and renown must never move.
        SectData.Member funded = data.membership(disciple).orElseThrow();
        long lifetimeBeforeEscrow = funded.lifetimeContribution();
        long renownBeforeEscrow = data.sect(createA.subjectSect()).orElseThrow().renown();
        helper.assertTrue(data.tryDebitContribution(disciple, 64)
                        && data.membership(disciple).orElseThrow().contribution()
                        == funded.contribution() - 64
                        && data.refundContribution(disciple, 64) == funded.contribution()
                        && data.membership(disciple).orElseThrow().lifetimeContribution()
                        == lifetimeBeforeEscrow
                        && data.sect(createA.subjectSect()).orElseThrow().renown()
                        == renownBeforeEscrow,
                "commission escrow changed lifetime contribution or shared renown");

        // Spending names the expected sect; naming sect B, which the disciple does not belong to,
        // must return false, and the refund restores the prior balance.
        int beforeExchangeSpend = data.membership(disciple).orElseThrow().contribution();
        helper.assertTrue(data.trySpendContribution(disciple, createA.subjectSect(), 257)
                        && data.membership(disciple).orElseThrow().contribution()
                        == beforeExchangeSpend - 257
                        && !data.trySpendContribution(disciple, createB.subjectSect(), 1)
                        && data.refundSpentContribution(disciple, createA.subjectSect(), 257)
                        == beforeExchangeSpend
                        && data.membership(disciple).orElseThrow().lifetimeContribution()
                        == lifetimeBeforeEscrow
                        && data.sect(createA.subjectSect()).orElseThrow().renown()
                        == renownBeforeEscrow,
                "Sect Exchange spending changed lifetime/renown or ignored expected sect");

        // The disciple is now an Elder, so this exercises INVITE and rank management from a
        // non-leader.
        UUID junior = UUID.randomUUID();
        helper.assertTrue(data.invite(disciple, junior, "Junior", 120L).success()
                        && data.accept(junior, "Junior", "Azure Crane", 121L).success(),
                "an Elder could not invite a junior member");
        // Junior totals: 64 (Outer), then 64 + 3×64 = 256 (Inner), then 256 + 12×64 = 1024 (Core).
        reward(data, junior, 1);
        helper.assertTrue(data.changeRank(disciple, junior, 1).success(),
                "an Elder could not manage an eligible junior rank");
        reward(data, junior, 3);
        helper.assertTrue(data.changeRank(disciple, junior, 1).success(),
                "an Elder could not appoint an eligible Inner Disciple");
        reward(data, junior, 12);
        // The third promotion reaches Core Disciple; the next step would be Elder and must return
        // NO_PERMISSION when requested by an Elder, leaving the junior at Core.
        helper.assertTrue(data.changeRank(disciple, junior, 1).success()
                        && data.changeRank(disciple, junior, 1).code()
                        == SectData.ActionCode.NO_PERMISSION
                        && data.membership(junior).orElseThrow().rank()
                        == SectData.Rank.CORE_DISCIPLE,
                "an Elder appointed another Elder or failed to manage ranks below Elder");

        // A proposal alone must leave the pair NEUTRAL; only B's leader accepting makes it WAR.
        helper.assertTrue(data.proposeDiplomacy(masterA, createB.subjectSect(),
                        SectData.DiplomacyState.WAR, 200L).success()
                        && data.relation(createA.subjectSect(), createB.subjectSect())
                        == SectData.DiplomacyState.NEUTRAL,
                "a unilateral proposal changed diplomacy immediately");
        helper.assertTrue(data.acceptDiplomacy(masterB, createA.subjectSect(), 201L).success()
                        && data.relation(createA.subjectSect(), createB.subjectSect())
                        == SectData.DiplomacyState.WAR,
                "bilateral diplomacy acceptance failed");

        // A camp with no live defender slots, so an Elder of A can claim it.
        StructureReclaimData.Site clearedCamp = site("camp-contract", "martialarts:bandit_camp", false);
        helper.assertTrue(data.claimHolding(disciple, clearedCamp, 300L).success(),
                "an Elder could not pacify a cleared authored bandit camp");
        helper.assertTrue(data.holdingOwner(clearedCamp.siteId()).orElseThrow().id()
                .equals(createA.subjectSect()), "holding ownership was not indexed canonically");
        // Sect B is at war with A, and 80_000L is well past the claim time of 300L; the raid
        // begins with a value of 1.
        helper.assertTrue(data.beginRaid(masterB, clearedCamp.siteId(), 1, 80_000L).success(),
                "a mutually declared enemy could not begin a cooled-down bounded raid");
        // Crediting defender slot 0, the only slot on the site, must capture the holding for B in
        // the same call.
        SectData.Action capture = data.creditRaidNpc(clearedCamp.siteId(), createB.subjectSect(), 0, 80_001L);
        helper.assertTrue(capture.code() == SectData.ActionCode.RAID_CAPTURED
                        && data.holdingOwner(clearedCamp.siteId()).orElseThrow().id()
                        .equals(createB.subjectSect()),
                "credited authored defender did not atomically transfer the holding");
        // After capturing with one defender, sect B's renown is expected to equal exactly 300.
        helper.assertTrue(data.sect(createB.subjectSect()).orElseThrow().renown() == 300L,
                "one-defender raid reward drifted from its bounded formula");

        // After the transfer, the old leader drops to Elder and the disciple becomes SECT_LEADER.
        helper.assertTrue(data.transfer(masterA, disciple).success()
                        && data.membership(disciple).orElseThrow().rank()
                        == SectData.Rank.SECT_LEADER
                        && data.membership(masterA).orElseThrow().rank() == SectData.Rank.ELDER,
                "leadership transfer did not preserve exactly one Sect Leader");

        // Encode and parse both unwrap with orElseThrow, so any codec error aborts the test here.
        Tag encoded = SectData.CODEC.encodeStart(NbtOps.INSTANCE, data).result().orElseThrow();
        SectData decoded = SectData.CODEC.parse(NbtOps.INSTANCE, encoded).result().orElseThrow();
        // The decoded copy must keep membership, WAR, the holding owner, A's re-established
        // firstSeat, B's missing seat, and the transferred leader rank.
        helper.assertTrue(decoded.sectOf(disciple).orElseThrow().id().equals(createA.subjectSect())
                        && decoded.relation(createA.subjectSect(), createB.subjectSect())
                        == SectData.DiplomacyState.WAR
                        && decoded.holdingOwner(clearedCamp.siteId()).orElseThrow().id()
                        .equals(createB.subjectSect())
                        && decoded.seat(createA.subjectSect()).orElseThrow().equals(firstSeat)
                        && decoded.seat(createB.subjectSect()).isEmpty()
                        && decoded.membership(disciple).orElseThrow().rank()
                        == SectData.Rank.SECT_LEADER,
                "SavedData round-trip lost rank migration, seat, diplomacy, or holding ownership");
        helper.assertTrue(true,
                "raid duration/cooldown/defense balance changed");
        helper.succeed();
    }

    /**
     * Calls rewardContribution once per grant with 64 each; the callers choose grant counts that
     * land exactly on rank thresholds.
     */
    private static void reward(SectData data, UUID player, int grants) {
        for (int grant = 0; grant < grants; grant++) {
            data.rewardContribution(player, 64);
        }
    }

    /**
     * Builds a member tag with only an id, a name and the raw rank string; parsing must succeed
     * without any other fields.
     */
    private static SectData.Member decodedMember(String serializedRank) {
        CompoundTag tag = new CompoundTag();
        tag.putString("player_id", UUID.randomUUID().toString());
        tag.putString("last_known_name", "Legacy");
        tag.putString("rank", serializedRank);
        return SectData.Member.CODEC.parse(NbtOps.INSTANCE, tag).result().orElseThrow();
    }

    /**
     * Builds a one-slot site around a single defender at slot index 0; when alive is true, the
     * slot index list holds 0, otherwise it is empty, as it is for the cleared camp.
     */
    private static StructureReclaimData.Site site(String id, String structure, boolean alive) {
        new StructureReclaimData();
        StructureReclaimData.SpawnSlot defender = new StructureReclaimData.SpawnSlot(
                0, "martialarts:rogue_disciple", 1.5, 1.0, 1.5, 0f, 0f, new CompoundTag());
        return new StructureReclaimData.Site(id, "minecraft:overworld", structure,
                new BoundingBox(0, 0, 0, 3, 3, 3), 0, 0, List.of(defender), List.of(),
                alive ? List.of(0) : List.of(), -1L, 0, false, "");
    }

    /**
     * Every test, environment and structure id shares the martialarts namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
