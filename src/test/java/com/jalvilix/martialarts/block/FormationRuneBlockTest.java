/*
 * Checks how breaking runes of a void passage affects its registered endpoint. The player is given
 * every prerequisite and the required mastery, then registers the eye by using a formation compass
 * on it. A non-eye trace rune is broken first, and the endpoint must survive; breaking the eye
 * itself must then remove it.
 */
package com.jalvilix.martialarts.block;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.VoidPassageData;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class FormationRuneBlockTest {
    @Test
    void breakingTheEyeRuneOfARegisteredVoidPassageDropsItsEndpoint() {
        BlockPos eye = new BlockPos(4600, 64, 900);
        FormationSites.build(eye, FormationType.VOID_PASSAGE);
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        player.setShiftKeyDown(false);
        player.teleportTo(eye.getX() + 0.5, eye.getY(), eye.getZ() + 3.5);
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        // Learning each prerequisite and awarding exactly the required mastery prepare the player
        // so that the compass use can register the passage.
        FormationType.VOID_PASSAGE.prerequisites().forEach(type -> FormationSites.learn(knowledge, type));
        knowledge.awardPractice(FormationType.VOID_PASSAGE.requiredMastery());
        Host.capture(() -> Host.useOn(new ItemStack(ModItems.FORMATION_COMPASS.get()), eye));
        VoidPassageData passages = VoidPassageData.get(Host.server());
        assertNotNull(passages.endpointAt(Host.level(), eye));
        // The first node position that differs from the eye gives a trace rune instead of the eye
        // itself.
        BlockPos trace = FormationType.VOID_PASSAGE.nodes().stream().map(node -> node.at(eye))
                .filter(pos -> !pos.equals(eye)).findFirst().orElseThrow();
        // The trace must count as stabilized before it is broken, so the check that follows
        // concerns a stabilized trace.
        assertTrue(FormationRuneBlock.isStabilizedTrace(Host.level(), trace, Host.level().getBlockState(trace)));
        // Passing false makes destroyBlock drop no items, and the player is given as the breaker.
        Host.level().destroyBlock(trace, false, player);
        assertNotNull(passages.endpointAt(Host.level(), eye), "a broken pattern keeps its address for repair");
        Host.level().destroyBlock(eye, false, player);
        assertNull(passages.endpointAt(Host.level(), eye));
    }
}
