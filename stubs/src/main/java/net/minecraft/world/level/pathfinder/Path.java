// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final boolean canReach;

    Path(List<Node> nodes, boolean canReach) {
        this.nodes = List.copyOf(nodes);
        this.canReach = canReach;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public BlockPos getNodePos(int index) {
        Node node = nodes.get(index);
        return new BlockPos(node.x, node.y, node.z);
    }

    public boolean canReach() {
        return canReach;
    }
}
