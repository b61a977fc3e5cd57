/*
 * Client-side JUnit checks that the mod's client registrations and HUD layers work inside a
 * running game reached through Host. The registration tests read the collections the launcher
 * captured for key mappings, GUI layers and player render layers, and compare them as ordered
 * lists. The HUD tests change the player's synced data or client preferences, then draw one named
 * layer through drawLayer and search the returned text for translation keys or numbers. All tests
 * share one Minecraft instance and one player, so several of them put back the screen or
 * preferences they changed before returning.
 */
package com.jalvilix.martialarts.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.client.renderer.AuraFlameLayer;
import com.jalvilix.martialarts.client.renderer.BackpackLayer;
import com.jalvilix.martialarts.client.renderer.FemaleChestLayer;
import com.jalvilix.martialarts.client.renderer.FlyingSwordLayer;
import com.jalvilix.martialarts.client.renderer.GlowingOutfitLayer;
import com.jalvilix.martialarts.client.renderer.PregnancyLayer;
import com.jalvilix.martialarts.client.screen.BackpackScreen;
import com.jalvilix.martialarts.client.screen.PillFurnaceScreen;
import com.jalvilix.martialarts.client.screen.ProvisionGourdScreen;
import com.jalvilix.martialarts.client.screen.SpiritForgeScreen;
import com.jalvilix.martialarts.client.screen.StorageScreen;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.QiInspectionPackets;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.gui.GuiLayer;
import org.junit.jupiter.api.Test;

class ClientSetupTest {
    /**
     * One client instance shared by every test; screens are opened, closed and inspected through
     * MC.gui.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    /** Draws the registered HUD layer once and returns the text it drew. */
    private static String drawLayer(String path) {
        Map<?, ?> layers = (Map<?, ?>) Host.launcher().clientCollection("RegisterGuiLayersEvent");
        // The path must be a registered layer path such as "martial_hud" under the "martialarts"
        // namespace; any other path gives a null layer, and the render call below then throws.
        GuiLayer layer = (GuiLayer) layers.get(Identifier.fromNamespaceAndPath("martialarts", path));
        return Host.drawn(g -> layer.render(g, null));
    }

    /** Dev with the aura on at x, looking down at a spirit boar three blocks ahead. */
    private static LivingEntity boarBeforeTheAura(double x) {
        // The reset clears martial data left by earlier tests, and closing the screen keeps a menu
        // from an earlier test out of the way of the layers drawn afterwards.
        Host.run("/martialarts reset");
        MC.gui.setScreen(null);
        // Yaw 0 faces +Z and pitch 25 tilts the view down, so the gaze from (x, 64, 0.5) runs
        // toward the boar spawned at z 3.5.
        Host.player().snapTo(x, 64, 0.5, 0, 25);
        MartialData.get(Host.player()).auraOn = true;
        // The aura flag is set on the server player's data, so it has to be synced before any
        // client layer can read it.
        MartialData.sync(Host.player());
        // Callers pass x values of 3420.5, 3430.5 and 7500.5, so each test's boar stands in its
        // own column, away from the sites other tests use.
        SpiritBeastEntity boar = Host.spawn(ModEntities.SPIRIT_BOAR, x, 64, 3.5);
        // It stays under the gaze instead of charging or strolling.
        boar.setNoAi(true);
        return boar;
    }

    /**
     * Both lists are compared for exact equality and order: adding, removing or reordering any of
     * the fourteen keys or four layers fails the test, and ki_sense is expected as the last layer
     * registered. The layer check relies on the captured map keeping registration order.
     */
    @Test
    void fourteenKeysAndFourHudLayersAreRegisteredWithKiSenseDrawnLast() {
        List<String> keys = ((List<?>) Host.launcher().clientCollection("RegisterKeyMappingsEvent")).stream()
                .map(key -> ((KeyMapping) key).getName().replace("key.martialarts.", "")).toList();
        assertEquals(List.of("open_menu", "aura", "lock_on", "qi_inspection", "open_backpack", "air_step", "switch_style",
                "meditate", "open_map", "meridian_harvest", "technique_1", "technique_2", "technique_3", "technique_4"), keys);
        Map<?, ?> layers = (Map<?, ?>) Host.launcher().clientCollection("RegisterGuiLayersEvent");
        assertEquals(List.of("martial_hud", "cultivation_minimap", "qi_inspection", "ki_sense"),
                layers.keySet().stream().map(id -> ((Identifier) id).getPath()).toList());
    }

    /**
     * Expects exactly two renderers, WIDE then SLIM, and in each one exactly these six layer
     * classes in this order, with no other layers.
     */
    @Test
    void bothPlayerRenderersGetTheSixMartialLayers() throws ReflectiveOperationException {
        Map<?, ?> players = (Map<?, ?>) Host.launcher().clientCollection("AddLayers");
        assertEquals(List.of(PlayerModelType.WIDE, PlayerModelType.SLIM), List.copyOf(players.keySet()));
        // The layers list is private in LivingEntityRenderer, so reflection is used to read it.
        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        for (Object renderer : players.values()) {
            assertEquals(List.of(FemaleChestLayer.class, PregnancyLayer.class, BackpackLayer.class,
                    GlowingOutfitLayer.class, FlyingSwordLayer.class, AuraFlameLayer.class),
                    ((List<?>) layers.get(renderer)).stream().map(Object::getClass).toList());
        }
    }

    /**
     * Opens each item menu in turn and then two block menus, checking after each step that the
     * matching client screen is the one on display.
     */
    @Test
    void eachMenuOpensTheScreenRegisteredForIt() {
        Host.run("/martialarts reset");
        Host.run("/martialarts cultivation learn");
        Host.use(new ItemStack(ModItems.BACKPACK.get()));
        assertInstanceOf(BackpackScreen.class, MC.gui.screen());
        Host.use(new ItemStack(ModItems.STORAGE_RING_LOW.get()));
        assertInstanceOf(StorageScreen.class, MC.gui.screen());
        Host.use(new ItemStack(ModItems.GLUTTONS_PROVISION_GOURD.get()));
        assertInstanceOf(ProvisionGourdScreen.class, MC.gui.screen());
        // The blocks are placed around x 3400, apart from the other tests' sites, and the player
        // stands at z 2.5, two blocks from the furnace, so both blocks are within reach.
        BlockPos furnace = new BlockPos(3400, 64, 0);
        Host.player().teleportTo(3400.5, 64, 2.5);
        Host.level().setBlockAndUpdate(furnace, ModBlocks.PILL_FURNACE.get().defaultBlockState());
        Host.useOn(ItemStack.EMPTY, furnace);
        assertInstanceOf(PillFurnaceScreen.class, MC.gui.screen());
        // The forge goes one block east, at (3401, 64, 0), so the furnace does not have to be
        // removed first.
        Host.level().setBlockAndUpdate(furnace.east(), ModBlocks.SPIRIT_FORGE.get().defaultBlockState());
        Host.useOn(ItemStack.EMPTY, furnace.east());
        assertInstanceOf(SpiritForgeScreen.class, MC.gui.screen());
        // Closing the container ends the menu for the server player, and clearing the screen
        // leaves the client with nothing open for the next test.
        Host.player().closeContainer();
        MC.gui.setScreen(null);
    }

    @Test
    void martialHudShowsTheSyncedBarsInEitherProfile() {
        Host.run("/martialarts reset");
        MartialData data = MartialData.get(Host.player());
        // An energy value of 37 gives a reading of "37/<max>" that is easy to find. It only
        // reaches the client after the sync.
        data.energy = 37;
        MartialData.sync(Host.player());
        // Resource numbers are only asked for in text when this preference is on; both profiles
        // must draw the same "37/max" reading.
        HudPreferences.setShowResourceValues(true);
        HudPreferences.setProfile(HudProfile.TOP_LEFT);
        String drawn = drawLayer("martial_hud");
        assertTrue(drawn.contains("37/" + data.maxEnergy()), drawn);
        HudPreferences.setProfile(HudProfile.BOTTOM_CENTER);
        drawn = drawLayer("martial_hud");
        assertTrue(drawn.contains("37/" + data.maxEnergy()), drawn);
        // Sets TOP_LEFT again so that later tests start from that profile.
        HudPreferences.setProfile(HudProfile.TOP_LEFT);
    }

    @Test
    void minimapFooterShowsThePlayersCoordinatesUnlessHidden() {
        // Both preferences are set explicitly because another test may have left the minimap
        // hidden.
        CultivationMapPreferences.setMinimapVisible(true);
        CultivationMapPreferences.setShowCoordinates(true);
        Host.player().teleportTo(3410.5, 64, 7.5);
        // One tick lets the client see the teleport before the footer is drawn; at x 3410.5 and z
        // 7.5 the footer is expected to read "X 3410" and "Z 7".
        Host.run("tick 1");
        String drawn = drawLayer("cultivation_minimap");
        assertTrue(drawn.contains("X 3410") && drawn.contains("Z 7"), drawn);
        CultivationMapPreferences.setMinimapVisible(false);
        // A hidden minimap draws nothing at all, so the drawn text is the empty string.
        assertEquals("", drawLayer("cultivation_minimap"));
        CultivationMapPreferences.setMinimapVisible(true);
    }

    @Test
    void qiInspectionLayerReadsOutTheCreatureUnderTheGaze() {
        LivingEntity boar = boarBeforeTheAura(3420.5);
        // The key toggles inspection, so it is pressed only when inspection is off; pressing it
        // while already on would switch it off.
        if (!ClientQiInspectionState.enabled()) Host.run("key key.martialarts.qi_inspection");
        Host.run("tick 4");
        String drawn = drawLayer("qi_inspection");
        // The boar is removed before the assertions run, so a failed assertion does not leave it
        // in the world.
        boar.discard();
        assertTrue(drawn.contains("entity.martialarts.spirit_boar"), drawn);
    }

    @Test
    void qiInspectionLayerReadsOutTheBlockUnderTheGazeAheadOfACreatureBehindIt() {
        LivingEntity boar = boarBeforeTheAura(7500.5);
        // The lit furnace at z 2 stands between the player's eye and the boar at z 3.5, so the
        // gaze hits the block first and the readout must start with the furnace key instead of the
        // boar.
        Host.level().setBlockAndUpdate(new BlockPos(7500, 64, 2), Blocks.FURNACE.defaultBlockState().setValue(BlockStateProperties.LIT, true));
        if (!ClientQiInspectionState.enabled()) Host.run("key key.martialarts.qi_inspection");
        Host.run("tick 4");
        String drawn = drawLayer("qi_inspection");
        // The snapshot is taken before the cleanup below, which clears the furnace and the boar.
        // The test expects detail kind DETAIL_LIT with a detail value of 100.
        QiInspectionPackets.Sync seen = ClientQiInspectionState.snapshot();
        boar.discard();
        Host.level().setBlockAndUpdate(new BlockPos(7500, 64, 2), Blocks.AIR.defaultBlockState());
        assertTrue(drawn.startsWith("block.minecraft.furnace"), drawn);
        assertEquals(QiInspectionPackets.Sync.DETAIL_LIT, seen.detailKind());
        assertEquals(100, seen.detailValue());
    }

    @Test
    void kiSenseLayerNamesTheFocusedCreatureWithTheHealthTheServerSent() {
        LivingEntity boar = boarBeforeTheAura(3430.5);
        // No key press is needed here: the aura turned on by boarBeforeTheAura is enough, and the
        // two ticks give the server time to send the boar's health.
        Host.run("tick 2");
        String drawn = drawLayer("ki_sense");
        boar.discard();
        assertTrue(drawn.contains("entity.martialarts.spirit_boar"), drawn);
        assertEquals(3, drawn.lines().count(), "sensed count, name and the health the server sent: " + drawn);
    }
}
