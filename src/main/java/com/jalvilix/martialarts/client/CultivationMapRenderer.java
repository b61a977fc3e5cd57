package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.network.CultivationMapPackets;
import com.jalvilix.martialarts.worldgen.map.CultivationMapTerrain;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared drawing for the minimap layer, the full map screen and the minimap settings preview:
 * terrain tiles, the player arrow, marker diamonds, death markers and edge arrows. Shapes are built
 * from filled rectangles.
 */
public final class CultivationMapRenderer {
    private static final int OUTLINE = 0xFF101613;

    private CultivationMapRenderer() {}

    /** Paints the target's rectangles: x, y, width, height, colour. */
    @FunctionalInterface
    private interface RectSink {
        void fill(int x, int y, int width, int height, int color);
    }

    /** Draws one chunk tile with its top-left corner at x, y and a side of size pixels. */
    public static void drawTerrainTile(GuiGraphicsExtractor graphics, CultivationMapPackets.Tile tile,
                                       int x, int y, int size) {
        paintTile(tile, x, y, size, (rx, ry, w, h, color) -> graphics.fill(rx, ry, rx + w, ry + h, color));
    }

    /** Paints one chunk tile into an image, the same way drawTerrainTile draws it. */
    public static void paintTerrainTile(NativeImage image, CultivationMapPackets.Tile tile, int x, int y, int size) {
        paintTile(tile, x, y, size, image::fillRect);
    }

    /**
     * A tile is split into the 4 x 4 surface samples the server took (index z * 4 + x), each tinted
     * from the chunk's biome colour. A tile from before samples were kept shows the biome colour
     * alone.
     */
    private static void paintTile(CultivationMapPackets.Tile tile, int x, int y, int size, RectSink sink) {
        int biomeColor = CultivationMapTerrain.displayBiomeColor(tile.color(), tile.biome());
        if (tile.samplesLow() == 0L && tile.samplesHigh() == 0L) {
            sink.fill(x, y, size, size, biomeColor);
            return;
        }
        int grid = CultivationMapTerrain.SUBDIVISIONS;
        for (int sampleZ = 0; sampleZ < grid; sampleZ++) {
            // Edges are computed from the tile side, so the cells always cover it exactly even when
            // size is not a multiple of 4.
            int top = y + sampleZ * size / grid;
            int bottom = y + (sampleZ + 1) * size / grid;
            for (int sampleX = 0; sampleX < grid; sampleX++) {
                int left = x + sampleX * size / grid;
                int right = x + (sampleX + 1) * size / grid;
                int color = CultivationMapTerrain.color(biomeColor, tile.sample(sampleZ * grid + sampleX));
                sink.fill(left, top, right - left, bottom - top, color);
            }
        }
    }

    /**
     * The player as an arrow pointing the way they face. Yaw 0 faces south, which is down on the
     * map, and 90 faces west.
     */
    public static void drawPlayerArrow(GuiGraphicsExtractor graphics, int centerX, int centerY, float yRot, int size) {
        double radians = Math.toRadians(yRot);
        double directionX = -Math.sin(radians);
        double directionZ = Math.cos(radians);
        fillArrow(graphics, centerX, centerY, directionX, directionZ, size + 1, OUTLINE);
        fillArrow(graphics, centerX, centerY, directionX, directionZ, size, 0xFFFFFFFF);
    }

    /** A diamond of the given radius, outlined in dark. */
    public static void drawDiamond(GuiGraphicsExtractor graphics, int x, int y, int color, int radius) {
        fillDiamond(graphics, x, y, radius + 1, OUTLINE);
        fillDiamond(graphics, x, y, radius, color);
    }

    /** A death waypoint: a dark square crossed by an X in the waypoint colour. */
    public static void drawDeathMarker(GuiGraphicsExtractor graphics, int x, int y, int color, int size) {
        graphics.fill(x - size - 1, y - size - 1, x + size + 2, y + size + 2, OUTLINE);
        for (int offset = -size; offset <= size; offset++) {
            graphics.fill(x + offset, y + offset, x + offset + 1, y + offset + 1, color);
            graphics.fill(x + offset, y - offset, x + offset + 1, y - offset + 1, color);
        }
    }

    /** An arrow at x, y pointing along the map offset dx, dz (z is down), filled over an outline. */
    public static void drawDirectionArrow(GuiGraphicsExtractor graphics, int x, int y, double dx, double dz,
                                          int color, int outlineColor, int size) {
        double length = Math.hypot(dx, dz);
        // With no offset there is no direction, so the arrow points north.
        double directionX = length < 1.0e-6 ? 0.0D : dx / length;
        double directionZ = length < 1.0e-6 ? -1.0D : dz / length;
        fillArrow(graphics, x, y, directionX, directionZ, size + 1, outlineColor);
        fillArrow(graphics, x, y, directionX, directionZ, size, color);
    }

    private static void fillDiamond(GuiGraphicsExtractor graphics, int x, int y, int radius, int color) {
        for (int row = -radius; row <= radius; row++) {
            int half = radius - Math.abs(row);
            graphics.fill(x - half, y + row, x + half + 1, y + row + 1, color);
        }
    }

    /**
     * A triangle with its tip size pixels ahead of the centre and its two back corners 0.6 size
     * behind and to each side, drawn pixel by pixel.
     */
    private static void fillArrow(GuiGraphicsExtractor graphics, int centerX, int centerY,
                                  double directionX, double directionZ, int size, int color) {
        double sideX = -directionZ;
        double sideZ = directionX;
        double tipX = directionX * size;
        double tipZ = directionZ * size;
        double leftX = -directionX * size * 0.6D + sideX * size * 0.6D;
        double leftZ = -directionZ * size * 0.6D + sideZ * size * 0.6D;
        double rightX = -directionX * size * 0.6D - sideX * size * 0.6D;
        double rightZ = -directionZ * size * 0.6D - sideZ * size * 0.6D;
        for (int py = -size; py <= size; py++) {
            for (int px = -size; px <= size; px++) {
                if (inside(px, py, tipX, tipZ, leftX, leftZ, rightX, rightZ)) {
                    graphics.fill(centerX + px, centerY + py, centerX + px + 1, centerY + py + 1, color);
                }
            }
        }
    }

    /** Whether a point lies in the triangle a, b, c (edges included), by the signs of three cross products. */
    private static boolean inside(double px, double py, double ax, double ay, double bx, double by,
                                  double cx, double cy) {
        double first = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
        double second = (cx - bx) * (py - by) - (cy - by) * (px - bx);
        double third = (ax - cx) * (py - cy) - (ay - cy) * (px - cx);
        boolean anyNegative = first < 0 || second < 0 || third < 0;
        boolean anyPositive = first > 0 || second > 0 || third > 0;
        return !(anyNegative && anyPositive);
    }
}
