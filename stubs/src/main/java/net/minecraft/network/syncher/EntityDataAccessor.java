// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

/** The key of one synced value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
