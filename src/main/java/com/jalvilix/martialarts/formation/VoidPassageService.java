/*
 * Runs the Void Passage teleport network on the server. A compass used on a focus rune registers
 * or inspects an endpoint, links two owned endpoints through an imprint stored on the compass, or
 * opens a destination picker. Picking a destination starts a channel, and the server tick turns
 * that channel into a group teleport that spends spirit stones and sets a cooldown. Two static
 * maps hold runtime state between calls: SESSIONS for open pickers and CHANNELS for pending
 * teleports. Endpoints and links persist in VoidPassageData, and VoidPassageChunkLoading is told
 * whenever the link graph changes.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.Payloads;
import com.jalvilix.martialarts.worldgen.smallworld.DimensionSafety;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only service. Its runtime state lives in the two maps below and survives across calls
 * until clearRuntime empties them.
 */
public final class VoidPassageService {
    /**
     * Key inside the compass's custom data component. It holds the endpoint id recorded by the
     * first click of a two-click link gesture.
     */
    private static final String COMPASS_IMPRINT = "VoidPassageImprint";
    /**
     * Channel length: 60 ticks is 3 seconds, and the start message shows CHANNEL_TICKS / 20 = 3.
     */
    private static final int CHANNEL_TICKS = 60;
    /**
     * Applied to both endpoints after a successful teleport: 20 * 10 = 200 ticks, or 10 seconds.
     */
    private static final int COOLDOWN_TICKS = 20 * 10;
    /**
     * Picker lifetime measured from opening: 20 * 60 = 1200 ticks, or 60 seconds.
     */
    private static final int SESSION_TICKS = 20 * 60;
    /**
     * Group cap, with the activator counted as one traveler.
     */
    private static final int MAX_TRAVELERS = 16;
    /**
     * Horizontal radius of the circular standing area around the eye's block centre. insideArray
     * and nearbyPotentialTravelers both use it.
     */
    private static final double ARRAY_RADIUS = 3.35D;
    /**
     * Upper bound on link length within one dimension. Links between different dimensions have no
     * distance limit.
     */
    private static final double MAX_SAME_DIMENSION_DISTANCE = 32_768.0D;

    /**
     * Per-destination status codes sent to the client. Zero and negative values name states, and
     * any positive value is the remaining cooldown in whole seconds.
     */
    private static final int DESTINATION_READY = 0;
    private static final int DESTINATION_BROKEN = -1;
    private static final int DESTINATION_UNAVAILABLE = -2;
    private static final int DESTINATION_OFFLINE = -3;
    /**
     * One open picker per player UUID, so opening a new picker replaces the old one. Each entry is
     * removed on its first answer or by tick once it expires.
     */
    private static final Map<UUID, SelectionSession> SESSIONS = new HashMap<>();
    /**
     * Keyed by source endpoint id, so each source has at most one channel. passageBusy also keeps
     * both endpoints of a running channel out of any new channel.
     */
    private static final Map<String, Channel> CHANNELS = new HashMap<>();

    private VoidPassageService() {
    }

    /**
     * Single-use token for one picker. destinations lists exactly the endpoint ids that were sent
     * to the client, and handleActivate accepts no other.
     */
    private record SelectionSession(UUID sessionId, UUID playerId, String sourceId,
                                    Set<String> destinations, long expiresAt) {}

    /**
     * Fixed when the channel starts: the traveler manifest is final, and fuelQuote locks the price
     * that execute charges later.
     */
    private record Channel(String sourceId, String destinationId, UUID activatorId,
                           List<UUID> travelerIds, FuelQuote fuelQuote, long completesAt) {
        /**
         * Copies the caller's list, so later changes to that list cannot alter the manifest.
         */
        private Channel {
            travelerIds = List.copyOf(travelerIds);
        }
    }

    /**
     * Fuel cost for one trip. translationKey is what the picker payload sends so the client can
     * name the item.
     */
    private record FuelQuote(Item item, int count) {
        String translationKey() {
            return item.getDescriptionId();
        }
    }

    /**
     * Entry point for a compass used on a rune. The early checks only send a status message and
     * stop.
     */
    public static void useCompassOnRune(ServerPlayer player, ItemStack compass, BlockPos eye) {
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!DimensionSafety.allowsVoidEndpoint(level.dimension())) {
            status(player, "message.martialarts.void_passage_forbidden_dimension");
            return;
        }
        if (!isFocusRune(level, eye)) {
            status(player, "message.martialarts.void_passage_needs_focus");
            return;
        }

        VoidPassageData data = VoidPassageData.get(level.getServer());
        VoidPassageData.Endpoint existing = data.endpointAt(level, eye);
        if (existing == null) {
            // If no endpoint is recorded at the clicked rune, a coreless eye on the same plane
            // within 3 blocks is looked up. When one is found, it replaces the clicked position
            // for the rest of the method.
            BlockPos resonantEye = FormationType.findNearbyCorelessEyeOnPlane(level, eye, 3);
            if (resonantEye != null) {
                eye = resonantEye;
                existing = data.endpointAt(level, eye);
            }
        }
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        FormationType formation = FormationType.VOID_PASSAGE;
        FormationType.PatternCheck pattern = formation.check(level, eye);
        // An incomplete diagram ends the call here. A registered endpoint reports itself broken,
        // while an unregistered one counts as a research attempt.
        if (!pattern.complete()) {
            if (existing != null) {
                status(player, "message.martialarts.void_passage_destination_broken");
                // Only the owner who already knows the formation gets the resonance counts and the
                // repair guide for a broken registered endpoint.
                if (existing.isOwner(player.getUUID()) && knowledge.knows(formation)) {
                    player.sendSystemMessage(Component.translatable(
                            "message.martialarts.formation_resonance", pattern.correct(),
                            pattern.required(), pattern.stray()));
                    formation.showGuide(player, level, eye, true);
                }
                return;
            }
            // Only incomplete diagrams that are not registered count as attempts. The returned
            // total picks the clue and drives the progress display.
            int attempts = knowledge.recordValidationAttempt(formation);
            FormationKnowledge.sync(player);
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.formation_resonance", pattern.correct(),
                    pattern.required(), pattern.stray()));
            if (knowledge.knows(formation)) {
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.void_passage_repair_hint"));
                formation.showGuide(player, level, eye, true);
            } else if (knowledge.canResearch(formation)) {
                player.sendSystemMessage(Component.translatable(
                        formation.clueKey(attempts - 1)));
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.void_passage_research_progress",
                        Math.min(5, attempts),
                        5));
                formation.showGuide(player, level, eye, false);
            } else {
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.formation_mastery_locked",
                        Component.translatable(formation.translationKey()),
                        formation.requiredMastery(), knowledge.mastery()));
            }
            return;
        }

        // A registered endpoint must still have its diagram verifiable in loaded chunks.
        if (existing != null && !VoidPassageChunkLoading.verifyLoadedDiagram(level, existing)) {
            status(player, "message.martialarts.void_passage_source_changed");
            return;
        }

        // From here the diagram is complete and verified, and the endpoint already exists.
        if (existing != null) {
            // An owner who has not learned the formation learns it from a working endpoint, as
            // long as research is allowed. The message and sound play only when discoverFormation
            // reports a new discovery.
            if (existing.isOwner(player.getUUID()) && !knowledge.knows(formation)
                    && knowledge.canResearch(formation) && knowledge.discoverFormation(formation)) {
                FormationKnowledge.sync(player);
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.formation_discovered",
                        Component.translatable(formation.translationKey())));
                level.playSound(null, eye, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 1.4F);
            }
            // Non-owners may still open the picker, but sneaking (the linking gesture) is reserved
            // for the owner.
            if (!existing.isOwner(player.getUUID()) && player.isShiftKeyDown()) {
                stateStatus(player, "message.martialarts.void_passage_owner_only",
                        existing.ownerName(), existing.ownerName());
                return;
            }
            level.sendParticles(new DustParticleOptions(formation.color(), 1.2F),
                    eye.getX() + 0.5D, eye.getY() + 0.2D, eye.getZ() + 0.5D, 32, 1.8D, 0.12D, 1.8D, 0.01D);
            // Sneaking starts or finishes a link with the compass; a plain use opens the
            // destination picker.
            if (player.isShiftKeyDown()) linkWithCompass(player, compass, existing, data);
            else openSelector(player, existing);
            return;
        }

        // Registration needs either existing knowledge or the right to research it.
        if (!knowledge.knows(formation) && !knowledge.canResearch(formation)) {
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.formation_mastery_locked",
                    Component.translatable(formation.translationKey()),
                    formation.requiredMastery(), knowledge.mastery()));
            return;
        }
        // An eye that is still being released cannot be claimed yet.
        if (VoidPassageChunkLoading.releasePendingAt(level, eye)) {
            status(player, "message.martialarts.void_passage_eye_releasing");
            return;
        }
        // Discovery is attempted before registering, but its message waits until register has
        // returned.
        boolean discoveredNow = knowledge.discoverFormation(formation);
        // register may return an endpoint owned by someone else. The message below chooses between
        // claimed and recorded according to the returned owner.
        existing = data.register(level, eye, player.getUUID(), player.getGameProfile().name());
        if (discoveredNow) {
            FormationKnowledge.sync(player);
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.formation_discovered",
                    Component.translatable(formation.translationKey())));
            level.playSound(null, eye, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 1.4F);
        }
        player.sendSystemMessage(Component.translatable(existing.isOwner(player.getUUID())
                        ? "message.martialarts.void_passage_address_claimed"
                        : "message.martialarts.void_passage_address_recorded",
                existing.name(), existing.ownerName()));
        level.sendParticles(new DustParticleOptions(formation.color(), 1.2F),
                eye.getX() + 0.5D, eye.getY() + 0.2D, eye.getZ() + 0.5D, 32, 1.8D, 0.12D, 1.8D, 0.01D);
        // The newly registered endpoint follows the same sneak rule as an existing one. Only its
        // owner may start a link.
        if (player.isShiftKeyDown()) {
            if (!existing.isOwner(player.getUUID())) {
                stateStatus(player, "message.martialarts.void_passage_owner_only",
                        existing.ownerName(), existing.ownerName());
                return;
            }
            linkWithCompass(player, compass, existing, data);
        } else openSelector(player, existing);
    }

    /**
     * Treats the compass imprint as a two-click toggle. The first click on an owned endpoint
     * stores its id, and a click on a second owned endpoint links or unlinks the pair. For
     * example: click A to store A, then click B; if A and B are unlinked they become linked and
     * the imprint is cleared.
     */
    private static void linkWithCompass(ServerPlayer player, ItemStack compass,
                                        VoidPassageData.Endpoint endpoint, VoidPassageData data) {
        if (!endpoint.isOwner(player.getUUID())) {
            stateStatus(player, "message.martialarts.void_passage_owner_only",
                    endpoint.ownerName(), endpoint.ownerName());
            return;
        }
        Optional<String> remembered = readImprint(compass);
        // An empty imprint means this is the first click.
        if (remembered.isEmpty()) {
            writeImprint(compass, endpoint.endpointId());
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.void_passage_imprinted", endpoint.name()));
            return;
        }
        // Clicking the same endpoint again cancels the pending link.
        if (remembered.get().equals(endpoint.endpointId())) {
            clearImprint(compass);
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.void_passage_imprint_cleared"));
            return;
        }

        VoidPassageData.Endpoint first = data.endpoint(remembered.get());
        // The stored endpoint no longer exists, so the imprint is dropped.
        if (first == null) {
            clearImprint(compass);
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.void_passage_imprint_faded"));
            return;
        }
        // Both ends must belong to the player. A mismatch clears the imprint so the next click
        // starts fresh.
        if (!first.isOwner(player.getUUID()) || !endpoint.isOwner(player.getUUID())) {
            clearImprint(compass);
            stateStatus(player, "message.martialarts.void_passage_link_owner",
                    first.endpointId() + ":" + endpoint.endpointId());
            return;
        }
        if (!linkRangeAllowed(first, endpoint)) {
            // The imprint is kept when the range check fails.
            stateStatus(player, "message.martialarts.void_passage_link_range",
                    first.endpointId() + ":" + endpoint.endpointId());
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.void_passage_imprint_retained", first.name()));
            return;
        }

        // Link state decides which way the toggle goes. Only a new link must fit the chunk-loading
        // budget, and an unlink goes ahead without that check.
        boolean currentlyLinked = data.areLinked(first, endpoint);
        var server = player.level().getServer();
        if (!currentlyLinked && !VoidPassageChunkLoading.linkFitsBudget(server, data, first, endpoint)) {
            status(player, "message.martialarts.void_passage_chunk_budget", 8, 32, 64);
            clearImprint(compass);
            return;
        }
        if (currentlyLinked) {
            // After the graph changes, both endpoints are fetched again from data, because their
            // link lists differ from the copies held in first and endpoint.
            if (data.unlink(player.getUUID(), first.endpointId(), endpoint.endpointId())) {
                VoidPassageChunkLoading.graphChanged(server);
                VoidPassageChunkLoading.reconcileNow(server, data.endpoint(first.endpointId()));
                VoidPassageChunkLoading.reconcileNow(server, data.endpoint(endpoint.endpointId()));
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.void_passage_unlinked",
                        first.name(), endpoint.name()));
            }
        } else if (data.link(player.getUUID(), first.endpointId(), endpoint.endpointId())) {
            // The new link is rolled back if either endpoint cannot be brought online.
            VoidPassageChunkLoading.graphChanged(server);
            // Both reconcile results are kept so the link can be undone when either endpoint is
            // refused.
            boolean sourceAccepted = VoidPassageChunkLoading.reconcileNow(
                    server, data.endpoint(first.endpointId()));
            boolean destinationAccepted = VoidPassageChunkLoading.reconcileNow(
                    server, data.endpoint(endpoint.endpointId()));
            if (sourceAccepted && destinationAccepted) {
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.void_passage_linked",
                        first.name(), endpoint.name()));
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.void_passage_linked_next"));
            } else {
                // Rollback: the link is removed, and chunk loading is told and reconciled again,
                // the same way as for a normal unlink.
                data.unlink(player.getUUID(), first.endpointId(), endpoint.endpointId());
                VoidPassageChunkLoading.graphChanged(server);
                VoidPassageChunkLoading.reconcileNow(server, data.endpoint(first.endpointId()));
                VoidPassageChunkLoading.reconcileNow(server, data.endpoint(endpoint.endpointId()));
                stateStatus(player,
                        "message.martialarts.void_passage_link_activation_failed",
                        first.endpointId() + ":" + endpoint.endpointId());
            }
        }
        // Runs after link, unlink or rollback alike, so the compass is ready for a new first
        // click.
        clearImprint(compass);
    }

    /**
     * Endpoints in different dimensions are accepted at any distance. In the same dimension the
     * distance must be at least the formation's minimum separation and at most 32,768. Example:
     * two endpoints 40,000 blocks apart in one dimension are rejected.
     */
    private static boolean linkRangeAllowed(VoidPassageData.Endpoint first,
                                            VoidPassageData.Endpoint second) {
        if (!first.dimension().equals(second.dimension())) {
            return true;
        }
        double distance = endpointDistance(first, second);
        return distance >= FormationType.VOID_PASSAGE.minimumSeparation()
                && distance <= MAX_SAME_DIMENSION_DISTANCE;
    }

    private static double endpointDistance(VoidPassageData.Endpoint first,
                                           VoidPassageData.Endpoint second) {
        double dx = first.x() - second.x();
        double dy = first.y() - second.y();
        double dz = first.z() - second.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Builds the picker list, records a new session and sends both to the client. handleRename
     * also calls it after a rename.
     */
    public static void openSelector(ServerPlayer player, VoidPassageData.Endpoint source) {
        // The player must stand inside the array, and the source diagram must be complete in
        // loaded chunks. isAt is checked against the player's current level.
        if (!(player.level() instanceof ServerLevel sourceLevel)
                || !source.isAt(sourceLevel, source.pos()) || !insideArray(player, source)
                || !VoidPassageChunkLoading.verifyLoadedDiagram(sourceLevel, source)) {
            status(player, "message.martialarts.void_passage_source_changed");
            return;
        }
        VoidPassageData data = VoidPassageData.get(sourceLevel.getServer());
        // At most 64 linked destinations are listed, in the order linked returns them.
        List<VoidPassageData.Endpoint> links = data.linked(source).stream()
                .limit(64L).toList();
        // The owner may open a picker with no links, which gives access to renaming. Anyone else
        // is told there are no links.
        if (links.isEmpty() && !source.isOwner(player.getUUID())) {
            status(player, "message.martialarts.void_passage_no_links");
            return;
        }

        // The estimate uses the quiet snapshot so no refusal messages go out yet. Raising it to at
        // least 1 keeps the shown price equal to a lone activator's price, with no surcharge.
        int groupEstimate = Math.max(1, estimateTravelerCount(sourceLevel, source.pos(), player));
        long now = sourceLevel.getServer().overworld().getGameTime();
        List<Payloads.VoidPassageDestination> destinations = new ArrayList<>();
        for (VoidPassageData.Endpoint destination : links) {
            ServerLevel destinationLevel = level(sourceLevel.getServer(), destination.dimension());
            FuelQuote quote = quote(source, destination, groupEstimate);
            int status = DESTINATION_READY;
            // The later of the two endpoint cooldowns applies to the route.
            long readyAt = Math.max(source.readyAtGameTick(), destination.readyAtGameTick());
            // The first matching case wins: unavailable dimension, then damaged record, then
            // unloaded diagram, then broken diagram, then cooldown.
            if (destinationLevel == null || !DimensionSafety.allowsVoidEndpoint(destinationLevel.dimension())) {
                status = DESTINATION_UNAVAILABLE;
            } else if (data.isDamaged(destination.endpointId())) {
                status = DESTINATION_BROKEN;
            } else {
                FormationType.PatternCheck destinationCheck =
                        FormationType.VOID_PASSAGE.check(destinationLevel, destination.pos());
                if (!destinationCheck.fullyLoaded()) {
                    status = DESTINATION_OFFLINE;
                } else if (!destinationCheck.complete()) {
                    status = DESTINATION_BROKEN;
                } else if (readyAt > now) {
                    // Ceiling division into seconds. Example: 41 ticks left gives (41 + 19) / 20 =
                    // 3, and 1 tick left gives 1. The floor of 1 keeps any remaining cooldown
                    // distinct from READY.
                    status = (int) Math.max(1L, (readyAt - now + 19L) / 20L);
                }
            }
            destinations.add(new Payloads.VoidPassageDestination(
                    destination.endpointId(), destination.name(), locationLabel(source, destination),
                    quote.count(), quote.translationKey(), status));
        }

        UUID sessionId = UUID.randomUUID();
        Set<String> allowed = new HashSet<>();
        // The whitelist holds every id that was sent, including ones not ready yet. handleActivate
        // runs its own checks on those later.
        for (Payloads.VoidPassageDestination destination : destinations) allowed.add(destination.id());
        // put replaces any earlier picker of this player, so only the newest session id is
        // accepted.
        SESSIONS.put(player.getUUID(), new SelectionSession(sessionId, player.getUUID(),
                source.endpointId(), Set.copyOf(allowed), now + SESSION_TICKS));
        // Nearby players are prompted now so they can sneak to consent before the activator picks
        // a destination.
        notifyNearbyPlayersOfConsent(sourceLevel, source.pos(), player, source.name());
        PacketDistributor.sendToPlayer(player, new Payloads.OpenVoidPassagePayload(
                sessionId.toString(), source.endpointId(), source.name(),
                source.isOwner(player.getUUID()), List.copyOf(destinations)));
    }

    /**
     * Handles the client's destination choice. After many checks it starts a channel, and tick
     * finishes that channel later.
     */
    public static void handleActivate(ServerPlayer player, String session,
                                      String sourceId, String destinationId) {
        // The session is removed before it is validated, so a session answers one request at most,
        // even a rejected one.
        SelectionSession active = SESSIONS.remove(player.getUUID());
        long now = player.level().getServer().overworld().getGameTime();
        if (!validSession(player, active, session, sourceId, destinationId, now)) return;
        VoidPassageData data = VoidPassageData.get(player.level().getServer());
        VoidPassageData.Endpoint source = data.endpoint(sourceId);
        VoidPassageData.Endpoint destination = data.endpoint(destinationId);
        // The source is checked again against the world, since the diagram or the player's
        // position may have changed after the picker opened.
        if (!freshSource(player, source) || destination == null
                || !data.areLinked(source, destination)) {
            status(player, "message.martialarts.void_passage_source_changed");
            return;
        }
        // No new channel starts while either endpoint is the source or destination of a running
        // one.
        if (passageBusy(sourceId, destinationId)) {
            status(player, "message.martialarts.void_passage_busy");
            return;
        }
        long ready = Math.max(source.readyAtGameTick(), destination.readyAtGameTick());
        if (ready > now) {
            PlayerFeedback.cooldownTicks(player,
                    PlayerFeedback.key("void_passage", "cooldown"), ready,
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.void_passage_cooldown"));
            return;
        }
        // verbose = true lets SpatialTravelService tell the player why travel is refused.
        if (!canTravel(player, true)) return;
        ServerLevel sourceLevel = player.level();
        ServerLevel destinationLevel = level(sourceLevel.getServer(), destination.dimension());
        if (destinationLevel == null
                || DimensionSafety.blocksPortableRoute(sourceLevel.dimension(), destinationLevel.dimension())) {
            status(player, "message.martialarts.void_passage_forbidden_dimension");
            return;
        }
        if (!linkRangeAllowed(source, destination)) {
            status(player, "message.martialarts.void_passage_link_range");
            return;
        }
        FormationType.PatternCheck destinationCheck =
                FormationType.VOID_PASSAGE.check(destinationLevel, destination.pos());
        if (!destinationCheck.fullyLoaded()) {
            status(player, "message.martialarts.void_passage_destination_offline");
            return;
        }
        if (!destinationCheck.complete()) {
            status(player, "message.martialarts.void_passage_destination_broken");
            return;
        }

        // This snapshot notifies refusing players. It stops at 17 travelers, so a group over the
        // cap shows up in the size check.
        List<LivingEntity> travelers = snapshotConsentingTravelers(sourceLevel, source.pos(), player, true);
        if (travelers.size() > MAX_TRAVELERS) {
            status(player, "message.martialarts.void_passage_group_size", MAX_TRAVELERS);
            return;
        }
        // The price is based on the actual snapshot size and is stored in the channel, so execute
        // charges this amount.
        FuelQuote quote = quote(source, destination, Math.max(1, travelers.size()));
        int available = countItems(player, quote.item());
        // Players with the instabuild ability skip the fuel check. Everyone else needs the fuel
        // now, but it is only spent in execute.
        if (!player.getAbilities().instabuild && available < quote.count()) {
            status(player, "message.martialarts.void_passage_fuel",
                    quote.count(), quote.item().getDefaultInstance().getHoverName(), available);
            return;
        }

        List<UUID> manifest = travelers.stream().map(Entity::getUUID).toList();
        // passageBusy has already ruled out a channel for this source, so put adds a new entry.
        CHANNELS.put(sourceId, new Channel(sourceId, destinationId, player.getUUID(),
                manifest, quote, now + CHANNEL_TICKS));
        // The transition token includes source, destination and start tick, so each activation is
        // a separate feedback state.
        PlayerFeedback.transition(player, PlayerFeedback.key("void_passage", "channel"),
                "started:" + sourceId + ":" + destinationId + ":" + now,
                PlayerFeedback.Priority.PROGRESS,
                Component.translatable("message.martialarts.feedback.void_passage.channel_started",
                        CHANNEL_TICKS / 20, manifest.size(),
                        quote.count(), quote.item().getDefaultInstance().getHoverName()));
        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, source.pos(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 0.9F, 0.72F);
        }
    }

    /**
     * Renames the source endpoint through a picker session and then reopens the picker with the
     * new name.
     */
    public static void handleRename(ServerPlayer player, String session, String sourceId,
                                    String requestedName) {
        SelectionSession active = SESSIONS.remove(player.getUUID());
        long now = player.level().getServer().overworld().getGameTime();
        if (!validSession(player, active, session, sourceId, null, now)) return;
        VoidPassageData data = VoidPassageData.get(player.level().getServer());
        VoidPassageData.Endpoint source = data.endpoint(sourceId);
        // Only the owner may rename. Others are turned away without a message, and their session
        // is already used up.
        if (!freshSource(player, source) || !source.isOwner(player.getUUID())) return;
        if (!data.rename(player.getUUID(), sourceId, requestedName)) {
            stateStatus(player, "message.martialarts.void_passage_name_invalid", requestedName);
            return;
        }
        player.sendSystemMessage(Component.translatable(
                "message.martialarts.void_passage_renamed", data.endpoint(sourceId).name()));
        // Reopening builds a fresh session, because the old one was removed above.
        openSelector(player, data.endpoint(sourceId));
    }

    /**
     * Checks in order: the session exists, belongs to the player, matches the source and has not
     * expired. Then the supplied id must parse as a UUID and match the session, and the
     * destination must be on the whitelist.
     */
    private static boolean validSession(ServerPlayer player, SelectionSession active, String session,
                                        String sourceId, String destinationId, long now) {
        if (active == null || !active.playerId().equals(player.getUUID())
                || !active.sourceId().equals(sourceId) || now > active.expiresAt()) {
            status(player, "message.martialarts.void_passage_session_expired");
            return false;
        }
        UUID supplied;
        try {
            // A string that is not a UUID is reported the same way as an expired session.
            supplied = UUID.fromString(session);
        } catch (IllegalArgumentException exception) {
            status(player, "message.martialarts.void_passage_session_expired");
            return false;
        }
        // A null destinationId, which the rename path passes, skips the whitelist check.
        boolean valid = active.sessionId().equals(supplied)
                && (destinationId == null || active.destinations().contains(destinationId));
        if (!valid) status(player, "message.martialarts.void_passage_session_expired");
        return valid;
    }

    /**
     * Per-tick driver. It advances chunk loading, drops expired sessions and moves each channel
     * toward execution or cancels it.
     */
    public static void tick(MinecraftServer server) {
        VoidPassageChunkLoading.tick(server);
        long now = server.overworld().getGameTime();
        SESSIONS.values().removeIf(session -> now > session.expiresAt());
        // Loops over a copy because channels are removed inside the loop.
        for (Channel channel : new ArrayList<>(CHANNELS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(channel.activatorId());
            VoidPassageData data = VoidPassageData.get(server);
            VoidPassageData.Endpoint source = data.endpoint(channel.sourceId());
            // The activator must be online, still inside a complete source array and able to
            // travel. Any failure cancels the channel, with a message only if the player is
            // online.
            if (player == null || !freshSource(player, source) || !canTravel(player, false)) {
                CHANNELS.remove(channel.sourceId());
                if (player != null) channelTransition(player, "broken",
                        "message.martialarts.void_passage_channel_broken");
                continue;
            }
            ServerLevel sourceLevel = player.level();
            // resolveManifest returns an empty list when any traveler is missing or invalid, so
            // losing one traveler changes the size and breaks the channel. Leash checks are off
            // here and only apply at execution.
            if (resolveManifest(sourceLevel, source, channel, player, false).size()
                    != channel.travelerIds().size()) {
                CHANNELS.remove(channel.sourceId());
                channelTransition(player, "broken",
                        "message.martialarts.void_passage_channel_broken");
                continue;
            }
            // Ambient channel particles are sent every fifth tick.
            if (now % 5L == 0L) {
                sourceLevel.sendParticles(new DustParticleOptions(FormationType.VOID_PASSAGE.color(), 1.1F),
                        source.x() + 0.5D, source.y() + 0.20D, source.z() + 0.5D, 14, 2.2D, 0.08D, 2.2D, 0.015D);
                sourceLevel.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        source.x() + 0.5D, source.y() + 0.35D, source.z() + 0.5D, 8, 1.8D, 0.25D, 1.8D, 0.03D);
            }
            if (now >= channel.completesAt()) {
                // The channel is removed before execute, so a failed execution does not retry on
                // later ticks.
                CHANNELS.remove(channel.sourceId());
                execute(player, channel, source, data.endpoint(channel.destinationId()), data, now);
            }
        }
    }

    /**
     * Empties the runtime maps here and the chunk-loading runtime state.
     */
    public static void clearRuntime() {
        SESSIONS.clear();
        CHANNELS.clear();
        VoidPassageChunkLoading.clearRuntime();
    }

    /**
     * Final checks and the teleport. Fuel is spent only after every check and the preflight pass,
     * and it is refunded if the batch teleport fails.
     */
    private static void execute(ServerPlayer activator, Channel channel,
                                VoidPassageData.Endpoint source, VoidPassageData.Endpoint destination,
                                VoidPassageData data, long now) {
        if (!(activator.level() instanceof ServerLevel sourceLevel)
                || destination == null || !data.areLinked(source, destination)
                || !freshSource(activator, source)) {
            status(activator, "message.martialarts.void_passage_source_changed");
            return;
        }
        // The cooldown is checked again because another passage may have set one during the
        // channel.
        long ready = Math.max(source.readyAtGameTick(), destination.readyAtGameTick());
        if (ready > now) {
            PlayerFeedback.cooldownTicks(activator,
                    PlayerFeedback.key("void_passage", "cooldown"), ready,
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.void_passage_cooldown"));
            return;
        }
        ServerLevel destinationLevel = level(sourceLevel.getServer(), destination.dimension());
        if (destinationLevel == null
                || DimensionSafety.blocksPortableRoute(sourceLevel.dimension(), destinationLevel.dimension())) {
            status(activator, "message.martialarts.void_passage_forbidden_dimension");
            return;
        }
        if (!linkRangeAllowed(source, destination)) {
            status(activator, "message.martialarts.void_passage_link_range");
            return;
        }
        FormationType.PatternCheck destinationCheck =
                FormationType.VOID_PASSAGE.check(destinationLevel, destination.pos());
        if (!destinationCheck.fullyLoaded()) {
            status(activator, "message.martialarts.void_passage_destination_offline");
            return;
        }
        if (!destinationCheck.complete()) {
            status(activator, "message.martialarts.void_passage_destination_broken");
            return;
        }
        // Leash relationships are now rejected, and every manifest entry must resolve.
        List<LivingEntity> travelers = resolveManifest(sourceLevel, source, channel, activator, true);
        // The group must match the manifest exactly, include the activator and stay within the
        // cap.
        if (travelers.size() != channel.travelerIds().size() || travelers.isEmpty()
                || !travelers.contains(activator) || travelers.size() > MAX_TRAVELERS) {
            status(activator, "message.martialarts.void_passage_group_size", MAX_TRAVELERS);
            return;
        }
        // The price locked at activation is charged, not a new quote.
        FuelQuote quote = channel.fuelQuote();
        int available = countItems(activator, quote.item());
        if (!activator.getAbilities().instabuild && available < quote.count()) {
            status(activator, "message.martialarts.void_passage_fuel", quote.count(),
                    quote.item().getDefaultInstance().getHoverName(), available);
            return;
        }
        // Every traveler needs its own landing spot, or the trip is called obstructed.
        List<SpatialTravelService.Landing> landings =
                SpatialTravelService.findLandings(destinationLevel, destination.pos(), travelers);
        if (landings.size() != travelers.size()) {
            status(activator, "message.martialarts.void_passage_destination_obstructed");
            return;
        }
        // Preflight runs before any fuel is spent or cooldown is set.
        if (!SpatialTravelService.preflight(activator, landings, sourceLevel, source.pos(),
                destinationLevel, destination.pos())) {
            status(activator, "message.martialarts.void_passage_preflight_rejected");
            return;
        }
        // Preflight may have changed the world: re-read both endpoints and recheck them.
        VoidPassageData.Endpoint liveSource = data.endpoint(source.endpointId());
        VoidPassageData.Endpoint liveDestination = data.endpoint(destination.endpointId());
        if (liveSource == null || liveDestination == null
                || !data.areLinked(liveSource, liveDestination)
                || !freshSource(activator, liveSource)
                || Math.max(liveSource.readyAtGameTick(), liveDestination.readyAtGameTick()) > now) {
            status(activator, "message.martialarts.void_passage_source_changed");
            return;
        }
        FormationType.PatternCheck finalDestinationCheck =
                FormationType.VOID_PASSAGE.check(destinationLevel, liveDestination.pos());
        if (!finalDestinationCheck.fullyLoaded()) {
            status(activator, "message.martialarts.void_passage_destination_offline");
            return;
        }
        if (!finalDestinationCheck.complete()) {
            status(activator, "message.martialarts.void_passage_destination_broken");
            return;
        }
        source = liveSource;
        destination = liveDestination;
        // Travelers and landings are resolved again after preflight. If the traveler count
        // changed, an empty plan goes to sameLandingPlan for comparison.
        List<LivingEntity> revalidatedTravelers =
                resolveManifest(sourceLevel, source, channel, activator, true);
        List<SpatialTravelService.Landing> revalidatedLandings = revalidatedTravelers.size()
                == travelers.size()
                ? SpatialTravelService.findLandings(destinationLevel, destination.pos(), revalidatedTravelers)
                : List.of();
        // The trip goes ahead only when the landing plan still matches the preflighted one.
        if (!SpatialTravelService.sameLandingPlan(landings, revalidatedLandings)) {
            status(activator, "message.martialarts.void_passage_destination_obstructed");
            return;
        }
        landings = revalidatedLandings;

        // reserveItems either takes the full count or leaves the inventory as it was.
        boolean spend = activator.getAbilities().instabuild
                || reserveItems(activator, quote.item(), quote.count());
        if (!spend) {
            status(activator, "message.martialarts.void_passage_fuel", quote.count(),
                    quote.item().getDefaultInstance().getHoverName(),
                    countItems(activator, quote.item()));
            return;
        }
        var result = SpatialTravelService.teleportBatch(
                landings, destinationLevel, activator);
        if (!result.success()) {
            // A failed teleport returns the spent fuel, which reserveItems only took for players
            // without instabuild.
            if (!activator.getAbilities().instabuild) refundItems(activator, quote.item(), quote.count());
            status(activator, "message.martialarts.void_passage_failed");
            return;
        }
        // moved comes from the teleport result and is reported next to the group size in the
        // arrival message.
        int moved = result.moved();
        sourceLevel.playSound(null, source.pos(), SoundEvents.PORTAL_TRAVEL,
                SoundSource.PLAYERS, 1.0F, 0.72F);
        sourceLevel.sendParticles(ParticleTypes.PORTAL, source.x() + 0.5D, source.y() + 0.4D,
                source.z() + 0.5D, 90, 2.3D, 0.8D, 2.3D, 0.18D);
        // The cooldown is set only after a successful teleport and applies to the source and
        // destination pair.
        data.setCooldown(source.endpointId(), destination.endpointId(), now + COOLDOWN_TICKS);
        destinationLevel.playSound(null, destination.pos(), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 0.85F, 1.35F);
        destinationLevel.sendParticles(ParticleTypes.END_ROD, destination.x() + 0.5D,
                destination.y() + 0.45D, destination.z() + 0.5D, 70, 2.1D, 0.55D, 2.1D, 0.12D);
        PlayerFeedback.transition(activator, PlayerFeedback.key("void_passage", "channel"),
                "arrived:" + destination.endpointId() + ":" + now,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.void_passage_arrived",
                        destination.name(), moved, travelers.size()));
    }

    private static boolean canTravel(ServerPlayer player, boolean verbose) {
        return SpatialTravelService.canTravel(player, verbose);
    }

    /**
     * An entity riding or carrying another never qualifies. Players defer to SpatialTravelService.
     * Any other entity must be the activator's owned companion, and it also needs no leash
     * relationship when rejectLeashAttachments is set.
     */
    private static boolean validTraveler(LivingEntity entity, ServerPlayer activator,
                                         boolean rejectLeashAttachments) {
        if (!entity.isAlive() || entity.isSpectator() || entity.isPassenger()
                || !entity.getPassengers().isEmpty()) return false;
        if (entity instanceof ServerPlayer player) return canTravel(player, false);
        return OwnedCompanions.isOwnedBy(entity, activator)
                && (!rejectLeashAttachments || !hasLeashRelationship(entity));
    }

    /**
     * True if the entity is itself leashed, or if anything is leashed to it.
     */
    private static boolean hasLeashRelationship(Entity entity) {
        return entity instanceof Leashable leashable && leashable.isLeashed()
                || !Leashable.leashableLeashedTo(entity).isEmpty();
    }

    /**
     * Any overlap in either role counts. Example: a running A to B channel blocks B to C and C to
     * A.
     */
    private static boolean passageBusy(String sourceId, String destinationId) {
        for (Channel channel : CHANNELS.values()) {
            if (channel.sourceId().equals(sourceId) || channel.sourceId().equals(destinationId)
                    || channel.destinationId().equals(sourceId)
                    || channel.destinationId().equals(destinationId)) return true;
        }
        return false;
    }

    private static int estimateTravelerCount(ServerLevel level, BlockPos eye,
                                             ServerPlayer activator) {
        return snapshotConsentingTravelers(level, eye, activator, false).size();
    }

    /**
     * A player other than the activator consents only while sneaking. Refusal messages go out only
     * when notifyRefusals is set, which the activation path uses.
     */
    private static List<LivingEntity> snapshotConsentingTravelers(ServerLevel level, BlockPos eye,
                                                                  ServerPlayer activator,
                                                                  boolean notifyRefusals) {
        List<LivingEntity> travelers = new ArrayList<>();
        for (LivingEntity candidate : nearbyPotentialTravelers(level, eye, activator)) {
            if (candidate instanceof ServerPlayer player && player != activator
                    && !player.isShiftKeyDown()) {
                if (notifyRefusals) status(player, "message.martialarts.void_passage_not_consenting");
                continue;
            }
            if (!validTraveler(candidate, activator, true)) {
                if (notifyRefusals && candidate instanceof ServerPlayer player && player != activator) {
                    status(player, "message.martialarts.void_passage_group_blocked",
                            player.getDisplayName());
                }
                continue;
            }
            travelers.add(candidate);
            // Collection stops at one past the cap, 17, which is enough for callers to see the
            // overflow.
            if (travelers.size() > MAX_TRAVELERS) break;
        }
        return List.copyOf(travelers);
    }

    /**
     * The box and the later checks match insideArray. The vertical span runs from eye + 0.10 -
     * 1.25 = eye - 1.15 to eye + 0.10 + 2.75 = eye + 2.85, and the square box is cut down to a
     * circle of ARRAY_RADIUS.
     */
    private static List<LivingEntity> nearbyPotentialTravelers(ServerLevel level, BlockPos eye,
                                                               ServerPlayer activator) {
        double centerX = eye.getX() + 0.5D;
        double groundY = eye.getY() + 0.10D;
        double centerZ = eye.getZ() + 0.5D;
        AABB bounds = new AABB(centerX - ARRAY_RADIUS, groundY - 1.25D, centerZ - ARRAY_RADIUS,
                centerX + ARRAY_RADIUS, groundY + 2.75D, centerZ + ARRAY_RADIUS);
        return level.getEntitiesOfClass(LivingEntity.class, bounds,
                        entity -> entity.isAlive() && !entity.isSpectator()
                                && (entity == activator || entity instanceof ServerPlayer
                                || OwnedCompanions.isOwnedBy(entity, activator))
                                && horizontalDistanceSqr(entity, centerX, centerZ)
                                <= ARRAY_RADIUS * ARRAY_RADIUS).stream()
                .sorted(Comparator.<LivingEntity>comparingInt(entity -> entity == activator ? 0 : 1)
                        .thenComparingDouble(entity -> entity.distanceToSqr(centerX, groundY, centerZ)))
                .toList();
    }

    /**
     * Prompts every player in the area except the activator, whether or not they can travel.
     */
    private static void notifyNearbyPlayersOfConsent(ServerLevel level, BlockPos eye,
                                                     ServerPlayer activator, String sourceName) {
        for (LivingEntity candidate : nearbyPotentialTravelers(level, eye, activator)) {
            if (candidate instanceof ServerPlayer player && player != activator) {
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.void_passage_consent_prompt",
                        activator.getDisplayName(), sourceName));
            }
        }
    }

    /**
     * All or nothing: one missing, out-of-area or invalid traveler returns an empty list. Order
     * follows the manifest.
     */
    private static List<LivingEntity> resolveManifest(ServerLevel level,
                                                      VoidPassageData.Endpoint source,
                                                      Channel channel, ServerPlayer activator,
                                                      boolean rejectLeashAttachments) {
        List<LivingEntity> travelers = new ArrayList<>(channel.travelerIds().size());
        for (UUID id : channel.travelerIds()) {
            Entity resolved = level.getEntity(id);
            if (!(resolved instanceof LivingEntity entity) || !insideArray(entity, source)
                    || !validTraveler(entity, activator, rejectLeashAttachments)) return List.of();
            travelers.add(entity);
        }
        return List.copyOf(travelers);
    }

    private static double horizontalDistanceSqr(LivingEntity entity, double centerX, double centerZ) {
        double dx = entity.getX() - centerX;
        double dz = entity.getZ() - centerZ;
        return dx * dx + dz * dz;
    }

    /**
     * Each traveler after the first adds one stone. Across dimensions the cost is 2 medium stones
     * plus the surcharge. Within a dimension it is 2 low stones, plus one per started 1,024 blocks
     * with a minimum of one, plus the surcharge. Example: 2,500 blocks with 3 travelers costs 2 +
     * ceil(2500 / 1024) = 3, plus 2, which is 7.
     */
    private static FuelQuote quote(VoidPassageData.Endpoint source,
                                   VoidPassageData.Endpoint destination, int groupSize) {
        int companionSurcharge = Math.max(0, groupSize - 1);
        if (!source.dimension().equals(destination.dimension())) {
            return new FuelQuote(ModItems.SPIRIT_STONE_MEDIUM.get(), 2 + companionSurcharge);
        }
        double blocks = endpointDistance(source, destination);
        int units = Math.max(1, (int) Math.ceil(blocks / 1_024.0D));
        return new FuelQuote(ModItems.SPIRIT_STONE_LOW.get(), 2 + units + companionSurcharge);
    }

    private static int countItems(ServerPlayer player, Item item) {
        int count = 0;
        Inventory inventory = player.getInventory();
        // Counts matching items across every inventory slot.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack candidate = inventory.getItem(slot);
            if (candidate.is(item)) count += candidate.getCount();
        }
        return count;
    }

    /**
     * Checks the total before consuming anything. A partial removal is put back, so the result is
     * either all taken or none.
     */
    private static boolean reserveItems(ServerPlayer player, Item item, int count) {
        if (count <= 0) return true;
        if (countItems(player, item) < count) return false;
        int removed = consumeItems(player, item, count);
        if (removed == count) return true;
        refundItems(player, item, removed);
        return false;
    }

    private static int consumeItems(ServerPlayer player, Item item, int count) {
        int remaining = count;
        Inventory inventory = player.getInventory();
        // Walks the slots in the same order as countItems.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) {
                int consumed = Math.min(remaining, stack.getCount());
                stack.shrink(consumed);
                remaining -= consumed;
            }
        }
        return count - remaining;
    }

    /**
     * Inventory.add shrinks the stack by whatever fit. Any remainder is dropped at the player.
     */
    private static void refundItems(ServerPlayer player, Item item, int count) {
        if (count <= 0) return;
        ItemStack refund = new ItemStack(item, count);
        player.getInventory().add(refund);
        if (!refund.isEmpty()) player.drop(refund, false);
    }

    /**
     * Builds the label from the destination dimension's path. Example: minecraft:the_nether
     * becomes "The nether • cross-realm". Within one dimension the label shows the rounded
     * distance instead, and it is cut to 96 characters.
     */
    private static String locationLabel(VoidPassageData.Endpoint source,
                                        VoidPassageData.Endpoint destination) {
        String dimensionName;
        try {
            dimensionName = Identifier.parse(destination.dimension()).getPath().replace('_', ' ');
        } catch (RuntimeException exception) {
            dimensionName = "unknown realm";
        }
        dimensionName = Character.toUpperCase(dimensionName.charAt(0)) + dimensionName.substring(1);
        if (!source.dimension().equals(destination.dimension())) {
            String text = dimensionName + " • cross-realm";
            return text.length() <= 96 ? text : text.substring(0, 96);
        }
        int distance = (int) Math.round(endpointDistance(source, destination));
        String text = dimensionName + " • " + distance + " blocks";
        return text.length() <= 96 ? text : text.substring(0, 96);
    }

    /**
     * True only when the endpoint exists, is at its position in the player's level, the player
     * stands inside its array, and its diagram is complete in loaded chunks.
     */
    private static boolean freshSource(ServerPlayer player, VoidPassageData.Endpoint endpoint) {
        return endpoint != null && player.level() instanceof ServerLevel level
                && endpoint.isAt(level, endpoint.pos()) && insideArray(player, endpoint)
                && patternLoadedAndComplete(level, endpoint.pos());
    }

    /**
     * Same footprint as the entity search: a circle of radius 3.35 around the block centre and a
     * vertical band from y - 1.15 to y + 2.85.
     */
    private static boolean insideArray(LivingEntity entity, VoidPassageData.Endpoint endpoint) {
        double centerX = endpoint.x() + 0.5D;
        double centerZ = endpoint.z() + 0.5D;
        return horizontalDistanceSqr(entity, centerX, centerZ) <= ARRAY_RADIUS * ARRAY_RADIUS
                && entity.getY() >= endpoint.y() - 1.15D && entity.getY() <= endpoint.y() + 2.85D;
    }

    private static boolean isFocusRune(ServerLevel level, BlockPos pos) {
        // An unloaded position counts as not a focus rune, without reading the block there.
        if (!level.hasChunkAt(pos)) return false;
        BlockState state = level.getBlockState(pos);
        return state.is(ModBlocks.FORMATION_RUNE.get())
                && state.getValue(FormationRuneBlock.SYMBOL) == FormationSymbol.FOCUS;
    }

    private static boolean patternLoadedAndComplete(ServerLevel level, BlockPos eye) {
        FormationType.PatternCheck check = FormationType.VOID_PASSAGE.check(level, eye);
        return check.fullyLoaded() && check.complete();
    }

    /**
     * Turns a stored dimension id into a loaded level. Both a parse failure and an unknown
     * dimension give null, which callers treat as unavailable.
     */
    private static ServerLevel level(MinecraftServer server, String dimensionId) {
        try {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(dimensionId));
            return server.getLevel(key);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Reacts to a rune being removed near endpoints. Affected endpoints are updated for chunk
     * loading, and channels that use them are cancelled. If the removed block was an endpoint eye,
     * the endpoint is deleted and its former partners are reconciled.
     */
    public static void onRuneRemoved(ServerLevel level, BlockPos changedPos) {
        VoidPassageData data = VoidPassageData.get(level.getServer());
        List<VoidPassageData.Endpoint> affected =
                VoidPassageChunkLoading.affectedEndpoints(level, changedPos);
        Set<String> affectedIds = new HashSet<>();
        for (VoidPassageData.Endpoint endpoint : affected) {
            affectedIds.add(endpoint.endpointId());
            VoidPassageChunkLoading.afterRuneRemoved(level, endpoint);
        }
        cancelChannelsTouching(level.getServer(), affectedIds);
        // Only an endpoint registered at exactly this position is deleted.
        VoidPassageData.Endpoint removed = data.endpointAt(level, changedPos);
        if (removed != null) {
            // The links are copied before removeAt, so the former partners are still known
            // afterwards.
            List<String> formerLinks = List.copyOf(removed.links());
            data.removeAt(level, changedPos);
            // Former link partners lost their opposite endpoint; reconcile them right away.
            for (String formerLink : formerLinks) {
                VoidPassageChunkLoading.reconcileNow(level.getServer(), data.endpoint(formerLink));
            }
            VoidPassageChunkLoading.graphChanged(level.getServer());
        }
        // Runs whether or not an endpoint was removed here.
        data.forgetFocusInscriber(level, changedPos);
    }

    /**
     * Cancels each channel whose source or destination is in the set, telling its activator if
     * online. The loop runs over a copy because entries are removed.
     */
    private static void cancelChannelsTouching(MinecraftServer server, Set<String> endpointIds) {
        if (endpointIds.isEmpty()) return;
        for (Channel channel : new ArrayList<>(CHANNELS.values())) {
            if (!endpointIds.contains(channel.sourceId())
                    && !endpointIds.contains(channel.destinationId())) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(channel.activatorId());
            if (player != null) channelTransition(player, "broken",
                    "message.martialarts.void_passage_channel_broken");
            CHANNELS.remove(channel.sourceId());
        }
    }

    /**
     * Reads a copy of the compass's custom data, or an empty tag when none exists. A blank stored
     * id counts as no imprint.
     */
    public static Optional<String> readImprint(ItemStack compass) {
        CompoundTag tag = compass.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getString(COMPASS_IMPRINT).filter(id -> !id.isBlank());
    }

    private static void writeImprint(ItemStack compass, String endpointId) {
        // CustomData.update edits a copy and stores it back on the stack, leaving other custom
        // data keys in place.
        CustomData.update(DataComponents.CUSTOM_DATA, compass, tag -> tag.putString(COMPASS_IMPRINT, endpointId));
    }

    private static void clearImprint(ItemStack compass) {
        CustomData.update(DataComponents.CUSTOM_DATA, compass, tag -> tag.remove(COMPASS_IMPRINT));
    }

    private static void status(ServerPlayer player, String key, Object... args) {
        // The feedback slot is named after the key's last segment. Example:
        // message.martialarts.void_passage_busy gives void_passage_busy, so each message kind has
        // its own slot.
        String leaf = key.substring(key.lastIndexOf('.') + 1);
        PlayerFeedback.status(player, PlayerFeedback.key("void_passage", leaf),
                PlayerFeedback.Priority.WARNING, Component.translatable(key, args));
    }

    /**
     * Same as status but passes stateToken to PlayerFeedback.status alongside the message.
     */
    private static void stateStatus(ServerPlayer player, String key,
                                    Object stateToken, Object... args) {
        String leaf = key.substring(key.lastIndexOf('.') + 1);
        PlayerFeedback.status(player, PlayerFeedback.key("void_passage", leaf), stateToken,
                PlayerFeedback.Priority.WARNING, Component.translatable(key, args));
    }

    /**
     * The token includes the current game time, so each state change of the shared channel slot is
     * distinct.
     */
    private static void channelTransition(ServerPlayer player, String state, String key,
                                          Object... args) {
        PlayerFeedback.transition(player, PlayerFeedback.key("void_passage", "channel"),
                state + ":" + player.level().getServer().overworld().getGameTime(),
                PlayerFeedback.Priority.WARNING, Component.translatable(key, args));
    }
}
