/*
 * Displays a sect's status, members, quests and guide text from a server-sent payload in a tabbed
 * dialog, and sends the player's choices back to the server. The constructor or update stores the
 * payload, init computes the panel bounds, and rebuild recreates every widget for the active tab.
 * Each frame, extractRenderState draws the text that sits beside those widgets. Buttons send
 * either a SectActionPayload carrying a numeric action id and target string, or a
 * PostSectQuestPayload. The build and draw methods for a tab each recompute the same visible row
 * window from scroll, so their row-height and footer arithmetic must stay in step.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.network.SectPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class SectScreen extends Screen {
    /**
     * Prefix for every translation key the screen uses, such as KEY + "tab.members".
     */
    private static final String KEY = "screen.martialarts.sect.";
    private static final int PREFERRED_WIDTH = 610;
    private static final int PREFERRED_HEIGHT = 370;
    /**
     * Vertical pitch in pixels of one member row. It must match in buildMembers and drawMembers,
     * or the detail text drifts away from its button.
     */
    private static final int MEMBER_ROW = 25;
    /**
     * Quest rows are taller than member rows: an 18-pixel button on top, with the detail line
     * drawn 20 pixels below the row start.
     */
    private static final int QUEST_ROW = 38;

    /**
     * Replaced wholesale by update. Every list, flag and the session id sent with each request are
     * read from the current instance.
     */
    private SectPackets.OpenSectPayload payload;
    private Tab tab = Tab.OVERVIEW;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int contentTop;
    private int contentBottom;
    /**
     * Index of the first visible row or guide line. One value is shared by all tabs and reset to 0
     * on tab switch and on update.
     */
    private int scroll;
    /**
     * Selections are kept as ids rather than indices, so they survive rebuilds, scrolling and
     * payload refreshes. A stale id resolves to null in selectedMember or selectedQuest.
     */
    private String selectedMember = "";
    private String selectedQuest = "";
    /**
     * Quest objective for the post form: 0 shows and posts hunt, 1 shows and posts gather.
     */
    private int objective;
    /**
     * These boxes exist only while their tab is built; rebuild nulls them, and invite and
     * postQuest check for null before reading.
     */
    private EditBox inviteBox;
    private EditBox targetBox;
    private EditBox countBox;
    private EditBox copperBox;

    public SectScreen(SectPackets.OpenSectPayload payload) {
        super(Component.translatable(KEY + "title"));
        this.payload = payload;
    }

    /**
     * Accepts a fresh payload while the screen may already be open. The layout and widgets are
     * redone only when minecraft is set, that is, after the screen has been initialised at least
     * once.
     */
    public void update(SectPackets.OpenSectPayload payload) {
        this.payload = payload;
        this.scroll = 0;
        if (minecraft != null) init(width, height);
    }

    @Override
    protected void init() {
        ResponsiveDialogLayout.Layout layout = ResponsiveDialogLayout.calculate(width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        left = layout.x(); top = layout.y(); panelWidth = layout.width(); panelHeight = layout.height();
        // The content area starts 79 px below the panel top, under the header and the tab row at
        // top + 53, and ends 35 px above the bottom to leave room for the footer buttons. With a
        // 370 px panel it is 256 px tall.
        contentTop = top + 79;
        contentBottom = top + panelHeight - 35;
        rebuild();
    }

    /**
     * Central widget reset used by init, tab clicks, row selection, scrolling and the objective
     * toggle, so any state change becomes visible by calling it.
     */
    private void rebuild() {
        clearFocus();
        clearWidgets();
        // Dropping the old references keeps handlers from reading boxes left over from a different
        // tab's widget set.
        inviteBox = targetBox = countBox = copperBox = null;

        int tabX = left + 12;
        // Tabs split the panel width evenly with a 58 px floor. At 610 px, (610 - 30) / 4 = 145
        // per tab with 141 px buttons, while a 200 px panel gives 42, raised to 58.
        int tabWidth = Math.max(58, (panelWidth - 30) / Tab.values().length);
        for (Tab candidate : Tab.values()) {
            MartialButton button = addRenderableWidget(MartialButton.create(
                    Component.translatable(KEY + "tab." + candidate.name().toLowerCase(Locale.ROOT)),
                    pressed -> selectTab(candidate))
                    .bounds(tabX, top + 53, tabWidth - 4, 18).codex().build());
            // The current tab's button is disabled so it reads as selected.
            button.active = candidate != tab;
            tabX += tabWidth;
        }

        switch (tab) {
            case OVERVIEW -> buildOverview();
            case MEMBERS -> buildMembers();
            case QUESTS -> buildQuests();
            case GUIDE -> buildGuide();
        }

        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "close"), ignored -> onClose())
                .bounds(left + panelWidth - 82, top + panelHeight - 26, 68, 18).codex().build());
    }

    private void selectTab(Tab next) {
        tab = next;
        scroll = 0;
        rebuild();
    }

    /**
     * Only a refresh button is built here; the overview text is drawn each frame by drawOverview.
     */
    private void buildOverview() {
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "refresh"),
                ignored -> action(0, ""))
                .bounds(left + 14, top + panelHeight - 26, 72, 18).codex().build());
    }

    private void buildMembers() {
        // Inviters get a second 23 px footer row for the invite box, so fewer member rows fit.
        int footerRows = payload.canInvite() ? 2 : 1;
        int bottom = contentBottom - footerRows * 23;
        // Example: a 256 px content area with invites gives (256 - 46) / 25 = 8 visible rows, and
        // 20 members allow scroll 0 to 12.
        int visible = Math.max(1, (bottom - contentTop) / MEMBER_ROW);
        int maxScroll = Math.max(0, payload.members().size() - visible);
        // Re-clamps scroll because mouseScrolled allows up to size - 1 and a refreshed payload may
        // hold fewer members.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        int end = Math.min(payload.members().size(), scroll + visible);
        for (int index = scroll; index < end; index++) {
            SectPackets.MemberRow member = payload.members().get(index);
            int y = contentTop + (index - scroll) * MEMBER_ROW;
            MartialButton row = addRenderableWidget(MartialButton.create(
                            Component.literal(fit(member.name(), Math.max(20, panelWidth / 3))),
                            ignored -> {
                                selectedMember = member.id();
                                rebuild();
                            })
                    .bounds(left + 17, y, Math.max(72, panelWidth / 3), 18).codex().build());
            // The player's own row is disabled, so it can never become the selection target for
            // rank actions.
            row.active = !member.self();
        }

        // Rank buttons sit directly above the invite row when it exists, otherwise on the single
        // footer row.
        int actionY = contentBottom - (payload.canInvite() ? 43 : 20);
        SectPackets.MemberRow selected = selectedMember();
        if (payload.canManageRanks()) {
            int x = left + 17;
            MartialButton promote = addRenderableWidget(MartialButton.create(Component.translatable(KEY + "promote"),
                            ignored -> action(5, selectedMember))
                    .bounds(x, actionY, 70, 18).codex().build());
            MartialButton demote = addRenderableWidget(MartialButton.create(Component.translatable(KEY + "demote"),
                            ignored -> action(6, selectedMember))
                    .bounds(x + 75, actionY, 70, 18).codex().build());
            MartialButton remove = addRenderableWidget(MartialButton.create(Component.translatable(KEY + "remove"),
                            ignored -> action(7, selectedMember))
                    .bounds(x + 150, actionY, 70, 18).codex().build());
            // All three rank actions share one enable rule: a member other than the player must be
            // selected.
            boolean enabled = selected != null && !selected.self();
            promote.active = enabled;
            demote.active = enabled;
            remove.active = enabled;
        }

        if (payload.canInvite()) {
            int inviteY = contentBottom - 20;
            int buttonWidth = 68;
            // The invite box fills the width left after the 68 px invite button and margins, with
            // a 70 px floor.
            inviteBox = new EditBox(font, left + 17, inviteY, Math.max(70, panelWidth - buttonWidth - 45), 18,
                    Component.translatable(KEY + "invite_hint"));
            inviteBox.setMaxLength(16);
            inviteBox.setHint(Component.translatable(KEY + "invite_hint"));
            addRenderableWidget(inviteBox);
            addRenderableWidget(MartialButton.create(Component.translatable(KEY + "invite"), ignored -> invite())
                    .bounds(left + panelWidth - buttonWidth - 17, inviteY, buttonWidth, 18).codex().build());
        }
    }

    private void buildQuests() {
        boolean canPost = payload.canIssueQuest();
        // Posting rights reserve 50 px at the bottom for the action button plus the post form,
        // otherwise 24 px for the action button alone.
        int bottom = contentBottom - (canPost ? 50 : 24);
        int visible = Math.max(1, (bottom - contentTop) / QUEST_ROW);
        int maxScroll = Math.max(0, payload.quests().size() - visible);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        int end = Math.min(payload.quests().size(), scroll + visible);
        for (int index = scroll; index < end; index++) {
            SectPackets.QuestRow quest = payload.quests().get(index);
            int y = contentTop + (index - scroll) * QUEST_ROW;
            addRenderableWidget(MartialButton.create(
                            Component.literal(fit(displayTarget(quest.targetId()), panelWidth - 50)),
                            ignored -> {
                                selectedQuest = quest.id();
                                rebuild();
                            })
                    .bounds(left + 17, y, panelWidth - 34, 18).codex().build());
        }

        SectPackets.QuestRow selected = selectedQuest();
        // The single action button sits just under the last possible quest row.
        int actionY = bottom + 2;
        String label = "accept";
        int action = 1;
        boolean enabled = false;
        // allows() takes permission flags, which differ from the action ids sent to the server
        if (selected != null) {
            if (selected.allows(8)) {
                label = "turn_in"; action = 4; enabled = true;
            } else if (selected.allows(2)) {
                label = "abandon"; action = 2; enabled = true;
            } else if (selected.allows(4)) {
                label = "cancel"; action = 3; enabled = true;
            } else if (selected.allows(1)) {
                enabled = true;
            }
        }
        // The lambda needs an effectively final copy of the chosen action id.
        int finalAction = action;
        MartialButton primary = addRenderableWidget(MartialButton.create(Component.translatable(KEY + label),
                        ignored -> action(finalAction, selectedQuest))
                .bounds(left + 17, actionY, 82, 18).codex().build());
        primary.active = enabled;

        if (canPost) {
            int formY = contentBottom - 20;
            buildPostForm(formY);
        }
    }

    /**
     * Lays out type toggle, target, count, copper and post button left to right, each followed by
     * a 4 px gap.
     */
    private void buildPostForm(int y) {
        int x = left + 17;
        int available = panelWidth - 34;
        int typeWidth = 66;
        int countWidth = 44;
        int copperWidth = 58;
        int postWidth = 54;
        // The target box takes what remains, the 16 covering four gaps. At 610 px wide, 576 - 66 -
        // 44 - 58 - 54 - 16 = 338 px.
        int targetWidth = Math.max(60, available - typeWidth - countWidth - copperWidth - postWidth - 16);
        addRenderableWidget(MartialButton.create(
                        Component.translatable(KEY + (objective == 0 ? "hunt" : "gather")),
                        ignored -> {
                            // Toggling rebuilds the screen, which replaces all three boxes, so
                            // their text is saved first and restored into the new boxes.
                            objective = objective == 0 ? 1 : 0;
                            String target = targetBox == null ? "" : targetBox.getValue();
                            String count = countBox == null ? "" : countBox.getValue();
                            String copper = copperBox == null ? "" : copperBox.getValue();
                            rebuild();
                            if (targetBox != null) targetBox.setValue(target);
                            if (countBox != null) countBox.setValue(count);
                            if (copperBox != null) copperBox.setValue(copper);
                        })
                .bounds(x, y, typeWidth, 18).codex().build());
        x += typeWidth + 4;
        targetBox = edit(x, y, targetWidth, 128, "target_hint");
        x += targetWidth + 4;
        countBox = edit(x, y, countWidth, 3, "count_hint");
        x += countWidth + 4;
        copperBox = edit(x, y, copperWidth, 7, "copper_hint");
        x += copperWidth + 4;
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "post"), ignored -> postQuest())
                .bounds(x, y, postWidth, 18).codex().build());
    }

    /**
     * Creates a one-line box whose hint text and narration label share the same translation key,
     * and registers it as a widget.
     */
    private EditBox edit(int x, int y, int width, int maxLength, String hintKey) {
        EditBox box = new EditBox(font, x, y, width, 18, Component.translatable(KEY + hintKey));
        box.setMaxLength(maxLength);
        box.setHint(Component.translatable(KEY + hintKey));
        addRenderableWidget(box);
        return box;
    }

    /**
     * Like the overview, the guide tab builds only a refresh button; its text comes from
     * drawGuide.
     */
    private void buildGuide() {
        addRenderableWidget(MartialButton.create(Component.translatable(KEY + "refresh"),
                ignored -> action(0, ""))
                .bounds(left + 14, top + panelHeight - 26, 72, 18).codex().build());
    }

    private void invite() {
        // A blank invite is dropped locally; otherwise the stripped name is sent as the target of
        // action 8.
        if (inviteBox == null || inviteBox.getValue().isBlank()) return;
        action(8, inviteBox.getValue().strip());
    }

    private void postQuest() {
        if (targetBox == null || countBox == null || copperBox == null) return;
        // Fallbacks are chosen so bad input fails the check below. Unparsable count becomes 0 and
        // is rejected. Unparsable copper becomes -1 and is rejected, while an explicit 0 copper
        // passes.
        int count = parse(countBox.getValue(), 0);
        int copper = parse(copperBox.getValue(), -1);
        if (targetBox.getValue().isBlank() || count <= 0 || copper < 0) return;
        ClientPacketDistributor.sendToServer(new SectPackets.PostSectQuestPayload(
                payload.sessionId(), objective, targetBox.getValue().strip(), count, copper));
    }

    /**
     * Every sect request goes through here with the payload's session id, and a null target is
     * sent as an empty string.
     */
    private void action(int action, String target) {
        ClientPacketDistributor.sendToServer(new SectPackets.SectActionPayload(
                payload.sessionId(), action, target == null ? "" : target));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is handled only when the pointer is over the content area and the vertical
        // delta is non-zero; anything else falls through to the superclass.
        if (mouseX >= left && mouseX <= left + panelWidth && mouseY >= contentTop && mouseY <= contentBottom && scrollY != 0) {
            int maxScroll = switch (tab) {
                case MEMBERS -> Math.max(0, payload.members().size() - 1);
                case QUESTS -> Math.max(0, payload.quests().size() - 1);
                // Guide scroll stops once the last wrapped line reaches the bottom. With 40 lines
                // and a 256 px area showing 25 ten-pixel lines, the maximum is 15.
                case GUIDE -> Math.max(0, guideLines(panelWidth - 44).size() - Math.max(1, (contentBottom - contentTop) / 10));
                default -> 0;
            };
            // Only the sign of the wheel delta matters, so one notch moves one row. A positive
            // delta scrolls toward the top.
            int next = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(scrollY)));
            // Rebuilding only on an actual change avoids recreating widgets when already at a
            // limit, while the event is still reported as consumed.
            if (next != scroll) {
                scroll = next;
                rebuild();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Header, content paper and tab text are drawn first; the superclass call comes last in
        // this method.
        MartialUiTheme.drawCodexBackdrop(graphics, width, height);
        MartialUiTheme.drawCodexFrame(graphics, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(graphics, left + 13, top + 14);
        graphics.text(font, fit(payload.sectName(), Math.max(20, panelWidth - 190)), left + 31, top + 14,
                MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        // Rank names are translated from the ordinal through rankKey, then inserted into the
        // header alongside the tier.
        String rankName = Component.translatable(rankKey(payload.ownRank())).getString();
        String header = Component.translatable(KEY + "header", rankName, payload.tier()).getString();
        graphics.text(font, fit(header, Math.max(20, panelWidth - 180)), left + 14, top + 26,
                MartialUiTheme.CODEX_JADE_LIGHT, false);
        String seat = Component.translatable(KEY + (payload.atSeat() ? "at_seat" : "away_from_seat")).getString();
        // The seat status is right-aligned in a fixed 140 px slot and coloured jade when at the
        // seat, cinnabar when away.
        graphics.text(font, fit(seat, 140), left + panelWidth - 150, top + 26,
                payload.atSeat() ? MartialUiTheme.CODEX_JADE_LIGHT : MartialUiTheme.CODEX_CINNABAR_LIGHT, false);

        MartialUiTheme.drawCodexPaper(graphics, left + 11, contentTop - 5, panelWidth - 22,
                Math.max(1, contentBottom - contentTop + 8), MartialUiTheme.CODEX_JADE);
        switch (tab) {
            case OVERVIEW -> drawOverview(graphics);
            case MEMBERS -> drawMembers(graphics);
            case QUESTS -> drawQuests(graphics);
            case GUIDE -> drawGuide(graphics);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawOverview(GuiGraphicsExtractor graphics) {
        int x = left + 24;
        int y = contentTop + 8;
        drawLine(graphics, Component.translatable(KEY + "overview.rank",
                Component.translatable(rankKey(payload.ownRank()))), x, y, MartialUiTheme.CODEX_INK);
        drawLine(graphics, Component.translatable(KEY + "overview.contribution", payload.contribution(), payload.lifetimeContribution()),
                x, y + 18, MartialUiTheme.CODEX_GOOD);
        drawLine(graphics, Component.translatable(KEY + "overview.renown", payload.renown(), payload.tier()),
                x, y + 36, MartialUiTheme.CODEX_INK);
        drawLine(graphics, Component.translatable(KEY + "overview.members", payload.members().size(), 64),
                x, y + 54, MartialUiTheme.CODEX_INK);
        drawLine(graphics, Component.translatable(KEY + "overview.quest_cap", payload.questEarnedToday(), payload.questRemainingToday()),
                x, y + 72, MartialUiTheme.CODEX_INK);
        int note = y + 98;
        String key = payload.atSeat() ? "overview.seat_ready" : "overview.seat_note";
        drawWrapped(graphics, Component.translatable(KEY + key).getString(), x, note, panelWidth - 48, MartialUiTheme.CODEX_MUTED);
    }

    /**
     * Uses the same window math as buildMembers, but does not clamp scroll, relying on the clamp
     * done in the preceding rebuild.
     */
    private void drawMembers(GuiGraphicsExtractor graphics) {
        int footerRows = payload.canInvite() ? 2 : 1;
        int bottom = contentBottom - footerRows * 23;
        int visible = Math.max(1, (bottom - contentTop) / MEMBER_ROW);
        int end = Math.min(payload.members().size(), scroll + visible);
        for (int index = scroll; index < end; index++) {
            SectPackets.MemberRow member = payload.members().get(index);
            // The +4 offset vertically centres the 8 px text against the 18 px row button.
            int y = contentTop + (index - scroll) * MEMBER_ROW + 4;
            String rank = Component.translatable(rankKey(member.rank())).getString();
            String detail = Component.translatable(KEY + "member_detail",
                    rank, member.contribution()).getString();
            graphics.text(font, fit(detail, panelWidth / 2), left + panelWidth / 3 + 29, y,
                    member.online() ? MartialUiTheme.CODEX_GOOD : MartialUiTheme.CODEX_MUTED, false);
        }
        // When the list is empty, no row buttons exist, so this message fills the content area
        // instead.
        if (payload.members().isEmpty()) {
            drawLine(graphics, Component.translatable(KEY + "members_empty"), left + 24, contentTop + 8,
                    MartialUiTheme.CODEX_MUTED);
        }
    }

    private void drawQuests(GuiGraphicsExtractor graphics) {
        int bottom = contentBottom - (payload.canIssueQuest() ? 50 : 24);
        int visible = Math.max(1, (bottom - contentTop) / QUEST_ROW);
        int end = Math.min(payload.quests().size(), scroll + visible);
        for (int index = scroll; index < end; index++) {
            SectPackets.QuestRow quest = payload.quests().get(index);
            // The +20 offset places the detail line beneath the quest's button within the 38 px
            // row.
            int y = contentTop + (index - scroll) * QUEST_ROW + 20;
            String objectiveName = Component.translatable(KEY + (quest.objective() == 0 ? "hunt" : "gather")).getString();
            // A blank claimant is shown as the translated open label.
            String claimant = quest.claimant().isBlank()
                    ? Component.translatable(KEY + "open").getString() : quest.claimant();
            String detail = Component.translatable(KEY + "quest_detail",
                    objectiveName, quest.progress(), quest.required(),
                    quest.copperReward(), quest.contributionReward(), claimant).getString();
            graphics.text(font, fit(detail, panelWidth - 50), left + 25, y, MartialUiTheme.CODEX_MUTED, false);
        }
        if (payload.quests().isEmpty()) {
            drawLine(graphics, Component.translatable(KEY + "quests_empty"), left + 24, contentTop + 8,
                    MartialUiTheme.CODEX_MUTED);
        }
    }

    /**
     * Guide lines are spaced 10 px apart; the first line uses the highlight colour, the rest use
     * ink.
     */
    private void drawGuide(GuiGraphicsExtractor graphics) {
        List<FormattedCharSequence> lines = guideLines(panelWidth - 44);
        int visible = Math.max(1, (contentBottom - contentTop) / 10);
        int end = Math.min(lines.size(), scroll + visible);
        for (int index = scroll; index < end; index++) {
            graphics.text(font, lines.get(index), left + 22, contentTop + 5 + (index - scroll) * 10,
                    index == 0 ? MartialUiTheme.CODEX_GOOD : MartialUiTheme.CODEX_INK, false);
        }
    }

    /**
     * Wraps translation keys guide.0 to guide.8 to the given width and adds an empty line after
     * each, so the list length depends on text and width.
     */
    private List<FormattedCharSequence> guideLines(int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int index = 0; index < 9; index++) {
            lines.addAll(font.split(Component.translatable(KEY + "guide." + index), maxWidth));
            lines.add(FormattedCharSequence.EMPTY);
        }
        return lines;
    }

    private SectPackets.MemberRow selectedMember() {
        // Linear lookup by id. Returns null when nothing is selected or the selected row is absent
        // from the current payload.
        return payload.members().stream().filter(row -> row.id().equals(selectedMember)).findFirst().orElse(null);
    }

    private SectPackets.QuestRow selectedQuest() {
        return payload.quests().stream().filter(row -> row.id().equals(selectedQuest)).findFirst().orElse(null);
    }

    /**
     * Clamps the ordinal to 0 to 5, so -3 maps to servant and 9 to sect_leader.
     */
    private String rankKey(int ordinal) {
        String name = switch (Math.max(0, Math.min(5, ordinal))) {
            case 1 -> "outer_disciple";
            case 2 -> "inner_disciple";
            case 3 -> "core_disciple";
            case 4 -> "elder";
            case 5 -> "sect_leader";
            default -> "servant";
        };
        return "sect_rank.martialarts." + name;
    }

    /**
     * Drops any namespace before the first colon and turns underscores into spaces, so
     * "minecraft:iron_ore" shows as "iron ore".
     */
    private String displayTarget(String target) {
        if (target == null) return "";
        int separator = target.indexOf(':');
        String value = separator < 0 ? target : target.substring(separator + 1);
        return value.replace('_', ' ');
    }

    private void drawLine(GuiGraphicsExtractor graphics, Component text, int x, int y, int color) {
        graphics.text(font, text, x, y, color, false);
    }

    /**
     * Splits the text to the given width and advances 10 px per wrapped line.
     */
    private void drawWrapped(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color) {
        int offset = 0;
        for (FormattedCharSequence line : font.split(Component.literal(text), width)) {
            graphics.text(font, line, x, y + offset, color, false);
            offset += 10;
        }
    }

    /**
     * Any runtime failure, including a null value or a non-numeric string, returns the fallback.
     */
    private int parse(String value, int fallback) {
        try { return Integer.parseInt(value.strip()); } catch (RuntimeException exception) { return fallback; }
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it trims characters from the end until
     * the prefix plus "..." fits, and may reduce to just "..." when the width is tiny.
     */
    private String fit(String text, int width) {
        String value = text == null ? "" : text;
        if (font.width(value) <= width) return value;
        String suffix = "...";
        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end) + suffix) > width) end--;
        // avoid cutting a surrogate pair in half
        if (end > 0 && end < value.length()
                && Character.isHighSurrogate(value.charAt(end - 1))
                && Character.isLowSurrogate(value.charAt(end))) end--;
        return value.substring(0, end) + suffix;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Declaration order sets both the tab button order and the per-tab switch choices; the
     * lowercased name forms each tab's label key.
     */
    private enum Tab { OVERVIEW, MEMBERS, QUESTS, GUIDE }
}
