/*
 * Enforces market peacekeeping wards. Players inside a ward cannot fly if they are unauthorized
 * there or listed as its offenders. Hurting a protected victim inside a ward makes the attacker an
 * offender of that ward, and ward pulses weaken and damage hostile mobs. Offenders live in a
 * static, insertion-ordered map keyed by level, ward eye and player, and tick grounds flyers and
 * then punishes each offender still alive inside an active, unbreached ward, dropping all other
 * entries.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.DemonicCultivatorEntity;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.entity.boss.BanditWarlordEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * Neutral market suppression plus crimes against people under the protection of the eye.
 */
public final class PeacekeepingWardService {
    /**
     * Cap on offender entries. Re-recording an existing key keeps its insertion position, so
     * eviction removes the earliest first offence, not the least recent one.
     */
    public static final int MAX_TRACKED_OFFENDERS = 4096;

    /** Vertical reach of a ward above and below its eye. */
    public static final int VERTICAL_RADIUS = 48;
    /**
     * RGB colour of the ward's dust particles.
     */
    private static final int WARD_COLOR = 0xF4D06F;
    /**
     * Value is the game time of the latest recorded offence for that key.
     */
    private static final Map<OffenderKey, Long> OFFENDERS = new LinkedHashMap<>();
    private static final PlayerFeedback.FeedbackKey CRIME_FEEDBACK =
            PlayerFeedback.key("peacekeeping_ward", "crime");
    private static final PlayerFeedback.FeedbackKey FLIGHT_FEEDBACK =
            PlayerFeedback.key("peacekeeping_ward", "flight");

    private PeacekeepingWardService() {
    }

    /**
     * Creative and spectator players are never blocked. In each ward containing the player, an
     * unauthorized player is blocked outright, and an authorized one only if listed as that ward's
     * offender.
     */
    public static boolean blocksFlight(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator() || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        for (CultivationArrayBlockEntity core : FormationNetwork.peacekeepingWardsContaining(level, player.blockPosition())) {
            if (core.isAuthorized(player)) {
                if (OFFENDERS.containsKey(key(level, core, player.getUUID()))) {
                    return true;
                }
                continue;
            }
            return true;
        }
        return false;
    }

    public static void recordViolence(ServerPlayer attacker, LivingEntity victim) {
        // Self-harm, dead, spectator or creative attackers, and victims in another level are
        // ignored.
        if (attacker == victim || !attacker.isAlive() || attacker.isSpectator() || attacker.isCreative()
                || !(attacker.level() instanceof ServerLevel level) || victim.level() != level) {
            return;
        }
        for (CultivationArrayBlockEntity core : FormationNetwork.peacekeepingWardsContaining(level,
                attacker.blockPosition())) {
            // An offence needs both attacker and victim inside the same ward, and it is recorded
            // separately for every ward that holds them both.
            if (contains(core, victim.blockPosition()) && !isLawfulTarget(core, attacker, victim)) {
                OffenderKey offender = key(level, core, attacker.getUUID());
                // Eviction only happens for a new key when the map is full, so updating an
                // existing offender never drops anyone.
                if (!OFFENDERS.containsKey(offender) && OFFENDERS.size() >= MAX_TRACKED_OFFENDERS) {
                    var oldest = OFFENDERS.keySet().iterator();
                    if (oldest.hasNext()) {
                        oldest.next();
                        oldest.remove();
                    }
                }
                OFFENDERS.put(offender, level.getGameTime());
                PlayerFeedback.status(attacker, CRIME_FEEDBACK, core.getBlockPos().asLong() + ":wanted",
                        PlayerFeedback.Priority.CRITICAL,
                        Component.translatable("message.martialarts.peacekeeping_ward_offense"));
            }
        }
    }

    public static void pulse(ServerLevel level, CultivationArrayBlockEntity core) {
        // Only active, unbreached market wards pulse.
        if (core == null || !core.isActive() || core.formationType() != FormationType.MARKET_PEACEKEEPING_WARD
                || core.isSecurityBreached()) {
            return;
        }
        int radius = core.fieldRadius();
        // The box is the ward's radius wide and 48 blocks tall each way, matching VERTICAL_RADIUS;
        // contains then trims it to the cylinder.
        AABB field = new AABB(core.getBlockPos()).inflate(radius, 48.0, radius);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, field,
                candidate -> candidate.isAlive() && isWardEnemy(candidate)
                        && contains(core, candidate.blockPosition()))) {
            // Slowness amplifier is the crystal tier capped at 4, and weakness is tier minus one
            // with a minimum of 1, both for 45 ticks.
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, Math.min(4, core.crystalTier()), false, true));
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 45, Math.max(1, core.crystalTier() - 1), false, true));
            // Damage is max(16, sensed maximum × (0.08 + 0.015 × tier)): at tier 2, 300 gives 33,
            // while 100 gives 11 and so the floor of 16.
            float damage = (float) Math.max(16.0, BodyHealthService.sensedMaximum(mob) * (0.08 + core.crystalTier() * 0.015));
            mob.hurtServer(level, level.damageSources().magic(), damage);
            repelFromEye(core, mob, level);
        }
    }

    public static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!blocksFlight(player)) {
                continue;
            }
            // Feedback is sent only when flight was actually stopped, so grounded players get no
            // repeated warning.
            boolean stoppedFlight = false;
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                stoppedFlight = true;
            }
            if (player.isFallFlying()) {
                player.stopFallFlying();
                stoppedFlight = true;
            }
            if (!stoppedFlight) {
                continue;
            }
            PlayerFeedback.status(player, FLIGHT_FEEDBACK, "sealed", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.peacekeeping_ward_flight_denied"));
        }

        // Punishment may kill an offender, and death clears their entries, so walk a snapshot.
        for (OffenderKey key : new ArrayList<>(OFFENDERS.keySet())) {
            ServerLevel level = key.level();
            ServerPlayer offender = server.getPlayerList().getPlayer(key.playerId());
            // An entry survives only while the offender is online, alive, in the ward's level, and
            // inside an active, unbreached market ward whose chunk is loaded. Otherwise it is
            // removed, so leaving the ward clears offender status.
            if (offender != null
                    && offender.level() == level
                    && offender.isAlive()
                    && level.hasChunkAt(key.corePos())
                    && level.getBlockEntity(key.corePos()) instanceof CultivationArrayBlockEntity core
                    && core.isActive() && !core.isSecurityBreached()
                    && core.formationType() == FormationType.MARKET_PEACEKEEPING_WARD
                    && contains(core, offender.blockPosition())) {
                punishOffender(level, core, offender);
            } else {
                OFFENDERS.remove(key);
            }
        }
    }

    /**
     * A null id is ignored.
     */
    public static void clearPlayer(UUID playerId) {
        if (playerId != null) {
            OFFENDERS.keySet().removeIf(key -> playerId.equals(key.playerId()));
        }
    }

    public static void clearRuntime() {
        OFFENDERS.clear();
    }

    /**
     * Current number of offender entries, visible within the package.
     */
    static int trackedOffenderCount() {
        return OFFENDERS.size();
    }

    /**
     * Effects last 35 ticks and are reapplied on each ten-tick pass, so they stay on continuously.
     * Damage is only dealt when the level's game time is a multiple of 20.
     */
    private static void punishOffender(ServerLevel level, CultivationArrayBlockEntity core, ServerPlayer player) {
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 2, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 35, 2, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 35, 0, false, true));
        if (level.getGameTime() % 20L != 0L) {
            return;
        }
        MartialData martial = MartialData.get(player);
        // Resistance is 0.005 per realm above 1, capped at 0.04. Realm 5 with tier 2 gives 0.06 −
        // 0.02 = 0.04, which against a maximum of 400 deals 16.
        double realmResistance = Math.min(0.04, Math.max(0, martial.realm - 1) * 0.005);
        double baseFraction = 0.045 + core.crystalTier() * 0.0075;
        float damage = (float) Math.max(8.0,
                BodyHealthService.maximum(player) * Math.max(0.018, baseFraction - realmResistance));
        player.hurtServer(level, level.damageSources().magic(), damage);
        repelFromEye(core, player, level);
    }

    /**
     * Ward enemies are always lawful targets, and so is a player hit by an authorized attacker
     * when that player is unauthorized. Anything else, including other mobs and authorized
     * players, is a crime.
     */
    private static boolean isLawfulTarget(CultivationArrayBlockEntity core, ServerPlayer attacker, LivingEntity victim) {
        if (victim instanceof Mob mob && isWardEnemy(mob)) {
            return true;
        }
        return victim instanceof ServerPlayer player
                && core.isAuthorized(attacker)
                && !core.isAuthorized(player);
    }

    public static boolean isWardEnemy(Mob mob) {
        // Bonded beasts are never enemies, whatever their type.
        return !OwnedCompanions.isBondedBeast(mob)
                && (mob instanceof EvilMartialArtistEntity
                || mob instanceof BanditWarlordEntity
                || mob instanceof DemonicCultivatorEntity
                || SpiritBeastEcology.isAutomaticCombatThreat(mob));
    }

    /**
     * Vertical-capped cylinder with inclusive edges: at radius 10, an offset of dx 6 and dz 8
     * gives 100 ≤ 100, so it is inside.
     */
    private static boolean contains(CultivationArrayBlockEntity core, BlockPos pos) {
        BlockPos eye = core.getBlockPos();
        if (Math.abs(eye.getY() - pos.getY()) > VERTICAL_RADIUS) {
            return false;
        }
        double dx = eye.getX() - pos.getX();
        double dz = eye.getZ() - pos.getZ();
        return dx * dx + dz * dz <= (double) core.fieldRadius() * core.fieldRadius();
    }

    private static void repelFromEye(CultivationArrayBlockEntity core, LivingEntity target, ServerLevel level) {
        // Offsets are measured from the centre of the eye block.
        double dx = target.getX() - (core.getBlockPos().getX() + 0.5);
        double dz = target.getZ() - (core.getBlockPos().getZ() + 0.5);
        // A target standing on the centre has no direction, so it is pushed along +X.
        if (dx * dx + dz * dz < 0.001) {
            dx = 1.0;
        }
        double length = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        DamageSource source = level.damageSources().magic();
        // Knockback pushes against the given vector, so the negated offset drives the target away
        // from the eye with strength 0.24 + 0.04 × tier.
        target.knockback(0.24 + core.crystalTier() * 0.04, -dx / length, -dz / length, source, 10.0F);
        level.sendParticles(new DustParticleOptions(WARD_COLOR, 1.15F), target.getX(),
                target.getY() + target.getBbHeight() * 0.5, target.getZ(), 12, 0.50, 0.65, 0.50, 0.0);
    }

    private static OffenderKey key(ServerLevel level, CultivationArrayBlockEntity core, UUID playerId) {
        // The position is made immutable so the stored key cannot change if the core's position
        // object is mutable.
        return new OffenderKey(level, core.getBlockPos().immutable(), playerId);
    }

    /**
     * Record equality over level, eye and player lets one player be an offender of several wards
     * at once.
     */
    private record OffenderKey(ServerLevel level, BlockPos corePos, UUID playerId) {
    }
}
