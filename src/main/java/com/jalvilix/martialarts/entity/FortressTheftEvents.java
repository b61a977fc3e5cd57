/*
 * Detects players raiding chests, trapped chests and barrels inside structures tagged as bandit
 * fortresses, and alerts the bandits who can see it. Opening a container is confirmed in two
 * steps: a right-click stores a pending open for that player, and the following container-open
 * event counts only if it comes in the same level and game tick, within 8 blocks, with a
 * chest-type menu. Breaking such a container alerts at once. Alerting picks living
 * EvilMartialArtistEntity bandits near the container who belong to the same fortress and have line
 * of sight to the thief.
 */
package com.jalvilix.martialarts.entity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

@EventBusSubscriber(modid = "martialarts")
public final class FortressTheftEvents {
    /**
     * Used both to inflate the search box and as a true sphere check, compared squared (24 * 24 =
     * 576).
     */
    public static final double WITNESS_RADIUS = 24.0D;

    private static final TagKey<Structure> BANDIT_FORTRESSES = TagKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("martialarts", "bandit_fortresses"));
    /**
     * Holds at most one pending open per player; weak keys let entries for players that are gone
     * be dropped without explicit cleanup.
     */
    private static final Map<ServerPlayer, PendingOpen> PENDING_OPENS = new WeakHashMap<>();

    private FortressTheftEvents() {
    }

    /**
     * Lowest priority runs after other handlers, so a cancel or a denied block use from them is
     * already visible here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onContainerInteraction(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Clears any stale entry first, so a click that fails the checks below can never let an
        // earlier click confirm a later open.
        PENDING_OPENS.remove(player);
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND || player.isSpectator()) {
            return;
        }

        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        // A use-block result of FALSE means the block will not be used, so no container can open
        // from this click.
        if (!isRaidContainer(state) || !isInsideFortress(level, pos) || event.getUseBlock().isFalse()) {
            return;
        }
        // Sneaking with an item in hand normally uses the item instead of opening the container.
        boolean hasHeldItem = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // Both hands must bypass, since an item in either hand can take the use instead of the
        // block.
        boolean bypassesSneakSuppression = player.getMainHandItem().doesSneakBypassUse(level, pos, player)
                && player.getOffhandItem().doesSneakBypassUse(level, pos, player);
        // Only the DEFAULT result defers to the sneak rule; an explicit TRUE forces block use even
        // while sneaking.
        if (event.getUseBlock().isDefault() && player.isSecondaryUseActive() && hasHeldItem && !bypassesSneakSuppression) {
            return;
        }

        // Stores an immutable copy of the position and the current tick, which the open handler
        // matches exactly.
        PENDING_OPENS.put(player, new PendingOpen(level, pos.immutable(), level.getGameTime()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onContainerOpened(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Removing consumes the pending entry whatever the outcome, so one click confirms at most
        // one open.
        PendingOpen pending = PENDING_OPENS.remove(player);
        // The opened menu must be the player's current menu and a ChestMenu; other menus from the
        // same tick are ignored.
        if (pending == null || event.getContainer() != player.containerMenu
                || !(event.getContainer() instanceof ChestMenu)) {
            return;
        }
        // Same level, same game tick as the click, and within 8 blocks of the block centre (64 is
        // 8 squared).
        if (!(player.level() instanceof ServerLevel level)
                || level != pending.level()
                || level.getGameTime() != pending.gameTime()
                || player.distanceToSqr(Vec3.atCenterOf(pending.pos())) > 64.0D) {
            return;
        }

        // Rechecks the block and fortress, since the block at the stored position may have changed
        // since the click.
        BlockState state = level.getBlockState(pending.pos());
        if (isRaidContainer(state) && isInsideFortress(level, pending.pos())) {
            alertWitnesses(level, player, pending.pos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onContainerBroken(BreakBlockEvent event) {
        // A cancelled break, a spectator or any other block type is not reported.
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player) || player.isSpectator()
                || !isRaidContainer(event.getState())) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel level && isInsideFortress(level, event.getPos())) {
            alertWitnesses(level, player, event.getPos());
        }
    }

    private static boolean isRaidContainer(BlockState state) {
        return state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.BARREL);
    }

    private static boolean isInsideFortress(ServerLevel level, BlockPos pos) {
        // Valid only when some piece of a tagged fortress covers this exact position.
        return fortressAt(level, pos).isValid();
    }

    private static StructureStart fortressAt(ServerLevel level, BlockPos pos) {
        return level.structureManager().getStructureWithPieceAt(pos, BANDIT_FORTRESSES);
    }

    private static void alertWitnesses(ServerLevel level, ServerPlayer thief, BlockPos theftPos) {
        // Takes the specific fortress start so witnesses are matched to this fortress, not to any
        // tagged one.
        StructureStart fortress = fortressAt(level, theftPos);
        if (!fortress.isValid()) {
            return;
        }

        Vec3 center = Vec3.atCenterOf(theftPos);
        double radiusSqr = WITNESS_RADIUS * WITNESS_RADIUS;
        // The box is a coarse cube around the block; the filter then trims it to the sphere.
        AABB area = new AABB(theftPos).inflate(WITNESS_RADIUS);
        // Bandits are judged by their home position when they have one, otherwise by their current
        // block, so a bandit homed in this fortress still counts while standing outside it; line
        // of sight is checked last.
        for (EvilMartialArtistEntity bandit : level.getEntitiesOfClass(
                EvilMartialArtistEntity.class,
                area,
                candidate -> candidate.isAlive()
                        && candidate.distanceToSqr(center) <= radiusSqr
                        && level.structureManager().structureHasPieceAt(
                                candidate.hasHome() ? candidate.getHomePosition() : candidate.blockPosition(), fortress)
                        && candidate.hasLineOfSight(thief))) {
            bandit.witnessFortressTheft(thief, theftPos);
        }
    }

    /**
     * Snapshot of one right-click, compared against the open event's level, tick and distance.
     */
    private record PendingOpen(ServerLevel level, BlockPos pos, long gameTime) {
    }
}
