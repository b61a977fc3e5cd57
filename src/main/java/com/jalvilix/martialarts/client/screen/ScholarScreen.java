/*
 * Builds the Scholar dialog, which lists recipe knowledge in four fixed sections and sends a learn
 * request to the server when an unknown entry is clicked. init takes the panel bounds from
 * ResponsiveDialogLayout and calls rebuild, which recreates every widget and records where section
 * headers go. extractRenderState draws the headers from those records, so rebuild refills both
 * header lists every time. A panel that is wide and tall enough shows both columns on one page.
 * Otherwise the catalogue is split into pages with compact rows, and pager buttons change the page
 * and rebuild.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.RecipeKnowledge;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Scholar's screen: lists recipe knowledge by section and lets the player
 * learn unknown recipes for coins.
 */
public class ScholarScreen extends Screen {
    private static final int PREFERRED_WIDTH = 480;
    private static final int PREFERRED_HEIGHT = 274;
    private static final int COLOR_NAME = MartialUiTheme.CYAN;
    private static final int COLOR_HEADER = MartialUiTheme.BLUE;
    private static final int COLOR_DIM = MartialUiTheme.TEXT_DIM;
    /**
     * Row pitch for buttons. Each button is one pixel shorter, leaving a gap between rows. The
     * COMPACT_ values are the tighter spacing used when height is short.
     */
    private static final int ROW = 17;
    /**
     * Vertical space reserved for a section header before its first row.
     */
    private static final int HEADER = 13;
    private static final int COMPACT_ROW = 16;
    private static final int SECTION_GAP = 6;
    private static final int COMPACT_SECTION_GAP = 3;
    /**
     * Each inner array is one section. LEFT_HEADERS and RIGHT_HEADERS are indexed in parallel, so
     * a section and its header key must share a position.
     */
    private static final RecipeKnowledge[][] LEFT_SECTIONS = {
            {RecipeKnowledge.SWORD, RecipeKnowledge.SABER, RecipeKnowledge.SPEAR, RecipeKnowledge.STAFF},
            {RecipeKnowledge.CLOTHING, RecipeKnowledge.ROBES, RecipeKnowledge.DRESSES_SKIRTS}
    };
    private static final RecipeKnowledge[][] RIGHT_SECTIONS = {
            {RecipeKnowledge.BACKPACK, RecipeKnowledge.STORAGE_RINGS,
                    RecipeKnowledge.SPIRIT_FORGING, RecipeKnowledge.SPIRITUAL_SOIL,
                    RecipeKnowledge.FORMATION_BASICS, RecipeKnowledge.ALCHEMY,
                    RecipeKnowledge.ARTIFACT_REFINEMENT, RecipeKnowledge.FORMATION_INSTRUMENTS},
            {RecipeKnowledge.SPIRITSTEEL_SMITHING, RecipeKnowledge.ASTRAL_SMITHING,
                    RecipeKnowledge.EMPYREAN_SMITHING}
    };
    private static final String[] LEFT_HEADERS = {"section.weapons", "section.attire"};
    private static final String[] RIGHT_HEADERS = {"section.cultivation", "section.smithing"};
    /**
     * Sent with every learn request to name the Scholar entity this screen was opened for.
     */
    private final int entityId;
    /**
     * Panel bounds from the last init; widget and text positions are offsets from these.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;

    private record CatalogSection(String headerKey, RecipeKnowledge[] entries) {
    }

    private record PageSection(String headerKey, List<RecipeKnowledge> entries) {
    }
    /**
     * rebuild sets these before building any section, and paginate reads both, so they must be set
     * before paginate runs.
     */
    private int rowHeight = ROW;
    private int sectionGap = SECTION_GAP;
    /**
     * page survives rebuilds and is clamped afterwards, so moving to a layout with fewer pages
     * still leaves a valid index.
     */
    private int page;
    private int pageCount = 1;
    private int pagerY;
    private int footerY;
    private int farewellWidth;
    /** x, header y, stable header-key index, available width. */
    private final List<int[]> headerPos = new ArrayList<>();
    /**
     * Header keys in build order; each headerPos entry points back into this list by index.
     */
    private final List<String> headerKeys = new ArrayList<>();

    public ScholarScreen(int entityId) {
        super(Component.translatable("entity.martialarts.scholar"));
        this.entityId = entityId;
    }

    @Override
    protected void init() {
        // Runs on first open and again on each resize; recomputing the bounds and rebuilding keeps
        // the widgets aligned with the new panel.
        ResponsiveDialogLayout.Layout layout =
                ResponsiveDialogLayout.calculate(width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        left = layout.x();
        top = layout.y();
        panelWidth = layout.width();
        panelHeight = layout.height();
        rebuild();
    }

    /** Rebuilds the widgets and the section header anchors from the player's current data. */
    private void rebuild() {
        clearWidgets();
        headerPos.clear();
        headerKeys.clear();
        MartialData data = minecraft.player.getData(ModAttachments.MARTIAL);
        // 12-pixel margins on each side, matching the left + 12 offset used for text and buttons.
        int innerWidth = Math.max(1, panelWidth - 24);
        // Content normally starts 36 pixels below the top, under the title and greeting, but moves
        // up on panels shorter than 65 pixels.
        int yStart = Math.min(top + Math.max(0, panelHeight - 29), top + 36);
        footerY = top + Math.max(0, panelHeight - 28);
        // For a panel 274 pixels high, yStart is top + 36 and footerY is top + 246, a budget of
        // 208. The taller right column needs 225 at normal spacing but exactly 208 with compact
        // rows, so a panel at least 440 wide gets the compact two-column layout.
        int fullContentBudget = Math.max(1, footerY - yStart - 2);

        rowHeight = ROW;
        sectionGap = SECTION_GAP;
        boolean twoColumns = panelWidth >= 440
                && columnsFit(fullContentBudget, rowHeight, sectionGap);
        if (!twoColumns && panelWidth >= 440
                && columnsFit(fullContentBudget, COMPACT_ROW, COMPACT_SECTION_GAP)) {
            rowHeight = COMPACT_ROW;
            sectionGap = COMPACT_SECTION_GAP;
            twoColumns = true;
        }

        // Two columns show the whole catalogue, so paging resets.
        if (twoColumns) {
            page = 0;
            pageCount = 1;
            int colW = Math.max(1, (innerWidth - 10) / 2);
            buildColumn(data, left + 12, yStart, colW,
                    LEFT_SECTIONS, LEFT_HEADERS);
            buildColumn(data, left + 12 + colW + 10, yStart, colW,
                    RIGHT_SECTIONS, RIGHT_HEADERS);
        } else {
            // The single-column path always uses compact spacing, whatever the checks above set.
            rowHeight = COMPACT_ROW;
            sectionGap = COMPACT_SECTION_GAP;
            // The pager row sits 22 pixels above the farewell row. The page budget never drops
            // below one header plus one row, so paginate can place at least one entry.
            pagerY = Math.max(yStart, footerY - 22);
            int pageBudget = Math.max(HEADER + rowHeight, pagerY - yStart - 2);
            List<List<PageSection>> pages = paginate(pageBudget);
            pageCount = Math.max(1, pages.size());
            // Clamped after pagination because a resize can lower pageCount below the stored page.
            // paginate always returns at least one page, so pages.get stays in range.
            page = Math.max(0, Math.min(page, pageCount - 1));
            buildPage(data, left + 12, yStart, innerWidth, pages.get(page));
            if (pageCount > 1) {
                addPagerButtons();
            }
        }
        // Farewell always has one anchored row at the bottom of the panel.
        farewellWidth = Math.max(1, Math.min(120, Math.max(1, innerWidth / 3)));
        int farewellHeight = Math.max(1, Math.min(18, top + panelHeight - footerY));
        addRenderableWidget(MartialButton.create(
                Component.translatable("dialog.martialarts.farewell"),
                        b -> onClose())
                        .bounds(left + panelWidth - 12 - farewellWidth, footerY,
                                farewellWidth, farewellHeight).build());
    }

    /**
     * Sections stack top to bottom, and each section's end y feeds the next. Header keys get the
     * scholar.martialarts. prefix here, as they do in catalogSections.
     */
    private void buildColumn(MartialData data, int x, int y, int w,
                             RecipeKnowledge[][] sections, String[] headers) {
        for (int s = 0; s < sections.length; s++) {
            y = buildSection(data, x, y, w, "scholar.martialarts." + headers[s], List.of(sections[s]));
        }
    }

    private void buildPage(MartialData data, int x, int y, int w,
                           List<PageSection> sections) {
        for (PageSection section : sections) {
            y = buildSection(data, x, y, w, section.headerKey(), section.entries());
        }
    }

    /**
     * Records the header anchor at y + 2 with this section's index into headerKeys, reserves
     * HEADER pixels, then adds one button per entry. Returns the y where the next section starts,
     * after sectionGap.
     */
    private int buildSection(MartialData data, int x, int y, int w,
                             String headerKey, List<RecipeKnowledge> entries) {
        headerKeys.add(headerKey);
        headerPos.add(new int[]{x, y + 2, headerKeys.size() - 1, w});
        y += HEADER;
        for (RecipeKnowledge knowledge : entries) {
            // Known entries stay listed but disabled; unknown ones show their price as formatted
            // by Wallet.
            boolean known = knowledge.knownBy(data);
            Component name = Component.translatable(knowledge.labelKey());
            Component label = known
                    ? Component.translatable("dialog.martialarts.known", name)
                    : Component.translatable("dialog.martialarts.learn_recipe",
                            name, Wallet.format(knowledge.priceCopper()));
            // The request names the recipe by its enum ordinal, so the index depends on the
            // declaration order of RecipeKnowledge. The screen closes straight after sending.
            final int index = knowledge.ordinal();
            MartialButton button = MartialButton.create(label, b -> {
                ClientPacketDistributor.sendToServer(new Payloads.ScholarLearnPayload(entityId, index));
                onClose();
            }).bounds(x, y, w, Math.max(1, rowHeight - 1)).build();
            button.active = !known;
            addRenderableWidget(button);
            y += rowHeight;
        }
        return y + sectionGap;
    }

    /**
     * Compares the taller of the two columns with the available height, for a candidate row pitch
     * and gap.
     */
    private boolean columnsFit(int availableHeight, int candidateRow, int candidateGap) {
        return Math.max(columnHeight(LEFT_SECTIONS, candidateRow, candidateGap),
                columnHeight(RIGHT_SECTIONS, candidateRow, candidateGap))
                <= availableHeight;
    }

    /**
     * Each section counts its header, its rows and a trailing gap, including after the last
     * section. At normal spacing the left column is (13 + 68 + 6) + (13 + 51 + 6) = 157.
     */
    private static int columnHeight(RecipeKnowledge[][] sections, int row, int gap) {
        int height = 0;
        for (RecipeKnowledge[] section : sections) {
            height += HEADER + section.length * row + gap;
        }
        return height;
    }

    /**
     * The same four sections in display order, left column first, used for single-column paging.
     */
    private List<CatalogSection> catalogSections() {
        return List.of(
                new CatalogSection("scholar.martialarts." + LEFT_HEADERS[0], LEFT_SECTIONS[0]),
                new CatalogSection("scholar.martialarts." + LEFT_HEADERS[1], LEFT_SECTIONS[1]),
                new CatalogSection("scholar.martialarts." + RIGHT_HEADERS[0], RIGHT_SECTIONS[0]),
                new CatalogSection("scholar.martialarts." + RIGHT_HEADERS[1], RIGHT_SECTIONS[1]));
    }

    /** Partitions the ordered catalogue into non-scrolling, complete pages. */
    private List<List<PageSection>> paginate(int pageBudget) {
        List<List<PageSection>> pages = new ArrayList<>();
        List<PageSection> current = new ArrayList<>();
        int used = 0;
        for (CatalogSection section : catalogSections()) {
            int index = 0;
            while (index < section.entries().length) {
                // Rows that still fit below a new header on this page. Integer division truncates
                // toward zero, so a negative remainder also gives 0.
                int maxItems = (pageBudget - used - HEADER) / rowHeight;
                // A page that cannot hold a header and one row is closed, and the same section is
                // retried on a fresh page. On an empty page at least one entry is forced, so the
                // loop always moves forward, even on a tiny budget.
                if (maxItems < 1 && !current.isEmpty()) {
                    pages.add(List.copyOf(current));
                    current.clear();
                    used = 0;
                    continue;
                }
                maxItems = Math.max(1, maxItems);
                int take = Math.min(maxItems, section.entries().length - index);
                List<RecipeKnowledge> slice = new ArrayList<>(take);
                for (int i = 0; i < take; i++) {
                    slice.add(section.entries()[index + i]);
                }
                current.add(new PageSection(section.headerKey(), List.copyOf(slice)));
                used += HEADER + take * rowHeight;
                index += take;
                // An unfinished section means this page is full; its remaining entries continue on
                // the next page under a repeated header.
                if (index < section.entries().length) {
                    pages.add(List.copyOf(current));
                    current.clear();
                    used = 0;
                } else {
                    // The gap after a finished section counts only if it still fits. With a budget
                    // of 150 and 16-pixel rows, weapons and attire use 144 pixels. Cultivation
                    // then gets maxItems 0 and opens page two, and smithing opens page three the
                    // same way.
                    if (used + sectionGap <= pageBudget) used += sectionGap;
                }
            }
        }
        if (!current.isEmpty()) pages.add(List.copyOf(current));
        // Ensures at least one page, so rebuild can always index the clamped page.
        if (pages.isEmpty()) pages.add(List.of());
        return pages;
    }

    /**
     * The buttons sit 30 pixels either side of the centre, where the page indicator is drawn. Each
     * click moves the page and rebuilds all widgets, which recreates these buttons with updated
     * active states.
     */
    private void addPagerButtons() {
        int center = left + panelWidth / 2;
        MartialButton previous = MartialButton.create(Component.literal("<"), b -> {
            page = Math.max(0, page - 1);
            rebuild();
        }).bounds(center - 58, pagerY, 28, 16).build();
        previous.active = page > 0;
        addRenderableWidget(previous);
        MartialButton next = MartialButton.create(Component.literal(">"), b -> {
            page = Math.min(pageCount - 1, page + 1);
            rebuild();
        }).bounds(center + 30, pagerY, 28, 16).build();
        next.active = page + 1 < pageCount;
        addRenderableWidget(next);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Panel, title, greeting, headers and footer text are drawn first and the widgets last
        // through super, so buttons appear over the text. Header text is trimmed to the width
        // stored with each anchor.
        MartialUiTheme.drawBackdrop(g, width, height);
        MartialUiTheme.drawPanel(g, left, top, panelWidth, panelHeight, COLOR_HEADER);
        g.text(font, fitText(getTitle().getString(), panelWidth - 24),
                left + 12, top + 10, COLOR_NAME);
        g.text(font, fitText(Component.translatable(
                "dialog.martialarts.scholar_greeting").getString(), panelWidth - 24),
                left + 12, top + 22, COLOR_DIM);
        for (int[] pos : headerPos) {
            g.text(font, fitText(Component.translatable(headerKeys.get(pos[2])).getString(),
                    pos[3]), pos[0], pos[1], COLOR_HEADER);
        }
        if (pageCount > 1) {
            String text = Component.translatable("merchant.martialarts.page_indicator",
                    page + 1, pageCount).getString();
            g.text(font, text, left + (panelWidth - font.width(text)) / 2,
                    pagerY + 4, COLOR_DIM);
        }
        String wallet = Component.translatable("screen.martialarts.coins",
                Wallet.format(Wallet.count(minecraft.player))).getString();
        // The text starts 12 pixels in, and the button starts panelWidth - 12 - farewellWidth in.
        // Subtracting 34 leaves the wallet text a 10-pixel gap before the button.
        g.text(font, fitText(wallet, Math.max(1, panelWidth - farewellWidth - 34)),
                left + 12, footerY + 5, COLOR_DIM);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it cuts the text to leave room for a
     * three-dot ellipsis and strips trailing whitespace before adding it. When even the ellipsis
     * is wider than the limit, the text is cut to the limit with no ellipsis.
     */
    private String fitText(String text, int maximumWidth) {
        int limit = Math.max(1, maximumWidth);
        if (font.width(text) <= limit) return text;
        String ellipsis = "...";
        if (font.width(ellipsis) > limit) return font.plainSubstrByWidth(text, limit);
        String base = font.plainSubstrByWidth(text, Math.max(1, limit - font.width(ellipsis)));
        return base.stripTrailing() + ellipsis;
    }

    /**
     * Returning false keeps the game running while this dialog is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
