/*
 * Drives the cultivation array core block through item uses, with each test at x 4100 and its own
 * z, 100 apart, so the sites do not overlap. FormationSites.build lays out a pattern around an
 * unformed core, and FormationSites.formed yields a core that is already formed. Before each use,
 * near resets mod state and places the player close to the core. The tests cover forming with a
 * brush, fuelling with spirit stones, status reports, access seals and rubbings. They check
 * results through the block entity, the held stack, captured server output and the player's
 * FormationKnowledge.
 */
package com.jalvilix.martialarts.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.FormationAccessTokenItem;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CultivationArrayBlockTest {
    private static ServerPlayer near(BlockPos core) {
        // Reset first, then sneaking is cleared because a sneaking seal use rotates keys instead
        // of binding. The player then stands centred on x, 4.5 blocks on the negative z side of
        // the core.
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        player.setShiftKeyDown(false);
        player.teleportTo(core.getX() + 0.5, core.getY(), core.getZ() - 4.5);
        return player;
    }

    @Test
    void brushOnTheCoreFormsTheCompletedPattern() {
        BlockPos core = new BlockPos(4100, 64, 0);
        CultivationArrayBlockEntity array = FormationSites.build(core, FormationType.SPIRIT_GATHERING);
        near(core);
        ItemStack brush = new ItemStack(ModItems.FORMATION_BRUSH.get());
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(brush, core));
        assertTrue(array.isFormed());
        assertEquals(FormationType.SPIRIT_GATHERING, array.formationType());
        // A damage value of 1 shows that one successful forming costs the brush one point of
        // durability.
        assertEquals(1, brush.getDamageValue());
        assertTrue(FormationKnowledge.get(Host.player()).knows(FormationType.SPIRIT_GATHERING));
    }

    @Test
    void brushOnAnIncompletePatternLeavesTheCoreUnformed() {
        BlockPos core = new BlockPos(4100, 64, 100);
        CultivationArrayBlockEntity array = FormationSites.build(core, FormationType.SPIRIT_GATHERING);
        // Removing the first node of the pattern leaves it incomplete, so the brush use that
        // follows must leave the core unformed and with no type.
        Host.level().setBlockAndUpdate(FormationType.SPIRIT_GATHERING.nodes().get(0).at(core), Blocks.AIR.defaultBlockState());
        near(core);
        Host.useOn(new ItemStack(ModItems.FORMATION_BRUSH.get()), core);
        assertFalse(array.isFormed());
        assertNull(array.formationType());
    }

    @Test
    void spiritStonesFuelTheCoreAndAreSpent() {
        BlockPos core = new BlockPos(4100, 64, 200);
        near(core);
        CultivationArrayBlockEntity array = FormationSites.build(core, FormationType.SPIRIT_GATHERING);
        ItemStack stones = new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 2);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(stones, core));
        // Of the two low stones, only one is taken, and it adds 6000 fuel ticks. The single top
        // stone is then refused because the tank is no longer empty, and both the stack and the
        // fuel stay unchanged.
        assertEquals(6_000, array.fuelTicks());
        assertEquals(1, stones.getCount());
        ItemStack top = new ItemStack(ModItems.SPIRIT_STONE_TOP.get());
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(top, core), "a top stone fits only an empty tank");
        assertEquals(1, top.getCount());
        assertEquals(6_000, array.fuelTicks());
    }

    @Test
    void emptyHandOrANonFuelItemReportsTheCoreStatus() {
        BlockPos core = new BlockPos(4100, 64, 300);
        near(core);
        FormationSites.build(core, FormationType.SPIRIT_GATHERING);
        // The server is advanced one tick past FIXED_STATUS_REPEAT_TICKS before each use, and the
        // message is then looked for in the output of the next 10 ticks, not in the use itself.
        Host.run("tick " + (PlayerFeedback.FIXED_STATUS_REPEAT_TICKS + 1));
        // Sugar is not fuel, so it produces the same status report as an empty hand. The core here
        // is only built, so the report says unformed.
        Host.useOn(new ItemStack(Items.SUGAR), core);
        String out = Host.run("tick 10");
        assertTrue(out.contains("message.martialarts.formation_core_unformed"), out);

        // Calling formed on the same core gives an active array, so the empty-hand use below must
        // report the active status instead.
        CultivationArrayBlockEntity array = FormationSites.formed(core, FormationType.SPIRIT_GATHERING);
        assertTrue(array.isActive());
        Host.run("tick " + (PlayerFeedback.FIXED_STATUS_REPEAT_TICKS + 1));
        Host.useOn(ItemStack.EMPTY, core);
        out = Host.run("tick 10");
        assertTrue(out.contains("message.martialarts.formation_status_active"), out);
    }

    @Test
    void accessSealBindsToASecurityFormationAndSneakingRotatesTheKey() {
        BlockPos core = new BlockPos(4100, 64, 400);
        ServerPlayer player = near(core);
        CultivationArrayBlockEntity array = FormationSites.formed(core, FormationType.SECT_FOUNDATION);
        ItemStack seal = new ItemStack(ModItems.FORMATION_ACCESS_SEAL.get());
        String out = Host.capture(() -> Host.useOn(seal, core));
        assertTrue(out.contains("message.martialarts.formation_seal_bound"), out);
        assertTrue(FormationAccessTokenItem.matches(seal, array.accessKey()));
        // A copy taken before rotation keeps the old key, so it can later show that rotating
        // invalidates earlier seals.
        ItemStack older = seal.copy();
        // Sneaking switches the seal use from binding to key rotation, and it is cleared straight
        // after the use.
        player.setShiftKeyDown(true);
        out = Host.capture(() -> Host.useOn(seal, core));
        player.setShiftKeyDown(false);
        assertTrue(out.contains("message.martialarts.formation_seals_rotated"), out);
        assertTrue(FormationAccessTokenItem.matches(seal, array.accessKey()));
        assertFalse(FormationAccessTokenItem.matches(older, array.accessKey()), "seals of the old key stop matching");
    }

    @Test
    void accessSealIsRefusedByAnOrdinaryFormation() {
        BlockPos core = new BlockPos(4100, 64, 500);
        near(core);
        FormationSites.formed(core, FormationType.SPIRIT_GATHERING);
        ItemStack seal = new ItemStack(ModItems.FORMATION_ACCESS_SEAL.get());
        // Spirit gathering is not a security formation, so the seal use fails and the seal stays
        // unbound.
        assertInstanceOf(InteractionResult.Fail.class, Host.useOn(seal, core));
        assertFalse(FormationAccessTokenItem.isBound(seal));
    }

    @Test
    void rubbingPressedOnACoreRecordsAStudy() {
        BlockPos core = new BlockPos(4100, 64, 600);
        near(core);
        FormationSites.build(core, FormationType.SPIRIT_GATHERING);
        ItemStack rubbing = new ItemStack(ModItems.FORMATION_RUBBING.get(), 2);
        // Pressing one of two rubbings on a built but unformed core records one validation attempt
        // and spends exactly one rubbing.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(rubbing, core));
        assertEquals(1, FormationKnowledge.get(Host.player()).validationAttempts(FormationType.SPIRIT_GATHERING));
        assertEquals(1, rubbing.getCount());
    }
}
