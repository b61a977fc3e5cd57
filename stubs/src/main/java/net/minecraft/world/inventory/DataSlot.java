// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

/** One int value of a menu. */
public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);

    /** A value held by the slot itself. */
    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() { return value; }

            @Override
            public void set(int value) { this.value = value; }
        };
    }

    static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override
            public int get() { return data.get(index); }

            @Override
            public void set(int value) { data.set(index, value); }
        };
    }
}
