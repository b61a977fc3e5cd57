/*
 * Dialog for a child entity, built from an OpenChildPayload: a name box with a rename button, plus
 * buttons to toggle follow or stay, teach a style, teach a technique, or leave. Each action button
 * sends a ChildActionPayload with code 0, 1 or 2 and closes the screen; rename sends a
 * RenameChildPayload only for a new, non-blank name. The child's current name is read live from
 * the client level by entity id, while the other details come from the payload. The layout shrinks
 * through three height tiers.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.network.Payloads;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Interaction screen for a child: rename, follow/stay, and teaching a style or techniques.
 */
public class ChildScreen extends Screen {

    private static final int PREFERRED_WIDTH = 280;
    private static final int PREFERRED_HEIGHT = 196;
    private static final int COLOR_NAME = MartialUiTheme.GOLD_LIGHT;
    private static final int COLOR_TEXT = MartialUiTheme.TEXT;
    private static final int COLOR_DIM = MartialUiTheme.TEXT_DIM;

    /**
     * A snapshot taken when the screen opened; following, taught and styleId are not refreshed
     * while it is open.
     */
    private final Payloads.OpenChildPayload info;
    private EditBox nameBox;
    private int left, top, panelWidth, panelHeight;
    private boolean compactHeight;

    public ChildScreen(Payloads.OpenChildPayload info) {
        super(Component.translatable("entity.martialarts.child"));
        this.info = info;
    }

    private String currentName() {
        // Empty when there is no level or the entity is not loaded on the client; then the box
        // starts empty and the header shows the title.
        if (minecraft == null || minecraft.level == null) return "";
        var entity = minecraft.level.getEntity(info.entityId());
        return entity == null ? "" : entity.getName().getString();
    }

    @Override
    protected void init() {
        // init rebuilds the name box, so the text typed so far is carried over on re-init; on the
        // first init the box is null and the current name is used.
        String draft = nameBox == null ? null : nameBox.getValue();
        var dialog = ResponsiveDialogLayout.calculate(
                this.width, this.height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        this.left = dialog.x();
        this.top = dialog.y();
        this.panelWidth = dialog.width();
        this.panelHeight = dialog.height();
        // Three tiers: below 160px is severe, below 188 is compact, and each tier shrinks the top
        // offset, button height and row spacing.
        this.compactHeight = panelHeight < 188;
        boolean severeHeight = panelHeight < 160;

        int x = left + 12;
        int y = top + (severeHeight ? 34 : compactHeight ? 40 : 50);
        int buttonWidth = Math.max(1, panelWidth - 24);
        int buttonHeight = severeHeight ? 16 : compactHeight ? 18 : 20;
        int rowStep = severeHeight ? 18 : compactHeight ? 20 : 23;
        // The rename button takes a third of the row, clamped to 28..66; at width 280 the row is
        // 256, giving 85, then 66, and the name box gets 256 - 66 - 4 = 186.
        int renameWidth = Math.min(66, Math.max(28, buttonWidth / 3));
        int nameWidth = Math.max(1, buttonWidth - renameWidth - 4);
        nameBox = new EditBox(font, x, y, nameWidth, buttonHeight,
                Component.translatable("dialog.martialarts.child_name"));
        nameBox.setMaxLength(24);
        nameBox.setValue(draft == null ? currentName() : draft);
        addRenderableWidget(nameBox);
        addRenderableWidget(MartialButton.create(Component.translatable("dialog.martialarts.child_rename"),
                        b -> rename())
                .bounds(x + nameWidth + 4, y, renameWidth, buttonHeight).build());
        y += severeHeight ? 20 : compactHeight ? 22 : 26;
        // The label comes from the payload: it shows "stay" when the child is following and
        // "follow" otherwise.
        addRenderableWidget(MartialButton.create(Component.translatable(info.following()
                        ? "dialog.martialarts.child_stay" : "dialog.martialarts.child_follow"), b -> send(0))
                .bounds(x, y, buttonWidth, buttonHeight).build());
        y += rowStep;
        addRenderableWidget(MartialButton.create(Component.translatable("dialog.martialarts.child_teach_style"), b -> send(1))
                .bounds(x, y, buttonWidth, buttonHeight).build());
        y += rowStep;

        // The label shows the number taught out of a limit of 3.
        var teach = addRenderableWidget(MartialButton.create(Component.translatable(
                        "dialog.martialarts.child_teach_technique", info.taught(), 3), b -> send(2))
                .bounds(x, y, buttonWidth, buttonHeight).build());
        // Enabled only when the child has a style (id not 0) and fewer than 3 techniques are
        // taught.
        teach.active = info.styleId() != 0 && info.taught() < 3;
        y += rowStep;
        addRenderableWidget(MartialButton.create(Component.translatable("dialog.martialarts.farewell"), b -> onClose())
                .bounds(x, y, buttonWidth, buttonHeight).build());
    }

    /**
     * Codes: 0 toggles follow or stay, 1 teaches the style, 2 teaches a technique.
     */
    private void send(int action) {
        ClientPacketDistributor.sendToServer(new Payloads.ChildActionPayload(info.entityId(), action));
        onClose();
    }

    private void rename() {
        // Surrounding whitespace is removed; a blank or unchanged name sends nothing, but the
        // screen still closes.
        String name = nameBox.getValue().strip();
        if (!name.isEmpty() && !name.equals(currentName()))
            ClientPacketDistributor.sendToServer(new Payloads.RenameChildPayload(info.entityId(), name));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        MartialUiTheme.drawBackdrop(g, width, height);
        MartialUiTheme.drawPanel(g, left, top, panelWidth, panelHeight, MartialUiTheme.GOLD);
        int x = left + 12;
        int contentWidth = Math.max(1, panelWidth - 24);
        // Below 270px the name and kin lines stack; otherwise they share one row.
        boolean stackedHeader = panelWidth < 270;
        String name = currentName();
        String displayName = name.isEmpty() ? getTitle().getString() : name;
        String kin = Component.translatable(info.female()
                ? "dialog.martialarts.child_daughter" : "dialog.martialarts.child_son").getString()
                + " - " + Component.translatable("dialog.martialarts.child_stage_" + info.stage()).getString();

        if (stackedHeader) {
            g.text(font, fitText(displayName, contentWidth), x, top + 7, COLOR_NAME);
            g.text(font, fitText(kin, contentWidth), x, top + 18, COLOR_TEXT);
        } else {
            // Kin gets at most half the width, and the name gets the rest less an 8px gap.
            int kinWidth = Math.min(font.width(kin), contentWidth / 2);
            g.text(font, fitText(displayName, Math.max(1, contentWidth - kinWidth - 8)),
                    x, top + 10, COLOR_NAME);
            String rightAlignedKin = fitText(kin, Math.max(1, contentWidth / 2));
            g.text(font, rightAlignedKin,
                    left + panelWidth - 12 - font.width(rightAlignedKin), top + 10, COLOR_TEXT);
        }

        // Style id 0 and unknown ids are assumed to map to NONE, which shows the "none" text.
        FightingStyle style = FightingStyle.byId(info.styleId());
        String styleName = style == FightingStyle.NONE
                ? Component.translatable("style.martialarts.none").getString()
                : Component.translatable(style.translationKey()).getString();
        String status = Component.translatable("dialog.martialarts.child_status", styleName, info.taught())
                .getString();
        g.text(font, fitText(status, contentWidth), x, top + (stackedHeader ? 28 : 24), COLOR_TEXT);
        String hint = Component.translatable("dialog.martialarts.child_equip_hint").getString();
        // The equip hint is pinned 13px above the panel's bottom.
        g.text(font, fitText(hint, contentWidth), x, top + panelHeight - 13, COLOR_DIM);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Same truncation as the creation screen: a "..." suffix, or a hard cut when the suffix itself
     * does not fit.
     */
    private String fitText(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String suffix = "...";
        if (maxWidth <= font.width(suffix))
            return font.plainSubstrByWidth(text, maxWidth);
        return font.plainSubstrByWidth(text, maxWidth - font.width(suffix))
                .stripTrailing() + suffix;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
