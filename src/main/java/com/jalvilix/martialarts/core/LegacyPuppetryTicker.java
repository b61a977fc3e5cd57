/*
 * Drives an armor stand as a fighting puppet for its owning player, doing its work on every fourth
 * server tick. Each pass checks the owner stored in the stand's persistent data and picks the
 * nearest hostile mob. It then moves the stand toward that mob, its owner or a fixed anchor, and
 * strikes when the mob is close enough. Hit counts and remaining integrity are kept in the same
 * persistent data, so they carry over between ticks. Integrity reaching zero tears the puppet down
 * through collapse.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.item.ModItems;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class LegacyPuppetryTicker {
    /**
     * Keys into the stand's persistent data. The owner is a UUID string and the anchor a packed
     * block-position long. Any mode value other than "follow" means the stand holds its anchor.
     */
    private static final String OWNER = "PuppetOwner";
    private static final String MODE = "PuppetMode";
    private static final String ANCHOR = "PuppetAnchor";
    private static final String INTEGRITY = "PuppetIntegrity";
    private static final String ATTACKS = "PuppetPracticeAttacks";
    private static final String FOLLOW = "follow";

    private LegacyPuppetryTicker() {
    }

    static void tick(ArmorStand stand) {
        // Stands without a parsable owner are ignored, and the rest runs only on ticks divisible
        // by four. Every attack interval computed below is also a multiple of four, so attack
        // ticks still line up.
        if (ownerId(stand).isEmpty() || !(stand.level() instanceof ServerLevel level) || stand.tickCount % 4 != 0) {
            return;
        }
        ServerPlayer owner = owner(level, stand).orElse(null);
        // The stand acts only while its owner is online, alive and in the same level, and records
        // this exact stand as the active puppet. A replaced puppet just stays idle.
        if (owner == null || !owner.isAlive() || CraftPathData.get(owner).activePuppetId().filter(stand.getUUID()::equals).isEmpty()
                || owner.level() != level) {
            return;
        }
        CompoundTag data = stand.getPersistentData();
        int mastery = CraftPathData.get(owner).puppetryMastery();
        LivingEntity target = findTarget(level, stand, owner);
        Vec3 destination = null;
        // These distances are squared. A target is chased while farther than about 2.2 blocks
        // (5.0), and attacks reach about 2.6 blocks (7.0), so the stand stops just inside striking
        // range.
        if (target != null && target.distanceToSqr(stand) > 5.0) {
            destination = target.position();
        } else if (FOLLOW.equals(data.getString(MODE).orElse(FOLLOW))) {
            if (stand.distanceToSqr(owner) > 10.0) {
                destination = owner.position();
            }
            if (stand.distanceToSqr(owner) > 24.0 * 24.0) {
                stand.snapTo(owner.getX() - owner.getLookAngle().x * 1.5, owner.getY(), owner.getZ() - owner.getLookAngle().z * 1.5);
            }
        } else {
            // With no stored anchor the current position is used, the distance is zero, and the
            // stand stays put.
            BlockPos anchor = BlockPos.of(data.getLong(ANCHOR).orElse(stand.blockPosition().asLong()));
            if (stand.blockPosition().distSqr(anchor) > 2.0) {
                destination = Vec3.atBottomCenterOf(anchor);
            }
        }
        if (destination != null) {
            moveToward(stand, destination, 0.11 + mastery * 0.0007);
        }
        // Integer division lowers the interval by four ticks per 25 mastery: mastery 0 gives 24,
        // 50 gives 16, and 75 or more is held at 12.
        int attackInterval = Math.max(12, 24 - mastery / 25 * 4);
        if (target != null && stand.tickCount % attackInterval == 0 && target.distanceToSqr(stand) <= 7.0 && stand.hasLineOfSight(target)) {
            float damage = 2.0F + mastery * 0.035F;
            // Damage counts as the owner's player attack; mastery 100 deals 2.0 + 3.5 = 5.5.
            // Effects, practice and wear below apply only if the hit lands.
            if (target.hurtServer(level, level.damageSources().playerAttack(owner), damage)) {
                level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.6,
                        target.getZ(), 8, 0.25, 0.25, 0.25, 0.08);
                level.playSound(null, target.blockPosition(), SoundEvents.WOOD_HIT, SoundSource.PLAYERS, 0.7F, 1.2F);
                if (target instanceof Mob mob && mob.getTarget() == null) {
                    mob.setTarget(stand);
                }
                // Hits count only while the owner is within 64 blocks, and every fourth counted
                // hit records one practice unit.
                if (owner.distanceToSqr(stand) <= 64.0 * 64.0) {
                    int attacks = data.getInt(ATTACKS).orElse(0) + 1;
                    data.putInt(ATTACKS, attacks);
                    if (attacks % 4 == 0) {
                        CraftPathData.get(owner).recordPuppetryPractice(level.getGameTime(), 1);
                    }
                }
                // Integrity starts at 30 when absent and drops by one per landed hit, so a fresh
                // stand collapses on its thirtieth hit.
                float integrity = data.getFloat(INTEGRITY).orElse(30.0F) - 1.0F;
                data.putFloat(INTEGRITY, integrity);
                if (integrity <= 0.0F) {
                    collapse(level, stand, owner);
                }
            }
        }
    }

    /**
     * Scans 9 blocks sideways and 4 vertically and returns the closest mob that threatens the
     * owner and is an allowed target, or null.
     */
    private static LivingEntity findTarget(ServerLevel level, ArmorStand stand, ServerPlayer owner) {
        AABB area = stand.getBoundingBox().inflate(9.0, 4.0, 9.0);
        return level.getEntitiesOfClass(LivingEntity.class, area, entity -> entity.isAlive()
                        && entity != owner
                        && entity != stand
                        && entity instanceof Mob mob
                        && SpiritBeastEcology.isCombatThreatTo(mob, owner)
                        && Technique.allowedTarget(owner, entity))
                .stream()
                .min(Comparator.comparingDouble(stand::distanceToSqr))
                .orElse(null);
    }

    /**
     * Takes a flat step toward the destination and turns the stand to face it. Closer than 0.1
     * blocks it does nothing, which also avoids normalizing a zero vector.
     */
    private static void moveToward(ArmorStand stand, Vec3 destination, double speed) {
        Vec3 delta = destination.subtract(stand.position());
        Vec3 horizontal = new Vec3(delta.x, 0.0, delta.z);
        if (horizontal.lengthSqr() < 0.01) {
            return;
        }
        Vec3 step = horizontal.normalize().scale(speed);
        stand.move(MoverType.SELF, step);
        stand.setYRot((float) Math.toDegrees(Math.atan2(-step.x, step.z)));
    }

    private static Optional<UUID> ownerId(ArmorStand stand) {
        try {
            // A blank value gives empty. A malformed string makes fromString throw, and the catch
            // turns that into empty too, so the puppet goes idle rather than failing the tick.
            return stand.getPersistentData().getString(OWNER).filter(value -> !value.isBlank()).map(UUID::fromString);
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<ServerPlayer> owner(ServerLevel level, ArmorStand stand) {
        return ownerId(stand).map(id -> level.getServer().getPlayerList().getPlayer(id));
    }

    /**
     * Removes the stand and unregisters it from the owner. It then puts the training puppet core
     * on a 600-tick cooldown (30 seconds) and warns the owner.
     */
    private static void collapse(ServerLevel level, ArmorStand stand, ServerPlayer owner) {
        level.sendParticles(ParticleTypes.POOF, stand.getX(), stand.getY() + 0.8, stand.getZ(),
                20, 0.4, 0.6, 0.4, 0.08);
        level.playSound(null, stand.blockPosition(), SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 1.0F, 0.8F);
        stand.discard();
        CraftPathData.get(owner).unregisterPuppet(stand.getUUID());
        owner.getCooldowns().addCooldown(BuiltInRegistries.ITEM.getKey(ModItems.TRAINING_PUPPET_CORE.get()), 20 * 30);
        PlayerFeedback.transition(owner, PlayerFeedback.key("puppet", "collapsed"), owner.tickCount,
                PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.puppet_collapsed"));
    }
}
