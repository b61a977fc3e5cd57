/*
 * Checks formations projected from a portable disc. A projected ward gives its owner Resistance
 * and stops once a block fills its centre. A projection also ends the moment its owner dies,
 * without waiting for a tick.
 */
package com.jalvilix.martialarts.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class DeployedFormationEventsTest {
    /**
     * The player deploys a charged disc of the type, inscribed at a core of their own at x, on a
     * stone block 20 blocks east of the core, standing three blocks south of it; returns the centre.
     */
    private static BlockPos deployed(ServerPlayer owner, int x, FormationType type) {
        BlockPos core = new BlockPos(x, 64, 900);
        ItemStack disc = FormationSites.chargedDisc(owner, core, type);
        BlockPos ground = core.offset(20, -1, 0);
        Host.level().setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        owner.teleportTo(Host.level(), ground.getX() + 0.5, 64, ground.getZ() + 3.5, Set.of(), 0, 0, false);
        // SUCCESS_SERVER shows the disc use was accepted; any other result fails the helper before
        // a test relies on the projection.
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(owner, disc, ground));
        return ground.above();
    }

    @Test
    void aProjectedWardShieldsItsOwnerEachSecondUntilItsCentreIsBlocked() {
        ServerPlayer warden = Host.otherPlayer("F3Warden");
        BlockPos centre = deployed(warden, 7300, FormationType.EIGHT_GATE_WARD);
        // Twenty ticks is one second, long enough for the ward to have applied its effect at least
        // once.
        Host.run("tick 20");
        assertTrue(warden.hasEffect(MobEffects.RESISTANCE));
        // Filling the centre block with stone is what ends the projection: one tick later the
        // owner has no active formation.
        Host.level().setBlockAndUpdate(centre, Blocks.STONE.defaultBlockState());
        Host.run("tick 1");
        assertTrue(DeployedFormationService.active(Host.server(), warden.getUUID()).isEmpty());
    }

    @Test
    void theOwnersDeathCollapsesTheProjectionAtOnce() {
        ServerPlayer fallen = Host.otherPlayer("F3Fallen");
        deployed(fallen, 7400, FormationType.SPIRIT_GATHERING);
        assertTrue(DeployedFormationService.active(Host.server(), fallen.getUUID()).isPresent());
        // The generic kill damage of 100000 outweighs any health. The projection is already gone
        // with no tick run in between, so the collapse happens while the death is handled.
        fallen.hurtServer(Host.level(), Host.level().damageSources().genericKill(), 100000.0F);
        assertTrue(DeployedFormationService.active(Host.server(), fallen.getUUID()).isEmpty());
        Host.server().getPlayerList().respawn(fallen);
    }
}
