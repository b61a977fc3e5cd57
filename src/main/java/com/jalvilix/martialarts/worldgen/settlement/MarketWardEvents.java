/*
 * Guards market ward sites and feeds events to MarketWardService. Server ticks are forwarded every
 * tenth tick, player-caused damage is recorded as violence, and a dying player's wanted state is
 * cleared. Block breaks, placements, fluid flow, bucket use, pistons and explosions that would
 * alter a ward's eye, core or protected blocks are cancelled or trimmed. Every guard resolves
 * positions with MarketWardService.siteAt(level, pos, 0) before asking the service what kind of
 * ward block a position is. The guards run at HIGHEST priority so they cancel before normal
 * listeners, while the death handler runs at LOWEST so it sees the final cancel state.
 */
package com.jalvilix.martialarts.worldgen.settlement;

import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class MarketWardEvents {
    /**
     * One feedback key serves every warning here; the site id sent with it separates messages for
     * different sites.
     */
    private static final PlayerFeedback.FeedbackKey CORE_FEEDBACK =
            PlayerFeedback.key("market_ward", "core");

    private MarketWardEvents() {
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // The overworld clock drives the cadence, so the service runs at game times 10, 20, 30 and
        // so on, whichever dimensions are loaded.
        if (event.getServer().overworld().getGameTime() % 10L == 0L) {
            MarketWardService.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Damage that was fully absorbed or reduced to zero is not treated as violence.
        if (event.getInflictedDamage() <= 0.0f) {
            return;
        }
        // The damage source is resolved to a responsible player through OwnedCompanions; if none
        // is found, nothing is recorded.
        OwnedCompanions.responsiblePlayer(event.getSource())
                .ifPresent(attacker -> MarketWardService.recordViolence(attacker, event.getEntity()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // At LOWEST priority a cancelled death means the player survived, so their wanted state
        // must stay.
        if (event.isCanceled()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            MarketWardData.get(player.level().getServer())
                    .clearWanted(player.getUUID(), player.level().getGameTime());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BreakBlockEvent event) {
        // Only a real player breaking blocks on the server is checked; anything else passes
        // through untouched.
        if (event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        StructureReclaimData.Site site = MarketWardService.siteAt(level, event.getPos(), 0);
        // Breaking uses the wider protected-block test, not just the eye test used for placement.
        if (site == null || !MarketWardService.isWardProtectedBlock(site, event.getPos())) {
            return;
        }
        event.setCanceled(true);
        // Asking for a client notification resends the block so the player's client does not keep
        // showing it as broken.
        event.setNotifyClient(true);
        PlayerFeedback.status(player, CORE_FEEDBACK, site.siteId(),
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.market_ward_core_protected",
                        1600));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        StructureReclaimData.Site site = MarketWardService.siteAt(level, event.getPos(), 0);
        // Only eye positions block placement; any placing entity is stopped, but only players get
        // a warning.
        if (site == null || !MarketWardService.isWardEye(site, event.getPos())) {
            return;
        }
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            warnProtected(player, site);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMultiPlace(BlockEvent.EntityMultiPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Each snapshot's site is tested against every snapshot position. For example, a two-block
        // placement whose first block lies in site S and whose second block is S's eye yields S
        // and is cancelled.
        StructureReclaimData.Site site = event.getReplacedBlockSnapshots().stream()
                .map(snapshot -> MarketWardService.siteAt(level, snapshot.getPos(), 0))
                .filter(candidate -> candidate != null)
                .filter(candidate -> event.getReplacedBlockSnapshots().stream()
                        .anyMatch(snapshot -> MarketWardService.isWardEye(candidate, snapshot.getPos())))
                .findFirst()
                .orElse(null);
        if (site == null) {
            return;
        }
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            warnProtected(player, site);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        StructureReclaimData.Site destinationSite =
                MarketWardService.siteAt(level, event.getPos(), 0);
        StructureReclaimData.Site liquidSite =
                MarketWardService.siteAt(level, event.getLiquidPos(), 0);
        // Since && binds tighter than ||, flow is cancelled if the destination is an eye of its
        // site or the source liquid sits on an eye of its site.
        if (destinationSite != null && MarketWardService.isWardEye(destinationSite, event.getPos())
                || liquidSite != null && MarketWardService.isWardEye(liquidSite, event.getLiquidPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // The block on the clicked face is where a bucket would empty or pick up fluid, so it is
        // checked as well as the clicked block.
        BlockPos adjacent = event.getPos().relative(event.getHitVec().getDirection());
        if (event.getItemStack().getItem() instanceof BucketItem
                && (isWardEye(level, event.getPos()) || isWardEye(level, adjacent))) {
            event.setCanceled(true);
            // FAIL as the cancellation result makes the interaction count as failed rather than
            // passing on to other handling.
            event.setCancellationResult(InteractionResult.FAIL);
            // When both positions are eyes, the clicked block is the one reported.
            BlockPos protectedPos = isWardEye(level, event.getPos()) ? event.getPos() : adjacent;
            StructureReclaimData.Site bucketSite = MarketWardService.siteAt(level, protectedPos, 0);
            if (bucketSite != null) {
                warnProtected(player, bucketSite);
            }
            return;
        }

        StructureReclaimData.Site site = MarketWardService.siteAt(level, event.getPos(), 0);
        // Right-clicks without a bucket are blocked only on the ward core.
        if (site == null || !MarketWardService.isWardCore(site, event.getPos())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        warnProtected(player, site);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPiston(PistonEvent.Pre event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The piston's own block and the block directly in front of its face are checked before
        // any resolving.
        if (isWardEye(level, event.getPos()) || isWardEye(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        // Cancel if any block the piston would destroy or move sits on, or lands on, a ward eye.
        PistonStructureResolver resolver = event.getStructureHelper();
        // If the structure cannot be resolved, nothing will move, so there is nothing further to
        // check.
        if (resolver == null || !resolver.resolve()) {
            return;
        }
        // Pushed blocks are checked where they are and one step along their travel. Retracting
        // pulls opposite to the facing, so a block at x=5 pulled by a piston facing east lands at
        // x=4.
        boolean touchesEye = resolver.getToDestroy().stream()
                .anyMatch(pos -> isWardEye(level, pos))
                || resolver.getToPush().stream()
                .anyMatch(pos -> isWardEye(level, pos)
                        || isWardEye(level, pos.relative(event.getPistonMoveType().isExtend
                                ? event.getDirection() : event.getDirection().getOpposite())));
        if (touchesEye) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The explosion itself goes ahead; only positions inside a site that count as protected
        // blocks are removed from the blast list.
        event.getAffectedBlocks().removeIf(pos -> {
            StructureReclaimData.Site site = MarketWardService.siteAt(level, pos, 0);
            return site != null && MarketWardService.isWardProtectedBlock(site, pos);
        });
    }

    /**
     * Resolves the site for a single position and tests it for an eye in one call, for handlers
     * that only have a position.
     */
    private static boolean isWardEye(ServerLevel level, BlockPos pos) {
        StructureReclaimData.Site site = MarketWardService.siteAt(level, pos, 0);
        return site != null && MarketWardService.isWardEye(site, pos);
    }

    /**
     * Sends the same protected-ward warning as the break handler, keyed to the site so it reuses
     * that site's status slot.
     */
    private static void warnProtected(ServerPlayer player, StructureReclaimData.Site site) {
        PlayerFeedback.status(player, CORE_FEEDBACK, site.siteId(),
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.market_ward_core_protected",
                        1600));
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Runtime state is dropped on stop so a later server started in the same process begins
        // without it.
        MarketWardService.clearRuntime();
    }
}
