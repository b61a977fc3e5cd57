/*
 * Produces the server-side qi aura effects for one player. Ambient and sense pulses go out as a
 * custom visual packet to nearby players, while charging swirls and the release burst use vanilla
 * dust particles and sounds. The colour comes from AuraAlignmentService for the player's current
 * MartialData. Only the burst has a gameplay effect: it spends 20 energy, then damages and knocks
 * back the mobs that pass the target checks, with the strength weighed against each mob's own
 * power. Charge ticks are clamped to 0..100 in both the charging and burst paths, so both read the
 * same charge scale.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.network.AuraParticlePackets;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.network.PacketDistributor;

/** Character-bound qi pulses. */
public class AuraFX {

    /**
     * Kind 0 is the ambient visual, and its strength field carries the raw chi level.
     */
    public static void emitAmbient(ServerPlayer player, ServerLevel sl, MartialData data) {
        sendAuraVisual(player, sl, 0, AuraAlignmentService.auraColor(player, data), data.chiLevel);

        // A slow "sense" pulse every ~2s so the aura reads even when calm.
        if (player.tickCount % 40 == 20) {
            emitSensePulse(player, sl, 2.2f);
        }
    }

    public static void emitSensePulse(ServerPlayer player, ServerLevel sl, float radius) {
        MartialData d = MartialData.get(player);
        // Kind 1 sends the radius scaled by 100 and rounded to an integer, so the 2.2 ambient
        // pulse travels as 220.
        sendAuraVisual(player, sl, 1, AuraAlignmentService.auraColor(player, d), Math.round(radius * 100.0F));
    }

    /**
     * Builds one payload and sends it to each player in the same level within 64 blocks. The
     * comparison uses squared distance (4096) to avoid a square root, and the source player is
     * included because its distance is zero.
     */
    private static void sendAuraVisual(ServerPlayer source, ServerLevel sl, int kind, int rgb, int strength) {
        var payload = new AuraParticlePackets.Visual(source.getId(), rgb, kind, strength);
        for (ServerPlayer viewer : sl.players()) {
            if (viewer.distanceToSqr(source) <= 64.0 * 64.0) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
    }

    /** A tighter swirl that grows denser the longer the charge is held. */
    public static void emitCharging(ServerPlayer player, ServerLevel sl, int chargeTicks) {
        // Clamping here means a negative or overlong charge still produces a valid ring.
        chargeTicks = Math.max(0, Math.min(100, chargeTicks));
        MartialData d = MartialData.get(player);
        DustParticleOptions dust = new DustParticleOptions(AuraAlignmentService.auraColor(player, d), 1.8f);
        // Density saturates at 60 ticks. At 30 ticks frac is 0.5, giving 13 particles on a radius
        // of 1.05; from 60 ticks on it is 20 particles at radius 0.7.
        double frac = Math.min(1.0, chargeTicks / 60.0);
        int count = 6 + (int)(frac * 14);
        double r = 1.4 - frac * 0.7; // taper inward

        for (int i = 0; i < count; i++) {
            double ang = (Math.PI * 2) * i / count;
            double x = player.getX() + Math.cos(ang) * r;
            double z = player.getZ() + Math.sin(ang) * r;
            // Each particle gets a random height between 0.2 and 2.0 above the feet, so the ring
            // reads as a column.
            double y = player.getY() + 0.2 + player.getRandom().nextDouble() * 1.8;
            sl.sendParticles(dust, x, y, z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        // Chimes on every 20th charge tick, including tick 0; the pitch rises with frac from 0.6
        // to 1.6.
        if (chargeTicks % 20 == 0) {
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 0.6f + (float) frac);
        }
    }

    /** Shockwave blast that knocks back nearby enemies. Costs chi. */
    public static void burst(ServerPlayer player, ServerLevel sl, int chargeTicks) {
        chargeTicks = Math.max(0, Math.min(100, chargeTicks));
        MartialData d = MartialData.get(player);
        // Too little energy aborts before any state change, so nothing is spent.
        if (d.energy < 20) {
            PlayerFeedback.status(player, PlayerFeedback.key("aura", "burst_no_qi"),
                    PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.no_energy"));
            return;
        }
        d.energy -= 20;
        // The energy change is synced before any hits or effects are applied.
        MartialData.sync(player);

        // At a full charge of 100 ticks the radius is 8 and the power about 3.22; at zero charge
        // they are 3 and 1.
        double radius = 3.0 + (chargeTicks / 20.0);
        double power = 1.0 + (chargeTicks / 45.0);
        // Both powers are floored at 1, so the ratio below can never divide by zero or collapse to
        // zero.
        int playerPower = Math.max(1, d.powerLevel());
        float burstDamage = 1.0f + d.chiLevel * 0.12f;

        // Damage and knock back nearby enemy mobs. The power ratio against each
        // target scales both the blast damage and the knockback strength.
        var damageSource = sl.damageSources().playerAttack(player);
        // Vertical reach is half the horizontal radius.
        var area = player.getBoundingBox().inflate(radius, radius / 2, radius);
        int affected = 0;
        for (Mob mob : sl.getEntitiesOfClass(Mob.class, area,
                target -> target.isAlive())) {
            if (!isBurstEnemy(player, mob)) continue;
            int targetPower = Math.max(1, mobPower(mob));
            // Example: player power 50 against a mob with 20 max health and 4 attack (power 52)
            // gives a ratio near 0.96. That yields a knockback factor near 0.98 within 0.45..1.35
            // and a damage factor near 0.99 within 0.75..1.20.
            double powerAdvantage = (double) playerPower / targetPower;
            double knockbackResistance = Math.max(0.45, Math.min(1.35, 0.45 + powerAdvantage * 0.55));
            float appliedDamage = burstDamage * (float) Math.max(0.75, Math.min(1.20, 0.75 + powerAdvantage * 0.25));
            // Route through the normal server damage path.
            mob.hurtServer(sl, damageSource, appliedDamage);
            // The direction arguments are the vector from the mob toward the player. hurtMarked
            // then flags the mob so its changed velocity is sent to clients.
            mob.knockback(power * knockbackResistance, player.getX() - mob.getX(), player.getZ() - mob.getZ(), damageSource, appliedDamage);
            mob.hurtMarked = true;
            affected++;
        }
        // Reports the number of mobs hit, or a separate message when the burst hit none.
        PlayerFeedback.transition(player, PlayerFeedback.key("aura", "burst_result"), player.tickCount,
                PlayerFeedback.Priority.CONFIRMATION, affected > 0
                        ? Component.translatable("message.martialarts.aura_burst_hits", affected)
                        : Component.translatable("message.martialarts.aura_burst_empty"));

        DustParticleOptions dust = new DustParticleOptions(AuraAlignmentService.auraColor(player, d), 2.0f);
        // Rings start at radius 1 and step outward by 1.2 up to the burst radius, with 14
        // particles per block of radius. A radius of 3 gives rings at 1.0 and 2.2 with 14 and 30
        // particles.
        for (double r = 1.0; r <= radius; r += 1.2) {
            int ring = (int)(r * 14);
            for (int i = 0; i < ring; i++) {
                double ang = (Math.PI * 2) * i / ring;
                double x = player.getX() + Math.cos(ang) * r;
                double z = player.getZ() + Math.sin(ang) * r;
                sl.sendParticles(dust, x, player.getY() + 0.6, z, 1, 0.05, 0.1, 0.05, 0.0);
            }
        }
        sl.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY() + 1, player.getZ(), 1, 0, 0, 0, 0);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.7f, 1.5f);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f, 1.3f);
    }

    /**
     * A mob must pass both the general technique target rule and the ecology threat check.
     */
    private static boolean isBurstEnemy(ServerPlayer player, Mob mob) {
        if (!Technique.allowedTarget(player, mob)) return false;
        return SpiritBeastEcology.isCombatThreatTo(mob, player);
    }

    /**
     * Example: a mob with 20 max health and 3 attack damage scores 40 + 9 = 49. Mobs without an
     * attack attribute score on health alone.
     */
    private static int mobPower(Mob mob) {
        double attack = mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                ? mob.getAttributeValue(Attributes.ATTACK_DAMAGE) : 0.0;
        // Maximum health counts double, attack damage triple.
        return (int)(mob.getMaxHealth() * 2.0f + attack * 3.0);
    }
}
