/*
 * Draws a square minimap centred on the player: a framed background, terrain tiles for the
 * surrounding chunks, map markers and waypoints, then a player arrow with compass ticks, an
 * optional coordinate line and a guidance box for the nearest waypoint. Position and size come
 * from CultivationMapPreferences, and tiles, markers and waypoints come from ClientCultivationMap
 * keyed by the dimension id string. Map space is chunk units scaled by the cell size in pixels,
 * measured from the player's fractional chunk position, so the map scrolls smoothly within a
 * chunk. occupiedBounds reports the same rectangle, padded and extended over the footer, so other
 * HUD layout can avoid it.
 */
package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.network.CultivationMapPackets;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.GuiLayer;

public final class CultivationMinimapLayer implements GuiLayer {
    /**
     * Caps how many off-map waypoint arrows are drawn; because waypoints are sorted nearest first,
     * the nearest off-map ones get the arrows.
     */
    private static final int EDGE_MARKER_LIMIT = 10;
    /**
     * Pixels kept between a clamped edge arrow and the map border.
     */
    private static final int EDGE_MARGIN = 6;

    /**
     * Must match render's geometry: 4 px of padding per side, and a bottom 38 px below the map,
     * which covers the guidance box whose bottom is at most top + mapSize + 36 when coordinates
     * push it down to top + mapSize + 16.
     */
    static HudLayoutGeometry.Exclusion occupiedBounds(int screenWidth) {
        Minecraft minecraft = Minecraft.getInstance();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        int mapSize = CultivationMapPreferences.minimapSize().mapSize();
        int left = CultivationMapPreferences.minimapLeft(screenWidth, mapSize);
        int top = CultivationMapPreferences.minimapTop(screenHeight, mapSize);
        return new HudLayoutGeometry.Exclusion(
                left - 4,
                top - 4,
                left + mapSize + 4,
                top + mapSize + 38);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn while the HUD is hidden, before a player exists, or when the minimap is
        // switched off; every later step reads minecraft.player, so this check must come first.
        if (ClientHudVisibility.isHidden(minecraft) || minecraft.player == null
                || !CultivationMapPreferences.minimapVisible()) {
            return;
        }

        String dimension = minecraft.player.level().dimension().identifier().toString();
        int centerChunkX = minecraft.player.chunkPosition().x();
        int centerChunkZ = minecraft.player.chunkPosition().z();
        // Exact block position divided by 16, e.g. block X 40 gives 2.5, so chunk 2's tile starts
        // half a cell left of centre.
        double playerChunkX = minecraft.player.getX() / 16.0;
        double playerChunkZ = minecraft.player.getZ() / 16.0;

        int cell = CultivationMapPreferences.minimapSize().cellSize();
        int mapSize = CultivationMapPreferences.minimapSize().mapSize();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        int left = CultivationMapPreferences.minimapLeft(screenWidth, mapSize);
        int top = CultivationMapPreferences.minimapTop(screenHeight, mapSize);
        // The outer fill is 3 px beyond the map and the inner fill 2 px, leaving a 1 px ring of
        // the first colour as the frame.
        graphics.fill(left - 3, top - 3, left + mapSize + 3, top + mapSize + 3, 0xFFB98936);
        graphics.fill(left - 2, top - 2, left + mapSize + 2, top + mapSize + 2, 0xFF315C4D);

        // The loops go one chunk past this radius on each side (15 x 15 tiles), so partly visible
        // tiles at the edges are still drawn as the player moves inside a chunk.
        int radius = 6;
        int centerX = left + mapSize / 2;
        int centerY = top + mapSize / 2;

        // Clips tiles, markers and waypoints to the map square; it is turned off before the player
        // arrow and edge ticks, which sit on the border.
        graphics.enableScissor(left, top, left + mapSize, top + mapSize);
        for (int dz = -radius - 1; dz <= radius + 1; dz++) {
            for (int dx = -radius - 1; dx <= radius + 1; dx++) {
                int tileChunkX = centerChunkX + dx;
                int tileChunkZ = centerChunkZ + dz;
                // Tile top-left in pixels, e.g. centerX 100, cell 8, tile chunk 3 and player chunk
                // X 2.5 give 100 + 0.5 * 8 = 104.
                int x = (int) Math.round(centerX + (tileChunkX - playerChunkX) * cell);
                int y = (int) Math.round(centerY + (tileChunkZ - playerChunkZ) * cell);
                CultivationMapPackets.Tile tile = ClientCultivationMap.tile(dimension, tileChunkX, tileChunkZ);
                // Chunks with no tile data leave the background colour showing.
                if (tile != null) {
                    CultivationMapRenderer.drawTerrainTile(graphics, tile, x, y, cell);
                }
            }
        }

        for (CultivationMapPackets.Marker marker : ClientCultivationMap.markers(dimension)) {
            int x = (int) Math.round(centerX + (marker.x() / 16.0 - playerChunkX) * cell);
            int y = (int) Math.round(centerY + (marker.z() / 16.0 - playerChunkZ) * cell);
            // Unlike waypoints, markers outside the square are skipped rather than pinned to the
            // edge.
            if (x >= left && x < left + mapSize && y >= top && y < top + mapSize) {
                CultivationMapRenderer.drawDiamond(graphics, x, y, markerColor(marker.kind()), Math.max(2, cell / 3));
            }
        }

        // Ordered by squared horizontal distance, nearest first; this order decides which off-map
        // waypoints get arrows and which one drives the guidance box.
        List<CultivationMapPackets.Waypoint> hudWaypoints = ClientCultivationMap.hudWaypoints(dimension).stream()
                .sorted(Comparator.comparingDouble(candidate -> waypointDistanceSquared(
                        minecraft.player.getX(),
                        minecraft.player.getZ(),
                        candidate)))
                .toList();
        int edgeMarkers = 0;
        // Example: mapSize 96 gives 48 - 6 = 42 px from the centre.
        double edgeLimit = mapSize / 2.0 - EDGE_MARGIN;
        for (CultivationMapPackets.Waypoint waypoint : hudWaypoints) {
            double mapDeltaX = (waypoint.x() / 16.0 - playerChunkX) * cell;
            double mapDeltaZ = (waypoint.z() / 16.0 - playerChunkZ) * cell;
            // Waypoints within reach are drawn at their true position; clamped ones are drawn at
            // the clamped point as arrows aimed along the unclamped delta.
            WaypointHudNavigation.EdgeOffset offset = WaypointHudNavigation.clampToEdge(mapDeltaX, mapDeltaZ, edgeLimit);
            int x = (int) Math.round(centerX + offset.x());
            int y = (int) Math.round(centerY + offset.z());
            if (!offset.clamped()) {
                if (waypoint.death()) {
                    CultivationMapRenderer.drawDeathMarker(graphics, x, y, waypoint.color(), Math.max(3, cell / 2));
                } else {
                    CultivationMapRenderer.drawDiamond(graphics, x, y, waypoint.color(), Math.max(2, cell / 3));
                }
            } else if (edgeMarkers++ < EDGE_MARKER_LIMIT) {
                CultivationMapRenderer.drawDirectionArrow(graphics, x, y, mapDeltaX, mapDeltaZ,
                        waypoint.color(), waypoint.death() ? 0xFFFFD6D1 : 0xFFFFFFFF, Math.max(4, cell * 2 / 3));
            }
        }
        graphics.disableScissor();

        // Drawn after the scissor is turned off, at the map centre, turned by the player's yaw.
        CultivationMapRenderer.drawPlayerArrow(graphics, centerX, centerY, minecraft.player.getYRot(),
                Math.max(4, cell * 2 / 3));
        // Ticks straddle the border at the middle of each edge; the top one has its own colour and
        // the "N" label, since screen y grows with world Z and north (negative Z) is therefore up.
        graphics.fill(centerX - 1, top - 2, centerX + 2, top + 2, 0xFFF1D17B);
        graphics.fill(centerX - 1, top + mapSize - 2, centerX + 2, top + mapSize + 2, 0xFF9DBDAA);
        graphics.fill(left - 2, centerY - 1, left + 2, centerY + 2, 0xFF9DBDAA);
        graphics.fill(left + mapSize - 2, centerY - 1, left + mapSize + 2, centerY + 2, 0xFF9DBDAA);
        graphics.text(minecraft.font, "N", centerX - 2, top + 2, 0xFFFFFFFF, true);

        // The guidance box starts 16 px below the map when coordinates are shown and 5 px below
        // otherwise.
        int guidanceTop = CultivationMapPreferences.showCoordinates()
                ? drawCoordinates(graphics, minecraft, left, top, mapSize)
                : top + mapSize + 5;
        if (!hudWaypoints.isEmpty()) {
            drawWaypointGuidance(graphics, minecraft, hudWaypoints.getFirst(), left, guidanceTop, mapSize);
        }
    }

    /**
     * Centres "X n" and "Z n" with an 8 px gap under the map, e.g. mapSize 96 and two 30 px labels
     * give width 68 and a start at left + 14. Returns the y for the guidance box.
     */
    private static int drawCoordinates(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            int left,
            int top,
            int mapSize) {
        Component xCoordinate = Component.literal("X " + minecraft.player.getBlockX());
        Component zCoordinate = Component.literal("Z " + minecraft.player.getBlockZ());
        int xWidth = minecraft.font.width(xCoordinate);
        int zWidth = minecraft.font.width(zCoordinate);
        int coordinateGap = 8;
        int coordinateWidth = xWidth + coordinateGap + zWidth;
        int unclampedLeft = left + (mapSize - coordinateWidth) / 2;
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        // Near the right screen edge the line shifts left to keep a 2 px margin; if it is still
        // too wide, the left margin of 2 wins.
        int coordinateLeft = Math.max(2, Math.min(unclampedLeft, screenWidth - coordinateWidth - 2));
        int footerY = top + mapSize + 5;
        graphics.text(minecraft.font, xCoordinate, coordinateLeft, footerY, 0xFFD9E6D8, true);
        graphics.text(minecraft.font, zCoordinate, coordinateLeft + xWidth + coordinateGap, footerY, 0xFFD9E6D8, true);
        return top + mapSize + 16;
    }

    /**
     * Draws a 22 px band across the map width with a small direction arrow in a 17 px left column,
     * then two centred lines: the waypoint name in its colour and the translated direction,
     * bearing and distance.
     */
    private static void drawWaypointGuidance(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            CultivationMapPackets.Waypoint waypoint,
            int left,
            int guideTop,
            int mapSize) {
        // Block-unit offsets from the player's exact position, shared by the arrow, bearing and
        // distance.
        double deltaX = waypoint.x() - minecraft.player.getX();
        double deltaZ = waypoint.z() - minecraft.player.getZ();
        double distance = Math.hypot(deltaX, deltaZ);
        int arrowWidth = 17;
        // Both lines are cut to mapSize - 22 px, at least 8, which fits inside the text column of
        // mapSize - 17 px.
        String name = minecraft.font.plainSubstrByWidth(
                waypoint.name(), Math.max(8, mapSize - arrowWidth - 5));
        Component navigation = Component.translatable(
                "hud.martialarts.cultivation_map.waypoint_guidance",
                WaypointHudNavigation.cardinalDirection(deltaX, deltaZ),
                WaypointHudNavigation.formatBearing(deltaX, deltaZ),
                WaypointHudNavigation.formatDistance(distance));
        String navigationText = minecraft.font.plainSubstrByWidth(
                navigation.getString(),
                Math.max(8, mapSize - arrowWidth - 5));

        graphics.fill(left - 2, guideTop - 2, left + mapSize + 2, guideTop + 20, 0xB80A1E19);
        CultivationMapRenderer.drawDirectionArrow(graphics, left + 9, guideTop + 9, deltaX, deltaZ,
                waypoint.color(), waypoint.death() ? 0xFFFFD6D1 : 0xFFFFFFFF, 5);
        int textLeft = left + arrowWidth;
        int textWidth = Math.max(1, mapSize - arrowWidth);
        int nameX = textLeft + (textWidth - minecraft.font.width(name)) / 2;
        graphics.text(minecraft.font, name, nameX, guideTop, waypoint.color(), true);
        int navigationX = textLeft + (textWidth - minecraft.font.width(navigationText)) / 2;
        graphics.text(minecraft.font, navigationText, navigationX, guideTop + 10, 0xFFF4E8B3, true);
    }

    /**
     * Squared distance avoids a square root and gives the same ordering as the true distance.
     */
    private static double waypointDistanceSquared(
            double playerX,
            double playerZ,
            CultivationMapPackets.Waypoint waypoint) {
        double dx = waypoint.x() - playerX;
        double dz = waypoint.z() - playerZ;
        return dx * dx + dz * dz;
    }

    /**
     * Unknown kinds fall back to the default colour; a null kind throws NullPointerException from
     * the string switch.
     */
    public static int markerColor(String kind) {
        return switch (kind) {
            case "spirit_mine" -> 0xFF92C5F2;
            case "small_world" -> 0xFF7EE08E;
            case "mineral" -> 0xFF72B9E8;
            case "void_passage" -> 0xFFD092FF;
            case "formation" -> 0xFF57E4B5;
            case "deployed" -> 0xFFFFB84A;
            case "personal" -> 0xFFF1DC8E;
            default -> 0xFFE9C867;
        };
    }
}
