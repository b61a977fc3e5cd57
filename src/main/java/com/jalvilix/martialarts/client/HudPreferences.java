package com.jalvilix.martialarts.client;

import java.util.Properties;

/**
 * The player's HUD settings: the layout profile and which parts of the bars are shown. They are
 * kept in martialarts-hud.properties in the game folder, read on first use and written on every
 * change, so a change applies at once and survives a restart.
 */
public final class HudPreferences {
    private static final String FILE_NAME = "martialarts-hud.properties";

    private static boolean loaded;
    private static HudProfile profile = HudProfile.TOP_LEFT;
    private static boolean showLabels = true;
    private static boolean showResourceValues = true;
    private static boolean showPower = true;

    private HudPreferences() {}

    public static HudProfile profile() {
        load();
        return profile;
    }

    public static void setProfile(HudProfile value) {
        load();
        profile = value;
        save();
    }

    public static boolean showLabels() {
        load();
        return showLabels;
    }

    public static void setShowLabels(boolean value) {
        load();
        showLabels = value;
        save();
    }

    public static boolean showResourceValues() {
        load();
        return showResourceValues;
    }

    public static void setShowResourceValues(boolean value) {
        load();
        showResourceValues = value;
        save();
    }

    public static boolean showPower() {
        load();
        return showPower;
    }

    public static void setShowPower(boolean value) {
        load();
        showPower = value;
        save();
    }

    /** Reads the file once; a missing entry or an unknown profile keeps the default. */
    private static void load() {
        if (loaded) return;
        loaded = true;
        Properties properties = ClientSettingsFile.read(FILE_NAME);
        for (HudProfile candidate : HudProfile.values()) {
            if (candidate.name().equals(properties.getProperty("profile"))) profile = candidate;
        }
        showLabels = ClientSettingsFile.flag(properties, "showLabels", showLabels);
        showResourceValues = ClientSettingsFile.flag(properties, "showResourceValues", showResourceValues);
        showPower = ClientSettingsFile.flag(properties, "showPower", showPower);
    }

    private static void save() {
        Properties properties = new Properties();
        properties.setProperty("profile", profile.name());
        properties.setProperty("showLabels", Boolean.toString(showLabels));
        properties.setProperty("showResourceValues", Boolean.toString(showResourceValues));
        properties.setProperty("showPower", Boolean.toString(showPower));
        ClientSettingsFile.write(FILE_NAME, properties, "Way of the Immortal HUD settings");
    }
}
