/*
 * Draws a two-pane artificer journal: category tabs, a scrollable list of that category's entries,
 * wrapped detail text for the chosen entry, and a strip of mastery values read from the payload
 * snapshot. init derives every pane coordinate from the screen size, clamps both scroll positions,
 * then calls rebuildControls, which recreates the tab, visible-row and close buttons. Changing the
 * list scroll rebuilds those widgets, while the detail scroll is only a pixel offset read during
 * rendering. Detail lines are rebuilt from translation keys on each render, geometry or clamp
 * call. The two CodexScrollbar fields hold the drag state that the mouse handlers route
 * left-button input through.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ArtificerJournalScreen extends Screen {
    /**
     * Prefix shared by every translation key this screen builds, including category, entry,
     * mastery, title and close keys.
     */
    private static final String KEY = "screen.martialarts.artificer_journal.";
    /**
     * Preferred dialog size handed to ResponsiveDialogLayout, which returns the actual panel
     * rectangle used for all layout.
     */
    private static final int PREFERRED_WIDTH = 680;
    private static final int PREFERRED_HEIGHT = 390;
    /**
     * Vertical step between entry buttons (18 px button plus 3 px spacing); also the divisor that
     * decides how many rows fit in the list pane.
     */
    private static final int ENTRY_ROW_HEIGHT = 21;
    private static final int MASTERY_CELL_HEIGHT = 15;

    /**
     * Declaration order is tab order: rebuildControls lays out values() left to right and
     * stretches the last tab to the panel edge.
     */
    private enum Category {
        OVERVIEW("overview"),
        REFINEMENT("refinement"),
        PUPPETS("puppets"),
        INSTRUMENTS("instruments"),
        ARRAYS("arrays"),
        VESSELS("vessels"),
        LEGENDARY("legendary");

        private final String id;

        Category(String id) {
            this.id = id;
        }

        Component title() {
            return Component.translatable(KEY + "category." + this.id);
        }

        Component compactTitle() {
            return Component.translatable(KEY + "category." + this.id + ".short");
        }
    }

    /**
     * paragraphCount tells detailLines how many body keys to request, numbered 1 through the
     * count. Entries are compared by identity against the ENTRIES instances.
     */
    private record Entry(Category category, String id, int paragraphCount) {
        Component title() { return Component.translatable(KEY + "entry." + this.id + ".title"); }
    }

    /**
     * A null text marks a spacer; advance is the vertical pixels the line consumes, so content
     * height is the sum of advances.
     */
    private record DetailLine(FormattedCharSequence text, int color, int advance) {}

    /**
     * statIndex selects a value from the snapshot; formationInsight switches the label color to
     * violet.
     */
    private record MasteryCell(String id, int statIndex, boolean formationInsight) {}

    /**
     * Strip order is list order; indices 1 and 2 are not shown here and appear only inside the
     * paths entry text.
     */
    private static final List<MasteryCell> MASTERY_CELLS = List.of(
            new MasteryCell("refinement", 0, false),
            new MasteryCell("flying_sword", 3, false),
            new MasteryCell("puppetry", 4, false),
            new MasteryCell("vein", 5, false),
            new MasteryCell("formation", 6, true));

    private static Entry entry(Category category, String id, int paragraphs) {
        return new Entry(category, id, paragraphs);
    }

    /**
     * Order within a category is the list order on screen, and the first entry of each category
     * becomes the selection when that category is opened. Every category has at least one entry
     * here, so selected starts non-null.
     */
    private static final List<Entry> ENTRIES = List.of(
            entry(Category.OVERVIEW, "paths", 2),
            entry(Category.OVERVIEW, "getting_started", 3),
            entry(Category.OVERVIEW, "interaction_legend", 3),
            entry(Category.REFINEMENT, "spirit_forge", 4),
            entry(Category.REFINEMENT, "flying_sword", 3),
            entry(Category.REFINEMENT, "residue", 2),
            entry(Category.REFINEMENT, "spirit_timbers", 4),
            entry(Category.PUPPETS, "puppet_core", 6),
            entry(Category.PUPPETS, "puppet_grades", 6),
            entry(Category.PUPPETS, "earthpulse", 6),
            entry(Category.PUPPETS, "steward", 4),
            entry(Category.PUPPETS, "custodian", 4),
            entry(Category.INSTRUMENTS, "formation_tools", 4),
            entry(Category.INSTRUMENTS, "vein_seeker", 3),
            entry(Category.INSTRUMENTS, "meridian_surveyor", 2),
            entry(Category.INSTRUMENTS, "tether_bell", 3),
            entry(Category.INSTRUMENTS, "mender_needle", 3),
            entry(Category.INSTRUMENTS, "unraveling_needle", 3),
            entry(Category.INSTRUMENTS, "small_world_keys", 3),
            entry(Category.INSTRUMENTS, "challenge_seal", 3),
            entry(Category.ARRAYS, "physical_arrays", 4),
            entry(Category.ARRAYS, "portable_disc", 4),
            entry(Category.VESSELS, "vessel_workflow", 4),
            entry(Category.VESSELS, "vessel_tiers", 3),
            entry(Category.VESSELS, "vessel_modules", 4),
            entry(Category.VESSELS, "cloud_palace_ark", 4),
            entry(Category.LEGENDARY, "gourd", 3),
            entry(Category.LEGENDARY, "imperial_seal", 3),
            entry(Category.LEGENDARY, "nirvana_lotus", 3),
            entry(Category.LEGENDARY, "myriad_disc", 4),
            entry(Category.LEGENDARY, "starfold", 4),
            entry(Category.LEGENDARY, "pagoda", 3));

    /**
     * Server-sent snapshot; the only source of the numbers shown in the mastery strip and the
     * paths entry.
     */
    private final Payloads.OpenArtificerJournalPayload snapshot;
    private final List<MartialButton> categoryButtons = new ArrayList<>();
    private final List<MartialButton> entryButtons = new ArrayList<>();
    private final CodexScrollbar entryScrollbar = new CodexScrollbar();
    private final CodexScrollbar detailScrollbar = new CodexScrollbar();
    /**
     * Starts on the overview tab with its first entry selected; both are kept consistent by
     * selectCategory.
     */
    private Category category = Category.OVERVIEW;
    private Entry selected = firstEntry(Category.OVERVIEW);
    /**
     * entryScroll counts rows (index of the first visible entry); detailScroll counts pixels.
     */
    private int entryScroll;
    private int detailScroll;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int tabsY;
    private int bodyTop;
    private int bodyBottom;
    private int listX;
    private int listWidth;
    private int detailX;
    private int detailWidth;
    private int visibleEntryRows;
    private int detailTextTop;
    private int detailTextBottom;

    public ArtificerJournalScreen(Payloads.OpenArtificerJournalPayload snapshot) {
        super(Component.translatable(KEY + "title"));
        this.snapshot = snapshot;
    }

    @Override
    protected void init() {
        // Any drag in progress is dropped because a resize moves the track the drag was measured
        // against.
        this.entryScrollbar.release();
        this.detailScrollbar.release();
        var layout = ResponsiveDialogLayout.calculate(this.width, this.height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        this.left = layout.x();
        this.top = layout.y();
        this.panelWidth = layout.width();
        this.panelHeight = layout.height();
        // Fixed vertical offsets inside the panel: tabs at 61, body from 84 to 31 px above the
        // bottom, leaving room for the close button.
        this.tabsY = this.top + 61;
        this.bodyTop = this.top + 84;
        this.bodyBottom = this.top + this.panelHeight - 31;

        int innerWidth = Math.max(1, this.panelWidth - 20);
        int gap = 8;
        // List pane takes 28% of the inner width clamped to 78..184, e.g. panel 680 gives inner
        // 660, list 184 and detail 660-8-184 = 468.
        this.listWidth = Math.max(78, Math.min(184, innerWidth * 28 / 100));
        this.detailWidth = Math.max(1, innerWidth - gap - this.listWidth);
        // Narrow panels give the detail pane priority: with panel 200, inner 180, list clamps to
        // 78, detail would be 94, so detail becomes 112 and list shrinks to 60.
        if (this.detailWidth < 112) {
            this.detailWidth = Math.min(112, Math.max(1, innerWidth - gap - 60));
            this.listWidth = Math.max(1, innerWidth - gap - this.detailWidth);
        }
        this.listX = this.left + 10;
        this.detailX = this.listX + this.listWidth + gap;
        int bodyHeight = Math.max(1, this.bodyBottom - this.bodyTop);
        // Rows that fit after 12 px of padding, e.g. panel height 390 gives body 275 and
        // (275-12)/21 = 12 rows; never less than one.
        this.visibleEntryRows = Math.max(1, (bodyHeight - 12) / ENTRY_ROW_HEIGHT);
        this.detailTextTop = this.bodyTop + 12;
        this.detailTextBottom = this.bodyBottom - 7;
        // Both scrolls are re-clamped because the row count and wrap width may have changed with
        // the new size.
        this.entryScroll = Math.max(0, Math.min(this.entryScroll, maxEntryScroll()));
        this.detailScroll = Math.max(0, Math.min(this.detailScroll, maxDetailScroll()));
        rebuildControls();
    }

    private void rebuildControls() {
        // Focus is cleared before widgets are removed so no removed button keeps focus.
        clearFocus();
        clearWidgets();
        categoryButtons.clear();
        entryButtons.clear();

        int tabInnerWidth = Math.max(1, this.panelWidth - 20);
        // Tabs share the inner width equally; each tab is 2 px narrower than its slot, and the
        // last one absorbs the division remainder, e.g. inner 660 gives slots of 94 and a last tab
        // of 96.
        int tabWidth = Math.max(1, tabInnerWidth / Category.values().length);
        for (int index = 0; index < Category.values().length; index++) {
            Category candidate = Category.values()[index];
            int x = this.left + 10 + index * tabWidth;
            int width = index == Category.values().length - 1 ? this.left + this.panelWidth - 10 - x : tabWidth - 2;
            MartialButton button = addRenderableWidget(MartialButton.create(
                            candidate.title(), ignored -> selectCategory(candidate))
                    .bounds(x, this.tabsY, Math.max(1, width), 18)
                    .selected(candidate == this.category)
                    .compactLabel(candidate.compactTitle())
                    .codex()
                    .build());
            categoryButtons.add(button);
        }

        List<Entry> categoryEntries = entriesFor(this.category);
        // Only the rows in the scroll window get buttons, so entryButtons index i always maps to
        // entry entryScroll + i; selectEntry depends on that mapping.
        int last = Math.min(categoryEntries.size(), this.entryScroll + this.visibleEntryRows);
        for (int index = this.entryScroll; index < last; index++) {
            Entry entry = categoryEntries.get(index);
            int y = this.bodyTop + 7 + (index - this.entryScroll) * ENTRY_ROW_HEIGHT;
            MartialButton button = addRenderableWidget(MartialButton.create(
                            entry.title(), ignored -> selectEntry(entry))
                    .bounds(this.listX + 5, y, Math.max(1, this.listWidth - 13), 18)
                    .selected(entry == this.selected)
                    .codex()
                    .build());
            entryButtons.add(button);
        }

        // Close button width is one seventh of the panel, clamped to 62..86 px.
        int closeWidth = Math.min(86, Math.max(62, this.panelWidth / 7));
        addRenderableWidget(MartialButton.create(
                        Component.translatable(KEY + "close"), ignored -> onClose())
                .bounds(this.left + this.panelWidth - closeWidth - 10, this.top + this.panelHeight - 25,
                        closeWidth, 18).codex().build());
    }

    private void selectCategory(Category next) {
        // Clicking the active tab does nothing, preserving the current selection and scroll.
        if (next == this.category) {
            return;
        }
        this.category = next;
        // Switching category selects its first entry and resets both scrolls, then rebuilds so the
        // tab highlight and list rows match.
        this.selected = firstEntry(next);
        this.entryScroll = 0;
        this.detailScroll = 0;
        rebuildControls();
    }

    private void selectEntry(Entry next) {
        // Entries outside the current category are rejected, keeping the selection inside the
        // shown list.
        if (next == null || next.category() != this.category) {
            return;
        }
        this.selected = next;
        this.detailScroll = 0;
        // Highlights are updated in place rather than by rebuilding, pairing each existing button
        // with the visible sublist starting at entryScroll.
        List<Entry> visible = entriesFor(this.category).subList(this.entryScroll,
                Math.min(entriesFor(this.category).size(), this.entryScroll + this.visibleEntryRows));
        for (int index = 0; index < this.entryButtons.size() && index < visible.size(); index++) {
            this.entryButtons.get(index).setSelected(visible.get(index) == this.selected);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only vertical scrolling over the body band is handled; anything else falls through to
        // the default handler.
        if (scrollY == 0.0 || mouseY < this.bodyTop || mouseY > this.bodyBottom) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        } else if (mouseX >= this.listX && mouseX <= this.listX + this.listWidth) {
            // List pane moves one row per wheel event regardless of its magnitude; wheel up
            // (positive) scrolls toward the top.
            setEntryScroll(this.entryScroll - (int) Math.signum(scrollY));
            return true;
        } else if (mouseX >= this.detailX && mouseX <= this.detailX + this.detailWidth) {
            // Detail pane moves 24 px per wheel event in the sign of the wheel.
            setDetailScroll(this.detailScroll - (int) Math.signum(scrollY) * 24);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            // The list bar is tried first; whichever bar accepts the press releases the other so
            // that only one bar holds a drag.
            var result = this.entryScrollbar.press(event.x(), event.y(), entryScrollbarGeometry());
            if (result.handled()) {
                this.detailScrollbar.release();
                setEntryScroll(result.scrollOffset());
                return true;
            }
            result = this.detailScrollbar.press(event.x(), event.y(), detailScrollbarGeometry());
            if (result.handled()) {
                this.entryScrollbar.release();
                setDetailScroll(result.scrollOffset());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() == 0) {
            // The first bar whose drag reports handled sets its scroll; the offset is still
            // clamped by the setters.
            var result = this.entryScrollbar.drag(event.y(), entryScrollbarGeometry());
            if (result.handled()) {
                setEntryScroll(result.scrollOffset());
                return true;
            }
            result = this.detailScrollbar.drag(event.y(), detailScrollbarGeometry());
            if (result.handled()) {
                setDetailScroll(result.scrollOffset());
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            boolean released = this.entryScrollbar.release();
            // Non-short-circuit OR so both bars are always released; the event is consumed if
            // either call returned true.
            released |= this.detailScrollbar.release();
            if (released) {
                return true;
            }
        }
        return super.mouseReleased(event);
    }

    private CodexScrollbar.Geometry entryScrollbarGeometry() {
        // List track runs from 7 px below bodyTop to 7 px above bodyBottom and is measured in
        // rows: visible rows against total entries.
        int trackHeight = Math.max(1, this.bodyBottom - this.bodyTop - 14);
        return CodexScrollbar.geometry(
                this.listX + this.listWidth - 7, this.bodyTop + 7, trackHeight,
                this.visibleEntryRows, entriesFor(this.category).size(), this.entryScroll);
    }

    private CodexScrollbar.Geometry detailScrollbarGeometry() {
        // Detail track is measured in pixels: the viewport height serves as both track length and
        // visible amount against the summed line height.
        int viewport = Math.max(1, this.detailTextBottom - this.detailTextTop);
        return CodexScrollbar.geometry(
                this.detailX + this.detailWidth - 7, this.detailTextTop, viewport, viewport,
                contentHeight(detailLines()), this.detailScroll);
    }

    private void setEntryScroll(int requestedScroll) {
        // A row scroll rebuilds widgets only when the clamped value actually changes, since each
        // rebuild recreates every button.
        int next = Math.max(0, Math.min(requestedScroll, maxEntryScroll()));
        if (next == this.entryScroll) {
            return;
        }
        this.entryScroll = next;
        rebuildControls();
    }

    private void setDetailScroll(int requestedScroll) {
        // Only clamps; rendering reads detailScroll directly, so no widget rebuild is needed.
        this.detailScroll = Math.max(0, Math.min(requestedScroll, maxDetailScroll()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Paint order matters: backdrop, frame, seal, title, strip and panes are drawn first, then
        // super draws the buttons above them.
        MartialUiTheme.drawCodexBackdrop(graphics, this.width, this.height);
        MartialUiTheme.drawCodexFrame(graphics, this.left, this.top, this.panelWidth, this.panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, this.left + 13, this.top + 15);
        // Title is truncated with an ellipsis to fit beside the seal.
        graphics.text(this.font, fit(getTitle().getString(), Math.max(8, this.panelWidth - 48)),
                this.left + 30, this.top + 14, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        renderMasteryStrip(graphics);
        int bodyHeight = Math.max(1, this.bodyBottom - this.bodyTop);
        MartialUiTheme.drawCodexRail(graphics, this.listX, this.bodyTop, this.listWidth, bodyHeight);
        // The legendary category tints the detail paper violet; all others use jade.
        MartialUiTheme.drawCodexPaper(graphics, this.detailX, this.bodyTop, this.detailWidth, bodyHeight,
                this.category == Category.LEGENDARY ? MartialUiTheme.VIOLET : MartialUiTheme.CODEX_JADE);
        renderDetail(graphics);
        // List scrollbar appears only when there are more entries than visible rows.
        if (maxEntryScroll() > 0) {
            MartialUiTheme.drawCodexScrollbar(graphics, entryScrollbarGeometry());
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderMasteryStrip(GuiGraphicsExtractor graphics) {
        int stripX = this.left + 12;
        int stripWidth = Math.max(5, this.panelWidth - 24);
        // Cells are spaced 3 px apart on strips of 160 px or more, else 1 px; e.g. panel 680 gives
        // strip 656, usable 644, cells of 128, and the last cell takes the remaining 132.
        int gap = stripWidth >= 160 ? 3 : 1;
        int usableWidth = Math.max(MASTERY_CELLS.size(), stripWidth - gap * (MASTERY_CELLS.size() - 1));
        int cellWidth = Math.max(1, usableWidth / MASTERY_CELLS.size());
        int y = this.top + 41;
        for (int index = 0; index < MASTERY_CELLS.size(); index++) {
            MasteryCell cell = MASTERY_CELLS.get(index);
            int x = stripX + index * (cellWidth + gap);
            int width = index == MASTERY_CELLS.size() - 1 ? stripX + stripWidth - x : cellWidth;
            // Badges narrower than 8 px are skipped, but the fitted label is still drawn and
            // centered in the cell.
            if (width >= 8) {
                MartialUiTheme.drawCodexBadge(graphics, x, y, width, MASTERY_CELL_HEIGHT);
            }
            String label = Component.translatable(KEY + "mastery." + cell.id() + ".short").getString();
            String text = fit(label + " " + stat(cell.statIndex()), Math.max(1, width - 6));
            int textX = x + Math.max(0, (width - this.font.width(text)) / 2);
            graphics.text(this.font, text, textX, y + 3,
                    cell.formationInsight() ? MartialUiTheme.VIOLET : MartialUiTheme.CODEX_JADE_LIGHT, false);
        }
    }

    private void renderDetail(GuiGraphicsExtractor graphics) {
        List<DetailLine> lines = detailLines();
        int viewportHeight = Math.max(1, this.detailTextBottom - this.detailTextTop);
        int contentHeight = contentHeight(lines);
        // Re-clamped against the freshly built lines because the content height can differ from
        // when the scroll was set.
        this.detailScroll = Math.max(0, Math.min(this.detailScroll, Math.max(0, contentHeight - viewportHeight)));
        // Scissor clips partially visible lines to the text viewport; the right edge stops 7 px
        // short to leave the scrollbar column clear.
        graphics.enableScissor(this.detailX + 4, this.detailTextTop - 2,
                this.detailX + this.detailWidth - 7, this.detailTextBottom);
        int y = this.detailTextTop - this.detailScroll;
        for (DetailLine line : lines) {
            // Lines wholly above or below the viewport are skipped, and spacer lines only advance
            // y.
            if (line.text() != null && y + this.font.lineHeight >= this.detailTextTop && y < this.detailTextBottom) {
                graphics.text(this.font, line.text(), this.detailX + 9, y, line.color(), false);
            }
            y += line.advance();
        }
        graphics.disableScissor();
        if (contentHeight > viewportHeight) {
            MartialUiTheme.drawCodexScrollbar(graphics, detailScrollbarGeometry());
        }
    }

    private List<DetailLine> detailLines() {
        List<DetailLine> lines = new ArrayList<>();
        // With no selection the detail pane is empty and its content height is zero.
        if (this.selected == null) {
            return lines;
        }
        int textWidth = Math.max(8, this.detailWidth - 23);
        // Gaps after each block: 3 px after the title, 7 after the summary, 3 after the heading
        // and 5 after each paragraph.
        addWrapped(lines, this.selected.title(), textWidth, MartialUiTheme.CODEX_JADE_DEEP, 3);
        addWrapped(lines, summary(this.selected), textWidth, MartialUiTheme.CODEX_MUTED, 7);
        addWrapped(lines, Component.translatable(KEY + "how_to"), textWidth, MartialUiTheme.CODEX_CINNABAR, 3);
        for (int paragraph = 1; paragraph <= this.selected.paragraphCount(); paragraph++) {
            addWrapped(lines, body(this.selected, paragraph), textWidth, MartialUiTheme.CODEX_INK, 5);
        }
        return lines;
    }

    private Component summary(Entry entry) {
        // The paths summary receives snapshot values 0, 4 and 6 as translation arguments; all
        // other summaries are plain keys.
        if (entry.id().equals("paths")) {
            return Component.translatable(KEY + "entry.paths.summary",
                    stat(0), stat(4), stat(6));
        }
        return Component.translatable(KEY + "entry." + entry.id() + ".summary");
    }

    private Component body(Entry entry, int paragraph) {
        if (entry.id().equals("paths")) {
            // Paths paragraph 1 receives values 2, 1 and 3; any other paragraph number uses body.2
            // with values 5 and 6.
            if (paragraph == 1) {
                return Component.translatable(KEY + "entry.paths.body.1", stat(2), stat(1), stat(3));
            }
            return Component.translatable(KEY + "entry.paths.body.2", stat(5), stat(6));
        }
        return Component.translatable(KEY + "entry." + entry.id() + ".body." + paragraph);
    }

    private void addWrapped(List<DetailLine> destination, Component text, int maxWidth,
            int color, int gapAfter) {
        // Text wraps at maxWidth and each wrapped line advances a fixed 10 px; the color on a
        // spacer line is unused.
        for (FormattedCharSequence line : this.font.split(text, maxWidth)) {
            destination.add(new DetailLine(line, color, 10));
        }
        if (gapAfter > 0) {
            destination.add(new DetailLine(null, color, gapAfter));
        }
    }

    private int maxEntryScroll() {
        // Rows beyond those that fit, e.g. 8 instrument entries with 5 visible rows gives a
        // maximum of 3; zero when all fit.
        return Math.max(0, entriesFor(this.category).size() - this.visibleEntryRows);
    }

    private int maxDetailScroll() {
        // Content height minus viewport height, never negative; rebuilds the detail lines each
        // call.
        return Math.max(0, contentHeight(detailLines()) - Math.max(1, this.detailTextBottom - this.detailTextTop));
    }

    private static int contentHeight(List<DetailLine> lines) {
        int height = 0;
        for (DetailLine line : lines) {
            height += line.advance();
        }
        return height;
    }

    private static List<Entry> entriesFor(Category category) {
        // Filters ENTRIES on every call, keeping list order.
        return ENTRIES.stream().filter(entry -> entry.category() == category).toList();
    }

    private static Entry firstEntry(Category category) {
        // Null only for a category with no entries.
        return ENTRIES.stream().filter(entry -> entry.category() == category).findFirst().orElse(null);
    }

    private int stat(int index) {
        return this.snapshot.stat(index);
    }

    /**
     * Shortens text to fit maxWidth in pixels by dropping characters from the end and appending
     * "..."; null becomes empty, and empty is returned when even the ellipsis alone is too wide.
     */
    private String fit(String value, int maxWidth) {
        String text = value == null ? "" : value;
        if (maxWidth <= 0) {
            return "";
        } else if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        if (this.font.width(suffix) > maxWidth) {
            return "";
        }
        int end = text.length();
        // Can shrink to zero characters, in which case only "..." is returned.
        while (end > 0 && this.font.width(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return text.substring(0, end) + suffix;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
