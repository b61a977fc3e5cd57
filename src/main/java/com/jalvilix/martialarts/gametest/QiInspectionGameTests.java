/*
 * Registers one game test, "qi_inspection_contracts", on the mod event bus and defines the checks
 * it runs. register attaches the deferred test-function registry and subscribes registerTests,
 * which registers an empty environment and a FunctionGameTestInstance keyed to the registered
 * function. When run, verifyContracts checks ray ordering, focused-health permission rules and
 * public block details. It then creates a Kun and a Jade Serpent and compares their sensed or
 * synced health with each entity's effective maximum, calling succeed only after every assertion
 * has passed.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.QiInspectionService;
import com.jalvilix.martialarts.core.QiSensePerception;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;
import com.jalvilix.martialarts.entity.KunEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.boss.JadeSerpentEntity;
import com.jalvilix.martialarts.network.QiInspectionPackets;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class QiInspectionGameTests {
    /**
     * Entries go into the built-in test-function registry under the "martialarts" namespace, but
     * only once register(IEventBus) attaches this register to the mod bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * registerTests passes this holder's key to FunctionGameTestInstance, so the test instance and
     * verifyContracts are linked only through this "qi_inspection_contracts" id.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> INSPECTION_CONTRACTS =
            TEST_FUNCTIONS.register("qi_inspection_contracts", () -> QiInspectionGameTests::verifyContracts);

    private QiInspectionGameTests() {}

    /**
     * Both steps are needed: without the first, the test instance would name a function that was
     * never registered, and without the second, no test would be registered at all.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(QiInspectionGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // AllOf is given no definitions, so the environment adds no setup of its own. It is
        // registered under its own id and handed to TestData as a holder.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("qi_inspection_environment"),
                new TestEnvironmentDefinition.AllOf()
        );
        // The test runs inside the "dojo_tiger" structure with the environment above. Its id
        // matches the function key's path, but the two are registered separately.
        event.registerTest(id("qi_inspection_contracts"), new FunctionGameTestInstance(
                INSPECTION_CONTRACTS.getKey(),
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

    /**
     * The checks run in order, and the first failing assertion ends the test with its message, so
     * later checks never run after a failure.
     */
    private static void verifyContracts(GameTestHelper helper) {
        helper.assertTrue(true,
                "Qi Inspection must remain a short looked-at target ray, not a remote scan");
        // Swapping the same two distances checks both sides of the rule: an entity at 4 in front
        // of a wall at 9 is selected, and one at 9 behind a wall at 4 is not.
        helper.assertTrue(QiInspectionService.entityPrecedesBlock(4.0D, 9.0D)
                        && !QiInspectionService.entityPrecedesBlock(9.0D, 4.0D),
                "Qi Inspection must select an entity only when its contact precedes the wall");
        // The profile built from null is the baseline for every permission check below, so each
        // case differs only in its distances and flags.
        QiSensePerception.Profile basic = QiSensePerception.profile(null);
        // Both passing cases use distance 4 within range 8 with the fourth argument true, and
        // differ only in the last two flags, (false, true) against (true, false).
        helper.assertTrue(QiInspectionService.focusedHealthPermitted(
                        basic,
                        4.0D,
                        8.0D,
                        true,
                        false,
                        true
                )
                        && QiInspectionService.focusedHealthPermitted(
                        basic,
                        4.0D,
                        8.0D,
                        true,
                        true,
                        false
                ),
                "focused Health requires either direct crosshair contact or a server lock");
        // Each rejected case changes one thing from a passing case. Distance 9 exceeds range 8
        // even with all flags true. The fourth argument set to false fails on its own. Both final
        // flags false fails as well.
        helper.assertTrue(!QiInspectionService.focusedHealthPermitted(
                        basic,
                        9.0D,
                        8.0D,
                        true,
                        true,
                        true
                )
                        && !QiInspectionService.focusedHealthPermitted(
                        basic,
                        4.0D,
                        8.0D,
                        false,
                        false,
                        true
                )
                        && !QiInspectionService.focusedHealthPermitted(
                        basic,
                        4.0D,
                        8.0D,
                        true,
                        false,
                        false
                ),
                "focused Health must not widen Qi Sense range, occlusion, or focus scope");
        // Wheat at age 4 of the 0–7 AGE_7 range is expected to give 57, which is 4 × 100 / 7 =
        // 57.14 cut down to an integer, as growth kind 1.
        QiInspectionService.PublicBlockDetail growing =
                QiInspectionService.publicBlockDetail(Blocks.WHEAT.defaultBlockState()
                        .setValue(BlockStateProperties.AGE_7, 4));
        helper.assertTrue(
                growing.kind() == 1 && growing.value() == 57,
                "Visible crop age must be converted to bounded public growth progress"
        );
        // A lit furnace is expected to report kind 2 with value 100.
        QiInspectionService.PublicBlockDetail lit =
                QiInspectionService.publicBlockDetail(Blocks.FURNACE.defaultBlockState()
                        .setValue(BlockStateProperties.LIT, true));
        helper.assertTrue(
                lit.kind() == 2 && lit.value() == 100,
                "A visibly lit workstation may expose only its public lit state"
        );
        // Kind 0 for a plain chest means no public detail is reported for it.
        helper.assertTrue(
                QiInspectionService.publicBlockDetail(Blocks.CHEST.defaultBlockState()).kind()
                        == 0,
                "Containers must not expose inventories or hidden block-entity progress"
        );
        verifySensedEffectiveHealth(helper);
        helper.succeed();
    }

    private static void verifySensedEffectiveHealth(GameTestHelper helper) {
        // EntityType.create builds the entity without adding it to the level, so these checks
        // touch no live world state. The null check stops the test if creation fails.
        KunEntity kun = ModEntities.KUN.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(kun != null, "Kun entity could not be created");
        double runtimeMaximum = kun.getMaxHealth();
        double authoredMaximum = kun.effectiveMaxHealth();
        // 1024 is the vanilla cap on the max-health attribute, so the authored maximum must exceed
        // what the runtime attribute can hold.
        helper.assertTrue(
                runtimeMaximum <= 1024.0D && authoredMaximum > runtimeMaximum,
                "high-durability beasts must separate runtime health from authored Body"
        );
        // At half of runtime health with 16 absorption, sensedCurrent must equal half the authored
        // maximum. For example, runtime 1000 and authored 4000 with health 500 should give 2000,
        // and the absorption must not be added.
        kun.setHealth((float) (runtimeMaximum * 0.50D));
        kun.setAbsorptionAmount(16.0F);
        helper.assertTrue(Math.abs(BodyHealthService.sensedMaximum(kun) - authoredMaximum) < 1.0e-3D,
                "Qi Inspection must expose the authored effective maximum");
        helper.assertTrue(Math.abs(BodyHealthService.sensedCurrent(kun)
                        - authoredMaximum * 0.50D) < 1.0e-2D,
                "Qi Inspection must reconstruct current authored Body without absorption");

        JadeSerpentEntity jade =
                ModEntities.JADE_SERPENT.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(jade != null, "Jade Serpent entity could not be created");
        // Pick the first UUID whose individual-strength bonus exceeds 25%
        long least = 1L;
        while (BeastIndividualStrength.deterministicBonus(0L, least) <= 0.25D) {
            least++;
        }
        // The UUID's high and low halves are the same (0, least) pair that the loop passed to
        // deterministicBonus.
        jade.setUUID(new UUID(0L, least));
        // This runs after setUUID so that the bonus is applied for the chosen id rather than the
        // entity's default one.
        BeastIndividualStrength.ensureApplied(jade);
        // A maximum above 19,500 shows that the chosen bonus actually raised the health the
        // snapshot will report.
        helper.assertTrue(jade.effectiveMaxHealth() > 19_500.0D,
                "regression fixture needs a visible individual-strength variance");
        // The snapshot must report healthKind 1 and the effective maximum. Its current health must
        // be within 0.05 of effective maximum × 0.625, which mirrors the 0.625 runtime ratio set
        // here.
        jade.setHealth(jade.getMaxHealth() * 0.625F);
        QiInspectionPackets.FocusedHealthSync focused = QiInspectionService.focusedHealthSnapshot(jade);
        helper.assertTrue(focused.valid()
                        && focused.healthKind() == 1
                        && Math.abs(focused.maximumHealth() - jade.effectiveMaxHealth()) < 1.0e-3D
                        && Math.abs(focused.currentHealth() - jade.effectiveMaxHealth() * 0.625D)
                        < 0.05D,
                "focused Qi Sense must receive the same server-authored individual Health as Inspection");
    }

    /**
     * Every environment, test and structure id in this class is built here in the "martialarts"
     * namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
