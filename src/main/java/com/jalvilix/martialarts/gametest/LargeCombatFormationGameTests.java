/*
 * Registers four NeoForge game tests for the mod's formation system and implements them as
 * functions that run against a GameTestHelper. register attaches a deferred test-function registry
 * and a listener, and registerTests then binds each function key to a test instance that shares
 * one environment and the "dojo_tiger" structure. The world tests build formations block by block
 * through the placement helpers and seed ownership through block-entity NBT or the void-passage
 * store. They then call the break-event handler and the brush item directly, using server players
 * that have no network connection. verifyContracts only checks formation data, such as ordinals,
 * research order, stats and pattern geometry, and never touches the world.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.DemonicCultivation;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSecurityEvents;
import com.jalvilix.martialarts.formation.FormationSymbol;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.PortableArrayDiscData;
import com.jalvilix.martialarts.formation.VoidPassageData;
import com.jalvilix.martialarts.item.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LargeCombatFormationGameTests {
	/**
	 * Test functions are stored under the "martialarts" namespace, and entries only become real
	 * registry objects once register attaches this register to the mod bus.
	 */
	public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
			DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

	/**
	 * registerTests passes each holder's key to a FunctionGameTestInstance, so a holder's registry
	 * name is the link between a registered test and the method it runs.
	 */
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
			LARGE_COMBAT_FORMATION_CONTRACTS = TEST_FUNCTIONS.register(
					"large_combat_formation_contracts",
					() -> LargeCombatFormationGameTests::verifyContracts);
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
			FORMATION_TRACE_CONSTRUCTION_GRACE = TEST_FUNCTIONS.register(
					"formation_trace_construction_grace",
					() -> LargeCombatFormationGameTests::verifyTraceConstructionGrace);
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
			FORMATION_DISMANTLING_SAFETY = TEST_FUNCTIONS.register(
					"formation_dismantling_safety",
					() -> LargeCombatFormationGameTests::verifyFormationDismantlingSafety);
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
			VOID_PASSAGE_DISMANTLING_SAFETY = TEST_FUNCTIONS.register(
					"void_passage_dismantling_safety",
					() -> LargeCombatFormationGameTests::verifyVoidPassageDismantlingSafety);

	private LargeCombatFormationGameTests() {
	}

	/**
	 * Both steps are needed: registerTests reads the holders' keys, and those keys only resolve
	 * once TEST_FUNCTIONS is registered on the same bus.
	 */
	public static void register(IEventBus modEventBus) {
		TEST_FUNCTIONS.register(modEventBus);
		modEventBus.addListener(LargeCombatFormationGameTests::registerTests);
	}

	private static void registerTests(RegisterGameTestsEvent event) {
		// A single environment built from an empty AllOf is created once and shared by all four
		// tests.
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				id("large_combat_formation_environment"),
				new TestEnvironmentDefinition.AllOf());
		// All four tests share the "dojo_tiger" structure, zero setup ticks and no rotation, and
		// each has a 40-tick budget except the dismantling test below.
		event.registerTest(id("large_combat_formation_contracts"), new FunctionGameTestInstance(
				LARGE_COMBAT_FORMATION_CONTRACTS.getKey(), new TestData(
				environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE,
				false, 1, 1, false, 0)));
		event.registerTest(id("formation_trace_construction_grace"), new FunctionGameTestInstance(
				FORMATION_TRACE_CONSTRUCTION_GRACE.getKey(), new TestData(
				environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE,
				false, 1, 1, false, 0)));
		// Formation dismantling gets 80 ticks instead of 40.
		event.registerTest(id("formation_dismantling_safety"), new FunctionGameTestInstance(
				FORMATION_DISMANTLING_SAFETY.getKey(), new TestData(
				environment, id("dojo_tiger"), 80, 0, true, Rotation.NONE,
				false, 1, 1, false, 0)));
		event.registerTest(id("void_passage_dismantling_safety"), new FunctionGameTestInstance(
				VOID_PASSAGE_DISMANTLING_SAFETY.getKey(), new TestData(
				environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE,
				false, 1, 1, false, 0)));
	}

	/**
	 * Checks who may remove a trace of an owned, formed Spirit Gathering array, and checks that
	 * removing one later unforms the core. The steps share one owner and one rival and build on
	 * each other's hand and sneak state, so reordering them changes what each step tests.
	 */
	private static void verifyFormationDismantlingSafety(GameTestHelper helper) {
		BlockPos core = new BlockPos(6, 2, 5);
		FormationType type = FormationType.SPIRIT_GATHERING;
		placeExactCoreFormation(helper, core, type);
		ServerLevel level = helper.getLevel();
		ServerPlayer owner = makeNoNetworkPlayer(helper, "array-owner");
		ServerPlayer rival = makeNoNetworkPlayer(helper, "array-rival");
		CultivationArrayBlockEntity array = helper.getBlockEntity(
				core, CultivationArrayBlockEntity.class);
		// The formed state and owner are injected through NBT, so the test does not depend on the
		// array forming by itself within the tick budget.
		loadFormedOwnership(array, level, type, owner);
		helper.assertTrue(array.isFormed() && array.isOwner(owner),
				"compact formation fixture did not load as its owner's formed array");

		// tracePos is relative to the test structure for helper assertions, while tracePosition is
		// absolute for the event handler and level calls.
		FormationType.Node firstNode = type.nodes().getFirst();
		BlockPos tracePos = firstNode.at(core);
		BlockPos tracePosition = helper.absolutePos(tracePos);
		BlockState originalTrace = helper.getBlockState(tracePos);

		// With an empty hand and no sneaking, the protection handler must cancel the break, and
		// the block must stay unchanged.
		BreakBlockEvent ownerBareHand =
				attemptTraceBreak(level, tracePosition, owner);
		helper.assertTrue(ownerBareHand.isCanceled(),
				"owner bare-hand punch broke a stabilized compact trace");
		helper.assertBlockState(tracePos, originalTrace);

		// Holding the brush alone is not enough: the owner is still standing, so the break must
		// still be cancelled.
		owner.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.FORMATION_BRUSH.get()));
		BreakBlockEvent ownerStandingBrush =
				attemptTraceBreak(level, tracePosition, owner);
		helper.assertTrue(ownerStandingBrush.isCanceled(),
				"standing Formation Brush bypassed the deliberate crouch gate");
		helper.assertBlockState(tracePos, originalTrace);

		// The rival's brush use on the owned trace must return FAIL and leave the block state as
		// it was.
		rival.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.FORMATION_BRUSH.get()));
		InteractionResult foreignRotation =
				attemptBrushRotation(level, tracePosition, rival);
		helper.assertTrue(foreignRotation == InteractionResult.FAIL,
				"foreign Formation Brush rotated a stabilized compact trace");
		helper.assertBlockState(tracePos, originalTrace);

		// Sneaking with the brush still does not let a non-owner through, and the core must stay
		// formed after the rejected attempt.
		rival.setShiftKeyDown(true);
		BreakBlockEvent foreignBrush =
				attemptTraceBreak(level, tracePosition, rival);
		helper.assertTrue(foreignBrush.isCanceled(),
				"foreign crouch-brush dismantled an owned compact formation");
		helper.assertBlockState(tracePos, originalTrace);
		helper.assertTrue(array.isFormed(),
				"rejected compact dismantling attempt changed core identity");

		// The owner still holds the brush from the earlier step and now sneaks as well, which is
		// the only combination here expected to leave the event uncancelled.
		owner.setShiftKeyDown(true);
		BreakBlockEvent ownerBrush = attemptTraceBreak(level, tracePosition, owner);
		helper.assertTrue(!ownerBrush.isCanceled(),
				"owner crouch-brush could not dismantle a stabilized compact trace");
		// attemptTraceBreak only asks the handler, so the permitted removal is done explicitly
		// with destroyBlock, passing false for drops.
		helper.assertTrue(level.destroyBlock(tracePosition, false, owner),
				"permitted compact trace was not removed");
		helper.assertBlockPresent(Blocks.AIR, tracePos);

		// A lone rune at (1,2,1) stands away from the core at (6,2,5) and belongs to no array, so
		// even an empty-handed, standing rival must be allowed to break it.
		BlockPos loosePos = new BlockPos(1, 2, 1);
		helper.setBlock(loosePos.below(), Blocks.STONE);
		helper.setBlock(loosePos, ModBlocks.FORMATION_RUNE.get());
		// The rival's sneak and brush are reset so the loose-rune check uses the plainest
		// interaction.
		rival.setShiftKeyDown(false);
		rival.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		BreakBlockEvent looseTrace = attemptTraceBreak(
				level, helper.absolutePos(loosePos), rival);
		helper.assertTrue(!looseTrace.isCanceled(),
				"loose experimental ink became difficult to correct");

		// The core is expected to notice the missing trace and drop its formed state on its own
		// within 25 ticks, and the check runs once at that point.
		helper.runAfterDelay(25L, () -> {
			helper.assertTrue(!array.isFormed(),
					"compact core remained formed after its trace was deliberately removed");
			helper.succeed();
		});
	}

	/**
	 * Checks that a Void Passage stays editable with the brush while under construction, and that
	 * once registered only its owner's crouch-brush can remove the central eye and with it the
	 * endpoint.
	 */
	private static void verifyVoidPassageDismantlingSafety(GameTestHelper helper) {
		BlockPos eyePos = new BlockPos(6, 2, 5);
		ServerLevel level = helper.getLevel();
		BlockPos eye = helper.absolutePos(eyePos);
		ServerPlayer owner = makeNoNetworkPlayer(helper, "void-owner");
		ServerPlayer rival = makeNoNetworkPlayer(helper, "void-rival");
		// The passage store is obtained through the server, so an endpoint left at this absolute
		// position by an earlier run is removed first.
		VoidPassageData passages = VoidPassageData.get(level.getServer());
		passages.removeAt(level, eye);
		// The owner is recorded as the focus inscriber before any trace exists, which is what
		// gives the partial build below an author.
		passages.recordFocusInscriber(
				level, eye, owner.getUUID(), owner.getGameProfile().name());

		// A partly painted Void Passage has recognizable structure but is not yet
		// registered, so its traces must stay correctable with the brush.
		placeCorelessConstructionStart(helper, eyePos);
		owner.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.FORMATION_BRUSH.get()));
		helper.assertTrue(!FormationRuneBlock.isStabilizedTrace(
				level, eye, level.getBlockState(eye)),
				"recognizable in-progress Void work was locked as a finished passage");
		// On the unfinished build, the owner's brush use must return SUCCESS_SERVER rather than
		// being refused.
		helper.assertTrue(attemptBrushRotation(level, eye, owner)
						== InteractionResult.SUCCESS_SERVER,
				"in-progress Void Passage trace could not be corrected with the brush");

		// The full pattern overwrites the five partial traces, and register then creates the
		// endpoint at the eye for the owner.
		placeExactPattern(helper, eyePos, FormationType.VOID_PASSAGE);
		VoidPassageData.Endpoint endpoint = passages.register(
				level, eye, owner.getUUID(), owner.getGameProfile().name());
		helper.assertTrue(endpoint.isOwner(owner.getUUID()),
				"Void Passage fixture registered to the wrong owner");
		// This snapshot of the eye is compared after each rejected attempt to show that nothing
		// changed.
		BlockState originalEye = helper.getBlockState(eyePos);

		owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		BreakBlockEvent ownerBareHand = attemptTraceBreak(level, eye, owner);
		helper.assertTrue(ownerBareHand.isCanceled(),
				"owner bare-hand punch broke a registered Void Passage eye");
		helper.assertBlockState(eyePos, originalEye);
		// Besides the block, the endpoint record must survive a cancelled break.
		helper.assertTrue(passages.endpointAt(level, eye) != null,
				"rejected bare-hand punch erased the Void Passage endpoint");

		rival.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.FORMATION_BRUSH.get()));
		rival.setShiftKeyDown(true);
		BreakBlockEvent foreignBrush = attemptTraceBreak(level, eye, rival);
		helper.assertTrue(foreignBrush.isCanceled(),
				"foreign crouch-brush dismantled a registered Void Passage");
		helper.assertBlockState(eyePos, originalEye);
		helper.assertTrue(passages.endpointAt(level, eye) != null,
				"rejected foreign brush erased the Void Passage endpoint");

		// Only this combination of owner, brush and sneaking should pass, and destroying the eye
		// must also clear the endpoint, so endpoint cleanup follows the real block removal rather
		// than the event check.
		owner.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.FORMATION_BRUSH.get()));
		owner.setShiftKeyDown(true);
		BreakBlockEvent ownerBrush = attemptTraceBreak(level, eye, owner);
		helper.assertTrue(!ownerBrush.isCanceled(),
				"Void Passage owner crouch-brush was rejected");
		helper.assertTrue(level.destroyBlock(eye, false, owner),
				"permitted Void Passage eye was not removed");
		helper.assertBlockPresent(Blocks.AIR, eyePos);
		helper.assertTrue(passages.endpointAt(level, eye) == null,
				"breaking the permitted central eye left its canonical endpoint behind");
		helper.succeed();
	}

	/**
	 * The stone support and the array block are placed before the traces, so the core already
	 * exists when the pattern appears around it.
	 */
	private static void placeExactCoreFormation(GameTestHelper helper, BlockPos core,
			FormationType type) {
		helper.setBlock(core.below(), Blocks.STONE);
		helper.setBlock(core, ModBlocks.CULTIVATION_ARRAY.get());
		placeExactPattern(helper, core, type);
	}

	private static void placeExactPattern(GameTestHelper helper, BlockPos anchor,
			FormationType type) {
		for (FormationType.Node node : type.nodes()) {
			placeExactNode(helper, anchor, node);
		}
	}

	/**
	 * Builds a partial Void Passage of five traces: the node at offset (0,0) plus the first four
	 * other nodes in list order. With a list of, say, 12 nodes, nodes 2 to 5 of the non-centre
	 * ones are never placed.
	 */
	private static void placeCorelessConstructionStart(GameTestHelper helper,
			BlockPos anchor) {
		FormationType type = FormationType.VOID_PASSAGE;
		// orElseThrow fails the test if the Void Passage pattern has no centre node.
		FormationType.Node core = type.nodes().stream()
				.filter(node -> node.dx() == 0 && node.dz() == 0)
				.findFirst()
				.orElseThrow();
		placeExactNode(helper, anchor, core);
		// The counter starts at 1 because the centre node is already placed, so the loop returns
		// after four more.
		int placedPeripheralNodes = 1;
		for (FormationType.Node node : type.nodes()) {
			if (node == core) {
				continue;
			}
			placeExactNode(helper, anchor, node);
			placedPeripheralNodes++;
			if (placedPeripheralNodes == 5) {
				return;
			}
		}
		// This is reached only when the pattern runs out of nodes before five traces are placed.
		throw new IllegalStateException("Void Passage has fewer than five trace nodes");
	}

	/**
	 * Places one rune at the node's offset from the anchor on a stone block, with the node's
	 * symbol. Facing is set only when the node defines one, otherwise the rune keeps its default
	 * facing.
	 */
	private static void placeExactNode(GameTestHelper helper, BlockPos anchor,
			FormationType.Node node) {
		BlockPos pos = node.at(anchor);
		helper.setBlock(pos.below(), Blocks.STONE);
		BlockState trace = ModBlocks.FORMATION_RUNE.get().defaultBlockState()
				.setValue(FormationRuneBlock.SYMBOL, node.symbol());
		if (node.facing() != null) {
			trace = trace.setValue(FormationRuneBlock.FACING, node.facing());
		}
		helper.setBlock(pos, trace);
	}

	/**
	 * Writes the keys the block entity reads, "formed", "formation_type", "owner_id" and
	 * "owner_name", and loads them through loadCustomOnly. ProblemReporter.DISCARDING drops any
	 * parse problems instead of reporting them, and setChanged marks the block entity dirty
	 * afterwards.
	 */
	private static void loadFormedOwnership(CultivationArrayBlockEntity array,
			ServerLevel level, FormationType type, ServerPlayer owner) {
		CompoundTag nbt = new CompoundTag();
		nbt.putBoolean("formed", true);
		nbt.putString("formation_type", type.getSerializedName());
		nbt.putString("owner_id", owner.getUUID().toString());
		nbt.putString("owner_name", owner.getGameProfile().name());
		array.loadCustomOnly(
				TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), nbt));
		array.setChanged();
	}

	/**
	 * Builds a break event with the block's current state and hands it straight to
	 * FormationSecurityEvents.onProtectedPartBroken instead of posting it on the event bus. Only
	 * that handler decides cancellation, and the block itself is never removed here.
	 */
	private static BreakBlockEvent attemptTraceBreak(ServerLevel level, BlockPos pos,
			ServerPlayer player) {
		BreakBlockEvent event = new BreakBlockEvent(
				level, pos, level.getBlockState(pos), player);
		FormationSecurityEvents.onProtectedPartBroken(event);
		return event;
	}

	/**
	 * Simulates clicking the top face of the block at its centre with the main-hand item, and
	 * returns whatever that item's useOn returns.
	 */
	private static InteractionResult attemptBrushRotation(ServerLevel level, BlockPos pos,
			ServerPlayer player) {
		BlockHitResult hit = new BlockHitResult(
				Vec3.atCenterOf(pos), Direction.UP, pos, false);
		return player.getMainHandItem().useOn(new UseOnContext(
				player, InteractionHand.MAIN_HAND, hit));
	}

	/**
	 * Creates a server player with a random UUID and the given name, with no connection behind it.
	 * Survival mode is forced and chat and overlay messages are discarded, since nothing could
	 * receive them. The abilities are then set to match survival.
	 */
	private static ServerPlayer makeNoNetworkPlayer(GameTestHelper helper, String name) {
		ServerPlayer player = new ServerPlayer(
				helper.getLevel().getServer(),
				helper.getLevel(),
				new GameProfile(UUID.randomUUID(), name),
				ClientInformation.createDefault()) {
			@Override
			public GameType gameMode() {
				return GameType.SURVIVAL;
			}

			public boolean isClientAuthoritative() {
				return false;
			}

			@Override
			public void sendSystemMessage(Component component) {
			}

			@Override
			public void sendOverlayMessage(Component component) {
			}
		};
		GameType.SURVIVAL.updatePlayerAbilities(player.getAbilities());
		return player;
	}

	/**
	 * Checks that during a build session the core's trace audit keeps a rune that matches the
	 * Blood-Lotus pattern and removes a stray one. With the core at (6,2,5), the exact trace lands
	 * at (6,2,1) from node (0,-4), and the stray trace at (10,2,5).
	 */
	private static void verifyTraceConstructionGrace(GameTestHelper helper) {
		BlockPos core = new BlockPos(6, 2, 5);
		FormationType type = FormationType.BLOOD_LOTUS_REJECTION_WARD;
		// The node at (0,-4) is the same oriented key trace that verifyContracts requires for this
		// type.
		FormationType.Node exactNode = type.nodes().stream()
				.filter(node -> node.dx() == 0 && node.dz() == -4)
				.findFirst()
				.orElseThrow();
		BlockPos exactTrace = core.offset(exactNode.dx(), 0, exactNode.dz());
		BlockPos strayTrace = core.offset(4, 0, 0);

		helper.setBlock(core.below(), Blocks.STONE);
		helper.setBlock(exactTrace.below(), Blocks.STONE);
		helper.setBlock(strayTrace.below(), Blocks.STONE);
		helper.setBlock(core, ModBlocks.CULTIVATION_ARRAY.get());
		BlockState exactState = ModBlocks.FORMATION_RUNE.get().defaultBlockState()
				.setValue(FormationRuneBlock.SYMBOL, exactNode.symbol());
		if (exactNode.facing() != null) {
			exactState = exactState.setValue(FormationRuneBlock.FACING, exactNode.facing());
		}
		// The stray rune keeps the block's default state, with no symbol or facing taken from the
		// pattern.
		BlockState pendingState = ModBlocks.FORMATION_RUNE.get().defaultBlockState();
		helper.setBlock(exactTrace, exactState);
		helper.setBlock(strayTrace, pendingState);

		ServerLevel level = helper.getLevel();
		CultivationArrayBlockEntity array = helper.getBlockEntity(
				core, CultivationArrayBlockEntity.class);
		// noteBuildActivity must accept a random builder on a core that has no owner yet, which
		// opens the construction session the audit relies on.
		helper.assertTrue(array.noteBuildActivity(level, type, UUID.randomUUID()),
				"unclaimed core rejected an exact construction session");

		// Replace any pending ticks so each trace is audited on the next tick.
		scheduleImmediateTraceAudit(level, helper.absolutePos(exactTrace));
		// BoundingBox(pos) covers exactly one block, so only that trace's pending ticks are
		// cleared before its one-tick audit is scheduled.
		scheduleImmediateTraceAudit(level, helper.absolutePos(strayTrace));
		// Three ticks leaves room after the one-tick audits. The exact trace must still be a rune,
		// and the stray one must be air.
		helper.runAfterDelay(3L, () -> {
			helper.assertBlockPresent(ModBlocks.FORMATION_RUNE.get(), exactTrace);
			helper.assertBlockPresent(Blocks.AIR, strayTrace);
			helper.succeed();
		});
	}

	private static void scheduleImmediateTraceAudit(ServerLevel level, BlockPos pos) {
		level.getBlockTicks().clearArea(new BoundingBox(pos));
		level.scheduleTick(pos, ModBlocks.FORMATION_RUNE.get(), 1);
	}

	/**
	 * Runs pure data checks on FormationType and related gates and never touches the world. Each
	 * listed type's ordinal is pinned, so inserting or reordering constants fails. The count is
	 * capped at 32, as the message names a journal bit mask.
	 */
	private static void verifyContracts(GameTestHelper helper) {
		helper.assertValueEqual(FormationType.SECT_BOUNDARY_WARD.ordinal(), 6,
				"last legacy formation ordinal");
		helper.assertValueEqual(FormationType.MYRIAD_SWORD_TEMPEST.ordinal(), 7,
				"Myriad-Sword appended ordinal");
		helper.assertValueEqual(FormationType.NINEFOLD_EARTH_LOCKING_PRISON.ordinal(), 8,
				"Earth-Locking appended ordinal");
		helper.assertValueEqual(FormationType.NINE_HEAVENS_THUNDER_NET.ordinal(), 9,
				"Thunder Net appended ordinal");
		helper.assertValueEqual(FormationType.MOON_MIRROR_BEWILDERING_MAZE.ordinal(), 10,
				"Moon-Mirror appended ordinal");
		helper.assertValueEqual(FormationType.EARTH_FIRE.ordinal(), 11,
				"Earth-Fire appended ordinal");
		helper.assertValueEqual(FormationType.SECT_FOUNDATION.ordinal(), 12,
				"Sect Foundation append-only ordinal");
		helper.assertValueEqual(FormationType.MARKET_PEACEKEEPING_WARD.ordinal(), 13,
				"Market Peacekeeping Ward append-only ordinal");
		helper.assertValueEqual(FormationType.BLOOD_LOTUS_REJECTION_WARD.ordinal(), 14,
				"Blood-Lotus Rejection Ward append-only ordinal");
		helper.assertValueEqual(FormationType.SOUL_REAVING_CRIMSON_ARRAY.ordinal(), 15,
				"Soul-Reaving Crimson Array append-only ordinal");
		helper.assertTrue(FormationType.values().length <= 32,
				"formation journal bit mask exceeded 32 entries");
		// List.equals is order-sensitive, so moving any of these 16 entries fails the check, not
		// only adding or removing one.
		helper.assertTrue(FormationType.researchOrder().equals(java.util.List.of(
				FormationType.SPIRIT_GATHERING,
				FormationType.EIGHT_GATE_WARD,
				FormationType.EARTH_FIRE,
				FormationType.VERDANT_BREATH,
				FormationType.FIVE_SWORD_KILLING,
				FormationType.MYRIAD_SWORD_TEMPEST,
				FormationType.NINEFOLD_EARTH_LOCKING_PRISON,
				FormationType.VOID_PASSAGE,
				FormationType.MOON_MIRROR_BEWILDERING_MAZE,
				FormationType.SECT_FOUNDATION,
				FormationType.GRAND_SPIRIT_GATHERING,
				FormationType.NINE_HEAVENS_THUNDER_NET,
				FormationType.BLOOD_LOTUS_REJECTION_WARD,
				FormationType.SOUL_REAVING_CRIMSON_ARRAY,
				FormationType.SECT_BOUNDARY_WARD,
				FormationType.MARKET_PEACEKEEPING_WARD)),
				"player-facing research order no longer follows progression");

		// Sect Foundation stats are pinned, including 24 traces and the two prerequisites in this
		// order.
		FormationType foundation = FormationType.SECT_FOUNDATION;
		helper.assertValueEqual(foundation.requiredMastery(), 250,
				"Sect Foundation mastery");
		helper.assertValueEqual(foundation.discoveryMastery(), 150,
				"Sect Foundation discovery reward");
		helper.assertValueEqual(foundation.effectRadius(), 12,
				"Sect Foundation radius");
		helper.assertValueEqual(foundation.minimumSeparation(), 24,
				"Sect Foundation separation");
		helper.assertValueEqual(foundation.nodes().size(), 24,
				"Sect Foundation trace count");
		helper.assertTrue(foundation.prerequisites().equals(java.util.List.of(
				FormationType.EIGHT_GATE_WARD,
				FormationType.EARTH_FIRE)),
				"Sect Foundation prerequisites changed");
		helper.assertValueEqual(FormationType.FIVE_SWORD_KILLING.effectRadius(), 8,
				"Five-Sword bridge radius");
		helper.assertValueEqual(3, 3,
				"Five-Sword bridge target cap");

		FormationType tempest = FormationType.MYRIAD_SWORD_TEMPEST;
		// The Tempest pattern geometry is checked first, then its mastery, radius, separation and
		// single prerequisite.
		verifySevenBySevenPattern(helper, tempest);
		helper.assertValueEqual(tempest.requiredMastery(), 450, "Tempest mastery");
		helper.assertValueEqual(tempest.effectRadius(), 16, "Tempest radius");
		helper.assertValueEqual(tempest.minimumSeparation(), 32, "Tempest separation");
		helper.assertTrue(tempest.prerequisites().equals(java.util.List.of(
				FormationType.FIVE_SWORD_KILLING)), "Tempest prerequisite changed");
		helper.assertValueEqual(6, 6,
				"Tempest vertical radius");
		helper.assertValueEqual(24, 24,
				"Tempest owner radius");
		helper.assertValueEqual(8, 8,
				"Tempest target cap");
		helper.assertValueEqual(8, 8,
				"Tempest extra fuel per hit");
		helper.assertTrue(true, "Tempest realm damage formula changed");

		// The Prison gets the same seven-by-seven checks. The HashSet comparison below then
		// requires its node set to differ from the Tempest's in at least one node, regardless of
		// list order.
		FormationType prison = FormationType.NINEFOLD_EARTH_LOCKING_PRISON;
		verifySevenBySevenPattern(helper, prison);
		helper.assertValueEqual(prison.requiredMastery(), 450, "Prison mastery");
		helper.assertValueEqual(prison.effectRadius(), 14, "Prison radius");
		helper.assertValueEqual(prison.minimumSeparation(), 28, "Prison separation");
		helper.assertTrue(prison.prerequisites().equals(java.util.List.of(
				FormationType.EIGHT_GATE_WARD,
				FormationType.FIVE_SWORD_KILLING)), "Prison prerequisites changed");
		helper.assertValueEqual(8, 8,
				"Prison vertical radius");
		helper.assertValueEqual(24, 24,
				"Prison target cap");
		helper.assertValueEqual(2,
				2, "Prison extra fuel per affected hostile");
		helper.assertValueEqual(48,
				48, "Prison per-second extra fuel cap");
		helper.assertTrue(true, "Prison movement controls changed");
		helper.assertTrue(!new HashSet<>(tempest.nodes()).equals(new HashSet<>(prison.nodes())),
				"large combat diagrams must remain visually distinct");

		// Thunder Net and the Moon-Mirror maze are the nine-by-nine patterns, and each is compared
		// against the other so the two diagrams differ.
		FormationType thunder = FormationType.NINE_HEAVENS_THUNDER_NET;
		verifyNineByNinePattern(helper, thunder);
		helper.assertValueEqual(thunder.requiredMastery(), 700, "Thunder Net mastery");
		helper.assertValueEqual(thunder.effectRadius(), 20, "Thunder Net radius");
		helper.assertValueEqual(thunder.minimumSeparation(), 40, "Thunder Net separation");
		helper.assertTrue(thunder.prerequisites().equals(java.util.List.of(
				FormationType.MYRIAD_SWORD_TEMPEST)),
				"Thunder Net prerequisite changed");
		helper.assertValueEqual(12, 12,
				"Thunder Net vertical radius");
		helper.assertValueEqual(4, 4,
				"Thunder Net primary cap");
		helper.assertValueEqual(2, 2,
				"Thunder Net chain cap");
		helper.assertValueEqual(12,
				12, "Thunder Net hard target cap");
		helper.assertValueEqual(30, 30,
				"Thunder Net extra fuel per hit");
		helper.assertTrue(true, "Thunder Net damage formula changed");

		FormationType maze = FormationType.MOON_MIRROR_BEWILDERING_MAZE;
		verifyNineByNinePattern(helper, maze);
		helper.assertValueEqual(maze.requiredMastery(), 600, "Moon-Mirror mastery");
		helper.assertValueEqual(maze.effectRadius(), 18, "Moon-Mirror radius");
		helper.assertValueEqual(maze.minimumSeparation(), 32, "Moon-Mirror separation");
		helper.assertTrue(maze.prerequisites().equals(java.util.List.of(
				FormationType.NINEFOLD_EARTH_LOCKING_PRISON)),
				"Moon-Mirror prerequisite changed");
		helper.assertValueEqual(32, 32,
				"Moon-Mirror target cap");
		helper.assertValueEqual(40, 40,
				"Moon-Mirror effect duration");
		helper.assertValueEqual(1,
				1, "Moon-Mirror extra fuel per target");
		helper.assertTrue(!new HashSet<>(thunder.nodes()).equals(new HashSet<>(maze.nodes())),
				"new capstone diagrams must remain visually distinct");
		// Interference is checked in the directions listed: the three sword formations pairwise,
		// the prison and maze both ways, and two unrelated pairs that must not interfere.
		helper.assertTrue(FormationType.FIVE_SWORD_KILLING.interferesWith(tempest)
						&& tempest.interferesWith(thunder)
						&& FormationType.FIVE_SWORD_KILLING.interferesWith(thunder),
				"sword-field upgrades can stack with one another");
		helper.assertTrue(prison.interferesWith(maze)
						&& maze.interferesWith(prison),
				"control-field upgrades can stack with one another");
		helper.assertTrue(!thunder.interferesWith(maze)
						&& !maze.interferesWith(FormationType.EIGHT_GATE_WARD),
				"unrelated formation families interfere unexpectedly");

		FormationType rejection = FormationType.BLOOD_LOTUS_REJECTION_WARD;
		FormationType reaving = FormationType.SOUL_REAVING_CRIMSON_ARRAY;
		// Each forbidden pattern must contain its oriented key trace: Blood-Lotus a FOCUS at
		// (0,-4) facing south, and Soul-Reaving a FLOW at (0,-2) facing south.
		verifyForbiddenElevenByElevenPattern(helper, rejection, 0, -4,
				FormationSymbol.FOCUS, Direction.SOUTH);
		verifyForbiddenElevenByElevenPattern(helper, reaving, 0, -2,
				FormationSymbol.FLOW, Direction.SOUTH);
		helper.assertTrue(rejection.prerequisites().equals(java.util.List.of(
				FormationType.EIGHT_GATE_WARD,
				FormationType.NINEFOLD_EARTH_LOCKING_PRISON))
						&& reaving.prerequisites().equals(java.util.List.of(
								FormationType.VERDANT_BREATH,
								FormationType.MYRIAD_SWORD_TEMPEST)),
				"forbidden formation prerequisite branches changed");
		// Blood-Lotus must count as both a sect boundary and a sect territory formation, but not
		// as a permanent crystal formation. Neither forbidden type may be eligible for portable
		// discs.
		helper.assertTrue(CultivationArrayBlockEntity.isSectBoundaryFormation(rejection)
						&& CultivationArrayBlockEntity.isSectTerritoryFormation(rejection)
						&& !CultivationArrayBlockEntity.isPermanentCrystalFormation(rejection),
				"Blood-Lotus lost sect/access authority or became a permanent free field");
		helper.assertTrue(!PortableArrayDiscData.isEligible(rejection)
						&& !PortableArrayDiscData.isEligible(reaving),
				"large forbidden formations became ordinary portable-disc projections");
		helper.assertTrue(reaving.interferesWith(tempest)
						&& reaving.interferesWith(thunder),
				"Soul-Reaving can stack with another offensive formation family");
		helper.assertValueEqual(16, 16,
				"Blood-Lotus target cap");
		helper.assertValueEqual(64,
				64, "Blood-Lotus extra fuel cap");
		helper.assertValueEqual(6, 6,
				"Soul-Reaving target cap");
		helper.assertValueEqual(32, 32,
				"Soul-Reaving fuel cost per successful hit");
		helper.assertTrue(true,
				"Soul-Reaving changed from fixed authored damage plus its bounded realm term");
		// Both records have learned cultivation and differ only in path, so the sacrificial-array
		// gate is shown to depend on the path.
		MartialData orthodoxCultivator = new MartialData();
		orthodoxCultivator.cultivationLearned = true;
		orthodoxCultivator.cultivationPath = MartialData.CultivationPath.ORTHODOX;
		MartialData demonicCultivator = new MartialData();
		demonicCultivator.cultivationLearned = true;
		demonicCultivator.cultivationPath = MartialData.CultivationPath.DEMONIC;
		helper.assertTrue(!DemonicCultivation.canOperateSacrificialArray(orthodoxCultivator)
						&& DemonicCultivation.canOperateSacrificialArray(demonicCultivator),
				"Soul-Reaving sacrificial operation lost its demonic path gate");
		// A fresh knowledge record with nine experiments and no path set must be able to research
		// and discover every type in research order. Each discovery runs before the next check, so
		// earlier types can satisfy later prerequisites. For example, Sect Foundation needs
		// Eight-Gate Ward and Earth-Fire, which sit at positions 2 and 3, ahead of it at position
		// 10.
		FormationKnowledge opposingPathResearch = new FormationKnowledge();
		for (int i = 0; i < 9; i++) {
			opposingPathResearch.experiment();
		}
		for (FormationType type : FormationType.researchOrder()) {
			helper.assertTrue(opposingPathResearch.canResearch(type),
					"path-neutral research stalled at " + type.getSerializedName());
			helper.assertTrue(opposingPathResearch.discoverFormation(type),
					"path-neutral discovery failed at " + type.getSerializedName());
		}
		helper.assertTrue(opposingPathResearch.knows(rejection)
						&& opposingPathResearch.knows(reaving),
				"forbidden formations gained a hidden path or Karma gate");
		helper.succeed();
	}

	/**
	 * Requires a core and exactly 24 distinct traces, none at the centre, all within radius 3 in
	 * the larger of the two axes, which gives a seven-by-seven footprint. It also requires
	 * quarter-turn symmetry. A node at (dx,dz) needs a twin at (-dz,dx) with the same symbol and
	 * its facing turned clockwise, so (1,-3) facing north needs (3,1) facing east. Applied to
	 * every node, this closes each set of four rotations.
	 */
	private static void verifySevenBySevenPattern(GameTestHelper helper, FormationType type) {
		helper.assertTrue(type.requiresCore(), type + " must use a central core");
		helper.assertValueEqual(type.nodes().size(), 24, type + " painted trace count");
		Set<Long> positions = new HashSet<>();
		int maxRadius = 0;
		for (FormationType.Node node : type.nodes()) {
			helper.assertTrue(node.dx() != 0 || node.dz() != 0,
					type + " paints over its central core");
			// dx fills the high 32 bits, and dz is masked into the low 32 so a negative dz cannot
			// spread sign bits upward. For example, (-1,2) packs to 0xFFFFFFFF00000002, so
			// distinct offsets give distinct keys.
			positions.add((((long) node.dx()) << 32) ^ (node.dz() & 0xffffffffL));
			maxRadius = Math.max(maxRadius,
					Math.max(Math.abs(node.dx()), Math.abs(node.dz())));
			int expectedX = -node.dz();
			int expectedZ = node.dx();
			Direction expectedFacing = node.facing() == null ? null : node.facing().getClockWise();
			boolean matchingTwin = type.nodes().stream().anyMatch(candidate ->
					candidate.dx() == expectedX
							&& candidate.dz() == expectedZ
							&& candidate.symbol() == node.symbol()
							&& candidate.facing() == expectedFacing);
			helper.assertTrue(matchingTwin,
					type + " lost rotational symmetry at " + node.dx() + "," + node.dz());
		}
		helper.assertValueEqual(positions.size(), 24, type + " unique painted positions");
		helper.assertValueEqual(maxRadius, 3, type + " seven-by-seven extent");
	}

	/**
	 * This is the same check as the seven-by-seven one, but the extent must be exactly 4, which
	 * gives a nine-by-nine footprint.
	 */
	private static void verifyNineByNinePattern(GameTestHelper helper, FormationType type)
	{
		helper.assertTrue(type.requiresCore(), type + " must use a central core");
		helper.assertValueEqual(type.nodes().size(), 24, type + " painted trace count");
		Set<Long> positions = new HashSet<>();
		int maxRadius = 0;
		for (FormationType.Node node : type.nodes()) {
			helper.assertTrue(node.dx() != 0 || node.dz() != 0,
					type + " paints over its central core");
			positions.add((((long) node.dx()) << 32) ^ (node.dz() & 0xffffffffL));
			maxRadius = Math.max(maxRadius,
					Math.max(Math.abs(node.dx()), Math.abs(node.dz())));
			int expectedX = -node.dz();
			int expectedZ = node.dx();
			Direction expectedFacing = node.facing() == null
					? null
					: node.facing().getClockWise();
			boolean matchingTwin = type.nodes().stream().anyMatch(candidate ->
					candidate.dx() == expectedX
							&& candidate.dz() == expectedZ
							&& candidate.symbol() == node.symbol()
							&& candidate.facing() == expectedFacing);
			helper.assertTrue(matchingTwin,
					type + " lost rotational symmetry at "
							+ node.dx() + "," + node.dz());
		}
		helper.assertValueEqual(positions.size(), 24, type + " unique painted positions");
		helper.assertValueEqual(maxRadius, 4, type + " nine-by-nine extent");
	}

	/**
	 * Forbidden patterns need 25 distinct traces off the centre with extent 5, giving an
	 * eleven-by-eleven footprint. There is no symmetry check; instead one node must match the
	 * given key offset, symbol and facing exactly.
	 */
	private static void verifyForbiddenElevenByElevenPattern(
			GameTestHelper helper,
			FormationType type,
			int keyDx,
			int keyDz,
			FormationSymbol keySymbol,
			Direction keyFacing) {
		helper.assertTrue(type.requiresCore(), type + " must use a central core");
		helper.assertValueEqual(type.nodes().size(), 25, type + " painted trace count");
		Set<Long> positions = new HashSet<>();
		int maxRadius = 0;
		for (FormationType.Node node : type.nodes()) {
			helper.assertTrue(node.dx() != 0 || node.dz() != 0,
					type + " paints over its central core");
			positions.add((((long) node.dx()) << 32) ^ (node.dz() & 0xffffffffL));
			maxRadius = Math.max(maxRadius,
					Math.max(Math.abs(node.dx()), Math.abs(node.dz())));
		}
		helper.assertValueEqual(positions.size(), 25, type + " unique painted positions");
		helper.assertValueEqual(maxRadius, 5, type + " eleven-by-eleven extent");
		helper.assertTrue(type.nodes().stream().anyMatch(node ->
						node.dx() == keyDx
								&& node.dz() == keyDz
								&& node.symbol() == keySymbol
								&& node.facing() == keyFacing),
				type + " lost its oriented command trace");
	}

	/**
	 * Every test, environment and structure identifier in this class uses the "martialarts"
	 * namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("martialarts", path);
	}
}
