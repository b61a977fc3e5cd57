// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;

import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile gameProfile) {
        super(level.getServer(), level, gameProfile, ClientInformation.createDefault());
    }
}
