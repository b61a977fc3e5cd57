/*
 * Checks the cultivation map screen and its waypoint editor. The test opens the map with its key
 * after the area has had time to load, saves a named waypoint at the player's position, and
 * toggles waypoint visibility with the hide-all and show-all buttons. The results are read back
 * from the client-side map state for the overworld.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.ClientCultivationMap;
import com.jalvilix.martialarts.network.CultivationMapPackets;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class CultivationMapScreenTest {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void waypointEditorSavesAWaypointAndHideAllHidesIt() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(3300.5, 64, 0.5);
        MC.gui.setScreen(null);
        // Twenty ticks let map data arrive first, because the test expects at least one overworld
        // tile to be loaded by the time the map opens.
        Host.run("tick 20");
        Host.run("key key.martialarts.open_map");
        assertInstanceOf(CultivationMapScreen.class, MC.gui.screen());
        assertTrue(ClientCultivationMap.tileCount(OVERWORLD) > 0);

        Host.run("click screen.martialarts.cultivation_map.waypoint_add");
        assertInstanceOf(CultivationWaypointEditorScreen.class, MC.gui.screen());
        Host.run("type Lotus Pond");
        Host.run("click screen.martialarts.cultivation_map.waypoint_save");
        assertInstanceOf(CultivationMapScreen.class, MC.gui.screen());
        List<CultivationMapPackets.Waypoint> waypoints = ClientCultivationMap.waypoints(OVERWORLD);
        // The waypoint is placed at the player's block position, so at x 3300.5 its x is expected
        // to be 3300.
        assertTrue(waypoints.stream().anyMatch(w -> w.name().equals("Lotus Pond") && w.x() == 3300), waypoints.toString());

        // Two ticks pass before each visibility click, and the result is then read back from
        // ClientCultivationMap.
        Host.run("tick 2");
        Host.run("click screen.martialarts.cultivation_map.waypoint_hide_all");
        assertFalse(ClientCultivationMap.waypointsVisible(OVERWORLD));
        Host.run("tick 2");
        Host.run("click screen.martialarts.cultivation_map.waypoint_show_all");
        assertTrue(ClientCultivationMap.waypointsVisible(OVERWORLD));
    }
}
