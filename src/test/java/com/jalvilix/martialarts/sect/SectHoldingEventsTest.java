/*
 * Posting a login event on the NeoForge bus rewrites a sect member's stored name. A sect is
 * founded and joined directly through SectData under an alias, then the member's login is posted
 * and the same roster entry is read again.
 */
package com.jalvilix.martialarts.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class SectHoldingEventsTest {
    @Test
    void loggingInRefreshesTheMembersStoredName() {
        ServerPlayer master = SectCommandsTest.freeOther("RosterMaster");
        ServerPlayer member = SectCommandsTest.freeOther("RosterMember");
        SectData sects = SectData.get(Host.server());
        sects.create(master.getUUID(), "RosterMaster", "Roster Hall", 0L);
        // The invite records an alias rather than the player's real name, so the assertion after
        // the login can tell whether the stored name was replaced.
        sects.invite(master.getUUID(), member.getUUID(), "OldAlias", 0L);
        sects.accept(member.getUUID(), "OldAlias", "Roster Hall", 0L);
        assertEquals("OldAlias", sects.sectOf(member.getUUID()).orElseThrow()
                .member(member.getUUID()).orElseThrow().lastKnownName());

        // The bus calls its handlers before post returns, so the roster can be read right after.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(member));
        assertEquals("RosterMember", sects.sectOf(member.getUUID()).orElseThrow()
                .member(member.getUUID()).orElseThrow().lastKnownName());
        // Disbanding removes the sect, so these names and members stay out of the server's sect
        // data for later tests.
        sects.disband(master.getUUID());
    }
}
