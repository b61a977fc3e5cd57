/*
 * Registers and runs one game test that fixes identity and balance contracts for spirit vessels.
 * It checks that tier ordinals and module bits keep their values, and that each tier's collision
 * core agrees with its seats. It also requires distinct first symbols, fixed mastery gates and
 * fixed combat caps for the optional formation modules. It then drives a fresh CloudPalaceArkData
 * ledger through allocate, deploy and reclaim, where each step must pass the revision returned by
 * the step before. It ends by checking that Ark cabin cells are kept apart and that the owner can
 * use their cell.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.artifact.CloudPalaceArkData;
import com.jalvilix.martialarts.artifact.CloudPalaceCabinService;
import com.jalvilix.martialarts.artifact.SpiritVesselTier;
import com.jalvilix.martialarts.formation.FormationSymbol;
import com.jalvilix.martialarts.formation.VesselFormationModule;
import com.jalvilix.martialarts.formation.VesselModuleService;

import java.util.HashSet;
import java.util.Set;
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

/** Contract tests for vessel tier geometry, formation modules and the Cloud Palace Ark ledger. */
public final class SpiritVesselModuleGameTests {
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            SPIRIT_VESSEL_MODULE_CONTRACTS = TEST_FUNCTIONS.register(
                    "spirit_vessel_module_contracts",
                    () -> SpiritVesselModuleGameTests::verifyContracts);

    private SpiritVesselModuleGameTests() {
    }

    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(SpiritVesselModuleGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(
                        id("spirit_vessel_module_environment"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("spirit_vessel_module_contracts"),
                new FunctionGameTestInstance(SPIRIT_VESSEL_MODULE_CONTRACTS.getKey(),
                        new TestData(environment, id("dojo_tiger"), 40, 0, true,
                                Rotation.NONE, false, 1, 1, false, 0)));
    }

    private static void verifyContracts(GameTestHelper helper) {
        // Adding a tier anywhere but at the end shifts the later ordinals and fails this check.
        helper.assertTrue(SpiritVesselTier.GRAND_SWORD.ordinal() == 0
                        && SpiritVesselTier.SPIRIT_SKIFF.ordinal() == 1
                        && SpiritVesselTier.CLOUD_CUTTER.ordinal() == 2
                        && SpiritVesselTier.HEAVENLY_BARGE.ordinal() == 3
                        && SpiritVesselTier.CLOUD_PALACE_ARK.ordinal() == 4,
                "vessel enum insertion changed a live synced ordinal");
        // The bits 1, 2, 4 and 8 are distinct powers of two, so modules combine in one integer
        // mask. For example, AEGIS_WARD plus WIND_GUIDANCE gives 10.
        helper.assertTrue(VesselFormationModule.SKY_BEARING.bit() == 1
                        && VesselFormationModule.AEGIS_WARD.bit() == 2
                        && VesselFormationModule.SWORD_BATTERY.bit() == 4
                        && VesselFormationModule.WIND_GUIDANCE.bit() == 8,
                "vessel formation bit identity changed");
        // Slots rise by one per tier up to HEAVENLY_BARGE, and the Ark stays at 4 rather than
        // reaching 5.
        helper.assertTrue(SpiritVesselTier.GRAND_SWORD.formationSlots() == 1
                        && SpiritVesselTier.SPIRIT_SKIFF.formationSlots() == 2
                        && SpiritVesselTier.CLOUD_CUTTER.formationSlots() == 3
                        && SpiritVesselTier.HEAVENLY_BARGE.formationSlots() == 4
                        && SpiritVesselTier.CLOUD_PALACE_ARK.formationSlots() == 4,
                "vessel slot progression no longer matches its balance contract");
        // Expected width and height of each tier's solid collision core, by ordinal.
        float[][] collisionCores = {
                {1.4F, 0.3F}, {2.6F, 0.6F}, {3.7F, 0.72F},
                {4.8F, 0.92F}, {8.4F, 1.2F}};
        for (SpiritVesselTier tier : SpiritVesselTier.values()) {
            // Rows are looked up by ordinal, so the table needs one row per tier in declaration
            // order, and a sixth tier would index past the five rows and throw. Both dimensions
            // are compared within 0.001 because they are floats.
            float expectedWidth = collisionCores[tier.ordinal()][0];
            float expectedHeight = collisionCores[tier.ordinal()][1];
            helper.assertTrue(Math.abs(tier.dimensions().width() - expectedWidth) < 0.001F
                            && Math.abs(tier.dimensions().height() - expectedHeight) < 0.001F,
                    tier.serializedName() + " collision core drifted from its solid hull");
            // Half the width bounds both x and z, which treats the core as square. For the Ark,
            // 8.4 gives 4.2, so a seat at x = 4.3 fails.
            float halfWidth = tier.dimensions().width() * 0.50F;
            for (SpiritVesselTier.Seat seat : tier.seats()) {
                // Riders may not sit beyond the compact solid core.
                helper.assertTrue(Math.abs(seat.x()) <= halfWidth
                                && Math.abs(seat.z()) <= halfWidth,
                        tier.serializedName() + " seat escaped its compact collision core");
            }
        }
        Set<FormationSymbol> selectors = new HashSet<>();
        // Every module, SKY_BEARING included, must report implemented. Only the other modules then
        // take part in the first-symbol check.
        for (VesselFormationModule module : VesselFormationModule.values()) {
            helper.assertTrue(module.implemented(),
                    module.serializedName() + " unexpectedly became a placeholder");
            if (module == VesselFormationModule.SKY_BEARING) {
                continue;
            }
            // The first symbol of each optional module's Ark installation sequence serves as its
            // selector. HashSet.add returns false for a symbol already seen, so two modules that
            // start with the same symbol fail.
            FormationSymbol selector =
                    module.installationSequence(SpiritVesselTier.CLOUD_PALACE_ARK).getFirst();
            helper.assertTrue(selectors.add(selector),
                    "two optional modules share an ambiguous first brush stroke");
        }
        helper.assertTrue(VesselFormationModule.AEGIS_WARD.requiredMastery() == 300
                        && VesselFormationModule.SWORD_BATTERY.requiredMastery() == 500
                        && VesselFormationModule.WIND_GUIDANCE.requiredMastery() == 250,
                "optional vessel module mastery gates drifted");
        // The Ark's caps are compared exactly, so the service must return exactly 1600, 4, 20.0
        // and 7.0.
        helper.assertTrue(
                VesselModuleService.aegisCapacity(SpiritVesselTier.CLOUD_PALACE_ARK) == 1600
                        && VesselModuleService.swordMaxTargets(SpiritVesselTier.CLOUD_PALACE_ARK) == 4
                        && VesselModuleService.swordRange(SpiritVesselTier.CLOUD_PALACE_ARK) == 20.0
                        && VesselModuleService.swordDamage(SpiritVesselTier.CLOUD_PALACE_ARK) == 7.0F,
                "Ark combat module caps drifted into an unsafe balance profile");
        // The skiff is held to one sword target at range 10, half the Ark's range of 20.
        helper.assertTrue(
                VesselModuleService.swordMaxTargets(SpiritVesselTier.SPIRIT_SKIFF) == 1
                        && VesselModuleService.swordRange(SpiritVesselTier.SPIRIT_SKIFF) == 10.0,
                "entry vessel offense is no longer deliberately modest");
        // The ledger is created directly, so allocation starts empty and the first Ark is expected
        // to get cell 0.
        CloudPalaceArkData ledger = new CloudPalaceArkData();
        UUID owner = UUID.randomUUID();
        UUID entity = UUID.randomUUID();
        CloudPalaceArkData.ArkRecord portable = ledger.allocate(owner, "Ark Tester");
        helper.assertTrue(portable != null && portable.cellIndex() == 0L,
                "first canonical Ark did not receive the first bounded cabin cell");
        // Deployment passes the identity and revision that allocate just returned, along with the
        // owner and the hull's entity UUID. It must return a DEPLOYED record with a higher
        // revision.
        CloudPalaceArkData.ArkRecord deployed = ledger.markDeployed(
                portable.identity(), portable.revision(), owner, entity, "minecraft:overworld", 0L);
        helper.assertTrue(deployed != null
                        && deployed.lifecycle() == CloudPalaceArkData.Lifecycle.DEPLOYED
                        && deployed.revision() > portable.revision(),
                "canonical Ark deployment was not revision-scoped");
        // Repeating the deploy with the old portable revision and another entity UUID must return
        // null, because the ledger now holds a newer revision.
        helper.assertTrue(ledger.markDeployed(portable.identity(), portable.revision(),
                        owner, UUID.randomUUID(), "minecraft:overworld", 1L) == null,
                "a copied stale Ark hull deployed alongside its canonical entity");
        // Reclaiming needs the deployed revision and the same entity UUID. It must return a
        // PORTABLE record with a still higher revision, so each lifecycle step strictly advances
        // the revision.
        CloudPalaceArkData.ArkRecord reclaimed = ledger.markPortable(
                deployed.identity(), deployed.revision(), entity);
        helper.assertTrue(reclaimed != null
                        && reclaimed.lifecycle() == CloudPalaceArkData.Lifecycle.PORTABLE
                        && reclaimed.revision() > deployed.revision(),
                "Ark reclaim did not advance its canonical revision");
        // Cells 0 and 1 must have different origins, and the band between cells must exceed 300.
        helper.assertTrue(
                !CloudPalaceCabinService.cellOrigin(0L).equals(CloudPalaceCabinService.cellOrigin(1L))
                        && CloudPalaceCabinService.separationBand() > 300,
                "Ark cabin cells overlap or lost their containment buffer");
        // The safe spawn of cell 0 must lie inside cell 0. The reclaimed, portable record is used
        // for mayBuild, so the owner must still be allowed to build at that spot on CABIN_LEVEL
        // while the Ark is portable.
        helper.assertTrue(CloudPalaceCabinService.contains(0L, CloudPalaceCabinService.safeSpawn(0L))
                        && CloudPalaceCabinService.mayBuild(
                                reclaimed, owner, CloudPalaceCabinService.CABIN_LEVEL,
                                CloudPalaceCabinService.safeSpawn(0L)),
                "canonical owner cannot use the bounded Ark cabin cell");
        helper.succeed();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
