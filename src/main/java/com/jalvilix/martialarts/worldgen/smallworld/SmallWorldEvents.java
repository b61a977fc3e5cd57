/*
 * Seals small-world dimensions through NeoForge event handlers. Dimension travel into or out of a
 * small world is cancelled unless SmallWorldService grants a scoped permit or a teleport command
 * left a permit in the same game tick. Shrine and resource-node positions are guarded against
 * breaking, placing, fluids, pistons and explosions, and portals, spawn setting and sleeping are
 * refused inside small worlds. Two static maps pass moderation state in a fixed order:
 * onModerationTeleport stores a permit, onDimensionTravel consumes it and records a completed
 * exit, and onPlayerTick then calls acceptModerationExit.
 */
package com.jalvilix.martialarts.worldgen.smallworld;

import com.jalvilix.martialarts.core.PlayerFeedback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class SmallWorldEvents {
    /**
     * Holds the destination and the overworld game time at which the permit was granted. The
     * permit only matches travel to that same destination in that same tick.
     */
    private record ModerationPermit(ResourceKey<Level> destination, long gameTime) {
    }

    /**
     * A cross-dimension teleport command grants a permit valid only for the same game tick,
     * letting the matching dimension travel through the seal.
     */
    private static final Map<UUID, ModerationPermit> MODERATION_PERMITS = new HashMap<>();
    /**
     * Maps a player UUID to the overworld game time at which a permitted exit from a small world
     * passed onDimensionTravel. onPlayerTick reads each entry.
     */
    private static final Map<UUID, Long> COMPLETED_MODERATION_EXITS = new HashMap<>();

    private SmallWorldEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        SmallWorldService.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Throttle safety probes; permit cleanup is harmless to run every few ticks.
        if (player.tickCount % 5 != 0) return;

        long now = player.level().getServer().overworld().getGameTime();
        // Removing the entry first means each recorded exit is handled at most once.
        // acceptModerationExit runs only within six ticks of the exit and only if the player is no
        // longer in a small world. Otherwise the entry is simply discarded.
        Long authorizedExitAt = COMPLETED_MODERATION_EXITS.remove(player.getUUID());
        if (authorizedExitAt != null && now - authorizedExitAt <= 6L
                && !SmallWorldType.isSmallWorld(player.level().dimension())) {
            SmallWorldService.acceptModerationExit(player);
        }
        // Clears stale entries left by players who did not reach the block above, such as players
        // who logged out. Permits expire once the tick they were granted for has passed, and exits
        // expire after six ticks.
        MODERATION_PERMITS.entrySet().removeIf(entry -> entry.getValue().gameTime() < now);
        COMPLETED_MODERATION_EXITS.entrySet().removeIf(entry -> entry.getValue() + 6L < now);

        // Runs the service's per-player checks after moderation state has been settled.
        SmallWorldService.enforcePlayer(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDimensionTravel(EntityTravelToDimensionEvent event) {
        Entity traveler = event.getEntity();
        ResourceKey<Level> source = traveler.level().dimension();
        ResourceKey<Level> destination = event.getDimension();
        // Travel within one dimension, or between two dimensions that are not small worlds, is
        // left alone.
        if (source.equals(destination)
                || (!SmallWorldType.isSmallWorld(source) && !SmallWorldType.isSmallWorld(destination))) return;

        if (!(traveler instanceof ServerPlayer player)) {
            // Non-player entities never cross into or out of a small world.
            event.setCanceled(true);
            // The portal cooldown keeps the entity from retrying the crossing through the portal
            // on the next ticks.
            traveler.setPortalCooldown();
            return;
        }
        // Dying or removed players are let through without cancelling the event.
        if (player.isDeadOrDying() || player.isRemoved()) return;
        if (SmallWorldService.hasScopedTravelPermit(player, destination)) return;

        // The permit is removed even when it does not match, so it can be used only once. It
        // applies only when both its game tick and its destination match this travel.
        ModerationPermit moderation = MODERATION_PERMITS.remove(player.getUUID());
        long now = player.level().getServer().overworld().getGameTime();
        if (moderation != null && moderation.gameTime() == now && moderation.destination().equals(destination)) {
            // Only a move from a small world to an outside dimension records a completed exit.
            // Entering a small world under a permit records nothing.
            if (SmallWorldType.isSmallWorld(source) && !SmallWorldType.isSmallWorld(destination)) {
                COMPLETED_MODERATION_EXITS.put(player.getUUID(), now);
            }
            return;
        }
        // Without any permit, the travel is cancelled, the player gets a portal cooldown, and a
        // sealed-dimension warning is shown.
        event.setCanceled(true);
        player.setPortalCooldown();
        PlayerFeedback.status(player, PlayerFeedback.key("small_world", "dimension_sealed"),
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.small_world_dimension_sealed"));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onModerationTeleport(EntityTeleportEvent.TeleportCommand event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        ResourceKey<Level> source = player.level().dimension();
        ResourceKey<Level> destination = event.getTargetLevel().dimension();
        if (source.equals(destination)
                || (!SmallWorldType.isSmallWorld(source) && !SmallWorldType.isSmallWorld(destination))
                || SmallWorldService.hasScopedTravelPermit(player, destination)) return;
        MODERATION_PERMITS.put(player.getUUID(), new ModerationPermit(
                destination, player.level().getServer().overworld().getGameTime()));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Pending rewards are claimed before enforcePlayer runs its checks on the player who just
        // logged in.
        if (event.getEntity() instanceof ServerPlayer player) {
            SmallWorldService.claimPendingRewards(player);
            SmallWorldService.enforcePlayer(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SmallWorldService.onPlayerDeath(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrialDrops(LivingDropsEvent event) {
        // Trial echo entities drop no items.
        if (SmallWorldService.isTrialEcho(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrialExperience(LivingExperienceDropEvent event) {
        // For trial echoes, experience is set to zero and the drop event is also cancelled.
        if (SmallWorldService.isTrialEcho(event.getEntity())) {
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BreakBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only protected positions block breaking. Resource-node positions can still be broken
        // here.
        if (SmallWorldService.isProtectedPosition(level, event.getPos())) {
            event.setCanceled(true);
            event.setNotifyClient(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Placement is refused on protected positions and also on resource-node positions.
        if (SmallWorldService.isProtectedPosition(level, event.getPos())
                || SmallWorldService.isResourceNodePosition(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Checks both the position being changed and the liquid's own position.
        if (SmallWorldService.isProtectedPosition(level, event.getPos())
                || SmallWorldService.isResourceNodePosition(level, event.getPos())
                || SmallWorldService.isProtectedPosition(level, event.getLiquidPos())
                || SmallWorldService.isResourceNodePosition(level, event.getLiquidPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !SmallWorldType.isSmallWorld(level.dimension())) return;
        // Check the two base positions before resolving the full piston structure.
        if (SmallWorldService.isProtectedPosition(level, event.getPos())
                || SmallWorldService.isProtectedPosition(level, event.getFaceOffsetPos())
                || SmallWorldService.isResourceNodePosition(level, event.getPos())
                || SmallWorldService.isResourceNodePosition(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }

        PistonStructureResolver resolver = event.getStructureHelper();
        // If there is no resolver or resolving fails, the event is not cancelled.
        if (resolver == null || !resolver.resolve()) return;
        // Retraction pulls blocks against the piston's facing, so the opposite direction is used
        // as their target offset.
        Direction moveDirection = event.getPistonMoveType().isExtend
                ? event.getDirection() : event.getDirection().getOpposite();
        boolean touchesShrine = resolver.getToDestroy().stream()
                .anyMatch(pos -> SmallWorldService.isProtectedPosition(level, pos)
                || SmallWorldService.isResourceNodePosition(level, pos))
                || resolver.getToPush().stream().anyMatch(pos -> SmallWorldService.isProtectedPosition(level, pos)
                || SmallWorldService.isResourceNodePosition(level, pos)
                || SmallWorldService.isProtectedPosition(level, pos.relative(moveDirection))
                || SmallWorldService.isResourceNodePosition(level, pos.relative(moveDirection)));
        if (touchesShrine) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPortalSpawn(BlockEvent.PortalSpawnEvent event) {
        // Nether portals cannot form inside a small world.
        if (event.getLevel() instanceof ServerLevel level && SmallWorldType.isSmallWorld(level.dimension())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !SmallWorldType.isSmallWorld(level.dimension())) return;
        // The explosion still happens, but protected positions are removed from its block list.
        // Resource nodes are not removed from that list.
        event.getAffectedBlocks().removeIf(pos -> SmallWorldService.isProtectedPosition(level, pos));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        // Any spawn point in a small world is cancelled, and a player also gets a warning.
        if (!SmallWorldType.isSmallWorld(event.getSpawnLevel())) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerFeedback.status(player, PlayerFeedback.key("small_world", "spawn_forbidden"),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.small_world_spawn_forbidden"));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSleep(CanPlayerSleepEvent event) {
        if (SmallWorldType.isSmallWorld(event.getEntity().level().dimension())) {
            // Setting a problem makes the bed refuse sleep inside a small world.
            event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // "escape" needs a player source and works only from inside a small world; it calls
        // returnPlayer with false. "rescue" needs gamemaster permission. Its target must be in a
        // small world or have a recorded origin, and it calls returnPlayer with true. A successful
        // rescue is also broadcast to operators.
        event.getDispatcher().register(Commands.literal("smallworld")
                .then(Commands.literal("escape").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    if (!SmallWorldType.isSmallWorld(player.level().dimension())) {
                        context.getSource().sendFailure(Component.translatable("message.martialarts.small_world_escape_outside"));
                        return 0;
                    }
                    return SmallWorldService.returnPlayer(player, false) ? 1 : 0;
                }))
                .then(Commands.literal("rescue")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                            ServerPlayer target = EntityArgument.getPlayer(context, "player");
                            if (!SmallWorldType.isSmallWorld(target.level().dimension())
                                    && !SmallWorldService.hasRecordedOrigin(target)) {
                                context.getSource().sendFailure(Component.translatable(
                                        "message.martialarts.small_world_rescue_outside", target.getName()));
                                return 0;
                            }
                            boolean rescued = SmallWorldService.returnPlayer(target, true);
                            if (rescued) context.getSource().sendSuccess(
                                    () -> Component.translatable("message.martialarts.small_world_rescued",
                                            target.getName()), true);
                            return rescued ? 1 : 0;
                        }))));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they outlive a server that stops while the JVM keeps running.
        // Clearing them keeps old permits and exits from reaching the next server started in the
        // same process.
        MODERATION_PERMITS.clear();
        COMPLETED_MODERATION_EXITS.clear();
        SmallWorldService.clearRuntime();
    }
}
