/*
 * Runs the server side of a paired-artifact travel system: a Mother compass owned by one player
 * issues numbered talismans to bearers, and either side can open a menu to manage them or start a
 * timed teleport. Opening the compass or a talisman checks the carried item against the ledger and
 * the legendary-artifact record, then sendMenu stores a one-use Session listing the exact action
 * and target pairs the menu enabled. handleAction consumes that session, checks the request
 * against it and dispatches; travel actions store a Channel keyed by the activating player, which
 * tick re-validates and finally completes. Completion re-resolves the destination, claims a
 * cooldown by compare-and-set before moving anyone, and undoes that claim if every moved player
 * was restored. The SESSIONS, REQUESTS and CHANNELS maps are plain static maps that every call
 * here reads and changes, and none of them is written to disk.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.SpatialTravelService;
import com.jalvilix.martialarts.formation.VoidPassageData;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.Payloads;
import com.jalvilix.martialarts.worldgen.smallworld.DimensionSafety;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * All members are static and the constructor is private, so the class is only used through its
 * static entry points and keeps its runtime state in the static maps below.
 */
public final class StarfoldService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Menu action codes. Each menu entry carries one of these codes with a target string, and
     * handleAction receives the same pair back when the player clicks.
     */
    public static final int ACTION_ISSUE = 1;
    public static final int ACTION_REVOKE = 2;
    public static final int ACTION_TRAVEL_TO_CHILD = 3;
    public static final int ACTION_ACCEPT_REQUEST = 4;
    public static final int ACTION_DECLINE_REQUEST = 5;
    public static final int ACTION_BIND_VOID = 6;
    public static final int ACTION_UNBIND_VOID = 7;
    public static final int ACTION_TRAVEL_VOID = 8;
    public static final int ACTION_TOGGLE_CONSENT = 9;
    public static final int ACTION_REQUEST_RETURN = 10;
    public static final int ACTION_RETURN = 11;
    public static final int ACTION_UNBIND_CHILD = 12;
    public static final int ACTION_TOGGLE_GROUP_CONSENT = 13;

    /**
     * Issuance costs, matching the 1 high-grade spirit stone and 4 carved jade that issueChild
     * checks for and removes.
     */
    public static final int ISSUE_HIGH_STONES = 1;
    public static final int ISSUE_CARVED_JADE = 4;

    /**
     * Lifetimes in game ticks, read from the overworld clock: 600 ticks is 30 seconds at 20 ticks
     * per second, for both an open menu session and a pending return request.
     */
    private static final int SESSION_TICKS = 600;
    private static final int REQUEST_TICKS = 600;
    /**
     * Caps on the runtime maps. At 64 sessions, sendMenu evicts the oldest one; at 64 requests or
     * 64 channels, new ones are refused.
     */
    private static final int MAX_SESSIONS = 64;
    private static final int MAX_REQUESTS = 64;
    private static final int MAX_CHANNELS = 64;
    /**
     * Largest Mother group, counting the owner. snapshotMotherTravelers may return one more than
     * this, so callers can detect the overflow.
     */
    private static final int MAX_MOTHER_TRAVELERS = 16;
    /**
     * Horizontal radius of the group circle around the activator. insideMotherGroup pairs it with
     * a vertical window from 1.25 below to 2.75 above the source position.
     */
    private static final double MOTHER_GROUP_RADIUS = 3.35D;
    /**
     * Squared limit on how far the activator may drift while a channel runs: 0.0625 is 0.25
     * squared, so the limit is a quarter block from the starting position.
     */
    private static final double MAX_CHANNEL_MOVEMENT_SQR = 0.0625D;

    /**
     * Decides which dispatcher, handleMotherAction or handleChildAction, handles a consumed
     * session.
     */
    private enum Role {
        MOTHER,
        CHILD
    }

    /**
     * MOTHER_TO_CHILD moves the owner, and possibly a group, to a bearer. CHILD_TO_MOTHER moves a
     * bearer to the owner. VOID_ENDPOINT moves the owner's group to a bound endpoint.
     * CHILD_TO_VOID moves a bearer alone to one of the Mother's bound endpoints.
     */
    private enum ChannelKind {
        MOTHER_TO_CHILD,
        CHILD_TO_MOTHER,
        VOID_ENDPOINT,
        CHILD_TO_VOID
    }

    /**
     * One open menu. allowedActions holds actionKey strings for the entries that were enabled.
     * Mother sessions store a null child id, slot -1 and generation 0.
     */
    private record Session(UUID id, UUID playerId, Role role, UUID motherId, @Nullable UUID childId,
            int childSlot, long childGeneration, Set<String> allowedActions, long expiresAtGameTick) { }

    /**
     * A bearer's pending request to be pulled back to the Mother owner. It carries the exact child
     * slot and generation so acceptRequest can tell whether the talisman has since changed.
     */
    private record ReturnRequest(UUID requestId, UUID motherId, UUID childId, int childSlot, long childGeneration,
            UUID bearerId, long expiresAtGameTick) { }

    /**
     * Snapshot taken when a channel starts: artifact revision, child generation, traveler ids with
     * the activator first, source dimension and position, the realm used for timing, and the
     * completion tick. channelStillValid and completeChannel compare live state against each of
     * these.
     */
    private record Channel(ChannelKind kind, UUID travelerId, UUID motherId, long artifactRevision,
            @Nullable UUID childId, int childSlot, long childGeneration, List<UUID> travelerIds,
            @Nullable UUID targetPlayerId, @Nullable String endpointId,
            String sourceDimension, Vec3 sourcePosition, int startingRealm, long completesAtGameTick) {
        /**
         * Copies the traveler list into an immutable list, so later changes to the caller's list
         * cannot alter the stored manifest.
         */
        private Channel {
            travelerIds = List.copyOf(travelerIds);
        }
    }

    /**
     * Where a channel will land. identity is "void:" plus the endpoint id or "player:" plus the
     * target UUID, and sameDestination compares it with the other fields.
     */
    private record ResolvedDestination(ServerLevel level, BlockPos anchor, Vec3 exactPosition,
            String identity, List<String> routeLinks) {
        /**
         * Copies the route links so the two resolutions compared in completeChannel cannot share a
         * list that changes later.
         */
        private ResolvedDestination {
            routeLinks = List.copyOf(routeLinks);
        }
    }

    /**
     * Keeps the ready time that was replaced, so rollbackCooldown can compare-and-set it back from
     * the reserved value.
     */
    private record CooldownReservation(long previousReadyAtMillis, long reservedReadyAtMillis) { }

    /**
     * Bundles the carried compass stack with its artifact record and ledger record, as found by
     * findMotherDirect.
     */
    private record MotherHandle(ItemStack stack, LegendaryArtifactData.ArtifactRecord artifact,
            StarfoldData.MotherRecord mother) { }

    /**
     * Bundles a carried talisman with the identity read from it and the ledger records it was
     * validated against.
     */
    private record ChildHandle(ItemStack stack, StarfoldChildIdentity identity,
            StarfoldData.MotherRecord mother, StarfoldData.ChildSlot child) { }

    /**
     * Keyed by player UUID. Insertion order matters here, because sendMenu evicts the first key
     * when the map is full.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
    /**
     * Keyed by request id. requestsFor sorts its output, so insertion order only affects iteration
     * inside removeIf.
     */
    private static final Map<UUID, ReturnRequest> REQUESTS = new LinkedHashMap<>();
    /**
     * Keyed by the activating player's UUID, so each activator has at most one channel. Companions
     * are found only through travelerIds.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();

    private StarfoldService() { }

    /**
     * The claim step may bind an unowned compass to the player. The menu opens only when the
     * resulting record exists and names this player as owner.
     */
    public static boolean openMother(ServerPlayer player, ItemStack stack) {
        LegendaryArtifactService.ClaimResult claim = LegendaryArtifactService.claimOrGetOwner(
                player, stack, LegendaryArtifactTypes.STARFOLD_MOTHER_COMPASS);
        if (claim.failure() != LegendaryArtifactService.Failure.NONE || claim.record().isEmpty()
                || !claim.record().get().isOwner(player.getUUID())) {
            message(player, "message.martialarts.starfold.not_owner");
            return false;
        }
        // Realm 0 players cannot use the compass at all. handleMotherAction repeats this check for
        // every action.
        MartialData martial = MartialData.get(player);
        if (martial.realm < 1) {
            message(player, "message.martialarts.starfold.realm_required");
            return false;
        }
        StarfoldData data = StarfoldData.get(player.level().getServer());
        // Invalid Mother records are pruned before ensureMother runs, so the record lookup or
        // creation below sees the ledger after that pruning.
        data.pruneInvalidMothers(player.level().getServer());
        LegendaryArtifactData.ArtifactRecord artifact = claim.record().get();
        // ensureMother returns null in the case reported as a full ledger. It is given the current
        // realm and minor stage, which the record stores as its verified progression.
        StarfoldData.MotherRecord mother = data.ensureMother(artifact.artifactId(), player.getUUID(),
                player.getGameProfile().name(), artifact.revision(), martial.realm, martial.minorStage);
        if (mother == null) {
            message(player, "message.martialarts.starfold.ledger_full");
            return false;
        }
        // A ledger record may already exist for this artifact under another owner. In that case
        // the menu is refused even though the claim succeeded.
        if (!mother.ownerId().equals(player.getUUID())) {
            message(player, "message.martialarts.starfold.ledger_mismatch");
            return false;
        }
        openMotherScreen(player, new MotherHandle(stack, artifact, mother));
        return true;
    }

    /**
     * The first player to open a talisman that has no bearer becomes its bearer. Later opens must
     * come from that bearer; anyone else gets a wrong-bearer message.
     */
    public static boolean openChild(ServerPlayer player, ItemStack stack) {
        StarfoldChildIdentity.ReadResult read = StarfoldChildIdentity.read(stack);
        // present distinguishes a stack with unreadable identity data from a stack with none at
        // all, and each gets its own message.
        if (read.identity().isEmpty()) {
            message(player, read.present() ? "message.martialarts.starfold.child_malformed"
                    : "message.martialarts.starfold.child_blank");
            return false;
        }
        StarfoldChildIdentity identity = read.identity().get();
        StarfoldData data = StarfoldData.get(player.level().getServer());
        StarfoldData.MotherRecord mother = data.mother(identity.motherId());
        // canonicalMother can refresh the record's revision or delete it, and it clears runtime
        // state for this Mother whenever the record does not match the artifact.
        if (mother == null || !canonicalMother(player.level().getServer(), mother)) {
            message(player, "message.martialarts.starfold.child_stale");
            return false;
        }
        // Re-read because canonicalMother may have replaced or removed the record looked up above.
        mother = data.mother(identity.motherId());
        if (mother == null) return false;
        // validate checks the identity stored on the stack against the ledger slot, so a talisman
        // from an older generation or a revoked slot ends here.
        StarfoldData.ChildSlot child = data.validate(identity);
        if (child == null) {
            message(player, "message.martialarts.starfold.child_stale");
            return false;
        }
        if (child.bearerId().isEmpty()) {
            // bindBearer returns null when binding is refused. The message then depends on whether
            // the would-be bearer is the Mother owner.
            child = data.bindBearer(identity, player.getUUID(), player.getGameProfile().name());
            if (child == null) {
                message(player, mother.ownerId().equals(player.getUUID())
                        ? "message.martialarts.starfold.owner_cannot_accept"
                        : "message.martialarts.starfold.child_unavailable");
                return false;
            }
            // Rewrites the stack from the ledger so the item shows the new bearer and consent
            // values.
            StarfoldChildIdentity.write(stack, mother, child);
            message(player, "message.martialarts.starfold.child_accepted", mother.ownerName());
        } else if (!child.isBearer(player.getUUID())) {
            message(player, "message.martialarts.starfold.wrong_bearer", child.bearerName());
            return false;
        } else {
            // Resyncs the existing bearer's stack with the ledger on every open, because consent
            // or names may have changed elsewhere.
            StarfoldChildIdentity.write(stack, mother, child);
        }
        // The handle's identity is rebuilt from the ledger records rather than from the stack data
        // read at the start.
        openChildScreen(player, new ChildHandle(stack, identityFrom(mother, child), mother, child));
        return true;
    }

    /**
     * Quietly resyncs a carried talisman with the ledger. Any failure leaves the stack unchanged
     * and sends no message.
     */
    public static void refreshChildMirror(ServerPlayer carrier, ItemStack stack) {
        StarfoldChildIdentity.ReadResult read = StarfoldChildIdentity.read(stack);
        if (read.identity().isEmpty()) return;
        StarfoldData data = StarfoldData.get(carrier.level().getServer());
        StarfoldData.MotherRecord mother = data.mother(read.identity().get().motherId());
        if (mother == null || !canonicalMother(carrier.level().getServer(), mother)) return;
        mother = data.mother(read.identity().get().motherId());
        StarfoldData.ChildSlot child = data.validate(read.identity().get());
        if (mother != null && child != null) StarfoldChildIdentity.write(stack, mother, child);
    }

    public static void handleAction(ServerPlayer player, String rawSession, int action, String target) {
        // The session is removed before validation, so a menu can be used once only, and even a
        // rejected click requires reopening the menu.
        Session session = SESSIONS.remove(player.getUUID());
        long now = gameTime(player.level().getServer());
        // Checks expiry, ownership, the session id and that the exact action and target pair was
        // enabled in the menu.
        if (!validSession(player, session, rawSession, action, target, now)) return;
        if (session.role() == Role.MOTHER) handleMotherAction(player, session, action, target);
        else handleChildAction(player, session, action, target);
    }

    /**
     * Called per player. The channel keyed by this player is re-validated on every call and
     * completed once the overworld game time reaches its completion tick.
     */
    public static void tick(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        long now = gameTime(server);
        // Expired sessions and requests are purged only on ticks selected by this mask on
        // tickCount. requestReturn and openMotherScreen also purge on demand.
        if ((player.tickCount & 19) == 0) cleanup(now);
        Channel channel = CHANNELS.get(player.getUUID());
        if (channel == null) return;
        // A failed check cancels the channel outright with a warning. It is not retried on the
        // next tick.
        if (!channelStillValid(player, channel)) {
            CHANNELS.remove(player.getUUID());
            channelTransition(player, "cancelled", PlayerFeedback.Priority.WARNING,
                    "message.martialarts.starfold.channel_cancelled");
            return;
        }
        if (now < channel.completesAtGameTick()) return;
        // The finally block removes the channel whether completion teleports, gives up early or
        // throws. The two-argument remove only removes it if the key still maps to this same
        // channel.
        try {
            completeChannel(player, channel);
        } finally {
            CHANNELS.remove(player.getUUID(), channel);
        }
    }

    /**
     * Drops the player's menu session, every channel that lists the player as a traveler, and
     * every return request the player made as bearer.
     */
    public static void clear(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
        for (UUID activatorId : removeChannelsContaining(player.getUUID())) {
            ServerPlayer activator = online(player.level().getServer(), activatorId);
            // Other activators whose group channel contained this player are told it was
            // cancelled; the player being cleared gets no message.
            if (activator != null && activator != player) {
                channelTransition(activator, "cancelled", PlayerFeedback.Priority.WARNING,
                        "message.martialarts.starfold.channel_cancelled");
            }
        }
        REQUESTS.values().removeIf(request -> request.bearerId().equals(player.getUUID()));
    }

    /**
     * Unlike clear, this keeps sessions and requests and notifies every affected activator,
     * including the damaged player when they started the channel.
     */
    public static void cancelForDamage(ServerPlayer player) {
        List<UUID> activators = removeChannelsContaining(player.getUUID());
        for (UUID activatorId : activators) {
            ServerPlayer activator = online(player.level().getServer(), activatorId);
            if (activator != null) {
                channelTransition(activator, "cancelled", PlayerFeedback.Priority.WARNING,
                        "message.martialarts.starfold.channel_cancelled");
            }
        }
    }

    /**
     * Returns the activator keys of removed channels. A companion listed in someone else's group
     * cancels that whole channel, not just their own place in it.
     */
    private static List<UUID> removeChannelsContaining(UUID travelerId) {
        List<UUID> activators = new ArrayList<>();
        CHANNELS.entrySet().removeIf(entry -> {
            if (!entry.getValue().travelerIds().contains(travelerId)) return false;
            activators.add(entry.getKey());
            return true;
        });
        return List.copyOf(activators);
    }

    private static void handleMotherAction(ServerPlayer player, Session session, int action, String target) {
        // The compass must still be in the inventory, canonical and owned, at the moment of the
        // click, not just when the menu was opened.
        MotherHandle handle = findMotherDirect(player, session.motherId());
        if (handle == null) {
            message(player, "message.martialarts.starfold.mother_not_carried");
            return;
        }
        MartialData martial = MartialData.get(player);
        if (martial.realm < 1) {
            message(player, "message.martialarts.starfold.realm_required");
            return;
        }
        StarfoldData data = StarfoldData.get(player.level().getServer());
        StarfoldData.MotherRecord mother = handle.mother();
        switch (action) {
            // parseSlot gives -1 and parseUuid gives null on malformed targets, and each handler
            // rejects those values. Codes that belong only to the child menu fall to the empty
            // default.
            case ACTION_ISSUE -> issueChild(player, data, mother, parseSlot(target));
            case ACTION_REVOKE -> revokeChild(player, data, mother, parseSlot(target));
            case ACTION_TRAVEL_TO_CHILD -> startMotherTravel(player, mother, parseSlot(target));
            case ACTION_ACCEPT_REQUEST -> acceptRequest(player, mother, parseUuid(target));
            case ACTION_DECLINE_REQUEST -> declineRequest(player, mother, parseUuid(target));
            case ACTION_BIND_VOID -> bindVoid(player, data, mother, target);
            case ACTION_UNBIND_VOID -> unbindVoid(player, data, mother, target);
            case ACTION_TRAVEL_VOID -> startVoidTravel(player, mother, target);
            default -> { }
        }
    }

    private static void handleChildAction(ServerPlayer player, Session session, int action, String target) {
        // Looks for a talisman matching the session's exact child id, slot and generation, so a
        // talisman rotated or reissued after the menu opened no longer qualifies.
        ChildHandle handle = findChildDirect(player, session.motherId(), session.childId(), session.childSlot(),
                session.childGeneration());
        if (handle == null || !handle.child().isBearer(player.getUUID())) {
            message(player, "message.martialarts.starfold.child_not_carried");
            return;
        }
        StarfoldData data = StarfoldData.get(player.level().getServer());
        switch (action) {
            case ACTION_TOGGLE_CONSENT -> {
                // Flips the ledger value, not the stack value, and rewrites the stack only if the
                // ledger accepted the change.
                StarfoldData.ChildSlot updated = data.setConsent(handle.identity(), player.getUUID(),
                        !handle.child().arrivalConsent());
                if (updated != null) {
                    StarfoldChildIdentity.write(handle.stack(), handle.mother(), updated);
                    message(player, updated.arrivalConsent() ? "message.martialarts.starfold.consent_enabled"
                            : "message.martialarts.starfold.consent_disabled");
                }
            }
            case ACTION_TOGGLE_GROUP_CONSENT -> {
                StarfoldData.ChildSlot updated = data.setGroupConsent(handle.identity(), player.getUUID(),
                        !handle.child().groupArrivalConsent());
                if (updated != null) {
                    StarfoldChildIdentity.write(handle.stack(), handle.mother(), updated);
                    message(player, updated.groupArrivalConsent()
                            ? "message.martialarts.starfold.group_consent_enabled"
                            : "message.martialarts.starfold.group_consent_disabled");
                }
            }
            case ACTION_REQUEST_RETURN -> requestReturn(player, handle);
            case ACTION_RETURN -> returnChild(player, handle);
            case ACTION_UNBIND_CHILD -> {
                // A null result with the generation already at Long.MAX_VALUE is reported as
                // exhausted. Other null results end silently.
                StarfoldData.ChildSlot updated = data.rotateUnbound(handle.identity(), player.getUUID());
                if (updated != null) {
                    StarfoldChildIdentity.write(handle.stack(), handle.mother(), updated);
                    // Pending return requests and channels for this slot are dropped, since they
                    // refer to the old binding.
                    clearRuntimeForChild(handle.mother().motherId(), handle.child().slotIndex());
                    message(player, "message.martialarts.starfold.child_unbound");
                } else if (handle.child().generation() == Long.MAX_VALUE) {
                    message(player, "message.martialarts.starfold.generation_exhausted");
                }
            }
            case ACTION_TRAVEL_VOID -> startChildVoidTravel(player, handle, target);
            default -> { }
        }
    }

    private static void issueChild(ServerPlayer player, StarfoldData data,
                                   StarfoldData.MotherRecord mother, int slot) {
        // Only slots below the unlocked count are accepted, so a -1 from parseSlot is rejected
        // here.
        if (slot < 0 || slot >= mother.unlockedChildSlots()) return;
        StarfoldData.ChildSlot current = mother.child(slot);
        // Issuing needs a next generation, so a slot already at Long.MAX_VALUE cannot be reissued.
        if (current == null || current.generation() == Long.MAX_VALUE) {
            message(player, "message.martialarts.starfold.generation_exhausted");
            return;
        }
        // Inventory space is checked before any cost is taken, so a full inventory costs nothing.
        if (player.getInventory().getFreeSlot() < 0) {
            message(player, "message.martialarts.starfold.inventory_full");
            return;
        }
        // Players with the instabuild ability skip both the count check and the removal.
        if (!player.getAbilities().instabuild && (countDirect(player, ModItems.SPIRIT_STONE_HIGH.get()) < 1
                || countDirect(player, ModItems.CARVED_JADE_ITEM.get()) < 4)) {
            message(player, "message.martialarts.starfold.issue_cost", 1, 4);
            return;
        }
        if (!player.getAbilities().instabuild) {
            // The counts were just confirmed on the same thread, so a shortfall here means the
            // inventory changed in between. The exception stops before a new generation is issued.
            if (!reserveDirect(player, ModItems.SPIRIT_STONE_HIGH.get(), 1)
                    || !reserveDirect(player, ModItems.CARVED_JADE_ITEM.get(), 4)) {
                throw new IllegalStateException("Starfold issuance reservation changed on server thread");
            }
        }
        // The Mother is re-read after issuing so the talisman is written from the updated record.
        // The slot number is shown 1-based in the message.
        StarfoldData.ChildSlot child = data.issue(mother.motherId(), slot);
        StarfoldData.MotherRecord refreshed = data.mother(mother.motherId());
        if (child == null || refreshed == null) return;
        ItemStack talisman = new ItemStack(ModItems.RETURNING_STAR_TALISMAN.get());
        StarfoldChildIdentity.write(talisman, refreshed, child);
        player.getInventory().add(talisman);
        message(player, "message.martialarts.starfold.child_issued", slot + 1, child.generation());
    }

    private static void revokeChild(ServerPlayer player, StarfoldData data,
                                    StarfoldData.MotherRecord mother, int slot) {
        // Pending requests are dropped only when the ledger confirms the revoke. A negative slot
        // never reaches the ledger.
        if (slot < 0 || !data.revoke(mother.motherId(), slot)) return;
        REQUESTS.values().removeIf(request -> request.motherId().equals(mother.motherId())
                && request.childSlot() == slot);
        message(player, "message.martialarts.starfold.child_revoked", slot + 1);
    }

    private static void startMotherTravel(ServerPlayer player, StarfoldData.MotherRecord mother, int slot) {
        StarfoldData.ChildSlot child = mother.child(slot);
        // Mother travel needs an active slot with a bound bearer who has enabled arrival consent.
        // Group consent is checked separately below.
        if (child == null || !child.active() || child.bearerId().isEmpty() || !child.arrivalConsent()) {
            travelStatus(player, "message.martialarts.starfold.arrival_not_allowed");
            return;
        }
        // Cooldowns use wall-clock milliseconds, while channel timing uses game ticks.
        long nowMillis = System.currentTimeMillis();
        if (child.motherReadyAtMillis() > nowMillis) {
            starfoldCooldown(player, child.motherReadyAtMillis());
            return;
        }
        ServerPlayer bearer = online(player.level().getServer(), child.bearerId().get());
        // The bearer must be online and carrying this exact generation, or the channel would have
        // nowhere to land.
        if (bearer == null || findChildDirect(bearer, mother.motherId(), child.childId().orElse(null),
                child.slotIndex(), child.generation()) == null) {
            travelStatus(player, "message.martialarts.starfold.bearer_offline");
            return;
        }
        // Checks sealed dimensions and the cross-dimension rule using the owner's current realm.
        if (!dimensionAllowed(player, bearer, MartialData.get(player).realm)) return;
        // The bearer is excluded from the companions, since the bearer is the destination. Without
        // group consent only the owner travels.
        List<UUID> travelers = child.groupArrivalConsent()
                ? snapshotMotherTravelers(player, bearer.getUUID(), true) : List.of(player.getUUID());
        if (travelers.size() > MAX_MOTHER_TRAVELERS) {
            travelStatus(player, "message.martialarts.starfold.group_size", MAX_MOTHER_TRAVELERS);
            return;
        }
        // The completion tick is the current overworld game time plus a duration that depends on
        // the owner's realm, and the same realm is stored for later checks.
        startChannel(player, new Channel(ChannelKind.MOTHER_TO_CHILD, player.getUUID(), mother.motherId(),
                mother.artifactRevision(), child.childId().orElse(null), child.slotIndex(), child.generation(),
                travelers, bearer.getUUID(), null, dimensionName(player), player.position(),
                MartialData.get(player).realm,
                gameTime(player.level().getServer()) + StarfoldProgression.motherChannelTicks(MartialData.get(player).realm)));
    }

    private static void requestReturn(ServerPlayer bearer, ChildHandle handle) {
        long now = gameTime(bearer.level().getServer());
        // Expired requests are purged first so they count neither as duplicates nor toward the
        // 64-request cap.
        cleanup(now);
        // One pending request is allowed per bearer for each Mother and child id.
        boolean existing = REQUESTS.values().stream().anyMatch(request ->
                request.motherId().equals(handle.mother().motherId())
                        && request.childId().equals(handle.child().childId().orElse(null))
                        && request.bearerId().equals(bearer.getUUID()));
        if (existing) {
            travelStatus(bearer, "message.martialarts.starfold.request_pending");
            return;
        }
        // The owner must be online and carrying a canonical Mother, or the request could never be
        // accepted.
        ServerPlayer owner = online(bearer.level().getServer(), handle.mother().ownerId());
        if (owner == null || findMotherDirect(owner, handle.mother().motherId()) == null) {
            travelStatus(bearer, "message.martialarts.starfold.mother_offline");
            return;
        }
        if (handle.child().childReadyAtMillis() > System.currentTimeMillis()) {
            starfoldCooldown(bearer, handle.child().childReadyAtMillis());
            return;
        }
        if (REQUESTS.size() >= MAX_REQUESTS) {
            travelStatus(bearer, "message.martialarts.starfold.request_busy");
            return;
        }
        // The request id becomes the target of the owner's accept and decline entries, and it
        // expires after 600 ticks of overworld time.
        UUID requestId = UUID.randomUUID();
        REQUESTS.put(requestId, new ReturnRequest(requestId, handle.mother().motherId(),
                handle.child().childId().orElseThrow(), handle.child().slotIndex(),
                handle.child().generation(), bearer.getUUID(), now + REQUEST_TICKS));
        message(bearer, "message.martialarts.starfold.request_sent", handle.mother().ownerName());
        message(owner, "message.martialarts.starfold.request_received", bearer.getDisplayName());
    }

    private static void acceptRequest(ServerPlayer owner, StarfoldData.MotherRecord mother,
                                      @Nullable UUID requestId) {
        if (requestId == null) return;
        // The request is removed before any check, so each accept consumes it whether or not a
        // channel starts.
        ReturnRequest request = REQUESTS.remove(requestId);
        long now = gameTime(owner.level().getServer());
        // Expiry is checked here because cleanup may not have run since the deadline passed.
        if (request == null || request.expiresAtGameTick() < now
                || !request.motherId().equals(mother.motherId())) return;
        StarfoldData.ChildSlot child = mother.child(request.childSlot());
        ServerPlayer bearer = online(owner.level().getServer(), request.bearerId());
        // requestMatches and findChildDirect together require the slot to still hold the same
        // child id, generation and bearer, and that talisman to still be carried.
        if (child == null || bearer == null || !requestMatches(request, child)
                || findChildDirect(bearer, mother.motherId(), request.childId(), request.childSlot(),
                request.childGeneration()) == null) {
            travelStatus(owner, "message.martialarts.starfold.request_changed");
            return;
        }
        if (child.childReadyAtMillis() > System.currentTimeMillis()) {
            starfoldCooldown(owner, child.childReadyAtMillis());
            return;
        }
        // The owner's realm decides whether a cross-dimension pull is allowed, and it also sets
        // the channel length.
        if (!dimensionAllowed(owner, bearer, MartialData.get(owner).realm)) return;
        // The bearer is the channel's activator and sole traveler even though the owner clicked,
        // so the bearer must hold still while it runs.
        boolean started = startChannel(bearer, new Channel(ChannelKind.CHILD_TO_MOTHER, bearer.getUUID(), mother.motherId(),
                mother.artifactRevision(), child.childId().orElse(null), child.slotIndex(), child.generation(),
                List.of(bearer.getUUID()), owner.getUUID(), null, dimensionName(bearer),
                bearer.position(), MartialData.get(owner).realm,
                now + StarfoldProgression.childChannelTicks(MartialData.get(owner).realm)));
        if (started) {
            message(owner, "message.martialarts.starfold.request_accepted", bearer.getDisplayName());
        }
    }

    private static void declineRequest(ServerPlayer owner, StarfoldData.MotherRecord mother,
                                       @Nullable UUID requestId) {
        if (requestId == null) return;
        // The request is removed only after confirming it belongs to this Mother, so an owner
        // cannot decline another Mother's requests by id.
        ReturnRequest request = REQUESTS.get(requestId);
        if (request == null || !request.motherId().equals(mother.motherId())) return;
        REQUESTS.remove(requestId);
        ServerPlayer bearer = online(owner.level().getServer(), request.bearerId());
        if (bearer != null) message(bearer, "message.martialarts.starfold.request_declined");
    }

    /**
     * Hands the talisman back at once, with no channel. The owner must be online, carrying the
     * Mother and have a free inventory slot.
     */
    private static void returnChild(ServerPlayer bearer, ChildHandle handle) {
        ServerPlayer owner = online(bearer.level().getServer(), handle.mother().ownerId());
        if (owner == null || findMotherDirect(owner, handle.mother().motherId()) == null) {
            travelStatus(bearer, "message.martialarts.starfold.mother_offline");
            return;
        }
        if (owner.getInventory().getFreeSlot() < 0) {
            travelStatus(bearer, "message.martialarts.starfold.owner_inventory_full");
            return;
        }
        // Finds the exact stack instance from the handle. If it has moved since lookup the result
        // is -1 and nothing happens.
        int sourceSlot = directSlot(bearer, handle.stack());
        if (sourceSlot < 0) return;
        StarfoldData data = StarfoldData.get(bearer.level().getServer());
        // The ledger is updated before the item moves. A null result ends the return with the
        // talisman still with the bearer.
        StarfoldData.ChildSlot updated = data.rotateUnbound(handle.identity(), bearer.getUUID());
        if (updated == null) {
            if (handle.child().generation() == Long.MAX_VALUE) {
                message(bearer, "message.martialarts.starfold.generation_exhausted");
            }
            return;
        }
        // The owner receives a rewritten copy, and the bearer's slot is emptied before the copy is
        // added.
        ItemStack returned = handle.stack().copy();
        StarfoldChildIdentity.write(returned, handle.mother(), updated);
        clearRuntimeForChild(handle.mother().motherId(), handle.child().slotIndex());
        bearer.getInventory().setItem(sourceSlot, ItemStack.EMPTY);
        owner.getInventory().add(returned);
        message(bearer, "message.martialarts.starfold.child_returned", owner.getDisplayName());
        message(owner, "message.martialarts.starfold.child_received", bearer.getDisplayName());
    }

    private static void bindVoid(ServerPlayer player, StarfoldData data,
                                 StarfoldData.MotherRecord mother, String endpointId) {
        // Binding needs a live endpoint owned by the Mother owner, and the ledger may still refuse
        // it through a false result.
        VoidPassageData.Endpoint endpoint = liveOwnedEndpoint(player.level().getServer(),
                mother.ownerId(), endpointId);
        if (endpoint == null || !data.bindVoidEndpoint(mother.motherId(), endpointId)) {
            message(player, "message.martialarts.starfold.void_bind_failed");
            return;
        }
        message(player, "message.martialarts.starfold.void_bound", endpoint.name());
    }

    private static void unbindVoid(ServerPlayer player, StarfoldData data,
                                   StarfoldData.MotherRecord mother, String endpointId) {
        // Unbinding only changes the ledger; the message is sent only when something was removed.
        if (data.unbindVoidEndpoint(mother.motherId(), endpointId)) {
            message(player, "message.martialarts.starfold.void_unbound");
        }
    }

    private static void startVoidTravel(ServerPlayer player, StarfoldData.MotherRecord mother,
                                        String endpointId) {
        // Endpoints not bound to this Mother are ignored without a message, since no menu entry
        // should offer them.
        if (!mother.boundVoidEndpoints().contains(endpointId)) return;
        long nowMillis = System.currentTimeMillis();
        // Void travel from the Mother and from its talismans shares one void ready time on the
        // Mother record.
        if (mother.voidReadyAtMillis() > nowMillis) {
            starfoldCooldown(player, mother.voidReadyAtMillis());
            return;
        }
        VoidPassageData.Endpoint endpoint = liveOwnedEndpoint(player.level().getServer(),
                mother.ownerId(), endpointId);
        // The endpoint's dimension string must resolve to a loaded server level.
        ServerLevel target = endpoint == null ? null : level(player.level().getServer(), endpoint.dimension());
        if (endpoint == null || target == null) {
            travelStatus(player, "message.martialarts.starfold.void_unavailable");
            return;
        }
        // Cross-dimension void travel depends on the activating owner's current realm.
        if (!target.dimension().equals(player.level().dimension())
                && !StarfoldProgression.allowsCrossDimension(MartialData.get(player).realm)) {
            travelStatus(player, "message.martialarts.starfold.cross_dimension_locked");
            return;
        }
        // No player is excluded, since the destination is an array, not a bearer.
        List<UUID> travelers = snapshotMotherTravelers(player, null, true);
        if (travelers.size() > MAX_MOTHER_TRAVELERS) {
            travelStatus(player, "message.martialarts.starfold.group_size", MAX_MOTHER_TRAVELERS);
            return;
        }
        // Void channels carry no child, so slot -1 and generation 0 are stored. The duration uses
        // the child channel length for the owner's realm.
        startChannel(player, new Channel(ChannelKind.VOID_ENDPOINT, player.getUUID(), mother.motherId(),
                mother.artifactRevision(), null, -1, 0L, travelers, null, endpointId,
                dimensionName(player), player.position(), MartialData.get(player).realm,
                gameTime(player.level().getServer()) + StarfoldProgression.childChannelTicks(MartialData.get(player).realm)));
    }

    /**
     * A bearer can travel alone to any endpoint the Mother has bound, but the realm rules come
     * from the Mother's verified realm, not the bearer's.
     */
    private static void startChildVoidTravel(ServerPlayer bearer, ChildHandle handle, String endpointId) {
        StarfoldData.MotherRecord mother = handle.mother();
        if (!mother.boundVoidEndpoints().contains(endpointId) || mother.unlockedVoidSlots() <= 0) return;
        long nowMillis = System.currentTimeMillis();
        if (mother.voidReadyAtMillis() > nowMillis) {
            starfoldCooldown(bearer, mother.voidReadyAtMillis());
            return;
        }
        VoidPassageData.Endpoint endpoint = liveOwnedEndpoint(bearer.level().getServer(),
                mother.ownerId(), endpointId);
        ServerLevel target = endpoint == null ? null : level(bearer.level().getServer(), endpoint.dimension());
        if (endpoint == null || target == null) {
            travelStatus(bearer, "message.martialarts.starfold.void_unavailable");
            return;
        }
        // Uses the Mother's verified realm, so the bearer's own progression does not affect
        // cross-dimension access.
        if (!target.dimension().equals(bearer.level().dimension())
                && !StarfoldProgression.allowsCrossDimension(mother.verifiedRealm())) {
            travelStatus(bearer, "message.martialarts.starfold.cross_dimension_locked");
            return;
        }
        startChannel(bearer, new Channel(ChannelKind.CHILD_TO_VOID, bearer.getUUID(), mother.motherId(),
                mother.artifactRevision(), handle.child().childId().orElse(null),
                handle.child().slotIndex(), handle.child().generation(), List.of(bearer.getUUID()), null,
                endpointId,
                dimensionName(bearer), bearer.position(), mother.verifiedRealm(),
                gameTime(bearer.level().getServer())
                        + StarfoldProgression.childChannelTicks(mother.verifiedRealm())));
    }

    /**
     * Builds the group manifest with the owner first. Companions must be inside the group circle
     * and crouching, must not be the excluded target, must be allowed to travel and must not
     * already be in a channel.
     */
    private static List<UUID> snapshotMotherTravelers(ServerPlayer owner, @Nullable UUID excludedTarget,
                                                      boolean notifyBlocked) {
        List<UUID> result = new ArrayList<>();
        for (ServerPlayer candidate : nearbyMotherPlayers(owner)) {
            if (candidate == owner) {
                result.add(owner.getUUID());
                continue;
            }
            // Equality is tested on the candidate's UUID, so a null excludedTarget matches nobody.
            if (candidate.getUUID().equals(excludedTarget) || !candidate.isShiftKeyDown()) continue;
            if (!SpatialTravelService.canTravel(candidate, false) || travelerBusy(candidate.getUUID())) {
                // Blocked candidates who were crouching to join get a status message when
                // notifyBlocked is true.
                if (notifyBlocked) {
                    travelStatus(candidate, "message.martialarts.feedback.starfold.group_blocked");
                }
                continue;
            }
            result.add(candidate.getUUID());
            // Stops after the 17th entry. Example: with 20 eligible players the list holds 17, and
            // callers reject it because 17 exceeds 16.
            if (result.size() > MAX_MOTHER_TRAVELERS) break;
        }
        return List.copyOf(result);
    }

    /**
     * Returns the owner first, then every other live non-spectator inside the group circle,
     * nearest first.
     */
    private static List<ServerPlayer> nearbyMotherPlayers(ServerPlayer owner) {
        ServerLevel level = owner.level();
        Vec3 source = owner.position();
        // The box is a coarse search area; insideMotherGroup then trims it to a circle of radius
        // 3.35 with the same vertical window.
        AABB area = new AABB(source.x - MOTHER_GROUP_RADIUS, source.y - 1.25D,
                source.z - MOTHER_GROUP_RADIUS, source.x + MOTHER_GROUP_RADIUS, source.y + 2.75D,
                source.z + MOTHER_GROUP_RADIUS);
        List<ServerPlayer> result = new ArrayList<>();
        result.add(owner);
        result.addAll(level.getEntitiesOfClass(ServerPlayer.class, area,
                candidate -> candidate != owner && candidate.isAlive() && !candidate.isSpectator()
                        && insideMotherGroup(candidate, source))
                .stream()
                .sorted(Comparator.comparingDouble((ServerPlayer candidate) -> candidate.distanceToSqr(source))
                        .thenComparing(candidate -> candidate.getUUID().toString()))
                .toList());
        return List.copyOf(result);
    }

    private static void notifyNearbyMotherConsent(ServerPlayer owner) {
        // Every nearby player is prompted, whether crouching or not, so they know they can join.
        for (ServerPlayer candidate : nearbyMotherPlayers(owner)) {
            if (candidate == owner) continue;
            message(candidate, "message.martialarts.starfold.group_consent_prompt",
                    owner.getDisplayName());
        }
    }

    /**
     * All or nothing: if any listed traveler is offline, duplicated, in another dimension, outside
     * the circle around the stored source position, or unable to travel, the result is empty.
     * Callers compare sizes with the stored list to detect this.
     */
    private static List<ServerPlayer> resolveChannelTravelers(ServerPlayer activator, Channel channel) {
        boolean motherRoute = isMotherGroupRoute(channel.kind());
        // The activator must be listed first, and only the two Mother group kinds may list more
        // than one traveler.
        if (channel.travelerIds().isEmpty() || channel.travelerIds().size() > MAX_MOTHER_TRAVELERS
                || !channel.travelerIds().getFirst().equals(activator.getUUID())
                || (!motherRoute && channel.travelerIds().size() != 1)) return List.of();
        MinecraftServer server = activator.level().getServer();
        Set<UUID> seen = new HashSet<>();
        List<ServerPlayer> result = new ArrayList<>(channel.travelerIds().size());
        for (UUID travelerId : channel.travelerIds()) {
            ServerPlayer candidate = online(server, travelerId);
            if (candidate == null || !seen.add(travelerId)
                    || !dimensionName(candidate).equals(channel.sourceDimension())
                    || !insideMotherGroup(candidate, channel.sourcePosition())
                    || !SpatialTravelService.canTravel(candidate, false)) return List.of();
            result.add(candidate);
        }
        return List.copyOf(result);
    }

    /**
     * Horizontal distance is compared squared. Example: dx 2 and dz 2.5 give 4 + 6.25 = 10.25,
     * within 3.35 squared, which is 11.2225, so that player is inside.
     */
    private static boolean insideMotherGroup(ServerPlayer player, Vec3 source) {
        double dx = player.getX() - source.x;
        double dz = player.getZ() - source.z;
        return dx * dx + dz * dz <= MOTHER_GROUP_RADIUS * MOTHER_GROUP_RADIUS
                && player.getY() >= source.y - 1.25D && player.getY() <= source.y + 2.75D;
    }

    private static boolean isMotherGroupRoute(ChannelKind kind) {
        // Only these two kinds may carry companions; the child kinds always move a single bearer.
        return kind == ChannelKind.MOTHER_TO_CHILD || kind == ChannelKind.VOID_ENDPOINT;
    }

    private static boolean travelerBusy(UUID travelerId) {
        // Scans every channel, so a player counts as busy while listed as a companion in someone
        // else's channel, not only while activating one.
        return CHANNELS.values().stream().anyMatch(channel -> channel.travelerIds().contains(travelerId));
    }

    private static boolean startChannel(ServerPlayer traveler, Channel channel) {
        // The activator is checked first, then every listed traveler, so no player can belong to
        // two channels.
        if (CHANNELS.size() >= MAX_CHANNELS || travelerBusy(traveler.getUUID())) {
            travelStatus(traveler, "message.martialarts.starfold.channel_busy");
            return false;
        }
        for (UUID travelerId : channel.travelerIds()) {
            if (travelerBusy(travelerId)) {
                travelStatus(traveler, "message.martialarts.starfold.channel_busy");
                return false;
            }
        }
        // The manifest is re-resolved against the stored source position, so the group must still
        // match what was snapshotted.
        List<ServerPlayer> manifest = resolveChannelTravelers(traveler, channel);
        if (manifest.size() != channel.travelerIds().size()) {
            travelStatus(traveler, "message.martialarts.starfold.group_changed");
            return false;
        }
        // Both arguments are the source dimension here, so this step only refuses starting inside
        // a sealed world. The destination is checked after it is resolved.
        if (isPagodaRouteBlocked(traveler.level().dimension(), traveler.level().dimension())) {
            travelStatus(traveler, "message.martialarts.starfold.sealed_world");
            return false;
        }
        StarfoldData.MotherRecord mother = StarfoldData.get(traveler.level().getServer())
                .mother(channel.motherId());
        // A changed artifact revision means the compass record moved on since the menu action, so
        // the channel is refused.
        if (mother == null || mother.artifactRevision() != channel.artifactRevision()) {
            travelStatus(traveler, "message.martialarts.starfold.destination_unavailable");
            return false;
        }
        ResolvedDestination destination = mother == null ? null : resolveDestination(
                traveler.level().getServer(), mother, channel);
        if (destination == null) {
            travelStatus(traveler, "message.martialarts.starfold.destination_unavailable");
            return false;
        }
        if (isPagodaRouteBlocked(traveler.level().dimension(), destination.level().dimension())) {
            travelStatus(traveler, "message.martialarts.starfold.sealed_world");
            return false;
        }
        if (!SpatialTravelService.canTravel(traveler, false)) {
            travelStatus(traveler, "message.martialarts.starfold.travel_blocked");
            return false;
        }
        // Stored only after every check passes. From here, tick re-validates it on every call.
        CHANNELS.put(traveler.getUUID(), channel);
        MutableComponent started = Component.empty();
        boolean groupRoute = isMotherGroupRoute(channel.kind()) && manifest.size() > 1;
        if (groupRoute) {
            for (ServerPlayer companion : manifest) {
                if (companion == traveler) continue;
                message(companion, "message.martialarts.starfold.group_joined", traveler.getDisplayName());
            }
        }
        // Converts the remaining ticks to whole seconds, rounding up. Example: 70 ticks left gives
        // 3.5, shown as 4.
        int seconds = (int) Math.ceil((channel.completesAtGameTick()
                - gameTime(traveler.level().getServer())) / 20.0);
        started.append(groupRoute ? Component.translatable("message.martialarts.feedback.starfold.group_channel_started",
                manifest.size(), seconds)
                : Component.translatable("message.martialarts.starfold.channel_started", seconds));
        // The transition token includes the kind and completion tick, so each started channel gets
        // its own token.
        PlayerFeedback.transition(traveler, PlayerFeedback.key("starfold", "channel"),
                "started:" + channel.kind() + ":" + channel.completesAtGameTick(),
                PlayerFeedback.Priority.PROGRESS, started);
        return true;
    }

    /**
     * Runs on every tick of a channel and again just before completion. It requires the activator
     * to stay in place, every traveler to remain valid, the Mother to stay canonical with the same
     * revision, and the cooldown to still be free.
     */
    private static boolean channelStillValid(ServerPlayer traveler, Channel channel) {
        if (!dimensionName(traveler).equals(channel.sourceDimension())
                || traveler.position().distanceToSqr(channel.sourcePosition()) > MAX_CHANNEL_MOVEMENT_SQR
                || !SpatialTravelService.canTravel(traveler, false)) return false;
        if (resolveChannelTravelers(traveler, channel).size() != channel.travelerIds().size()) return false;
        MinecraftServer server = traveler.level().getServer();
        StarfoldData.MotherRecord canonical = StarfoldData.get(server).mother(channel.motherId());
        // This may clear all runtime state for the Mother, including this channel's map entry,
        // when the record no longer matches the artifact.
        if (canonical == null || !canonicalMother(server, canonical)) return false;
        canonical = StarfoldData.get(server).mother(channel.motherId());
        if (canonical == null || canonical.artifactRevision() != channel.artifactRevision()) return false;
        if (!channelCooldownReady(canonical, channel, System.currentTimeMillis())) return false;
        // For Mother routes the activator must still carry the compass and must not have dropped
        // below the realm recorded at start. For child routes the activator must still carry the
        // exact talisman.
        if (channel.kind() == ChannelKind.MOTHER_TO_CHILD || channel.kind() == ChannelKind.VOID_ENDPOINT) {
            if (MartialData.get(traveler).realm < channel.startingRealm()
                    || findMotherDirect(traveler, channel.motherId()) == null) return false;
        } else if (findChildDirect(traveler, channel.motherId(), channel.childId(), channel.childSlot(),
                channel.childGeneration()) == null) return false;
        if (channel.kind() == ChannelKind.MOTHER_TO_CHILD) {
            ServerPlayer bearer = online(server, channel.targetPlayerId());
            StarfoldData.MotherRecord mother = StarfoldData.get(server).mother(channel.motherId());
            StarfoldData.ChildSlot child = mother == null ? null : mother.child(channel.childSlot());
            // Group travel needs group consent as well as arrival consent. The bearer must still
            // hold the same generation, stay in the same dimension unless the starting realm
            // allows crossing, and keep carrying the talisman.
            return bearer != null && bearer.isAlive() && !bearer.isSpectator() && child != null
                    && child.active() && child.arrivalConsent()
                    && (channel.travelerIds().size() == 1 || child.groupArrivalConsent())
                    && child.childId().filter(channel.childId()::equals).isPresent()
                    && child.generation() == channel.childGeneration()
                    && child.bearerId().filter(bearer.getUUID()::equals).isPresent()
                    && (dimensionName(traveler).equals(dimensionName(bearer))
                    || StarfoldProgression.allowsCrossDimension(channel.startingRealm()))
                    && findChildDirect(bearer, channel.motherId(), channel.childId(),
                    channel.childSlot(), channel.childGeneration()) != null;
        }
        if (channel.kind() == ChannelKind.CHILD_TO_MOTHER) {
            ServerPlayer owner = online(server, channel.targetPlayerId());
            StarfoldData.MotherRecord mother = StarfoldData.get(server).mother(channel.motherId());
            StarfoldData.ChildSlot child = mother == null ? null : mother.child(channel.childSlot());
            // The owner's realm must not have fallen below the realm used to start the pull, and
            // the owner must still carry the Mother.
            return owner != null && owner.isAlive() && !owner.isSpectator()
                    && MartialData.get(owner).realm >= channel.startingRealm()
                    && child != null && child.active()
                    && child.childId().filter(channel.childId()::equals).isPresent()
                    && child.generation() == channel.childGeneration()
                    && child.bearerId().filter(traveler.getUUID()::equals).isPresent()
                    && (dimensionName(traveler).equals(dimensionName(owner))
                    || StarfoldProgression.allowsCrossDimension(channel.startingRealm()))
                    && findMotherDirect(owner, channel.motherId()) != null;
        }
        if (channel.kind() == ChannelKind.CHILD_TO_VOID) {
            StarfoldData.MotherRecord mother = canonical;
            StarfoldData.ChildSlot child = mother == null ? null : mother.child(channel.childSlot());
            // The Mother's verified realm must not have fallen, the endpoint must still be bound
            // and live under the owner, and the bearer must still be bound to the same generation.
            return mother != null && mother.verifiedRealm() >= channel.startingRealm()
                    && mother.boundVoidEndpoints().contains(channel.endpointId()) && child != null
                    && child.active() && child.childId().filter(channel.childId()::equals).isPresent()
                    && child.generation() == channel.childGeneration()
                    && child.bearerId().filter(traveler.getUUID()::equals).isPresent()
                    && liveOwnedEndpoint(server, mother.ownerId(), channel.endpointId()) != null;
        }
        // Only VOID_ENDPOINT reaches here. Its activator is the owner, so the endpoint is checked
        // under the activator's own UUID.
        return canonical.boundVoidEndpoints().contains(channel.endpointId())
                && liveOwnedEndpoint(server, traveler.getUUID(), channel.endpointId()) != null;
    }

    /**
     * Completion runs in two passes: resolve the destination and a landing plan, re-validate,
     * resolve both again, and teleport only if the second plan equals the first. The cooldown is
     * claimed just before the move and released if the move was fully undone.
     */
    private static void completeChannel(ServerPlayer traveler, Channel channel) {
        MinecraftServer server = traveler.level().getServer();
        StarfoldData data = StarfoldData.get(server);
        StarfoldData.MotherRecord mother = data.mother(channel.motherId());
        if (mother == null || !canonicalMother(server, mother)) return;
        mother = data.mother(channel.motherId());
        if (mother == null || mother.artifactRevision() != channel.artifactRevision()) return;
        // For CHILD_TO_MOTHER the target player is the owner; for CHILD_TO_VOID the activator is a
        // bearer, so the owner comes from the record; Mother routes require the activator to be
        // the owner.
        UUID expectedOwner = channel.kind() == ChannelKind.CHILD_TO_MOTHER
                ? channel.targetPlayerId()
                : channel.kind() == ChannelKind.CHILD_TO_VOID ? mother.ownerId() : traveler.getUUID();
        if (!mother.ownerId().equals(expectedOwner)) return;
        ResolvedDestination destination = resolveDestination(server, mother, channel);
        // The chunk at the anchor must already be loaded, so completion never relies on loading
        // the destination.
        if (destination == null || !destination.level().hasChunkAt(destination.anchor())) {
            travelStatus(traveler, "message.martialarts.starfold.destination_unavailable");
            return;
        }
        ServerLevel sourceLevel = traveler.level();
        if (isPagodaRouteBlocked(sourceLevel.dimension(), destination.level().dimension())) {
            travelStatus(traveler, "message.martialarts.starfold.sealed_world");
            return;
        }
        List<ServerPlayer> travelers = resolveChannelTravelers(traveler, channel);
        if (travelers.size() != channel.travelerIds().size()) {
            travelStatus(traveler, "message.martialarts.starfold.group_changed");
            return;
        }
        // Each traveler needs its own landing. The size comparison fails when fewer spots than
        // travelers were found.
        List<SpatialTravelService.Landing> first = SpatialTravelService.findLandings(destination.level(),
                destination.anchor(), travelers);
        if (first.size() != travelers.size() || !SpatialTravelService.preflight(traveler, first,
                sourceLevel, BlockPos.containing(channel.sourcePosition()), destination.level(), destination.anchor())) {
            travelStatus(traveler, "message.martialarts.starfold.destination_obstructed");
            return;
        }
        // Repeated after the destination lookup and landing search, so the teleport follows a
        // validity check made after that work.
        if (!channelStillValid(traveler, channel)) {
            channelTransition(traveler, "cancelled", PlayerFeedback.Priority.WARNING,
                    "message.martialarts.starfold.channel_cancelled");
            return;
        }
        // The Mother is re-read and the destination resolved again. For player targets a bearer
        // who moved changes the anchor, and sameDestination then fails.
        StarfoldData.MotherRecord freshMother = data.mother(channel.motherId());
        ResolvedDestination freshDestination = freshMother == null ? null
                : resolveDestination(server, freshMother, channel);
        if (freshDestination == null || !sameDestination(destination, freshDestination)
                || !freshDestination.level().hasChunkAt(freshDestination.anchor())) {
            travelStatus(traveler, "message.martialarts.starfold.destination_changed");
            return;
        }
        if (isPagodaRouteBlocked(traveler.level().dimension(), freshDestination.level().dimension())) {
            travelStatus(traveler, "message.martialarts.starfold.sealed_world");
            return;
        }
        List<ServerPlayer> freshTravelers = resolveChannelTravelers(traveler, channel);
        if (freshTravelers.size() != channel.travelerIds().size()) {
            travelStatus(traveler, "message.martialarts.starfold.group_changed");
            return;
        }
        List<SpatialTravelService.Landing> second = SpatialTravelService.findLandings(
                freshDestination.level(), freshDestination.anchor(), freshTravelers);
        // The teleport uses the second plan, and it runs only if that plan matches the first one
        // that passed preflight.
        if (!SpatialTravelService.sameLandingPlan(first, second)) {
            travelStatus(traveler, "message.martialarts.starfold.travel_failed");
            return;
        }
        long now = System.currentTimeMillis();
        // Claims the cooldown with a compare-and-set before anyone moves, so a duplicate channel
        // for the same slot or void timer cannot also complete.
        CooldownReservation reservation = reserveCooldown(data, freshMother, channel, freshDestination, now);
        if (reservation == null) {
            // On a lost claim the player is shown the ready time that now applies to this channel.
            starfoldCooldown(traveler, channelReadyAt(freshMother, channel));
            return;
        }
        SpatialTravelService.BatchTeleportResult batch = SpatialTravelService.teleportBatch(
                second, freshDestination.level(), traveler);
        if (!batch.success()) {
            // The cooldown is released only when every moved traveler was restored. Example: 3
            // moved and 3 rolled back releases it; 3 moved and 2 rolled back keeps it.
            if (batch.moved() == batch.rolledBack()) {
                rollbackCooldown(data, freshMother, channel, reservation);
                travelStatus(traveler, "message.martialarts.starfold.travel_failed");
            } else {
                LOGGER.error("Starfold group transfer for Mother {} moved {} travelers but restored only {}; retaining cooldown to prevent replay",
                        channel.motherId(), batch.moved(), batch.rolledBack());
                message(traveler, "message.martialarts.starfold.partial_failure");
            }
            return;
        }
        freshDestination.level().playSound(null, freshDestination.anchor(), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 0.8F, 1.4F);
        // Group arrivals notify every traveler with the number actually moved. Solo arrivals
        // notify only the activator.
        if (isMotherGroupRoute(channel.kind()) && freshTravelers.size() > 1) {
            for (ServerPlayer arrived : freshTravelers) {
                channelTransition(arrived, "arrived:" + channel.kind() + ":"
                                + reservation.reservedReadyAtMillis(), PlayerFeedback.Priority.CONFIRMATION,
                        "message.martialarts.starfold.arrived_group", batch.moved());
            }
        } else {
            channelTransition(traveler, "arrived:" + channel.kind() + ":"
                    + reservation.reservedReadyAtMillis(), PlayerFeedback.Priority.CONFIRMATION,
                    "message.martialarts.starfold.arrived");
        }
    }

    private static @Nullable ResolvedDestination resolveDestination(
            MinecraftServer server, StarfoldData.MotherRecord mother, Channel channel) {
        // Void kinds land at the center of the endpoint block and carry its links, so a change to
        // the links makes sameDestination fail.
        if (channel.kind() == ChannelKind.VOID_ENDPOINT || channel.kind() == ChannelKind.CHILD_TO_VOID) {
            if (!mother.boundVoidEndpoints().contains(channel.endpointId())) return null;
            VoidPassageData.Endpoint endpoint = liveOwnedEndpoint(server, mother.ownerId(),
                    channel.endpointId());
            ServerLevel destination = endpoint == null ? null : level(server, endpoint.dimension());
            if (endpoint == null || destination == null) return null;
            return new ResolvedDestination(destination, endpoint.pos(),
                    Vec3.atCenterOf(endpoint.pos()), "void:" + endpoint.endpointId(), endpoint.links());
        }
        // Player kinds land at the target's current block position, and return null when the
        // target is offline, dead or spectating.
        ServerPlayer target = online(server, channel.targetPlayerId());
        return target == null || !target.isAlive() || target.isSpectator() ? null
                : new ResolvedDestination(target.level(), target.blockPosition(), target.position(),
                "player:" + target.getUUID(), List.of());
    }

    /**
     * Compares all five fields, so any change in identity, dimension, anchor, exact position or
     * links counts as a different destination.
     */
    private static boolean sameDestination(ResolvedDestination before, ResolvedDestination after) {
        return before.identity().equals(after.identity())
                && before.level().dimension().equals(after.level().dimension())
                && before.anchor().equals(after.anchor())
                && before.exactPosition().equals(after.exactPosition())
                && before.routeLinks().equals(after.routeLinks());
    }

    /**
     * Child routes read a per-slot ready time, the Mother-side one for MOTHER_TO_CHILD and the
     * child-side one for CHILD_TO_MOTHER. Void routes share the Mother's void ready time and also
     * require the endpoint to still be bound.
     */
    private static boolean channelCooldownReady(
            StarfoldData.MotherRecord mother, Channel channel, long nowMillis) {
        if (channel.kind() == ChannelKind.MOTHER_TO_CHILD || channel.kind() == ChannelKind.CHILD_TO_MOTHER) {
            StarfoldData.ChildSlot child = exactChannelChild(mother, channel);
            if (child == null) return false;
            long readyAt = channel.kind() == ChannelKind.MOTHER_TO_CHILD
                    ? child.motherReadyAtMillis() : child.childReadyAtMillis();
            return readyAt <= nowMillis;
        }
        return mother.boundVoidEndpoints().contains(channel.endpointId())
                && mother.voidReadyAtMillis() <= nowMillis;
    }

    /**
     * Returns the ready time the compare-and-set expects to find. When the exact child is gone it
     * returns Long.MAX_VALUE.
     */
    private static long channelReadyAt(StarfoldData.MotherRecord mother, Channel channel) {
        StarfoldData.ChildSlot child = exactChannelChild(mother, channel);
        if (channel.kind() == ChannelKind.MOTHER_TO_CHILD) {
            return child == null ? Long.MAX_VALUE : child.motherReadyAtMillis();
        }
        if (channel.kind() == ChannelKind.CHILD_TO_MOTHER) {
            return child == null ? Long.MAX_VALUE : child.childReadyAtMillis();
        }
        return mother.voidReadyAtMillis();
    }

    /**
     * Returns the slot only if it is active and still holds the channel's child id and generation.
     * A null expected id always gives null.
     */
    private static StarfoldData.@Nullable ChildSlot exactChannelChild(
            StarfoldData.MotherRecord mother, Channel channel) {
        UUID expectedChild = channel.childId();
        StarfoldData.ChildSlot child = mother.child(channel.childSlot());
        return expectedChild == null || child == null || !child.active()
                || child.generation() != channel.childGeneration()
                || child.childId().filter(expectedChild::equals).isEmpty()
                ? null : child;
    }

    private static @Nullable CooldownReservation reserveCooldown(
            StarfoldData data, StarfoldData.MotherRecord mother, Channel channel,
            ResolvedDestination destination, long nowMillis) {
        // Re-check against the server-persisted values immediately before the
        // destructive move; a duplicate channel cannot consume the teleport.
        if (!channelCooldownReady(mother, channel, nowMillis)) return null;
        // The current stored value is the expected value for the compare-and-set, so an update
        // made by someone else in between makes the claim fail.
        long previous = channelReadyAt(mother, channel);
        long deadline;
        boolean reserved;
        if (channel.kind() == ChannelKind.MOTHER_TO_CHILD) {
            // Compares the stored source dimension string with the destination's identifier, and
            // the Mother cooldown length depends on whether they differ.
            boolean crossDimension = !channel.sourceDimension()
                    .equals(destination.level().dimension().identifier().toString());
            // The deadline is the current wall-clock time plus a realm-based cooldown, using the
            // realm recorded at channel start.
            deadline = nowMillis + StarfoldProgression.motherCooldownMillis(
                    channel.startingRealm(), crossDimension);
            reserved = data.compareAndSetMotherReady(channel.motherId(), channel.childSlot(),
                    channel.childId(), channel.childGeneration(), previous, deadline);
        } else if (channel.kind() == ChannelKind.CHILD_TO_MOTHER) {
            deadline = nowMillis + StarfoldProgression.childCooldownMillis(channel.startingRealm());
            reserved = data.compareAndSetChildReady(channel.motherId(), channel.childSlot(),
                    channel.childId(), channel.childGeneration(), previous, deadline);
        } else {
            deadline = nowMillis + StarfoldProgression.voidCooldownMillis(channel.startingRealm());
            // The void claim is tied to the owner, the artifact revision and the endpoint, as well
            // as the stored ready time.
            reserved = data.compareAndSetVoidReady(channel.motherId(), mother.ownerId(),
                    mother.artifactRevision(), channel.endpointId(), previous, deadline);
        }
        return reserved ? new CooldownReservation(previous, deadline) : null;
    }

    /**
     * Swaps the reserved deadline back to the previous value only if the deadline is still the
     * stored value, so a later reservation is never overwritten. The result is ignored.
     */
    private static void rollbackCooldown(StarfoldData data, StarfoldData.MotherRecord mother,
                                         Channel channel, CooldownReservation reservation) {
        if (channel.kind() == ChannelKind.MOTHER_TO_CHILD) {
            data.compareAndSetMotherReady(channel.motherId(), channel.childSlot(), channel.childId(),
                    channel.childGeneration(), reservation.reservedReadyAtMillis(),
                    reservation.previousReadyAtMillis());
        } else if (channel.kind() == ChannelKind.CHILD_TO_MOTHER) {
            data.compareAndSetChildReady(channel.motherId(), channel.childSlot(), channel.childId(),
                    channel.childGeneration(), reservation.reservedReadyAtMillis(),
                    reservation.previousReadyAtMillis());
        } else {
            data.compareAndSetVoidReady(channel.motherId(), mother.ownerId(),
                    mother.artifactRevision(), channel.endpointId(), reservation.reservedReadyAtMillis(),
                    reservation.previousReadyAtMillis());
        }
    }

    /**
     * A route counts as blocked when either end is a spatially sealed dimension. startChannel and
     * completeChannel both call this.
     */
    public static boolean isPagodaRouteBlocked(ResourceKey<Level> source, ResourceKey<Level> destination) {
        return DimensionSafety.isSpatiallySealed(source) || DimensionSafety.isSpatiallySealed(destination);
    }

    private static void openMotherScreen(ServerPlayer player, MotherHandle handle) {
        // Expired requests are purged first so the request entries below list only live ones.
        cleanup(gameTime(player.level().getServer()));
        StarfoldData.MotherRecord mother = handle.mother();
        List<Payloads.StarfoldMenuEntry> entries = new ArrayList<>();
        int ownerRealm = MartialData.get(player).realm;
        // Channel lengths shown in entry details use the viewing owner's current realm.
        String motherChannel = channelSeconds(StarfoldProgression.motherChannelTicks(ownerRealm));
        String childChannel = channelSeconds(StarfoldProgression.childChannelTicks(ownerRealm));
        // Each unlocked slot gives an issue entry, or, for an active slot, reissue and revoke
        // entries plus a travel entry once a bearer is bound. The order matters because sendMenu
        // keeps only the first 32 entries.
        for (int slot = 0; slot < mother.unlockedChildSlots(); slot++) {
            StarfoldData.ChildSlot child = mother.child(slot);
            String slotTarget = Integer.toString(slot);
            if (child != null && child.active()) {
                entries.add(entry(ACTION_ISSUE, slotTarget, "Reissue Returning Star " + (slot + 1),
                        "Invalidates generation " + child.generation() + "; same material cost", true));
                entries.add(entry(ACTION_REVOKE, slotTarget, "Revoke Returning Star " + (slot + 1),
                        child.bearerId().isPresent() ? "Bearer: " + child.bearerName() : "Currently unbound", true));
                if (child.bearerId().isPresent()) {
                    ServerPlayer bearer = online(player.level().getServer(), child.bearerId().get());
                    boolean carried = bearer != null && findChildDirect(bearer, mother.motherId(),
                            child.childId().orElse(null), child.slotIndex(), child.generation()) != null;
                    // Remaining seconds are rounded up, so the entry stays disabled until the
                    // ready time has fully passed.
                    long remaining = secondsRemaining(child.motherReadyAtMillis(), System.currentTimeMillis());
                    boolean ready = child.arrivalConsent() && carried && remaining == 0L;
                    String detail = !child.arrivalConsent() ? "Bearer arrival consent is disabled"
                            : !carried ? "Bearer must be online and carrying this generation"
                            : remaining > 0L ? "Cooldown: " + remaining + "s"
                            : child.groupArrivalConsent()
                                    ? motherChannel + "s Mother group channel; nearby players crouch to join"
                                    : motherChannel + "s solo Mother channel; bearer has not allowed companions";
                    entries.add(entry(ACTION_TRAVEL_TO_CHILD, slotTarget,
                            "Travel to " + child.bearerName(), detail, ready));
                }
            } else {
                entries.add(entry(ACTION_ISSUE, slotTarget, "Issue Returning Star " + (slot + 1),
                        "Costs 1 High-Grade Spirit Stone + 4 Carved Jade", true));
            }
        }
        // At most four requests are listed. Accepting needs the bearer online, while declining is
        // always enabled.
        for (ReturnRequest request : requestsFor(mother.motherId())) {
            ServerPlayer bearer = online(player.level().getServer(), request.bearerId());
            String name = bearer == null ? "Offline bearer" : bearer.getGameProfile().name();
            entries.add(entry(ACTION_ACCEPT_REQUEST, request.requestId().toString(),
                    "Accept return request: " + name, "Starts the bearer's solo " + childChannel
                            + "s channel", bearer != null));
            entries.add(entry(ACTION_DECLINE_REQUEST, request.requestId().toString(),
                    "Decline return request: " + name, "Expires immediately", true));
        }
        addVoidEntries(player, mother, entries);
        // Nearby players get the crouch-to-join prompt only when an enabled entry could start a
        // group channel: any enabled void travel entry, or an enabled travel-to-bearer entry whose
        // slot has group consent.
        if (entries.stream().anyMatch(entry -> entry.enabled() && (entry.action() == ACTION_TRAVEL_VOID
                || (entry.action() == ACTION_TRAVEL_TO_CHILD && Optional.ofNullable(
                mother.child(parseSlot(entry.target()))).map(
                StarfoldData.ChildSlot::groupArrivalConsent).orElse(false))))) {
            notifyNearbyMotherConsent(player);
        }
        sendMenu(player, Role.MOTHER, mother, null, entries, "Starfold Mother Compass",
                "Realm " + mother.verifiedRealm() + " | " + mother.unlockedChildSlots()
                        + "/4 Returning Stars unlocked");
    }

    private static void addVoidEntries(ServerPlayer player, StarfoldData.MotherRecord mother,
                                       List<Payloads.StarfoldMenuEntry> entries) {
        // With no unlocked void slots the menu shows no array entries at all.
        if (mother.unlockedVoidSlots() <= 0) return;
        String channel = channelSeconds(StarfoldProgression.childChannelTicks(
                MartialData.get(player).realm));
        VoidPassageData passages = VoidPassageData.get(player.level().getServer());
        Set<String> bound = new HashSet<>(mother.boundVoidEndpoints());
        // Lists every endpoint owned by the viewing player, sorted by name then id, so the entries
        // keep a stable order between openings.
        passages.endpoints().stream()
                .filter(endpoint -> endpoint.isOwner(player.getUUID()))
                .sorted(Comparator.comparing(VoidPassageData.Endpoint::name)
                        .thenComparing(VoidPassageData.Endpoint::endpointId))
                .forEach(endpoint -> {
                    boolean live = liveOwnedEndpoint(player.level().getServer(),
                            player.getUUID(), endpoint.endpointId()) != null;
                    // Bound endpoints get travel and unbind entries. Travel is enabled only when
                    // the endpoint is live and the shared void cooldown has run out.
                    if (bound.contains(endpoint.endpointId())) {
                        long remaining = secondsRemaining(mother.voidReadyAtMillis(), System.currentTimeMillis());
                        entries.add(entry(ACTION_TRAVEL_VOID, endpoint.endpointId(),
                                "Travel to array: " + endpoint.name(),
                                live && remaining == 0L
                                        ? channel + "s Mother group channel; nearby players crouch to join"
                                        : !live ? "Array must be loaded, complete, linked, and undamaged"
                                        : "Cooldown: " + remaining + "s", live && remaining == 0L));
                        entries.add(entry(ACTION_UNBIND_VOID, endpoint.endpointId(),
                                "Unbind array: " + endpoint.name(),
                                "Does not alter the physical array", true));
                    } else if (bound.size() < mother.unlockedVoidSlots()) {
                        entries.add(entry(ACTION_BIND_VOID, endpoint.endpointId(),
                                "Bind owned array: " + endpoint.name(),
                                "Requires a loaded, complete, reciprocally linked Void Passage", live));
                    }
                });
    }

    private static void openChildScreen(ServerPlayer player, ChildHandle handle) {
        List<Payloads.StarfoldMenuEntry> entries = new ArrayList<>();
        // Solo consent is always toggleable. Group consent is enabled only while solo consent is
        // on.
        entries.add(entry(ACTION_TOGGLE_CONSENT, "consent",
                handle.child().arrivalConsent() ? "Disable all Mother arrival" : "Allow solo Mother arrival",
                handle.child().arrivalConsent()
                        ? "Disabling also revokes separate group-arrival consent"
                        : "Lets only the Mother owner channel to your carried talisman", true));
        entries.add(entry(ACTION_TOGGLE_GROUP_CONSENT, "group_consent",
                handle.child().groupArrivalConsent() ? "Disable Mother group arrival" : "Allow Mother group arrival",
                !handle.child().arrivalConsent() ? "First allow solo Mother arrival"
                        : handle.child().groupArrivalConsent()
                                ? "Mother arrivals become solo after this is disabled"
                                : "Allows the Mother plus nearby crouching companions, up to 16 total", handle.child().arrivalConsent()));
        // A return request is enabled only once the child-side cooldown has run out. Return and
        // unbind are always offered and are checked again when clicked.
        long remaining = secondsRemaining(handle.child().childReadyAtMillis(), System.currentTimeMillis());
        entries.add(entry(ACTION_REQUEST_RETURN, "request", "Request return to Mother",
                remaining == 0L ? "Mother owner must accept; then a realm-scaled solo channel begins"
                        : "Cooldown: " + remaining + "s", remaining == 0L));
        entries.add(entry(ACTION_RETURN, "return", "Return talisman to Mother owner",
                "Requires the owner online, carrying the Mother, with inventory space", true));
        entries.add(entry(ACTION_UNBIND_CHILD, "unbind", "Release bearer binding",
                "The talisman stays active but becomes unbound and consent turns off", true));
        // Void entries for the bearer come from the Mother's bound list, not from endpoints the
        // bearer owns.
        addChildVoidEntries(player, handle.mother(), entries);
        sendMenu(player, Role.CHILD, handle.mother(), handle.child(), entries,
                "Returning Star Talisman", "Mother: " + handle.mother().ownerName()
                        + " | Star " + (handle.child().slotIndex() + 1)
                        + " generation " + handle.child().generation());
    }

    private static void addChildVoidEntries(ServerPlayer bearer, StarfoldData.MotherRecord mother,
                                            List<Payloads.StarfoldMenuEntry> entries) {
        if (mother.unlockedVoidSlots() <= 0) return;
        long remaining = secondsRemaining(mother.voidReadyAtMillis(), System.currentTimeMillis());
        int realm = mother.verifiedRealm();
        String channel = channelSeconds(StarfoldProgression.childChannelTicks(realm));
        // Whole seconds of the shared void cooldown at the Mother's verified realm, with any
        // remainder dropped.
        long cooldown = StarfoldProgression.voidCooldownMillis(realm) / 1000L;
        VoidPassageData passages = VoidPassageData.get(bearer.level().getServer());
        for (String endpointId : mother.boundVoidEndpoints()) {
            VoidPassageData.Endpoint saved = passages.endpoint(endpointId);
            // Liveness is checked under the Mother owner's id. The saved record is used only for
            // the display name.
            VoidPassageData.Endpoint live = liveOwnedEndpoint(bearer.level().getServer(), mother.ownerId(), endpointId);
            String name = saved == null ? "Unknown endpoint" : saved.name();
            boolean ready = live != null && remaining == 0L;
            String detail = live == null ? "Array must be loaded, complete, linked, owned, and undamaged"
                    : remaining > 0L ? "Shared Void cooldown: " + remaining + "s"
                    : channel + "s solo channel; no fuel; " + cooldown + "s shared Void cooldown";
            entries.add(entry(ACTION_TRAVEL_VOID, endpointId, "Travel to array: " + name, detail, ready));
        }
    }

    private static void sendMenu(ServerPlayer player, Role role, StarfoldData.MotherRecord mother,
                                 StarfoldData.ChildSlot child, List<Payloads.StarfoldMenuEntry> rawEntries,
                                 String title, String subtitle) {
        // Only the first 32 entries are sent, and only those can become allowed actions, so an
        // entry past the cap can never be clicked successfully.
        List<Payloads.StarfoldMenuEntry> entries = rawEntries.stream().limit(32).toList();
        // When the map is full and this player has no session, the earliest inserted session is
        // dropped. A player who already has one just has it replaced by put.
        if (SESSIONS.size() >= MAX_SESSIONS && !SESSIONS.containsKey(player.getUUID())) {
            Iterator<UUID> iterator = SESSIONS.keySet().iterator();
            if (iterator.hasNext()) SESSIONS.remove(iterator.next());
        }
        UUID id = UUID.randomUUID();
        Set<String> allowed = new HashSet<>();
        // Only enabled entries become allowed keys, so a disabled entry's action is rejected by
        // validSession even if the client sends it.
        for (Payloads.StarfoldMenuEntry entry : entries) {
            if (entry.enabled()) allowed.add(actionKey(entry.action(), entry.target()));
        }
        Session session = new Session(id, player.getUUID(), role, mother.motherId(),
                child == null ? null : child.childId().orElse(null),
                child == null ? -1 : child.slotIndex(), child == null ? 0L : child.generation(),
                Set.copyOf(allowed), gameTime(player.level().getServer()) + SESSION_TICKS);
        SESSIONS.put(player.getUUID(), session);
        // The random session id goes to the client, which must send it back with each action;
        // validSession compares the two.
        PacketDistributor.sendToPlayer(player, new Payloads.OpenStarfoldPayload(
                id.toString(), title, subtitle, entries));
    }

    /**
     * Scans every inventory slot for a compass whose artifact record is canonical for this owner
     * and has the requested id. The first such stack decides the result.
     */
    private static @Nullable MotherHandle findMotherDirect(ServerPlayer owner, UUID motherId) {
        for (int slot = 0; slot < owner.getInventory().getContainerSize(); slot++) {
            ItemStack stack = owner.getInventory().getItem(slot);
            if (!(stack.getItem() instanceof LegendaryArtifactItem item)
                    || item.artifactType() != LegendaryArtifactTypes.STARFOLD_MOTHER_COMPASS) continue;
            LegendaryArtifactService.ValidationResult validation =
                    LegendaryArtifactService.validate(owner.level().getServer(), stack);
            if (!validation.isCanonicalFor(owner.getUUID()) || validation.record().isEmpty()
                    || !validation.record().get().artifactId().equals(motherId)) continue;
            MartialData martial = MartialData.get(owner);
            // Calls ensureMother with the owner's current realm and minor stage on every lookup,
            // not only when the menu opens.
            StarfoldData.MotherRecord mother = StarfoldData.get(owner.level().getServer()).ensureMother(
                    motherId, owner.getUUID(), owner.getGameProfile().name(),
                    validation.record().get().revision(), martial.realm, martial.minorStage);
            // A failed ensure or a record that does not match the artifact returns null at once,
            // without trying later slots.
            if (mother == null) return null;
            if (!mother.matchesCanonical(validation.record().get())) return null;
            return new MotherHandle(stack, validation.record().get(), mother);
        }
        return null;
    }

    /**
     * Finds a carried talisman matching the Mother id, child id, slot and generation exactly, then
     * confirms it against the ledger. A null child id always gives null.
     */
    private static @Nullable ChildHandle findChildDirect(ServerPlayer carrier, UUID motherId,
                                                         @Nullable UUID childId, int childSlot,
                                                         long childGeneration) {
        if (childId == null) return null;
        StarfoldData data = StarfoldData.get(carrier.level().getServer());
        StarfoldData.MotherRecord mother = data.mother(motherId);
        // Confirms the Mother is still canonical first, which may clear runtime state or remove
        // the record.
        if (mother == null || !canonicalMother(carrier.level().getServer(), mother)) return null;
        mother = data.mother(motherId);
        if (mother == null) return null;
        for (int slot = 0; slot < carrier.getInventory().getContainerSize(); slot++) {
            ItemStack stack = carrier.getInventory().getItem(slot);
            if (!stack.is(ModItems.RETURNING_STAR_TALISMAN.get())) continue;
            StarfoldChildIdentity.ReadResult read = StarfoldChildIdentity.read(stack);
            if (read.identity().isEmpty()) continue;
            StarfoldChildIdentity identity = read.identity().get();
            if (!identity.motherId().equals(motherId) || !identity.childId().equals(childId)
                    || identity.slotIndex() != childSlot || identity.generation() != childGeneration) continue;
            // A stack that fails ledger validation is skipped, and the scan continues with later
            // slots.
            StarfoldData.ChildSlot child = data.validate(identity);
            if (mother != null && child != null) return new ChildHandle(stack, identity, mother, child);
        }
        return null;
    }

    private static VoidPassageData.Endpoint liveOwnedEndpoint(MinecraftServer server,
                                                              UUID ownerId, @Nullable String endpointId) {
        // A null endpoint id, as stored on child channels, gives null without consulting the
        // travel service.
        return endpointId == null ? null
                : SpatialTravelService.liveOwnedVoidEndpoint(server, ownerId, endpointId);
    }

    /**
     * Returns true when the record matches the artifact. Otherwise it always clears this Mother's
     * sessions, requests and channels first, then either refreshes the stored revision or deletes
     * the record.
     */
    private static boolean canonicalMother(MinecraftServer server, StarfoldData.MotherRecord mother) {
        LegendaryArtifactData.ArtifactRecord artifact = LegendaryArtifactData.get(server).artifact(mother.motherId());
        if (mother.matchesCanonical(artifact)) return true;
        boolean sameIdentity = artifact != null && artifact.artifactId().equals(mother.motherId())
                && artifact.typeId().equals(LegendaryArtifactTypes.STARFOLD_MOTHER_COMPASS.id())
                && artifact.ownerId().filter(mother.ownerId()::equals).isPresent();
        clearRuntimeForMother(mother.motherId());
        // Same artifact, owner and type with a usable artifact means only the revision moved; the
        // record is kept, and true is returned if the refresh succeeded.
        if (sameIdentity && artifact.usable()) {
            return StarfoldData.get(server).refreshArtifactRevision(
                    mother.motherId(), mother.ownerId(), artifact.revision()) != null;
        }
        // The record is deleted when the artifact is gone, its identity or owner differs, it is
        // invalidated, or it has no owner. Any other mismatch keeps the record but still returns
        // false.
        if (!sameIdentity || artifact == null
                || artifact.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED
                || artifact.ownerId().isEmpty()) {
            StarfoldData.get(server).removeMother(mother.motherId());
        }
        return false;
    }

    private static void clearRuntimeForMother(UUID motherId) {
        // Clears every menu session, request and channel tied to this Mother, whoever holds them.
        SESSIONS.values().removeIf(session -> session.motherId().equals(motherId));
        REQUESTS.values().removeIf(request -> request.motherId().equals(motherId));
        CHANNELS.values().removeIf(channel -> channel.motherId().equals(motherId));
    }

    private static void clearRuntimeForChild(UUID motherId, int childSlot) {
        // Narrower than clearRuntimeForMother: only one slot's requests and channels go, and menu
        // sessions stay.
        REQUESTS.values().removeIf(request -> request.motherId().equals(motherId)
                && request.childSlot() == childSlot);
        CHANNELS.values().removeIf(channel -> channel.motherId().equals(motherId)
                && channel.childSlot() == childSlot);
    }

    private static boolean validSession(ServerPlayer player, @Nullable Session session, String rawSession,
                                        int action, String target, long now) {
        // The target must be non-null and at most 64 characters, the session unexpired and owned
        // by this player, and the action and target must match an enabled entry exactly.
        if (session == null || target == null || target.length() > 64
                || session.expiresAtGameTick() < now || !session.playerId().equals(player.getUUID())
                || !session.allowedActions().contains(actionKey(action, target))) return false;
        try {
            // A malformed session string is rejected rather than thrown back to the caller.
            return session.id().equals(UUID.fromString(rawSession));
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    private static void cleanup(long now) {
        // Uses a strict comparison, so an entry expiring at tick T is still valid during tick T.
        SESSIONS.values().removeIf(session -> session.expiresAtGameTick() < now);
        REQUESTS.values().removeIf(request -> request.expiresAtGameTick() < now);
    }

    private static List<ReturnRequest> requestsFor(UUID motherId) {
        // Returns at most four requests, ordered by request id text, so which four appear depends
        // on that ordering, not on age.
        return REQUESTS.values().stream()
                .filter(request -> request.motherId().equals(motherId))
                .sorted(Comparator.comparing(request -> request.requestId().toString()))
                .limit(4)
                .toList();
    }

    private static boolean requestMatches(ReturnRequest request, StarfoldData.ChildSlot child) {
        // The slot must still be active and hold the same child id, slot index, generation and
        // bearer as when the request was made.
        return child.active() && child.childId().filter(request.childId()::equals).isPresent()
                && child.slotIndex() == request.childSlot()
                && child.generation() == request.childGeneration()
                && child.bearerId().filter(request.bearerId()::equals).isPresent();
    }

    /**
     * Refuses when either player is in a sealed dimension. Otherwise it allows the same dimension,
     * or any dimension when the owner's realm permits crossing.
     */
    private static boolean dimensionAllowed(ServerPlayer owner, ServerPlayer other, int ownerRealm) {
        if (DimensionSafety.isSpatiallySealed(owner.level().dimension())
                || DimensionSafety.isSpatiallySealed(other.level().dimension())) {
            travelStatus(owner, "message.martialarts.starfold.sealed_world");
            return false;
        }
        if (owner.level().dimension().equals(other.level().dimension())
                || StarfoldProgression.allowsCrossDimension(ownerRealm)) return true;
        travelStatus(owner, "message.martialarts.starfold.cross_dimension_locked");
        return false;
    }

    /**
     * Sums matching stacks across every slot the inventory container reports.
     */
    private static int countDirect(ServerPlayer player, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Removes items slot by slot as it scans, so a false result means fewer than requested were
     * found, and the items found have already been removed.
     */
    private static boolean reserveDirect(ServerPlayer player, net.minecraft.world.item.Item item,
                                         int requested) {
        int remaining = requested;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) continue;
            int take = Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
        }
        return remaining == 0;
    }

    /**
     * Compares by reference, so only the very stack instance held in the handle matches, not an
     * equal copy.
     */
    private static int directSlot(ServerPlayer player, ItemStack expected) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot) == expected) return slot;
        }
        return -1;
    }

    private static Payloads.StarfoldMenuEntry entry(int action, String target, String label,
                                                    String detail, boolean enabled) {
        // Labels are cut to 64 characters and details to 160 before they are sent.
        return new Payloads.StarfoldMenuEntry(action, target, trim(label, 64), trim(detail, 160), enabled);
    }

    /**
     * Joins the code and target with a NUL character. Example: action 1 with target "2" becomes
     * "1", NUL, "2", and only that exact pair is allowed.
     */
    private static String actionKey(int action, String target) {
        return action + "\0" + target;
    }

    private static String trim(String value, int length) {
        // A null value becomes an empty string; longer values are cut at the given number of
        // characters.
        if (value == null) return "";
        return value.length() <= length ? value : value.substring(0, length);
    }

    private static StarfoldChildIdentity identityFrom(StarfoldData.MotherRecord mother,
                                                      StarfoldData.ChildSlot child) {
        // Builds the identity from ledger records. The child id is required, and its absence
        // throws.
        return new StarfoldChildIdentity(mother.motherId(), child.childId().orElseThrow(),
                child.slotIndex(), child.generation(), mother.ownerId(), mother.ownerName(),
                child.bearerId(), child.bearerName(), child.arrivalConsent(), child.groupArrivalConsent());
    }

    private static int parseSlot(String raw) {
        // Malformed text gives -1, which the slot range checks reject.
        try { return Integer.parseInt(raw); } catch (NumberFormatException malformed) { return -1; }
    }

    private static @Nullable UUID parseUuid(String raw) {
        try { return UUID.fromString(raw); } catch (IllegalArgumentException malformed) { return null; }
    }

    private static @Nullable ServerPlayer online(MinecraftServer server, @Nullable UUID id) {
        // A null id gives null without asking the player list, so optional target ids can be
        // passed straight in.
        return id == null ? null : server.getPlayerList().getPlayer(id);
    }

    private static long gameTime(MinecraftServer server) {
        // All sessions, requests and channel deadlines use overworld game time, so players in
        // other dimensions share one clock.
        return server.overworld().getGameTime();
    }

    private static long secondsRemaining(long readyAt, long now) {
        // Rounds up to whole seconds. Example: 1500 ms left gives (1500 + 999) / 1000 = 2.
        return readyAt <= now ? 0L : (readyAt - now + 999L) / 1000L;
    }

    private static String channelSeconds(int ticks) {
        // At 20 ticks per second one tick is half a tenth of a second. Example: 70 ticks gives 35
        // tenths, shown "3.5"; 60 ticks gives 30, shown "3"; 71 ticks rounds 35.5 to 36, shown
        // "3.6".
        int tenths = Math.round(ticks / 2.0F);
        int whole = tenths / 10;
        int decimal = tenths % 10;
        return decimal == 0 ? Integer.toString(whole) : whole + "." + decimal;
    }

    private static String dimensionName(ServerPlayer player) {
        // Channels store this string form, and channelStillValid and resolveChannelTravelers
        // compare against it.
        return player.level().dimension().identifier().toString();
    }

    private static @Nullable ServerLevel level(MinecraftServer server, String dimension) {
        return SpatialTravelService.level(server, dimension);
    }

    private static void starfoldCooldown(ServerPlayer player, long readyAtMillis) {
        // Shows a cooldown counting down to the given wall-clock ready time, under one shared
        // cooldown feedback key.
        PlayerFeedback.cooldownMillis(player, PlayerFeedback.key("starfold", "cooldown"), readyAtMillis,
                PlayerFeedback.Priority.WARNING, seconds -> Component.translatable(
                        "message.martialarts.starfold.cooldown", seconds));
    }

    private static void travelStatus(ServerPlayer player, String key, Object... args) {
        // The subject is the last segment of the key. Example:
        // "message.martialarts.starfold.bearer_offline" becomes "bearer_offline", so repeated
        // statuses with the same subject share one feedback key.
        String subject = key.substring(key.lastIndexOf('.') + 1);
        PlayerFeedback.status(player, PlayerFeedback.key("starfold", subject),
                PlayerFeedback.Priority.WARNING, Component.translatable(key, args));
    }

    private static void channelTransition(ServerPlayer player, String token,
                                          PlayerFeedback.Priority priority, String key, Object... args) {
        // Appends the current game tick to the token, so repeated cancellations get distinct
        // tokens.
        PlayerFeedback.transition(player, PlayerFeedback.key("starfold", "channel"),
                token + ":" + gameTime(player.level().getServer()), priority,
                Component.translatable(key, args));
    }

    /**
     * Sends a plain translated system message; unlike the helpers above it uses no feedback key.
     */
    private static void message(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args));
    }
}
