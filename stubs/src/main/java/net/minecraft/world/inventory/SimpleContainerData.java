// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

public class SimpleContainerData implements ContainerData {
    private final int[] values;

    public SimpleContainerData(int count) {
        this.values = new int[count];
    }

    @Override
    public int get(int index) { return values[index]; }

    @Override
    public void set(int index, int value) { values[index] = value; }

    @Override
    public int getCount() { return values.length; }
}
