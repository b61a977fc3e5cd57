/*
 * Registers one game test, using the same deferred register and event listener pairing, and uses
 * it to pin the numeric rules of cultivation progression. verifyContracts checks the Qi thresholds
 * and v2 migration, the environment multipliers, formation density and radius, demonic rates and
 * initiation, breakthrough costs, and the power step between realms. It also calls two helpers for
 * checks that need state over several steps. Each check builds its own MartialData or mob, so they
 * share only the GameTestHelper; any failed assertion throws and stops the run before succeed.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.Cultivation;
import com.jalvilix.martialarts.core.DemonicCultivation;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.HostileSpawnOrigin;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.ModItems;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CultivationProgressionGameTests {
	/**
	 * Deferred register for test functions in the martialarts namespace; it is filled only after
	 * register attaches it to the mod bus.
	 */
	public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
			DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

	/**
	 * Its key is what registerTests hands to FunctionGameTestInstance, so the test runs
	 * verifyContracts.
	 */
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> PROGRESSION_CONTRACTS =
			TEST_FUNCTIONS.register("cultivation_progression_contracts", () -> CultivationProgressionGameTests::verifyContracts);

	private CultivationProgressionGameTests() {
	}

	/**
	 * Call once with the mod event bus, so that both the function entry and the test instance that
	 * refers to it get registered.
	 */
	public static void register(IEventBus modEventBus) {
		TEST_FUNCTIONS.register(modEventBus);
		modEventBus.addListener(CultivationProgressionGameTests::registerTests);
	}

	/**
	 * Registers an environment with an empty AllOf definition and one test on the dojo_tiger
	 * structure with a 40-tick limit.
	 */
	private static void registerTests(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				id("cultivation_progression_environment"), new TestEnvironmentDefinition.AllOf());
		event.registerTest(id("cultivation_progression_contracts"), new FunctionGameTestInstance(
				PROGRESSION_CONTRACTS.getKey(), new TestData<>(
						environment, id("dojo_tiger"), 40, 0, true,
						Rotation.NONE, false, 1, 1, false, 0)));
	}

	private static void verifyContracts(GameTestHelper helper) {
		// v3 has five realms with four minor stages each; every major realm
		// starts at five times the previous realm's first threshold.
		long[][] expected = {
				{3_000L, 3_000L, 3_000L, 3_000L},
				{10_000L, 14_000L, 20_000L, 30_000L},
				{50_000L, 70_000L, 100_000L, 150_000L},
				{250_000L, 350_000L, 500_000L, 750_000L},
				{1_250_000L, 1_750_000L, 2_500_000L, Long.MAX_VALUE}
		};
		// The realm and stage index the table directly, so PEAK_STAGE must be 3 to fit the four
		// columns. Long.MAX_VALUE in the last cell means the final peak has no finite threshold.
		for (int realm = 0; realm <= 4; realm++) {
			for (int stage = 0; stage <= MartialData.PEAK_STAGE; stage++) {
				helper.assertTrue(MartialData.qiThreshold(realm, stage) == expected[realm][stage],
						"unexpected v3 Qi threshold at realm " + realm + ", stage " + stage);
			}
		}
		// Starts at realm 2 because realm 1's first threshold (10,000) is not five times realm 0's
		// (3,000). For example, 50,000 = 10,000 × 5 and 1,250,000 = 250,000 × 5.
		for (int realm = 2; realm <= 4; realm++) {
			helper.assertTrue(MartialData.qiThreshold(realm, 0)
							== MartialData.qiThreshold(realm - 1, 0) * 5L,
					"major-realm Qi scale no longer rises fivefold at realm " + realm);
		}

		// Migrated v2 Qi keeps its fraction of the stage threshold.
		helper.assertTrue(MartialData.migrateVersionTwoQi(1, 0, 300) == 5_000L
						&& MartialData.migrateVersionTwoQi(2, 3, 6_000) == 75_000L
						&& MartialData.migrateVersionTwoQi(4, 3, 90_000) == 0L,
				"v2 save migration did not preserve stage percentage safely");

		// The results are not a plain product: with a base of 4, a second argument of 10 gives
		// 11.5 rather than 40, 3 gives 4.5, and 0.5 gives 2.0; with a base of 6, 16 gives 18.
		helper.assertTrue(Cultivation.effectiveEnvironmentMultiplier(4.0F, 10.0F) == 11.5F
						&& Cultivation.effectiveEnvironmentMultiplier(4.0F, 3.0F) == 4.5F
						&& Cultivation.effectiveEnvironmentMultiplier(4.0F, 0.5F) == 2.0F
						&& Cultivation.effectiveEnvironmentMultiplier(6.0F, 16.0F)
						== 18.0F,
				"bounded ambient/formation resonance or Qi-pill amplification drifted");

		// Expected point-to-tier values: 0 gives 0, 1 and 4 give 1, 5 gives 2, 16 gives 4.
		helper.assertTrue(CultivationArrayBlockEntity.compactDensityTierForPoints(0) == 0
						&& CultivationArrayBlockEntity.compactDensityTierForPoints(1) == 1
						&& CultivationArrayBlockEntity.compactDensityTierForPoints(4) == 1
						&& CultivationArrayBlockEntity.compactDensityTierForPoints(5) == 2
						&& CultivationArrayBlockEntity.compactDensityTierForPoints(16) == 4,
				"compact gathering pylon points no longer produce bounded density tiers");
		// Spirit gathering's radius grows from 4 at tier 0 to 8 at tier 4, and its peak multiplier
		// from 4.0 to 9.0. The consumer radius equals 4 plus the tier at the three tiers tried.
		// Grand gathering at tier 4 must give 16.0 at the peak and 4.0 at the edge.
		helper.assertTrue(CultivationArrayBlockEntity.radiusFor(
						FormationType.SPIRIT_GATHERING, 0) == 4
						&& CultivationArrayBlockEntity.radiusFor(
						FormationType.SPIRIT_GATHERING, 4) == 8
						&& CultivationArrayBlockEntity.gatheringConsumerRadius(0) == 4
						&& CultivationArrayBlockEntity.gatheringConsumerRadius(1) == 5
						&& CultivationArrayBlockEntity.gatheringConsumerRadius(4) == 8
						&& CultivationArrayBlockEntity.gatheringPeakMultiplier(
						FormationType.SPIRIT_GATHERING, 0) == 4.0F
						&& CultivationArrayBlockEntity.gatheringPeakMultiplier(
						FormationType.SPIRIT_GATHERING, 4) == 9.0F
						&& CultivationArrayBlockEntity.gatheringPeakMultiplier(
						FormationType.GRAND_SPIRIT_GATHERING, 4) == 16.0F
						&& CultivationArrayBlockEntity.gatheringEdgeMultiplier(
						FormationType.GRAND_SPIRIT_GATHERING, 4) == 4.0F,
				"gathering density, expanded fuel accounting, or tier-scaled grand field drifted");
		// Only the learned flag and the demonic path are set, so this rate is the baseline with no
		// Essence: 100 previews as 90.
		MartialData demonic = new MartialData();
		demonic.cultivationLearned = true;
		demonic.cultivationPath = MartialData.CultivationPath.DEMONIC;
		helper.assertTrue(DemonicCultivation.previewMeditationGain(demonic, 100.0F) == 90.0F,
				"empty demonic circulation rate changed");
		// One point of Essence raises the same preview from 90 to 200, and the capacity for this
		// data must be 180.
		demonic.balefulEssence = 1;
		helper.assertTrue(DemonicCultivation.previewMeditationGain(demonic, 100.0F) == 200.0F
						&& DemonicCultivation.essenceCirculationCost(0) == 1
						&& DemonicCultivation.essenceCirculationCost(4) == 3
						&& DemonicCultivation.essenceCapacity(demonic) == 180,
				"Baleful Essence no longer provides its bounded faster path");

		// Comprehension 5 with karma -5 qualifies. Raising karma to -4 must fail, and then
		// choosing the Demon Spear style must qualify again at that same karma.
		MartialData seeker = new MartialData();
		seeker.comprehensionLevel = 5;
		seeker.karma = -5;
		helper.assertTrue(DemonicCultivation.canSeekDemonicInstruction(seeker),
				"attainable demonic initiation threshold rejected a valid seeker");
		seeker.karma += 1;
		helper.assertTrue(!DemonicCultivation.canSeekDemonicInstruction(seeker),
				"unprepared neutral seeker bypassed demonic initiation");
		seeker.style = FightingStyle.DEMON_SPEAR;
		helper.assertTrue(DemonicCultivation.canSeekDemonicInstruction(seeker),
				"Demon Spear preparation stopped satisfying demonic initiation");
		// Both helpers build their own state and add their own assertions to this test.
		verifyBackedDemonicCadence(helper);
		verifyBalefulSpawnAuthority(helper);

		// The array index is the realm: realms 0 to 3 need 16, 24, 32 and 48 stones of rising
		// grade and 600, 600, 900 and 1200 surge ticks, and only realms 1 and up need an array.
		Item[] expectedStones = {
				ModItems.SPIRIT_STONE_LOW.get(), ModItems.SPIRIT_STONE_MEDIUM.get(),
				ModItems.SPIRIT_STONE_HIGH.get(), ModItems.SPIRIT_STONE_TOP.get()
		};
		int[] expectedCounts = {16, 24, 32, 48};
		int[] expectedChannelTicks = {600, 600, 900, 1200};
		for (int realm = 0; realm < expectedStones.length; realm++) {
			helper.assertTrue(Cultivation.stoneFor(realm) == expectedStones[realm]
							&& Cultivation.requiredStones(realm) == expectedCounts[realm]
							&& Cultivation.majorSurgeTicks(realm) == expectedChannelTicks[realm]
							&& Cultivation.requiresArray(realm) == (realm >= 1),
					"major-breakthrough requirement drifted for realm " + realm);
		}

		// Entering a new major realm must clearly outgrow the previous realm's peak.
		MartialData data = new MartialData();
		// Compares realm 1 at peak with realm 2 at its early stage on the same object; offense
		// must at least double and health must rise at least 1.7 times.
		data.realm = 1; data.minorStage = MartialData.CultivationStage.PEAK.id();
		double previousPeakOffense = data.cultivationOffenseMultiplier();
		double previousPeakHealth = data.cultivationHealthMultiplier();
		data.realm = 2; data.minorStage = MartialData.CultivationStage.EARLY.id();
		helper.assertTrue(data.cultivationOffenseMultiplier() >= previousPeakOffense * 2.0D
						&& data.cultivationHealthMultiplier() >= previousPeakHealth * 1.7D,
				"major breakthrough lost its intended qualitative offense/Body leap");
		helper.succeed();
	}

	/**
	 * Runs meditation maintenance one tick at a time to check the exact tick on which Essence is
	 * first spent.
	 */
	private static void verifyBackedDemonicCadence(GameTestHelper helper) {
		// Essence is charged once per full 200-tick circulation, after which
		// the tick counter resets.
		MartialData data = new MartialData();
		data.cultivationLearned = true;
		data.cultivationPath = MartialData.CultivationPath.DEMONIC;
		data.realm = 2;
		data.balefulEssence = 10;
		// Passes null for the first argument, since only fields of data are read afterwards; after
		// 199 calls the counter reads 199 and nothing has been charged yet.
		for (int tick = 0; tick < 199; tick++) DemonicCultivation.meditationMaintenance(null, data);
		helper.assertTrue(data.demonicMeditationTicks == 199
						&& data.balefulEssence == 10 && data.qiDeviation == 0,
				"backed meditation charged Essence before a complete circulation");
		// The 200th call spends 2 Essence (10 to 8), adds 4 Qi deviation at realm 2, and resets
		// the counter to 0.
		DemonicCultivation.meditationMaintenance(null, data);
		helper.assertTrue(data.demonicMeditationTicks == 0
						&& data.balefulEssence == 8 && data.qiDeviation == 4,
				"backed meditation did not charge exactly once at its persisted boundary");
	}

	/**
	 * Re-tags one zombie with each spawn reason in turn and checks that eligibility follows the
	 * most recent tag.
	 */
	private static void verifyBalefulSpawnAuthority(GameTestHelper helper) {
		// Only natural and structure spawns are eligible; spawner, command,
		// triggered and authored synthetic origins are not.
		Zombie mob = EntityTypes.ZOMBIE.create(helper.getLevel(), EntitySpawnReason.NATURAL);
		// Without a mob every later call would fail, so the method returns after recording the
		// failed assertion.
		helper.assertTrue(mob != null, "could not create provenance test mob");
		if (mob == null) return;
		HostileSpawnOrigin.recordSpawnReason(mob, EntitySpawnReason.NATURAL);
		helper.assertTrue(HostileSpawnOrigin.isEligibleForBaleful(mob),
				"a proven natural hostile was rejected by Baleful spawn authority");
		HostileSpawnOrigin.recordSpawnReason(mob, EntitySpawnReason.STRUCTURE);
		helper.assertTrue(HostileSpawnOrigin.isEligibleForBaleful(mob),
				"a proven structure hostile was rejected by Baleful spawn authority");
		// Each of these four reasons, recorded over the earlier STRUCTURE tag, must make the mob
		// ineligible.
		EntitySpawnReason[] synthetic = {EntitySpawnReason.SPAWNER,
				EntitySpawnReason.TRIAL_SPAWNER, EntitySpawnReason.COMMAND,
				EntitySpawnReason.TRIGGERED};
		for (EntitySpawnReason reason : synthetic) {
			HostileSpawnOrigin.recordSpawnReason(mob, reason);
			helper.assertTrue(!HostileSpawnOrigin.isEligibleForBaleful(mob),
					reason + " hostile bypassed persistent Baleful spawn authority");
		}
		// The authored-synthetic mark must both block eligibility and report AUTHORED_SYNTHETIC as
		// the origin id.
		HostileSpawnOrigin.markAuthoredSynthetic(mob, "gametest");
		helper.assertTrue(!HostileSpawnOrigin.isEligibleForBaleful(mob)
						&& "AUTHORED_SYNTHETIC".equals(HostileSpawnOrigin.originId(mob)),
				"authored synthetic hostile bypassed persistent Baleful spawn authority");
	}

	/**
	 * Builds the martialarts-namespaced ids used for the environment, the test and its structure.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("martialarts", path);
	}
}
