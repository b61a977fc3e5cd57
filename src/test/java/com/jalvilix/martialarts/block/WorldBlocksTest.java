/*
 * Exercises the mod's world blocks in a running game host: seed and sapling placement on spiritual
 * soil, herb inspection and aging, crop and leaf drops, the spirit lantern ward, the training
 * dummy, meditation cushions and capturing a wild flame. Most tests lay their own ground with
 * floor at a distinct x coordinate, move the shared host player beside it with at, then act
 * through Host calls such as useOn, run, capture and dropped. All tests share one level and one
 * player. For that reason the helpers reset sneaking and open containers, and the drop-counting
 * tests discard nearby item entities when they finish.
 */
package com.jalvilix.martialarts.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.Cultivation;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.SpiritLanternWard;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldBlocksTest {
    /**
     * Starts the game host once for the whole class, because every test below reads Host.level()
     * and Host.player() from it.
     */
    @BeforeAll
    static void loadTheMod() {
        Host.launcher();
    }

    /**
     * Returns the shared player with any open container closed and sneaking cleared, since a
     * sneaking player in Minecraft skips a block's own use action. The player stands on the
     * block's centre line, at the block's own height, two blocks further along +z.
     */
    private static ServerPlayer at(BlockPos pos) {
        ServerPlayer player = Host.player();
        player.closeContainer();
        player.setShiftKeyDown(false);
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        return player;
    }

    /**
     * Puts the given ground block at y 63 and clears the block above it, so items used on the
     * returned position have free space to place into pos.above().
     */
    private static BlockPos floor(int x, int z, BlockState ground) {
        BlockPos pos = new BlockPos(x, 63, z);
        Host.level().setBlockAndUpdate(pos, ground);
        Host.level().setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
        return pos;
    }

    @Test
    void spiritSeedsRootOnlyInSpiritualSoil() {
        BlockPos soil = floor(4500, 0, ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState());
        BlockPos dirt = floor(4502, 0, Blocks.DIRT.defaultBlockState());
        at(soil);
        // Planting on plain dirt must report a Fail result and leave the space above the dirt
        // empty.
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(new ItemStack(ModItems.GINSENG_SEEDS.get()), dirt));
        assertTrue(Host.level().getBlockState(dirt.above()).isAir());
        // A stack of two makes the consumed seed visible: one seed planted leaves a count of 1.
        ItemStack seeds = new ItemStack(ModItems.GINSENG_SEEDS.get(), 2);
        Host.useOn(seeds, soil);
        assertTrue(Host.level().getBlockState(soil.above()).is(ModBlocks.GINSENG.get()));
        assertEquals(1, seeds.getCount());
    }

    @Test
    void herbInspectionReportsGrowthThenMaturity() {
        BlockPos soil = floor(4504, 0, ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState());
        HerbCropBlock herb = ModBlocks.GINSENG.get();
        Host.level().setBlockAndUpdate(soil.above(), herb.getStateForAge(3));
        at(soil);
        // Waits one tick past PlayerFeedback.FIXED_STATUS_REPEAT_TICKS before the first
        // inspection, so a status shown to this player by an earlier test falls outside that
        // repeat window.
        Host.run("tick " + (PlayerFeedback.FIXED_STATUS_REPEAT_TICKS + 1));
        // An empty-handed use on the herb requests its status. The reply is read from the output
        // of the next ten ticks: at age 3 it reports growing with 42, and at full age it reports
        // mature with 0.
        Host.useOn(ItemStack.EMPTY, soil.above());
        assertTrue(Host.run("tick 10").contains("message.martialarts.herb_status.growing(block.martialarts.ginseng, 42)"));
        Host.level().setBlockAndUpdate(soil.above(), herb.getStateForAge(herb.getMaxAge()));
        Host.useOn(ItemStack.EMPTY, soil.above());
        assertTrue(Host.run("tick 10").contains("message.martialarts.herb_status.mature(block.martialarts.ginseng, 0)"));
    }

    @Test
    void aMatureHerbAgesOnRandomTicksUpToItsLastStep() {
        BlockPos soil = floor(4506, 0, ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState());
        BlockPos pos = soil.above();
        HerbCropBlock herb = ModBlocks.GINSENG.get();
        Host.level().setBlockAndUpdate(pos, herb.getStateForAge(herb.getMaxAge()));
        // Random ticks are applied to the block directly, capped at 2000 tries, so the loop ends
        // even if the herb never finishes aging.
        for (int i = 0; i < 2_000 && !HerbCropBlock.isAged(Host.level().getBlockState(pos)); i++) {
            Host.level().getBlockState(pos).randomTick(Host.level(), pos, Host.level().getRandom());
        }
        BlockState aged = Host.level().getBlockState(pos);
        // Aging runs apart from the crop age: the herb reaches MAX_AGING_STEP, stops taking random
        // ticks, and keeps its maximum age throughout.
        assertEquals(HerbCropBlock.MAX_AGING_STEP, HerbCropBlock.agingStep(aged));
        assertFalse(aged.isRandomlyTicking(), "a fully aged herb stops ticking");
        assertEquals(herb.getMaxAge(), herb.getAge(aged));
    }

    @Test
    void plantedHerbsGrowOnTheServersRandomTicks() {
        // x 4608 is 288 × 16, so the 16 × 16 patch fills exactly one chunk column, with the soil
        // at y 63 and an age-0 herb at y 64.
        BlockPos corner = new BlockPos(4608, 63, 0);
        HerbCropBlock herb = ModBlocks.GINSENG.get();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                Host.level().setBlockAndUpdate(corner.offset(x, 0, z), ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState());
                Host.level().setBlockAndUpdate(corner.offset(x, 1, z), herb.getStateForAge(0));
            }
        }
        // Moves the player next to the patch, because Minecraft random-ticks only the chunks near
        // a player. The test relies on the server's own random ticks over 600 ticks.
        at(corner);
        Host.run("tick 600");
        int grown = 0;
        // Adds up the ages of all 256 herbs, so any nonzero sum means at least one herb grew.
        for (BlockPos pos : BlockPos.betweenClosed(corner.offset(0, 1, 0), corner.offset(15, 1, 15))) {
            grown += herb.getAge(Host.level().getBlockState(pos));
        }
        assertTrue(grown > 0, "no herb of 256 grew in 600 ticks");
    }

    @Test
    void breakingAMatureHerbDropsItsHarvest() {
        BlockPos soil = floor(4640, 0, ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState());
        HerbCropBlock herb = ModBlocks.GINSENG.get();
        Host.level().setBlockAndUpdate(soil.above(), herb.getStateForAge(herb.getMaxAge()));
        ServerPlayer player = at(soil);
        // Breaks the mature herb with drops enabled and the player as the breaker, then expects
        // exactly one mature ginseng among the drops.
        assertTrue(Host.level().destroyBlock(soil.above(), true, player));
        assertEquals(1, Host.dropped(player, ModItems.GINSENG_MATURE.get()));
        // Removes item entities within three blocks of the player, so later drop counts in the
        // same area start from nothing.
        Host.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(3.0D)).forEach(ItemEntity::discard);
    }

    @Test
    void riceGivesItsSeedsWhileYoungAndItsGrainWithTheSeedsWhenRipe() {
        BlockPos soil = floor(4650, 0, ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState());
        SpiritCropBlock rice = ModBlocks.SPIRIT_RICE.get();
        ServerPlayer player = at(soil);
        Host.level().setBlockAndUpdate(soil.above(), rice.getStateForAge(3));
        // An age-3 rice plant must yield no grain when broken.
        Host.level().destroyBlock(soil.above(), true, player);
        assertEquals(0, Host.dropped(player, ModItems.SPIRIT_RICE_GRAIN.get()));
        // The items from the young break are not cleared first, so the seed count of 2 is taken
        // after both breaks.
        Host.level().setBlockAndUpdate(soil.above(), rice.getStateForAge(rice.getMaxAge()));
        Host.level().destroyBlock(soil.above(), true, player);
        assertEquals(2, Host.dropped(player, ModItems.SPIRIT_RICE_SEEDS.get()));
        assertEquals(1, Host.dropped(player, ModItems.SPIRIT_RICE_GRAIN.get()));
        Host.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(3.0D)).forEach(ItemEntity::discard);
    }

    @Test
    void spiritLeavesDropTheirSaplingOnlyByChance() {
        BlockPos ground = floor(4660, 0, Blocks.STONE.defaultBlockState());
        ServerPlayer player = at(ground);
        // Places and breaks the leaves 200 times. The test passes with 1 to 39 saplings, which is
        // under 20 percent, because 40 of 200 is 20 percent.
        for (int i = 0; i < 200; i++) {
            Host.level().setBlockAndUpdate(ground.above(), ModBlocks.JADEHEART_GINKGO_LEAVES.get().defaultBlockState());
            Host.level().destroyBlock(ground.above(), true, player);
        }
        int saplings = Host.dropped(player, ModItems.JADEHEART_GINKGO_SAPLING_ITEM.get());
        assertTrue(saplings > 0 && saplings < 40, saplings + " saplings from 200 leaves");
        Host.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(3.0D)).forEach(ItemEntity::discard);
    }

    @Test
    void spiritSaplingsRootOnlyInSpiritualSoil() {
        BlockPos soil = floor(4510, 0, ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState());
        BlockPos grass = floor(4512, 0, Blocks.DIRT.defaultBlockState());
        at(soil);
        // The sapling item must fail on plain dirt and place the sapling block on spiritual soil.
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(new ItemStack(ModItems.JADEHEART_GINKGO_SAPLING_ITEM.get()), grass));
        Host.useOn(new ItemStack(ModItems.JADEHEART_GINKGO_SAPLING_ITEM.get()), soil);
        assertTrue(Host.level().getBlockState(soil.above()).is(ModBlocks.JADEHEART_GINKGO_SAPLING.get()));
    }

    @Test
    void spiritLanternWardsItsRadiusWhilePlaced() {
        BlockPos ground = floor(4520, 0, Blocks.STONE.defaultBlockState());
        BlockPos lantern = ground.above();
        at(ground);
        // Takes a point RADIUS − 2 blocks east of the lantern, which falls inside the ward, and
        // checks that it is unprotected before any lantern exists.
        BlockPos inside = lantern.offset(SpiritLanternWard.RADIUS - 2, 0, 0);
        assertFalse(SpiritLanternWard.isProtected(Host.level(), inside));
        // Using the lantern item on the ground places the lantern in the block above. Protection
        // then covers the inner point but not a point RADIUS + 40 blocks away.
        Host.useOn(new ItemStack(ModItems.SPIRIT_LANTERN_ITEM.get()), ground);
        assertTrue(Host.level().getBlockState(lantern).is(ModBlocks.SPIRIT_LANTERN.get()));
        assertTrue(SpiritLanternWard.isProtected(Host.level(), inside));
        assertFalse(SpiritLanternWard.isProtected(Host.level(), lantern.offset(SpiritLanternWard.RADIUS + 40, 0, 0)));
        // Breaks the lantern without drops. The ward must end with the block.
        Host.level().destroyBlock(lantern, false, Host.player());
        assertFalse(SpiritLanternWard.isProtected(Host.level(), inside), "breaking the lantern lifts the ward");
    }

    @Test
    void trainingDummyTrainsTheBodyForStamina() {
        BlockPos ground = floor(4530, 0, Blocks.STONE.defaultBlockState());
        Host.level().setBlockAndUpdate(ground.above(), ModBlocks.TRAINING_DUMMY.get().defaultBlockState());
        at(ground);
        // Resets the player's martial data so the stamina and body XP start from known values.
        Host.run("/martialarts reset");
        MartialData data = MartialData.get(Host.player());
        int stamina = data.stamina;
        // One successful use costs 5 stamina and gives 2 body XP.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(ItemStack.EMPTY, ground.above()));
        assertEquals(stamina - 5, data.stamina);
        assertEquals(2, data.bodyXp);
        // Stamina 4 is below the cost of 5. The test relies on data being the same object the
        // dummy reads, so this direct assignment shows up on the next use.
        data.stamina = 4;
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(ItemStack.EMPTY, ground.above()));
        assertEquals(2, data.bodyXp, "a tired player learns nothing");
    }

    @Test
    void meditationCushionSeatsACultivatorInMeditation() {
        BlockPos ground = floor(4540, 0, Blocks.STONE.defaultBlockState());
        BlockPos cushion = ground.above();
        Host.level().setBlockAndUpdate(cushion, ModBlocks.MEDITATION_CUSHION.get().defaultBlockState());
        ServerPlayer player = at(ground);
        // Marks the player as grounded before using the cushion.
        player.setOnGround(true);
        Host.run("/martialarts reset");
        // After a reset the player has not learned cultivation, so using the cushion must not
        // start meditation.
        Host.useOn(ItemStack.EMPTY, cushion);
        assertFalse(Cultivation.isMeditating(player), "an uninitiated player cannot meditate");
        Host.run("/martialarts cultivation learn");
        Host.useOn(ItemStack.EMPTY, cushion);
        // The finally block always ends meditation, so the player is not left seated for later
        // tests. The seat is checked by the vehicle's x matching the cushion's centre.
        try {
            assertTrue(Cultivation.isMeditating(player));
            assertEquals(cushion.getX() + 0.5, player.getVehicle().getX(), 1e-6);
        } finally {
            Cultivation.stop(player, false, null);
        }
    }

    @Test
    void meditationStartsOnTheWorldFloorAndACushionSeatsTheCultivatorForItsBonus() {
        ServerPlayer player = Host.freshPlayer();
        // Uses the world respawn height for the cushion row, and a fresh player standing 3.5
        // blocks along z from it.
        BlockPos cushion = new BlockPos(4580, Host.level().getRespawnData().pos().getY(), 0);
        player.teleportTo(cushion.getX() + 0.5, cushion.getY(), cushion.getZ() + 3.5);
        Host.run("/martialarts reset");
        Host.run("/martialarts cultivation learn");
        Host.run("tick 1");
        // Captures the output of a meditate key press and the 40 ticks after it, while the player
        // stands on the floor.
        String floor = Host.capture(() -> {
            Host.run("key key.martialarts.meditate");
            Host.run("tick 40");
        });
        Cultivation.stop(player, false, null);
        Host.level().setBlockAndUpdate(cushion, ModBlocks.MEDITATION_CUSHION.get().defaultBlockState());
        // Using the cushion seats the player for a second 40-tick run. The messages' closing
        // argument reads 1.0 on the floor and 1.3 when seated.
        Host.useOn(ItemStack.EMPTY, cushion);
        String seated = Host.run("tick 40");
        Cultivation.stop(player, false, null);
        assertTrue(floor.contains("message.martialarts.meditate_start"), floor);
        assertTrue(floor.contains(", 1.0)"), floor);
        assertTrue(seated.contains(", 1.3)"), seated);
    }

    @Test
    void wildFlameIsCapturedWithAVesselAndItsOfferings() {
        BlockPos ground = floor(4550, 0, Blocks.STONE.defaultBlockState());
        BlockPos flame = ground.above();
        Host.level().setBlockAndUpdate(flame, ModBlocks.WILD_SPIRITUAL_FLAME.get().defaultBlockState()
                .setValue(WildSpiritualFlameBlock.TEMPERAMENT, SpiritualFlameTemperament.BALANCED));
        ServerPlayer player = at(ground);
        // Clears the inventory so the offering counts come only from the slots set below. The
        // vessel stack of two is passed to useOn directly rather than stored in the inventory.
        player.getInventory().clearContent();
        ItemStack vessel = new ItemStack(ModItems.EMPTY_FLAME_VESSEL.get(), 2);
        player.getInventory().setItem(9, new ItemStack(ModItems.SPIRIT_ESSENCE.get(), 3));
        player.getInventory().setItem(10, new ItemStack(ModItems.SPIRIT_STONE_MEDIUM.get()));
        // With 3 essence and a medium spirit stone, the capture fails with a message whose first
        // argument is 4. No vessel is used up.
        assertTrue(Host.capture(() -> Host.useOn(vessel, flame)).contains("message.martialarts.spiritual_flame_offering_missing(4"));
        assertEquals(2, vessel.getCount());
        // One more essence in slot 11 brings the total to 3 + 1 = 4. The capture then succeeds,
        // uses one vessel, consumes all four essences, gives one earthheart flame, and removes the
        // flame block.
        player.getInventory().setItem(11, new ItemStack(ModItems.SPIRIT_ESSENCE.get(), 1));
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(vessel, flame));
        assertEquals(1, vessel.getCount());
        assertEquals(1, player.getInventory().countItem(ModItems.EARTHHEART_FLAME.get()));
        assertEquals(0, player.getInventory().countItem(ModItems.SPIRIT_ESSENCE.get()));
        assertTrue(Host.level().getBlockState(flame).isAir());
    }
}
