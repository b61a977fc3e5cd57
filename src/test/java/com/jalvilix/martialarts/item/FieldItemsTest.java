/*
 * Exercises the field items: the flying sword, vessel, war horn, challenge seal, world key, vein
 * seeker, puppet core and bell, tamer seal, beast bag, atlas and grafting knife. The tests share
 * one host level and player. Most begin with standOnFloor at x 4960 and their own z, so floors and
 * spawned entities of different tests stay apart. standOnFloor resets martial data and makes a
 * fresh player on a stone floor. bondedBoar registers a bond both in the server ledger and on the
 * beast. dropThePlayersBonds clears those bonds after every test. Each test uses an item through
 * Host and checks the InteractionResult, stack counts, entities found near the floor, player data
 * or the open client screen. Some tests discard the entities they created, so those entities do
 * not carry into later tests.
 */
package com.jalvilix.martialarts.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.beasttaming.BeastBagItemData;
import com.jalvilix.martialarts.beasttaming.BeastBagStorageData;
import com.jalvilix.martialarts.beasttaming.BeastBondLedgerData;
import com.jalvilix.martialarts.beasttaming.BeastBondState;
import com.jalvilix.martialarts.beasttaming.BeastTamingProfiles;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.client.screen.BeastKeeperScreen;
import com.jalvilix.martialarts.client.screen.CultivationMapScreen;
import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.entity.CultivationPuppetEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.SpiritVesselEntity;
import com.jalvilix.martialarts.entity.boss.BanditWarlordEntity;
import com.jalvilix.martialarts.entity.boss.DivineBeastBossEntity;
import com.jalvilix.martialarts.forestry.SpiritTreeFamily;
import com.jalvilix.martialarts.forestry.SpiritualPlanterData;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.worldgen.map.CultivationMapData;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FieldItemsTest {
    @BeforeAll
    static void loadTheMod() {
        // Runs once, before any test in the class, ahead of the first Host.level or Host.run call.
        Host.launcher();
    }

    /** A 9x9 stone floor at y 63 centred on (x, z), with the fresh player standing on it. */
    private static BlockPos standOnFloor(int x, int z) {
        // The floor lies at y 63, so the player placed at y 64 stands on top of it.
        BlockPos centre = new BlockPos(x, 63, z);
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                Host.level().setBlockAndUpdate(centre.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
            }
        }
        // The reset clears martial data, so realm and cultivation checks start from an uninitiated
        // player, as the challenge seal test expects.
        Host.run("/martialarts reset");
        ServerPlayer player = Host.freshPlayer();
        // The player stands two blocks south of the centre block, inside the 9x9 floor, and is
        // marked on the ground without waiting for a tick.
        player.teleportTo(x + 0.5, 64, z + 2.5);
        player.setOnGround(true);
        return centre;
    }

    /** A spirit boar two blocks east of the floor's centre, bonded to the player. */
    private static LivingEntity bondedBoar(BlockPos floor) {
        ServerPlayer player = Host.player();
        // The boar spawns two blocks east of the centre, one block above the floor.
        LivingEntity boar = Host.spawn(ModEntities.SPIRIT_BOAR, floor.getX() + 2.5, floor.getY() + 1, floor.getZ() + 0.5);
        long now = Host.level().getGameTime();
        UUID bond = UUID.randomUUID();
        // The ledger entry and the attachment on the boar share the same random bond id, owner and
        // time, so the two records match.
        BeastBondLedgerData.get(Host.server()).add(player.getUUID(), boar.getUUID(), bond, BeastTamingProfiles.Species.SPIRIT_BOAR,
                "Boar", Host.level().dimension().identifier().toString(), boar.blockPosition(), now, 0, 4);
        boar.setData(ModAttachments.BEAST_BOND, BeastBondState.UNBOUND.bondedTo(bond, player.getUUID(), now));
        return boar;
    }

    /** The beast tests bond beasts to the player; no bond outlives its test, so the others keep their bond capacity. */
    @AfterEach
    void dropThePlayersBonds() {
        // Host.player() here is the player the finished test used.
        Host.dropBonds(Host.player());
    }

    @Test
    void flyingSwordTakesOffAndLandsBehindItsCooldown() {
        standOnFloor(4960, 0);
        ServerPlayer player = Host.player();
        ItemStack sword = new ItemStack(ModItems.FLYING_SWORD.get());
        player.getCooldowns().addCooldown(sword, 0);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(sword));
        // The change in flight is read after a tick, not straight after the use.
        Host.run("tick 1");
        assertTrue(player.getAbilities().flying);
        assertEquals(InteractionResult.PASS, Host.use(sword), "a second toggle within 20 ticks is refused");
        assertTrue(player.getAbilities().flying);
        // Twenty ticks are waited out before the third use, which then lands the player.
        Host.run("tick 20");
        Host.use(sword);
        Host.run("tick 1");
        assertFalse(player.getAbilities().flying);
    }

    @Test
    void spiritVesselItemLaunchesItsVesselBesideTheClickedFace() {
        BlockPos floor = standOnFloor(4960, 40);
        ItemStack hull = new ItemStack(ModItems.GRAND_FLYING_SWORD.get());
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(hull, floor));
        // Launching uses up the hull stack. Exactly one vessel must appear within a block of the
        // space above the floor.
        assertTrue(hull.isEmpty());
        assertEquals(1, Host.level().getEntitiesOfClass(SpiritVesselEntity.class, new AABB(floor.above()).inflate(1)).size());
    }

    @Test
    void warHornSummonsTheWarlordAndItsEscortAndIsSpent() {
        BlockPos floor = standOnFloor(4960, 80);
        ItemStack horn = new ItemStack(ModItems.WAR_HORN.get(), 2);
        String out = Host.capture(() -> assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(horn, floor)));
        // The message carries the boss's entity key and the player's name. The horn stack of 2
        // drops to 1.
        assertTrue(out.contains("message.martialarts.boss_summoned(entity.martialarts.bandit_warlord, Dev)"), out);
        assertEquals(1, horn.getCount());
        AABB around = new AABB(floor).inflate(6);
        assertEquals(1, Host.level().getEntitiesOfClass(BanditWarlordEntity.class, around).size());
        // The Mob count includes the warlord itself, so at least 2 means at least one escort.
        assertTrue(Host.level().getEntitiesOfClass(Mob.class, around).size() >= 2, "the warlord brings an escort");
    }

    @Test
    void fourSymbolsSealSummonsTheSelectedBeastOnAReckoningAltar() {
        BlockPos floor = standOnFloor(4960, 120);
        BlockPos altar = floor.above();
        Host.level().setBlockAndUpdate(altar, ModBlocks.ALTAR_WOOD.get().defaultBlockState());
        // The altar is ringed by seal blocks on all four horizontal sides.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            Host.level().setBlockAndUpdate(altar.relative(side), ModBlocks.SPIRIT_SEAL_BLOCK.get().defaultBlockState());
        }
        ItemStack seal = new ItemStack(ModItems.FOUR_SYMBOLS_CHALLENGE_SEAL.get(), 2);
        Host.player().setShiftKeyDown(true);
        Host.use(seal);
        // The selection after the first sneak-use is compared with the one after the second.
        Object selection = seal.get(DataComponents.CUSTOM_DATA);
        Host.use(seal);
        Host.player().setShiftKeyDown(false);
        assertNotEquals(selection, seal.get(DataComponents.CUSTOM_DATA), "sneak-use cycles the beast");
        Host.useOn(seal, altar);
        // Because standOnFloor reset the data, the first use on the altar is refused and the count
        // stays at 2.
        assertEquals(2, seal.getCount(), "an uninitiated challenger is refused");
        // Cultivation and REQUIRED_REALM are written straight into MartialData to meet the seal's
        // requirement.
        MartialData.get(Host.player()).cultivationLearned = true;
        MartialData.get(Host.player()).realm = FourSymbolsChallengeSealItem.REQUIRED_REALM;
        String out = Host.capture(() -> Host.useOn(seal, altar));
        assertTrue(out.contains("message.martialarts.boss_summoned"), out);
        assertEquals(1, seal.getCount());
        // Discarding the beast frees Dev's slot in the encounter ledger for other tests.
        Host.level().getEntitiesOfClass(DivineBeastBossEntity.class, new AABB(altar).inflate(16)).forEach(Entity::discard);
    }

    @Test
    void smallWorldKeyUsedInTheAirPointsToItsRitual() {
        standOnFloor(4960, 160);
        assertInstanceOf(InteractionResult.Fail.class, Host.use(new ItemStack(ModItems.SWORD_TOMB_TALLY.get())));
        // The use in the air returns a Fail; its hint shows up in the output of the next five
        // ticks.
        assertTrue(Host.run("tick 5").contains("message.martialarts.small_world_use_at_ritual"));
    }

    @Test
    void veinSeekerAttunesToAnOreAndSurveysForIt() {
        BlockPos floor = standOnFloor(4960, 200);
        // The ore lies 3 blocks east of the centre at y 62, one block below the floor level.
        BlockPos ore = floor.offset(3, -1, 0);
        Host.level().setBlockAndUpdate(ore, Blocks.IRON_ORE.defaultBlockState());
        ItemStack seeker = new ItemStack(ModItems.VEIN_SEEKER.get());
        // The order matters: a use in the air with no sample fails, and a use on stone fails.
        assertInstanceOf(InteractionResult.Fail.class, Host.use(seeker), "no sample yet");
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(seeker, floor), "stone is no ore");
        // Sampling the iron ore succeeds.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(seeker, ore));
        assertEquals(InteractionResult.PASS, Host.use(seeker), "a sample puts the seeker on a 40-tick cooldown");
        Host.run("tick 40");
        Host.player().setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(seeker), "sneak-use switches between the samples");
        Host.player().setShiftKeyDown(false);
        int mastery = CraftPathData.get(Host.player()).veinMastery();
        // The mastery value read before this survey shows that a survey which finds the vein
        // raises it.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(seeker));
        assertTrue(CraftPathData.get(Host.player()).veinMastery() > mastery, "a survey that finds the vein teaches");
        // The survey puts the seeker back on cooldown.
        assertTrue(Host.player().getCooldowns().isOnCooldown(seeker));
    }

    @Test
    void puppetCoreAwakensAPuppetPostsItOnAClickedBlockAndTheTetherBellRecallsIt() {
        BlockPos floor = standOnFloor(4960, 240);
        ServerPlayer player = Host.player();
        ItemStack core = new ItemStack(ModItems.TRAINING_PUPPET_CORE.get());
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(core));
        // The id of the awakened puppet is read from the player's craft data and must resolve to a
        // live entity in the level.
        UUID id = CraftPathData.get(player).activePuppetId().orElseThrow();
        CultivationPuppetEntity puppet = assertInstanceOf(CultivationPuppetEntity.class, Host.level().getEntity(id));
        assertTrue(puppet.isOwnedBy(player));
        assertEquals(CultivationPuppetEntity.FOLLOW, puppet.mode());
        assertTrue(player.getCooldowns().isOnCooldown(core));
        // Twenty ticks pass to wait out the core's cooldown asserted above before the next use.
        Host.run("tick 20");
        // Using the core on a block 3 east of the centre switches the puppet to GUARD.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(core, floor.offset(3, 0, 0)));
        assertEquals(CultivationPuppetEntity.GUARD, puppet.mode());
        // The puppet is moved about 6 blocks from the player, so a recall is needed to bring it
        // within 3.
        puppet.teleportTo(4960.5, 64, 236.5);
        ItemStack bell = new ItemStack(ModItems.SPIRIT_TETHER_BELL.get());
        player.getCooldowns().addCooldown(bell, 0);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(bell));
        assertTrue(puppet.distanceTo(player) < 3.0, "recalled beside its owner");
        // Right after a recall, a second ring returns PASS.
        assertEquals(InteractionResult.PASS, Host.use(bell), "the bell then settles");
        // The puppet would otherwise follow Dev into other tests (e.g. as a void-passage companion).
        puppet.discard();
    }

    @Test
    void tamerSealWinsABeastsTrustWithItsOfferingAndOpensTheLedgerInTheAir() {
        BlockPos floor = standOnFloor(4960, 280);
        ServerPlayer player = Host.player();
        LivingEntity boar = Host.spawn(ModEntities.SPIRIT_BOAR, floor.getX() + 2.5, floor.getY() + 1, floor.getZ() + 0.5);
        // The boar is at 40 percent of its maximum health when the offering is made.
        boar.setHealth(boar.getMaxHealth() * 0.4F);
        ItemStack seal = new ItemStack(ModItems.BEAST_TAMER_SEAL.get());
        ItemStack rice = new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, seal);
        player.setItemInHand(InteractionHand.OFF_HAND, rice);
        assertEquals(InteractionResult.SUCCESS_SERVER, seal.getItem().interactLivingEntity(seal, player, boar, InteractionHand.MAIN_HAND));
        // The offering spends one rice grain from the off-hand, 2 to 1, and gives exactly 1 trust.
        assertEquals(1, rice.getCount());
        assertEquals(1, boar.getData(ModAttachments.BEAST_BOND).trust());
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // Clearing the screen first means the assertion only sees the keeper screen opened by the
        // use in the air.
        Minecraft.getInstance().gui.setScreen(null);
        Host.use(seal);
        assertInstanceOf(BeastKeeperScreen.class, Minecraft.getInstance().gui.screen());
    }

    @Test
    void beastBagStoresABondedBeastAndReleasesItAgain() {
        ServerPlayer player = Host.player();
        LivingEntity boar = bondedBoar(standOnFloor(4960, 320));
        ItemStack bag = new ItemStack(ModItems.BEAST_BAG.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, bag);
        ((BeastBagItem) bag.getItem()).bindOrGetOwner(player, bag);
        assertEquals(InteractionResult.SUCCESS_SERVER, bag.getItem().interactLivingEntity(bag, player, boar, InteractionHand.MAIN_HAND));
        assertTrue(boar.isRemoved(), "the beast went into the bag");
        // The beast leaves the level and takes one slot in the bag's data.
        assertEquals(1, BeastBagItemData.read(bag).slots().size());
        Host.use(bag);
        assertTrue(BeastBagItemData.read(bag).slots().isEmpty(), "using the bag releases the selected beast");
        // After release, an entity with the boar's UUID is back in the level.
        assertNotNull(Host.level().getEntity(boar.getUUID()));
    }

    @Test
    void aBondedBeastGoesIntoTheBagAtOnceAndAgainRightAfterItsRelease() {
        LivingEntity boar = bondedBoar(standOnFloor(4960, 480));
        ItemStack bag = new ItemStack(ModItems.BEAST_BAG.get());
        Host.interact(boar, bag);
        assertTrue(boar.isRemoved(), "a beast never hurt is not in combat, however new");
        Host.use(bag);
        LivingEntity released = (LivingEntity) Host.level().getEntity(boar.getUUID());
        // The released entity is looked up by the old UUID and bagged again.
        Host.interact(released, bag);
        assertTrue(released.isRemoved(), "the released beast goes back in at once");
    }

    @Test
    void aBeastNamedOutsideTheBasicPlaneStillLetsTheBagStorageSave() {
        LivingEntity boar = bondedBoar(standOnFloor(4960, 520));
        // The name repeats one surrogate pair 40 times. Each pair is a single code point outside
        // the Basic Multilingual Plane, so it counts as two Java chars.
        boar.setCustomName(Component.literal("\uD835\uDD05".repeat(40)));
        Host.interact(boar, new ItemStack(ModItems.BEAST_BAG.get()));
        assertTrue(boar.isRemoved());
        // getOrThrow fails the test if the storage data holding that name cannot be encoded to
        // NBT.
        BeastBagStorageData.CODEC.encodeStart(NbtOps.INSTANCE, BeastBagStorageData.get(Host.server())).getOrThrow();
    }

    @Test
    void atlasImportsItsLegacyMarkersAndOpensTheMapOnTheClient() {
        BlockPos floor = standOnFloor(4960, 360);
        Host.run("hold martialarts:cultivator_sect_atlas");
        // The marker is written straight onto the held atlas, with an empty name and a timestamp
        // of 1.
        CultivatorAtlasData.addOrUpdate(Host.player().getMainHandItem(), new CultivatorAtlasData.Marker("minecraft:overworld", floor,
                CultivatorAtlasData.Kind.LANDMARK, "", 1L));
        Minecraft.getInstance().gui.setScreen(null);
        // Using the atlas must succeed, copy the one marker into the server's map data for this
        // player and the overworld, and open the map screen.
        assertTrue(Host.run("use").contains("use: SUCCESS_SERVER"));
        assertEquals(1, CultivationMapData.get(Host.server())
                .legacyMarkers(Host.player().getUUID(), "minecraft:overworld").size());
        assertInstanceOf(CultivationMapScreen.class, Minecraft.getInstance().gui.screen());
    }

    @Test
    void graftingKnifeRootsCuttingsIntoASaplingOnNurturedSoil() {
        BlockPos core = new BlockPos(4960, 64, 420);
        // This test places no floor. The core is registered as a spirit-gathering formation, and
        // the soil sits diagonally one block below it.
        FormationSites.formed(core, FormationType.SPIRIT_GATHERING);
        ServerPlayer player = Host.player();
        BlockPos soil = core.offset(1, -1, 1);
        Host.level().setBlockAndUpdate(soil, ModBlocks.SPIRITUAL_SOIL.get().defaultBlockState());
        // Recording a ginkgo harvest gives the player that family in their planter data before the
        // graft is attempted.
        SpiritualPlanterData.get(player)
                .recordHarvest(SpiritTreeFamily.JADEHEART_GINKGO, Host.level().getGameTime());
        // The inputs are 3 cuttings in the off-hand, 4 spirit essence in slot 9 and one low spirit
        // stone in slot 10.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.JADEHEART_GINKGO_CUTTING.get(), 3));
        player.getInventory().setItem(9, new ItemStack(ModItems.SPIRIT_ESSENCE.get(), 4));
        player.getInventory().setItem(10, new ItemStack(ModItems.SPIRIT_STONE_LOW.get()));
        ItemStack knife = new ItemStack(ModItems.SPIRIT_GRAFTING_KNIFE.get());
        assertEquals(InteractionResult.PASS, Host.useOn(knife, soil), "only a sneaking use roots");
        player.setShiftKeyDown(true);
        InteractionResult result = Host.useOn(knife, soil);
        player.setShiftKeyDown(false);
        assertEquals(InteractionResult.SUCCESS_SERVER, result);
        // Rooting turns the off-hand cuttings into a sapling item and spends all 4 essence.
        assertTrue(player.getOffhandItem().is(ModItems.JADEHEART_GINKGO_SAPLING_ITEM.get()));
        assertEquals(0, player.getInventory().countItem(ModItems.SPIRIT_ESSENCE.get()));
    }
}
