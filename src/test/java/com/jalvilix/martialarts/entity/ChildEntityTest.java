/*
 * Drives the child entity through item hand-over, the empty-hand dialog, refusal by a non-owner,
 * and following a parent across levels. The first test spawns one child and changes its owner
 * partway through. The second test sends a helper player into the cabin level and then returns
 * them to the overworld, so later tests find that player where they expect.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.artifact.CloudPalaceCabinService;
import com.jalvilix.martialarts.client.screen.ChildScreen;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ChildEntityTest {
    @Test
    void heldItemIsEquippedEmptyHandOpensTheDialogAndOthersAreTurnedAway() {
        Host.run("/martialarts reset");
        // The child starts with no owner set by the test, so the reset player is allowed to hand
        // it items and open its dialog.
        ChildEntity child = Host.spawn(ModEntities.CHILD, 5100, 64, 5010);
        ItemStack swords = new ItemStack(Items.IRON_SWORD, 2);
        String out = Host.capture(() -> Host.interact(child, swords));
        assertTrue(out.contains("message.martialarts.child_equipped"), out);
        // Of the two swords held, exactly one goes to the child's main hand and the other stays in
        // the stack.
        assertEquals(1, swords.getCount());
        assertTrue(child.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.IRON_SWORD));

        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(child, ItemStack.EMPTY);
        assertInstanceOf(ChildScreen.class, Minecraft.getInstance().gui.screen());

        // A random owner makes the host player a stranger, so the same empty-hand click now gives
        // the refusal message.
        child.setOwner(UUID.randomUUID());
        out = Host.capture(() -> Host.interact(child, ItemStack.EMPTY));
        assertTrue(out.contains("dialog.martialarts.child_not_yours"), out);
        child.discard();
    }

    @Test
    void aFollowingChildStaysInItsLevelWhenTheParentLeavesIt() {
        ServerPlayer parent = Host.otherPlayer("ChildParent");
        parent.teleportTo(5100, 64, 5060);
        ChildEntity child = Host.spawn(ModEntities.CHILD, 5110, 64, 5060);
        child.setOwner(parent.getUUID());
        child.setFollowing(true);
        // Two ticks let the child take up following while the parent is still in the same level.
        Host.run("tick 2");
        parent.teleportTo(Host.server().getLevel(CloudPalaceCabinService.CABIN_LEVEL), 5200, 64, 5060, Set.of(), 0, 0, false);
        Host.run("tick 20");
        // After 20 ticks the child must still be more than 24 blocks from the parent's new
        // coordinates, so it has not crossed into the cabin level.
        assertTrue(child.position().distanceTo(new Vec3(5200, 64, 5060)) > 24.0D, child.position().toString());
        parent.teleportTo(Host.server().overworld(), 5100, 64, 5060, Set.of(), 0, 0, false);
        child.discard();
    }
}
