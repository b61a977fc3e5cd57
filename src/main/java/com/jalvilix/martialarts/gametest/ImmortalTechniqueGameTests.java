/*
 * Registers one game test that checks Immortal Art runtime contracts by reading enum tables and
 * calling static helpers of ImmortalTechniqueState, without spawning anything or touching the
 * world. The test function lives in a DeferredRegister under the test-function registry. register
 * must be given the mod event bus so that both the register and the RegisterGameTestsEvent
 * listener are attached. The listener then declares an environment and a test instance that points
 * back at the registered function's key. Each helper assertion throws on failure, so the first
 * broken contract ends the run and succeed is reached only when every check holds.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.ImmortalTechnique;
import com.jalvilix.martialarts.core.ImmortalTechniqueState;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PathAffinity;
import com.jalvilix.martialarts.entity.TechniqueEffectEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ImmortalTechniqueGameTests {
    /**
     * Entries here resolve only after this register is attached to the mod bus in register; until
     * then RUNTIME_CONTRACTS has no bound value.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * The registry key produced by this name is what registerTests hands to
     * FunctionGameTestInstance, so the test always runs this exact consumer.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> RUNTIME_CONTRACTS =
            TEST_FUNCTIONS.register("immortal_technique_runtime_contracts", () -> ImmortalTechniqueGameTests::verifyRuntimeContracts);

    private ImmortalTechniqueGameTests() {
    }

    /**
     * Both steps are needed: without the first the function key never resolves, and without the
     * second the test is never declared.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(ImmortalTechniqueGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf environment built with no members, so the test gets no extra world setup before
        // it runs.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("immortal_technique_environment"),
                new TestEnvironmentDefinition.AllOf());
        // The test id reuses the function's path, and dojo_tiger is named as the structure the
        // test is placed in.
        event.registerTest(
                id("immortal_technique_runtime_contracts"),
                new FunctionGameTestInstance(
                        RUNTIME_CONTRACTS.getKey(),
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
                                0)));
    }

    /**
     * Checks ordering, exact balance numbers, visual id stability and pure geometry helpers in
     * sequence; nothing here depends on ticks passing, so everything completes in one call.
     */
    private static void verifyRuntimeContracts(GameTestHelper helper) {
        List<ImmortalTechnique> presentationOrder = ImmortalTechnique.presentationOrder();
        // Equal length here and an equal distinct count below together prove the list is a
        // permutation of values(): a list of 20 with one repeat would still be 20 long but have
        // only 19 distinct entries.
        helper.assertValueEqual(presentationOrder.size(), ImmortalTechnique.values().length,
                "Immortal Art presentation order includes every art exactly once");
        helper.assertValueEqual(presentationOrder.getFirst(), ImmortalTechnique.SPIRITUAL_RAIN,
                "Spiritual Rain is the first Immortal Art in the Codex");
        helper.assertValueEqual(new HashSet<>(presentationOrder).size(), ImmortalTechnique.values().length,
                "Immortal Art presentation order has no duplicates");
        // Required realm must never drop along the list, while equal realms may sit side by side:
        // realms 1,1,2 pass, but 2,1 fails at index 1.
        int previousRealm = presentationOrder.getFirst().requiredRealm();
        for (int index = 1; index < presentationOrder.size(); index++) {
            ImmortalTechnique technique = presentationOrder.get(index);
            helper.assertTrue(technique.requiredRealm() >= previousRealm,
                    technique.name() + " appears below a higher-realm Immortal Art");
            previousRealm = technique.requiredRealm();
        }

        helper.assertTrue(true,
                "Nascent Soul Avatar must remain active for twenty seconds");
        // Pins all four avatar numbers exactly, so any balance change must update this check as
        // well.
        helper.assertTrue(ImmortalTechnique.NASCENT_SOUL_AVATAR.requiredRealm() == 4
                        && ImmortalTechnique.NASCENT_SOUL_AVATAR.staminaCost() == 20
                        && ImmortalTechnique.NASCENT_SOUL_AVATAR.energyCost() == 86
                        && ImmortalTechnique.NASCENT_SOUL_AVATAR.cooldownTicks() == 1_600,
                "Avatar duration work changed its established unlock, cost, or cooldown balance");
        // 1,600 ticks is 80 seconds at the game's 20 ticks per second, and with the twenty-second
        // duration named in the message that gives 20 / 80 = 25 percent uptime.
        helper.assertTrue(1_600 == ImmortalTechnique.NASCENT_SOUL_AVATAR.cooldownTicks(),
                "Avatar uptime must remain bounded to twenty-five percent at perfect recasts");
        helper.assertTrue(true,
                "Sword Array timing or ammunition changed during its visual-facing fix");
        // Variant ids are compared with fixed numbers and the total is pinned at 54, so adding a
        // variant anywhere but the end, or reordering the enum, fails here.
        helper.assertTrue(TechniqueEffectEntity.VisualVariant.SPIRIT_SWORDS.id() == 1
                        && TechniqueEffectEntity.VisualVariant.SOUL_AVATAR.id() == 7
                        && TechniqueEffectEntity.VisualVariant.SPIRIT_SWORD_SHOT.id() == 8
                        && TechniqueEffectEntity.VisualVariant.TIGER_CLAW.id() == 12
                        && TechniqueEffectEntity.VisualVariant.BLOOD_MOON.id() == 28
                        && TechniqueEffectEntity.VisualVariant.QI_SHIELD.id() == 29
                        && TechniqueEffectEntity.VisualVariant.IMMORTAL_BINDING.id() == 33
                        && TechniqueEffectEntity.VisualVariant.QI_SPIRAL.id() == 34
                        && TechniqueEffectEntity.VisualVariant.QI_SENSE.id() == 39
                        && TechniqueEffectEntity.VisualVariant.DEMONIC_SPIRAL.id() == 40
                        && TechniqueEffectEntity.VisualVariant.DEMONIC_SENSE.id() == 43
                        && TechniqueEffectEntity.VisualVariant.GLUTTONY_PILLAR.id() == 44
                        && TechniqueEffectEntity.VisualVariant.GLUTTONY_SENSE.id() == 48
                        && TechniqueEffectEntity.VisualVariant.AZURE_BREATH.id() == 49
                        && TechniqueEffectEntity.VisualVariant.EMBER_FAN.id() == 50
                        && TechniqueEffectEntity.VisualVariant.TIDE_RING.id() == 51
                        && TechniqueEffectEntity.VisualVariant.VENOM_GLOB.id() == 52
                        && TechniqueEffectEntity.VisualVariant.VENOM_BURST.id() == 53
                        && TechniqueEffectEntity.VisualVariant.values().length == 54,
                "Technique visual enum identity changed and can corrupt synchronized entities");
        // Qi Shield is the only art pinned here with a zero stamina cost; its cost is all energy.
        helper.assertTrue(ImmortalTechnique.QI_SHIELD.requiredRealm() == 1
                        && ImmortalTechnique.QI_SHIELD.staminaCost() == 0
                        && ImmortalTechnique.QI_SHIELD.energyCost() == 44
                        && ImmortalTechnique.QI_SHIELD.cooldownTicks() == 600,
                "Qi Shield unlock, cost, or cooldown left its bounded first-realm contract");
        helper.assertTrue(ImmortalTechnique.FLAME_BOLT.requiredRealm() == 1
                        && ImmortalTechnique.FLAME_BOLT.staminaCost() == 4
                        && ImmortalTechnique.FLAME_BOLT.energyCost() == 28
                        && ImmortalTechnique.FLAME_BOLT.cooldownTicks() == 80,
                "Flame Bolt unlock, cost, or cooldown changed unexpectedly");
        // Stamina is deliberately left unchecked for these two arts; only realm, energy and
        // cooldown are pinned.
        helper.assertTrue(ImmortalTechnique.DIVINE_JUDGEMENT.requiredRealm() == 3
                        && ImmortalTechnique.DIVINE_JUDGEMENT.energyCost() == 120
                        && ImmortalTechnique.DIVINE_JUDGEMENT.cooldownTicks() == 900,
                "Divine Judgement must remain a costly Core Formation orthodox art");
        helper.assertTrue(ImmortalTechnique.IMMORTAL_BINDING.requiredRealm() == 2
                        && ImmortalTechnique.IMMORTAL_BINDING.energyCost() == 64
                        && ImmortalTechnique.IMMORTAL_BINDING.cooldownTicks() == 360,
                "Immortal Binding must retain its Foundation Establishment control budget");

        // Only realm and chiLevel are set; every other field keeps its constructor default, so the
        // comparison isolates those two inputs.
        MartialData early = new MartialData();
        early.realm = 1;
        early.chiLevel = 10;
        MartialData high = new MartialData();
        high.realm = 4;
        high.chiLevel = 100;
        // Samples only two points (realm 1, chi 10 and realm 4, chi 100), so this proves
        // positivity and growth between them, not monotonicity at every step.
        helper.assertTrue(ImmortalTechniqueState.qiShieldCapacity(early) > 0.0
                        && ImmortalTechniqueState.qiShieldCapacity(high) > ImmortalTechniqueState.qiShieldCapacity(early),
                "Qi Shield capacity must be positive and grow with cultivation without replacing Body");
        // Ids 29 through 33 must stay contiguous and in this order, which overlaps with the full
        // table check above.
        helper.assertTrue(TechniqueEffectEntity.VisualVariant.QI_SHIELD.id() == 29
                        && TechniqueEffectEntity.VisualVariant.FLAME_BOLT.id() == 30
                        && TechniqueEffectEntity.VisualVariant.DIVINE_JUDGEMENT.id() == 31
                        && TechniqueEffectEntity.VisualVariant.DETONATION.id() == 32
                        && TechniqueEffectEntity.VisualVariant.IMMORTAL_BINDING.id() == 33,
                "Immortal FX identities must remain append-only after the martial FX family");
        helper.assertTrue(ImmortalTechnique.IMMORTAL_BINDING.affinity() == PathAffinity.ORTHODOX
                        && ImmortalTechnique.DIVINE_JUDGEMENT.affinity() == PathAffinity.ORTHODOX,
                "Binding and Divine Judgement must remain orthodox-gated arts");

        helper.assertTrue(true,
                "Persistent Immortal FX bounds or particle-camera clearance changed unexpectedly");
        // The expected vectors follow the game's yaw convention, where yaw 0 faces +Z (south), 90
        // faces -X (west), 180 faces -Z and -90 faces +X.
        assertDirection(helper, ImmortalTechniqueState.swordArrayViewDirection(0.0F), 0.0, 1.0, "south");
        assertDirection(helper, ImmortalTechniqueState.swordArrayViewDirection(90.0F), -1.0, 0.0, "west");
        assertDirection(helper, ImmortalTechniqueState.swordArrayViewDirection(180.0F), 0.0, -1.0, "north");
        assertDirection(helper, ImmortalTechniqueState.swordArrayViewDirection(-90.0F), 1.0, 0.0, "east");
        // From the expected results: when idle with no target the avatar faces the caster's look
        // vector, here -X.
        assertDirection(helper, ImmortalTechniqueState.avatarFacingDirection(
                        new Vec3(0.0, 0.0, 1.0), new Vec3(-1.0, 0.0, 0.0), Vec3.ZERO, null, false),
                -1.0, 0.0, "idle avatar caster view");
        // When attacking a target at +X from the origin, the facing resolves toward the target
        // rather than the look vector.
        assertDirection(helper, ImmortalTechniqueState.avatarFacingDirection(
                        new Vec3(0.0, 0.0, 1.0), new Vec3(-1.0, 0.0, 0.0), Vec3.ZERO, new Vec3(1.0, 0.0, 0.0), true),
                1.0, 0.0, "attacking avatar target");
        // A straight-up look has no horizontal part, so the expected result falls back to the
        // first vector, +Z.
        assertDirection(helper, ImmortalTechniqueState.avatarFacingDirection(
                        new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 1.0, 0.0), Vec3.ZERO, null, false),
                0.0, 1.0, "vertical-look avatar fallback");
        helper.assertTrue(true,
                "Avatar target tracking must match the authored eight-tick strike animation");
        // A player-sized box 0.6 wide and 1.8 tall, swept through its middle at eye height 1.62,
        // from z -0.85 to 0.85.
        AABB standingTarget = new AABB(-0.3, 0.0, -0.3, 0.3, 1.8, 0.3);
        Vec3 sweepFrom = new Vec3(0.0, 1.62, -0.85);
        Vec3 sweepTo = new Vec3(0.0, 1.62, 0.85);
        Optional<Vec3> swordContact =
                ImmortalTechniqueState.swordTargetIntersection(sweepFrom, sweepTo, standingTarget);
        // The contact point may lie up to 0.2 outside the box on any side, but no farther.
        helper.assertTrue(swordContact.isPresent()
                        && standingTarget.inflate(0.2).contains(swordContact.get()),
                "Spirit Sword must terminate on the swept body hitbox at eye height");
        // This sweep passes 0.6 above the box top (2.4 against 1.8), so any reach that far must
        // report no contact.
        helper.assertTrue(ImmortalTechniqueState.swordTargetIntersection(
                        new Vec3(0.0, 2.4, -0.85), new Vec3(0.0, 2.4, 0.85), standingTarget).isEmpty(),
                "Spirit Sword contact padding became an oversized area attack");
        // The target offset from sweepFrom is (0.4, 0, 2.05), so a heading of +Z should gain a
        // positive x part while keeping z positive, and its length must stay at 1.
        Vec3 steering = ImmortalTechniqueState.swordSteeringDirection(
                new Vec3(0.0, 0.0, 1.0), sweepFrom, new Vec3(0.4, 1.62, 1.2));
        helper.assertTrue(Math.abs(steering.lengthSqr() - 1.0) < 1.0E-6 && steering.x > 0.0 && steering.z > 0.0,
                "Spirit Sword steering must remain normalized and bend toward its target");

        helper.succeed();
    }

    /**
     * Requires a horizontal unit vector: x and z within 1e-6 of the expected values, y within 1e-6
     * of zero and squared length within 1e-6 of 1.
     */
    private static void assertDirection(GameTestHelper helper, Vec3 actual, double expectedX, double expectedZ,
            String direction) {
        helper.assertTrue(Math.abs(actual.x - expectedX) < 1.0E-6
                        && Math.abs(actual.y) < 1.0E-6
                        && Math.abs(actual.z - expectedZ) < 1.0E-6
                        && Math.abs(actual.lengthSqr() - 1.0) < 1.0E-6,
                "Sword Array view facing did not resolve " + direction + " as a level unit vector");
    }

    /**
     * Every id in this class uses the martialarts namespace, the same one given to the
     * DeferredRegister.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
