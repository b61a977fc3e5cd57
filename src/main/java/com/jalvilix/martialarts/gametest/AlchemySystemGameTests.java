/*
 * Registers a single server game test and runs a fixed set of checks on the alchemy content.
 * `register` adds the deferred test-function registry and a listener to the mod bus. When the bus
 * fires `RegisterGameTestsEvent`, that listener creates an empty environment and binds a test
 * instance to the function's registry key. `verifyContracts` then checks formation data,
 * spiritual-flame stats, pill formulas, furnace slot rules, gardening tiers and merchant order. It
 * finishes in one call and reaches `succeed` only if every earlier assertion held.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.SpiritualFlameTemperament;
import com.jalvilix.martialarts.block.WildSpiritualFlameBlock;
import com.jalvilix.martialarts.block.entity.PillFurnaceBlockEntity;
import com.jalvilix.martialarts.block.entity.PillRecipes;
import com.jalvilix.martialarts.core.MerchantCatalog;
import com.jalvilix.martialarts.entity.puppet.PuppetGardening;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SpiritualFlameItem;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AlchemySystemGameTests {
    /**
     * Entries added here exist only once this register is attached to the mod event bus in
     * `register`. Entries go into the vanilla test-function registry under the martialarts
     * namespace.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(
            BuiltInRegistries.TEST_FUNCTION,
            "martialarts"
    );
    /**
     * `registerTests` refers to this holder only through `getKey()`. The supplier simply hands
     * back the `verifyContracts` method reference.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> ALCHEMY_CONTRACTS =
            TEST_FUNCTIONS.register("alchemy_system_contracts", () -> AlchemySystemGameTests::verifyContracts);

    private AlchemySystemGameTests() {
    }

    /**
     * Must run on the mod event bus during mod construction, before `RegisterGameTestsEvent`
     * fires. Otherwise neither the function nor the test is registered.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(AlchemySystemGameTests::registerTests);
    }

    /**
     * The environment is registered first because the `TestData` below takes the handle it
     * returns. An `AllOf` with no members combines nothing, so the test runs in the level as it
     * is.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(
                id("alchemy_system_environment"),
                new TestEnvironmentDefinition.AllOf());
        // The test id matches the function id, and the instance borrows the `dojo_tiger` structure
        // with no rotation.
        event.registerTest(
                id("alchemy_system_contracts"),
                new FunctionGameTestInstance(
                        ALCHEMY_CONTRACTS.getKey(),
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
                                0)));
    }

    /**
     * Each `assert*` call throws on mismatch and ends the test, so the checks are ordered roughly
     * from cheapest data lookups to object construction.
     */
    private static void verifyContracts(GameTestHelper helper) {
        // Pinning the ordinal at 11 makes any constant inserted ahead of `EARTH_FIRE` fail here.
        helper.assertValueEqual(FormationType.EARTH_FIRE.ordinal(), 11, "append-only Earth-Fire ordinal");
        helper.assertValueEqual(FormationType.EARTH_FIRE.nodes().size(), 16, "Earth-Fire trace count");
        helper.assertValueEqual(FormationType.EARTH_FIRE.effectRadius(), 8, "Earth-Fire workshop radius");
        // `List.equals` is order- and length-sensitive, so an extra prerequisite or a different
        // one both fail.
        helper.assertTrue(
                FormationType.EARTH_FIRE.prerequisites().equals(
                        java.util.List.of(FormationType.SPIRIT_GATHERING)),
                "Earth-Fire must branch from Spirit Gathering instead of an appended ordinal");

        SpiritualFlameItem calm = ModItems.STILLWATER_MOON_FLAME.get();
        SpiritualFlameItem balanced = ModItems.EARTHHEART_FLAME.get();
        SpiritualFlameItem violent = ModItems.VERMILION_TRIBULATION_FLAME.get();
        // Each flame's two powers sum to 2000. Calm leans 1250 toward alchemy, violent 1250 toward
        // forging, and balanced sits at 1000/1000.
        helper.assertTrue(
                calm.alchemyPower() == 1250 && calm.forgingPower() == 750
                        && balanced.alchemyPower() == 1000 && balanced.forgingPower() == 1000
                        && violent.alchemyPower() == 750 && violent.forgingPower() == 1250,
                "spiritual-flame temperament lost its calm/balanced/violent tradeoff");
        // Checks only the block's default state, not a placed block.
        helper.assertValueEqual(
                ModBlocks.WILD_SPIRITUAL_FLAME.get()
                        .defaultBlockState().getValue(WildSpiritualFlameBlock.TEMPERAMENT),
                SpiritualFlameTemperament.CALM,
                "wild spiritual flames need a stable calm default state");

        // `find` takes four stacks in role order, and this order must yield the Meridian Renewal
        // Pill.
        PillRecipes.Formula renewal = PillRecipes.find(
                new net.minecraft.world.item.ItemStack(ModItems.MOONDEW_ORCHID_MATURE.get()),
                new net.minecraft.world.item.ItemStack(ModItems.GINSENG_MATURE.get()),
                new net.minecraft.world.item.ItemStack(Items.HONEYCOMB),
                new net.minecraft.world.item.ItemStack(ModItems.SPIRIT_ESSENCE.get()));
        // The same four items with the first two swapped must return null, which shows that
        // matching depends on position, not just the set of ingredients.
        PillRecipes.Formula wrongOrder = PillRecipes.find(
                new net.minecraft.world.item.ItemStack(ModItems.GINSENG_MATURE.get()),
                new net.minecraft.world.item.ItemStack(ModItems.MOONDEW_ORCHID_MATURE.get()),
                new net.minecraft.world.item.ItemStack(Items.HONEYCOMB),
                new net.minecraft.world.item.ItemStack(ModItems.SPIRIT_ESSENCE.get()));
        // The formula count must be exactly 15, so adding or removing a formula fails along with
        // the two lookups.
        helper.assertTrue(
                PillRecipes.formulas().size() == 15
                        && renewal != null
                        && renewal.resultStack().is(ModItems.MERIDIAN_RENEWAL_PILL.get())
                        && wrongOrder == null,
                "alchemy is no longer a strict fifteen-formula four-role system");

        // The block entity is built directly at the test origin's absolute position and never
        // placed in the level. Only its container rules are examined.
        PillFurnaceBlockEntity furnace = new PillFurnaceBlockEntity(
                helper.absolutePos(BlockPos.ZERO),
                ModBlocks.PILL_FURNACE.get().defaultBlockState());
        helper.assertValueEqual(furnace.getContainerSize(), 6, "pill furnace slot count");
        // Slot index 2 must reject coal yet accept an Earthheart Flame item.
        helper.assertTrue(
                !furnace.canPlaceItem(2, new net.minecraft.world.item.ItemStack(Items.COAL))
                        && furnace.canPlaceItem(2,
                        new net.minecraft.world.item.ItemStack(ModItems.EARTHHEART_FLAME.get())),
                "coal must remain nonfunctional while bound flames fit the heat slot");

        // Both the Moondew Orchid and the Emberheart Bloom must report tier 1, and the Starvein
        // Fern tier 2, each read from its block's default state.
        helper.assertTrue(
                PuppetGardening.tier(ModBlocks.MOONDEW_ORCHID.get().defaultBlockState()) == 1
                        && PuppetGardening.tier(ModBlocks.EMBERHEART_BLOOM.get().defaultBlockState()) == 1
                        && PuppetGardening.tier(ModBlocks.STARVEIN_FERN.get().defaultBlockState()) == 2,
                "Five-Grain Stewards lost the new herb progression tiers");
        // Beyond the relative order of the three entries, `FORMATION_MANUAL` must be the last
        // constant. Any new constant appended after it therefore fails this check as well.
        helper.assertTrue(
                MerchantCatalog.BUY_MATURE_STARVEIN.ordinal() < MerchantCatalog.ALCHEMISTS_JOURNAL.ordinal()
                        && MerchantCatalog.ALCHEMISTS_JOURNAL.ordinal() < MerchantCatalog.FORMATION_MANUAL.ordinal()
                        && MerchantCatalog.values()[MerchantCatalog.values().length - 1]
                        == MerchantCatalog.FORMATION_MANUAL,
                "alchemy orders, journal, and later merchant wares must remain append-only");

        helper.succeed();
    }

    /**
     * Every id in these tests is built in the martialarts namespace through this helper.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
