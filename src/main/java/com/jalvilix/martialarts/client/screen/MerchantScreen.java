/*
 * Shows a merchant's offers as paged buttons on a goods tab and a sell tab, built from a stock
 * snapshot carried by the open payload. applySnapshot filters that snapshot into the stock map,
 * and rebuild recreates every widget from the map, the current tab and the content page. rebuild
 * runs after init, tab or page changes, trade clicks, accepted stock updates and pending timeouts.
 * A click sends a buy payload and disables every offer button until updateStock accepts a fresh
 * snapshot for the same entity and kind, or 80 ticks pass; after a timeout a no-response notice
 * shows for 80 more ticks.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.MerchantKind;
import com.jalvilix.martialarts.core.MerchantOfferDomain;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.network.Payloads;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class MerchantScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 560;
    private static final int MAX_PANEL_HEIGHT = 338;
    /**
     * Vertical pitch of offer rows; offer buttons are 17 high, leaving a 3-pixel gap.
     */
    private static final int ROW_HEIGHT = 20;

    /**
     * GOODS lists offers whose merchantBuys is false, and SELL lists those where it is true (see
     * visibleOffers).
     */
    private enum Page {
        GOODS,
        SELL
    }

    private final int entityId;
    private final MerchantKind merchantKind;
    /**
     * Offer id to remaining count, holding only ids known for merchantKind, at most 128 entries
     * and never negative; display order comes from MerchantOfferDomain.offers, not from this map.
     */
    private final Map<String, Integer> stock = new LinkedHashMap<>();
    private final int accentColor;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int tabsY;
    private int footerY;
    /**
     * footerPageX and footerPageRight bound the page indicator and are reset to 0 whenever only
     * one page exists.
     */
    private int footerPageX;
    private int footerPageRight;
    private Page page = Page.GOODS;
    /**
     * Zero-based index into contentPages, clamped on every rebuild.
     */
    private int contentPage;
    private int contentPages = 1;
    /**
     * While tradePending is set, pendingTicks counts down to a timeout, and recoveryNoticeTicks
     * then counts down how long the no-response status stays visible.
     */
    private boolean tradePending;
    private int pendingTicks;
    private int recoveryNoticeTicks;

    public MerchantScreen(Payloads.OpenMerchantPayload payload) {
        // The title is resolved by a static helper because super must run first; like the field
        // below, it falls back to VILLAGE for an unknown kind id.
        super(titleFor(payload.merchantKind()));
        this.entityId = payload.entityId();
        MerchantKind parsed = MerchantKind.byId(payload.merchantKind());
        this.merchantKind = parsed == null ? MerchantKind.VILLAGE : parsed;
        this.accentColor = switch (this.merchantKind) {
            case VILLAGE -> MartialUiTheme.GOLD;
            case MARKET -> MartialUiTheme.JADE;
            case DEMONIC -> MartialUiTheme.VERMILION;
        };
        // No widgets exist yet, so only the map is filled; init later calls rebuild.
        applySnapshot(payload.offers());
    }

    private static Component titleFor(String kindId) {
        MerchantKind kind = MerchantKind.byId(kindId);
        if (kind == null) {
            kind = MerchantKind.VILLAGE;
        }
        return Component.translatable("screen.martialarts.merchant.title." + kind.id());
    }

    public boolean updateStock(Payloads.OpenMerchantPayload payload) {
        // An unknown kind id parses to null, which never equals the non-null merchantKind, so such
        // a payload is rejected even by a screen that fell back to VILLAGE; false lets the caller
        // handle the payload another way.
        if (entityId != payload.entityId() || merchantKind != MerchantKind.byId(payload.merchantKind())) return false;
        applySnapshot(payload.offers());
        tradePending = false;
        pendingTicks = 0;
        recoveryNoticeTicks = 0;
        rebuild();
        return true;
    }

    private void applySnapshot(java.util.List<Payloads.MerchantOfferSnapshot> offers) {
        stock.clear();
        int accepted = 0;
        for (var snapshot : offers) {
            // Only accepted entries count toward the cap of 128, so skipped unknown or duplicate
            // ids do not use up slots.
            if (accepted >= 128) break;
            MerchantOfferDomain.Offer offer = MerchantOfferDomain.byId(merchantKind, snapshot.offerId());
            // A repeated id keeps its first count, and a negative count is stored as 0.
            if (offer == null || stock.containsKey(offer.id())) continue;
            stock.put(offer.id(), Math.max(0, snapshot.stock()));
            accepted++;
        }
    }

    @Override
    protected void init() {
        // init also runs on resize, so the panel is re-measured and all widgets are rebuilt at the
        // new size.
        ResponsiveDialogLayout.Layout layout = ResponsiveDialogLayout.calculate(width, height, MAX_PANEL_WIDTH, MAX_PANEL_HEIGHT);
        panelWidth = layout.width();
        panelHeight = layout.height();
        left = layout.x();
        top = layout.y();
        rebuild();
    }

    @Override
    public void tick() {
        super.tick();
        if (recoveryNoticeTicks > 0) recoveryNoticeTicks--;
        if (!tradePending) return;
        // After 80 ticks without a reply, rebuilding re-enables the offer buttons and the status
        // line switches to the no-response text.
        if (--pendingTicks <= 0) {
            tradePending = false;
            recoveryNoticeTicks = 80;
            rebuild();
        }
    }

    private void setPage(Page target) {
        if (page == target) return;
        page = target;
        contentPage = 0;
        rebuild();
    }

    private void turnPage(int delta) {
        // Clamps to the valid range, e.g. 3 pages on page 2 with delta +1 stays 2 and skips the
        // rebuild.
        int target = Math.max(0, Math.min(contentPages - 1, contentPage + delta));
        if (target == contentPage) return;
        contentPage = target;
        rebuild();
    }

    private void rebuild() {
        clearWidgets();
        // The 250 threshold matches the render check that hides the status line, so short panels
        // move the tabs up into that space.
        boolean compactHeight = panelHeight < 250;
        tabsY = top + (compactHeight ? 23 : 33);
        int bodyY = tabsY + 24;
        footerY = top + panelHeight - 27;
        // Example: panelHeight 338 and top 0 give tabsY 33, bodyY 57, footerY 311, so (311 - 57 -
        // 4) / 20 = 12 rows.
        int rowsPerColumn = Math.max(1, (footerY - bodyY - 4) / ROW_HEIGHT);
        int innerX = left + 12;
        int innerWidth = Math.max(1, panelWidth - 24);
        int gap = 4;
        int tabWidth = Math.max(1, (innerWidth - gap) / 2);
        addTab(Component.translatable("merchant.martialarts.page.goods"), Page.GOODS, innerX, tabWidth);
        addTab(Component.translatable("merchant.martialarts.page.sell"), Page.SELL, innerX + tabWidth + gap, tabWidth);

        java.util.List<MerchantOfferDomain.Offer> rows = visibleOffers();
        boolean twoColumns = panelWidth >= 430;
        int columns = twoColumns ? 2 : 1;
        int pageCapacity = Math.max(1, rowsPerColumn * columns);
        // Ceiling division, e.g. 30 offers with 12 rows in two columns (capacity 24) give 2 pages.
        contentPages = Math.max(1, (rows.size() + pageCapacity - 1) / pageCapacity);
        // Re-clamps after a stock update or resize shrinks the page count.
        contentPage = Math.max(0, Math.min(contentPage, contentPages - 1));
        int first = contentPage * pageCapacity;
        int columnGap = twoColumns ? 10 : 0;
        int columnWidth = (innerWidth - columnGap) / columns;
        for (int local = 0; local < pageCapacity && first + local < rows.size(); local++) {
            // Fills column by column: with 12 rows per column, entries 0 to 11 go left and 12 to
            // 23 go right.
            int column = local / rowsPerColumn;
            int row = local % rowsPerColumn;
            addOfferButton(innerX + column * (columnWidth + columnGap), bodyY + row * ROW_HEIGHT, columnWidth, rows.get(first + local));
        }
        addFooterControls();
    }

    private java.util.List<MerchantOfferDomain.Offer> visibleOffers() {
        java.util.List<MerchantOfferDomain.Offer> result = new java.util.ArrayList<>();
        for (var offer : MerchantOfferDomain.offers(merchantKind)) {
            // Parsed as (page == SELL) == merchantBuys; offers missing from stock are hidden.
            if (stock.containsKey(offer.id()) && page == Page.SELL == offer.merchantBuys()) result.add(offer);
        }
        return result;
    }

    private void addTab(Component label, Page target, int x, int width) {
        MartialButton button = MartialButton.create(label, b -> setPage(target))
                .selected(page == target).bounds(x, tabsY, width, 18).build();
        // The current tab is shown selected and cannot be clicked.
        button.active = page != target;
        addRenderableWidget(button);
    }

    private void addOfferButton(int x, int y, int width, MerchantOfferDomain.Offer offer) {
        int remaining = Math.max(0, stock.getOrDefault(offer.id(), 0));
        // Without a label key the item stack's hover name is used; counts above 1 get a "Nx "
        // prefix.
        Component offerName = offer.labelKey() == null ? offer.stack().getHoverName().copy() : Component.translatable(offer.labelKey());
        Component amount = offer.count() > 1 ? Component.literal(offer.count() + "x ").append(offerName) : offerName;
        // Buy and sell rows show price and remaining count, switching to the filled or sold-out
        // text when nothing remains.
        Component label = offer.merchantBuys()
                ? (remaining > 0 ? Component.translatable("dialog.martialarts.sell_offer", amount, Wallet.format(offer.priceCopper()), remaining) : Component.translatable("dialog.martialarts.orders_filled", amount))
                : (remaining > 0 ? Component.translatable("dialog.martialarts.buy_offer", amount, Wallet.format(offer.priceCopper()), remaining) : Component.translatable("dialog.martialarts.sold_out", amount));
        MartialButton button = MartialButton.create(label, b -> {
                    // Setting pending before sending and then rebuilding disables all offer
                    // buttons, so no second request goes out until a reply or the timeout.
                    tradePending = true;
                    pendingTicks = 80;
                    recoveryNoticeTicks = 0;
                    ClientPacketDistributor.sendToServer(new Payloads.MerchantBuyPayload(entityId, offer.id()));
                    rebuild();
                })
                .bounds(x, y, width, 17)
                .build();
        button.active = remaining > 0 && !tradePending;
        addRenderableWidget(button);
    }

    private void addFooterControls() {
        footerPageX = 0;
        footerPageRight = 0;
        // A quarter of the panel width capped at 120, e.g. 560 wide gives 120 and 400 wide gives
        // 100.
        int closeWidth = Math.max(1, Math.min(120, Math.max(1, panelWidth / 4)));
        int closeX = left + panelWidth - 12 - closeWidth;
        addRenderableWidget(MartialButton.create(Component.translatable("dialog.martialarts.farewell"), b -> onClose())
                .bounds(closeX, footerY, closeWidth, 18)
                .build());
        if (contentPages <= 1) return;

        // Nav buttons share the space left of the close button: previous at the inner edge, next 4
        // pixels after it, and the page indicator 6 pixels after next, ending 4 pixels before
        // close.
        int available = Math.max(1, closeX - (left + 12) - 8);
        int navWidth = Math.max(1, Math.min(54, available / 3));
        MartialButton previous = MartialButton.create(Component.literal("<"), b -> turnPage(-1))
                .bounds(left + 12, footerY, navWidth, 18).build();
        previous.active = contentPage > 0;
        addRenderableWidget(previous);
        MartialButton next = MartialButton.create(Component.literal(">"), b -> turnPage(1))
                .bounds(left + 16 + navWidth, footerY, navWidth, 18).build();
        next.active = contentPage + 1 < contentPages;
        addRenderableWidget(next);
        footerPageX = left + 22 + navWidth * 2;
        footerPageRight = closeX - 4;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        MartialUiTheme.drawBackdrop(graphics, width, height);
        MartialUiTheme.drawPanel(graphics, left, top, panelWidth, panelHeight, accentColor);
        // Read from the local player every frame; the coin text gets a third of the inner width,
        // right-aligned, and the title gets the rest minus 8 pixels.
        String coins = Component.translatable("screen.martialarts.coins", Wallet.format(Wallet.count(minecraft.player))).getString();
        String fittedCoins = fitText(coins, Math.max(1, (panelWidth - 24) / 3));
        int coinsX = left + panelWidth - 12 - font.width(fittedCoins);
        int titleColor = merchantKind == MerchantKind.DEMONIC ? MartialUiTheme.VERMILION : MartialUiTheme.GOLD_LIGHT;
        graphics.text(font, fitText(getTitle().getString(), Math.max(1, coinsX - (left + 12) - 8)), left + 12, top + 8, titleColor);
        graphics.text(font, fittedCoins, coinsX, top + 8, MartialUiTheme.CODEX_BRONZE);
        if (panelHeight >= 250) {
            // Pending takes priority over the no-response notice, which takes priority over the
            // kind-specific greeting.
            Component status = tradePending
                    ? Component.translatable("dialog.martialarts.merchant_pending")
                    : recoveryNoticeTicks > 0
                    ? Component.translatable("dialog.martialarts.merchant_no_response")
                    : Component.translatable("dialog.martialarts.merchant_greeting." + merchantKind.id());
            graphics.text(font, fitText(status.getString(), panelWidth - 24), left + 12, top + 21, MartialUiTheme.TEXT_DIM);
        }
        if (contentPages > 1) {
            String pageText = Component.translatable("merchant.martialarts.page_indicator", contentPage + 1, contentPages).getString();
            // The indicator is skipped when it would overlap the close button.
            if (footerPageX + font.width(pageText) <= footerPageRight) {
                graphics.text(font, pageText, footerPageX, footerY + 5, MartialUiTheme.TEXT_DIM);
            }
        }
        // Widgets are drawn last so they appear over the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private String fitText(String text, int maximumWidth) {
        int available = Math.max(1, maximumWidth);
        // Text that fits is returned unchanged; otherwise it is cut to leave room for "...", or
        // cut with no ellipsis when even the ellipsis does not fit.
        if (font.width(text) <= available) return text;
        String ellipsis = "...";
        if (available <= font.width(ellipsis)) return font.plainSubstrByWidth(text, available);
        return font.plainSubstrByWidth(text, available - font.width(ellipsis)) + ellipsis;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
