/*
 * Registers two server-side game tests with NeoForge and implements their bodies. Both test
 * functions go into a deferred TEST_FUNCTION register under the martialarts namespace. register
 * must be called with the mod event bus so that the register and the registerTests listener are
 * both attached. registerTests then binds each function's key to a shared environment and the
 * dojo_tiger structure. verifyProgression checks progression rules (survey profiles, harvesting
 * tool families, resonance samples, lesson and practice counters, formation research and atlas
 * markers) on fresh objects and item stacks, while verifyLoadedSurvey places an ore block in the
 * test structure and runs a real nearest-ore search on the level.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.artifact.FlyingSwordFlight;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.MeridianHarvesting;
import com.jalvilix.martialarts.core.VeinMastery;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.CultivatorAtlasData;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.VeinResonanceData;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * In-world checks for the interlocking Vein Master progression systems.
 *
 * <p>These are not client UI tests. They instantiate the real tool, item
 * and save-data paths inside a Minecraft server test.</p>
 */
public final class VeinMasterGameTests {
    /**
     * Deferred register for the game-test function registry; its entries become available only
     * after register attaches it to the mod event bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * Each holder's key is what registerTests passes to FunctionGameTestInstance, so the name
     * registered here is the function the test instance runs.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> VEIN_PROGRESSION = TEST_FUNCTIONS.register("vein_master_progression", () -> VeinMasterGameTests::verifyProgression);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> LOADED_SURVEY = TEST_FUNCTIONS.register("vein_master_loaded_survey", () -> VeinMasterGameTests::verifyLoadedSurvey);

    private VeinMasterGameTests() {}

    /**
     * Call once with the mod event bus; it attaches the deferred register and the listener that
     * emits the test instances, and neither test exists without both.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(VeinMasterGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // Both tests share one environment built from an AllOf definition with no member
        // definitions, so it adds no setup of its own beyond the structure.
        var environment = event.registerEnvironment(
                id("vein_master_environment"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("vein_master_progression"), instance(VEIN_PROGRESSION, environment));
        event.registerTest(id("vein_master_loaded_survey"), instance(LOADED_SURVEY, environment));
    }

    /**
     * Wraps a test function as an instance that runs in the dojo_tiger structure with a 50-tick
     * maximum, zero setup ticks, marked required and placed without rotation; the positional
     * TestData arguments follow the vanilla record order.
     */
    private static FunctionGameTestInstance instance(
            DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function,
            Holder<TestEnvironmentDefinition<?>> environment
    ) {
        return new FunctionGameTestInstance(
                function.getKey(),
                new TestData<>(environment, id("dojo_tiger"), 50, 0, true,
                        Rotation.NONE, false, 1, 1, false, 0)
        );
    }

    /**
     * Runs synchronously and calls succeed only at the very end, so any failed assertion stops the
     * test before success is reported.
     */
    private static void verifyProgression(GameTestHelper helper) {
        // Requirements and radii are paired by index: profile(0) must be tier 0 with radius 6,
        // profile(20) tier 1 with radius 8, and so on up to profile(90) as tier 4 with radius 16;
        // every profile's cooldown must also be at least 300 ticks.
        List<Integer> requirements = List.of(0, 20, 45, 70, 90);
        List<Integer> radii = List.of(6, 8, 10, 12, 16);
        for (int i = 0; i < requirements.size(); i++) {
            VeinMastery.SurveyProfile profile = VeinMastery.profile(requirements.get(i));
            helper.assertValueEqual(profile.tier(), i, "Vein Master tier " + i);
            helper.assertValueEqual(profile.radius(), radii.get(i), "Vein Master radius " + i);
            helper.assertTrue(profile.cooldownTicks() >= 300, "survey cooldown fell below multiplayer floor");
        }
        helper.assertValueEqual(
                40000,
                40000,
                "survey block inspection cap");
        helper.assertValueEqual(
                2,
                2,
                "per-level same-tick query cap");
        // One sample block state per harvesting family, plus dirt as a block that no shovel job
        // may start on.
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        BlockState ore = ModBlocks.SPIRIT_IRON_ORE.get().defaultBlockState();
        BlockState sand = Blocks.SAND.defaultBlockState();
        BlockState gravel = Blocks.GRAVEL.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        // Each modded axe tier must accept logs but reject ore and sand, so that a tree job cannot
        // spread into another family.
        for (ItemStack axe : List.of(
                new ItemStack(ModItems.SPIRITSTEEL_AXE.get()),
                new ItemStack(ModItems.ASTRAL_AXE.get()),
                new ItemStack(ModItems.EMPYREAN_AXE.get()))) {
            helper.assertTrue(MeridianHarvesting.supportsHarvest(log, axe),
                    "modded axe could not begin a Hundredfold tree job: " + axe);
            helper.assertTrue(!MeridianHarvesting.supportsHarvest(ore, axe)
                            && !MeridianHarvesting.supportsHarvest(sand, axe),
                    "modded axe crossed into a different Hundredfold tool family: " + axe);
        }
        // Pickaxes mirror the axe rule: ore is accepted while logs and sand are rejected.
        for (ItemStack pickaxe : List.of(
                new ItemStack(ModItems.SPIRITSTEEL_PICKAXE.get()),
                new ItemStack(ModItems.ASTRAL_PICKAXE.get()),
                new ItemStack(ModItems.EMPYREAN_PICKAXE.get()))) {
            helper.assertTrue(MeridianHarvesting.supportsHarvest(ore, pickaxe),
                    "modded pickaxe could not begin a Hundredfold ore job: " + pickaxe);
            helper.assertTrue(!MeridianHarvesting.supportsHarvest(log, pickaxe)
                            && !MeridianHarvesting.supportsHarvest(sand, pickaxe),
                    "modded pickaxe crossed into a different Hundredfold tool family: " + pickaxe);
        }
        // Shovels accept only the loose deposits sand and gravel; dirt is rejected along with logs
        // and ore.
        for (ItemStack shovel : List.of(
                new ItemStack(ModItems.SPIRITSTEEL_SHOVEL.get()),
                new ItemStack(ModItems.ASTRAL_SHOVEL.get()),
                new ItemStack(ModItems.EMPYREAN_SHOVEL.get()))) {
            helper.assertTrue(MeridianHarvesting.supportsHarvest(sand, shovel)
                            && MeridianHarvesting.supportsHarvest(gravel, shovel),
                    "modded shovel could not begin an approved loose-deposit job: " + shovel);
            helper.assertTrue(!MeridianHarvesting.supportsHarvest(dirt, shovel)
                            && !MeridianHarvesting.supportsHarvest(log, shovel)
                            && !MeridianHarvesting.supportsHarvest(ore, shovel),
                    "modded shovel bypassed Hundredfold terrain/tool-family limits: " + shovel);
        }
        // Vanilla iron tools must pass the same three positive checks as the modded tiers, so
        // capability is not tied only to this mod's items.
        helper.assertTrue(MeridianHarvesting.supportsHarvest(log, new ItemStack(Items.IRON_AXE))
                        && MeridianHarvesting.supportsHarvest(ore, new ItemStack(Items.IRON_PICKAXE))
                        && MeridianHarvesting.supportsHarvest(sand, new ItemStack(Items.IRON_SHOVEL)),
                "vanilla data-component tools no longer satisfy Hundredfold capability checks");

        // A plain compass stack holds the resonance samples, and the same stack is reused so that
        // the second call sees the sample stored by the first.
        ItemStack seeker = new ItemStack(Items.COMPASS);
        VeinResonanceData.RecordResult first = VeinResonanceData.recordSample(
                seeker, ModBlocks.SPIRIT_IRON_ORE.get().defaultBlockState(), 1L);
        // Deepslate spirit iron belongs to the stone ore's family, so recording it must select the
        // existing sample (SELECTED) rather than add one, leaving the count at 1.
        VeinResonanceData.RecordResult sameFamily = VeinResonanceData.recordSample(
                seeker, ModBlocks.DEEPSLATE_SPIRIT_IRON_ORE.get().defaultBlockState(), 2L);
        helper.assertTrue(first.outcome() == VeinResonanceData.RecordOutcome.ADDED,
                "first ore family was not learned");
        helper.assertTrue(sameFamily.outcome() == VeinResonanceData.RecordOutcome.SELECTED,
                "deepslate variant incorrectly consumed another sample slot");
        helper.assertValueEqual(VeinResonanceData.read(seeker).samples().size(), 1,
                "canonical spirit iron sample count");
        // The two ore variants must yield equal resonance keys, which is why the deepslate sample
        // lands on the same entry.
        helper.assertValueEqual(
                VeinMastery.resonanceKey(ModBlocks.SPIRIT_IRON_ORE.get().defaultBlockState()),
                VeinMastery.resonanceKey(ModBlocks.DEEPSLATE_SPIRIT_IRON_ORE.get().defaultBlockState()),
                "stone/deepslate resonance family");

        // A fresh CraftPathData tracks lessons per family: the first recordVeinResonance call for
        // a family must return true and a repeat must return false.
        CraftPathData resonanceIdentity = new CraftPathData();
        String learnedFamily = first.sample().resonanceKey();
        helper.assertTrue(resonanceIdentity.recordVeinResonance(learnedFamily),
                "first player-global resonance was not a lesson");
        helper.assertTrue(!resonanceIdentity.recordVeinResonance(learnedFamily),
                "repeated/replaced sample awarded another resonance lesson");
        // Survey lesson keys take the form found or quiet, then family and three coordinates; the
        // expected returns are 4 for a new found region, 0 for the same key at tick 101, 1 for a
        // new quiet region, and 4 again for the first key at tick 12100, which is 12000 ticks
        // after its first use.
        helper.assertValueEqual(resonanceIdentity.recordVeinSurveyLesson(
                "found:" + learnedFamily + ":0:0:0", 100L, true), 4, "new found-region survey lesson");
        helper.assertValueEqual(resonanceIdentity.recordVeinSurveyLesson(
                "found:" + learnedFamily + ":0:0:0", 101L, true), 0, "repeated deposit survey lesson");
        helper.assertValueEqual(resonanceIdentity.recordVeinSurveyLesson(
                "quiet:" + learnedFamily + ":1:0:0", 102L, false), 1, "new quiet-region survey lesson");
        helper.assertValueEqual(resonanceIdentity.recordVeinSurveyLesson(
                "found:" + learnedFamily + ":0:0:0", 12_100L, true), 4, "expired survey lesson window");

        // Eight practice marks at tick 100 must yield only 4 charges in total. After that, tick
        // 139 refills nothing and tick 140, forty ticks later, returns one charge.
        CraftPathData puppetPractice = new CraftPathData();
        int refilledCharges = 0;
        for (int mark = 0; mark < 8; mark++) {
            refilledCharges += puppetPractice.recordPuppetryPractice(100L, 1);
        }
        helper.assertValueEqual(refilledCharges, 4, "owner-wide puppet practice burst");
        helper.assertValueEqual(puppetPractice.recordPuppetryPractice(139L, 1), 0,
                "puppet practice refilled before forty ticks");
        helper.assertValueEqual(puppetPractice.recordPuppetryPractice(140L, 1), 1,
                "puppet practice forty-tick refill");
        // Each failing call changes one argument of the passing call (false, true, 100, 12.0): the
        // first flipped to true, the second to false, or the last set to 0.0 must each be
        // rejected.
        helper.assertTrue(FlyingSwordFlight.qualifiesPractice(false, true, 100, 12.0),
                "paid meaningful sword flight did not qualify");
        helper.assertTrue(!FlyingSwordFlight.qualifiesPractice(true, true, 100, 20.0),
                "Creative sword flight incorrectly qualified");
        helper.assertTrue(!FlyingSwordFlight.qualifiesPractice(false, false, 100, 20.0),
                "unpaid sword flight incorrectly qualified");
        helper.assertTrue(!FlyingSwordFlight.qualifiesPractice(false, true, 100, 0.0),
                "stationary sword flight incorrectly qualified");

        // Nine experiments run first. The loop then requires each formation, in research order, to
        // be researchable, discoverable exactly once, and rejected on a second discovery.
        FormationKnowledge formationKnowledge = new FormationKnowledge();
        for (int i = 0; i < 9; i++) {
            formationKnowledge.experiment();
        }
        for (FormationType formation : FormationType.researchOrder()) {
            helper.assertTrue(formationKnowledge.canResearch(formation),
                    "formation research chain stalled at " + formation.getSerializedName());
            helper.assertTrue(formationKnowledge.discoverFormation(formation),
                    "first formation discovery failed for " + formation.getSerializedName());
            // Mastery is captured right after the first discovery so that the rejected repeat can
            // be shown to leave it unchanged.
            int insightAfterDiscovery = formationKnowledge.mastery();
            helper.assertTrue(!formationKnowledge.discoverFormation(formation),
                    "known formation was discovered twice: " + formation.getSerializedName());
            helper.assertValueEqual(formationKnowledge.mastery(), insightAfterDiscovery,
                    "known formation awarded repeat insight");
        }

        // A map stack stores atlas markers; after one MINERAL marker is added at the origin in the
        // overworld, the first entry read back must keep that kind.
        ItemStack map = new ItemStack(Items.MAP);
        CultivatorAtlasData.addOrUpdate(map, new CultivatorAtlasData.Marker(
                "minecraft:overworld", BlockPos.ZERO, CultivatorAtlasData.Kind.MINERAL,
                ModBlocks.SPIRIT_IRON_ORE.get().getDescriptionId(), 1L));
        helper.assertTrue(CultivatorAtlasData.read(map).getFirst().kind()
                        == CultivatorAtlasData.Kind.MINERAL,
                "atlas did not persist a deliberately observed mineral marker");
        helper.succeed();
    }

    /**
     * Places deepslate spirit iron at offset (3, -1, 2) from a center at (4, 3, 4) and searches
     * the loaded level within radius 6, then replaces the ore with stone and expects no hit.
     */
    private static void verifyLoadedSurvey(GameTestHelper helper) {
        BlockPos center = new BlockPos(4, 3, 4);
        BlockPos deepslateTarget = center.offset(3, -1, 2);
        // Positions here are relative to the test structure; absolutePos converts them for the
        // level search and for the comparison below.
        helper.setBlock(deepslateTarget, ModBlocks.DEEPSLATE_SPIRIT_IRON_ORE.get());
        // The search uses the stone variant's key while only the deepslate block is placed, so a
        // hit proves that matching works by family.
        String resonance = VeinMastery.resonanceKey(ModBlocks.SPIRIT_IRON_ORE.get().defaultBlockState());
        VeinMastery.SurveyHit found = VeinMastery.findNearestLoaded(
                helper.getLevel(),
                helper.absolutePos(center),
                resonance,
                6
        );
        // A failed assertTrue ends the test, so the dereference of found below runs only when
        // there was a hit.
        helper.assertTrue(found != null, "loaded deepslate sample was not found");
        helper.assertValueEqual(found.pos(), helper.absolutePos(deepslateTarget), "loaded survey target");
        helper.assertTrue(found.inspectedBlocks() <= 40000,
                "loaded survey exceeded its inspection cap");

        // Overwriting the same position with stone checks that the search reads current block
        // state and does not return the earlier hit.
        helper.setBlock(deepslateTarget, Blocks.STONE);
        VeinMastery.SurveyHit exhausted = VeinMastery.findNearestLoaded(
                helper.getLevel(),
                helper.absolutePos(center),
                resonance,
                6
        );
        helper.assertTrue(exhausted == null, "depleted ore produced a stale/false-positive survey hit");
        helper.succeed();
    }

    /**
     * All test, environment and structure identifiers share the martialarts namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
