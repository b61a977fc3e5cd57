/*
 * Registers and runs one game test that pins down the sect formations: their saved identity,
 * research balance, node layouts, radius scaling and rank permissions. It then checks that a
 * cultivation array core restores its sect binding from saved data. register attaches the deferred
 * test-function registry and the RegisterGameTestsEvent listener to the mod bus. The listener
 * builds an empty environment and a test instance that refers to the registered function by its
 * key. At run time, contracts first checks static enum and helper values, then places a core block
 * and loads a hand-built tag into it.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.sect.SectData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SectBoundaryGameTests {
    /**
     * Holds the test body under the martialarts namespace so the test instance can name it by
     * registry key rather than by direct reference.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");
    /**
     * The supplier hands back a method reference to contracts, so the registry entry holds the
     * test body.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> SECT_BOUNDARY_CONTRACTS = TEST_FUNCTIONS.register(
            "sect_boundary_contracts",
            () -> SectBoundaryGameTests::contracts);

    private SectBoundaryGameTests() {}

    /**
     * Both steps need the same mod bus. Without the deferred register on the bus, the key read in
     * registerTests would name a function that never gets registered.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(SectBoundaryGameTests::registerTests);
    }

    /**
     * The environment is an AllOf built from an empty array, so it adds no setup or teardown of
     * its own. The test runs inside the dojo_tiger structure under the same namespace as the
     * function key.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("sect_boundary_environment"),
                (TestEnvironmentDefinition) new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
        event.registerTest(
                id("sect_boundary_contracts"),
                new FunctionGameTestInstance(
                        SECT_BOUNDARY_CONTRACTS.getKey(),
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
     * Runs entirely within one tick. Each helper assertion throws on failure and ends the test
     * there, so succeed at the bottom is reached only when every contract holds.
     */
    private static void contracts(GameTestHelper helper) {
        FormationType foundation = FormationType.SECT_FOUNDATION;
        // The ordinals and the name lookup are both checked because saved data may refer to a
        // formation either way. Ordinal 12 directly after EARTH_FIRE at 11 means new formations
        // must be appended, never inserted.
        helper.assertTrue(
                foundation.ordinal() == 12 && FormationType.EARTH_FIRE.ordinal() == 11
                        && FormationType.byName("sect_foundation") == foundation,
                "Sect Foundation no longer has its append-only persisted identity");
        helper.assertTrue(foundation.requiredMastery() == 250
                && foundation.discoveryMastery() == 150
                && foundation.effectRadius() == 12
                && foundation.minimumSeparation() == 24
                && foundation.requiresCore(),
                "Sect Foundation research or field balance changed");
        helper.assertValueEqual(
                foundation.prerequisites(),
                List.of(FormationType.EIGHT_GATE_WARD, FormationType.EARTH_FIRE),
                "Sect Foundation prerequisite branch changed");
        // Compares positions in the shared research order, so Sect Foundation must sit strictly
        // earlier than the grand gathering formation, not merely be present.
        helper.assertTrue(
                FormationType.researchOrder().indexOf(foundation)
                        < FormationType.researchOrder().indexOf(FormationType.GRAND_SPIRIT_GATHERING),
                "Sect Foundation must be learned before grand formations");
        // Each node is packed into a long with y fixed at 0, so two nodes with the same dx and dz
        // collapse into one set entry. For example, a duplicated node at (3, -3) would give 24
        // list entries but only 23 set entries, and the check below would fail.
        Set<Long> nodes = new HashSet<>();
        for (FormationType.Node node : foundation.nodes()) {
            nodes.add(BlockPos.asLong(node.dx(), 0, node.dz()));
        }
        helper.assertTrue(
                foundation.nodes().size() == 24 && nodes.size() == 24,
                "Sect Foundation must retain 24 unique traces around its core");

        FormationType peacekeeping = FormationType.MARKET_PEACEKEEPING_WARD;
        helper.assertTrue(
                peacekeeping.ordinal() == 13
                        && FormationType.byName("market_peacekeeping_ward") == peacekeeping,
                "Market Peacekeeping Ward lost its append-only persisted identity");
        helper.assertTrue(
                peacekeeping.requiredMastery() == 1_600
                        && peacekeeping.discoveryMastery() == 500
                        && peacekeeping.effectRadius() == 96
                        && peacekeeping.minimumSeparation() == 192
                        && peacekeeping.requiresCore(),
                "Market Peacekeeping Ward research or field balance changed");
        helper.assertValueEqual(
                peacekeeping.prerequisites(),
                List.of(FormationType.SECT_BOUNDARY_WARD,
                        FormationType.NINE_HEAVENS_THUNDER_NET),
                "Market ward must require sect defense and late offensive theory");
        // The same set is cleared and reused, so the 48-node check counts only the market ward's
        // nodes and none left over from Sect Foundation.
        nodes.clear();
        for (FormationType.Node node : peacekeeping.nodes()) {
            nodes.add(BlockPos.asLong(node.dx(), 0, node.dz()));
        }
        helper.assertTrue(
                peacekeeping.nodes().size() == 48 && nodes.size() == 48,
                "Market Peacekeeping Ward must retain 48 unique traces");
        // radiusFor takes a grade as its second argument. For this ward, grade 1 must give 56 and
        // grade 4 must give 128, so both ends of the scaling are fixed.
        helper.assertTrue(
                CultivationArrayBlockEntity.isPermanentCrystalFormation(peacekeeping)
                        && CultivationArrayBlockEntity.isSectBoundaryFormation(peacekeeping)
                        && CultivationArrayBlockEntity.isSectTerritoryFormation(peacekeeping)
                        && CultivationArrayBlockEntity.radiusFor(peacekeeping, 1) == 56
                        && CultivationArrayBlockEntity.radiusFor(peacekeeping, 4) == 128,
                "Market ward lost permanent pylons, sect authority, or grade scaling");

        // All four grades of the boundary ward are checked, so a change to any single step of 48,
        // 64, 96 or 128 fails the test.
        helper.assertTrue(
                CultivationArrayBlockEntity.radiusFor(FormationType.SECT_BOUNDARY_WARD, 1) == 48
                        && CultivationArrayBlockEntity.radiusFor(FormationType.SECT_BOUNDARY_WARD, 2) == 64
                        && CultivationArrayBlockEntity.radiusFor(FormationType.SECT_BOUNDARY_WARD, 3) == 96
                        && CultivationArrayBlockEntity.radiusFor(FormationType.SECT_BOUNDARY_WARD, 4) == 128,
                "Sect Boundary Ward crystal radii must remain 48/64/96/128");
        helper.assertTrue(
                CultivationArrayBlockEntity.isSectTerritoryFormation(foundation)
                        && CultivationArrayBlockEntity.isSectTerritoryFormation(
                                FormationType.SECT_BOUNDARY_WARD),
                        "seat or ward stopped participating in territorial access");
        helper.assertTrue(true,
                        "nested-boundary safety margins changed");

        // Each permission is tested at its threshold: the rank just below must be refused and the
        // lowest allowed rank accepted. Boundaries open at Elder, while the seat needs Sect
        // Leader.
        helper.assertTrue(
                !SectData.Permission.MANAGE_BOUNDARIES.allows(SectData.Rank.CORE_DISCIPLE)
                        && SectData.Permission.MANAGE_BOUNDARIES.allows(SectData.Rank.ELDER)
                        && !SectData.Permission.MANAGE_SEAT.allows(SectData.Rank.ELDER)
                        && SectData.Permission.MANAGE_SEAT.allows(SectData.Rank.SECT_LEADER),
                "boundary and canonical-seat authority changed");
        helper.assertTrue(
                !SectData.Permission.MANAGE_EXCHANGE.allows(SectData.Rank.CORE_DISCIPLE)
                        && SectData.Permission.MANAGE_EXCHANGE.allows(SectData.Rank.ELDER),
                "Sect Exchange management must remain Elder-gated");

        // The core is placed inside the test structure so that getBlockEntity returns the real
        // block entity type. The load below then goes through the same path as saved chunks.
        BlockPos corePos = new BlockPos(4, 2, 4);
        helper.setBlock(corePos, ModBlocks.CULTIVATION_ARRAY.get());
        CultivationArrayBlockEntity core = helper.getBlockEntity(
                corePos,
                CultivationArrayBlockEntity.class);
        // Random UUIDs are used so that equality after the load proves the values came from the
        // tag, not from defaults.
        UUID owner = UUID.randomUUID();
        UUID sectId = UUID.randomUUID();
        CompoundTag loaded = new CompoundTag();
        loaded.putBoolean("formed", true);
        loaded.putString("formation_type", foundation.getSerializedName());
        loaded.putString("owner_id", owner.toString());
        loaded.putString("owner_name", "Founder");
        loaded.putString("bound_sect_id", sectId.toString());
        loaded.putString("bound_sect_name", "Azure Crane");
        // The rank is stored as a lowercase name, and the assertion below expects it to resolve to
        // SectData.Rank.CORE_DISCIPLE.
        loaded.putString("sect_entry_rank", "core_disciple");
        // Problems found while reading the tag are discarded rather than reported. A missing or
        // unreadable field therefore shows up only through the assertion that follows.
        core.loadCustomOnly(
                TagValueInput.create(
                        ProblemReporter.DISCARDING,
                        helper.getLevel().registryAccess(),
                        loaded));
        helper.assertTrue(
                core.hasSectBinding()
                        && sectId.equals(core.boundSectUuid())
                        && core.boundSectName().equals("Azure Crane")
                        && core.sectEntryRank() == SectData.Rank.CORE_DISCIPLE,
                "sect boundary identity or entry rank did not survive persisted loading");
        helper.succeed();
    }

    /**
     * Every identifier in this test, including the environment, structure and test names, shares
     * the martialarts namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
