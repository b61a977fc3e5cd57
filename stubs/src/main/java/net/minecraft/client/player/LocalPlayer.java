// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.GameType;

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
}
