// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

/** One block of a path and what kind of ground it is. */
public class Node {
    public final int x;
    public final int y;
    public final int z;
    public PathType type;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
