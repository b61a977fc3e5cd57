/*
 * Shows a full-screen, pannable and zoomable map of the explored chunks and a scrollable sidebar
 * for managing waypoints in the player's current dimension. Map data, waypoints and markers are
 * read from ClientCultivationMap on every frame. Terrain is painted into one shared
 * DynamicTexture, which is rebuilt only when the view or the terrain generation changes. init
 * computes the layout fields, and every draw and hit-test method reads them. Waypoint saves are
 * tracked as one pending request: tick polls it until a result arrives or the wait times out.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.client.ClientCultivationMap;
import com.jalvilix.martialarts.client.CultivationMapRenderer;
import com.jalvilix.martialarts.client.CultivationMinimapLayer;
import com.jalvilix.martialarts.network.CultivationMapPackets;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class CultivationMapScreen extends Screen {
    /**
     * Zoom levels, indexed by zoomIndex. Each entry is how many screen pixels one chunk covers.
     * Drag, key panning, hit tests and terrain painting all divide or multiply by the selected
     * entry.
     */
    private static final int[] PIXELS_PER_CHUNK = {2, 4, 8, 12, 16};
    private static final int WAYPOINT_ROW_HEIGHT = 22;
    /**
     * Minimum gap between terrain rebuilds while the map is dragged: 50,000,000 ns is 50 ms, so at
     * most about twenty rebuilds per second.
     */
    private static final long DRAG_CACHE_INTERVAL_NANOS = 50_000_000L;
    /**
     * Fixed id under which the terrain texture is registered with the texture manager. Only one
     * such texture exists at a time, and releaseTerrainCache frees it by this id.
     */
    private static final Identifier TERRAIN_CACHE_TEXTURE = Identifier.fromNamespaceAndPath(
            "martialarts",
            "cultivation_map/fullscreen_terrain_cache"
    );
    private final Screen parent;

    /**
     * Starts at index 2, which is 8 pixels per chunk.
     */
    private int zoomIndex = 2;
    /**
     * View center in chunk units, kept as a fraction so that dragging by single pixels moves the
     * view smoothly. For example, a block X of 100 becomes 6.25.
     */
    private double centerChunkX;
    private double centerChunkZ;
    /**
     * Once true, init no longer recenters on the player, so a resize or a return from a child
     * screen keeps the panned view.
     */
    private boolean centered;
    private boolean draggingMap;
    private boolean draggingScrollbar;
    /**
     * Index of the first waypoint row shown. It is kept within 0..waypointMaxScroll by
     * clampWaypointScroll.
     */
    private int waypointScroll;
    /**
     * Ticks left to show notice instead of the controls hint. It is counted down in tick.
     */
    private int noticeTicks;
    private Component notice = Component.empty();
    private MartialButton globalVisibilityButton;

    /**
     * Layout geometry in GUI pixels. All of it is recomputed in init, and every draw and hit-test
     * method depends on it.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int mapLeft;
    private int mapTop;
    private int mapWidth;
    private int mapHeight;
    private int sidebarLeft;
    private int sidebarWidth;
    private int listTop;
    private int listBottom;
    private int controlsX;
    private boolean compactWidth;
    private boolean compactHeight;

    // Waypoint save awaiting a result; given up after a short client-side timeout.
    private PendingWaypointSave pendingWaypointSave;
    /**
     * Ticks spent waiting for the pending save's result. At 120 the wait is abandoned.
     */
    private int pendingWaypointTicks;
    private boolean noticeError;

    /**
     * Offscreen terrain image, sized mapWidth by mapHeight. The cachedTerrain fields record the
     * view it was painted for, so ensureTerrainCache can tell when it is stale.
     */
    private DynamicTexture terrainCache;
    private String cachedTerrainDimension = "";
    /**
     * -1 never matches a real generation, so the next frame forces a rebuild.
     */
    private long cachedTerrainGeneration = -1L;
    private int cachedTerrainZoom = -1;
    private int cachedTerrainWidth = -1;
    private int cachedTerrainHeight = -1;
    /**
     * Center the cache was painted at. drawTerrainCache shifts the image by the difference from
     * the live center.
     */
    private double cachedTerrainCenterX;
    private double cachedTerrainCenterZ;
    private long lastTerrainCacheBuildNanos;

    private CultivationMapScreen(Screen parent) {
        super(Component.translatable("screen.martialarts.cultivation_map.title"));
        this.parent = parent;
    }

    /**
     * Opens the map on top of whatever screen is showing now, and closing returns there.
     */
    public static void open() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new CultivationMapScreen(minecraft.gui.screen()));
    }

    @Override
    protected void init() {
        // A new layout may change the map size, so the old texture is dropped and rebuilt on the
        // next frame.
        releaseTerrainCache();
        ResponsiveDialogLayout.Layout shell = ResponsiveDialogLayout.calculate(width, height,
                Math.max(296, width - 24), Math.max(180, height - 24));
        left = shell.x();
        top = shell.y();
        panelWidth = shell.width();
        panelHeight = shell.height();
        compactWidth = panelWidth < 320;
        compactHeight = panelHeight < 180;

        // The sidebar takes a third of the panel, held between 84 and 158 pixels. For example,
        // panelWidth 300 gives a sidebar of 100 and a mapWidth of 300 - 100 - 28 = 172.
        sidebarWidth = Math.max(84, Math.min(158, panelWidth / 3));
        mapLeft = left + 10;
        mapTop = top + (compactHeight ? 53 : 56);
        mapWidth = panelWidth - sidebarWidth - 28;
        // Narrow panels shrink the sidebar to keep at least 72 map pixels. For example, with
        // panelWidth 150 the first pass gives a mapWidth of 38. The sidebar then becomes max(60,
        // 50) = 60, and the map becomes 62.
        if (mapWidth < 72) {
            sidebarWidth = Math.max(60, panelWidth - 28 - 72);
            mapWidth = Math.max(1, panelWidth - sidebarWidth - 28);
        }
        mapHeight = Math.max(1, panelHeight - (compactHeight ? 61 : 79));
        sidebarLeft = mapLeft + mapWidth + 8;
        listTop = mapTop + (compactHeight ? 37 : 50);
        // listBottom is kept at least one pixel below listTop, so list height and row division
        // never hit zero.
        listBottom = Math.max(listTop + 1, mapTop + mapHeight - (compactHeight ? 3 : 5));

        if (!centered && minecraft != null && minecraft.player != null) {
            recenter();
        }
        clearWidgets();

        int controlsY = top + 14;
        int smallButton = compactWidth ? 16 : 22;
        int gap = compactWidth ? 2 : 4;
        int recenterWidth = compactWidth ? 42 : 62;
        int settingsWidth = compactWidth ? 38 : 58;
        // The five header buttons are laid out right-aligned from controlsX. The three small ones
        // are minus, plus and close, with four gaps between the buttons.
        int controlsWidth = smallButton * 3 + recenterWidth + settingsWidth + gap * 4;
        controlsX = left + panelWidth - 10 - controlsWidth;
        int plusX = controlsX + smallButton + gap;
        int centerX = plusX + smallButton + gap;
        int settingsX = centerX + recenterWidth + gap;
        int closeX = settingsX + settingsWidth + gap;
        addRenderableWidget(MartialButton.create(Component.literal("-"), button -> zoom(-1))
                .bounds(controlsX, controlsY, smallButton, 18).codex().build());
        addRenderableWidget(MartialButton.create(Component.literal("+"), button -> zoom(1))
                .bounds(plusX, controlsY, smallButton, 18).codex().build());
        addRenderableWidget(MartialButton.create(Component.translatable("screen.martialarts.cultivation_map.recenter"),
                        button -> recenter())
                .bounds(centerX, controlsY, recenterWidth, 18).codex()
                .compactLabel(Component.literal("Home")).build());
        addRenderableWidget(MartialButton.create(Component.translatable("screen.martialarts.cultivation_map.settings"),
                        button -> minecraft.gui.setScreen(new CultivationMinimapSettingsScreen(this)))
                .bounds(settingsX, controlsY, settingsWidth, 18).codex()
                .compactLabel(Component.translatable("screen.martialarts.cultivation_map.settings.short")).build());
        addRenderableWidget(MartialButton.create(Component.literal("X"), button -> onClose())
                .bounds(closeX, controlsY, smallButton, 18).codex().build());

        int waypointControlsY = mapTop + (compactHeight ? 14 : 24);
        int waypointControlsHeight = compactHeight ? 18 : 20;
        addRenderableWidget(MartialButton.create(Component.translatable("screen.martialarts.cultivation_map.waypoint_add"),
                        button -> openWaypointEditorAtCenter())
                .bounds(sidebarLeft + 4, waypointControlsY, Math.max(1, sidebarWidth - 64),
                        waypointControlsHeight).codex()
                .compactLabel(Component.translatable("screen.martialarts.cultivation_map.waypoint_add_short")).build());
        // Toggles waypoint visibility through ClientCultivationMap for the whole dimension. It
        // does nothing when there is no player dimension. tick refreshes the label each tick so
        // that it follows the toggled state.
        globalVisibilityButton = MartialButton.create(globalVisibilityLabel(), button -> {
            String dimension = currentDimension();
            if (dimension.isEmpty()) {
                return;
            }
            ClientCultivationMap.setWaypointsVisible(!ClientCultivationMap.waypointsVisible(dimension));
        }).bounds(sidebarLeft + sidebarWidth - 56, waypointControlsY, 52,
                waypointControlsHeight).codex()
                .compactLabel(Component.translatable("screen.martialarts.cultivation_map.waypoint_all_short")).build();
        addRenderableWidget(globalVisibilityButton);

        // A waypoint list that shrank while this screen was away could leave the scroll past its
        // end.
        clampWaypointScroll();
        String dimension = currentDimension();
        // Asks for the map data only when ClientCultivationMap reports it lacks the full history
        // for this dimension.
        if (!ClientCultivationMap.hasFullHistory(dimension)) {
            ClientCultivationMap.request(true);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (noticeTicks > 0) {
            noticeTicks--;
        }
        // While a save is pending, the result for its requestId is collected from
        // ClientCultivationMap. It is finished on arrival, or dropped with an error notice after
        // 120 ticks (six seconds at the normal 20 ticks per second).
        if (pendingWaypointSave != null) {
            CultivationMapPackets.WaypointResult result = ClientCultivationMap.takeWaypointResult(
                    pendingWaypointSave.requestId()
            );
            if (result != null) {
                finishWaypointSave(result);
            } else if (++pendingWaypointTicks >= 120) {
                pendingWaypointSave = null;
                notice = Component.translatable("screen.martialarts.cultivation_map.waypoint_no_response");
                noticeTicks = 100;
                noticeError = true;
            } else {
                // Keep the saving notice visible while waiting for the result.
                noticeTicks = Math.max(noticeTicks, 2);
            }
        }
        // Waypoints can be added or removed by incoming data at any time, so the scroll is
        // re-clamped every tick.
        clampWaypointScroll();
        if (globalVisibilityButton != null) {
            globalVisibilityButton.setMessage(globalVisibilityLabel());
        }
    }

    private Component globalVisibilityLabel() {
        String dimension = currentDimension();
        // An empty dimension counts as visible, so the button then reads "hide all".
        boolean visible = dimension.isEmpty() || ClientCultivationMap.waypointsVisible(dimension);
        return Component.translatable(visible
                ? "screen.martialarts.cultivation_map.waypoint_hide_all"
                : "screen.martialarts.cultivation_map.waypoint_show_all");
    }

    private String currentDimension() {
        // Gives "" when there is no player. Callers treat "" as having no dimension.
        return minecraft != null && minecraft.player != null
                ? minecraft.player.level().dimension().identifier().toString()
                : "";
    }

    private void recenter() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // Block coordinates divided by 16 give chunk units, keeping the fraction. For example, X =
        // -8 gives -0.5.
        centerChunkX = minecraft.player.getX() / 16.0D;
        centerChunkZ = minecraft.player.getZ() / 16.0D;
        centered = true;
    }

    private void zoom(int delta) {
        // Clamped, so zooming past either end stays at 2 or 16 pixels per chunk.
        zoomIndex = Math.max(0, Math.min(PIXELS_PER_CHUNK.length - 1, zoomIndex + delta));
    }

    private void openWaypointEditorAtCenter() {
        // Converts the view center back to whole block coordinates, flooring so that negative
        // positions round toward negative infinity.
        openWaypointEditor((int) Math.floor(centerChunkX * 16.0D), (int) Math.floor(centerChunkZ * 16.0D));
    }

    /**
     * Only one save may be pending. A second request only re-shows the saving notice.
     */
    private void openWaypointEditor(int worldX, int worldZ) {
        if (pendingWaypointSave != null) {
            notice = Component.translatable("screen.martialarts.cultivation_map.waypoint_saving",
                    pendingWaypointSave.name());
            noticeTicks = 40;
            noticeError = false;
            return;
        }

        String dimension = currentDimension();
        // Shifting right by 4 floors to the chunk index, even for negatives: block -1 is in chunk
        // -1. The editor opens only over a chunk that has a loaded tile.
        if (dimension.isEmpty() || ClientCultivationMap.tile(dimension, worldX >> 4, worldZ >> 4) == null) {
            notice = Component.translatable("screen.martialarts.cultivation_map.waypoint_unexplored");
            noticeTicks = 80;
            noticeError = true;
            return;
        }
        if (minecraft != null) {
            minecraft.gui.setScreen(new CultivationWaypointEditorScreen(this, worldX, worldZ));
        }
    }

    /**
     * Records a queued save under requestId and starts the wait that tick polls. A null or blank
     * name is replaced by the translated default name, so the saving and saved notices always have
     * text.
     */
    void waypointSaveQueued(int requestId, String requestedName) {
        String name = requestedName == null ? "" : requestedName.strip();
        if (name.isBlank()) {
            name = Component.translatable("screen.martialarts.cultivation_map.waypoint_default").getString();
        }
        pendingWaypointSave = new PendingWaypointSave(requestId, name);
        pendingWaypointTicks = 0;
        notice = Component.translatable("screen.martialarts.cultivation_map.waypoint_saving", name);
        noticeTicks = 160;
        noticeError = false;
    }

    private void finishWaypointSave(CultivationMapPackets.WaypointResult result) {
        String fallbackName = pendingWaypointSave == null ? "" : pendingWaypointSave.name();
        // Outcome 0 is the only success. Every other value shows the notice in the error color.
        noticeError = result.outcome() != 0;
        Component message = switch (result.outcome()) {
            case 0 -> Component.translatable(
                    "screen.martialarts.cultivation_map.waypoint_saved",
                    result.name().isBlank() ? fallbackName : result.name(),
                    result.x(),
                    result.z()
            );
            case 1 ->
                    Component.translatable("screen.martialarts.cultivation_map.waypoint_unexplored");
            case 2 ->
                    Component.translatable("screen.martialarts.cultivation_map.waypoint_out_of_bounds");
            case 3 ->
                    Component.translatable("screen.martialarts.cultivation_map.waypoint_limit", 64);
            case 4 ->
                    Component.translatable("screen.martialarts.cultivation_map.waypoint_retry");
            default -> Component.translatable("screen.martialarts.cultivation_map.waypoint_invalid");
        };
        notice = message;
        pendingWaypointSave = null;
        pendingWaypointTicks = 0;
        noticeTicks = 100;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over the map, the wheel zooms: positive scrollY steps to a larger pixels-per-chunk
        // value. Over the list, positive scrollY moves the first row up by one.
        if (insideMap(mouseX, mouseY) && scrollY != 0.0D) {
            zoom(scrollY > 0.0D ? 1 : -1);
            return true;
        }
        if (insideWaypointList(mouseX, mouseY) && scrollY != 0.0D) {
            waypointScroll -= scrollY > 0.0D ? 1 : -1;
            clampWaypointScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Button 1 on the map opens the editor for the block under the cursor. It is checked
        // first, so it never starts a drag.
        if (event.button() == 1 && insideMap(event.x(), event.y())) {
            int[] world = worldAt(event.x(), event.y());
            openWaypointEditor(world[0], world[1]);
            return true;
        }
        // For button 0 the order matters: scrollbar, then a list row, then map drag. The scrollbar
        // area lies just right of the list area, so each click reaches only one handler.
        if (event.button() == 0) {
            // A scrollbar drag starts only when the list can scroll. Otherwise the click falls
            // through.
            if (insideScrollbar(event.x(), event.y()) && waypointMaxScroll() > 0) {
                draggingScrollbar = true;
                updateScrollFromMouse(event.y());
                return true;
            }
            if (handleWaypointRowClick(event.x(), event.y())) {
                return true;
            }
            if (insideMap(event.x(), event.y())) {
                draggingMap = true;
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingScrollbar && event.button() == 0) {
            updateScrollFromMouse(event.y());
            return true;
        }
        if (draggingMap && event.button() == 0) {
            // Dividing the pixel delta by the scale moves the content with the cursor. For
            // example, dragging 16 px right at 8 px per chunk shifts the center 2 chunks toward
            // negative X.
            double scale = PIXELS_PER_CHUNK[zoomIndex];
            centerChunkX -= dragX / scale;
            centerChunkZ -= dragY / scale;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button-0 release ends both drag kinds, even when the cursor has left the map.
        if (event.button() == 0 && (draggingMap || draggingScrollbar)) {
            draggingMap = false;
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Each key press pans about 24 pixels but never less than one chunk. For example, at 8 px
        // per chunk the step is 3 chunks, at 2 px it is 12, and at 16 px it is 1.5.
        double step = Math.max(1.0D, 24.0D / PIXELS_PER_CHUNK[zoomIndex]);
        // The four panning key codes move the center along Z or X, and the last one recenters.
        // Other keys reach the base Screen handling.
        switch (event.key()) {
            case 265 -> centerChunkZ -= step;
            case 264 -> centerChunkZ += step;
            case 263 -> centerChunkX -= step;
            case 262 -> centerChunkX += step;
            case 268 -> recenter();
            default -> {
                return super.keyPressed(event);
            }
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn without a player, because every coordinate and dimension here comes
        // from the player.
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        MartialUiTheme.drawCodexBackdrop(graphics, width, height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 13, top + 14);
        graphics.text(font, font.plainSubstrByWidth(getTitle().getString(), Math.max(1, controlsX - left - 36)),
                left + 30, top + 15, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);

        String dimension = currentDimension();
        Component status = Component.translatable("screen.martialarts.cultivation_map.status",
                ClientCultivationMap.tileCount(dimension),
                ClientCultivationMap.revision(dimension),
                PIXELS_PER_CHUNK[zoomIndex]);
        graphics.text(font, font.plainSubstrByWidth(status.getString(), Math.max(40, panelWidth - 24)), mapLeft,
                top + (compactHeight ? 40 : 42), MartialUiTheme.CODEX_MUTED, false);
        graphics.fill(mapLeft - 3, mapTop - 3, mapLeft + mapWidth + 3, mapTop + mapHeight + 3, MartialUiTheme.CODEX_BRONZE);
        graphics.fill(mapLeft - 1, mapTop - 1, mapLeft + mapWidth + 1, mapTop + mapHeight + 1, MartialUiTheme.CODEX_JADE_DEEP);
        graphics.fill(mapLeft, mapTop, mapLeft + mapWidth, mapTop + mapHeight, 0xFF10241E);
        // The scissor clips terrain, markers and the player arrow to the map rectangle. The
        // compass ticks are drawn after it is removed, so they can reach into the border.
        graphics.enableScissor(mapLeft, mapTop, mapLeft + mapWidth, mapTop + mapHeight);

        drawTerrainCache(graphics, dimension);
        // Markers are drawn before the player arrow, so the arrow stays on top.
        HoveredMapItem hovered = drawMapMarkers(graphics, dimension, mouseX, mouseY);
        drawPlayer(graphics);
        graphics.disableScissor();
        drawCompass(graphics);
        drawHover(graphics, dimension, mouseX, mouseY, hovered);
        drawWaypointSidebar(graphics, dimension, mouseX, mouseY);

        Component footer = noticeTicks > 0 ? notice
                : Component.translatable("screen.martialarts.cultivation_map.controls");
        // A full-height layout uses a footer line. In a compact layout there is no room, so only
        // an active notice is shown, as a box over the map's bottom-left corner. It is drawn after
        // the hover box, so it covers it there.
        if (!compactHeight) {
            graphics.text(font, font.plainSubstrByWidth(footer.getString(), panelWidth - 24), mapLeft,
                    top + panelHeight - 17, noticeTicks > 0
                            ? (noticeError ? MartialUiTheme.CODEX_CINNABAR : MartialUiTheme.CODEX_PARCHMENT_LIGHT)
                            : MartialUiTheme.CODEX_MUTED, false);
        } else if (noticeTicks > 0) {
            int noticeWidth = Math.min(mapWidth - 8, font.width(notice) + 8);
            graphics.fill(mapLeft + 4, mapTop + mapHeight - 17, mapLeft + 4 + Math.max(1, noticeWidth),
                    mapTop + mapHeight - 4, 0xE20A1E19);
            graphics.text(font, font.plainSubstrByWidth(notice.getString(), Math.max(1, noticeWidth - 8)),
                    mapLeft + 8, mapTop + mapHeight - 15,
                    noticeError ? 0xFFF0A399 : MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawTerrainCache(GuiGraphicsExtractor graphics, String dimension) {
        ensureTerrainCache(dimension);
        if (terrainCache == null) {
            return;
        }
        int scale = PIXELS_PER_CHUNK[zoomIndex];
        // Between rebuilds the cached image is slid by how far the center has moved since it was
        // painted. For example, a cached X of 10.0, a live X of 10.5 and a scale of 8 give an
        // offsetX of -4 px.
        int offsetX = (int) Math.round((cachedTerrainCenterX - centerChunkX) * scale);
        int offsetY = (int) Math.round((cachedTerrainCenterZ - centerChunkZ) * scale);
        graphics.blit(RenderPipelines.GUI_TEXTURED, TERRAIN_CACHE_TEXTURE,
                mapLeft + offsetX, mapTop + offsetY, 0.0F, 0.0F, mapWidth, mapHeight, mapWidth, mapHeight);
    }

    private void ensureTerrainCache(String dimension) {
        long generation = ClientCultivationMap.terrainGeneration(dimension);
        // Any change to zoom, map size or dimension counts as a layout change, and it always
        // forces an immediate rebuild.
        boolean layoutChanged = terrainCache == null
                || cachedTerrainZoom != zoomIndex
                || cachedTerrainWidth != mapWidth
                || cachedTerrainHeight != mapHeight
                || !cachedTerrainDimension.equals(dimension);
        // Compared exactly, so even a sub-pixel pan marks the cache as stale.
        boolean movedExactly = Double.compare(cachedTerrainCenterX, centerChunkX) != 0
                || Double.compare(cachedTerrainCenterZ, centerChunkZ) != 0;
        if (!layoutChanged && !movedExactly && cachedTerrainGeneration == generation) {
            return;
        }
        long now = System.nanoTime();
        // While dragging, rebuilds caused by movement or a new terrain generation are throttled to
        // one per 50 ms. The slid image fills in between.
        if (!layoutChanged && draggingMap && terrainCache != null
                && now - lastTerrainCacheBuildNanos < DRAG_CACHE_INTERVAL_NANOS) {
            return;
        }

        // A new texture is allocated only when the size differs. Otherwise the existing image is
        // cleared and repainted in place.
        if (terrainCache == null || cachedTerrainWidth != mapWidth || cachedTerrainHeight != mapHeight) {
            releaseTerrainCache();
            terrainCache = new DynamicTexture("Way of the Immortal full map", mapWidth, mapHeight, true);
            minecraft.getTextureManager().register(TERRAIN_CACHE_TEXTURE, terrainCache);
        }
        NativeImage image = terrainCache.getPixels();
        // Pixels with no tile are left fully transparent, so the dark map background behind them
        // shows through.
        image.fillRect(0, 0, mapWidth, mapHeight, 0);
        int scale = PIXELS_PER_CHUNK[zoomIndex];
        int centerX = mapWidth / 2;
        int centerY = mapHeight / 2;
        for (CultivationMapPackets.Tile tile : ClientCultivationMap.tiles(dimension)) {
            // Each tile lands with the view center at the image center. A tile is painted when any
            // part of it can fall inside the image, which is why scale is added on the left and
            // top edges.
            int cacheX = (int) Math.round(centerX + (tile.chunkX() - centerChunkX) * scale);
            int cacheY = (int) Math.round(centerY + (tile.chunkZ() - centerChunkZ) * scale);
            if (cacheX + scale >= 0 && cacheX < mapWidth && cacheY + scale >= 0 && cacheY < mapHeight) {
                CultivationMapRenderer.paintTerrainTile(image, tile, cacheX, cacheY, scale);
            }
        }
        // The image is pushed to the GPU only after every tile is painted.
        terrainCache.upload();

        cachedTerrainDimension = dimension;
        cachedTerrainGeneration = generation;
        cachedTerrainZoom = zoomIndex;
        cachedTerrainWidth = mapWidth;
        cachedTerrainHeight = mapHeight;
        cachedTerrainCenterX = centerChunkX;
        cachedTerrainCenterZ = centerChunkZ;
        lastTerrainCacheBuildNanos = now;
    }

    private void releaseTerrainCache() {
        if (terrainCache == null) {
            return;
        }
        // Once registered, the texture is freed through the texture manager by its id. Without a
        // client instance it is closed directly.
        if (minecraft != null) {
            minecraft.getTextureManager().release(TERRAIN_CACHE_TEXTURE);
        } else {
            terrainCache.close();
        }
        terrainCache = null;
        // The cache fields are reset, so the next ensureTerrainCache sees a layout change and
        // rebuilds.
        cachedTerrainDimension = "";
        cachedTerrainGeneration = -1L;
        cachedTerrainZoom = -1;
        cachedTerrainWidth = -1;
        cachedTerrainHeight = -1;
    }

    @Override
    public void removed() {
        releaseTerrainCache();
        super.removed();
    }

    /**
     * Draws markers, then waypoints, at their chunk positions, skipping any whose point falls in
     * the 3-pixel border inset. It returns the last item within 5 px of the mouse. Waypoints come
     * later, so a waypoint wins over a marker at the same spot.
     */
    private HoveredMapItem drawMapMarkers(GuiGraphicsExtractor graphics, String dimension, int mouseX, int mouseY) {
        int scale = PIXELS_PER_CHUNK[zoomIndex];
        int centerX = mapLeft + mapWidth / 2;
        int centerY = mapTop + mapHeight / 2;
        HoveredMapItem hovered = null;

        for (CultivationMapPackets.Marker marker : ClientCultivationMap.markers(dimension)) {
            int x = mapX(marker.x() / 16.0D, centerX, scale);
            int y = mapY(marker.z() / 16.0D, centerY, scale);
            if (!insideMapInset(x, y)) {
                continue;
            }
            CultivationMapRenderer.drawDiamond(graphics, x, y,
                    CultivationMinimapLayer.markerColor(marker.kind()), 3);
            if (Math.abs(mouseX - x) <= 5 && Math.abs(mouseY - y) <= 5) {
                hovered = new HoveredMapItem(marker, null);
            }
        }
        for (CultivationMapPackets.Waypoint waypoint : ClientCultivationMap.waypoints(dimension)) {
            int x = mapX(waypoint.x() / 16.0D, centerX, scale);
            int y = mapY(waypoint.z() / 16.0D, centerY, scale);
            if (!insideMapInset(x, y)) {
                continue;
            }
            // Death waypoints use a larger death symbol. All other waypoints share the diamond
            // that markers use.
            if (waypoint.death()) {
                CultivationMapRenderer.drawDeathMarker(graphics, x, y, waypoint.color(), 4);
            } else {
                CultivationMapRenderer.drawDiamond(graphics, x, y, waypoint.color(), 3);
            }
            if (Math.abs(mouseX - x) <= 5 && Math.abs(mouseY - y) <= 5) {
                hovered = new HoveredMapItem(null, waypoint);
            }
            // Name labels appear only at the two closest zoom levels, 12 and 16 px per chunk. They
            // are cut to 72 px.
            if (scale >= 12) {
                String label = font.plainSubstrByWidth(waypoint.name(), 72);
                graphics.text(font, label, x + 5, y - 4, 0xFFF4E8B3, true);
            }
        }
        return hovered;
    }

    /**
     * Turns a chunk-unit position into a screen pixel around the given center. For example, with
     * the center at chunk 4.0 and scale 8, chunk 6.0 lands 16 px right of centerX.
     */
    private int mapX(double chunkX, int centerX, int scale) {
        return (int) Math.round(centerX + (chunkX - centerChunkX) * scale);
    }

    private int mapY(double chunkZ, int centerY, int scale) {
        return (int) Math.round(centerY + (chunkZ - centerChunkZ) * scale);
    }

    private void drawPlayer(GuiGraphicsExtractor graphics) {
        int scale = PIXELS_PER_CHUNK[zoomIndex];
        int centerX = mapLeft + mapWidth / 2;
        int centerY = mapTop + mapHeight / 2;
        int x = mapX(minecraft.player.getX() / 16.0D, centerX, scale);
        int y = mapY(minecraft.player.getZ() / 16.0D, centerY, scale);
        if (insideMapInset(x, y)) {
            // Rotated by the player's yaw, and skipped when the player is outside the visible
            // area.
            CultivationMapRenderer.drawPlayerArrow(graphics, x, y,
                    minecraft.player.getYRot(), 6);
        }
    }

    private void drawCompass(GuiGraphicsExtractor graphics) {
        int centerX = mapLeft + mapWidth / 2;
        int centerY = mapTop + mapHeight / 2;
        // The north tick at the top gets its own color. The other three share one color, and only
        // north is lettered, because map Z grows downward.
        graphics.fill(centerX - 1, mapTop - 3, centerX + 2, mapTop + 2, 0xFFF0D17B);
        graphics.fill(centerX - 1, mapTop + mapHeight - 2, centerX + 2, mapTop + mapHeight + 3, 0xFF6E9E88);
        graphics.fill(mapLeft - 3, centerY - 1, mapLeft + 2, centerY + 2, 0xFF6E9E88);
        graphics.fill(mapLeft + mapWidth - 2, centerY - 1, mapLeft + mapWidth + 3, centerY + 2, 0xFF6E9E88);
        graphics.text(font, "N", centerX - 2, mapTop + 3, 0xFFFFFFFF, true);
    }

    private void drawHover(GuiGraphicsExtractor graphics, String dimension, int mouseX, int mouseY,
                           HoveredMapItem hovered) {
        if (!insideMap(mouseX, mouseY)) {
            return;
        }
        Component text;
        // Priority: a hovered waypoint, then a hovered marker. Otherwise the block under the
        // cursor is shown with its biome, or as unexplored when there is no tile for that chunk.
        if (hovered != null && hovered.waypoint() != null) {
            CultivationMapPackets.Waypoint waypoint = hovered.waypoint();
            text = Component.translatable("screen.martialarts.cultivation_map.waypoint_hover",
                    waypoint.name(), waypoint.x(), waypoint.z());
        } else if (hovered != null && hovered.marker() != null) {
            CultivationMapPackets.Marker marker = hovered.marker();
            Component label = marker.translatable()
                    ? Component.translatable(marker.label())
                    : Component.literal(marker.label());
            text = Component.translatable("screen.martialarts.cultivation_map.marker_hover",
                    label, marker.x(), marker.y(), marker.z());
        } else {
            int[] world = worldAt(mouseX, mouseY);
            int chunkX = world[0] >> 4;
            int chunkZ = world[1] >> 4;
            CultivationMapPackets.Tile tile = ClientCultivationMap.tile(dimension, chunkX, chunkZ);
            if (tile == null) {
                text = Component.translatable("screen.martialarts.cultivation_map.unexplored", chunkX, chunkZ);
            } else {
                // A biome string that parses as an identifier is shown through its biome
                // translation key. Otherwise the raw string is shown.
                Identifier biomeId = Identifier.tryParse(tile.biome());
                Component biome = biomeId == null
                        ? Component.literal(tile.biome())
                        : Component.translatable("biome." + biomeId.getNamespace() + "." + biomeId.getPath());
                text = Component.translatable("screen.martialarts.cultivation_map.position_hover",
                        world[0], world[1], biome);
            }
        }

        // The box is capped at the map width minus 8, and the text is cut to fit inside it.
        int boxWidth = Math.min(mapWidth - 8, font.width(text) + 8);
        int boxX = mapLeft + 4;
        int boxY = mapTop + mapHeight - 17;
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + 13, 0xE20A1E19);
        graphics.text(font, font.plainSubstrByWidth(text.getString(), boxWidth - 8), boxX + 4, boxY + 2,
                0xFFEAD99A, false);
    }

    private void drawWaypointSidebar(GuiGraphicsExtractor graphics, String dimension, int mouseX, int mouseY) {
        int sidebarTop = mapTop;
        int sidebarBottom = mapTop + mapHeight;
        graphics.fill(sidebarLeft - 2, sidebarTop - 2, sidebarLeft + sidebarWidth + 2, sidebarBottom + 2,
                MartialUiTheme.CODEX_BRONZE);
        graphics.fill(sidebarLeft, sidebarTop, sidebarLeft + sidebarWidth, sidebarBottom, 0xFF132A23);
        graphics.text(font, Component.translatable("screen.martialarts.cultivation_map.waypoints"),
                sidebarLeft + 5, sidebarTop + (compactHeight ? 3 : 5), MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        List<CultivationMapPackets.Waypoint> waypoints = ClientCultivationMap.waypoints(dimension);
        Component count = Component.translatable("screen.martialarts.cultivation_map.waypoint_count",
                waypoints.size(), 64);
        if (compactHeight) {
            // In the compact layout, the count is drawn as plain "n/64" on the title line instead
            // of a separate translated line.
            String shortCount = waypoints.size() + "/64";
            graphics.text(font, shortCount, sidebarLeft + sidebarWidth - 5 - font.width(shortCount),
                    sidebarTop + 3, MartialUiTheme.CODEX_MUTED, false);
        } else {
            graphics.text(font, count, sidebarLeft + 5, sidebarTop + 15, MartialUiTheme.CODEX_MUTED, false);
        }

        // The scissor stops 8 px short of the sidebar's right edge, leaving that strip for the
        // scrollbar.
        graphics.enableScissor(sidebarLeft + 2, listTop, sidebarLeft + sidebarWidth - 8, listBottom);
        int visibleRows = waypointVisibleRows();
        if (waypoints.isEmpty()) {
            graphics.text(font, Component.translatable("screen.martialarts.cultivation_map.waypoint_empty"),
                    sidebarLeft + 6, listTop + 5, MartialUiTheme.CODEX_MUTED, false);
        } else {
            int firstDrawn = waypointScroll;
            // One row more than fits is drawn, so a partly visible row at the bottom shows through
            // the scissor.
            int lastDrawn = Math.min(waypoints.size(), firstDrawn + visibleRows + 1);
            for (int index = firstDrawn; index < lastDrawn; index++) {
                CultivationMapPackets.Waypoint waypoint = waypoints.get(index);
                // Rows are 22 px apart, but each fill is 20 px tall, leaving a 2 px gap.
                int rowY = listTop + (index - waypointScroll) * WAYPOINT_ROW_HEIGHT;
                boolean hovered = mouseX >= sidebarLeft + 3 && mouseX < sidebarLeft + sidebarWidth - 8
                        && mouseY >= rowY && mouseY < rowY + WAYPOINT_ROW_HEIGHT - 2;
                graphics.fill(sidebarLeft + 3, rowY, sidebarLeft + sidebarWidth - 8,
                        rowY + WAYPOINT_ROW_HEIGHT - 2, hovered ? 0xFF244A3D : 0xFF19372E);
                graphics.fill(sidebarLeft + 5, rowY + 4, sidebarLeft + 9, rowY + 16,
                        waypoint.visible() ? waypoint.color() : 0xFF56645E);
                int textWidth = Math.max(18, sidebarWidth - 57);
                // Death waypoints get a dagger prefix in the list.
                String name = (waypoint.death() ? "† " : "") + waypoint.name();
                graphics.text(font, font.plainSubstrByWidth(name, textWidth), sidebarLeft + 12, rowY + 2,
                        waypoint.visible() ? MartialUiTheme.CODEX_PARCHMENT_LIGHT : MartialUiTheme.CODEX_MUTED, false);
                String coordinates = waypoint.x() + ", " + waypoint.z();
                graphics.text(font, font.plainSubstrByWidth(coordinates, textWidth), sidebarLeft + 12, rowY + 11,
                        MartialUiTheme.CODEX_MUTED, false);

                // The eye and delete squares sit at fixed offsets from the sidebar's right edge.
                // handleWaypointRowClick uses the same offsets to hit-test them.
                int eyeX = sidebarLeft + sidebarWidth - 44;
                graphics.fill(eyeX, rowY + 3, eyeX + 16, rowY + 18,
                        waypoint.visible() ? 0xFF315E4D : 0xFF28332F);
                graphics.text(font, waypoint.visible() ? "V" : "-", eyeX + 5, rowY + 6,
                        waypoint.visible() ? 0xFFB9F3D2 : 0xFF87948E, false);

                int deleteX = sidebarLeft + sidebarWidth - 26;
                graphics.fill(deleteX, rowY + 3, deleteX + 16, rowY + 18, 0xFF542E29);
                graphics.text(font, "X", deleteX + 5, rowY + 6, 0xFFF0A399, false);
            }
        }
        graphics.disableScissor();
        // The scrollbar is given the content height as count times 22 (at least the list height)
        // and the offset as scroll times 22, so the rows map to pixels.
        MartialUiTheme.drawCodexScrollbar(graphics, sidebarLeft + sidebarWidth - 6, listTop,
                listBottom - listTop, listBottom - listTop,
                Math.max(listBottom - listTop, waypoints.size() * WAYPOINT_ROW_HEIGHT),
                waypointScroll * WAYPOINT_ROW_HEIGHT);
    }

    private boolean handleWaypointRowClick(double mouseX, double mouseY) {
        if (!insideWaypointList(mouseX, mouseY)) {
            return false;
        }
        String dimension = currentDimension();
        List<CultivationMapPackets.Waypoint> waypoints = ClientCultivationMap.waypoints(dimension);
        // The 2 px gap below a row still counts toward that row.
        int row = (int) ((mouseY - listTop) / WAYPOINT_ROW_HEIGHT);
        int index = waypointScroll + row;
        // Clicks below the last waypoint are not consumed, so they can reach other handlers.
        if (index < 0 || index >= waypoints.size()) {
            return false;
        }
        CultivationMapPackets.Waypoint waypoint = waypoints.get(index);
        int eyeX = sidebarLeft + sidebarWidth - 44;
        int deleteX = sidebarLeft + sidebarWidth - 26;
        // The delete square is checked before the eye square. A click elsewhere on the row centers
        // the map on that waypoint.
        if (mouseX >= deleteX && mouseX < deleteX + 16) {
            ClientCultivationMap.deleteWaypoint(waypoint.id());
        } else if (mouseX >= eyeX && mouseX < eyeX + 16) {
            ClientCultivationMap.setWaypointVisible(waypoint.id(), !waypoint.visible());
        } else {
            centerChunkX = waypoint.x() / 16.0D;
            centerChunkZ = waypoint.z() / 16.0D;
            // Marks the view as placed, so a later init does not snap it back to the player.
            centered = true;
        }
        return true;
    }

    /**
     * Inverse of mapX and mapY: pixels from the map center are divided by the scale, then floored
     * to block coordinates. For example, 40 px right of center at scale 8 gives 5 chunks, which is
     * 80 blocks east of the view center.
     */
    private int[] worldAt(double mouseX, double mouseY) {
        int scale = PIXELS_PER_CHUNK[zoomIndex];
        double chunkX = centerChunkX + (mouseX - (mapLeft + mapWidth / 2.0D)) / scale;
        double chunkZ = centerChunkZ + (mouseY - (mapTop + mapHeight / 2.0D)) / scale;
        return new int[] {(int) Math.floor(chunkX * 16.0D), (int) Math.floor(chunkZ * 16.0D)};
    }

    private int waypointVisibleRows() {
        // At least one row is always reported, so the scroll range stays valid in a very short
        // list area.
        return Math.max(1, (listBottom - listTop) / WAYPOINT_ROW_HEIGHT);
    }

    private int waypointMaxScroll() {
        // For example, 10 waypoints and 4 visible rows allow a scroll of 0 to 6.
        return Math.max(0, ClientCultivationMap.waypoints(currentDimension()).size() - waypointVisibleRows());
    }

    private void clampWaypointScroll() {
        waypointScroll = Math.max(0, Math.min(waypointScroll, waypointMaxScroll()));
    }

    /**
     * Maps the cursor's height within the list to a scroll index. For example, the cursor halfway
     * down with maxScroll 6 gives round(0.5 × 6) = 3. Positions above or below are clamped.
     */
    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = waypointMaxScroll();
        if (maxScroll <= 0) {
            waypointScroll = 0;
            return;
        }
        double progress = (mouseY - listTop) / Math.max(1.0D, listBottom - listTop);
        waypointScroll = (int) Math.round(Math.max(0.0D, Math.min(1.0D, progress)) * maxScroll);
    }

    private boolean insideMap(double mouseX, double mouseY) {
        return mouseX >= mapLeft && mouseX < mapLeft + mapWidth
                && mouseY >= mapTop && mouseY < mapTop + mapHeight;
    }

    /**
     * A 3-pixel inset inside the map. Points there are not drawn, so markers and the arrow do not
     * sit on the border.
     */
    private boolean insideMapInset(int x, int y) {
        return x >= mapLeft + 3 && x < mapLeft + mapWidth - 3
                && y >= mapTop + 3 && y < mapTop + mapHeight - 3;
    }

    private boolean insideWaypointList(double mouseX, double mouseY) {
        return mouseX >= sidebarLeft + 2 && mouseX < sidebarLeft + sidebarWidth - 8
                && mouseY >= listTop && mouseY < listBottom;
    }

    private boolean insideScrollbar(double mouseX, double mouseY) {
        // Covers the 9-pixel strip from the list's right edge to one pixel past the sidebar. It
        // touches the list area but does not overlap it.
        return mouseX >= sidebarLeft + sidebarWidth - 8 && mouseX < sidebarLeft + sidebarWidth + 1
                && mouseY >= listTop && mouseY < listBottom;
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Built with exactly one of the two values set.
     */
    private record HoveredMapItem(CultivationMapPackets.Marker marker, CultivationMapPackets.Waypoint waypoint) {
    }

    /**
     * name is already stripped or defaulted, and is used as a fallback when the result's name is
     * blank.
     */
    private record PendingWaypointSave(int requestId, String name) {
    }
}
