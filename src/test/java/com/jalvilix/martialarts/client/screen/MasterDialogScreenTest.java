/*
 * Exercises the grandmaster's dialog: buying its style and then a training method with coins, and
 * drawing the coins the player carries. Each purchase reopens the dialog by interacting with the
 * teacher and then refills coins. The second test renders the open screen through Host.drawn and
 * searches the recorded text for the coin label.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.entity.GrandmasterEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class MasterDialogScreenTest {
    @Test
    void choicesTeachTheStyleAndAMethodForTheirPrice() {
        Host.run("/martialarts reset");
        Host.run("/martialarts stats set body 60");
        Host.player().teleportTo(3020, 64, 2);
        GrandmasterEntity teacher = Host.spawn(ModEntities.GRANDMASTER, 3020, 64, 0);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(teacher, ItemStack.EMPTY);
        Host.run("/martialarts coins 1000000");
        assertInstanceOf(MasterDialogScreen.class, Minecraft.getInstance().gui.screen());
        // Coins are read after the top-up, so any drop below this count shows the style was paid
        // for.
        int coins = Wallet.count(Host.player());
        String out = Host.run("click dialog.martialarts.learn_style*");
        MartialData data = MartialData.get(Host.player());
        // The click output is the failure message, so a refusal is shown in the report.
        assertTrue(data.knowsStyle(teacher.getStyle()), out);
        assertTrue(Wallet.count(Host.player()) < coins);
        Host.interact(teacher, ItemStack.EMPTY);
        Host.run("/martialarts coins 1000000");
        // The learn_method button is reached through the training choice, so training is clicked
        // first.
        Host.run("click dialog.martialarts.training");
        out = Host.run("click dialog.martialarts.learn_method*");
        assertFalse(data.methods.isEmpty(), out);
        teacher.discard();
    }

    @Test
    void theDialogShowsTheCoinsThePlayerCarries() {
        Host.freshPlayer().teleportTo(3030, 64, 2);
        Host.run("/martialarts coins 55");
        GrandmasterEntity teacher = Host.spawn(ModEntities.GRANDMASTER, 3030, 64, 0);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(teacher, ItemStack.EMPTY);
        // Rendering records drawn text with translation keys and their arguments in parentheses,
        // which is the form the assertion below searches for.
        String drawn = Host.drawn(g -> Minecraft.getInstance().gui.screen().extractRenderState(g, 0, 0, 0));
        // The teacher is discarded before the assertion so a failure does not leave it in the
        // world.
        teacher.discard();
        assertTrue(drawn.contains("screen.martialarts.coins(" + Wallet.format(55) + ")"), drawn);
    }
}
