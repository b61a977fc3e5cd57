/*
 * Handles a player's use of a puppet core on the server by finding the player's bound puppet and
 * passing it a summon, guard, follow/hold, recall, mining, gardening or formation order. Each
 * entry point reconciles PuppetRemovalData and checks the core's item cooldown. It then looks up
 * the bound UUID from CraftPathData across dimensions and resolves it with resolveOrMigrate, which
 * can turn an owned legacy armor stand into a CultivationPuppetEntity. Failures are reported
 * through PlayerFeedback, and most paths end by putting the core on a 20-tick cooldown. spawn
 * creates, places, registers and binds new puppets, with the roster capped at eight.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.CultivationPuppetEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.puppet.PuppetRemovalData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Player-facing puppet commands. AI and state live in the puppet entity. */
public final class Puppetry {

    /**
     * Keys into a legacy armor stand's persistent NBT; OWNER is read by legacyOwnerId and the
     * other four by resolveOrMigrate during migration.
     */
    private static final String OWNER = "PuppetOwner";
    private static final String MODE = "PuppetMode";
    private static final String ANCHOR = "PuppetAnchor";
    private static final String INTEGRITY = "PuppetIntegrity";
    private static final String ATTACKS = "PuppetPracticeAttacks";
    /**
     * Each key groups one topic of puppet status messages passed to PlayerFeedback.status:
     * cooldown, availability failures, recall position and command confirmations.
     */
    private static final PlayerFeedback.FeedbackKey CORE_COOLDOWN_FEEDBACK =
            PlayerFeedback.key("puppet", "core_cooling");
    private static final PlayerFeedback.FeedbackKey AVAILABILITY_FEEDBACK =
            PlayerFeedback.key("puppet", "availability");
    private static final PlayerFeedback.FeedbackKey POSITION_FEEDBACK =
            PlayerFeedback.key("puppet", "position");
    private static final PlayerFeedback.FeedbackKey COMMAND_FEEDBACK =
            PlayerFeedback.key("puppet", "command");

    private Puppetry() {
    }

    /** Summons, orders to guard, toggles follow/hold, or recalls the active puppet. */
    public static void useCore(ServerPlayer player, BlockPos guardPos, boolean recall, ItemStack core) {
        // Non-server levels return with no feedback and no cooldown.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Runs on every server-side use, before the cooldown check and before the binding is read.
        PuppetRemovalData.get(level.getServer()).reconcile(player);
        // A core that is still cooling only gets feedback; no new cooldown is added, so repeated
        // clicks do not extend it.
        if (player.getCooldowns().isOnCooldown(core)) {
            coolingFeedback(player);
            return;
        }
        // A recall aimed at a block always tries to spawn a new puppet there without consulting
        // the bound puppet, and the cooldown is applied even when spawn returns null.
        if (recall && guardPos != null) {
            spawn(level, player, guardPos);
            player.getCooldowns().addCooldown(core, 20);
            return;
        }
        java.util.Optional<UUID> binding = CraftPathData.get(player).activePuppetId();
        // An empty binding, or a UUID not found in any level, leaves canonical null.
        Entity canonical = binding.map(level::getEntityInAnyDimension).orElse(null);
        CultivationPuppetEntity puppet = resolveOrMigrate(level, player, canonical);
        if (recall) {
            // Recall only moves a puppet that is in the player's current level; recallBeside
            // returning false is reported as no space.
            if (puppet != null && puppet.level() == level) {
                if (puppet.recallBeside(player)) {
                    PlayerFeedback.status(player, POSITION_FEEDBACK,
                            "recalled:" + puppet.getUUID(), PlayerFeedback.Priority.CONFIRMATION,
                            Component.translatable("message.martialarts.puppet_recalled"));
                } else {
                    unavailableFeedback(player, "message.martialarts.puppet_no_space");
                }
            } else if (binding.isPresent()) {
                unavailableFeedback(player, canonical == null
                        ? "message.martialarts.puppet_unavailable"
                        : "message.martialarts.puppet_other_dimension");
            } else {
                unavailableFeedback(player, "message.martialarts.puppet_none");
            }
            player.getCooldowns().addCooldown(core, 20);
            return;
        }
        // Non-recall commands refuse a puppet that lives in another level instead of spawning a
        // second one.
        if (puppet != null && puppet.level() != level) {
            unavailableFeedback(player, "message.martialarts.puppet_other_dimension");
            player.getCooldowns().addCooldown(core, 20);
            return;
        }
        // Captured before spawning so that a freshly spawned puppet is not immediately toggled out
        // of its initial mode.
        boolean existed = puppet != null;
        if (puppet == null) {
            puppet = spawn(level, player, guardPos);
        }
        if (puppet == null) {
            return;
        }
        // A guard position is ordered even on a puppet just spawned at that spot; the confirmation
        // shows the block coordinates and the player's puppetry mastery.
        if (guardPos != null) {
            puppet.orderGuard(player, guardPos);
            PlayerFeedback.status(player, COMMAND_FEEDBACK, "guard:" + guardPos.asLong(),
                    PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable("message.martialarts.puppet_guard",
                            guardPos.getX(), guardPos.getY(), guardPos.getZ(),
                    CraftPathData.get(player).puppetryMastery()));
        } else if (existed) {
            // After toggling, a mode of exactly "follow" selects the follow message and any other
            // mode selects the hold message.
            puppet.toggleFollowGuard(player);
            String mode = puppet.mode();
            PlayerFeedback.status(player, COMMAND_FEEDBACK, mode, PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable("follow".equals(mode)
                            ? "message.martialarts.puppet_follow"
                            : "message.martialarts.puppet_hold",
                    CraftPathData.get(player).puppetryMastery()));
        }
        // A failed spawn returned earlier without a cooldown; every path that reaches here applies
        // it.
        player.getCooldowns().addCooldown(core, 20);
    }

    /**
     * Returns false only when not on a server or the block is not a marked ore, leaving the click
     * to other handlers; true means the click was consumed, even when only feedback was sent.
     */
    public static boolean tryAssignMiningOrder(ServerPlayer player, BlockPos target, ItemStack core) {
        if (!(player.level() instanceof ServerLevel level)
                || !CultivationPuppetEntity.isMarkedOre(level.getBlockState(target))) {
            return false;
        }
        PuppetRemovalData.get(level.getServer()).reconcile(player);
        if (player.getCooldowns().isOnCooldown(core)) {
            coolingFeedback(player);
            return true;
        }
        java.util.Optional<UUID> binding = CraftPathData.get(player).activePuppetId();
        Entity canonical = binding.map(level::getEntityInAnyDimension).orElse(null);
        CultivationPuppetEntity puppet = resolveOrMigrate(level, player, canonical);
        if (puppet == null) {
            // No binding gives none; a binding whose UUID finds no entity gives unavailable; an
            // entity that was found but did not resolve to an owned puppet gives other dimension.
            unavailableFeedback(player, binding.isEmpty()
                    ? "message.martialarts.puppet_none"
                    : canonical == null
                            ? "message.martialarts.puppet_unavailable"
                            : "message.martialarts.puppet_other_dimension");
            player.getCooldowns().addCooldown(core, 20);
            return true;
        }
        if (puppet.level() != level) {
            unavailableFeedback(player, "message.martialarts.puppet_other_dimension");
            player.getCooldowns().addCooldown(core, 20);
            return true;
        }
        puppet.assignMiningOrder(player, target);
        player.getCooldowns().addCooldown(core, 20);
        return true;
    }

    /**
     * Same flow as tryAssignMiningOrder, gated by isGardenOrderTarget instead, with the player's
     * selected seed passed to the order.
     */
    public static boolean tryAssignGardeningOrder(ServerPlayer player, BlockPos target,
            ItemStack core, ItemStack selectedSeed) {
        if (!(player.level() instanceof ServerLevel level)
                || !CultivationPuppetEntity.isGardenOrderTarget(level, target)) {
            return false;
        }
        PuppetRemovalData.get(level.getServer()).reconcile(player);
        if (player.getCooldowns().isOnCooldown(core)) {
            coolingFeedback(player);
            return true;
        }
        java.util.Optional<UUID> binding = CraftPathData.get(player).activePuppetId();
        Entity canonical = binding.map(level::getEntityInAnyDimension).orElse(null);
        CultivationPuppetEntity puppet = resolveOrMigrate(level, player, canonical);
        if (puppet == null) {
            unavailableFeedback(player, binding.isEmpty()
                    ? "message.martialarts.puppet_none"
                    : canonical == null
                            ? "message.martialarts.puppet_unavailable"
                            : "message.martialarts.puppet_other_dimension");
            player.getCooldowns().addCooldown(core, 20);
            return true;
        }
        if (puppet.level() != level) {
            unavailableFeedback(player, "message.martialarts.puppet_other_dimension");
            player.getCooldowns().addCooldown(core, 20);
            return true;
        }
        puppet.assignGardeningOrder(player, target, selectedSeed);
        player.getCooldowns().addCooldown(core, 20);
        return true;
    }

    /**
     * Same flow as tryAssignMiningOrder, gated by isFormationCustodianTarget, and it toggles the
     * custodian order rather than assigning one.
     */
    public static boolean tryToggleFormationCustodianOrder(ServerPlayer player, BlockPos target,
            ItemStack core) {
        if (!(player.level() instanceof ServerLevel level)
                || !CultivationPuppetEntity.isFormationCustodianTarget(level, target)) {
            return false;
        }
        PuppetRemovalData.get(level.getServer()).reconcile(player);
        if (player.getCooldowns().isOnCooldown(core)) {
            coolingFeedback(player);
            return true;
        }
        java.util.Optional<UUID> binding = CraftPathData.get(player).activePuppetId();
        Entity canonical = binding.map(level::getEntityInAnyDimension).orElse(null);
        CultivationPuppetEntity puppet = resolveOrMigrate(level, player, canonical);
        if (puppet == null) {
            unavailableFeedback(player, binding.isEmpty()
                    ? "message.martialarts.puppet_none"
                    : canonical == null
                            ? "message.martialarts.puppet_unavailable"
                            : "message.martialarts.puppet_other_dimension");
            player.getCooldowns().addCooldown(core, 20);
            return true;
        }
        if (puppet.level() != level) {
            unavailableFeedback(player, "message.martialarts.puppet_other_dimension");
            player.getCooldowns().addCooldown(core, 20);
            return true;
        }
        puppet.toggleFormationCustodianOrder(player, target);
        player.getCooldowns().addCooldown(core, 20);
        return true;
    }

    private static void coolingFeedback(ServerPlayer player) {
        // Unlike unavailableFeedback, this call passes no detail id, and it uses PROGRESS priority
        // rather than WARNING.
        PlayerFeedback.status(player, CORE_COOLDOWN_FEEDBACK, PlayerFeedback.Priority.PROGRESS,
                Component.translatable("message.martialarts.puppet_core_cooling"));
    }

    private static void unavailableFeedback(ServerPlayer player, String messageKey) {
        // The message key doubles as the detail id, so each kind of failure is reported under its
        // own id within the availability channel.
        PlayerFeedback.status(player, AVAILABILITY_FEEDBACK, messageKey,
                PlayerFeedback.Priority.WARNING, Component.translatable(messageKey));
    }

    /**
     * Returns null on any failure, after warning the player for a full roster or a blocked spot; a
     * roster already holding 8 ids is refused before any entity is created.
     */
    private static CultivationPuppetEntity spawn(ServerLevel level, ServerPlayer owner, BlockPos requested) {
        CraftPathData data = CraftPathData.get(owner);
        if (data.puppetIds().size() >= 8) {
            unavailableFeedback(owner, "message.martialarts.puppet_roster_full");
            return null;
        }
        CultivationPuppetEntity puppet = ModEntities.CULTIVATION_PUPPET.get().create(
                level, EntitySpawnReason.TRIGGERED);
        if (puppet == null) {
            return null;
        }
        Vec3 look = owner.getLookAngle();
        // Without a requested block, the puppet goes two blocks along the look vector at the
        // owner's feet height, for example (10,64,5) looking along +x gives (12,64,5); a requested
        // block (3,70,-4) is centered to (3.5,70,-3.5).
        double x = requested == null ? owner.getX() + look.x * 2.0 : requested.getX() + 0.5;
        double y = requested == null ? owner.getY() : requested.getY();
        double z = requested == null ? owner.getZ() + look.z * 2.0 : requested.getZ() + 0.5;
        // Position is set before initialize and the collision test, since the bounding box checked
        // below follows the entity's position.
        puppet.snapTo(x, y, z);
        puppet.initialize(owner, requested);
        // The puppet has not been added yet, so discarding it here leaves nothing in the world.
        if (!level.noCollision(puppet, puppet.getBoundingBox())) {
            unavailableFeedback(owner, "message.martialarts.puppet_no_space");
            puppet.discard();
            return null;
        }
        if (!level.addFreshEntity(puppet)) {
            return null;
        }
        // If the roster refuses the UUID after the entity was added, the entity is discarded again
        // and reported as a full roster.
        if (!data.registerPuppet(puppet.getUUID())) {
            puppet.discard();
            unavailableFeedback(owner, "message.martialarts.puppet_roster_full");
            return null;
        }
        // Binding makes this puppet the active one that later commands look up through
        // activePuppetId.
        data.bindPuppet(puppet.getUUID());
        level.sendParticles(ParticleTypes.ENCHANT, x, y + 1.0, z, 24, 0.4, 0.7, 0.4, 0.05);
        level.playSound(null, x, y, z, SoundEvents.ARMOR_STAND_PLACE, SoundSource.PLAYERS, 0.9F, 1.1F);
        owner.sendSystemMessage(Component.translatable("message.martialarts.puppet_awakened",
                CraftPathData.get(owner).puppetryMastery()));
        return puppet;
    }

    private static CultivationPuppetEntity resolveOrMigrate(ServerLevel ownerLevel,
            ServerPlayer owner, Entity canonical) {
        // An owned modern puppet is returned as is, whatever level it is in; callers check the
        // level themselves.
        if (canonical instanceof CultivationPuppetEntity puppet && puppet.isOwnedBy(owner)) {
            return puppet;
        }
        // Migration needs an armor stand in the owner's current level whose stored owner id parses
        // and equals the owner's UUID; anything else yields null.
        if (!(canonical instanceof ArmorStand stand)
                || stand.level() != ownerLevel || legacyOwnerId(stand).filter(owner.getUUID()::equals).isEmpty()) {
            return null;
        }
        CultivationPuppetEntity migrated = ModEntities.CULTIVATION_PUPPET.get().create(
                ownerLevel, EntitySpawnReason.CONVERSION);
        if (migrated == null) {
            return null;
        }
        CompoundTag data = stand.getPersistentData();
        // Missing legacy values default to follow mode, an anchor at the stand's current block,
        // integrity 30 and zero practice attacks.
        String legacyMode = data.getString(MODE).orElse("follow");
        BlockPos legacyAnchor = BlockPos.of(data.getLong(ANCHOR).orElse(stand.blockPosition().asLong()));
        float legacyIntegrity = data.getFloat(INTEGRITY).orElse(30.0F);
        int legacyAttacks = data.getInt(ATTACKS).orElse(0);
        migrated.snapTo(stand.getX(), stand.getY(), stand.getZ(), stand.getYRot(), stand.getXRot());
        migrated.initializeFromLegacy(owner, legacyMode, legacyAnchor, legacyIntegrity, legacyAttacks);
        // If the spot is blocked or the add fails, only the new entity is discarded and the legacy
        // stand stays as it was.
        if (!ownerLevel.noCollision(migrated, migrated.getBoundingBox())
                || !ownerLevel.addFreshEntity(migrated)) {
            migrated.discard();
            return null;
        }
        // The stand is removed only after its replacement is in the world, and the stand's roster
        // entry is then swapped for a binding to the new UUID.
        stand.discard();
        CraftPathData pathData = CraftPathData.get(owner);
        pathData.unregisterPuppet(stand.getUUID());
        pathData.bindPuppet(migrated.getUUID());
        ownerLevel.sendParticles(ParticleTypes.ENCHANT, migrated.getX(), migrated.getY() + 1.0,
                migrated.getZ(), 18, 0.35, 0.65, 0.35, 0.04);
        owner.sendSystemMessage(Component.translatable("message.martialarts.puppet_body_reforged"));
        return migrated;
    }

    /**
     * A missing or blank owner string gives empty, and a malformed one makes UUID.fromString throw
     * IllegalArgumentException, which is caught and also gives empty.
     */
    private static java.util.Optional<UUID> legacyOwnerId(ArmorStand stand) {
        try {
            return stand.getPersistentData().getString(OWNER)
                    .filter(value -> !value.isBlank())
                    .map(UUID::fromString);
        } catch (IllegalArgumentException ignored) {
            return java.util.Optional.empty();
        }
    }

    /** Compatibility delegate for legacy armor-stand puppets. */
    public static void tick(ArmorStand stand) {
        // Called by PuppetryEvents for every server-side armor stand tick; the behavior itself is
        // in LegacyPuppetryTicker.
        LegacyPuppetryTicker.tick(stand);
    }
}
