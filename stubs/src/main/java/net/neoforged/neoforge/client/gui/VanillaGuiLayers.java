// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/** Names of the game's own HUD layers. */
public class VanillaGuiLayers {
    public static final Identifier PLAYER_HEALTH = Identifier.withDefaultNamespace("player_health");
    public static final Identifier ARMOR_LEVEL = Identifier.withDefaultNamespace("armor_level");
    public static final Identifier AIR_LEVEL = Identifier.withDefaultNamespace("air_level");
}
