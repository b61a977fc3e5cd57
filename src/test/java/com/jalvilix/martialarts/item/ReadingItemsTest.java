/*
 * Tests the readable items by using each stack through the Host harness on the shared player, then
 * checking that player's MartialData, the stack count, the captured messages or the client screen
 * that opened. Most tests start from freshPlayer, which resets martial data so state from earlier
 * tests does not leak in. Scrolls and the scripture are expected to be consumed only on success,
 * and every refusal is expected to leave the stack whole.
 */
package com.jalvilix.martialarts.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.AlchemistJournalScreen;
import com.jalvilix.martialarts.client.screen.ArtificerJournalScreen;
import com.jalvilix.martialarts.client.screen.CultivationGuideScreen;
import com.jalvilix.martialarts.client.screen.FormationGalleryScreen;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.Technique;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ReadingItemsTest {
    /**
     * Runs the reset command before reading the data, so the returned MartialData is the cleared
     * state of the same player that Host.use acts on. Tests can then edit it directly, as the
     * journal test does with pillsDiscovered.
     */
    private static MartialData freshPlayer() {
        Host.run("/martialarts reset");
        return MartialData.get(Host.player());
    }

    @Test
    void techniqueScrollTeachesATechniqueOfTheReadersStyle() {
        freshPlayer();
        Host.run("/martialarts style tiger");
        // Body 15 lifts the stat total high enough to reach Tiger Palm; the next test shows that
        // the starting total of 3 is below every tiger technique.
        Host.run("/martialarts stats set body 15");
        // A stack of two shows that a successful read takes exactly one scroll (2 becomes 1)
        // rather than the whole stack.
        ItemStack scroll = new ItemStack(ModItems.TECHNIQUE_SCROLL.get(), 2);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(scroll));
        assertTrue(MartialData.get(Host.player()).knows(Technique.TIGER_PALM));
        assertEquals(1, scroll.getCount());
    }

    @Test
    void techniqueScrollIsKeptWhenNothingCanBeLearned() {
        freshPlayer();
        ItemStack scroll = new ItemStack(ModItems.TECHNIQUE_SCROLL.get());
        // The three refusals are checked in order: no style, stats too low, nothing left to learn.
        // The count check at the end shows that none of them consumed the scroll.
        assertInstanceOf(InteractionResult.Fail.class, Host.use(scroll), "no style");
        Host.run("/martialarts style tiger");
        assertInstanceOf(InteractionResult.Fail.class, Host.use(scroll), "stat total 3 is below every tiger technique");
        // Body 120 removes the stat barrier, so after every technique is given, the only remaining
        // reason to fail is that all are already known.
        Host.run("/martialarts stats set body 120");
        Host.run("/martialarts technique give all");
        assertInstanceOf(InteractionResult.Fail.class, Host.use(scroll), "all known");
        assertEquals(1, scroll.getCount());
    }

    @Test
    void forbiddenScriptureInitiatesTheDemonicPath() {
        freshPlayer();
        // Comprehension 5 together with karma -10 prepares the reader; the next test shows a
        // distinct refusal for each missing condition.
        Host.run("/martialarts stats set comprehension 5");
        Host.run("/martialarts karma -10");
        ItemStack scripture = new ItemStack(ModItems.FORBIDDEN_BLOOD_SCRIPTURE.get());
        // Capture gathers the messages sent during the use, so the translation key of the outcome
        // can be checked.
        String out = Host.capture(() -> Host.use(scripture));
        assertEquals(MartialData.CultivationPath.DEMONIC, MartialData.get(Host.player()).cultivationPath);
        assertTrue(out.contains("message.martialarts.demonic_path_entered"), out);
        // The single-item stack is empty afterwards, so a successful reading consumes the
        // scripture.
        assertTrue(scripture.isEmpty());
    }

    @Test
    void forbiddenScriptureRefusesAnUnpreparedReaderAndIsKept() {
        freshPlayer();
        ItemStack scripture = new ItemStack(ModItems.FORBIDDEN_BLOOD_SCRIPTURE.get());
        // With default stats the comprehension check fails first; with comprehension 5 but without
        // the karma change the reader is unprepared; once the orthodox path is chosen the
        // scripture refuses for that reason instead.
        assertTrue(Host.capture(() -> Host.use(scripture)).contains("demonic_requires_comprehension"));
        Host.run("/martialarts stats set comprehension 5");
        assertTrue(Host.capture(() -> Host.use(scripture)).contains("demonic_rejects_unprepared"));
        Host.run("/martialarts cultivation path orthodox");
        assertTrue(Host.capture(() -> Host.use(scripture)).contains("demonic_path_already_chosen"));
        assertEquals(1, scripture.getCount());
    }

    @Test
    void formationManualOpensTheGallery() {
        freshPlayer();
        Host.use(new ItemStack(ModItems.FORMATION_MANUAL.get()));
        assertInstanceOf(FormationGalleryScreen.class, Minecraft.getInstance().gui.screen());
    }

    @Test
    void alchemistsJournalOpensTheJournalAndCoolsDown() {
        MartialData data = freshPlayer();
        // A discovered pill is added before the journal opens; only the screen type and the item
        // cooldown are asserted.
        data.pillsDiscovered.add("vigor_pill");
        ItemStack journal = new ItemStack(ModItems.ALCHEMISTS_JOURNAL.get());
        Host.use(journal);
        assertInstanceOf(AlchemistJournalScreen.class, Minecraft.getInstance().gui.screen());
        assertTrue(Host.player().getCooldowns().isOnCooldown(journal));
    }

    @Test
    void artificersPrimerOpensTheArtificerJournal() {
        freshPlayer();
        Host.use(new ItemStack(ModItems.ARTIFICERS_PRIMER.get()));
        assertInstanceOf(ArtificerJournalScreen.class, Minecraft.getInstance().gui.screen());
    }

    @Test
    void cultivationCodexOpensTheGuideButNotDuringItsCooldown() {
        ServerPlayer player = Host.player();
        ItemStack codex = new ItemStack(ModItems.CULTIVATION_CODEX.get());
        // A zero-tick cooldown is set before the first use, which the test expects to succeed and
        // open the guide.
        player.getCooldowns().addCooldown(codex, 0);
        // Clearing the screen first means the assertion below can only pass if this use opened the
        // guide.
        Minecraft.getInstance().gui.setScreen(null);
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(codex));
        assertInstanceOf(CultivationGuideScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);
        // The second use falls within the cooldown the first use started, so it returns PASS and
        // opens no guide.
        assertEquals(InteractionResult.PASS, Host.use(codex));
        assertFalse(Minecraft.getInstance().gui.screen() instanceof CultivationGuideScreen);
    }
}
