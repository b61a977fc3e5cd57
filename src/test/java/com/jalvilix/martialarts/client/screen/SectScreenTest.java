/*
 * Drives the sect ledger screen opened from a sect token: a member is invited by name, and a sect
 * quest is posted through its text fields. The static helpers leaveSect and foundSect are also
 * used by SectExchangeScreenTest. foundSect leaves any old sect, resets the player, registers the
 * foundation formation, supplies spirit essence, creates the sect by command and moves the issued
 * token to inventory slot 20. Typed text goes to the field clicked last, so each hint is clicked
 * before its value is typed.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.sect.SectData;
import com.jalvilix.martialarts.sect.SectQuestData;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class SectScreenTest {
    /** Leaves the player's sect, disbanding it when the player is its master. */
    static void leaveSect(ServerPlayer player) {
        SectData sects = SectData.get(Host.server());
        // A player in no sect is left untouched.
        sects.sectOf(player.getUUID()).ifPresent(sect -> {
            // The master's sect is disbanded rather than left; any other member just leaves.
            if (sect.masterId().equals(player.getUUID())) sects.disband(player.getUUID());
            else sects.leave(player.getUUID());
        });
    }

    /** Dev founds a new sect on a Sect Foundation at the core and returns the token it was issued, kept in slot 20. */
    static ItemStack foundSect(BlockPos core, String name) {
        ServerPlayer dev = Host.player();
        // Any sect the player already belongs to is left before a new one is created.
        leaveSect(dev);
        Host.run("/martialarts reset");
        Host.run("/martialarts cultivation realm 1");
        dev.getInventory().clearContent();
        // The player stands two and a half blocks east of the core, centered in the block on z.
        dev.teleportTo(core.getX() + 2.5, core.getY(), core.getZ() + 0.5);
        // The foundation formation is registered at the core directly rather than built from
        // blocks.
        FormationSites.formed(core, FormationType.SECT_FOUNDATION);
        // Spirit essence goes in as two stacks, 64 and 40, for 104 in all, before the sect
        // commands run.
        dev.getInventory().add(new ItemStack(ModItems.SPIRIT_ESSENCE.get(), 64));
        dev.getInventory().add(new ItemStack(ModItems.SPIRIT_ESSENCE.get(), 40));
        Host.run("/sect create " + name);
        Host.run("/sect contribute 20");
        // Every slot is searched; the first token found is moved to slot 20, and the same stack
        // object is returned.
        for (int slot = 0; slot < dev.getInventory().getContainerSize(); slot++) {
            ItemStack token = dev.getInventory().getItem(slot);
            if (token.is(ModItems.SECT_TOKEN.get())) {
                dev.getInventory().setItem(slot, ItemStack.EMPTY);
                dev.getInventory().setItem(20, token);
                return token;
            }
        }
        // Reaching here means no slot held a sect token after the commands ran.
        throw new AssertionError("no sect token was issued");
    }

    @Test
    void tokenOpensTheLedgerWhoseInviteAndPostFormsReachTheSect() {
        ServerPlayer wen = Host.otherPlayer("Wen");
        // Wen leaves any sect before the invitation is sent.
        leaveSect(wen);
        ItemStack token = foundSect(new BlockPos(3200, 64, 0), "Jade Reed");
        SectData sects = SectData.get(Host.server());
        // The sect id is read now for the quest count check at the end.
        UUID sect = sects.sectOf(Host.player().getUUID()).orElseThrow().id();

        Minecraft.getInstance().gui.setScreen(null);
        Host.use(token);
        assertInstanceOf(SectScreen.class, Minecraft.getInstance().gui.screen());
        Host.run("click screen.martialarts.sect.tab.members");
        // The typed name goes to the members tab's name field, which invite then reads.
        Host.run("type Wen");
        String out = Host.run("click screen.martialarts.sect.invite");
        assertEquals(1, sects.invitationsFor(wen.getUUID(), Host.level().getGameTime()).size(), out);

        Host.run("click screen.martialarts.sect.tab.quests");
        // Each hint click focuses a field before typing: target entity martialarts:spirit_boar,
        // count 2 and copper 0.
        Host.run("click screen.martialarts.sect.target_hint");
        Host.run("type martialarts:spirit_boar");
        Host.run("click screen.martialarts.sect.count_hint");
        Host.run("type 2");
        Host.run("click screen.martialarts.sect.copper_hint");
        Host.run("type 0");
        out = Host.run("click screen.martialarts.sect.post");
        // One quest on this sect shows the post reached SectQuestData.
        assertEquals(1, SectQuestData.get(Host.server()).sectQuestCount(sect), out);
    }
}
