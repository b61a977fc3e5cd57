// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core.component;

/** The key of one kind of item component; an ItemStack maps these keys to values. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
