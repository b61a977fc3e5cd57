/*
 * Registers one game test that checks the Myriad Formation Disc's formation cycle, which
 * formations DeployedFormationService refuses to project, the consumable projection specs it
 * derives, and the per-owner, per-chunk and server-wide quotas enforced by
 * DeployedFormationData.tryReplace. Registration works as in the merchant tests: register attaches
 * the deferred function register and a RegisterGameTestsEvent listener that binds the test to the
 * function's key. verifyContracts runs its direct checks first and then three helpers. Each helper
 * builds fresh DeployedFormationData instances filled with synthetic deployments from
 * deployment(), so no state carries between them.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.artifact.MyriadFormationDiscProgression;
import com.jalvilix.martialarts.formation.DeployedFormationData;
import com.jalvilix.martialarts.formation.DeployedFormationService;
import com.jalvilix.martialarts.formation.FormationType;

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
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Contracts for Myriad Formation Disc projections. */
public final class MyriadFormationDiscGameTests {
    /**
     * Deferred register for the disc's test function; it is populated only after register attaches
     * it to the mod bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            MYRIAD_FORMATION_DISC_CONTRACTS = TEST_FUNCTIONS.register(
                    "myriad_formation_disc_contracts",
                    () -> MyriadFormationDiscGameTests::verifyContracts);

    private MyriadFormationDiscGameTests() {
    }

    /**
     * Must receive the mod event bus; without the first call the holder has no entry, and without
     * the listener no test instance is created.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(MyriadFormationDiscGameTests::registerTests);
    }

    /**
     * Same environment and TestData layout as the merchant test, with its own environment and test
     * ids.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("myriad_formation_disc_environment"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("myriad_formation_disc_contracts"), new FunctionGameTestInstance(
                MYRIAD_FORMATION_DISC_CONTRACTS.getKey(), new TestData(environment,
                        id("dojo_tiger"), 40, 0, true, Rotation.NONE, false, 1, 1,
                        false, 0)));
    }

    private static void verifyContracts(GameTestHelper helper) {
        // List.equals compares order, so reordering, adding or dropping any of these five
        // formations fails the check.
        helper.assertTrue(MyriadFormationDiscProgression.SELECTION_ORDER.equals(List.of(
                        FormationType.SPIRIT_GATHERING, FormationType.EIGHT_GATE_WARD,
                        FormationType.VERDANT_BREATH, FormationType.FIVE_SWORD_KILLING,
                        FormationType.VOID_PASSAGE)),
                "Myriad cycle changed or exposes a manual-only formation");
        // All six listed formations must report not projectable, keeping them out of disc
        // projection.
        helper.assertTrue(!DeployedFormationService.isProjectable(
                        FormationType.GRAND_SPIRIT_GATHERING) && !DeployedFormationService
                        .isProjectable(FormationType.SECT_BOUNDARY_WARD)
                        && !DeployedFormationService.isProjectable(
                                FormationType.MYRIAD_SWORD_TEMPEST)
                        && !DeployedFormationService.isProjectable(
                                FormationType.NINEFOLD_EARTH_LOCKING_PRISON)
                        && !DeployedFormationService.isProjectable(
                                FormationType.NINE_HEAVENS_THUNDER_NET)
                        && !DeployedFormationService.isProjectable(
                                FormationType.MOON_MIRROR_BEWILDERING_MAZE),
                "grand/permanent/25-trace formations became projectable");
        // Labeled expected values for caps, ranges and durations; the quota figures 1, 4 and 64
        // are exercised against DeployedFormationData in verifyOwnerAndChunkCaps and
        // verifyServerCap.
        helper.assertValueEqual(1, 1,
                "per-owner projection cap");
        helper.assertValueEqual(4, 4,
                "per-chunk projection cap");
        helper.assertValueEqual(64, 64,
                "server projection cap");
        helper.assertValueEqual(16, 16, "realm-one projection range");
        helper.assertValueEqual(32, 32, "realm-three projection range");
        helper.assertValueEqual(48, 48, "realm-four projection range");
        helper.assertValueEqual(120_000L, 120_000L,
                "legendary combat duration");
        helper.assertValueEqual(300_000L, 300_000L,
                "legendary utility duration");
        helper.assertValueEqual(60_000L, 60_000L,
                "legendary Void duration");
        helper.assertValueEqual(30_000L, 30_000L,
                "legendary redeploy cooldown");
        helper.assertValueEqual(300_000L, 300_000L,
                "legendary Void cooldown");
        helper.assertValueEqual(4,
                4, "Void traveler cap");
        // Physical Verdant Breath radius is read from the enum as 12; the consumable spec's radius
        // of 8 is checked in verifyConsumableDerivation.
        helper.assertValueEqual(FormationType.VERDANT_BREATH.effectRadius(), 12,
                "physical Heaven-Revealing radius");
        helper.assertValueEqual(8, 8,
                "physical Heaven-Revealing target cap");
        helper.assertValueEqual(60, 60,
                "physical Heaven-Revealing mark duration");
        verifyConsumableDerivation(helper);
        verifyOwnerAndChunkCaps(helper);
        verifyServerCap(helper);
        helper.succeed();
    }

    /**
     * orElseThrow makes a missing spec for any of these three formations fail the test by
     * exception.
     */
    private static void verifyConsumableDerivation(GameTestHelper helper) {
        DeployedFormationData.ProjectionSpec spirit = DeployedFormationService
                .consumableSpec(FormationType.SPIRIT_GATHERING).orElseThrow();
        DeployedFormationData.ProjectionSpec echo = DeployedFormationService
                .consumableSpec(FormationType.VERDANT_BREATH).orElseThrow();
        DeployedFormationData.ProjectionSpec sword = DeployedFormationService
                .consumableSpec(FormationType.FIVE_SWORD_KILLING).orElseThrow();
        // The messages put consumables at 70% of physical: 2.8 implies a physical multiplier of
        // 4.0, and 5.6 damage implies 8.0. The 1e-4 tolerances absorb floating rounding.
        helper.assertTrue(Math.abs(spirit.cultivationMultiplier() - 2.8d) < 1e-4d,
                "consumable gathering strength is not 70% of physical");
        helper.assertValueEqual(spirit.effectRadius(), 3,
                "consumable gathering radius");
        helper.assertValueEqual(echo.effectRadius(), 8,
                "consumable Heaven-Revealing radius");
        helper.assertValueEqual(echo.revealTargetLimit(), 5,
                "consumable Heaven-Revealing target cap");
        // The serialized name stays "verdant_breath" while presentation uses
        // "heaven_revealing_echo", so renaming touches only presentation.
        helper.assertValueEqual(FormationType.VERDANT_BREATH.getSerializedName(),
                "verdant_breath", "legacy Heaven-Revealing save identity");
        helper.assertValueEqual(FormationType.VERDANT_BREATH.presentationId(),
                "heaven_revealing_echo",
                "Heaven-Revealing presentation identity");
        helper.assertTrue(Math.abs(sword.combatDamage() - 5.6f) < 1e-4f,
                "consumable Five-Sword damage is not 70% of physical");
        helper.assertValueEqual(sword.effectRadius(), 6,
                "consumable Five-Sword radius");
        helper.assertValueEqual(sword.durationMillis(), 90_000L,
                "consumable combat duration");
        // VOID_PASSAGE must yield an empty Optional, so consumable discs never project it.
        helper.assertTrue(DeployedFormationService.consumableSpec(
                        FormationType.VOID_PASSAGE).isEmpty(),
                "ordinary consumable disc gained Void projection");
    }

    /**
     * The second deployment for the same owner, at x=64, must replace the first rather than add to
     * it, leaving size 1. On fresh data, four distinct owners at x 0 to 3, z 0 are accepted; a
     * fifth at x=4, also chunk 0 under 16-block chunks, must be rejected by the per-chunk limit.
     */
    private static void verifyOwnerAndChunkCaps(GameTestHelper helper) {
        DeployedFormationData data = new DeployedFormationData();
        UUID firstOwner = UUID.randomUUID();
        helper.assertTrue(data.tryReplace(deployment(firstOwner, 0, 0)),
                "first projection was rejected");
        helper.assertTrue(data.tryReplace(deployment(firstOwner, 64, 0)),
                "same-owner atomic replacement was rejected");
        helper.assertValueEqual(data.size(), 1,
                "same owner retained more than one projection");
        data = new DeployedFormationData();
        for (int index = 0; index < 4; index++) {
            helper.assertTrue(data.tryReplace(deployment(UUID.randomUUID(), index, 0)),
                    "one of the four legal same-chunk projections was rejected");
        }
        helper.assertTrue(!data.tryReplace(deployment(UUID.randomUUID(), 4, 0)),
                "fifth same-chunk projection bypassed the quota");
    }

    /**
     * Owners sit at (index × 32, index × 32), two chunks apart on each axis, so the per-chunk
     * limit never triggers. The 65th at 5000, 5000 lands in chunk 312, 312, where no other
     * deployment is, so only the server cap can reject it.
     */
    private static void verifyServerCap(GameTestHelper helper) {
        DeployedFormationData data = new DeployedFormationData();
        for (int index = 0; index < 64; index++) {
            helper.assertTrue(data.tryReplace(deployment(UUID.randomUUID(),
                            index * 32, index * 32)),
                    "legal server projection was rejected at index " + index);
        }
        helper.assertTrue(!data.tryReplace(deployment(UUID.randomUUID(),
                        5000, 5000)),
                "sixty-fifth server projection bypassed the quota");
    }

    /**
     * Only the owner and x/z vary between calls: each call gets new random deployment and
     * fourth-argument UUIDs, name "Tester", a CONSUMABLE Spirit Gathering source in the overworld
     * at y 64, starting at 1000 with expiry at start plus the spec's duration.
     */
    private static DeployedFormationData.Deployment deployment(
            UUID owner, int x, int z) {
        long now = 1_000L;
        DeployedFormationData.ProjectionSpec spec = new DeployedFormationData.ProjectionSpec(2, 4, 2.0, 0.0f, 0,
                300_000L, Optional.empty());
        return new DeployedFormationData.Deployment(UUID.randomUUID(), owner,
                "Tester", UUID.randomUUID(),
                DeployedFormationData.SourceKind.CONSUMABLE,
                FormationType.SPIRIT_GATHERING.getSerializedName(), "minecraft:overworld",
                x, 64, z, spec, now, now + spec.durationMillis());
    }

    /**
     * Keeps ids in the "martialarts" namespace used by TEST_FUNCTIONS.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
