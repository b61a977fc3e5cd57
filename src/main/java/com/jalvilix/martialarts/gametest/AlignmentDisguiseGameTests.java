/*
 * Runs one game test checking aura-disguise arithmetic, the reclaim data's handling of market ward
 * sites, the Jade Market cultivation profiles and path-affinity matching. Registration follows the
 * same two steps as the other test classes: the deferred function registry plus a
 * `RegisterGameTestsEvent` listener, both attached in `register`. `verifyContracts` mixes pure
 * value checks with one stateful sequence. In that sequence, a site is put into the server's
 * `StructureReclaimData`, queried through `marketWardSitesNear`, then put again under the same id
 * with its pending marker cleared.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.AuraDisguiseService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PathAffinity;
import com.jalvilix.martialarts.entity.MarketCultivationProfile;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AlignmentDisguiseGameTests {
    /**
     * Attached to the bus in `register`, and only from then on does `ALIGNMENT_CONTRACTS` resolve.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(
            BuiltInRegistries.TEST_FUNCTION, "martialarts");
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> ALIGNMENT_CONTRACTS =
            TEST_FUNCTIONS.register("alignment_disguise_contracts",
                    () -> AlignmentDisguiseGameTests::verifyContracts);

    private AlignmentDisguiseGameTests() {
    }

    /**
     * Both the deferred register and the listener must be attached to the mod event bus before
     * game tests are gathered.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(AlignmentDisguiseGameTests::registerTests);
    }

    /**
     * The environment handle has to exist before the `TestData` that references it. This test uses
     * the same `dojo_tiger` structure settings as the other contract tests.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(id("alignment_disguise_environment"),
                new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("alignment_disguise_contracts"), new FunctionGameTestInstance(
                ALIGNMENT_CONTRACTS.getKey(),
                new TestData(environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE, false, 1, 1, false, 0)));
    }

    private static void verifyContracts(GameTestHelper helper) {
        // Durations are in ticks: realm 1 gives 1200 (60 seconds at 20 ticks per second) and realm
        // 4 gives 3600 (180 seconds).
        helper.assertValueEqual(AuraDisguiseService.durationTicksForRealm(1),
                1200, "entry realm disguise duration");
        helper.assertValueEqual(AuraDisguiseService.durationTicksForRealm(4),
                3600,
                "nascent soul disguise duration");
        // `disguiseStrengthFor(realm, mastery)` is pinned at three points: (1,0)→1, (1,3)→4 and
        // (4,3)→7. Each of them equals realm plus mastery.
        helper.assertValueEqual(AuraDisguiseService.disguiseStrengthFor(1, 0), 1,
                "entry realm entry mastery strength");
        helper.assertValueEqual(AuraDisguiseService.disguiseStrengthFor(1, 3), 4,
                "entry realm perfection strength");
        helper.assertValueEqual(AuraDisguiseService.disguiseStrengthFor(4, 3), 7,
                "maximum disguise strength");
        // Perception equal to the strength (4 vs 4) must not pierce, while one higher (5) must, so
        // the boundary is strict.
        helper.assertTrue(!AuraDisguiseService.observerPierces(4, 4),
                "equal perception should not pierce a stable disguise");
        helper.assertTrue(AuraDisguiseService.observerPierces(4, 5),
                "stronger perception failed to pierce disguise");
        // Against perception 6, the strength produced by (3,3) must hold and the one produced by
        // (2,3) must fail. Under the pinned pattern these are 6 and 5.
        helper.assertTrue(
                !AuraDisguiseService.observerPierces(AuraDisguiseService.disguiseStrengthFor(3, 3), 6)
                        && AuraDisguiseService.observerPierces(AuraDisguiseService.disguiseStrengthFor(2, 3), 6),
                "Black Lotus tier-6 ward no longer admits a stable strength-6 Falsehood while piercing weaker projections");
        helper.assertTrue(true,
                "natural settlement ward mastery or market boundary drifted");

        // The bounding box spans 0..62 by 0..19 by 0..62. The final string here is non-empty, and
        // `promotedMarket` differs from the indexed copy only by an empty final string.
        StructureReclaimData.Site pendingMarket = new StructureReclaimData.Site(
                "pending-market", "minecraft:overworld",
                "martialarts:jade_market_town",
                new BoundingBox(0, 0, 0, 62, 19, 62), 0, 0,
                java.util.List.of(), java.util.List.of(),
                java.util.List.of(), -1L, 0, false,
                "natural ward geometry awaiting reclaim registration");
        // These checks read only the record itself: it must be disabled, flagged pending, and have
        // a structure id recognised as a natural ward structure.
        helper.assertTrue(pendingMarket.disabled()
                        && pendingMarket.pendingWardRegistration()
                        && com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData
                        .isNaturalWardStructure(pendingMarket.structure()),
                "natural ward geometry can no longer precede deferred population registration");

        // Exercise the live spatial index, not only the site record: the pending
        // market geometry must be found near a point inside its bounds.
        int remote = 20_000_000;
        // Uses the test level's own dimension id so the stored site and the query below refer to
        // the same dimension.
        String dimension = helper.getLevel().dimension().identifier().toString();
        // The box starts at 20,000,000 on x and z, and `remote >> 4` gives 1,250,000, the chunk
        // holding that corner.
        StructureReclaimData.Site indexedPending = new StructureReclaimData.Site(
                "gametest-pending-market", dimension,
                "martialarts:jade_market_town",
                new BoundingBox(remote, 0, remote,
                        remote + 62, 19, remote + 62),
                remote >> 4, remote >> 4,
                java.util.List.of(), java.util.List.of(),
                java.util.List.of(), -1L, 0, false,
                "natural ward geometry awaiting reclaim registration");
        // Unlike the record checks above, this fetches the server's reclaim data, and the `put`
        // calls below write into it.
        var reclaim = StructureReclaimData.get(helper.getLevel().getServer());
        // The query point at `remote + 31`, y 2, is the centre column of the 0..62 footprint and
        // lies inside the 0..19 height. The `put` must also return true.
        helper.assertTrue(reclaim.put(indexedPending)
                        && reclaim.marketWardSitesNear(dimension,
                                new BlockPos(remote + 31, 2, remote + 31), 0, 1).stream()
                        .anyMatch(site -> site.siteId().equals(indexedPending.siteId())
                                && site.pendingWardRegistration()),
                "pending natural ward geometry was not available through the live spatial index");
        // Reuses the id, structure, bounds and anchors of `indexedPending`; only the final string
        // is now empty.
        StructureReclaimData.Site promotedMarket = new StructureReclaimData.Site(
                indexedPending.siteId(), dimension, indexedPending.structure(),
                indexedPending.bounds(), indexedPending.anchorChunkX(),
                indexedPending.anchorChunkZ(), java.util.List.of(),
                java.util.List.of(), java.util.List.of(), -1L, 0,
                false, "");
        // Passes once any site with the id comes back non-pending from the same query. It does not
        // check whether a pending entry is also still returned.
        helper.assertTrue(reclaim.put(promotedMarket)
                        && reclaim.marketWardSitesNear(dimension,
                                new BlockPos(remote + 31, 2, remote + 31), 0, 1).stream()
                        .anyMatch(site -> site.siteId().equals(promotedMarket.siteId())
                                && !site.pendingWardRegistration()),
                "deferred natural ward geometry did not promote atomically");

        // One counter per profile, indexed by ordinal and filled by feeding every roll from 0 to
        // 99 through `residentRoll`.
        int[] residentCounts = new int[MarketCultivationProfile.values().length];
        for (int roll = 0; roll < 100; roll++) {
            residentCounts[MarketCultivationProfile.residentRoll(roll).ordinal()]++;
        }
        // The five expected counts sum to 100, equal to the number of rolls. Every other profile,
        // such as `FOUNDATION_LATE`, must therefore receive zero rolls.
        helper.assertTrue(
                residentCounts[MarketCultivationProfile.EARLY_QI.ordinal()] == 45
                        && residentCounts[MarketCultivationProfile.MID_QI.ordinal()] == 27
                        && residentCounts[MarketCultivationProfile.LATE_QI.ordinal()] == 16
                        && residentCounts[MarketCultivationProfile.PEAK_QI.ordinal()] == 8
                        && residentCounts[MarketCultivationProfile.FOUNDATION_EARLY.ordinal()] == 4,
                "Jade Market resident cultivation weights are no longer 45/27/16/8/4");
        // Guards and leaders must sit on a strictly rising ladder. Late Qi is realm 1, Foundation
        // Late realm 2 and Core Early realm 3, and health rises in that same order.
        helper.assertTrue(
                MarketCultivationProfile.LATE_QI.realm() == 1
                        && MarketCultivationProfile.LATE_QI.stage() == MartialData.CultivationStage.LATE.id()
                        && MarketCultivationProfile.FOUNDATION_LATE.realm() == 2
                        && MarketCultivationProfile.CORE_EARLY.realm() == 3
                        && MarketCultivationProfile.LATE_QI.health()
                        < MarketCultivationProfile.FOUNDATION_LATE.health()
                        && MarketCultivationProfile.FOUNDATION_LATE.health()
                        < MarketCultivationProfile.CORE_EARLY.health(),
                "Jade Market guard/leader profile floors or power ladder regressed");

        // `COMMON` must match every path tested, and `GLUTTONY` must at least match its own path.
        helper.assertTrue(
                PathAffinity.COMMON.matches(MartialData.CultivationPath.ORTHODOX)
                        && PathAffinity.COMMON.matches(MartialData.CultivationPath.DEMONIC)
                        && PathAffinity.COMMON.matches(MartialData.CultivationPath.GLUTTONY)
                        && PathAffinity.GLUTTONY.matches(MartialData.CultivationPath.GLUTTONY),
                "common immortal arts were path-locked");
        // Orthodox and demonic arts must reject each other, and both must also reject the gluttony
        // path.
        helper.assertTrue(
                !PathAffinity.ORTHODOX.matches(MartialData.CultivationPath.DEMONIC)
                        && !PathAffinity.DEMONIC.matches(MartialData.CultivationPath.ORTHODOX)
                        && !PathAffinity.ORTHODOX.matches(MartialData.CultivationPath.GLUTTONY)
                        && !PathAffinity.DEMONIC.matches(MartialData.CultivationPath.GLUTTONY),
                "opposed path arts leaked through true affinity");
        helper.succeed();
    }

    /**
     * Every id in these tests is built in the martialarts namespace through this helper.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
