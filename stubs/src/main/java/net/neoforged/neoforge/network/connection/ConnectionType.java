// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    OTHER;
}
