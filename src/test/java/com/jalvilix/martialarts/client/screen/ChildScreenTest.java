/*
 * Checks that the child's dialog buttons change the spawned child entity. The test renames the
 * child, flips its follow state and teaches it the player's current style. Each action starts with
 * a fresh interaction to reopen the dialog before its button is clicked.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ChildEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ChildScreenTest {
    @Test
    void renameFollowAndTeachStyleReachTheChild() {
        Host.run("/martialarts reset");
        // The style chosen here is the one the teach button is expected to pass on, so the child
        // ends up with CRANE.
        Host.run("/martialarts style crane");
        // The player stands two blocks from the child so that it can be reached with the
        // interactions below.
        Host.player().teleportTo(3070, 64, 2);
        ChildEntity child = Host.spawn(ModEntities.CHILD, 3070, 64, 0);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(child, ItemStack.EMPTY);
        Host.run("type Mei Ling");
        Host.run("click dialog.martialarts.child_rename");
        assertEquals("Mei Ling", child.getCustomName().getString());
        // The follow state is read first and the opposite button is clicked, so the test works
        // whatever state the child spawned in.
        boolean following = child.isFollowing();
        Host.interact(child, ItemStack.EMPTY);
        Host.run("click " + (following ? "dialog.martialarts.child_stay" : "dialog.martialarts.child_follow"));
        assertEquals(!following, child.isFollowing());
        Host.interact(child, ItemStack.EMPTY);
        String out = Host.run("click dialog.martialarts.child_teach_style");
        assertTrue(out.contains("message.martialarts.child_taught_style"), out);
        assertEquals(com.jalvilix.martialarts.core.FightingStyle.CRANE, child.getStyle());
        child.discard();
    }
}
