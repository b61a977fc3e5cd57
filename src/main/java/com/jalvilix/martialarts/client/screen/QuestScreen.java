/*
 * Shows a quest board for one entity, listing the offers sent in the opening payload and the
 * player's active quests for this board kind, inside a centred dialog that splits into pages when
 * the content is too tall. init works out the dialog geometry and calls rebuild. rebuild wraps the
 * greeting and builds two sections, the notices and the player's own quests. It then splits them
 * into pages by pixel height, creates buttons for the current page only, and queues that page's
 * text into parallel lists that extractRenderState draws each frame. Every quest button sends a
 * QuestActionPayload carrying the entity id, quest name and an action code, then closes the
 * screen. Turning a page repeats the whole layout through rebuild, which first clears the widgets
 * and the queued text.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.QuestBoardKind;
import com.jalvilix.martialarts.core.QuestDef;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class QuestScreen extends Screen {

    private static final int PREFERRED_WIDTH = 480;
    private static final int PREFERRED_HEIGHT = 232;
    private static final int BUTTON_HEIGHT = 18;
    private static final int LINE_HEIGHT = 10;

    private static final int COLOR_NAME = MartialUiTheme.GOLD_LIGHT;
    private static final int COLOR_HEADER = MartialUiTheme.GOLD;
    private static final int COLOR_TEXT = MartialUiTheme.TEXT;
    private static final int COLOR_DIM = MartialUiTheme.TEXT_DIM;
    private static final int COLOR_GOOD = MartialUiTheme.GOOD;

    /**
     * Sent back in every action payload so the server can tell which board entity the action is
     * for.
     */
    private final int entityId;
    private final QuestBoardKind boardKind;
    /**
     * Matched by index with offerStates; a state of 1 or 2 wraps the offer label in the taken or
     * done text, and a missing state counts as 0.
     */
    private final List<String> offers;
    private final List<Integer> offerStates;
    private final int accentColor;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int contentX;
    private int contentWidth;
    private int contentTop;
    private int contentBottom;
    private int footerY;
    private int footerInfoX;
    private int footerInfoRight;

    /**
     * Set in init when the inner width is at least 360 px; decides whether active quest rows put
     * their buttons beside the text or below it.
     */
    private boolean wideQuestRows;
    /**
     * Zero-based page index, clamped again in rebuild whenever the page count changes.
     */
    private int contentPage;
    private int contentPages = 1;

    private final List<FormattedCharSequence> greetingLines = new ArrayList<>();
    /**
     * textPos, textLines and textColors are parallel lists, one entry per queued line at the same
     * index; deferLines fills them and extractRenderState draws them.
     */
    private final List<int[]> textPos = new ArrayList<>();
    private final List<FormattedCharSequence> textLines = new ArrayList<>();
    private final List<Integer> textColors = new ArrayList<>();

    private enum EntryKind {
        HEADER,
        OFFER,
        ACTIVE,
        TEXT
    }

    /**
     * height is the pixel height the paginator reserves for an entry, and buildVisiblePage
     * advances its y cursor by the same amount. Offers carry colour 0 because they are drawn as
     * buttons and their colour is never read.
     */
    private record QuestEntry(EntryKind kind, List<FormattedCharSequence> lines, Component buttonLabel,
                              String questName, int color, boolean active, boolean ready, int height) {
        static QuestEntry header(List<FormattedCharSequence> lines, int height) {
            return new QuestEntry(EntryKind.HEADER, lines, null, "", COLOR_HEADER, false, false, height);
        }

        static QuestEntry offer(Component label, String questName, boolean active) {
            // Offer rows are one button plus 3 px of spacing, 21 px in all.
            return new QuestEntry(EntryKind.OFFER, List.of(), label, questName, 0, active, false, BUTTON_HEIGHT + 3);
        }

        static QuestEntry active(List<FormattedCharSequence> lines, String questName, boolean ready, int height) {
            // Rows that can be turned in are drawn in the good colour.
            return new QuestEntry(EntryKind.ACTIVE, lines, null, questName, ready ? COLOR_GOOD : COLOR_TEXT, true, ready, height);
        }

        static QuestEntry text(List<FormattedCharSequence> lines, int color, int height) {
            return new QuestEntry(EntryKind.TEXT, lines, null, "", color, false, false, height);
        }
    }

    private record Section(QuestEntry header, List<QuestEntry> rows) {
    }

    public QuestScreen(Payloads.OpenQuestsPayload p) {
        // The title comes from a static helper because nothing on the instance can be used before
        // the super call.
        super(boardTitle(p.boardKind()));
        this.entityId = p.entityId();

        QuestBoardKind kind = QuestBoardKind.byId(p.boardKind());
        // An unknown board id falls back to VILLAGE, matching boardTitle, so the title, greeting
        // and accent colour stay consistent.
        this.boardKind = kind == null ? QuestBoardKind.VILLAGE : kind;
        this.offers = p.offers();
        this.offerStates = p.offerStates();

        accentColor = switch (this.boardKind) {
            case VILLAGE -> MartialUiTheme.GOLD;
            case BANDIT -> MartialUiTheme.VERMILION;
            case DEMONIC -> MartialUiTheme.VIOLET;
            case MARKET -> MartialUiTheme.JADE;
        };
    }

    /** Board-specific title; unknown ids fall back to the village board. */
    private static Component boardTitle(String boardId) {
        QuestBoardKind kind = QuestBoardKind.byId(boardId);
        if (kind == null) kind = QuestBoardKind.VILLAGE;
        return Component.translatable("screen.martialarts.quests.title." + kind.id());
    }

    @Override
    protected void init() {
        // Gives a centred rectangle of at most 480x232 that shrinks to fit inside the screen
        // margins.
        ResponsiveDialogLayout.Layout layout = ResponsiveDialogLayout.calculate(
                width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        left = layout.x();
        top = layout.y();
        panelWidth = layout.width();
        panelHeight = layout.height();
        contentX = layout.innerX(12);
        contentWidth = layout.innerWidth(12);
        // For example, a 300 px wide screen gives a 288 px panel and 264 px of content, so rows
        // are narrow; the full 480 px panel gives 456 px, so rows are wide.
        wideQuestRows = contentWidth >= 360;
        // The footer row starts 27 px above the panel bottom, or at the panel top if the panel is
        // shorter than that.
        footerY = top + Math.max(0, panelHeight - 27);
        rebuild();
    }

    private void turnContentPage(int delta) {
        // Clamps to the valid page range, so a step past either end does nothing and skips the
        // rebuild.
        int next = Math.max(0, Math.min(contentPages - 1, contentPage + delta));
        if (next == contentPage) return;
        contentPage = next;
        rebuild();
    }

    private void rebuild() {
        // Widgets are recreated on every rebuild, so the old buttons and queued text must go first
        // to avoid duplicates.
        clearWidgets();
        textPos.clear();
        textLines.clear();
        textColors.clear();

        prepareHeader();
        // The content area ends 5 px above the footer, but always extends at least 1 px below
        // contentTop. With two greeting lines it runs from top+49 to top+200, giving 151 px.
        contentBottom = Math.max(contentTop + 1, footerY - 5);

        List<Section> sections = buildSections();
        List<List<QuestEntry>> pages =
                paginateSections(sections, Math.max(LINE_HEIGHT, contentBottom - contentTop));
        contentPages = pages.size();
        // Page count may have shrunk, for example after a resize calls init, so the current page
        // is clamped. paginateSections always returns at least one page, so the lookup has an
        // index to use.
        contentPage = Math.max(0, Math.min(contentPage, contentPages - 1));
        buildVisiblePage(pages.get(contentPage));

        addFooterControls();
    }

    /** Wraps the board greeting, keeping at most two lines, and places the
        content area below it. */
    private void prepareHeader() {
        greetingLines.clear();
        Component greeting = Component.translatable(
                "screen.martialarts.quests.greeting." + boardKind.id());
        // Wrap width is at least 8 px so split gets a usable width on tiny panels.
        List<FormattedCharSequence> wrapped = font.split(greeting, Math.max(8, contentWidth));
        greetingLines.addAll(wrapped.subList(0, Math.min(2, wrapped.size())));
        // Content starts below the title and greeting: top + 26 + 10 px per greeting line + 3.
        contentTop = top + 26 + greetingLines.size() * LINE_HEIGHT + 3;
    }

    private List<Section> buildSections() {
        // Reads the player's quest data from the client-side attachment.
        MartialData data = minecraft.player.getData(ModAttachments.MARTIAL);
        List<Section> sections = new ArrayList<>();

        List<QuestEntry> noticeRows = new ArrayList<>();

        /* With three active quests no further offer can be accepted. */
        boolean questSlotsFull = data.activeQuests.size() >= 3;
        for (int i = 0; i < offers.size(); i++) {
            QuestDef def = QuestDef.byName(offers.get(i));
            // Unknown quest names are skipped, but i still indexes offerStates so the states stay
            // aligned with their offers.
            if (def == null) continue;
            int state = i < offerStates.size() ? offerStates.get(i) : 0;
            Component label = Component.translatable("screen.martialarts.quests.offer",
                    Component.translatable(def.titleKey()), objective(def),
                    Wallet.format(def.rewardCopper()));
            if (state == 1) {
                label = Component.translatable("screen.martialarts.quests.taken", label);
            } else if (state == 2) {
                label = Component.translatable("screen.martialarts.quests.done", label);
            }
            // The accept button is enabled only for an open offer (state 0) while the player has a
            // free quest slot.
            noticeRows.add(QuestEntry.offer(label, def.name(), state == 0 && !questSlotsFull));
        }
        sections.add(new Section(header(Component.translatable("screen.martialarts.quests.notices")), noticeRows));

        List<QuestEntry> activeRows = new ArrayList<>();
        if (data.activeQuests.isEmpty()) {
            List<FormattedCharSequence> lines =
                    font.split(Component.translatable("screen.martialarts.quests.none"), Math.max(8, contentWidth));
            activeRows.add(QuestEntry.text(lines, COLOR_DIM, Math.max(LINE_HEIGHT, lines.size() * LINE_HEIGHT) + 5));
        }
        for (String entry : data.activeQuests) {
            QuestDef def = QuestDef.byName(MartialData.questName(entry));
            // Active quests from other board kinds are not listed on this board.
            if (def == null || def.boardKind() != boardKind) continue;

            int progress = data.questProgress(def.name());
            boolean hunt = def.type() == QuestDef.QuestType.HUNT;
            // Gather quests can always be turned in; hunts only once progress reaches the count,
            // so 3 of 5 kills keeps the turn-in button disabled.
            boolean ready = !hunt || progress >= def.count();
            Component line = hunt
                    ? Component.translatable("screen.martialarts.quests.hunt_line",
                    Component.translatable(def.titleKey()), progress, def.count())
                    : Component.translatable("screen.martialarts.quests.gather_line",
                    Component.translatable(def.titleKey()), objective(def));
            // Wide rows leave 160 px for the two 72 px buttons and their 6 px gap; with 456 px of
            // content the text wraps at 296 px.
            int textBudget = wideQuestRows
                    ? Math.max(40, contentWidth - 160)
                    : contentWidth;
            List<FormattedCharSequence> lines = font.split(line, Math.max(8, textBudget));
            int textHeight = Math.max(LINE_HEIGHT, lines.size() * LINE_HEIGHT);
            /* Wide rows keep text beside the buttons; narrow rows stack the
               buttons under the text. */
            int height = wideQuestRows
                    ? Math.max(BUTTON_HEIGHT, textHeight) + 3
                    : textHeight + 4 + BUTTON_HEIGHT + 4;
            // One wrapped line gives max(18, 10) + 3 = 21 px on wide rows, or 10 + 4 + 18 + 4 = 36
            // px on narrow rows.
            activeRows.add(QuestEntry.active(lines, def.name(), ready, height));
        }
        sections.add(new Section(header(Component.translatable("screen.martialarts.quests.yours")), activeRows));
        return sections;
    }

    private QuestEntry header(Component label) {
        List<FormattedCharSequence> lines = font.split(label, Math.max(8, contentWidth));
        // Header height is 10 px per wrapped line plus 3 px of spacing.
        return QuestEntry.header(lines, Math.max(LINE_HEIGHT, lines.size() * LINE_HEIGHT) + 3);
    }

    /** Breaks pages at section boundaries where possible; a section that does
        not fit is split by row, repeating its header on the next page. */
    private List<List<QuestEntry>> paginateSections(List<Section> sections, int availableHeight) {
        List<List<QuestEntry>> pages = new ArrayList<>();
        List<QuestEntry> current = new ArrayList<>();
        int used = 0;
        for (Section section : sections) {
            QuestEntry header = section.header();
            List<QuestEntry> rows = section.rows();
            // When a page already has content and a section's header plus its first row would
            // overflow, a new page starts so the header is not left alone at the bottom.
            if (!current.isEmpty() && !rows.isEmpty()
                    && used + header.height() + rows.get(0).height() > availableHeight) {
                pages.add(current);
                current = new ArrayList<>();
                used = 0;
            }
            current.add(header);
            used += header.height();
            for (QuestEntry row : rows) {
                // The size check keeps at least one row under the header on every page, so a row
                // taller than the page still gets placed. With 151 px, a 13 px header and 21 px
                // rows, six rows use 139 px and the seventh starts a new page under a repeated
                // header.
                if (current.size() > 1 && used + row.height() > availableHeight) {
                    pages.add(current);
                    current = new ArrayList<>();
                    current.add(header);
                    used = header.height();
                }
                current.add(row);
                used += row.height();
            }
        }
        // Makes sure at least one page exists even when there were no sections.
        if (!current.isEmpty() || pages.isEmpty()) pages.add(current);
        return pages;
    }

    private void buildVisiblePage(List<QuestEntry> entries) {
        // Entries are stacked top-down; each one moves the cursor by its precomputed height.
        int y = contentTop;
        for (QuestEntry entry : entries) {
            switch (entry.kind()) {
                case HEADER, TEXT -> deferLines(entry.lines(), contentX, y, entry.color());
                // Offer buttons span the full content width and send action 0.
                case OFFER -> addRenderableWidget(MartialButton
                        .create(entry.buttonLabel(), b -> send(entry.questName(), 0))
                        .bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build())
                        .active = entry.active();
                // Active rows are placed by buildActiveQuestRow, which uses the same wide or
                // narrow layout that set the row's height.
                case ACTIVE -> buildActiveQuestRow(entry, y);
            }
            y += entry.height();
        }
    }

    private void buildActiveQuestRow(QuestEntry entry, int y) {
        // On wide rows the text is pushed down 4 px to sit level with the 18 px buttons.
        deferLines(entry.lines(), contentX, y + (wideQuestRows ? 4 : 0), entry.color());

        /* Wide rows use two fixed-width buttons at the right edge; narrow rows
           split the content width between them below the text. */
        int gap = 6;
        int buttonWidth;
        int buttonX;
        int buttonY;
        if (wideQuestRows) {
            buttonWidth = 72;
            // The pair is right-aligned: 72 + 6 + 72 = 150 px back from the content's right edge.
            buttonX = contentX + contentWidth - buttonWidth * 2 - gap;
            buttonY = y;
        } else {
            // Each narrow button gets half of the content width minus the gap, and is never
            // narrower than 1 px.
            buttonWidth = Math.max(1, (contentWidth - gap) / 2);
            buttonX = contentX;
            // Narrow buttons start 4 px below the wrapped text, matching the height given in
            // buildSections.
            buttonY = y + Math.max(LINE_HEIGHT, entry.lines().size() * LINE_HEIGHT) + 4;
        }
        // Turn-in sends action 1 and is enabled only when the row is ready; abandon sends action 2
        // and is always enabled.
        addRenderableWidget(MartialButton
                .create(Component.translatable("screen.martialarts.quests.turn_in"), b -> send(entry.questName(), 1))
                .bounds(buttonX, buttonY, buttonWidth, BUTTON_HEIGHT).build()).active = entry.ready();
        addRenderableWidget(MartialButton
                .create(Component.translatable("screen.martialarts.quests.abandon"), b -> send(entry.questName(), 2))
                .bounds(buttonX + buttonWidth + gap, buttonY, buttonWidth, BUTTON_HEIGHT).build());
    }

    private void deferLines(List<FormattedCharSequence> lines, int x, int y, int color) {
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            textPos.add(new int[]{x, lineY});
            textLines.add(line);
            textColors.add(color);
            lineY += LINE_HEIGHT;
        }
    }

    private void addFooterControls() {
        /* The farewell button sits at the right inner edge, with its width
           clamped to what the panel can hold. */
        int innerRight = left + panelWidth - Math.min(12, Math.max(0, (panelWidth - 1) / 2));
        // innerRight uses the same bounded 12 px inset as the layout's innerX, so the button lines
        // up with the content edge.
        int maxButtonWidth = Math.max(1, innerRight - contentX);
        // The width is a third of the panel, clamped to 72 to 120 px and then to the space
        // available. A 480 px panel gives 160, which is clamped to 120.
        int farewellWidth = Math.min(maxButtonWidth, Math.min(120, Math.max(72, panelWidth / 3)));
        int farewellX = innerRight - farewellWidth;
        addRenderableWidget(MartialButton
                .create(Component.translatable("dialog.martialarts.farewell"), b -> onClose())
                .bounds(farewellX, footerY, farewellWidth, BUTTON_HEIGHT)
                .build());

        footerInfoX = contentX;
        // The footer info area runs from the content's left edge to 6 px before the farewell
        // button.
        footerInfoRight = farewellX - 6;
        // Page buttons appear only with more than one page and more than 40 px of free footer
        // width.
        if (contentPages <= 1 || footerInfoRight <= footerInfoX + 40) return;

        /* Page buttons scale with the free footer width, leaving room for the
           page indicator after them. */
        int available = footerInfoRight - footerInfoX;
        // On a 480 px panel the free width is 330 px, so (330 - 34) / 2 = 148 is clamped to 32 px
        // per button.
        int buttonWidth = Math.max(18, Math.min(32, (available - 34) / 2));
        MartialButton previous = addRenderableWidget(MartialButton
                .create(Component.literal("<"), b -> turnContentPage(-1))
                .bounds(footerInfoX, footerY, buttonWidth, BUTTON_HEIGHT)
                .build());
        previous.active = contentPage > 0;
        MartialButton next = addRenderableWidget(MartialButton
                .create(Component.literal(">"), b -> turnContentPage(1))
                .bounds(footerInfoX + buttonWidth + 4, footerY, buttonWidth, BUTTON_HEIGHT)
                .build());
        next.active = contentPage + 1 < contentPages;
        // The info text now starts after both buttons, the 4 px between them and a 6 px margin.
        footerInfoX += buttonWidth * 2 + 10;
    }

    /** What a quest asks for: the count and target to slay or bring. Gather
        quests may name their target through their own label key. */
    private Component objective(QuestDef def) {
        Identifier id = Identifier.parse(def.targetId());
        Component what;
        if (def.type() == QuestDef.QuestType.HUNT) {
            // Hunt targets are named from the entity type registry; other quests from the gather
            // label or the item's default name.
            what = BuiltInRegistries.ENTITY_TYPE.getValue(id).getDescription();
        } else if (def.gatherLabelKey() != null) {
            what = Component.translatable(def.gatherLabelKey());
        } else {
            what = BuiltInRegistries.ITEM.getValue(id).getDefaultInstance().getHoverName();
        }
        String key = def.type() == QuestDef.QuestType.HUNT
                ? "screen.martialarts.quests.slay" : "screen.martialarts.quests.bring";
        // The translation receives the count first and the target name second.
        return Component.translatable(key, def.count(), what);
    }

    /** 0 accept · 1 turn in · 2 abandon. */
    private void send(String name, int action) {
        // The screen closes after every action instead of updating in place.
        ClientPacketDistributor.sendToServer(new Payloads.QuestActionPayload(entityId, name, action));
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Opening the board does not pause the game.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        MartialUiTheme.drawBackdrop(g, width, height);
        MartialUiTheme.drawPanel(g, left, top, panelWidth, panelHeight, accentColor);
        // The title is cut to the content width; demonic boards draw it in violet instead of the
        // name colour.
        g.text(font, fitText(getTitle().getString(), contentWidth),
                contentX, top + 9,
                boardKind == QuestBoardKind.DEMONIC ? MartialUiTheme.VIOLET : COLOR_NAME);
        int y = top + 22;
        for (FormattedCharSequence line : greetingLines) {
            g.text(font, line, contentX, y, COLOR_DIM, false);
            y += LINE_HEIGHT;
        }
        // Draws the lines queued by deferLines for the current page.
        for (int i = 0; i < textPos.size(); i++) {
            g.text(font, textLines.get(i), textPos.get(i)[0], textPos.get(i)[1], textColors.get(i), false);
        }
        /* The footer shows the page indicator when there are several pages,
           otherwise the player's coins. */
        if (contentPages > 1) {
            String page = Component.translatable("merchant.martialarts.page_indicator",
                    contentPage + 1, contentPages).getString();
            // The page indicator is skipped entirely when it does not fit before the farewell
            // button.
            if (footerInfoX + font.width(page) <= footerInfoRight) {
                g.text(font, page, footerInfoX, footerY + 5, COLOR_DIM);
            }
        } else {
            String coins = Component.translatable("screen.martialarts.coins",
                    Wallet.format(Wallet.count(minecraft.player))).getString();
            // Coins are shown only on single-page boards, cut to the footer width with an ellipsis
            // when needed.
            g.text(font, fitText(coins, Math.max(1, footerInfoRight - footerInfoX)),
                    footerInfoX, footerY + 5, COLOR_DIM);
        }
        // The superclass is called last, so its output is drawn over the panel and text.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Returns the text unchanged if it fits; otherwise cuts it and appends "...". If even the
     * ellipsis does not fit, the text is cut to the width with no ellipsis.
     */
    private String fitText(String text, int maximumWidth) {
        int available = Math.max(1, maximumWidth);
        if (font.width(text) <= available) return text;
        String ellipsis = "...";
        if (available <= font.width(ellipsis)) return font.plainSubstrByWidth(text, available);
        return font.plainSubstrByWidth(text, available - font.width(ellipsis)) + ellipsis;
    }
}
