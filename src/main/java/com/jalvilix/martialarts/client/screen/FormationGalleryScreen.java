/*
 * Shows a scrollable codex dialog of formation cards in one or two columns, under a header summary
 * and a colour legend. When a manual payload snapshot is present, it adds a study panel that pages
 * through the revealed clues for the selected formation. init derives every layout field from the
 * screen size and wrapped text, and the render, click, scroll and drag handlers all read those
 * cached fields, so init has to run again whenever the snapshot or selection changes what must
 * fit. Build and mastery status come from the snapshot when one exists, and otherwise from the
 * player's attached FormationKnowledge. Closing hands control back to the stored parent screen.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSymbol;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.network.Payloads;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class FormationGalleryScreen extends Screen {
    private static final String KEY = "screen.martialarts.formations.";
    private static final int PREFERRED_WIDTH = 570;
    private static final int PREFERRED_HEIGHT = 330;
    private static final int GAP = 6;
    private static final int MIN_CARD_WIDTH = 210;
    private static final int DIAGRAM_SIZE = 42;
    private static final int TEXT_LINE_HEIGHT = 10;
    /**
     * Pages of clues per formation; revealedPages caps at this value, and the study panel draws
     * one marker per page.
     */
    private static final int CLUE_PAGE_COUNT = 5;
    /**
     * Vertical offsets of the study panel's title, status line and clue text, measured from
     * studyY.
     */
    private static final int STUDY_TITLE_OFFSET = 7;
    private static final int STUDY_STATUS_OFFSET = 20;
    private static final int STUDY_CLUE_OFFSET = 36;
    private final Screen parent;
    /**
     * Null means plain gallery mode: there is no study panel or clue buttons, card clicks do not
     * select, and knowledge is read from the player attachment.
     */
    private Payloads.OpenFormationManualPayload manualSnapshot;
    private FormationType selectedType;
    /**
     * Zero-based clue page; it is kept within 0 to revealedPages(selectedType) - 1, and is 0 when
     * nothing is revealed.
     */
    private int cluePage;
    /**
     * Layout fields below are all written by init and only read elsewhere, so they stay stale
     * after a resize or content change until init runs.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int gridLeft;
    private int gridTop;
    private int gridWidth;
    private int gridBottom;
    private int legendY;
    private int studyY;
    private int studyHeight;
    private int columns;
    private int cardWidth;
    private int cardHeight;
    /**
     * Header line count shared by every card, so each card's diagram and detail rows start at the
     * same height.
     */
    private int cardHeaderLines;
    /**
     * Scroll offset into the grid content in pixels, always clamped to the range 0 to
     * maxScrollPixels().
     */
    private int scrollPixels;
    /**
     * Right edge for the study title and status text, pulled left of the clue buttons when they
     * exist.
     */
    private int studyTextRight;
    private int closeButtonX;
    private int closeButtonWidth;
    private Button previousClue;
    private Button nextClue;
    /**
     * Holds the grid scrollbar's press and drag state between mouse events.
     */
    private final CodexScrollbar gridScrollbar = new CodexScrollbar();

    /**
     * Gallery-mode constructor: no snapshot is applied, so selectedType stays null and
     * revealedPages reports 0 for every type.
     */
    public FormationGalleryScreen(Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
    }

    /**
     * Payload constructor: the parent is null, so onClose hands null to setScreen, and the study
     * panel opens on the newest revealed clue.
     */
    public FormationGalleryScreen(Payloads.OpenFormationManualPayload payload) {
        super(Component.translatable(KEY + "title"));
        this.parent = null;
        applySnapshot(payload, true);
    }

    /**
     * Replaces the snapshot and jumps to its latest clue. init is rerun only once the screen is
     * attached, because the study panel height depends on the snapshot and the selection.
     */
    public void update(Payloads.OpenFormationManualPayload payload) {
        applySnapshot(payload, true);
        if (minecraft != null) {
            init();
        }
    }

    /**
     * A null payload clears the snapshot but keeps the previous selection, falling back to
     * SPIRIT_GATHERING. Example: 3 recorded attempts give 3 revealed pages and cluePage 2. Without
     * focusing, a page of 4 with 2 revealed is clamped to 1.
     */
    private void applySnapshot(Payloads.OpenFormationManualPayload payload, boolean focusLatestPage) {
        this.manualSnapshot = payload;
        selectedType = payload == null ? selectedType : payload.focusType();
        if (selectedType == null) {
            selectedType = FormationType.SPIRIT_GATHERING;
        }
        int revealed = revealedPages(selectedType);
        if (focusLatestPage) {
            cluePage = Math.max(0, revealed - 1);
        }
        // The outer max guards the no-reveal case: revealed 0 gives an upper bound of max(0, -1) =
        // 0, so cluePage becomes 0.
        cluePage = Math.max(0, Math.min(cluePage, Math.max(0, revealed - 1)));
    }

    @Override
    protected void init() {
        // Releases the scrollbar first so a drag begun under the old layout does not continue
        // against the geometry computed below.
        gridScrollbar.release();
        ResponsiveDialogLayout.Layout layout =
                ResponsiveDialogLayout.calculate(width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        left = layout.x();
        top = layout.y();
        panelWidth = layout.width();
        panelHeight = layout.height();
        // The grid is inset 12 px on the left, and its width leaves room on the right for the
        // scrollbar drawn at gridLeft + gridWidth + 3.
        gridLeft = left + 12;
        gridWidth = Math.max(1, panelWidth - 29);
        gridBottom = top + panelHeight - 12;
        int headerWidth = Math.max(8, panelWidth - 26);
        // Measures the summary with oversized placeholder numbers, so the reserved height also
        // covers the real mastery and counts substituted at render time.
        int summaryLines = wrappedLines(Component.translatable(KEY + "summary",
                        99999, 99, 99).getString(), headerWidth)
                .size();
        // The summary is drawn 39 px below the panel top; the legend starts after its wrapped
        // lines plus a 3 px gap.
        legendY = top + 39 + Math.max(1, summaryLines) * TEXT_LINE_HEIGHT + 3;
        int legendLines = legendLineCount(headerWidth);
        studyY = legendY + Math.max(1, legendLines) * TEXT_LINE_HEIGHT + 4;
        // The study panel only takes space when a manual is open; otherwise the
        // formation grid moves up directly below the legend.
        studyHeight = manualSnapshot == null ? 0 : calculateStudyHeight(panelWidth - 24);
        // Without a snapshot there is no study panel, and the grid starts 2 px below the legend.
        int desiredGridTop = studyY + (manualSnapshot == null ? 2 : studyHeight + GAP);
        // Caps gridTop at gridBottom - 1, but never above top + 1, so a tall header and study
        // panel still leave a grid viewport of at least 1 px.
        gridTop = Math.min(desiredGridTop, Math.max(top + 1, gridBottom - 1));
        // Fits at most two columns of at least 210 px. Example: panel width 570 gives gridWidth
        // 541 and (541 + 6) / 216 = 2; width 300 gives 271 and 277 / 216 = 1.
        columns = Math.max(1, Math.min(2, (gridWidth + GAP) / (MIN_CARD_WIDTH + GAP)));
        // Splits the width between the columns after removing the gaps, e.g. (541 - 6) / 2 = 267.
        cardWidth = Math.max(1, (gridWidth - GAP * (columns - 1)) / columns);
        // Must run before calculateCardHeight, which reads the cardHeaderLines field rather than
        // recomputing it.
        cardHeaderLines = cardHeaderLineCount(cardWidth);
        cardHeight = calculateCardHeight(cardWidth);
        // Re-clamps the kept scroll offset, because the new layout may have shrunk the content or
        // enlarged the viewport.
        scrollPixels = Math.max(0, Math.min(scrollPixels, maxScrollPixels()));
        clearWidgets();
        // Cleared so changeClue and refreshClueButtons never touch buttons removed by clearWidgets
        // when no snapshot is shown.
        previousClue = null;
        nextClue = null;

        studyTextRight = left + panelWidth - 12;
        if (manualSnapshot != null) {
            // Nav buttons are 46 to 68 px wide. Example: panel 570 gives 63, so next starts at
            // left + 494, previous at left + 427, and study text stops at left + 421.
            int navWidth = Math.min(68, Math.max(46, panelWidth / 9));
            int nextX = left + panelWidth - 13 - navWidth;
            int previousX = nextX - navWidth - 4;
            studyTextRight = previousX - 6;
            previousClue = addRenderableWidget(MartialButton.create(
                            Component.translatable(KEY + "previous"), b -> changeClue(-1))
                    .bounds(previousX, studyY + 6, navWidth, 17)
                    .compactLabel(Component.literal("<"))
                    .codex()
                    .build());
            nextClue = addRenderableWidget(MartialButton.create(
                            Component.translatable(KEY + "next"), b -> changeClue(1))
                    .bounds(nextX, studyY + 6, navWidth, 17)
                    .compactLabel(Component.literal(">"))
                    .codex()
                    .build());
            refreshClueButtons();
        }

        // The close button is 54 to 76 px wide; panel 570 gives 570 / 6 = 95, which is capped to
        // 76.
        closeButtonWidth = Math.min(76, Math.max(54, panelWidth / 6));
        closeButtonX = left + panelWidth - closeButtonWidth - 12;
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "close"), b -> onClose())
                .bounds(closeButtonX, top + 12, closeButtonWidth, 18).codex().build());
    }

    /**
     * Moves exactly one page per call whatever the size of delta, clamped to the revealed pages.
     * No re-layout is needed, because the study height already fits the longest page.
     */
    private void changeClue(int delta) {
        if (manualSnapshot == null || selectedType == null || delta == 0) return;
        int maximum = Math.max(0, revealedPages(selectedType) - 1);
        cluePage = Math.max(0, Math.min(maximum, cluePage + Integer.signum(delta)));
        refreshClueButtons();
    }

    /**
     * Previous is enabled only past the first page and next only before the last revealed page;
     * both stay disabled when nothing is revealed.
     */
    private void refreshClueButtons() {
        int revealed = selectedType == null ? 0 : revealedPages(selectedType);
        if (previousClue != null) previousClue.active = revealed > 0 && cluePage > 0;
        if (nextClue != null) nextClue.active = revealed > 0 && cluePage + 1 < revealed;
    }

    /**
     * Ceiling division, e.g. 7 types in 2 columns give (7 + 1) / 2 = 4 rows.
     */
    private int totalRows() {
        return (FormationType.values().length + columns - 1) / columns;
    }

    /**
     * Drops the gap after the last row, so 4 rows of 94 px cards give 4 * 100 - 6 = 394.
     */
    private int contentHeight() {
        return totalRows() * (cardHeight + GAP) - GAP;
    }

    /**
     * The viewport height is floored at 1 so a collapsed grid still yields a finite scroll range.
     */
    private int maxScrollPixels() {
        return Math.max(0, contentHeight() - Math.max(1, gridBottom - gridTop));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Inclusive bounds, so the wheel also works on the grid's bottom and right edge.
        boolean overGrid = mouseX >= gridLeft && mouseX <= gridLeft + gridWidth && mouseY >= gridTop && mouseY <= gridBottom;
        if (overGrid && scrollY != 0.0 && maxScrollPixels() > 0) {
            // Steps 24 px per event using only the sign of scrollY, so scrolling up (positive)
            // lowers the offset toward 0.
            int next = Math.max(0, Math.min(maxScrollPixels(), scrollPixels - (int) Math.signum(scrollY) * 24));
            if (next != scrollPixels) {
                scrollPixels = next;
            }
            // The event is consumed even at a scroll limit, so the parent class does not also act
            // on it.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            // The scrollbar gets first claim on a left press, before card hit-testing.
            CodexScrollbar.DragResult drag = gridScrollbar.press(event.x(), event.y(), gridScrollbarGeometry());
            if (drag.handled()) {
                scrollPixels = drag.scrollOffset();
                return true;
            }
        }
        // Cards are selectable only in snapshot mode, because the selection drives the study
        // panel.
        if (manualSnapshot != null && event.button() == 0 && event.x() >= gridLeft && event.x() < gridLeft + gridWidth
                && event.y() >= gridTop && event.y() < gridBottom) {
            // Converts to content coordinates. Example: a click 150 px into the grid with scroll
            // 100 and cards 94 px tall gives contentY 250, row 2 and withinRow 50, which is inside
            // a card.
            int contentY = (int) event.y() - gridTop + scrollPixels;
            int row = contentY / Math.max(1, cardHeight + GAP);
            int withinRow = contentY % Math.max(1, cardHeight + GAP);
            int column = ((int) event.x() - gridLeft) / Math.max(1, cardWidth + GAP);
            int withinColumn = ((int) event.x() - gridLeft) % Math.max(1, cardWidth + GAP);
            // Clicks that land in the 6 px gaps between cards or rows fall through unhandled.
            if (row >= 0 && column >= 0 && column < columns && withinRow < cardHeight && withinColumn < cardWidth) {
                int index = row * columns + column;
                // Indexes the same researchOrder list the renderer lays out, so the hit card
                // matches the drawn one.
                List<FormationType> types = FormationType.researchOrder();
                if (index >= 0 && index < types.size()) {
                    selectedType = types.get(index);
                    // Opens the newly selected formation on its latest revealed clue.
                    cluePage = Math.max(0, revealedPages(selectedType) - 1);
                    // The details panel changes height with the selected clue, so
                    // rebuild the layout to keep the next formation aligned.
                    if (minecraft != null) {
                        init();
                    } else {
                        refreshClueButtons();
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() == 0) {
            // While a scrollbar drag is active, only the pointer's y position moves the offset.
            CodexScrollbar.DragResult drag = gridScrollbar.drag(event.y(), gridScrollbarGeometry());
            if (drag.handled()) {
                scrollPixels = drag.scrollOffset();
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Consumes the release only when the scrollbar reports it was holding a drag.
        if (event.button() == 0 && gridScrollbar.release()) {
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Content height is floored at the viewport height, so the scrollbar never sees less content
     * than the space shown.
     */
    private CodexScrollbar.Geometry gridScrollbarGeometry() {
        int viewportHeight = Math.max(1, gridBottom - gridTop);
        return CodexScrollbar.geometry(gridLeft + gridWidth + 3, gridTop,
                viewportHeight, viewportHeight, Math.max(viewportHeight, contentHeight()),
                scrollPixels);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn until a player exists, because the knowledge attachment is read from it
        // on every frame.
        if (minecraft == null || minecraft.player == null) return;
        FormationKnowledge knowledge = minecraft.player.getData(ModAttachments.FORMATION_KNOWLEDGE);
        MartialUiTheme.drawCodexBackdrop(graphics, width, height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 12, top + 15);
        // The title is truncated to the space between the seal and the close button, minus a 6 px
        // margin.
        int titleWidth = Math.max(8, (closeButtonX - (left + 28) - 6));
        graphics.text(font, fitText(getTitle().getString(), titleWidth), left + 28, top + 16,
                MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        // In snapshot mode the built count comes from testing every enum constant against the
        // snapshot; otherwise it is the size of the known set.
        int built = manualSnapshot == null
                ? knowledge.knownFormations().size()
                : (int) Arrays.stream(FormationType.values()).filter(manualSnapshot::knows).count();
        int mastery = manualSnapshot == null ? knowledge.mastery() : manualSnapshot.mastery();
        String summary = Component.translatable(KEY + "summary", mastery, built, FormationType.values().length).getString();
        drawWrappedText(graphics, summary, left + 13, top + 39, Math.max(8, panelWidth - 26),
                MartialUiTheme.CODEX_JADE_LIGHT);
        drawLegend(graphics, left + 13, legendY, panelWidth - 26);
        if (manualSnapshot != null) {
            drawStudyPanel(graphics);
        }
        MartialUiTheme.drawCodexPaper(graphics, gridLeft - 3, gridTop - 3,
                gridWidth + 8, Math.max(1, gridBottom - gridTop + 6), MartialUiTheme.VIOLET);
        List<FormationType> types = FormationType.researchOrder();
        // Clips card drawing to the grid viewport, so cards partly scrolled out are cut at its
        // edges.
        graphics.enableScissor(gridLeft, gridTop, gridLeft + gridWidth, gridBottom);
        for (int index = 0; index < types.size(); index++) {
            int row = index / columns;
            int column = index % columns;
            int x = gridLeft + column * (cardWidth + GAP);
            int y = gridTop + row * (cardHeight + GAP) - scrollPixels;
            // Skips cards that lie entirely above or below the viewport.
            if (y + cardHeight <= gridTop || y >= gridBottom) continue;
            drawCard(graphics, knowledge, types.get(index), x, y, cardWidth, cardHeight);
        }
        graphics.disableScissor();
        if (maxScrollPixels() > 0) {
            MartialUiTheme.drawCodexScrollbar(graphics, gridScrollbarGeometry());
        }
        // The parent class draws the widgets last, so the buttons sit above the frame and cards.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the selected formation's title, progress status, current clue and page markers, plus a
     * live check line when the snapshot carries one for this type.
     */
    private void drawStudyPanel(GuiGraphicsExtractor graphics) {
        if (manualSnapshot == null || selectedType == null) return;
        int x = left + 12;
        int width = panelWidth - 24;
        MartialUiTheme.drawCodexPaper(graphics, x, studyY, width, studyHeight,
                MartialUiTheme.CODEX_BRONZE);
        // The left accent strip turns to the good colour once the snapshot marks this formation as
        // known.
        graphics.fill(x + 1, studyY + 1, x + 4, studyY + studyHeight - 1,
                manualSnapshot.knows(selectedType) ? MartialUiTheme.CODEX_GOOD : MartialUiTheme.CODEX_BRONZE);
        int studyTextWidth = Math.max(8, studyTextRight - (x + 8));
        String title = Component.translatable(selectedType.translationKey()).getString();
        graphics.text(font, fitText(title, studyTextWidth), x + 8, studyY + STUDY_TITLE_OFFSET,
                MartialUiTheme.CODEX_INK, false);
        int revealed = revealedPages(selectedType);
        String pageStatus;
        int statusColor;
        if (manualSnapshot.knows(selectedType)) {
            pageStatus = Component.translatable(KEY + "completed_notes").getString();
            statusColor = MartialUiTheme.CODEX_GOOD;
        } else if (revealed <= 0) {
            pageStatus = Component.translatable(KEY + "sealed_clue").getString();
            statusColor = MartialUiTheme.CODEX_MUTED;
        } else {
            // Shows the one-based page out of all five, while navigation is still limited to the
            // revealed pages.
            pageStatus = Component.translatable(KEY + "recorded_clue").getString()
                    + " · " + Component.translatable(KEY + "study_page", cluePage + 1, CLUE_PAGE_COUNT).getString();
            statusColor = MartialUiTheme.CODEX_BRONZE;
        }
        graphics.text(font, fitText(pageStatus, studyTextWidth), x + 8, studyY + STUDY_STATUS_OFFSET,
                statusColor, false);
        int clueY = studyY + STUDY_CLUE_OFFSET;
        int clueWidth = Math.max(8, width - 16);
        // Because cluePage < revealed here, clueKey only ever receives a page that has been
        // revealed.
        if (revealed > 0) {
            drawWrappedText(graphics, Component.translatable(selectedType.clueKey(cluePage)).getString(),
                    x + 8, clueY, clueWidth, MartialUiTheme.CODEX_INK);
        } else {
            drawWrappedText(graphics, Component.translatable(KEY + "select_to_study").getString(),
                    x + 8, clueY, clueWidth, MartialUiTheme.CODEX_MUTED);
        }
        // Five markers, 6 px wide every 9 px, span 42 px along the bottom; revealed pages are
        // drawn bronze.
        int markerX = x + 8;
        int markerY = studyY + studyHeight - 8;
        for (int page = 0; page < CLUE_PAGE_COUNT; page++) {
            int color = page < revealed ? MartialUiTheme.CODEX_BRONZE : MartialUiTheme.CODEX_JADE_DARK;
            graphics.fill(markerX + page * 9, markerY, markerX + page * 9 + 6, markerY + 3, color);
        }
        // Live resonance counts are shown only for the payload's focus type, since those numbers
        // describe that formation.
        if (manualSnapshot.hasLiveCheck() && selectedType == manualSnapshot.focusType()) {
            String resonance = manualSnapshot.fullyLoaded()
                    ? Component.translatable(KEY + "live_resonance",
                            manualSnapshot.correct(), manualSnapshot.required(), manualSnapshot.stray()).getString()
                    : Component.translatable(KEY + "live_unloaded").getString();
            int resonanceColor = manualSnapshot.fullyLoaded()
                    ? MartialUiTheme.CODEX_JADE_LIGHT : MartialUiTheme.CODEX_CINNABAR;
            // Right-aligned, but never starting left of markerX + 52, so the text clears the 42 px
            // row of page markers.
            String fitted = fitText(resonance, Math.max(8, width - 68));
            int resonanceX = x + width - 8 - font.width(fitted);
            graphics.text(font, fitted, Math.max(markerX + 52, resonanceX), markerY - 3, resonanceColor, false);
        }
    }

    /**
     * Sizes the panel for the longest of all five clue pages, so the height stays fixed while
     * paging. Example: 3 lines give 48 + 30 = 78, raised to 82; 7 lines give 118, capped to 112.
     */
    private int calculateStudyHeight(int width) {
        if (selectedType == null) return 74;
        int clueWidth = Math.max(8, width - 16);
        int maximumLines = 1;
        for (int page = 0; page < CLUE_PAGE_COUNT; page++) {
            maximumLines = Math.max(maximumLines,
                    wrappedLines(Component.translatable(selectedType.clueKey(page)).getString(), clueWidth).size());
        }
        return Math.min(112, Math.max(82, 48 + maximumLines * TEXT_LINE_HEIGHT));
    }

    /**
     * Shows the three coloured entries on one line when they fit, and otherwise the wrapped
     * compact text. legendLineCount makes the same choice for init, so the two must stay in step.
     */
    private void drawLegend(GuiGraphicsExtractor graphics, int x, int y, int width) {
        String built = Component.translatable(KEY + "legend_built").getString();
        String ready = Component.translatable(KEY + "legend_ready").getString();
        String locked = Component.translatable(KEY + "legend_locked").getString();
        String line = built + "   " + ready + "   " + locked;
        if (font.width(line) <= width) {
            int cursor = x;
            cursor = drawLegendEntry(graphics, cursor, y, built, MartialUiTheme.CODEX_GOOD);
            cursor = drawLegendEntry(graphics, cursor + 8, y, ready, MartialUiTheme.CODEX_BRONZE);
            drawLegendEntry(graphics, cursor + 8, y, locked, MartialUiTheme.CODEX_MUTED);
        } else {
            drawWrappedText(graphics, Component.translatable(KEY + "legend_compact").getString(), x, y,
                    width, MartialUiTheme.CODEX_PARCHMENT_LIGHT);
        }
    }

    /**
     * Measures the single-line form with three-space separators in place of the drawn swatches and
     * gaps.
     */
    private int legendLineCount(int width) {
        String built = Component.translatable(KEY + "legend_built").getString();
        String ready = Component.translatable(KEY + "legend_ready").getString();
        String locked = Component.translatable(KEY + "legend_locked").getString();
        if (font.width(built + "   " + ready + "   " + locked) <= width) return 1;
        return wrappedLines(Component.translatable(KEY + "legend_compact").getString(), width).size();
    }

    /**
     * Returns the x just past the label, so the caller can chain the next entry after an 8 px gap.
     */
    private int drawLegendEntry(GuiGraphicsExtractor graphics, int x, int y, String text, int color) {
        graphics.fill(x, y + 3, x + 4, y + 7, color);
        graphics.text(font, text, x + 6, y, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        return x + 6 + font.width(text);
    }

    /**
     * Draws a card's frame, accent strip, title and status header, then a diagram or seal with a
     * column of wrapped details beside it. calculateCardHeight must mirror this geometry.
     */
    private void drawCard(GuiGraphicsExtractor graphics, FormationKnowledge knowledge,
                          FormationType type, int x, int y, int width, int height) {
        boolean constructed = knows(knowledge, type);
        // A built formation is never also shown as ready, even when research is still possible.
        boolean studyReady = !constructed && knowledge.canResearch(type);
        int accent = constructed ? MartialUiTheme.CODEX_GOOD
                : studyReady ? MartialUiTheme.CODEX_BRONZE : MartialUiTheme.CODEX_MUTED;
        graphics.fill(x + 1, y + 2, x + width + 1, y + height + 2, MartialUiTheme.CODEX_SHADOW);
        graphics.fill(x, y, x + width, y + height, MartialUiTheme.CODEX_PARCHMENT_DARK);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                constructed ? MartialUiTheme.CODEX_ROW : MartialUiTheme.CODEX_ROW_ALT);
        graphics.fill(x + 1, y + 1, x + 4, y + height - 1, accent);
        // The bronze top bar marks the selected card only in snapshot mode.
        if (manualSnapshot != null && type == selectedType) {
            graphics.fill(x + 4, y + 1, x + width - 1, y + 3, MartialUiTheme.CODEX_BRONZE);
        }

        int textWidth = Math.max(8, width - 14);
        int lineY = drawWrappedText(graphics, Component.translatable(type.translationKey()).getString(),
                x + 7, y + 5, textWidth, MartialUiTheme.CODEX_INK);
        String statusKey = constructed ? "status_built"
                : studyReady ? "status_ready" : "status_locked";
        lineY = drawWrappedText(graphics, Component.translatable(KEY + statusKey).getString(),
                x + 7, lineY, textWidth, accent);

        // The diagram is 42 px on cards at least 62 px wide and shrinks, down to a 12 px minimum,
        // on narrower cards.
        int diagramSize = Math.min(DIAGRAM_SIZE, Math.max(12, width - 20));
        int diagramX = x + 7;
        // Keep every details row below the complete header.
        int diagramY = y + 5 + cardHeaderLines * TEXT_LINE_HEIGHT + 3;
        if (constructed) {
            drawKnownPattern(graphics, type, diagramX, diagramY, diagramSize);
        } else {
            drawSealedPattern(graphics, diagramX, diagramY, diagramSize);
        }
        int detailX = diagramX + diagramSize + 6;
        int detailWidth = Math.max(8, x + width - 6 - detailX);
        lineY = diagramY;
        lineY = drawDetail(graphics, category(type), detailX, lineY, detailWidth,
                constructed ? MartialUiTheme.CODEX_GOOD : MartialUiTheme.CODEX_INK);
        lineY = drawDetail(graphics, Component.translatable(KEY + "mastery", type.requiredMastery()).getString(),
                detailX, lineY, detailWidth, MartialUiTheme.CODEX_MUTED);
        lineY = drawDetail(graphics, prerequisites(type), detailX, lineY, detailWidth,
                MartialUiTheme.CODEX_MUTED);
        // Sealed formations do not reveal their construction envelope.
        lineY = drawDetail(graphics, dimensions(type, constructed), detailX, lineY,
                detailWidth, MartialUiTheme.CODEX_MUTED);
        lineY = drawDetail(graphics,
                Component.translatable(KEY + (type.requiresCore() ? "core_standard" : "core_none")).getString(),
                detailX, lineY, detailWidth, MartialUiTheme.CODEX_MUTED);
        drawDetail(graphics, fuel(type), detailX, lineY, detailWidth, MartialUiTheme.CODEX_MUTED);
    }

    private boolean knows(FormationKnowledge knowledge, FormationType type) {
        return manualSnapshot == null ? knowledge.knows(type) : manualSnapshot.knows(type);
    }

    /**
     * Known formations reveal all five pages; otherwise attempts are clamped, e.g. 7 attempts
     * reveal 5 and -1 reveals 0.
     */
    private int revealedPages(FormationType type) {
        if (manualSnapshot == null || type == null) return 0;
        if (manualSnapshot.knows(type)) return CLUE_PAGE_COUNT;
        return Math.min(CLUE_PAGE_COUNT, Math.max(0, manualSnapshot.attempts(type)));
    }

    private int drawDetail(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color) {
        return drawWrappedText(graphics, text, x, y, width, color);
    }

    /**
     * Returns the y just below the last line drawn, which callers use to stack the next block of
     * text.
     */
    private int drawWrappedText(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color) {
        int lineY = y;
        for (FormattedCharSequence line : wrappedLines(text, width)) {
            graphics.text(font, line, x, lineY, color, false);
            lineY += TEXT_LINE_HEIGHT;
        }
        return lineY;
    }

    /**
     * The wrap width is floored at 8 px, so collapsed layouts still split text instead of passing
     * a zero or negative width.
     */
    private List<FormattedCharSequence> wrappedLines(String text, int width) {
        return font.split(Component.literal(text), Math.max(8, width));
    }

    /**
     * Returns the tallest per-type card across all three states, never less than 64 px.
     */
    private int calculateCardHeight(int width) {
        // Sealed and constructed cards expose different information, but the
        // shared grid row must be tall enough for both states.
        int tallest = 0;
        for (FormationType type : FormationType.values()) {
            tallest = Math.max(tallest, calculateCardHeight(type, width, true, "status_built"));
            tallest = Math.max(tallest, calculateCardHeight(type, width, false, "status_ready"));
            tallest = Math.max(tallest, calculateCardHeight(type, width, false, "status_locked"));
        }
        return Math.max(64, tallest);
    }

    /**
     * Uses drawCard's vertical geometry: 5 px padding, the header lines, a 3 px gap, a body as
     * tall as the larger of the diagram and the details, and 5 px padding. Subtracting GAP matches
     * drawCard's 6 px right margin.
     */
    private int calculateCardHeight(FormationType type, int width,
                                    boolean constructed, String statusKey) {
        int headerLines = cardHeaderLines;
        int diagramSize = Math.min(DIAGRAM_SIZE, Math.max(12, width - 20));
        int detailWidth = Math.max(8, width - 7 - diagramSize - 6 - GAP);
        int detailLines = 0;
        detailLines += wrappedLines(category(type), detailWidth).size();
        detailLines += wrappedLines(Component.translatable(KEY + "mastery", type.requiredMastery()).getString(),
                detailWidth).size();
        detailLines += wrappedLines(prerequisites(type), detailWidth).size();
        detailLines += wrappedLines(dimensions(type, constructed), detailWidth).size();
        detailLines += wrappedLines(Component.translatable(KEY + (type.requiresCore() ? "core_standard" : "core_none")).getString(),
                detailWidth).size();
        detailLines += wrappedLines(fuel(type), detailWidth).size();

        int headerHeight = headerLines * TEXT_LINE_HEIGHT;
        int bodyHeight = Math.max(diagramSize, detailLines * TEXT_LINE_HEIGHT);
        // Example: 2 header lines and 6 detail lines beside a 42 px diagram give 5 + 20 + 3 + 60 +
        // 5 = 93.
        return 5 + headerHeight + 3 + bodyHeight + 5;
    }

    /**
     * Takes the worst title-plus-status line count over every type and status, with at least 2
     * lines reserved.
     */
    private int cardHeaderLineCount(int width) {
        int headerWidth = Math.max(8, width - 14);
        int maximum = 2;
        for (FormationType type : FormationType.values()) {
            int titleLines = wrappedLines(Component.translatable(type.translationKey()).getString(),
                    headerWidth).size();
            for (String statusKey : List.of("status_built", "status_ready", "status_locked")) {
                int statusLines = wrappedLines(
                        Component.translatable(KEY + statusKey).getString(), headerWidth).size();
                maximum = Math.max(maximum, titleLines + statusLines);
            }
        }
        return maximum;
    }

    /**
     * Shows the square footprint and effect radius only once built; an extent of 2 reads as 5 by
     * 5.
     */
    private String dimensions(FormationType type, boolean constructed) {
        if (!constructed) {
            return Component.translatable(KEY + "dimensions_sealed").getString();
        }
        int extent = diagramExtent(type);
        return Component.translatable(KEY + "dimensions", extent * 2 + 1, extent * 2 + 1,
                type.effectRadius()).getString();
    }

    /**
     * Unbuilt formations get a bordered square with a centred question mark instead of their
     * layout.
     */
    private void drawSealedPattern(GuiGraphicsExtractor graphics, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, MartialUiTheme.CODEX_JADE_DEEP);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1,
                MartialUiTheme.CODEX_JADE_DARK);
        String seal = "?";
        graphics.text(font, seal, x + (size - font.width(seal)) / 2,
                y + Math.max(1, (size - font.lineHeight) / 2),
                MartialUiTheme.CODEX_PARCHMENT_DARK, false);
    }

    /**
     * Lays nodes on a square grid centred in the box. Example: extent 3 gives diameter 7 and cell
     * (42 - 4) / 7 = 5, so 35 px are used with a 3 px margin.
     */
    private void drawKnownPattern(GuiGraphicsExtractor graphics, FormationType type, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, MartialUiTheme.CODEX_JADE_DEEP);
        int extent = diagramExtent(type);
        int diameter = extent * 2 + 1;
        // Cells are clamped to 2 to 5 px, so wide formations can overflow a small box.
        int cell = Math.max(2, Math.min(Math.max(2, (size - 4) / diameter), 5));
        int used = diameter * cell;
        int originX = x + (size - used) / 2;
        int originY = y + (size - used) / 2;
        for (int gridX = 0; gridX < diameter; gridX++) {
            for (int gridY = 0; gridY < diameter; gridY++) {
                int px = originX + gridX * cell + cell / 2;
                int py = originY + gridY * cell + cell / 2;
                graphics.fill(px, py, px + 1, py + 1, MartialUiTheme.CODEX_JADE_DARK);
            }
        }
        int centerX = originX + extent * cell + cell / 2;
        int centerY = originY + extent * cell + cell / 2;
        if (type.requiresCore()) {
            graphics.fill(centerX - 2, centerY - 2, centerX + 3, centerY + 3, MartialUiTheme.CODEX_BRONZE);
            graphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, MartialUiTheme.CODEX_JADE_DEEP);
        }
        for (FormationType.Node node : type.nodes()) {
            int px = centerX + node.dx() * cell;
            int py = centerY + node.dz() * cell;
            // Node dots are 1 to 3 px, one less than the cell size, so neighbouring dots stay
            // apart.
            int dot = Math.max(1, Math.min(3, cell - 1));
            int color = symbolColor(node.symbol());
            graphics.fill(px - dot / 2, py - dot / 2, px - dot / 2 + dot, py - dot / 2 + dot, color);
            drawFacing(graphics, node.facing(), px, py, Math.max(1, cell / 2), color);
        }
    }

    /**
     * Maps the facing's X and Z steps onto screen x and y; UP and DOWN have zero steps there and
     * draw only a single pixel.
     */
    private void drawFacing(GuiGraphicsExtractor graphics, Direction facing, int x, int y, int length, int color) {
        if (facing == null) return;
        int endX = x + facing.getStepX() * length;
        int endY = y + facing.getStepZ() * length;
        graphics.fill(Math.min(x, endX), Math.min(y, endY), Math.max(x, endX) + 1, Math.max(y, endY) + 1, color);
    }

    /**
     * Chebyshev radius of the farthest node; no nodes gives 0, which draws as a 1 by 1 grid.
     */
    private int diagramExtent(FormationType type) {
        return type.nodes().stream()
                .mapToInt(node -> Math.max(Math.abs(node.dx()), Math.abs(node.dz())))
                .max().orElse(0);
    }

    private int symbolColor(FormationSymbol symbol) {
        // This switch expression has no default, so every FormationSymbol constant must have a
        // case for it to compile.
        return switch (symbol) {
            case FLOW -> MartialUiTheme.CYAN;
            case GATHERING -> MartialUiTheme.GOLD_LIGHT;
            case ANCHOR -> MartialUiTheme.BLUE;
            case FOCUS -> MartialUiTheme.VIOLET;
            case EXPERIMENTAL -> MartialUiTheme.CODEX_MUTED;
        };
    }

    private String category(FormationType type) {
        // No default here either, so every new FormationType must be assigned a category for this
        // to compile.
        String suffix = switch (type) {
            case SPIRIT_GATHERING, GRAND_SPIRIT_GATHERING -> "cultivation";
            case EIGHT_GATE_WARD, SECT_BOUNDARY_WARD, SECT_FOUNDATION,
                    MARKET_PEACEKEEPING_WARD, BLOOD_LOTUS_REJECTION_WARD -> "defense";
            case VERDANT_BREATH -> "perception";
            case FIVE_SWORD_KILLING, MYRIAD_SWORD_TEMPEST, NINE_HEAVENS_THUNDER_NET,
                    SOUL_REAVING_CRIMSON_ARRAY -> "offense";
            case NINEFOLD_EARTH_LOCKING_PRISON, MOON_MIRROR_BEWILDERING_MAZE -> "control";
            case VOID_PASSAGE -> "transport";
            case EARTH_FIRE -> "utility";
        };
        return Component.translatable(KEY + "category_" + suffix).getString();
    }

    private String prerequisites(FormationType type) {
        if (type.prerequisites().isEmpty()) {
            return Component.translatable(KEY + "prerequisites_none").getString();
        }
        // Lists prerequisite names joined with " + " inside the prerequisites template.
        String joined = type.prerequisites().stream()
                .map(prerequisite -> Component.translatable(prerequisite.translationKey()).getString())
                .collect(Collectors.joining(" + "));
        return Component.translatable(KEY + "prerequisites", joined).getString();
    }

    private String fuel(FormationType type) {
        // Anything not listed falls back to timed fuel.
        String suffix = switch (type) {
            case GRAND_SPIRIT_GATHERING, SECT_BOUNDARY_WARD, MARKET_PEACEKEEPING_WARD -> "fuel_crystals";
            case VOID_PASSAGE -> "fuel_transit";
            default -> "fuel_timed";
        };
        return Component.translatable(KEY + suffix).getString();
    }

    /**
     * Truncates by pixel width and appends an ellipsis. When even the ellipsis would not fit, it
     * cuts to the raw width with no suffix.
     */
    private String fitText(String text, int maxWidth) {
        int available = Math.max(1, maxWidth);
        if (font.width(text) <= available) return text;
        String suffix = "...";
        if (available <= font.width(suffix)) {
            return font.plainSubstrByWidth(text, available);
        }
        return font.plainSubstrByWidth(text, available - font.width(suffix))
                .stripTrailing() + suffix;
    }

    /**
     * Returns to the stored parent, which is null for the payload constructor.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Keeps the game running while the codex is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
