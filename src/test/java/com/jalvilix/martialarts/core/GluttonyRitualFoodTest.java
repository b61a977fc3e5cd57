package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class GluttonyRitualFoodTest {
    private static MartialData fresh(int food) {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        player.getFoodData().setFoodLevel(food);
        return MartialData.get(player);
    }

    /** The player right-clicks the air holding the food, as the host posts it before the item's use. */
    private static PlayerInteractEvent.RightClickItem rightClick(ItemStack food) {
        ServerPlayer player = Host.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, food);
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
    }

    @Test
    void aFullPlayerHoldingTheNextRitualFoodIsMadeAbleToEatIt() {
        fresh(20);
        assertFalse(rightClick(new ItemStack(Items.COOKED_BEEF)).isCanceled());
        assertEquals(19, Host.player().getFoodData().getFoodLevel());
        fresh(20);
        rightClick(new ItemStack(Items.BREAD));
        assertEquals(20, Host.player().getFoodData().getFoodLevel(), "only ritual foods");
    }

    @Test
    void foodOfAFinishedPhaseIsSealed() {
        MartialData data = fresh(10);
        data.gluttonyRitualPhase = 1;
        assertTrue(rightClick(new ItemStack(Items.COOKED_BEEF)).isCanceled());
        assertEquals(1, data.gluttonyRitualPhase, "refusing a sealed food does not reset the ritual");
    }

    @Test
    void aCultivatorReachingForRitualFoodLosesTheRitualProgress() {
        MartialData data = fresh(10);
        data.gluttonyRitualPhase = 2;
        data.gluttonyRitualCount = 3;
        Host.run("/martialarts cultivation path orthodox");
        data = MartialData.get(Host.player());
        assertFalse(rightClick(new ItemStack(Items.COOKED_MUTTON)).isCanceled());
        assertEquals(0, data.gluttonyRitualPhase);
        assertEquals(0, data.gluttonyRitualCount);
    }

    @Test
    void biteOfCakeDuringTheRitualResetsIt() {
        CakeBlock cake = new CakeBlock(BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("cake"))));
        BlockPos pos = new BlockPos(4900, 64, 0);
        Host.level().setBlockAndUpdate(pos, cake.defaultBlockState());
        MartialData data = fresh(10);
        data.gluttonyRitualPhase = 1;
        data.gluttonyRitualCount = 4;
        ServerPlayer player = Host.player();
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        // The host's cake takes a slice and feeds the player.
        Host.level().setBlockAndUpdate(pos, cake.defaultBlockState().setValue(CakeBlock.BITES, 1));
        player.getFoodData().setFoodLevel(12);
        Host.run("tick 1");
        assertEquals(0, data.gluttonyRitualPhase);
        assertEquals(0, data.gluttonyRitualCount);
    }
}
