/*
 * Ties each deployed formation's lifetime to its owner's state through NeoForge events. Every post
 * server tick advances all formations through DeployedFormationService.tick. Death, logout and
 * dimension change each collapse the player's formation with a matching reason. Tossing the Myriad
 * Formation Disc collapses the formation only when that disc was its source and no canonical copy
 * of it is still carried. Server shutdown clears the service's runtime state.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.artifact.LegendaryArtifactItem;
import com.jalvilix.martialarts.artifact.LegendaryArtifactService;
import com.jalvilix.martialarts.artifact.LegendaryArtifactTypes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class DeployedFormationEvents {

    private DeployedFormationEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        DeployedFormationService.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only server-side players own formations, so other dying entities, and any client-side
        // event, are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Collapse is called unconditionally; the service is handed the UUID and decides whether
        // that player has anything active.
        DeployedFormationService.collapse(player.level().getServer(), player.getUUID(),
                DeployedFormationService.CollapseReason.DEATH);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DeployedFormationService.collapse(player.level().getServer(), player.getUUID(),
                DeployedFormationService.CollapseReason.LOGOUT);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DeployedFormationService.collapse(player.level().getServer(), player.getUUID(),
                DeployedFormationService.CollapseReason.DIMENSION_CHANGED);
    }

    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        // Drops by non-server players are skipped, since the checks below need the server and its
        // artifact records.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = event.getEntity().getItem();
        // Any item other than the Myriad Formation Disc artifact leaves the formation untouched.
        if (!(stack.getItem() instanceof LegendaryArtifactItem item)
                || item.artifactType() != LegendaryArtifactTypes.MYRIAD_FORMATION_DISC) {
            return;
        }

        // Collapse only when the tossed disc is the active formation's source and no copy of it is still carried.
        LegendaryArtifactService.ValidationResult validation = LegendaryArtifactService.validate(player.level().getServer(), stack);
        // A disc that fails validation, or that is canonical for someone else, cannot be this
        // player's formation source.
        if (!validation.isCanonicalFor(player.getUUID())) {
            return;
        }
        // Passing isCanonicalFor is relied on to mean the record is present; otherwise orElseThrow
        // would throw NoSuchElementException.
        UUID sourceId = validation.record().orElseThrow().artifactId();
        // If another canonical disc with the same artifact id is still in the player's inventory,
        // the source counts as kept.
        if (LegendaryArtifactService.findCanonicalCarried(player, LegendaryArtifactTypes.MYRIAD_FORMATION_DISC)
                .filter(carried -> carried.record().artifactId().equals(sourceId))
                .isPresent()) {
            return;
        }
        // The formation collapses only if it was deployed from this exact artifact; a formation
        // from another disc survives the toss.
        DeployedFormationService.active(player.level().getServer(), player.getUUID())
                .filter(active -> active.sourceId().equals(sourceId))
                .ifPresent(active -> DeployedFormationService.collapse(
                        player.level().getServer(), player.getUUID(),
                        DeployedFormationService.CollapseReason.SOURCE_LOST));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DeployedFormationService.clearRuntime();
    }
}
