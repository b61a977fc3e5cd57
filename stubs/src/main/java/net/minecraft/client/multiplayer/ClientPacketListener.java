// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

/** The client's connection to a server; payloads travel through ClientPacketDistributor. */
public class ClientPacketListener {
}
