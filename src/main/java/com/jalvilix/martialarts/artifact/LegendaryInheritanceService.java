/*
 * Runs a server-side quest that turns boss kills and item offerings into one of three legendary
 * artifacts. A player at the required realm opens a cycle with the Immortal Master, earns one
 * proof bit per boss type, gathers the offerings, then holds a trophy item to pick a reward and
 * stands still through a timed channel. Boss damage lives in an in-memory table keyed by boss
 * UUID, and active channels live in a map keyed by player UUID. Lasting cycle state sits in
 * LegendaryInheritanceData. The damage and death hooks feed proofs, and tick must run each server
 * tick to expire damage records and validate, advance or finish channels.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.ImmortalMasterEntity;
import com.jalvilix.martialarts.entity.boss.BanditWarlordEntity;
import com.jalvilix.martialarts.entity.boss.JadeSerpentEntity;
import com.jalvilix.martialarts.entity.boss.StoneColossusEntity;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class LegendaryInheritanceService {
    /**
     * The gate is realm 1 at its peak minor stage; isEligibleRealm also admits every higher realm.
     */
    public static final int REQUIRED_REALM = 1;
    public static final int REQUIRED_MINOR_STAGE = MartialData.PEAK_STAGE;
    /**
     * At the standard 20 ticks per second, 600 ticks is the 30 seconds quoted in the player
     * messages.
     */
    public static final int CHANNEL_TICKS = 600;
    /**
     * Each boss type owns a distinct bit, so the stored proof mask can combine them; ALL_PROOFS
     * works out to 0b111, which is 7.
     */
    public static final int PROOF_JADE_SERPENT = 1;
    public static final int PROOF_BANDIT_WARLORD = 1 << 1;
    public static final int PROOF_STONE_COLOSSUS = 1 << 2;
    public static final int ALL_PROOFS = PROOF_JADE_SERPENT | PROOF_BANDIT_WARLORD
            | PROOF_STONE_COLOSSUS;
    /**
     * A contributor who did not land the kill needs at least this fraction of the boss's max
     * health; with 300 max health that is 30 damage.
     */
    public static final double MINIMUM_BOSS_CONTRIBUTION = 0.1;
    /**
     * Compared squared against distanceToSqr, so the real limit is 64 * 64 = 4096.
     */
    public static final double PROOF_CREDIT_RADIUS = 64.0;
    /**
     * These caps bound the in-memory tables: boss records, contributors per boss, and concurrent
     * channels across the server.
     */
    public static final int MAX_TRACKED_BOSSES = 128;
    public static final int MAX_CONTRIBUTORS_PER_BOSS = 32;
    public static final int MAX_CHANNELS = 64;
    /**
     * 24,000 ticks is 20 minutes of game time with no new hit before tick drops a boss's damage
     * record.
     */
    public static final long CONTRIBUTION_TTL_TICKS = 24_000L;
    /**
     * 0.0625 is 0.25 squared, so a channeling player may drift at most a quarter block from the
     * starting position.
     */
    private static final double MAX_CHANNEL_MOVEMENT_SQR = 0.0625;
    private static final double MAX_MASTER_DISTANCE_SQR = 12.0 * 12.0;
    private static final PlayerFeedback.FeedbackKey CHANNEL_FEEDBACK =
            PlayerFeedback.key("legendary_inheritance", "channel");
    /**
     * Access order is on, so each get or put moves a boss to the end, and the first key is the
     * least recently touched one; recordBossDamage evicts that key when the table is full.
     */
    private static final LinkedHashMap<UUID, BossContribution> CONTRIBUTIONS =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Holds at most one channel per player, because a new channel is only put when none exists for
     * that player.
     */
    private static final LinkedHashMap<UUID, Channel> CHANNELS = new LinkedHashMap<>();
    /**
     * Records the server the static maps belong to; bind wipes them when a different server
     * instance shows up.
     */
    private static MinecraftServer ownerServer;

    /**
     * Tells the caller of interact which branch it took; CHANNEL_STARTED is returned both for a
     * new channel and for a repeat interaction during one.
     */
    public enum InteractionOutcome {
        INELIGIBLE,
        STARTED,
        PROGRESS_REPORTED,
        SELECTION_REQUIRED,
        CHANNEL_STARTED,
        ALREADY_OWNED,
        SERVER_BUSY
    }

    public record Requirement(Item item, int count, String name) {
        /**
         * Rejects a null item, a count of zero or less, and a blank name, so every offering can be
         * counted and shown.
         */
        public Requirement {
            if (item == null) throw new IllegalArgumentException("Requirement item is required");
            if (count <= 0) throw new IllegalArgumentException("Requirement count must be positive");
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Requirement name is required");
            }
        }
    }

    /**
     * A snapshot taken when the channel starts; invalidReason compares live state against these
     * fields every tick.
     */
    private record Channel(
            UUID playerId,
            UUID cycleId,
            UUID masterId,
            LegendaryArtifactType rewardType,
            String sourceDimension,
            Vec3 sourcePosition,
            long completesAtGameTick) {
    }

    private LegendaryInheritanceService() {
    }

    /**
     * Builds a fresh list on each call; the same six offerings apply whichever reward is chosen.
     */
    public static List<Requirement> requirements() {
        return List.of(
                new Requirement(ModItems.JADE_SCALE.get(), 4, "Jade Scales"),
                new Requirement(ModItems.WARLORDS_SABER.get(), 1, "Warlord's Saber"),
                new Requirement(ModItems.HEART_OF_THE_MOUNTAIN.get(), 1, "Heart of the Mountain"),
                new Requirement(ModItems.EMPYREAN_ALLOY_INGOT.get(), 16, "Empyrean Alloy Ingots"),
                new Requirement(ModItems.SPIRIT_STONE_TOP.get(), 4, "Top Spirit Stones"),
                new Requirement(ModItems.SPIRIT_ESSENCE.get(), 32, "Spirit Essence"));
    }

    public static List<LegendaryArtifactType> rewardTypes() {
        return List.of(
                LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD,
                LegendaryArtifactTypes.MOUNTAIN_RIVER_IMPERIAL_SEAL,
                LegendaryArtifactTypes.SAMSARA_NIRVANA_LOTUS);
    }

    /**
     * Any listed reward gets the shared offerings, and a type outside rewardTypes gets an empty
     * list.
     */
    public static List<Requirement> requirementsFor(LegendaryArtifactType rewardType) {
        return rewardTypes().contains(rewardType) ? requirements() : List.of();
    }

    /**
     * The three boss trophies double as reward selectors; any other held item yields empty, which
     * interact turns into SELECTION_REQUIRED.
     */
    public static Optional<LegendaryArtifactType> selectionFor(Item item) {
        if (item == ModItems.JADE_SCALE.get()) {
            return Optional.of(LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD);
        }
        if (item == ModItems.WARLORDS_SABER.get()) {
            return Optional.of(LegendaryArtifactTypes.MOUNTAIN_RIVER_IMPERIAL_SEAL);
        }
        if (item == ModItems.HEART_OF_THE_MOUNTAIN.get()) {
            return Optional.of(LegendaryArtifactTypes.SAMSARA_NIRVANA_LOTUS);
        }
        return Optional.empty();
    }

    /**
     * Realm 2 passes at any stage, realm 1 needs minorStage at or above PEAK_STAGE, and realm 0
     * never passes.
     */
    public static boolean isEligibleRealm(int realm, int minorStage) {
        return realm > REQUIRED_REALM
                || realm == REQUIRED_REALM && minorStage >= REQUIRED_MINOR_STAGE;
    }

    public static boolean contributionQualifies(
            double damage,
            double maxHealth,
            boolean killingPlayer) {
        // The killing blow always counts, whatever the damage; otherwise both values must be
        // finite with positive max health, so with 200 max health at least 20 damage is needed.
        if (killingPlayer) return true;
        return Double.isFinite(damage) && Double.isFinite(maxHealth) && maxHealth > 0.0
                && damage >= maxHealth * MINIMUM_BOSS_CONTRIBUTION;
    }

    public static InteractionOutcome interact(
            ServerPlayer player,
            ImmortalMasterEntity master,
            ItemStack heldStack) {
        MinecraftServer server = player.level().getServer();
        // Binding first runs the thread check and the server-switch reset before any static map is
        // read.
        bind(server);
        MartialData martial = MartialData.get(player);
        if (!isEligibleRealm(martial.realm, martial.minorStage)) {
            player.sendSystemMessage(Component.literal("The Immortal Master says: Only one who has "
                    + "reached Qi Condensation Peak may shoulder the Inheritance of the Three "
                    + "Fallen Heavens."));
            return InteractionOutcome.INELIGIBLE;
        }
        Channel existingChannel = CHANNELS.get(player.getUUID());
        // A repeat interaction during a channel only refreshes the countdown; the completion tick
        // is not moved.
        if (existingChannel != null) {
            PlayerFeedback.cooldownTicks(player, CHANNEL_FEEDBACK,
                    existingChannel.completesAtGameTick(), PlayerFeedback.Priority.PROGRESS,
                    seconds -> Component.literal("Legendary inheritance channel: " + seconds
                            + "s — remain still"));
            return InteractionOutcome.CHANNEL_STARTED;
        }
        LegendaryInheritanceData data = LegendaryInheritanceData.get(server);
        // Settles a completion left half-done before ownership is checked, so a grant that already
        // landed closes its cycle.
        reconcileInterruptedCompletion(player, data);
        if (ownsAllRewards(player)) {
            // With all three rewards owned there is nothing left to earn, so the player's stored
            // record is dropped.
            data.discard(player.getUUID());
            player.sendSystemMessage(Component.literal("The three fallen heavens already answer to "
                    + "you; no inheritance remains to claim."));
            return InteractionOutcome.ALREADY_OWNED;
        }
        Optional<LegendaryInheritanceData.ActiveRecord> active = data.active(player.getUUID());
        // Starting a cycle also starts proof tracking: recordBossDamage ignores players with no
        // active record, so earlier hits never count.
        if (active.isEmpty()) {
            Optional<LegendaryInheritanceData.ActiveRecord> started =
                    data.start(player.getUUID(), System.currentTimeMillis());
            // An empty result means the data store refused to open another cycle.
            if (started.isEmpty()) {
                player.sendSystemMessage(Component.literal("The inheritance ledger is at its safety "
                        + "limit; ask an administrator to inspect active inheritances."));
                return InteractionOutcome.SERVER_BUSY;
            }
            player.sendSystemMessage(Component.literal("The Immortal Master opens the Inheritance "
                    + "of the Three Fallen Heavens.\n"
                    + "From this moment, earn fresh proof against the Jade Serpent, Bandit "
                    + "Warlord, and Stone Colossus. Deal at least 10% of a boss's health or land "
                    + "the killing blow, and remain within 64 blocks when it falls.\n"
                    + "Then return with: " + requirementsText() + "."));
            return InteractionOutcome.STARTED;
        }
        LegendaryInheritanceData.ActiveRecord record = active.get();
        // Either missing proofs or missing offerings leads to a status report rather than a
        // channel.
        if (!record.hasAllProofs() || !hasAllMaterials(player)) {
            reportProgress(player, record);
            return InteractionOutcome.PROGRESS_REPORTED;
        }
        Optional<LegendaryArtifactType> selected = selectionFor(heldStack.getItem());
        if (selected.isEmpty()) {
            player.sendSystemMessage(Component.literal("The inheritance is ready. Hold a Jade Scale "
                    + "for the Swallowing Heaven Gourd, the Warlord's Saber for the "
                    + "Mountain-and-River Imperial Seal, or the Heart of the Mountain for the "
                    + "Samsara Nirvana Lotus, then sneak-use the Immortal Master again."));
            return InteractionOutcome.SELECTION_REQUIRED;
        }
        LegendaryArtifactType reward = selected.get();
        if (owns(player, reward)) {
            player.sendSystemMessage(Component.literal("You already possess " + rewardName(reward)
                    + ". Choose one of the other trophy selectors."));
            return InteractionOutcome.ALREADY_OWNED;
        }
        // The channel cap applies across all players and is checked before anything is stored.
        if (CHANNELS.size() >= MAX_CHANNELS) {
            player.sendSystemMessage(Component.literal("Too many legendary inheritances are "
                    + "channeling at once; try again shortly."));
            return InteractionOutcome.SERVER_BUSY;
        }
        // Overworld game time is the clock here and in tick, so one timeline drives each channel
        // whatever dimension the player is in.
        long now = server.overworld().getGameTime();
        Channel channel = new Channel(
                player.getUUID(),
                record.cycleId(),
                master.getUUID(),
                reward,
                dimensionName(player),
                player.position(),
                now + CHANNEL_TICKS);
        // A channel is stored here only; no offerings leave the inventory until completeChannel
        // runs.
        CHANNELS.put(player.getUUID(), channel);
        PlayerFeedback.transition(player, CHANNEL_FEEDBACK, "started:" + record.cycleId(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.literal("Legendary inheritance begun — remain still for 30 seconds"));
        player.sendSystemMessage(Component.literal("The Immortal Master begins refining "
                + rewardName(reward) + ". Remain nearby and still; movement, damage, death, "
                + "travel, or losing any offering breaks the 30-second channel."));
        return InteractionOutcome.CHANNEL_STARTED;
    }

    public static void recordBossDamage(ServerPlayer player, LivingEntity boss, float inflictedDamage) {
        int proofBit = proofBit(boss);
        // Entities that are not tracked bosses, hits of zero or less, starvation hunters and trial
        // echoes earn no credit.
        if (proofBit == 0 || inflictedDamage <= 0.0f || GluttonyPath.isStarvationHunter(boss)
                || SmallWorldService.isTrialEcho(boss)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        bind(server);
        // Damage from a player with no open cycle is not stored at all.
        LegendaryInheritanceData.ActiveRecord active = LegendaryInheritanceData.get(server)
                .active(player.getUUID()).orElse(null);
        if (active == null) return;
        long now = server.overworld().getGameTime();
        String dimension = dimensionName(boss);
        BossContribution contribution = CONTRIBUTIONS.get(boss.getUUID());
        // A boss seen for the first time, or whose UUID now reports a different dimension, gets a
        // fresh record, and all earlier shares for that UUID are dropped.
        if (contribution == null || !contribution.dimension.equals(dimension)) {
            // When the table is full, the first key in access order is removed; that is the boss
            // touched least recently.
            if (CONTRIBUTIONS.size() >= MAX_TRACKED_BOSSES) {
                Iterator<UUID> oldest = CONTRIBUTIONS.keySet().iterator();
                if (oldest.hasNext()) {
                    oldest.next();
                    oldest.remove();
                }
            }
            // Max health is captured at the first recorded hit and serves as the 10% threshold
            // when the boss dies.
            contribution = new BossContribution(dimension, boss.getMaxHealth(), now);
            CONTRIBUTIONS.put(boss.getUUID(), contribution);
        }
        // Each share is tagged with the attacker's current cycle, so recordBossDeath can reject
        // damage from an older cycle.
        contribution.add(player.getUUID(), active.cycleId(), inflictedDamage, now);
    }

    public static void recordBossDeath(LivingEntity boss, ServerPlayer killingPlayer) {
        if (GluttonyPath.isStarvationHunter(boss)) return;
        int proofBit = proofBit(boss);
        if (proofBit == 0) return;
        MinecraftServer server = boss.level().getServer();
        if (server == null) return;
        bind(server);
        // Removing the record means a boss's damage is judged only once, and death leaves no stale
        // entry behind.
        BossContribution contribution = CONTRIBUTIONS.remove(boss.getUUID());
        // The killer goes in first, so it is credited even with no recorded share; the set keeps
        // each player from being handled twice.
        LinkedHashSet<UUID> candidates = new LinkedHashSet<>();
        if (killingPlayer != null) candidates.add(killingPlayer.getUUID());
        if (contribution != null) {
            for (var entry : contribution.damage.entrySet()) {
                boolean killer = killingPlayer != null
                        && entry.getKey().equals(killingPlayer.getUUID());
                if (contributionQualifies(entry.getValue().damage(), contribution.maxHealth,
                        killer)) {
                    candidates.add(entry.getKey());
                }
            }
        }
        LegendaryInheritanceData data = LegendaryInheritanceData.get(server);
        for (UUID playerId : candidates) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // Only players who are online, alive, not spectating, in the boss's level and within
            // 4096 squared blocks of it get credit.
            if (player == null || !player.isAlive() || player.isSpectator()
                    || player.level() != boss.level()
                    || player.distanceToSqr(boss) > PROOF_CREDIT_RADIUS
                            * PROOF_CREDIT_RADIUS) {
                continue;
            }
            Optional<LegendaryInheritanceData.ActiveRecord> before = data.active(playerId);
            // Players without an open cycle, or who already hold this boss's proof, are skipped.
            if (before.isEmpty() || before.get().hasProof(proofBit)) continue;
            boolean killer = killingPlayer != null && playerId.equals(killingPlayer.getUUID());
            // The share is null when the boss had no damage record or this player never made it
            // into the table.
            DamageShare share = contribution == null ? null : contribution.damage.get(playerId);
            // Damage dealt during an earlier inheritance cycle does not count.
            if (!killer && (share == null
                    || !share.cycleId().equals(before.get().cycleId()))) {
                continue;
            }
            Optional<LegendaryInheritanceData.ActiveRecord> after =
                    data.awardProof(playerId, proofBit, System.currentTimeMillis());
            // An empty result means the store did not record the proof, so no message is sent.
            if (after.isEmpty()) continue;
            // bitCount turns the mask into a count; a mask of 0b101 reports 2/3.
            String suffix = after.get().hasAllProofs()
                    ? " All three proofs are complete; prepare the offerings and return to the "
                            + "Immortal Master."
                    : " " + Integer.bitCount(after.get().bossProofMask()) + "/3 proofs complete.";
            player.sendSystemMessage(Component.literal(
                    "[Three Fallen Heavens] Fresh proof earned: " + proofName(proofBit) + "."
                            + suffix));
        }
    }

    public static void tick(MinecraftServer server) {
        bind(server);
        long now = server.overworld().getGameTime();
        // elapsed treats a clock that ran backwards as expired, so such records are removed rather
        // than kept.
        CONTRIBUTIONS.entrySet().removeIf(entry ->
                elapsed(now, entry.getValue().lastTouchedGameTick) > CONTRIBUTION_TTL_TICKS);
        // Works on a copy because channels are removed while looping, which would break iteration
        // over the live values.
        for (Channel channel : List.copyOf(CHANNELS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(channel.playerId());
            if (player == null) {
                // The two-argument remove deletes only this exact channel, so it cannot remove a
                // different channel stored for the same player.
                CHANNELS.remove(channel.playerId(), channel);
                continue;
            }
            String invalid = invalidReason(player, channel);
            if (invalid != null) {
                // A message is sent only when this call removed the channel, so a cancellation is
                // never announced twice.
                if (CHANNELS.remove(channel.playerId(), channel)) {
                    channelCancelled(player, invalid);
                }
                continue;
            }
            if (now >= channel.completesAtGameTick()) {
                // The channel leaves the map before completion, so a failed completion never runs
                // again on the next tick.
                CHANNELS.remove(channel.playerId(), channel);
                completeChannel(player, channel);
                continue;
            }
            PlayerFeedback.cooldownTicks(player, CHANNEL_FEEDBACK,
                    channel.completesAtGameTick(), PlayerFeedback.Priority.PROGRESS,
                    seconds -> Component.literal("Legendary inheritance: " + seconds
                            + "s — remain still"));
            // Particles are sent only on ticks divisible by 10, which is every half second at the
            // standard rate.
            if (now % 10L == 0L && player.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0,
                        player.getZ(), 5, 0.55, 0.8, 0.55, 0.02);
            }
        }
    }

    /**
     * Ends the player's channel with a warning; nothing happens when no channel is active.
     */
    public static void cancelForDamage(ServerPlayer player) {
        Channel channel = CHANNELS.remove(player.getUUID());
        if (channel != null) {
            channelCancelled(player, "taking damage");
        }
    }

    /**
     * Removes the channel without any message, unlike cancelForDamage.
     */
    public static void clear(ServerPlayer player) {
        CHANNELS.remove(player.getUUID());
    }

    /**
     * Resets only the in-memory tables and the bound server; LegendaryInheritanceData is not
     * touched.
     */
    public static void clearRuntime() {
        CONTRIBUTIONS.clear();
        CHANNELS.clear();
        ownerServer = null;
    }

    /**
     * Revalidates, marks the cycle as completing, takes the offerings, grants the reward, then
     * closes the cycle. If this sequence stops after marking, the next interact finds the marker
     * and reconcileInterruptedCompletion settles it by checking ownership.
     */
    private static void completeChannel(ServerPlayer player, Channel channel) {
        String invalid = invalidReason(player, channel);
        if (invalid != null) {
            channelCancelled(player, invalid);
            return;
        }
        MinecraftServer server = player.level().getServer();
        LegendaryInheritanceData inheritance = LegendaryInheritanceData.get(server);
        // A false result means the stored cycle no longer matches this channel, so nothing is
        // taken.
        if (!inheritance.markCompleting(player.getUUID(), channel.cycleId(),
                channel.rewardType().id(), System.currentTimeMillis())) {
            channelCancelled(player, "the inheritance cycle changing");
            return;
        }
        List<RemovedStack> removed = reserveMaterials(player);
        // Null means the offerings ran short, and reserveMaterials has already returned what it
        // took; the completing marker is cleared so the cycle stays usable.
        if (removed == null) {
            inheritance.clearCompleting(player.getUUID(), channel.cycleId(),
                    System.currentTimeMillis());
            channelCancelled(player, "an offering going missing");
            return;
        }
        LegendaryArtifactService.GrantResult grant =
                LegendaryArtifactService.grant(player, channel.rewardType());
        // A failed grant returns every taken piece and clears the marker, so proofs and offerings
        // survive the attempt.
        if (!grant.success()) {
            rollback(player, removed);
            inheritance.clearCompleting(player.getUUID(), channel.cycleId(),
                    System.currentTimeMillis());
            player.sendSystemMessage(Component.literal(
                    "The inheritance returned every offering because the legendary grant failed: "
                            + grant.failure().name() + "."));
            return;
        }
        // The cycle closes only after a successful grant, which consumes its proofs.
        inheritance.complete(player.getUUID(), channel.cycleId());
        player.inventoryMenu.broadcastChanges();
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0,
                    player.getZ(), 48, 0.8, 1.1, 0.8, 0.08);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0f, 0.75f);
        }
        player.sendSystemMessage(Component.literal("The Inheritance of the Three Fallen Heavens is "
                + "complete. " + rewardName(channel.rewardType()) + (grant.delivered()
                ? " has recognized you as its owner."
                : " has recognized you, but awaits recovery because both inventories were full.")
                + " A second legendary requires an entirely new inheritance cycle."));
    }

    /**
     * Returns the first failing condition as a phrase for the cancel message, or null when the
     * channel may continue; completeChannel calls it again before taking anything.
     */
    private static String invalidReason(ServerPlayer player, Channel channel) {
        if (!player.isAlive() || player.isSpectator()) return "death or incapacity";
        if (!dimensionName(player).equals(channel.sourceDimension())) return "dimensional travel";
        if (player.position().distanceToSqr(channel.sourcePosition()) > MAX_CHANNEL_MOVEMENT_SQR) {
            return "movement";
        }
        MartialData martial = MartialData.get(player);
        if (!isEligibleRealm(martial.realm, martial.minorStage)) {
            return "cultivation falling below the gate";
        }
        LegendaryInheritanceData.ActiveRecord record = LegendaryInheritanceData.get(
                player.level().getServer()).active(player.getUUID()).orElse(null);
        // The stored cycle must still be the one the channel began with and must still hold all
        // proofs.
        if (record == null || !record.cycleId().equals(channel.cycleId())
                || !record.hasAllProofs()) {
            return "the inheritance proof changing";
        }
        if (!hasAllMaterials(player)) return "an offering going missing";
        if (owns(player, channel.rewardType())) return "that legendary already being owned";
        if (!(player.level() instanceof ServerLevel level)) return "leaving the server world";
        // The master is looked up by UUID in the player's current level; it must exist, be alive
        // and be within 12 blocks.
        if (!(level.getEntity(channel.masterId()) instanceof ImmortalMasterEntity master)
                || !master.isAlive()
                || master.distanceToSqr(player) > MAX_MASTER_DISTANCE_SQR) {
            return "leaving the Immortal Master's presence";
        }
        return null;
    }

    private static void channelCancelled(ServerPlayer player, String reason) {
        // The feedback key includes the current game tick and the reason, so each cancellation
        // gets its own key.
        PlayerFeedback.transition(player, CHANNEL_FEEDBACK,
                "cancelled:" + player.level().getGameTime() + ":" + reason,
                PlayerFeedback.Priority.WARNING, Component.literal(
                        "Legendary inheritance broken by " + reason
                                + " — your proofs and offerings remain"));
    }

    /**
     * Counts every inventory slot per requirement and fails on the first offering that falls
     * short.
     */
    private static boolean hasAllMaterials(ServerPlayer player) {
        for (Requirement requirement : requirements()) {
            if (count(player, requirement.item()) < requirement.count()) return false;
        }
        return true;
    }

    /**
     * Adds up matching stacks across all inventory slots, so scattered stacks count together.
     */
    private static int count(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) count = Math.min(Integer.MAX_VALUE, count + stack.getCount());
        }
        return count;
    }

    /**
     * Holds a copy of the exact piece taken from one slot, so rollback can return it.
     */
    private record RemovedStack(ItemStack stack) {}

    /**
     * Takes offerings in slot order; with 4 Jade Scales needed and stacks of 3 and 5, it takes 3
     * then 1 and leaves 4. If anything runs short partway, what was taken goes back and the result
     * is null.
     */
    private static List<RemovedStack> reserveMaterials(ServerPlayer player) {
        if (!hasAllMaterials(player)) return null;
        List<RemovedStack> removed = new ArrayList<>();
        for (Requirement requirement : requirements()) {
            int remaining = requirement.count();
            for (int slot = 0;
                    slot < player.getInventory().getContainerSize() && remaining > 0;
                    slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!stack.is(requirement.item())) continue;
                int take = Math.min(remaining, stack.getCount());
                removed.add(new RemovedStack(stack.copyWithCount(take)));
                stack.shrink(take);
                remaining -= take;
            }
            if (remaining > 0) {
                rollback(player, removed);
                return null;
            }
        }
        player.inventoryMenu.broadcastChanges();
        return removed;
    }

    /**
     * Each piece goes to the main inventory first, then the ender chest, and whatever still does
     * not fit is dropped at the player.
     */
    private static void rollback(ServerPlayer player, List<RemovedStack> removed) {
        for (RemovedStack fragment : removed) {
            // Inventory.add shrinks the stack it is given, so working on a copy keeps the recorded
            // piece intact.
            ItemStack remainder = fragment.stack().copy();
            player.getInventory().add(remainder);
            if (!remainder.isEmpty()) {
                remainder = player.getEnderChestInventory().addItem(remainder);
            }
            if (!remainder.isEmpty()) player.drop(remainder, false);
        }
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Each offering count is capped at its requirement, so 20 of 16 ingots shows as 16/16.
     */
    private static void reportProgress(
            ServerPlayer player,
            LegendaryInheritanceData.ActiveRecord record) {
        String proofs = proofStatus(record, PROOF_JADE_SERPENT, "Jade Serpent") + ", "
                + proofStatus(record, PROOF_BANDIT_WARLORD, "Bandit Warlord") + ", "
                + proofStatus(record, PROOF_STONE_COLOSSUS, "Stone Colossus");
        List<String> materials = new ArrayList<>();
        for (Requirement requirement : requirements()) {
            materials.add(requirement.name() + " " + Math.min(count(player, requirement.item()),
                    requirement.count()) + "/" + requirement.count());
        }
        player.sendSystemMessage(Component.literal("[Three Fallen Heavens] Proofs — " + proofs
                + ".\nOfferings — " + String.join(", ", materials) + "."));
    }

    private static String proofStatus(
            LegendaryInheritanceData.ActiveRecord record,
            int proofBit,
            String name) {
        return name + " " + (record.hasProof(proofBit) ? "complete" : "missing");
    }

    /**
     * Produces text like "4 Jade Scales, 1 Warlord's Saber", following the order of requirements.
     */
    private static String requirementsText() {
        List<String> parts = new ArrayList<>();
        for (Requirement requirement : requirements()) {
            parts.add(requirement.count() + " " + requirement.name());
        }
        return String.join(", ", parts);
    }

    /**
     * If the stored completing marker names a listed reward the player now owns, the grant landed
     * and the cycle is closed. Otherwise the marker is cleared and the cycle stays open with its
     * proofs.
     */
    private static void reconcileInterruptedCompletion(
            ServerPlayer player,
            LegendaryInheritanceData data) {
        LegendaryInheritanceData.ActiveRecord record = data.active(player.getUUID()).orElse(null);
        if (record == null || record.completingType().isEmpty()) return;
        Optional<LegendaryArtifactType> type =
                LegendaryArtifactType.byId(record.completingType().get());
        if (type.isPresent() && rewardTypes().contains(type.get())
                && owns(player, type.get())) {
            data.complete(player.getUUID(), record.cycleId());
            player.sendSystemMessage(Component.literal(
                    "The inheritance ledger reconciled the completed grant of "
                            + rewardName(type.get()) + "; its spent proofs cannot be reused."));
        } else {
            data.clearCompleting(player.getUUID(), record.cycleId(), System.currentTimeMillis());
        }
    }

    /**
     * True only when the player owns every one of the three rewards.
     */
    private static boolean ownsAllRewards(ServerPlayer player) {
        for (LegendaryArtifactType type : rewardTypes()) {
            if (!owns(player, type)) return false;
        }
        return true;
    }

    /**
     * Ownership is read from LegendaryArtifactData by player UUID and reward id.
     */
    private static boolean owns(ServerPlayer player, LegendaryArtifactType type) {
        return LegendaryArtifactData.get(player.level().getServer())
                .ownedArtifact(player.getUUID(), type.id()).isPresent();
    }

    /**
     * Matches the entity class to a proof bit; 0 marks an entity that earns no proof.
     */
    private static int proofBit(LivingEntity boss) {
        if (boss instanceof JadeSerpentEntity) return PROOF_JADE_SERPENT;
        if (boss instanceof BanditWarlordEntity) return PROOF_BANDIT_WARLORD;
        if (boss instanceof StoneColossusEntity) return PROOF_STONE_COLOSSUS;
        return 0;
    }

    /**
     * Only the three single-bit values have a name; any other value falls to the default.
     */
    private static String proofName(int proofBit) {
        return switch (proofBit) {
            case PROOF_JADE_SERPENT -> "Jade Serpent";
            case PROOF_BANDIT_WARLORD -> "Bandit Warlord";
            case PROOF_STONE_COLOSSUS -> "Stone Colossus";
            default -> "Unknown Boss";
        };
    }

    private static String rewardName(LegendaryArtifactType type) {
        if (type == LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD) {
            return "the Swallowing Heaven Gourd";
        }
        if (type == LegendaryArtifactTypes.MOUNTAIN_RIVER_IMPERIAL_SEAL) {
            return "the Mountain-and-River Imperial Seal";
        }
        if (type == LegendaryArtifactTypes.SAMSARA_NIRVANA_LOTUS) {
            return "the Samsara Nirvana Lotus";
        }
        return "the legendary artifact";
    }

    /**
     * The dimension's identifier string is used for each dimension comparison in this class.
     */
    private static String dimensionName(LivingEntity entity) {
        return entity.level().dimension().identifier().toString();
    }

    /**
     * A negative difference becomes Long.MAX_VALUE, so a clock that went backwards counts as fully
     * elapsed.
     */
    private static long elapsed(long now, long then) {
        long difference = now - then;
        return difference >= 0 ? difference : Long.MAX_VALUE;
    }

    /**
     * Throws when called off the server thread; a new server instance wipes the runtime maps so no
     * state carries over between servers.
     */
    private static void bind(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Legendary inheritance accessed off the server thread");
        }
        if (ownerServer != null && ownerServer != server) clearRuntime();
        ownerServer = server;
    }

    /**
     * Holds the damage shares for one boss, its dimension, and its max health floored at 1.
     */
    private static final class BossContribution {
        private final String dimension;
        private final double maxHealth;
        private final LinkedHashMap<UUID, DamageShare> damage =
                new LinkedHashMap<>();
        private long lastTouchedGameTick;

        private BossContribution(String dimension, double maxHealth, long now) {
            this.dimension = dimension;
            this.maxHealth = Math.max(1.0, maxHealth);
            this.lastTouchedGameTick = now;
        }

        /**
         * Each hit is clamped to 0..maxHealth; with 100 max health, a 150 hit counts as 100. A
         * share from the same cycle accumulates up to maxHealth, while one from another cycle
         * restarts at this hit.
         */
        private void add(UUID playerId, UUID cycleId, double amount, long now) {
            double bounded = Math.max(0.0, Math.min(maxHealth, amount));
            if (bounded <= 0.0) return;
            DamageShare previous = damage.get(playerId);
            if (previous != null) {
                double accumulated = previous.cycleId().equals(cycleId)
                        ? Math.min(maxHealth, previous.damage() + bounded)
                        : bounded;
                damage.put(playerId, new DamageShare(cycleId, accumulated));
            } else if (damage.size() < MAX_CONTRIBUTORS_PER_BOSS) {
                damage.put(playerId, new DamageShare(cycleId, bounded));
            } else {
                // Table full: evict the smallest contributor only if this hit outweighs it.
                UUID smallestId = null;
                double smallestDamage = Double.MAX_VALUE;
                for (var entry : damage.entrySet()) {
                    if (entry.getValue().damage() < smallestDamage) {
                        smallestId = entry.getKey();
                        smallestDamage = entry.getValue().damage();
                    }
                }
                // With the smallest share at 5, a 7 hit takes its slot, while a 5 hit is dropped.
                if (smallestId != null && bounded > smallestDamage) {
                    damage.remove(smallestId);
                    damage.put(playerId, new DamageShare(cycleId, bounded));
                }
            }
            // The touch time updates even when a full table refused the hit, which keeps an active
            // boss from expiring.
            lastTouchedGameTick = now;
        }
    }

    /**
     * A player's accumulated damage on one boss, with the cycle that damage was dealt in.
     */
    private record DamageShare(UUID cycleId, double damage) {}
}
