/*
 * Checks which demonic cultivators talk to the player. An acolyte of the default rank passes on
 * the click; an elder refuses a player on the default path and opens the teaching dialog once the
 * path is DEMONIC. The closing reset puts the player's path back for later tests.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.MasterDialogScreen;
import com.jalvilix.martialarts.core.MartialData;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class DemonicCultivatorEntityTest {
    @Test
    void elderTeachesOnlyDemonicStudentsAndAcolytesDoNotTalk() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(5040, 64, 5012);
        DemonicCultivatorEntity acolyte = Host.spawn(ModEntities.DEMONIC_CULTIVATOR, 5040, 64, 5010);
        // PASS means the acolyte does not handle the click at all, so no dialog or message
        // follows.
        assertEquals(InteractionResult.PASS, Host.interact(acolyte, ItemStack.EMPTY));

        DemonicCultivatorEntity elder = Host.spawn(ModEntities.DEMONIC_CULTIVATOR, 5042, 64, 5010);
        // Only the ELDER rank teaches, so this second spawn must have its rank raised before it is
        // clicked.
        elder.setRank(DemonicCultivatorEntity.Rank.ELDER);
        String out = Host.capture(() -> Host.interact(elder, ItemStack.EMPTY));
        assertTrue(out.contains("message.martialarts.demonic_cultivator_rejects"), out);

        // The path is changed directly in the player's data; the closing reset undoes it.
        MartialData.get(Host.player()).cultivationPath = MartialData.CultivationPath.DEMONIC;
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(elder, ItemStack.EMPTY);
        assertInstanceOf(MasterDialogScreen.class, Minecraft.getInstance().gui.screen());
        Host.run("/martialarts reset");
        acolyte.discard();
        elder.discard();
    }
}
