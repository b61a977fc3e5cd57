/*
 * Runs the Starfold mother compass flow through simulated clicks: Dev, granted the compass, issues
 * a Returning Star talisman and hands it to Ana, who opens it and consents, after which Dev
 * travels to her. The compass is used and a tick run before each click, so its menu is open when
 * the click by label arrives. Both players stand on stone pads 40 blocks apart. Dev's artifacts
 * are invalidated at the start and at the end, so the compass grant neither fails nor lingers.
 */
package com.jalvilix.martialarts.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class StarfoldServiceTest {
    private static final BlockPos MOTHER_SIDE = new BlockPos(2970, 64, 300);
    private static final BlockPos BEARER_SIDE = new BlockPos(2970, 64, 340);

    @Test
    void motherIssuesAReturningStarAndTravelsToItsConsentingBearer() {
        ServerPlayer dev = Host.player();
        ServerPlayer ana = Host.otherPlayer("Ana");
        Host.run("/martialarts reset");
        Host.run("/martialarts cultivation realm 1");
        LegendaryArtifactServiceTest.withoutArtifacts(dev);
        ana.getInventory().clearContent();
        standOn(dev, MOTHER_SIDE);
        standOn(ana, BEARER_SIDE);
        LegendaryArtifactService.grant(dev, LegendaryArtifactTypes.STARFOLD_MOTHER_COMPASS);
        ItemStack mother = LegendaryArtifactService.findCanonicalCarried(dev, LegendaryArtifactTypes.STARFOLD_MOTHER_COMPASS)
                .orElseThrow().stack();
        // A high spirit stone and four carved jade go into backpack slots, and issuing one star
        // uses all four jade, as the next assertion checks.
        dev.getInventory().setItem(20, new ItemStack(ModItems.SPIRIT_STONE_HIGH.get()));
        dev.getInventory().setItem(21, new ItemStack(ModItems.CARVED_JADE_ITEM.get(), 4));

        Host.use(mother);
        Host.run("tick 1");
        Host.run("click Issue Returning Star 1");
        assertEquals(0, dev.getInventory().countItem(ModItems.CARVED_JADE_ITEM.get()));
        assertEquals(1, dev.getInventory().countItem(ModItems.RETURNING_STAR_TALISMAN.get()));
        // The talisman's slot is found by scanning, and removeItemNoUpdate takes it out of Dev's
        // inventory so that the same stack can be placed in Ana's.
        int slot = 0;
        while (!dev.getInventory().getItem(slot).is(ModItems.RETURNING_STAR_TALISMAN.get())) slot++;
        ItemStack talisman = dev.getInventory().removeItemNoUpdate(slot);
        ana.getInventory().setItem(0, talisman);
        assertTrue(StarfoldService.openChild(ana, talisman));
        // Consent is written straight into the saved Starfold data for the talisman's identity and
        // Ana, and the travel below relies on it.
        StarfoldData.get(Host.server()).setConsent(StarfoldChildIdentity.read(talisman).identity().orElseThrow(), ana.getUUID(), true);

        Host.use(mother);
        Host.run("tick 1");
        Host.run("click Travel to Ana");
        // After 61 ticks the travel must be done, with Dev within 4 blocks of Ana.
        Host.run("tick 61");
        assertTrue(dev.distanceTo(ana) < 4.0F, "Dev at " + dev.position());
        LegendaryArtifactServiceTest.withoutArtifacts(dev);
    }

    private static void standOn(ServerPlayer player, BlockPos pos) {
        // Lays a 7 by 7 stone floor one block below pos, centred on it.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) Host.level().setBlockAndUpdate(pos.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
        }
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}
