/*
 * Checks the server-side ledger of portable array disc identities end to end inside one game test.
 * Each step runs against the same persistent PortableArrayDiscData, so later steps rely on the
 * state earlier ones left behind. The steps are: issue a record, mirror it onto an item stack,
 * charge it, reject a forged nonce, roll back and then commit a retirement, cancel, and prune
 * stale or future-dated issues. It ends by checking which formation types have a consumable
 * projection spec. The deferred register and the RegisterGameTestsEvent listener must both be
 * attached to the mod bus before the test can run.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.formation.DeployedFormationData;
import com.jalvilix.martialarts.formation.DeployedFormationService;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.PortableArrayDiscData;
import com.jalvilix.martialarts.item.ModItems;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Portable Array Disc verification.
 *
 * <p>These tests exercise server issuance, copying, canonical activation, rejection
 * restoration, commit retirement, cancellation, and expiry of disc identities.</p>
 */
public final class PortableArrayDiscGameTests {
    /**
     * Collects test functions for the game's test-function registry under the martialarts
     * namespace. The entries only appear once register attaches this register to the mod event
     * bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * The supplier returns a method reference, so the registered value is
     * verifyCanonicalDiscLedger itself. registerTests later reuses this holder's key, which ties
     * the test instance to this function.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            CANONICAL_DISC_LEDGER = TEST_FUNCTIONS.register(
                    "canonical_portable_array_disc", () -> PortableArrayDiscGameTests::verifyCanonicalDiscLedger);

    private PortableArrayDiscGameTests() {}

    /**
     * Must be given the mod's own event bus during setup. It does two things: it attaches the
     * deferred register so the function exists in the registry, and it subscribes registerTests so
     * the test definition is added when the framework collects tests.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(PortableArrayDiscGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf built from an empty array combines no environment definitions, so the test runs
        // in a named environment that applies no setup.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("canonical_portable_array_disc_environment"),
                new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
        // The test id and the function key share the name canonical_portable_array_disc, and the
        // key is read from the holder. Renaming the function registration without updating this id
        // leaves two different names for one test.
        event.registerTest(id("canonical_portable_array_disc"), new FunctionGameTestInstance(
                CANONICAL_DISC_LEDGER.getKey(), new TestData(
                        environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE,
                        false, 1, 1, false, 0)));
    }

    /**
     * Runs as one sequence with no tick scheduling, and any failed assertion throws and ends the
     * test. A fresh random scribe UUID keeps these issues apart from records made by other runs
     * that share the server's saved data.
     */
    private static void verifyCanonicalDiscLedger(GameTestHelper helper) {
        PortableArrayDiscData data = PortableArrayDiscData.get(helper.getLevel().getServer());
        UUID scribe = UUID.randomUUID();
        PortableArrayDiscData.IssueResult issued = data.issue(
                scribe, FormationType.VERDANT_BREATH, System.currentTimeMillis());
        helper.assertTrue(issued.accepted(), "canonical disc issuance was rejected");
        PortableArrayDiscData.DiscRecord inscribed = issued.record().orElseThrow();

        // The copy is taken while the stack still mirrors the freshly issued revision. After
        // original is charged, copied models a duplicated disc holding an outdated identity.
        ItemStack original = new ItemStack(ModItems.PORTABLE_ARRAY_DISC.get());
        PortableArrayDiscData.writeMirror(original, inscribed);
        ItemStack copied = original.copy();

        PortableArrayDiscData.Identity inscribedIdentity =
                PortableArrayDiscData.readMirror(original).identity().orElseThrow();
        helper.assertTrue(data.canonical(inscribedIdentity) != null,
                "fresh server-issued mirror was not canonical");
        // charge returns a new record, which is written back onto original. The identity read from
        // copied must then fail canonical, which shows that charging replaces the issued revision
        // instead of adding to it.
        PortableArrayDiscData.DiscRecord charged = data.charge(inscribedIdentity);
        helper.assertTrue(charged != null, "canonical inscription did not charge");
        PortableArrayDiscData.writeMirror(original, charged);
        helper.assertTrue(data.canonical(PortableArrayDiscData.readMirror(copied)
                .identity().orElseThrow()) == null, "copied old revision remained canonical after charging");

        // A client may author only the mutable mirror; it cannot invent an unissued nonce.
        ItemStack forged = new ItemStack(ModItems.PORTABLE_ARRAY_DISC.get());
        // Every field is plausible: the real scribe, a valid formation name, and the CHARGED phase
        // with its own revision. Only the random leading UUID differs from anything issue
        // returned, so a null from canonical can only come from the nonce check.
        PortableArrayDiscData.DiscRecord forgedRecord = new PortableArrayDiscData.DiscRecord(
                UUID.randomUUID(), scribe, FormationType.VERDANT_BREATH.getSerializedName(),
                PortableArrayDiscData.Phase.CHARGED,
                PortableArrayDiscData.Phase.CHARGED.revision(), System.currentTimeMillis());
        PortableArrayDiscData.writeMirror(forged, forgedRecord);
        helper.assertTrue(data.canonical(PortableArrayDiscData.readMirror(forged)
                .identity().orElseThrow()) == null, "forged unissued nonce was accepted");

        // Re-read from original after the charged record was written, so this identity carries the
        // charged revision rather than the inscribed one.
        PortableArrayDiscData.Identity chargedIdentity =
                PortableArrayDiscData.readMirror(original).identity().orElseThrow();
        // The transaction body returns false, so retireTransactional must report failure and leave
        // the identity canonical. The next assertion proves the rollback actually happened.
        helper.assertTrue(!data.retireTransactional(chargedIdentity, () -> false),
                "rejected deployment transaction retired its charged identity");
        helper.assertTrue(data.canonical(chargedIdentity) != null,
                "rejected deployment transaction failed to restore its identity");

        // Counts how many times the commit body runs. The assertion below requires exactly 1, so a
        // retirement that skipped the body or ran it twice would fail.
        AtomicInteger committedMutations = new AtomicInteger();
        helper.assertTrue(data.retireTransactional(chargedIdentity, () -> {
            committedMutations.incrementAndGet();
            return true;
        }), "charged canonical identity did not retire transactionally");
        helper.assertValueEqual(committedMutations.get(), 1, "portable deployment mutation count");
        helper.assertTrue(data.canonical(chargedIdentity) == null, "retired identity remained spendable");

        // Explicit cancellation retires the identity without a refund.
        PortableArrayDiscData.IssueResult cancellable = data.issue(
                scribe, FormationType.EIGHT_GATE_WARD, System.currentTimeMillis());
        // The identity comes straight from the issue result, with no item mirror involved. cancel
        // must return true, and the identity must afterwards be absent from canonical.
        helper.assertTrue(cancellable.accepted(), "cancellable disc issuance failed");
        PortableArrayDiscData.Identity cancelIdentity =
                cancellable.record().orElseThrow().identity();
        helper.assertTrue(data.cancel(cancelIdentity), "canonical no-refund cancellation failed");
        helper.assertTrue(data.canonical(cancelIdentity) == null, "cancelled identity remained canonical");

        // Issue with a timestamp one second beyond the ninety-day identity window so it is pruned.
        long expiredAt = System.currentTimeMillis() - 90L * 24L * 60L * 60L * 1000L - 1_000L;
        PortableArrayDiscData.IssueResult expired = data.issue(scribe, FormationType.SPIRIT_GATHERING, expiredAt);
        // issue still accepts the stale timestamp. The check is that canonical returns null
        // afterwards, so expiry is enforced on lookup or pruning, not at admission.
        helper.assertTrue(expired.accepted(), "expired-fixture disc issuance failed");
        helper.assertTrue(data.canonical(expired.record().orElseThrow().identity()) == null,
                "ninety-day stale identity was not pruned");

        // An issuer time more than five minutes in the future is rejected.
        PortableArrayDiscData.IssueResult futureDated = data.issue(
                scribe, FormationType.SPIRIT_GATHERING, System.currentTimeMillis() + 5L * 60L * 1000L + 1_000L);
        // The timestamp is 5 × 60 × 1000 + 1,000 = 301,000 ms ahead. That is one second past the
        // five-minute limit, so the expected failure is INVALID_TIMESTAMP rather than acceptance.
        helper.assertValueEqual(futureDated.failure(), PortableArrayDiscData.IssueFailure.INVALID_TIMESTAMP,
                "implausibly future-dated identity admission");

        // The portable formations have consumable projection specs with fixed durations.
        for (FormationType type : new FormationType[] {
                FormationType.SPIRIT_GATHERING, FormationType.EIGHT_GATE_WARD,
                FormationType.VERDANT_BREATH, FormationType.FIVE_SWORD_KILLING
        }) {
            // Each portable type must have a spec. FIVE_SWORD_KILLING expects 90,000 ms and the
            // other three expect 180,000 ms. orElseThrow is only reached after isPresent has been
            // asserted, so a missing spec fails with the assertion message instead of an
            // exception.
            Optional<DeployedFormationData.ProjectionSpec> spec =
                    DeployedFormationService.consumableSpec(type);
            helper.assertTrue(spec.isPresent(), type + " lacked a consumable projection spec");
            helper.assertValueEqual(spec.orElseThrow().durationMillis(),
                    type == FormationType.FIVE_SWORD_KILLING
                            ? 90L * 1_000L : 180L * 1_000L, type + " fixed portable duration");
            // Only VERDANT_BREATH has extra checks: an effect radius of 8 and a reveal target
            // limit of 5.
            if (type == FormationType.VERDANT_BREATH) {
                helper.assertValueEqual(spec.orElseThrow().effectRadius(), 8,
                        "portable Heaven-Revealing radius");
                helper.assertValueEqual(spec.orElseThrow().revealTargetLimit(), 5,
                        "portable Heaven-Revealing target cap");
            }
        }
        // The negative checks cover types left out of the loop. Each must return an empty spec, so
        // adding a spec for any of them fails the test.
        helper.assertTrue(DeployedFormationService.consumableSpec(FormationType.VOID_PASSAGE).isEmpty(), "Void Passage became consumable-projectable");
        helper.assertTrue(DeployedFormationService.consumableSpec(FormationType.MYRIAD_SWORD_TEMPEST).isEmpty(), "twenty-five-trace combat formation became consumable-projectable");
        helper.assertTrue(DeployedFormationService.consumableSpec(FormationType.NINE_HEAVENS_THUNDER_NET).isEmpty()
                && DeployedFormationService.consumableSpec(FormationType.MOON_MIRROR_BEWILDERING_MAZE).isEmpty(),
                "capstone formation became consumable-projectable");
        // Reached only when no assertion threw, because each failed assertion aborts the run
        // before this call.
        helper.succeed();
    }

    /**
     * Builds identifiers in the martialarts namespace for the environment, test and structure
     * names above.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
