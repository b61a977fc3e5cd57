/*
 * Tests the formation tools: brush, compass, mender and unraveling needles, surveyor, cloudstep
 * pins, portable array disc and rubbing. They act on blocks the tests place directly in the host
 * level or on whole formations that FormationSites builds. Each test works at its own coordinates
 * (x 4600 and up, a distinct z, or the 7000 area), so runes, cores and pins left by one test do
 * not collide with another. Tests call freshNear first to reset the player and let old feedback
 * expire, then use items via Host and check InteractionResults, durability, inventory counts,
 * FormationKnowledge and captured message keys. Other players' hands are emptied at the end so
 * their held stacks do not leak into later tests.
 */
package com.jalvilix.martialarts.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.client.screen.FormationGalleryScreen;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.DeployedFormationService;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationSymbol;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.VoidPassageData;
import com.jalvilix.martialarts.formation.VoidPassageService;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormationItemsTest {
    @BeforeAll
    static void loadTheMod() {
        // Starts the host once before any test in the class runs.
        Host.launcher();
    }

    /** A fresh player standing south of the spot, facing north, with feedback windows drained. */
    private static ServerPlayer freshNear(BlockPos pos) {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.freshPlayer();
        // Stands the player centred one block above and three blocks south (+z) of the spot, so
        // they face north toward it.
        player.teleportTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 3.5);
        // Ticks one past the status repeat window so that messages from earlier tests cannot
        // suppress or pollute this test's captured output.
        Host.run("tick " + (PlayerFeedback.FIXED_STATUS_REPEAT_TICKS + 1));
        return player;
    }

    private static BlockPos stoneAt(int x, int z) {
        // Stone at y 63 with air cleared above gives a sturdy floor with an empty space at y 64
        // for a rune.
        BlockPos pos = new BlockPos(x, 63, z);
        Host.level().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        Host.level().setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
        return pos;
    }

    /** Sneak-uses the stack on the block: a sneaking player's item skips the block's own use, as on a cultivation array core. */
    private static InteractionResult sneakUseOn(ItemStack stack, BlockPos pos) {
        Host.player().setShiftKeyDown(true);
        try {
            return Host.useOn(stack, pos);
        } finally {
            Host.player().setShiftKeyDown(false);
        }
    }

    @Test
    void brushPaintsExperimentalStrokesUntilASymbolIsLearned() {
        BlockPos first = stoneAt(4600, 0);
        BlockPos second = stoneAt(4602, 0);
        ServerPlayer player = freshNear(first);
        ItemStack brush = new ItemStack(ModItems.FORMATION_BRUSH.get());
        // The rune is painted in the air block above the stone and takes the facing of the player,
        // who stands south looking north.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(brush, first));
        BlockState rune = Host.level().getBlockState(first.above());
        assertTrue(rune.is(ModBlocks.FORMATION_RUNE.get()));
        assertEquals(player.getDirection(), rune.getValue(FormationRuneBlock.FACING));
        // After two experimental strokes, GATHERING is learned and the brush switches to it; each
        // stroke costs one point of durability.
        Host.useOn(brush, second);
        assertEquals(FormationSymbol.GATHERING, FormationKnowledge.get(player).brushMode());
        assertEquals(2, brush.getDamageValue());
    }

    @Test
    void brushUseInTheAirCyclesItsModeAndANeedsAFloor() {
        BlockPos pos = stoneAt(4604, 0);
        ServerPlayer player = freshNear(pos);
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        ItemStack brush = new ItemStack(ModItems.FORMATION_BRUSH.get());
        // Two strokes on fresh stones teach GATHERING, so the one air use that follows can only
        // cycle back to the experiment.
        Host.useOn(brush, stoneAt(4606, 0));
        Host.useOn(brush, stoneAt(4608, 0));
        assertEquals(FormationSymbol.GATHERING, knowledge.brushMode());
        Host.use(brush);
        assertEquals(FormationSymbol.EXPERIMENTAL, knowledge.brushMode(), "only learned symbols and the experiment are offered");
        // With the stone gone, the target position has no floor below it, so painting fails.
        Host.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(brush, pos), "no sturdy floor to paint on");
    }

    @Test
    void brushModeFlickedAwayAndBackBeforeItsMessageShowsNoStaleMode() {
        ServerPlayer player = freshNear(stoneAt(4612, 0));
        ItemStack brush = new ItemStack(ModItems.FORMATION_BRUSH.get());
        Host.use(brush);
        // One tick lets the first mode message go out, and the mode shown there is remembered.
        Host.run("tick 1");
        FormationSymbol shown = FormationKnowledge.get(player).brushMode();
        Host.use(brush);
        assertNotEquals(shown, FormationKnowledge.get(player).brushMode());
        Host.use(brush);
        assertEquals(shown, FormationKnowledge.get(player).brushMode());
        // Flicking away and back within the global floor leaves the mode as it was shown, so no
        // brush_mode message may appear once the floor has passed.
        String out = Host.run("tick " + PlayerFeedback.GLOBAL_FLOOR_TICKS);
        assertFalse(out.contains("message.martialarts.brush_mode"), out);
    }

    @Test
    void brushTurnsALooseRuneButNotATraceOfAFormedCore() {
        BlockPos core = new BlockPos(4600, 64, 100);
        freshNear(core);
        // Builds a complete, formed spirit gathering formation whose node 0 rune belongs to the
        // core.
        FormationSites.formed(core, FormationType.SPIRIT_GATHERING);
        FormationType.Node node = FormationType.SPIRIT_GATHERING.nodes().get(0);
        BlockPos stable = node.at(core);
        Direction facing = Host.level().getBlockState(stable).getValue(FormationRuneBlock.FACING);
        // The brush fails on a rune of the formed core and leaves its facing unchanged.
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(new ItemStack(ModItems.FORMATION_BRUSH.get()), stable));
        assertEquals(facing, Host.level().getBlockState(stable).getValue(FormationRuneBlock.FACING));

        BlockPos loose = stoneAt(4610, 0).above();
        // A rune with default state and no core may be turned: the brush leaves it facing east.
        Host.level().setBlockAndUpdate(loose, ModBlocks.FORMATION_RUNE.get().defaultBlockState());
        Host.useOn(new ItemStack(ModItems.FORMATION_BRUSH.get()), loose);
        assertEquals(Direction.EAST, Host.level().getBlockState(loose).getValue(FormationRuneBlock.FACING));
    }

    @Test
    void compassOpensTheManualOnTheNearbyCoresPattern() {
        BlockPos core = new BlockPos(4600, 64, 200);
        FormationSites.build(core, FormationType.SPIRIT_GATHERING);
        freshNear(core);
        // Closing any screen first makes the instance check see only what the compass opened.
        Minecraft.getInstance().gui.setScreen(null);
        ItemStack compass = new ItemStack(ModItems.FORMATION_COMPASS.get());
        // A zero-tick cooldown replaces any cooldown left on the item, so the use that follows is
        // not blocked.
        Host.player().getCooldowns().addCooldown(compass, 0);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(compass));
        assertInstanceOf(FormationGalleryScreen.class, Minecraft.getInstance().gui.screen());
        assertTrue(Host.player().getCooldowns().isOnCooldown(compass));
    }

    @Test
    void compassClaimsTheEyeOfACompletedVoidPassageAndSneakingImprintsIt() {
        BlockPos eye = new BlockPos(4600, 64, 800);
        FormationSites.build(eye, FormationType.VOID_PASSAGE);
        ServerPlayer player = freshNear(eye);
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        // Learning the prerequisites and awarding the required mastery lets the compass claim the
        // passage.
        FormationType.VOID_PASSAGE.prerequisites().forEach(type -> FormationSites.learn(knowledge, type));
        knowledge.awardPractice(FormationType.VOID_PASSAGE.requiredMastery());
        ItemStack compass = new ItemStack(ModItems.FORMATION_COMPASS.get());
        String out = Host.capture(() -> Host.useOn(compass, eye));
        assertTrue(out.contains("message.martialarts.void_passage_address_claimed"), out);
        assertTrue(knowledge.knows(FormationType.VOID_PASSAGE));
        assertTrue(VoidPassageData.get(Host.server()).endpointAt(Host.level(), eye) != null);
        // The cooldown started by the claim is cleared, so the sneaking use can store the imprint
        // on the compass stack.
        player.getCooldowns().addCooldown(compass, 0);
        player.setShiftKeyDown(true);
        Host.useOn(compass, eye);
        player.setShiftKeyDown(false);
        assertTrue(VoidPassageService.readImprint(compass).isPresent());
    }

    @Test
    void menderNeedleRestoresMissingTracesForRunesAndEssence() {
        BlockPos core = new BlockPos(4600, 64, 300);
        ServerPlayer player = freshNear(core);
        CultivationArrayBlockEntity array = FormationSites.formed(core, FormationType.SPIRIT_GATHERING);
        BlockPos a = FormationType.SPIRIT_GATHERING.nodes().get(0).at(core);
        // Nodes 0 and 5 are removed, leaving two traces for the needle to restore.
        BlockPos b = FormationType.SPIRIT_GATHERING.nodes().get(5).at(core);
        Host.level().setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());
        Host.level().setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
        player.getInventory().setItem(9, new ItemStack(ModItems.FORMATION_RUNE.get(), 3));
        player.getInventory().setItem(10, new ItemStack(ModItems.SPIRIT_ESSENCE.get(), 4));
        ItemStack needle = new ItemStack(ModItems.FORMATION_MENDER_NEEDLE.get());
        // Sneaking makes the needle act instead of the core block's own use.
        assertEquals(InteractionResult.SUCCESS_SERVER, sneakUseOn(needle, core));
        assertTrue(FormationType.SPIRIT_GATHERING.check(Host.level(), core).complete());
        // Two runes were used, one per restored node, leaving one of the three; all four essence
        // were used, two per node.
        assertEquals(1, player.getInventory().countItem(ModItems.FORMATION_RUNE.get()));
        assertEquals(0, player.getInventory().countItem(ModItems.SPIRIT_ESSENCE.get()));
        // One point of durability per restored trace.
        assertEquals(2, needle.getDamageValue());
        assertTrue(array.isFormed());
    }

    @Test
    void menderNeedleRefusals() {
        BlockPos core = new BlockPos(4600, 64, 400);
        ServerPlayer player = freshNear(core);
        FormationSites.formed(core, FormationType.SPIRIT_GATHERING);
        ItemStack needle = new ItemStack(ModItems.FORMATION_MENDER_NEEDLE.get());
        assertInstanceOf(InteractionResult.Fail.class, sneakUseOn(needle, core), "intact");
        Host.level().setBlockAndUpdate(FormationType.SPIRIT_GATHERING.nodes().get(0).at(core), Blocks.AIR.defaultBlockState());
        // One missing node, but the player carries nothing to restore it with.
        assertInstanceOf(InteractionResult.Fail.class, sneakUseOn(needle, core), "no runes or essence carried");
        // Together with node 0, this removes MAX_REPAIRS + 1 nodes, one more than the needle will
        // restore in one go.
        for (int i = 1; i <= FormationMenderNeedleItem.MAX_REPAIRS; i++) {
            Host.level().setBlockAndUpdate(FormationType.SPIRIT_GATHERING.nodes().get(i).at(core), Blocks.AIR.defaultBlockState());
        }
        player.getInventory().setItem(9, new ItemStack(ModItems.FORMATION_RUNE.get(), 64));
        player.getInventory().setItem(10, new ItemStack(ModItems.SPIRIT_ESSENCE.get(), 64));
        assertInstanceOf(InteractionResult.Fail.class, sneakUseOn(needle, core), "more than four missing");
        ServerPlayer stranger = Host.otherPlayer("T4Stranger");
        stranger.setShiftKeyDown(true);
        // A sneaking player who does not own the core is refused as well.
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(stranger, needle, core), "not the owner");
        stranger.setShiftKeyDown(false);
        stranger.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // None of the refused uses cost durability.
        assertEquals(0, needle.getDamageValue());
    }

    @Test
    void meridianSurveyorListsNearbyFormationsOncePerCooldown() {
        BlockPos core = new BlockPos(4600, 64, 500);
        freshNear(core);
        FormationSites.formed(core, FormationType.SPIRIT_GATHERING);
        ItemStack surveyor = new ItemStack(ModItems.MERIDIAN_SURVEYOR.get());
        // Clears any cooldown left on the surveyor so that the first use is the one that lists
        // formations.
        Host.player().getCooldowns().addCooldown(surveyor, 0);
        String out = Host.capture(() -> Host.use(surveyor));
        assertTrue(out.contains("message.martialarts.surveyor_header(1, 24)"), out);
        assertTrue(out.contains("message.martialarts.surveyor_row(formation.martialarts.spirit_gathering, 3"), out);
        // A second use while the first one's cooldown runs passes without listing again.
        assertEquals(InteractionResult.PASS, Host.use(surveyor));
    }

    @Test
    void unravelingNeedleWorksTheWeakPointOfAnotherOwnersWard() {
        BlockPos core = new BlockPos(4600, 64, 600);
        freshNear(core);
        CultivationArrayBlockEntity array = FormationSites.formed(core, FormationType.SECT_FOUNDATION);
        ServerPlayer intruder = Host.otherPlayer("T4Intruder");
        // The intruder gets exactly the mastery the ward needs to be breached.
        FormationKnowledge.get(intruder).awardPractice(array.requiredBreachMastery());
        ItemStack needle = new ItemStack(ModItems.UNRAVELING_NEEDLE.get());
        BlockPos weak = array.breachWeakPoint();
        // Picks any node of the formation other than the weak point.
        BlockPos other = FormationType.SECT_FOUNDATION.nodes().stream().map(n -> n.at(core)).filter(p -> !p.equals(weak)).findFirst().orElseThrow();
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(intruder, needle, other), "the wrong node");
        // Clears any cooldown on the needle so the use on the weak point is not blocked.
        intruder.getCooldowns().addCooldown(needle, 0);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(intruder, needle, weak));
        // One successful use on the weak point gives 35 breach progress.
        assertEquals(35, array.breachProgress());
        intruder.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The host player owns the ward, so their use of the needle on the weak point fails.
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(new ItemStack(ModItems.UNRAVELING_NEEDLE.get()), weak), "the owner needs no needle");
    }

    @Test
    void cloudstepPinsMarkUpToFourSpotsForTheirOwner() {
        ServerPlayer player = freshNear(stoneAt(4620, 0));
        ItemStack pins = new ItemStack(ModItems.CLOUDSTEP_FORMATION_PINS.get());
        // Fills MAX_PINS spots three blocks apart along x, each on a fresh stone.
        for (int i = 0; i < CloudstepFormationPinsItem.MAX_PINS; i++) {
            assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(pins, stoneAt(4620 + 3 * i, 0)));
        }
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(pins, stoneAt(4640, 0)), "full");
        // Using an already pinned spot removes that pin and frees a slot for the next spot.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(pins, stoneAt(4620, 0)), "using a pinned spot removes it");
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(pins, stoneAt(4640, 0)));
        String out = Host.capture(() -> {
            // An air use reveals the pins; five ticks let the message through before capture ends.
            Host.use(pins);
            Host.run("tick 5");
        });
        assertTrue(out.contains("message.martialarts.cloudstep_pins_revealed(4, 4"), out);
        // Another player cannot pin with stacks bound to the owner.
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(Host.otherPlayer("T4Stranger"), pins, stoneAt(4642, 0)), "bound to its owner");
        Host.otherPlayer("T4Stranger").setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void portableDiscIsInscribedAtAFormedCoreChargedAndCancelled() {
        BlockPos core = new BlockPos(4600, 64, 700);
        ServerPlayer player = freshNear(core);
        FormationSites.formed(core, FormationType.SPIRIT_GATHERING);
        ItemStack brush = new ItemStack(ModItems.FORMATION_BRUSH.get());
        // The brush in the off hand is what the inscription damages.
        player.setItemInHand(InteractionHand.OFF_HAND, brush);
        player.getInventory().setItem(9, new ItemStack(ModItems.SPIRIT_ESSENCE.get(), 2));
        ItemStack disc = new ItemStack(ModItems.PORTABLE_ARRAY_DISC.get());
        // Sneaking at the formed core inscribes its formation onto the disc.
        String out = Host.capture(() -> assertEquals(InteractionResult.SUCCESS_SERVER, sneakUseOn(disc, core)));
        assertTrue(out.contains("message.martialarts.portable_array_inscribed(formation.martialarts.spirit_gathering)"), out);
        assertEquals(PortableArrayDiscItem.INSCRIPTION_BRUSH_DAMAGE, brush.getDamageValue());
        // Inscription costs one spirit essence out of the two carried.
        assertEquals(1, player.getInventory().countItem(ModItems.SPIRIT_ESSENCE.get()));

        ItemStack stone = new ItemStack(ModItems.SPIRIT_STONE_LOW.get());
        // The spirit stone is in the off hand when the disc is used in the air, and charging uses
        // it up.
        player.setItemInHand(InteractionHand.OFF_HAND, stone);
        out = Host.capture(() -> assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(disc)));
        assertTrue(out.contains("message.martialarts.portable_array_charged"), out);
        assertTrue(stone.isEmpty());

        // A sneaking use in the air cancels the disc's charge.
        player.setShiftKeyDown(true);
        out = Host.capture(() -> Host.use(disc));
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        assertTrue(out.contains("message.martialarts.portable_array_cancelled"), out);
    }

    @Test
    void aChargedPortableDiscIsSpentDeployingItsFormationOnGroundInSight() {
        BlockPos core = new BlockPos(7000, 64, 700);
        ServerPlayer player = freshNear(core);
        // FormationSites hands back a disc already inscribed and charged for this player.
        ItemStack disc = FormationSites.chargedDisc(player, core, FormationType.SPIRIT_GATHERING);
        BlockPos ground = stoneAt(7020, 700);
        // The player stands 3.5 blocks south of the ground block, so the stone placed at ground +
        // (0, 1, 1) sits between their eyes and its top.
        player.teleportTo(7020.5, 64, 703.5);
        Host.level().setBlockAndUpdate(ground.offset(0, 1, 1), Blocks.STONE.defaultBlockState());
        String out = Host.capture(() -> {
            assertInstanceOf(InteractionResult.Fail.class, Host.useOn(disc, ground), "a block hides the ground");
            // A tick lets the not-visible message out before capture ends.
            Host.run("tick 1");
        });
        assertTrue(out.contains("message.martialarts.deployed_formation_not_visible"), out);

        Host.level().setBlockAndUpdate(ground.offset(0, 1, 1), Blocks.AIR.defaultBlockState());
        out = Host.capture(() -> assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(disc, ground)));
        assertTrue(out.contains("message.martialarts.deployed_formation_created(formation.martialarts.spirit_gathering, 180)"), out);
        // Deploying spends the whole disc.
        assertTrue(disc.isEmpty());
        // The deployed formation raises the cultivation multiplier above the ground to 2.8.
        assertEquals(2.8F, DeployedFormationService.cultivationMultiplier(Host.level(), ground.above()), 1e-4F);
    }

    @Test
    void rubbingPressedOnAFocusRuneStudiesTheVoidPassageOnceItIsResearchable() {
        BlockPos ground = stoneAt(4650, 0);
        ServerPlayer player = freshNear(ground);
        // A FOCUS rune on the stone is the surface the rubbing is pressed on.
        Host.level().setBlockAndUpdate(ground.above(), ModBlocks.FORMATION_RUNE.get().defaultBlockState()
                .setValue(FormationRuneBlock.SYMBOL, FormationSymbol.FOCUS));
        ItemStack rubbing = new ItemStack(ModItems.FORMATION_RUBBING.get(), 2);
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(rubbing, ground.above()), "locked below its mastery");
        // The refused press keeps both rubbings.
        assertEquals(2, rubbing.getCount());
        FormationType.VOID_PASSAGE.prerequisites().forEach(type -> FormationSites.learn(knowledge, type));
        knowledge.awardPractice(FormationType.VOID_PASSAGE.requiredMastery());
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(rubbing, ground.above()));
        // A successful press records one validation attempt for the void passage and uses up one
        // rubbing.
        assertEquals(1, knowledge.validationAttempts(FormationType.VOID_PASSAGE));
        assertEquals(1, rubbing.getCount());
    }
}
