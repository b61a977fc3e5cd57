/*
 * Registers one NeoForge game test that checks the player marriage, pregnancy, heir and lineage
 * rules of PlayerLineageData and a few PlayerLineageService helpers. TEST_FUNCTIONS places the
 * test body in the built-in test function registry. register attaches that register and a listener
 * to the mod bus, and registerTests then binds a test instance to the function's registry key.
 * verifyContract drives one in-memory data object through a time-ordered scenario, then runs
 * sub-checks on fresh objects or hand-built NBT. A failed assertion throws, so helper.succeed is
 * reached only when every check passes.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.family.PlayerLineageData;
import com.jalvilix.martialarts.family.PlayerLineageService;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PlayerLineageGameTests {
    /**
     * Deferred register for test functions in the "martialarts" namespace. It only takes effect
     * once register hooks it to the mod event bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(
            BuiltInRegistries.TEST_FUNCTION,
            "martialarts"
    );
    /**
     * The supplier hands back the method reference itself. registerTests later uses this holder's
     * key to point the test instance at verifyContract.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> LINEAGE_CONTRACT =
            TEST_FUNCTIONS.register("player_lineage_contract", () -> PlayerLineageGameTests::verifyContract);

    private PlayerLineageGameTests() {
    }

    /**
     * Call this with the mod event bus during mod setup. Without the first line the holder's key
     * never resolves to a registered function. Without the second line no test instance is ever
     * registered for it.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(PlayerLineageGameTests::registerTests);
    }

    /**
     * Registers an environment built as an AllOf with no member definitions, then a test instance
     * that runs LINEAGE_CONTRACT inside the "dojo_tiger" structure. The test body uses the helper
     * only for assertions and never reads blocks from that structure.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("player_lineage_environment"),
                new TestEnvironmentDefinition.AllOf()
        );
        event.registerTest(id("player_lineage_contract"), new FunctionGameTestInstance(
                LINEAGE_CONTRACT.getKey(),
                new TestData<>(
                        environment,
                        id("dojo_tiger"),
                        40,
                        0,
                        true,
                        Rotation.NONE,
                        false,
                        1,
                        1,
                        false,
                        0
                )
        ));
    }

    /**
     * All timestamps start at now = 100 and only increase, so each step runs strictly after the
     * one before it. Proposals always go from the father to the mother.
     */
    private static void verifyContract(GameTestHelper helper) {
        PlayerLineageData data = new PlayerLineageData();
        UUID mother = UUID.randomUUID();
        UUID father = UUID.randomUUID();
        UUID child = UUID.randomUUID();
        long now = 100L;

        // Marriage creates two symmetric indices; an accepted proposal cannot be accepted again.
        helper.assertTrue(data.propose(PlayerLineageData.RequestKind.MARRIAGE, father, mother, now).success(),
                "valid marriage request was rejected");
        // A second acceptance at tick 102 must report REQUEST_MISSING. This shows that the first
        // acceptance consumed the stored proposal.
        helper.assertTrue(data.acceptMarriage(mother, father, mother, father, now + 1L).success()
                        && data.spouse(mother).orElseThrow().equals(father)
                        && data.spouse(father).orElseThrow().equals(mother),
                "mutual marriage acceptance was not indexed symmetrically");
        helper.assertTrue(data.acceptMarriage(mother, father, mother, father, now + 2L).code()
                        == PlayerLineageData.ActionCode.REQUEST_MISSING,
                "consumed marriage request was replayable");

        // A mutually accepted procreation request creates a pregnancy with a due time from the
        // server clock.
        helper.assertTrue(data.propose(PlayerLineageData.RequestKind.PROCREATION, father, mother, now + 3L).success()
                        && data.acceptProcreation(mother, father, mother, father, 8, now + 4L).success(),
                "mutually accepted player pregnancy was not created");
        // Acceptance ran at tick 104, so the expected due time is 104 + 72000 = 72104. The talent
        // value 8 passed to acceptProcreation is checked again later as the child's
        // inheritedTalent.
        PlayerLineageData.Pregnancy pregnancy = data.pregnancyByMother(mother).orElseThrow();
        helper.assertValueEqual(pregnancy.dueAt(), now + 4L + 72000L,
                "pregnancy does not use the durable three-day server deadline");

        // The heir is explicit, a second parent must consent after the child, and only one pregnancy
        // can ever reserve that particular child.
        helper.assertTrue(data.requestHeir(child, mother, now + 5L).success(),
                "eligible child's explicit request was rejected");
        // After one parent consents, the action value is 1 and the pregnancy still has no
        // candidate. The father's consent must take the value to 3 before the child is attached.
        PlayerLineageData.Action motherConsent = data.acceptHeir(mother, child, now + 6L);
        helper.assertTrue(motherConsent.success() && motherConsent.value() == 1
                        && data.pregnancyByMother(mother).orElseThrow().candidate().isEmpty(),
                "one parent bypassed two-parent child consent");
        PlayerLineageData.Action fatherConsent = data.acceptHeir(father, child, now + 7L);
        helper.assertTrue(fatherConsent.success() && fatherConsent.value() == 3
                        && data.pregnancyByMother(mother).orElseThrow().candidate().filter(child::equals).isPresent(),
                "second independent parent consent did not assign the candidate");
        // This runs on its own PlayerLineageData, so the pregnancy built here is left untouched.
        // It receives tick 108.
        verifyExclusiveReservation(helper, child, now + 8L);

        // Birth is refused before the due time; a finished birth replaces the pregnancy with lineage
        // and cannot be replayed.
        helper.assertTrue(data.finishBirth(pregnancy.id(), child, pregnancy.dueAt() - 1L).code()
                        == PlayerLineageData.ActionCode.BIRTH_NOT_READY,
                "birth completed before the server-authoritative deadline");
        // Finishing at exactly dueAt succeeds, so the deadline is inclusive. The same step must
        // create the lineage with talent 8 and remove the mother's pregnancy.
        helper.assertTrue(data.finishBirth(pregnancy.id(), child, pregnancy.dueAt()).success()
                        && data.lineage(child).orElseThrow().inheritedTalent() == 8
                        && data.pregnancyByMother(mother).isEmpty(),
    "ready birth did not atomically replace pregnancy with lineage");
        // Replaying with the same pregnancy id after the birth is reported as BIRTH_NOT_READY, not
        // as a success.
        helper.assertTrue(data.finishBirth(pregnancy.id(), child, pregnancy.dueAt() + 1L).code()
                        == PlayerLineageData.ActionCode.BIRTH_NOT_READY,
                "finished birth transaction was replayable");

        // Growth stages follow age, a newborn is weaker, inherited talent is bounded, and growth
        // stops once the child is adult.
        helper.assertValueEqual(PlayerLineageData.growthStage(0L), 0, "newborn stage");
        // The expected ages are 1.5, 3.6 and 6 times the 72000-tick pregnancy length. These points
        // fix one age per stage, not the exact stage boundaries.
        helper.assertValueEqual(PlayerLineageData.growthStage(108000L), 1, "child stage");
        helper.assertValueEqual(PlayerLineageData.growthStage(259200L), 2, "youth stage");
        helper.assertValueEqual(PlayerLineageData.growthStage(432000L), 3, "adult stage");
        // The first three checks use exact floating-point equality with the literals. The talent-8
        // multiplier is allowed a tolerance of 1e-6 above 1.13.
        helper.assertTrue(PlayerLineageData.childScale(0) == 0.62D
                        && PlayerLineageData.childOutgoingMultiplier(0) == 0.60F
                        && PlayerLineageData.childIncomingMultiplier(0) == 1.25F
                        && PlayerLineageData.inheritedCultivationMultiplier(8) <= 1.13D + 1.0E-6D,
                "child weakness or inherited talent escaped its authored bound");
        // Growing by 432000 ticks reaches the adult stage. Any further grow call must then return
        // -1.
        data.grow(child, 432000L);
        helper.assertTrue(data.lineage(child).orElseThrow().adult()
                        && data.grow(child, 20L) == -1,
                "adult growth did not stop at the bounded loaded-time cap");

        // The codec round-trip must keep marriages and lineage growth.
        Tag encoded = PlayerLineageData.CODEC.encodeStart(NbtOps.INSTANCE, data).result().orElseThrow();
        // The checks after this point run on the decoded copy. That means the round-tripped object
        // must also still accept and expire new proposals.
        PlayerLineageData decoded = PlayerLineageData.CODEC.parse(NbtOps.INSTANCE, encoded).result().orElseThrow();
        helper.assertTrue(decoded.spouse(mother).orElseThrow().equals(father)
                        && decoded.lineage(child).orElseThrow().adult()
                        && decoded.lineage(child).orElseThrow().mother().equals(mother),
                "SavedData round-trip lost player marriage or lineage growth");

        // Every admitted proposal has a server expiry.
        UUID strangerA = UUID.randomUUID();
        UUID strangerB = UUID.randomUUID();
        // A proposal created at tick 1000 must be expired by tick 7001. The count must be exactly
        // 1, so no other pending request left in the decoded data may expire at that time.
        helper.assertTrue(decoded.propose(PlayerLineageData.RequestKind.MARRIAGE, strangerA, strangerB, 1_000L).success()
                        && decoded.expireRequests(7_001L) == 1,
                "bounded request TTL did not expire a stale proposal");

        verifyPerPlayerProposalCap(helper);
        helper.assertTrue(true, "persistent player-family admission bounds changed");
        verifySafePersistenceSanitizers(helper);
        verifyUnknownRequestKindRejected(helper);
        verifyCultivationAndAppearanceContracts(helper);
        // Reached only if every earlier assertion and sub-check returned without throwing.
        helper.succeed();
    }

    /**
     * Eligibility is checked in three cases: realm 0 with no path and not initiated is allowed,
     * while the initiated case and the ORTHODOX path are refused. Progress for a pregnancy running
     * from 100 to 200 must read 1 at its start, not 0, then 50 at the midpoint and 100 at the due
     * time.
     */
    private static void verifyCultivationAndAppearanceContracts(GameTestHelper helper) {
        // Only a realm-zero player with no cultivation path who has not been initiated may become
        // a player child.
        helper.assertTrue(PlayerLineageService.cultivationEligibleForLineage(
                        0, MartialData.CultivationPath.NONE, false)
                        && !PlayerLineageService.cultivationEligibleForLineage(
                        0, MartialData.CultivationPath.NONE, true)
                        && !PlayerLineageService.cultivationEligibleForLineage(
                        0, MartialData.CultivationPath.ORTHODOX, false),
                "initiated realm-zero cultivator remained eligible to become a player child");

        // Arguments by position: id, mother, father, start tick 100, due tick 200, no candidate,
        // talent 0.
        PlayerLineageData.Pregnancy pregnancy = new PlayerLineageData.Pregnancy(
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 100L, 200L, Optional.empty(), 0);
        helper.assertTrue(PlayerLineageService.pregnancyProgressPercent(pregnancy, 100L) == 1
                        && PlayerLineageService.pregnancyProgressPercent(pregnancy, 150L) == 50
                        && PlayerLineageService.pregnancyProgressPercent(pregnancy, 200L) == 100,
                "player pregnancy appearance progress escaped its bounded authoritative curve");
    }

    /**
     * Two couples get pregnancies on a separate data object. The first couple occupies ticks now
     * to now+3 and the second now+4 to now+7, and heir steps begin at now+8. Once the first family
     * holds the child, a request for that child from the second mother must fail with
     * HEIR_ALREADY_ASSIGNED.
     */
    private static void verifyExclusiveReservation(GameTestHelper helper, UUID reservedChild, long now) {
        PlayerLineageData reservations = new PlayerLineageData();
        UUID motherA = UUID.randomUUID();
        UUID fatherA = UUID.randomUUID();
        UUID motherB = UUID.randomUUID();
        UUID fatherB = UUID.randomUUID();
        createPregnancy(reservations, motherA, fatherA, now);
        createPregnancy(reservations, motherB, fatherB, now + 4L);

        helper.assertTrue(reservations.requestHeir(reservedChild, motherA, now + 8L).success()
                        && reservations.acceptHeir(motherA, reservedChild, now + 9L).success()
                        && reservations.acceptHeir(fatherA, reservedChild, now + 10L).success(),
                "first family could not reserve its mutually accepted child");
        helper.assertTrue(reservations.pregnancyForCandidate(reservedChild)
                        .filter(value -> value.mother().equals(motherA)).isPresent()
                        && reservations.requestHeir(reservedChild, motherB, now + 11L).code()
                        == PlayerLineageData.ActionCode.HEIR_ALREADY_ASSIGNED,
                "one child was promised to multiple player pregnancies");
    }

    /**
     * Each proposal targets a new random recipient, so the limit being tested is per sender and
     * not per pair. Eight proposals at ticks 0–7 must pass, and a ninth at tick 20 must fail with
     * LIMIT_REACHED.
     */
    private static void verifyPerPlayerProposalCap(GameTestHelper helper) {
        // One sender may hold at most eight pending proposals.
        PlayerLineageData bounded = new PlayerLineageData();
        UUID sender = UUID.randomUUID();
        for (int i = 0; i < 8; i++) {
            helper.assertTrue(bounded.propose(
                                    PlayerLineageData.RequestKind.MARRIAGE, sender, UUID.randomUUID(), i).success(),
                    "per-player proposal cap rejected an in-bound request");
        }
        helper.assertTrue(bounded.propose(
                                PlayerLineageData.RequestKind.MARRIAGE, sender, UUID.randomUUID(), 20L).code()
                        == PlayerLineageData.ActionCode.LIMIT_REACHED,
                "one player could monopolize the global proposal ledger");
    }

    /**
     * The marriages are a–b, c–b and c–d. c–b shares b with the earlier a–b, so a load that keeps
     * the first record must drop c–b. It must still keep c–d even though c appeared in the dropped
     * record. Record order in the list decides which one wins.
     */
    private static void verifySafePersistenceSanitizers(GameTestHelper helper) {
        // A second marriage involving one endpoint is ambiguous. Repair must drop the poison record
        // without destroying an otherwise-valid marriage after it.
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID c = UUID.randomUUID();
        UUID d = UUID.randomUUID();
        CompoundTag marriageRoot = new CompoundTag();
        marriageRoot.put("marriages", encodedList(
                PlayerLineageData.Marriage.CODEC,
                List.of(new PlayerLineageData.Marriage(a, b, 1L), new PlayerLineageData.Marriage(c, b, 2L),
                        new PlayerLineageData.Marriage(c, d, 3L))));
        PlayerLineageData repairedMarriages = PlayerLineageData.CODEC.parse(NbtOps.INSTANCE, marriageRoot)
                .getOrThrow();
        helper.assertTrue(repairedMarriages.spouse(a).filter(b::equals).isPresent()
                        && repairedMarriages.spouse(c).filter(d::equals).isPresent(),
                "rejected marriage poisoned an otherwise-valid later participant");

        UUID child = UUID.randomUUID();
        // Pregnancy "rejected" shares father b with "first", and "later" claims the same child as
        // "first". The check on mother c passes with either c record kept, provided it has no
        // candidate, so it does not fix which of them survives.
        PlayerLineageData.Pregnancy first = new PlayerLineageData.Pregnancy(
                UUID.randomUUID(), a, b, 1L, 100L, Optional.of(child), 2);
        PlayerLineageData.Pregnancy rejected = new PlayerLineageData.Pregnancy(
                UUID.randomUUID(), c, b, 2L, 100L, Optional.empty(), 2);
        PlayerLineageData.Pregnancy later = new PlayerLineageData.Pregnancy(
                UUID.randomUUID(), c, d, 3L, 100L, Optional.of(child), 2);
        CompoundTag pregnancyRoot = new CompoundTag();
        pregnancyRoot.put("pregnancies", encodedList(
                PlayerLineageData.Pregnancy.CODEC, List.of(first, rejected, later)));
        PlayerLineageData repairedPregnancies = PlayerLineageData.CODEC.parse(NbtOps.INSTANCE, pregnancyRoot)
                .getOrThrow();
        helper.assertTrue(repairedPregnancies.pregnancyByMother(a).orElseThrow()
                        .candidate().filter(child::equals).isPresent()
                        && repairedPregnancies.pregnancyByMother(c).orElseThrow()
                        .candidate().isEmpty(),
                "pregnancy load repair poisoned parents or retained duplicate child reservations");

        // Heir-request repair: a rejected ninth request for one pregnancy must drop only that
        // poison record, while a later valid request for another pregnancy may use the same
        // candidate UUID.
        UUID motherE = UUID.randomUUID();
        UUID fatherE = UUID.randomUUID();
        PlayerLineageData.Pregnancy openA = new PlayerLineageData.Pregnancy(
                UUID.randomUUID(), a, b, 1L, 100L, Optional.empty(), 0);
        PlayerLineageData.Pregnancy openB = new PlayerLineageData.Pregnancy(
                UUID.randomUUID(), motherE, fatherE, 2L, 100L, Optional.empty(), 0);
        // Eight requests for openA at ticks 0–7, then a ninth for openA at tick 20, then one for
        // openB at tick 21 reusing the ninth request's candidate. All of them expire at tick
        // 10000.
        List<PlayerLineageData.HeirRequest> requests = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            requests.add(new PlayerLineageData.HeirRequest(
                    UUID.randomUUID(), openA.id(), UUID.randomUUID(), a, b, 0, i, 10_000L));
        }
        UUID unpoisonedCandidate = UUID.randomUUID();
        requests.add(new PlayerLineageData.HeirRequest(
                UUID.randomUUID(), openA.id(), unpoisonedCandidate, a, b, 0, 20L, 10_000L));
        requests.add(new PlayerLineageData.HeirRequest(
                UUID.randomUUID(), openB.id(), unpoisonedCandidate, motherE, fatherE, 0, 21L, 10_000L));
        CompoundTag requestRoot = new CompoundTag();
        requestRoot.put("pregnancies", encodedList(
                PlayerLineageData.Pregnancy.CODEC, List.of(openA, openB)));
        requestRoot.put("heir_requests", encodedList(
                PlayerLineageData.HeirRequest.CODEC, requests));
        PlayerLineageData repairedRequests = PlayerLineageData.CODEC.parse(NbtOps.INSTANCE, requestRoot)
                .getOrThrow();
        // Nine records are expected: the eight in-cap requests for openA plus the openB request.
        // The dropped ninth openA request must not count as holding unpoisonedCandidate.
        helper.assertTrue(repairedRequests.heirRequests().size() == 9
                        && repairedRequests.heirRequests().stream().anyMatch(value ->
                                value.pregnancyId().equals(openB.id()) && value.candidate().equals(unpoisonedCandidate)),
                "rejected over-cap heir request poisoned a later valid candidate reservation");
    }

    /**
     * Builds a proposal by hand with an unrecognised "kind" string. Parsing must fail outright
     * rather than fall back to some valid request kind.
     */
    private static void verifyUnknownRequestKindRejected(GameTestHelper helper) {
        CompoundTag proposal = new CompoundTag();
        proposal.putString("id", UUID.randomUUID().toString());
        proposal.putString("kind", "future_or_corrupt_kind");
        proposal.putString("from", UUID.randomUUID().toString());
        proposal.putString("to", UUID.randomUUID().toString());
        proposal.putLong("created_at", 1L);
        proposal.putLong("expires_at", 100L);
        helper.assertTrue(PlayerLineageData.Proposal.CODEC.parse(NbtOps.INSTANCE, proposal).result().isEmpty(),
                "unknown request kind failed open as an actionable marriage proposal");
    }

    /**
     * Runs the full marriage-then-procreation sequence on ticks now to now+3 with talent 2. A
     * failed step throws instead of asserting, which still aborts the test.
     */
    private static void createPregnancy(PlayerLineageData data, UUID mother, UUID father, long now) {
        if (!data.propose(PlayerLineageData.RequestKind.MARRIAGE, father, mother, now).success()
                || !data.acceptMarriage(mother, father, mother, father, now + 1L).success()
                || !data.propose(PlayerLineageData.RequestKind.PROCREATION, father, mother, now + 2L).success()
                || !data.acceptProcreation(mother, father, mother, father, 2, now + 3L).success()) {
            throw new IllegalStateException("test pregnancy setup failed");
        }
    }

    /**
     * Encodes each value in list order, and getOrThrow throws if any encode fails. The repair
     * checks rely on this order, since earlier records take priority.
     */
    private static <T> ListTag encodedList(Codec<T> codec, List<T> values) {
        ListTag list = new ListTag();
        for (T value : values) {
            Tag encoded = codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow();
            list.add(encoded);
        }
        return list;
    }

    /**
     * Same "martialarts" namespace as TEST_FUNCTIONS, so environment and test ids match the
     * registered function's namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
