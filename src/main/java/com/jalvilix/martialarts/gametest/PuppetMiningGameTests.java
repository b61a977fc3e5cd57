/*
 * Registers seven game tests for the cultivation puppet and runs them against live entities in a
 * test level. Each test function is a DeferredRegister entry whose registry key registerTests
 * later binds to a FunctionGameTestInstance, so the register call must reach the mod bus before
 * the game-test event fires. The verify methods build their scene with GameTestHelper, make owners
 * and puppets through the shared owner and puppet helpers, and drive the puppet's public API. They
 * assert item counts, charges, queue sizes, roster contents, grade tables and health values, and
 * succeed only after every assertion has passed.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.entity.CultivationPuppetEntity;
import com.jalvilix.martialarts.entity.KunEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.puppet.PuppetGrade;
import com.jalvilix.martialarts.entity.puppet.PuppetMiningPlanner;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.PuppetProfessionMatrixItem;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for puppet mining, cargo transactions, grades, combat factions
 * and multi-puppet ownership.
 */
public final class PuppetMiningGameTests {
    /**
     * Holds every test function of this class in the TEST_FUNCTION registry under the martialarts
     * namespace. Each holder below is added to it, and its getKey() is what registerTests passes
     * to FunctionGameTestInstance. A holder registered here but never passed to event.registerTest
     * is never run as a test.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * The registry name here and the id given to event.registerTest are written separately, so a
     * rename has to change both strings to keep the pair matched.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            BOUNDED_ORE_MARKING = TEST_FUNCTIONS.register(
            "bounded_puppet_ore_marking",
            () -> PuppetMiningGameTests::verifyBoundedOreMarking
    );

    /**
     * Runs verifyTransactionSafety, which covers charging, cargo deposit and retrieval, storage
     * upgrades, reclaim and removal on dimension change.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            TRANSACTION_SAFETY = TEST_FUNCTIONS.register(
            "puppet_transaction_safety",
            () -> PuppetMiningGameTests::verifyTransactionSafety
    );

    /**
     * Runs verifyMultiPuppetLifecycle, which covers the owner's roster, the active-puppet pointer
     * and the roster size limit.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            MULTI_PUPPET_LIFECYCLE = TEST_FUNCTIONS.register(
            "multi_puppet_lifecycle",
            () -> PuppetMiningGameTests::verifyMultiPuppetLifecycle
    );

    /**
     * Runs verifyPuppetGradeContract, which needs no world setup because it only reads PuppetGrade
     * values and lookups.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            PUPPET_GRADE_CONTRACT = TEST_FUNCTIONS.register(
            "puppet_grade_contract",
            () -> PuppetMiningGameTests::verifyPuppetGradeContract
    );

    /**
     * Runs verifyPuppetCombatFaction, which covers alliance checks and damage rejection between an
     * owner, its puppets and a stranger.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            PUPPET_COMBAT_FACTION = TEST_FUNCTIONS.register(
            "puppet_combat_faction",
            () -> PuppetMiningGameTests::verifyPuppetCombatFaction
    );

    /**
     * Runs verifySensedEffectiveHealth on a Kun entity that is created but never added to the
     * level.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            SENSED_EFFECTIVE_HEALTH = TEST_FUNCTIONS.register(
            "sensed_effective_health",
            () -> PuppetMiningGameTests::verifySensedEffectiveHealth
    );

    /**
     * Runs verifySmartMiningPlanner, which covers path-aware order queuing and the incremental
     * chunk scan.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            SMART_MINING_PLANNER = TEST_FUNCTIONS.register(
            "smart_puppet_mining_planner",
            () -> PuppetMiningGameTests::verifySmartMiningPlanner
    );

    /**
     * Private constructor: the class only holds static registrations and test methods.
     */
    private PuppetMiningGameTests() {
    }

    /**
     * Must be called once with the mod event bus. The first line attaches the deferred register so
     * the test functions exist in the registry, and the second adds the listener that registers
     * test instances referring to those functions.
     */
    public static void register(IEventBus modBus) {
        TEST_FUNCTIONS.register(modBus);
        // The listener runs at RegisterGameTestsEvent. By then the holders registered above have
        // keys that can be referred to.
        modBus.addListener(PuppetMiningGameTests::registerTests);
    }

    /**
     * Registers one empty AllOf environment and uses it for all seven tests. Every test also uses
     * the same dojo_tiger structure and identical TestData arguments, so a change to one of these
     * settings has to be repeated in each block.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        // AllOf is built here with no child definitions, so the environment adds no conditions of
        // its own around the tests.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(
                        id("bounded_puppet_ore_marking_environment"),
                        new TestEnvironmentDefinition.AllOf()
                );
        // The id given here is the test's name. Its function comes from
        // BOUNDED_ORE_MARKING.getKey(), not from this id.
        event.registerTest(
                id("bounded_puppet_ore_marking"),
                new FunctionGameTestInstance(
                        BOUNDED_ORE_MARKING.getKey(),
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
                                0
                        )
                )
        );

        // The remaining six registrations repeat the first block and differ only in the id and in
        // the holder whose key is passed.
        event.registerTest(
                id("puppet_transaction_safety"),
                new FunctionGameTestInstance(
                        TRANSACTION_SAFETY.getKey(),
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
                                0
                        )
                )
        );

        event.registerTest(
                id("multi_puppet_lifecycle"),
                new FunctionGameTestInstance(
                        MULTI_PUPPET_LIFECYCLE.getKey(),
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
                                0
                        )
                )
        );

        event.registerTest(
                id("puppet_grade_contract"),
                new FunctionGameTestInstance(
                        PUPPET_GRADE_CONTRACT.getKey(),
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
                                0
                        )
                )
        );

        event.registerTest(
                id("puppet_combat_faction"),
                new FunctionGameTestInstance(
                        PUPPET_COMBAT_FACTION.getKey(),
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
                                0
                        )
                )
        );

        event.registerTest(
                id("sensed_effective_health"),
                new FunctionGameTestInstance(
                        SENSED_EFFECTIVE_HEALTH.getKey(),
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
                                0
                        )
                )
        );

        event.registerTest(
                id("smart_puppet_mining_planner"),
                new FunctionGameTestInstance(
                        SMART_MINING_PLANNER.getKey(),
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
                                0
                        )
                )
        );
    }

    /**
     * Checks two parts of the planner. First, an ore order that can be reached around an obstacle
     * queues one block instead of a tunnel. Second, scanLoadedChunk respects its per-call budget
     * and can resume from a cursor until it finds a target.
     */
    private static void verifySmartMiningPlanner(GameTestHelper helper) {
        // An open floor with a two-high stone pillar between puppet and ore.
        // The ore can be reached around the pillar, so only the ore itself
        // may be queued instead of a straight tunnel through the stone.
        for (int x = 2; x <= 10; x++) {
            // The floor spans x 2..10 and z 2..5 with two air layers above it, so the puppet has
            // open ground on both sides of the pillar to walk around it.
            for (int z = 2; z <= 5; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.AIR);
                helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
            }
        }
        // The two-high pillar sits at x 5 on the puppet's row z 3, directly between the puppet at
        // x 3 and the ore at x 8.
        helper.setBlock(new BlockPos(5, 2, 3), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 3, 3), Blocks.STONE);
        BlockPos ore = new BlockPos(8, 2, 3);
        helper.setBlock(ore, Blocks.IRON_ORE);

        // The owner stands one block behind the puppet on the same row, so it is also on the far
        // side of the pillar from the ore.
        FakePlayer owner = owner(helper, "puppet-smart-mining", new BlockPos(2, 2, 3));
        CultivationPuppetEntity puppet = puppet(helper, owner, new BlockPos(3, 2, 3));
        // Marks the puppet as grounded at once, since the test makes its checks without waiting
        // any ticks for the entity to settle.
        puppet.setOnGround(true);
        // A mining order needs an installed matrix, an equipped pickaxe and charges. All three are
        // asserted to succeed before the order is given, so a failure shows up at the step that
        // caused it.
        helper.assertTrue(puppet.installMiningMatrix(owner, new ItemStack(ModItems.EARTHPULSE_MINING_MATRIX.get())), "smart planner matrix installation failed");
        helper.assertTrue(puppet.equipMiningPickaxe(owner, new ItemStack(ModItems.SPIRITSTEEL_PICKAXE.get())), "smart planner pickaxe installation failed");
        helper.assertTrue(puppet.addMiningCharges(owner, new ItemStack(ModItems.SPIRIT_STONE_LOW.get())), "smart planner charging failed");
        // The order takes an absolute position, because the puppet API works in world coordinates
        // while setBlock uses coordinates relative to the test structure.
        helper.assertTrue(puppet.assignMiningOrder(owner, helper.absolutePos(ore)), "path-first ore order was rejected");
        // A queue of exactly 1 means only the ore block was marked. A route through the pillar
        // would add the stone blocks between puppet and ore as well.
        helper.assertValueEqual(puppet.queuedBlocks(), 1, "reachable ore must not queue a straight stone tunnel");

        // Scan the probe's chunk with a budget of seven blocks per call,
        // resuming from the returned cursor until the diamond is found.
        BlockPos probe = helper.absolutePos(new BlockPos(10, 2, 5));
        // The diamond block is placed after the mining order, so it cannot become part of the
        // order queued above.
        helper.setBlock(new BlockPos(10, 2, 5), Blocks.DIAMOND_BLOCK);
        // Scans the chunk that holds the probe, which is where the diamond was placed.
        ChunkPos chunk = ChunkPos.containing(probe);
        int cursor = 0;
        PuppetMiningPlanner.ScanResult result = null;
        // Stops after 40 passes even if nothing is found, so the test cannot loop forever. With a
        // budget of 7, that allows at most 280 inspected blocks in total.
        for (int pass = 0; pass < 40; pass++) {
            // Arguments in order: the level, the chunk, the resume cursor, the per-call budget of
            // 7, the probe's y level, the probe as reference point, 48 squared (2304) as a
            // squared-distance limit, and a predicate that matches only diamond blocks.
            result = PuppetMiningPlanner.scanLoadedChunk(
                    helper.getLevel(),
                    chunk,
                    cursor,
                    7,
                    probe.getY(),
                    probe,
                    48.0D * 48.0D,
                    (trackedPos, state) -> state.is(Blocks.DIAMOND_BLOCK)
            );
            // Checked on every pass. Each call must report its chunk as loaded and must not
            // inspect more than the budget of 7 blocks.
            helper.assertTrue(result.chunkLoaded() && result.inspected() <= 7, "incremental scan exceeded its loaded-only budget");
            // Feeds the returned cursor into the next call, so each pass continues where the last
            // one stopped instead of starting the chunk over.
            cursor = result.nextCursor();
            if (result.target() != null) {
                break;
            }
        }
        // The null check covers the case where the loop body never assigned a result. The target
        // must equal the probe's absolute position, not only be non-null.
        helper.assertTrue(result != null && probe.equals(result.target()), "incremental current-chunk scan did not find its eligible ore");
        helper.succeed();
    }

    /**
     * Builds a 5x5x5 iron ore body, 125 blocks in all, and checks that one order from its corner
     * queues only 96 blocks. This shows that marking connected ore is bounded below the size of
     * the body. It also checks that each installed stack is used up completely.
     */
    private static void verifyBoundedOreMarking(GameTestHelper helper) {
        // The start is the corner at the lowest x, y and z of the ore body, on the row z 3 shared
        // with the owner and puppet.
        BlockPos start = new BlockPos(8, 2, 3);
        for (int x = 8; x <= 12; x++) {
            for (int y = 2; y <= 6; y++) {
                for (int z = 3; z <= 7; z++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.IRON_ORE);
                }
            }
        }
        // Stone in front of the ore body is not part of the connected-ore queue.
        for (int x = 4; x < 8; x++) {
            // The stone fills x 4..7 at heights 2 and 3 between the puppet at x 3 and the ore,
            // making a two-high wall on that row.
            helper.setBlock(new BlockPos(x, 2, 3), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 3, 3), Blocks.STONE);
        }

        // Makes the owner and puppet inline with the same steps the owner and puppet helpers use,
        // except that this puppet is never passed to addFreshEntity.
        FakePlayer owner = new FakePlayer(
                helper.getLevel(), new GameProfile(UUID.randomUUID(), "puppet-mining-test")
        );
        BlockPos ownerPos = helper.absolutePos(new BlockPos(2, 2, 3));
        // Adding 0.5 to x and z puts the entity in the centre of the block instead of on its
        // corner.
        owner.snapTo(ownerPos.getX() + 0.5D, ownerPos.getY(), ownerPos.getZ() + 0.5D);

        CultivationPuppetEntity puppet = ModEntities.CULTIVATION_PUPPET.get().create(
                helper.getLevel(), EntitySpawnReason.TRIGGERED
        );
        // create can return null, so this assertion has to come before the puppet is used.
        helper.assertTrue(puppet != null, "cultivation puppet entity could not be created");
        BlockPos puppetPos = helper.absolutePos(new BlockPos(3, 2, 3));
        puppet.snapTo(puppetPos.getX() + 0.5D, puppetPos.getY(), puppetPos.getZ() + 0.5D);
        // Binds the puppet to the fake owner. The second argument is passed as null here, as it is
        // in the puppet helper.
        puppet.initialize(owner, null);

        ItemStack matrix = new ItemStack(ModItems.EARTHPULSE_MINING_MATRIX.get());
        ItemStack fuel = new ItemStack(ModItems.SPIRIT_STONE_LOW.get());
        ItemStack pickaxe = new ItemStack(ModItems.SPIRITSTEEL_PICKAXE.get());

        helper.assertTrue(puppet.installMiningMatrix(owner, matrix), "matrix installation failed");
        helper.assertTrue(
                puppet.equipMiningPickaxe(owner, pickaxe),
                "tagged Spiritsteel pickaxe installation failed"
        );
        helper.assertTrue(puppet.addMiningCharges(owner, fuel), "Low Spirit Stone charging failed");
        helper.assertTrue(
                puppet.assignMiningOrder(owner, helper.absolutePos(start)),
                "loaded owner-selected ore order was rejected"
        );

        // Each stack held one item, so a count of 0 shows the puppet took exactly one item from
        // each of them.
        helper.assertValueEqual(matrix.getCount(), 0, "consumed matrix stack");
        helper.assertValueEqual(fuel.getCount(), 0, "consumed Low Spirit Stone stack");
        helper.assertValueEqual(pickaxe.getCount(), 0, "consumed pickaxe stack");
        // One Low Spirit Stone gives 32 charges. The value asserted after the order is also 32, so
        // assigning the order is expected to leave the charges unchanged.
        helper.assertValueEqual(puppet.miningCharges(), 32, "charges after marking");
        // The queue holds 96 of the 125 connected ore blocks. The wall stone is not counted,
        // because the queue is built only from connected ore.
        helper.assertValueEqual(puppet.queuedBlocks(), 96, "bounded connected-ore queue");

        helper.succeed();
    }

    /**
     * Checks that puppet transactions neither duplicate nor lose items. This covers charge stones,
     * profession supplies, cargo retrieval, storage upgrades, reclaim drops, and removal on
     * dimension change, where equipment must stay with the entity.
     */
    private static void verifyTransactionSafety(GameTestHelper helper) {
        FakePlayer owner = owner(helper, "puppet-transaction-test", new BlockPos(2, 2, 3));
        CultivationPuppetEntity puppet = puppet(helper, owner, new BlockPos(3, 2, 3));
        ItemStack matrix = new ItemStack(ModItems.EARTHPULSE_MINING_MATRIX.get());
        helper.assertTrue(puppet.installMiningMatrix(owner, matrix), "matrix install failed");

        // Two charges reach the 64-charge cap; a third must be rejected
        // without consuming a stone.
        ItemStack stones = new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 4);
        helper.assertTrue(puppet.addMiningCharges(owner, stones), "first charge failed");
        helper.assertTrue(puppet.addMiningCharges(owner, stones), "second charge failed");
        helper.assertTrue(!puppet.addMiningCharges(owner, stones), "over-cap charge was accepted");
        // A count of 2, not 1, shows the rejected third call took no stone.
        helper.assertValueEqual(stones.getCount(), 2, "exactly two charge stones remain");
        helper.assertValueEqual(puppet.miningCharges(), 64, "charge cap");
        // Charge stones become charges only and do not land in cargo. This keeps the later cargo
        // counts for the same item from including them.
        helper.assertValueEqual(
                puppet.cargoCount(ModItems.SPIRIT_STONE_LOW.get()), 0,
                "charging never copies stones into cargo"
        );

        ItemStack custodian = new ItemStack(ModItems.FORMATION_CUSTODIAN_MATRIX.get());
        // A profession matrix is needed before supplies can be deposited. The custodian profession
        // is passed together with its matching matrix item.
        helper.assertTrue(puppet.installProfessionMatrix(
                owner,
                custodian,
                PuppetProfessionMatrixItem.Profession.FORMATION_CUSTODIAN
        ), "custodian install failed");
        ItemStack supplies = new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 5);
        // depositProfessionSupply returns how many items it took. Here all 5 are taken and the
        // source stack empties in the same call.
        helper.assertValueEqual(puppet.depositProfessionSupply(owner, supplies), 5, "deposited stone count");
        helper.assertValueEqual(supplies.getCount(), 0, "source stack consumed once");
        helper.assertValueEqual(
                puppet.cargoCount(ModItems.SPIRIT_STONE_LOW.get()), 5,
                "cargo received exactly five stones"
        );
        // The owner's stone count is read first, so the check measures only what retrieval adds.
        // This works whatever the fake inventory already holds.
        int before = owner.getInventory().countItem(ModItems.SPIRIT_STONE_LOW.get());
        helper.assertValueEqual(puppet.retrieveCargo(owner), 5, "retrieved cargo count");
        helper.assertValueEqual(
                owner.getInventory().countItem(ModItems.SPIRIT_STONE_LOW.get()) - before, 5,
                "retrieval conserves item count"
        );
        helper.assertValueEqual(
                puppet.cargoCount(ModItems.SPIRIT_STONE_LOW.get()), 0,
                "retrieval empties authoritative cargo"
        );

        // A backpack with contents is rejected and stays held; an empty one
        // raises the cargo capacity.
        ItemStack nestedPack = new ItemStack(ModItems.BACKPACK.get());
        // Builds an 18-slot container with one stone in slot 0, so the backpack has contents when
        // offered as an upgrade.
        NonNullList<ItemStack> nested = NonNullList.withSize(18, ItemStack.EMPTY);
        nested.set(0, new ItemStack(ModItems.SPIRIT_STONE_LOW.get()));
        nestedPack.set(DataComponents.CONTAINER,
                ItemContainerContents.fromItems(nested));
        // The rejection must leave the stack intact (count 1) and the capacity at its base of 9.
        helper.assertTrue(!puppet.installStorageUpgrade(owner, nestedPack), "nonempty nested storage was accepted");
        helper.assertValueEqual(nestedPack.getCount(), 1, "rejected pack remains held");
        helper.assertValueEqual(puppet.cargoCapacity(), 9, "base cargo after rejected pack");

        ItemStack emptyPack = new ItemStack(ModItems.BACKPACK.get());
        // The custom name gives the empty pack a component that can be recognised later, when the
        // pack is dropped again on reclaim.
        emptyPack.set(DataComponents.CUSTOM_NAME, Component.literal("Moonlit Satchel"));
        helper.assertTrue(puppet.installStorageUpgrade(owner, emptyPack), "empty backpack upgrade failed");
        // An accepted empty backpack doubles the cargo capacity from 9 to 18.
        helper.assertValueEqual(puppet.cargoCapacity(), 18, "backpack cargo capacity");

        // Reclaim releases cargo and the storage upgrade exactly once.
        ItemStack releaseStones = new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 3);
        helper.assertValueEqual(
                puppet.depositProfessionSupply(owner, releaseStones),
                3,
                "reclaim test deposit"
        );
        // The search box is taken before reclaim, while the puppet is still there, and is widened
        // by 3 blocks to catch drops that scatter.
        AABB releaseArea = puppet.getBoundingBox().inflate(3.0D);
        helper.assertTrue(puppet.reclaim(owner), "owner reclaim failed");
        // A second reclaim must return false. If it released again, the sum below would exceed 3.
        helper.assertTrue(!puppet.reclaim(owner), "repeated reclaim was not idempotent");
        // Adds up counts across every matching drop, since 3 stones may be split over several
        // ItemEntity stacks.
        int released = helper.getLevel().getEntitiesOfClass(
                        ItemEntity.class, releaseArea,
                        item -> item.getItem().is(ModItems.SPIRIT_STONE_LOW.get())
                )
                .stream().mapToInt(item -> item.getItem().getCount()).sum();
        helper.assertValueEqual(
                released, 3, "reclaim/collapse release path conserves Spirit Stones exactly once"
        );
        ItemEntity releasedPack = helper.getLevel().getEntitiesOfClass(
                        ItemEntity.class, releaseArea,
                        item -> item.getItem().is(ModItems.BACKPACK.get())
                ).stream().findFirst().orElse(null);
        // Compares the dropped pack's custom name with the original, which shows the stored stack
        // kept its components. If the pack is missing, the null check fails first, before the name
        // is read.
        helper.assertTrue(
                releasedPack != null && "Moonlit Satchel".equals(
                        releasedPack.getItem().getOrDefault(DataComponents.CUSTOM_NAME, Component.empty()).getString()
                ),
                "storage release must preserve exact ItemStack components"
        );

        // Removal for a dimension change must keep the roster entry and the
        // equipped matrix and tool, and must drop nothing into the world.
        CultivationPuppetEntity transfer = puppet(helper, owner, new BlockPos(8, 2, 3));
        // Binding the new puppet puts it in the owner's persistent roster, so the test can later
        // check that the entry survives removal.
        CraftPathData path = CraftPathData.get(owner);
        path.bindPuppet(transfer.getUUID());
        ItemStack transferMatrix = new ItemStack(ModItems.EARTHPULSE_MINING_MATRIX.get());
        ItemStack transferPickaxe = new ItemStack(ModItems.ASTRAL_PICKAXE.get());
        helper.assertTrue(transfer.installMiningMatrix(owner, transferMatrix), "dimension-transfer matrix install failed");
        helper.assertTrue(transfer.equipMiningPickaxe(owner, transferPickaxe), "tagged Astral pickaxe installation failed");
        AABB transferArea = transfer.getBoundingBox().inflate(1.5D);
        // Removal with CHANGED_DIMENSION must not count as a death or a reclaim. The roster entry,
        // the matrix and the Astral pickaxe must all stay, and nothing may drop into the world.
        transfer.remove(Entity.RemovalReason.CHANGED_DIMENSION);
        helper.assertTrue(path.puppetIds().contains(transfer.getUUID()), "dimension transfer removed the persistent puppet roster entry");
        helper.assertTrue(
                transfer.hasMiningMatrix() && transfer.miningTool().is(ModItems.ASTRAL_PICKAXE.get()),
                "dimension transfer released or cleared copied puppet equipment"
        );
        // Only matrix and pickaxe drops inside the 1.5-block box are counted, so stones dropped by
        // the earlier reclaim do not affect this check.
        helper.assertTrue(
                helper.getLevel().getEntitiesOfClass(
                        ItemEntity.class, transferArea,
                        item -> item.getItem().is(ModItems.EARTHPULSE_MINING_MATRIX.get())
                                || item.getItem().is(ModItems.ASTRAL_PICKAXE.get())
                ).isEmpty(),
                "dimension transfer duplicated puppet equipment into world drops"
        );
        // Takes the transfer puppet out of the roster again, so the bound entry does not stay in
        // the owner's persistent roster after the test.
        path.unregisterPuppet(transfer.getUUID());

        helper.succeed();
    }


    /**
     * Shows that one owner can hold several puppets, that the active pointer follows the most
     * recent bind, and that removing a puppet clears the pointer only if it pointed at that
     * puppet. It also shows that the roster accepts eight entries and rejects a ninth.
     */
    private static void verifyMultiPuppetLifecycle(GameTestHelper helper) {
        FakePlayer owner = owner(helper, "multi-puppet-test", new BlockPos(2, 2, 3));
        CultivationPuppetEntity first = puppet(helper, owner, new BlockPos(3, 2, 3));
        CultivationPuppetEntity second = puppet(helper, owner, new BlockPos(5, 2, 3));
        helper.assertTrue(first.isOwnedBy(owner) && second.isOwnedBy(owner), "owner may possess multiple independent bodies");

        CraftPathData data = CraftPathData.get(owner);
        data.bindPuppet(first.getUUID());
        data.bindPuppet(second.getUUID());
        // After two binds the pointer is on the second puppet, so the last bindPuppet call decides
        // which puppet is selected.
        helper.assertTrue(data.activePuppetId().filter(second.getUUID()::equals).isPresent(), "selection pointer follows the chosen puppet");

        // Each puppet is discarded before it is unregistered, matching a death followed by roster
        // cleanup.
        first.discard();
        data.unregisterPuppet(first.getUUID());
        helper.assertTrue(data.activePuppetId().filter(second.getUUID()::equals).isPresent(), "an unselected death cannot clear another puppet selection");

        second.discard();
        data.unregisterPuppet(second.getUUID());
        helper.assertTrue(data.activePuppetId().isEmpty(), "selected death clears only its pointer");

        CultivationPuppetEntity replacement = puppet(helper, owner, new BlockPos(7, 2, 3));
        data.bindPuppet(replacement.getUUID());
        helper.assertTrue(data.activePuppetId().filter(replacement.getUUID()::equals).isPresent(), "replacement puppet can be selected immediately");
        // The two removed puppets are gone, so bindPuppet on the replacement leaves exactly one
        // entry. Binding therefore registers a puppet as well as selecting it.
        helper.assertTrue(data.puppetIds().size() == 1, "roster contains only the live replacement");

        // Counting from i = 1 adds seven random ids to the one live entry, making eight. The next
        // register call, the ninth, must return false.
        for (int i = 1; i < 8; i++) {
            helper.assertTrue(data.registerPuppet(UUID.randomUUID()), "roster accepted puppet " + (i + 1));
        }
        helper.assertTrue(!data.registerPuppet(UUID.randomUUID()), "persistent roster rejects puppet nine");
        helper.succeed();
    }


    /**
     * Fixes the grade table: order, ids, progression gates, combat stats, lookups by id, network
     * number and material, and the reforge chain. Each array is indexed by ordinal, so position i
     * in every array describes grades[i].
     */
    private static void verifyPuppetGradeContract(GameTestHelper helper) {
        PuppetGrade[] grades = PuppetGrade.values();
        String[] ids = {
                "training", "spirit_iron", "mythril", "adamantine_core", "empyrean_nascent"
        };
        int[] realms = {0, 1, 2, 3, 4};
        int[] mastery = {0, 25, 60, 90, 100};
        double[] body = {80.0D, 240.0D, 720.0D, 2100.0D, 4800.0D};
        double[] damage = {6.0D, 16.0D, 32.0D, 55.0D, 85.0D};
        int[] weights = {1, 2, 3, 5, 8};

        // The test requires exactly five grades. Any added grade also needs new entries in every
        // array above.
        helper.assertValueEqual(grades.length, ids.length, "append-safe puppet grade count");
        for (int i = 0; i < grades.length; i++) {
            PuppetGrade grade = grades[i];
            // The ordinal doubles as the network number, as the byNetworkId(i) check below shows,
            // so reordering the constants would change how stored and sent values are read.
            helper.assertTrue(grade.ordinal() == i && grade.id().equals(ids[i]),
                    "grade " + i + " keeps its persistent/network identity");
            helper.assertTrue(grade.requiredRealm() == realms[i]
                            && grade.requiredMastery() == mastery[i],
                    grade.id() + " progression gate changed");
            // Exact equality on doubles works here because both sides are the same written
            // constants, not computed values.
            helper.assertTrue(grade.effectiveHealth() == body[i]
                            && grade.baseDamage() == damage[i]
                            && grade.combatWeight() == weights[i],
                    grade.id() + " combat budget changed");
            helper.assertTrue(PuppetGrade.byId(ids[i]) == grade
                            && PuppetGrade.byNetworkId(i) == grade,
                    grade.id() + " cannot round-trip its stable APIs");
            // A stack of the grade's material must lead back to that same grade, so no two grades
            // can share a material.
            helper.assertTrue(PuppetGrade.forMaterial(new ItemStack(grade.material())) == grade,
                    grade.id() + " frame material no longer resolves uniquely");
            // next() steps one grade up. The last grade, empyrean_nascent, returns null.
            helper.assertTrue(grade.next() == (i + 1 < grades.length ? grades[i + 1] : null),
                    grade.id() + " reforge sequence changed");
            // Starts at i = 1 so each grade is compared with the one before it. Together these
            // comparisons make health, damage and weight rise strictly from training up to the top
            // grade.
            if (i > 0) {
                helper.assertTrue(grade.effectiveHealth() > grades[i - 1].effectiveHealth()
                                && grade.baseDamage() > grades[i - 1].baseDamage()
                                && grade.combatWeight() > grades[i - 1].combatWeight(),
                        grade.id() + " must be a strict combat upgrade");
            }
        }
        // An unknown id, a negative number and a number past the end all fall back to TRAINING
        // rather than failing.
        helper.assertTrue(PuppetGrade.byId("unknown") == PuppetGrade.TRAINING
                        && PuppetGrade.byNetworkId(-1) == PuppetGrade.TRAINING
                        && PuppetGrade.byNetworkId(99) == PuppetGrade.TRAINING,
                "legacy/corrupt grade data must fail safely to the training frame");
        helper.succeed();
    }

    /**
     * Checks that a puppet is allied with its owner and with puppets of the same owner in both
     * directions, and not with a stranger. Damage from the owner or from a sibling must be refused
     * and leave health unchanged.
     */
    private static void verifyPuppetCombatFaction(GameTestHelper helper) {
        FakePlayer owner = owner(helper, "puppet-faction-owner", new BlockPos(2, 2, 3));
        CultivationPuppetEntity first = puppet(helper, owner, new BlockPos(3, 2, 3));
        CultivationPuppetEntity sibling = puppet(helper, owner, new BlockPos(5, 2, 3));
        // The stranger is made with the owner helper, so it is set up exactly like the owner
        // except for its own random profile.
        FakePlayer stranger = owner(helper, "puppet-faction-stranger", new BlockPos(7, 2, 3));

        helper.assertTrue(first.isAlliedTo(owner), "owner and owned puppet must be allied");
        helper.assertTrue(first.isAlliedTo(sibling) && sibling.isAlliedTo(first),
                "same-owner puppet bodies must be allied");
        helper.assertTrue(!first.isAlliedTo(stranger), "unrelated players must not inherit puppet alliance");

        // Damage from the owner or a sibling puppet is rejected and leaves
        // health unchanged.
        float health = first.getHealth();
        // hurtServer must return false, and health is compared with the value read before the hit.
        // A hit that was applied but reported as refused would therefore still fail the test.
        helper.assertTrue(
                !first.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(owner), 10.0F)
                        && first.getHealth() == health,
                "owner damage must be rejected before the dormant-owner guard"
        );
        // A mobAttack source with the sibling as attacker checks the puppet-to-puppet path on its
        // own, apart from player damage.
        helper.assertTrue(
                !first.hurtServer(helper.getLevel(), helper.getLevel().damageSources().mobAttack(sibling), 10.0F)
                        && first.getHealth() == health,
                "sibling damage must be rejected before the dormant-owner guard"
        );
        helper.succeed();
    }

    /**
     * Checks that a high-durability beast keeps two maximums: the runtime one, held at or below
     * 1024, and a larger authored one. BodyHealthService.sensedMaximum and sensedCurrent report
     * the authored scale, while effectiveMaximum keeps the runtime value.
     */
    private static void verifySensedEffectiveHealth(GameTestHelper helper) {
        KunEntity kun = ModEntities.KUN.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(kun != null, "Kun entity could not be created");

        double runtimeMaximum = kun.getMaxHealth();
        double authoredMaximum = kun.effectiveMaxHealth();
        // 1024 matches the vanilla upper limit on maximum health, and the authored value must lie
        // above the runtime one for the test to mean anything.
        helper.assertTrue(runtimeMaximum <= 1_024.0D && authoredMaximum > runtimeMaximum,
                "high-durability beasts must separate runtime cap from authored Body");
        // Example: health set to half the runtime maximum must be sensed as half the authored
        // maximum. If the authored maximum were 4000, the sensed current would be 2000.
        kun.setHealth((float) (runtimeMaximum * 0.5D));
        // The 16 points of absorption are added only so the next check can show they are left out
        // of the sensed current health.
        kun.setAbsorptionAmount(16.0F);
        helper.assertTrue(
                Math.abs(BodyHealthService.sensedMaximum(kun) - authoredMaximum) < 0.001D,
                "Qi Sense must expose the authored effective maximum"
        );
        // The tolerance here is 0.01 instead of 0.001. The half-health value passes through a
        // float when it is set, which can cost some precision.
        helper.assertTrue(
                Math.abs(BodyHealthService.sensedCurrent(kun) - authoredMaximum * 0.5D) < 0.01D,
                "Qi Sense must reconstruct half authored Body and exclude absorption"
        );
        // effectiveMaximum must still equal getMaxHealth, so the authored value shows up only in
        // the sensed readings and not in combat maths.
        helper.assertTrue(
                Math.abs(BodyHealthService.effectiveMaximum(kun) - runtimeMaximum) < 0.001D,
                "presentation reconstruction must not alter legacy combat arithmetic"
        );
        helper.succeed();
    }

    /**
     * Makes a fake player with a random UUID, so two owners in one test never share an identity,
     * and centres it on the given block relative to the test structure.
     */
    private static FakePlayer owner(GameTestHelper helper, String name, BlockPos relativePos) {
        FakePlayer owner = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
        BlockPos pos = helper.absolutePos(relativePos);
        owner.snapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        return owner;
    }

    /**
     * Makes a puppet, places it at the centre of the given relative block, binds it to the owner
     * and adds it to the level. It fails the test if creation or spawning does not work. Tests
     * that check drops, allies or damage need the puppet to be in the world.
     */
    private static CultivationPuppetEntity puppet(GameTestHelper helper, FakePlayer owner, BlockPos relativePos) {
        CultivationPuppetEntity puppet = ModEntities.CULTIVATION_PUPPET.get().create(
                helper.getLevel(), EntitySpawnReason.TRIGGERED
        );
        helper.assertTrue(puppet != null, "cultivation puppet entity could not be created");
        BlockPos pos = helper.absolutePos(relativePos);
        puppet.snapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        puppet.initialize(owner, null);
        // addFreshEntity returns false if the entity does not enter the level, so a puppet that
        // failed to spawn is never handed back to a test.
        helper.assertTrue(helper.getLevel().addFreshEntity(puppet), "cultivation puppet entity could not enter the test level");
        return puppet;
    }

    /**
     * All ids here use the martialarts namespace, which matches the namespace of the test function
     * register.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
