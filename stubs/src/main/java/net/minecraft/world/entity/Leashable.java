// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.List;

public interface Leashable {
    boolean isLeashed();

    /** The entities leashed to the given one; leads are not modelled, so there are none. */
    static List<Leashable> leashableLeashedTo(Entity entity) {
        return List.of();
    }
}
