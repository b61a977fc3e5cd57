/*
 * Server event hooks that keep sect member names current and score holding raids from deaths. Each
 * death that is not canceled and happens in a server level first asks SectData to expire raids at
 * the current game time, then takes one of two paths by victim type. A player victim may count as
 * a defender kill for the sect that owns the holding. Any other entity may count as a defender NPC
 * slain by the raiding sect. Both paths grant reputation to the killer, and they either send a
 * progress status or broadcast the outcome to both sects' online members through
 * SectHoldingService.notifySect.
 */
package com.jalvilix.martialarts.sect;

import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Subscribed for the martialarts mod id; all handlers are static.
 */
@EventBusSubscriber(modid = "martialarts")
public final class SectHoldingEvents {
    // Feedback keys for raid and defense progress status messages.
    private static final PlayerFeedback.FeedbackKey RAID_PROGRESS_FEEDBACK =
            PlayerFeedback.key("sect_raid", "progress");
    private static final PlayerFeedback.FeedbackKey DEFENSE_PROGRESS_FEEDBACK =
            PlayerFeedback.key("sect_raid", "defense");

    private SectHoldingEvents() {
    }

    /**
     * Refreshes the stored member name on each login so sect records follow the player's current
     * profile name.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SectData.get(player.level().getServer()).touchMemberName(player.getUUID(),
                    player.getGameProfile().name());
        }
    }

    /**
     * LOWEST priority lets other handlers cancel the death first, and a canceled death scores
     * nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        SectData data = SectData.get(level.getServer());
        long now = level.getGameTime();
        // Raids that SectData treats as expired at this time are cleared before any credit is
        // looked up.
        data.expireRaids(now);
        if (event.getEntity() instanceof ServerPlayer victim) {
            scoreDefenderKill(data, level, victim, event, now);
        } else {
            scoreManagedDefender(data, level, event, now);
        }
    }

    /**
     * Credits a kill only when every link holds. The killer must be a player. The entity must
     * carry a reclaim site id and a slot, and that slot must be a trigger slot of a known site.
     * The killer's sect must be the attacker of the raid currently active on that site.
     */
    private static void scoreManagedDefender(SectData data,
                                              ServerLevel level,
                                              LivingDeathEvent event,
                                              long now) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) {
            return;
        }
        // Missing tags default to an empty string and -1, so untagged mobs stop at the next check.
        String siteId = event.getEntity().getPersistentData().getString("MartialReclaimSite")
                .orElse("");
        int slot = event.getEntity().getPersistentData().getInt("MartialReclaimEntitySlot")
                .orElse(-1);
        if (siteId.isBlank() || slot < 0) {
            return;
        }
        StructureReclaimData.Site site = StructureReclaimData.get(level.getServer()).site(siteId);
        if (site == null || !site.triggerSlot(slot)) {
            return;
        }
        SectData.Sect killerSect = data.sectOf(killer.getUUID()).orElse(null);
        if (killerSect == null) {
            return;
        }
        SectData.Raid active = data.activeRaid(siteId, now).orElse(null);
        if (active == null || !active.attacker().equals(killerSect.id())) {
            return;
        }
        // RAID_PROGRESS grants 5 reputation and shows the credited count against the raid's
        // target. RAID_CAPTURED grants 30 and notifies both sects. Any other code changes nothing
        // here.
        SectData.Action result = data.creditRaidNpc(siteId, killerSect.id(), slot, now);
        if (result.code() == SectData.ActionCode.RAID_PROGRESS) {
            data.rewardReputation(killer.getUUID(), 5);
            // If the raid no longer reads as active, the target falls back to the credited count,
            // so the status shows a full ratio such as 4/4.
            int target = data.activeRaid(siteId, now).map(SectData.Raid::npcTarget)
                    .orElse(result.value());
            PlayerFeedback.status(killer, RAID_PROGRESS_FEEDBACK,
                    siteId + ":" + result.value(), PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.sect_raid_progress",
                            result.value(), target));
        } else if (result.code() == SectData.ActionCode.RAID_CAPTURED) {
            data.rewardReputation(killer.getUUID(), 30);
            SectData.Sect attacker = data.sect(active.attacker()).orElse(null);
            SectData.Sect defender = data.sect(active.defender()).orElse(null);
            // If either sect cannot be resolved no notice is sent, although the reputation has
            // already been granted.
            if (attacker == null || defender == null) {
                return;
            }
            Component notice = Component.translatable("message.martialarts.sect_raid_captured",
                    attacker.name(), defender.name(), shortSite(site.structure()), result.value());
            SectHoldingService.notifySect(level.getServer(), attacker.id(), notice);
            SectHoldingService.notifySect(level.getServer(), defender.id(), notice);
        }
    }

    /**
     * Scores a player kill only when the killer and victim belong to different sects, and the
     * victim dies inside a holding owned by the killer's sect. That holding's active raid must
     * also have the victim's sect as attacker and the killer's sect as defender.
     */
    private static void scoreDefenderKill(SectData data,
                                           ServerLevel level,
                                           ServerPlayer victim,
                                           LivingDeathEvent event,
                                           long now) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) {
            return;
        }
        SectData.Sect victimSect = data.sectOf(victim.getUUID()).orElse(null);
        SectData.Sect killerSect = data.sectOf(killer.getUUID()).orElse(null);
        if (victimSect == null || killerSect == null || victimSect.id().equals(killerSect.id())) {
            return;
        }
        // The victim must die inside a holding owned by the killer's sect.
        Map.Entry<SectData.Sect, SectData.Holding> current = data.holdingAt(
                level.dimension().identifier().toString(), victim.blockPosition()).orElse(null);
        if (current == null || !current.getKey().id().equals(killerSect.id())) {
            return;
        }
        SectData.Raid active = data.activeRaid(current.getValue().siteId(), now).orElse(null);
        if (active == null || !active.attacker().equals(victimSect.id())
                || !active.defender().equals(killerSect.id())) {
            return;
        }
        // RAID_PROGRESS grants 10 reputation with a status against a fixed total of 3.
        // RAID_DEFENDED grants 35 and notifies both sects.
        SectData.Action result = data.creditDefenderKill(current.getValue().siteId(),
                killerSect.id(), victimSect.id(), now);
        if (result.code() == SectData.ActionCode.RAID_PROGRESS) {
            data.rewardReputation(killer.getUUID(), 10);
            PlayerFeedback.status(killer, DEFENSE_PROGRESS_FEEDBACK,
                    current.getValue().siteId() + ":" + result.value(),
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.sect_defense_progress",
                            result.value(), 3));
        } else if (result.code() == SectData.ActionCode.RAID_DEFENDED) {
            data.rewardReputation(killer.getUUID(), 35);
            Component notice = Component.translatable("message.martialarts.sect_raid_defended",
                    killerSect.name(), victimSect.name(), shortSite(current.getValue().structure()));
            SectHoldingService.notifySect(level.getServer(), killerSect.id(), notice);
            SectHoldingService.notifySect(level.getServer(), victimSect.id(), notice);
        }
    }

    /**
     * Drops everything up to the first colon and turns underscores into spaces, so "ns:old_temple"
     * becomes "old temple"; a string without a colon keeps its whole text.
     */
    private static String shortSite(String structure) {
        int separator = structure.indexOf(':');
        String path = separator >= 0 ? structure.substring(separator + 1) : structure;
        return path.replace('_', ' ');
    }
}
