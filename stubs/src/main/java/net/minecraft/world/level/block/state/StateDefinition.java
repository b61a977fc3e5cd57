// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, S> {
    }
}
