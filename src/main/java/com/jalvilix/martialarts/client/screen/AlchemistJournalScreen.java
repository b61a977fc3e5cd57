/*
 * Draws an alchemy journal as a non-pausing screen with category tabs, a paged list of entry
 * buttons and a scrolling detail pane. init derives every layout coordinate from the window size,
 * clamps both scroll offsets, and then calls rebuildControls, which recreates the tab, entry and
 * close buttons from the current category, selection and entry scroll. Clicking a tab or an entry
 * changes that state and rebuilds the buttons. The detail text is rebuilt on each frame, either
 * from translation keys or, for formulas, from PillRecipes data plus the snapshot's refined flags.
 * Entry scrolling counts rows and rebuilds the buttons, while detail scrolling counts pixels and
 * only shifts drawing.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.block.entity.PillRecipes;
import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class AlchemistJournalScreen extends Screen {
    /**
     * Every translation key in the screen is this prefix plus a suffix, so the trailing dot is
     * part of each key.
     */
    private static final String KEY = "screen.martialarts.alchemist_journal.";
    private static final int PREFERRED_WIDTH = 680;
    private static final int PREFERRED_HEIGHT = 390;
    /**
     * Row pitch of the entry list: each 18-pixel button plus a 3-pixel gap, also used to work out
     * how many rows fit.
     */
    private static final int ENTRY_HEIGHT = 21;

    /**
     * Declaration order is the left-to-right tab order, and each id is spliced into the category
     * title keys.
     */
    private enum Category {
        FOUNDATIONS("foundations"),
        HERBS("herbs"),
        FLAMES("flames"),
        FORMULAS("formulas");

        private final String id;

        Category(String id) {
            this.id = id;
        }

        Component title() {
            return Component.translatable(KEY + "category." + id);
        }

        Component shortTitle() {
            return Component.translatable(KEY + "category." + id + ".short");
        }
    }

    /**
     * Static entries carry a null formula and a count of body paragraphs; formula entries carry
     * the formula and zero paragraphs. Record equality compares all four components, which is how
     * a rebuilt entry is matched against the selection.
     */
    private record Entry(Category category, String id, int paragraphs, PillRecipes.Formula formula) {
        boolean isFormula() {
            return formula != null;
        }

        Component title() {
            return isFormula()
                ? formula.resultStack().getHoverName()
                : Component.translatable(KEY + "entry." + id + ".title");
        }
    }

    /**
     * A null text marks a blank spacer; advance is the vertical pixels this line consumes in the
     * detail pane.
     */
    private record DetailLine(FormattedCharSequence text, int color, int advance) {
    }

    /**
     * Within each category, list order is display order; FORMULAS has no static entries because
     * they come from PillRecipes.
     */
    private static final List<Entry> STATIC_ENTRIES = List.of(
        new Entry(Category.FOUNDATIONS, "four_roles", 4, null),
        new Entry(Category.FOUNDATIONS, "furnace", 4, null),
        new Entry(Category.HERBS, "growth", 4, null),
        new Entry(Category.HERBS, "new_herbs", 4, null),
        new Entry(Category.HERBS, "spiritual_forestry", 5, null),
        new Entry(Category.FLAMES, "earth_fire", 4, null),
        new Entry(Category.FLAMES, "taming", 5, null),
        new Entry(Category.FLAMES, "temperaments", 4, null)
    );

    private final Payloads.OpenAlchemistJournalPayload snapshot;
    private final List<MartialButton> entryButtons = new ArrayList<>();
    private final CodexScrollbar entryScrollbar = new CodexScrollbar();
    private final CodexScrollbar detailScrollbar = new CodexScrollbar();
    /**
     * The category and selection survive resizes because init recomputes only geometry, never this
     * state.
     */
    private Category category = Category.FOUNDATIONS;
    private Entry selected;
    /**
     * entryScroll is an index of the first visible row, while detailScroll is a pixel offset into
     * the wrapped text.
     */
    private int entryScroll;
    private int detailScroll;

    /**
     * All layout fields stay zero until init runs, so geometry-dependent methods assume init has
     * been called.
     */
    private int left, top, panelWidth, panelHeight, tabsY, bodyTop, bodyBottom;
    private int listX, listWidth, detailX, detailWidth, visibleRows, textTop, textBottom;

    public AlchemistJournalScreen(Payloads.OpenAlchemistJournalPayload snapshot) {
        super(Component.translatable(KEY + "title"));
        this.snapshot = snapshot;
        // Starts on the first foundations entry, so the detail pane is filled on first open.
        this.selected = firstEntry(category);
    }

    @Override
    protected void init() {
        // Any scrollbar drag in progress is dropped because the track geometry is about to change.
        entryScrollbar.release();
        detailScrollbar.release();
        var layout = ResponsiveDialogLayout.calculate(width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        left = layout.x();
        top = layout.y();
        panelWidth = layout.width();
        panelHeight = layout.height();
        tabsY = top + 43;
        bodyTop = top + 68;
        bodyBottom = top + panelHeight - 31;
        int innerWidth = Math.max(1, panelWidth - 20);
        int gap = 8;
        // List takes 31% of the inner width within 94..205. At panel width 680 the inner width is
        // 660, giving a list of 204 and a detail width of 448.
        listWidth = Math.max(94, Math.min(205, innerWidth * 31 / 100));
        detailWidth = Math.max(1, innerWidth - gap - listWidth);
        // On a narrow panel the detail pane is capped at 118 and the list gets the rest. Inner
        // width 180 gives list 94 and detail 78, so detail becomes min(118, 106) = 106 and the
        // list shrinks to 66.
        if (detailWidth < 118) {
            detailWidth = Math.min(118, Math.max(1, innerWidth - gap - 66));
            listWidth = Math.max(1, innerWidth - gap - detailWidth);
        }
        listX = left + 10;
        detailX = listX + listWidth + gap;
        int bodyHeight = Math.max(1, bodyBottom - bodyTop);
        // With a 390-pixel panel the body is 291 tall, so (291 - 12) / 21 gives 13 visible rows;
        // at least one row is always kept.
        visibleRows = Math.max(1, (bodyHeight - 12) / ENTRY_HEIGHT);
        textTop = bodyTop + 12;
        textBottom = bodyBottom - 7;
        // Clamping must follow the width and row calculation, since both maxima depend on
        // visibleRows and the wrapped detail width.
        clampScrolls();
        rebuildControls();
    }

    private void rebuildControls() {
        // Runs on init, on every tab or entry click and on each change of entry scroll, replacing
        // every widget.
        this.clearFocus();
        this.clearWidgets();
        this.entryButtons.clear();

        int tabInner = Math.max(1, panelWidth - 20);
        // At inner width 660 each tab is 165 wide and drawn 163 wide for a 2-pixel gap; the last
        // tab stretches to the right edge to absorb any division remainder.
        int tabWidth = Math.max(1, tabInner / Category.values().length);
        for (int index = 0; index < Category.values().length; index++) {
            Category candidate = Category.values()[index];
            int x = left + 10 + index * tabWidth;
            int width = index == Category.values().length - 1 ? left + panelWidth - 10 - x : tabWidth - 2;
            this.addRenderableWidget(MartialButton.create(candidate.title(), button -> {
                    // Switching tab selects that category's first entry and resets both scrolls,
                    // since old offsets refer to a different list.
                    category = candidate;
                    selected = firstEntry(candidate);
                    entryScroll = 0;
                    detailScroll = 0;
                    rebuildControls();
                })
                .bounds(x, tabsY, Math.max(1, width), 18)
                .selected(candidate == category)
                .compactLabel(candidate.shortTitle())
                .codex()
                .build());
        }

        List<Entry> entries = entriesFor(category);
        // Only rows inside the scroll window get buttons, so the list is rebuilt whenever
        // entryScroll moves.
        int last = Math.min(entries.size(), entryScroll + visibleRows);
        for (int index = entryScroll; index < last; index++) {
            Entry entry = entries.get(index);
            int y = bodyTop + 7 + (index - entryScroll) * ENTRY_HEIGHT;
            MartialButton button = this.addRenderableWidget(MartialButton.create(entry.title(), ignored -> {
                    // Selecting an entry keeps the list position but restarts the detail text at
                    // its top.
                    selected = entry;
                    detailScroll = 0;
                    rebuildControls();
                })
                .bounds(listX + 5, y, Math.max(1, listWidth - 13), 18)
                .selected(entry.equals(selected))
                .codex()
                .build());
            entryButtons.add(button);
        }

        // Close button width is a seventh of the panel within 62..86; at 680 that is 97, capped to
        // 86.
        int closeWidth = Math.min(86, Math.max(62, panelWidth / 7));
        this.addRenderableWidget(MartialButton.create(Component.translatable(KEY + "close"), button -> this.onClose())
            .bounds(left + panelWidth - closeWidth - 10, top + panelHeight - 25, closeWidth, 18)
            .codex()
            .build());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Horizontal-only scrolls and those above or below the body band fall through to the
        // default handling.
        if (verticalAmount == 0 || mouseY < bodyTop || mouseY > bodyBottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (mouseX >= listX && mouseX <= listX + listWidth) {
            // Only the sign is used, so each notch moves one row whatever its magnitude; scrolling
            // up yields a positive amount and lowers the offset.
            setEntryScroll(entryScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        if (mouseX >= detailX && mouseX <= detailX + detailWidth) {
            // The detail pane moves 24 pixels per notch, clamped inside setDetailScroll.
            setDetailScroll(detailScroll - (int) Math.signum(verticalAmount) * 24);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            // The entry bar is tried first; whichever bar takes the press releases the other so at
            // most one is dragging.
            var result = entryScrollbar.press(event.x(), event.y(), entryScrollbarGeometry());
            if (result.handled()) {
                detailScrollbar.release();
                setEntryScroll(result.scrollOffset());
                return true;
            }
            result = detailScrollbar.press(event.x(), event.y(), detailScrollbarGeometry());
            if (result.handled()) {
                entryScrollbar.release();
                setDetailScroll(result.scrollOffset());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (event.button() == 0) {
            var result = entryScrollbar.drag(event.y(), entryScrollbarGeometry());
            if (result.handled()) {
                setEntryScroll(result.scrollOffset());
                return true;
            }
            result = detailScrollbar.drag(event.y(), detailScrollbarGeometry());
            if (result.handled()) {
                setDetailScroll(result.scrollOffset());
                return true;
            }
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The non-short-circuit | makes both bars release even when the first reports it was
        // active.
        if (event.button() == 0 && (entryScrollbar.release() | detailScrollbar.release())) {
            return true;
        }
        return super.mouseReleased(event);
    }

    private CodexScrollbar.Geometry entryScrollbarGeometry() {
        // The track sits 7 pixels in from the list's right edge and top, with 14 pixels of padding
        // removed from its length.
        int trackHeight = Math.max(1, bodyBottom - bodyTop - 14);
        return CodexScrollbar.geometry(listX + listWidth - 7, bodyTop + 7, trackHeight,
                visibleRows, entriesFor(category).size(), entryScroll);
    }

    private CodexScrollbar.Geometry detailScrollbarGeometry() {
        int viewport = Math.max(1, textBottom - textTop);
        // The text viewport serves as both track length and visible span, and content is measured
        // in pixels of wrapped lines.
        return CodexScrollbar.geometry(detailX + detailWidth - 7, textTop, viewport,
                viewport, contentHeight(detailLines()), detailScroll);
    }

    private void setEntryScroll(int requestedScroll) {
        // Rebuilding happens only on a real change, since button positions depend on entryScroll
        // and rebuilding resets focus.
        int next = Math.max(0, Math.min(requestedScroll, maxEntryScroll()));
        if (next == entryScroll) {
            return;
        }
        entryScroll = next;
        rebuildControls();
    }

    private void setDetailScroll(int requestedScroll) {
        // No rebuild is needed because the detail pane reads detailScroll while drawing.
        detailScroll = Math.max(0, Math.min(requestedScroll, maxDetailScroll()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        MartialUiTheme.drawCodexBackdrop(graphics, this.width, this.height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 13, top + 15);
        graphics.text(this.font, fit(this.getTitle().getString(), Math.max(8, panelWidth - 48)),
            left + 30, top + 14, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        graphics.text(this.font, fit(Component.translatable(KEY + "subtitle").getString(), Math.max(8, panelWidth - 48)),
            left + 30, top + 26, MartialUiTheme.CODEX_JADE_LIGHT, false);
        int bodyHeight = Math.max(1, bodyBottom - bodyTop);
        MartialUiTheme.drawCodexRail(graphics, listX, bodyTop, listWidth, bodyHeight);
        // The flames category tints the paper vermilion; every other category uses jade.
        MartialUiTheme.drawCodexPaper(graphics, detailX, bodyTop, detailWidth, bodyHeight,
                category == Category.FLAMES ? MartialUiTheme.VERMILION : MartialUiTheme.CODEX_JADE);
        renderDetail(graphics);
        if (maxEntryScroll() > 0) {
            MartialUiTheme.drawCodexScrollbar(graphics, entryScrollbarGeometry());
        }
        // Widgets are drawn last so the buttons sit on top of the frame and detail text.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderDetail(GuiGraphicsExtractor graphics) {
        List<DetailLine> lines = detailLines();
        int viewport = Math.max(1, textBottom - textTop);
        int content = contentHeight(lines);
        // Re-clamped every frame against the freshly built lines, so a stale offset can never
        // scroll past the text's end.
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, content - viewport)));
        // Clips to the paper interior, leaving room on the right for the scrollbar.
        graphics.enableScissor(detailX + 4, textTop - 2, detailX + detailWidth - 7, textBottom);
        int y = textTop - detailScroll;
        for (DetailLine line : lines) {
            // Spacers and lines wholly outside the viewport are not drawn, but every line still
            // advances y so positions stay consistent.
            if (line.text() != null && y + font.lineHeight >= textTop && y < textBottom) {
                graphics.text(font, line.text(), detailX + 9, y, line.color(), false);
            }
            y += line.advance();
        }
        graphics.disableScissor();
        if (content > viewport) {
            MartialUiTheme.drawCodexScrollbar(graphics, detailScrollbarGeometry());
        }
    }

    private List<DetailLine> detailLines() {
        ArrayList<DetailLine> lines = new ArrayList<>();
        if (selected == null) {
            return lines;
        }
        // Wrap width leaves the 9-pixel left inset plus room for the scrollbar, and never drops
        // below 8.
        int width = Math.max(8, detailWidth - 23);
        addWrapped(lines, selected.title(), width, MartialUiTheme.CODEX_JADE_DEEP, 4);
        if (selected.isFormula()) {
            addFormulaDetails(lines, selected.formula(), width);
        } else {
            addWrapped(lines, Component.translatable(KEY + "entry." + selected.id() + ".summary"),
                    width, MartialUiTheme.CODEX_MUTED, 7);
            // Body paragraph keys are numbered from 1 up to the entry's paragraph count.
            for (int paragraph = 1; paragraph <= selected.paragraphs(); paragraph++) {
                addWrapped(lines, Component.translatable(KEY + "entry." + selected.id() + ".body." + paragraph),
                        width, MartialUiTheme.CODEX_INK, 6);
            }
        }
        return lines;
    }

    private void addFormulaDetails(List<DetailLine> lines, PillRecipes.Formula formula, int width) {
        // Only the refined flag for this formula id is read from the snapshot.
        boolean refined = snapshot.hasRefined(formula.id());
        addWrapped(lines, Component.translatable(refined
                ? KEY + "status.refined"
                : KEY + "status.unrefined"), width, refined ? MartialUiTheme.CODEX_GOOD : MartialUiTheme.CODEX_MUTED, 7);
        addRole(lines, "sovereign", formula.sovereign().token(), width);
        addRole(lines, "minister", formula.minister().token(), width);
        addRole(lines, "assistant", formula.assistant().token(), width);
        addRole(lines, "envoy", formula.envoy().token(), width);
        // totalTime is divided by 20 ticks per second, so 100 shows 5, and anything under 20 shows
        // at least 1.
        addWrapped(lines, Component.translatable(KEY + "formula.time", Math.max(1, formula.totalTime() / 20)),
                width, MartialUiTheme.CODEX_MUTED, 6);
        addWrapped(lines, Component.translatable(KEY + "formula.effect." + formula.id()),
                width, MartialUiTheme.CODEX_CINNABAR, 4);
    }

    private void addRole(List<DetailLine> lines, String role, String ingredient, int width) {
        // Each role line combines the localized role label with the ingredient's display name.
        addWrapped(lines, Component.translatable(KEY + "formula.role",
                Component.translatable("screen.martialarts.alchemy.role_" + role),
                PillRecipes.ingredientName(ingredient)), width, MartialUiTheme.CODEX_INK, 3);
    }

    /**
     * Every wrapped line advances 10 pixels; a positive gap appends one blank spacer of that
     * height after the block.
     */
    private void addWrapped(List<DetailLine> destination, Component text, int maxWidth, int color, int gap) {
        for (FormattedCharSequence line : this.font.split(text, maxWidth)) {
            destination.add(new DetailLine(line, color, 10));
        }
        if (gap > 0) {
            destination.add(new DetailLine(null, color, gap));
        }
    }

    private void clampScrolls() {
        entryScroll = Math.max(0, Math.min(entryScroll, maxEntryScroll()));
        detailScroll = Math.max(0, Math.min(detailScroll, maxDetailScroll()));
    }

    private int maxEntryScroll() {
        // With 3 entries and 13 visible rows the maximum is 0, so the list cannot scroll and its
        // scrollbar is hidden.
        return Math.max(0, entriesFor(category).size() - visibleRows);
    }

    private int maxDetailScroll() {
        // Builds and wraps the full detail text just to measure it, so it depends on detailWidth
        // being set.
        return Math.max(0, contentHeight(detailLines()) - Math.max(1, textBottom - textTop));
    }

    private static int contentHeight(List<DetailLine> lines) {
        int total = 0;
        for (DetailLine line : lines) {
            total += line.advance();
        }
        return total;
    }

    /**
     * Formula entries are rebuilt from PillRecipes on every call, keyed by formula id; other
     * categories filter the static list.
     */
    private static List<Entry> entriesFor(Category category) {
        if (category == Category.FORMULAS) {
            return PillRecipes.formulas().stream()
                .map(formula -> new Entry(category, formula.id(), 0, formula))
                .toList();
        }
        return STATIC_ENTRIES.stream()
            .filter(entry -> entry.category() == category)
            .toList();
    }

    private static Entry firstEntry(Category category) {
        // Yields null for an empty category; detailLines then returns no lines and the pane stays
        // blank.
        return entriesFor(category).stream().findFirst().orElse(null);
    }

    /**
     * Text wider than maxWidth is cut so that the kept characters plus "..." fit, with trailing
     * spaces removed before the dots.
     */
    private String fit(String value, int maxWidth) {
        if (this.font.width(value) <= maxWidth) {
            return value;
        }
        String suffix = "...";
        // When even the dots do not fit, an empty string is drawn instead.
        if (this.font.width(suffix) > maxWidth) {
            return "";
        }
        return this.font.plainSubstrByWidth(value, maxWidth - this.font.width(suffix)).stripTrailing() + suffix;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
