// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.gui.widget;

import net.minecraft.client.gui.components.Button;

public class ModsButton extends Button {
}
