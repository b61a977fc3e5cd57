/*
 * Stores an array's access key, owner name, dimension and packed core position in a token stack's
 * custom data, and answers whether a stack or a player carries a token for a given key. bind
 * writes all four entries, while matches, playerHasSeal and isBound (which drives the glint) look
 * only at the key. The tooltip goes by the owner name instead and shows core coordinates only on
 * advanced tooltips. Binding from a core is handed to the core block entity together with the
 * player, the stack and the rotate flag.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;

/** Seal item bound to a cultivation array's access key. */
public final class FormationAccessTokenItem extends Item {
    /**
     * These tag names are shared by bind, matches, isBound and the tooltip, so changing one breaks
     * the lookups of tokens that are already bound.
     */
    private static final String ACCESS_KEY = "FormationAccessKey";
    private static final String OWNER_NAME = "FormationOwnerName";
    private static final String DIMENSION = "FormationDimension";
    private static final String CORE_POS = "FormationCorePos";

    public FormationAccessTokenItem(Properties properties) { super(properties); }

    public static void bind(ItemStack stack, String key, String ownerName, String dimension,
            BlockPos core) {
        // Other items and blank keys are skipped without any change, so this method never writes a
        // blank key.
        if (!(stack.getItem() instanceof FormationAccessTokenItem) || key.isBlank()) return;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(ACCESS_KEY, key);
            tag.putString(OWNER_NAME, ownerName);
            tag.putString(DIMENSION, dimension);
            // The core position is packed into one long here and unpacked with BlockPos.of in the
            // tooltip.
            tag.putLong(CORE_POS, core.asLong());
        });
    }

    public static boolean matches(ItemStack stack, String key) {
        if (!(stack.getItem() instanceof FormationAccessTokenItem) || key.isBlank()) return false;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing key reads as the empty string, and blank keys are rejected above, so an
        // unbound token never matches; a stored key "abc" matches "abc" but not "abcd".
        return key.equals(tag.getString(ACCESS_KEY).orElse(""));
    }

    public static boolean playerHasSeal(ServerPlayer player, String key) {
        // Checks every slot index the inventory reports and returns at the first match, then
        // checks the offhand stack on its own.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (matches(player.getInventory().getItem(i), key)) return true;
        }
        return matches(player.getOffhandItem(), key);
    }

    public static boolean isBound(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return !tag.getString(ACCESS_KEY).orElse("").isBlank();
    }

    @Override
    public boolean isFoil(ItemStack stack) { return isBound(stack) || super.isFoil(stack); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String owner = tag.getString(OWNER_NAME).orElse("");
        String dimension = tag.getString(DIMENSION).orElse("");
        long packedCore = tag.getLong(CORE_POS).orElse(0L);
        // The owner name, not the access key, decides between the blank-seal line and the bound
        // lines.
        if (owner.isBlank()) {
            tooltip.accept(Component.translatable("tooltip.martialarts.formation_access_seal_blank")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_access_seal_owner", owner)
                .withStyle(ChatFormatting.AQUA));
        // A missing position reads as 0L, but coordinates are shown only when a dimension is also
        // stored.
        if (flag.isAdvanced() && !dimension.isBlank()) {
            BlockPos core = BlockPos.of(packedCore);
            tooltip.accept(Component.translatable("tooltip.martialarts.formation_access_seal_core",
                    dimension, core.getX(), core.getY(), core.getZ()).withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_access_seal_warning")
                .withStyle(ChatFormatting.GOLD));
    }

    /** A sneaking use must still reach the core, where sneaking rotates the seals. */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.LevelReader level, BlockPos pos,
            net.minecraft.world.entity.player.Player player) {
        return true;
    }

    public static boolean bindFromCore(ItemStack stack, ServerPlayer player,
            CultivationArrayBlockEntity core, boolean rotate) {
        // Returns whatever the core reports; this item adds no checks of its own.
        return core.bindAccessSeal(player, stack, rotate);
    }
}
