/*
 * Runs the server-side rules for the pagoda artifact: it keeps players sealed inside the pagoda
 * dimension, turns breaking a placed pagoda into an owner-only pickup, buffs owners inside their
 * own cell, and advances refinement when a meditating non-owner holds someone else's pagoda. A
 * teleport-command hook records a permit in a map keyed by player UUID, and the highest-priority
 * travel handler consumes it; the per-tick handler also clears old permits. Persistent state comes
 * from PagodaData, fetched from the server in each handler. The "pagoda escape" and "pagoda
 * rescue" commands both end in PagodaService.emergencyExit.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.SevenStoryPagodaBlock;
import com.jalvilix.martialarts.block.entity.SevenStoryPagodaBlockEntity;
import com.jalvilix.martialarts.core.Cultivation;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SevenStoryPagodaItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class PagodaEvents {
    /**
     * Records where a teleport command sent the player and the overworld game time when it did so;
     * the travel handler accepts it only if the times are equal.
     */
    private record ModerationTravelPermit(ResourceKey<Level> destination, long gameTime) {
    }

    /**
     * Entries are removed when the travel handler consumes them, when the tick handler finds them
     * older than the current game time, or when the player is outside the pagoda level.
     */
    private static final Map<UUID, ModerationTravelPermit> MODERATION_TRAVEL_PERMITS = new HashMap<>();
    private static final PlayerFeedback.FeedbackKey CONTAINMENT_FEEDBACK = PlayerFeedback.key("pagoda", "containment");
    private static final PlayerFeedback.FeedbackKey PICKUP_FEEDBACK = PlayerFeedback.key("pagoda", "pickup");
    private static final PlayerFeedback.FeedbackKey REFINEMENT_STATE_FEEDBACK = PlayerFeedback.key("pagoda", "refinement_state");
    private static final PlayerFeedback.FeedbackKey REFINEMENT_PROGRESS_FEEDBACK = PlayerFeedback.key("pagoda", "refinement_progress");

    private PagodaEvents() {
    }

    /**
     * Highest priority lets containment decide before other listeners see the event. Only travel
     * out of the pagoda level to some other dimension is considered.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTravelToDimension(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.level().dimension().equals(PagodaService.PAGODA_LEVEL)
                || event.getDimension().equals(PagodaService.PAGODA_LEVEL)) {
            return;
        }

        // Dead, removed or spectating players, and holders of a scoped permit from PagodaService,
        // may leave.
        if (player.isDeadOrDying() || player.isRemoved() || player.isSpectator()
                || PagodaService.hasScopedTravelPermit(player, event.getDimension())) {
            return;
        }

        // A moderation teleport is only honoured within the same game tick it was issued.
        ModerationTravelPermit moderation = MODERATION_TRAVEL_PERMITS.remove(player.getUUID());
        // The permit is removed even when it does not match, so one command allows at most one
        // attempt: issued at game time 500 for the overworld, travel at 500 to the overworld
        // passes, while travel at 501 is cancelled.
        long now = player.level().getServer().overworld().getGameTime();
        if (moderation != null && moderation.gameTime() == now
                && moderation.destination().equals(event.getDimension())) {
            return;
        }

        event.setCanceled(true);
        // The portal cooldown keeps a portal from retrying the blocked travel on every following
        // tick.
        player.setPortalCooldown();
        PlayerFeedback.status(
                player,
                CONTAINMENT_FEEDBACK,
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.pagoda_dimension_sealed")
        );
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onModerationTeleport(EntityTeleportEvent.TeleportCommand event) {
        // Lowest priority plus the cancelled check means a permit is stored only for commands that
        // no other listener vetoed, and only for moves out of the pagoda level.
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !player.level().dimension().equals(PagodaService.PAGODA_LEVEL)
                || event.getTargetLevel().dimension().equals(PagodaService.PAGODA_LEVEL)) {
            return;
        }

        MODERATION_TRAVEL_PERMITS.put(
                player.getUUID(),
                new ModerationTravelPermit(event.getTargetLevel().dimension(), player.level().getServer().overworld().getGameTime())
        );
    }

    /**
     * Lowest priority so other listeners may cancel first; a pagoda block is never broken by the
     * normal path, it is removed by hand below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPagodaBroken(BreakBlockEvent event) {
        if (!event.getState().is(ModBlocks.SEVEN_STORY_PAGODA.get())) {
            return;
        }
        if (event.isCanceled()) {
            return;
        }
        // Cancelling happens before the checks below, so a failed check leaves the block in place,
        // and setNotifyClient resends it to the client.
        event.setCanceled(true);
        event.setNotifyClient(true);
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)
                || !(level.getBlockEntity(event.getPos()) instanceof SevenStoryPagodaBlockEntity pagoda)) {
            return;
        }

        PagodaData data = PagodaData.get(level.getServer());
        PagodaData.ArtifactRecord record = data.artifact(pagoda.artifactId());
        if (!SevenStoryPagodaBlock.validExterior(level, event.getPos(), pagoda, record)
                || !record.isOwner(player.getUUID())) {
            // Without an artifact record, the owner name comes from the block entity instead.
            String ownerName = record == null ? pagoda.ownerName() : record.ownerName();
            PlayerFeedback.status(
                    player,
                    PICKUP_FEEDBACK,
                    "not_owner:" + ownerName,
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_not_owner", ownerName)
            );
            return;
        }

        // The record is sealed before the block is removed; if setBlock fails, the record from
        // before sealing is restored so the saved data and the world agree.
        PagodaData.ArtifactRecord sealed = data.seal(pagoda.artifactId(), level.getServer().overworld().getGameTime());
        if (!level.setBlock(event.getPos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
            data.restore(pagoda.artifactId(), record);
            PlayerFeedback.status(
                    player,
                    PICKUP_FEEDBACK,
                    "mutation_failed",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_pickup_failed")
            );
            return;
        }

        // The item is built from the sealed record and dropped at the player when the inventory is
        // full.
        ItemStack item = pagoda.createItem(sealed);
        if (!player.getInventory().add(item)) {
            player.drop(item, false);
        }
        level.playSound(null, event.getPos(), SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.BLOCKS, 0.8F, 0.75F);
        player.sendSystemMessage(Component.translatable("message.martialarts.pagoda_sealed_pickup"));
    }

    /**
     * Runs after each player tick. Inside the pagoda level it prunes permits, enforces the cell
     * every 5 ticks and applies sanctuary every 20; elsewhere it drops any permit and ends
     * occupancy. Refinement follows for both cases.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PagodaData data = PagodaData.get(player.level().getServer());

        if (player.level().dimension().equals(PagodaService.PAGODA_LEVEL)) {
            ModerationTravelPermit permit = MODERATION_TRAVEL_PERMITS.get(player.getUUID());
            // A permit from an earlier game time is stale; one from the current time stays for the
            // travel event that follows it.
            if (permit != null && permit.gameTime() < player.level().getServer().overworld().getGameTime()) {
                MODERATION_TRAVEL_PERMITS.remove(player.getUUID());
            }
            if (player.tickCount % 5 == 0) {
                PagodaService.enforceCell(player);
            }
            if (player.tickCount % 20 == 0) {
                applyOwnerSanctuary(player, data);
            }
        } else {
            MODERATION_TRAVEL_PERMITS.remove(player.getUUID());
            if (data.occupant(player.getUUID()).isPresent()) {
                data.leave(player.getUUID());
            }
        }

        // Refinement needs all of these: meditation, a pagoda in the main hand with both identity
        // ids set, an unplaced record that still has an owner, and a holder who is not that owner.
        if (!Cultivation.isMeditating(player)) {
            return;
        }

        ItemStack held = player.getMainHandItem();
        if (!held.is(ModItems.SEVEN_STORY_PAGODA.get())) {
            return;
        }
        SevenStoryPagodaItem.Identity identity = SevenStoryPagodaItem.identity(held);
        if (identity.artifactId().isEmpty() || identity.ownerId().isEmpty()) {
            return;
        }

        PagodaData.ArtifactRecord record = data.artifact(identity.artifactId());
        if (record == null || record.placed() || record.ownerId().isEmpty() || record.isOwner(player.getUUID())) {
            return;
        }
        // A held copy that differs from the canonical record cannot progress; the warning repeats
        // every 100 ticks rather than every tick.
        if (!PagodaService.matchesCanonical(held, record)) {
            if (player.tickCount % 100 == 0) {
                PlayerFeedback.status(
                        player,
                        REFINEMENT_STATE_FEEDBACK,
                        "stale_copy",
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.pagoda_stale_copy")
                );
            }
            return;
        }

        long now = player.level().getServer().overworld().getGameTime();
        // A negative result means refinement is locked, zero means no progress this tick, and a
        // positive value is the accumulated tick count.
        int ticks = data.advanceRefinement(identity.artifactId(), player.getUUID(), identity.revision(), now);
        if (ticks < 0) {
            if (player.tickCount % 100 == 0) {
                PlayerFeedback.status(
                        player,
                        REFINEMENT_STATE_FEEDBACK,
                        "locked",
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.pagoda_refinement_locked")
                );
            }
            return;
        }
        if (ticks <= 0) {
            return;
        }

        // At 72000 ticks the record is expected to have lost its owner; only then is the held
        // item's identity rewritten from it and completion announced.
        if (ticks >= 72000) {
            PagodaData.ArtifactRecord erased = data.artifact(identity.artifactId());
            if (erased != null && erased.ownerId().isEmpty()) {
                SevenStoryPagodaItem.writeIdentity(held, identity.artifactId(), erased);
                player.sendSystemMessage(Component.translatable("message.martialarts.pagoda_refinement_complete"));
                player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 0.65F);
            }
        } else if (ticks == 1 || ticks % 1200 == 0) {
            // Progress is reported on the first tick and every 1200 ticks; at 36000 ticks this
            // gives 36000 * 100 / 72000 = 50 percent and 36000 / 1200 = 30 of 60 steps.
            PlayerFeedback.status(
                    player,
                    REFINEMENT_PROGRESS_FEEDBACK,
                    ticks / 1200,
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable(
                            "message.martialarts.pagoda_refinement_progress",
                            ticks * 100 / 72000,
                            ticks / 1200,
                            60
                    )
            );
        }
    }

    /**
     * Applies only to an occupant whose current cell artifact they own. Each effect lasts 60 ticks
     * and is renewed every 20, so it does not lapse while they stay; an amplifier of -1 skips that
     * effect. The flags make each effect ambient, hide its particles and show its icon.
     */
    private static void applyOwnerSanctuary(ServerPlayer player, PagodaData data) {
        data.occupant(player.getUUID()).ifPresent(occupant -> {
            PagodaData.ArtifactRecord artifact = data.artifact(occupant.artifactId());
            if (artifact == null || !artifact.isOwner(player.getUUID())) {
                return;
            }
            PagodaProgression.SanctuaryProfile profile
                    = PagodaProgression.sanctuary(MartialData.get(player).realm);
            if (profile.regenerationAmplifier() >= 0) {
                player.addEffect(new MobEffectInstance(
                        MobEffects.REGENERATION,
                        60,
                        profile.regenerationAmplifier(),
                        true,
                        false,
                        true
                ));
            }
            if (profile.resistanceAmplifier() >= 0) {
                player.addEffect(new MobEffectInstance(
                        MobEffects.RESISTANCE,
                        60,
                        profile.resistanceAmplifier(),
                        true,
                        false,
                        true
                ));
            }
            if (profile.absorptionAmplifier() >= 0) {
                player.addEffect(new MobEffectInstance(
                        MobEffects.ABSORPTION,
                        60,
                        profile.absorptionAmplifier(),
                        true,
                        false,
                        true
                ));
            }
        });
    }

    /**
     * escape works for any player but only from inside the pagoda level; rescue needs gamemaster
     * permission and targets a named player. Both return 1 on success and 0 otherwise.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("pagoda")
                .then(Commands.literal("escape").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    if (!player.level().dimension().equals(PagodaService.PAGODA_LEVEL)) {
                        context.getSource().sendFailure(Component.translatable("message.martialarts.pagoda_escape_outside"));
                        return 0;
                    }
                    return PagodaService.emergencyExit(player, false) ? 1 : 0;
                }))
                .then(Commands.literal("rescue")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                            ServerPlayer target = EntityArgument.getPlayer(context, "player");
                            if (!target.level().dimension().equals(PagodaService.PAGODA_LEVEL)) {
                                context.getSource().sendFailure(Component.translatable("message.martialarts.pagoda_rescue_outside", target.getName()));
                                return 0;
                            }
                            // The true flag passed to emergencyExit marks the exit as forced by a
                            // moderator; on success the message is also broadcast to operators.
                            boolean rescued = PagodaService.emergencyExit(target, true);
                            if (rescued) {
                                context.getSource().sendSuccess(
                                        () -> Component.translatable("message.martialarts.pagoda_rescued", target.getName()),
                                        true
                                );
                            }
                            return rescued ? 1 : 0;
                        }))));
    }
}
