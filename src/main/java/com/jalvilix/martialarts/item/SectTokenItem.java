/*
 * Implements the sect token as a soulbound item whose authority comes from two server-side
 * records: sect membership and a per-player token ledger. issueOrRefresh chooses between
 * refreshing a carried token, restoring a pending one, reusing an unbound or self-owned stack, or
 * minting a new one. restorePending rebuilds a token whose ledger record is awaiting recovery.
 * isCanonical requires the stack's owner, token id, sect id and revision to match a PORTABLE
 * ledger record and current membership, and use, inventoryTick and hasUsableToken all rely on it.
 * queueCanonicalRecovery moves a matching ledger record into recovery so the dropped stack can be
 * removed.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.artifact.CanonicalSoulboundArtifact;
import com.jalvilix.martialarts.network.SectPackets;
import com.jalvilix.martialarts.sect.SectData;
import com.jalvilix.martialarts.sect.SectTokenData;
import com.jalvilix.martialarts.sect.SectTokenLedgerData;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Bound cultivator credential. Authority lives in map data; the item is a compact projection. */
public final class SectTokenItem extends Item implements CanonicalSoulboundArtifact {
    /**
     * Outcomes of issueOrRefresh. Only ISSUED and REFRESHED count as success, so ALREADY_ISSUED is
     * reported as a failure even though a valid record exists.
     */
    public enum IssueResult {
        ISSUED,
        REFRESHED,
        ALREADY_ISSUED,
        RECOVERY_PENDING,
        NOT_MEMBER,
        INVENTORY_FULL;

        public boolean success() {
            return this == ISSUED || this == REFRESHED;
        }
    }

    public SectTokenItem(Properties properties) {
        super(properties);
    }

    /// Grants a token only through the server-authoritative membership ledger. Existing tokens are
    /// refreshed rather than duplicated, and a destroyed item can be reconstructed only for its owner.
    public static IssueResult issueOrRefresh(ServerPlayer player) {
        // A null player is reported as NOT_MEMBER rather than with a result of its own.
        if (player == null) return IssueResult.NOT_MEMBER;
        MinecraftServer server = player.level().getServer();
        var sect = SectData.get(server).sectOf(player.getUUID()).orElse(null);
        if (sect == null) return IssueResult.NOT_MEMBER;

        SectTokenLedgerData ledger = SectTokenLedgerData.get(server);
        SectTokenLedgerData.TokenRecord record = ledger.recordOrNull(player.getUUID());
        // A record for the player's current sect means nothing new is minted. A carried matching
        // stack is refreshed while PORTABLE, and a RECOVERY_PENDING record is restored if
        // possible. Anything else, such as a PORTABLE token left in a chest, returns
        // ALREADY_ISSUED and so blocks a duplicate. A record naming a different sect falls through
        // and a new token is issued.
        if (record != null && record.sectId().equals(sect.id())) {
            ItemStack carried = findCanonical(player.getInventory(), record);
            if (!carried.isEmpty() && record.lifecycle() == SectTokenLedgerData.Lifecycle.PORTABLE) {
                SectTokenData.refresh(server, player, carried);
                player.inventoryMenu.broadcastChanges();
                return IssueResult.REFRESHED;
            }
            if (record.lifecycle() == SectTokenLedgerData.Lifecycle.RECOVERY_PENDING) {
                if (restorePending(player) > 0) { player.inventoryMenu.broadcastChanges(); return IssueResult.REFRESHED; }
                return IssueResult.RECOVERY_PENDING;
            }
            return IssueResult.ALREADY_ISSUED;
        }

        // Keeps the first token stack that is unbound or bound to this player; later matches are
        // ignored once reusable is set. Reusing such a stack means no free slot is needed.
        ItemStack reusable = ItemStack.EMPTY;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ModItems.SECT_TOKEN.get())) continue;
            SectTokenData.View view = SectTokenData.read(stack);
            if (reusable.isEmpty() && (view.ownerId().isEmpty() || view.ownerId().filter(player.getUUID()::equals).isPresent()))
                reusable = stack;
        }
        // A free slot matters only when minting a fresh stack. The check runs before ledger.issue,
        // so a full inventory creates no ledger record. getFreeSlot returns -1 when every slot is
        // taken.
        if (reusable.isEmpty() && player.getInventory().getFreeSlot() < 0) return IssueResult.INVENTORY_FULL;

        SectTokenLedgerData.TokenRecord issued = ledger.issue(player.getUUID(), sect.id());
        ItemStack token = reusable.isEmpty() ? new ItemStack(ModItems.SECT_TOKEN.get()) : reusable;
        // A failed claim is reported as NOT_MEMBER. The ledger record was already issued above, so
        // it is queued for recovery and a later call can rebuild the token.
        if (!SectTokenData.claim(server, player, token, issued)) { ledger.queueRecovery(issued); return IssueResult.NOT_MEMBER; }
        // Adding can still fail after the free-slot check. The issued record is then queued for
        // recovery so restorePending can rebuild the token later.
        if (reusable.isEmpty() && !player.getInventory().add(token)) { ledger.queueRecovery(issued); return IssueResult.INVENTORY_FULL; }
        player.inventoryMenu.broadcastChanges();
        // Rebinding an existing stack is reported as REFRESHED, not ISSUED.
        return reusable.isEmpty() ? IssueResult.ISSUED : IssueResult.REFRESHED;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        super.inventoryTick(stack, level, owner, slot);
        // Refreshes only when the player's tick count is a multiple of 20, and only for a
        // canonical stack; non-canonical stacks are left as they are.
        if (owner instanceof ServerPlayer player && player.tickCount % 20 == 0 && isUsableBy(player, stack))
            SectTokenData.refresh(level.getServer(), player, stack);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client reports success at once; all validation happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack stack = player.getItemInHand(hand);
            // Both canonical status and a successful refresh are required. Failing either sends
            // the invalid-token message and returns FAIL without opening the screen.
            if (!isUsableBy(serverPlayer, stack) || !SectTokenData.refresh(level.getServer(), serverPlayer, stack)) {
                serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.sect.token_invalid"));
                return InteractionResult.FAIL;
            }
            SectPackets.open(serverPlayer);
            // The 10-tick cooldown is applied only after the screen has been opened.
            player.getCooldowns().addCooldown(stack, 10);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    /** A sneaking use must still reach a boundary core, where sneaking cycles the entry rank. */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.LevelReader level,
                                      net.minecraft.core.BlockPos pos, Player player) {
        return true;
    }

    /**
     * Null-safe. Passes the holder's own UUID to isCanonical, so a token held by anyone other than
     * its owner is never usable.
     */
    public static boolean isUsableBy(ServerPlayer player, ItemStack stack) {
        return player != null && stack != null && stack.getItem() instanceof SectTokenItem item
                && item.isCanonical(player.level().getServer(), stack, player.getUUID());
    }

    /**
     * Scans every inventory slot and stops at the first usable token.
     */
    public static boolean hasUsableToken(ServerPlayer player) {
        if (player == null) return false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (isUsableBy(player, player.getInventory().getItem(i))) return true;
        return false;
    }

    @Override
    public java.util.Optional<java.util.UUID> bindOrGetOwner(ServerPlayer carrier, ItemStack stack) {
        // Returns the owner stored on the stack without writing anything, so an unbound token
        // stays unbound here.
        return SectTokenData.read(stack).ownerId();
    }

    @Override
    public boolean isCanonical(MinecraftServer server, ItemStack stack, java.util.UUID owner) {
        // The count must be exactly 1, so a stacked pile of tokens never counts as canonical.
        if (server == null || stack == null || stack.getCount() != 1 || owner == null) return false;
        var view = SectTokenData.read(stack);
        java.util.UUID tokenId = view.tokenId().orElse(null), sectId = view.sectId().orElse(null);
        // The stack must be bound to this owner, carry both ids and have a revision above zero.
        if (view.ownerId().filter(owner::equals).isEmpty() || tokenId == null || sectId == null || view.revision() <= 0L) return false;
        var record = SectTokenLedgerData.get(server).recordOrNull(owner);
        if (record == null || record.lifecycle() != SectTokenLedgerData.Lifecycle.PORTABLE
                || !record.matches(tokenId, owner, sectId, view.revision())) return false;
        // The ledger match alone is not enough: the owner must still belong to the sect the record
        // names. Leaving the sect therefore invalidates the token without touching the ledger.
        return SectData.get(server).sectOf(owner)
                .map(sect -> sect.id().equals(record.sectId()) && sect.member(owner).isPresent()).orElse(false);
    }

    @Override
    public boolean sameArtifact(ItemStack first, ItemStack second) {
        // Identity is the token id plus revision; owner and sect are not compared. Stacks without
        // a token id never match, and a stack at another revision counts as a different artifact.
        if (!(first.getItem() instanceof SectTokenItem) || !(second.getItem() instanceof SectTokenItem)) return false;
        var a = SectTokenData.read(first); var b = SectTokenData.read(second);
        return a.tokenId().isPresent() && a.tokenId().equals(b.tokenId()) && a.revision() > 0L && a.revision() == b.revision();
    }

    @Override
    public RecoveryDisposition queueCanonicalRecovery(ServerPlayer carrier, ItemStack stack) {
        // KEEP_DROP leaves the stack as an ordinary drop; every mismatch below resolves to it.
        if (carrier == null || stack == null) return RecoveryDisposition.KEEP_DROP;
        var view = SectTokenData.read(stack);
        java.util.UUID owner = view.ownerId().orElse(null), tokenId = view.tokenId().orElse(null), sectId = view.sectId().orElse(null);
        // Only the stored owner can trigger recovery, so a token dropped by another carrier stays
        // on the ground.
        if (!carrier.getUUID().equals(owner) || tokenId == null || sectId == null) return RecoveryDisposition.KEEP_DROP;
        SectTokenLedgerData ledger = SectTokenLedgerData.get(carrier.level().getServer());
        var record = ledger.recordOrNull(owner);
        if (record == null || !record.tokenId().equals(tokenId) || !record.sectId().equals(sectId))
            return RecoveryDisposition.KEEP_DROP;
        // If recovery is already pending, a stack at or below the record's revision is removed.
        // For example, with a record at revision 3, a revision 3 stack gives
        // REMOVE_ALREADY_PENDING and a revision 4 stack gives KEEP_DROP.
        if (record.lifecycle() == SectTokenLedgerData.Lifecycle.RECOVERY_PENDING)
            return view.revision() <= record.revision() ? RecoveryDisposition.REMOVE_ALREADY_PENDING : RecoveryDisposition.KEEP_DROP;
        // A PORTABLE record needs an exact revision match before it is queued and the stack
        // removed.
        if (view.revision() != record.revision()) return RecoveryDisposition.KEEP_DROP;
        ledger.queueRecovery(record);
        return RecoveryDisposition.REMOVE_QUEUED;
    }

    /**
     * Returns 1 when the pending token is reactivated or rebuilt and 0 otherwise; dead or dying
     * players are skipped.
     */
    public static int restorePending(ServerPlayer owner) {
        if (owner == null || owner.isDeadOrDying()) return 0;
        MinecraftServer server = owner.level().getServer();
        SectTokenLedgerData ledger = SectTokenLedgerData.get(server);
        SectTokenLedgerData.TokenRecord pending = ledger.recordOrNull(owner.getUUID());
        if (pending == null || pending.lifecycle() != SectTokenLedgerData.Lifecycle.RECOVERY_PENDING) return 0;
        // The owner must still be in the sect the pending record names.
        if (SectData.get(server).sectOf(owner.getUUID()).filter(sect -> sect.id().equals(pending.sectId())).isEmpty()) return 0;

        // A matching stack already in the inventory or ender chest is reactivated by marking the
        // record PORTABLE, so no duplicate is minted.
        ItemStack existing = findCanonical(owner.getInventory(), pending);
        if (existing.isEmpty()) existing = findCanonical(owner.getEnderChestInventory(), pending);
        if (!existing.isEmpty()) { ledger.markPortable(pending); SectTokenData.refresh(server, owner, existing); return 1; }

        ItemStack restored = new ItemStack(ModItems.SECT_TOKEN.get());
        if (!SectTokenData.claim(server, owner, restored, pending)) return 0;
        // Inventory.add shrinks the stack it is given, and addItem returns whatever did not fit.
        // An empty remainder therefore means the single token was placed.
        ItemStack remainder = restored.copy();
        owner.getInventory().add(remainder);
        if (!remainder.isEmpty()) remainder = owner.getEnderChestInventory().addItem(remainder);
        // If the token fits nowhere, the record stays pending so a later call can retry.
        if (!remainder.isEmpty()) return 0;
        ledger.markPortable(pending);
        return 1;
    }

    /**
     * Returns the first stack whose token id, owner, sect and revision all equal the record's, or
     * EMPTY. Unlike isCanonical, it ignores the ledger lifecycle, stack count and membership.
     */
    private static ItemStack findCanonical(net.minecraft.world.Container container, SectTokenLedgerData.TokenRecord record) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            var view = SectTokenData.read(stack);
            if (stack.getItem() instanceof SectTokenItem && view.tokenId().filter(record.tokenId()::equals).isPresent()
                    && view.ownerId().filter(record.ownerId()::equals).isPresent()
                    && view.sectId().filter(record.sectId()::equals).isPresent()
                    && view.revision() == record.revision()) return stack;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> adder, TooltipFlag flag) {
        var view = SectTokenData.read(stack);
        // An invalid token shows the inert line, plus its owner name when one is stored.
        if (!view.valid()) {
            adder.accept(Component.translatable("tooltip.martialarts.sect_token.inert").withStyle(ChatFormatting.DARK_GRAY));
            if (!view.ownerName().isBlank()) adder.accept(Component.translatable("tooltip.martialarts.sect_token.owner",
                    view.ownerName()).withStyle(ChatFormatting.GRAY));
            return;
        }
        adder.accept(Component.translatable("tooltip.martialarts.sect_token.sect",
                view.sectName(), view.tier()).withStyle(ChatFormatting.GOLD));
        adder.accept(Component.translatable("tooltip.martialarts.sect_token.rank",
                Component.translatable(view.rank().translationKey())).withStyle(ChatFormatting.AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.sect_token.contribution",
                view.contribution(), view.lifetimeContribution()).withStyle(ChatFormatting.GREEN));
        // The next-rank requirement is shown only when it is positive.
        if (view.nextRequirement() > 0L) adder.accept(Component.translatable("tooltip.martialarts.sect_token.next",
                view.nextRequirement()).withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.sect_token.use").withStyle(ChatFormatting.DARK_AQUA));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint depends only on data stored on the stack, not on the ledger.
        return SectTokenData.read(stack).valid() || super.isFoil(stack);
    }
}
