/*
 * Shows the dialog for talking to a civilian entity, built entirely from the payload the server
 * sent. The dialog holds a name, a greeting line, an optional rumor about a landmark, the player's
 * coin count, and one button per action the payload allows. `init` sizes the panel and stores
 * position and compact flags in fields, and `extractRenderState` reads those same fields to place
 * its text, so rendering depends on `init` having run first. The propose and child buttons send a
 * `CivilianActionPayload` and close the screen, while farewell only closes it.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.VillageRumors;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.network.Payloads;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class CivilianScreen extends Screen {
    private static final int PREFERRED_WIDTH = 280;
    private static final int PREFERRED_HEIGHT = 160;
    private static final int RUMOR_PREFERRED_HEIGHT = 212;
    private static final int COLOR_NAME = MartialUiTheme.GOLD_LIGHT;
    private static final int COLOR_TEXT = MartialUiTheme.TEXT, COLOR_DIM = MartialUiTheme.TEXT_DIM;

    private final Payloads.OpenCivilianPayload info;
    private final int preferredPanelHeight;
    private int left, top, panelWidth, panelHeight;
    private boolean compactHeight, severeCompact;

    public CivilianScreen(Payloads.OpenCivilianPayload info) {
        super(Component.translatable("entity.martialarts.civilian"));
        this.info = info;
        // A rumor needs room for its header and up to three wrapped lines, so the preferred height
        // rises from 160 to 212.
        this.preferredPanelHeight = VillageRumors.isPresent(info.rumorCode())
                ? RUMOR_PREFERRED_HEIGHT : PREFERRED_HEIGHT;
    }

    @Override
    protected void init() {
        ResponsiveDialogLayout.Layout panel = ResponsiveDialogLayout.calculate(width, height,
                PREFERRED_WIDTH, preferredPanelHeight);
        left = panel.x();
        top = panel.y();
        panelWidth = panel.width();
        panelHeight = panel.height();
        // Without a rumor the preferred height is 160, so `compactHeight` and `severeCompact` are
        // always equal in that case.
        compactHeight = panelHeight < preferredPanelHeight;
        severeCompact = panelHeight < 160;
        // 12 px margins on both sides; the `max(1)` keeps widths positive on very narrow panels.
        int bx = left + 12, bw = Math.max(1, panelWidth - 24);
        int buttonHeight = severeCompact ? 16 : compactHeight ? 18 : 20;
        int buttonStep = severeCompact ? 18 : compactHeight ? 20 : 23;
        // Farewell is always added, so the count runs from 1 to 3.
        int buttonCount = 1 + (info.canMarry() ? 1 : 0) + (info.canTryForChild() ? 1 : 0);
        // Height of the whole button stack, for example three full-size buttons give 20 + 2 * 23 =
        // 66.
        int blockHeight = buttonHeight + (buttonCount - 1) * buttonStep;
        int actionY = top + (VillageRumors.isPresent(info.rumorCode())
                ? (severeCompact ? 58 : 104) : (severeCompact ? 42 : 56));
        int minimumActionY = top + (VillageRumors.isPresent(info.rumorCode())
                ? (severeCompact ? 58 : compactHeight ? 90 : 104)
                : (severeCompact ? 42 : compactHeight ? 45 : 56));
        // Latest start that still ends the stack 19 px (18 when severe) above the bottom, leaving
        // room for the coin line at 13 px above the bottom.
        int latestActionY = top + panelHeight - (severeCompact ? 18 : 19) - blockHeight;
        // Order matters: pull the stack up to fit, then push it down to its minimum only if that
        // still fits, and finally never start above `top + 24`, even if that overflows. Example
        // with a rumor and panel height 180: compact, three buttons make a block of 58, latest is
        // top+103, so actionY becomes top+103.
        actionY = Math.min(actionY, latestActionY);
        if (latestActionY >= minimumActionY) actionY = Math.max(minimumActionY, actionY);
        actionY = Math.max(top + 24, actionY);
        if (info.canMarry()) {
            addRenderableWidget(MartialButton.create(Component.translatable("dialog.martialarts.propose", Wallet.format(81)),
                    b -> send(0)).bounds(bx, actionY, bw, buttonHeight).build());
            actionY += buttonStep;
        }
        if (info.canTryForChild()) {
            addRenderableWidget(MartialButton.create(Component.translatable("dialog.martialarts.try_for_child"),
                    b -> send(1)).bounds(bx, actionY, bw, buttonHeight).build());
            actionY += buttonStep;
        }
        addRenderableWidget(MartialButton.create(Component.translatable("dialog.martialarts.farewell"),
                b -> onClose()).bounds(bx, actionY, bw, buttonHeight).build());
    }

    private void send(int action) {
        // Action 0 is the propose button and 1 is the child button, as wired in `init`; the screen
        // closes at once without waiting for a reply.
        ClientPacketDistributor.sendToServer(new Payloads.CivilianActionPayload(info.entityId(), action));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        MartialUiTheme.drawBackdrop(g, width, height);
        MartialUiTheme.drawPanel(g, left, top, panelWidth, panelHeight, MartialUiTheme.JADE);
        int bx = left + 12, textWidth = Math.max(1, panelWidth - 24);
        // 名前は対象エンティティが見つかればそこから取る
        String who = getTitle().getString();
        // Falls back to the translated title when the entity is not loaded on the client.
        if (minecraft != null && minecraft.level != null) {
            var e = minecraft.level.getEntity(info.entityId());
            if (e != null) who = e.getName().getString();
        }
        g.text(font, fitText(who, textWidth), bx, top + (severeCompact ? 7 : 10), COLOR_NAME);
        // 結婚済みは配偶者向けの台詞、それ以外はエンティティ ID から台詞を選ぶ
        String lineKey;
        if (info.marriedToYou()) {
            lineKey = info.pregnant() ? "dialog.martialarts.spouse_pregnant"
                    : (info.female() ? "dialog.martialarts.spouse_f" : "dialog.martialarts.spouse_m");
        } else {
            // Picks one of three greeting variants from the entity id, for example id 7 gives n =
            // 2.
            int n = 1 + (info.entityId() % 3);
            lineKey = info.female() ? ("dialog.martialarts.civilian_f_" + n) : ("dialog.martialarts.civilian_" + n);
        }
        // The greeting is capped at one line when severe and two otherwise; further lines are
        // dropped.
        drawWrapped(g, Component.translatable(lineKey), bx, top + (severeCompact ? 19 : 26),
                textWidth, COLOR_TEXT, severeCompact ? 1 : 2);
        if (VillageRumors.isPresent(info.rumorCode())) {
            g.text(font, Component.translatable("dialog.martialarts.rumor_header"), bx,
                    top + (severeCompact ? 32 : 51), MartialUiTheme.GOLD_LIGHT, false);
            // Type 0 names a temple and any other type a pavilion.
            int type = VillageRumors.type(info.rumorCode());
            String place = type == 0 ? "temple" : "pavilion";
            String distance = VillageRumors.distanceName(VillageRumors.distanceBand(info.rumorCode()));
            Component direction = Component.translatable("direction.martialarts."
                    + VillageRumors.directionName(VillageRumors.direction(info.rumorCode())));
            // The compact form fills one generic template with landmark, direction and distance as
            // arguments; the full form uses a key per place and distance, with only the direction
            // passed in.
            Component rumor = compactHeight
                    ? Component.translatable("dialog.martialarts.rumor.compact",
                    Component.translatable("dialog.martialarts.rumor.landmark." + place), direction,
                    Component.translatable("dialog.martialarts.rumor.distance." + distance))
                    : Component.translatable("dialog.martialarts.rumor." + place + "." + distance, direction);
            // Together with the 6 px indent, this leaves an 18 px right margin.
            int rumorWidth = Math.max(1, panelWidth - 36);
            if (severeCompact) {
                // Severe layouts give the rumor a single truncated line instead of wrapped text.
                g.text(font, fitText(rumor.getString(), rumorWidth), bx + 6, top + 43, COLOR_DIM);
            } else {
                drawWrapped(g, rumor, bx + 6, top + 64, rumorWidth, COLOR_DIM, compactHeight ? 2 : 3);
            }
        }
        g.text(font, fitText(Component.translatable("screen.martialarts.coins",
                Wallet.format(Wallet.count(minecraft.player))).getString(), textWidth), bx,
                top + panelHeight - 13, COLOR_DIM);
        super.extractRenderState(g, mx, my, pt); // ボタン本体は実ボタンに任せる
    }

    /**
     * Draws at most `maxLines` lines spaced 10 px apart and returns the y just below the last
     * drawn line; extra lines are cut without an ellipsis.
     */
    private int drawWrapped(GuiGraphicsExtractor g, Component text, int x, int y, int maxWidth,
            int color, int maxLines) {
        int rendered = 0;
        for (FormattedCharSequence sequence : font.split(text, maxWidth)) {
            if (rendered >= maxLines) break;
            g.text(font, sequence, x, y + rendered * 10, color, false);
            rendered++;
        }
        return y + rendered * 10;
    }

    /**
     * Returns the text unchanged if it fits. If even "..." does not fit, it hard-cuts the text;
     * otherwise it cuts to leave room for the dots, trims trailing spaces and appends them.
     */
    private String fitText(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String dots = "...";
        if (maxWidth <= font.width(dots)) return font.plainSubstrByWidth(text, maxWidth);
        return font.plainSubstrByWidth(text, maxWidth - font.width(dots)).stripTrailing() + dots;
    }
    @Override public boolean isPauseScreen() { return false; }
}
