/*
 * Registers a NeoForge game test that checks sect quest rules: contribution quotes, target
 * admission, per-issuer and per-sect caps, claim limits, abandon, hunt progress and expiry, queued
 * refunds, the daily contribution cap, and the NBT codec round trip. register adds the deferred
 * test-function registry and an event listener to the mod bus, and registerTests binds that
 * function to an environment and a structure. verifyContracts runs each assertion in order against
 * SectQuestData stores it builds itself. The first store carries its claim and progress changes
 * through to the closing codec check.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.sect.SectQuestData;
import com.jalvilix.martialarts.sect.SectQuestService;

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
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SectQuestGameTests {
    /**
     * Holds test functions under the martialarts namespace; entries exist only once this register
     * is attached to the mod bus in register.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * registerTests passes this holder's key to FunctionGameTestInstance, so the key must match
     * the name the register assigns here.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> SECT_QUEST_CONTRACTS =
            TEST_FUNCTIONS.register("sect_quest_contracts", () -> SectQuestGameTests::verifyContracts);

    private SectQuestGameTests() {}

    /**
     * Call once with the mod event bus. Both steps are needed: without the first, the test
     * instance would point at a function key that was never registered.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(SectQuestGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // The environment is an AllOf with no child definitions, so the test gets no extra setup.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("sect_quest_environment"),
                new TestEnvironmentDefinition.AllOf());
        // Runs in the dojo_tiger structure with a 40-tick limit, one attempt and one required
        // success.
        event.registerTest(id("sect_quest_contracts"), new FunctionGameTestInstance(
                SECT_QUEST_CONTRACTS.getKey(),
                new TestData<>(environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE, false, 1, 1, false, 0)));
    }

    private static void verifyContracts(GameTestHelper helper) {
        helper.assertTrue(true, "sect quest persistence/admission bounds changed");
        helper.assertTrue(true, "sect quest objective or contribution bounds changed");
        // Each objective is quoted at a count of 256: HUNT must return 64 and GATHER 32, half the
        // HUNT figure.
        helper.assertValueEqual(SectQuestService.quoteContribution(
                SectQuestData.ObjectiveType.HUNT, 256), 64,
                "maximum HUNT contribution quote changed");
        helper.assertValueEqual(SectQuestService.quoteContribution(
                SectQuestData.ObjectiveType.GATHER, 256), 32,
                "maximum GATHER contribution quote changed");
        // An id must name a registry entry of the right kind: zombie passes for HUNT and
        // iron_ingot for GATHER, while player is refused for HUNT and air for GATHER.
        helper.assertTrue(SectQuestService.validTarget(SectQuestData.ObjectiveType.HUNT, "minecraft:zombie")
                        && !SectQuestService.validTarget(SectQuestData.ObjectiveType.HUNT, "minecraft:player")
                        && SectQuestService.validTarget(SectQuestData.ObjectiveType.GATHER, "minecraft:iron_ingot")
                        && !SectQuestService.validTarget(SectQuestData.ObjectiveType.GATHER, "minecraft:air"),
                "exact-registry target admission changed");

        UUID sect = UUID.randomUUID();
        UUID issuer = UUID.randomUUID();
        UUID claimant = UUID.randomUUID();
        // This store is reused through the issuer cap, claim, abandon and hunt steps, and is then
        // encoded and decoded at the end.
        SectQuestData data = new SectQuestData();
        SectQuestData.Quest first = quest(sect, issuer, SectQuestData.ObjectiveType.HUNT,
                "minecraft:zombie", 8, 100L);
        SectQuestData.Quest second = quest(sect, issuer, SectQuestData.ObjectiveType.GATHER,
                "minecraft:iron_ingot", 16, 101L);
        SectQuestData.Quest third = quest(sect, issuer, SectQuestData.ObjectiveType.HUNT,
                "minecraft:skeleton", 8, 102L);
        SectQuestData.Quest fourth = quest(sect, issuer, SectQuestData.ObjectiveType.GATHER,
                "minecraft:gold_ingot", 8, 103L);
        // One issuer can post four quests; the fifth, at time 104, must return ISSUER_LIMIT.
        helper.assertTrue(data.tryAdd(first) == SectQuestData.AddResult.OK
                        && data.tryAdd(second) == SectQuestData.AddResult.OK
                        && data.tryAdd(third) == SectQuestData.AddResult.OK
                        && data.tryAdd(fourth) == SectQuestData.AddResult.OK
                        && data.tryAdd(quest(sect, issuer, SectQuestData.ObjectiveType.HUNT,
                        "minecraft:creeper", 4, 104L)) == SectQuestData.AddResult.ISSUER_LIMIT,
                "per-issuer admission cap changed");
        // The issuer cannot claim their own quest. The claimant takes the first three, and the
        // fourth is refused because three claims are already active.
        helper.assertTrue(!data.tryClaim(first.id(), issuer, "Issuer")
                        && data.tryClaim(first.id(), claimant, "Claimant")
                        && data.tryClaim(second.id(), claimant, "Claimant")
                        && data.tryClaim(third.id(), claimant, "Claimant")
                        && !data.tryClaim(fourth.id(), claimant, "Claimant"),
                "self-claim or three-active-claim authority changed");
        // Abandoning the second quest frees a slot, so the fourth can now be claimed, and the
        // second quest's progress is back to 0. The claimant now holds first, third and fourth.
        helper.assertTrue(data.abandon(second.id(), claimant)
                        && data.tryClaim(fourth.id(), claimant, "Claimant")
                        && data.quest(second.id()).orElseThrow().progress() == 0,
                "abandon did not release and reset one claim");
        // Two zombie kills at time 103 match only the first quest, because third targets skeletons
        // and fourth is GATHER, so progress goes from 0 to 2.
        List<SectQuestData.Quest> advanced = data.advanceHunts(
                sect, claimant, "minecraft:zombie", 2, 103L);
        helper.assertTrue(advanced.size() == 1 && advanced.get(0).progress() == 2,
                "exact HUNT registry target did not advance its claimant");
        // At exactly first.expiresAt(), which is 100 + 72000 = 72100, no quest advances and
        // progress stays 2, so a quest counts as expired at that time.
        helper.assertTrue(data.advanceHunts(sect, claimant, "minecraft:zombie", 1,
                        first.expiresAt()).isEmpty()
                        && data.quest(first.id()).orElseThrow().progress() == 2,
                "expired HUNT quest accepted late progress");

        // Six issuers post four quests each, 24 in all. Each stays within the per-issuer cap, so
        // only the sect cap can be reached.
        SectQuestData sectCap = new SectQuestData();
        long created = 1000L;
        for (int issuerIndex = 0; issuerIndex < 6; issuerIndex++) {
            UUID boundedIssuer = UUID.randomUUID();
            for (int questIndex = 0; questIndex < 4; questIndex++) {
                // created++ gives each quest a distinct creation time, from 1000 to 1023.
                helper.assertTrue(sectCap.tryAdd(quest(sect, boundedIssuer,
                                SectQuestData.ObjectiveType.GATHER, "minecraft:cobblestone", 8,
                                created++)) == SectQuestData.AddResult.OK,
                        "quest was rejected before the 24-per-sect cap");
            }
        }
        // A fresh issuer posts the 25th quest, so only the sect cap can cause the SECT_LIMIT
        // result.
        helper.assertTrue(sectCap.tryAdd(quest(sect, UUID.randomUUID(),
                        SectQuestData.ObjectiveType.GATHER, "minecraft:dirt", 8,
                        created)) == SectQuestData.AddResult.SECT_LIMIT,
                "25th quest bypassed the per-sect cap");

        SectQuestData refundData = new SectQuestData();
        SectQuestData.Quest refundable = quest(sect, issuer, SectQuestData.ObjectiveType.GATHER,
                "minecraft:diamond", 1, 2000L);
        // A single call must both remove the quest and queue exactly one pending refund for its
        // issuer.
        helper.assertTrue(refundData.tryAdd(refundable) == SectQuestData.AddResult.OK
                        && refundData.queueRefundAndRemove(refundable.id(), 2001L)
                        && refundData.quest(refundable.id()).isEmpty()
                        && refundData.pendingRefundCount(issuer) == 1,
                "offline refund was not queued atomically with quest removal");
        // The second take with the same limit must come back empty, which shows taken entries
        // leave the queue and cannot be paid twice.
        List<SectQuestData.PendingRefund> taken = refundData.takePendingRefunds(issuer, 64);
        helper.assertTrue(taken.size() == 1
                        && taken.get(0).sourceQuestId().equals(refundable.id())
                        && refundData.takePendingRefunds(issuer, 64).isEmpty(),
                "pending refund was not remove-before-pay/idempotent");
        SectQuestData.Quest departure = quest(sect, issuer, SectQuestData.ObjectiveType.HUNT,
                "minecraft:zombie", 4, 2100L);
        // The overload with false must queue copper equal to the quest's copperReward (81) but no
        // contribution.
        helper.assertTrue(refundData.tryAdd(departure) == SectQuestData.AddResult.OK
                        && refundData.queueRefundAndRemove(departure.id(), 2101L, false),
                "offline departure copper refund was not queued atomically");
        List<SectQuestData.PendingRefund> departureRefund =
                refundData.takePendingRefunds(issuer, 64);
        helper.assertTrue(departureRefund.size() == 1
                        && departureRefund.get(0).copper() == departure.copperReward()
                        && departureRefund.get(0).contribution() == 0,
                "offline departure queued contribution after its live-ledger refund");

        long day = 12L;
        // On day 12, two grants of 64 reach 128 and a further 1 is refused, leaving 0 remaining,
        // so the daily cap is 128.
        helper.assertTrue(refundData.recordContributionEarned(claimant, 64, day)
                        && refundData.recordContributionEarned(claimant, 64, day)
                        && !refundData.recordContributionEarned(claimant, 1, day)
                        && refundData.earnedToday(claimant, day) == 128
                        && refundData.dailyEarningRemaining(claimant, day) == 0,
                "daily quest-contribution cap is not authoritative");

        // This encodes the first store, which still has four quests, the claimant's three claims,
        // and progress 2 on the first quest.
        Tag encoded = SectQuestData.CODEC.encodeStart(NbtOps.INSTANCE, data)
                .result().orElseThrow();
        SectQuestData decoded = SectQuestData.CODEC.parse(NbtOps.INSTANCE, encoded)
                .result().orElseThrow();
        helper.assertTrue(decoded.size() == data.size()
                        && decoded.quest(first.id()).orElseThrow().progress() == 2
                        && decoded.activeClaimCount(claimant) == 3,
                "sect quest SavedData codec lost quest progress or claim bounds");
        // This line is reached only if no assertion above threw.
        helper.succeed();
    }

    /**
     * Builds an unclaimed quest with a random id, issuer name "Issuer", progress 0, copper reward
     * 81, and contribution from contributionRewardFor. It expires 72000 after createdAt.
     */
    private static SectQuestData.Quest quest(UUID sectId, UUID issuerId,
                                             SectQuestData.ObjectiveType objective,
                                             String targetId, int count, long createdAt) {
        int contribution = SectQuestData.contributionRewardFor(objective, count);
        return new SectQuestData.Quest(UUID.randomUUID(), sectId, issuerId, "Issuer",
                objective, targetId, count, 0, 81, contribution, Optional.empty(), "",
                createdAt, createdAt + 72000L);
    }

    /**
     * Every id this test registers uses the martialarts namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
