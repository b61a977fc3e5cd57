/*
 * Replaces the title screen's look and layout with a jade-and-bronze panel over a cropped
 * background image. After the screen's own init, its widgets are sorted and split into primary,
 * utility and compact groups, and ResponsiveTitleLayout sizes the panel for those counts. The
 * widgets are then moved into centred grids. The render hook draws the background, panel and
 * footer, lets the base Screen draw its renderables, then paints custom button skins, notification
 * badges, NeoForge's menu overlays and the Realms notifications on top before cancelling the
 * vanilla drawing. The render code reads the widget lists and layout that init fills, so the two
 * hooks share that state.
 */
package com.jalvilix.martialarts.mixin;

import com.jalvilix.martialarts.client.screen.MartialUiTheme;
import com.jalvilix.martialarts.client.screen.ResponsiveTitleLayout;
import com.jalvilix.martialarts.mixin.accessor.FriendsButtonAccessor;
import com.jalvilix.martialarts.mixin.accessor.ModsButtonAccessor;
import com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.neoforged.fml.ModList;
import net.neoforged.fml.VersionChecker;
import net.neoforged.fml.loading.FMLConfig;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.gui.widget.ModsButton;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into TitleScreen; extending Screen lets the injected methods read width, height, font,
 * minecraft and renderables directly and call Screen's own extractRenderState.
 */
@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {
    /**
     * Shadow of the title screen's Realms notification child screen; it can be null, which
     * woti$drawRealmsNotifications checks before drawing.
     */
    @Shadow private @Nullable RealmsNotificationsScreen realmsNotificationsScreen;

    @Unique private static final Identifier WOTI_BACKGROUND = Identifier.fromNamespaceAndPath("martialarts", "textures/gui/title_menu_background.png");
    /**
     * Pixel size of the background texture; woti$drawBackground uses it for both the crop and the
     * texture size passed to blit.
     */
    @Unique private static final int BACKGROUND_WIDTH = 1672;
    @Unique private static final int BACKGROUND_HEIGHT = 941;
    @Unique private static final Identifier WOTI_NEOFORGE_UPDATE_ICONS = Identifier.fromNamespaceAndPath("neoforge", "textures/gui/version_check_icons.png");
    /**
     * Six friend-request badge sprites; index count-1 is used, so counts above five all map to the
     * last entry.
     */
    @Unique private static final Identifier[] WOTI_FRIEND_NOTIFICATION_ICONS = {
            Identifier.withDefaultNamespace("notification/1"), Identifier.withDefaultNamespace("notification/2"),
            Identifier.withDefaultNamespace("notification/3"), Identifier.withDefaultNamespace("notification/4"),
            Identifier.withDefaultNamespace("notification/5"), Identifier.withDefaultNamespace("notification/more")};

    /**
     * The three widget groups are rebuilt on each init and drawn in list order. Their sizes feed
     * ResponsiveTitleLayout.calculate, and their order sets the tab order.
     */
    @Unique private final List<AbstractWidget> woti$primaryButtons = new ArrayList<>();
    @Unique private final List<AbstractWidget> woti$utilityButtons = new ArrayList<>();
    @Unique private final List<AbstractWidget> woti$compactButtons = new ArrayList<>();
    /**
     * Null until the first init or render; both hooks compute it before any drawing reads it.
     */
    @Unique private ResponsiveTitleLayout.Layout woti$layout;
    @Unique private AbstractWidget woti$creditsButton;
    @Unique private AbstractWidget woti$realmsButton;
    /**
     * Placeholder footer texts shown until init replaces them with the version strings.
     */
    @Unique private String woti$buildLine = "Way of the Immortal";
    @Unique private String woti$compactBuildLine = "WotI";
    @Unique private String woti$minimumBuildLine = "WotI";

    protected TitleScreenMixin(Component title) { super(title); }

    /**
     * Runs after every init, including re-inits on resize, so the lists and button references are
     * cleared first to avoid stale or duplicate entries.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void woti$layoutTitleScreen(CallbackInfo ci) {
        woti$primaryButtons.clear();
        woti$utilityButtons.clear();
        woti$compactButtons.clear();
        woti$creditsButton = null;
        woti$realmsButton = null;

        // Sorting by Y then X gives reading order, so grid slots and tab order follow the original
        // top-to-bottom, left-to-right placement.
        List<AbstractWidget> widgets = renderables.stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .sorted(Comparator.comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX))
                .toList();

        for (AbstractWidget widget : widgets) {
            // Matching is by displayed text, so credits is kept out of every grid and only used to
            // bound the footer and to be placed last in tab order.
            if (woti$isMessage(widget, "title.credits")) { woti$creditsButton = widget; continue; }
            if (woti$isPrimary(widget)) {
                woti$primaryButtons.add(widget);
                if (woti$isMessage(widget, "menu.online")) woti$realmsButton = widget;
                continue;
            }
            // Anything not recognised as credits, primary, utility or compact falls back to the
            // primary grid, so extra buttons from other mods still get a slot.
            if (woti$isMessage(widget, "menu.options") || woti$isMessage(widget, "menu.quit")) woti$utilityButtons.add(widget);
            else if (woti$isCompactUtility(widget)) woti$compactButtons.add(widget);
            else woti$primaryButtons.add(widget);
        }

        // The layout depends on the group sizes, so it has to be computed after classification and
        // before woti$positionWidgets reads it.
        woti$layout = ResponsiveTitleLayout.calculate(width, height, font.lineHeight, woti$primaryButtons.size(), woti$utilityButtons.size(), woti$compactButtons.size());
        woti$positionWidgets();

        // Falls back to "dev" when no mod container with the id martialarts is found.
        String modVersion = ModList.get().getModContainerById("martialarts")
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("dev");
        String minecraftVersion = minecraft == null ? "26.2" : minecraft.getLaunchedVersion();
        woti$buildLine = "Way of the Immortal " + modVersion + "  |  Minecraft " + minecraftVersion + "  |  NeoForge";
        woti$compactBuildLine = "WotI " + modVersion + "  |  MC " + minecraftVersion + "  |  NeoForge";
        woti$minimumBuildLine = "WotI " + modVersion;
    }

    /**
     * Stacks the three grids downwards from controlsY. A gap is added before a grid only when one
     * was already placed above it, because y has then moved past controlsY.
     */
    @Unique private void woti$positionWidgets() {
        int y = woti$layout.controlsY();
        if (!woti$primaryButtons.isEmpty()) {
            woti$placeGrid(woti$primaryButtons, y, woti$layout.primaryColumns(), woti$layout.rowHeight(), false);
            y += ResponsiveTitleLayout.gridHeight(woti$primaryButtons.size(), woti$layout.primaryColumns(), woti$layout.rowHeight(), woti$layout.gap());
        }
        if (!woti$utilityButtons.isEmpty()) {
            if (y > woti$layout.controlsY()) y += woti$layout.gap();
            woti$placeGrid(woti$utilityButtons, y, woti$layout.utilityColumns(), woti$layout.utilityHeight(), false);
            y += ResponsiveTitleLayout.gridHeight(woti$utilityButtons.size(), woti$layout.utilityColumns(), woti$layout.utilityHeight(), woti$layout.gap());
        }
        if (!woti$compactButtons.isEmpty()) {
            if (y > woti$layout.controlsY()) y += woti$layout.gap();
            woti$placeGrid(woti$compactButtons, y, woti$layout.compactColumns(), woti$layout.compactHeight(), true);
        }
        // Tab groups are numbered 0, 1, 2, … through primary, utility and compact in order, with
        // credits last. For example, 4 primary, 2 utility and 3 compact give credits group 9.
        int tabOrder = 0;
        for (AbstractWidget widget : woti$primaryButtons) widget.setTabOrderGroup(tabOrder++);
        for (AbstractWidget widget : woti$utilityButtons) widget.setTabOrderGroup(tabOrder++);
        for (AbstractWidget widget : woti$compactButtons) widget.setTabOrderGroup(tabOrder++);
        if (woti$creditsButton != null) woti$creditsButton.setTabOrderGroup(tabOrder);
    }

    /**
     * Cancels at HEAD, so the vanilla title-screen drawing never runs and this method draws the
     * whole screen.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void woti$extractTitleRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Covers a render that happens before the init hook has set the layout, so the draw
        // methods below never read a null layout.
        if (woti$layout == null) {
            woti$layout = ResponsiveTitleLayout.calculate(width, height, font.lineHeight, woti$primaryButtons.size(), woti$utilityButtons.size(), woti$compactButtons.size());
        }

        woti$drawBackground(g);
        woti$drawMenuPanel(g);
        woti$drawFooter(g);

        // Base Screen drawing for the renderables. The custom skins below are then painted over
        // those widgets at the same positions.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        for (AbstractWidget widget : woti$primaryButtons) woti$drawButton(g, widget, false);
        for (AbstractWidget widget : woti$utilityButtons) woti$drawButton(g, widget, false);
        for (AbstractWidget widget : woti$compactButtons) woti$drawButton(g, widget, true);
        woti$drawSemanticBadges(g);

        // Let NeoForge draw its main-menu overlays on top of the custom screen.
        ClientHooks.renderMainMenu((TitleScreen) (Object) this, g, font, width, height, 0xFF);
        woti$drawRealmsNotifications(g, mouseX, mouseY, partialTick);
        ci.cancel();
    }

    /**
     * Draws the Realms notification screen shifted by a translation instead of moving it. The
     * offset is the target point minus the fixed point (width/2+97, height/4+82). The target is
     * 3px inside the Realms button's right edge and centred for a 16px icon. The mouse position is
     * shifted back by the same amount so hover tests still line up.
     */
    @Unique private void woti$drawRealmsNotifications(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (realmsNotificationsScreen == null) return;

        int offsetX = 0;
        int offsetY = 0;
        if (woti$realmsButton != null && woti$realmsButton.visible) {
            // Example: at 427x240 the fixed point is (310, 142). A button at x 150, width 120
            // gives a target right edge of 267, so offsetX is -43.
            int vanillaIconRight = width / 2 + 97;
            int vanillaBaseY = height / 4 + 82;
            int desiredIconRight = woti$realmsButton.getX() + woti$realmsButton.getWidth() - 3;
            int desiredBaseY = woti$realmsButton.getY() + Math.max(0, (woti$realmsButton.getHeight() - 16) / 2);
            offsetX = desiredIconRight - vanillaIconRight;
            offsetY = desiredBaseY - vanillaBaseY;
        }

        g.pose().pushMatrix();
        g.pose().translate(offsetX, offsetY);
        realmsNotificationsScreen.extractRenderState(g, mouseX - offsetX, mouseY - offsetY, partialTick);
        g.pose().popMatrix();
    }

    /**
     * Crops the texture to the screen's aspect ratio and centres the crop, so the image covers the
     * screen without stretching.
     */
    @Unique private void woti$drawBackground(GuiGraphicsExtractor g) {
        int sourceX = 0;
        int sourceY = 0;
        int sourceWidth = BACKGROUND_WIDTH;
        int sourceHeight = BACKGROUND_HEIGHT;
        // Compares the aspect ratios by cross-multiplying in long arithmetic. The screen is
        // relatively wider when BACKGROUND_HEIGHT*width exceeds BACKGROUND_WIDTH*height.
        long scaledWidth = (long) BACKGROUND_HEIGHT * width;
        long scaledHeight = (long) BACKGROUND_WIDTH * height;
        if (scaledWidth > scaledHeight) {
            // Example: 427x240 gives 401807 > 401280, so sourceHeight = 1672*240/427 = 939 and
            // sourceY = (941-939)/2 = 1. The Math.max guards keep a zero width or height from
            // dividing by zero or giving an empty source.
            sourceHeight = Math.max(1, BACKGROUND_WIDTH * height / Math.max(1, width));
            sourceY = (BACKGROUND_HEIGHT - sourceHeight) / 2;
        } else if (scaledHeight > scaledWidth) {
            sourceWidth = Math.max(1, BACKGROUND_HEIGHT * width / Math.max(1, height));
            sourceX = (BACKGROUND_WIDTH - sourceWidth) / 2;
        }
        g.blit(RenderPipelines.GUI_TEXTURED, WOTI_BACKGROUND, 0, 0, sourceX, sourceY, width, height, sourceWidth, sourceHeight, BACKGROUND_WIDTH, BACKGROUND_HEIGHT);

        // Darken the screen up to the panel and fade the shade out just past its right edge.
        int shadeEnd = Math.min(width, woti$layout.panelRight() + 72);
        // The dark band ends at panelRight+18 and the next two bands start at shadeEnd-54 and
        // shadeEnd-28. Unclamped, the bands touch; for panelRight 200 they span 0–218, 218–244 and
        // 244–272.
        g.fill(0, 0, Math.min(shadeEnd, woti$layout.panelRight() + 18), height, ARGB.color(118, 0, 10, 11));
        g.fill(Math.max(0, shadeEnd - 54), 0, shadeEnd - 28, height, ARGB.color(52, 0, 8, 10));
        g.fill(Math.max(0, shadeEnd - 28), 0, shadeEnd, height, ARGB.color(24, 0, 8, 10));
    }

    /**
     * Builds the panel in back-to-front layers: an offset drop shadow, two one-pixel frame rings,
     * a gradient body and top accent lines. Then come the title, a divider with a centred jade
     * knot, and L-shaped corner marks in the two top corners.
     */
    @Unique private void woti$drawMenuPanel(GuiGraphicsExtractor g) {
        int x = woti$layout.panelX();
        int y = woti$layout.panelY();
        int w = woti$layout.panelWidth();
        int h = woti$layout.panelHeight();

        g.fill(x + 5, y + 6, x + w + 5, y + h + 6, ARGB.color(170, 0, 0, 0));
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, MartialUiTheme.CODEX_JADE_DEEP);
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, MartialUiTheme.CODEX_BRONZE);
        g.fillGradient(x, y, x + w, y + h, ARGB.color(232, 5, 27, 27), ARGB.color(238, 3, 15, 18));
        g.fill(x + 3, y + 3, x + w - 3, y + 5, MartialUiTheme.CODEX_JADE);
        g.fill(x + 5, y + 6, x + w - 5, y + 7, ARGB.color(125, 229, 201, 105));

        int center = x + w / 2;
        woti$drawResponsiveTitle(g, center);
        int dividerY = woti$layout.dividerY();
        g.fill(x + 14, dividerY, x + w - 14, dividerY + 1, MartialUiTheme.CODEX_BRONZE);
        g.fill(center - 7, dividerY - 2, center + 7, dividerY + 3, MartialUiTheme.CODEX_JADE_DEEP);
        g.fill(center - 3, dividerY - 1, center + 3, dividerY + 2, MartialUiTheme.CODEX_JADE_LIGHT);

        g.fill(x + 7, y + 9, x + 17, y + 11, MartialUiTheme.CODEX_JADE_LIGHT);
        g.fill(x + 7, y + 9, x + 9, y + 19, MartialUiTheme.CODEX_JADE_LIGHT);
        g.fill(x + w - 17, y + 9, x + w - 7, y + 11, MartialUiTheme.CODEX_JADE_LIGHT);
        g.fill(x + w - 9, y + 9, x + w - 7, y + 19, MartialUiTheme.CODEX_JADE_LIGHT);
    }

    /**
     * Below 46px of title height, the full name is drawn on one line. Otherwise "WAY OF THE" is
     * drawn at up to 1x and "IMMORTAL" at up to 2x, with an optional subtitle underneath.
     */
    @Unique private void woti$drawResponsiveTitle(GuiGraphicsExtractor g, int centerX) {
        int availableWidth = Math.max(1, woti$layout.innerWidth() - 8);
        int availableHeight = Math.max(1, woti$layout.titleBottom() - woti$layout.titleTop());
        if (availableHeight < 46) {
            String title = "WAY OF THE IMMORTAL";
            float scale = woti$fitTitleScale(title, 1.0F, availableWidth, availableHeight);
            // The literal 9 is the unscaled text height used for the scaled line heights here and
            // in the subtitle check below.
            int titleHeight = Math.max(1, (int) Math.ceil(9 * scale));
            int titleY = woti$layout.titleTop() + Math.max(0, (availableHeight - titleHeight) / 2);
            woti$drawScaledTitle(g, title, centerX, titleY, scale, MartialUiTheme.GOLD_LIGHT);
            return;
        }

        String first = "WAY OF THE";
        String second = "IMMORTAL";
        float firstScale = woti$fitTitleScale(first, 1.0F, availableWidth, availableHeight);
        float secondScale = woti$fitTitleScale(second, 2.0F, availableWidth, availableHeight);
        int firstHeight = Math.max(1, (int) Math.ceil(9 * firstScale));
        int secondHeight = Math.max(1, (int) Math.ceil(9 * secondScale));
        String subtitle = woti$ellipsize(Component.translatable("screen.martialarts.title.subtitle").getString(), availableWidth);
        // At full scales the two lines are 9 and 18 high, so the subtitle needs at least 45px. A
        // translation that ellipsizes to empty hides it.
        boolean showSubtitle = !subtitle.isEmpty() && availableHeight >= firstHeight + secondHeight + 9 + 9;
        int totalHeight = firstHeight + 3 + secondHeight + (showSubtitle ? 5 + 9 : 0);
        // The block is vertically centred in the title area. Math.max stops it from starting above
        // titleTop when it is taller than the space.
        int titleY = woti$layout.titleTop() + Math.max(0, (availableHeight - totalHeight) / 2);
        woti$drawScaledTitle(g, first, centerX, titleY, firstScale, MartialUiTheme.CODEX_PARCHMENT_LIGHT);
        titleY += firstHeight + 3;
        woti$drawScaledTitle(g, second, centerX, titleY, secondScale, MartialUiTheme.GOLD_LIGHT);
        titleY += secondHeight;
        if (showSubtitle) {
            int subtitleY = titleY + 5;
            g.text(font, subtitle, centerX - font.width(subtitle) / 2, subtitleY, MartialUiTheme.CODEX_JADE_LIGHT, false);
        }
    }

    /**
     * Returns the largest whole scale up to preferredScale that fits both width and height.
     * Example: text 100 wide, space 150 by 40 and preferred 2 give a maximum of 1.5, which floors
     * to 1. In a space only 80 wide the maximum is 0.8, so the quarter-step path gives 0.75.
     */
    @Unique private float woti$fitTitleScale(String text, float preferredScale, int availableWidth, int availableHeight) {
        int textWidth = Math.max(1, font.width(text));
        float maximum = Math.min((float) availableWidth / textWidth, (float) availableHeight / Math.max(1, font.lineHeight));
        float integerScale = (float) Math.floor(Math.min(preferredScale, maximum));
        if (integerScale >= 1.0F) return integerScale;
        // Below 1x, shrink in quarter steps down to a floor of 0.25.
        return Math.max(0.25F, (float) Math.floor(maximum * 4.0F) / 4.0F);
    }

    /**
     * Badges are drawn after the button skins, since those would otherwise paint over them.
     */
    @Unique private void woti$drawSemanticBadges(GuiGraphicsExtractor g) {
        for (AbstractWidget widget : woti$primaryButtons) {
            // Draw NeoForge's update badge from the status stored on the mods button.
            if (widget instanceof ModsButton && widget instanceof ModsButtonAccessor modsButton) {
                VersionChecker.Status status = modsButton.woti$getShowNotification();
                if (status == null || !status.shouldDraw()
                        || !FMLConfig.getBoolConfigValue(FMLConfig.ConfigValue.VERSION_CHECK)) continue;
                // Animated statuses alternate every 800 ms between the top and bottom 8px rows of
                // the 64x16 icon sheet. getSheetOffset picks the 8px column.
                int animationY = status.isAnimated() && (System.currentTimeMillis() / 800L & 1L) == 1L ? 8 : 0;
                g.blit(RenderPipelines.GUI_TEXTURED, WOTI_NEOFORGE_UPDATE_ICONS, widget.getX() + widget.getWidth() - 10, widget.getY() - 3,
                        status.getSheetOffset() * 8, animationY, 8, 8, 64, 16);
            }
        }
        for (AbstractWidget widget : woti$compactButtons) {
            // Requires both the FriendsButton class and the accessor interface, so other widgets
            // in the compact grid are skipped.
            if (widget instanceof FriendsButton && widget instanceof FriendsButtonAccessor friendsButton) {
                int count = friendsButton.woti$getIncomingRequestCount();
                if (widget.active && count > 0) {
                    Identifier icon = WOTI_FRIEND_NOTIFICATION_ICONS[Math.min(count, 6) - 1];
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, icon, widget.getX() + widget.getWidth() - 5, widget.getY() - 3, 8, 8);
                }
            }
        }
    }

    /**
     * Translates before scaling, so centerX and y stay in screen pixels while the text offsets are
     * in scaled units. The shadow copy, one scaled pixel down-right, is drawn first so the
     * coloured text sits on top.
     */
    @Unique private void woti$drawScaledTitle(GuiGraphicsExtractor g, String text, int centerX, int y, float scale, int color) {
        int textWidth = font.width(text);
        g.pose().pushMatrix();
        g.pose().translate(centerX, y);
        g.pose().scale(scale, scale);
        g.text(font, text, -textWidth / 2 + 1, 1, ARGB.color(220, 29, 18, 7), false);
        g.text(font, text, -textWidth / 2, 0, color, false);
        g.pose().popMatrix();
    }

    /**
     * Draws a skin over the widget's area: a drop shadow offset (2,3), an outer border, a deep
     * fill, a gradient body and a top highlight. Hover or focus switches the colours and adds gold
     * side bars, and inactive widgets use muted colours instead.
     */
    @Unique private void woti$drawButton(GuiGraphicsExtractor g, AbstractWidget widget, boolean compact) {
        if (!widget.visible) return;
        int x = widget.getX();
        int y = widget.getY();
        int w = widget.getWidth();
        int h = widget.getHeight();
        boolean hot = widget.isHoveredOrFocused();
        int outer = hot ? MartialUiTheme.GOLD_LIGHT : MartialUiTheme.CODEX_BRONZE;
        int inner = hot ? MartialUiTheme.CODEX_JADE : MartialUiTheme.CODEX_JADE_DARK;
        if (!widget.active) {
            outer = MartialUiTheme.CODEX_MUTED;
            inner = MartialUiTheme.CODEX_JADE_DEEP;
        }

        g.fill(x + 2, y + 3, x + w + 2, y + h + 3, ARGB.color(170, 0, 0, 0));
        g.fill(x, y, x + w, y + h, outer);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, MartialUiTheme.CODEX_JADE_DEEP);
        g.fillGradient(x + 3, y + 3, x + w - 3, y + h - 3, inner, ARGB.color(255, 8, 34, 35));
        g.fill(x + 3, y + 3, x + w - 3, y + 4, hot ? MartialUiTheme.CODEX_JADE_LIGHT : MartialUiTheme.CODEX_JADE);
        if (hot) {
            g.fill(x + 3, y + 4, x + 5, y + h - 3, MartialUiTheme.GOLD_LIGHT);
            g.fill(x + w - 5, y + 4, x + w - 3, y + h - 3, MartialUiTheme.GOLD_LIGHT);
        }

        // Compact cells can be as narrow as 26px, so they show a one-letter glyph instead of the
        // full message. Labels are ellipsized to the width minus 10px of padding.
        String rawLabel = compact ? woti$compactGlyph(widget) : widget.getMessage().getString();
        Component label = Component.literal(woti$ellipsize(rawLabel, Math.max(1, w - 10)));
        int labelColor = !widget.active ? MartialUiTheme.CODEX_MUTED : hot ? MartialUiTheme.CODEX_PARCHMENT_LIGHT : MartialUiTheme.CODEX_PARCHMENT;
        int labelX = x + (w - font.width(label)) / 2;
        int labelY = y + (h - font.lineHeight) / 2 + 1;
        g.text(font, label, labelX + 1, labelY + 1, ARGB.color(190, 0, 0, 0), false);
        g.text(font, label, labelX, labelY, labelColor, false);
    }

    /**
     * The footer's right limit stops 6px left of a visible credits button, or at width-4
     * otherwise. The full, short and minimum build lines are tried in that order before
     * ellipsizing. Nothing is drawn if even the ellipsis does not fit.
     */
    @Unique private void woti$drawFooter(GuiGraphicsExtractor g) {
        int footerRight = width - 4;
        if (woti$creditsButton != null && woti$creditsButton.visible) footerRight = Math.min(footerRight, woti$creditsButton.getX() - 6);
        int buildX = 4;
        int availableWidth = Math.max(0, footerRight - buildX);
        String line = woti$buildLine;
        if (font.width(line) > availableWidth) line = woti$compactBuildLine;
        if (font.width(line) > availableWidth) line = woti$minimumBuildLine;
        line = woti$ellipsize(line, availableWidth);
        if (line.isEmpty()) return;

        int buildWidth = font.width(line);
        int buildY = woti$layout.footerY();
        // The backing box is clamped to the screen height so it does not extend past the bottom
        // edge.
        g.fill(buildX - 2, buildY - 2, buildX + buildWidth + 3, Math.min(height, buildY + font.lineHeight + 2), ARGB.color(105, 0, 8, 10));
        g.text(font, line, buildX, buildY, MartialUiTheme.CODEX_JADE_LIGHT, true);
    }

    @Unique private boolean woti$isPrimary(AbstractWidget widget) {
        // Mods buttons are matched by simple class name rather than by message, since their label
        // is not one of these keys.
        return woti$isMessage(widget, "menu.singleplayer") || woti$isMessage(widget, "menu.multiplayer")
                || woti$isMessage(widget, "menu.online") || woti$isMessage(widget, "menu.playdemo") || woti$isMessage(widget, "menu.resetdemo")
                || widget.getClass().getSimpleName().equals("ModsButton");
    }

    /**
     * Compares resolved text in the current language, so a widget whose label text equals a key's
     * translation matches even if it was built another way.
     */
    @Unique private boolean woti$isMessage(AbstractWidget widget, String key) {
        return widget.getMessage().getString().equals(Component.translatable(key).getString());
    }

    @Unique private boolean woti$isCompactUtility(AbstractWidget widget) {
        return widget.getClass().getSimpleName().equals("FriendsButton")
                || woti$isMessage(widget, "options.language")
                || woti$isMessage(widget, "options.accessibility");
    }

    /**
     * Widgets that reach the compact grid only through these three checks get F, L or A; the
     * diamond is a fallback for any other widget.
     */
    @Unique private String woti$compactGlyph(AbstractWidget widget) {
        String className = widget.getClass().getSimpleName();
        if (className.equals("FriendsButton")) return "F";
        if (woti$isMessage(widget, "options.language")) return "L";
        if (woti$isMessage(widget, "options.accessibility")) return "A";
        return "\u25c6";
    }

    /**
     * Cell width splits the inner width evenly among at most as many columns as widgets. Each row
     * is centred separately, so a short last row sits in the middle. Example: inner width 200, gap
     * 4, 3 columns and 5 widgets give cells of (200-8)/3 = 64. Row 0 is 200 wide, and row 1 is 132
     * wide, starting 34px in.
     */
    @Unique private void woti$placeGrid(List<AbstractWidget> widgets, int startY, int requestedColumns, int cellHeight, boolean compactCells) {
        if (widgets.isEmpty()) return;
        int columns = Math.max(1, Math.min(requestedColumns, widgets.size()));
        int gap = woti$layout.gap();
        int fullCellWidth = Math.max(1, (woti$layout.innerWidth() - gap * (columns - 1)) / columns);
        // Compact cells are capped at 26px so icon-sized buttons do not stretch across the panel.
        int cellWidth = compactCells ? Math.min(26, fullCellWidth) : fullCellWidth;
        for (int rowStart = 0, row = 0; rowStart < widgets.size(); rowStart += columns, row++) {
            int rowCount = Math.min(columns, widgets.size() - rowStart);
            int rowWidth = rowCount * cellWidth + Math.max(0, rowCount - 1) * gap;
            int rowX = woti$layout.innerX() + (woti$layout.innerWidth() - rowWidth) / 2;
            int rowY = startY + row * (cellHeight + gap);
            for (int column = 0; column < rowCount; column++) {
                woti$place(widgets.get(rowStart + column), rowX + column * (cellWidth + gap), rowY, cellWidth, cellHeight);
            }
        }
    }

    /**
     * Returns text unchanged when it fits. Otherwise it drops characters from the end, one per
     * measurement, until the prefix plus "..." fits, and trims trailing spaces. It returns an
     * empty string when even "..." is too wide or the width is zero or less.
     */
    @Unique private String woti$ellipsize(String text, int maximumWidth) {
        if (text == null || text.isEmpty() || maximumWidth <= 0) return "";
        if (font.width(text) <= maximumWidth) return text;
        String ellipsis = "...";
        if (font.width(ellipsis) > maximumWidth) return "";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + ellipsis) > maximumWidth) end--;
        return end <= 0 ? ellipsis : text.substring(0, end).stripTrailing() + ellipsis;
    }

    /**
     * Sets position and size directly, overwriting whatever the vanilla init gave the widget.
     */
    @Unique private static void woti$place(AbstractWidget widget, int x, int y, int width, int height) {
        widget.setX(x); widget.setY(y); widget.setWidth(width); widget.setHeight(height);
    }
}
