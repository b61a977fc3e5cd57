// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;

/** The player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    /** The stand-in client always plays in survival. */
    @Override
    public GameType gameMode() {
        return GameType.SURVIVAL;
    }

    /** The server player's open menu closes, as the game's packet would have it, then the screen. */
    @Override
    public void closeContainer() {
        PacketDistributor.connectedClient().closeContainer();
        Minecraft.getInstance().gui.setScreen(null);
    }
}
