/*
 * Finds the reclaim site at a player's position and gates sect holding actions on it. currentSite
 * must report READY, meaning a site was found and every chunk it spans is loaded, before claim,
 * beginRaid or release pass the request to SectData. A lookup that is not ready becomes
 * HOLDING_NOT_FOUND, with the SiteStatus ordinal as its value. Patronage claims and every raid
 * also require all trigger-slot defenders to be alive, and notifySect delivers messages to a
 * sect's online members for the holding events.
 */
package com.jalvilix.martialarts.sect;

import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Resolves the reclaim site a player stands in and claims, raids or releases it for their sect. */
public final class SectHoldingService {
    /**
     * The ordinals of these constants are sent as Action values, so reordering the constants
     * changes the numbers callers receive.
     */
    public enum SiteStatus {
        READY,
        NO_AUTHORED_SITE,
        SITE_NOT_FULLY_LOADED,
        DEFENDERS_RECOVERING
    }

    /**
     * ready requires both READY status and a non-null site.
     */
    public record SiteLookup(SiteStatus status, StructureReclaimData.Site site) {
        public boolean ready() {
            return status == SiteStatus.READY && site != null;
        }
    }

    private SectHoldingService() {
    }

    public static SiteLookup currentSite(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return new SiteLookup(SiteStatus.NO_AUTHORED_SITE, null);
        }
        String dimension = level.dimension().identifier().toString();
        List<StructureReclaimData.Site> found = StructureReclaimData.get(level.getServer())
                .sitesContaining(dimension, player.blockPosition(), 1);
        if (found.isEmpty()) {
            return new SiteLookup(SiteStatus.NO_AUTHORED_SITE, null);
        }
        // When several sites contain the position, only the first in the returned list is used.
        StructureReclaimData.Site site = found.getFirst();
        if (!allChunksLoaded(level, site.bounds())) {
            // The site is still returned when it is not fully loaded, so callers can identify
            // which site it was.
            return new SiteLookup(SiteStatus.SITE_NOT_FULLY_LOADED, site);
        }
        return new SiteLookup(SiteStatus.READY, site);
    }

    public static SectData.Action claim(ServerPlayer player) {
        SiteLookup lookup = currentSite(player);
        if (!lookup.ready()) {
            return new SectData.Action(SectData.ActionCode.HOLDING_NOT_FOUND, null,
                    lookup.status().ordinal(), "");
        }
        StructureReclaimData.Site site = lookup.site();
        // Structures with no acquisition path are unsupported, and the structure id goes in the
        // detail.
        if (SectData.acquisitionPath(site.structure()).isEmpty()) {
            return new SectData.Action(SectData.ActionCode.HOLDING_UNSUPPORTED, null, 0, site.structure());
        }
        if (SectData.acquisitionPath(site.structure()).orElseThrow() == SectData.HoldingPath.PATRONAGE
                && !allTriggerSlotsAlive(site)) {
            return new SectData.Action(SectData.ActionCode.HOLDING_NOT_READY, null,
                    SiteStatus.DEFENDERS_RECOVERING.ordinal(), site.structure());
        }
        return SectData.get(player.level().getServer())
                .claimHolding(player.getUUID(), site, player.level().getGameTime());
    }

    public static SectData.Action beginRaid(ServerPlayer player) {
        SiteLookup lookup = currentSite(player);
        if (!lookup.ready()) {
            return new SectData.Action(SectData.ActionCode.HOLDING_NOT_FOUND, null,
                    lookup.status().ordinal(), "");
        }
        StructureReclaimData.Site site = lookup.site();
        SectData data = SectData.get(player.level().getServer());
        // Only a site that already has an owning sect can be raided.
        if (data.holdingOwner(site.siteId()).isEmpty()) {
            return new SectData.Action(SectData.ActionCode.HOLDING_NOT_FOUND, null, 0, site.siteId());
        }
        if (!allTriggerSlotsAlive(site)) {
            return new SectData.Action(SectData.ActionCode.HOLDING_NOT_READY, null,
                    SiteStatus.DEFENDERS_RECOVERING.ordinal(), site.siteId());
        }
        // The NPC target is the trigger-slot count clamped to 1..12: 20 slots give 12, 5 give 5.
        int target = Math.max(1, Math.min(12, site.triggerSlotCount()));
        return data.beginRaid(player.getUUID(), site.siteId(), target, player.level().getGameTime());
    }

    public static SectData.Action release(ServerPlayer player) {
        SiteLookup lookup = currentSite(player);
        if (!lookup.ready()) {
            return new SectData.Action(SectData.ActionCode.HOLDING_NOT_FOUND, null,
                    lookup.status().ordinal(), "");
        }
        return SectData.get(player.level().getServer()).releaseHolding(player.getUUID(), lookup.site().siteId());
    }

    public static Optional<MapHolding> currentHolding(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        return SectData.get(level.getServer())
                .holdingAt(level.dimension().identifier().toString(), player.blockPosition())
                .map(entry -> new MapHolding(entry.getKey(), entry.getValue()));
    }

    public record MapHolding(SectData.Sect sect, SectData.Holding holding) {
    }

    /**
     * Every roster index that is a trigger slot must appear in aliveSlots. A site with no trigger
     * slots returns false, so it never counts as ready.
     */
    public static boolean allTriggerSlotsAlive(StructureReclaimData.Site site) {
        for (int slot = 0; slot < site.roster().size(); slot++) {
            if (site.triggerSlot(slot) && !site.aliveSlots().contains(slot)) {
                return false;
            }
        }
        return site.triggerSlotCount() > 0;
    }

    /**
     * Does nothing for an unknown sect id; offline members are skipped rather than queued.
     */
    public static void notifySect(MinecraftServer server, UUID sectId, Component message) {
        SectData data = SectData.get(server);
        SectData.Sect sect = data.sect(sectId).orElse(null);
        if (sect == null) {
            return;
        }
        sect.members().forEach(member -> {
            ServerPlayer online = server.getPlayerList().getPlayer(member.playerId());
            if (online != null) {
                online.sendSystemMessage(message);
            }
        });
    }

    /**
     * Shifting by 4 floors block coordinates to chunk coordinates, negatives included: minX -1
     * gives chunk -1 and maxX 31 gives chunk 1. getChunkNow only reports chunks that are already
     * loaded.
     */
    private static boolean allChunksLoaded(ServerLevel level, BoundingBox bounds) {
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
