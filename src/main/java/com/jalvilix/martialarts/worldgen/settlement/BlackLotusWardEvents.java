/*
 * Keeps the central eye of each Black Lotus ward site from being changed on the server. Breaking,
 * placing, fluid flow, bucket use, piston moves and explosions are cancelled or filtered when they
 * touch a position that BlackLotusWardService.isWardEye accepts for the site found there with a
 * zero-margin siteAt lookup. The protective handlers run at highest priority and skip events
 * already cancelled. Break, place and bucket blocks warn the acting server player, keyed by site.
 * A tick handler drives the service's periodic work every 10 game ticks, and the stop handler
 * clears the service's per-player state.
 */
package com.jalvilix.martialarts.worldgen.settlement;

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
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Preserves the ward-core block.
 */
@EventBusSubscriber(modid = "martialarts")
public final class BlackLotusWardEvents {
    /**
     * Shared by every seal warning; warn pairs it with the site id, so the status is tracked per
     * site rather than per block.
     */
    private static final PlayerFeedback.FeedbackKey SEAL_FEEDBACK = PlayerFeedback.key("black_lotus_ward", "seal");

    private BlackLotusWardEvents() {}

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // Overworld time gives one cadence for all dimensions; because only multiples of 10 reach
        // the service, its own "% 20" checks pass on every second call.
        if (event.getServer().overworld().getGameTime() % 10L == 0L)
            BlackLotusWardService.tick(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BreakBlockEvent event) {
        // Only breaks by a server-side player are inspected; any other break passes through
        // unchanged.
        if (event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) return;
        StructureReclaimData.Site site = BlackLotusWardService.siteAt(level, event.getPos(), 0);
        if (site != null && BlackLotusWardService.isWardEye(site, event.getPos())) {
            event.setCanceled(true);
            // The break is cancelled and the client is flagged for notification so the player's
            // view matches the kept block.
            event.setNotifyClient(true);
            warn(player, site);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Unlike onBreak, any entity's placement is blocked here; a warning is sent only when the
        // placer is a server player.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        StructureReclaimData.Site site = BlackLotusWardService.siteAt(level, event.getPos(), 0);
        if (site != null && BlackLotusWardService.isWardEye(site, event.getPos())) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) warn(player, site);
        }
    }

    /** Bed/double-plant placements arrive as a snapshot collection instead of the single-block event. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMultiPlace(BlockEvent.EntityMultiPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Finds a site for each replaced snapshot, then keeps the first site for which any
        // snapshot, not only the one that found it, lies in the eye. A bed whose foot is outside
        // the eye and whose head is inside is still caught. The result is null when nothing
        // matches.
        StructureReclaimData.Site site = event.getReplacedBlockSnapshots().stream()
                .map(snapshot -> BlackLotusWardService.siteAt(level, snapshot.getPos(), 0))
                .filter(candidate -> candidate != null)
                .filter(candidate -> event.getReplacedBlockSnapshots().stream()
                        .anyMatch(snapshot -> BlackLotusWardService.isWardEye(candidate, snapshot.getPos())))
                .findFirst()
                .orElse(null);
        if (site == null) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) warn(player, site);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Blocks the fluid change if either position the event reports lies in an eye.
        if (isWardEye(level, event.getPos()) || isWardEye(level, event.getLiquidPos())) event.setCanceled(true);
    }

    /** Buckets may not be used on the eye or on the block beside the clicked face. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getItemStack().getItem() instanceof BucketItem)) return;
        // A bucket fills or empties the neighbour on the clicked face; clicking the top face of a
        // block at y=64 tests y=65.
        BlockPos adjacent = event.getPos().relative(event.getHitVec().getDirection());
        // The clicked block is tested first, so when both are eyes the warning names the clicked
        // block's site.
        BlockPos protectedPos = isWardEye(level, event.getPos()) ? event.getPos()
                : isWardEye(level, adjacent) ? adjacent : null;
        if (protectedPos == null) return;
        event.setCanceled(true);
        // With FAIL as the result, the click ends here and the bucket does not act.
        event.setCancellationResult(InteractionResult.FAIL);
        StructureReclaimData.Site site = BlackLotusWardService.siteAt(level, protectedPos, 0);
        if (site != null) warn(player, site);
    }

    /** Pistons may not sit in or face the eye, nor destroy or push blocks into it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPiston(PistonEvent.Pre event) {
        if (event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)) return;
        // Covers the piston's own block and the block directly in front of its face.
        if (isWardEye(level, event.getPos()) || isWardEye(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        PistonStructureResolver resolver = event.getStructureHelper();
        // No resolver, or a move the resolver rejects, leaves the event as it is.
        if (resolver == null || !resolver.resolve()) return;
        // Pushed blocks are checked both where they stand and one step along the move direction,
        // where they would land.
        boolean touchesEye = resolver.getToDestroy().stream().anyMatch(pos -> isWardEye(level, pos))
                || resolver.getToPush().stream().anyMatch(pos -> isWardEye(level, pos)
                        || isWardEye(level, pos.relative(event.getPistonMoveType().isExtend
                                ? event.getDirection() : event.getDirection().getOpposite())));
        // A retract moves blocks against the piston's facing, which is why the landing check uses
        // the opposite direction: a piston facing east that pulls a block tests one step west of
        // that block.
        if (touchesEye) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Removing only eye positions lets the rest of the blast destroy blocks as usual while the
        // eye survives.
        event.getAffectedBlocks().removeIf(pos -> isWardEye(level, pos));
    }

    /**
     * Zero-margin lookup: a position is protected only inside a site's own bounds and inside its
     * eye.
     */
    private static boolean isWardEye(ServerLevel level, BlockPos pos) {
        StructureReclaimData.Site site = BlackLotusWardService.siteAt(level, pos, 0);
        return site != null && BlackLotusWardService.isWardEye(site, pos);
    }

    private static void warn(ServerPlayer player, StructureReclaimData.Site site) {
        // The message gets the service's formation mastery constant (1800) as its argument; the
        // site id keys the status.
        PlayerFeedback.status(player, SEAL_FEEDBACK, site.siteId(), PlayerFeedback.Priority.WARNING, Component.translatable(
                "message.martialarts.black_lotus_ward_seal_protected",
                BlackLotusWardService.AUTHORED_FORMATION_MASTERY));
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The service map is static, so clearing it keeps player state from carrying into the next
        // server started in the same process.
        BlackLotusWardService.clearRuntime();
    }
}
