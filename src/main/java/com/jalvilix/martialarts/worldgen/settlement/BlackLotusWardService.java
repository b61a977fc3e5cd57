/*
 * Runs the Black Lotus ward: it finds ward sites in StructureReclaimData by structure id and
 * judges each player standing in a site's outer band. Players whose aura appears demonic at tier 6
 * pass; others are slowed, pushed out, damaged and set as targets for nearby demonic cultivators.
 * tick is driven from the event class. ACTIVE_SITE remembers each player's last site and verdict,
 * so the rejection message is sent on entering, switching site or losing acceptance, not on every
 * call. On 20-tick calls it also draws the band edge for players with aura on and pulses particles
 * over each loaded site's seal.
 */
package com.jalvilix.martialarts.worldgen.settlement;

import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.DemonicCultivatorEntity;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;

public final class BlackLotusWardService {
    /**
     * Only sites recorded under this structure id are seen by siteAt or by the seal pulse loop.
     */
    public static final String BLACK_LOTUS_STRUCTURE = "martialarts:black_lotus_hall";
    /**
     * Horizontal width in blocks of the band around the bounds; used both for the conduct lookup
     * and for the drawn edge.
     */
    public static final int OUTER_MARGIN = 8;
    public static final int AUTHORED_DETECTION_TIER = 6;
    public static final int AUTHORED_FORMATION_MASTERY = 1800;
    private static final int WARD_COLOR = 0x9D183F;
    /**
     * Player UUID to "siteId:accepted" or "siteId:rejected". An entry is removed when the player
     * leaves the band or is in creative or spectator, and the map is cleared on server stop.
     */
    private static final Map<UUID, String> ACTIVE_SITE = new HashMap<>();
    private static final PlayerFeedback.FeedbackKey WARD_FEEDBACK = PlayerFeedback.key("black_lotus_ward", "trespass");

    private BlackLotusWardService() {}

    /** First Black Lotus ward site within the margin of the position, or null. */
    public static StructureReclaimData.Site siteAt(ServerLevel level, BlockPos position, int margin) {
        // Sites are looked up by the dimension's id string; the first result is returned, or null
        // when the list is empty.
        return StructureReclaimData.get(level.getServer()).naturalWardSitesNear(level.dimension().identifier().toString(),
                position, BLACK_LOTUS_STRUCTURE, margin, 1).stream().findFirst().orElse(null);
    }

    /** Site whose outer band holds the position, limited to 4 blocks below and 24 blocks above its bounds. */
    private static StructureReclaimData.Site conductSiteAt(ServerLevel level, BlockPos position) {
        // Vertical limits on top of the 8-block margin: with bounds minY 60 and maxY 80, only y 56
        // to 104 counts.
        StructureReclaimData.Site site = siteAt(level, position, OUTER_MARGIN);
        return site != null
                && position.getY() >= site.bounds().minY() - 4
                && position.getY() <= site.bounds().maxY() + 24 ? site : null;
    }

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!(player.level() instanceof ServerLevel level)) continue;
            StructureReclaimData.Site site = conductSiteAt(level, player.blockPosition());
            // Forgetting the entry means re-entering the band shows the rejection message again.
            if (site == null || player.isCreative() || player.isSpectator()) {
                ACTIVE_SITE.remove(player.getUUID());
                continue;
            }
            boolean acceptedAura = AuraAlignmentService.appearsDemonic(player, AUTHORED_DETECTION_TIER);
            if (acceptedAura) {
                // Storing the accepted key makes the later rejected comparison differ, so losing
                // the demonic appearance triggers a fresh message.
                ACTIVE_SITE.put(player.getUUID(), site.siteId() + ":accepted");
                if (now % 20L == 0L && MartialData.get(player).auraOn) revealBoundary(player, level, site);
                continue;
            }
            // put returns the previous value; the message fires only when it differs, such as on
            // first entry, after acceptance, or on moving to another site.
            String prior = ACTIVE_SITE.put(player.getUUID(), site.siteId() + ":rejected");
            if (!(site.siteId() + ":rejected").equals(prior)) {
                PlayerFeedback.status(player, WARD_FEEDBACK, site.siteId(), PlayerFeedback.Priority.CRITICAL,
                        Component.translatable("message.martialarts.black_lotus_ward_reject",
                                AUTHORED_DETECTION_TIER));
            }
            suppressTrespasser(player, level, site, now);
            alertDefenders(player, level, site);
            if (now % 20L == 0L && MartialData.get(player).auraOn) revealBoundary(player, level, site);
        }
        // The seal pulse runs on 20-tick calls for every level, whether or not any player is near.
        if (now % 20L != 0L) return;
        StructureReclaimData reclaim = StructureReclaimData.get(server);
        for (ServerLevel level : server.getAllLevels()) {
            String dimension = level.dimension().identifier().toString();
            for (StructureReclaimData.Site site : reclaim.naturalWardSites(dimension, BLACK_LOTUS_STRUCTURE)) {
                // getChunkNow gives null for an unloaded chunk, so sites in unloaded chunks get no
                // particles and no chunk is loaded for them.
                if (level.getChunkSource().getChunkNow(site.anchorChunkX(), site.anchorChunkZ()) != null)
                    pulseSeal(level, site);
            }
        }
    }

    private static void suppressTrespasser(ServerPlayer player, ServerLevel level,
            StructureReclaimData.Site site, long now) {
        // Lasting 35 ticks, longer than the 10-tick call gap, the effects stay continuous while
        // the player remains; amplifier 2 means level III.
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 2, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 35, 2, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 35, 0, false, true));
        // maxX is an inclusive block, hence the +1: bounds 0 to 15 give a center of 8.0.
        double centerX = (site.bounds().minX() + site.bounds().maxX() + 1.0) * 0.5;
        double centerZ = (site.bounds().minZ() + site.bounds().maxZ() + 1.0) * 0.5;
        double dx = player.getX() - centerX;
        double dz = player.getZ() - centerZ;
        double length = Math.hypot(dx, dz);
        // A player standing on the exact center is pushed toward +Z instead of dividing by zero.
        if (length < 0.01) {
            dx = 0.0;
            dz = 1.0;
            length = 1.0;
        }
        // Pushes outward at 0.28 horizontally with a small lift; setting hurtMarked has the server
        // send the new velocity to the client.
        player.push(dx / length * 0.28, 0.055, dz / length * 0.28);
        player.hurtMarked = true;
        if (now % 20L != 0L) return;
        MartialData data = MartialData.get(player);
        // Realm 1 gives 0 resistance, each later realm 0.003, capped at 0.012 from realm 5 on. The
        // fraction therefore runs from 0.038 down to 0.026, with at least 10 damage: a 500 maximum
        // at realm 1 takes 19.
        double realmResistance = Math.min(0.012, Math.max(0, data.realm - 1) * 0.003);
        double fraction = 0.038 - realmResistance;
        float damage = (float) Math.max(10.0, BodyHealthService.maximum(player) * fraction);
        player.hurtServer(level, level.damageSources().magic(), damage);
        level.sendParticles(new DustParticleOptions(WARD_COLOR, 1.2F), player.getX(), player.getY() + 1.0,
                player.getZ(), 16, 0.55, 0.8, 0.55, 0.0);
    }

    private static void alertDefenders(ServerPlayer intruder, ServerLevel level,
            StructureReclaimData.Site site) {
        // Any living defender within 8 blocks of the site box that can see the intruder switches
        // its target to them.
        AABB grounds = box(site).inflate(8.0, 8.0, 8.0);
        for (DemonicCultivatorEntity defender : level.getEntitiesOfClass(DemonicCultivatorEntity.class, grounds,
                candidate -> candidate.isAlive() && candidate.hasLineOfSight(intruder)))
            defender.setTarget(intruder);
    }

    private static void pulseSeal(ServerLevel level, StructureReclaimData.Site site) {
        double x = (site.bounds().minX() + site.bounds().maxX() + 1.0) * 0.5;
        double z = (site.bounds().minZ() + site.bounds().maxZ() + 1.0) * 0.5;
        // Dust sits 4.1 above the floor at the site center, spread 1.8 horizontally and barely at
        // all vertically.
        double y = site.bounds().minY() + 4.1;
        level.sendParticles(new DustParticleOptions(WARD_COLOR, 0.9F), x, y, z, 5, 1.8, 0.08, 1.8, 0.0);
    }

    /** Shows the outer band's edge to this player only, at points within their Qi sense range. */
    private static void revealBoundary(ServerPlayer player, ServerLevel level, StructureReclaimData.Site site) {
        int sense = MartialData.get(player).qiSenseRange();
        // Comparing squared distances avoids a square root for each sample.
        double senseSqr = (double) sense * sense;
        int minX = site.bounds().minX() - OUTER_MARGIN;
        int maxX = site.bounds().maxX() + OUTER_MARGIN;
        int minZ = site.bounds().minZ() - OUTER_MARGIN;
        int maxZ = site.bounds().maxZ() + OUTER_MARGIN;
        // The edge follows the player's height plus 0.2, clamped between minY+1.2 and maxY+8: with
        // bounds 60 to 80, a player at y=100 sees it at 88.
        double y = Math.max(site.bounds().minY() + 1.2, Math.min(player.getY() + 0.2, site.bounds().maxY() + 8.0));
        DustParticleOptions dust = new DustParticleOptions(WARD_COLOR, 0.85F);
        // 96 samples are four edges of 24 points each, with t running from 0 to 1 inclusive. Edges
        // 0 and 1 run along x at minZ and maxZ; edges 2 and 3 run along z at minX and maxX.
        for (int sample = 0; sample < 96; sample++) {
            double t = (sample % 24) / 23.0;
            int edge = sample / 24;
            double x = edge < 2 ? minX + (maxX - minX) * t : edge == 2 ? minX : maxX;
            double z = edge >= 2 ? minZ + (maxZ - minZ) * t : edge == 0 ? minZ : maxZ;
            double dx = player.getX() - x;
            double dz = player.getZ() - z;
            if (dx * dx + dz * dz <= senseSqr)
                level.sendParticles(player, dust, false, false, x + 0.5, y, z + 0.5, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /** The eye is the 9x9, five-high core just above the floor at the site's center. */
    public static boolean isWardEye(StructureReclaimData.Site site, BlockPos pos) {
        // Integer division picks the lower middle block: bounds 0 to 15 give 7, so the eye spans x
        // 3 to 11, although pulseSeal centers on 8.0.
        int centerX = (site.bounds().minX() + site.bounds().maxX()) / 2;
        int centerZ = (site.bounds().minZ() + site.bounds().maxZ()) / 2;
        return Math.abs(pos.getX() - centerX) <= 4
                && Math.abs(pos.getZ() - centerZ) <= 4
                && pos.getY() >= site.bounds().minY() + 1
                && pos.getY() <= site.bounds().minY() + 5;
    }

    public static AABB box(StructureReclaimData.Site site) {
        // The +1 on each maximum makes the box include the whole last block layer.
        return new AABB(site.bounds().minX(), site.bounds().minY(), site.bounds().minZ(),
                site.bounds().maxX() + 1.0, site.bounds().maxY() + 1.0, site.bounds().maxZ() + 1.0);
    }

    public static void clearRuntime() {
        ACTIVE_SITE.clear();
    }
}
