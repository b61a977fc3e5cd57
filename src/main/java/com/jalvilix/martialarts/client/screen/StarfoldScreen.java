/*
 * Shows a server-sent list of at most 32 entries in a centered, scrollable dialog, where each
 * visible row is a button that sends the session id with the entry's action and target to the
 * server, then closes the screen. The init method works out the layout and clamps the scroll
 * position. Wheel scrolling and scrollbar drags both change scrollRow, and rebuildRows then
 * recreates buttons for the visible window only. The render method draws each entry's detail line
 * under its button for the same window, so the buttons and the text stay in step through the
 * shared scrollRow and visibleRows.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class StarfoldScreen extends Screen {
    private static final int PREFERRED_WIDTH = 500;
    private static final int PREFERRED_HEIGHT = 330;
    /**
     * Each row holds an 18px button, with the detail text 20px below the row top.
     */
    private static final int ROW_HEIGHT = 34;

    private final String sessionId;
    private final String displayTitle;
    private final String subtitle;
    private final List<Payloads.StarfoldMenuEntry> entries;
    private final List<MartialButton> rowButtons = new ArrayList<>();

    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int listTop;
    private int listBottom;
    private int visibleRows;
    /**
     * This is the index of the first visible entry, kept between 0 and maxScroll(). It survives
     * init, so a resize keeps the position after clamping.
     */
    private int scrollRow;
    private final CodexScrollbar listScrollbar = new CodexScrollbar();

    public StarfoldScreen(Payloads.OpenStarfoldPayload payload) {
        super(Component.literal(payload.title()));
        this.sessionId = payload.sessionId();
        this.displayTitle = payload.title();
        this.subtitle = payload.subtitle();
        // Any entries past the first 32 are dropped.
        this.entries = List.copyOf(payload.entries().stream().limit(32).toList());
    }

    @Override
    protected void init() {
        // Any drag in progress is ended because the scrollbar geometry is about to change.
        listScrollbar.release();
        ResponsiveDialogLayout.Layout layout = ResponsiveDialogLayout.calculate(width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        this.left = layout.x();
        this.top = layout.y();
        this.panelWidth = layout.width();
        this.panelHeight = layout.height();
        this.listTop = top + 58;
        // The list stops 34px above the panel bottom, which leaves room for the close button
        // placed at panelHeight - 26.
        this.listBottom = top + panelHeight - 34;
        // With a 330px panel the list spans 296 - 58 = 238px, so 238 / 34 = 7 rows. The floor of 1
        // keeps the row loops and maxScroll meaningful in tiny windows.
        this.visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        // The clamp is needed because a resize can raise visibleRows and so lower maxScroll.
        scrollRow = Math.max(0, Math.min(scrollRow, maxScroll()));
        rebuildRows();
    }

    private void rebuildRows() {
        // Focus is cleared before the widgets are removed, so no discarded button stays focused.
        clearFocus();
        clearWidgets();
        rowButtons.clear();
        int first = scrollRow;
        int last = Math.min(entries.size(), first + visibleRows);
        for (int index = first; index < last; index++) {
            var entry = entries.get(index);
            int y = listTop + (index - first) * ROW_HEIGHT;
            // The label is fitted to panelWidth - 48, which is 16px narrower than the button,
            // leaving padding inside it.
            MartialButton button = addRenderableWidget(MartialButton.create(Component.literal(fit(entry.label(), panelWidth - 48)), ignored -> activate(entry))
                    .bounds(left + 16, y, panelWidth - 32, 18)
                    .codex()
                    .build());
            // Disabled entries still get a button, so the rows keep their positions, but the
            // button is inactive.
            button.active = entry.enabled();
            rowButtons.add(button);
        }
        addRenderableWidget(MartialButton.create(Component.translatable("screen.martialarts.starfold.close"), ignored -> onClose())
                .bounds(left + panelWidth - 92, top + panelHeight - 26, 76, 18)
                .codex()
                .build());
    }

    private void activate(Payloads.StarfoldMenuEntry entry) {
        // This repeats the enabled check, so a disabled entry never sends a payload.
        if (!entry.enabled()) return;
        ClientPacketDistributor.sendToServer(new Payloads.StarfoldActionPayload(
                sessionId,
                entry.action(),
                entry.target()
        ));
        // Closing right after sending limits each opening to one action.
        onClose();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is only caught over the list area. Inside it the event is consumed even when
        // the list is already at a limit.
        if (mouseX >= left && mouseX <= left + panelWidth
                && mouseY >= listTop && mouseY <= listBottom
                && scrollY != 0) {
            // Each wheel event moves exactly one row whatever its magnitude; upward (positive)
            // scrolling moves toward row 0. For example, scrollRow 3 with scrollY -2.5 becomes 4,
            // unless maxScroll is lower.
            int next = Math.max(0, Math.min(maxScroll(), scrollRow - (int) Math.signum(scrollY)));
            if (next != scrollRow) {
                scrollRow = next;
                rebuildRows();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            // A press that the scrollbar handles jumps straight to the offset it reports.
            CodexScrollbar.DragResult drag = listScrollbar.press(event.x(), event.y(), listScrollbarGeometry());
            if (drag.handled()) {
                setScrollRow(drag.scrollOffset());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() == 0) {
            CodexScrollbar.DragResult drag = listScrollbar.drag(event.y(), listScrollbarGeometry());
            if (drag.handled()) {
                setScrollRow(drag.scrollOffset());
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A left-button release is consumed only when release() returns true; otherwise it goes to
        // the base screen.
        if (event.button() == 0 && listScrollbar.release()) return true;
        return super.mouseReleased(event);
    }

    private CodexScrollbar.Geometry listScrollbarGeometry() {
        // The track sits 13px from the panel's right edge. The total is raised to at least
        // visibleRows, so the count never falls below the window.
        return CodexScrollbar.geometry(
                left + panelWidth - 13,
                listTop,
                Math.max(1, listBottom - listTop),
                visibleRows,
                Math.max(visibleRows, entries.size()),
                scrollRow);
    }

    /**
     * The requested row is clamped, and the rows are rebuilt only when the value really changes,
     * which avoids recreating widgets on every drag event.
     */
    private void setScrollRow(int requestedRow) {
        int next = Math.max(0, Math.min(requestedRow, maxScroll()));
        if (next == scrollRow) return;
        scrollRow = next;
        rebuildRows();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Layers go backdrop, frame, titles, list paper and detail text, and the base call comes
        // last so the buttons draw over everything else.
        MartialUiTheme.drawCodexBackdrop(graphics, width, height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 14, top + 15);
        graphics.text(font, fit(displayTitle, panelWidth - 52), left + 31, top + 15, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        graphics.text(font, fit(subtitle, panelWidth - 32), left + 16, top + 26, MartialUiTheme.CODEX_JADE_LIGHT, false);

        MartialUiTheme.drawCodexPaper(graphics, left + 10, listTop - 5, panelWidth - 20, Math.max(1, listBottom - listTop + 8), MartialUiTheme.CODEX_JADE);

        int first = scrollRow;
        int last = Math.min(entries.size(), first + visibleRows);
        for (int index = first; index < last; index++) {
            var entry = entries.get(index);
            int y = listTop + (index - first) * ROW_HEIGHT + 20;
            // A disabled entry's detail is drawn in the CODEX_BAD color.
            int color = entry.enabled() ? MartialUiTheme.CODEX_MUTED : MartialUiTheme.CODEX_BAD;
            graphics.text(font, fit(entry.detail(), panelWidth - 48), left + 24, y, color, false);
        }
        if (entries.isEmpty()) {
            graphics.text(font, Component.translatable("screen.martialarts.starfold.empty"), left + 20, listTop + 5, MartialUiTheme.CODEX_MUTED, false);
        } else if (maxScroll() > 0) {
            MartialUiTheme.drawCodexScrollbar(graphics, listScrollbarGeometry());
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private int maxScroll() {
        // For example, 20 entries with 7 visible rows give a maximum of 13; a list that fits gives
        // 0.
        return Math.max(0, entries.size() - visibleRows);
    }

    /**
     * A null value becomes "". Too-wide text loses one character at a time from the end until the
     * text plus "..." fits; if even "..." alone is too wide, the loop ends at 0 and returns just
     * "...".
     */
    private String fit(String value, int maxWidth) {
        String text = value == null ? "" : value;
        if (font.width(text) <= maxWidth) return text;
        String suffix = "...";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + suffix) > maxWidth) end--;
        return text.substring(0, end) + suffix;
    }
}
