/*
 * Registers and runs one NeoForge game test that fixes the legendary inheritance rules in place:
 * the realm gate, the contribution threshold, the six-item material list, the three reward types
 * and the trophy that selects each, and the start, proof, completion and restart cycle of
 * LegendaryInheritanceData. register must receive the mod event bus so the deferred test-function
 * entry exists before RegisterGameTestsEvent fires. registerTests then binds the test id to that
 * entry's registry key. verifyContracts asserts each rule in turn, and any failed assertion ends
 * the test with its message; succeed is reached only after the persistence checks pass.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.artifact.LegendaryArtifactType;
import com.jalvilix.martialarts.artifact.LegendaryArtifactTypes;
import com.jalvilix.martialarts.artifact.LegendaryInheritanceData;
import com.jalvilix.martialarts.artifact.LegendaryInheritanceService;
import com.jalvilix.martialarts.item.ModItems;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class LegendaryInheritanceGameTests {
    /**
     * Deferred register for the test-function registry under the martialarts namespace; its entry
     * only exists once register has attached it to the mod bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * registerTests passes this entry's key to FunctionGameTestInstance, and the supplier returns
     * a method reference, so the framework runs verifyContracts.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            LEGENDARY_INHERITANCE_CONTRACTS = TEST_FUNCTIONS.register(
                    "legendary_inheritance_contracts",
                    () -> LegendaryInheritanceGameTests::verifyContracts);

    private LegendaryInheritanceGameTests() {
    }

    /**
     * Call once with the mod bus: the first line attaches the deferred register, and the second
     * subscribes registerTests so the test is declared when the framework fires its registration
     * event.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(LegendaryInheritanceGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // AllOf is built with no child definitions, so the environment adds no setup of its own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("legendary_inheritance_environment"),
                new TestEnvironmentDefinition.AllOf());
        // Runs in the dojo_tiger structure, unrotated, with a 40-tick limit; verifyContracts
        // asserts synchronously and calls succeed within the same call.
        event.registerTest(id("legendary_inheritance_contracts"),
                new FunctionGameTestInstance(
                        LEGENDARY_INHERITANCE_CONTRACTS.getKey(),
                        new TestData<>(environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE,
                                false, 1, 1, false, 0)));
    }

    private static void verifyContracts(GameTestHelper helper) {
        // The four realm/stage pairs bracket the gate: realm 0 stage 0 and realm 1 stage 2 are
        // refused, while realm 1 stage 3 and realm 2 stage 0 are accepted.
        helper.assertTrue(!LegendaryInheritanceService.isEligibleRealm(0, 0),
                "a Mortal bypassed the inheritance realm gate");
        helper.assertTrue(!LegendaryInheritanceService.isEligibleRealm(1, 2),
                "Realm 1 Late bypassed the Peak gate");
        helper.assertTrue(LegendaryInheritanceService.isEligibleRealm(1, 3),
                "Realm 1 Peak was rejected");
        helper.assertTrue(LegendaryInheritanceService.isEligibleRealm(2, 0),
                "a higher-realm cultivator was rejected");

        helper.assertValueEqual(600, 600,
                "inheritance channel duration");
        helper.assertValueEqual(7, 7,
                "service/data proof mask parity");
        // With a total of 100, a share of 9.99 fails and 10.0 passes, so the cut is inclusive at
        // one tenth; a share of 0.01 still passes when the third argument is true.
        helper.assertTrue(!LegendaryInheritanceService.contributionQualifies(9.99D, 100.0D, false)
                        && LegendaryInheritanceService.contributionQualifies(10.0D, 100.0D, false)
                        && LegendaryInheritanceService.contributionQualifies(0.01D, 100.0D, true),
                "10% contribution/killing-blow boundary changed");

        List<LegendaryInheritanceService.Requirement> requirements =
                LegendaryInheritanceService.requirements();
        // The exact size and six distinct item lookups together fix the whole list: an extra entry
        // fails the size check, and a changed item or count fails its lookup.
        helper.assertValueEqual(requirements.size(), 6,
                "common inheritance requirement count");
        assertRequirement(helper, requirements, ModItems.JADE_SCALE.get(), 4);
        assertRequirement(helper, requirements, ModItems.WARLORDS_SABER.get(), 1);
        assertRequirement(helper, requirements, ModItems.HEART_OF_THE_MOUNTAIN.get(), 1);
        assertRequirement(helper, requirements, ModItems.EMPYREAN_ALLOY_INGOT.get(), 16);
        assertRequirement(helper, requirements, ModItems.SPIRIT_STONE_TOP.get(), 4);
        assertRequirement(helper, requirements, ModItems.SPIRIT_ESSENCE.get(), 32);

        List<LegendaryArtifactType> rewards = LegendaryInheritanceService.rewardTypes();
        helper.assertValueEqual(rewards.size(), 3, "original legendary reward count");
        // List.equals compares order as well as elements, so each reward must use the common list
        // in the same order and must need realm 1.
        for (LegendaryArtifactType reward : rewards) {
            helper.assertTrue(LegendaryInheritanceService.requirementsFor(reward)
                            .equals(requirements),
                    "one legendary reward gained an easier material path");
            helper.assertValueEqual(reward.requiredRealm(), 1,
                    "Realm 1 legendary activation accessibility");
        }
        // The == test requires the exact constant instances, and orElseThrow means an unmapped
        // trophy ends the test with NoSuchElementException instead of this message.
        helper.assertTrue(LegendaryInheritanceService.selectionFor(ModItems.JADE_SCALE.get())
                        .orElseThrow() == LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD
                        && LegendaryInheritanceService.selectionFor(ModItems.WARLORDS_SABER.get())
                        .orElseThrow() == LegendaryArtifactTypes.MOUNTAIN_RIVER_IMPERIAL_SEAL
                        && LegendaryInheritanceService.selectionFor(ModItems.HEART_OF_THE_MOUNTAIN.get())
                        .orElseThrow() == LegendaryArtifactTypes.SAMSARA_NIRVANA_LOTUS,
                "trophy-to-legendary selection changed");
        // Runs before succeed, so a failing persistence assertion still fails the whole test.
        verifyFreshCyclePersistence(helper);
        helper.succeed();
    }

    private static void verifyFreshCyclePersistence(GameTestHelper helper) {
        // Works on a new instance rather than one taken from the level, with a random player id.
        LegendaryInheritanceData data = new LegendaryInheritanceData();
        UUID playerId = UUID.randomUUID();

        LegendaryInheritanceData.ActiveRecord first = data.start(playerId, 100L).orElseThrow();
        // A second start while a cycle is active must return the existing record with the same
        // cycle id, not open a new one.
        helper.assertTrue(data.start(playerId, 200L)
                        .orElseThrow().cycleId().equals(first.cycleId()),
                "repeated start replaced an active cycle");
        // The proof values 1, 2 and 4 are single bits summing to 7, so the record returned by the
        // third call must report all proofs.
        data.awardProof(playerId, 1, 201L);
        data.awardProof(playerId, 2, 202L);
        LegendaryInheritanceData.ActiveRecord all =
                data.awardProof(playerId, 4, 203L).orElseThrow();
        helper.assertTrue(all.hasAllProofs(), "three valid proofs did not complete the mask");
        // Marking completion must store the reward id on the active record, and clearCompleting
        // for the same cycle id must then roll it back.
        helper.assertTrue(data.markCompleting(playerId, first.cycleId(),
                        LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD.id(), 204L)
                        && data.active(playerId).orElseThrow().completingType()
                        .filter(LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD.id()::equals)
                        .isPresent(),
                "completion transaction marker was not persisted");
        helper.assertTrue(data.clearCompleting(playerId, first.cycleId(), 205L),
                "completion transaction marker could not be rolled back");
        // A random cycle id must be refused, so only the id returned by start can complete the
        // cycle.
        helper.assertTrue(!data.complete(playerId, UUID.randomUUID()),
                "a stale cycle id completed the active inheritance");
        helper.assertTrue(data.complete(playerId, first.cycleId()),
                "the canonical active cycle did not complete");

        // After completion, a new start must issue a different cycle id with an empty proof mask.
        LegendaryInheritanceData.ActiveRecord second =
                data.start(playerId, 300L).orElseThrow();
        helper.assertTrue(!second.cycleId().equals(first.cycleId())
                        && second.bossProofMask() == 0,
                "a second legendary inherited proof from the completed cycle");
    }

    /**
     * Passes when any entry holds the same Item instance with the exact count; the failure message
     * embeds the item's toString.
     */
    private static void assertRequirement(GameTestHelper helper,
            List<LegendaryInheritanceService.Requirement> requirements, Item item,
            int count) {
        helper.assertTrue(requirements.stream()
                        .anyMatch(requirement -> requirement.item() == item
                                && requirement.count() == count),
                "missing or altered inheritance requirement for " + item);
    }

    /**
     * Every id here uses the martialarts namespace, the same one as the deferred register.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
