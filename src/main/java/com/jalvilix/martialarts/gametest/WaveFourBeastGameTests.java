/*
 * Registers one GameTest under the martialarts namespace and uses it to check thirteen
 * spirit-beast species against their expected profiles. register must be given the mod event bus:
 * it attaches the deferred test-function register and a listener that, on RegisterGameTestsEvent,
 * creates an environment and a test instance pointing at WAVE_FOUR_CONTRACT's registry key. When
 * the test runs, verifyWaveFour first checks that three roster tables each hold 30 entries. It
 * then builds each listed entity type and compares its ecology membership, resolved behavior
 * profile and registered hitbox with the expected entries, discarding each mob before the next
 * one.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.entity.BeastSizeProfiles;
import com.jalvilix.martialarts.entity.BeastThreatBalance;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.SpiritBeastBehaviorMatrix;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Exercises the complete Wave-Four identity, ecology, and safety contract in vanilla GameTest. */
public final class WaveFourBeastGameTests {
	/**
	 * Deferred register for test functions; register passes it to the mod bus so the function
	 * exists before tests are registered.
	 */
	public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");
	/**
	 * The holder's registry key is what the FunctionGameTestInstance below refers to, so this path
	 * ties the function to the test.
	 */
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> WAVE_FOUR_CONTRACT =
			TEST_FUNCTIONS.register("wave_four_beasts", () -> WaveFourBeastGameTests::verifyWaveFour);

	private WaveFourBeastGameTests() {}

	/**
	 * Both steps are needed: without the first the test would point at an unregistered function
	 * key, and without the second no test instance would be created.
	 */
	public static void register(IEventBus modEventBus) {
		TEST_FUNCTIONS.register(modEventBus);
		modEventBus.addListener(WaveFourBeastGameTests::registerTests);
	}

	private static void registerTests(RegisterGameTestsEvent event) {
		// An AllOf built with no member definitions, registered under its own id so the test can
		// reference it through the returned holder.
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("wave_four_beast_environment"),
				new TestEnvironmentDefinition.AllOf());
		// The test reuses the function's key and names the dojo_tiger structure by id; the
		// remaining positional values go straight into TestData.
		event.registerTest(id("wave_four_beasts"), new FunctionGameTestInstance(WAVE_FOUR_CONTRACT.getKey(), new TestData<>(
				environment,
				id("dojo_tiger"),
				80,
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
	 * Each GameTestHelper assertion throws on failure, so the first broken check ends the run and
	 * succeed is reached only when all checks pass.
	 */
	private static void verifyWaveFour(GameTestHelper helper) {
		// Every roster table must hold exactly 30 entries; the thirteen contracts below cover only
		// part of each roster.
		helper.assertValueEqual(BeastSizeProfiles.ALL.size(), 30, "complete spirit-beast size roster");
		helper.assertValueEqual(SpiritBeastBehaviorMatrix.ALL.size(), 30, "complete spirit-beast behavior roster");
		helper.assertValueEqual(BeastThreatBalance.ALL.size(), 30, "complete spirit-beast threat roster");

		List<Contract> contracts = List.of(
				new Contract(ModEntities.MIST_RAM.get(), BeastSizeProfiles.MIST_RAM, SpiritBeastBehaviorMatrix.MIST_RAM),
				new Contract(ModEntities.STORM_ROC.get(), BeastSizeProfiles.STORM_ROC, SpiritBeastBehaviorMatrix.STORM_ROC),
				new Contract(ModEntities.CINDER_HOUND.get(), BeastSizeProfiles.CINDER_HOUND, SpiritBeastBehaviorMatrix.CINDER_HOUND),
				new Contract(ModEntities.NINE_TAILED_FOX.get(), BeastSizeProfiles.NINE_TAILED_FOX, SpiritBeastBehaviorMatrix.NINE_TAILED_FOX),
				new Contract(ModEntities.QILIN.get(), BeastSizeProfiles.QILIN, SpiritBeastBehaviorMatrix.QILIN),
				new Contract(ModEntities.PIXIU.get(), BeastSizeProfiles.PIXIU, SpiritBeastBehaviorMatrix.PIXIU),
				new Contract(ModEntities.GOLDEN_TOAD.get(), BeastSizeProfiles.GOLDEN_TOAD, SpiritBeastBehaviorMatrix.GOLDEN_TOAD),
				new Contract(ModEntities.TAOTIE_SPAWN.get(), BeastSizeProfiles.TAOTIE_SPAWN, SpiritBeastBehaviorMatrix.TAOTIE_SPAWN),
				new Contract(ModEntities.BONE_SERPENT.get(), BeastSizeProfiles.BONE_SERPENT, SpiritBeastBehaviorMatrix.BONE_SERPENT),
				new Contract(ModEntities.SILK_SYLPH.get(), BeastSizeProfiles.SILK_SYLPH, SpiritBeastBehaviorMatrix.SILK_SYLPH),
				new Contract(ModEntities.GALE_SHRIKE.get(), BeastSizeProfiles.GALE_SHRIKE, SpiritBeastBehaviorMatrix.GALE_SHRIKE),
				new Contract(ModEntities.THUNDER_MOTH.get(), BeastSizeProfiles.THUNDER_MOTH, SpiritBeastBehaviorMatrix.THUNDER_MOTH),
				new Contract(ModEntities.BLOOD_BAT.get(), BeastSizeProfiles.BLOOD_BAT, SpiritBeastBehaviorMatrix.BLOOD_BAT));
		// Guards the hand-written list, so that dropping or duplicating a line by mistake fails
		// here rather than silently shrinking coverage.
		helper.assertValueEqual(contracts.size(), 13, "Wave-Four species count");

		for (Contract contract : contracts) {
			// EntityType.create builds the mob without adding it to the level, so each check runs
			// on a detached instance.
			Mob beast = contract.type().create(helper.getLevel(), EntitySpawnReason.COMMAND);
			// Fails before any later line can dereference a null mob.
			helper.assertTrue(beast != null, "could not construct " + contract.size().id());
			helper.assertTrue(SpiritBeastEcology.isBeast(beast), contract.size().id() + " is absent from spirit-beast ecology");
			// Uses identity (==), so findProfile must return the very constant in the matrix, not
			// an equal copy.
			helper.assertTrue(SpiritBeastBehaviorMatrix.findProfile(beast) == contract.behavior(),
					contract.size().id() + " resolved the wrong behavior profile");
			// Reads the size from the registered EntityType rather than the live mob, so this
			// checks how the type was registered, not the mob's current pose or scale.
			helper.assertValueEqual(beast.getType().getWidth(), contract.size().hitboxWidth(),
					contract.size().id() + " registered hitbox width");
			helper.assertValueEqual(beast.getType().getHeight(), contract.size().hitboxHeight(),
					contract.size().id() + " registered hitbox height");
			// Drops the detached mob before the next species is built.
			beast.discard();
		}

		helper.succeed();
	}

	/**
	 * Bundles one species' registered type with the size and behavior entries it is expected to
	 * resolve to.
	 */
	private record Contract(EntityType<? extends Mob> type, BeastSizeProfiles.Profile size, SpiritBeastBehaviorMatrix.Profile behavior) {}
	/**
	 * Every id the test registers or references is placed in the martialarts namespace.
	 */
	private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("martialarts", path); }
}
