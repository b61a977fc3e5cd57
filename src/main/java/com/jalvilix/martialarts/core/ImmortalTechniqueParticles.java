/*
 * Broadcasts particle bursts from the server for the qi shield's cast, impact and break, and for a
 * flame bolt hit. Each effect layers several sendParticles calls around a shared centre. Shield
 * effects centre 1.05 blocks above the player's feet through shieldCenter. The flame bolt derives
 * its counts and spread from a clamped scale. Dust options are built once as constants and reused
 * by every call.
 */
package com.jalvilix.martialarts.core;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Server-sent particle effects for the qi shield and flame bolt techniques.
 */
public final class ImmortalTechniqueParticles {
    private static final DustColorTransitionOptions SHIELD_JADE =
            new DustColorTransitionOptions(0x43d9c3, 0xb9ffff, 1.15F);
    private static final DustParticleOptions SHIELD_GOLD = new DustParticleOptions(0xffd970, 0.85F);
    private static final DustColorTransitionOptions FLAME_CORE =
            new DustColorTransitionOptions(0xfffbe0, 0xffd45a, 1.45F);
    private static final DustColorTransitionOptions FLAME_MANTLE =
            new DustColorTransitionOptions(0xffb22e, 0xf04418, 1.1F);
    private static final DustParticleOptions FLAME_EMBER = new DustParticleOptions(0xb91f14, 0.8F);

    private ImmortalTechniqueParticles() {}

    public static void qiShieldCast(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        // sendParticles takes the count, then the x, y and z spread, then the speed. The gold
        // layer sits 0.12 above the feet with only 0.04 vertical spread, so it forms a flat band
        // near the ground.
        level.sendParticles(SHIELD_JADE, center.x, center.y, center.z, 18, 0.82D, 0.72D, 0.82D, 0.015D);
        level.sendParticles(SHIELD_GOLD, center.x, player.getY() + 0.12D, center.z, 8, 1.05D, 0.04D, 1.05D, 0.01D);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 5, 0.65D, 0.62D, 0.65D, 0.018D);
    }

    /**
     * Smaller than the cast burst and with wider spread, so a hit reads as a quick ripple on the
     * shield surface.
     */
    public static void qiShieldImpact(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        level.sendParticles(SHIELD_JADE, center.x, center.y, center.z, 9, 1.1D, 0.82D, 1.1D, 0.025D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 4, 0.75D, 0.65D, 0.75D, 0.035D);
    }

    /**
     * Takes a position instead of a player, so the caller chooses where the break plays.
     */
    public static void qiShieldBreak(ServerLevel level, Vec3 center) {
        // A single flash with zero spread and zero speed marks the origin. The following layers
        // use roughly double the impact counts and faster speeds for a larger shatter.
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xd8cfffff),
                center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(SHIELD_JADE, center.x, center.y, center.z, 34, 1.25D, 1.05D, 1.25D, 0.10D);
        level.sendParticles(SHIELD_GOLD, center.x, center.y, center.z, 16, 1.15D, 0.90D, 1.15D, 0.075D);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 14, 1.05D, 0.90D, 1.05D, 0.09D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 12, 1.10D, 0.95D, 1.10D, 0.08D);
    }

    public static void flameBoltImpact(ServerLevel level, Vec3 impact, Vec3 incomingDirection, float authoredScale) {
        // The scale is clamped to 1.0–3.5, so the radius runs from 0.58 + 0.25 = 0.83 to 0.58 +
        // 0.875 = 1.455. At scale 2 the radius is 1.08, and the counts are core 12 + 8 = 20,
        // mantle 20 + 12 = 32, ember 20, small flame 16 and sparks 10.
        float scale = Mth.clamp(authoredScale, 1.0F, 3.5F);
        double radius = 0.58D + scale * 0.25D;
        // A null or near-zero direction falls back to +Z, so normalize is never applied to a
        // zero-length vector.
        Vec3 direction = incomingDirection == null || incomingDirection.lengthSqr() < 1.0E-8D
                ? new Vec3(0.0D, 0.0D, 1.0D) : incomingDirection.normalize();
        // The core burst sits slightly back along the incoming direction.
        Vec3 core = impact.subtract(direction.scale(0.12D));
        int coreCount = 12 + Mth.ceil(scale * 4.0F);
        int mantleCount = 20 + Mth.ceil(scale * 6.0F);
        int emberCount = 12 + Mth.ceil(scale * 4.0F);
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xf4fff4c8),
                core.x, core.y, core.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // The core burst uses about half the radius as its spread, which keeps the bright centre
        // tight.
        level.sendParticles(FLAME_CORE, core.x, core.y, core.z, coreCount,
                radius * 0.48D, radius * 0.42D, radius * 0.48D, 0.085D);
        // The mantle, ember, flame and spark layers centre on the impact point itself, and their
        // spread widens from mantle to ember.
        level.sendParticles(FLAME_MANTLE, impact.x, impact.y, impact.z, mantleCount,
                radius, radius * 0.78D, radius, 0.14D);
        level.sendParticles(FLAME_EMBER, impact.x, impact.y, impact.z, emberCount,
                radius * 1.10D, radius * 0.92D, radius * 1.10D, 0.18D);
        level.sendParticles(ParticleTypes.SMALL_FLAME, impact.x, impact.y, impact.z,
                10 + Mth.ceil(scale * 3.0F), radius * 0.85D, radius * 0.72D, radius * 0.85D, 0.10D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, impact.x, impact.y, impact.z,
                6 + Mth.ceil(scale * 2.0F), radius * 0.72D, radius * 0.62D, radius * 0.72D, 0.10D);
        // One explosion particle at the hit point, whatever the scale.
        level.sendParticles(ParticleTypes.EXPLOSION, impact.x, impact.y, impact.z, 1, 0.10D, 0.10D, 0.10D, 0.0D);
    }

    private static Vec3 shieldCenter(ServerPlayer player) {
        return player.position().add(0.0D, 1.05D, 0.0D);
    }
}
