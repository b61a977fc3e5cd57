/*
 * Block item for the pagoda that carries a soulbound identity in the stack's custom data tag:
 * artifact id, owner UUID string, owner name and revision. inventoryTick and bindOrGetOwner ask
 * PagodaService to imprint unbound stacks. place refuses small worlds and, on the server, needs
 * PagodaService.prepareOwnerItem to return a record before the block goes down. isCanonical checks
 * the stack against the PagodaData record named by its artifact id, and identity and writeIdentity
 * read and write the same tag keys.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.artifact.PagodaData;
import com.jalvilix.martialarts.artifact.PagodaService;
import com.jalvilix.martialarts.artifact.SoulboundArtifact;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldType;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

public final class SevenStoryPagodaItem extends BlockItem implements SoulboundArtifact {
    /**
     * identity and writeIdentity must use these same keys, or stored identities will read back as
     * defaults.
     */
    private static final String ARTIFACT_ID = "PagodaArtifactId";
    private static final String OWNER_ID = "PagodaOwnerId";
    private static final String OWNER_NAME = "PagodaOwnerName";
    private static final String REVISION = "PagodaRevision";
    private static final PlayerFeedback.FeedbackKey PLACEMENT_FEEDBACK =
            PlayerFeedback.key("pagoda", "placement");

    public SevenStoryPagodaItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        super.inventoryTick(stack, level, owner, slot);
        // Imprinting is requested only while the stack has no owner id. Once an owner is written,
        // ticks stop calling the service.
        if (owner instanceof ServerPlayer player && identity(stack).ownerId().isEmpty())
            PagodaService.ensureImprinted(player, stack);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Checks run only on the server; the client goes straight to the default placement.
        if (!context.getLevel().isClientSide()) {
            // Placement fails without a server player, including when there is no player at all.
            if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.FAIL;
            if (SmallWorldType.isSmallWorld(context.getLevel().dimension())) {
                PlayerFeedback.status(player, PLACEMENT_FEEDBACK, "small_world_forbidden",
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.small_world.pagoda_forbidden"));
                return InteractionResult.FAIL;
            }
            // A null record from prepareOwnerItem cancels placement before the block is placed.
            PagodaData.ArtifactRecord record = PagodaService.prepareOwnerItem(player, context.getItemInHand());
            if (record == null) return InteractionResult.FAIL;
        }
        return super.place(context);
    }

    public record Identity(String artifactId, String ownerId, String ownerName, int revision) {
        /**
         * Matches the defaults identity uses for missing keys, so an unimprinted stack reads with
         * the same values.
         */
        public static final Identity EMPTY = new Identity("", "", "Unbound", 0);
    }

    public static Identity identity(ItemStack stack) {
        // copyTag works on a copy, so reading never changes the stack. A stack with no custom data
        // reads as empty ids, "Unbound" and revision 0.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return new Identity(tag.getString(ARTIFACT_ID).orElse(""), tag.getString(OWNER_ID).orElse(""),
                tag.getString(OWNER_NAME).orElse("Unbound"), tag.getInt(REVISION).orElse(0));
    }

    public static void writeIdentity(ItemStack stack, String artifactId, PagodaData.ArtifactRecord record) {
        // Writes exactly these four keys. The artifact id comes from the caller, while owner and
        // revision come from the record.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(ARTIFACT_ID, artifactId);
            tag.putString(OWNER_ID, record.ownerId());
            tag.putString(OWNER_NAME, record.ownerName());
            tag.putInt(REVISION, record.revision());
        });
    }

    @Override
    public java.util.Optional<java.util.UUID> bindOrGetOwner(ServerPlayer carrier, ItemStack stack) {
        // Imprints first so a fresh stack gets an owner before it is read.
        PagodaService.ensureImprinted(carrier, stack);
        try {
            String owner = identity(stack).ownerId();
            // The owner is stored as a string, and a malformed UUID yields an empty result through
            // the caught exception.
            return owner.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(java.util.UUID.fromString(owner));
        } catch (IllegalArgumentException ignored) { return java.util.Optional.empty(); }
    }

    @Override
    public boolean isCanonical(MinecraftServer server, ItemStack stack, java.util.UUID owner) {
        Identity identity = identity(stack);
        PagodaData.ArtifactRecord record = PagodaData.get(server).artifact(identity.artifactId());
        // The record must exist, must not be marked placed, must belong to this owner and must
        // match the stack according to PagodaService.
        return record != null && !record.placed() && record.isOwner(owner) && PagodaService.matchesCanonical(stack, record);
    }

    @Override
    public boolean sameArtifact(ItemStack first, ItemStack second) {
        // Identity is artifact id, owner id and revision. A stack with an empty artifact id never
        // matches.
        if (!(second.getItem() instanceof SevenStoryPagodaItem)) return false;
        Identity a = identity(first), b = identity(second);
        return !a.artifactId().isEmpty() && a.artifactId().equals(b.artifactId())
                && a.ownerId().equals(b.ownerId()) && a.revision() == b.revision();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> adder, TooltipFlag flag) {
        Identity identity = identity(stack);
        // Gray marks an unbound stack and gold a bound one.
        adder.accept(Component.translatable("tooltip.martialarts.pagoda_owner", identity.ownerName())
                .withStyle(identity.ownerId().isEmpty() ? ChatFormatting.GRAY : ChatFormatting.GOLD));
        adder.accept(Component.translatable(identity.ownerId().isEmpty() ? "tooltip.martialarts.pagoda_soulbound_unbound" : "tooltip.martialarts.pagoda_soulbound")
                .withStyle(identity.ownerId().isEmpty() ? ChatFormatting.GRAY : ChatFormatting.LIGHT_PURPLE));
        adder.accept(Component.translatable("tooltip.martialarts.pagoda_stories").withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.pagoda_control").withStyle(ChatFormatting.DARK_GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.pagoda.progression_1").withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.pagoda.progression_2").withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.pagoda.progression_3").withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.pagoda.progression_4").withStyle(ChatFormatting.DARK_AQUA));
        // The refinement line, with the argument 60, appears only on bound stacks.
        if (!identity.ownerId().isEmpty()) {
            adder.accept(Component.translatable("tooltip.martialarts.pagoda_refinement", 60).withStyle(ChatFormatting.DARK_PURPLE));
        }
    }
}
