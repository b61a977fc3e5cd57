// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import net.minecraft.network.protocol.PacketFlow;

/** One end of a network link; the stand-in's has no channel of its own. */
public class Connection {
    public Connection(PacketFlow receiving) {
    }

    public Channel channel() { return null; }

    public boolean isConnected() {
        Channel channel = channel();
        return channel != null && channel.isOpen();
    }
}
