/*
 * Shows the server's beast-bond ledger in a dialog with three tabs: a bond list with a detail pane
 * and action buttons, a guide built from the species profiles, and nine translated future notes.
 * init works out the panel geometry, then rebuild throws away and recreates every button for the
 * current tab, so any change to tab, selection, bond-list scroll or armed release has to call
 * rebuild to show up. Button presses become LedgerActionPayload packets that carry the payload's
 * session id, and update swaps in a fresh payload from the server and lays the screen out again.
 * The scroll field is shared by all tabs: on the bonds tab it is the first visible row, and on the
 * text tabs it is the first visible line.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.beasttaming.BeastTamingProfiles;
import com.jalvilix.martialarts.network.BeastTamingPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class BeastKeeperScreen extends Screen {
    /**
     * Prefix for every translation key on this screen; a suffix is appended directly, so "title"
     * becomes KEY + "title".
     */
    private static final String KEY = "screen.martialarts.beast_keeper.";
    private static final int PREFERRED_WIDTH = 660;
    private static final int PREFERRED_HEIGHT = 390;
    /**
     * Vertical step between bond row buttons, which is a 20-pixel button plus 7 pixels of spacing.
     */
    private static final int BOND_ROW_HEIGHT = 27;

    /**
     * rebuild lays the tab buttons out in declaration order, and each constant's lowercase name
     * becomes its key suffix, for example "tab.bonds".
     */
    private enum Tab { BONDS, GUIDE, FUTURE }

    /**
     * Latest ledger snapshot; update replaces it and every draw and action reads from it.
     */
    private BeastTamingPackets.OpenLedgerPayload payload;
    private Tab tab = Tab.BONDS;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int contentTop;
    private int contentBottom;
    private int listX;
    private int listWidth;
    private int detailX;
    private int detailWidth;
    /**
     * Clamped against the current list in buildBondControls, drawScrollableLines and
     * mouseScrolled; selectTab resets it to 0.
     */
    private int scroll;
    private final CodexScrollbar textScrollbar = new CodexScrollbar();
    /**
     * An empty string means nothing is selected; selected() returns null whenever no row carries
     * this id.
     */
    private String selectedId = "";
    /**
     * Id of the beast whose release is armed and waiting for a second press; cleared on tab
     * change, on selecting another row, on update and after the confirmed packet is sent.
     */
    private String pendingReleaseId = "";

    public BeastKeeperScreen(BeastTamingPackets.OpenLedgerPayload payload) {
        super(Component.translatable(KEY + "title"));
        this.payload = payload;
        // Opens with the first bond selected so the detail pane and action buttons have a target
        // at once.
        if (!payload.bonds().isEmpty()) selectedId = payload.bonds().getFirst().beastId();
    }

    /**
     * Keeps the current selection if the new payload still lists that beast, otherwise falls back
     * to the first row, or to no selection if the list is empty. The minecraft field stays null
     * until the screen has been initialised, so layout only runs again once the screen is on
     * display.
     */
    public void update(BeastTamingPackets.OpenLedgerPayload next) {
        this.payload = next;
        this.pendingReleaseId = "";
        if (next.bonds().stream().noneMatch(row -> row.beastId().equals(selectedId)))
            selectedId = next.bonds().isEmpty() ? "" : next.bonds().getFirst().beastId();
        // Only guards against a negative value; the upper clamp against the new row count happens
        // during rebuild.
        this.scroll = Math.max(0, scroll);
        if (minecraft != null) init(width, height);
    }

    @Override
    protected void init() {
        // Ends any scrollbar drag in progress, because the track geometry changes with the window
        // size.
        textScrollbar.release();
        ResponsiveDialogLayout.Layout dialog = ResponsiveDialogLayout.calculate(width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        left = dialog.x();
        top = dialog.y();
        panelWidth = dialog.width();
        panelHeight = dialog.height();
        // 79 pixels leaves room for the title at top+14, the summary at top+26 and the tab row at
        // top+53 (18 high); the 35 pixels at the bottom hold the refresh and close buttons at
        // top+panelHeight-26.
        contentTop = top + 79;
        contentBottom = top + panelHeight - 35;
        int contentWidth = Math.max(1, panelWidth - 28);
        // The list takes 36% of the content width, clamped to 112..224. At the preferred 660
        // width, contentWidth is 632, 632*36/100 = 227 is clamped to 224, and detailWidth is
        // 632-224-8 = 400.
        listWidth = Math.max(112, Math.min(224, contentWidth * 36 / 100));
        detailWidth = Math.max(1, contentWidth - listWidth - 8);
        listX = left + 14;
        detailX = listX + listWidth + 8;
        rebuild();
    }

    private void rebuild() {
        // clearWidgets removes every button, so all buttons for the current tab, including refresh
        // and close, must be added again below.
        clearFocus();
        clearWidgets();
        int tabLeft = left + 14;
        // Splits the content width evenly among the tabs with a 60-pixel minimum; 632/3 = 210, and
        // each button is 206 wide, leaving a 4-pixel gap.
        int tabWidth = Math.max(60, (panelWidth - 28) / Tab.values().length);
        for (Tab candidate : Tab.values()) {
            MartialButton button = addRenderableWidget(MartialButton.create(
                            Component.translatable(KEY + "tab." + candidate.name().toLowerCase(Locale.ROOT)),
                            ignored -> selectTab(candidate))
                    .bounds(tabLeft, top + 53, tabWidth - 4, 18)
                    .selected(candidate == tab)
                    .codex()
                    .build());
            // The current tab's button is disabled, so it cannot be pressed again.
            button.active = candidate != tab;
            tabLeft += tabWidth;
        }
        // Only the bonds tab has widgets for its rows and actions; the text tabs are drawn
        // entirely in extractRenderState.
        if (tab == Tab.BONDS) buildBondControls();
        // Action codes: 0 refresh, 1 cycle mode, 2 recall, 3 release.
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "refresh"),
                        ignored -> action(0, "", false))
                .bounds(left + 14, top + panelHeight - 26, 72, 18).codex().build());
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "close"), ignored -> onClose())
                .bounds(left + panelWidth - 82, top + panelHeight - 26, 68, 18).codex().build());
    }

    /**
     * Switching tabs starts the new tab at its top and disarms any pending release before the
     * buttons are rebuilt.
     */
    private void selectTab(Tab next) {
        if (tab == next) return;
        textScrollbar.release();
        tab = next;
        scroll = 0;
        pendingReleaseId = "";
        rebuild();
    }

    private void buildBondControls() {
        int bottom = contentBottom - 4;
        // Number of rows that fit. With the preferred height, bottom - contentTop - 5 is 351-79-5
        // = 267, and 267/27 gives 9 rows.
        int visible = Math.max(1, (bottom - contentTop - 5) / BOND_ROW_HEIGHT);
        int maximum = Math.max(0, payload.bonds().size() - visible);
        // Clamps scroll so the last page is full; with 12 bonds and 9 visible rows, scroll stays
        // within 0..3.
        scroll = Math.max(0, Math.min(scroll, maximum));
        int last = Math.min(payload.bonds().size(), scroll + visible);
        for (int index = scroll; index < last; index++) {
            BeastTamingPackets.BondRow row = payload.bonds().get(index);
            int y = contentTop + 6 + (index - scroll) * BOND_ROW_HEIGHT;
            // Leaves 21 pixels of the list width for button padding and shortens the name with
            // "..." when it is too long.
            Component label = Component.literal(fit(row.name(), Math.max(20, listWidth - 21)));
            // Choosing a row also disarms a release armed on another beast; rebuild is needed so
            // the selected styling and the action buttons follow the new row.
            MartialButton button = addRenderableWidget(MartialButton.create(label, ignored -> {
                        selectedId = row.beastId();
                        pendingReleaseId = "";
                        rebuild();
                    })
                    .bounds(listX + 5, y, Math.max(1, listWidth - 12), 20)
                    .selected(row.beastId().equals(selectedId))
                    .codex()
                    .build());
            // The selected row's button is disabled, which marks it and makes a second click do
            // nothing.
            button.active = !row.beastId().equals(selectedId);
        }
        BeastTamingPackets.BondRow selected = selected();
        int controlsY = contentBottom - 25;
        int gap = 5;
        // Three buttons share the detail width minus two 5-pixel gaps and 12 pixels of margin. At
        // detailWidth 400 each is (400-10-12)/3 = 126, and release takes the remaining
        // 400-18-252-10 = 120, so the row ends 12 pixels before the pane edge.
        int buttonWidth = Math.max(52, (detailWidth - gap * 2 - 12) / 3);
        // The lambda reads selectedId when it is clicked, not when it is built, though rebuild
        // runs on every selection change anyway.
        MartialButton mode = addRenderableWidget(MartialButton.create(Component.translatable(KEY + "cycle_mode"),
                        ignored -> action(1, selectedId, false))
                .bounds(detailX + 6, controlsY, buttonWidth, 18).codex().build());
        MartialButton recall = addRenderableWidget(MartialButton.create(Component.translatable(KEY + "recall"),
                        ignored -> action(2, selectedId, false))
                .bounds(detailX + 6 + buttonWidth + gap, controlsY, buttonWidth, 18).codex().build());
        // When the selected beast is armed, the third button's label changes to confirm_release
        // and it is shown as selected.
        boolean confirming = selected != null && selected.beastId().equals(pendingReleaseId);
        MartialButton release = addRenderableWidget(MartialButton.create(
                        Component.translatable(KEY + (confirming ? "confirm_release" : "release")),
                        ignored -> requestRelease())
                .bounds(detailX + 6 + (buttonWidth + gap) * 2, controlsY,
                        Math.max(1, detailWidth - 18 - buttonWidth * 2 - gap * 2), 18)
                .selected(confirming)
                .codex()
                .build());
        // Cycling the mode needs an active bond whose beast is loaded; recall also needs the beast
        // to be in the player's dimension. Release only needs a selection, so dormant bonds can be
        // released too.
        mode.active = selected != null && selected.activeBond() && selected.loaded();
        recall.active = selected != null && selected.activeBond() && selected.loaded() && selected.sameDimension();
        release.active = selected != null;
    }

    /**
     * Releasing takes two presses: the first arms the selected beast and rebuilds to show the
     * confirm label, and the second sends action 3 with confirmed set. The second press clears the
     * armed id without calling rebuild.
     */
    private void requestRelease() {
        BeastTamingPackets.BondRow selected = selected();
        if (selected == null) return;
        if (selected.beastId().equals(pendingReleaseId)) {
            action(3, selected.beastId(), true);
            pendingReleaseId = "";
        } else {
            pendingReleaseId = selected.beastId();
            rebuild();
        }
    }

    /**
     * A null id is sent as an empty string; the session id comes from the payload currently shown.
     */
    private void action(int type, String beastId, boolean confirmed) {
        ClientPacketDistributor.sendToServer(new BeastTamingPackets.LedgerActionPayload(
                payload.sessionId(), type, beastId == null ? "" : beastId, confirmed));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel only scrolls when the pointer is inside the panel horizontally and inside the
        // content band vertically; otherwise the event goes to the default handling.
        if (vertical == 0 || mouseX < left || mouseX > left + panelWidth
                || mouseY < contentTop || mouseY > contentBottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        // These maximums repeat the visible-count formulas in buildBondControls and
        // drawScrollableLines (27-pixel rows, 10-pixel text lines), so all three must change
        // together.
        int maximum = switch (tab) {
            case BONDS -> Math.max(0, payload.bonds().size()
                    - Math.max(1, (contentBottom - 4 - contentTop - 5) / BOND_ROW_HEIGHT));
            case GUIDE -> Math.max(0, guideLines().size()
                    - Math.max(1, (contentBottom - contentTop - 12) / 10));
            case FUTURE -> Math.max(0, futureLines().size()
                    - Math.max(1, (contentBottom - contentTop - 12) / 10));
        };
        // Moves exactly one row or line per event whatever the wheel magnitude; a positive
        // vertical value (wheel up) lowers scroll.
        int next = Math.max(0, Math.min(maximum, scroll - (int) Math.signum(vertical)));
        if (next != scroll) {
            scroll = next;
            // Bond rows are widgets and need rebuilding; the text tabs read scroll when they are
            // next drawn.
            if (tab == Tab.BONDS) rebuild();
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button can grab the scrollbar. On the bonds tab the geometry passed is
        // null.
        if (event.button() == 0) {
            CodexScrollbar.DragResult drag = textScrollbar.press(event.x(), event.y(), textScrollbarGeometry());
            if (drag.handled()) {
                scroll = drag.scrollOffset();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() == 0) {
            CodexScrollbar.DragResult drag = textScrollbar.drag(event.y(), textScrollbarGeometry());
            if (drag.handled()) {
                scroll = drag.scrollOffset();
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Consumes the release only when release() reports that a drag was in progress.
        if (event.button() == 0 && textScrollbar.release()) return true;
        return super.mouseReleased(event);
    }

    /**
     * The track sits 20 pixels in from the panel's right edge. The total line count is never given
     * as less than the visible count, so a short text still fills the track.
     */
    private CodexScrollbar.Geometry textScrollbarGeometry() {
        if (tab == Tab.BONDS) return null;
        List<FormattedCharSequence> lines = tab == Tab.GUIDE ? guideLines() : futureLines();
        int visibleLines = Math.max(1, (contentBottom - contentTop - 12) / 10);
        return CodexScrollbar.geometry(left + panelWidth - 20, contentTop + 4,
                Math.max(1, contentBottom - contentTop - 8), visibleLines, Math.max(visibleLines, lines.size()), scroll);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Backdrop, frame and texts are drawn first; the super call at the end draws the widgets
        // on top of them.
        MartialUiTheme.drawCodexBackdrop(graphics, width, height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 13, top + 14);
        graphics.text(font, fit(getTitle().getString(), Math.max(20, panelWidth - 190)), left + 31, top + 14,
                MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        Component realm = Component.translatable("realm.martialarts." + payload.realm());
        Component summary = Component.translatable(KEY + "header", payload.mastery(), payload.usedCapacity(),
                payload.capacity(), realm);
        // The summary turns cinnabar only when used capacity exceeds capacity; usage equal to
        // capacity stays jade.
        graphics.text(font, fit(summary.getString(), panelWidth - 28), left + 14, top + 26,
                payload.usedCapacity() > payload.capacity() ? MartialUiTheme.CODEX_CINNABAR_LIGHT : MartialUiTheme.CODEX_JADE_LIGHT,
                false);

        if (tab == Tab.BONDS) drawBonds(graphics);
        else {
            MartialUiTheme.drawCodexPaper(graphics, left + 12, contentTop - 5, panelWidth - 24,
                    Math.max(1, contentBottom - contentTop + 8),
                    tab == Tab.FUTURE ? MartialUiTheme.VIOLET : MartialUiTheme.CODEX_JADE);
            drawScrollableLines(graphics, tab == Tab.GUIDE ? guideLines() : futureLines());
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawBonds(GuiGraphicsExtractor graphics) {
        int panelTop = contentTop - 5;
        int panelBottom = contentBottom + 3;
        int contentHeight = Math.max(1, panelBottom - panelTop);
        MartialUiTheme.drawCodexRail(graphics, listX, panelTop, listWidth, contentHeight);
        MartialUiTheme.drawCodexPaper(graphics, detailX, panelTop, detailWidth, contentHeight, MartialUiTheme.CODEX_JADE);
        // With no bonds, only the empty-list message is shown and the detail pane stays blank.
        if (payload.bonds().isEmpty()) {
            drawWrapped(graphics, Component.translatable(KEY + "bonds_empty"), listX + 10, contentTop + 10,
                    listWidth - 20, MartialUiTheme.CODEX_MUTED);
            return;
        }
        BeastTamingPackets.BondRow selected = selected();
        // Reached when no row carries selectedId, for example when the selection was emptied by an
        // update.
        if (selected == null) {
            drawWrapped(graphics, Component.translatable(KEY + "select_bond"), detailX + 10, contentTop + 10,
                    detailWidth - 20, MartialUiTheme.CODEX_MUTED);
            return;
        }

        // Each detail line moves y down by a fixed step, so the optional loyalty and body lines
        // push everything after them downward.
        int x = detailX + 12;
        int y = contentTop + 7;
        int maximumWidth = Math.max(20, detailWidth - 24);
        graphics.text(font, fit(selected.name(), maximumWidth), x, y,
                MartialUiTheme.CODEX_JADE_DEEP, false);
        y += 16;
        graphics.text(font, fit(speciesName(selected.species()), maximumWidth), x, y,
                MartialUiTheme.CODEX_MUTED, false);
        y += 17;
        String status = Component.translatable(KEY + (selected.activeBond() ? "active" : "dormant")).getString()
                + " | " + Component.translatable(KEY + (selected.loaded() ? "loaded" : "unloaded")).getString();
        graphics.text(font, fit(status, maximumWidth), x, y,
                selected.activeBond() ? MartialUiTheme.CODEX_GOOD : MartialUiTheme.CODEX_CINNABAR, false);
        y += 15;
        drawDetail(graphics, Component.translatable(KEY + "mode", localizedMode(selected.mode())), x, y, maximumWidth);
        y += 14;
        drawDetail(graphics, Component.translatable(KEY + "weight", selected.weight(), payload.capacity()),
                x, y, maximumWidth);
        y += 14;
        drawDetail(graphics, Component.translatable(KEY + "generation", selected.generation()), x, y, maximumWidth);
        y += 14;
        // A negative loyalty hides the line. Health is shown only when it is non-negative and the
        // maximum is positive, which also keeps the division below from dividing by zero.
        if (selected.loyalty() >= 0) {
            drawDetail(graphics, Component.translatable(KEY + "loyalty", selected.loyalty()), x, y, maximumWidth);
            y += 14;
        }
        if (selected.health() >= 0 && selected.maximumHealth() > 0) {
            drawDetail(graphics, Component.translatable(KEY + "body",
                            compact(selected.health()), compact(selected.maximumHealth())), x, y, maximumWidth);
            y += 13;
            // Clamps the bar to 0..1, so a health of 150 against a maximum of 100 draws a full
            // bar.
            float fraction = (float) Math.max(0.0D, Math.min(1.0D,
                    (double) selected.health() / selected.maximumHealth()));
            MartialUiTheme.drawCodexBar(graphics, x, y, Math.max(24, maximumWidth - 4), 8, fraction,
                    selected.injured() ? MartialUiTheme.CODEX_CINNABAR : MartialUiTheme.CODEX_GOOD);
            y += 15;
        }
        // The position arrives packed in a long and BlockPos.of unpacks its x, y and z.
        BlockPos position = BlockPos.of(selected.position());
        String dimension = shortDimension(selected.dimension());
        drawDetail(graphics, Component.translatable(KEY + "location",
                dimension, position.getX(), position.getY(), position.getZ()), x, y, maximumWidth);
        y += 17;
        drawDetail(graphics, Component.translatable(KEY + "capabilities", capabilityText(selected)), x, y, maximumWidth);
        y += 18;
        // A dormant bond always shows the capacity note, even when armed; the release warning
        // shows only for an active bond that is armed.
        if (!selected.activeBond()) {
            drawWrapped(graphics, Component.translatable(KEY + "capacity_note"), x, y, maximumWidth,
                    MartialUiTheme.CODEX_CINNABAR);
        } else if (selected.beastId().equals(pendingReleaseId)) {
            drawWrapped(graphics, Component.translatable(KEY + "release_warning"), x, y, maximumWidth,
                    MartialUiTheme.CODEX_BAD);
        }
    }

    /**
     * Clamps scroll here as well, so if the text gets shorter the offset is corrected on the next
     * frame.
     */
    private void drawScrollableLines(GuiGraphicsExtractor graphics, List<FormattedCharSequence> lines) {
        int visible = Math.max(1, (contentBottom - contentTop - 12) / 10);
        int maximum = Math.max(0, lines.size() - visible);
        scroll = Math.max(0, Math.min(scroll, maximum));
        int last = Math.min(lines.size(), scroll + visible);
        for (int index = scroll; index < last; index++) {
            graphics.text(font, lines.get(index), left + 23, contentTop + 6 + (index - scroll) * 10,
                    MartialUiTheme.CODEX_INK, false);
        }
        // The scrollbar is drawn only when the text overflows the visible lines.
        if (lines.size() > visible) MartialUiTheme.drawCodexScrollbar(graphics, textScrollbarGeometry());
    }

    /**
     * Rebuilt on every call, which happens each frame and each scroll event, so wrapping always
     * follows the current panel width. Species that are not tameable are skipped, and a species
     * with no offering shows "-".
     */
    private List<FormattedCharSequence> guideLines() {
        List<FormattedCharSequence> lines = new ArrayList<>();
        addGuide(lines, Component.translatable(KEY + "guide.intro"), true);
        for (BeastTamingProfiles.Species species : BeastTamingProfiles.Species.values()) {
            if (!species.tameable()) continue;
            String offering = species.offering()
                    .map(item -> item.getDefaultInstance().getHoverName().getString())
                    .orElse("-");
            Component title = Component.literal(speciesName(species.id()));
            Component body = Component.translatable(KEY + "guide.species",
                    Component.translatable("realm.martialarts." + species.requiredRealm()),
                    species.requiredMastery(), species.bondWeight(), offering,
                    species.trustRequired(), species.essenceCost(),
                    Component.translatable(KEY + "classification." + species.classificationId()));
            addGuide(lines, title, true);
            addGuide(lines, body, false);
        }
        addGuide(lines, Component.translatable(KEY + "guide.controls"), true);
        addGuide(lines, Component.translatable(KEY + "guide.controls.body"), false);
        return lines;
    }

    private List<FormattedCharSequence> futureLines() {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Produces keys future.0 through future.8; only the first is treated as a heading.
        for (int index = 0; index <= 8; index++) {
            addGuide(lines, Component.translatable(KEY + "future." + index), index == 0);
        }
        return lines;
    }

    /**
     * Headings get a blank line before them unless they come first, and bodies get a blank line
     * after them, so a heading runs straight into its body. Text wraps at panelWidth-52, with a
     * minimum of 30.
     */
    private void addGuide(List<FormattedCharSequence> lines, Component text, boolean spaceBefore) {
        if (spaceBefore && !lines.isEmpty()) lines.add(FormattedCharSequence.EMPTY);
        lines.addAll(font.split(text, Math.max(30, panelWidth - 52)));
        if (!spaceBefore) lines.add(FormattedCharSequence.EMPTY);
    }

    private BeastTamingPackets.BondRow selected() {
        // Linear search; if ids repeat, the first matching row wins.
        return payload.bonds().stream().filter(row -> row.beastId().equals(selectedId)).findFirst().orElse(null);
    }

    /**
     * A null or unrecognised mode is shown as follow; matching ignores case, so "GUARD" shows as
     * guard.
     */
    private Component localizedMode(String mode) {
        String value = mode == null ? "follow" : mode.toLowerCase(Locale.ROOT);
        if (!List.of("follow", "stay", "guard", "passive").contains(value)) {
            value = "follow";
        }
        return Component.translatable(KEY + "mode." + value);
    }

    private String capabilityText(BeastTamingPackets.BondRow row) {
        // Capability bit flags as sent in the bond row.
        List<String> values = new ArrayList<>();
        // Capabilities are listed in this fixed display order, not in bit order. A row with flags
        // 1|4 = 5 lists combat, then air mount.
        appendCapability(values, row, 1, "combat");
        appendCapability(values, row, 64, "tank");
        appendCapability(values, row, 8, "aquatic");
        appendCapability(values, row, 16, "material");
        appendCapability(values, row, 2, "ground_mount");
        appendCapability(values, row, 4, "air_mount");
        appendCapability(values, row, 32, "breeding");
        return values.isEmpty() ? Component.translatable(KEY + "none").getString() : String.join(", ", values);
    }

    private void appendCapability(List<String> values, BeastTamingPackets.BondRow row, int flag, String key) {
        if (row.hasCapability(flag)) {
            values.add(Component.translatable(KEY + "capability." + key).getString());
        }
    }

    /**
     * Tries the entity translation key first. An id without a namespace gets "martialarts", so
     * "storm_hawk" looks up entity.martialarts.storm_hawk. A missing translation comes back as the
     * key itself, and then the path is title-cased into "Storm Hawk".
     */
    private String speciesName(String speciesId) {
        if (speciesId == null || speciesId.isBlank()) return "Spirit Beast";
        int separator = speciesId.indexOf(':');
        String namespace = separator < 0 ? "martialarts" : speciesId.substring(0, separator);
        String path = separator < 0 ? speciesId : speciesId.substring(separator + 1);
        String key = "entity." + namespace + "." + path;
        Component translated = Component.translatable(key);
        String text = translated.getString();
        if (!text.equals(key)) return text;
        String[] words = path.split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            // Skips the empty pieces produced by doubled or edge underscores, so no extra spaces
            // appear.
            if (word.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    /**
     * Drops the namespace and turns underscores into spaces, so "minecraft:the_nether" becomes
     * "the nether".
     */
    private String shortDimension(String dimensionId) {
        if (dimensionId == null || dimensionId.isBlank()) return "?";
        int separator = dimensionId.indexOf(':');
        String path = separator < 0 ? dimensionId : dimensionId.substring(separator + 1);
        return path.replace('_', ' ');
    }

    /**
     * Shortens large values to one decimal with a suffix: 1500 becomes "1.5k" and 2_340_000
     * becomes "2.3m". Locale.ROOT keeps the decimal point a dot.
     */
    private String compact(long value) {
        if (value < 1_000L) return Long.toString(value);
        if (value < 1_000_000L) return String.format(Locale.ROOT, "%.1fk", value / 1_000.0D);
        if (value < 1_000_000_000L) return String.format(Locale.ROOT, "%.1fm", value / 1_000_000.0D);
        return String.format(Locale.ROOT, "%.1fb", value / 1_000_000_000.0D);
    }

    /**
     * Draws a single ink-coloured line, shortened with "..." rather than wrapped.
     */
    private void drawDetail(GuiGraphicsExtractor graphics, Component text, int x, int y, int maximumWidth) {
        graphics.text(font, fit(text.getString(), maximumWidth), x, y, MartialUiTheme.CODEX_INK, false);
    }

    private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y,
                             int maximumWidth, int color) {
        int cursor = 0;
        for (FormattedCharSequence line : font.split(text, Math.max(8, maximumWidth))) {
            graphics.text(font, line, x, y + cursor, color, false);
            cursor += 10;
        }
    }

    /**
     * Removes one character at a time until the prefix plus "..." fits. If even "..." alone is too
     * wide, end reaches 0 and just "..." is returned.
     */
    private String fit(String value, int maximumWidth) {
        String text = value == null ? "" : value;
        if (font.width(text) <= maximumWidth) return text;
        String suffix = "...";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + suffix) > maximumWidth) end--;
        // Avoid cutting a surrogate pair in half.
        if (end > 0 && end < text.length()
                && Character.isHighSurrogate(text.charAt(end - 1))
                && Character.isLowSurrogate(text.charAt(end))) {
            // Steps back one more character so a high surrogate is never left without its low
            // half.
            end--;
        }
        return text.substring(0, end) + suffix;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the ledger is open.
        return false;
    }
}
