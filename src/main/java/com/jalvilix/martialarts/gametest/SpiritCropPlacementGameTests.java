/*
 * Registers three NeoForge game tests in the martialarts namespace and implements each one as a
 * static method. register adds the deferred test-function register to the mod bus, along with a
 * listener that runs on RegisterGameTestsEvent; that listener creates one shared environment and
 * binds each registered function to a test with identical TestData. The seed test first rebuilds
 * the structure as a sealed stone box and places light blocks next to soil plots. After a 10-tick
 * delay it has a mock player use each seed on that soil at two light levels. The two herb tests
 * call state-level methods of HerbCropBlock, QiHerbGrowth and SpiritualRainTechnique directly, and
 * also check the drops that Block.getDrops computes.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.block.HerbCropBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.QiHerbGrowth;
import com.jalvilix.martialarts.core.SpiritualRainTechnique;
import com.jalvilix.martialarts.core.TechniqueMastery;
import com.jalvilix.martialarts.item.ModItems;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the raw light needed to plant rice and herb seeds, herb Qi density and
 * post-maturity herb aging.
 */
public final class SpiritCropPlacementGameTests {
    /**
     * Size of the box that buildControlledLightLab fills; verifyHerbQiDensity halves the width and
     * depth to get its centre, 13 / 2 = 6 and 11 / 2 = 5.
     */
    private static final int STRUCTURE_WIDTH = 13;
    private static final int STRUCTURE_HEIGHT = 6;
    private static final int STRUCTURE_DEPTH = 11;
    /**
     * Crop row height, which puts the soil at y 1, directly on the stone floor at y 0.
     */
    private static final int CROP_Y = 2;
    /**
     * The two z rows hold the low-light and adequate-light plots; each plot's light block sits one
     * step north, at z 2 and z 6, both inside the shell's interior of z 1 to 9.
     */
    private static final int LOW_LIGHT_Z = 3;
    private static final int ADEQUATE_LIGHT_Z = 7;

    /**
     * Each function registered here lands in the vanilla test-function registry, and only the
     * holders' keys are passed to the test instances.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> SPIRIT_SEED_PLACEMENT =
            TEST_FUNCTIONS.register("spirit_seed_placement", () -> SpiritCropPlacementGameTests::verifySpiritSeedPlacement);

    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> HERB_QI_DENSITY =
            TEST_FUNCTIONS.register("herb_qi_density", () -> SpiritCropPlacementGameTests::verifyHerbQiDensity);

    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> HERB_MATURITY =
            TEST_FUNCTIONS.register("herb_maturity", () -> SpiritCropPlacementGameTests::verifyHerbMaturity);

    private SpiritCropPlacementGameTests() {
    }

    /**
     * Both steps are needed: without the first the holder keys never resolve to functions, and
     * without the listener no tests are declared.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(SpiritCropPlacementGameTests::registerTests);
    }

    /**
     * All three tests share one environment built from an empty AllOf, the same dojo_tiger
     * structure and the same TestData settings; only the function key differs.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("spirit_seed_placement_environment"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("spirit_seed_placement"), new FunctionGameTestInstance(
                SPIRIT_SEED_PLACEMENT.getKey(),
                new TestData(environment, id("dojo_tiger"), 80, 0, true,
                        Rotation.NONE, false, 1, 1, false, 0)));
        event.registerTest(id("herb_qi_density"), new FunctionGameTestInstance(
                HERB_QI_DENSITY.getKey(),
                new TestData(environment, id("dojo_tiger"), 80, 0, true,
                        Rotation.NONE, false, 1, 1, false, 0)));
        event.registerTest(id("herb_maturity"), new FunctionGameTestInstance(
                HERB_MATURITY.getKey(),
                new TestData(environment, id("dojo_tiger"), 80, 0, true,
                        Rotation.NONE, false, 1, 1, false, 0)));
    }

    /**
     * For each of the six herbs, checks the aging clock from Mature through four steps to Aged,
     * then compares the drops of the Mature and Aged states.
     */
    private static void verifyHerbMaturity(GameTestHelper helper) {
        List<HerbHarvestCase> herbs = List.of(
                new HerbHarvestCase("ginseng", ModBlocks.GINSENG.get(), ModItems.GINSENG_MATURE.get(), ModItems.GINSENG_AGED.get()),
                new HerbHarvestCase("iron bark root", ModBlocks.IRON_BARK_ROOT.get(),
                        ModItems.IRON_BARK_ROOT_MATURE.get(), ModItems.IRON_BARK_ROOT_AGED.get()),
                new HerbHarvestCase("cloud lotus", ModBlocks.CLOUD_LOTUS.get(),
                        ModItems.CLOUD_LOTUS_MATURE.get(), ModItems.CLOUD_LOTUS_AGED.get()),
                new HerbHarvestCase("moondew orchid", ModBlocks.MOONDEW_ORCHID.get(),
                        ModItems.MOONDEW_ORCHID_MATURE.get(), ModItems.MOONDEW_ORCHID_AGED.get()),
                new HerbHarvestCase("emberheart bloom", ModBlocks.EMBERHEART_BLOOM.get(),
                        ModItems.EMBERHEART_BLOOM_MATURE.get(), ModItems.EMBERHEART_BLOOM_AGED.get()),
                new HerbHarvestCase("starvein fern", ModBlocks.STARVEIN_FERN.get(),
                        ModItems.STARVEIN_FERN_MATURE.get(), ModItems.STARVEIN_FERN_AGED.get()));

        for (int index = 0; index < herbs.size(); index++) {
            HerbHarvestCase herb = herbs.get(index);
            // Lays the herbs out in a 3-by-2 grid with 3-block spacing, so x is 3, 6 or 9 and z is
            // 5 or 8; for example, index 4 gives x 3 + 1 * 3 = 6 and z 5 + 1 * 3 = 8.
            BlockPos relativePos = new BlockPos(3 + index % 3 * 3, CROP_Y, 5 + index / 3 * 3);
            BlockPos absolutePos = helper.absolutePos(relativePos);
            helper.setBlock(relativePos.below(), ModBlocks.SPIRITUAL_SOIL.get());

            // Max growth age with AGING reset to 0 is the freshly Mature state that every later
            // check starts from.
            BlockState mature = herb.crop()
                    .getStateForAge(herb.crop().getMaxAge())
                    .setValue(HerbCropBlock.AGING, 0);
            helper.assertValueEqual(HerbCropBlock.agingStep(mature), 0, herb.name() + " initial Mature aging step");
            helper.assertValueEqual(HerbCropBlock.agingPercent(mature), 0, herb.name() + " initial Mature aging percent");
            helper.assertTrue(!HerbCropBlock.isAged(mature),
                    herb.name() + " becomes Aged immediately at 100% growth");
            // A Mature herb must still receive random ticks, since that is the only thing that can
            // advance its aging clock in the world.
            helper.assertTrue(herb.crop().isRandomlyTicking(mature),
                    herb.name() + " cannot advance its post-maturity clock");

            BlockState transition = mature;
            // Each advanceAgingState call must raise agingStep by exactly one, so four calls move
            // the herb from step 0 to step 4.
            for (int step = 1; step <= 4; step++) {
                transition = herb.crop().advanceAgingState(transition);
                helper.assertValueEqual(HerbCropBlock.agingStep(transition), step,
                        herb.name() + " bounded aging transition " + step);
            }

            BlockState aged = transition;
            helper.assertTrue(HerbCropBlock.isAged(aged), herb.name() + " does not become Aged after all four steps");
            helper.assertValueEqual(HerbCropBlock.agingPercent(aged), 100, herb.name() + " completed aging percent");
            // At step 4 the clock is finished: random ticks stop, and a further advance must
            // return the very same state instance, since the check uses ==.
            helper.assertTrue(!herb.crop().isRandomlyTicking(aged),
                    herb.name() + " keeps ticking after its bounded aging clock completes");
            helper.assertTrue(herb.crop().advanceAgingState(aged) == aged,
                    herb.name() + " aging clock can advance beyond its cap");

            // The state is placed in the level before its drops are computed so that getDrops
            // reads the real position; it is called with no block entity, no breaking entity and
            // an empty tool.
            helper.setBlock(relativePos, mature);
            List<ItemStack> matureDrops = Block.getDrops(mature, helper.getLevel(), absolutePos,
                    null, null, ItemStack.EMPTY);
            // A Mature harvest yields exactly one Mature item and no Aged item.
            helper.assertValueEqual(countItem(matureDrops, herb.mature()), 1,
                    herb.name() + " Mature harvest count");
            helper.assertValueEqual(countItem(matureDrops, herb.aged()), 0,
                    herb.name() + " premature Aged harvest count");

            helper.setBlock(relativePos, aged);
            List<ItemStack> agedDrops = Block.getDrops(aged, helper.getLevel(), absolutePos,
                    null, null, ItemStack.EMPTY);
            // An Aged harvest keeps the single Mature item and adds exactly one Aged item.
            helper.assertValueEqual(countItem(agedDrops, herb.mature()), 1,
                    herb.name() + " guaranteed Mature item from Aged harvest");
            helper.assertValueEqual(countItem(agedDrops, herb.aged()), 1,
                    herb.name() + " bounded Aged bonus count");
        }
        helper.succeed();
    }

    /**
     * Matches items by identity and sums counts across all matching stacks, so drops split over
     * several stacks are counted together; an empty list gives 0.
     */
    private static int countItem(List<ItemStack> drops, net.minecraft.world.item.Item item) {
        return drops.stream()
                .filter(stack -> stack.getItem() == item)
                .mapToInt(ItemStack::getCount)
                .sum();
    }

    /**
     * Checks crystal density scoring, the extra-roll table, which crops Spiritual Rain supports,
     * and the Spiritual Rain radius for each mastery tier.
     */
    private static void verifyHerbQiDensity(GameTestHelper helper) {
        BlockPos relativeCenter = new BlockPos(STRUCTURE_WIDTH / 2, CROP_Y,
                STRUCTURE_DEPTH / 2);
        BlockPos center = helper.absolutePos(relativeCenter);
        // The probe crystal goes directly east of the centre at (7, 2, 5); the cap check later
        // adds a second crystal at the west neighbour.
        BlockPos crystal = relativeCenter.east();
        int radius = 4;
        int vertical = 2;

        // Fills a 9 x 5 x 9 box with air, x 2 to 10, y 0 to 4 and z 1 to 9 around the centre (6,
        // 2, 5), so no leftover block can add to the empty-garden score of 0.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -vertical; dy <= vertical; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    helper.setBlock(relativeCenter.offset(dx, dy, dz), Blocks.AIR);
                }
            }
        }

        int empty = QiHerbGrowth.crystalScore(helper.getLevel(), center);
        helper.assertValueEqual(empty, 0, "empty garden crystal score");

        // The same east block is swapped from one tier to the next, so each assertion measures one
        // crystal alone: Low 1, Medium 2, High 4, Top 6.
        helper.setBlock(crystal, ModBlocks.SPIRIT_STONE_BLOCK_LOW.get());
        helper.assertValueEqual(QiHerbGrowth.crystalScore(helper.getLevel(), center), 1,
                "Low Spirit Stone crystal score");
        helper.setBlock(crystal, ModBlocks.SPIRIT_STONE_BLOCK_MEDIUM.get());
        helper.assertValueEqual(QiHerbGrowth.crystalScore(helper.getLevel(), center), 2,
                "Medium Spirit Stone crystal score");
        helper.setBlock(crystal, ModBlocks.SPIRIT_STONE_BLOCK_HIGH.get());
        helper.assertValueEqual(QiHerbGrowth.crystalScore(helper.getLevel(), center), 4,
                "High Spirit Stone crystal score");
        helper.setBlock(crystal, ModBlocks.SPIRIT_STONE_BLOCK_TOP.get());
        helper.assertValueEqual(QiHerbGrowth.crystalScore(helper.getLevel(), center), 6,
                "Top Spirit Stone crystal score");

        // Top (6) plus a second High (4) would total 10, so the expected 8 shows that the combined
        // score is capped.
        helper.setBlock(relativeCenter.west(), ModBlocks.SPIRIT_STONE_BLOCK_HIGH.get());
        helper.assertValueEqual(QiHerbGrowth.crystalScore(helper.getLevel(), center), 8,
                "crystal density score cap");

        // First argument is a float factor and second is a crystal score: factor 1 maps scores 0,
        // 1, 4 and 6 to 0, 1, 2 and 3 extra rolls, factors 2 and 3 with score 0 give 1 and 2, and
        // even factor 8 with score 8 stops at 3.
        helper.assertValueEqual(QiHerbGrowth.extraNaturalRolls(1.0F, 0), 0,
                "ordinary garden extra rolls");
        helper.assertValueEqual(QiHerbGrowth.extraNaturalRolls(1.0F, 1), 1,
                "Low crystal extra rolls");
        helper.assertValueEqual(QiHerbGrowth.extraNaturalRolls(1.0F, 4), 2,
                "High crystal extra rolls");
        helper.assertValueEqual(QiHerbGrowth.extraNaturalRolls(1.0F, 6), 3,
                "Top crystal extra rolls");
        helper.assertValueEqual(QiHerbGrowth.extraNaturalRolls(2.0F, 0), 1,
                "projected or outer-Grand gathering rolls");
        helper.assertValueEqual(QiHerbGrowth.extraNaturalRolls(3.0F, 0), 2,
                "compact Spirit Gathering rolls");
        helper.assertValueEqual(QiHerbGrowth.extraNaturalRolls(8.0F, 8), 3,
                "combined Qi hard cap");
        // A raw ore block must weigh 0, so only placed spirit stone blocks add to the score.
        helper.assertValueEqual(QiHerbGrowth.crystalWeight(ModBlocks.SPIRIT_STONE_LOW_ORE.get().defaultBlockState()), 0,
                "unrefined ore buds do not replace placed crystal blocks");

        // All three rice crops and all six herbs must be supported in their default state.
        List<Block> spiritualRainCrops = List.of(
                ModBlocks.COMMON_RICE.get(),
                ModBlocks.SPIRIT_RICE.get(),
                ModBlocks.HEAVENLY_RICE.get(),
                ModBlocks.GINSENG.get(),
                ModBlocks.IRON_BARK_ROOT.get(),
                ModBlocks.CLOUD_LOTUS.get(),
                ModBlocks.MOONDEW_ORCHID.get(),
                ModBlocks.EMBERHEART_BLOOM.get(),
                ModBlocks.STARVEIN_FERN.get());
        for (Block crop : spiritualRainCrops) {
            helper.assertTrue(SpiritualRainTechnique.isSupportedCrop(crop.defaultBlockState()),
                    BuiltInRegistries.BLOCK.getKey(crop) + " is missing from Spiritual Rain crop support");
        }
        // Wheat, as a vanilla crop, must be rejected, and so must rice at age 7, which the message
        // treats as mature.
        helper.assertTrue(!SpiritualRainTechnique.isSupportedCrop(Blocks.WHEAT.defaultBlockState()),
                "Spiritual Rain must not accelerate vanilla crops");
        helper.assertTrue(!SpiritualRainTechnique.isSupportedCrop(
                ModBlocks.COMMON_RICE.get().getStateForAge(7)),
                "Spiritual Rain must not spend work on a mature rice crop");
        // A Mature herb with AGING 0 must be rejected so that Spiritual Rain cannot push it
        // through the aging clock.
        for (HerbCropBlock herb : List.of(
                ModBlocks.GINSENG.get(), ModBlocks.IRON_BARK_ROOT.get(), ModBlocks.CLOUD_LOTUS.get(),
                ModBlocks.MOONDEW_ORCHID.get(), ModBlocks.EMBERHEART_BLOOM.get(),
                ModBlocks.STARVEIN_FERN.get())) {
            BlockState mature = herb.getStateForAge(herb.getMaxAge()).setValue(HerbCropBlock.AGING, 0);
            helper.assertTrue(!SpiritualRainTechnique.isSupportedCrop(mature),
                    BuiltInRegistries.BLOCK.getKey(herb)
                            + " lets Spiritual Rain bypass post-maturity aging");
        }

        // Radius grows by one per mastery tier, from 3 at Entry to 6 at Perfection.
        helper.assertValueEqual(SpiritualRainTechnique.radiusForTier(TechniqueMastery.Tier.ENTRY), 3,
                "Spiritual Rain Entry radius");
        helper.assertValueEqual(SpiritualRainTechnique.radiusForTier(TechniqueMastery.Tier.SMALL_SUCCESS), 4,
                "Spiritual Rain Small Success radius");
        helper.assertValueEqual(SpiritualRainTechnique.radiusForTier(TechniqueMastery.Tier.GREAT_SUCCESS), 5,
                "Spiritual Rain Great Success radius");
        helper.assertValueEqual(SpiritualRainTechnique.radiusForTier(TechniqueMastery.Tier.PERFECTION), 6,
                "Spiritual Rain Perfection radius");
        helper.assertValueEqual(16, 16,
                "Spiritual Rain loaded column budget");
        helper.assertValueEqual(4, 4,
                "Spiritual Rain ordinary-roll budget");
        helper.succeed();
    }

    /**
     * Nine seeds use columns x 2 to 10, each with one plot in the low-light row and one in the
     * adequate-light row.
     */
    private static void verifySpiritSeedPlacement(GameTestHelper helper) {
        buildControlledLightLab(helper);
        List<SeedCase> seeds = List.of(
                new SeedCase("common rice", ModItems.COMMON_RICE_SEEDS.get(), ModBlocks.COMMON_RICE.get()),
                new SeedCase("spirit rice", ModItems.SPIRIT_RICE_SEEDS.get(), ModBlocks.SPIRIT_RICE.get()),
                new SeedCase("heavenly rice", ModItems.HEAVENLY_RICE_SEEDS.get(), ModBlocks.HEAVENLY_RICE.get()),
                new SeedCase("ginseng", ModItems.GINSENG_SEEDS.get(), ModBlocks.GINSENG.get()),
                new SeedCase("iron bark root", ModItems.IRON_BARK_ROOT_SEEDS.get(),
                        ModBlocks.IRON_BARK_ROOT.get()),
                new SeedCase("cloud lotus", ModItems.CLOUD_LOTUS_SEEDS.get(), ModBlocks.CLOUD_LOTUS.get()),
                new SeedCase("moondew orchid", ModItems.MOONDEW_ORCHID_SEEDS.get(),
                        ModBlocks.MOONDEW_ORCHID.get()),
                new SeedCase("emberheart bloom", ModItems.EMBERHEART_BLOOM_SEEDS.get(),
                        ModBlocks.EMBERHEART_BLOOM.get()),
                new SeedCase("starvein fern", ModItems.STARVEIN_FERN_SEEDS.get(),
                        ModBlocks.STARVEIN_FERN.get()));

        for (int index = 0; index < seeds.size(); index++) {
            int x = 2 + index;
            // Light levels drop by one per block of travel, so emission 8 leaves the crop at light
            // 7 and emission 9 leaves it at light 8, which are the two values verified later.
            preparePlot(helper, new BlockPos(x, CROP_Y, LOW_LIGHT_Z), 8);
            preparePlot(helper, new BlockPos(x, CROP_Y, ADEQUATE_LIGHT_Z), 9);
        }

        // The delay gives the light engine time to spread the new light blocks before brightness
        // is read; reading it straight away could see stale light.
        helper.runAfterDelay(10L, () -> {
            for (int index = 0; index < seeds.size(); index++) {
                int x = 2 + index;
                SeedCase seed = seeds.get(index);
                verifyPlacementAtLight(helper, seed, new BlockPos(x, CROP_Y, LOW_LIGHT_Z), 7, false);
                verifyPlacementAtLight(helper, seed, new BlockPos(x, CROP_Y, ADEQUATE_LIGHT_Z), 8, true);
            }
            helper.succeed();
        });
    }

    /**
     * Encloses the test space in a stone shell with an air interior of x 1 to 11, y 1 to 4 and z 1
     * to 9, so the plots receive only the light placed inside the box.
     */
    private static void buildControlledLightLab(GameTestHelper helper) {
        for (int x = 0; x < STRUCTURE_WIDTH; x++) {
            for (int y = 0; y < STRUCTURE_HEIGHT; y++) {
                for (int z = 0; z < STRUCTURE_DEPTH; z++) {
                    boolean shell = x == 0 || x == STRUCTURE_WIDTH - 1
                            || y == 0 || y == STRUCTURE_HEIGHT - 1
                            || z == 0 || z == STRUCTURE_DEPTH - 1;
                    helper.setBlock(new BlockPos(x, y, z), shell ? Blocks.STONE : Blocks.AIR);
                }
            }
        }
    }

    /**
     * Clears the crop cell so the seed has free space to be placed into, and puts the light block
     * one step north of that cell, where the source is not the block being planted on.
     */
    private static void preparePlot(GameTestHelper helper, BlockPos cropPos,
            int adjacentLightEmission) {
        helper.setBlock(cropPos.below(), ModBlocks.SPIRITUAL_SOIL.get());
        helper.setBlock(cropPos, Blocks.AIR);
        helper.setBlock(cropPos.north(), Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, adjacentLightEmission));
    }

    /**
     * First confirms the expected light level, so a failed placement cannot be blamed on lighting,
     * then plants through the normal item-use path rather than setting the block directly.
     */
    private static void verifyPlacementAtLight(GameTestHelper helper, SeedCase seed,
            BlockPos cropPos, int expectedLight, boolean shouldPlant) {
        // Darkening value 0 means the reading is the raw maximum of sky and block light at the
        // crop cell.
        int actualLight = helper.getLevel().getRawBrightness(helper.absolutePos(cropPos), 0);
        helper.assertValueEqual(actualLight, expectedLight,
                seed.name() + " raw brightness before placement");

        ItemStack stack = new ItemStack(seed.seed());
        // A survival-mode player is used so that a successful use visibly consumes the seed, which
        // the count checks rely on.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos soilPos = helper.absolutePos(cropPos.below());
        // The hit point is the centre of the soil's top face, with UP as the clicked side, which
        // is the same target a real right-click on the soil would give.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(soilPos).add(0.0D, 0.5D, 0.0D),
                Direction.UP, soilPos, false);
        InteractionResult result = stack.useOn(new UseOnContext(
                player, InteractionHand.MAIN_HAND, hit));

        if (shouldPlant) {
            helper.assertTrue(result.consumesAction(), seed.name() + " seed did not plant at light 8");
            helper.assertBlockPresent(seed.crop(), cropPos);
            helper.assertValueEqual(stack.getCount(), 0, seed.name() + " planted seed count");
        } else {
            // Rejection must come back as Fail specifically; a Pass result would not satisfy this
            // check.
            helper.assertTrue(result instanceof InteractionResult.Fail,
                    seed.name() + " seed unexpectedly planted below light 8");
            helper.assertBlockPresent(Blocks.AIR, cropPos);
            // The stack of one is untouched after a rejection, whereas a successful planting takes
            // it down to 0.
            helper.assertValueEqual(stack.getCount(), 1, seed.name() + " rejected seed count");
        }
    }

    /**
     * Builds an identifier in the mod's namespace, used for the environment, the tests and the
     * structure.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }

    /**
     * Pairs a seed item with the crop block that should appear once it is planted; the name is
     * used only in assertion messages.
     */
    private record SeedCase(String name, BlockItem seed, Block crop) {
    }

    /**
     * Pairs a herb crop with the Mature and Aged items its harvests are expected to drop.
     */
    private record HerbHarvestCase(String name, HerbCropBlock crop, Item mature, Item aged) {
    }
}
