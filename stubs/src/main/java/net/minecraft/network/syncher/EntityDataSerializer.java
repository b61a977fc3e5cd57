// Stand-in for the Minecraft host (not served here): the type of a synced value.
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
    EntityDataSerializer() {
    }
}
