// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core;

public interface Holder<T> {
    public static class Reference<T> {
    }
}
