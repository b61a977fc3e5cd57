/*
 * Client-side dialog for a travel point, built from an open payload that lists destinations. The
 * player can pick a destination and send an activate request, or, when the payload allows it,
 * rename the source and send a rename request. Each request closes the screen right after it is
 * sent. `init` works out the layout from the window size, then `rebuildControls` recreates widgets
 * only for the rows visible from `scrollRow` onward. Wheel and scrollbar input change `scrollRow`
 * and trigger a rebuild. `selectedIndex` is shared state: it drives the row highlight, whether
 * travel is enabled, and the details panel drawn every frame.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class VoidPassageScreen extends Screen {
    /**
     * Prefix for every translation key used here. For example, "close" becomes
     * "screen.martialarts.void_passage.close".
     */
    private static final String KEY = "screen.martialarts.void_passage.";

    private static final int PREFERRED_WIDTH = 540;
    private static final int PREFERRED_HEIGHT = 320;
    private static final int ROW_HEIGHT = 22;
    /**
     * Status codes carried by each destination. A positive status is a cooldown value, shown as a
     * number in the row label and the details. Any negative value other than -1 or -3 is presented
     * as unavailable.
     */
    private static final int DESTINATION_READY = 0;
    private static final int DESTINATION_BROKEN = -1;
    private static final int DESTINATION_UNAVAILABLE = -2;
    private static final int DESTINATION_OFFLINE = -3;

    private final String sessionId;
    private final String sourceId;
    private final String sourceName;
    private final boolean canRename;
    /**
     * Immutable copy taken in the constructor. `selectedIndex`, `scrollRow` and
     * `firstDestinationButtonIndex` are all indices into this list.
     */
    private final List<Payloads.VoidPassageDestination> destinations;

    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int headerHeight;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int listHeaderHeight;
    private int detailX;
    private int detailWidth;
    private int rowsTop;
    private int rowsBottom;
    private int rowHeight;
    private int footerY;
    private int visibleRows;
    private int scrollRow;
    /**
     * -1 means nothing is selected yet. `init` replaces it with the first ready destination when
     * the list is non-empty.
     */
    private int selectedIndex = -1;
    private boolean showWorkflowHint;
    /**
     * Holds the typed name across rebuilds, because `rebuildControls` throws away the `EditBox`
     * and creates a new one.
     */
    private String renameDraft;
    private EditBox renameBox;
    private MartialButton renameButton;
    private MartialButton closeButton;
    private MartialButton travelButton;
    private final List<MartialButton> destinationButtons = new ArrayList<>();
    /**
     * Destination index shown by `destinationButtons.get(0)`, so button i shows destination
     * `firstDestinationButtonIndex + i`.
     */
    private int firstDestinationButtonIndex;
    /**
     * Holds scrollbar drag state. `init` releases it so a drag in progress does not carry over
     * into the new layout after a resize.
     */
    private final CodexScrollbar destinationScrollbar = new CodexScrollbar();

    public VoidPassageScreen(Payloads.OpenVoidPassagePayload payload) {
        super(Component.translatable(KEY + "title"));
        this.sessionId = payload.sessionId();
        this.sourceId = payload.sourceId();
        this.sourceName = payload.sourceName();
        this.canRename = payload.canRename();
        // `List.copyOf` produces an unmodifiable list and rejects null elements.
        this.destinations = List.copyOf(payload.destinations());
        this.renameDraft = payload.sourceName();
    }

    @Override
    protected void init() {
        destinationScrollbar.release();
        var geometry = ResponsiveDialogLayout.calculate(width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        panelWidth = geometry.width();
        panelHeight = geometry.height();
        left = geometry.x();
        top = geometry.y();
        // The hint line appears only when the panel is at least 190 px tall. It adds 12 px to the
        // header, and the rename row adds 20 more. For example, `canRename` with the hint gives
        // 78.
        showWorkflowHint = panelHeight >= 190;
        headerHeight = canRename ? (showWorkflowHint ? 78 : 66) : (showWorkflowHint ? 58 : 46);

        int innerWidth = panelWidth - 20;
        int gap = 8;
        // Narrow, short panels give the list 2/5 of the width; otherwise it gets 3/5. Details take
        // the rest but never less than 104 px, and the list shrinks to make up the difference. At
        // width 540: inner 520, list (512*3/5)=307, details 520-8-307=205.
        boolean compactReading = panelHeight < 220 && panelWidth < 420;
        listWidth = compactReading
                ? Math.max(88, (innerWidth - gap) * 2 / 5)
                : Math.max(128, (innerWidth - gap) * 3 / 5);
        detailWidth = innerWidth - gap - listWidth;
        if (detailWidth < 104) {
            detailWidth = 104;
            listWidth = innerWidth - gap - detailWidth;
        }
        listX = left + 10;
        listY = top + headerHeight;
        footerY = top + panelHeight - 28;
        // The list ends 6 px above the footer buttons. Clamping to 1 keeps later divisions and
        // sizes positive on tiny windows.
        listHeight = Math.max(1, footerY - 6 - listY);
        // Header is a third of the list height plus 2, clamped to 10..22. For example, a list
        // height of 200 gives 68, which is clamped to 22.
        listHeaderHeight = Math.max(10, Math.min(22, listHeight / 3 + 2));
        detailX = listX + listWidth + gap;
        rowsTop = listY + listHeaderHeight;
        rowsBottom = listY + listHeight - 6;
        int rowViewportHeight = Math.max(1, rowsBottom - rowsTop);
        // Rows shrink below 22 px only when the viewport itself is shorter. `visibleRows` is at
        // least 1. For example, a 172 px viewport holds 172/22 = 7 rows.
        rowHeight = Math.max(1, Math.min(ROW_HEIGHT, rowViewportHeight));
        visibleRows = Math.max(1, rowViewportHeight / rowHeight);

        // Runs only while nothing is selected, so a re-init after a resize keeps the player's
        // choice. The clamp below guards against an index that is past the end of the list.
        if (selectedIndex < 0 && !destinations.isEmpty()) {
            selectedIndex = firstReadyDestination();
        }
        if (selectedIndex >= destinations.size()) {
            selectedIndex = destinations.size() - 1;
        }
        keepSelectionVisible();
        rebuildControls();
    }

    /**
     * Falls back to 0 when no entry is ready, so an entry is still selected and described while
     * travel stays disabled.
     */
    private int firstReadyDestination() {
        for (int i = 0; i < destinations.size(); i++) {
            if (destinations.get(i).status() == DESTINATION_READY) return i;
        }
        return 0;
    }

    private void rebuildControls() {
        // Records which widget had focus before `clearWidgets` discards them all, so the same role
        // can be focused again on the new widgets.
        GuiEventListener previousFocus = getFocused();
        boolean restoreRenameFocus = previousFocus == renameBox;
        boolean restoreRenameButtonFocus = previousFocus == renameButton;
        boolean restoreCloseFocus = previousFocus == closeButton;
        boolean restoreTravelFocus = previousFocus == travelButton;
        // Destination focus is remembered as a list index, not as a button, so it survives
        // scrolling while that row stays on screen.
        int restoreDestinationFocus = focusedDestinationIndex(previousFocus);
        // Saves the current edit text before the box is dropped; `addRenameControls` puts it back
        // into the new box.
        if (renameBox != null) renameDraft = renameBox.getValue();
        clearFocus();
        clearWidgets();
        renameBox = null;
        renameButton = null;
        closeButton = null;
        travelButton = null;
        destinationButtons.clear();

        if (canRename) addRenameControls();

        int first = scrollRow;
        // Only rows from `scrollRow` up to `visibleRows` ahead get buttons. Rows scrolled out of
        // view have no widget at all.
        int last = Math.min(destinations.size(), first + visibleRows);
        firstDestinationButtonIndex = first;
        // Leaves 18 px on the right of the list for the scrollbar, which is drawn at `listX +
        // listWidth - 8`.
        int rowWidth = Math.max(24, listWidth - 18);
        for (int i = first; i < last; i++) {
            Payloads.VoidPassageDestination destination = destinations.get(i);
            int rowY = rowsTop + (i - first) * rowHeight;
            // Copies the loop index into a local that does not change, so each lambda selects its
            // own row.
            int target = i;
            Component label = Component.literal(fitText(rowLabel(destination), Math.max(12, rowWidth - 14)));
            MartialButton rowButton = addRenderableWidget(MartialButton.create(
                            label,
                            b -> select(target)
                    )
                    .bounds(listX + 6, rowY, rowWidth, Math.max(1, rowHeight - 3))
                    .selected(i == selectedIndex)
                    .codex()
                    .build());
            destinationButtons.add(rowButton);
        }

        // Close is `panelWidth/5` clamped to 64..90, and travel is `panelWidth/4` clamped to
        // 90..120. At 540 wide this gives 90 and 120. Travel sits 10 px from the right edge, and
        // close sits 6 px to its left.
        int closeWidth = Math.min(90, Math.max(64, panelWidth / 5));
        int travelWidth = Math.min(120, Math.max(90, panelWidth / 4));
        int travelX = left + panelWidth - 10 - travelWidth;
        closeButton = addRenderableWidget(MartialButton.create(
                        Component.translatable(KEY + "close"),
                        b -> onClose()
                )
                .bounds(travelX - 6 - closeWidth, footerY, closeWidth, 18)
                .codex()
                .build());
        travelButton = addRenderableWidget(MartialButton.create(
                        Component.translatable(KEY + "travel"),
                        b -> travel()
                )
                .bounds(travelX, footerY, travelWidth, 18)
                .codex()
                .build());

        Payloads.VoidPassageDestination selected = selectedDestination();
        // Travel is enabled only when the selected entry has status 0. `select` keeps this in step
        // without a rebuild.
        travelButton.active = selected != null && selected.status() == DESTINATION_READY;
        restoreFocus(restoreRenameFocus, restoreRenameButtonFocus, restoreCloseFocus, restoreTravelFocus, restoreDestinationFocus);
    }

    private int focusedDestinationIndex(Object focused) {
        for (int i = 0; i < destinationButtons.size(); i++) {
            if (destinationButtons.get(i) == focused) return firstDestinationButtonIndex + i;
        }
        return -1;
    }

    /**
     * Focus is restored in this priority order: rename box, rename button, a destination row still
     * on the current page, close, travel. A remembered row that has scrolled out of view gets no
     * focus.
     */
    private void restoreFocus(boolean rename, boolean renameButtonFocused, boolean close, boolean travel, int destinationIndex) {
        if (rename && renameBox != null) {
            setInitialFocus(renameBox);
        } else if (renameButtonFocused && renameButton != null) {
            setInitialFocus(renameButton);
        } else if (destinationIndex >= firstDestinationButtonIndex
                && destinationIndex < firstDestinationButtonIndex + destinationButtons.size()) {
            setInitialFocus(destinationButtons.get(destinationIndex - firstDestinationButtonIndex));
        } else if (close && closeButton != null) {
            setInitialFocus(closeButton);
        } else if (travel && travelButton != null) {
            setInitialFocus(travelButton);
        }
    }

    private String rowLabel(Payloads.VoidPassageDestination destination) {
        if (destination.status() == DESTINATION_READY) {
            return Component.translatable(KEY + "destination_row.ready", destination.name()).getString();
        }
        // Positive statuses are passed as the second format argument of the cooldown text. Status
        // -2 and any other negative not named below fall to "unavailable".
        if (destination.status() > 0) {
            return Component.translatable(KEY + "destination_row.cooldown", destination.name(), destination.status()).getString();
        }
        String suffix = destination.status() == DESTINATION_BROKEN
                ? "broken"
                : destination.status() == DESTINATION_OFFLINE ? "offline" : "unavailable";
        return Component.translatable(KEY + "destination_row." + suffix, destination.name()).getString();
    }

    private void addRenameControls() {
        // The edit box fills the width left after the button and the margins: 12 left, 5 gap, 12
        // right, for 29 in total. Its minimum is 40 px.
        int buttonWidth = Math.min(84, Math.max(62, panelWidth / 6));
        int x = left + 12;
        int y = top + 41;
        int editWidth = Math.max(40, panelWidth - 29 - buttonWidth);
        renameBox = new EditBox(font, x, y, editWidth, 18,
                Component.translatable(KEY + "rename_hint"));
        // Matches the 32-character limit checked in `validRename`.
        renameBox.setMaxLength(32);
        renameBox.setValue(renameDraft);
        addRenderableWidget(renameBox);

        renameButton = addRenderableWidget(MartialButton.create(
                        Component.translatable(KEY + "rename"),
                        b -> rename()
                )
                .bounds(x + editWidth + 5, y, buttonWidth, 18)
                .codex()
                .build());
        renameButton.active = validRename(renameDraft);
        // Updates the draft and the rename button on every keystroke, so the button reflects the
        // current text without a rebuild.
        renameBox.setResponder(value -> {
            renameDraft = value;
            if (renameButton != null) renameButton.active = validRename(value);
        });
    }

    /**
     * Valid only when the stripped text is non-empty, at most 32 characters, and different from
     * the stripped current name. Null counts as empty. For example, " Gate " is rejected when the
     * source is "Gate".
     */
    private boolean validRename(String value) {
        String normalized = value == null ? "" : value.strip();
        return canRename && !normalized.isEmpty() && normalized.length() <= 32 && !normalized.equals(sourceName.strip());
    }

    /**
     * Updates the highlight flags on the existing buttons instead of rebuilding, which keeps
     * keyboard focus where it is. Out-of-range indices are ignored.
     */
    private void select(int index) {
        if (index < 0 || index >= destinations.size()) return;
        selectedIndex = index;
        for (int buttonIndex = 0; buttonIndex < destinationButtons.size(); buttonIndex++) {
            destinationButtons.get(buttonIndex).setSelected(firstDestinationButtonIndex + buttonIndex == selectedIndex);
        }
        Payloads.VoidPassageDestination selected = selectedDestination();
        if (travelButton != null) travelButton.active = selected != null && selected.status() == DESTINATION_READY;
    }

    private void keepSelectionVisible() {
        // Clamps first in case the list or the visible row count changed. It then scrolls as
        // little as needed to show the selection. For example, with 5 visible rows, selection 7
        // and scrollRow 0, the result is 7-5+1 = 3.
        scrollRow = Math.max(0, Math.min(scrollRow, maxScrollRow()));
        if (selectedIndex < 0) return;
        if (selectedIndex < scrollRow) scrollRow = selectedIndex;
        if (selectedIndex >= scrollRow + visibleRows) scrollRow = selectedIndex - visibleRows + 1;
        scrollRow = Math.max(0, Math.min(scrollRow, maxScrollRow()));
    }

    /**
     * The last start row that still fills the window. For example, 12 destinations with 5 visible
     * gives 7; 0 when everything fits.
     */
    private int maxScrollRow() {
        return Math.max(0, destinations.size() - visibleRows);
    }

    private Payloads.VoidPassageDestination selectedDestination() {
        return selectedIndex >= 0 && selectedIndex < destinations.size() ? destinations.get(selectedIndex) : null;
    }

    private void travel() {
        Payloads.VoidPassageDestination selected = selectedDestination();
        // Checks the status again here, not only through the button state. The request carries the
        // session, source and destination ids, and the screen closes without waiting for any
        // reply.
        if (selected != null && selected.status() == DESTINATION_READY) {
            ClientPacketDistributor.sendToServer(new Payloads.ActivateVoidPassagePayload(
                    sessionId,
                    sourceId,
                    selected.id()
            ));
            onClose();
        }
    }

    private void rename() {
        if (canRename && renameBox != null) {
            // The name is stripped before both the check and the request, so surrounding spaces
            // are never sent.
            String name = renameBox.getValue().strip();
            if (!validRename(name)) return;
            ClientPacketDistributor.sendToServer(new Payloads.RenameVoidPassagePayload(sessionId, sourceId, name));
            onClose();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The hit area covers the whole list panel, header included, not just the rows.
        boolean overList = mouseX >= listX && mouseX <= listX + listWidth
                && mouseY >= listY && mouseY <= listY + listHeight;
        if (overList && scrollY != 0 && maxScrollRow() > 0) {
            // Moves one row per event whatever the wheel magnitude. Positive `scrollY` lowers
            // `scrollRow`. The event is consumed even at either end, so the wheel over the list
            // never reaches the parent screen.
            int next = Math.max(0, Math.min(maxScrollRow(), scrollRow - (int) Math.signum(scrollY)));
            if (next != scrollRow) {
                scrollRow = next;
                rebuildControls();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            // The scrollbar sees left presses before any widget. A handled press may jump straight
            // to a new scroll offset.
            CodexScrollbar.DragResult drag = destinationScrollbar.press(event.x(), event.y(), destinationScrollbarGeometry());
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
            CodexScrollbar.DragResult drag = destinationScrollbar.drag(event.y(), destinationScrollbarGeometry());
            if (drag.handled()) {
                setScrollRow(drag.scrollOffset());
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // `release` reports whether a drag was active. Only then is the release consumed here.
        if (event.button() == 0 && destinationScrollbar.release()) return true;
        return super.mouseReleased(event);
    }

    private CodexScrollbar.Geometry destinationScrollbarGeometry() {
        return CodexScrollbar.geometry(
                listX + listWidth - 8,
                rowsTop,
                Math.max(1, rowsBottom - rowsTop),
                visibleRows,
                Math.max(visibleRows, destinations.size()),
                scrollRow
        );
    }

    private void setScrollRow(int requestedRow) {
        // Clamped to the valid range, and no rebuild happens when the row does not change.
        int next = Math.max(0, Math.min(requestedRow, maxScrollRow()));
        if (next == scrollRow) return;
        scrollRow = next;
        rebuildControls();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // Drawing order matters: backdrop, frame, header text and panels first, then the parent
        // call draws the widgets on top of them.
        MartialUiTheme.drawCodexBackdrop(graphics, width, height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 12, top + 15);
        graphics.text(font, fitText(getTitle().getString(), Math.max(8, panelWidth - 40)),
                left + 28, top + 16, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        graphics.text(font,
                fitText(Component.translatable(KEY + "source", sourceName).getString(), Math.max(8, panelWidth - 24)),
                left + 12, top + 26, MartialUiTheme.CODEX_JADE_LIGHT, false);
        if (showWorkflowHint) {
            Component workflow = Component.translatable(KEY + (canRename ? "owner_workflow_hint" : "traveler_workflow_hint"));
            graphics.text(font, fitText(workflow.getString(), Math.max(8, panelWidth - 24)),
                    left + 12, top + (canRename ? 65 : 43), MartialUiTheme.CODEX_MUTED, false);
        }

        MartialUiTheme.drawCodexPaper(graphics, listX, listY, listWidth, listHeight, MartialUiTheme.CODEX_JADE);
        MartialUiTheme.drawCodexPaper(graphics, detailX, listY, detailWidth, listHeight, MartialUiTheme.VIOLET);
        graphics.text(font, fitText(Component.translatable(KEY + "destinations").getString(), Math.max(8, listWidth - 14)),
                listX + 7, listY + Math.max(1, (listHeaderHeight - font.lineHeight) / 2), MartialUiTheme.CODEX_JADE_DEEP, false);
        graphics.text(font, fitText(Component.translatable(KEY + "details").getString(), Math.max(8, detailWidth - 14)),
                detailX + 7, listY + Math.max(1, (listHeaderHeight - font.lineHeight) / 2), MartialUiTheme.CODEX_JADE_DEEP, false);

        // An empty list shows a role-specific message in place of rows. The scrollbar is drawn
        // only when there is something to scroll.
        if (destinations.isEmpty()) {
            drawWrapped(graphics,
                    Component.translatable(KEY + (canRename ? "empty.owner" : "empty.traveler")),
                    listX + 7, rowsTop + 2, listWidth - 16, MartialUiTheme.CODEX_MUTED, rowsBottom);
        } else if (maxScrollRow() > 0) {
            MartialUiTheme.drawCodexScrollbar(graphics, destinationScrollbarGeometry());
        }
        renderDetails(graphics);

        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    private void renderDetails(GuiGraphicsExtractor graphics) {
        int x = detailX + 7;
        int y = rowsTop + 2;
        int textWidth = Math.max(24, detailWidth - 14);
        int textBottom = listY + listHeight - 6;
        Payloads.VoidPassageDestination selected = selectedDestination();
        // `init` always selects an entry when the list is non-empty, so this branch is normally
        // reached with an empty list. Owners get linking help; others get the select hint.
        if (selected == null) {
            if (destinations.isEmpty() && canRename) {
                y = drawWrapped(graphics,
                        Component.translatable(KEY + "link_help.title"),
                        x, y, textWidth, MartialUiTheme.CODEX_JADE_DEEP, textBottom) + 5;
                y = drawWrapped(graphics,
                        Component.translatable(KEY + "link_help.first"),
                        x, y, textWidth, MartialUiTheme.CODEX_INK, textBottom) + 4;
                y = drawWrapped(graphics,
                        Component.translatable(KEY + "link_help.second"),
                        x, y, textWidth, MartialUiTheme.CODEX_INK, textBottom) + 4;
                drawWrapped(graphics,
                        Component.translatable(KEY + "link_help.toggle"),
                        x, y, textWidth, MartialUiTheme.CODEX_MUTED, textBottom);
            } else {
                drawWrapped(graphics, Component.translatable(KEY + "select_hint"), x, y, textWidth, MartialUiTheme.CODEX_MUTED, textBottom);
            }
            return;
        }
        // A blank stone key falls back to a generic label. Any other key is translated as given.
        Component stone = selected.stoneKey().isBlank()
                ? Component.translatable(KEY + "stone_unknown")
                : Component.translatable(selected.stoneKey());
        Component status;
        int statusColor;
        // Follows the same status mapping as `rowLabel`, adding a color for each state.
        if (selected.status() == DESTINATION_READY) {
            status = Component.translatable(KEY + "status.ready");
            statusColor = MartialUiTheme.CODEX_GOOD;
        } else if (selected.status() > 0) {
            status = Component.translatable(KEY + "status.cooldown", selected.status());
            statusColor = MartialUiTheme.CODEX_BRONZE;
        } else if (selected.status() == DESTINATION_BROKEN) {
            status = Component.translatable(KEY + "status.broken");
            statusColor = MartialUiTheme.CODEX_BAD;
        } else if (selected.status() == DESTINATION_OFFLINE) {
            status = Component.translatable(KEY + "status.offline");
            statusColor = MartialUiTheme.CODEX_BRONZE;
        } else {
            status = Component.translatable(KEY + "status.unavailable");
            statusColor = MartialUiTheme.CODEX_BAD;
        }
        if (listHeight < 90) {
            graphics.text(font, fitText(selected.location(), textWidth), x, y, MartialUiTheme.CODEX_INK, false);
            y += 10;
            String cost = selected.cost() + " x " + stone.getString();
            graphics.text(font, fitText(cost, textWidth), x, y, MartialUiTheme.CODEX_BRONZE, false);
            y += 10;
            if (y + font.lineHeight <= textBottom) {
                graphics.text(font, fitText(status.getString(), textWidth), x, y, statusColor, false);
            }
            return;
        }
        y = drawWrapped(graphics,
                Component.translatable(KEY + "selected", selected.name()),
                x, y, textWidth, MartialUiTheme.CODEX_JADE_DEEP, textBottom) + 5;
        // Stops before a divider that would reach the bottom edge. `drawWrapped` already drops
        // text lines that do not fit.
        if (y + 3 >= textBottom) return;
        MartialUiTheme.drawCodexDivider(graphics, x, y, textWidth, MartialUiTheme.VIOLET);
        y += 7;
        y = drawWrapped(graphics,
                Component.translatable(KEY + "location", selected.location()),
                x, y, textWidth, MartialUiTheme.CODEX_INK, textBottom) + 6;
        y = drawWrapped(graphics,
                Component.translatable(KEY + "cost", selected.cost(), stone),
                x, y, textWidth, MartialUiTheme.CODEX_BRONZE, textBottom) + 6;
        y = drawWrapped(graphics, status, x, y, textWidth, statusColor, textBottom) + 6;
        if (y + 3 >= textBottom) return;
        MartialUiTheme.drawCodexDivider(graphics, x, y, textWidth, MartialUiTheme.VIOLET);
        y += 7;
        y = drawWrapped(graphics,
                Component.translatable(KEY + "group_cost_hint"),
                x, y, textWidth, MartialUiTheme.CODEX_MUTED, textBottom) + 4;
        drawWrapped(graphics,
                Component.translatable(KEY + "channel_hint"),
                x, y, textWidth, MartialUiTheme.CODEX_MUTED, textBottom);
    }

    private int drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int maxWidth, int color) {
        return drawWrapped(graphics, text, x, y, maxWidth, color, Integer.MAX_VALUE);
    }

    private int drawWrapped(GuiGraphicsExtractor graphics,
                            Component text,
                            int x,
                            int y,
                            int maxWidth,
                            int color,
                            int bottomExclusive) {
        int lineY = y;
        // Wraps to at least 8 px and stops at the first line that would cross the bottom, dropping
        // it and every line after it. Lines advance a fixed 10 px. The returned y lies below the
        // last drawn line, which lets callers chain blocks with extra spacing.
        for (FormattedCharSequence line : font.split(text, Math.max(8, maxWidth))) {
            if (lineY + font.lineHeight > bottomExclusive) break;
            graphics.text(font, line, x, lineY, color, false);
            lineY += 10;
        }
        return lineY;
    }

    private String fitText(String text, int maxWidth) {
        String value = text == null ? "" : text;
        // Text that fits is returned unchanged. Otherwise characters are removed from the end
        // until the text plus "..." fits. If nothing fits, only "..." is returned, even when that
        // is wider than `maxWidth`.
        if (font.width(value) <= maxWidth) return value;
        String suffix = "...";
        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end) + suffix) > maxWidth) end--;
        return value.substring(0, end) + suffix;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the dialog is open.
        return false;
    }
}
