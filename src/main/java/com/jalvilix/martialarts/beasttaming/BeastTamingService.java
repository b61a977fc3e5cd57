/*
 * Handles server-side taming, commanding, recalling, releasing and combat targeting for spirit
 * beasts. A seal used on an unbonded beast runs gate checks and builds trust one offering at a
 * time; once enough trust builds up, a ledger admission plus an essence payment bind the beast. A
 * seal used on the owner's own bonded beast instead cycles its mode, breeds it, cares for it or
 * opens the journal. Each beast's live state sits in its BEAST_BOND attachment, while the
 * server-wide BeastBondLedgerData holds the matching record: tick releases any bonded beast the
 * ledger no longer matches, and commands reach beasts only through ownedLoaded, which requires
 * that match. Cooldowns and timers read the overworld game time, so they agree across dimensions.
 */
package com.jalvilix.martialarts.beasttaming;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.LockOnState;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.BeastTamingPackets;
import com.jalvilix.martialarts.worldgen.renewal.SpiritMineRenewalService;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldService;

import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only helper; all state lives in entity attachments, persistent entity data and the
 * ledger, never in this class.
 */
public final class BeastTamingService {
    /**
     * Persistent boolean written by markTamingForbidden and read by isManagedOrForbidden; an
     * entity carrying it can never start a new bond.
     */
    public static final String FORBIDDEN_TAG = "MartialBeastTamingForbidden";
    /**
     * Holds the absolute overworld tick until which a released beast still counts as pacified;
     * release writes it, a new bond clears it, and isPacified reads it.
     */
    private static final String RELEASE_PACIFIED_UNTIL_TAG = "MartialBeastTamingPacifiedUntil";
    /**
     * Gap between two trust offerings: 40 ticks, two seconds at 20 ticks per second.
     */
    private static final int OFFER_COOLDOWN_TICKS = 40;
    /**
     * A courting candidacy lapses 6000 ticks (five minutes) after the last offering unless another
     * offering renews it.
     */
    private static final int TRUST_TTL_TICKS = 6_000;
    /**
     * 1200 ticks, one minute between two care heals of the same bonded beast.
     */
    private static final int CARE_COOLDOWN_TICKS = 1_200;
    /**
     * 200 ticks, so a released beast stays pacified for ten seconds.
     */
    private static final int RELEASE_PACIFY_TICKS = 200;
    /**
     * Squared distances: following starts beyond 8 blocks and stops inside 4 blocks; between the
     * two, the current path is left alone so the beast does not start and stop on every check.
     */
    private static final double FOLLOW_START_SQR = 64.0D;
    private static final double FOLLOW_STOP_SQR = 16.0D;
    /**
     * Squared 14-block radius around the guard point, 196, used both to walk back and to limit
     * guard-mode targets.
     */
    private static final double GUARD_RETURN_SQR = 14.0D * 14.0D;
    /**
     * Squared 32-block radius, 1024, used for owner assist, target selection and defence.
     */
    private static final double ASSIST_RADIUS_SQR = 32.0D * 32.0D;
    /**
     * USE_FEEDBACK is the channel for most messages, including every one sent through feedback()
     * and explainAdmission.
     */
    private static final PlayerFeedback.FeedbackKey USE_FEEDBACK = PlayerFeedback.key("beast_taming", "use");
    private static final PlayerFeedback.FeedbackKey ORDER_FEEDBACK = PlayerFeedback.key("beast_taming", "order");
    private static final PlayerFeedback.FeedbackKey RECALL_FEEDBACK = PlayerFeedback.key("beast_taming", "recall");
    private static final PlayerFeedback.FeedbackKey RELEASE_FEEDBACK = PlayerFeedback.key("beast_taming", "release");

    private BeastTamingService() {}

    /**
     * Entry point for a seal used on a living entity; sealHand is the hand holding the seal, and
     * any offering is read from the other hand. Returns SUCCESS_SERVER or FAIL, and most failure
     * paths send one warning message.
     */
    public static InteractionResult useSeal(ServerPlayer player,
                                            LivingEntity beast,
                                            InteractionHand sealHand) {
        // Rejects client-side levels, a seal used on the player themselves, and dead targets.
        if (!(beast.level() instanceof ServerLevel level) || beast == player || !beast.isAlive()) {
            return InteractionResult.FAIL;
        }
        Optional<BeastTamingProfiles.Species> found = BeastTamingProfiles.find(beast);
        if (found.isEmpty()) {
            feedback(player, "not_spirit_beast", PlayerFeedback.Priority.WARNING);
            return InteractionResult.FAIL;
        }
        BeastTamingProfiles.Species species = found.get();
        // A missing attachment is treated as UNBOUND, so later steps never handle a null state.
        BeastBondState state = beast.hasData(ModAttachments.BEAST_BOND)
                ? beast.getExistingDataOrNull(ModAttachments.BEAST_BOND)
                : null;
        if (state == null) {
            state = BeastBondState.UNBOUND;
        }
        // Overworld time, so offer and care deadlines hold the same meaning in every dimension.
        long now = level.getServer().overworld().getGameTime();

        if (state.bonded()) {
            // The Optional is empty either when no owner is stored or when the owner is someone
            // else; both cases refuse.
            if (state.ownerUuid().filter(player.getUUID()::equals).isEmpty()) {
                feedback(player, "already_bonded", PlayerFeedback.Priority.WARNING);
                return InteractionResult.FAIL;
            }
            // Sneaking while using the seal on your own beast cycles its command mode instead of
            // feeding it.
            if (player.isShiftKeyDown()) {
                return cycleMode(player, beast.getUUID()) ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
            }
            ItemStack item = player.getItemInHand(opposite(sealHand));
            // Holding the species' offering first tries breeding; care runs only when breeding
            // reports NOT_APPLICABLE.
            if (species.offering().filter(item::is).isPresent()) {
                BeastLivestockService.Attempt breed = BeastLivestockService.tryBreed(player, beast, state, species, item);
                // Any other breeding result ends the interaction, success or failure, without
                // falling back to care.
                if (breed != BeastLivestockService.Attempt.NOT_APPLICABLE) {
                    return breed == BeastLivestockService.Attempt.SUCCESS
                            ? InteractionResult.SUCCESS_SERVER
                            : InteractionResult.FAIL;
                }
                return care(player, beast, state, species, item, now)
                        ? InteractionResult.SUCCESS_SERVER
                        : InteractionResult.FAIL;
            }
            // Using the seal on an owned beast with no offering and no sneak just opens the
            // journal.
            openJournal(player);
            return InteractionResult.SUCCESS_SERVER;
        }

        // From here on the beast is unbonded; it must be tameable and not marked, night-encounter,
        // trial-echo or guardian-managed.
        if (!species.tameable() || isManagedOrForbidden(beast)) {
            feedback(player, "cannot_bond", PlayerFeedback.Priority.WARNING);
            return InteractionResult.FAIL;
        }
        BeastTamingData journal = BeastTamingData.get(player);
        int realm = MartialData.get(player).realm;
        if (realm < species.requiredRealm()) {
            PlayerFeedback.status(player, USE_FEEDBACK, "realm:" + species.requiredRealm(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.beast_taming.realm",
                            species.requiredRealm()));
            return InteractionResult.FAIL;
        }
        if (journal.mastery() < species.requiredMastery()) {
            PlayerFeedback.status(player, USE_FEEDBACK, "mastery:" + species.requiredMastery(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.beast_taming.mastery",
                            species.requiredMastery()));
            return InteractionResult.FAIL;
        }
        // Health fraction; the max with 1 avoids dividing by zero. Example: 6 of 20 health gives
        // 0.3, which passes a 0.35 calm threshold, while 8 of 20 gives 0.4 and is refused.
        float health = beast.getHealth() / Math.max(1.0F, beast.getMaxHealth());
        if (health > species.calmHealthFraction()) {
            PlayerFeedback.status(player, USE_FEEDBACK, "calm:" + species.path(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.beast_taming.calm_first", beast.getDisplayName()));
            return InteractionResult.FAIL;
        }
        // Another player's unexpired candidacy blocks this one; the player's own candidacy passes.
        if (state.hasCandidate(now) && state.candidateUuid().filter(player.getUUID()::equals).isEmpty()) {
            feedback(player, "courting_other", PlayerFeedback.Priority.WARNING);
            return InteractionResult.FAIL;
        }
        // Enforces the OFFER_COOLDOWN_TICKS gap stored by the previous offering.
        if (now < state.nextOfferAt()) {
            PlayerFeedback.cooldownTicks(player, USE_FEEDBACK, state.nextOfferAt(), PlayerFeedback.Priority.PROGRESS,
                    seconds -> Component.translatable("message.martialarts.beast_taming.offer_cooldown", seconds));
            return InteractionResult.FAIL;
        }

        // The offering must sit in the hand opposite the seal; a species with no offering can
        // never pass, and its message shows an empty item name.
        ItemStack offering = player.getItemInHand(opposite(sealHand));
        Item expected = species.offering().orElse(null);
        if (expected == null || !offering.is(expected)) {
            PlayerFeedback.status(player, USE_FEEDBACK, "offering:" + species.path(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.beast_taming.offering",
                            expected == null ? Component.empty() : expected.getName(ItemStack.EMPTY)));
            return InteractionResult.FAIL;
        }

        // Dry-run of capacity and conflicts before anything is spent; capacity grows with the
        // player's realm.
        BeastBondLedgerData ledger = BeastBondLedgerData.get(level.getServer());
        int capacity = BeastBondLedgerData.capacityForRealm(realm);
        BeastBondLedgerData.Admission preflight = ledger.preflight(player.getUUID(), beast.getUUID(),
                species.bondWeight(), capacity);
        if (!preflight.success()) {
            explainAdmission(player, preflight);
            return InteractionResult.FAIL;
        }

        // Trust continues only when this player is the stored candidate, otherwise it restarts at
        // 1. Example with trustRequired 3: the first two offerings store trust 1 and 2, and the
        // third reaches 3 and goes on to the bonding step below.
        int trust = state.candidateUuid().filter(player.getUUID()::equals).isPresent()
                ? state.trust() + 1 : 1;
        if (trust < species.trustRequired()) {
            // Below the threshold each offering is spent and the candidacy is stored with the
            // next-offer tick (now + 40) and the expiry tick (now + 6000).
            consume(player, offering, 1);
            BeastBondState candidate = state.withCandidate(player.getUUID(), trust,
                    now + OFFER_COOLDOWN_TICKS, now + TRUST_TTL_TICKS);
            beast.setData(ModAttachments.BEAST_BOND, candidate);
            // Clears aggression so the beast stops fighting the player who is courting it.
            calm(beast);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, beast.getX(),
                    beast.getY() + beast.getBbHeight() * 0.7D, beast.getZ(),
                    5, 0.25D, 0.25D, 0.25D, 0.02D);
            PlayerFeedback.status(player, USE_FEEDBACK, species.path() + ":" + trust,
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.beast_taming.trust",
                            beast.getDisplayName(), trust, species.trustRequired()));
            return InteractionResult.SUCCESS_SERVER;
        }

        // Essence is checked before the ledger write, so a player short on essence never creates a
        // record.
        if (!hasItem(player, ModItems.SPIRIT_ESSENCE.get(), species.essenceCost())) {
            PlayerFeedback.status(player, USE_FEEDBACK, "essence:" + species.essenceCost(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.beast_taming.essence", species.essenceCost()));
            return InteractionResult.FAIL;
        }
        // A fresh id for this particular bond, which lets removeExact undo exactly this entry and
        // nothing older.
        UUID bondUuid = UUID.randomUUID();
        // The ledger re-checks capacity at the moment of writing and also stores name, dimension,
        // position and generation for later snapshots.
        BeastBondLedgerData.Admission admission = ledger.add(player.getUUID(), beast.getUUID(), bondUuid,
                species, beast.getDisplayName().getString(), level.dimension().identifier().toString(),
                beast.blockPosition(), now, state.generation(), capacity);
        if (!admission.success()) {
            explainAdmission(player, admission);
            return InteractionResult.FAIL;
        }
        // Payment happens after the ledger write; if either consume fails, the new entry is
        // removed again so the ledger never holds an unpaid bond.
        if (!consume(player, offering, 1)
                || !consumeFromInventory(player, ModItems.SPIRIT_ESSENCE.get(), species.essenceCost())) {
            ledger.removeExact(player.getUUID(), beast.getUUID(), bondUuid);
            feedback(player, "transaction_failed", PlayerFeedback.Priority.WARNING);
            return InteractionResult.FAIL;
        }
        // The attachment is written only after the ledger and payment succeed, keeping both in
        // step; tick releases beasts whose attachment the ledger does not match.
        BeastBondState bonded = state.bondedTo(bondUuid, player.getUUID(), now);
        beast.setData(ModAttachments.BEAST_BOND, bonded);
        // A fresh bond cancels any pacify timer left over from an earlier release.
        beast.getPersistentData().remove(RELEASE_PACIFIED_UNTIL_TAG);
        if (beast instanceof Mob mob) {
            // Keeps the bonded mob from despawning; tick repeats this every tick.
            mob.setPersistenceRequired();
            calm(mob);
        }
        // Players with infinite materials earn no bond experience; the returned amount is shown in
        // the message.
        int xp = player.hasInfiniteMaterials() ? 0 : journal.recordFirstBond(species.id(), species.bondWeight());
        level.playSound(null, beast.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 0.8F, 1.35F);
        level.sendParticles(ParticleTypes.HEART, beast.getX(), beast.getY() + beast.getBbHeight() * 0.7D,
                beast.getZ(), 9, 0.45D, 0.35D, 0.45D, 0.04D);
        PlayerFeedback.status(player, USE_FEEDBACK, "bonded:" + bondUuid,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.beast_taming.bonded", beast.getDisplayName(), xp));
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * The journal UI lives on the client; this only sends the open packet.
     */
    public static void openJournal(ServerPlayer player) {
        BeastTamingPackets.open(player);
    }

    /**
     * Advances an owned, loaded, ledger-matching beast to its next command mode and writes the new
     * state to both the attachment and the ledger snapshot right away. Returns false, with a
     * message, when the beast is not reachable.
     */
    public static boolean cycleMode(ServerPlayer player, UUID beastUuid) {
        LoadedBond loaded = ownedLoaded(player, beastUuid).orElse(null);
        if (loaded == null) {
            feedback(player, "not_loaded", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // Only GUARD records a dimension and a packed block position; other modes store an empty
        // string and 0.
        BeastBondState.Mode mode = loaded.state().commandMode().next();
        String guardDimension = mode == BeastBondState.Mode.GUARD
                ? loaded.beast().level().dimension().identifier().toString() : "";
        long guardPosition = mode == BeastBondState.Mode.GUARD ? loaded.beast().blockPosition().asLong() : 0L;
        BeastBondState state = loaded.state().withMode(mode, guardDimension, guardPosition);
        loaded.beast().setData(ModAttachments.BEAST_BOND, state);
        loaded.ledger().updateSnapshot(beastUuid, state, loaded.beast().getDisplayName().getString(),
                loaded.beast().level().dimension().identifier().toString(), loaded.beast().blockPosition(), loaded.now());
        // Drops the current target and path so the new mode starts from rest.
        calm(loaded.beast());
        PlayerFeedback.status(player, ORDER_FEEDBACK, mode.id(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.beast_taming.mode",
                        loaded.beast().getDisplayName(),
                        Component.translatable("beast_mode.martialarts." + mode.id())));
        return true;
    }

    /**
     * Teleports an owned beast next to its owner, trying four spots around the player. It needs
     * the same level, no riding in either direction, water for aquatic species, and an active
     * bond.
     */
    public static boolean recall(ServerPlayer player, UUID beastUuid) {
        LoadedBond loaded = ownedLoaded(player, beastUuid).orElse(null);
        if (loaded == null) {
            feedback(player, "not_loaded", PlayerFeedback.Priority.WARNING);
            return false;
        }
        LivingEntity beast = loaded.beast();
        if (beast.level() != player.level() || beast.isPassenger() || !beast.getPassengers().isEmpty()) {
            feedback(player, "recall_unavailable", PlayerFeedback.Priority.WARNING);
            return false;
        }
        BeastTamingProfiles.Species species = BeastTamingProfiles.find(beast).orElse(null);
        // A beast with no profile is reported with the same water message as an aquatic beast
        // whose owner is on land.
        if (species == null || (species.has(BeastTamingProfiles.Capability.AQUATIC) && !player.isInWater())) {
            feedback(player, "recall_water", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // A bond is active only when it falls within the ledger's capacity for the owner's current
        // realm; bonds past capacity are dormant.
        if (!isActiveBond(player, beast.getUUID())) {
            feedback(player, "dormant", PlayerFeedback.Priority.WARNING);
            return false;
        }
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        // Normalises the horizontal look direction; the 0.001 floor avoids dividing by zero when
        // looking straight up or down. Example: looking along +x gives xDir -1 and zDir 0, so the
        // offsets are (-2,0), (0,2), (0,-2) and (-3,0).
        double length = Math.max(0.001D, Math.sqrt(look.x * look.x + look.z * look.z));
        double xDir = -look.x / length;
        double zDir = -look.z / length;
        // Behind the player first, then to either side, then further behind.
        double[][] offsets = {
                {xDir * 2.0D, zDir * 2.0D},
                {zDir * 2.0D, -xDir * 2.0D},
                {-zDir * 2.0D, xDir * 2.0D},
                {xDir * 3.0D, zDir * 3.0D}
        };
        for (double[] offset : offsets) {
            double x = player.getX() + offset[0];
            double y = player.getY();
            double z = player.getZ() + offset[1];
            // The beast's own box is shifted to the candidate spot, at the player's feet height,
            // so the safety check tests the real footprint.
            Vec3 delta = new Vec3(x - beast.getX(), y - beast.getY(), z - beast.getZ());
            AABB destination = beast.getBoundingBox().move(delta);
            if (!safeRecallDestination(level, beast, destination,
                    species.has(BeastTamingProfiles.Capability.AQUATIC))) {
                continue;
            }
            // Teleporting can still fail after the checks; the loop then tries the next offset.
            if (beast.teleportTo(level, x, y, z, Set.of(), beast.getYRot(), beast.getXRot(), false)) {
                // Clears velocity and fall distance so the jump neither carries momentum nor
                // causes fall damage.
                beast.setDeltaMovement(Vec3.ZERO);
                beast.fallDistance = 0.0D;
                calm(beast);
                PlayerFeedback.status(player, RECALL_FEEDBACK, "ok:" + beastUuid,
                        PlayerFeedback.Priority.CONFIRMATION,
                        Component.translatable("message.martialarts.beast_taming.recalled", beast.getDisplayName()));
                return true;
            }
        }
        feedback(player, "recall_blocked", PlayerFeedback.Priority.WARNING);
        return false;
    }

    /**
     * Ends a bond after explicit confirmation; only the ledger's recorded owner may release, and
     * juveniles cannot be released. The ledger entry is removed first; only if the beast is loaded
     * is its attachment marked released and its pacify timer set.
     */
    public static boolean release(ServerPlayer player, UUID beastUuid, boolean confirmed) {
        if (!confirmed) {
            feedback(player, "release_confirm", PlayerFeedback.Priority.WARNING);
            return false;
        }
        BeastBondLedgerData ledger = BeastBondLedgerData.get(player.level().getServer());
        BeastBondLedgerData.BondRecord record = ledger.record(beastUuid).orElse(null);
        if (record == null || !record.ownerUuid().equals(player.getUUID())) {
            feedback(player, "not_owner", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // Searches every dimension, so the beast need not be near the player.
        Entity loaded = player.level().getEntityInAnyDimension(beastUuid);
        BeastBondState state = loaded instanceof LivingEntity living
                ? living.getData(ModAttachments.BEAST_BOND) : null;
        // Live state from a loaded, bonded beast takes precedence; otherwise the ledger's stored
        // juvenile flag decides.
        boolean juvenile = state != null && state.bonded()
                ? state.stage() == BeastBondState.LifeStage.JUVENILE : record.juvenile();
        if (juvenile) {
            feedback(player, "release_juvenile", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // Prefers the loaded beast's own bond id over the ledger record, so removeExact targets
        // the bond the entity actually carries.
        UUID bondUuid = state != null && state.bondUuid().isPresent()
                ? state.bondUuid().get() : record.bondUuid();
        // An empty result means nothing matched and nothing was removed, so the entity is left
        // untouched.
        if (ledger.removeExact(player.getUUID(), beastUuid, bondUuid).isEmpty()) {
            feedback(player, "transaction_failed", PlayerFeedback.Priority.WARNING);
            return false;
        }
        if (loaded instanceof LivingEntity beast && state != null) {
            beast.setData(ModAttachments.BEAST_BOND, state.released(now(player)));
            // Pacified until now + 200 ticks, which isPacified compares against the overworld
            // time.
            beast.getPersistentData().putLong(RELEASE_PACIFIED_UNTIL_TAG, now(player) + RELEASE_PACIFY_TICKS);
            calm(beast);
        }
        PlayerFeedback.status(player, RELEASE_FEEDBACK, "ok:" + beastUuid,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.beast_taming.released", record.lastKnownName()));
        return true;
    }

    /**
     * Per-tick upkeep for any profiled beast carrying a bond attachment. Unbonded beasts only drop
     * an expired candidacy. Bonded beasts are checked against the ledger, grown, kept persistent,
     * driven by their mode every 10 ticks, and mirrored to the ledger every 100 ticks.
     */
    public static void tick(LivingEntity beast) {
        if (!(beast.level() instanceof ServerLevel level) || BeastTamingProfiles.find(beast).isEmpty()
                || !beast.hasData(ModAttachments.BEAST_BOND)) {
            return;
        }
        long now = level.getServer().overworld().getGameTime();
        BeastBondState state = beast.getExistingDataOrNull(ModAttachments.BEAST_BOND);
        if (state == null) {
            return;
        }
        if (!state.bonded()) {
            // Removing the whole attachment after a candidacy expires resets trust, so the next
            // offering starts again at 1.
            if (!state.candidateId().isEmpty() && !state.hasCandidate(now)) {
                beast.removeData(ModAttachments.BEAST_BOND);
            }
            return;
        }
        BeastBondLedgerData ledger = BeastBondLedgerData.get(level.getServer());
        // A ledger that no longer agrees with this state wins: the beast is released locally and
        // calmed.
        if (!ledger.matches(beast.getUUID(), state)) {
            beast.setData(ModAttachments.BEAST_BOND, state.released(now));
            calm(beast);
            return;
        }
        // Growth may return a changed state, and everything below uses that returned value.
        state = BeastLivestockService.tickGrowth(beast, state, now);
        if (beast instanceof Mob persistent) {
            persistent.setPersistenceRequired();
        }
        // Steering and targeting run only every 10 ticks, half a second.
        if ((beast.tickCount % 10) != 0) {
            return;
        }
        ServerPlayer owner = state.ownerUuid()
                .map(level.getServer().getPlayerList()::getPlayer)
                .orElse(null);
        // A bond is active only when the owner is online, alive, in the same level and within
        // capacity; otherwise the beast is calmed on every check.
        boolean active = owner != null && owner.isAlive() && owner.level() == beast.level()
                && isActiveBond(owner, beast.getUUID());
        if (!active) {
            calm(beast);
        } else if (beast instanceof Mob mob) {
            BeastBondState.Mode mode = state.commandMode();
            // Drops any current target that canAttack no longer allows, for example a mob that has
            // left the assist radius.
            if (mob.getTarget() != null && !canAttack(mob, mob.getTarget())) {
                mob.setTarget(null);
            }
            if (mode.permitsCombat()) {
                // The preferred target may be null, which clears the target when nothing
                // qualifies.
                LivingEntity desired = preferredCombatTarget(mob, owner);
                if (mob.getTarget() != desired) {
                    mob.setTarget(desired);
                }
            } else {
                mob.setTarget(null);
            }
            // Movement per mode; modes not listed leave navigation as it is.
            switch (mode) {
                case STAY -> mob.getNavigation().stop();
                case GUARD -> tickGuard(mob, state);
                case FOLLOW, PASSIVE -> tickFollow(mob, owner);
                default -> {
                }
            }
        }
        // Every 100 ticks, five seconds, the ledger snapshot is refreshed whether the bond is
        // active or dormant; 100 is a multiple of 10, so this point is reached only on the ticks
        // that also ran the block above.
        if ((beast.tickCount % 100) == 0) {
            ledger.updateSnapshot(beast.getUUID(), state, beast.getDisplayName().getString(),
                    beast.level().dimension().identifier().toString(), beast.blockPosition(), now);
        }
    }

    /**
     * Unbonded beasts are never restricted here. A bonded beast may attack only as a
     * combat-capable adult, with an online, same-level owner, an active bond, a combat-permitting
     * mode, and a target that passes orderedTargetAllowed.
     */
    public static boolean canAttack(Mob beast, LivingEntity target) {
        BeastBondState state = beast.getData(ModAttachments.BEAST_BOND);
        if (!state.bonded()) {
            return true;
        }
        BeastTamingProfiles.Species species = BeastTamingProfiles.find(beast).orElse(null);
        if (species == null || !species.has(BeastTamingProfiles.Capability.COMBAT)
                || state.stage() != BeastBondState.LifeStage.ADULT || target == null) {
            return false;
        }
        // Without a server the owner resolves to null, so the attack is refused.
        ServerPlayer owner = state.ownerUuid()
                .map(id -> beast.level().getServer() == null ? null
                        : beast.level().getServer().getPlayerList().getPlayer(id))
                .orElse(null);
        if (owner == null || !owner.isAlive() || owner.level() != beast.level()
                || !isActiveBond(owner, beast.getUUID())) {
            return false;
        }
        return state.commandMode().permitsCombat() && orderedTargetAllowed(beast, owner, state, target);
    }

    /**
     * The owner's lock-on target, if any, is offered first to selectCombatTarget.
     */
    public static LivingEntity preferredCombatTarget(Mob beast, ServerPlayer owner) {
        LivingEntity locked = owner == null ? null : LockOnState.target(owner);
        return selectCombatTarget(beast, owner, locked);
    }

    /**
     * Returns the locked target when it is allowed; otherwise returns the nearest mob within 32
     * blocks of the owner that is allowed and threatens either the owner or the beast. Returns
     * null when any bond, stage, mode, capability, ownership, activity or duel condition fails.
     */
    public static LivingEntity selectCombatTarget(Mob beast,
                                                  ServerPlayer owner,
                                                  LivingEntity lockedTarget) {
        if (beast == null || owner == null || beast.level() != owner.level()
                || !(beast.level() instanceof ServerLevel)
                || !beast.hasData(ModAttachments.BEAST_BOND)) {
            return null;
        }
        BeastBondState state = beast.getExistingDataOrNull(ModAttachments.BEAST_BOND);
        BeastTamingProfiles.Species species = BeastTamingProfiles.find(beast).orElse(null);
        if (state == null || !state.bonded() || state.stage() != BeastBondState.LifeStage.ADULT
                || !state.commandMode().permitsCombat() || species == null
                || !species.has(BeastTamingProfiles.Capability.COMBAT)
                || state.ownerUuid().filter(owner.getUUID()::equals).isEmpty()
                || !isActiveBond(owner, beast.getUUID()) || DuelManager.isDueling(owner)) {
            return null;
        }
        if (orderedTargetAllowed(beast, owner, state, lockedTarget)) {
            return lockedTarget;
        }
        // Inflating by 32 gives a cube, and the squared-distance filter trims it to a 32-block
        // sphere.
        AABB area = owner.getBoundingBox().inflate(32.0D);
        return beast.level().getEntitiesOfClass(Mob.class, area, candidate ->
                        owner.distanceToSqr(candidate) <= ASSIST_RADIUS_SQR
                                && orderedTargetAllowed(beast, owner, state, candidate)
                                && (SpiritBeastEcology.isCombatThreatTo(candidate, owner)
                                || SpiritBeastEcology.isCombatThreatTo(candidate, beast)))
                .stream()
                .min(Comparator.<Mob>comparingDouble(owner::distanceToSqr)
                        .thenComparingInt(Entity::getId))
                .orElse(null);
    }

    public static boolean isBonded(LivingEntity beast) {
        return OwnedCompanions.isBondedBeast(beast);
    }

    public static boolean isOwnedBy(LivingEntity beast, Player owner) {
        return OwnedCompanions.isOwnedBy(beast, owner);
    }

    /**
     * True for bonded beasts, beasts with an unexpired candidacy, and released beasts still inside
     * their pacify window.
     */
    public static boolean isPacified(LivingEntity beast) {
        if (beast == null) {
            return false;
        }
        // With no server, time reads as 0, so a stored pacify tick counts only while it is
        // positive.
        long now = beast.level().getServer() == null ? 0L : beast.level().getServer().overworld().getGameTime();
        BeastBondState state = beast.hasData(ModAttachments.BEAST_BOND)
                ? beast.getExistingDataOrNull(ModAttachments.BEAST_BOND) : null;
        // An absent pacify tag reads as 0.
        return (state != null && (state.bonded() || state.hasCandidate(now)))
                || beast.getPersistentData().getLong(RELEASE_PACIFIED_UNTIL_TAG).orElse(0L) > now;
    }

    /**
     * Capacity comes from the owner's current realm, so a realm change can turn bonds dormant or
     * active without touching the ledger.
     */
    public static boolean isActiveBond(ServerPlayer owner, UUID beastUuid) {
        int capacity = BeastBondLedgerData.capacityForRealm(MartialData.get(owner).realm);
        return BeastBondLedgerData.get(owner.level().getServer())
                .activeBeasts(owner.getUUID(), capacity)
                .contains(beastUuid);
    }

    /**
     * Null is ignored; the flag persists with the entity's saved data.
     */
    public static void markTamingForbidden(Entity entity) {
        if (entity != null) {
            entity.getPersistentData().putBoolean(FORBIDDEN_TAG, true);
        }
    }

    /**
     * Projectile damage is traced back to the shooter, so arrows fired by an ally are blocked the
     * same way as melee hits.
     */
    public static boolean blocksFriendlyDamage(LivingEntity victim, DamageSource source) {
        Entity attacker = resolveAttacker(source);
        return attacker instanceof LivingEntity living && OwnedCompanions.allied(victim, living);
    }

    /**
     * When a player or their bonded beast is hit by a non-player, each of the owner's active
     * bonded mobs within 32 blocks of the victim targets the attacker if canAttack allows it.
     * Player attackers never trigger this.
     */
    public static void defend(LivingEntity victim, LivingEntity attacker) {
        if (victim == null || attacker == null || attacker instanceof Player) {
            return;
        }
        ServerPlayer owner = victim instanceof ServerPlayer player
                ? player
                : OwnedCompanions.bondedOwnerId(victim)
                .map(id -> victim.level().getServer() == null ? null
                        : victim.level().getServer().getPlayerList().getPlayer(id))
                .orElse(null);
        // The owner must be online and in the victim's level, since only same-level beasts can
        // help.
        if (owner == null || owner.level() != victim.level()) {
            return;
        }
        BeastBondLedgerData ledger = BeastBondLedgerData.get(owner.level().getServer());
        for (BeastBondLedgerData.BondRecord record : ledger.recordsFor(owner.getUUID())) {
            if (!isActiveBond(owner, record.beastUuid())) {
                continue;
            }
            Entity entity = owner.level().getEntityInAnyDimension(record.beastUuid());
            if (entity instanceof Mob mob
                    && mob.level() == owner.level()
                    && !(mob.distanceToSqr(victim) > ASSIST_RADIUS_SQR)
                    && canAttack(mob, attacker)) {
                mob.setTarget(attacker);
            }
        }
    }

    /**
     * A kill by a bonded beast gives its online owner 2 practice, unless the owner has infinite
     * materials.
     */
    public static void onBondedKill(LivingEntity killer) {
        UUID ownerUuid = OwnedCompanions.bondedOwnerId(killer).orElse(null);
        if (ownerUuid == null || killer.level().getServer() == null) {
            return;
        }
        ServerPlayer owner = killer.level().getServer().getPlayerList().getPlayer(ownerUuid);
        if (owner != null && !owner.hasInfiniteMaterials()) {
            BeastTamingData.get(owner).recordPractice(now(owner), 2);
        }
    }

    /**
     * A bonded beast's death removes only the ledger entry that matches its owner, beast and bond
     * ids exactly.
     */
    public static void onDeath(LivingEntity beast) {
        if (!(beast.level() instanceof ServerLevel level)) return;
        BeastBondState state = beast.getData(ModAttachments.BEAST_BOND);
        if (!state.bonded()) return;
        UUID owner = state.ownerUuid().orElse(null);
        UUID bond = state.bondUuid().orElse(null);
        if (owner != null && bond != null) {
            BeastBondLedgerData.get(level.getServer()).removeExact(owner, beast.getUUID(), bond);
        }
    }

    /**
     * Heals an owned beast with its offering. It refuses while the care cooldown runs or the beast
     * is at full health, and it consumes the item before healing.
     */
    private static boolean care(ServerPlayer player,
                                LivingEntity beast,
                                BeastBondState state,
                                BeastTamingProfiles.Species species,
                                ItemStack offering,
                                long now) {
        if (now < state.nextCareAt()) {
            PlayerFeedback.cooldownTicks(player, USE_FEEDBACK, state.nextCareAt(),
                    PlayerFeedback.Priority.PROGRESS,
                    seconds -> Component.translatable("message.martialarts.beast_taming.care_cooldown", seconds));
            return false;
        }
        if (beast.getHealth() >= beast.getMaxHealth()) {
            feedback(player, "already_healthy", PlayerFeedback.Priority.AMBIENT);
            return false;
        }
        if (!consume(player, offering, 1)) {
            return false;
        }
        // Heals 15% of max health, at least 1. Example: max 40 heals 6, while max 4 would give 0.6
        // and so heals 1.
        beast.heal(Math.max(1.0F, beast.getMaxHealth() * 0.15F));
        // Stores the next allowed care tick, now + 1200.
        beast.setData(ModAttachments.BEAST_BOND, state.afterCare(now + CARE_COOLDOWN_TICKS));
        if (!player.hasInfiniteMaterials()) {
            BeastTamingData.get(player).recordPractice(now, 2);
        }
        if (beast.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HEART, beast.getX(), beast.getY() + beast.getBbHeight() * 0.7D,
                    beast.getZ(), 4, 0.25D, 0.25D, 0.25D, 0.02D);
            level.playSound(null, beast.blockPosition(), SoundEvents.ALLAY_ITEM_GIVEN,
                    SoundSource.NEUTRAL, 0.7F, 1.2F);
        }
        PlayerFeedback.status(player, USE_FEEDBACK, "care:" + beast.getUUID(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.beast_taming.cared",
                        beast.getDisplayName(), species.path()));
        return true;
    }

    /**
     * Resolves a beast id into a loaded, owned, ledger-matching bond; every failure returns empty,
     * and callers report it as not loaded.
     */
    private static Optional<LoadedBond> ownedLoaded(ServerPlayer player, UUID beastUuid) {
        if (beastUuid == null) {
            return Optional.empty();
        }
        BeastBondLedgerData ledger = BeastBondLedgerData.get(player.level().getServer());
        BeastBondLedgerData.BondRecord record = ledger.record(beastUuid).orElse(null);
        if (record == null || !record.ownerUuid().equals(player.getUUID())) {
            return Optional.empty();
        }
        Entity entity = player.level().getEntityInAnyDimension(beastUuid);
        if (!(entity instanceof LivingEntity beast)) {
            return Optional.empty();
        }
        BeastBondState state = beast.getData(ModAttachments.BEAST_BOND);
        // An entity whose attachment disagrees with the ledger is treated as unreachable for
        // commands.
        if (!ledger.matches(beastUuid, state)) {
            return Optional.empty();
        }
        // The time is captured once here, so callers use one consistent tick.
        return Optional.of(new LoadedBond(beast, state, ledger, now(player)));
    }

    /**
     * Any one of the forbidden tag, a night encounter, a trial echo or a managed mine guardian
     * blocks taming.
     */
    private static boolean isManagedOrForbidden(LivingEntity beast) {
        return beast.getPersistentData().getBoolean(FORBIDDEN_TAG).orElse(false)
                || NightEncounterService.isNightEncounter(beast)
                || SmallWorldService.isTrialEcho(beast)
                || beast instanceof SpiritBeastEntity spirit && SpiritMineRenewalService.isManagedGuardian(spirit);
    }

    /**
     * Followers never steer while they hold a target. Example: at 10 blocks (100 > 64) the beast
     * paths to the owner at speed 1.15; at 3 blocks (9 < 16) it stops; at 6 blocks (36) it keeps
     * whatever it was doing.
     */
    private static void tickFollow(Mob beast, ServerPlayer owner) {
        if (beast.getTarget() != null) return;
        double dSqr = beast.distanceToSqr(owner);
        if (dSqr > FOLLOW_START_SQR) {
            beast.getNavigation().moveTo(owner, 1.15D);
        } else if (dSqr < FOLLOW_STOP_SQR) {
            beast.getNavigation().stop();
        }
    }

    private static boolean orderedTargetAllowed(Mob beast,
                                                ServerPlayer owner,
                                                BeastBondState state,
                                                LivingEntity target) {
        // Rejects players, other dimensions, targets beyond 32 blocks of the owner, any target
        // while the owner duels, owned or allied entities, and targets the Technique rules refuse.
        if (target == null || target instanceof Player || target.level() != owner.level()
                || owner.distanceToSqr(target) > ASSIST_RADIUS_SQR
                || DuelManager.isDueling(owner)
                || OwnedCompanions.ownerId(target).isPresent()
                || OwnedCompanions.allied(beast, target)
                || owner.isAlliedTo(target)
                || target.isAlliedTo(owner)
                || !Technique.allowedTarget(owner, target)) {
            return false;
        }
        if (!SpiritBeastEcology.canBeOrderedAgainst(beast, target)) return false;
        // Outside GUARD mode, passing ecology is enough.
        if (state.commandMode() != BeastBondState.Mode.GUARD) return true;
        if (!beast.level().dimension().identifier().toString().equals(state.guardDimension())) return false;
        // In GUARD mode both the beast and the target must lie within 14 blocks of the centre of
        // the guard block, in the guard dimension.
        Vec3 guard = Vec3.atCenterOf(BlockPos.of(state.guardPos()));
        return beast.distanceToSqr(guard) <= GUARD_RETURN_SQR
                && target.distanceToSqr(guard) <= GUARD_RETURN_SQR;
    }

    /**
     * A guard in the wrong dimension stands still and drops its target. Past 14 blocks from the
     * guard centre it drops its target and walks back at speed 1.1.
     */
    private static void tickGuard(Mob beast, BeastBondState state) {
        if (!beast.level().dimension().identifier().toString().equals(state.guardDimension())) {
            beast.getNavigation().stop();
            beast.setTarget(null);
            return;
        }
        BlockPos guard = BlockPos.of(state.guardPos());
        if (beast.distanceToSqr(Vec3.atCenterOf(guard)) > GUARD_RETURN_SQR) {
            beast.setTarget(null);
            beast.getNavigation().moveTo(guard.getX() + 0.5D, guard.getY(), guard.getZ() + 0.5D, 1.1D);
        }
    }

    /**
     * Checks that a moved bounding box is inside build height and the world border, is in loaded
     * chunks, is free of collisions, and is filled only with safe blocks. Aquatic beasts need
     * water in every block; land beasts need no fluid and a sturdy, safe floor under the whole
     * footprint.
     */
    private static boolean safeRecallDestination(ServerLevel level, LivingEntity beast,
                                                 AABB box, boolean aquatic) {
        BlockPos minPos = BlockPos.containing(box.minX, box.minY, box.minZ);
        // Subtracting a tiny amount keeps a box that ends exactly on a block edge from counting
        // the next block. Example: maxX 11.0 becomes 10.999999, which is block 10.
        BlockPos maxPos = BlockPos.containing(box.maxX - 1.0E-6D, box.maxY - 1.0E-6D,
                box.maxZ - 1.0E-6D);
        if (level.isOutsideBuildHeight(minPos) || level.isOutsideBuildHeight(maxPos)
                || !level.getWorldBorder().isWithinBounds(minPos)
                || !level.getWorldBorder().isWithinBounds(maxPos)
                || !boxChunksLoaded(level, minPos, maxPos)
                || !level.noCollision(beast, box)) {
            return false;
        }
        for (BlockPos pos : BlockPos.betweenClosed(minPos, maxPos)) {
            if (aquatic) {
                if (!level.getFluidState(pos).is(FluidTags.WATER)) return false;
            } else if (!level.getFluidState(pos).isEmpty() || unsafeRecallBlock(level.getBlockState(pos))) {
                return false;
            }
        }
        if (aquatic) return true;

        // The floor row lies just below the feet. Example: minY 64.0 minus 0.05 gives 63.95, which
        // is block y 63.
        int floorY = BlockPos.containing(box.minX, box.minY - 0.05D, box.minZ).getY();
        BlockPos floorMin = new BlockPos(minPos.getX(), floorY, minPos.getZ());
        BlockPos floorMax = new BlockPos(maxPos.getX(), floorY, maxPos.getZ());
        for (BlockPos floor : BlockPos.betweenClosed(floorMin, floorMax)) {
            if (!level.hasChunkAt(floor)) return false;
            BlockState support = level.getBlockState(floor);
            // Every floor block needs a sturdy top face and must not be one of the harmful blocks.
            if (!support.isFaceSturdy(level, floor, Direction.UP) || unsafeRecallBlock(support)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the four horizontal corners of the box's bottom layer.
     */
    private static boolean boxChunksLoaded(ServerLevel level, BlockPos minPos, BlockPos maxPos) {
        return level.hasChunkAt(minPos)
                && level.hasChunkAt(new BlockPos(minPos.getX(), minPos.getY(), maxPos.getZ()))
                && level.hasChunkAt(new BlockPos(maxPos.getX(), minPos.getY(), minPos.getZ()))
                && level.hasChunkAt(maxPos);
    }

    // Blocks that hurt or transport the companion on contact.
    private static boolean unsafeRecallBlock(BlockState state) {
        // Used both for blocks inside the destination box and for the floor blocks under it.
        return state.is(BlockTags.FIRE)
                || state.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                || state.is(net.minecraft.world.level.block.Blocks.CAMPFIRE)
                || state.is(net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE)
                || state.is(net.minecraft.world.level.block.Blocks.CACTUS)
                || state.is(net.minecraft.world.level.block.Blocks.POWDER_SNOW)
                || state.is(net.minecraft.world.level.block.Blocks.SWEET_BERRY_BUSH)
                || state.is(net.minecraft.world.level.block.Blocks.NETHER_PORTAL)
                || state.is(net.minecraft.world.level.block.Blocks.END_PORTAL)
                || state.is(net.minecraft.world.level.block.Blocks.END_GATEWAY);
    }

    /**
     * Clears revenge memory, the current target and the current path; non-mobs only lose their
     * revenge memory.
     */
    private static void calm(LivingEntity entity) {
        entity.setLastHurtByMob(null);
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    /**
     * Falls back to a projectile's owner only when the damage source names no attacker.
     */
    private static Entity resolveAttacker(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker == null && source.getDirectEntity() instanceof Projectile projectile) {
            attacker = projectile.getOwner();
        }
        return attacker;
    }

    private static InteractionHand opposite(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * True at once for a zero count or infinite materials; otherwise sums matching non-equipment
     * stacks and stops as soon as the total reaches the count.
     */
    private static boolean hasItem(ServerPlayer player, net.minecraft.world.item.Item item, int count) {
        if (count <= 0 || player.hasInfiniteMaterials()) return true;
        int total = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(item)) {
                total += stack.getCount();
            }
            if (total >= count) return true;
        }
        return false;
    }

    /**
     * Checks the full amount first, so a shortfall removes nothing; it then shrinks matching
     * stacks in inventory order until the count is met.
     */
    private static boolean consumeFromInventory(ServerPlayer player, net.minecraft.world.item.Item item, int count) {
        if (count <= 0 || player.hasInfiniteMaterials()) return true;
        if (!hasItem(player, item, count)) return false;
        int remaining = count;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (!stack.is(item)) continue;
            int taken = Math.min(remaining, stack.getCount());
            stack.shrink(taken);
            remaining -= taken;
            if (remaining <= 0) return true;
        }
        return false;
    }

    /**
     * Shrinks the specific held stack rather than searching the inventory.
     */
    private static boolean consume(ServerPlayer player, ItemStack stack, int count) {
        if (count <= 0 || player.hasInfiniteMaterials()) return true;
        if (stack.getCount() < count) return false;
        stack.shrink(count);
        return true;
    }

    /**
     * A CAPACITY code maps to the key "capacity", and every other code maps to its lowercased enum
     * name. The status id carries the used and capacity numbers, and the message receives them as
     * arguments.
     */
    private static void explainAdmission(ServerPlayer player, BeastBondLedgerData.Admission admission) {
        String key = admission.code() == BeastBondLedgerData.AdmissionCode.CAPACITY
                ? "capacity"
                : admission.code().name().toLowerCase(Locale.ROOT);
        PlayerFeedback.status(player, USE_FEEDBACK, key + ":" + admission.used() + ":" + admission.capacity(),
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.beast_taming." + key,
                        admission.used(), admission.capacity()));
    }

    /**
     * Sends the translation key message.martialarts.beast_taming.<key> on the shared use channel,
     * with no arguments.
     */
    private static void feedback(ServerPlayer player, String key, PlayerFeedback.Priority priority) {
        PlayerFeedback.status(player, USE_FEEDBACK, key, priority,
                Component.translatable("message.martialarts.beast_taming." + key));
    }

    /**
     * The overworld tick, the same clock useSeal and tick read.
     */
    private static long now(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    /**
     * Bundles the beast, its attachment state, the ledger and the captured tick, so callers do not
     * repeat the lookups.
     */
    private record LoadedBond(LivingEntity beast, BeastBondState state,
                              BeastBondLedgerData ledger, long now) {}
}
