/*
 * Wires client input and screen events to server requests and to the mod's client-side state
 * holders. Each client tick first drops or rebinds per-player state, such as map requests, death
 * waypoints and Spiritual Rain slot state, whenever the player entity or dimension changes. It
 * then polls keybinds: single presses become one packet each, while the aura, technique-slot,
 * AirStep and meridian-harvest keys track how long they are held and send repeat and release
 * packets. The static fields carry these counters from tick to tick, and the login, logout and
 * no-player paths reset them so a hold cannot carry into another session. Other handlers add a
 * wardrobe button to inventory screens, extend item tooltips and cancel two vanilla HUD layers.
 */
package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.client.screen.CharacterCreationScreen;
import com.jalvilix.martialarts.client.screen.CultivationMapScreen;
import com.jalvilix.martialarts.client.screen.MartialArtsMenuScreen;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.ForgedArmorDefense;
import com.jalvilix.martialarts.core.ImmortalTechnique;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.network.Payloads;
import com.jalvilix.martialarts.network.QiInspectionPackets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Client-side hooks: vanilla HUD suppression, keybind polling, hold-to-burst aura. */
@EventBusSubscriber(modid = "martialarts", value = Dist.CLIENT)
public class ClientEvents {

    /** Hold-ticks counter for the aura key; -1 = not held. Resets on the
     *  network-connection events so a disconnect mid-hold can't leak into the next session. */
    private static int auraHeldTicks = -1;
    /** Last reported AirStep input state; used to send one release edge after a key-up. */
    private static boolean airStepWasActive = false;
    /** Hold-ticks counter for the meridian-harvest trigger. */
    private static int meridianHarvestHeldTicks = -1;
    /** Per-technique-slot SpiritualRain input state, so unrelated slots cannot clobber each other. */
    private static final int[] spiritualRainHeldTicks = {-1, -1, -1, -1};
    /**
     * Set only by a fresh press seen while in the world, and cleared on release, on leaving the
     * world, or when the slot holds another technique; held-state repeats only count while this is
     * true.
     */
    private static final boolean[] spiritualRainPressArmed = new boolean[4];
    /**
     * The player entity and dimension that the Spiritual Rain slot state belongs to; when either
     * differs on a tick, every slot is reset.
     */
    private static LocalPlayer spiritualRainInputPlayer;
    private static ResourceKey<Level> spiritualRainInputDimension;
    /**
     * A change of player or dimension against these triggers an immediate map request and clears
     * the inspection snapshot.
     */
    private static LocalPlayer cultivationMapPlayer;
    private static ResourceKey<Level> cultivationMapDimension;
    /**
     * A new LocalPlayer instance clears deathWaypointRecorded, so the next death of that entity
     * can record again.
     */
    private static LocalPlayer deathWaypointPlayer;
    /**
     * True once the current death has been handled, so each death yields at most one waypoint;
     * cleared whenever the player is alive.
     */
    private static boolean deathWaypointRecorded;
    /**
     * Measured in held ticks: a hold whose counter stays at 0 to 7 counts as a tap, and 8 or more
     * counts as a charge.
     */
    private static final int TAP_THRESHOLD = 7;

    /** True while the aura key is held past the tap threshold. */
    public static boolean isAuraCharging() {
        // The counter is 0 on the first held tick, so this turns true on the ninth consecutive
        // tick of holding.
        return auraHeldTicks > TAP_THRESHOLD;
    }

    @SubscribeEvent
    public static void onInventoryScreenInit(ScreenEvent.Init.Post event) {
        // Both inventory screens are container screens; the pattern match binds the cast that the
        // layout position and size calls need.
        boolean creative = event.getScreen() instanceof CreativeModeInventoryScreen;
        if (!creative && !(event.getScreen() instanceof InventoryScreen)) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> inventory)) return;
        // Creative and survival inventories lay out differently, so each gets its own bounds from
        // the screen and container geometry.
        WardrobeLauncherLayout.Bounds bounds = creative
                ? WardrobeLauncherLayout.creative(event.getScreen().width, event.getScreen().height,
                        inventory.getLeftPos(), inventory.getTopPos(),
                        inventory.getImageWidth(), inventory.getImageHeight())
                : WardrobeLauncherLayout.survival(event.getScreen().width, event.getScreen().height,
                        inventory.getLeftPos(), inventory.getTopPos(),
                        inventory.getImageWidth(), inventory.getImageHeight());
        // The button only sends an open request; whatever opens next is decided by the server's
        // reply.
        event.addListener(Button.builder(Component.translatable("screen.martialarts.wardrobe.open"),
                ignored -> ClientPacketDistributor.sendToServer(new Payloads.OpenCosmeticArmorPayload(true)))
                .bounds(bounds.x(), bounds.y(), bounds.width(), bounds.height())
                .build());
    }

    @SubscribeEvent
    public static void onAuthoredItemTooltip(ItemTooltipEvent event) {
        // The reduction is a fraction: 0.15 gives 15.000001, which is within 0.001 of 15 and
        // prints as "15", while 0.125 prints as "12.5".
        float reduction = ForgedArmorDefense.pieceReduction(event.getItemStack());
        if (reduction > 0f) {
            float percent = reduction * 100f;
            String value = Math.abs(percent - Math.round(percent)) < 0.001f
                    ? Integer.toString(Math.round(percent))
                    : String.format(Locale.ROOT, "%.1f", percent);
            event.getToolTip().add(
                    Component.translatable("tooltip.martialarts.forged_body_ward", value)
                            .withStyle(ChatFormatting.DARK_GREEN));
            event.getToolTip().add(
                    Component.translatable("tooltip.martialarts.forged_body_ward_equipped")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }

        // Looks up the item's registry id so the authored-tooltip check can go by namespace and
        // path.
        Identifier id = BuiltInRegistries.ITEM.getKey(
                event.getItemStack().getItem());
        // Items from other namespaces keep only the ward lines added above.
        if (id == null || !id.getNamespace().equals("martialarts")) return;
        // Only these paths have an authored line; the translation key is built from the path, for
        // example tooltip.martialarts.fox_bead.
        boolean authored = switch (id.getPath()) {
            case "cloudwool", "storm_feather", "ember_ash", "fox_bead", "qilin_scale", "toad_oil", "taotie_fang",
                    "serpent_vertebra", "spirit_silk", "gale_plume", "thunder_dust", "blood_shard",
                    "mist_ram_spawn_egg", "storm_roc_spawn_egg", "cinder_hound_spawn_egg", "nine_tailed_fox_spawn_egg",
                    "qilin_spawn_egg", "pixiu_spawn_egg", "golden_toad_spawn_egg", "taotie_spawn_spawn_egg",
                    "bone_serpent_spawn_egg", "silk_sylph_spawn_egg", "gale_shrike_spawn_egg",
                    "thunder_moth_spawn_egg", "blood_bat_spawn_egg" -> true;
            default -> false;
        };
        if (authored) {
            event.getToolTip().add(
                    Component.translatable("tooltip.martialarts." + id.getPath())
                            .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Starts a fresh inspection session instead of a plain reset, which is what later lets
     * consumeInitialEnableRequest report a pending enable request.
     */
    @SubscribeEvent
    public static void onNetworkLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        auraHeldTicks = -1;
        ClientLockOnState.clear();
        ClientQiSenseState.reset();
        ClientQiInspectionState.beginSession();
        ClientCultivationMap.clear();
        cultivationMapPlayer = null;
        cultivationMapDimension = null;
        deathWaypointPlayer = null;
        deathWaypointRecorded = false;
        meridianHarvestHeldTicks = -1;
        resetSpiritualRainInput();
    }

    /**
     * Clears the same client state as login, but resets inspection without starting a session and
     * also forgets the Spiritual Rain player and dimension.
     */
    @SubscribeEvent
    public static void onNetworkLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        auraHeldTicks = -1;
        ClientLockOnState.clear();
        ClientQiSenseState.reset();
        ClientQiInspectionState.reset();
        ClientCultivationMap.clear();
        cultivationMapPlayer = null;
        cultivationMapDimension = null;
        deathWaypointPlayer = null;
        deathWaypointRecorded = false;
        // Tell the server to stop a running harvest, if there is still a
        // connection to send on.
        if (meridianHarvestHeldTicks >= 0 && Minecraft.getInstance()
                .getConnection() != null) {
            ClientPacketDistributor.sendToServer(new Payloads.MeridianHarvestPayload(false));
        }
        meridianHarvestHeldTicks = -1;
        spiritualRainInputPlayer = null;
        spiritualRainInputDimension = null;
        resetSpiritualRainInput();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, every hold counter and cached player is dropped and no keys are polled,
        // so nothing stays held across a world change.
        if (mc.player == null) {
            auraHeldTicks = -1;
            ClientLockOnState.clear();
            ClientQiSenseState.reset();
            ClientQiInspectionState.clearSnapshot();
            // No player: if harvest was running, tell the server to stop.
            if (meridianHarvestHeldTicks >= 0 && mc.getConnection() != null) {
                ClientPacketDistributor.sendToServer(new Payloads.MeridianHarvestPayload(false));
                meridianHarvestHeldTicks = -1;
            }
            spiritualRainInputPlayer = null;
            spiritualRainInputDimension = null;
            cultivationMapPlayer = null;
            cultivationMapDimension = null;
            deathWaypointPlayer = null;
            deathWaypointRecorded = false;
            resetSpiritualRainInput();
            return;
        }

        var currentDimension = mc.player.level().dimension();
        // Compares by identity, so a new LocalPlayer instance counts as a change even in the same
        // dimension.
        if (mc.player != spiritualRainInputPlayer || !currentDimension.equals(spiritualRainInputDimension)) {
            spiritualRainInputPlayer = mc.player;
            spiritualRainInputDimension = currentDimension;
            resetSpiritualRainInput();
        }
        if (mc.player != cultivationMapPlayer || !currentDimension.equals(cultivationMapDimension)) {
            cultivationMapPlayer = mc.player;
            cultivationMapDimension = currentDimension;
            ClientCultivationMap.request(false);
            ClientQiInspectionState.clearSnapshot();
        } else if ((mc.player.tickCount % 100) == 0) {
            ClientCultivationMap.request(false);
        }
        // Runs on every tick that has a player, so a pending death waypoint retry advances whether
        // the player is alive or dead.
        ClientCultivationMap.tickDeathWaypointRetry();
        if (mc.player != deathWaypointPlayer) {
            deathWaypointPlayer = mc.player;
            deathWaypointRecorded = false;
        }
        // While dead, a waypoint is named with the next sequence number for this dimension; with
        // two existing death waypoints it gets 3. The name is cut to 32 characters, and if
        // addDeathWaypoint returns 0 or less the flag stays false and it tries again on the next
        // dead tick.
        if (!mc.player.isAlive()) {
            if (!deathWaypointRecorded) {
                if (CultivationMapPreferences.createDeathWaypoints()) {
                    String dimension = currentDimension.identifier().toString();
                    long sequence = ClientCultivationMap.deathWaypointCount(dimension) + 1;
                    String name = Component.translatable("hud.martialarts.cultivation_map.death_waypoint",
                            sequence).getString();
                    name = name.substring(0, Math.min(32, name.length()));
                    deathWaypointRecorded = ClientCultivationMap.addDeathWaypoint(
                            name, mc.player.getBlockX(), mc.player.getBlockZ()) > 0;
                } else {
                    // With the preference off, the death is marked handled so the preference is
                    // not checked again on every dead tick.
                    deathWaypointRecorded = true;
                }
            }
        } else {
            deathWaypointRecorded = false;
        }

        // Each consumeClick loop drains every press queued since the last tick, so several quick
        // presses act several times.
        while (Keybinds.OPEN_MAP.consumeClick()) {
            CultivationMapScreen.open();
        }

        while (Keybinds.OPEN_MENU.consumeClick()) {
            MartialData data = mc.player.getData(ModAttachments.MARTIAL);
            // Players who have not created a character get the creation screen instead of the
            // menu.
            if (!data.hasCreatedCharacter()) {
                mc.gui.setScreen(new CharacterCreationScreen());
            } else {
                mc.gui.setScreen(new MartialArtsMenuScreen());
            }
        }
        // One read of the attachment serves the slot techniques and the inspection aura check
        // below.
        MartialData login = mc.player.getData(ModAttachments.MARTIAL);
        ClientQiSenseState.tick(mc);

        // Spiritual Rain slots repeat while held; other slots fire once per press.
        for (int slot = 0; slot < Keybinds.TECHNIQUE_SLOTS.length; slot++) {
            KeyMapping key = Keybinds.TECHNIQUE_SLOTS[slot];
            // The technique in each slot is checked every tick, so changing a slot's technique
            // switches that key between one-shot and repeat handling at once.
            boolean spiritualRain = login.immortalTechniqueInSlot(slot) == ImmortalTechnique.SPIRITUAL_RAIN;
            if (!spiritualRain) {
                spiritualRainHeldTicks[slot] = -1;
                spiritualRainPressArmed[slot] = false;
                while (key.consumeClick()) {
                    ClientPacketDistributor.sendToServer(new Payloads.UseTechniquePayload(slot));
                }
                continue;
            }

            // Clicks are always drained, even when the hold is not tracked, so old presses cannot
            // arm the repeat later.
            boolean freshPress = false;
            while (key.consumeClick()) freshPress = true; // drain press edges;
            // only a fresh press in the world arms the repeat.
            boolean inWorld = mc.player.isAlive() && mc.gui.screen() == null;
            // Dying or opening any screen disarms the slot, and it needs a new press before it
            // repeats again.
            if (!inWorld) {
                spiritualRainHeldTicks[slot] = -1;
                spiritualRainPressArmed[slot] = false;
                continue;
            }
            if (!key.isDown()) {
                // Release cancels tracking.
                spiritualRainHeldTicks[slot] = -1;
                spiritualRainPressArmed[slot] = false;
            } else {
                if (freshPress) {
                    spiritualRainPressArmed[slot] = true;
                }
                if (spiritualRainPressArmed[slot]) {
                    // The counter runs 0, 1, 2… while held, and a packet goes out at 0, 4, 8 and
                    // so on, which is one use on the press tick and then one every fourth tick.
                    spiritualRainHeldTicks[slot] = spiritualRainHeldTicks[slot] < 0
                            ? 0 : spiritualRainHeldTicks[slot] + 1;
                    if (spiritualRainHeldTicks[slot] == 0
                            || spiritualRainHeldTicks[slot] % 4 == 0) {
                        ClientPacketDistributor.sendToServer(new Payloads.UseTechniquePayload(slot));
                    }
                }
            }
        }

        while (Keybinds.LOCK_ON.consumeClick()) {
            ClientPacketDistributor.sendToServer(new Payloads.LockOnTogglePayload(true));
        }

        // The flag keeps the periodic refresh below from sending a second request on a tick that
        // already sent a toggle or the initial enable.
        boolean qiInspectionRequestSent = false;
        while (Keybinds.QI_INSPECTION.consumeClick()) {
            // toggle returns the new enabled state, which is sent as is, so a press can also turn
            // inspection off on the server.
            boolean enabled = ClientQiInspectionState.toggle();
            ClientPacketDistributor.sendToServer(new QiInspectionPackets.Request(enabled));
            qiInspectionRequestSent = true;
        }
        // This covers an enable left pending by the session start, so the server is asked without
        // a key press.
        if (ClientQiInspectionState.consumeInitialEnableRequest()) {
            ClientPacketDistributor.sendToServer(new QiInspectionPackets.Request(true));
            qiInspectionRequestSent = true;
        }
        // While inspection is enabled, no screen is open and the aura is on,
        // refresh the sample every 4 ticks.
        if (!qiInspectionRequestSent && ClientQiInspectionState.enabled()
                && mc.gui.screen() == null && login.auraOn && (mc.player.tickCount % 4) == 0) {
            ClientPacketDistributor.sendToServer(new QiInspectionPackets.Request(true));
        }

        // Aura off clears lock-on, qi sense and the inspection snapshot.
        if (!mc.player.getData(ModAttachments.MARTIAL).auraOn) {
            ClientLockOnState.clear();
            ClientQiSenseState.reset();
            ClientQiInspectionState.clearSnapshot();
        }

        // The shift state goes with each press, so the server can tell a plain press from a
        // shifted one.
        while (Keybinds.OPEN_BACKPACK.consumeClick()) {
            ClientPacketDistributor.sendToServer(
                    new Payloads.BackpackKeyPayload(mc.player.isShiftKeyDown()));
        }

        // Hold-to-channel aura: short tap = toggle maintain, hold = charge burst,
        // release past threshold = burst with the ticks you held it.
        boolean auraKeyDown = false;
        // The first held tick sends a charge of 0, then from tick 8 a charge every fourth tick (8,
        // 12, 16…). Releasing at 5 sends a toggle, and releasing at 10 sends a burst of 10.
        if (com.jalvilix.martialarts.client.Keybinds.AURA.isDown()) {
            auraHeldTicks = auraHeldTicks < 0 ? 0 : auraHeldTicks + 1;
            if (auraHeldTicks == 0) {
                ClientPacketDistributor.sendToServer(
                        new com.jalvilix.martialarts.network.Payloads.AuraChargePayload(0));
            }
            if (auraHeldTicks > TAP_THRESHOLD && auraHeldTicks % 4 == 0) { // ~5 packets/sec
                ClientPacketDistributor.sendToServer(
                        new com.jalvilix.martialarts.network.Payloads.AuraChargePayload(auraHeldTicks));
            }
            auraKeyDown = true;
        } else if (auraHeldTicks >= 0) {
            if (auraHeldTicks <= TAP_THRESHOLD) {
                ClientPacketDistributor.sendToServer(
                        new com.jalvilix.martialarts.network.Payloads.AuraTogglePayload(true));
            } else {
                ClientPacketDistributor.sendToServer(
                        new com.jalvilix.martialarts.network.Payloads.AuraBurstPayload(auraHeldTicks));
            }
            auraHeldTicks = -1;
            // Marking the release tick as handled keeps the click drained below from adding a
            // second toggle.
            auraKeyDown = true;
        }
        // A click that was never seen as held this tick still sends one toggle.
        boolean auraKeyClicked = false;
        while (com.jalvilix.martialarts.client.Keybinds.AURA.consumeClick()) auraKeyClicked = true;
        // A press and release that both fall between two ticks is never seen as down, so its
        // queued click alone sends the toggle.
        if (auraKeyClicked && !auraKeyDown) {
            ClientPacketDistributor.sendToServer(
                    new com.jalvilix.martialarts.network.Payloads.AuraTogglePayload(true));
        }

        // AirStep: send the aim vector every tick while held and learned, and
        // one zero release packet on the transition.
        boolean airStepLearned = mc.player.getData(ModAttachments.MARTIAL).airStep;
        // The look vector is sent every tick while the key is down and AirStep is learned; once
        // either stops, one zeroed release packet follows.
        if (Keybinds.AIR_STEP.isDown() && airStepLearned) {
            Vec3 aim = mc.player.getLookAngle();
            ClientPacketDistributor.sendToServer(new Payloads.AirStepPayload(
                    true, (float) aim.x, (float) aim.y, (float) aim.z));
            airStepWasActive = true;
        } else if (airStepWasActive) {
            ClientPacketDistributor.sendToServer(
                    new Payloads.AirStepPayload(false, 0f, 0f, 0f));
            airStepWasActive = false;
        }
        // Drain clicks; only the held state is used.
        while (Keybinds.AIR_STEP.consumeClick()) {}

        // Meridian harvest: while the key is held and no screen is open, the
        // start packet is re-sent every 5 ticks.
        boolean meridianHeld = mc.gui.screen() == null
                && Keybinds.MERIDIAN_HARVEST.isDown();
        // Starts at 0 and sends on 0, 5, 10… so the server keeps getting a start request while the
        // key is held.
        if (meridianHeld) {
            meridianHarvestHeldTicks = meridianHarvestHeldTicks < 0 ? 0 : meridianHarvestHeldTicks + 1;
            if (meridianHarvestHeldTicks == 0 || meridianHarvestHeldTicks % 5 == 0) { // ~4 packets/sec
                ClientPacketDistributor.sendToServer(
                        new Payloads.MeridianHarvestPayload(true));
            }
        } else if (meridianHarvestHeldTicks >= 0) {
            // Releasing the key or opening a screen ends the harvest.
            ClientPacketDistributor.sendToServer(
                    new Payloads.MeridianHarvestPayload(false));
            // Resetting to -1 makes sure the stop packet is sent once per hold.
            meridianHarvestHeldTicks = -1;
        }

        // Drain clicks; only the held state is used.
        while (Keybinds.MERIDIAN_HARVEST.consumeClick()) {}

        // Each press asks the server to start meditating.
        while (Keybinds.MEDITATE.consumeClick()) {
            // Only start requests are sent; this key never sends a stop.
            ClientPacketDistributor.sendToServer(new Payloads.MeditatePayload(true));
        }

        while (Keybinds.SWITCH_STYLE.consumeClick()) {
            MartialData data = mc.player.getData(ModAttachments.MARTIAL);
            List<FightingStyle> learned = data.learnedStyles();
            // With zero or one learned style, the request asks for NONE instead of cycling.
            if (learned.size() <= 1) {
                ClientPacketDistributor.sendToServer(
                        new Payloads.SwitchStylePayload(FightingStyle.NONE.name()));
                continue;
            }
            // If the current style is not in the list, indexOf gives -1 and the index falls back
            // to 0. Cycling wraps around: with learned [A, B, C] and style C, index 2 gives (2 +
            // 1) % 3 = 0, which selects A.
            int index = Math.max(0, learned.indexOf(data.style));
            FightingStyle next = learned.get((index + 1) % learned.size());
            ClientPacketDistributor.sendToServer(
                    new Payloads.SwitchStylePayload(next.name()));
        }
    }

    /**
     * Sets every slot back to untracked and disarmed, so the next repeat needs a fresh press.
     */
    private static void resetSpiritualRainInput() {
        Arrays.fill(spiritualRainHeldTicks, -1);
        Arrays.fill(spiritualRainPressArmed, false);
    }

    @SubscribeEvent
    public static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        // When ClientHudVisibility reports the HUD hidden, nothing is cancelled here. Otherwise
        // the vanilla health and armor layers are cancelled before they draw.
        if (ClientHudVisibility.isHidden(Minecraft.getInstance())) return;
        if (event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH)
                || event.getName().equals(VanillaGuiLayers.ARMOR_LEVEL)) {
            event.setCanceled(true);
        }
    }
}
