/*
 * Server-side guards that cancel block breaking, block placing, right-clicks on block entities and
 * explosions where a sect-bound territory forbids them, leaving the rule checks to
 * SectBoundaryService. Every handler runs at highest priority and returns at once if an earlier
 * handler already cancelled the event or the level is not a ServerLevel. Players who are denied
 * get a rank warning through warnDenied. Placements by non-player entities and explosions are
 * blocked without any message.
 */
package com.jalvilix.martialarts.sect;

import com.jalvilix.martialarts.block.entity.SectExchangeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Server-authoritative interaction boundary for sect-owned core formations.
 */
@EventBusSubscriber(modid = "martialarts")
public final class SectBoundaryEvents {
    private SectBoundaryEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BreakBlockEvent event) {
        if (event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel)
                || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Sect exchange blocks use their own management check before the territory rule. The early
        // return keeps a refused player from also getting a boundary warning for the same break.
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof SectExchangeBlockEntity exchange
                && !exchange.canManage(player)) {
            event.setCanceled(true);
            event.setNotifyClient(true);
            player.sendSystemMessage(
                    Component.translatable("message.martialarts.sect_exchange.break_denied"));
            return;
        }
        // BUILD access needs at least the outer-disciple rank, or the core's entry rank if that is
        // higher (see requiredRank).
        SectBoundaryService.denyingBoundary(player, event.getPos(), SectBoundaryService.AccessKind.BUILD)
                .ifPresent(core -> {
                    event.setCanceled(true);
                    event.setNotifyClient(true);
                    SectBoundaryService.warnDenied(
                            core, player, SectBoundaryService.AccessKind.BUILD);
                });
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        // A player placement is judged by rank. Any other entity has no rank to check, so any
        // sect-bound territory around the position cancels its placement outright.
        if (event.getEntity() instanceof ServerPlayer player) {
            SectBoundaryService.denyingBoundary(player, event.getPos(), SectBoundaryService.AccessKind.BUILD)
                    .ifPresent(core -> {
                        event.setCanceled(true);
                        SectBoundaryService.warnDenied(core, player, SectBoundaryService.AccessKind.BUILD);
                    });
        } else if (!SectBoundaryService.boundariesContaining(level, event.getPos()).isEmpty()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Right-clicks on blocks without a block entity are never checked, so plain blocks inside
        // a territory stay usable.
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)
                || level.getBlockEntity(event.getPos()) == null) {
            return;
        }
        // Exchange blocks are skipped here so that they are not blocked by the USE rank check.
        if (level.getBlockEntity(event.getPos()) instanceof com.jalvilix.martialarts.block.entity
                .SectExchangeBlockEntity) {
            return;
        }
        // USE access needs at least the inner-disciple rank, or the core's entry rank if that is
        // higher.
        SectBoundaryService.denyingBoundary(player, event.getPos(), SectBoundaryService.AccessKind.USE)
                .ifPresent(core -> {
                    event.setCanceled(true);
                    SectBoundaryService.warnDenied(core, player, SectBoundaryService.AccessKind.USE);
                });
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionStart(ExplosionEvent.Start event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // An explosion centred inside a territory is cancelled before it starts.
        if (SectBoundaryService.isProtected(level, BlockPos.containing(event.getExplosion().center()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // An explosion centred outside still goes off, but blocks and entities (by their block
        // position) inside any sect-bound territory are removed from its effect.
        event.getAffectedBlocks().removeIf(pos -> SectBoundaryService.isProtected(level, pos));
        event.getAffectedEntities()
                .removeIf(entity -> SectBoundaryService.isProtected(level, entity.blockPosition()));
    }
}
