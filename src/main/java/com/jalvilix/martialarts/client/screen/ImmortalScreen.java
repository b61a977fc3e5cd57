/*
 * A non-pausing client dialog for one immortal-master entity, opened from a payload that carries
 * the entity id and a snapshot of trade stock. Each rebuild reads the player's MartialData and
 * builds an ordered list of wrapped text lines and buttons for the current page (main, teachings
 * or trade). It splits that list into height-limited sub-pages and turns only the visible one into
 * widgets and cached text positions. Rendering draws straight from those caches, so init must run
 * before the first rebuild, because it sets the panel geometry every rebuild uses. Action buttons
 * send the entity id and an integer action code to the server and close the dialog.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.Cultivation;
import com.jalvilix.martialarts.core.DemonicCultivation;
import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.core.ImmortalTradeCatalog;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class ImmortalScreen extends Screen {
    private static final int PREFERRED_WIDTH = 460;
    private static final int PREFERRED_HEIGHT = 252;
    private static final int BUTTON_HEIGHT = 18;
    private static final int LINE_HEIGHT = 10;

    private static final int COLOR_NAME = MartialUiTheme.JADE;
    private static final int COLOR_TEXT = MartialUiTheme.TEXT;
    private static final int COLOR_DIM = MartialUiTheme.TEXT_DIM;

    /**
     * Echoed back in every action payload so the server can tell which immortal the player is
     * dealing with.
     */
    private final int entityId;

    private enum Page { MAIN, TEACHINGS, TRADE }

    /**
     * One row of dialog content: a text entry has a line and no label, and a button entry has a
     * label and no text. Height is the vertical space the row takes during pagination. Every
     * button row is 24 tall, while the widget itself is 18, which leaves a 6-pixel gap below it.
     */
    private record ContentEntry(FormattedCharSequence text, Component buttonLabel, int color, int indent,
                                int height, boolean active, Runnable action) {
        static ContentEntry text(FormattedCharSequence text, int color, int indent, int height) {
            return new ContentEntry(text, null, color, indent, height, true, null);
        }

        static ContentEntry button(Component label, boolean active, Runnable action) {
            return new ContentEntry(null, label, 0, 0, 24, active, action);
        }

        boolean isButton() {
            return buttonLabel != null;
        }
    }

    /**
     * Remaining stock per offer id, kept in snapshot order; offers missing from the map are
     * treated as out of stock on the trade page.
     */
    private final Map<String, Integer> tradeStock = new LinkedHashMap<>();
    private Page page = Page.MAIN;
    /**
     * Zero-based index of the visible sub-page, kept within 0..contentPages-1 by rebuild and
     * turnContentPage.
     */
    private int contentPage;
    private int contentPages = 1;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int contentX;
    private int contentWidth;
    private int contentTop;
    private int contentBottom;
    /**
     * Footer geometry set in init and addFooterControls and read again while rendering the page
     * indicator or coin count.
     */
    private int footerY;
    private int footerInfoX;
    private int footerInfoRight;

    private final List<FormattedCharSequence> headerLines = new ArrayList<>();
    /**
     * Parallel lists indexed together: each element pairs an x/y position with a line and a colour
     * for one text row on the visible sub-page.
     */
    private final List<int[]> textPos = new ArrayList<>();
    private final List<FormattedCharSequence> textLines = new ArrayList<>();
    private final List<Integer> textColors = new ArrayList<>();

    public ImmortalScreen(Payloads.OpenImmortalPayload payload) {
        super(Component.translatable("entity.martialarts.immortal_master"));
        this.entityId = payload.entityId();
        applyTradeSnapshot(payload.offers());
    }

    /**
     * Accepts at most 32 offers, skips ids the catalog does not know and any repeated id, and
     * clamps negative stock to 0. For example, snapshots A:3, A:5, unknown, B:-2 leave A=3 and
     * B=0.
     */
    private void applyTradeSnapshot(List<Payloads.ImmortalOfferSnapshot> offers) {
        tradeStock.clear();
        int accepted = 0;
        for (Payloads.ImmortalOfferSnapshot snapshot : offers) {
            if (accepted >= 32) break;
            ImmortalTradeCatalog offer = ImmortalTradeCatalog.byId(snapshot.offerId());
            if (offer == null || tradeStock.containsKey(offer.id())) continue;
            tradeStock.put(offer.id(), Math.max(0, snapshot.stock()));
            accepted++;
        }
    }

    @Override
    protected void init() {
        ResponsiveDialogLayout.Layout layout = ResponsiveDialogLayout
                .calculate(this.width, this.height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        this.left = layout.x();
        this.top = layout.y();
        this.panelWidth = layout.width();
        this.panelHeight = layout.height();
        this.contentX = layout.innerX(12);
        this.contentWidth = layout.innerWidth(12);
        // The footer row sits 27 pixels above the panel bottom, but never above the panel top on
        // very short panels.
        this.footerY = top + Math.max(0, panelHeight - 27);
        rebuild();
    }

    /**
     * Switching page always returns to the first sub-page.
     */
    private void setPage(Page target) {
        this.page = target;
        this.contentPage = 0;
        rebuild();
    }

    private void turnContentPage(int delta) {
        // The target is clamped to the valid range, so pressing past either end does nothing. With
        // 3 sub-pages on index 2, +1 gives min(2, 3) = 2, which equals the current index, and the
        // method returns without a rebuild.
        int target = Math.max(0, Math.min(contentPages - 1, contentPage + delta));
        if (target == contentPage) return;
        contentPage = target;
        rebuild();
    }

    /**
     * Widgets and text caches are cleared first, so a rebuild never stacks duplicates. The header
     * must be prepared before contentBottom is computed, because it sets contentTop.
     */
    private void rebuild() {
        clearWidgets();
        textPos.clear();
        textLines.clear();
        textColors.clear();

        MartialData data = minecraft.player.getData(ModAttachments.MARTIAL);
        prepareHeader(data);
        // Keeps the content area at least 1 pixel tall even when the footer overlaps the header.
        contentBottom = Math.max(contentTop + 1, footerY - 5);

        List<ContentEntry> entries = switch (page) {
            case MAIN -> buildMainEntries(data);
            case TEACHINGS -> buildTeachingEntries();
            case TRADE -> buildTradeEntries();
        };
        // Pagination gets at least 10 pixels of height, so even a tiny window fits one text line
        // per sub-page.
        List<List<ContentEntry>> pages = paginate(entries, Math.max(10, contentBottom - contentTop));
        this.contentPages = pages.size();
        // The page count may shrink after a resize or data change, so the old index is clamped.
        // paginate always returns at least one page, so get(contentPage) stays in range.
        this.contentPage = Math.max(0, Math.min(contentPage, contentPages - 1));
        buildVisiblePage(pages.get(contentPage));
        addFooterControls();
    }

    private void prepareHeader(MartialData data) {
        headerLines.clear();
        Component subtitle;
        // Sub-pages show a fixed subtitle. The main page picks one of three greetings: not yet
        // learned, learned at realm 0, or higher realm.
        if (page != Page.MAIN) {
            subtitle = Component.translatable(page == Page.TEACHINGS
                    ? "dialog.martialarts.immortal_teachings"
                    : "dialog.martialarts.immortal_trade");
        } else {
            String greetingKey = !data.cultivationLearned
                    ? "dialog.martialarts.immortal_greeting"
                    : data.realm == 0
                    ? "dialog.martialarts.immortal_greeting_disciple"
                    : "dialog.martialarts.immortal_greeting_cultivator";
            subtitle = Component.translatable(greetingKey);
        }
        List<FormattedCharSequence> wrappedHeader = font.split(subtitle, Math.max(8, contentWidth));
        // The header is cut to at most two wrapped lines. contentTop then starts below it: with
        // two lines, contentTop = top + 26 + 20 + 3 = top + 49.
        headerLines.addAll(wrappedHeader.subList(0, Math.min(2, wrappedHeader.size())));
        contentTop = top + 26 + headerLines.size() * LINE_HEIGHT + 3;
    }

    /**
     * The path line is red for demonic, gold for gluttony and green otherwise.
     */
    private List<ContentEntry> buildMainEntries(MartialData data) {
        List<ContentEntry> entries = new ArrayList<>();
        if (data.cultivationLearned) {
            addWrapped(entries, Component.translatable(
                    "dialog.martialarts.cultivation_path_line",
                    Component.translatable(data.cultivationPath.translationKey())),
                    data.isDemonicCultivator() ? MartialUiTheme.BAD
                            : data.isGluttonyCultivator() ? MartialUiTheme.GOLD : MartialUiTheme.GOOD, 0, 3);
            // Demonic cultivators get an early return: after the essence, deviation and refusal
            // lines they see only the teachings button, with no divination or trade. Deviation
            // turns red at 75 or above.
            if (data.isDemonicCultivator()) {
                addWrapped(entries, Component.translatable("screen.martialarts.baleful_essence",
                        data.balefulEssence, DemonicCultivation.essenceCapacity(data)), MartialUiTheme.VIOLET, 0, 1);
                addWrapped(entries, Component.translatable("screen.martialarts.qi_deviation",
                        data.qiDeviation, 100),
                        data.qiDeviation >= 75 ? MartialUiTheme.BAD : COLOR_DIM, 0, 5);
                addWrapped(entries, Component.translatable("dialog.martialarts.immortal_refuse_demonic"),
                        MartialUiTheme.BAD, 0, 8);
                entries.add(ContentEntry.button(Component.translatable("dialog.martialarts.immortal_teachings"),
                        true, () -> setPage(Page.TEACHINGS)));
                return entries;
            }
        }
        // Exactly one of these four branches applies: learn button, gluttony realm-0 food note,
        // realm-0 breakthrough requirements, or realm and progress lines for higher realms.
        if (!data.cultivationLearned) {
            entries.add(ContentEntry.button(Component.translatable(
                    "dialog.martialarts.immortal_learn", Wallet.format(162)),
                    true, () -> send(0)));
        } else if (data.isGluttonyCultivator() && data.realm == 0) {
            addWrapped(entries, Component.translatable("dialog.martialarts.immortal_gluttony_food_only"),
                    MartialUiTheme.GOLD, 0, 8);
        } else if (data.realm == 0) {
            // The breakthrough button is enabled only when both qi and realm-0 stones meet their
            // thresholds. Each requirement line below it turns green or red on its own.
            long need = MartialData.qiThreshold(0);
            int stones = Cultivation.countStones(minecraft.player, 0);
            int stonesNeeded = Cultivation.requiredStones(0);
            boolean qiReady = data.qi >= need;
            boolean stonesReady = stones >= stonesNeeded;
            entries.add(ContentEntry.button(
                    Component.translatable("dialog.martialarts.immortal_breakthrough"),
                    qiReady && stonesReady, () -> send(1)));
            addWrapped(entries, Component.translatable("dialog.martialarts.immortal_req_qi",
                    data.qi, need), qiReady ? MartialUiTheme.GOOD : MartialUiTheme.BAD, 8, 1);
            addWrapped(entries, Component.translatable("dialog.martialarts.immortal_req_stones",
                    stones, stonesNeeded, Cultivation.stoneName(0)),
                    stonesReady ? MartialUiTheme.GOOD : MartialUiTheme.BAD, 8, 4);
        } else {
            addWrapped(entries, Component.translatable(
                    "dialog.martialarts.immortal_realm_line", data.fullRealmName()),
                    data.minorStage == MartialData.PEAK_STAGE ? MartialUiTheme.GOLD_LIGHT : MartialUiTheme.VIOLET,
                    0, 2);
            // The progress text shows the world peak first, then a gluttony major gate naming the
            // required food, else current qi against the threshold and the next step. It is green
            // only when qi is full and the player is not at the world peak.
            Component progress = data.isWorldPeak()
                    ? Component.translatable("screen.martialarts.realm_peak")
                    : data.isGluttonyCultivator() && data.isMajorBreakthroughReady()
                    ? Component.translatable("screen.martialarts.gluttony_major_ready",
                    GluttonyPath.majorGateFood(data.realm).getDefaultInstance().getHoverName())
                    : Component.translatable("dialog.martialarts.immortal_progress",
                    data.qi, data.qiThreshold(), data.nextCultivationStepName());
            addWrapped(entries, progress,
                    data.isWorldPeak() ? COLOR_DIM : data.qiFull() ? MartialUiTheme.GOOD : COLOR_DIM,
                    8, 6);
        }
        entries.add(ContentEntry.button(Component.translatable(
                "dialog.martialarts.immortal_divine", Wallet.format(81)),
                true, () -> send(2)));
        entries.add(ContentEntry.button(Component.translatable("dialog.martialarts.immortal_teachings"),
                true, () -> setPage(Page.TEACHINGS)));
        entries.add(ContentEntry.button(Component.translatable("dialog.martialarts.immortal_trade"),
                true, () -> setPage(Page.TRADE)));
        return entries;
    }

    /**
     * Five fixed teaching paragraphs alternate colours: odd-numbered ones use normal text and
     * even-numbered ones are dimmed.
     */
    private List<ContentEntry> buildTeachingEntries() {
        List<ContentEntry> entries = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            addWrapped(entries, Component.translatable("dialog.martialarts.immortal_teaching_" + i),
                    i % 2 == 0 ? COLOR_DIM : COLOR_TEXT, 0, 5);
        }
        return entries;
    }

    /**
     * Walks every catalog offer, not just the snapshot, so offers missing from the snapshot appear
     * as sold out with a disabled button. Each offer is followed by its description indented 8
     * pixels.
     */
    private List<ContentEntry> buildTradeEntries() {
        List<ContentEntry> entries = new ArrayList<>();
        addWrapped(entries, Component.translatable("dialog.martialarts.immortal_trade_stock_note"),
                COLOR_DIM, 0, 5);
        for (ImmortalTradeCatalog offer : ImmortalTradeCatalog.values()) {
            int remaining = Math.max(0, tradeStock.getOrDefault(offer.id(), 0));
            Component label = remaining > 0
                    ? Component.translatable(offer.labelKey(), Wallet.format(offer.priceCopper()), remaining)
                    : Component.translatable("dialog.martialarts.immortal_trade_sold_out",
                    offer.stack().getHoverName());
            entries.add(ContentEntry.button(label, remaining > 0,
                    () -> send(offer.action())));
            addWrapped(entries, Component.translatable(offer.descriptionKey()), COLOR_DIM, 8, 4);
        }
        return entries;
    }

    /**
     * Wraps text to the content width minus the indent (never below 8 pixels) and adds one entry
     * per wrapped line. Only the last line gets the extra gap. Three lines with a gap of 5 get
     * heights 10, 10 and 15. Text that wraps to nothing adds no entries.
     */
    private void addWrapped(List<ContentEntry> entries, Component text, int color,
                            int indent, int afterGap) {
        List<FormattedCharSequence> lines = font.split(text,
                Math.max(8, contentWidth - Math.max(0, indent)));
        if (lines.isEmpty()) return;
        for (int i = 0; i < lines.size(); i++) {
            entries.add(ContentEntry.text(lines.get(i), color, indent,
                    LINE_HEIGHT + (i + 1 == lines.size() ? Math.max(0, afterGap) : 0)));
        }
    }

    /**
     * Greedy fill: a new sub-page starts when the next entry would overflow. With 40 available and
     * heights 24, 10, 10, the third entry would make 44, so it moves to a second page.
     */
    private List<List<ContentEntry>> paginate(List<ContentEntry> entries, int availableHeight) {
        List<List<ContentEntry>> pages = new ArrayList<>();
        List<ContentEntry> current = new ArrayList<>();
        int used = 0;
        for (ContentEntry entry : entries) {
            // The non-empty check places an entry taller than the whole area alone on its own page
            // instead of looping or dropping it.
            if (!current.isEmpty() && used + entry.height() > availableHeight) {
                pages.add(current);
                current = new ArrayList<>();
                used = 0;
            }
            current.add(entry);
            used += entry.height();
        }
        // An empty entry list still yields one empty page, so callers can index page 0.
        if (!current.isEmpty() || pages.isEmpty()) pages.add(current);
        return pages;
    }

    /**
     * Rows are laid out top to bottom from contentTop using each entry's height. Buttons become
     * live widgets, and text rows are only cached here and drawn later in extractRenderState.
     */
    private void buildVisiblePage(List<ContentEntry> entries) {
        int y = contentTop;
        for (ContentEntry entry : entries) {
            if (entry.isButton()) {
                MartialButton button = MartialButton.create(entry.buttonLabel(),
                        b -> entry.action().run())
                        .bounds(contentX, y, contentWidth, BUTTON_HEIGHT)
                        .build();
                button.active = entry.active();
                addRenderableWidget(button);
            } else {
                textPos.add(new int[]{contentX + entry.indent(), y});
                textLines.add(entry.text());
                textColors.add(entry.color());
            }
            y += entry.height();
        }
    }

    private void addFooterControls() {
        // The right inner edge uses a 12-pixel margin, shrunk to half the panel on very narrow
        // panels. With a width of 460 it is left + 448.
        int innerRight = left + panelWidth
                - Math.min(12, Math.max(0, (panelWidth - 1) / 2));
        int maxButtonWidth = Math.max(1, innerRight - contentX);
        // The back button is a third of the panel, clamped to 72..120 and to the space available.
        // At width 460 that gives 120, placed at left + 328.
        int backWidth = Math.min(maxButtonWidth, Math.min(120, Math.max(72, panelWidth / 3)));
        int backX = innerRight - backWidth;
        Component label = page == Page.MAIN ? Component.translatable("dialog.martialarts.farewell")
                : Component.translatable("dialog.martialarts.back");
        addRenderableWidget(MartialButton.create(label, b -> {
            if (page == Page.MAIN) onClose();
            else setPage(Page.MAIN);
        }).bounds(backX, footerY, backWidth, BUTTON_HEIGHT).build());
        footerInfoX = contentX;
        footerInfoRight = backX - 6;
        // Page arrows appear only when there are several sub-pages and more than 40 pixels lie
        // between the content edge and the back button.
        if (contentPages <= 1 || footerInfoRight <= footerInfoX + 40) return;
        int available = footerInfoRight - footerInfoX;
        // Each arrow takes half the space left after 34 pixels are reserved, clamped to 18..32
        // pixels.
        int navWidth = Math.max(18, Math.min(32, (available - 34) / 2));
        MartialButton previous = MartialButton.create(Component.literal("<"),
                b -> turnContentPage(-1)).bounds(footerInfoX, footerY, navWidth, BUTTON_HEIGHT).build();
        previous.active = contentPage > 0;
        addRenderableWidget(previous);
        MartialButton next = MartialButton.create(Component.literal(">"),
                b -> turnContentPage(1)).bounds(footerInfoX + navWidth + 4, footerY, navWidth, BUTTON_HEIGHT)
                .build();
        next.active = contentPage + 1 < contentPages;
        addRenderableWidget(next);
        // Moves the info text start past both arrows, their 4-pixel gap and a 6-pixel margin, so
        // the page indicator begins after them.
        footerInfoX += navWidth * 2 + 10;
    }

    /**
     * The dialog closes right after sending; any result from the server has to reopen or refresh
     * the screen itself.
     */
    private void send(int action) {
        ClientPacketDistributor.sendToServer(
                new Payloads.ImmortalActionPayload(entityId, action));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Draw order is backdrop, panel, clipped title, header, cached text rows, then the footer
        // info; the superclass call comes last, so widgets are drawn after the panel.
        MartialUiTheme.drawBackdrop(g, width, height);
        MartialUiTheme.drawPanel(g, left, top, panelWidth, panelHeight, MartialUiTheme.JADE);

        g.text(font, fitText(getTitle().getString(), contentWidth), contentX,
                top + 9, COLOR_NAME);

        int headerY = top + 22;
        for (FormattedCharSequence line : headerLines) {
            g.text(font, line, contentX, headerY, COLOR_DIM, false);
            headerY += LINE_HEIGHT;
        }

        for (int i = 0; i < textPos.size(); i++) {
            g.text(font, textLines.get(i), textPos.get(i)[0],
                    textPos.get(i)[1], textColors.get(i), false);
        }

        // With several sub-pages the footer shows the page indicator, but only if it fits whole
        // before the back button. Otherwise it shows the player's coin total, clipped to fit.
        if (contentPages > 1) {
            String pageText = Component.translatable("merchant.martialarts.page_indicator",
                    contentPage + 1, contentPages).getString();
            if (footerInfoX + font.width(pageText) <= footerInfoRight) {
                g.text(font, pageText, footerInfoX, footerY + 5, COLOR_DIM);
            }
        } else {
            String coins = Component.translatable("screen.martialarts.coins",
                    Wallet.format(Wallet.count(minecraft.player))).getString();
            g.text(font, fitText(coins, Math.max(1, footerInfoRight - footerInfoX)),
                    footerInfoX, footerY + 5, COLOR_DIM);
        }

        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Returns the text unchanged when it fits, otherwise cuts it and appends "...". When even the
     * suffix does not fit, it cuts without a suffix.
     */
    private String fitText(String text, int maximumWidth) {
        int available = Math.max(1, maximumWidth);
        if (font.width(text) <= available) return text;
        String suffix = "...";
        if (available <= font.width(suffix)) return font.plainSubstrByWidth(text, available);
        return font.plainSubstrByWidth(text, available - font.width(suffix)) + suffix;
    }

    /**
     * Returning false keeps the game running while the dialog is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
