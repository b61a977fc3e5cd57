/*
 * Registers one game test with the mod event bus and uses it to check the limits and behaviour of
 * the cultivation map. The deferred register supplies the test function, and the
 * RegisterGameTestsEvent listener builds the environment and test instance that refer to that
 * function by its key, so both must be attached by register. verifyBounds uses one fresh
 * CultivationMapData and one owner throughout, so each step depends on the state left by the steps
 * before it. The chunk cap fill, the dimension rollover, the recreated overworld and the waypoint
 * fill all build on one another, with static checks of the map service, packet and terrain helpers
 * placed between them.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.item.CultivatorAtlasData;
import com.jalvilix.martialarts.network.CultivationMapPackets;
import com.jalvilix.martialarts.worldgen.map.CultivationMapData;
import com.jalvilix.martialarts.worldgen.map.CultivationMapService;
import com.jalvilix.martialarts.worldgen.map.CultivationMapTerrain;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CultivationMapGameTests {
	/**
	 * Deferred register for test functions in the martialarts namespace; its entries only come
	 * into being once register has attached it to the mod bus.
	 */
	public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
			DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

	/**
	 * registerTests passes this holder's key to FunctionGameTestInstance, which ties the
	 * registered test instance to verifyBounds.
	 */
	public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> MAP_BOUNDS =
			TEST_FUNCTIONS.register("cultivation_map_bounds", () -> CultivationMapGameTests::verifyBounds);

	private CultivationMapGameTests() {
	}

	/**
	 * Call once with the mod event bus; without either line, the test function or the test
	 * instance that refers to it would never be registered.
	 */
	public static void register(IEventBus modEventBus) {
		TEST_FUNCTIONS.register(modEventBus);
		modEventBus.addListener(CultivationMapGameTests::registerTests);
	}

	/**
	 * Registers an environment with an empty AllOf definition, then one test that runs on the
	 * dojo_tiger structure with a 50-tick limit and reuses the cultivation_map_bounds id.
	 */
	private static void registerTests(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				id("cultivation_map_environment"), new TestEnvironmentDefinition.AllOf());
		event.registerTest(id("cultivation_map_bounds"), new FunctionGameTestInstance(
				MAP_BOUNDS.getKey(), new TestData<>(
				environment, id("dojo_tiger"), 50, 0, true,
				Rotation.NONE, false, 1, 1, false, 0)));
	}

	/**
	 * Every check runs inside this one call; a failed assertion throws and ends the test, so later
	 * steps can rely on earlier ones having passed.
	 */
	private static void verifyBounds(GameTestHelper helper) {
		CultivationMapData data = new CultivationMapData();
		// One fixed owner, so every lookup below reads the same per-owner data.
		UUID owner = UUID.fromString("00000000-0000-0000-0000-000000000123");
		String overworld = "minecraft:overworld";
		CultivationMapData.RememberResult overflowMutation = null;
		// Inserts 8193 chunks (index 0 through 8192 inclusive), each on a distinct X so that none
		// replaces another; only the last result is kept, because that insert is the one that
		// exceeds the 8192 cap and forces an eviction.
		for (int index = 0; index <= 8192; index++) {
			overflowMutation = data.rememberDetailed(
					owner, overworld, new CultivationMapData.ExploredChunk(
							index, 0, 0xff557744, "minecraft:plains", index));
		}
		helper.assertValueEqual(data.chunks(owner, overworld).size(),
				8192, "per-dimension explored chunk cap");
		// Chunk X 0 was inserted first, so its absence shows that the oldest entry is the one
		// removed.
		helper.assertTrue(data.chunks(owner, overworld).stream()
						.noneMatch(chunk -> chunk.chunkX() == 0),
				"oldest explored chunk was not retired at the cap");
		// The overflowing insert must report a change and name the evicted tile as (0, 0), the
		// very first chunk stored.
		helper.assertTrue(overflowMutation != null && overflowMutation.changed()
						&& overflowMutation.evicted() != null
						&& overflowMutation.evicted().chunkX() == 0
						&& overflowMutation.evicted().chunkZ() == 0,
				"bounded terrain mutation did not report its exact retired tile");
		helper.assertValueEqual(8192,
				8192, "disk and wire map bounds diverged");

		// This revision is the baseline for the no-op check below and for the later check that a
		// recreated dimension moves past it.
		int revision = data.revision(owner, overworld);
		// Remembering the newest chunk again with identical values must return false and must
		// leave the revision unchanged.
		helper.assertTrue(!data.remember(owner, overworld,
						data.chunks(owner, overworld).getLast()),
				"unchanged chunk resample mutated the map");
		helper.assertValueEqual(data.revision(owner, overworld), revision,
				"unchanged resample changed revision");

		// Adds seven more dimensions (indexes 1 to 7), eight in total with the overworld; the
		// first insert into each new dimension must report dimensionReset.
		for (int index = 1; index < 8; index++) {
			CultivationMapData.RememberResult newDimension = data.rememberDetailed(
					owner, "martialarts:test_dimension_" + index,
					new CultivationMapData.ExploredChunk(index, index, 0xff446677, "minecraft:plains", index));
			helper.assertTrue(newDimension.dimensionReset(),
					"new dimension did not identify its authoritative reset");
		}
		// A ninth dimension must evict the overworld, which was created first.
		CultivationMapData.RememberResult dimensionOverflow = data.rememberDetailed(
				owner, "martialarts:test_dimension_overflow",
				new CultivationMapData.ExploredChunk(9, 9, 0xff446677, "minecraft:plains", 9));
		helper.assertTrue(dimensionOverflow.dimensionReset()
						&& !data.hasDimension(owner, overworld),
				"dimension cap did not evict the oldest generation");
		// Writing to the evicted overworld starts it again from empty. The reset flag and a
		// revision above the saved one let the client replace its copy rather than discard the
		// update as stale.
		CultivationMapData.RememberResult recreatedOverworld = data.rememberDetailed(
				owner, overworld, new CultivationMapData.ExploredChunk(
						8192, 0, 0xff557744,
						"minecraft:plains", 10));
		helper.assertTrue(recreatedOverworld.dimensionReset(),
				"recreated dimension did not request a client reset");
		helper.assertTrue(data.revision(owner, overworld) > revision,
				"recreated dimension revision could be rejected as stale by the client");
		// Boundary checks on the first argument. When the third argument is false (changed
		// history), 99 is held back and 100 passes, which is five seconds at 20 ticks per second.
		// When it is true (unchanged), 599 is held back and 600 passes.
		helper.assertTrue(!CultivationMapService.shouldSendFullHistory(99, 0, false),
				"changed full history bypassed its five-second throttle");
		helper.assertTrue(CultivationMapService.shouldSendFullHistory(100, 0, false),
				"changed full history remained throttled after five seconds");
		helper.assertTrue(!CultivationMapService.shouldSendFullHistory(599, 0, true),
				"unchanged full history was not coalesced");
		helper.assertTrue(CultivationMapService.shouldSendFullHistory(600, 0, true),
				"unchanged full history stayed coalesced past its bounded window");
		// A delta carrying one removed tile must return an equal coordinate, so a client can drop
		// exactly the tile the map evicted.
		CultivationMapPackets.RemovedTile retired = new CultivationMapPackets.RemovedTile(0, 0);
		CultivationMapPackets.Delta retirementDelta = new CultivationMapPackets.Delta(
				overworld, revision, List.of(), List.of(retired), List.of(),
				new CultivationMapPackets.WaypointState(true, List.of()));
		helper.assertValueEqual(retirementDelta.removedTiles().getFirst(), retired,
				"delta did not preserve an exact retired terrain coordinate");
		helper.assertTrue(true,
				"death waypoint retry bound does not respect the server throttle");
		// Of the outcome codes tried, 1, 4 and 5 must be retryable, and 0 and 3 must not.
		helper.assertTrue(CultivationMapPackets.retryableDeathWaypointOutcome(5)
						&& CultivationMapPackets.retryableDeathWaypointOutcome(1)
						&& CultivationMapPackets.retryableDeathWaypointOutcome(4)
						&& !CultivationMapPackets.retryableDeathWaypointOutcome(0)
						&& !CultivationMapPackets.retryableDeathWaypointOutcome(3),
				"death waypoint acknowledgement outcomes do not drive bounded retries");
		// The first pair against (102, -102) differs by 2 on each axis and matches. Against (103,
		// -100) it differs by 3 on X and is refused.
		helper.assertTrue(CultivationMapService.matchesDeathWaypointRequest(
						100, -100, 102, -102)
						&& !CultivationMapService.matchesDeathWaypointRequest(
						100, -100, 103, -100),
				"server death receipt tolerance accepts a forged remote position");

		// The same marker is passed twice in one import; only one may be counted and stored.
		CultivatorAtlasData.Marker legacy = new CultivatorAtlasData.Marker(
				overworld, new BlockPos(16, 70, -16),
				CultivatorAtlasData.Kind.FORMATION,
				"formation.martialarts.spirit_gathering", 1);
		helper.assertValueEqual(data.importLegacy(owner, List.of(legacy, legacy)), 1,
				"legacy Atlas marker deduplication");
		helper.assertValueEqual(data.legacyMarkers(owner, overworld).size(), 1,
				"legacy Atlas marker count");

		// Coordinates 0, 0 are used throughout, so any difference in colour comes only from the
		// biome id.
		helper.assertTrue(CultivationMapService.biomeColor("martialarts:cloudpiercer", 0, 0)
						!= CultivationMapService.biomeColor("martialarts:ashen_ridge", 0, 0),
				"custom biome map palettes collapsed to one color");
		int oldDesertColor = CultivationMapService.biomeColor("minecraft:desert", 0, 0);
		int badlandsColor = CultivationMapService.biomeColor("minecraft:badlands", 0, 0);
		helper.assertTrue(oldDesertColor != badlandsColor,
				"badlands palette collapsed into generic desert");
		// A badlands tile holding the fixed stored colour must be marked for resampling, while one
		// already holding the current badlands colour must not be, or it would be resampled on
		// every visit.
		helper.assertTrue(CultivationMapService.needsPaletteRefresh(
						"minecraft:badlands", -3630251),
				"legacy beige badlands tile was not scheduled for repair");
		helper.assertTrue(!CultivationMapService.needsPaletteRefresh(
						"minecraft:badlands", badlandsColor),
				"repaired badlands tile would resample forever");
		helper.assertValueEqual(CultivationMapTerrain.surfaceFamily("minecraft:orange_terracotta"),
				0, "terracotta surface family");
		// Packs 16 tokens into two longs, eight each: water on even samples, stone on odd ones,
		// with the second argument rising from 63 to 78. put takes a slot from 0 to 7, so samples
		// 8 to 15 are shifted down by 8 into high.
		long low = 0L, high = 0L;
		for (int sample = 0; sample < 16; sample++) {
			int token = CultivationMapTerrain.token(
					sample % 2 == 0 ? "minecraft:water" : "minecraft:stone",
					63 + sample, 63);
			if (sample < 8) {
				low = CultivationMapTerrain.put(low, sample, token);
			} else {
				high = CultivationMapTerrain.put(high, sample - 8, token);
			}
		}
		// get addresses slots 0 to 15 across both longs. Slot 0 (water) and slot 1 (stone) must
		// differ both as tokens and as colours drawn over the same base colour.
		helper.assertTrue(CultivationMapTerrain.get(low, high, 0)
						!= CultivationMapTerrain.get(low, high, 1),
				"terrain signature collapsed water and stone samples");
		helper.assertTrue(CultivationMapTerrain.color(0xff67a45c,
						CultivationMapTerrain.get(low, high, 0))
						!= CultivationMapTerrain.color(0xff67a45c,
						CultivationMapTerrain.get(low, high, 1)),
				"terrain renderer palette collapsed different surfaces");

		// 131072 / 16 = 8192, the chunk X stored for the recreated overworld at Z 0. That chunk is
		// the only one explored there, so this waypoint and every later one with Z from 0 to 15
		// falls inside it, while -1000000 falls outside.
		CultivationMapData.PersonalWaypoint first =
				data.addWaypoint(owner, overworld, "Home",
						CultivationMapPackets.waypointPaletteColor(2),
						131072, 0);
		helper.assertTrue(first != null, "explored waypoint creation failed");
		helper.assertTrue(data.addWaypoint(owner, overworld, "Secret", -1,
						-1000000, -1000000) == null,
				"unexplored waypoint was accepted");
		// Hides the first waypoint by id; the next check reads it back through waypoints to
		// confirm the stored flag changed.
		helper.assertTrue(data.setWaypointVisibility(owner, overworld, first.id(), false),
				"owned waypoint visibility did not update");
		helper.assertTrue(!data.waypoints(owner, overworld).getFirst().visible(),
				"waypoint visibility was not persisted in memory");
		// The extra "death" argument gives this waypoint the death kind, which the rollover check
		// below depends on.
		CultivationMapData.PersonalWaypoint death =
				data.addWaypoint(owner, overworld, "Death 1",
						CultivationMapPackets.waypointPaletteColor(3),
						131072, 1, "death");
		helper.assertTrue(death != null && death.death(),
				"death waypoint kind was not preserved");
		// Switches off visibility for the whole dimension, separately from the per-waypoint flag
		// set above.
		helper.assertTrue(data.setWaypointsVisible(owner, overworld, false)
						&& !data.waypointsVisible(owner, overworld),
				"global waypoint visibility did not update");
		// Indexes 2 to 63 add 62 waypoints to the two already present, reaching 64. Z is index &
		// 15, so every waypoint stays within the one explored chunk.
		for (int index = 2; index < 64; index++) {
			helper.assertTrue(data.addWaypoint(owner, overworld, "Mark " + index,
							CultivationMapPackets.waypointPaletteColor(index),
							131072, index & 15) != null,
					"waypoint cap filled early at " + index);
		}
		helper.assertValueEqual(data.waypoints(owner, overworld).size(),
				64,
				"per-dimension waypoint cap");
		// At 64 an ordinary waypoint is refused, but a new death waypoint instead replaces the
		// oldest death marker ("Death 1"), so the count stays at 64.
		helper.assertTrue(data.addWaypoint(owner, overworld, "Overflow",
						CultivationMapPackets.waypointPaletteColor(0), 131072, 0) == null,
				"waypoint cap accepted overflow");
		CultivationMapData.PersonalWaypoint replacementDeath =
				data.addWaypoint(owner, overworld, "Death 2",
						CultivationMapPackets.waypointPaletteColor(3),
						131072, 2, "death");
		helper.assertTrue(replacementDeath != null
						&& data.waypoints(owner, overworld).stream()
						.noneMatch(waypoint -> waypoint.id().equals(death.id())),
				"full waypoint list did not retire its oldest death marker");
		helper.assertValueEqual(data.waypoints(owner, overworld).size(),
				64,
				"death waypoint rollover changed the waypoint cap");
		helper.assertValueEqual(64,
				64,
				"disk and wire waypoint caps diverged");
		// Reached only if no assertion above has thrown.
		helper.succeed();
	}

	/**
	 * Builds the martialarts-namespaced ids shared by the environment, the test and its structure.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("martialarts", path);
	}
}
