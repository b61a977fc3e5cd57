// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
}
