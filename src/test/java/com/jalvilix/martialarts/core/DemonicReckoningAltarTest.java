/*
 * Tests the reckoning altar through sneak right-clicks. Top spirit stones start a reckoning for an
 * orthodox cultivator at the required realm, and the altar refuses an incomplete ring or a low
 * realm. A heart demon shard performs the crimson rite for a demonic cultivator once the rite data
 * records a completed demonic reckoning. altar lays a 37 by 37 stone floor and places the altar
 * wood ringed by four spirit seal blocks. cultivator resets the player and sets path and realm.
 * sneakClick posts the right-click event on the NeoForge bus; its canceled flag shows whether the
 * altar took the click.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class DemonicReckoningAltarTest {
    /** An altar of wood ringed by four spirit seal blocks, on open ground wide enough for the challengers. */
    private static BlockPos altar(int x, int z) {
        BlockPos anchor = new BlockPos(x, 64, z);
        // dx and dz run from -18 to 18, giving a 37 by 37 floor one block below the altar.
        for (int dx = -18; dx <= 18; dx++) {
            for (int dz = -18; dz <= 18; dz++) {
                Host.level().setBlockAndUpdate(anchor.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
            }
        }
        Host.level().setBlockAndUpdate(anchor, ModBlocks.ALTAR_WOOD.get().defaultBlockState());
        // One spirit seal block goes on each of the four horizontal sides.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            Host.level().setBlockAndUpdate(anchor.relative(side), ModBlocks.SPIRIT_SEAL_BLOCK.get().defaultBlockState());
        }
        return anchor;
    }

    /** The player sneak-right-clicks the altar holding the stack, as the host posts it before the block's own use. */
    private static PlayerInteractEvent.RightClickBlock sneakClick(BlockPos anchor, ItemStack held) {
        ServerPlayer player = Host.player();
        // The held stack goes into the main hand, the hand the event names.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.setShiftKeyDown(true);
        try {
            // post returns the event, so callers read isCanceled after the handlers have run.
            return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, anchor,
                    new BlockHitResult(Vec3.atCenterOf(anchor), Direction.UP, anchor, false)));
        } finally {
            // Sneaking is turned off in finally, so it is reset even when posting throws.
            player.setShiftKeyDown(false);
        }
    }

    private static ServerPlayer cultivator(String path, int realm, BlockPos anchor) {
        ServerPlayer player = Host.player();
        player.getInventory().clearContent();
        // The player stands three blocks south of the altar, centered in the block.
        player.teleportTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 3.5);
        // The reset comes after the move and before the path and realm are set.
        Host.run("/martialarts reset");
        Host.run("/martialarts cultivation path " + path);
        Host.run("/martialarts cultivation realm " + realm);
        return player;
    }

    @Test
    void topSpiritStoneOnTheAltarStartsAReckoningAndTakesTheOfferings() {
        BlockPos anchor = altar(4800, 0);
        DemonicReckoningService.clearRuntime(); // as after a restart: no reckoning of Dev's is still running
        ServerPlayer player = cultivator("orthodox", DemonicReckoningService.REQUIRED_REALM, anchor);
        // Requirements fill inventory slots from 9 up in list order, so slot 10 holds the second
        // requirement, the stack held for the click.
        for (int i = 0; i < DemonicReckoningService.requirements().size(); i++) {
            DemonicReckoningService.Requirement need = DemonicReckoningService.requirements().get(i);
            player.getInventory().setItem(9 + i, new ItemStack(need.item(), need.count()));
        }
        ItemStack top = player.getInventory().getItem(10);
        // Host.capture collects the messages sent during the click; the assertion inside requires
        // the event to be canceled, meaning the altar handled it.
        String out = Host.capture(() -> assertTrue(sneakClick(anchor, top).isCanceled()));
        assertTrue(out.contains("[Reckoning Altar] Righteous Cleansing"), out);
        // The offerings are taken: no spirit essence or empyrean alloy ingots remain.
        assertEquals(0, player.getInventory().countItem(ModItems.SPIRIT_ESSENCE.get()));
        assertEquals(0, player.getInventory().countItem(ModItems.EMPYREAN_ALLOY_INGOT.get()));
    }

    @Test
    void theAltarRefusesAnIncompleteRingOrAWeakCultivator() {
        BlockPos anchor = altar(4800, 200);
        // The realm is set one below REQUIRED_REALM, so the realm refusal comes first while the
        // ring is still complete.
        cultivator("orthodox", DemonicReckoningService.REQUIRED_REALM - 1, anchor);
        ItemStack top = new ItemStack(ModItems.SPIRIT_STONE_TOP.get(), 2);
        assertTrue(Host.capture(() -> sneakClick(anchor, top)).contains("The Reckoning requires Core Formation"));
        // Replacing the north seal with stone breaks the ring for the next click.
        Host.level().setBlockAndUpdate(anchor.north(), Blocks.STONE.defaultBlockState());
        assertTrue(Host.capture(() -> sneakClick(anchor, top)).contains("Incomplete Reckoning Altar"));
        // Spirit essence alone does not cancel the event, so the altar block's own use still runs.
        assertFalse(sneakClick(anchor, new ItemStack(ModItems.SPIRIT_ESSENCE.get())).isCanceled(), "other items keep the altar's own use");
        // The refused clicks took nothing from the two top stones.
        assertEquals(2, top.getCount());
    }

    @Test
    void heartDemonShardPerformsTheCrimsonRiteForAnInitiatedDemonicCultivator() {
        BlockPos anchor = altar(4800, 400);
        ServerPlayer player = cultivator("demonic", DemonicReckoningService.REQUIRED_REALM, anchor);
        ItemStack shard = new ItemStack(ModItems.HEART_DEMON_SHARD.get());
        // With no rite record yet, the shard is refused.
        assertTrue(Host.capture(() -> sneakClick(anchor, shard)).contains("The shard knows no Crimson Reaving Rite"));
        DemonicRiteData rites = DemonicRiteData.get(Host.server());
        long now = Host.server().overworld().getGameTime();
        // Reserving and then completing a reckoning at the current time gives this player the rite
        // record the shard checks for.
        rites.reserveReckoning(player.getUUID(), now, 0L);
        rites.completeDemonic(player.getUUID(), now);
        MartialData data = MartialData.get(player);
        // Essence is set to the rite cost plus 5, so a successful rite leaves exactly 5.
        data.balefulEssence = DemonicReckoningService.CRIMSON_RITE_ESSENCE_COST + 5;
        String out = Host.capture(() -> sneakClick(anchor, shard));
        assertTrue(out.contains("Crimson Reaving surges for 90 seconds"), out);
        assertEquals(5, data.balefulEssence);
        assertTrue(player.hasEffect(MobEffects.STRENGTH));
        // With essence exactly at the cost, an unchanged balance after the next click shows the
        // rite did not run again.
        data.balefulEssence = DemonicReckoningService.CRIMSON_RITE_ESSENCE_COST;
        sneakClick(anchor, shard);
        assertEquals(DemonicReckoningService.CRIMSON_RITE_ESSENCE_COST, data.balefulEssence, "the rite then cools down for a day");
        // The strength and speed effects are removed so they do not carry into later tests.
        player.removeEffect(MobEffects.STRENGTH);
        player.removeEffect(MobEffects.SPEED);
    }
}
