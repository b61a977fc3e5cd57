/*
 * Registers the "quest_board_contracts" game test through a deferred test function and a
 * RegisterGameTestsEvent listener, the same way as the Qi inspection tests. When run,
 * verifyContracts checks that QuestDef still begins with its persisted legacy constants, all of
 * them village quests. It then checks that offers for each board kind and tier 1–3 are
 * deterministic, unique and within their own kind. Karma acceptance at the -30 boundary, required
 * hunt targets per issuer and the ordering of average copper rewards across issuers are checked
 * after that.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.QuestBoardKind;
import com.jalvilix.martialarts.core.QuestDef;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class QuestBoardGameTests {
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * Registers verifyContracts under "quest_board_contracts". registerTests refers to it only
     * through this holder's key.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> QUEST_BOARD_CONTRACTS =
            TEST_FUNCTIONS.register("quest_board_contracts", () -> QuestBoardGameTests::verifyContracts);

    private QuestBoardGameTests() {}

    /**
     * Call this with the mod event bus so both the function registry and the test listener are
     * attached.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(QuestBoardGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("quest_board_environment"),
                new TestEnvironmentDefinition.AllOf()
        );
        // The test uses the "dojo_tiger" structure and the empty environment registered just
        // above.
        event.registerTest(id("quest_board_contracts"), new FunctionGameTestInstance(
                QUEST_BOARD_CONTRACTS.getKey(),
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
                        0
                )
        ));
    }

    private static void verifyContracts(GameTestHelper helper) {
        // Constants are compared by position through values()[index].name(), so reordering or
        // renaming any of these first 18 entries fails the test even if every name still exists
        // somewhere.
        String[] legacyPrefix = {
                "HUNT_ZOMBIES",
                "HUNT_SKELETONS",
                "HUNT_BOARS",
                "GATHER_WHEAT",
                "GATHER_RICE",
                "GATHER_MEAT",
                "HUNT_WOLVES",
                "HUNT_ROGUES",
                "HUNT_CREEPERS",
                "GATHER_SPIRIT_RICE",
                "GATHER_GINSENG",
                "GATHER_SPIRIT_IRON",
                "HUNT_STONE_BEASTS",
                "HUNT_MANY_ROGUES",
                "HUNT_DIRE_PACK",
                "GATHER_PRIMAL",
                "GATHER_ESSENCE",
                "GATHER_MYTHRIL"
        };
        QuestDef[] values = QuestDef.values();
        // The length check comes first so the indexed loop below cannot run past the end of
        // values.
        helper.assertTrue(values.length >= legacyPrefix.length,
                "quest enum lost its persisted compatibility prefix");
        for (int index = 0; index < legacyPrefix.length; index++) {
            helper.assertValueEqual(values[index].name(), legacyPrefix[index],
                    "persisted quest prefix entry " + index);
            helper.assertTrue(values[index].boardKind() == QuestBoardKind.VILLAGE,
                    "legacy quest escaped the village issuer domain");
        }

        // A fixed player id and day 12,345 give repeatable inputs. Calling offersFor twice with
        // identical arguments must then return equal lists.
        UUID player = UUID.fromString("8b24ec6f-69ab-4e62-a9cf-28e1e90eb034");
        long day = 12_345L;
        for (QuestBoardKind kind : QuestBoardKind.values()) {
            for (int tier = 1; tier <= 3; tier++) {
                List<QuestDef> pool = QuestDef.pool(tier, kind);
                // A pool of at least 4 means three offers are drawn from more than three
                // candidates.
                helper.assertTrue(pool.size() >= 4,
                        kind.id() + " tier " + tier + " lacks meaningful rotation");
                List<QuestDef> first = QuestDef.offersFor(day, player, tier, kind);
                List<QuestDef> second = QuestDef.offersFor(day, player, tier, kind);
                helper.assertValueEqual(first, second,
                        kind.id() + " tier " + tier + " offers are not deterministic");
                // Size exactly 3 plus a HashSet of size 3 rules out a repeated quest among the
                // offers.
                helper.assertTrue(first.size() == 3 && new HashSet<>(first).size() == 3,
                        kind.id() + " tier " + tier + " offers are not unique");
                helper.assertTrue(first.stream().allMatch(def -> def.boardKind() == kind),
                        kind.id() + " offer leaked from another issuer domain");
            }
        }

        verifyKarmaAuthority(helper);

        verifyFactionTargets(helper);

        // Only these pairs are compared: bandit above village, demonic above bandit, and market
        // above village. Market is never compared with bandit or demonic.
        for (int tier = 1; tier <= 3; tier++) {
            double village = averageReward(QuestDef.pool(tier, QuestBoardKind.VILLAGE));
            double bandit = averageReward(QuestDef.pool(tier, QuestBoardKind.BANDIT));
            double demonic = averageReward(QuestDef.pool(tier, QuestBoardKind.DEMONIC));
            double market = averageReward(QuestDef.pool(tier, QuestBoardKind.MARKET));
            helper.assertTrue(bandit > village && demonic > bandit && market > village,
                    "issuer reward progression is not ordered at tier " + tier);
        }
        helper.succeed();
    }

    private static void verifyKarmaAuthority(GameTestHelper helper) {
        // -30 is treated as evil and -29 as the first non-evil value. Evil boards must accept -30
        // and reject -29, orthodox boards the reverse, and village must also accept 0.
        int evil = -30;
        int neutral = evil + 1;
        helper.assertTrue(QuestBoardKind.DEMONIC.acceptsQuestKarma(evil)
                        && QuestBoardKind.BANDIT.acceptsQuestKarma(evil),
                "true evil Karma was rejected by an evil quest board");
        helper.assertTrue(!QuestBoardKind.DEMONIC.acceptsQuestKarma(neutral)
                        && !QuestBoardKind.BANDIT.acceptsQuestKarma(neutral),
                "neutral Karma crossed into an evil quest board");
        helper.assertTrue(!QuestBoardKind.VILLAGE.acceptsQuestKarma(evil)
                        && !QuestBoardKind.MARKET.acceptsQuestKarma(evil),
                "true evil Karma crossed into an orthodox quest board");
        helper.assertTrue(QuestBoardKind.VILLAGE.acceptsQuestKarma(neutral)
                        && QuestBoardKind.MARKET.acceptsQuestKarma(neutral)
                        && QuestBoardKind.VILLAGE.acceptsQuestKarma(0),
                "neutral/good Karma was rejected by an orthodox quest board");
    }

    private static void verifyFactionTargets(GameTestHelper helper) {
        // Both orthodox boards need one faction hunt at each tier from rogue to grandmaster, plus
        // a demonic-cultivator hunt at every tier.
        for (QuestBoardKind kind : List.of(QuestBoardKind.VILLAGE, QuestBoardKind.MARKET)) {
            assertHuntTarget(helper, kind, 1, "martialarts:rogue_disciple");
            assertHuntTarget(helper, kind, 2, "martialarts:bandit_leader");
            assertHuntTarget(helper, kind, 3, "martialarts:bandit_grandmaster");
            for (int tier = 1; tier <= 3; tier++) {
                assertHuntTarget(helper, kind, tier, "martialarts:demonic_cultivator");
            }
        }
        // The demonic board's targets are the civilian and protector factions, spread over tiers 1
        // to 3.
        assertHuntTarget(helper, QuestBoardKind.DEMONIC, 1, "martialarts:civilian");
        assertHuntTarget(helper, QuestBoardKind.DEMONIC, 1, "martialarts:merchant");
        assertHuntTarget(helper, QuestBoardKind.DEMONIC, 2, "martialarts:guard");
        assertHuntTarget(helper, QuestBoardKind.DEMONIC, 2, "martialarts:guard_leader");
        assertHuntTarget(helper, QuestBoardKind.DEMONIC, 2, "martialarts:scholar");
        assertHuntTarget(helper, QuestBoardKind.DEMONIC, 3, "martialarts:cultivator_protector");
        assertHuntTarget(helper, QuestBoardKind.DEMONIC, 3, "martialarts:master");
    }

    private static void assertHuntTarget(GameTestHelper helper, QuestBoardKind kind, int tier,
                                         String targetId) {
        // Passes if any quest in the pool is a HUNT whose targetId matches the full namespaced
        // string exactly.
        helper.assertTrue(QuestDef.pool(tier, kind).stream().anyMatch(def ->
                        def.type() == QuestDef.QuestType.HUNT && def.targetId().equals(targetId)),
                kind.id() + " tier " + tier + " lacks hunt target " + targetId);
    }

    private static double averageReward(List<QuestDef> pool) {
        // Averages rewardCopper over the pool. An empty pool yields 0.0, which would fail the
        // ordering checks that use it.
        return pool.stream()
                .mapToInt(QuestDef::rewardCopper)
                .average()
                .orElse(0.0D);
    }

    /**
     * Builds ids in the "martialarts" namespace for the environment, the test and its structure.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
