// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND;
}
