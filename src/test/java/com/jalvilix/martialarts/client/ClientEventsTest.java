/*
 * Drives the client side of the mod inside the host: key bindings, tooltips and client state. It
 * then checks which screen opened, what reply text appeared, or how server-side MartialData
 * changed. freshCharacter resets the player, places it at x 3000, closes any screen, clears
 * feedback, gives it a gender and syncs it. press then simulates one key press and returns the
 * output of the following four ticks. Client state such as screens, lock-on, qi inspection and map
 * waypoints persists across tests, so tests compare against values read beforehand or reset the
 * state first.
 */
package com.jalvilix.martialarts.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.BackpackScreen;
import com.jalvilix.martialarts.client.screen.CharacterCreationScreen;
import com.jalvilix.martialarts.client.screen.CultivationMapScreen;
import com.jalvilix.martialarts.client.screen.MartialArtsMenuScreen;
import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.AirStepState;
import com.jalvilix.martialarts.core.Cultivation;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.ImmortalTechnique;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.SpiritualRainTechnique;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import org.junit.jupiter.api.Test;

class ClientEventsTest {
    /**
     * The client instance running next to the host server. Screen checks read MC.gui.screen().
     */
    private static final Minecraft MC = Minecraft.getInstance();

    /** A fresh character standing on a block at x = 3000 with no screen open. */
    private static MartialData freshCharacter() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        player.teleportTo(3000.5, 64, 0.5);
        Host.level().setBlockAndUpdate(new BlockPos(3000, 63, 0), Blocks.STONE.defaultBlockState());
        // Closes any screen left by an earlier test, so it cannot stand in for the screen a key is
        // expected to open.
        MC.gui.setScreen(null);
        PlayerFeedback.clear(player);
        MartialData data = MartialData.get(player);
        // A non-empty gender counts as an existing character, so the menu key opens the main menu.
        // The sync pushes the change to the client.
        data.gender = "MALE";
        MartialData.sync(player);
        return data;
    }

    /** Presses the key for one client tick; the reply shows within the feedback floor of 4 ticks. */
    private static String press(String key) {
        return Host.capture(() -> {
            Host.run("key key.martialarts." + key);
            Host.run("tick 4");
        });
    }

    @Test
    void openMenuKeyOpensCharacterCreationUntilACharacterExistsThenTheMenu() {
        MartialData data = freshCharacter();
        // With the gender cleared and synced, the menu key must open character creation. After a
        // gender is set, it opens the main menu.
        data.gender = "";
        MartialData.sync(Host.player());
        press("open_menu");
        assertInstanceOf(CharacterCreationScreen.class, MC.gui.screen());
        data.gender = "FEMALE";
        MartialData.sync(Host.player());
        press("open_menu");
        assertInstanceOf(MartialArtsMenuScreen.class, MC.gui.screen());
    }

    @Test
    void openMapKeyOpensTheCultivationMap() {
        freshCharacter();
        press("open_map");
        assertInstanceOf(CultivationMapScreen.class, MC.gui.screen());
    }

    @Test
    void techniqueSlotKeysUseTheAssignedTechnique() {
        MartialData data = freshCharacter();
        Host.run("/martialarts style tiger");
        Host.run("/martialarts technique give tiger_palm");
        // Slot keys are numbered from 1. technique_2 uses slot index 1, which holds the tiger
        // palm, and starts its cooldown. technique_1 hits the emptied slot 0.
        data.assignSlot(0, null);
        data.assignSlot(1, Technique.TIGER_PALM);
        String out = press("technique_2");
        assertTrue(out.contains("message.martialarts.technique_used"), out);
        assertTrue(data.cooldownUntil.containsKey(Technique.TIGER_PALM));
        out = press("technique_1");
        assertTrue(out.contains("message.martialarts.no_technique"), out);
    }

    @Test
    void spiritualRainSlotKeepsChannellingWhileHeldAndLapsesOnRelease() {
        MartialData data = freshCharacter();
        Host.run("/martialarts cultivation learn");
        Host.run("/martialarts insight give spiritual_rain");
        data.assignImmortalSlot(0, ImmortalTechnique.SPIRITUAL_RAIN);
        MartialData.sync(Host.player());
        // Holds the first slot key as a raw key state. Channelling must persist through 20 held
        // ticks and lapse within 13 ticks of release.
        Keybinds.TECHNIQUE_SLOTS[0].setDown(true);
        Host.run("tick 20");
        assertTrue(SpiritualRainTechnique.isChanneling(Host.player(), data));
        Keybinds.TECHNIQUE_SLOTS[0].setDown(false);
        Host.run("tick 13");
        assertFalse(SpiritualRainTechnique.isChanneling(Host.player(), data));
    }

    @Test
    void auraKeyTapTogglesAndHoldReleasesABurst() {
        MartialData data = freshCharacter();
        // A short press toggles the aura on. The later key command, given 13, is the hold: the
        // aura is still on afterward and energy reads 80.
        press("aura");
        assertTrue(data.auraOn);
        Host.run("tick 5");
        Host.run("key key.martialarts.aura 13");
        assertTrue(data.auraOn);
        assertEquals(80, data.energy);
    }

    @Test
    void tooltipShowsTheHeldItemsHoverTextAndTheAuthoredLine() {
        // The tooltip command prints the held item's tooltip lines. The hand is emptied afterward
        // so other tests start with nothing held.
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BEAST_BAG.get()));
        String out = Host.run("tooltip");
        assertTrue(out.contains("[tooltip] tooltip.martialarts.beast_bag.capture"), out);
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CLOUDWOOL.get()));
        out = Host.run("tooltip");
        assertTrue(out.contains("[tooltip] tooltip.martialarts.cloudwool"), out);
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void lockOnKeyNeedsTheAuraThenLocksTheFoeInView() {
        MartialData data = freshCharacter();
        // Without the aura, lock-on must refuse. The foe is then spawned four blocks along +z from
        // the player.
        String out = press("lock_on");
        assertTrue(out.contains("message.martialarts.lock_requires_aura"), out);
        EvilMartialArtistEntity foe = Host.spawn(ModEntities.ROGUE_DISCIPLE, 3000.5, 64, 4.5);
        // Dev faces south, toward the foe, whatever turn another test left them in.
        Host.player().setYRot(0.0F);
        // Levels the pitch as well. In Minecraft a yaw of 0 faces +z, toward the foe.
        Host.player().setXRot(0.0F);
        // Turns the aura on server-side and syncs it. Five ticks pass so the client sees the aura
        // before the second press.
        data.auraOn = true;
        MartialData.sync(Host.player());
        Host.run("tick 5");
        out = press("lock_on");
        assertTrue(out.contains("message.martialarts.lock_acquired"), out);
        assertTrue(ClientLockOnState.isLocked(foe));
        // Removes the foe so later tests do not find it in view.
        foe.discard();
    }

    @Test
    void qiInspectionKeyTogglesTheInspection() {
        freshCharacter();
        // The inspection state carries over between tests, so the check compares against the value
        // read beforehand, not a fixed one.
        boolean before = ClientQiInspectionState.enabled();
        String out = press("qi_inspection");
        assertEquals(!before, ClientQiInspectionState.enabled());
        assertTrue(out.contains(before ? "qi_inspection_disabled" : "qi_inspection_enabled"), out);
    }

    @Test
    void openBackpackKeyOpensTheWornBackpackAndSneakUnequipsIt() {
        freshCharacter();
        ServerPlayer player = Host.player();
        // With the accessory slot empty, the key only reports that no backpack is worn. Once a
        // backpack is set, the same key opens its screen.
        AccessorySlot.set(player, ItemStack.EMPTY);
        String out = press("open_backpack");
        assertTrue(out.contains("message.martialarts.backpack_none"), out);
        AccessorySlot.set(player, new ItemStack(ModItems.BACKPACK.get()));
        press("open_backpack");
        assertInstanceOf(BackpackScreen.class, MC.gui.screen());
        MC.gui.setScreen(null);
        // Sneaking while pressing unequips the backpack, leaving the accessory slot empty. Sneak
        // is cleared right away so later presses act normally.
        player.setShiftKeyDown(true);
        out = press("open_backpack");
        player.setShiftKeyDown(false);
        assertTrue(out.contains("message.martialarts.backpack_unequipped"), out);
        assertTrue(AccessorySlot.get(player).isEmpty());
    }

    @Test
    void airStepKeyHeldSendsTheIntentAndReleaseClearsIt() {
        MartialData data = freshCharacter();
        // Air step is enabled and synced, and the server-side state is cleared, so the active flag
        // must come from the key alone.
        data.airStep = true;
        MartialData.sync(Host.player());
        AirStepState.clear(Host.player());
        Keybinds.AIR_STEP.setDown(true);
        Host.run("tick 1");
        assertTrue(AirStepState.of(Host.player()).active);
        Keybinds.AIR_STEP.setDown(false);
        Host.run("tick 1");
        assertFalse(AirStepState.of(Host.player()).active);
    }

    @Test
    void meridianHarvestKeyHeldLetsABrokenOreStartAVeinHarvest() {
        freshCharacter();
        BlockPos root = new BlockPos(3002, 64, 0);
        // Lays three iron ores in a row going east from root. The reply to breaking root carries 2
        // as its first argument.
        for (int x = 0; x < 3; x++) Host.level().setBlock(root.east(x), Blocks.IRON_ORE.defaultBlockState(), 3);
        ItemStack pickaxe = new ItemStack(Items.IRON_PICKAXE);
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        // The key is held and one tick runs before the drop event is posted, so the held state
        // exists when the event is handled.
        Keybinds.MERIDIAN_HARVEST.setDown(true);
        String out = Host.capture(() -> {
            Host.run("tick 1");
            NeoForge.EVENT_BUS.post(new BlockDropsEvent(Host.level(), root, Blocks.IRON_ORE.defaultBlockState(),
                    null, Host.player(), pickaxe));
            Host.run("tick 4");
        });
        // Releases the key and runs a tick so the held state does not leak into later tests.
        Keybinds.MERIDIAN_HARVEST.setDown(false);
        Host.run("tick 1");
        assertTrue(out.contains("message.martialarts.meridian_harvest_started(2"), out);
    }

    @Test
    void meditateKeyStartsMeditationOnceCultivationIsLearned() {
        MartialData data = freshCharacter();
        // Clears any meditation, so the first press reports that cultivation is unlearned.
        Cultivation.clear(Host.player());
        String out = press("meditate");
        assertTrue(out.contains("message.martialarts.meditate_unlearned"), out);
        // Once cultivationLearned is set, the meditate key toggles: one press starts meditation
        // and the next press stops it.
        data.cultivationLearned = true;
        press("meditate");
        assertTrue(Cultivation.isMeditating(Host.player()));
        press("meditate");
        assertFalse(Cultivation.isMeditating(Host.player()));
    }

    @Test
    void dyingLeavesADeathWaypointOnTheClientsMap() {
        freshCharacter();
        // Reads the overworld's death waypoint count first, because waypoints from earlier tests
        // remain.
        long before = ClientCultivationMap.deathWaypointCount("minecraft:overworld");
        // Damage of 10000 kills the player. The next tick's output must hold no exception, and
        // after five more ticks the client map must have exactly one new waypoint.
        Host.player().hurtServer(Host.level(), Host.level().damageSources().generic(), 10_000.0F);
        String out = Host.run("tick 1");
        Host.run("tick 5");
        assertFalse(out.contains("Exception"), out);
        assertEquals(before + 1, ClientCultivationMap.deathWaypointCount("minecraft:overworld"), out);
    }

    @Test
    void switchStyleKeyCyclesToTheNextLearnedStyle() {
        MartialData data = freshCharacter();
        // A fresh character has no other learned style, so switching reports that. After learning
        // crane and tiger, the first switch lands on crane.
        String out = press("switch_style");
        assertTrue(out.contains("message.martialarts.no_other_style"), out);
        data.learnStyle(FightingStyle.CRANE);
        data.learnStyle(FightingStyle.TIGER);
        MartialData.sync(Host.player());
        press("switch_style");
        assertEquals(FightingStyle.CRANE, data.style);
    }
}
