/*
 * Moves a bonded, tameable beast between the live world and a player-owned bag item. On capture it
 * checks the bag, the species, the bond against the server bond ledger, whether the beast is
 * mounted or leashed, and recent combat. It then saves the entity to NBT, writes a capsule record
 * to server-wide storage, adds a matching slot to the bag and discards the live entity. Release
 * checks the selected slot against the stored capsule and the ledger, rebuilds the entity and
 * searches for a safe spot ahead of the player. Only after the world accepts the entity are the
 * capsule and slot removed.
 */
package com.jalvilix.martialarts.beasttaming;

import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.AbstractSpiritWaterBeastEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative service for beast capture and release. */
public final class BeastBagService {
    /**
     * Compared in inCombat against ticks since the beast was last hurt; at 20 ticks per second
     * this is five seconds.
     */
    private static final int RECENT_COMBAT_TICKS = 100;
    /**
     * Rings 0 to 4 around the anchor cover a square of up to 9 by 9 columns.
     */
    private static final int SEARCH_RADIUS = 4;
    /**
     * Gives nine heights per column: the anchor level plus up to four blocks below and four above.
     */
    private static final int SEARCH_VERTICAL = 4;
    private static final PlayerFeedback.FeedbackKey FEEDBACK =
            PlayerFeedback.key("beast_bag", "use");

    private BeastBagService() {}

    /**
     * Returns true only when the beast was stored, added to the bag and removed from the world;
     * every refusal sends a warning keyed by its reason.
     */
    public static boolean capture(ServerPlayer player, ItemStack bag, LivingEntity beast) {
        if (player == null || bag == null || bag.isEmpty() || beast == null || !beast.isAlive()
                || beast.isRemoved()) return false;
        BeastBagItemData.State bagState = BeastBagItemData.read(bag);
        if (!bagState.ownedBy(player.getUUID())) {
            feedback(player, "not_owner", PlayerFeedback.Priority.WARNING);
            return false;
        }
        if (bagState.full()) {
            feedback(player, "full", PlayerFeedback.Priority.WARNING);
            return false;
        }
        BeastTamingProfiles.Species species = BeastTamingProfiles.find(beast).orElse(null);
        if (species == null || !species.tameable()) {
            feedback(player, "ineligible", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // The beast's own bond attachment must be bonded, carry a bond id and name this player as
        // owner before the ledger is consulted.
        BeastBondState state = beast.getData(ModAttachments.BEAST_BOND);
        UUID bondId = state.bondUuid().orElse(null);
        if (!state.bonded() || bondId == null
                || !state.ownerUuid().filter(player.getUUID()::equals).isPresent()) {
            feedback(player, "not_bonded", PlayerFeedback.Priority.WARNING);
            return false;
        }
        BeastBondLedgerData ledger = BeastBondLedgerData.get(player.level().getServer());
        BeastBondLedgerData.BondRecord record = ledger.record(beast.getUUID()).orElse(null);
        // The ledger is the server-side cross-check: the beast must have a record that matches its
        // attachment state and the species resolved from the live entity.
        if (record == null || !ledger.matches(beast.getUUID(), state)
                || !record.species().equals(species.id())) {
            feedback(player, "bond_mismatch", PlayerFeedback.Priority.WARNING);
            return false;
        }
        if (beast.isPassenger() || beast.isVehicle()
                || (beast instanceof Mob mob && mob.isLeashed())) {
            feedback(player, "occupied", PlayerFeedback.Priority.WARNING);
            return false;
        }
        if (inCombat(beast)) {
            feedback(player, "combat", PlayerFeedback.Priority.WARNING);
            return false;
        }

        // Refuses a beast that already has a capsule, so one beast cannot end up in two capsules
        // at once.
        BeastBagStorageData storage = BeastBagStorageData.get(player.level().getServer());
        if (storage.recordForBeast(beast.getUUID()).isPresent()) {
            feedback(player, "already_stored", PlayerFeedback.Priority.WARNING);
            return false;
        }
        CompoundTag data = snapshot(beast);
        // A failed save or a snapshot over 262144 bytes is rejected before anything is written.
        if (data == null || data.sizeInBytes() > 262144) {
            feedback(player, "snapshot_failed", PlayerFeedback.Priority.WARNING);
            return false;
        }
        UUID capsuleId = uniqueCapsule(storage);
        if (capsuleId == null) {
            feedback(player, "storage_failed", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // The capsule keeps the snapshot together with owner, beast, bond and species ids, the
        // display name and the overworld game time at capture.
        BeastBagStorageData.CapsuleRecord capsule = new BeastBagStorageData.CapsuleRecord(
                capsuleId.toString(), player.getUUID().toString(), beast.getUUID().toString(),
                bondId.toString(), species.id(), beast.getDisplayName().getString(), data,
                player.level().getServer().overworld().getGameTime());
        var stored = storage.store(capsule);
        if (stored != BeastBagStorageData.StoreResult.STORED) {
            feedback(player, "storage_failed", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // Storage is written first, so if the bag cannot take the slot, the exact capsule just
        // stored is removed again and the beast stays in the world.
        if (!BeastBagItemData.add(bag, player.getUUID(), capsule)) {
            storage.removeExact(capsuleId, player.getUUID(), beast.getUUID(), bondId);
            feedback(player, "storage_failed", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // The entity is discarded only after both storage and bag hold the capsule.
        beast.discard();
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.PORTAL,
                    beast.getX(), beast.getY() + beast.getBbHeight() * 0.5, beast.getZ(),
                    18, beast.getBbWidth() * 0.35, beast.getBbHeight() * 0.25,
                    beast.getBbWidth() * 0.35, 0.05D);
            level.playSound(null, player.blockPosition(), SoundEvents.ENDER_CHEST_CLOSE,
                    SoundSource.PLAYERS, 0.65F, 1.25F);
        }
        // The slot count comes from the state read before the add, so one is added; a bag that
        // held two beasts reports 3.
        PlayerFeedback.transition(player, FEEDBACK, "captured:" + capsuleId,
                PlayerFeedback.Priority.CONFIRMATION, Component.translatable(
                "message.martialarts.beast_bag.captured", capsule.lastKnownName(),
                bagState.slots().size() + 1, 4));
        return true;
    }

    /**
     * Stale slots are removed as they are found: missing ids, no matching capsule, or a beast that
     * is already loaded somewhere.
     */
    public static boolean releaseSelected(ServerPlayer player, ItemStack bag) {
        BeastBagItemData.State bagState = BeastBagItemData.read(bag);
        if (!bagState.ownedBy(player.getUUID())) {
            feedback(player, "not_owner", PlayerFeedback.Priority.WARNING);
            return false;
        }
        BeastBagItemData.Slot selected = bagState.selectedSlot().orElse(null);
        if (selected == null) {
            feedback(player, "empty", PlayerFeedback.Priority.AMBIENT);
            return false;
        }
        UUID capsuleId = selected.capsuleUuid().orElse(null);
        UUID beastId = selected.beastUuid().orElse(null);
        UUID bondId = selected.bondUuid().orElse(null);
        // A slot missing any of its three ids cannot be released, so it is dropped from the bag.
        if (capsuleId == null || beastId == null || bondId == null) {
            BeastBagItemData.remove(bag, selected.index(), capsuleId);
            feedback(player, "stale", PlayerFeedback.Priority.WARNING);
            return false;
        }

        BeastBagStorageData storage = BeastBagStorageData.get(player.level().getServer());
        BeastBagStorageData.CapsuleRecord capsule =
                storage.record(capsuleId).orElse(null);
        if (!matches(capsule, player.getUUID(), selected)) {
            BeastBagItemData.remove(bag, selected.index(), capsuleId);
            feedback(player, "stale", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // If an entity with this UUID exists in any dimension, releasing would duplicate it;
        // storage is reconciled for that beast and the slot is cleared.
        Entity loaded = player.level().getEntityInAnyDimension(beastId);
        if (loaded != null) {
            storage.reconcileLoadedBeast(beastId);
            BeastBagItemData.remove(bag, selected.index(), capsuleId);
            feedback(player, "already_live", PlayerFeedback.Priority.WARNING);
            return false;
        }
        BeastBondLedgerData ledger = BeastBondLedgerData.get(player.level().getServer());
        BeastBondLedgerData.BondRecord record = ledger.record(beastId).orElse(null);
        // The ledger must still name this player, this bond and the capsule's species, otherwise
        // the release is refused but the slot is kept.
        if (record == null || !record.ownerUuid().equals(player.getUUID())
                || !record.bondUuid().equals(bondId)
                || !record.species().equals(capsule.species())) {
            feedback(player, "bond_mismatch", PlayerFeedback.Priority.WARNING);
            return false;
        }
        BeastTamingProfiles.Species species = BeastTamingProfiles.byId(capsule.species()).orElse(null);
        if (species == null || !species.tameable()) {
            feedback(player, "ineligible", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // Any failure in restore is reported as a placement problem, chosen by whether the species
        // is aquatic.
        LivingEntity restored = restore(player.level(), capsule, species, ledger, player);
        if (restored == null) {
            feedback(player, species.has(BeastTamingProfiles.Capability.AQUATIC)
                    ? "need_water" : "need_ground", PlayerFeedback.Priority.WARNING);
            return false;
        }
        ServerLevel level = player.level();
        // If the level will not add the entity, it is discarded and the capsule stays in storage
        // and in the bag.
        if (!level.addWithUUID(restored)) {
            restored.discard();
            feedback(player, "spawn_failed", PlayerFeedback.Priority.WARNING);
            return false;
        }
        // The capsule and slot are removed only once the restored beast is in the world.
        storage.removeExact(capsuleId, player.getUUID(), beastId, bondId);
        BeastBagItemData.remove(bag, selected.index(), capsuleId);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                restored.getX(), restored.getY() + restored.getBbHeight() * 0.5, restored.getZ(),
                10, restored.getBbWidth() * 0.30, restored.getBbHeight() * 0.20,
                restored.getBbWidth() * 0.30, 0.03D);
        level.playSound(null, restored.blockPosition(), SoundEvents.ENDER_CHEST_OPEN,
                SoundSource.PLAYERS, 0.65F, 1.25F);
        PlayerFeedback.transition(player, FEEDBACK, "released:" + capsuleId,
                PlayerFeedback.Priority.CONFIRMATION, Component.translatable(
                "message.martialarts.beast_bag.released", capsule.lastKnownName()));
        return true;
    }

    /**
     * Returns the new selected index, or the unchanged index when the player does not own the bag.
     */
    public static int cycleSelected(ServerPlayer player, ItemStack bag) {
        BeastBagItemData.State bagState = BeastBagItemData.read(bag);
        if (!bagState.ownedBy(player.getUUID())) {
            feedback(player, "not_owner", PlayerFeedback.Priority.WARNING);
            return bagState.selected();
        }
        int selected = BeastBagItemData.cycleSelected(bag);
        // The bag is read again because cycleSelected changed its stored state.
        BeastBagItemData.Slot slot = BeastBagItemData.read(bag).slot(selected).orElse(null);
        // Messages show the index plus one, so index 0 appears as slot 1.
        PlayerFeedback.transition(player, FEEDBACK, "selected:" + selected,
                PlayerFeedback.Priority.CONFIRMATION, slot == null
                ? Component.translatable("message.martialarts.beast_bag.selected_empty", selected + 1)
                : Component.translatable("message.martialarts.beast_bag.selected",
                selected + 1, slot.name()));
        return selected;
    }

    /**
     * Returns a positioned beast that is not yet added to the level, or null after discarding any
     * entity it built.
     */
    private static LivingEntity restore(
            ServerLevel level, BeastBagStorageData.CapsuleRecord capsule,
            BeastTamingProfiles.Species species, BeastBondLedgerData ledger,
            ServerPlayer owner) {
        Entity entity;
        try {
            // The entity is rebuilt from the snapshot with the species' entity type; a malformed
            // snapshot that throws counts as a failed restore.
            entity = EntityType.loadEntityRecursive(species.entityType(), capsule.entityData(),
                    level, EntitySpawnReason.LOAD, loaded -> loaded);
        } catch (RuntimeException malformed) {
            return null;
        }
        // The rebuilt entity must be living, keep the UUID recorded in the capsule and have no
        // rider or mount.
        if (!(entity instanceof LivingEntity beast) || !beast.getUUID().equals(capsule.beastUuid())
                || beast.isPassenger() || beast.isVehicle()) {
            if (entity != null) entity.discard();
            return null;
        }
        // The bond is checked again on the loaded data, so a snapshot whose bond no longer matches
        // the ledger or owner is rejected.
        BeastBondState state = beast.getData(ModAttachments.BEAST_BOND);
        if (!ledger.matches(beast.getUUID(), state)
                || !state.ownerUuid().filter(owner.getUUID()::equals).isPresent()) {
            beast.discard();
            return null;
        }
        // Spirit water beasts are treated as aquatic even when their species profile lacks the
        // capability.
        boolean aquatic = species.has(BeastTamingProfiles.Capability.AQUATIC)
                || beast instanceof AbstractSpiritWaterBeastEntity;
        if (!findDestination(level, owner, beast, aquatic)) {
            beast.discard();
            return null;
        }
        // Motion, attacker and target are cleared so the released beast does not resume earlier
        // movement or a fight.
        beast.setDeltaMovement(Vec3.ZERO);
        beast.setLastHurtByMob(null);
        if (beast instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        return beast;
    }

    /**
     * Tries candidate spots by moving the beast itself there and returns true with the beast left
     * at the first safe one.
     */
    private static boolean findDestination(
            ServerLevel level, ServerPlayer owner, LivingEntity beast, boolean aquatic) {
        // The search is anchored three blocks ahead of the player on the horizontal plane; when
        // looking straight up or down the flattened vector is nearly zero, so +Z is used instead.
        Vec3 forward = owner.getLookAngle();
        Vec3 flat = new Vec3(forward.x, 0.0D, forward.z);
        if (flat.lengthSqr() < 1.0E-6D) flat = new Vec3(0.0D, 0.0D, 1.0D);
        flat = flat.normalize();
        BlockPos anchor = BlockPos.containing(owner.position().add(flat.scale(3.0D)));
        for (int ring = 0; ring <= SEARCH_RADIUS; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    // After ring 0 only cells on the ring's border are visited, so inner cells are
                    // never tried twice.
                    if (ring > 0 && Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                    for (int offset = 0; offset <= SEARCH_VERTICAL * 2; offset++) {
                        int sign = offset % 2 == 1 ? -1 : 1;
                        // Offsets map to heights 0, -1, +1, -2, +2 and so on up to ±4; offset 3
                        // gives sign -1 and (3+1)/2 = 2, so -2, which tries lower spots before
                        // higher ones at each distance.
                        int y = offset == 0 ? 0 : ((offset + 1) / 2) * sign;
                        BlockPos pos = anchor.offset(x, y, z);
                        // Aquatic beasts are placed slightly above the block base.
                        double landY = aquatic ? pos.getY() + 0.05D : pos.getY();
                        // Snapping the beast updates its bounding box, which is what
                        // safeDestination tests.
                        beast.absSnapTo(pos.getX() + 0.5D, landY, pos.getZ() + 0.5D,
                                owner.getYRot(), 0.0F);
                        if (safeDestination(level, beast, beast.getBoundingBox(), aquatic)) return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean safeDestination(
            ServerLevel level, LivingEntity beast, AABB box, boolean aquatic) {
        // Converts the bounding box to the inclusive range of block positions it touches.
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        // The tiny offset keeps a box edge that lies exactly on a block boundary from counting the
        // next block; maxY 65.0 gives block 64, not 65.
        BlockPos max = BlockPos.containing(box.maxX - 1.0E-6D, box.maxY - 1.0E-6D,
                box.maxZ - 1.0E-6D);
        // Rejects spots outside build height or the world border, in unloaded chunks, with block
        // collisions, or overlapping any other living entity within 0.05 blocks.
        if (level.isOutsideBuildHeight(min) || level.isOutsideBuildHeight(max)
                || !level.getWorldBorder().isWithinBounds(min)
                || !level.getWorldBorder().isWithinBounds(max)
                || !allChunksLoaded(level, min, max)
                || !level.noCollision(beast, box)
                || !level.getEntities(beast, box.inflate(0.05D), Entity::isAlive).isEmpty()) {
            return false;
        }
        // Aquatic spots need water in every block of the box; land spots need no fluid at all and
        // no hazardous block.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (aquatic) {
                if (!level.getFluidState(pos).is(FluidTags.WATER)) return false;
                continue;
            }
            FluidState fluid = level.getFluidState(pos);
            BlockState state = level.getBlockState(pos);
            if (!fluid.isEmpty() || unsafe(state)) return false;
        }
        if (aquatic) return true;
        // The floor is the block layer just under the box; minY 64.0 probes 63.95, so layer 63.
        int floorY = BlockPos.containing(box.minX, box.minY - 0.05D, box.minZ).getY();
        for (BlockPos floor : BlockPos.betweenClosed(
                new BlockPos(min.getX(), floorY, min.getZ()),
                new BlockPos(max.getX(), floorY, max.getZ()))) {
            if (!level.hasChunkAt(floor)) return false;
            BlockState state = level.getBlockState(floor);
            // Every floor block needs a sturdy top face and must not be a hazard.
            if (!state.isFaceSturdy(level, floor, Direction.UP) || unsafe(state)) return false;
        }
        return true;
    }

    /**
     * Shifting by 4 turns block coordinates into chunk coordinates; getChunkNow only returns
     * chunks that are already loaded, so this check never triggers chunk loading.
     */
    private static boolean allChunksLoaded(ServerLevel level, BlockPos min, BlockPos max) {
        for (int x = min.getX() >> 4; x <= (max.getX() >> 4); x++) {
            for (int z = min.getZ() >> 4; z <= (max.getZ() >> 4); z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    /**
     * Hazard blocks that must not be inside the beast's box or under it.
     */
    private static boolean unsafe(BlockState state) {
        return state.is(BlockTags.FIRE) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.CACTUS) || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY);
    }

    /**
     * Returns null when the entity declines to save or saving throws; otherwise it returns a copy
     * of the built tag.
     */
    private static CompoundTag snapshot(LivingEntity beast) {
        try {
            TagValueOutput output = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, beast.registryAccess());
            if (!beast.save(output)) return null;
            return output.buildResult().copy();
        } catch (RuntimeException failed) {
            return null;
        }
    }

    /**
     * Gives up after eight random UUIDs that all collide with existing capsules, which capture
     * reports as a storage failure.
     */
    private static UUID uniqueCapsule(BeastBagStorageData storage) {
        for (int i = 0; i < 8; i++) {
            UUID id = UUID.randomUUID();
            if (storage.record(id).isEmpty()) return id;
        }
        return null;
    }

    /**
     * Only mobs count. A mob is in combat with a target, or when it was hurt fewer than 100 ticks
     * ago: hurt at tick 500 and now at tick 580 gives 80, so it counts.
     */
    private static boolean inCombat(LivingEntity beast) {
        return beast instanceof Mob mob
                && (mob.getTarget() != null
                || (mob.getLastHurtByMob() != null
                && mob.tickCount - mob.getLastHurtByMobTimestamp() < RECENT_COMBAT_TICKS));
    }

    /**
     * A missing capsule never matches; otherwise owner, capsule, beast, bond and species must all
     * equal the slot's values.
     */
    private static boolean matches(
            BeastBagStorageData.CapsuleRecord capsule, UUID ownerId,
            BeastBagItemData.Slot selected) {
        return capsule != null && ownerId != null
                && capsule.ownerUuid().equals(ownerId)
                && capsule.capsuleId().equals(selected.capsuleId())
                && capsule.beastId().equals(selected.beastId())
                && capsule.bondId().equals(selected.bondId())
                && capsule.species().equals(selected.species());
    }

    /**
     * The reason string serves both as the feedback status and as the suffix of the translation
     * key.
     */
    private static void feedback(
            ServerPlayer player, String reason, PlayerFeedback.Priority priority) {
        PlayerFeedback.status(player, FEEDBACK, reason, priority,
                Component.translatable("message.martialarts.beast_bag." + reason));
    }
}
