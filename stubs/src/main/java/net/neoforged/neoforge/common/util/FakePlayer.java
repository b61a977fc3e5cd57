// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
}
