// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ClientInformation;
import net.neoforged.neoforge.network.connection.ConnectionType;

/** What a login hands on to the play listener. */
public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation,
        boolean transferred, ConnectionType connectionType) {
}
