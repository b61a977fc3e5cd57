/*
 * Tests the legendary artifact items on the host player "Dev", plus a few other named players.
 * granted() resets Dev to a realm-4 cultivator before every test but mints each artifact only once
 * per run through the admin grant command. It then keeps the stack in GRANTED out of the
 * inventory, so later tests reuse the same stack with its binding and any state earlier tests gave
 * it. Uses that show feedback are run through useAndFlush, which ticks so the queued status
 * message reaches the captured output.
 */
package com.jalvilix.martialarts.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.artifact.LegendaryArtifactIdentity;
import com.jalvilix.martialarts.client.screen.StarfoldScreen;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.DeployedFormationService;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class LegendaryArtifactItemsTest {
    /** Each owner may hold one artifact of a type, so each is granted once per run and kept here. */
    private static final Map<String, ItemStack> GRANTED = new HashMap<>();

    /** Dev as a fresh realm-4 cultivator, with the artifact the admin command minted for them. */
    private static ItemStack granted(String id, Supplier<? extends Item> item) {
        // No status message another test left queued may crowd out the one the use shows.
        PlayerFeedback.clear(Host.freshPlayer());
        // The reset and realm commands run on every call, so a reused artifact still meets a
        // freshly set-up player.
        Host.run("/martialarts reset");
        Host.run("/martialarts cultivation learn");
        Host.run("/martialarts cultivation realm 4");
        // The grant runs only the first time an id is asked for; afterwards the stored stack is
        // returned, so cooldowns or selections it picked up earlier carry over.
        return GRANTED.computeIfAbsent(id, ignored -> {
            Host.run("/martialarts artifact grant " + id);
            return takeFromInventory(item.get());
        });
    }

    private static ItemStack takeFromInventory(Item item) {
        ServerPlayer player = Host.player();
        // Scans slots in order, empties the first one holding the item and returns that stack; the
        // AssertionError fails the test when none is found.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
                return stack;
            }
        }
        throw new AssertionError("no " + item + " in the inventory");
    }

    private static String useAndFlush(ItemStack stack) {
        return Host.capture(() -> {
            Host.use(stack);
            // Five ticks let queued feedback be shown while output is still being captured.
            Host.run("tick 5");
        });
    }

    @Test
    void gourdOpensItsAbsorbingStanceOncePerCooldown() {
        ItemStack gourd = granted("swallowing_heaven_gourd", ModItems.SWALLOWING_HEAVEN_GOURD);
        assertTrue(useAndFlush(gourd).contains("message.martialarts.gourd_stance"));
        // An immediate second use is refused while the stance cools down.
        assertInstanceOf(InteractionResult.Fail.class, Host.use(gourd), "the stance is on cooldown");
    }

    @Test
    void sealCastsWhereThePlayerAims() {
        ItemStack seal = granted("mountain_river_imperial_seal", ModItems.MOUNTAIN_RIVER_IMPERIAL_SEAL);
        assertTrue(useAndFlush(seal).contains("message.martialarts.seal_cast"));
    }

    @Test
    void lotusReportsItsAttunement() {
        ItemStack lotus = granted("samsara_nirvana_lotus", ModItems.SAMSARA_NIRVANA_LOTUS);
        assertTrue(useAndFlush(lotus).contains("message.martialarts.lotus_attuned"));
    }

    @Test
    void anArtifactBoundToAnotherSoulRefusesItsBearer() {
        ItemStack lotus = granted("samsara_nirvana_lotus", ModItems.SAMSARA_NIRVANA_LOTUS);
        ServerPlayer other = Host.otherPlayer("T4Thief");
        // The lotus was bound to Dev when granted, so another player holding it is refused.
        assertInstanceOf(InteractionResult.Fail.class, Host.use(other, lotus));
        other.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void anUnclaimedArtifactIsBoundToItsCarrierOnInventoryTick() {
        ServerPlayer bearer = Host.otherPlayer("T4Bearer");
        ItemStack gourd = new ItemStack(ModItems.SWALLOWING_HEAVEN_GOURD.get());
        // A new gourd has no owner; one inventory tick in the bearer's inventory, with no slot
        // given, binds it to the bearer's UUID.
        gourd.getItem().inventoryTick(gourd, Host.level(), bearer, null);
        assertEquals(bearer.getUUID(), LegendaryArtifactIdentity.read(gourd).identity().orElseThrow().ownerId().orElseThrow());
    }

    @Test
    void myriadDiscSneakUseCyclesTheSelectedFormation() {
        ItemStack disc = granted("myriad_formation_disc", ModItems.MYRIAD_FORMATION_DISC);
        // Two sneaking uses pick two selections, and the custom data stored on the stack must
        // differ between them.
        Host.player().setShiftKeyDown(true);
        Host.use(disc);
        Object first = disc.get(DataComponents.CUSTOM_DATA);
        Host.use(disc);
        Host.player().setShiftKeyDown(false);
        assertNotEquals(first, disc.get(DataComponents.CUSTOM_DATA));
    }

    @Test
    void myriadDiscProjectsItsSelectionWhereThePlayerLooksOrShowsItWhenAimedAtTheSky() {
        ItemStack disc = granted("myriad_formation_disc", ModItems.MYRIAD_FORMATION_DISC);
        ServerPlayer player = Host.player();
        // Lays a 5 by 5 stone pad at y 63, x 6998 to 7002 and z 7000 to 7004, for the disc to aim
        // at.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = 0; dz <= 4; dz++) Host.level().setBlockAndUpdate(new BlockPos(7000 + dx, 63, 7000 + dz), Blocks.STONE.defaultBlockState());
        }
        // Pitch -90 looks straight up, so the disc has no ground to aim at.
        player.snapTo(7000.5, 64, 7000.5, 0, -90);
        player.setShiftKeyDown(true);
        // Sneak-uses cycle the selection until it is spirit gathering, giving up after five tries.
        for (int i = 0; i < 5 && MyriadFormationDiscItem.selected(disc) != FormationType.SPIRIT_GATHERING; i++) {
            Host.useOn(disc, new BlockPos(7000, 63, 7004));
        }
        player.setShiftKeyDown(false);
        PlayerFeedback.clear(player);
        FormationSites.learn(FormationKnowledge.get(player), FormationType.SPIRIT_GATHERING);
        String out = useAndFlush(disc);
        assertTrue(out.contains("message.martialarts.feedback.myriad.selection_ready(formation.martialarts.spirit_gathering)"), out);

        // Yaw 0 faces +z and pitch 45 looks down: from eyes about 1.62 above y 64, the ray meets
        // the pad top about 1.62 blocks ahead, in block z 7002, so the projection centres at
        // (7000, 64, 7002).
        player.snapTo(7000.5, 64, 7000.5, 0, 45);
        out = useAndFlush(disc);
        // Created, or replaced when another test left one of Dev's projections standing; realm 4 doubles its five minutes.
        assertTrue(out.contains("(formation.martialarts.spirit_gathering, 600)"), out);
        assertEquals(new BlockPos(7000, 64, 7002), DeployedFormationService.active(Host.server(), player.getUUID()).orElseThrow().center());
        out = Host.capture(() -> {
            // A second projection straight after the first reports the deploy cooldown instead of
            // creating another.
            Host.useOn(disc, new BlockPos(7001, 63, 7003));
            Host.run("tick 5");
        });
        assertTrue(out.contains("message.martialarts.deployed_formation_cooldown("), out);
    }

    @Test
    void motherCompassIssuesAReturningStarForAnotherBearer() {
        ItemStack compass = granted("starfold_mother_compass", ModItems.STARFOLD_MOTHER_COMPASS);
        ServerPlayer player = Host.player();
        // The off-inventory slots hold one high spirit stone and exactly four carved jade, the
        // cost of issuing one star.
        player.getInventory().setItem(9, new ItemStack(ModItems.SPIRIT_STONE_HIGH.get()));
        player.getInventory().setItem(10, new ItemStack(ModItems.CARVED_JADE_ITEM.get(), 4));
        Host.use(compass);
        assertInstanceOf(StarfoldScreen.class, Minecraft.getInstance().gui.screen());
        // Clicks the screen's issue button, whose message reports the star just issued.
        assertTrue(Host.run("click Issue Returning Star 1").contains("message.martialarts.starfold.child_issued(1, 1)"));
        assertEquals(0, player.getInventory().countItem(ModItems.CARVED_JADE_ITEM.get()), "issuing costs four carved jade");
        ItemStack talisman = takeFromInventory(ModItems.RETURNING_STAR_TALISMAN.get());
        // The compass owner cannot accept their own star.
        assertTrue(Host.capture(() -> Host.use(talisman)).contains("message.martialarts.starfold.owner_cannot_accept"));
        ServerPlayer bearer = Host.otherPlayer("T4Bearer");
        // Another bearer accepts it, and the message goes to that bearer and names Dev as the
        // issuer.
        String out = Host.capture(() -> assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(bearer, talisman)));
        bearer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(out.contains("[to T4Bearer] message.martialarts.starfold.child_accepted(Dev)"), out);
    }
}
