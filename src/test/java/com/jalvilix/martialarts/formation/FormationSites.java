package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Test helper: cultivation array sites laid out exactly as a formation's pattern asks. */
public final class FormationSites {
    private FormationSites() {}

    /**
     * A core (for a coreless formation, its eye rune) with every rune of the pattern painted around it
     * on a stone floor, the rest of the square cleared; returns the core's block entity, if any.
     */
    public static CultivationArrayBlockEntity build(BlockPos core, FormationType type) {
        ServerLevel level = Host.level();
        int extent = type.nodes().stream().mapToInt(n -> Math.max(Math.abs(n.dx()), Math.abs(n.dz()))).max().orElse(2) + 1;
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                level.setBlockAndUpdate(core.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(core.offset(dx, 0, dz), Blocks.AIR.defaultBlockState());
            }
        }
        if (type.requiresCore()) level.setBlockAndUpdate(core, ModBlocks.CULTIVATION_ARRAY.get().defaultBlockState());
        for (FormationType.Node node : type.nodes()) {
            BlockState rune = ModBlocks.FORMATION_RUNE.get().defaultBlockState().setValue(FormationRuneBlock.SYMBOL, node.symbol());
            if (node.facing() != null) rune = rune.setValue(FormationRuneBlock.FACING, node.facing());
            level.setBlockAndUpdate(node.at(core), rune);
        }
        return level.getBlockEntity(core) instanceof CultivationArrayBlockEntity array ? array : null;
    }

    /** Builds the site, lets Dev know the formation, forms it with a brush on the core and fuels it. */
    public static CultivationArrayBlockEntity formed(BlockPos core, FormationType type) {
        return formed(Host.player(), core, type);
    }

    /** As formed(core, type), by another player, who then owns it. */
    public static CultivationArrayBlockEntity formed(ServerPlayer player, BlockPos core, FormationType type) {
        CultivationArrayBlockEntity array = build(core, type);
        learn(FormationKnowledge.get(player), type);
        Host.capture(() -> {
            Host.useOn(player, new ItemStack(ModItems.FORMATION_BRUSH.get()), core);
            Host.useOn(player, new ItemStack(ModItems.SPIRIT_STONE_HIGH.get()), core);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Host.run("tick 20");
        });
        return array;
    }

    /**
     * A portable array disc the player inscribed at a formed core of the type of their own at core
     * (built here), with a brush in the other hand and an essence spent, then charged with a low
     * spirit stone held in the other hand.
     */
    public static ItemStack chargedDisc(ServerPlayer player, BlockPos core, FormationType type) {
        formed(player, core, type);
        player.getInventory().setItem(9, new ItemStack(ModItems.SPIRIT_ESSENCE.get()));
        ItemStack disc = new ItemStack(ModItems.PORTABLE_ARRAY_DISC.get());
        Host.capture(() -> {
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.FORMATION_BRUSH.get()));
            player.setShiftKeyDown(true);
            Host.useOn(player, disc, core);
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SPIRIT_STONE_LOW.get()));
            Host.use(player, disc);
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        });
        return disc;
    }

    /** Teaches the player the formation as research would: its prerequisites first, with the mastery each needs. */
    public static void learn(FormationKnowledge knowledge, FormationType type) {
        for (FormationType prerequisite : type.prerequisites()) learn(knowledge, prerequisite);
        knowledge.awardPractice(type.requiredMastery());
        knowledge.discoverFormation(type);
    }
}
