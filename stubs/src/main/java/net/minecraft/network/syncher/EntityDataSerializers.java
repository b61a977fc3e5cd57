// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>();
}
