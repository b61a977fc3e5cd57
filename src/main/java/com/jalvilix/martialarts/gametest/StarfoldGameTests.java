/*
 * Registers one NeoForge game test function and, when RegisterGameTestsEvent fires, an environment
 * and a test instance that run it. The test body runs in one pass. It checks the progression slot
 * counts and Pagoda route blocking. It then takes one Mother record in the server's StarfoldData
 * through issue, bind, consent, reissue, release, owner recovery and owner rotation. Last, it
 * builds a floor inside the test structure and checks the SpatialTravelService landing plans for
 * one traveler, for sixteen travelers and for a blocked field. register must be given the mod bus
 * so that the function registry entry and the event listener both exist.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.artifact.PagodaService;
import com.jalvilix.martialarts.artifact.StarfoldChildIdentity;
import com.jalvilix.martialarts.artifact.StarfoldData;
import com.jalvilix.martialarts.artifact.StarfoldProgression;
import com.jalvilix.martialarts.artifact.StarfoldService;
import com.jalvilix.martialarts.formation.SpatialTravelService;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldType;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class StarfoldGameTests {
    /**
     * Function registry entries under the martialarts namespace; they only take effect once
     * register attaches this deferred register to the mod bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * registerTests passes this holder's key to the test instance, so the instance refers to
     * verifyGenerationAndLanding through the registry and not by a direct reference.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> GENERATION_AND_LANDING = TEST_FUNCTIONS.register("starfold_generation_and_landing", () -> StarfoldGameTests::verifyGenerationAndLanding);

    private StarfoldGameTests() {}

    /**
     * Both steps are needed: without the first, the key used in registerTests names no registered
     * function; without the second, no test instance is ever declared.
     */
    public static void register(IEventBus modBus) {
        TEST_FUNCTIONS.register(modBus);
        modBus.addListener(StarfoldGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // The AllOf environment is built with no member definitions, so it adds nothing to the
        // setup before the test runs.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("starfold_generation_and_landing_environment"),
                new TestEnvironmentDefinition.AllOf()
        );
        // The test is placed in the dojo_tiger structure, has a 60-tick time limit and no
        // rotation, and runs its function through the key held by GENERATION_AND_LANDING.
        event.registerTest(id("starfold_generation_and_landing"), new FunctionGameTestInstance(
                GENERATION_AND_LANDING.getKey(),
                new TestData(environment, id("dojo_tiger"), 60, 0, true, Rotation.NONE, false, 1, 1, false, 0)
        ));
    }

    /**
     * Every assertion throws when it fails and ends the test at that point, so each ledger step
     * below relies on the steps before it having passed; the explicit succeed at the end is what
     * marks a full pass.
     */
    private static void verifyGenerationAndLanding(GameTestHelper helper) {
        // childSlots takes a realm and a stage index, and Realm 1 stages 0 to 3 must give 1 to 4
        // slots. voidEndpointSlots is checked at realms 2, 3 and 4, which must give 1, 3 and 4.
        helper.assertValueEqual(StarfoldProgression.childSlots(1, 0), 1, "Realm 1 Early child slots");
        helper.assertValueEqual(StarfoldProgression.childSlots(1, 1), 2, "Realm 1 Middle child slots");
        helper.assertValueEqual(StarfoldProgression.childSlots(1, 2), 3, "Realm 1 Late child slots");
        helper.assertValueEqual(StarfoldProgression.childSlots(1, 3), 4, "Realm 1 Peak child slots");
        helper.assertValueEqual(StarfoldProgression.voidEndpointSlots(2), 1, "Realm 2 Void slots");
        helper.assertValueEqual(StarfoldProgression.voidEndpointSlots(3), 3, "Realm 3 Void slots");
        helper.assertValueEqual(StarfoldProgression.voidEndpointSlots(4), 4, "Realm 4 Void slots");
        // A route is expected to be blocked whenever either end is the Pagoda level or a small
        // world, including a route from a small world to itself; Overworld to Nether is the only
        // route that must stay open.
        helper.assertTrue(StarfoldService.isPagodaRouteBlocked(PagodaService.PAGODA_LEVEL, Level.OVERWORLD), "Starfold allowed a route out of the sealed Pagoda");
        helper.assertTrue(StarfoldService.isPagodaRouteBlocked(Level.OVERWORLD, PagodaService.PAGODA_LEVEL), "Starfold allowed a route into the sealed Pagoda");
        for (SmallWorldType world : SmallWorldType.values()) {
            helper.assertTrue(StarfoldService.isPagodaRouteBlocked(Level.OVERWORLD, world.dimension()), "Starfold allowed entry into " + world.id());
            helper.assertTrue(StarfoldService.isPagodaRouteBlocked(world.dimension(), Level.OVERWORLD), "Starfold allowed escape from " + world.id());
            helper.assertTrue(StarfoldService.isPagodaRouteBlocked(world.dimension(), world.dimension()), "Starfold operated locally inside " + world.id());
        }
        helper.assertTrue(!StarfoldService.isPagodaRouteBlocked(Level.OVERWORLD, Level.NETHER), "Starfold rejected an ordinary non-Pagoda route");

        // Random UUIDs give this run its own Mother record and bearers inside the server-wide
        // StarfoldData.
        UUID motherId = UUID.randomUUID();
        UUID ownerId = UUID.randomUUID();
        UUID firstBearer = UUID.randomUUID();
        UUID secondBearer = UUID.randomUUID();
        StarfoldData data = StarfoldData.get(helper.getLevel().getServer());
        StarfoldData.MotherRecord loadedMother = data.ensureMother(motherId, ownerId, "Mother", 1L, 1, 0);
        // A null return means the ledger refused the record, so the test fails and returns, since
        // every later call needs this mother.
        if (loadedMother == null) {
            helper.fail("bounded Starfold ledger unexpectedly rejected its first test mother");
            return;
        }
        StarfoldData.ChildSlot firstIssue = data.issue(motherId, 0);
        helper.assertTrue(firstIssue != null && firstIssue.generation() == 1L && firstIssue.childId().isPresent(), "first child generation was not issued");
        // The identity is a snapshot of the slot at generation 1. It is kept and reused later as a
        // stale copy once the slot has been reissued.
        StarfoldChildIdentity firstIdentity = identity(loadedMother, firstIssue);

        StarfoldData.ChildSlot accepted = data.bindBearer(firstIdentity, firstBearer, "FirstBearer");
        // The consent sequence checks that binding starts with both consents off and that solo
        // consent leaves group consent off. Group consent must then be able to turn on, and
        // turning solo consent off must clear group consent as well.
        helper.assertTrue(accepted != null && accepted.isBearer(firstBearer) && !accepted.arrivalConsent(), "deliberate acceptance must start without consent");
        StarfoldData.ChildSlot soloConsent = data.setConsent(firstIdentity, firstBearer, true);
        helper.assertTrue(soloConsent != null && soloConsent.arrivalConsent() && !soloConsent.groupArrivalConsent(), "solo arrival consent did not preserve default-off group safety");
        StarfoldData.ChildSlot groupConsent = data.setGroupConsent(firstIdentity, firstBearer, true);
        helper.assertTrue(groupConsent != null && groupConsent.groupArrivalConsent(), "bearer could not explicitly enable Mother group arrival");
        StarfoldData.ChildSlot revokedConsent = data.setConsent(firstIdentity, firstBearer, false);
        helper.assertTrue(revokedConsent != null && !revokedConsent.arrivalConsent() && !revokedConsent.groupArrivalConsent(), "disabling Mother arrival did not revoke group consent");
        // The same current identity cannot bind a second bearer while the first is still bound.
        helper.assertTrue(data.bindBearer(firstIdentity, secondBearer, "SecondBearer") == null, "a copied current talisman created a second active bearer");

        // Reissuing slot 0 must raise the generation from 1 to 2 and change the child id, after
        // which the generation-1 identity must validate to null.
        StarfoldData.ChildSlot reissued = data.issue(motherId, 0);
        helper.assertTrue(reissued != null && reissued.generation() == 2L && !reissued.childId().equals(firstIssue.childId()), "reissue did not rotate UUID and generation");
        helper.assertTrue(data.validate(firstIdentity) == null, "copied old-generation talisman remained authoritative after reissue");
        StarfoldData.MotherRecord reissuedMother = data.mother(motherId);
        helper.assertTrue(reissuedMother != null, "mother disappeared after reissue");
        // The identity is rebuilt from a fresh mother record, because firstIdentity now describes
        // the expired generation.
        StarfoldChildIdentity reissuedIdentity = identity(reissuedMother, reissued);
        StarfoldData.ChildSlot afterExpiredBearer = data.bindBearer(reissuedIdentity, secondBearer, "SecondBearer");
        helper.assertTrue(afterExpiredBearer != null, "new generation could not accept a new bearer");
        // A release by the current bearer rotates the slot again, so generation 2 becomes 3 with a
        // new id, and reissuedIdentity becomes stale in turn.
        StarfoldData.ChildSlot deliberatelyReturned = data.rotateUnbound(reissuedIdentity, secondBearer);
        helper.assertTrue(deliberatelyReturned != null && deliberatelyReturned.generation() == 3L && !deliberatelyReturned.childId().equals(reissued.childId()), "deliberate release did not rotate UUID and generation");
        helper.assertTrue(data.validate(reissuedIdentity) == null, "a hidden copy stayed authoritative after deliberate release");
        // Same owner with revision 2L: slot 0 must still hold the generation-3 child id, so
        // recovery keeps the children already handed out.
        StarfoldData.MotherRecord ownerRecovery = data.ensureMother(motherId, ownerId, "Mother", 2L, 2, 0);
        helper.assertTrue(ownerRecovery != null && ownerRecovery.child(0) != null && ownerRecovery.child(0).childId().equals(deliberatelyReturned.childId()), "same-owner recovery revision discarded distributed children");
        helper.assertTrue(data.bindVoidEndpoint(motherId, "test-endpoint"), "Realm 2 Mother could not bind its first Void endpoint");
        // The cooldown reservation works as a compare-and-set from 0L; the second call still
        // expects 0L, so it has to fail once the first has stored 1_000L.
        helper.assertTrue(data.compareAndSetVoidReady(motherId, ownerId, 2L, "test-endpoint", 0L, 1_000L), "first shared Void cooldown reservation failed");
        helper.assertTrue(!data.compareAndSetVoidReady(motherId, ownerId, 2L, "test-endpoint", 0L, 2_000L), "a second channel won the already-reserved shared Void cooldown");
        UUID newOwnerId = UUID.randomUUID();
        // A different owner with revision 3L must leave slot 0 present but inactive and clear
        // every bound Void endpoint.
        StarfoldData.MotherRecord ownerRotation = data.ensureMother(motherId, newOwnerId, "RotatedOwner", 3L, 1, 0);
        helper.assertTrue(
                ownerRotation != null
                        && ownerRotation.child(0) != null
                        && !ownerRotation.child(0).active()
                        && ownerRotation.boundVoidEndpoints().isEmpty(),
                "legitimate Mother owner rotation retained old children or Void bindings");

        // The origin is relative (4, 2, 4) turned into world coordinates. The loops lay a 5x5
        // stone floor one block below it and clear two air layers at and above it, giving each
        // column a two-block space.
        BlockPos origin = helper.absolutePos(new BlockPos(4, 2, 4));
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                helper.getLevel().setBlockAndUpdate(origin.offset(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                helper.getLevel().setBlockAndUpdate(origin.offset(x, 0, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                helper.getLevel().setBlockAndUpdate(origin.offset(x, 1, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            }
        }
        FakePlayer traveler = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "starfold-traveler"));
        // The traveler stands at the centre of the origin block, and one traveler must get exactly
        // one landing.
        traveler.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D);
        helper.assertValueEqual(SpatialTravelService.findLandings(helper.getLevel(), origin, List.of(traveler)).size(), 1, "shared safe landing on loaded stone floor");
        List<FakePlayer> fullMotherParty = new ArrayList<>();
        fullMotherParty.add(traveler);
        // The traveler plus fifteen companions makes sixteen, all standing on the same spot; the
        // plan must still return one landing per traveler within this field.
        for (int index = 1; index < 16; index++) {
            FakePlayer companion = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "starfold-companion-" + index));
            companion.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D);
            fullMotherParty.add(companion);
        }
        helper.assertValueEqual(SpatialTravelService.findLandings(helper.getLevel(), origin, fullMotherParty).size(), 16, "sixteen-traveler Mother landing plan");

        // Filling both air layers with obsidian leaves no column with headroom, and the whole
        // party must then get an empty plan rather than a partial one.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                helper.getLevel().setBlockAndUpdate(origin.offset(x, 0, z), net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState());
                helper.getLevel().setBlockAndUpdate(origin.offset(x, 1, z), net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState());
            }
        }
        helper.assertTrue(SpatialTravelService.findLandings(helper.getLevel(), origin, fullMotherParty).isEmpty(), "obstructed 5x5 group landing field was accepted");
        helper.succeed();
    }

    /**
     * Builds a child identity from the mother's ids and owner, plus the slot's id, index,
     * generation, bearer and consent flags. orElseThrow ends the test with an exception if the
     * slot has no child id.
     */
    private static StarfoldChildIdentity identity(StarfoldData.MotherRecord mother, StarfoldData.ChildSlot child) {
        return new StarfoldChildIdentity(
                mother.motherId(),
                child.childId().orElseThrow(),
                child.slotIndex(),
                child.generation(),
                mother.ownerId(),
                mother.ownerName(),
                child.bearerId(),
                child.bearerName(),
                child.arrivalConsent(),
                child.groupArrivalConsent()
        );
    }

    /**
     * Every id this class registers uses the martialarts namespace, including the dojo_tiger
     * structure id.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
