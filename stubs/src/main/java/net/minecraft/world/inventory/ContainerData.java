// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

/** Numbered int values a menu shows (progress bars and the like). */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
