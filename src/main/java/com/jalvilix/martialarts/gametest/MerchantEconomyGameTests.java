/*
 * Registers one NeoForge game test that checks every MerchantCatalog row for positive counts,
 * prices and stock, then pins specific rows: enum order, modest new wares, which items the
 * purchase orders accept, exact purchase prices, MerchantEntity's market scaling and one
 * MerchantOfferDomain offer. The register method must be called with the mod event bus. It
 * attaches the deferred TEST_FUNCTIONS register so MERCHANT_ECONOMY_CONTRACTS resolves. It also
 * adds a listener that, on RegisterGameTestsEvent, registers an environment and a test instance
 * pointing at that function's key. Each GameTestHelper assertion throws on failure, so the test
 * succeeds only if every check passes.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.MerchantCatalog;
import com.jalvilix.martialarts.core.MerchantKind;
import com.jalvilix.martialarts.core.MerchantOfferDomain;
import com.jalvilix.martialarts.entity.MerchantEntity;
import com.jalvilix.martialarts.item.ModItems;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Contracts for the merchant catalog and economy. */
public final class MerchantEconomyGameTests {
    /**
     * Holds test functions under the "martialarts" namespace; entries reach
     * BuiltInRegistries.TEST_FUNCTION only once this register is attached to the bus in register.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * Registers verifyContracts as "merchant_economy_contracts"; registerTests passes this
     * holder's key to the test instance, so the test and its function share one identity.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            MERCHANT_ECONOMY_CONTRACTS = TEST_FUNCTIONS.register(
                    "merchant_economy_contracts",
                    () -> MerchantEconomyGameTests::verifyContracts);

    private MerchantEconomyGameTests() {
    }

    /**
     * Both steps are needed: without the first, MERCHANT_ECONOMY_CONTRACTS has no registry entry
     * for the test instance to point at, and without the second no test is created.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(MerchantEconomyGameTests::registerTests);
    }

    /**
     * Registers an AllOf environment built with no member definitions, then a single test bound to
     * the dojo_tiger structure id; the remaining TestData arguments are passed through as
     * literals.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("merchant_economy_environment"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("merchant_economy_contracts"), new FunctionGameTestInstance(
                MERCHANT_ECONOMY_CONTRACTS.getKey(), new TestData(environment,
                        id("dojo_tiger"), 40, 0, true, Rotation.NONE, false, 1, 1,
                        false, 0)));
    }

    private static void verifyContracts(GameTestHelper helper) {
        // Every row, whether sold or bought, needs positive count, price and daily stock and a
        // stock chance in (0, 1]. Rows the merchant buys must also have a chance below 1 and at
        // most 3 per day, so they show up only on some days.
        for (MerchantCatalog offer : MerchantCatalog.values()) {
            helper.assertTrue(offer.count() > 0 && offer.priceCopper() > 0
                            && offer.dailyStock() > 0,
                    "merchant offer has a non-positive count, price, or stock: "
                            + offer.name());
            helper.assertTrue(offer.stockChance() > 0.0f && offer.stockChance() <= 1.0f,
                    "merchant offer has an invalid stock chance: " + offer.name());
            if (offer.merchantBuys()) {
                helper.assertTrue(offer.stockChance() < 1.0f && offer.dailyStock() <= 3,
                        "purchase orders must rotate with finite daily demand: "
                                + offer.name());
            }
        }
        // These two checks fix enum order, which the messages treat as saved identity:
        // TRAVEL_TORCHES must follow BUY_EMPYREAN_ALLOY, and BUY_LESSER_BEAST_MEATS must follow
        // TEMPLE_ROOF_BUNDLE, so new rows go after existing ones rather than shifting their
        // ordinals.
        helper.assertTrue(MerchantCatalog.BUY_EMPYREAN_ALLOY.ordinal()
                        < MerchantCatalog.TRAVEL_TORCHES.ordinal(),
                "expanded wares must stay appended after the saved legacy catalog");
        helper.assertTrue(MerchantCatalog.TEMPLE_ROOF_BUNDLE.ordinal()
                        < MerchantCatalog.BUY_LESSER_BEAST_MEATS.ordinal(),
                "new purchase orders must remain appended after the new modest wares");
        // Eight wares must each be a sale rather than a purchase, cost at most 36 copper, stock at
        // most 2 per day and avoid every item that assertNotForbiddenRetail rejects.
        MerchantCatalog[] modestWares = {
                MerchantCatalog.TRAVEL_TORCHES, MerchantCatalog.CAMP_COAL,
                MerchantCatalog.PAPER_BUNDLE, MerchantCatalog.LEATHER_BUNDLE,
                MerchantCatalog.COOKED_BOAR_RATIONS,
                MerchantCatalog.VERMILION_LUMBER_BUNDLE,
                MerchantCatalog.RICE_PAPER_BUNDLE,
                MerchantCatalog.TEMPLE_ROOF_BUNDLE
        };
        for (MerchantCatalog offer : modestWares) {
            helper.assertTrue(!offer.merchantBuys() && offer.priceCopper() <= 36
                            && offer.dailyStock() <= 2,
                    "new merchant wares stopped being modest and bounded: "
                            + offer.name());
            assertNotForbiddenRetail(helper, offer.item(), offer.name());
        }
        // Each family order is checked with positive and negative items. The common order takes
        // the dire wolf fang and moon jelly gel but not the azure dragon scale. The signature
        // order takes that scale and the kun baleen but not the spirit boar tusk, so the two
        // families are tested against each other.
        helper.assertTrue(MerchantCatalog.BUY_COMMON_BEAST_MATERIALS.accepts(
                        new ItemStack(ModItems.DIRE_WOLF_FANG.get()))
                        && MerchantCatalog.BUY_COMMON_BEAST_MATERIALS.accepts(
                        new ItemStack(ModItems.MOON_JELLY_GEL.get()))
                        && !MerchantCatalog.BUY_COMMON_BEAST_MATERIALS.accepts(
                        new ItemStack(ModItems.AZURE_DRAGON_SCALE.get())),
                "common beast-material family order accepts the wrong tag members");
        helper.assertTrue(MerchantCatalog.BUY_SIGNATURE_BEAST_MATERIALS.accepts(
                        new ItemStack(ModItems.AZURE_DRAGON_SCALE.get()))
                        && MerchantCatalog.BUY_SIGNATURE_BEAST_MATERIALS.accepts(
                        new ItemStack(ModItems.KUN_BALEEN.get()))
                        && !MerchantCatalog.BUY_SIGNATURE_BEAST_MATERIALS.accepts(
                        new ItemStack(ModItems.SPIRIT_BOAR_TUSK.get())),
                "signature beast-material family order accepts the wrong tag members");
        helper.assertTrue(MerchantCatalog.BUY_LESSER_BEAST_MEATS.accepts(
                        new ItemStack(ModItems.SPIRIT_BOAR_MEAT.get()))
                        && MerchantCatalog.BUY_PRIMAL_BEAST_MEATS.accepts(
                        new ItemStack(ModItems.FLOOD_DRAGON_MEAT.get())),
                "species-named meat orders do not honor their family tags");
        // Exact copper for five purchase orders; the messages call each one third of a matching
        // quest, so 9 corresponds to 27 and 81 to 243.
        helper.assertValueEqual(MerchantCatalog.BUY_LESSER_BEAST_MEATS.priceCopper(),
                9, "lesser-meat order copper (one third of matching quest)");
        helper.assertValueEqual(MerchantCatalog.BUY_PRIMAL_BEAST_MEATS.priceCopper(),
                81, "primal-meat order copper (one third of matching quest)");
        helper.assertValueEqual(MerchantCatalog.BUY_SPIRIT_IRON.priceCopper(), 27,
                "spirit-iron order copper (one third of matching quest)");
        helper.assertValueEqual(MerchantCatalog.BUY_MYTHRIL.priceCopper(), 81,
                "mythril order copper (one third of matching quest)");
        helper.assertValueEqual(MerchantCatalog.BUY_SPIRIT_ESSENCE.priceCopper(), 81,
                "spirit-essence order copper (one third of matching quest)");
        // The signature order gets only bounds: price at least 108 copper and stock chance at most
        // 0.12.
        helper.assertTrue(MerchantCatalog.BUY_SIGNATURE_BEAST_MATERIALS.priceCopper()
                        >= 108 && MerchantCatalog.BUY_SIGNATURE_BEAST_MATERIALS
                        .stockChance() <= 0.12f,
                "signature beast materials are not valuable or sufficiently bounded");
        // STORAGE_RING_LOW and the two seed rows must be classed as rare retail. For the ring, the
        // market then allows a daily stock of 1 and a chance of 0.07 / 4 = 0.0175, compared within
        // 1e-5 to absorb float rounding. Per the message, eight brokers give 8 × 0.0175 = 0.14,
        // twice 0.07.
        helper.assertTrue(MerchantEntity.isRareRetail(MerchantCatalog.STORAGE_RING_LOW)
                        && MerchantEntity.isRareRetail(
                                MerchantCatalog.HEAVENLY_RICE_SEEDS)
                        && MerchantEntity.isRareRetail(
                                MerchantCatalog.CLOUD_LOTUS_SEEDS),
                "one-off rare retail rows are not using the market access cap");
        helper.assertValueEqual(MerchantEntity.marketDailyStockFor(
                        MerchantCatalog.STORAGE_RING_LOW), 1, "rare market retail stock");
        helper.assertTrue(Math.abs(MerchantEntity.marketStockChanceFor(
                        MerchantCatalog.STORAGE_RING_LOW) - 0.07f / 4.0f) < 1e-5f,
                "eight market brokers no longer total roughly twice village rare access");
        // Non-rare rows double their catalog daily stock in the market and keep their catalog
        // chance. BREAD covers a sale and BUY_EMPYREAN_ALLOY a purchase order. The == on floats
        // passes only if marketStockChanceFor returns the catalog value unchanged.
        helper.assertValueEqual(MerchantEntity.marketDailyStockFor(
                        MerchantCatalog.BREAD), MerchantCatalog.BREAD.dailyStock() * 2,
                "ordinary market retail supply");
        helper.assertTrue(MerchantEntity.marketStockChanceFor(MerchantCatalog.BREAD)
                        == MerchantCatalog.BREAD.stockChance(),
                "ordinary market retail availability changed");
        helper.assertValueEqual(MerchantEntity.marketDailyStockFor(
                        MerchantCatalog.BUY_EMPYREAN_ALLOY),
                MerchantCatalog.BUY_EMPYREAN_ALLOY.dailyStock() * 2,
                "market purchase-order capacity");
        helper.assertTrue(MerchantEntity.marketStockChanceFor(
                        MerchantCatalog.BUY_EMPYREAN_ALLOY)
                        == MerchantCatalog.BUY_EMPYREAN_ALLOY.stockChance(),
                "market purchase-order rotation changed");
        // byId may return null; the leading null check and && short-circuit turn that into an
        // assertion failure instead of a NullPointerException on the field reads.
        MerchantOfferDomain.Offer scripture =
                MerchantOfferDomain.byId(MerchantKind.DEMONIC, "demonic.forbidden_scripture");
        helper.assertTrue(scripture != null
                        && scripture.item() == ModItems.FORBIDDEN_BLOOD_SCRIPTURE.get()
                        && !scripture.merchantBuys() && scripture.count() == 1
                        && scripture.dailyStock() == 1 && scripture.stockChance() == 0.5f
                        && scripture.priceCopper() == 144,
                "bounded demonic initiation scripture offer drifted");

        // Reached only when no earlier assertion threw.
        helper.succeed();
    }

    /**
     * Rejects eight specific items by reference comparison against the registered Item instances;
     * only the modest-wares loop calls it, passing the row name for the failure message.
     */
    private static void assertNotForbiddenRetail(GameTestHelper helper, Item item, String offerName) {
        helper.assertTrue(item != ModItems.AZURE_DRAGON_SCALE.get()
                        && item != ModItems.PHOENIX_FEATHER.get()
                        && item != ModItems.HEART_OF_THE_MOUNTAIN.get()
                        && item != ModItems.SPATIAL_SHARD.get()
                        && item != ModItems.SPIRIT_STONE_HIGH.get()
                        && item != ModItems.SPIRIT_STONE_TOP.get()
                        && item != ModItems.STARFOLD_MOTHER_COMPASS.get()
                        && item != ModItems.MYRIAD_FORMATION_DISC.get(),
                "new retail offer contains rare, boss, or legendary loot: " + offerName);
    }

    /**
     * Builds ids in the same "martialarts" namespace the deferred register uses.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
