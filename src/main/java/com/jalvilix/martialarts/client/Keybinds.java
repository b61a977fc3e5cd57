package com.jalvilix.martialarts.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's key bindings, all in one category. ClientSetup registers them and ClientEvents polls
 * them each client tick. The defaults avoid the keys the game itself binds.
 */
public final class Keybinds {
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("martialarts", "martialarts"));

    public static final KeyMapping OPEN_MENU = key("open_menu", GLFW.GLFW_KEY_K);
    public static final KeyMapping AURA = key("aura", GLFW.GLFW_KEY_R);
    public static final KeyMapping LOCK_ON = key("lock_on", GLFW.GLFW_KEY_V);
    public static final KeyMapping QI_INSPECTION = key("qi_inspection", GLFW.GLFW_KEY_I);
    public static final KeyMapping OPEN_BACKPACK = key("open_backpack", GLFW.GLFW_KEY_B);
    public static final KeyMapping AIR_STEP = key("air_step", GLFW.GLFW_KEY_G);
    public static final KeyMapping SWITCH_STYLE = key("switch_style", GLFW.GLFW_KEY_Y);
    public static final KeyMapping MEDITATE = key("meditate", GLFW.GLFW_KEY_N);
    public static final KeyMapping OPEN_MAP = key("open_map", GLFW.GLFW_KEY_M);
    public static final KeyMapping MERIDIAN_HARVEST = key("meridian_harvest", GLFW.GLFW_KEY_H);

    /** Slot i is named technique_(i + 1), matching the numbers the menu shows. */
    public static final KeyMapping[] TECHNIQUE_SLOTS = {
            key("technique_1", GLFW.GLFW_KEY_Z),
            key("technique_2", GLFW.GLFW_KEY_J),
            key("technique_3", GLFW.GLFW_KEY_U),
            key("technique_4", GLFW.GLFW_KEY_O)
    };

    private Keybinds() {}

    private static KeyMapping key(String name, int defaultKey) {
        return new KeyMapping("key.martialarts." + name, defaultKey, CATEGORY);
    }
}
