package com.jalvilix.martialarts.client;

import java.util.Locale;
import java.util.Properties;

/**
 * The player's minimap settings: whether and how large it is drawn, where it sits, which markers
 * it shows, and whether a death leaves a waypoint. They are kept in
 * martialarts-minimap.properties in the game folder; toggles are written at once, the position
 * only when a drag ends (or on save).
 */
public final class CultivationMapPreferences {
    private static final String FILE_NAME = "martialarts-minimap.properties";
    /** The minimap spans 13 chunks, its centre chunk and 6 on each side. */
    private static final int CELLS = 13;
    /** Gap kept between the map and the screen edge, and the room kept below it for its footer. */
    private static final int INSET = 6;
    private static final int FOOTER = 26;
    /** The default place is the top-right corner. */
    private static final double DEFAULT_X = 1.0D;
    private static final double DEFAULT_Y = 0.0D;

    /** Minimap sizes by pixels per chunk. */
    public enum MinimapSize {
        SMALL(6),
        MEDIUM(8),
        LARGE(10);

        private final int cellSize;

        MinimapSize(int cellSize) {
            this.cellSize = cellSize;
        }

        public int cellSize() {
            return cellSize;
        }

        public int mapSize() {
            return cellSize * CELLS;
        }

        public String translationKey() {
            return "screen.martialarts.cultivation_map.settings.size." + name().toLowerCase(Locale.ROOT);
        }
    }

    private static boolean loaded;
    private static boolean minimapVisible = true;
    private static MinimapSize minimapSize = MinimapSize.MEDIUM;
    private static double positionX = DEFAULT_X;
    private static double positionY = DEFAULT_Y;
    private static boolean showCoordinates = true;
    private static boolean showWaypointMarkers = true;
    private static boolean showDeathMarkers = true;
    private static boolean createDeathWaypoints = true;

    private CultivationMapPreferences() {}

    public static boolean minimapVisible() {
        load();
        return minimapVisible;
    }

    public static void setMinimapVisible(boolean value) {
        load();
        minimapVisible = value;
        save();
    }

    public static MinimapSize minimapSize() {
        load();
        return minimapSize;
    }

    /** Small, medium, large, then small again. */
    public static void cycleMinimapSize() {
        load();
        MinimapSize[] sizes = MinimapSize.values();
        minimapSize = sizes[(minimapSize.ordinal() + 1) % sizes.length];
        save();
    }

    /** Share of the free width left of the map, 0 (left edge) to 1 (right edge). */
    public static double positionX() {
        load();
        return positionX;
    }

    /** Share of the free height above the map, 0 (top) to 1 (bottom). */
    public static double positionY() {
        load();
        return positionY;
    }

    /** Moves the map; shares outside 0..1 are clamped. The file is written only when persist is set. */
    public static void setPosition(double x, double y, boolean persist) {
        load();
        positionX = clampShare(x);
        positionY = clampShare(y);
        if (persist) save();
    }

    public static void resetPosition() {
        setPosition(DEFAULT_X, DEFAULT_Y, true);
    }

    /** Left edge of a map this wide on a screen this wide, from the stored share. */
    public static int minimapLeft(int screenWidth, int mapSize) {
        int available = Math.max(0, screenWidth - INSET * 2 - mapSize);
        return INSET + (int) Math.round(positionX() * available);
    }

    /** Top edge of a map this tall on a screen this tall, leaving room for the footer below. */
    public static int minimapTop(int screenHeight, int mapSize) {
        int available = Math.max(0, screenHeight - INSET * 2 - mapSize - FOOTER);
        return INSET + (int) Math.round(positionY() * available);
    }

    public static boolean showCoordinates() {
        load();
        return showCoordinates;
    }

    public static void setShowCoordinates(boolean value) {
        load();
        showCoordinates = value;
        save();
    }

    public static boolean showWaypointMarkers() {
        load();
        return showWaypointMarkers;
    }

    public static void setShowWaypointMarkers(boolean value) {
        load();
        showWaypointMarkers = value;
        save();
    }

    public static boolean showDeathMarkers() {
        load();
        return showDeathMarkers;
    }

    public static void setShowDeathMarkers(boolean value) {
        load();
        showDeathMarkers = value;
        save();
    }

    public static boolean createDeathWaypoints() {
        load();
        return createDeathWaypoints;
    }

    public static void setCreateDeathWaypoints(boolean value) {
        load();
        createDeathWaypoints = value;
        save();
    }

    public static void save() {
        load();
        Properties properties = new Properties();
        properties.setProperty("minimapVisible", Boolean.toString(minimapVisible));
        properties.setProperty("minimapSize", minimapSize.name());
        properties.setProperty("positionX", Double.toString(positionX));
        properties.setProperty("positionY", Double.toString(positionY));
        properties.setProperty("showCoordinates", Boolean.toString(showCoordinates));
        properties.setProperty("showWaypointMarkers", Boolean.toString(showWaypointMarkers));
        properties.setProperty("showDeathMarkers", Boolean.toString(showDeathMarkers));
        properties.setProperty("createDeathWaypoints", Boolean.toString(createDeathWaypoints));
        ClientSettingsFile.write(FILE_NAME, properties, "Way of the Immortal minimap settings");
    }

    /** Reads the file once; a missing or unreadable entry keeps the default. */
    private static void load() {
        if (loaded) return;
        loaded = true;
        Properties properties = ClientSettingsFile.read(FILE_NAME);
        minimapVisible = ClientSettingsFile.flag(properties, "minimapVisible", minimapVisible);
        for (MinimapSize size : MinimapSize.values()) {
            if (size.name().equals(properties.getProperty("minimapSize"))) minimapSize = size;
        }
        positionX = clampShare(share(properties, "positionX", positionX));
        positionY = clampShare(share(properties, "positionY", positionY));
        showCoordinates = ClientSettingsFile.flag(properties, "showCoordinates", showCoordinates);
        showWaypointMarkers = ClientSettingsFile.flag(properties, "showWaypointMarkers", showWaypointMarkers);
        showDeathMarkers = ClientSettingsFile.flag(properties, "showDeathMarkers", showDeathMarkers);
        createDeathWaypoints = ClientSettingsFile.flag(properties, "createDeathWaypoints", createDeathWaypoints);
    }

    private static double share(Properties properties, String key, double fallback) {
        try {
            return Double.parseDouble(properties.getProperty(key, Double.toString(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** NaN falls back to 0. */
    private static double clampShare(double value) {
        return Double.isNaN(value) ? 0.0D : Math.max(0.0D, Math.min(1.0D, value));
    }
}
