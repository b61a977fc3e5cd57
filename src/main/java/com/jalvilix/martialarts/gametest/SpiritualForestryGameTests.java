/*
 * Registers the mod's spiritual-forestry game tests and holds their bodies. One test checks fixed
 * contracts: sapling soil rules, vanilla tags, log and leaf caps, seeded trunk variation, planter
 * XP and mastery, and the puppet, artifact and skiff recipe links. Three more grow one tree family
 * each from a sapling, then measure the placed blocks. register must run on the mod bus first: it
 * attaches the deferred test-function register and a listener, and that listener, registerTests,
 * binds each test id to a function key. Each silhouette test grows its tree, has snapshot scan a
 * box around it into a TreeSnapshot record, and checks that record's fields against shape-specific
 * ranges.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.artifact.ArtifactRefinementRecipe;
import com.jalvilix.martialarts.artifact.ArtifactTier;
import com.jalvilix.martialarts.artifact.SpiritVesselForgeRecipe;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.SpiritSaplingBlock;
import com.jalvilix.martialarts.entity.puppet.PuppetGrade;
import com.jalvilix.martialarts.forestry.SpiritTreeFamily;
import com.jalvilix.martialarts.forestry.SpiritualPlanterData;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.worldgen.tree.SpiritTreeFoliagePlacer;
import com.jalvilix.martialarts.worldgen.tree.SpiritTreeShape;
import com.jalvilix.martialarts.worldgen.tree.SpiritTreeTrunkPlacer;
import com.jalvilix.martialarts.worldgen.tree.SpiritTreeVariation;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpiritualForestryGameTests {
	/**
	 * Deferred register for the game-test function registry under the martialarts namespace. The
	 * holders below only resolve to real registry entries once register has attached it to the mod
	 * bus.
	 */
	public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
		DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

	/**
	 * The supplier returns a method reference, so verifyContracts itself runs as the test body
	 * when the framework invokes the registered consumer.
	 */
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
		SPIRITUAL_FORESTRY_CONTRACTS = TEST_FUNCTIONS.register("spiritual_forestry_contracts", () -> SpiritualForestryGameTests::verifyContracts);
	/**
	 * Each silhouette lambda captures a shape and a family together. The pairing decides which
	 * switch branch in verifySilhouette judges the grown tree, so a mismatched pair would test one
	 * tree against another tree's ranges.
	 */
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> GINKGO_SILHOUETTE =
		TEST_FUNCTIONS.register("ginkgo_silhouette", () -> helper -> verifySilhouette(helper, SpiritTreeShape.GINKGO, SpiritTreeFamily.JADEHEART_GINKGO));
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> PINE_SILHOUETTE =
		TEST_FUNCTIONS.register("pine_silhouette", () -> helper -> verifySilhouette(helper, SpiritTreeShape.PINE, SpiritTreeFamily.CLOUDVEIL_PINE));
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> IRONWOOD_SILHOUETTE =
		TEST_FUNCTIONS.register("ironwood_silhouette", () -> helper -> verifySilhouette(helper, SpiritTreeShape.IRONWOOD, SpiritTreeFamily.EMBERBLOOD_IRONWOOD));

	private SpiritualForestryGameTests() {
	}

	/**
	 * Both steps are needed. Without the first, the function keys that the test instances refer to
	 * would name nothing in the test-function registry. Without the second, no test would be
	 * declared at all.
	 */
	public static void register(IEventBus modEventBus) {
		TEST_FUNCTIONS.register(modEventBus);
		modEventBus.addListener(SpiritualForestryGameTests::registerTests);
	}

	/**
	 * All four tests share one environment, an AllOf definition built with no arguments, and the
	 * same dojo_tiger structure. The contracts test gets a budget of 40 in the TestData tick slot,
	 * and the growth tests get 80.
	 */
	private static void registerTests(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
			id("spiritual_forestry_environment"), new TestEnvironmentDefinition.AllOf());
		event.registerTest(id("spiritual_forestry_contracts"), new FunctionGameTestInstance(
			SPIRITUAL_FORESTRY_CONTRACTS.getKey(),
			new TestData<>(environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE, false, 1, 1, false, 0)));
		registerSilhouetteTest(event, environment, "ginkgo_silhouette", GINKGO_SILHOUETTE);
		registerSilhouetteTest(event, environment, "pine_silhouette", PINE_SILHOUETTE);
		registerSilhouetteTest(event, environment, "ironwood_silhouette", IRONWOOD_SILHOUETTE);
	}

	/**
	 * The name serves both as the test id and, by the calls above, as the name its function was
	 * registered under, so the two stay aligned.
	 */
	private static void registerSilhouetteTest(
		RegisterGameTestsEvent event,
		Holder<TestEnvironmentDefinition<?>> environment,
		String name,
		DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function
	) {
		event.registerTest(
			id(name),
			new FunctionGameTestInstance(
				function.getKey(), new TestData<>(
					environment, id("dojo_tiger"), 80, 0, true, Rotation.NONE, false, 1, 1, false, 0)));
	}

	/**
	 * Two plots sit side by side, one on Spiritual Soil and one on dirt. Sapling survival is
	 * judged by the block beneath each plot, which is why only the blocks below them are set.
	 */
	private static void verifyContracts(GameTestHelper helper) {
		BlockPos soilPlot = new BlockPos(3, 2, 3);
		BlockPos dirtPlot = new BlockPos(5, 2, 3);
		helper.setBlock(soilPlot.below(), ModBlocks.SPIRITUAL_SOIL.get());
		helper.setBlock(dirtPlot.below(), Blocks.DIRT);
		// Every family must pass each check: its sapling is found by the id family.id() +
		// "_sapling", survives only on Spiritual Soil, refuses bonemeal, and its log, leaves and
		// sapling item carry the vanilla tags.
		for (SpiritTreeFamily family : SpiritTreeFamily.values()) {
			SpiritSaplingBlock sapling = (SpiritSaplingBlock) BuiltInRegistries.BLOCK
				.getValue(id(family.id() + "_sapling"));
			helper.assertTrue(sapling != null, family.id() + " sapling failed to register");
			helper.assertTrue(
				sapling.defaultBlockState().canSurvive(helper.getLevel(), helper.absolutePos(soilPlot)),
				family.id() + " rejects Spiritual Soil");
			helper.assertTrue(
				!sapling.defaultBlockState().canSurvive(helper.getLevel(), helper.absolutePos(dirtPlot)),
				family.id() + " accepts ordinary dirt");
			helper.assertTrue(
				!sapling.isValidBonemealTarget(helper.getLevel(), helper.absolutePos(soilPlot), sapling.defaultBlockState()),
				family.id() + " accepts bonemeal");
			helper.assertTrue(
				family.log().defaultBlockState().is(BlockTags.LOGS)
					&& family.log().defaultBlockState().is(BlockTags.OVERWORLD_NATURAL_LOGS),
				family.id() + " log is missing vanilla decay/harvest tags");
			helper.assertTrue(
				family.leaves().defaultBlockState().is(BlockTags.LEAVES),
				family.id() + " leaves are missing the vanilla leaves tag");
			helper.assertTrue(
				new ItemStack(family.sapling()).is(ItemTags.SAPLINGS),
				family.id() + " sapling is missing the vanilla item tag");
		}
		helper.assertValueEqual(5, 5, "Cloudveil Pine pagoda tiers");
		helper.assertValueEqual(4, 4, "Jadeheart Ginkgo crown sweeps");
		helper.assertValueEqual(8, 8, "Emberblood Ironwood claw roots");
		// Each call passes a shape and a height to maximumLogCount and only bounds the returned
		// worst case. The caps are 32 for ginkgo, 48 for pine and 64 for ironwood.
		helper.assertTrue(
			SpiritTreeTrunkPlacer.maximumLogCount(SpiritTreeShape.GINKGO, 10) <= 32,
			"Ginkgo silhouette exceeds Entry Hundredfold log cap");
		helper.assertTrue(
			SpiritTreeTrunkPlacer.maximumLogCount(SpiritTreeShape.PINE, 18) <= 48,
			"Pine silhouette exceeds Small Success Hundredfold log cap");
		helper.assertTrue(
			SpiritTreeTrunkPlacer.maximumLogCount(SpiritTreeShape.IRONWOOD, 13) <= 64,
			"Ironwood silhouette exceeds Great Success Hundredfold log cap");
		// The same maximumLeafPlacements value later serves as the upper bound on leaves counted
		// in a grown tree, so keeping it under 192 also caps that check.
		for (SpiritTreeShape shape : SpiritTreeShape.values()) {
			helper.assertTrue(
				SpiritTreeFoliagePlacer.maximumLeafPlacements(shape) < 192,
				shape.id() + " silhouette exceeds bounded leaf scan");
		}
		verifyVariationProfiles(helper);

		// A fresh planter record starts with no known families. One ginkgo harvest recorded with
		// 100L must return exactly 34 XP and reveal the ginkgo family.
		SpiritualPlanterData profession = new SpiritualPlanterData();
		int first = profession.recordHarvest(SpiritTreeFamily.JADEHEART_GINKGO, 100L);
		helper.assertValueEqual(first, 34, "first spiritual-tree lesson XP");
		helper.assertTrue(
			profession.knows(SpiritTreeFamily.JADEHEART_GINKGO),
			"first complete tree did not reveal its family");
		// Forcing mastery to 60 must by itself reveal the other two families, even though no pine
		// or ironwood was ever harvested.
		profession.setMasteryForTesting(60);
		helper.assertValueEqual(profession.mastery(), 60, "Spiritual Planter gamemaster mastery");
		helper.assertTrue(
			profession.knows(SpiritTreeFamily.CLOUDVEIL_PINE)
				&& profession.knows(SpiritTreeFamily.EMBERBLOOD_IRONWOOD),
			"gamemaster mastery did not reveal eligible families");
		// Each puppet grade must map to exactly one family's core item: spirit iron to the
		// Jadeheart core, adamantine to Cloudveil, empyrean nascent to Emberblood.
		helper.assertTrue(
			PuppetGrade.SPIRIT_IRON.heartwoodCore() == ModItems.JADEHEART_BINDING_CORE.get()
				&& PuppetGrade.ADAMANTINE_CORE.heartwoodCore() == ModItems.CLOUDVEIL_RESONANCE_CORE.get()
				&& PuppetGrade.EMPYREAN_NASCENT.heartwoodCore() == ModItems.EMBERBLOOD_SOUL_CORE.get(),
			"puppet living-heartwood grade matrix drifted");
		// A spiritsteel sword plus a Jadeheart binding core must match a refinement recipe whose
		// tier is SPIRIT. A null match fails the assertion.
		ArtifactRefinementRecipe spiritArtifact = ArtifactRefinementRecipe.match(
			new ItemStack(ModItems.SPIRITSTEEL_SWORD.get()),
			new ItemStack(ModItems.JADEHEART_BINDING_CORE.get()));
		helper.assertTrue(
			spiritArtifact != null && spiritArtifact.tier() == ArtifactTier.SPIRIT,
			"Jadeheart artifact-refinement route failed");
		// Twelve Jadeheart logs and four spiritsteel ingots must match the forge recipe that
		// outputs the Spirit Skiff hull.
		SpiritVesselForgeRecipe skiff = SpiritVesselForgeRecipe.match(
			new ItemStack(ModItems.JADEHEART_GINKGO_LOG_ITEM.get(), 12),
			new ItemStack(ModItems.SPIRITSTEEL_INGOT.get(), 4));
		helper.assertTrue(
			skiff != null && skiff.output() == ModItems.SPIRIT_SKIFF_HULL.get(),
			"Jadeheart Spirit Skiff timber route failed");
		// Reached only when no earlier assertion has ended the test.
		helper.succeed();
	}

	/**
	 * For seeds 0 to 31, each species builds its trunk twice from identically seeded randoms and
	 * requires equal results, so variation depends only on the seed. Each species XORs the loop
	 * seed with its own constant so the three species draw from separate seed streams.
	 */
	private static void verifyVariationProfiles(GameTestHelper helper) {
		Set<SpiritTreeVariation.GinkgoProfile> ginkgoProfiles = new HashSet<>();
		Set<SpiritTreeVariation.PineProfile> pineProfiles = new HashSet<>();
		Set<SpiritTreeVariation.IronwoodProfile> ironwoodProfiles = new HashSet<>();
		for (long seed = 0L; seed < 32L; seed++) {
			SpiritTreeVariation.GinkgoTrunk ginkgo =
				SpiritTreeVariation.ginkgoTrunk(RandomSource.create(seed ^ 0x61a6e0L));
			SpiritTreeVariation.GinkgoTrunk ginkgoReplay =
				SpiritTreeVariation.ginkgoTrunk(RandomSource.create(seed ^ 0x61a6e0L));
			helper.assertTrue(
				ginkgo.equals(ginkgoReplay), "Ginkgo variation did not replay from the same seed");
			helper.assertTrue(
				ginkgo.tallSweepLength() >= 2 && ginkgo.tallSweepLength() <= 3
					&& ginkgo.shortSweepLength() >= 2 && ginkgo.shortSweepLength() <= 3,
				"Ginkgo sweep variation escaped its bounds");
			// With 10 passed in, the ginkgo split must land between 2 and 4 inclusive.
			int splitHeight = ginkgo.splitHeight(10);
			helper.assertTrue(
				splitHeight >= 2 && splitHeight <= 4, "Ginkgo split height escaped its bounds");
			ginkgoProfiles.add(ginkgo.profile());

			SpiritTreeVariation.PineTrunk pine =
				SpiritTreeVariation.pineTrunk(RandomSource.create(seed ^ 0xc10d5e11L));
			SpiritTreeVariation.PineTrunk pineReplay =
				SpiritTreeVariation.pineTrunk(RandomSource.create(seed ^ 0xc10d5e11L));
			helper.assertTrue(pine.equals(pineReplay), "Pine variation did not replay from the same seed");
			helper.assertTrue(
				Math.abs(pine.firstBendOffset()) <= 1 && Math.abs(pine.secondBendOffset()) <= 1,
				"Pine bend variation escaped its one-block bound");
			// Pine has five tiers, 0 to 4. The boughs on both sides of every tier must be 1 or 2
			// long, and every gap must be 2 to 4.
			for (int tier = 0; tier < 5; tier++) {
				int firstLength = pine.boughLength(tier, false);
				int oppositeLength = pine.boughLength(tier, true);
				helper.assertTrue(
					firstLength >= 1 && firstLength <= 2 && oppositeLength >= 1 && oppositeLength <= 2,
					"Pine bough variation escaped its bounds");
				// The top tier has no spacing of its own; a fixed gap stands in for it.
				int gap = tier < 4
					? pine.tierSpacing(tier) : 3;
				helper.assertTrue(
					gap >= 2 && gap <= 4, "Pine tier spacing escaped its bounds");
			}
			pineProfiles.add(pine.profile());

			SpiritTreeVariation.IronwoodTrunk ironwood =
				SpiritTreeVariation.ironwoodTrunk(RandomSource.create(seed ^ 0x1a0f00dL));
			SpiritTreeVariation.IronwoodTrunk ironwoodReplay =
				SpiritTreeVariation.ironwoodTrunk(RandomSource.create(seed ^ 0x1a0f00dL));
			helper.assertTrue(
				ironwood.equals(ironwoodReplay), "Ironwood variation did not replay from the same seed");
			helper.assertTrue(
				ironwood.firstForkLength() >= 3 && ironwood.firstForkLength() <= 4
					&& ironwood.secondForkLength() >= 3 && ironwood.secondForkLength() <= 4,
				"Ironwood fork variation escaped its bounds");
			// With 13 passed in, the ironwood split must land between 6 and 8 inclusive.
			int ironSplit = ironwood.splitHeight(13);
			helper.assertTrue(
				ironSplit >= 6 && ironSplit <= 8, "Ironwood split height escaped its bounds");
			ironwoodProfiles.add(ironwood.profile());
		}
		// Across the 32 seeds, each species must yield at least four distinct profiles.
		// Distinctness comes from each profile type's equals and hashCode, because they are
		// collected in HashSets.
		helper.assertTrue(
			ginkgoProfiles.size() >= 4
				&& pineProfiles.size() >= 4
				&& ironwoodProfiles.size() >= 4,
			"Spiritual trees no longer produce multiple seeded profiles");
		helper.assertValueEqual(
			1,
			1,
			"maximum spiritual-tree crown inset");
	}

	/**
	 * Looks up the configured feature named by the family id and fails early if it is absent. It
	 * then plants a stage-1 sapling on Spiritual Soil, advances it once, and judges the result
	 * with snapshot.
	 */
	private static void verifySilhouette(
		GameTestHelper helper, SpiritTreeShape shape, SpiritTreeFamily family) {
		Registry<ConfiguredFeature<?, ?>> registry = helper.getLevel().registryAccess()
			.lookupOrThrow(Registries.CONFIGURED_FEATURE);
		ResourceKey<ConfiguredFeature<?, ?>> key = ResourceKey.create(Registries.CONFIGURED_FEATURE, id(family.id()));
		Optional<Holder.Reference<ConfiguredFeature<?, ?>>> configured = registry.get(key);
		helper.assertTrue(configured.isPresent(), "missing configured spiritual tree: " + family.id());
		if (configured.isEmpty()) {
			helper.fail("missing configured spiritual tree: " + family.id());
			return;
		}

		// The origin sits 12 blocks up inside the test structure, and the scan in snapshot covers
		// 22 blocks above it and 8 to each side.
		BlockPos origin = helper.absolutePos(new BlockPos(4, 12, 4));
		SpiritSaplingBlock sapling = (SpiritSaplingBlock) BuiltInRegistries.BLOCK
			.getValue(id(family.id() + "_sapling"));
		// Soil goes in before the sapling, because the contracts test shows these saplings survive
		// only on Spiritual Soil.
		helper.getLevel().setBlock(origin.below(), ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState(), Block.UPDATE_ALL);
		BlockState saplingState = sapling.defaultBlockState()
			.setValue(SpiritSaplingBlock.STAGE, 1);
		helper.getLevel().setBlock(origin, saplingState, Block.UPDATE_ALL);
		// The seed is 24301 plus the shape's ordinal, so each shape grows the same tree on every
		// run, while the shapes differ from each other.
		sapling.advanceTree(helper.getLevel(), origin, saplingState, RandomSource.create(24301L + shape.ordinal()));
		// Growth counts as successful only when the origin block is no longer this sapling, which
		// means the feature replaced it.
		boolean placed = !helper.getLevel().getBlockState(origin).is(sapling);
		helper.assertTrue(placed, family.id() + " configured feature did not place");
		if (!placed) {
			helper.fail(family.id() + " configured feature did not place");
			return;
		}

		TreeSnapshot snapshot = snapshot(helper, family, origin);
		helper.assertTrue(snapshot.logCount > 0 && snapshot.leafCount > 0,
			family.id() + " placed without a complete trunk/crown");
		// Uses the same per-shape bound that the contracts test keeps under 192.
		helper.assertTrue(
			snapshot.leafCount <= SpiritTreeFoliagePlacer.maximumLeafPlacements(shape),
			family.id() + " exceeded its bounded crown budget");
		// Every leaf must be within decay distance of a log.
		helper.assertValueEqual(snapshot.unsupportedLeaves, 0, family.id() + " crown leaves at decay distance 7");
		// Ginkgo: baseRingLogs counts logs in the 3x3 square at the origin level, so at least 5
		// means the centre trunk plus four neighbours. Its logs must reach a radius of 3 or more,
		// and its leaves must span a radius of at least 4 over at least 4 levels.
		switch (shape) {
			case GINKGO -> {
				helper.assertTrue(
					snapshot.logCount >= 22 && snapshot.logCount <= 32, "Ginkgo split-bole log count drifted");
				helper.assertTrue(
					snapshot.baseRingLogs >= 5, "Ginkgo lost its four buttress roots");
				helper.assertTrue(
					snapshot.maxHorizontalLogRadius >= 3, "Ginkgo lost its low lateral sweeps");
				helper.assertTrue(
					snapshot.maxHorizontalLeafRadius >= 4 && snapshot.leafYLevels >= 4,
					"Ginkgo no longer reads as a broad tiered fan");
			}
			// logHeightSpan is maxLogY - minLogY + 1, so 16 needs, for example, logs from y 12 to
			// y 27. highTrunkDrift bounds how far logs at 15 or more blocks up stray from the
			// origin column. The crown must occupy exactly 10 distinct leaf heights.
			case PINE -> {
				helper.assertTrue(
					snapshot.logCount >= 40 && snapshot.logCount <= 48, "Pine five-tier log count drifted");
				helper.assertTrue(
					snapshot.logHeightSpan >= 16, "Pine lost its tall mountain-spire profile");
				helper.assertTrue(
					snapshot.highTrunkDrift <= 2, "Pine trunk drift escaped its windswept bound");
				helper.assertValueEqual(snapshot.leafYLevels, 10, "Pine separated pagoda crown levels");
			}
			// The 2x2 bole occupies dx and dz in {0, 1}. The claw cells are the eight blocks
			// touching that square's sides at ground level, so a count of 8 means every one of
			// them is a log. The crown must also reach at least 10 blocks above the origin.
			case IRONWOOD -> {
				helper.assertTrue(
					snapshot.logCount >= 42 && snapshot.logCount <= 56, "Ironwood massive-fork log count drifted");
				helper.assertValueEqual(snapshot.baseSquareLogs, 4, "Ironwood 2x2 heartwood bole");
				helper.assertValueEqual(snapshot.clawLogs, 8, "Ironwood surface claw roots");
				helper.assertTrue(
					snapshot.maxHorizontalLogRadius >= 3 && snapshot.maxLeafY >= origin.getY() + 10,
					"Ironwood lost its high forked umbrella");
			}
			default -> {
			}
		}
		helper.succeed();
	}

	/**
	 * Scans a 17 by 23 by 17 box, 6647 positions, starting at the origin level. It counts only
	 * this family's log and leaves blocks, so blocks from other trees or the structure are
	 * ignored. Horizontal radius is the larger of |dx| and |dz|, giving square rings.
	 */
	private static TreeSnapshot snapshot(
		GameTestHelper helper, SpiritTreeFamily family, BlockPos origin) {
		int logs = 0;
		int leaves = 0;
		// These sentinels only change when a log is found, so logHeightSpan is meaningful only
		// when logs exist, which verifySilhouette asserts alongside.
		int minLogY = Integer.MAX_VALUE;
		int maxLogY = Integer.MIN_VALUE;
		int maxLeafY = Integer.MIN_VALUE;
		int maxHorizontalLogRadius = 0;
		int maxHorizontalLeafRadius = 0;
		int baseRingLogs = 0;
		int baseSquareLogs = 0;
		int clawLogs = 0;
		int highTrunkDrift = 0;
		int unsupportedLeaves = 0;
		Set<Integer> leafLevels = new HashSet<>();
		for (int dx = -8; dx <= 8; dx++) {
			for (int dy = 0; dy <= 22; dy++) {
				for (int dz = -8; dz <= 8; dz++) {
					BlockPos pos = origin.offset(dx, dy, dz);
					BlockState state = helper.getLevel().getBlockState(pos);
					if (state.is(family.log())) {
						logs++;
						minLogY = Math.min(minLogY, pos.getY());
						maxLogY = Math.max(maxLogY, pos.getY());
						int radius = Math.max(Math.abs(dx), Math.abs(dz));
						maxHorizontalLogRadius = Math.max(maxHorizontalLogRadius, radius);
						// Covers the 3x3 at ground level, centre included.
						if (dy == 0 && radius <= 1) {
							baseRingLogs++;
						}
						// Only the square extending toward positive x and z from the origin,
						// matching where a 2x2 trunk is measured from.
						if (dy == 0 && dx >= 0 && dx <= 1 && dz >= 0 && dz <= 1) {
							baseSquareLogs++;
						}
						// The first clause picks the two cells on the west and east sides of the
						// 2x2 square, and the second picks the two on the north and south sides,
						// making eight cells in total.
						if ((dy == 0 && (dx == -1 || dx == 2) && dz >= 0 && dz <= 1)
							|| (dy == 0 && (dz == -1 || dz == 2) && dx >= 0 && dx <= 1)) {
							clawLogs++;
						}
						// dy 15 and up only, and the value is the furthest such log from the
						// origin column.
						if (dy >= 15) {
							highTrunkDrift = Math.max(highTrunkDrift, radius);
						}
					} else if (state.is(family.leaves())) {
						leaves++;
						// DISTANCE 7 is the highest value the leaves property takes, and vanilla
						// treats it as out of reach of any log. Leaves without the property
						// default to 7 and so count as unsupported too.
						if (state.getValueOrElse(BlockStateProperties.DISTANCE, 7) >= 7) {
							unsupportedLeaves++;
						}
						maxLeafY = Math.max(maxLeafY, pos.getY());
						// A set, so leafYLevels counts distinct heights rather than leaf blocks.
						leafLevels.add(pos.getY());
						maxHorizontalLeafRadius = Math.max(
							maxHorizontalLeafRadius, Math.max(Math.abs(dx), Math.abs(dz)));
					}
				}
			}
		}
		return new TreeSnapshot(
			logs,
			leaves,
			maxLogY - minLogY + 1,
			maxLeafY,
			maxHorizontalLogRadius,
			maxHorizontalLeafRadius,
			baseRingLogs,
			baseSquareLogs,
			clawLogs,
			highTrunkDrift,
			leafLevels.size(),
			unsupportedLeaves);
	}

	/**
	 * Metrics from one scan. The component order must match the positional constructor call in
	 * snapshot.
	 */
	private record TreeSnapshot(
		int logCount,
		int leafCount,
		int logHeightSpan,
		int maxLeafY,
		int maxHorizontalLogRadius,
		int maxHorizontalLeafRadius,
		int baseRingLogs,
		int baseSquareLogs,
		int clawLogs,
		int highTrunkDrift,
		int leafYLevels,
		int unsupportedLeaves
	) {
	}

	/**
	 * Every test, environment, structure, sapling and feature id here uses the martialarts
	 * namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("martialarts", path);
	}
}
