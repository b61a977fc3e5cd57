// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen;

/** A fixed y level. */
public class VerticalAnchor {
    private final int y;

    private VerticalAnchor(int y) {
        this.y = y;
    }

    public static VerticalAnchor absolute(int y) {
        return new VerticalAnchor(y);
    }

    @Override
    public String toString() {
        return "absolute " + y;
    }
}
