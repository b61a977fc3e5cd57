/*
 * Drives the lineage actions through client packets sent as Dev, counting after each send the
 * ledger proposals whose sender is Dev. A first cancel clears any leftovers. Proposing to Dev
 * himself or to an unknown name adds nothing, while a name padded with spaces still reaches
 * T3Bride. A second cancel removes that proposal again.
 */
package com.jalvilix.martialarts.family;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

class PlayerLineagePacketsTest {
    private static long proposalsFromDev() {
        return PlayerLineageData.get(Host.server()).proposals().stream()
                .filter(p -> p.from().equals(Host.player().getUUID())).count();
    }

    @Test
    void clientActionsReachTheLineageServiceAndBadTargetsAreDropped() {
        ServerPlayer bride = Host.otherPlayer("T3Bride");
        MartialData.get(bride).gender = "FEMALE";
        Host.run("/martialarts reset");
        MartialData.get(Host.player()).gender = "MALE";
        ClientPacketDistributor.sendToServer(new PlayerLineagePackets.Action(PlayerLineagePackets.CANCEL_REQUESTS, ""));
        ClientPacketDistributor.sendToServer(new PlayerLineagePackets.Action(PlayerLineagePackets.REQUEST_MARRIAGE, "Dev"));
        ClientPacketDistributor.sendToServer(new PlayerLineagePackets.Action(PlayerLineagePackets.REQUEST_MARRIAGE, "Nobody"));
        assertEquals(0, proposalsFromDev());
        // The name arrives with surrounding spaces and still matches, so the target name is
        // trimmed before the player lookup.
        ClientPacketDistributor.sendToServer(new PlayerLineagePackets.Action(PlayerLineagePackets.REQUEST_MARRIAGE, "  T3Bride "));
        assertEquals(1, proposalsFromDev());
        ClientPacketDistributor.sendToServer(new PlayerLineagePackets.Action(PlayerLineagePackets.CANCEL_REQUESTS, ""));
        assertEquals(0, proposalsFromDev());
    }
}
