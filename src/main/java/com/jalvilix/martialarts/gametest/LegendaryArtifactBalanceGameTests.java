/*
 * Registers one game test that checks legendary artifact scaling by calling static progression
 * methods for realms 0 through 4, with no world state read or entities spawned. Wiring matches the
 * Immortal Art tests: register attaches the DeferredRegister and a RegisterGameTestsEvent
 * listener, which declares an empty AllOf environment and a test bound to the registered
 * function's key. Assertions throw on the first failed contract, so succeed runs only when every
 * check passes.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.artifact.LegendaryArtifactProgression;
import com.jalvilix.martialarts.artifact.MyriadFormationDiscProgression;
import com.jalvilix.martialarts.artifact.PagodaProgression;
import com.jalvilix.martialarts.artifact.StarfoldProgression;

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

public final class LegendaryArtifactBalanceGameTests {
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * registerTests hands this holder's key to the test instance, so renaming it requires no other
     * change in this class.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> BALANCE_CONTRACTS =
            TEST_FUNCTIONS.register("legendary_artifact_balance_contracts",
                    () -> LegendaryArtifactBalanceGameTests::verifyContracts);

    private LegendaryArtifactBalanceGameTests() {
    }

    /**
     * Both calls are required: one resolves the function key, the other declares the test.
     */
    public static void register(IEventBus bus) {
        TEST_FUNCTIONS.register(bus);
        bus.addListener(LegendaryArtifactBalanceGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("legendary_artifact_balance_environment"),
                new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("legendary_artifact_balance_contracts"), new FunctionGameTestInstance(
                BALANCE_CONTRACTS.getKey(),
                new TestData<>(environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE,
                        false, 1, 1, false, 0)));
    }

    /**
     * Walks realms 1 to 4 for the per-realm profiles, then checks fixed points and pairwise
     * comparisons for the other artifacts.
     */
    private static void verifyContracts(GameTestHelper helper) {
        // The seeds make realm 1 pass its first comparison: zero for values that must grow, and
        // Long.MAX_VALUE for a cooldown that must shrink.
        double previousLotusHeal = 0.0;
        long previousLotusCooldown = Long.MAX_VALUE;
        double previousGourdRadius = 0.0;
        float previousGourdDamage = 0.0F;
        double previousSealRadius = 0.0;
        float previousSealFinal = 0.0F;
        // Realm 0 is left out here and is checked only for the Pagoda below.
        for (int realm = 1; realm <= 4; realm++) {
            LegendaryArtifactProgression.LotusProfile lotus = LegendaryArtifactProgression.lotus(realm);
            LegendaryArtifactProgression.GourdProfile gourd = LegendaryArtifactProgression.gourd(realm);
            LegendaryArtifactProgression.SealProfile seal = LegendaryArtifactProgression.seal(realm);
            // The comparisons are strict, so two realms with equal values fail just as a drop
            // would.
            helper.assertTrue(lotus.restorationFraction() > previousLotusHeal
                            && lotus.cooldownMillis() < previousLotusCooldown,
                    "Lotus healing/cooldown failed to improve at Realm " + realm);
            helper.assertTrue(gourd.projectileRadius() > previousGourdRadius
                            && gourd.releaseDamageCap() > previousGourdDamage,
                    "Gourd catch/release failed to improve at Realm " + realm);
            helper.assertTrue(seal.radius() > previousSealRadius && seal.finalDamage() > previousSealFinal,
                    "Imperial Seal domain failed to improve at Realm " + realm);
            // Each profile value is carried forward so the next realm is compared with the one
            // just before it, not with realm 1.
            previousLotusHeal = lotus.restorationFraction();
            previousLotusCooldown = lotus.cooldownMillis();
            previousGourdRadius = gourd.projectileRadius();
            previousGourdDamage = gourd.releaseDamageCap();
            previousSealRadius = seal.radius();
            previousSealFinal = seal.finalDamage();
        }
        helper.assertTrue(LegendaryArtifactProgression.lotus(1).restorationFraction() >= 0.45,
                "Realm-1 Nirvana Lotus healing floor regressed");
        // With max 100 and fraction 0.45 the floor is 45: a current value of 80 is already above
        // it and must stay 80, while 10 must be raised to exactly 45.
        helper.assertTrue(LegendaryArtifactProgression.restoredResourceAtLeast(80, 100, 0.45)
                == 80, "Nirvana Lotus drained a resource pool already above its restoration floor");
        helper.assertTrue(LegendaryArtifactProgression.restoredResourceAtLeast(10, 100, 0.45)
                == 45, "Nirvana Lotus failed to raise a resource pool to its restoration floor");
        // At realm 0 the sanctuary reports a negative regeneration amplifier and isAwakened is
        // false; realm 1 flips it to awakened.
        helper.assertTrue(!PagodaProgression.isAwakened(0)
                && PagodaProgression.sanctuary(0).regenerationAmplifier() < 0
                && PagodaProgression.isAwakened(1),
                "Seven-Story Pagoda does not remain dormant until Realm 1");
        // Only realm 3 over realm 2 regeneration is a strict comparison; the other realms are
        // checked against fixed floors, with realm 4 absorption at least 1.
        helper.assertTrue(PagodaProgression.sanctuary(1).regenerationAmplifier() >= 0
                && PagodaProgression.sanctuary(2).resistanceAmplifier() >= 0
                && PagodaProgression.sanctuary(3).regenerationAmplifier()
                > PagodaProgression.sanctuary(2).regenerationAmplifier()
                && PagodaProgression.sanctuary(4).absorptionAmplifier() >= 1,
                "Pagoda owner sanctuary does not improve through all realms");
        // Only realms 3 and 4 are compared, and the cooldown is sampled with the boolean argument
        // true alone.
        helper.assertTrue(StarfoldProgression.motherChannelTicks(4)
                        < StarfoldProgression.motherChannelTicks(3)
                        && StarfoldProgression.motherCooldownMillis(4, true)
                        < StarfoldProgression.motherCooldownMillis(3, true),
                "Starfold high-realm channels/cooldowns do not improve");
        // Both disc cooldowns must drop strictly from realm 3 to realm 4.
        helper.assertTrue(MyriadFormationDiscProgression.redeployCooldownMillis(4)
                        < MyriadFormationDiscProgression.redeployCooldownMillis(3)
                        && MyriadFormationDiscProgression.voidCooldownMillis(4)
                        < MyriadFormationDiscProgression.voidCooldownMillis(3),
                "Myriad Disc high-realm cooldowns do not improve");
        helper.succeed();
    }

    /**
     * Builds ids in the same martialarts namespace as the test-function register.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
