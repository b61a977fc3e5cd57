/*
 * Shows a client-side dialog for one protector entity, built from the OpenProtectorPayload the
 * screen is constructed with. It has two pages: an overview with action buttons, and a directions
 * ledger with four target rows. The rows live in the directions map, which the constructor seeds
 * and updateDirection replaces one row at a time. Every page switch, resize or row update goes
 * through rebuild, which recreates the widgets for the current page. Rendering draws the frame and
 * page text first and the widgets last, and button presses send ProtectorActionPayload messages to
 * the server.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.network.Payloads;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class ProtectorScreen extends Screen {
    /**
     * Ends in a dot, so each translation key is this prefix followed by a suffix such as "title"
     * or "status.known".
     */
    private static final String KEY = "screen.martialarts.protector.";
    private static final int PREFERRED_WIDTH = 500;
    private static final int PREFERRED_HEIGHT = 278;
    /**
     * Indexed by the direction value of a known row; directionName clamps the index into 0..7
     * before the lookup.
     */
    private static final String[] DIRECTION_KEYS = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};

    private enum Page { OVERVIEW, DIRECTIONS }

    private final Payloads.OpenProtectorPayload payload;
    /**
     * Keyed by target 0..3; rows outside that range are dropped here and in updateDirection, and a
     * later row for the same target replaces the earlier one.
     */
    private final Map<Integer, Payloads.ProtectorDirectionRow> directions = new HashMap<>();
    /**
     * Kept across init calls, so a resize rebuilds whichever page was showing.
     */
    private Page page = Page.OVERVIEW;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Set in init and read by both widget building and drawing, so init must run before the first
     * render.
     */
    private int contentTop;

    public ProtectorScreen(Payloads.OpenProtectorPayload payload) {
        super(Component.translatable(KEY + "title"));
        this.payload = payload;
        for (Payloads.ProtectorDirectionRow row : payload.directions()) {
            // For example, payload rows with targets 0, 2 and 7 keep only 0 and 2; targets 1 and 3
            // then render as default unsurveyed rows.
            if (row.target() >= 0 && row.target() < 4) directions.put(row.target(), row);
        }
    }

    /**
     * Lets a caller check that an incoming update belongs to the entity this screen was opened
     * for.
     */
    public boolean matches(int entityId) { return payload.entityId() == entityId; }

    public void updateDirection(Payloads.ProtectorDirectionRow row) {
        if (row == null || row.target() < 0 || row.target() >= 4) return;
        directions.put(row.target(), row);
        // The map is always updated, but widgets are only rebuilt once the screen is initialised
        // and on the directions page, because only that page's buttons depend on row status.
        if (minecraft != null && page == Page.DIRECTIONS) rebuild();
    }

    @Override
    protected void init() {
        ResponsiveDialogLayout.Layout layout = ResponsiveDialogLayout.calculate(
                this.width,
                this.height,
                PREFERRED_WIDTH,
                PREFERRED_HEIGHT);
        this.left = layout.x();
        this.top = layout.y();
        this.panelWidth = layout.width();
        this.panelHeight = layout.height();
        this.contentTop = top + ProtectorLedgerLayout.contentTopOffset(panelHeight);
        rebuild();
    }

    private void rebuild() {
        // Dropping focus first keeps it from pointing at a button that clearWidgets is about to
        // remove.
        clearFocus();
        clearWidgets();
        if (page == Page.OVERVIEW) buildOverview(); else buildDirections();
        // Added after the page widgets, at the bottom right; with panelWidth 500 it spans left+422
        // to left+486.
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "close"), btn -> onClose())
                .bounds(left + panelWidth - 78, top + panelHeight - 25, 64, 18)
                .codex().build());
    }

    private void buildOverview() {
        int y = top + panelHeight - 74;
        // Two side-by-side buttons, each half the inner width and at least 58 wide; with
        // panelWidth 500 each is 230, at left+14 and left+250.
        int width = Math.max(58, (panelWidth - 40) / 2);
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "directions"), btn -> {
            page = Page.DIRECTIONS;
            rebuild();
        }).bounds(left + 14, y, width, 18).codex().build());
        // Sends action 0 with direction -1, since this action is not tied to a row.
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "commissions"), btn -> action(0, -1))
                .bounds(left + 20 + width, y, width, 18)
                .codex().build());
        MartialButton membership = addRenderableWidget(MartialButton.create(Component.translatable(KEY + "membership_unavailable"), btn -> {})
                .bounds(left + 14, y + 23, panelWidth - 28, 18)
                .codex().build());
        // Shown but inactive, and its handler does nothing.
        membership.active = false;
    }

    private void buildDirections() {
        int rowHeight = ProtectorLedgerLayout.directionRowStep(panelHeight);
        int buttonHeight = ProtectorLedgerLayout.directionButtonHeight(panelHeight);
        // panelWidth/5 clamped to 66..92, e.g. 500 gives 92 and 300 gives 66; drawDirections
        // repeats this formula to size the text beside the button.
        int buttonWidth = Math.max(66, Math.min(92, panelWidth / 5));
        for (int target = 0; target < 4; target++) {
            int y = contentTop + target * rowHeight;
            // A target with no row yet gets status 0, which shows the "survey" label and the
            // unsurveyed status text.
            Payloads.ProtectorDirectionRow row = directions.getOrDefault(target, new Payloads.ProtectorDirectionRow(target, 0, 0, 0));
            int selected = target;
            // Labelled "refresh" when the row is known (status 2), and "survey" otherwise.
            MartialButton survey = addRenderableWidget(MartialButton.create(Component.translatable(KEY + (row.status() == 2 ? "refresh" : "survey")),
                            btn -> action(1, selected))
                    .bounds(left + panelWidth - buttonWidth - 17, y + Math.max(1, (rowHeight - buttonHeight) / 2), buttonWidth, buttonHeight)
                    .codex().build());
            // Disabled while the row is searching (status 1), so a survey cannot be re-sent
            // mid-search.
            survey.active = row.status() != 1;
        }
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "back"), btn -> {
            page = Page.OVERVIEW;
            rebuild();
        }).bounds(left + 14, top + panelHeight - 25, 64, 18).codex().build());
    }

    private void action(int action, int direction) {
        // Sends the entity id, the action code and the row index; the screen only changes when
        // updateDirection delivers a new row.
        ClientPacketDistributor.sendToServer(new Payloads.ProtectorActionPayload(payload.entityId(), action, direction));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn last by the super call, so buttons appear over the paper and the text.
        MartialUiTheme.drawCodexBackdrop(graphics, this.width, this.height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 13, top + 14);
        graphics.text(font, fit(payload.protectorName(), panelWidth - 54), left + 31, top + 14, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        Component subtitle = Component.translatable(KEY + "subtitle", Component.translatable(profileKey()), payload.strengthPercent());
        graphics.text(font, fit(subtitle.getString(), panelWidth - 28), left + 14, top + 26, MartialUiTheme.CODEX_JADE_LIGHT, false);

        int paperBottom = top + panelHeight - 31;
        // The paper runs from contentTop-4 down to paperBottom-1, with a height of at least 1; its
        // accent is cinnabar on the overview page and jade on the directions page.
        MartialUiTheme.drawCodexPaper(graphics, left + 10, contentTop - 4, panelWidth - 20, Math.max(1, paperBottom - contentTop + 3),
                page == Page.OVERVIEW ? MartialUiTheme.CODEX_CINNABAR : MartialUiTheme.CODEX_JADE);

        if (page == Page.OVERVIEW) drawOverview(graphics);
        else drawDirections(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawOverview(GuiGraphicsExtractor graphics) {
        int x = left + 22;
        int y = contentTop + 7;
        graphics.text(font, Component.translatable(KEY + "village_post", payload.postX(), payload.postZ()), x, y, MartialUiTheme.CODEX_GOOD, false);
        int lineWidth = panelWidth - 44;
        // Below 220 px height the overview text keeps 1 line and the note sits at y+31 (18+10+3);
        // otherwise 4 lines put the note at y+61 (18+40+3).
        boolean compact = panelHeight < 220;
        drawWrapped(graphics, Component.translatable(KEY + "overview"), x, y + 18, lineWidth, MartialUiTheme.CODEX_INK, compact ? 1 : 4);
        drawWrapped(graphics, Component.translatable(KEY + "membership_note"), x, y + (compact ? 31 : 61), lineWidth, MartialUiTheme.CODEX_MUTED, compact ? 1 : 3);
    }

    private void drawDirections(GuiGraphicsExtractor graphics) {
        int rowHeight = ProtectorLedgerLayout.directionRowStep(panelHeight);
        int rowContentHeight = ProtectorLedgerLayout.directionRowHeight(panelHeight);
        int buttonWidth = Math.max(66, Math.min(92, panelWidth / 5));
        // Leaves room for the button; with panelWidth 500 this is 500-92-56 = 352, and never less
        // than 40.
        int textWidth = Math.max(40, panelWidth - buttonWidth - 56);
        boolean compactRows = ProtectorLedgerLayout.compactDirectionText(panelHeight);
        for (int target = 0; target < 4; target++) {
            int y = contentTop + target * rowHeight;
            Payloads.ProtectorDirectionRow row = directions.getOrDefault(target, new Payloads.ProtectorDirectionRow(target, 0, 0, 0));
            // Row 3 gets the jade accent bar and the others get cinnabar; backgrounds alternate by
            // row parity.
            int accent = target == 3 ? MartialUiTheme.CODEX_JADE : MartialUiTheme.CODEX_CINNABAR;
            graphics.fill(left + 17, y + 1, left + panelWidth - 17, y + rowContentHeight,
                    target % 2 == 0 ? MartialUiTheme.CODEX_ROW : MartialUiTheme.CODEX_ROW_ALT);
            graphics.fill(left + 17, y + 1, left + 20, y + rowContentHeight, accent);
            Component landmark = Component.translatable(KEY + "landmark." + target);
            Component status = status(row);
            // Short rows join landmark and status on one line in the status colour, while taller
            // rows give the status its own line at y+min(14, rowHeight-8), keeping it inside the
            // row.
            if (compactRows) {
                String single = landmark.getString() + " - " + status.getString();
                graphics.text(font, fit(single, textWidth), left + 25, y + 4, statusColor(row.status()), false);
            } else {
                graphics.text(font, fit(landmark.getString(), textWidth), left + 25, y + 3, MartialUiTheme.CODEX_INK, false);
                graphics.text(font, fit(status.getString(), textWidth), left + 25, y + Math.min(14, rowHeight - 8), statusColor(row.status()), false);
            }
        }
        // Placed right of the back button; with panelWidth 500 it spans left+86 to left+406,
        // ending before the close button at left+422.
        graphics.text(font, fit(Component.translatable(KEY + "survey_limit", 4096).getString(), panelWidth - 180), left + 86, top + panelHeight - 21, MartialUiTheme.CODEX_MUTED, false);
    }

    private Component status(Payloads.ProtectorDirectionRow row) {
        MutableComponent status = switch (row.status()) {
            case 1 -> Component.translatable(KEY + "status.searching");
            case 2 -> Component.translatable(KEY + "status.known", row.distance(), Component.translatable("direction.martialarts." + directionName(row.direction())));
            case 3 -> Component.translatable(KEY + "status.not_found");
            case 4 -> Component.translatable(KEY + "status.busy");
            case 5 -> Component.translatable(KEY + "status.error");
            default -> Component.translatable(KEY + "status.unsurveyed");
        };
        return status;
    }

    private int statusColor(int status) {
        return switch (status) {
            case 2 -> MartialUiTheme.CODEX_GOOD;
            // Only known rows are shown in the good colour; searching, busy and unsurveyed rows
            // are muted.
            case 3, 5 -> MartialUiTheme.CODEX_BAD;
            default -> MartialUiTheme.CODEX_MUTED;
        };
    }

    private String directionName(int direction) {
        // Out-of-range values snap to the nearest end, e.g. -3 becomes "north" and 9 becomes
        // "northwest".
        return DIRECTION_KEYS[Math.max(0, Math.min(7, direction))];
    }

    private String profileKey() {
        // Locale.ROOT keeps the lower-casing, and so the key, independent of the system locale.
        return "profile.martialarts.cultivator_protector." + payload.profile().toLowerCase(Locale.ROOT);
    }

    private void drawWrapped(GuiGraphicsExtractor graphics, Component component, int x, int y, int width, int color, int maximumLines) {
        int line = 0;
        for (FormattedCharSequence sequence : font.split(component, width)) {
            // Lines beyond maximumLines are dropped without an ellipsis; kept lines are 10 px
            // apart.
            if (line >= maximumLines) break;
            graphics.text(font, sequence, x, y + line * 10, color, false);
            line++;
        }
    }

    private String fit(String value, int width) {
        String result = value == null ? "" : value;
        if (font.width(result) <= width) return result;
        String suffix = "...";
        // When even "..." does not fit, the text is cut to the width (at least 1) with no suffix.
        if (width <= font.width(suffix)) return font.plainSubstrByWidth(result, Math.max(1, width));
        // Otherwise the text is cut short enough that it fits with the suffix, trailing spaces are
        // stripped, and "..." is appended.
        return font.plainSubstrByWidth(result, width - font.width(suffix)).stripTrailing() + suffix;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
