/*
 * Client screen for a mentor conversation that turns the player's martial data into a list of
 * button choices for the current page, lays them out in rows that fit the panel, and splits them
 * into content pages with arrow controls when they overflow. Navigation choices change the page
 * and call rebuild; purchase choices send a MasterActionPayload carrying the mentor's entity id,
 * an action code (0 style, 1 technique, 2 training method, 3 limit break, 4 outfit) and an
 * argument, then close the screen. init must set the layout fields before rebuild, and
 * extractRenderState draws the panel, title, greeting and coin count beneath the buttons.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.MentorOutfits;
import com.jalvilix.martialarts.core.MentorPricing;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.core.TrainingMethod;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The master dialog: a button menu that requires no text input.
 *
 * <ul>
 *   <li>Learn My Style — the teacher's styles not yet known, priced by the style.</li>
 *   <li>Techniques — only those of the player's own style, and only if that
 *       style is among {@code teachableStyles}.</li>
 *   <li>Training Methods — every method, from any mentor.</li>
 *   <li>Attire — the outfit matching the mentor's own style.</li>
 *   <li>Limit Break — Grandmasters only, with the next level and its price.</li>
 * </ul>
 *
 * This screen only presents choices; each one is sent to the server.
 */
public class MasterDialogScreen extends Screen {

    /**
     * Preferred panel size handed to ResponsiveDialogLayout; the panel it returns can be smaller,
     * which is what compactHeight reacts to.
     */
    private static final int PREFERRED_WIDTH = 300;
    private static final int PREFERRED_HEIGHT = 244;

    private static final int COLOR_NAME = MartialUiTheme.GOLD_LIGHT;
    private static final int COLOR_TEXT = MartialUiTheme.TEXT;
    private static final int COLOR_DIM = MartialUiTheme.TEXT_DIM;

    /**
     * Sent with every payload so the server can tell which mentor the player is dealing with.
     */
    private final int entityId;
    /**
     * A single style for most mentor kinds and EVIL_STYLES for kinds 1 and 4; its length also
     * selects the student check in extractRenderState.
     */
    private final FightingStyle[] teachableStyles;
    /** The mentor's own style — its matching outfit is for sale here. */
    private final FightingStyle outfitStyle;
    /**
     * Chooses the panel accent: vermilion when set, jade otherwise.
     */
    private final boolean evil;
    /**
     * Only when set does the main page offer the limit break choice.
     */
    private final boolean grandmaster;
    /**
     * Suffix appended to the greeting translation key, with or without the student prefix.
     */
    private final String greetingBase;

    private enum Page {
        MAIN,
        TECHNIQUES,
        TRAINING,
        ATTIRE
    }

    /**
     * page picks which list buildChoices produces, and contentPage picks the slice of that list
     * shown; contentPages is recomputed on every rebuild.
     */
    private Page page = Page.MAIN;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int dividerY;
    private int contentPage;
    private int contentPages = 1;
    /**
     * Set in init when the panel is shorter than 210 px; it tightens title spacing, row height,
     * row step and greeting line count.
     */
    private boolean compactHeight;

    /** One dialog button: its label, its action and whether it is enabled. */
    private record Choice(Component label, Runnable action, boolean active) {}

    /**
     * Private so that callers go through forTeacher, which fixes the style list, flags and keys
     * for each kind.
     */
    private MasterDialogScreen(int entityId, FightingStyle[] teachableStyles, FightingStyle outfitStyle,
                               boolean evil, boolean grandmaster, String greetingBase, Component title) {
        super(title);
        this.entityId = entityId;
        this.teachableStyles = teachableStyles;
        this.outfitStyle = outfitStyle;
        this.evil = evil;
        this.grandmaster = grandmaster;
        this.greetingBase = greetingBase;
    }

    /** Builds the dialog for a mentor kind: 1 bandit leader, 2 grandmaster,
        3 bandit grandmaster, 4 demonic instructor, 5 demonic elder,
        anything else a style master. */
    public static MasterDialogScreen forTeacher(int entityId, FightingStyle style, int teacherKind) {
        // Style names are lowercased with Locale.ROOT, so the translation keys do not change with
        // the default locale.
        return switch (teacherKind) {
            case 1 -> new MasterDialogScreen(entityId, FightingStyle.EVIL_STYLES, style,
                true, false, "bandit_leader",
                Component.translatable("entity.martialarts.bandit_leader"));
            case 2 -> new MasterDialogScreen(entityId, new FightingStyle[]{style}, style,
                false, true, "grandmaster",
                Component.translatable("entity.martialarts.grandmaster." + style.name().toLowerCase(java.util.Locale.ROOT)));
            case 3 -> new MasterDialogScreen(entityId, new FightingStyle[]{style}, style,
                true, true, "bandit_grandmaster",
                Component.translatable("entity.martialarts.bandit_grandmaster." + style.name().toLowerCase(java.util.Locale.ROOT)));
            case 4 -> new MasterDialogScreen(entityId, FightingStyle.EVIL_STYLES, style,
                true, false, "demonic_instructor",
                Component.translatable("entity.martialarts.demonic_cultivator"));
            case 5 -> new MasterDialogScreen(entityId, new FightingStyle[]{style}, style,
                true, true, "demonic_elder",
                Component.translatable("entity.martialarts.demonic_cultivator"));
            default -> new MasterDialogScreen(entityId, new FightingStyle[]{style}, style,
                false, false, style.name().toLowerCase(java.util.Locale.ROOT),
                Component.translatable("entity.martialarts.master."
                    + style.name().toLowerCase(java.util.Locale.ROOT)));
        };
    }

    @Override
    protected void init() {
        // init also runs again when the window is resized, so the layout is recalculated and the
        // buttons rebuilt to the new size.
        ResponsiveDialogLayout.Layout layout = ResponsiveDialogLayout.calculate(width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        left = layout.x();
        top = layout.y();
        panelWidth = layout.width();
        panelHeight = layout.height();
        compactHeight = panelHeight < 210;
        // The divider sits 52 px below the panel top, or 42 px in compact mode, and the button
        // area starts just under it.
        dividerY = top + (compactHeight ? 42 : 52);
        rebuild();
    }

    /** Rebuilds the buttons of the selected page and content page; known
        techniques and methods are shown disabled. */
    private void rebuild() {
        // Every rebuild removes all widgets, the page arrows included, and adds back only what the
        // current page needs.
        clearWidgets();
        // The attachment is read on each rebuild, so known and unknown entries follow the player's
        // current data.
        MartialData data = minecraft.player.getData(ModAttachments.MARTIAL);
        int x = left + 12;
        int w = Math.max(1, panelWidth - 24);

        List<Choice> choices = buildChoices(data);
        int rowHeight = compactHeight ? 18 : 20;
        int rowStep = compactHeight ? 20 : 23;
        int bodyTop = dividerY + (compactHeight ? 6 : 10);
        int bodyBottom = top + panelHeight - 18;
        // Two passes: first count the rows that fit with no navigation, and if the choices exceed
        // that, reserve 20 px for the arrows and count again. Example at full 244 px height:
        // bodyTop is top+62 and bodyBottom top+226, giving 1+(164-20)/23 = 7 rows; with 9 choices
        // the bottom drops to top+206, giving 1+124/23 = 6 rows per page.
        int rowsWithoutNav = rowsThatFit(bodyTop, bodyBottom, rowHeight, rowStep);
        boolean needsNavigation = choices.size() > rowsWithoutNav;
        if (needsNavigation) bodyBottom -= 20;

        int rowsPerPage = rowsThatFit(bodyTop, bodyBottom, rowHeight, rowStep);
        // Ceiling division; with 9 choices and 6 rows, (9+5)/6 = 2 pages. rowsThatFit never
        // returns zero, so the division is defined.
        contentPages = Math.max(1, (choices.size() + rowsPerPage - 1) / rowsPerPage);
        // Keeps the content page in range after the choice count shrinks, for example after a
        // resize allows more rows.
        contentPage = Math.max(0, Math.min(contentPage, contentPages - 1));

        int first = contentPage * rowsPerPage;
        int last = Math.min(choices.size(), first + rowsPerPage);
        int y = bodyTop;
        for (int i = first; i < last; i++) {
            Choice choice = choices.get(i);
            // Each button's handler runs the action captured by its own choice.
            MartialButton button = MartialButton.create(choice.label(), b -> choice.action().run())
                .bounds(x, y, w, rowHeight)
                .build();
            // Inactive choices, such as known techniques or maxed limit breaks, are drawn but
            // cannot be clicked.
            button.active = choice.active();
            addRenderableWidget(button);
            y += rowStep;
        }
        if (contentPages > 1) addPageControls();
    }

    private List<Choice> buildChoices(MartialData data) {
        List<Choice> choices = new ArrayList<>();
        switch (page) {
            case MAIN -> {
                // Only styles that are visible to the player and not yet known are offered; each
                // sends action 0 with the style id.
                for (FightingStyle style : teachableStyles) {
                    if (!style.visibleFor(data)) continue;
                    if (!data.knowsStyle(style)) {
                        choices.add(new Choice(Component.translatable(
                            "dialog.martialarts.learn_style",
                            Component.translatable(style.translationKey()),
                            Wallet.format(MentorPricing.stylePrice(style))),
                            () -> send(0, style.id()), true));
                    }
                }
                choices.add(new Choice(Component.translatable("dialog.martialarts.techniques"),
                    () -> setPage(Page.TECHNIQUES), true));
                choices.add(new Choice(Component.translatable("dialog.martialarts.training"),
                    () -> setPage(Page.TRAINING), true));
                choices.add(new Choice(Component.translatable("dialog.martialarts.attire"),
                    () -> setPage(Page.ATTIRE), true));
                // At two limit breaks the choice shows the maxed label and is disabled; otherwise
                // it shows the next level, priced at 486 when none has been taken and 1458 after
                // one.
                if (grandmaster) {
                    Component limit = data.limitBreaks >= 2
                        ? Component.translatable("dialog.martialarts.limit_maxed")
                        : Component.translatable("dialog.martialarts.limit_break",
                            data.limitBreaks + 1,
                            Wallet.format(data.limitBreaks == 0 ? 486 : 1458));
                    choices.add(new Choice(limit, () -> send(3, 0),
                        data.limitBreaks < 2));
                }
                choices.add(new Choice(Component.translatable("dialog.martialarts.farewell"), this::onClose, true));
            }
            case TECHNIQUES -> {
                boolean any = false;
                for (FightingStyle style : teachableStyles) {
                    if (!style.visibleFor(data)) continue;
                    // Techniques are listed only for the style the player currently has, and only
                    // if that style is one this mentor teaches.
                    if (data.style != style) continue;
                    for (Technique t : Technique.ofStyle(style)) {
                        // Known techniques keep their row but get the known label and are
                        // disabled; unknown ones show price and required stat total.
                        Component label = data.knows(t)
                            ? Component.translatable("dialog.martialarts.known", Component.translatable(t.translationKey()))
                            : Component.translatable(
                                "dialog.martialarts.learn_technique",
                                Component.translatable(t.translationKey()),
                                Wallet.format(t.priceCopper()),
                                t.requiredStatTotal());
                        choices.add(new Choice(label,
                            () -> send(1, t.ordinal()),
                            !data.knows(t)));
                        any = true;
                    }
                }
                // When no technique was listed, a choice pointing back to the main page explains
                // why.
                if (!any) {
                    choices.add(new Choice(Component.translatable("dialog.martialarts.need_my_style"),
                        () -> setPage(Page.MAIN), true));
                }
                addBackChoice(choices);
            }
            case TRAINING -> {
                // Every training method is listed whatever the mentor's style, each sending action
                // 2 with the method ordinal.
                for (TrainingMethod m : TrainingMethod.values()) {
                    Component label = data.knows(m)
                        ? Component.translatable("dialog.martialarts.known", Component.translatable(m.translationKey()))
                        : Component.translatable("dialog.martialarts.learn_method", Component.translatable(m.translationKey()), Wallet.format(m.priceCopper()));
                    choices.add(new Choice(label, () -> send(2, m.ordinal()), !data.knows(m)));
                }
                addBackChoice(choices);
            }
            case ATTIRE -> {
                MentorOutfits outfit = MentorOutfits.forStyle(outfitStyle);
                // MentorOutfits.forStyle can return null, in which case the attire page holds only
                // the back choice.
                if (outfit != null) {
                    choices.add(new Choice(Component.translatable("dialog.martialarts.buy_outfit",
                        Component.translatable(outfit.nameKey()), Wallet.format(outfit.priceCopper())),
                        () -> send(4, outfitStyle.id()), true));
                }
                addBackChoice(choices);
            }
        }
        return choices;
    }

    /**
     * The first row needs rowHeight and each extra row needs rowStep. Compact example with 100 px
     * available: 1+(100-18)/20 = 5 rows; the result is never below 1.
     */
    private int rowsThatFit(int bodyTop, int bodyBottom, int rowHeight, int rowStep) {
        int available = Math.max(1, bodyBottom - bodyTop);
        return Math.max(1, 1 + Math.max(0, available - rowHeight) / rowStep);
    }

    private void addBackChoice(List<Choice> choices) {
        choices.add(new Choice(Component.translatable("dialog.martialarts.back"), () -> setPage(Page.MAIN), true));
    }

    private void addPageControls() {
        // The arrows sit 34 px above the panel bottom, above the page counter at 29 px and the
        // coin line at 14 px.
        int y = top + panelHeight - 34;
        // Arrow width is a third of the inner width, clamped to 20..42; a 300 px panel gives 264/3
        // = 88, clamped to 42.
        int buttonWidth = Math.max(20, Math.min(42, (panelWidth - 36) / 3));
        MartialButton previous = MartialButton.create(Component.literal("<"), b -> turnPage(-1))
            .bounds(left + 12, y, buttonWidth, 16)
            .build();
        previous.active = contentPage > 0;
        addRenderableWidget(previous);

        MartialButton next = MartialButton.create(Component.literal(">"), b -> turnPage(1))
            .bounds(left + panelWidth - 12 - buttonWidth, y, buttonWidth, 16)
            .build();
        next.active = contentPage + 1 < contentPages;
        addRenderableWidget(next);
    }

    private void turnPage(int delta) {
        // Clamped, so a click on a disabled edge arrow cannot step outside the page range.
        contentPage = Math.max(0, Math.min(contentPages - 1, contentPage + delta));
        rebuild();
    }

    private void setPage(Page page) {
        this.page = page;
        // Switching pages always starts at the first content page.
        contentPage = 0;
        rebuild();
    }

    /**
     * The server decides whether the action succeeds; the dialog closes right after sending, so it
     * never shows the outcome.
     */
    private void send(int action, int arg) {
        ClientPacketDistributor.sendToServer(
            new Payloads.MasterActionPayload(entityId, action, arg));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        MartialUiTheme.drawBackdrop(g, width, height);
        MartialUiTheme.drawPanel(g, left, top, panelWidth, panelHeight, evil ? MartialUiTheme.VERMILION : MartialUiTheme.JADE);
        int x = left + 12;
        int textWidth = Math.max(1, panelWidth - 24);
        int y = top + (compactHeight ? 7 : 10);
        g.text(font, fitText(getTitle().getString(), textWidth), x, y, COLOR_NAME);
        y += compactHeight ? 12 : 13;

        MartialData data = minecraft.player.getData(ModAttachments.MARTIAL);
        // For a single-style mentor the player is a student when their style matches it; for a
        // multi-style mentor, any evil style that is not legendary counts.
        boolean isStudent = teachableStyles.length == 1
            ? data.style == teachableStyles[0]
            : (data.style.isEvil() && !data.style.isLegendary());
        String greetingKey = (isStudent ? "dialog.martialarts.greeting_student." : "dialog.martialarts.greeting.")
            + greetingBase;
        int maxGreetingLines = compactHeight ? 2 : 3;
        List<String> greetingLines = wrap(Component.translatable(greetingKey).getString(), textWidth);
        for (int greetingLine = 0; greetingLine < Math.min(maxGreetingLines, greetingLines.size()); greetingLine++) {
            String line = greetingLines.get(greetingLine);
            // When the greeting has more lines than are allowed, the last shown line gets an
            // ellipsis and is refitted to the width.
            if (greetingLine + 1 == maxGreetingLines && greetingLines.size() > maxGreetingLines) {
                line = fitText(line + "...", textWidth);
            }
            g.text(font, line, x, y, COLOR_TEXT);
            y += 10;
        }

        MartialUiTheme.drawDivider(g, left + 12, dividerY, textWidth);
        // The coin count comes from the player's wallet every frame and is truncated to the panel
        // width.
        String coins = Component.translatable("screen.martialarts.coins", Wallet.format(Wallet.count(minecraft.player))).getString();
        g.text(font, fitText(coins, textWidth), x, top + panelHeight - 14, COLOR_DIM);
        if (contentPages > 1) {
            String pageText = (contentPage + 1) + "/" + contentPages;
            // The page counter is centred horizontally between the two arrows.
            g.text(font, pageText, left + (panelWidth - font.width(pageText)) / 2, top + panelHeight - 29, COLOR_DIM);
        }
        // Called last so the buttons are drawn over the panel and text.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Greedy word wrap on spaces: a word goes to a new line when adding it would exceed the width,
     * and a single word wider than the limit still stands unbroken on its own line.
     */
    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (font.width(candidate) > maxWidth && !current.isEmpty()) {
                lines.add(current.toString());
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(candidate);
            }
        }
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }

    /**
     * Cuts text to the width and appends "..."; when the width cannot even hold the ellipsis, the
     * text is cut plainly with no ellipsis.
     */
    private String fitText(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        if (maxWidth <= font.width(ellipsis)) return font.plainSubstrByWidth(text, maxWidth);
        return font.plainSubstrByWidth(text, maxWidth - font.width(ellipsis)).stripTrailing() + ellipsis;
    }

    /**
     * Returning false keeps the game running in single player while the dialog is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
