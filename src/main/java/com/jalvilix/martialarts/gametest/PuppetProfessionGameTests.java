/*
 * Registers and runs two game tests for puppet professions, using the same deferred-register and
 * event-listener wiring with one shared environment. The gardening test walks the seed-to-crop
 * table, crop tiers, grade radii and scan size. It then raises a fake player's puppetry practice
 * and realm in stages, checking after each stage which crop tiers unlock and how many custodians
 * can be bound. The fuel test fills a small cargo list with four spirit-stone sizes and checks
 * which stone chooseFuel picks for several stored amounts. Both tests only read static rules or
 * per-player data, so they need no blocks placed.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.SpiritCropBlock;
import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.entity.puppet.PuppetFormationCustodian;
import com.jalvilix.martialarts.entity.puppet.PuppetGardening;
import com.jalvilix.martialarts.entity.puppet.PuppetGrade;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SpiritSeedItem;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Deterministic test coverage for Puppet gardening progression and custodian fuel selection. */
public final class PuppetProfessionGameTests {
    /**
     * Collects the two test functions for the game's test-function registry. Like the disc tests,
     * nothing is registered until register attaches this to the mod bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * Each supplier returns a method reference, and registerTests reuses the holder's key, tying
     * each test id to its function.
     */
    public static final DeferredHolder<
            Consumer<GameTestHelper>, Consumer<GameTestHelper>> GARDEN_PROGRESSION =
            TEST_FUNCTIONS.register("puppet_garden_progression",
                    () -> PuppetProfessionGameTests::verifyGardenProgression);
    public static final DeferredHolder<
            Consumer<GameTestHelper>, Consumer<GameTestHelper>> CUSTODIAN_FUEL =
            TEST_FUNCTIONS.register("puppet_custodian_fuel",
                    () -> PuppetProfessionGameTests::verifyCustodianFuel);

    private PuppetProfessionGameTests() {}

    /**
     * Call once with the mod event bus during setup. The deferred register must be attached for
     * the function keys to resolve, and the listener adds both tests when the framework collects
     * them.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(PuppetProfessionGameTests::registerTests);
    }

    /**
     * One empty AllOf environment, which applies no setup, is registered once and shared by both
     * tests.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("puppet_profession_environment"),
                new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
        event.registerTest(id("puppet_garden_progression"), instance(GARDEN_PROGRESSION, environment));
        event.registerTest(id("puppet_custodian_fuel"), instance(CUSTODIAN_FUEL, environment));
    }

    /**
     * Builds each test instance from the same TestData, so both tests differ only in the function
     * key they run. dojo_tiger is passed as the structure id.
     */
    private static FunctionGameTestInstance instance(
            DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function,
            Holder<TestEnvironmentDefinition<?>> environment) {
        return new FunctionGameTestInstance(function.getKey(), new TestData(
                environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE,
                false, 1, 1, false, 0));
    }

    /**
     * The crop and seed lists are index-aligned: entry i of seeds must map to entry i of crops.
     * Reordering one list without the other fails the mapping assertion.
     */
    private static void verifyGardenProgression(GameTestHelper helper) {
        List<SpiritCropBlock> crops = List.of(
                ModBlocks.COMMON_RICE.get(), ModBlocks.SPIRIT_RICE.get(),
                ModBlocks.HEAVENLY_RICE.get(), ModBlocks.GINSENG.get(),
                ModBlocks.IRON_BARK_ROOT.get(), ModBlocks.CLOUD_LOTUS.get(),
                ModBlocks.MOONDEW_ORCHID.get(), ModBlocks.EMBERHEART_BLOOM.get(),
                ModBlocks.STARVEIN_FERN.get());
        List<SpiritSeedItem> seeds = List.of(
                ModItems.COMMON_RICE_SEEDS.get(), ModItems.SPIRIT_RICE_SEEDS.get(),
                ModItems.HEAVENLY_RICE_SEEDS.get(), ModItems.GINSENG_SEEDS.get(),
                ModItems.IRON_BARK_ROOT_SEEDS.get(), ModItems.CLOUD_LOTUS_SEEDS.get(),
                ModItems.MOONDEW_ORCHID_SEEDS.get(), ModItems.EMBERHEART_BLOOM_SEEDS.get(),
                ModItems.STARVEIN_FERN_SEEDS.get());
        // For each of the nine pairs, this checks that the crop's default state is supported and
        // that cropForSeed returns the same block instance, compared by reference.
        for (int i = 0; i < crops.size(); i++) {
            helper.assertTrue(PuppetGardening.isSupportedCrop(crops.get(i).defaultBlockState()),
                    "missing supported crop " + BuiltInRegistries.BLOCK.getKey(crops.get(i)));
            helper.assertTrue(PuppetGardening.cropForSeed(seeds.get(i)) == crops.get(i),
                    "seed/crop mapping mismatch for "
                            + BuiltInRegistries.ITEM.getKey(seeds.get(i)));
        }

        // Tiers are 0, 1 or 2. unlocked later gates crops by these same tier numbers.
        helper.assertValueEqual(PuppetGardening.tier(
                ModBlocks.COMMON_RICE.get().defaultBlockState()), 0, "Common Rice tier");
        helper.assertValueEqual(PuppetGardening.tier(
                ModBlocks.IRON_BARK_ROOT.get().defaultBlockState()), 1, "Iron Bark Root tier");
        helper.assertValueEqual(PuppetGardening.tier(
                ModBlocks.CLOUD_LOTUS.get().defaultBlockState()), 2, "Cloud Lotus tier");
        helper.assertValueEqual(PuppetGardening.tier(
                ModBlocks.MOONDEW_ORCHID.get().defaultBlockState()), 1, "Moondew Orchid tier");
        helper.assertValueEqual(PuppetGardening.tier(
                ModBlocks.EMBERHEART_BLOOM.get().defaultBlockState()), 1, "Emberheart Bloom tier");
        helper.assertValueEqual(PuppetGardening.tier(
                ModBlocks.STARVEIN_FERN.get().defaultBlockState()), 2, "Starvein Fern tier");

        // Radii rise with grade: 8, 12, 16, 24 and 32 blocks.
        helper.assertValueEqual(PuppetGardening.radius(PuppetGrade.TRAINING),
                8, "Training garden radius");
        helper.assertValueEqual(PuppetGardening.radius(PuppetGrade.SPIRIT_IRON),
                12, "Spirit Iron garden radius");
        helper.assertValueEqual(PuppetGardening.radius(PuppetGrade.MYTHRIL),
                16, "Mythril garden radius");
        helper.assertValueEqual(PuppetGardening.radius(PuppetGrade.ADAMANTINE_CORE),
                24, "Adamantine garden radius");
        helper.assertValueEqual(PuppetGardening.radius(PuppetGrade.EMPYREAN_NASCENT),
                32, "Empyrean garden radius");
        // 4,225 = (2 × 32 + 1)², a 65 by 65 square centred on the puppet at the largest radius.
        // This bounds the work of one full scan.
        helper.assertValueEqual(PuppetGardening.cellCount(32), 4_225,
                "Maximum garden scan is a bounded 65x65 plot");

        // A fresh profile with a random UUID starts with no practice and realm 0, so the entry
        // checks see base progression.
        FakePlayer owner = new FakePlayer(helper.getLevel(), new GameProfile(
                UUID.randomUUID(), "puppet-garden-test"));
        helper.assertTrue(PuppetGardening.unlocked(owner, 0),
                "common Steward crops must be available at entry");
        helper.assertTrue(!PuppetGardening.unlocked(owner, 1)
                        && !PuppetGardening.unlocked(owner, 2),
                "advanced Steward crops must remain progression-gated at entry");
        helper.assertValueEqual(PuppetFormationCustodian.bindingCap(owner), 1,
                "Entry custodian cap");
        // The practice awards add up: 225, then 900, then 2,025 in total. Each award is made
        // together with a realm increase, so these checks confirm the combined thresholds, not
        // each requirement on its own.
        CraftPathData.get(owner).awardPuppetryPractice(225);
        MartialData.get(owner).realm = 1;
        // At this stage tier 1 must unlock while tier 2 stays locked, and the custodian cap rises
        // from 1 to 2.
        helper.assertTrue(PuppetGardening.unlocked(owner, 1)
                        && !PuppetGardening.unlocked(owner, 2),
                "Realm 1/mastery 25 must unlock only advanced Steward crops");
        helper.assertValueEqual(PuppetFormationCustodian.bindingCap(owner), 2,
                "Realm 1 custodian cap");
        CraftPathData.get(owner).awardPuppetryPractice(675);
        MartialData.get(owner).realm = 2;
        helper.assertTrue(PuppetGardening.unlocked(owner, 2),
                "Realm 2/mastery 60 must unlock celestial Steward crops");
        helper.assertValueEqual(PuppetFormationCustodian.bindingCap(owner), 3,
                "Realm 2 custodian cap");
        // The last stage only checks that the custodian cap reaches 4. It makes no further crop
        // assertions.
        CraftPathData.get(owner).awardPuppetryPractice(1125);
        MartialData.get(owner).realm = 3;
        helper.assertValueEqual(PuppetFormationCustodian.bindingCap(owner), 4,
                "Realm 3 custodian cap");
        helper.succeed();
    }

    private static void verifyCustodianFuel(GameTestHelper helper) {
        // Nine slots: the first four hold one stone each, from Low to Top, and the rest stay
        // EMPTY, so chooseFuel has to skip empty slots.
        NonNullList<ItemStack> cargo = NonNullList.withSize(9, ItemStack.EMPTY);
        cargo.set(0, new ItemStack(ModItems.SPIRIT_STONE_LOW.get()));
        cargo.set(1, new ItemStack(ModItems.SPIRIT_STONE_MEDIUM.get()));
        cargo.set(2, new ItemStack(ModItems.SPIRIT_STONE_HIGH.get()));
        cargo.set(3, new ItemStack(ModItems.SPIRIT_STONE_TOP.get()));

        // Stone values are 6,000 (Low), 24,000 (Medium), 72,000 (High) and 144,000 (Top). An empty
        // core takes the Top stone whole.
        helper.assertValueEqual(PuppetFormationCustodian.chooseFuel(
                        cargo, 0).value(), 144_000, "empty core accepts Top stone");
        // Taking 144,000 as the room an empty core offers, the expected picks follow the largest
        // stone that still fits: 1 stored leaves 143,999 (High), 80,000 leaves 64,000 (Medium),
        // and 130,000 leaves 14,000 (Low).
        helper.assertValueEqual(PuppetFormationCustodian.chooseFuel(
                        cargo, 1).value(), 72_000, "nonempty core refuses a Top stone that cannot fully fit");
        helper.assertValueEqual(PuppetFormationCustodian.chooseFuel(
                        cargo, 80_000).value(), 24_000, "remaining capacity chooses Medium stone");
        helper.assertValueEqual(PuppetFormationCustodian.chooseFuel(
                        cargo, 130_000).value(), 6_000, "small remaining capacity chooses Low stone");
        // At 140,000 stored, even the 6,000 Low stone would exceed the room left, so no fuel may
        // be chosen.
        helper.assertTrue(!PuppetFormationCustodian.chooseFuel(
                        cargo, 140_000).present(), "no partial-value stone may be consumed");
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
