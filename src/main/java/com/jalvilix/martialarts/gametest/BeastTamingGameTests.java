/*
 * Registers five NeoForge game tests for beast taming and runs each one as a function that builds
 * entities, ledger bonds or bag items in the test level, asserts the expected behaviour and then
 * reports success. register wires the deferred test-function registry and an event listener onto
 * the mod bus. When that event fires, the listener binds each function's registry key to a test
 * instance that shares one environment. The tests use the server-wide bond ledger and capsule
 * storage, so the ones that add bonds or capsules remove them again through onDeath or removeExact
 * before succeeding. The livestock test runs one shared pair-breeding routine twice: Boar on a
 * stone floor and Koi in water.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.artifact.SoulboundArtifact;
import com.jalvilix.martialarts.beasttaming.BeastBagItemData;
import com.jalvilix.martialarts.beasttaming.BeastBagStorageData;
import com.jalvilix.martialarts.beasttaming.BeastBondLedgerData;
import com.jalvilix.martialarts.beasttaming.BeastBondState;
import com.jalvilix.martialarts.beasttaming.BeastLivestockService;
import com.jalvilix.martialarts.beasttaming.BeastTamingData;
import com.jalvilix.martialarts.beasttaming.BeastTamingProfiles;
import com.jalvilix.martialarts.beasttaming.BeastTamingService;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.QiHerbGrowth;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.jalvilix.martialarts.item.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Tests the invariants of the beast-taming contract. */
public final class BeastTamingGameTests {
    /**
     * Registry of test functions under the martialarts namespace. The holders below take their
     * keys from it, and registerTests reads those keys, so this register has to be attached to the
     * mod bus before RegisterGameTestsEvent fires.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");
    /**
     * Each holder wraps a method reference in a supplier because the registry creates entries
     * lazily; the registry path matches the test id used in registerTests.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            PROFILE_CONTRACT = TEST_FUNCTIONS.register(
            "beast_taming_profiles", () -> BeastTamingGameTests::verifyProfiles);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            LEDGER_CONTRACT = TEST_FUNCTIONS.register(
            "beast_taming_ledger", () -> BeastTamingGameTests::verifyLedgerAndOwnership);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            LIVESTOCK_CONTRACT = TEST_FUNCTIONS.register(
            "beast_livestock", () -> BeastTamingGameTests::verifyLivestock);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            BAG_SLOTS_CONTRACT = TEST_FUNCTIONS.register(
            "beast_bag_slots", () -> BeastTamingGameTests::verifyBeastBagSlots);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            TARGETING_CONTRACT = TEST_FUNCTIONS.register(
            "beast_companion_targeting", () -> BeastTamingGameTests::verifyCompanionTargeting);

    private BeastTamingGameTests() {
    }

    /**
     * Call this once during mod construction with the mod event bus. It attaches the deferred
     * registry, so the five functions exist, and adds the listener that turns them into runnable
     * tests.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(BeastTamingGameTests::registerTests);
    }

    /**
     * Creates one shared environment and registers each contract test under the same path as its
     * function, so a test id and its function key always match.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf with no member definitions contributes no extra world setup; every test below
        // runs in this same environment.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("beast_taming_environment"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("beast_taming_profiles"), instance(PROFILE_CONTRACT, environment));
        event.registerTest(id("beast_taming_ledger"), instance(LEDGER_CONTRACT, environment));
        event.registerTest(id("beast_livestock"), instance(LIVESTOCK_CONTRACT, environment));
        event.registerTest(id("beast_bag_slots"), instance(BAG_SLOTS_CONTRACT, environment));
        event.registerTest(id("beast_companion_targeting"), instance(TARGETING_CONTRACT, environment));
    }

    /**
     * Builds a test instance that points at the function's registry key, not at the Consumer
     * itself. getKey only resolves once the deferred entry is registered.
     */
    private static FunctionGameTestInstance instance(
            DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function,
            Holder<TestEnvironmentDefinition<?>> environment) {
        // All five tests share the dojo_tiger structure, rotation NONE and the same numeric
        // settings, so they differ only in the function they run.
        return new FunctionGameTestInstance(
                function.getKey(),
                new TestData<>(environment, id("dojo_tiger"), 60, 0, true,
                        Rotation.NONE, false, 1, 1, false, 0));
    }

    /**
     * Checks static rules only: species classification, growth and nurturing numbers, realm
     * capacity and mastery limits. It spawns no entities, so it needs no cleanup.
     */
    private static void verifyProfiles(GameTestHelper helper) {
        // The roster has 17 species: 2 breedable, 5 tameable but sterile and 10 untameable, which
        // the three set checks below add up to.
        helper.assertValueEqual(
                BeastTamingProfiles.Species.values().length, 17, "complete authored spirit-beast policy roster");
        // EnumSets keep the three groups in ordinal order, so the equals checks below compare
        // exact membership.
        Set<BeastTamingProfiles.Species> breedable = EnumSet.noneOf(BeastTamingProfiles.Species.class);
        Set<BeastTamingProfiles.Species> sterile = EnumSet.noneOf(BeastTamingProfiles.Species.class);
        Set<BeastTamingProfiles.Species> untameable = EnumSet.noneOf(BeastTamingProfiles.Species.class);
        for (BeastTamingProfiles.Species species : BeastTamingProfiles.Species.values()) {
            // Each species has to resolve back to itself from its own entity type;
            // filter(species::equals) fails when find returns empty or returns a different
            // species.
            helper.assertTrue(BeastTamingProfiles.find(species.entityType()).filter(species::equals).isPresent(),
                    "entity profile lookup drifted for " + species.id());
            switch (species.classification()) {
                case DOMESTIC_BREEDABLE -> breedable.add(species);
                case TAMEABLE_STERILE -> sterile.add(species);
                case UNTAMEABLE -> untameable.add(species);
                default -> {
                }
            }
            // Tameable species need a bond weight from 1 to 4, a trust requirement of at least 3
            // and an offering item. The livestock test later uses that offering as feed, through
            // orElseThrow.
            if (species.tameable()) {
                helper.assertTrue(species.bondWeight() >= 1 && species.bondWeight() <= 4
                                && species.trustRequired() >= 3 && species.offering().isPresent(),
                        "tameable profile lacks bounded cost/trust/offering: " + species.id());
            } else {
                helper.assertValueEqual(species.bondWeight(), 0, "untameable profile has a bond weight: " + species.id());
            }
        }
        // Only Boar and Koi may be DOMESTIC_BREEDABLE; adding a third breedable species fails this
        // check.
        helper.assertTrue(breedable.equals(EnumSet.of(
                        BeastTamingProfiles.Species.SPIRIT_BOAR,
                        BeastTamingProfiles.Species.SPIRIT_KOI)),
                "live breeding escaped the exact Boar/Koi livestock scope");
        helper.assertTrue(sterile.equals(EnumSet.of(
                        BeastTamingProfiles.Species.DIRE_WOLF,
                        BeastTamingProfiles.Species.STONE_BEAST,
                        BeastTamingProfiles.Species.SPIRIT_CRANE,
                        BeastTamingProfiles.Species.QI_STAG,
                        BeastTamingProfiles.Species.MOON_JELLY)),
                "sterile companion roster drifted");
        // Only the count of untameable species is pinned, not their identities.
        helper.assertValueEqual(untameable.size(), 10, "boss/high-tier untameable roster");
        // breedableSpecies returns a List, so this also fixes the order: Boar first, then Koi.
        helper.assertTrue(BeastTamingProfiles.breedableSpecies().equals(List.of(
                        BeastTamingProfiles.Species.SPIRIT_BOAR,
                        BeastTamingProfiles.Species.SPIRIT_KOI)),
                "breedable UI order or exact species list drifted");
        // Qi Stag is sterile, and both breeding flags have to stay false.
        helper.assertTrue(!BeastTamingProfiles.Species.QI_STAG.liveBreedable()
                        && !BeastTamingProfiles.Species.QI_STAG.has(BeastTamingProfiles.Capability.BREEDING),
                "Qi Stag breeding was exposed before its livestock path exists");

        // Juvenile Qi growth bonus per window and the crop nurturing tiers that feed it.
        helper.assertValueEqual(
                BeastLivestockService.growthBonusForWindow(0, 200), 0,
                "ordinary juvenile growth gained a spiritual bonus");
        // The second argument is a 200-tick window. Nurturing score 1 adds 50 (1.25x), score 3
        // adds 100 (1.5x) and score 6 adds 200 (2x); score 0 adds nothing.
        helper.assertValueEqual(
                BeastLivestockService.growthBonusForWindow(1, 200), 50,
                "weak Qi juvenile growth is not 1.25x");
        helper.assertValueEqual(
                BeastLivestockService.growthBonusForWindow(3, 200), 100,
                "cultivated juvenile growth is not 1.5x");
        helper.assertValueEqual(
                BeastLivestockService.growthBonusForWindow(6, 200), 200,
                "dense Qi juvenile growth is not capped at 2x");
        // Crop weights: rice at age 0 counts 1 point and ginseng at age 7 counts 2. So six mature
        // herbs give 12 points, which the score checks below map to tier 3.
        helper.assertValueEqual(QiHerbGrowth.spiritCropWeight(
                        ModBlocks.COMMON_RICE.get().getStateForAge(0)), 1,
                "living spirit rice is absent from juvenile Qi nurturing");
        helper.assertValueEqual(QiHerbGrowth.spiritCropWeight(
                        ModBlocks.GINSENG.get().getStateForAge(7)), 2,
                "mature spirit herbs do not provide their higher nurturing score");
        // Sample points to tiers: 3 gives 0, 4 gives 1, 12 gives 3 and 24 gives 6, the capped
        // dense-Qi tier that growthBonusForWindow turns into 2x.
        helper.assertValueEqual(QiHerbGrowth.cropNurturingScore(3), 0,
                "three crop points incorrectly create a juvenile Qi tier");
        helper.assertValueEqual(QiHerbGrowth.cropNurturingScore(4), 1,
                "four crop points do not create the first juvenile Qi tier");
        helper.assertValueEqual(QiHerbGrowth.cropNurturingScore(12), 3,
                "six mature crops do not create the cultivated juvenile Qi tier");
        helper.assertValueEqual(QiHerbGrowth.cropNurturingScore(24), 6,
                "twelve mature crops do not create the capped dense-Qi tier");

        // Realms 0 to 4 map to capacities 1, 2, 4, 6 and 8; the index into the array is the realm.
        int[] expectedCapacity = {1, 2, 4, 6, 8};
        for (int realm = 0; realm < expectedCapacity.length; realm++) {
            helper.assertValueEqual(BeastBondLedgerData.capacityForRealm(realm),
                    expectedCapacity[realm], "realm " + realm + " beast capacity");
        }
        // Values outside the table clamp to the end values: -10 gives 1 and 99 gives 8.
        helper.assertValueEqual(BeastBondLedgerData.capacityForRealm(-10), 1,
                "below-range realm capacity clamp");
        helper.assertValueEqual(BeastBondLedgerData.capacityForRealm(99), 8,
                "above-range realm capacity clamp");

        // A fresh BeastTamingData holds no recorded bonds or practice, so the first calls below
        // start from an empty state.
        BeastTamingData mastery = new BeastTamingData();
        // The first bond with a species pays a positive lesson. A second call with the same
        // species id has to return 0.
        int lesson = mastery.recordFirstBond(BeastTamingProfiles.Species.SPIRIT_BOAR.id(), 1);
        helper.assertTrue(lesson > 0
                        && mastery.recordFirstBond(BeastTamingProfiles.Species.SPIRIT_BOAR.id(), 1) == 0,
                "first-species lesson can be repeated");
        // Twenty practice calls with the same arguments may award at most 4 in total, so
        // practising with many companions cannot multiply the owner's budget.
        int practice = 0;
        for (int i = 0; i < 20; i++) {
            practice += mastery.recordPractice(100L, 1);
        }
        helper.assertTrue(practice <= 4, "owner-wide practice budget can be multiplied by companion count");
        // Every entity starts from UNBOUND, so a wild beast counts as an adult of generation zero
        // until breeding sets other values.
        helper.assertTrue(BeastBondState.UNBOUND.stage() == BeastBondState.LifeStage.ADULT
                        && BeastBondState.UNBOUND.generation() == 0,
                "unbound wild beasts must remain generation-zero adults");
        helper.succeed();
    }

    /**
     * Bonds three land species to one fake player, then checks weighted capacity, which bond goes
     * dormant when capacity shrinks, and the difference between an entity being discarded and
     * dying.
     */
    private static void verifyLedgerAndOwnership(GameTestHelper helper) {
        FakePlayer owner = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "beast-keeper-test"));
        // The ledger is server-wide data that every test shares, so each bond added here is
        // removed again before succeed.
        BeastBondLedgerData ledger = BeastBondLedgerData.get(helper.getLevel().getServer());
        LivingEntity boar = BeastTamingProfiles.Species.SPIRIT_BOAR.entityType().create(
                helper.getLevel(), EntitySpawnReason.TRIGGERED);
        LivingEntity wolf = BeastTamingProfiles.Species.DIRE_WOLF.entityType().create(
                helper.getLevel(), EntitySpawnReason.TRIGGERED);
        LivingEntity stone = BeastTamingProfiles.Species.STONE_BEAST.entityType().create(
                helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(boar != null && wolf != null && stone != null,
                "tameable land companions failed to instantiate");
        // The three beasts stand one block apart on x at y=2 and are added to the level before
        // being bonded.
        setCentered(boar, helper.absolutePos(new BlockPos(1, 2, 1)));
        setCentered(wolf, helper.absolutePos(new BlockPos(2, 2, 1)));
        setCentered(stone, helper.absolutePos(new BlockPos(3, 2, 1)));
        helper.getLevel().addFreshEntity(boar);
        helper.getLevel().addFreshEntity(wolf);
        helper.getLevel().addFreshEntity(stone);

        // The bond timestamps are now, now+1 and now+2, which fixes the age order: the stone beast
        // is the newest bond.
        long now = helper.getLevel().getServer().overworld().getGameTime();
        UUID boarBond = UUID.randomUUID();
        UUID wolfBond = UUID.randomUUID();
        UUID stoneBond = UUID.randomUUID();
        // Only the ledger holds these bonds at first; the boar alone gets a matching entity
        // attachment below, and the wolf and stone beast stay without one.
        helper.assertTrue(ledger.add(owner.getUUID(), boar.getUUID(), boarBond,
                        BeastTamingProfiles.Species.SPIRIT_BOAR, "Test Boar",
                        "minecraft:overworld", boar.blockPosition(), now, 0, 8).success(),
                "first canonical bond was rejected");
        helper.assertTrue(ledger.add(owner.getUUID(), wolf.getUUID(), wolfBond,
                        BeastTamingProfiles.Species.DIRE_WOLF, "Test Wolf",
                        "minecraft:overworld", wolf.blockPosition(), now + 1L, 0, 8).success(),
                "second canonical bond was rejected");
        helper.assertTrue(ledger.add(owner.getUUID(), stone.getUUID(), stoneBond,
                        BeastTamingProfiles.Species.STONE_BEAST, "Test Stone Beast",
                        "minecraft:overworld", stone.blockPosition(), now + 2L, 0, 8).success(),
                "third canonical bond was rejected");
        // The entity attachment mirrors the ledger record. matches compares the two, and isOwnedBy
        // has to agree with that mirror.
        BeastBondState boarState = BeastBondState.UNBOUND.bondedTo(boarBond, owner.getUUID(), now);
        boar.setData(ModAttachments.BEAST_BOND, boarState);
        helper.assertTrue(ledger.matches(boar.getUUID(), boarState) && OwnedCompanions.isOwnedBy(boar, owner),
                "entity mirror is not checked against canonical ownership");
        // The wolf is in the ledger but has no bond attachment, so to the bonded boar it counts as
        // a wild rival it must not attack.
        helper.assertTrue(!((SpiritBeastEntity) boar).canAttack(wolf),
                "a bonded land beast can still acquire an unassigned wild rival");
        // The bond weights of boar, wolf and stone beast add up to 7.
        helper.assertValueEqual(ledger.usedCapacity(owner.getUUID()), 7, "weighted capacity total");

        // With capacity 4, boar and wolf (the older bonds) stay active and the stone beast, added
        // last at now+2, goes dormant; the 7 weight points stay recorded.
        Set<UUID> foundationActive = ledger.activeBeasts(owner.getUUID(), 4);
        helper.assertTrue(foundationActive.contains(boar.getUUID())
                        && foundationActive.contains(wolf.getUUID())
                        && !foundationActive.contains(stone.getUUID()),
                "realm downgrade did not deterministically dormant the newest excess bond");

        // Discarding simulates unloading, so the ledger still holds all 7 capacity points.
        boar.discard();
        helper.assertValueEqual(ledger.usedCapacity(owner.getUUID()), 7,
                "unloading/removing an entity incorrectly frees canonical capacity");
        // Only death clears the canonical record; this is why the cleanup below removes just the
        // wolf and the stone beast by hand.
        BeastTamingService.onDeath(boar);
        helper.assertTrue(ledger.record(boar.getUUID()).isEmpty(),
                "terminal death cleanup retained a canonical bond");
        // removeExact takes owner, entity and bond ids. Once these two bonds and the boar's death
        // are cleared, the owner has no capacity in use.
        ledger.removeExact(owner.getUUID(), wolf.getUUID(), wolfBond);
        ledger.removeExact(owner.getUUID(), stone.getUUID(), stoneBond);
        wolf.discard();
        stone.discard();
        helper.assertValueEqual(ledger.usedCapacity(owner.getUUID()), 0,
                "test cleanup left owner capacity behind");
        helper.succeed();
    }

    /**
     * Sets the owner to realm 2 and places them at a fixed spot, then runs the shared breeding
     * routine for Boar on land and for Koi in water.
     */
    private static void verifyLivestock(GameTestHelper helper) {
        FakePlayer owner = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "livestock-keeper-test"));
        // Realm 2 gives a capacity of 4 in the table above; each parent bond below passes 4 as its
        // final argument.
        MartialData.get(owner).realm = 2;
        BlockPos ownerPos = helper.absolutePos(new BlockPos(2, 2, 2));
        owner.setPos(ownerPos.getX() + 0.5, ownerPos.getY(), ownerPos.getZ() + 0.5);

        // The pen has to exist before the boar pair spawns, so the parents stand on stone at y=1
        // with air above.
        prepareLandBirthPen(helper);
        verifyBreedingPair(helper, owner, BeastTamingProfiles.Species.SPIRIT_BOAR,
                new BlockPos(1, 2, 4), new BlockPos(3, 2, 4));
        // Water fills x 5 to 9, y 2 to 4, z 1 to 5. This overlaps the east side of the pen (x up
        // to 8), and the koi at x=6 and x=8 are placed inside it.
        for (int x = 5; x <= 9; x++) {
            for (int y = 2; y <= 4; y++) {
                for (int z = 1; z <= 5; z++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        verifyBreedingPair(helper, owner, BeastTamingProfiles.Species.SPIRIT_KOI,
                new BlockPos(6, 2, 3), new BlockPos(8, 2, 3));
        helper.succeed();
    }

    /**
     * Lays a 9x9 stone floor at y=1 and clears y 2 to 4 above it, so blocks from the structure
     * cannot block spawning or pathing.
     */
    private static void prepareLandBirthPen(GameTestHelper helper) {
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                for (int y = 2; y <= 4; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
    }

    /**
     * Bonds two adults of one species, checks that injured parents block breeding, breeds them
     * with the seal, then checks the juvenile's lineage, scale, NBT persistence, early maturity
     * and cleanup.
     */
    private static void verifyBreedingPair(GameTestHelper helper, FakePlayer owner,
            BeastTamingProfiles.Species species, BlockPos firstRelative, BlockPos secondRelative) {
        LivingEntity first = species.entityType().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        LivingEntity second = species.entityType().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // Both parents have to be Mobs, because later steps cast the juvenile to Mob for combat
        // targeting.
        helper.assertTrue(first != null && second != null
                        && first instanceof Mob && second instanceof Mob,
                species.path() + " livestock parents failed to instantiate");
        setCentered(first, helper.absolutePos(firstRelative));
        setCentered(second, helper.absolutePos(secondRelative));
        // Both parents start with a tick count of 200, as if they had already lived 200 ticks.
        first.tickCount = 200;
        second.tickCount = 200;

        BeastBondLedgerData ledger = BeastBondLedgerData.get(helper.getLevel().getServer());
        long now = helper.getLevel().getServer().overworld().getGameTime();
        UUID firstBond = UUID.randomUUID();
        UUID secondBond = UUID.randomUUID();
        // Both parent bonds go into the ledger before the entities enter the level, with
        // timestamps now and now+1 and a capacity argument of 4.
        helper.assertTrue(ledger.add(owner.getUUID(), first.getUUID(), firstBond, species,
                        "First " + species.path(), helper.getLevel().dimension().identifier().toString(),
                        first.blockPosition(), now, 0, 4).success()
                        && ledger.add(owner.getUUID(), second.getUUID(), secondBond, species,
                        "Second " + species.path(), helper.getLevel().dimension().identifier().toString(),
                        second.blockPosition(), now + 1L, 0, 4).success(),
                species.path() + " parent bonds were rejected");
        // Each parent gets a bond attachment that matches its ledger record before addFreshEntity,
        // so the entity is already bonded when it joins the level.
        BeastBondState firstState = BeastBondState.UNBOUND.bondedTo(firstBond, owner.getUUID(), now);
        BeastBondState secondState = BeastBondState.UNBOUND.bondedTo(secondBond, owner.getUUID(), now);
        first.setData(ModAttachments.BEAST_BOND, firstState);
        second.setData(ModAttachments.BEAST_BOND, secondState);
        helper.assertTrue(helper.getLevel().addFreshEntity(first) && helper.getLevel().addFreshEntity(second),
                species.path() + " livestock parents failed to enter level");
        // Juveniles are shown smaller by changing the SCALE base value, so a species without that
        // attribute could not show a juvenile.
        helper.assertTrue(first.getAttribute(Attributes.SCALE) != null
                        && second.getAttribute(Attributes.SCALE) != null,
                species.path() + " lacks the SCALE attribute required by juveniles");

        // The seal goes in the main hand and two offering items in the off hand; useSeal below
        // reads the feed from the off hand.
        ItemStack seal = new ItemStack(ModItems.BEAST_TAMER_SEAL.get());
        ItemStack feed = new ItemStack(species.offering().orElseThrow(), 2);
        owner.setItemInHand(InteractionHand.MAIN_HAND, seal);
        owner.setItemInHand(InteractionHand.OFF_HAND, feed);
        // Health is set one point below maximum, but never below 1. tryBreed has to return
        // NOT_APPLICABLE and leave both feed items untouched.
        first.setHealth(Math.max(1.0F, first.getMaxHealth() - 1.0F));
        helper.assertTrue(BeastLivestockService.tryBreed(owner, first, firstState, species, feed)
                        == BeastLivestockService.Attempt.NOT_APPLICABLE && feed.getCount() == 2,
                species.path() + " an injured clicked parent intercepted the care path");
        first.setHealth(first.getMaxHealth());
        // With the clicked parent healed, the injury moves to the partner; breeding must still
        // refuse and take no feed.
        second.setHealth(Math.max(1.0F, second.getMaxHealth() - 1.0F));
        helper.assertTrue(BeastLivestockService.tryBreed(owner, first, firstState, species, feed)
                        == BeastLivestockService.Attempt.NOT_APPLICABLE && feed.getCount() == 2,
                species.path() + " breeding accepted an injured nearby parent");
        second.setHealth(second.getMaxHealth());

        // Breeding goes through the public seal path, not through tryBreed, so both parents are at
        // full health first.
        InteractionResult result = BeastTamingService.useSeal(owner, first, InteractionHand.MAIN_HAND);
        helper.assertTrue(result == InteractionResult.SUCCESS_SERVER,
                species.path() + " adult pair did not breed through seal/offhand feed");
        // Both feed items are consumed unless the fake player has infinite materials.
        helper.assertTrue(owner.hasInfiniteMaterials() || feed.isEmpty(),
                species.path() + " breeding did not consume exactly two feed");

        // Searches 12 blocks around the first parent for the same type, leaving out both parents;
        // exactly one new entity has to appear.
        List<LivingEntity> offspring = helper.getLevel().getEntitiesOfClass(
                LivingEntity.class, first.getBoundingBox().inflate(12.0),
                candidate -> candidate.getType() == first.getType()
                        && candidate != first && candidate != second);
        helper.assertValueEqual(offspring.size(), 1,
                species.path() + " breeding did not create exactly one juvenile");
        LivingEntity juvenile = offspring.getFirst();
        BeastBondState juvenileState = juvenile.getData(ModAttachments.BEAST_BOND);
        // The juvenile is bonded to the same owner at generation 1, with parentA and parentB
        // holding the parents' UUIDs as strings in click order, and the ledger agrees with its
        // attachment.
        helper.assertTrue(juvenileState.bonded()
                        && juvenileState.ownerUuid().filter(owner.getUUID()::equals).isPresent()
                        && juvenileState.stage() == BeastBondState.LifeStage.JUVENILE
                        && juvenileState.generation() == 1
                        && juvenileState.parentA().equals(first.getUUID().toString())
                        && juvenileState.parentB().equals(second.getUUID().toString())
                        && ledger.matches(juvenile.getUUID(), juvenileState),
                species.path() + " juvenile ownership or lineage was not canonical");
        // The base SCALE value is read again after the round trip and after maturity, so later
        // checks compare against it.
        double juvenileScale = juvenile.getAttribute(Attributes.SCALE).getBaseValue();
        helper.assertTrue(juvenileScale >= 0.55 && juvenileScale <= 0.65,
                species.path() + " juvenile escaped the 0.55-0.65 scale band");
        // Juveniles mature exactly 48,000 ticks after bornAt, which is two 24,000-tick days.
        helper.assertValueEqual(BeastLivestockService.maturityAt(juvenileState) - juvenileState.bornAt(),
                48_000L, species.path() + " juvenile growth is not exactly 48,000 ticks");
        // Both parents get a breeding cooldown of 6,000 ticks counted from now.
        helper.assertValueEqual(BeastLivestockService.breedReadyAt(first) - now, 6_000L,
                species.path() + " first parent cooldown drifted");
        helper.assertValueEqual(BeastLivestockService.breedReadyAt(second) - now, 6_000L,
                species.path() + " second parent cooldown drifted");
        // A juvenile picks no combat target, even with the owner nearby and no lock given.
        helper.assertTrue(BeastTamingService.selectCombatTarget((net.minecraft.world.entity.Mob) juvenile, owner, null) == null,
                species.path() + " juvenile can enter autonomous combat");
        // While the ledger marks the bond as juvenile, release(..., true) returns false, and both
        // the ledger record and the entity's bond attachment stay in place.
        helper.assertTrue(ledger.record(juvenile.getUUID())
                        .map(BeastBondLedgerData.BondRecord::juvenile)
                        .orElse(false)
                        && !BeastTamingService.release(owner, juvenile.getUUID(), true)
                        && ledger.record(juvenile.getUUID()).isPresent()
                        && juvenile.getData(ModAttachments.BEAST_BOND).bonded(),
                species.path() + " juvenile true release removed its protected bond before adulthood");
        // Unfinished Qi-growth progress must survive the full-NBT round trip.
        juvenile.getPersistentData().putLong("MartialBeastQiGrowthBonus", 600L);
        // These persistent-data keys hold the growth bonus and leftover ticks; they are checked
        // after reload and then drive the maturity step below.
        juvenile.getPersistentData().putInt("MartialBeastQiGrowthPendingTicks", 73);
        // The copy is built from NBT and never added to the level; the original juvenile stays in
        // place for the maturity checks.
        LivingEntity restored = fullNbtRoundTrip(helper, juvenile, species);
        BeastBondState restoredState = restored.getData(ModAttachments.BEAST_BOND);
        helper.assertTrue(restoredState.stage() == BeastBondState.LifeStage.JUVENILE
                        && restoredState.bornAt() == juvenileState.bornAt()
                        && restoredState.generation() == juvenileState.generation()
                        && restoredState.parentA().equals(juvenileState.parentA())
                        && restoredState.parentB().equals(juvenileState.parentB())
                        && Math.abs(restored.getAttribute(Attributes.SCALE).getBaseValue()
                        - juvenileScale) < 1.0e-6
                        && restored.getPersistentData().getLong("MartialBeastQiGrowthBonus").orElse(-1L) == 600L
                        && restored.getPersistentData().getInt("MartialBeastQiGrowthPendingTicks").orElse(-1) == 73,
                species.path() + " juvenile lineage/age/scale did not survive full-NBT storage; persisted Qi progress also failed");
        // Discards only the reloaded copy; it never joined the level, so the ledger is not
        // involved.
        restored.discard();

        // maturityAt reads bornAt from the state, so calling it on the original juvenile state
        // gives bornAt + 48,000.
        long maturity = BeastLivestockService.maturityAt(juvenileState);
        // Time is 600 ticks short of maturity, the same as the stored MartialBeastQiGrowthBonus of
        // 600, so the assertion expects that bonus to count toward growth and make the juvenile an
        // adult early.
        BeastBondState adult = BeastLivestockService.tickGrowth(juvenile, juvenileState, maturity - 600L);
        // Reads the adult scale saved on the juvenile; if it is absent the value 1.0 is used.
        double adultScale = juvenile.getPersistentData().getDouble("MartialBeastAdultScale").orElse(1.0);
        // A second tick past maturity has to return the same adult state object, which shows
        // maturity happens only once. The ledger record must also lose its juvenile flag, so
        // release works again.
        helper.assertTrue(adult.stage() == BeastBondState.LifeStage.ADULT
                        && Math.abs(juvenile.getAttribute(Attributes.SCALE).getBaseValue() - adultScale) < 1.0e-6
                        && BeastLivestockService.tickGrowth(juvenile, adult, maturity + 1L) == adult
                        && ledger.record(juvenile.getUUID()).map(record -> !record.juvenile()).orElse(false),
                species.path() + " did not mature once and restore adult scale, or unlock true bond release from persisted Qi progress");
        // The juvenile's bond is cleared through death, and the parents' bonds through
        // removeExact, before all three entities are discarded.
        BeastTamingService.onDeath(juvenile);
        ledger.removeExact(owner.getUUID(), first.getUUID(), firstBond);
        ledger.removeExact(owner.getUUID(), second.getUUID(), secondBond);
        juvenile.discard();
        first.discard();
        second.discard();
    }

    /**
     * Saves the entity to a full tag with registry context and loads a new entity of the same type
     * from it, as a stored bag capsule would be restored.
     */
    private static LivingEntity fullNbtRoundTrip(GameTestHelper helper, LivingEntity source,
            BeastTamingProfiles.Species species) {
        // Problems found while writing are dropped, so a failed save only shows up through the
        // return value checked below.
        TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, source.registryAccess());
        // save returns false when the entity declines to be written out; the test then fails
        // instead of loading an empty tag.
        helper.assertTrue(source.save(output),
                species.path() + " juvenile refused a Beast Bag-compatible snapshot");
        CompoundTag snapshot = output.buildResult();
        // The identity callback returns each loaded entity unchanged without adding it to the
        // level, so the caller decides whether it enters the world.
        Entity restored = EntityType.loadEntityRecursive(
                species.entityType(), snapshot, helper.getLevel(), EntitySpawnReason.LOAD, entity -> entity);
        helper.assertTrue(restored instanceof LivingEntity,
                species.path() + " juvenile full-NBT snapshot could not reload");
        return (LivingEntity) restored;
    }

    /**
     * Fills one bag with four capsules, checks the slot limit and the bag's soulbound identity,
     * and checks that server storage rejects a duplicate capsule, beast or bond id.
     */
    private static void verifyBeastBagSlots(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        FakePlayer keeper = new FakePlayer(helper.getLevel(),
                new GameProfile(owner, "beast-bag-recovery-test"));
        ItemStack bag = new ItemStack(ModItems.BEAST_BAG.get());
        ArrayList<BeastBagStorageData.CapsuleRecord> records = new ArrayList<>();

        // Even indexes store Boar and odd ones Koi, so slots 1 to 4 hold Boar, Koi, Boar, Koi,
        // each with a distinct marker.
        for (int index = 0; index < 4; index++) {
            BeastTamingProfiles.Species species = index % 2 == 0
                    ? BeastTamingProfiles.Species.SPIRIT_BOAR
                    : BeastTamingProfiles.Species.SPIRIT_KOI;
            BeastBagStorageData.CapsuleRecord record = capsule(owner, species, index);
            records.add(record);
            helper.assertTrue(BeastBagItemData.add(bag, owner, record),
                    "Beast Bag rejected distinct slot " + (index + 1));
        }

        // Reads the bag's item data again after the four adds and checks that four slots came back
        // and that each index 0 to 3 is filled.
        BeastBagItemData.State state = BeastBagItemData.read(bag);
        helper.assertValueEqual(state.slots().size(), 4,
                "Beast Bag did not retain all four independent slots");
        for (int index = 0; index < 4; index++) {
            helper.assertTrue(state.slot(index).isPresent(),
                    "Beast Bag slot " + (index + 1) + " is missing");
        }
        helper.assertTrue(state.slots().stream()
                        .anyMatch(slot -> slot.species()
                                .equals(BeastTamingProfiles.Species.SPIRIT_BOAR.id()))
                        && state.slots().stream()
                        .anyMatch(slot -> slot.species()
                                .equals(BeastTamingProfiles.Species.SPIRIT_KOI.id())),
                "Boar/Koi capsule mirrors are not both accepted");
        // A fifth capsule with new ids still has to be refused, because the bag holds four slots.
        helper.assertTrue(!BeastBagItemData.add(bag, owner,
                        capsule(owner, BeastTamingProfiles.Species.SPIRIT_BOAR, 99)),
                "a fifth capsule bypassed the four-slot bag limit");

        // Storage is server-wide, so the finally block below removes all four records even if an
        // assertion throws partway through.
        BeastBagStorageData storage = BeastBagStorageData.get(helper.getLevel().getServer());
        try {
            for (BeastBagStorageData.CapsuleRecord record : records) {
                helper.assertTrue(storage.store(record) == BeastBagStorageData.StoreResult.STORED,
                        "canonical capsule authority rejected a unique record");
            }

            // The bag's item type has to be a SoulboundArtifact; the cast below relies on this
            // check.
            helper.assertTrue(bag.getItem() instanceof SoulboundArtifact,
                    "Beast Bag does not participate in death recovery");
            SoulboundArtifact soulbound = (SoulboundArtifact) bag.getItem();
            // After the adds the bag needs its own UUID, and binding it to the keeper returns the
            // owner UUID used for every capsule.
            UUID bagId = BeastBagItemData.read(bag).bagUuid().orElse(null);
            helper.assertTrue(bagId != null && soulbound.bindOrGetOwner(keeper, bag)
                            .filter(owner::equals).isPresent(),
                    "Beast Bag did not retain a stable soulbound identity");
            // A copied stack counts as the same artifact, so a duplicated bag is recognised as the
            // same one during recovery.
            ItemStack copiedBag = bag.copy();
            helper.assertTrue(soulbound.sameArtifact(bag, copiedBag),
                    "a copied Beast Bag evaded duplicate-recovery identity");
            // ensureIdentity gives a new bag its own id, different from the first bag's, so the
            // two are not the same artifact.
            ItemStack independentBag = new ItemStack(ModItems.BEAST_BAG.get());
            helper.assertTrue(BeastBagItemData.ensureIdentity(independentBag, owner)
                            .filter(identity -> !identity.equals(bagId)).isPresent()
                            && !soulbound.sameArtifact(bag, independentBag),
                    "two legitimately crafted Beast Bags shared one recovery identity");
            // The duplicate has a new capsule id and bond id but reuses the first record's beast
            // id; the bag has to refuse it.
            BeastBagStorageData.CapsuleRecord first = records.getFirst();
            BeastBagStorageData.CapsuleRecord mirrorDuplicate = new BeastBagStorageData.CapsuleRecord(
                    UUID.randomUUID().toString(), owner.toString(),
                    first.beastId(), UUID.randomUUID().toString(), first.species(),
                    "Copied Beast", first.entityData(), 100L);
            helper.assertTrue(!BeastBagItemData.add(bag, owner, mirrorDuplicate),
                    "item mirror accepted a duplicate beast identity");
            // isCanonical holds for the real owner with all four capsules in storage, and fails
            // for a random UUID.
            helper.assertTrue(soulbound.isCanonical(helper.getLevel().getServer(), bag, owner)
                            && !soulbound.isCanonical(helper.getLevel().getServer(), bag, UUID.randomUUID()),
                    "soulbound recovery accepted the wrong owner or rejected canonical multi-capsule storage");
            // Each of the three records shares only one id with the first record: capsule, then
            // beast, then bond. This isolates each duplicate index and the result it returns.
            helper.assertTrue(storage.store(new BeastBagStorageData.CapsuleRecord(
                            first.capsuleId(), owner.toString(), UUID.randomUUID().toString(),
                            UUID.randomUUID().toString(), first.species(), "Duplicate Capsule",
                            first.entityData(), 101L))
                            == BeastBagStorageData.StoreResult.DUPLICATE_CAPSULE
                            && storage.store(new BeastBagStorageData.CapsuleRecord(
                            UUID.randomUUID().toString(), owner.toString(), first.beastId(),
                            UUID.randomUUID().toString(), first.species(), "Duplicate Beast",
                            first.entityData(), 102L))
                            == BeastBagStorageData.StoreResult.BEAST_ALREADY_STORED
                            && storage.store(new BeastBagStorageData.CapsuleRecord(
                            UUID.randomUUID().toString(), owner.toString(),
                            UUID.randomUUID().toString(), first.bondId(), first.species(),
                            "Duplicate Bond", first.entityData(), 103L))
                            == BeastBagStorageData.StoreResult.BOND_ALREADY_STORED,
                    "canonical Beast Bag anti-duplication indexes regressed");
        } finally {
            // Each record is removed with its full set of ids, so cleanup touches only the
            // capsules this test stored.
            for (BeastBagStorageData.CapsuleRecord record : records) {
                storage.removeExact(record.capsuleUuid(), owner, record.beastUuid(), record.bondUuid());
            }
        }
        helper.succeed();
    }

    /**
     * Builds a capsule record with new random capsule, beast and bond ids for the given owner, so
     * every call gives a unique record unless the caller changes ids.
     */
    private static BeastBagStorageData.CapsuleRecord capsule(UUID owner,
            BeastTamingProfiles.Species species,
            int marker) {
        CompoundTag entityData = new CompoundTag();
        // The entity tag holds only the species id and the marker, which keeps each record
        // distinct without needing a real entity.
        entityData.putString("id", species.id());
        entityData.putInt("test_marker", marker);
        // The marker, floored at zero, is also passed as the final numeric field; a marker of 99
        // gives 99.
        return new BeastBagStorageData.CapsuleRecord(UUID.randomUUID().toString(),
                owner.toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                species.id(), "Slot " + marker + " " + species.path(), entityData, Math.max(0, marker));
    }

    /**
     * Places owner, boar, two zombies and a cow on one row along x at z=8, then checks which
     * target selectCombatTarget picks for each bond mode, for a juvenile, for Koi, at range and
     * against a player.
     */
    private static void verifyCompanionTargeting(GameTestHelper helper) {
        FakePlayer owner = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "target-keeper-test"));
        // Realm 2 gives capacity 4, matching the capacity argument passed to ledger.add below.
        MartialData.get(owner).realm = 2;
        BlockPos ownerPos = helper.absolutePos(new BlockPos(2, 2, 8));
        owner.setPos(ownerPos.getX() + 0.5, ownerPos.getY(), ownerPos.getZ() + 0.5);
        // The boar is cast to SpiritBeastEntity here, and the cast happens before the null check
        // that follows.
        SpiritBeastEntity companion = (SpiritBeastEntity) BeastTamingProfiles.Species.SPIRIT_BOAR.entityType()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(companion != null, "combat companion failed to instantiate");
        setCentered(companion, helper.absolutePos(new BlockPos(3, 2, 8)));
        BeastBondLedgerData ledger = BeastBondLedgerData.get(helper.getLevel().getServer());
        long now = helper.getLevel().getServer().overworld().getGameTime();
        UUID bondId = UUID.randomUUID();
        helper.assertTrue(ledger.add(owner.getUUID(), companion.getUUID(), bondId,
                        BeastTamingProfiles.Species.SPIRIT_BOAR, "Target Boar",
                        helper.getLevel().dimension().identifier().toString(),
                        companion.blockPosition(), now, 0, 4).success(),
                "targeting companion bond was rejected");
        // Follow is the default mode after bondedTo. The test switches to other modes and then
        // back to this state.
        BeastBondState follow = BeastBondState.UNBOUND.bondedTo(bondId, owner.getUUID(), now);
        companion.setData(ModAttachments.BEAST_BOND, follow);
        helper.getLevel().addFreshEntity(companion);

        Mob nearest = EntityTypes.ZOMBIE.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob lockedFarther = EntityTypes.ZOMBIE.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        LivingEntity passive = EntityTypes.COW.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(nearest != null && lockedFarther != null && passive != null,
                "targeting candidates failed to instantiate");
        // Distances from the owner at x=2: cow at x=4, nearest zombie at x=5 and locked zombie at
        // x=8. The cow is closer but must be passed over as not hostile.
        setCentered(nearest, helper.absolutePos(new BlockPos(5, 2, 8)));
        setCentered(lockedFarther, helper.absolutePos(new BlockPos(8, 2, 8)));
        setCentered(passive, helper.absolutePos(new BlockPos(4, 2, 8)));
        helper.getLevel().addFreshEntity(nearest);
        helper.getLevel().addFreshEntity(lockedFarther);
        helper.getLevel().addFreshEntity(passive);

        // A valid lock wins over distance: the zombie 6 blocks away is chosen over the one 3
        // blocks away.
        helper.assertTrue(BeastTamingService.selectCombatTarget(companion, owner, lockedFarther) == lockedFarther,
                "valid farther Qi Sense lock did not outrank nearer hostile");
        // Without a lock the closest hostile to the owner is chosen, which skips the cow even
        // though it is closer.
        helper.assertTrue(BeastTamingService.selectCombatTarget(companion, owner, null) == nearest,
                "nearest loaded hostile to owner was not selected");
        // STAY and PASSIVE both refuse a target, even a valid lock. Their anchor arguments are
        // left empty and zero.
        companion.setData(ModAttachments.BEAST_BOND, follow.withMode(BeastBondState.Mode.STAY, "", 0L));
        helper.assertTrue(BeastTamingService.selectCombatTarget(companion, owner, lockedFarther) == null,
                "Stay companion acquired a target");
        companion.setData(ModAttachments.BEAST_BOND, follow.withMode(BeastBondState.Mode.PASSIVE, "", 0L));
        helper.assertTrue(BeastTamingService.selectCombatTarget(companion, owner, lockedFarther) == null,
                "Passive companion acquired a target");
        // A juvenile state with the same bond id and random parents also refuses a target, even
        // with a lock.
        BeastBondState juvenile = BeastBondState.bondedJuvenile(bondId, owner.getUUID(),
                UUID.randomUUID(), UUID.randomUUID(), 1, now);
        companion.setData(ModAttachments.BEAST_BOND, juvenile);
        helper.assertTrue(BeastTamingService.selectCombatTarget(companion, owner, lockedFarther) == null,
                "juvenile companion acquired a target");
        // Guard mode is anchored to the companion's current dimension and packed block position,
        // and picks the nearby zombie with no lock given.
        BeastBondState guard = follow.withMode(BeastBondState.Mode.GUARD,
                helper.getLevel().dimension().identifier().toString(), companion.blockPosition().asLong());
        companion.setData(ModAttachments.BEAST_BOND, guard);
        helper.assertTrue(BeastTamingService.selectCombatTarget(companion, owner, null) == nearest,
                "Guard companion failed to acquire a nearby hostile");
        // Restores follow mode so the range and player checks below test only distance and target
        // type.
        companion.setData(ModAttachments.BEAST_BOND, follow);

        // This Koi is bonded only through its attachment and never enters the level or the ledger;
        // it must refuse a target because it is a non-combat species.
        net.minecraft.world.entity.Mob koi = (net.minecraft.world.entity.Mob)
                BeastTamingProfiles.Species.SPIRIT_KOI.entityType().create(
                        helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(koi != null, "non-combat Koi failed to instantiate");
        koi.setData(ModAttachments.BEAST_BOND,
                BeastBondState.UNBOUND.bondedTo(UUID.randomUUID(), owner.getUUID(), now));
        helper.assertTrue(BeastTamingService.selectCombatTarget(koi, owner, lockedFarther) == null,
                "non-combat Spirit Koi acquired a target");
        // The two nearer zombies are removed so the out-of-range zombie is the only hostile left
        // for the range check.
        koi.discard();
        nearest.discard();
        lockedFarther.discard();

        Mob beyondRange = EntityTypes.ZOMBIE.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(beyondRange != null, "out-of-range hostile failed to instantiate");
        // The zombie stands 33 blocks along x from the owner, one block beyond the 32-block limit
        // named in the message.
        beyondRange.setPos(owner.getX() + 33.0, owner.getY(), owner.getZ());
        helper.getLevel().addFreshEntity(beyondRange);
        helper.assertTrue(BeastTamingService.selectCombatTarget(companion, owner, beyondRange) == null,
                "companion accepted a target beyond 32 blocks of owner");
        // The second fake player is never added to the level; it is passed only as a lock to show
        // players are never accepted as targets.
        FakePlayer otherOwner = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "other-keeper-test"));
        helper.assertTrue(BeastTamingService.selectCombatTarget(companion, owner, otherOwner) == null,
                "companion accepted a player target");
        // The companion's bond leaves the ledger before its entity is discarded; the cow and the
        // far zombie are discarded too.
        ledger.removeExact(owner.getUUID(), companion.getUUID(), bondId);
        companion.discard();
        beyondRange.discard();
        passive.discard();
        helper.succeed();
    }

    /**
     * Every registry and structure id in this class uses the martialarts namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }

    /**
     * Puts the entity at the horizontal centre of the block with its feet at the block's bottom;
     * for example block (3,2,1) becomes (3.5, 2.0, 1.5).
     */
    private static void setCentered(LivingEntity entity, BlockPos pos) {
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}
