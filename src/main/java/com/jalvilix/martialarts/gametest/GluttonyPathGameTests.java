/*
 * Registers one NeoForge game test whose function checks the Gluttony path's rules by calling
 * GluttonyPath, ProvisionGourdItem and the MartialData codecs directly. register puts the deferred
 * test-function registry and the RegisterGameTestsEvent listener on the same bus. registerTests
 * then links a test instance to the function through the GLUTTONY_CONTRACTS key. At run time
 * verifyContracts runs six sections in turn, and each builds its own MartialData, mostly through
 * gluttonAt. A failed helper assertion throws out of the run, so succeed is reached only when
 * every section passes.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.ProvisionGourdItem;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Data-only verification of the Gluttony cultivation path: the awakening
 * ritual, meal gains, food advancement, the provision gourd, starvation
 * and persistence.
 */
public final class GluttonyPathGameTests {
    /**
     * Deferred registry in the vanilla test-function registry under the mod's namespace; it has to
     * be registered on the bus before GLUTTONY_CONTRACTS can resolve to a real entry.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(
                    BuiltInRegistries.TEST_FUNCTION,
                    "martialarts");

    /**
     * The key of this holder is what registerTests hands to FunctionGameTestInstance, so the
     * registered name here and the test instance stay bound to verifyContracts.
     */
    public static final DeferredHolder<
            Consumer<GameTestHelper>,
            Consumer<GameTestHelper>> GLUTTONY_CONTRACTS =
            TEST_FUNCTIONS.register(
                    "gluttony_path_contracts",
                    () -> GluttonyPathGameTests::verifyContracts);

    /**
     * Holds only static registration and check code, so it is never instantiated.
     */
    private GluttonyPathGameTests() {
    }

    /**
     * Expects the mod event bus: the deferred register and the game-test registration listener
     * must both be attached to it for the test to exist.
     */
    public static void register(IEventBus bus) {
        TEST_FUNCTIONS.register(bus);
        bus.addListener(GluttonyPathGameTests::registerTests);
    }

    /**
     * Registers an environment built as an AllOf with no arguments, then one test instance that
     * runs in it; both ids go through id(), so they share the martialarts namespace.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(
                        id("gluttony_path_environment"),
                        new TestEnvironmentDefinition.AllOf());

        // Uses the dojo_tiger structure id. Because verifyContracts calls succeed before it
        // returns, the outcome is settled in that single call rather than depending on the 40-tick
        // value.
        event.registerTest(
                id("gluttony_path_contracts"),
                new FunctionGameTestInstance(
                        GLUTTONY_CONTRACTS.getKey(),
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
     * Sections share no MartialData, so their order carries no state; the first failing assertion
     * aborts the rest.
     */
    private static void verifyContracts(GameTestHelper helper) {
        verifyRitual(helper);
        verifyMealCurve(helper);
        verifyFoodAdvancement(helper);
        verifyProvisionGourd(helper);
        verifyStarvation(helper);
        verifyPersistence(helper);

        // A function test must report success explicitly; without this call the run would only end
        // when its tick budget runs out.
        helper.succeed();
    }

    /**
     * Walks the awakening rite through its four courses of eight bites each (beef, porkchop,
     * mutton, salmon) and checks the reset, blocked and awakened outcomes along the way.
     */
    private static void verifyRitual(GameTestHelper helper) {
        MartialData data = new MartialData();

        // Seven bites must each report PROGRESSED, because a course only completes on the eighth.
        for (int bite = 0; bite < 7;
                bite++) {
            helper.assertTrue(
                    GluttonyPath.advanceRitual(
                            data,
                            Items.COOKED_BEEF)
                            == GluttonyPath.RitualResult.PROGRESSED,
                    "beef ritual stopped before eight portions");
        }
        // The count equals the number of bites taken so far in the current course, here 7.
        helper.assertValueEqual(
                data.gluttonyRitualCount,
                7,
                "beef ritual bite count");

        // Mutton belongs to a later course; eaten at count 7 of the beef course it must clear both
        // phase and count to 0, so one wrong bite throws away all progress.
        helper.assertTrue(
                GluttonyPath.advanceRitual(
                        data,
                        Items.COOKED_MUTTON)
                        == GluttonyPath.RitualResult.RESET
                        && data.gluttonyRitualPhase == 0
                        && data.gluttonyRitualCount == 0,
                "out-of-order food did not reset the entire ritual");

        // Progress was reset by the mutton bite, so eight fresh beef bites are needed to reach
        // phase 1.
        completePhase(helper, data, Items.COOKED_BEEF, 1);
        // Once its course is done, beef must be reported both by the query and by a further bite
        // as BLOCKED_COMPLETED, not as progress.
        helper.assertTrue(
                GluttonyPath.isCompletedRitualFood(
                        data,
                        Items.COOKED_BEEF)
                        && GluttonyPath.advanceRitual(
                                data,
                                Items.COOKED_BEEF)
                        == GluttonyPath.RitualResult.BLOCKED_COMPLETED,
                "completed beef phase was still edible by the ritual");
        // Courses must be completed in this order; each call starts from count 0, which the
        // previous completePhase has just asserted.
        completePhase(helper, data, Items.COOKED_PORKCHOP, 2);
        completePhase(helper, data, Items.COOKED_MUTTON, 3);

        // Results of the first seven salmon bites are not checked; only the eighth is.
        for (int bite = 0; bite < 7;
                bite++) {
            GluttonyPath.advanceRitual(
                    data,
                    Items.COOKED_SALMON);
        }
        // The eighth bite of the fourth course returns PATH_AWAKENED instead of PHASE_COMPLETE and
        // leaves phase at 4.
        helper.assertTrue(
                GluttonyPath.advanceRitual(
                        data,
                        Items.COOKED_SALMON)
                        == GluttonyPath.RitualResult.PATH_AWAKENED
                        && data.gluttonyRitualPhase
                        == 4,
                "fourth eight-food course did not awaken Gluttony");

        // Marked as learned while the path keeps the value set by the constructor; the stale phase
        // 1 and count 3 let the check confirm that a refused bite also clears leftover rite state.
        MartialData learnedMortal = new MartialData();
        learnedMortal.cultivationLearned = true;
        learnedMortal.gluttonyRitualPhase = 1;
        learnedMortal.gluttonyRitualCount = 3;
        helper.assertTrue(
                GluttonyPath.advanceRitual(
                        learnedMortal,
                        Items.COOKED_BEEF)
                        == GluttonyPath.RitualResult.BLOCKED_CULTIVATOR
                        && learnedMortal.gluttonyRitualPhase == 0
                        && learnedMortal.gluttonyRitualCount == 0,
                "a learned Mortal retained or advanced stale feast state");

        // An Orthodox cultivator at realm 1 is refused outright, whatever the rite state is.
        MartialData orthodox = new MartialData();
        orthodox.cultivationPath =
                MartialData.CultivationPath.ORTHODOX;
        orthodox.cultivationLearned = true;
        orthodox.realm = 1;
        helper.assertTrue(
                GluttonyPath.advanceRitual(
                        orthodox,
                        Items.COOKED_BEEF)
                        == GluttonyPath.RitualResult.BLOCKED_CULTIVATOR,
                "an existing cultivator could replay the Gluttony rite");
    }

    /**
     * Feeds exactly eight of one food and keeps only the last result, so the earlier bites'
     * results go unchecked. The caller must have the rite at count 0 in the matching course,
     * otherwise the phase reached will not equal expectedPhase.
     */
    private static void completePhase(
            GameTestHelper helper,
            MartialData data,
            Item food,
            int expectedPhase) {
        // Placeholder only: the loop always runs eight times, so this value is always overwritten
        // before the assertion.
        GluttonyPath.RitualResult result =
                GluttonyPath.RitualResult.IGNORED;
        for (int bite = 0; bite < 8;
                bite++) {
            result = GluttonyPath.advanceRitual(data, food);
        }
        helper.assertTrue(
                result == GluttonyPath.RitualResult.PHASE_COMPLETE
                        && data.gluttonyRitualPhase == expectedPhase
                        && data.gluttonyRitualCount == 0,
                "ritual phase "
                        + expectedPhase
                        + " did not complete exactly at eight");
    }

    /**
     * Compares meal gains previewed for a realm 1 Early Glutton and a realm 4 one, and checks that
     * Gluttony refuses seated Qi gathering.
     */
    private static void verifyMealCurve(GameTestHelper helper) {
        MartialData data =
                gluttonAt(
                        1,
                        MartialData.CultivationStage.EARLY.id());

        GluttonyPath.MealGain steak =
                GluttonyPath.previewMealGain(
                        data,
                        new ItemStack(Items.COOKED_BEEF));
        GluttonyPath.MealGain boar =
                GluttonyPath.previewMealGain(
                        data,
                        ModItems.SPIRIT_BOAR_MEAT.get()
                                .getDefaultInstance());
        GluttonyPath.MealGain cookedBoar =
                GluttonyPath.previewMealGain(
                        data,
                        ModItems.COOKED_SPIRIT_BOAR_MEAT
                                .get()
                                .getDefaultInstance());
        GluttonyPath.MealGain stone =
                GluttonyPath.previewMealGain(
                        data,
                        ModItems.STONE_BEAST_MEAT.get()
                                .getDefaultInstance());
        GluttonyPath.MealGain flood =
                GluttonyPath.previewMealGain(
                        data,
                        ModItems.FLOOD_DRAGON_MEAT.get()
                                .getDefaultInstance());

        // Strict less-than on baseQiMilli, so two species with equal value would fail: beef <
        // spirit boar < stone beast < flood dragon.
        helper.assertTrue(
                steak.baseQiMilli()
                        < boar.baseQiMilli()
                        && boar.baseQiMilli()
                        < stone.baseQiMilli()
                        && stone.baseQiMilli()
                        < flood.baseQiMilli(),
                "species strength no longer orders food cultivation value");
        // Compares final qi() rather than base value, so the premium for cooked meat must survive
        // the realm adjustments.
        helper.assertTrue(
                cookedBoar.qi() > boar.qi(),
                "cooked beast meat lost its Gluttony cultivation premium");

        // Same Early stage as before but at realm 4, where weak prey should be worth far less
        // relative to strong prey.
        MartialData nascent = gluttonAt(
                4,
                MartialData.CultivationStage.EARLY.id());
        GluttonyPath.MealGain weakAtNascent =
                GluttonyPath.previewMealGain(
                        nascent,
                        ModItems.SPIRIT_BOAR_MEAT.get()
                                .getDefaultInstance());
        GluttonyPath.MealGain apexAtNascent =
                GluttonyPath.previewMealGain(
                        nascent,
                        ModItems.FLOOD_DRAGON_MEAT.get()
                                .getDefaultInstance());
        // 20L makes the product a long; flood dragon must yield more than twenty times the spirit
        // boar's Qi at this realm.
        helper.assertTrue(
                apexAtNascent.qi()
                        > weakAtNascent.qi() * 20L,
                "low-realm prey did not diminish sharply at Nascent Soul");
        helper.assertTrue(
                !GluttonyPath.allowsMeditationQi(nascent),
                "Gluttony incorrectly retained seated Qi gathering");
    }

    /**
     * Pins the Qi thresholds for every realm and stage, then traces meals that carry excess into
     * the next stage, stop at a major gate, or open a realm with the right gate food.
     */
    private static void verifyFoodAdvancement(GameTestHelper helper) {
        // In each row the stages are the realm's base times 1, 1.4, 2 and 3, for example 20,000,
        // 28,000, 40,000 and 60,000; the realm 4 Peak entry of Long.MAX_VALUE leaves no further
        // threshold.
        long[][] expected = {
                {20_000L, 28_000L, 40_000L, 60_000L},
                {87_500L, 122_500L, 175_000L, 262_500L},
                {375_000L, 525_000L, 750_000L, 1_125_000L},
                {1_562_500L, 2_187_500L, 3_125_000L,
                        Long.MAX_VALUE},
        };
        // The stage index is used directly as a column, so the four-column table lines up with
        // stages 0 through PEAK_STAGE.
        for (int realm = 1; realm <= 4; realm++) {
            for (int stage = 0;
                    stage <= MartialData.PEAK_STAGE;
                    stage++) {
                helper.assertValueEqual(
                        GluttonyPath.stageThreshold(
                                realm,
                                stage),
                        expected[realm - 1][stage],
                        "Gluttony threshold realm "
                                + realm
                                + " stage "
                                + stage);
            }
        }

        // 19,990 + 20 = 20,010 against the realm 1 Early threshold of 20,000: one minor
        // advancement to Middle, with the 10 surplus carried and nothing discarded.
        MartialData minorCarry = gluttonAt(
                1,
                MartialData.CultivationStage.EARLY.id());
        minorCarry.qi = 19_990L;
        GluttonyPath.MealProgress minor =
                GluttonyPath.applyFoodEssence(
                        minorCarry,
                        Items.COOKED_BEEF,
                        20L);
        helper.assertTrue(
                minor.minorAdvancements() == 1
                        && minorCarry.minorStage
                        == MartialData.CultivationStage.MIDDLE.id()
                        && minorCarry.qi == 10L
                        && minor.appliedQi() == 20L
                        && minor.discardedQi() == 0L,
                "one meal did not carry exact excess into the next minor stage");

        // Realm 1 Peak needs 60,000. From 59,900 only 100 of the 250 fits; beef is not the gate
        // food, so the other 150 is discarded and qi stops at 60,000. The 777 milli value must
        // come through unchanged.
        MartialData wrongGate = gluttonAt(
                1,
                MartialData.PEAK_STAGE);
        wrongGate.qi = 59_900L;
        wrongGate.gluttonyFoodQiMilli = 777;
        GluttonyPath.MealProgress blocked =
                GluttonyPath.applyFoodEssence(
                        wrongGate,
                        Items.COOKED_BEEF,
                        250L);
        helper.assertTrue(
                blocked.majorGateBlocked()
                        && blocked.appliedQi() == 100L
                        && blocked.discardedQi() == 150L
                        && wrongGate.qi == 60_000L
                        && wrongGate.gluttonyFoodQiMilli == 777,
                "wrong gate food banked overflow, misreported applied essence, or erased milli essence");

        // Qi already sits at the 60,000 Peak threshold, so all 100 essence from the dire wolf meal
        // carries into realm 2 Early.
        MartialData correctGate = gluttonAt(
                1,
                MartialData.PEAK_STAGE);
        correctGate.qi = 60_000L;
        GluttonyPath.MealProgress foundation =
                GluttonyPath.applyFoodEssence(
                        correctGate,
                        ModItems.COOKED_DIRE_WOLF_MEAT.get(),
                        100L);
        helper.assertTrue(
                foundation.majorAdvancements() == 1
                        && correctGate.realm == 2
                        && correctGate.minorStage
                        == MartialData.CultivationStage.EARLY.id()
                        && correctGate.qi == 100L,
                "Cooked Dire Wolf Meat did not open Foundation with meal carry");

        MartialData oneMealTwoGates = gluttonAt(
                1,
                MartialData.PEAK_STAGE);
        // Starts exactly on the realm 1 Peak threshold, as in the previous case.
        oneMealTwoGates.qi = 60_000L;
        // Fills every Foundation stage and overflows by 500 past the next gate.
        long throughFoundation = 87_500L
                + 122_500L
                + 175_000L
                + 262_500L
                + 500L;
        // Dire wolf opens realm 2; 87,500, 122,500 and 175,000 fill Early through Late (3 minor
        // advancements); 262,500 fills Peak. The remaining 500 would need a second gate food, so
        // it is discarded and qi holds at 262,500.
        GluttonyPath.MealProgress stopped =
                GluttonyPath.applyFoodEssence(
                        oneMealTwoGates,
                        ModItems.COOKED_DIRE_WOLF_MEAT.get(),
                        throughFoundation);
        helper.assertTrue(
                stopped.majorAdvancements() == 1
                        && stopped.minorAdvancements() == 3
                        && stopped.majorGateBlocked()
                        && oneMealTwoGates.realm == 2
                        && oneMealTwoGates.minorStage
                        == MartialData.PEAK_STAGE
                        && oneMealTwoGates.qi == 262_500L
                        && stopped.discardedQi() == 500L,
                "one gate meat accidentally satisfied two major realm gates");

        // Reuses the state left by the previous meal, sitting full at realm 2 Peak; stone beast
        // meat opens realm 3 and carries its whole 10.
        GluttonyPath.MealProgress core =
                GluttonyPath.applyFoodEssence(
                        oneMealTwoGates,
                        ModItems.COOKED_STONE_BEAST_MEAT.get(),
                        10L);
        helper.assertTrue(
                core.majorAdvancements() == 1
                        && oneMealTwoGates.realm == 3
                        && oneMealTwoGates.qi == 10L,
                "Cooked Stone Beast Meat did not separately open Core Formation");

        // Realm 3 Peak full at 1,125,000; flood dragon meat opens realm 4 with its 25 carried.
        MartialData nascentGate = gluttonAt(
                3,
                MartialData.PEAK_STAGE);
        nascentGate.qi = 1_125_000L;
        GluttonyPath.MealProgress nascent =
                GluttonyPath.applyFoodEssence(
                        nascentGate,
                        ModItems.COOKED_FLOOD_DRAGON_MEAT
                                .get(),
                        25L);
        helper.assertTrue(
                nascent.majorAdvancements() == 1
                        && nascentGate.realm == 4
                        && nascentGate.qi == 25L,
                "Cooked Flood Dragon Meat did not separately open Nascent Soul");
    }

    /**
     * Checks choosing between gourds, extracting one meal, auto-feed eligibility, the gourd's
     * status as an accessory, and detection of a gourd held in the offhand.
     */
    private static void verifyProvisionGourd(GameTestHelper helper) {
        // Three-slot contents with 3 beef in slot 0; the second set holds 2 dire wolf meat in slot
        // 1.
        NonNullList<ItemStack> first =
                NonNullList.withSize(
                        3,
                        ItemStack.EMPTY);
        first.set(0, new ItemStack(Items.COOKED_BEEF, 3));
        NonNullList<ItemStack> second =
                NonNullList.withSize(
                        3,
                        ItemStack.EMPTY);
        second.set(
                1,
                new ItemStack(
                        ModItems.COOKED_DIRE_WOLF_MEAT.get(),
                        2));
        ItemContainerContents ordinary =
                ItemContainerContents.fromItems(first);
        ItemContainerContents gate =
                ItemContainerContents.fromItems(second);

        // Dire wolf meat is asked for, so index 1 must win even though the beef gourd comes first
        // in the list.
        helper.assertValueEqual(
                ProvisionGourdItem.selectGourdIndex(
                        List.of(ordinary, gate),
                        ModItems.COOKED_DIRE_WOLF_MEAT.get()),
                1,
                "global provision selection did not prioritize exact gate meat");

        // Extraction returns new contents, so the original gate contents can be checked afterwards
        // for mutation.
        ProvisionGourdItem.Extraction extraction =
                ProvisionGourdItem.extractOne(
                        gate,
                        ModItems.COOKED_DIRE_WOLF_MEAT.get());
        // Exactly one meal comes out, the returned contents drop slot 1 from 2 to 1, and the input
        // still shows 2.
        helper.assertTrue(
                extraction.found()
                        && extraction.meal().getCount() == 1
                        && extraction.meal().is(
                                ModItems.COOKED_DIRE_WOLF_MEAT.get())
                        && extraction.remaining().getStackInSlot(1)
                                .getCount() == 1
                        && gate.getStackInSlot(1).getCount() == 2,
                "provision extraction duplicated, removed multiple meals, or mutated its immutable input");

        MartialData glutton = gluttonAt(
                1,
                MartialData.CultivationStage.EARLY.id());
        MartialData orthodox = new MartialData();
        orthodox.cultivationLearned = true;
        orthodox.cultivationPath =
                MartialData.CultivationPath.ORTHODOX;
        MartialData demonic = new MartialData();
        demonic.cultivationLearned = true;
        demonic.cultivationPath =
                MartialData.CultivationPath.DEMONIC;
        // The same arguments are accepted for Gluttony, Orthodox and Demonic data. Setting the
        // fifth argument to true, raising the int from 12 to 20, or moving the last long from 999
        // to 1,001, past the 1,000 before it, each turns the result false. Fresh unlearned data is
        // refused even with 0.
        helper.assertTrue(
                ProvisionGourdItem.shouldAutoFeed(
                        glutton, true, false, false, false,
                        12, 1_000L, 999L)
                        && ProvisionGourdItem.shouldAutoFeed(
                                orthodox, true, false, false, false,
                                12, 1_000L, 999L)
                        && ProvisionGourdItem.shouldAutoFeed(
                                demonic, true, false, false, false,
                                12, 1_000L, 999L)
                        && !ProvisionGourdItem.shouldAutoFeed(
                                glutton, true, false, false, true,
                                12, 1_000L, 999L)
                        && !ProvisionGourdItem.shouldAutoFeed(
                                glutton, true, false, false, false,
                                20, 1_000L, 999L)
                        && !ProvisionGourdItem.shouldAutoFeed(
                                glutton, true, false, false, false,
                                12, 1_000L, 1_001L)
                        && !ProvisionGourdItem.shouldAutoFeed(
                                new MartialData(), true, false, false, false,
                                12, 1_000L, 0L),
                "auto-feeder eligibility lost all-path access, menu, fullness, or cooldown bounds");
        // The gourd must count as an accessory and be rejected by isStorableFood, so one gourd
        // cannot be stored as food inside another.
        helper.assertTrue(
                AccessorySlot.isAccessory(
                        ModItems.GLUTTONS_PROVISION_GOURD
                                .get()
                                .getDefaultInstance())
                        && !ProvisionGourdItem.isStorableFood(
                                ModItems.GLUTTONS_PROVISION_GOURD
                                        .get()
                                        .getDefaultInstance()),
                "provision gourd escaped accessory nesting protections");

        // A gourd whose CONTAINER component holds one beef in slot 0, placed only in a mock
        // survival player's offhand, must count as carried when queried with Items.AIR.
        ItemStack offhandGourd =
                ModItems.GLUTTONS_PROVISION_GOURD
                        .get()
                        .getDefaultInstance();
        NonNullList<ItemStack> offhandMeals =
                NonNullList.withSize(
                        3,
                        ItemStack.EMPTY);
        offhandMeals.set(0, new ItemStack(Items.COOKED_BEEF));
        offhandGourd.set(
                DataComponents.CONTAINER,
                ItemContainerContents.fromItems(offhandMeals));
        Player offhandPlayer =
                helper.makeMockPlayer(GameType.SURVIVAL);
        offhandPlayer.setItemInHand(
                InteractionHand.OFF_HAND,
                offhandGourd);
        helper.assertTrue(
                ProvisionGourdItem.hasCarriedGourdWithMeal(
                        offhandPlayer,
                        Items.AIR),
                "an offhand-only Provision Gourd was not considered carried");
    }

    /**
     * Pins starvation suppression tiers, regression timing, hunter wave size, and each step of
     * regression down to the floor.
     */
    private static void verifyStarvation(GameTestHelper helper) {
        // Tiers begin at exactly 600, 2,400, 6,000 and 9,600; 599 is still tier 0.
        helper.assertTrue(
                GluttonyPath.suppressionTier(599) == 0
                        && GluttonyPath.suppressionTier(600) == 1
                        && GluttonyPath.suppressionTier(2_400) == 2
                        && GluttonyPath.suppressionTier(6_000) == 3
                        && GluttonyPath.suppressionTier(9_600) == 4,
                "starvation suppression boundaries changed");
        // Regression fires only on the exact checked values: 12,000 does and 12,001 does not, and
        // 18,000 and 24,000 do as well.
        helper.assertTrue(
                !GluttonyPath.shouldRegress(11_999)
                        && GluttonyPath.shouldRegress(12_000)
                        && !GluttonyPath.shouldRegress(12_001)
                        && GluttonyPath.shouldRegress(18_000)
                        && GluttonyPath.shouldRegress(24_000),
                "bounded permanent-regression cadence changed");
        // Realm 1 gives 4 and realm 4 gives 7; realm 99 still gives 7, so the size is capped.
        helper.assertTrue(
                GluttonyPath.hunterWaveSize(1) == 4
                        && GluttonyPath.hunterWaveSize(4) == 7
                        && GluttonyPath.hunterWaveSize(99) == 7,
                "hunter wave size escaped its realm bound");

        // Realm 3 Early with 100 Qi: the first penalty at 12,000 takes Qi before any stage is
        // touched.
        MartialData data = gluttonAt(
                3,
                MartialData.CultivationStage.EARLY.id());
        data.qi = 100L;
        helper.assertTrue(
                GluttonyPath.applyStarvationRegression(data, 12_000)
                        == GluttonyPath.RegressionResult.QI_LOST
                        && data.qi < 100L,
                "first starvation penalty did not destroy Qi");

        // With no Qi left, 12,000 does nothing; Late drops to Middle only at 18,000.
        data.qi = 0L;
        data.minorStage =
                MartialData.CultivationStage.LATE.id();
        helper.assertTrue(
                GluttonyPath.applyStarvationRegression(data, 12_000)
                        == GluttonyPath.RegressionResult.NONE
                        && GluttonyPath.applyStarvationRegression(
                                data,
                                18_000)
                        == GluttonyPath.RegressionResult.MINOR_STAGE_LOST
                        && data.minorStage
                        == MartialData.CultivationStage.MIDDLE.id(),
                "minor stage eroded before its prolonged-starvation gate");

        // At Early no further minor stage can go at 18,000; at 24,000 the realm drops from 3 to 2
        // and lands on Peak.
        data.minorStage =
                MartialData.CultivationStage.EARLY.id();
        helper.assertTrue(
                GluttonyPath.applyStarvationRegression(data, 18_000)
                        == GluttonyPath.RegressionResult.NONE
                        && GluttonyPath.applyStarvationRegression(
                                data,
                                24_000)
                        == GluttonyPath.RegressionResult.MAJOR_REALM_LOST
                        && data.realm == 2
                        && data.minorStage
                        == MartialData.CultivationStage.PEAK.id(),
                "major realm eroded before twenty minutes at rock bottom");

        // Realm 1 Early is the lowest point, so the 24,000 penalty reports FLOOR_REACHED instead
        // of dropping lower.
        data.realm = 1;
        data.minorStage =
                MartialData.CultivationStage.EARLY.id();
        helper.assertTrue(
                GluttonyPath.applyStarvationRegression(data, 24_000)
                        == GluttonyPath.RegressionResult.FLOOR_REACHED,
                "Gluttony fell below its bounded Qi Condensation floor");
    }

    /**
     * Round-trips the Gluttony and runtime records and the whole MartialData through NBT codecs,
     * and checks that saves lacking these fields load with defaults.
     */
    private static void verifyPersistence(GameTestHelper helper) {
        MartialData.GluttonyInfo state =
                new MartialData.GluttonyInfo(
                        2,
                        41,
                        12_345,
                        987_654L,
                        777);
        // getOrThrow turns any codec error into an exception, which fails the run just as a failed
        // assertion would.
        Tag encoded =
                MartialData.GluttonyInfo.CODEC
                        .encodeStart(NbtOps.INSTANCE, state)
                        .getOrThrow();
        MartialData.GluttonyInfo decoded =
                MartialData.GluttonyInfo.CODEC
                        .parse(NbtOps.INSTANCE, encoded)
                        .getOrThrow();
        helper.assertTrue(
                state.equals(decoded),
                "Gluttony persistence did not round-trip");

        // An empty compound must parse rather than throw, which requires every GluttonyInfo field
        // to have a default equal to DEFAULT.
        MartialData.GluttonyInfo legacy =
                MartialData.GluttonyInfo.CODEC
                        .parse(NbtOps.INSTANCE, new CompoundTag())
                        .getOrThrow();
        helper.assertTrue(
                legacy.equals(MartialData.GluttonyInfo.DEFAULT),
                "pre-Gluttony save did not receive safe defaults");

        MartialData.ProgressionRuntimeInfo runtime =
                new MartialData.ProgressionRuntimeInfo(
                        137,
                        456_789L);
        Tag runtimeEncoded =
                MartialData.ProgressionRuntimeInfo.CODEC
                        .encodeStart(NbtOps.INSTANCE, runtime)
                        .getOrThrow();
        MartialData.ProgressionRuntimeInfo runtimeDecoded =
                MartialData.ProgressionRuntimeInfo.CODEC
                        .parse(NbtOps.INSTANCE, runtimeEncoded)
                        .getOrThrow();
        helper.assertTrue(
                runtime.equals(runtimeDecoded),
                "server-private progression cadence did not round-trip");

        // Same rule for ProgressionRuntimeInfo: an empty compound must decode to its DEFAULT.
        MartialData.ProgressionRuntimeInfo legacyRuntime =
                MartialData.ProgressionRuntimeInfo.CODEC
                        .parse(NbtOps.INSTANCE, new CompoundTag())
                        .getOrThrow();
        helper.assertTrue(
                legacyRuntime.equals(
                        MartialData.ProgressionRuntimeInfo.DEFAULT),
                "legacy save did not receive safe progression cadence defaults");

        // Sets each Gluttony and cooldown field to a distinct value, so a field that is dropped or
        // swapped shows up after decoding through MAP_CODEC.
        MartialData full = gluttonAt(
                2,
                MartialData.CultivationStage.LATE.id());
        full.gluttonyRitualPhase = 4;
        full.gluttonyStarvationTicks = 777;
        full.gluttonyHuntReadyAt = 123_456L;
        full.gluttonyFoodQiMilli = 321;
        full.demonicMeditationTicks = 137;
        full.provisionGourdReadyAt = 456_789L;
        Tag fullEncoded =
                MartialData.MAP_CODEC.codec()
                        .encodeStart(NbtOps.INSTANCE, full)
                        .getOrThrow();
        MartialData fullDecoded = MartialData.MAP_CODEC.codec()
                        .parse(NbtOps.INSTANCE, fullEncoded)
                        .getOrThrow();
        helper.assertTrue(
                fullDecoded.cultivationPath
                        == MartialData.CultivationPath.GLUTTONY
                        && fullDecoded.gluttonyRitualPhase == 4
                        && fullDecoded.gluttonyStarvationTicks
                        == 777
                        && fullDecoded.gluttonyHuntReadyAt
                        == 123_456L
                        && fullDecoded.gluttonyFoodQiMilli == 321
                        && fullDecoded.demonicMeditationTicks
                        == 137
                        && fullDecoded.provisionGourdReadyAt
                                == 456_789L,
                "Martial attachment did not preserve restart-safe path/cooldown state");

        // 14,000 is below Gluttony's realm 1 Early threshold of 20,000 but must survive decoding
        // unchanged, so loading may not clamp Gluttony Qi to the Orthodox cap.
        MartialData aboveOrthodoxCap = gluttonAt(
                1,
                MartialData.CultivationStage.EARLY.id());
        aboveOrthodoxCap.qi = 14_000L;
        Tag pathAwareEncoded =
                MartialData.MAP_CODEC.codec()
                        .encodeStart(
                                NbtOps.INSTANCE,
                                aboveOrthodoxCap)
                        .getOrThrow();
        MartialData pathAwareDecoded =
                MartialData.MAP_CODEC.codec()
                        .parse(NbtOps.INSTANCE, pathAwareEncoded)
                        .getOrThrow();
        helper.assertValueEqual(
                pathAwareDecoded.qi,
                14_000L,
                "Gluttony Qi above the orthodox cap was truncated on load");
    }

    /**
     * Builds learned Gluttony data at the given realm and stage, with Qi and all other fields left
     * at the constructor's values; callers set qi themselves where it matters.
     */
    private static MartialData gluttonAt(int realm, int stage) {
        MartialData data = new MartialData();
        data.cultivationPath = MartialData.CultivationPath.GLUTTONY;
        data.cultivationLearned = true;
        data.realm = realm;
        data.minorStage = stage;
        return data;
    }

    /**
     * Every id here uses the martialarts namespace, the same one TEST_FUNCTIONS registers under.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(
                "martialarts",
                path);
    }
}
