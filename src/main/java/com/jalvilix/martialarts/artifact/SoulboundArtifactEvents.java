/*
 * Keeps soulbound artifacts with their owners across death. When a player dies, each drop, and
 * item containers nested up to four levels inside it, is searched for soulbound artifacts, which
 * are queued in SoulboundArtifactData and removed from the drops or from their containers. restore
 * runs on respawn, on login and every 20 ticks: it first runs the legendary artifact and sect
 * token restores, then hands queued stacks back to the inventory or ender chest and re-queues what
 * does not fit. The tick handler also advances foreign refinement of a held legendary artifact
 * while the player meditates.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.Cultivation;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.SectTokenItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class SoulboundArtifactEvents {
    /**
     * Separate feedback keys keep the locked warning and the progress status as distinct channels.
     */
    private static final PlayerFeedback.FeedbackKey REFINEMENT_STATE_FEEDBACK =
            PlayerFeedback.key("legendary_artifact", "refinement_state");
    private static final PlayerFeedback.FeedbackKey REFINEMENT_PROGRESS_FEEDBACK =
            PlayerFeedback.key("legendary_artifact", "refinement_progress");

    private SoulboundArtifactEvents() {
    }

    /**
     * HIGHEST priority runs this before normal and lower-priority listeners, so they see the drop
     * list without the queued artifacts.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer deceased)) {
            return;
        }
        SoulboundArtifactData data = SoulboundArtifactData.get(deceased.level().getServer());
        Iterator<ItemEntity> drops = event.getDrops().iterator();
        while (drops.hasNext()) {
            ItemEntity entity = drops.next();
            ItemStack dropped = entity.getItem();
            // Extraction starts at depth 0. removeOuter is true only when the dropped stack itself
            // was queued; a container whose contents were queued is rewritten in place and still
            // drops.
            ExtractionResult result = extractSoulbound(deceased, dropped, data, 0);
            if (result.removeOuter()) {
                // The artifact was queued for recovery, so it must not drop.
                drops.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Passing true lets the player be told when some items could not be delivered.
            restore(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restore(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Dead or dying players are skipped, so nothing is handed into an inventory that is about
        // to drop.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isDeadOrDying()) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        if (held.getItem() instanceof LegendaryArtifactItem && Cultivation.isMeditating(player)) {
            LegendaryArtifactService.RefinementResult result =
                    LegendaryArtifactService.advanceForeignRefinement(player, held, true);
            if (result.complete()) {
                player.sendSystemMessage(Component.translatable("message.martialarts.legendary_refinement_complete"));
            } else if (result.state() == LegendaryArtifactService.RefinementState.PROGRESS
                    && result.progressTicks() % 1200 == 0) {
                PlayerFeedback.status(
                        player,
                        REFINEMENT_PROGRESS_FEEDBACK,
                        result.progressTicks() / 1200,
                        PlayerFeedback.Priority.PROGRESS,
                        Component.translatable(
                                "message.martialarts.legendary_refinement_progress",
                                result.progressTicks() / 1200,
                                result.requiredTicks() / 1200));
            } else if (result.state() == LegendaryArtifactService.RefinementState.LOCKED
                    && player.tickCount % 100 == 0) {
                PlayerFeedback.status(
                        player,
                        REFINEMENT_STATE_FEEDBACK,
                        "locked",
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.legendary_refinement_locked"));
            }
        }
        // Retries queued items once a second, silently, so the waiting message is not repeated
        // every second.
        if (player.tickCount % 20 == 0) {
            restore(player, false);
        }
    }

    /**
     * Recursively queues soulbound stacks: removeOuter means the stack itself was queued and must
     * go, and changed means something inside it was removed and its container component was
     * rewritten.
     */
    private static ExtractionResult extractSoulbound(ServerPlayer carrier, ItemStack stack,
            SoulboundArtifactData data, int depth) {
        if (queueIfSoulbound(carrier, stack, data)) {
            return new ExtractionResult(true, true);
        }
        // Stacks at depth 4 are still checked but not opened, so an artifact more than four
        // containers deep stays inside its container and drops with it.
        if (depth >= 4) {
            return new ExtractionResult(false, false);
        }

        ItemContainerContents contents = stack.getOrDefault(
                net.minecraft.core.component.DataComponents.CONTAINER,
                ItemContainerContents.EMPTY);
        int slots = contents.getSlots();
        if (slots <= 0) {
            return new ExtractionResult(false, false);
        }
        // The contents are copied into a mutable list so slots can be cleared before a new
        // component is built.
        NonNullList<ItemStack> items = NonNullList.withSize(slots, ItemStack.EMPTY);
        contents.copyInto(items);
        boolean changed = false;
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack nested = items.get(slot);
            ExtractionResult result = extractSoulbound(carrier, nested, data, depth + 1);
            if (result.removeOuter()) {
                items.set(slot, ItemStack.EMPTY);
                changed = true;
            } else if (result.changed()) {
                items.set(slot, nested);
                changed = true;
            }
        }
        // The component is replaced only when a slot changed, leaving untouched containers as they
        // were.
        if (changed) {
            stack.set(net.minecraft.core.component.DataComponents.CONTAINER,
                    ItemContainerContents.fromItems(items));
        }
        return new ExtractionResult(false, changed);
    }

    private static boolean queueIfSoulbound(ServerPlayer carrier, ItemStack stack,
            SoulboundArtifactData recovery) {
        if (stack.getItem() instanceof SoulboundArtifact markerArtifact) {
            // Canonical artifacts queue their own recovery and report whether the drop must be
            // removed.
            if (markerArtifact instanceof CanonicalSoulboundArtifact canonical) {
                return canonical.queueCanonicalRecovery(carrier, stack).removeDrop();
            }
            Optional<UUID> owner = markerArtifact.bindOrGetOwner(carrier, stack);
            // A stack with no owner, or one that fails the canonical check, is not queued and
            // drops normally.
            if (owner.isPresent()
                    && markerArtifact.isCanonical(carrier.level().getServer(), stack, owner.get())) {
                recovery.queue(owner.get(), stack);
                return true;
            }
            return false;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static void restore(ServerPlayer player, boolean notifyIfBlocked) {
        if (player.isDeadOrDying()) {
            return;
        }
        // The counts from the legendary and sect token restores are added in, so a single
        // recovered message covers all three sources.
        int restored = LegendaryArtifactService.restorePending(player) + SectTokenItem.restorePending(player);
        SoulboundArtifactData data = SoulboundArtifactData.get(player.level().getServer());
        // take empties the queue, so every entry not delivered and re-queued below leaves the
        // store here.
        List<ItemStack> pending = data.take(player.getUUID());
        if (pending.isEmpty()) {
            if (restored > 0) {
                player.sendSystemMessage(Component.translatable("message.martialarts.soulbound_recovered", restored));
            }
            return;
        }
        List<ItemStack> blocked = new ArrayList<>();
        for (ItemStack queued : pending) {
            // Stacks that are not soulbound are not re-queued.
            if (!(queued.getItem() instanceof SoulboundArtifact markerArtifact)) {
                continue;
            }
            boolean authorized = markerArtifact.bindOrGetOwner(player, queued)
                    .filter(player.getUUID()::equals)
                    .isPresent()
                    && markerArtifact.isCanonical(player.level().getServer(), queued, player.getUUID());
            // An entry is skipped, and not re-queued, when the player is not its authorized
            // canonical owner or already holds the same artifact anywhere in the inventory, ender
            // chest or accessory slots, including containers nested inside them.
            if (!authorized
                    || contains(player.getInventory(), queued, markerArtifact)
                    || contains(player.getEnderChestInventory(), queued, markerArtifact)
                    || contains(AccessorySlot.get(player), queued, markerArtifact)) {
                continue;
            }
            // Inventory.add shrinks the stack it is given, so it works on a copy and whatever
            // count is left over goes to the ender chest, whose addItem returns the remainder.
            ItemStack remainder = queued.copy();
            player.getInventory().add(remainder);
            if (!remainder.isEmpty()) {
                remainder = player.getEnderChestInventory().addItem(remainder);
            }
            if (remainder.isEmpty()) {
                restored++;
            } else {
                // Leftovers are collected and re-queued together after the loop.
                blocked.add(remainder.copy());
            }
        }
        if (!blocked.isEmpty()) {
            data.queueAll(player.getUUID(), blocked);
        }
        if (restored > 0) {
            player.sendSystemMessage(Component.translatable("message.martialarts.soulbound_recovered", restored));
        }
        // The waiting message is sent only from respawn and login, not from the periodic retry.
        if (notifyIfBlocked && !blocked.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.martialarts.soulbound_recovery_waiting"));
        }
    }

    private static boolean contains(Container container, ItemStack wanted,
            SoulboundArtifact markerArtifact) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (contains(stack, wanted, markerArtifact)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(ItemStack stack, ItemStack wanted,
            SoulboundArtifact markerArtifact) {
        return contains(stack, wanted, markerArtifact, 0);
    }

    /**
     * Uses the same depth limit as extraction: four container levels are opened and stacks at
     * depth 4 are checked but not opened.
     */
    private static boolean contains(ItemStack stack, ItemStack wanted,
            SoulboundArtifact markerArtifact, int depth) {
        if (markerArtifact.sameArtifact(wanted, stack)) {
            return true;
        }
        if (depth >= 4) {
            return false;
        }
        ItemContainerContents nested = stack.getOrDefault(
                net.minecraft.core.component.DataComponents.CONTAINER,
                ItemContainerContents.EMPTY);
        for (int inner = 0; inner < nested.getSlots(); inner++) {
            if (contains(nested.getStackInSlot(inner), wanted, markerArtifact, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * removeOuter: the stack itself was queued and must be removed; changed: its nested contents
     * were rewritten.
     */
    private record ExtractionResult(boolean removeOuter, boolean changed) {
    }

}
