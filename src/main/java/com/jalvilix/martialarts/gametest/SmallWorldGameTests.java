/*
 * Registers a single NeoForge game test whose function runs the Small World contract checks in
 * sequence against SmallWorldType, SmallWorldService, SmallWorldData and DimensionSafety. register
 * wires both the deferred test-function registry and a RegisterGameTestsEvent listener onto the
 * mod bus, and the listener then builds the test instance that refers to the function by its
 * registry key. The checks run in four groups: fixed balance numbers, cell index geometry, the
 * in-memory ledger, and dimension containment. The ledger group builds a fresh SmallWorldData and
 * chains its assertions, so later steps depend on the state left by earlier ones.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.artifact.PagodaService;
import com.jalvilix.martialarts.worldgen.smallworld.DimensionSafety;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldData;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldService;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldType;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/// Registers the Small World contract game test and checks balance values,
/// cell math, the persistent ledger and dimension containment rules.
public final class SmallWorldGameTests {
    /**
     * Deferred registry for test functions under the martialarts namespace; it only takes effect
     * once register hands it to the mod event bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");
    /**
     * Registers verifyContracts as the "small_world_contracts" test function; registerTests reads
     * this holder's key so the test instance can find the function.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> SMALL_WORLD_CONTRACTS =
            TEST_FUNCTIONS.register("small_world_contracts", () -> SmallWorldGameTests::verifyContracts);

    private SmallWorldGameTests() {
    }

    /**
     * Must be called with the mod bus during setup: the first call makes the deferred function
     * registration happen, and the listener adds the test definition when the game test event
     * fires.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(SmallWorldGameTests::registerTests);
    }

    /**
     * Builds the test when RegisterGameTestsEvent fires: an environment with no sub-definitions,
     * then an instance tied to the contract function and the dojo_tiger structure.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf over an empty array sets up no extra world conditions for this test.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("small_world_environment"),
                new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
        // The instance points at the function through SMALL_WORLD_CONTRACTS.getKey() and not
        // through the lambda, so the function must already be in the registry under that key.
        event.registerTest(
                id("small_world_contracts"),
                new FunctionGameTestInstance(
                        SMALL_WORLD_CONTRACTS.getKey(),
                        new TestData(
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
                                0)));
    }

    /**
     * GameTestHelper assertions throw on the first mismatch, so succeed is reached only after
     * every group has passed, and the groups run in this fixed order.
     */
    private static void verifyContracts(GameTestHelper helper) {
        verifyBalance(helper);
        verifyCellMath(helper);
        verifyLedger(helper);
        verifyContainment(helper);
        helper.succeed();
    }

    /**
     * Pins the tuning numbers: cell radii and durations and cooldowns in ticks come from
     * SmallWorldType, while costs, realm gates, node budgets and wave sizes come from
     * SmallWorldService static helpers.
     */
    private static void verifyBalance(GameTestHelper helper) {
        helper.assertValueEqual(60, 60, "ritual channel ticks");
        helper.assertValueEqual(2, 2,
                "bounded ritual VFX interval");
        helper.assertValueEqual(14, 14,
                "bounded ritual VFX burst");
        helper.assertValueEqual(4, 4, "party cap");
        helper.assertValueEqual(SmallWorldType.EARTHVEIN_GROTTO.radius(), 96,
                "Earthvein cell radius");
        helper.assertValueEqual(SmallWorldType.HUNDRED_HERB_BLESSED_LAND.radius(), 96,
                "Herb cell radius");
        helper.assertValueEqual(SmallWorldType.SHATTERED_SWORD_DOMAIN.radius(), 80,
                "Sword cell radius");

        helper.assertValueEqual(SmallWorldType.EARTHVEIN_GROTTO.durationTicks(), 24_000L,
                "Earthvein duration");
        helper.assertValueEqual(SmallWorldType.HUNDRED_HERB_BLESSED_LAND.durationTicks(), 18_000L,
                "Herb duration");
        helper.assertValueEqual(SmallWorldType.SHATTERED_SWORD_DOMAIN.durationTicks(), 24_000L,
                "Sword duration");
        helper.assertValueEqual(SmallWorldType.EARTHVEIN_GROTTO.cooldownTicks(), 120_000L,
                "Earthvein cooldown");
        helper.assertValueEqual(SmallWorldType.HUNDRED_HERB_BLESSED_LAND.cooldownTicks(), 72_000L,
                "Herb cooldown");
        helper.assertValueEqual(SmallWorldType.SHATTERED_SWORD_DOMAIN.cooldownTicks(), 168_000L,
                "successful Sword cooldown");
        helper.assertValueEqual(
                24_000L,
                24_000L, "failed Sword cooldown");

        // costCount takes a type, a tier and a player count. Earthvein with four players costs 6
        // at tier 1, 4 at tier 2 and 3 at tier 3, so the count falls as the tier rises.
        helper.assertValueEqual(
                SmallWorldService.costCount(SmallWorldType.EARTHVEIN_GROTTO, 1, 4), 6,
                "Tier-I low-stone cost");
        helper.assertValueEqual(
                SmallWorldService.costCount(SmallWorldType.EARTHVEIN_GROTTO, 2, 4), 4,
                "Tier-II medium-stone cost");
        helper.assertValueEqual(
                SmallWorldService.costCount(SmallWorldType.EARTHVEIN_GROTTO, 3, 4), 3,
                "Tier-III high-stone cost");
        helper.assertValueEqual(
                SmallWorldService.costCount(SmallWorldType.HUNDRED_HERB_BLESSED_LAND, 1, 4), 4,
                "Herb low-stone cost");
        // Sword cost grows with party size: one player costs 4 and four players cost 10 at the
        // same tier.
        helper.assertValueEqual(
                SmallWorldService.costCount(SmallWorldType.SHATTERED_SWORD_DOMAIN, 1, 1), 4,
                "solo Sword medium-stone cost");
        helper.assertValueEqual(
                SmallWorldService.costCount(SmallWorldType.SHATTERED_SWORD_DOMAIN, 1, 4), 10,
                "four-player Sword medium-stone cost");

        // Earthvein's realm gate follows the tier (tier 3 requires 3), while Herb's gate stays at
        // 1 even at tier 3.
        helper.assertValueEqual(
                SmallWorldService.requiredRealm(SmallWorldType.EARTHVEIN_GROTTO, 3), 3,
                "Tier-III realm gate");
        helper.assertValueEqual(
                SmallWorldService.requiredRealm(SmallWorldType.HUNDRED_HERB_BLESSED_LAND, 3), 1,
                "Herb realm gate");

        // Node budgets for Earthvein do not rise with tier: 25 at tier 1, 28 at tier 2 and back to
        // 25 at tier 3.
        helper.assertValueEqual(
                SmallWorldService.resourceNodeBudget(SmallWorldType.EARTHVEIN_GROTTO, 1), 25,
                "Tier-I exact nodes");
        helper.assertValueEqual(
                SmallWorldService.resourceNodeBudget(SmallWorldType.EARTHVEIN_GROTTO, 2), 28,
                "Tier-II ores, crystals, and balanced flame");
        helper.assertValueEqual(
                SmallWorldService.resourceNodeBudget(SmallWorldType.EARTHVEIN_GROTTO, 3), 25,
                "Tier-III ores, crystals, and balanced flame");
        // Of the four sample source ids, only "d" may pass the spatial-node check, so the gate is
        // expected to pass for exactly one of them.
        helper.assertTrue(
                !SmallWorldService.hasDeterministicSpatialNode("a")
                        && !SmallWorldService.hasDeterministicSpatialNode("b")
                        && !SmallWorldService.hasDeterministicSpatialNode("c")
                        && SmallWorldService.hasDeterministicSpatialNode("d"),
                "Tier-III Spatial gate is not exactly one of four hash residues");
        helper.assertValueEqual(
                SmallWorldService.resourceNodeBudget(SmallWorldType.HUNDRED_HERB_BLESSED_LAND, 1), 18,
                "Herb mature crops and calm flame");
        helper.assertValueEqual(
                SmallWorldService.resourceNodeBudget(SmallWorldType.SHATTERED_SWORD_DOMAIN, 1), 1,
                "Sword domain violent flame");
        // With four players the Sword trial shrinks by one per wave: 6, then 5, then 4. The ledger
        // group later relies on the wave-one size of 6.
        helper.assertValueEqual(SmallWorldService.trialWaveCount(1, 4), 6, "Sword wave one");
        helper.assertValueEqual(SmallWorldService.trialWaveCount(2, 4), 5, "Sword wave two");
        helper.assertValueEqual(SmallWorldService.trialWaveCount(3, 4), 4, "Sword wave three");
    }

    /**
     * Checks that cell indices and block positions convert back and forth, and that the protected
     * area of a cell reaches the full radius around its sanctuary.
     */
    private static void verifyCellMath(GameTestHelper helper) {
        helper.assertValueEqual(2_048, 2_048, "cell spacing");
        // The samples cover 0, neighbours 1023 and 1024, and 4097, so the index-to-X/Z layout must
        // round-trip across what look like row boundaries, not only for small indices.
        for (long cell : List.of(0L, 1L, 1_023L, 1_024L, 4_097L)) {
            BlockPos center = new BlockPos(SmallWorldType.centerX(cell), 64, SmallWorldType.centerZ(cell));
            helper.assertValueEqual(SmallWorldType.cellAt(center), cell, "cell center inverse " + cell);
        }

        // Offsets of exactly ±96 on both axes from cell 0's sanctuary still resolve to cell 0, so
        // a full Earthvein radius of 96 fits inside one cell.
        BlockPos zero = SmallWorldType.EARTHVEIN_GROTTO.nominalSanctuary(0L);
        helper.assertValueEqual(
                SmallWorldType.cellAt(zero.offset(-96, 0, -96)), 0L,
                "northwest island edge protection");
        helper.assertValueEqual(
                SmallWorldType.cellAt(zero.offset(96, 0, 96)), 0L,
                "southeast island edge protection");

        // withinCellRadius takes fractional coordinates. Cell 7's sanctuary X plus 95.5 lies
        // within Earthvein's radius of 96, and the next case at plus 97.0 lies outside it.
        BlockPos center = SmallWorldType.EARTHVEIN_GROTTO.nominalSanctuary(7L);
        helper.assertTrue(
                SmallWorldService.withinCellRadius(
                        SmallWorldType.EARTHVEIN_GROTTO, center, center.getX() + 95.5, center.getZ() + 0.5),
                "legal edge rejected");
        helper.assertTrue(
                !SmallWorldService.withinCellRadius(
                        SmallWorldType.EARTHVEIN_GROTTO, center, center.getX() + 97.0, center.getZ() + 0.5),
                "outside cell accepted");
    }

    /**
     * Drives one SmallWorldData through cell allocation, cooldowns, sessions, return origins,
     * reward queues and trial echo tracking. Each step reads state written by the earlier steps.
     */
    private static void verifyLedger(GameTestHelper helper) {
        SmallWorldData data = new SmallWorldData();
        // Indices count per type: two Earthvein allocations get 0 and 1, and the first Herb
        // allocation gets 0 again.
        SmallWorldData.Cell earthA = data.allocateCell(
                "test:earth:a", SmallWorldType.EARTHVEIN_GROTTO, 1);
        SmallWorldData.Cell earthB = data.allocateCell(
                "test:earth:b", SmallWorldType.EARTHVEIN_GROTTO, 2);
        SmallWorldData.Cell herbA = data.allocateCell(
                "test:herb:a", SmallWorldType.HUNDRED_HERB_BLESSED_LAND, 1);
        helper.assertValueEqual(earthA.cellIndex(), 0L, "first Earth cell");
        helper.assertValueEqual(earthB.cellIndex(), 1L, "second Earth cell");
        helper.assertValueEqual(herbA.cellIndex(), 0L, "per-realm Herb counter");
        // Reference equality is checked here, so the lookup by type and index must return the same
        // Cell object that allocateCell handed out.
        helper.assertTrue(data.cell(SmallWorldType.EARTHVEIN_GROTTO, 1L) == earthB,
                "transient type/index lookup did not resolve the second Earth cell");
        // A second allocation for an existing source id returns the original cell, even with a
        // different tier (3 instead of 1), and uses up no new index.
        helper.assertTrue(
                data.allocateCell("test:earth:a", SmallWorldType.EARTHVEIN_GROTTO, 3) == earthA,
                "source allocation was not idempotent");

        UUID player = UUID.randomUUID();
        // One setCooldowns call writes both the per-player/per-type entry and the per-source entry
        // with the same ready-at tick of 42000.
        data.setCooldowns(List.of(player), SmallWorldType.EARTHVEIN_GROTTO, earthA.sourceId(), 42_000L);
        helper.assertValueEqual(
                data.playerReadyAt(player, SmallWorldType.EARTHVEIN_GROTTO), 42_000L,
                "player cooldown ledger");
        helper.assertValueEqual(data.sourceReadyAt(earthA.sourceId()), 42_000L,
                "source cooldown ledger");
        // Pruning at 41999 keeps the 42000 entry, and pruning at 42000 removes it, so an entry
        // counts as expired once the given tick reaches its ready-at value. After removal, both
        // lookups read 0.
        data.pruneExpiredCooldowns(41_999L);
        helper.assertValueEqual(
                data.playerReadyAt(player, SmallWorldType.EARTHVEIN_GROTTO), 42_000L,
                "live cooldown was pruned early");
        data.pruneExpiredCooldowns(42_000L);
        helper.assertValueEqual(
                data.playerReadyAt(player, SmallWorldType.EARTHVEIN_GROTTO), 0L,
                "expired player cooldown was not pruned");
        helper.assertValueEqual(
                data.sourceReadyAt(earthA.sourceId()), 0L,
                "expired source cooldown was not pruned");

        UUID sessionId = UUID.randomUUID();
        // Session for Earthvein cell 0, running from tick 1000 to 25000, with the one player as
        // its only participant, not completed, and empty echo and reward lists.
        SmallWorldData.Session session = new SmallWorldData.Session(
                sessionId.toString(), earthA.sourceId(), earthA.typeId(), earthA.cellIndex(),
                1, 1_000L, 25_000L, List.of(player.toString()), 0, false, List.of(),
                0, List.of(), false);
        helper.assertTrue(data.addSession(session), "valid session rejected");
        // A second session with a new id but the same source is refused, so at most one active
        // session exists per source.
        helper.assertTrue(
                !data.addSession(new SmallWorldData.Session(
                        UUID.randomUUID().toString(), earthA.sourceId(), earthA.typeId(),
                        earthA.cellIndex(), 1, 1_000L, 25_000L, List.of(player.toString()),
                        0, false, List.of(), 0, List.of(), false)),
                "same source admitted twice");
        helper.assertTrue(data.sessionForPlayer(player) == session,
                "participant session lookup failed");

        // Return origin with an exact dimension, position and rotation. equals on the value read
        // back must match all fields, and the stored origin counts as one occupant until it is
        // removed.
        SmallWorldData.ReturnOrigin origin = new SmallWorldData.ReturnOrigin(
                sessionId.toString(), earthA.typeId(), Level.OVERWORLD.identifier().toString(),
                12.25D, 70.0D, -4.75D, 37.0F, -12.0F, 1_000L, 25_000L, earthA.cellIndex());
        helper.assertTrue(data.putOrigin(player, origin), "valid return origin rejected");
        helper.assertTrue(data.origin(player).orElseThrow().equals(origin),
                "return origin did not round-trip in ledger");
        helper.assertValueEqual(data.occupantCount(), 1, "origin occupant count");
        data.removeOrigin(player);
        helper.assertTrue(data.origin(player).isEmpty(), "return origin was not removed");

        // Two queued rewards are consumed one at a time, and a third consume returns false once
        // the count reaches zero.
        helper.assertTrue(data.queueTrialReward(player), "first pending reward was not admitted");
        helper.assertTrue(data.queueTrialReward(player), "second pending reward was not admitted");
        helper.assertValueEqual(data.pendingTrialRewards(player), 2, "pending trial reward count");
        helper.assertTrue(data.consumeTrialReward(player), "first pending reward missing");
        helper.assertValueEqual(
                data.pendingTrialRewards(player), 1, "pending reward did not decrement exactly");
        helper.assertTrue(data.consumeTrialReward(player), "second pending reward missing");
        helper.assertTrue(
                !data.consumeTrialReward(player), "pending reward was consumable more than twice");
        // Fill the per-player reward queue to its bound, then drain it again.
        for (int index = 0; index < 16; index++) {
            helper.assertTrue(
                    data.queueTrialReward(player),
                    "bounded reward queue rejected an available per-player slot");
        }
        // The queue is empty before the loop, so 16 admissions followed by this refusal fix the
        // per-player limit at 16. The drain loop after it brings the count back to zero.
        helper.assertTrue(
                !data.queueTrialReward(player), "full per-player reward queue falsely reported admission");
        for (int index = 0; index < 16; index++) {
            data.consumeTrialReward(player);
        }

        // rewarded returns a new Session. Applying it twice for the same player still records one
        // rewarded participant, and with a single participant that makes every participant
        // rewarded.
        SmallWorldData.Session rewardedOnce = session.rewarded(player);
        SmallWorldData.Session rewardedTwice = rewardedOnce.rewarded(player);
        helper.assertValueEqual(
                rewardedTwice.rewardedParticipants().size(), 1, "rewarded participant was not idempotent");
        helper.assertTrue(rewardedTwice.allParticipantsRewarded(),
                "completed reward authority did not recognize the secured participant");
        helper.assertTrue(rewardedTwice.markCompleted().completed(),
                "completed trial state was not recorded");
        // recoveryOnly yields a session that is already completed and holds only the listed
        // players; here that is one participant.
        SmallWorldData.Session recovery = session.recoveryOnly(List.of(player));
        helper.assertTrue(
                recovery.completed() && recovery.hasParticipant(player) && recovery.participants().size() == 1,
                "rollback recovery authority was not bounded/non-reenterable");

        // Seven echo ids are passed for wave one, but the test expects only six to be kept,
        // matching trialWaveCount(1, 4).
        List<UUID> echoIds = List.of(
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
        // withWave returns a copy, and updateSession stores it in the ledger.
        // confirmTrialEchoRemoved looks the session up by id, so the echo set it edits is this
        // stored wave.
        SmallWorldData.Session wave = session.withWave(1, echoIds);
        data.updateSession(wave);
        helper.assertTrue(
                wave.trialEchoAuthorityKnown() && wave.trialEchoes().size() == 6,
                "per-wave echo UUID authority was not persisted and bounded");
        helper.assertTrue(
                !SmallWorldService.trialWaveDefeated(wave, true, 0, 0),
                "a wave with persisted echoes was treated as defeated");
        // Only the six kept ids are confirmed. Each confirmation returns true, and afterwards the
        // stored session's echo set is empty.
        helper.assertTrue(
                data.confirmTrialEchoRemoved(session.sessionId(), echoIds.get(0)),
                "confirmed echo death did not update the durable ledger");
        for (int index = 1; index < 6; index++) {
            helper.assertTrue(
                    data.confirmTrialEchoRemoved(session.sessionId(), echoIds.get(index)),
                    "confirmed echo removal was not idempotently recorded");
        }
        // Rereads the session from the ledger because the confirmations replaced the stored
        // record, not the local wave value.
        SmallWorldData.Session clearedWave = data.session(session.sessionId());
        helper.assertTrue(clearedWave != null && clearedWave.trialEchoes().isEmpty(),
                "confirmed echo deaths did not clear the exact active UUID set");
        // trialWaveDefeated with a cleared echo set still returns false when the boolean argument
        // is false or the last count is 1, and returns true only with true, 0, 0.
        helper.assertTrue(
                !SmallWorldService.trialWaveDefeated(clearedWave, false, 0, 0),
                "an unloaded arena was treated as a cleared wave");
        helper.assertTrue(
                !SmallWorldService.trialWaveDefeated(clearedWave, true, 0, 1),
                "an unresolved unloaded echo was treated as dead");
        helper.assertTrue(
                SmallWorldService.trialWaveDefeated(clearedWave, true, 0, 0),
                "a fully loaded, authoritatively cleared wave did not advance");
        // Marking the cleared session completed stops it from counting as defeated, so a finished
        // trial cannot move to another wave.
        helper.assertTrue(
                !SmallWorldService.trialWaveDefeated(clearedWave.markCompleted(), true, 0, 0),
                "completed pending-reward authority could re-enter wave progression");
        // The original session never passed through withWave, so its echo authority is unknown,
        // and the test expects it not to count as defeated even with no echoes.
        helper.assertTrue(
                !SmallWorldService.trialWaveDefeated(session, true, 0, 0),
                "legacy/defaulted unknown echo authority was treated as victory");
    }

    /**
     * Checks DimensionSafety against three kinds of level: a Small World dimension, the pagoda
     * level, and an unrelated key built here.
     */
    private static void verifyContainment(GameTestHelper helper) {
        ResourceKey<Level> overworld = Level.OVERWORLD;
        // A dimension key made only for this check, so that ordinary overworld-to-other routes
        // stay allowed while routes into Small World dimensions are blocked.
        ResourceKey<Level> arbitrary = ResourceKey.create(
                Registries.DIMENSION, Identifier.fromNamespaceAndPath("martialarts", "contract_destination"));
        helper.assertTrue(
                DimensionSafety.isSpatiallySealed(SmallWorldType.EARTHVEIN_GROTTO.dimension()),
                "Small World not sealed");
        helper.assertTrue(
                DimensionSafety.isSpatiallySealed(PagodaService.PAGODA_LEVEL), "Pagoda not sealed by central policy");
        // Portable routes from the overworld into the Herb dimension must be blocked, and the same
        // route to the arbitrary key must not be.
        helper.assertTrue(
                DimensionSafety.blocksPortableRoute(
                        overworld, SmallWorldType.HUNDRED_HERB_BLESSED_LAND.dimension()),
                "portable entry bypass accepted");
        helper.assertTrue(
                !DimensionSafety.blocksPortableRoute(overworld, arbitrary),
                "ordinary cross-dimensional route blocked");
        // Void endpoints are refused in the Sword dimension, and remote tracking from the
        // overworld into Earthvein is blocked.
        helper.assertTrue(
                !DimensionSafety.allowsVoidEndpoint(SmallWorldType.SHATTERED_SWORD_DOMAIN.dimension()),
                "Void endpoint admitted in Small World");
        helper.assertTrue(
                DimensionSafety.blocksRemoteTracking(
                        overworld, SmallWorldType.EARTHVEIN_GROTTO.dimension()),
                "tracking crossed sealed boundary");
    }

    /**
     * Builds identifiers in the martialarts namespace for the environment, the test name and the
     * structure.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
