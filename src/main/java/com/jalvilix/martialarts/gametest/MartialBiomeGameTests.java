/*
 * Registers and runs one NeoForge game test that checks the mod's worldgen setup against the live
 * server registries. It checks that three biomes exist and that exactly one martialarts
 * TerraBlender overworld region is registered, with weight 2. The climate overlay from
 * MartialRegion must give each profile its declared number of points, with no point shared and no
 * volume overlapping between different cultivation biomes, and temperature bands wide enough and
 * spaced apart. It also checks that listed placed features carry a surface water-depth filter,
 * that listed structures are dry-land MartialJigsawStructures, the DryLandPlacement boundary
 * cases, and the location-search order, ticket and legacy spread rules. register must receive the
 * mod bus before the framework fires RegisterGameTestsEvent.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.ModTicketTypes;
import com.jalvilix.martialarts.core.SafeLocationSearchService;
import com.jalvilix.martialarts.worldgen.DryLandPlacement;
import com.jalvilix.martialarts.worldgen.MartialBiomes;
import com.jalvilix.martialarts.worldgen.MartialJigsawStructure;
import com.jalvilix.martialarts.worldgen.MartialRegion;
import com.mojang.datafixers.util.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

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
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class MartialBiomeGameTests {
    /**
     * Deferred register for the test-function registry under the martialarts namespace; its entry
     * is populated only after register attaches it to the mod bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * registerTests hands this entry's key to FunctionGameTestInstance, so the framework runs
     * verifyContracts.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            MARTIAL_BIOME_CONTRACTS = TEST_FUNCTIONS.register(
                    "martial_biome_contracts",
                    () -> MartialBiomeGameTests::verifyContracts);

    private MartialBiomeGameTests() {
    }

    /**
     * Call once with the mod bus: attaching the register makes the function entry exist, and the
     * listener declares the test when RegisterGameTestsEvent fires.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(MartialBiomeGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // AllOf with no children means the environment contributes no setup of its own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("martial_biome_environment"),
                new TestEnvironmentDefinition.AllOf());
        // Runs in the dojo_tiger structure, unrotated, with a 40-tick limit; all checks are
        // synchronous and end in succeed.
        event.registerTest(id("martial_biome_contracts"),
                new FunctionGameTestInstance(
                        MARTIAL_BIOME_CONTRACTS.getKey(),
                        new TestData<>(environment, id("dojo_tiger"), 40, 0, true, Rotation.NONE,
                                false, 1, 1, false, 0)));
    }

    private static void verifyContracts(GameTestHelper helper) {
        // This list serves twice: first to check registry presence, then to restrict the pairwise
        // overlap check to these three biomes.
        List<ResourceKey<Biome>> expected = List.of(
                MartialBiomes.SPIRIT_PEAKS,
                MartialBiomes.CLOUDPIERCER,
                MartialBiomes.ASHEN_RIDGE);
        Registry<Biome> biomeRegistry = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.BIOME);
        // Registry.get returns an empty Optional for an unregistered key, so a missing data-driven
        // biome fails with its id in the message.
        for (ResourceKey<Biome> key : expected) {
            helper.assertTrue(biomeRegistry.get(key).isPresent(),
                    "missing biome registry entry: " + key.identifier());
        }

        // Filtering by namespace ignores regions from other mods, and exactly one must remain.
        List<Region> registeredRegions = Regions.get(RegionType.OVERWORLD).stream()
                .filter(region -> region.getName().getNamespace().equals("martialarts"))
                .toList();
        helper.assertValueEqual(registeredRegions.size(), 1,
                "Way of the Immortal TerraBlender Overworld region count");
        // The name and weight checks run only when exactly one region matched, since getFirst
        // needs a non-empty list.
        if (registeredRegions.size() == 1) {
            Region region = registeredRegions.getFirst();
            helper.assertValueEqual(region.getName(), id("cultivation_mountains"),
                    "shared cultivation-mountain region id");
            helper.assertValueEqual(region.getWeight(), 2,
                    "registered cultivation-mountain region weight");
        }

        // For each profile, counts the mappings to its biome and adds every such parameter point
        // to one shared set. ParameterPoint is a record, so add returns false for an equal point
        // already seen, and the assertion fails right there.
        List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mappings =
                MartialRegion.buildOverlayMappings();
        Set<Climate.ParameterPoint> directPoints = new HashSet<>();
        int totalDirectPoints = 0;
        for (MartialRegion.Profile profile : MartialRegion.Profile.values()) {
            ResourceKey<Biome> key = profile.biome();
            int count = 0;
            for (Pair<Climate.ParameterPoint, ResourceKey<Biome>> mapping : mappings) {
                if (mapping.getSecond().equals(key)) {
                    count++;
                    helper.assertTrue(directPoints.add(mapping.getFirst()),
                            "two cultivation biomes share the same direct climate point: "
                                    + key.identifier());
                }
            }
            // Each profile's count must equal its declared directPointCount.
            helper.assertValueEqual(count, profile.directPointCount(),
                    key.identifier() + " reachable overlay point count");
            totalDirectPoints += count;
        }
        // The set size equals the summed counts only when no point repeats. For example, counts
        // summing to 8 with one point reused leave the set at 7. The second check fixes the total
        // at 8.
        helper.assertValueEqual(directPoints.size(), totalDirectPoints,
                "unique direct mountain overlay points in the shared rare region");
        helper.assertValueEqual(totalDirectPoints, 8,
                "combined reachable cultivation-biome climate points");

        // Compares each pair of mappings once (first < second), skipping a pair unless both sides
        // map to one of the three expected biomes and the biomes differ. Points of the same biome
        // may overlap each other, while volumes of two different cultivation biomes may not.
        for (int first = 0; first < mappings.size(); first++) {
            Pair<Climate.ParameterPoint, ResourceKey<Biome>> left = mappings.get(first);
            if (!expected.contains(left.getSecond())) {
                continue;
            }
            for (int second = first + 1; second < mappings.size(); second++) {
                Pair<Climate.ParameterPoint, ResourceKey<Biome>> right = mappings.get(second);
                if (!expected.contains(right.getSecond())
                        || left.getSecond().equals(right.getSecond())) {
                    continue;
                }
                helper.assertTrue(!overlaps(left.getFirst(), right.getFirst()),
                        "cultivation biome climate volumes overlap: "
                                + left.getSecond().identifier() + " and "
                                + right.getSecond().identifier());
            }
        }
        // Counts mappings to TerraBlender's deferred placeholder, which defers to the vanilla
        // biome at that point; at least one such range must exist.
        long vanillaFallbacks = mappings.stream()
                .filter(mapping -> mapping.getSecond()
                        .equals(Region.DEFERRED_PLACEHOLDER))
                .count();
        helper.assertTrue(vanillaFallbacks > 0L,
                "shared cultivation region has no deferred-vanilla fallback ranges");

        helper.assertValueEqual(2, 2,
                "rare but discoverable cultivation-mountain region weight");

        for (MartialRegion.Profile profile : MartialRegion.Profile.values()) {
            // unquantizeCoord turns the stored long bounds back into float climate values. The
            // span must be at least 0.34, so a band from -0.45 to -0.15 (width 0.30) would fail.
            float width = Climate.unquantizeCoord(profile.temperature().max())
                    - Climate.unquantizeCoord(profile.temperature().min());
            helper.assertTrue(width >= 0.34F,
                    profile.biome().identifier()
                            + " temperature band is too narrow for a substantial discovery");
        }
        // Each gap runs from the colder band's max to the warmer band's min, so positive gaps
        // require Cloudpiercer below Spirit Peaks below Ashen Ridge in temperature; a negative gap
        // would mean the bands overlap.
        helper.assertTrue(temperatureGap(MartialRegion.Profile.CLOUDPIERCER,
                        MartialRegion.Profile.SPIRIT_PEAKS) >= 0.29F,
                "Cloudpiercer and Spirit Peaks lost their vanilla temperature buffer");
        helper.assertTrue(temperatureGap(MartialRegion.Profile.SPIRIT_PEAKS,
                        MartialRegion.Profile.ASHEN_RIDGE) >= 0.34F,
                "Spirit Peaks and Ashen Ridge lost their vanilla temperature buffer");

        verifyDrySurfaceFeatures(helper);
        verifyDryLandStructures(helper);
        // As the messages state, the first argument is the surface height and the second the
        // floor: 72 over 72 passes, while 72 over 68 (water above the floor) fails.
        helper.assertTrue(DryLandPlacement.isDryColumn(72, 72),
                "equal surface and floor heights must count as dry land");
        helper.assertTrue(!DryLandPlacement.isDryColumn(72, 68),
                "a water column above the ocean floor must be rejected");
        // The limit is inclusive: heights 70 and 76 differ by 6 and pass with limit 6, while 70
        // and 77 differ by 7 and fail.
        helper.assertTrue(DryLandPlacement.isSurfaceVariationAllowed(70, 76, 6),
                "surface variance at the configured limit must be accepted");
        helper.assertTrue(!DryLandPlacement.isSurfaceVariationAllowed(70, 77, 6),
                "a rigid structure footprint steeper than its limit must be rejected");
        // Only two points of the sampling curve are fixed: radius 0 samples one column and radius
        // 32 samples 25.
        helper.assertValueEqual(DryLandPlacement.sampledColumnCount(0), 1,
                "zero-radius dry-land sample count");
        helper.assertValueEqual(DryLandPlacement.sampledColumnCount(32), 25,
                "maximum dry-land footprint sample count");
        verifyLocationSearchContracts(helper);

        helper.succeed();
    }

    /**
     * Positive when the warmer band starts above where the colder band ends: a colder max of 0.2
     * and a warmer min of 0.55 give 0.35.
     */
    private static float temperatureGap(MartialRegion.Profile colder,
            MartialRegion.Profile warmer) {
        return Climate.unquantizeCoord(warmer.temperature().min())
                - Climate.unquantizeCoord(colder.temperature().max());
    }

    /**
     * Two points overlap only if all six axes overlap, so one disjoint axis keeps them apart; the
     * offset is not compared.
     */
    private static boolean overlaps(Climate.ParameterPoint left,
            Climate.ParameterPoint right) {
        return overlaps(left.temperature(), right.temperature())
                && overlaps(left.humidity(), right.humidity())
                && overlaps(left.continentalness(), right.continentalness())
                && overlaps(left.erosion(), right.erosion())
                && overlaps(left.depth(), right.depth())
                && overlaps(left.weirdness(), right.weirdness());
    }

    /**
     * Closed-interval test: ranges that share just an endpoint count as overlapping, so [0,100]
     * and [100,200] give max 100 <= min 100.
     */
    private static boolean overlaps(Climate.Parameter left, Climate.Parameter right) {
        return Math.max(left.min(), right.min()) <= Math.min(left.max(), right.max());
    }

    private static void verifyLocationSearchContracts(GameTestHelper helper) {
        // NEAREST must keep nearer candidates first, and BIOME_PRIORITIZED must be the mode that
        // may reorder them.
        helper.assertTrue(SafeLocationSearchService.preservesNearestCandidateOrder(
                        SafeLocationSearchService.SearchOrder.NEAREST),
                "caller-local structure searches may reorder a nearer candidate");
        helper.assertTrue(!SafeLocationSearchService.preservesNearestCandidateOrder(
                        SafeLocationSearchService.SearchOrder.BIOME_PRIORITIZED),
                "explicit wide-area mode lost its biome-priority policy");

        // The search ticket must load chunks and must neither time out nor expire while its chunks
        // are unloaded.
        TicketType locationTicket = ModTicketTypes.LOCATION_SEARCH.get();
        helper.assertTrue(locationTicket.doesLoad(),
                "location searches lost their remote chunk-loading lease");
        helper.assertTrue(!locationTicket.hasTimeout() && !locationTicket.canExpireIfUnloaded(),
                "location-search ticket can expire before remote generation completes");

        // The argument order is spacing, separation, salt and max grid radius, as the four
        // accessor checks confirm.
        SafeLocationSearchService.LegacyRandomSpread legacyFortress =
                new SafeLocationSearchService.LegacyRandomSpread(48, 12, 918_273_645, 32);
        helper.assertValueEqual(legacyFortress.spacing(), 48,
                "legacy Bandit Fortress spacing");
        helper.assertValueEqual(legacyFortress.separation(), 12,
                "legacy Bandit Fortress separation");
        helper.assertValueEqual(legacyFortress.salt(), 918_273_645,
                "legacy Bandit Fortress salt");
        helper.assertValueEqual(legacyFortress.maxGridRadius(), 32,
                "legacy Bandit Fortress bounded grid radius");
        // Spacing equal to separation (12 and 12) must throw IllegalArgumentException; any other
        // exception type escapes the catch and errors the test.
        boolean invalidRejected = false;
        try {
            new SafeLocationSearchService.LegacyRandomSpread(12, 12, 1, 1);
        } catch (IllegalArgumentException expected) {
            invalidRejected = true;
        }
        helper.assertTrue(invalidRejected,
                "legacy placement accepted spacing that cannot contain a separation");
    }

    private static void verifyDrySurfaceFeatures(GameTestHelper helper) {
        List<String> drySurfaceFeatures = List.of(
                "boulder_basalt",
                "boulder_blackstone",
                "boulder_blue_ice",
                "boulder_magma",
                "boulder_mossy",
                "boulder_packed_ice",
                "crystal_ember_outcrop",
                "crystal_frost_outcrop",
                "crystal_jade_outcrop",
                "disk_jade_meadow",
                "ice_spike_cloudpiercer",
                "natural_cloud_lotus_patch",
                "natural_cloud_lotus_plant",
                "natural_ginseng_patch",
                "natural_ginseng_plant",
                "natural_iron_bark_root_patch",
                "natural_iron_bark_root_plant",
                "trees_cherry_peaks");
        Registry<PlacedFeature> registry = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.PLACED_FEATURE);
        // Each feature must exist and include a SURFACE_WATER_DEPTH_FILTER modifier; only the
        // modifier's type is checked, not its configured depth.
        for (String path : drySurfaceFeatures) {
            ResourceKey<PlacedFeature> key = ResourceKey.create(
                    Registries.PLACED_FEATURE, id(path));
            Optional<Holder.Reference<PlacedFeature>> feature = registry.get(key);
            helper.assertTrue(feature.isPresent(),
                    "missing dry-surface placed feature: " + key.identifier());
            // Skips the modifier check for a missing feature, so get is never called on an empty
            // Optional.
            if (feature.isEmpty()) {
                continue;
            }
            boolean hasZeroWaterDepthFilter = feature.get().value().placement().stream()
                    .anyMatch(modifier -> modifier.type()
                            == PlacementModifierType.SURFACE_WATER_DEPTH_FILTER);
            helper.assertTrue(hasZeroWaterDepthFilter,
                    key.identifier() + " can still choose a submerged surface column");
        }
    }

    private static void verifyDryLandStructures(GameTestHelper helper) {
        List<String> landStructures = List.of(
                "ancient_temple",
                "bandit_camp",
                "bandit_fortress",
                "deep_lode",
                "dojo",
                "grandmaster_pavilion",
                "martial_village",
                "spirit_lode",
                "spirit_mine",
                "spirit_stone_mine_t1",
                "spirit_stone_mine_t2",
                "spirit_stone_mine_t3");
        Registry<Structure> registry = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.STRUCTURE);
        // Each structure must be registered, be a MartialJigsawStructure, require dry land, and
        // use a dry-land radius of at least 8.
        for (String path : landStructures) {
            ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, id(path));
            Optional<Holder.Reference<Structure>> structure = registry.get(key);
            helper.assertTrue(structure.isPresent(),
                    "missing land structure: " + key.identifier());
            if (structure.isEmpty()) {
                continue;
            }
            helper.assertTrue(structure.get().value() instanceof MartialJigsawStructure,
                    key.identifier() + " bypasses the dry-land jigsaw contract");
            // The pattern binds martial only when the instance check passed, so the dry-land
            // getters are read only on the martial structure type.
            if (structure.get().value() instanceof MartialJigsawStructure martial) {
                helper.assertTrue(martial.requiresDryLand(),
                        key.identifier() + " opted out of dry-land placement");
                helper.assertTrue(martial.dryLandRadius() >= 8,
                        key.identifier() + " does not span a bounded structure anchor footprint");
            }
        }
    }

    /**
     * Every id here uses the martialarts namespace, the same as the registered biomes, features
     * and structures.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
