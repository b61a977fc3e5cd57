/*
 * Lets the player pick a gender and, for a female choice, one of three chest sizes, and writes
 * each choice straight into the local player's MARTIAL attachment so the entity preview shows it
 * at once. The first init records the attachment's original values, lays the dialog out from the
 * responsive size, and builds the buttons. selectGender and selectSize update the fields, refresh
 * the button states and reapply the preview. confirm sends a SetGenderPayload to the server and
 * marks the screen submitted, and removed() puts the recorded values back only when nothing was
 * submitted.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.network.Payloads;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Character creation: choose a gender and, for women, a chest size, with a live
 * preview that is reverted if the screen is closed without confirming.
 */
public class CharacterCreationScreen extends Screen {

    private static final int PREFERRED_WIDTH = 420;
    private static final int PREFERRED_HEIGHT = 232;
    private static final int COLOR_TITLE = MartialUiTheme.CODEX_JADE_DEEP;
    private static final int COLOR_TEXT = MartialUiTheme.CODEX_INK;
    private static final int COLOR_DIM = MartialUiTheme.CODEX_MUTED;

    /**
     * Empty means nothing is chosen yet, and confirm stays disabled until this becomes "MALE" or
     * "FEMALE"; unlike chest size and colour it is not seeded from the attachment, so every
     * opening starts unselected.
     */
    private String gender = "";
    /**
     * Index 0, 1 or 2, matching the small, medium and large buttons; selectSize clamps it into
     * that range.
     */
    private int chestSize = 1; // small / medium / large
    /**
     * No control here changes this, so it carries the value recorded from the attachment through
     * to the preview and the payload.
     */
    private int chestColor = 0;
    /**
     * Attachment values from the first init; restorePreview writes them back when the screen
     * closes without confirming.
     */
    private String originalGender = "";
    private int originalChestSize = 1;
    private int originalChestColor = 0;
    /**
     * Stops a later init, such as one after a window resize, from recording values that
     * applyPreview has already changed as if they were the originals.
     */
    private boolean previewSnapshotTaken;
    /**
     * Set by confirm so that removed() keeps the confirmed values instead of reverting them.
     */
    private boolean submitted;

    private MartialButton maleButton;
    private MartialButton femaleButton;
    private MartialButton confirmButton;
    private MartialButton sizeSmall, sizeMedium, sizeLarge;

    private int left, top, panelWidth, panelHeight;
    private int paperX, paperY, paperWidth, paperHeight;
    private int formX, formWidth, previewX, previewWidth, sizeControlsY;
    private boolean compactHeight;
    private boolean showPreview;

    public CharacterCreationScreen() {
        super(Component.translatable("screen.martialarts.character.title"));
    }

    @Override
    protected void init() {
        // Runs on every init but only has an effect on the first call that finds a player.
        snapshotPreviewState();
        var dialog = ResponsiveDialogLayout.calculate(
                this.width, this.height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
        this.left = dialog.x();
        this.top = dialog.y();
        this.panelWidth = dialog.width();
        this.panelHeight = dialog.height();
        // At the preferred 420x232 panel, the height is not compact and the preview column is
        // shown.
        this.compactHeight = panelHeight < 200;
        this.showPreview = panelWidth >= 300;

        // The paper is inset 9px on each side and sits below the header; at 420x232 it is 402 wide
        // and 232 - 44 - 10 = 178 tall.
        this.paperX = left + 9;
        this.paperY = top + (compactHeight ? 40 : 44);
        this.paperWidth = Math.max(1, panelWidth - 18);
        this.paperHeight = Math.max(1, panelHeight - (paperY - top) - 10);
        this.formX = paperX + 10;
        if (showPreview) {
            // The preview takes a third of the paper, clamped to 88..112 (402 / 3 = 134, so 112),
            // and the form ends 10px before it: 283 - 10 - 10 = 263 wide.
            previewWidth = Math.max(88, Math.min(112, paperWidth / 3));
            previewX = paperX + paperWidth - previewWidth - 7;
            formWidth = Math.max(1, previewX - formX - 10);
        } else {
            previewWidth = 0;
            // With no preview, previewX sits at the paper's right edge and the form spans the
            // paper less 10px margins on both sides.
            previewX = paperX + paperWidth;
            formWidth = Math.max(1, paperWidth - 20);
        }

        // Controls never exceed 210px; at formWidth 263 this is 210, which gives a 5px gap and two
        // gender buttons of (210 - 5) / 2 = 102.
        int controlWidth = Math.max(3, Math.min(210, formWidth));
        int genderGap = controlWidth >= 40 ? 5 : 1;
        int genderWidth = Math.max(1, (controlWidth - genderGap) / 2);
        // In compact mode the rows are placed upward from the bottom: confirm 25px above the
        // paper's bottom, the size row at most 22px above confirm, and the gender row at most 24px
        // above that, so a short paper stacks them without overlap.
        int confirmYPreview = paperY + Math.max(1, paperHeight - 25);
        int sizeYPreview = Math.min(paperY + 64, confirmYPreview - 22);
        int genderY = compactHeight ? Math.min(paperY + 28, sizeYPreview - 24)
                : paperY + 49;

        maleButton = addRenderableWidget(MartialButton.create(
                        Component.translatable("screen.martialarts.character.male"),
                        b -> selectGender("MALE"))
                .bounds(formX, genderY, genderWidth, 22)
                .selected(gender.equals("MALE"))
                .codex()
                .build());
        femaleButton = addRenderableWidget(MartialButton.create(
                        Component.translatable("screen.martialarts.character.female"),
                        b -> selectGender("FEMALE"))
                .bounds(formX + genderWidth + genderGap, genderY, genderWidth, 22)
                .selected(gender.equals("FEMALE"))
                .codex()
                .build());

        int sizeGap = controlWidth >= 48 ? 4 : 1;
        // Three size buttons share the control width less two gaps: (210 - 8) / 3 = 67 each.
        int sizeWidth = Math.max(1, (controlWidth - sizeGap * 2) / 3);
        int sizeY = compactHeight ? sizeYPreview : paperY + 91;
        // Kept for extractRenderState, which draws the size label 12px above this row in compact
        // mode.
        sizeControlsY = sizeY;
        sizeSmall = addRenderableWidget(MartialButton.create(
                        Component.translatable("screen.martialarts.character.size_s"),
                        b -> selectSize(0))
                .bounds(formX, sizeY, sizeWidth, 19).codex().build());
        sizeMedium = addRenderableWidget(MartialButton.create(
                        Component.translatable("screen.martialarts.character.size_m"),
                        b -> selectSize(1))
                .bounds(formX + sizeWidth + sizeGap, sizeY, sizeWidth, 19).codex().build());
        sizeLarge = addRenderableWidget(MartialButton.create(
                        Component.translatable("screen.martialarts.character.size_l"),
                        b -> selectSize(2))
                .bounds(formX + (sizeWidth + sizeGap) * 2, sizeY, sizeWidth, 19).codex().build());

        int confirmWidth = Math.max(1, Math.min(210, formWidth));
        // Outside compact mode, confirm is pinned 29px above the paper's bottom.
        int confirmY = compactHeight ? confirmYPreview : paperY + paperHeight - 29;
        confirmButton = addRenderableWidget(MartialButton.create(
                        Component.translatable("screen.martialarts.character.confirm"),
                        b -> confirm())
                .bounds(formX, confirmY, confirmWidth, 21)
                .codex()
                .build());
        // On a re-init the gender already chosen survives in the field, so confirm stays enabled.
        confirmButton.active = !gender.isEmpty();
        // Needed after building, because the size buttons are created visible and only
        // refreshControls hides them when the gender is not female.
        refreshControls();
    }

    @Override
    protected void setInitialFocus() {
        this.setInitialFocus(maleButton);
    }

    private void snapshotPreviewState() {
        // Without a player nothing is recorded and the flag stays false, so restorePreview will
        // not write the default fields back.
        if (previewSnapshotTaken || minecraft == null || minecraft.player == null) return;
        var data = minecraft.player.getData(ModAttachments.MARTIAL);
        originalGender = data.gender;
        originalChestSize = data.chestSize;
        originalChestColor = data.chestColor;
        chestSize = data.chestSize;
        chestColor = data.chestColor;
        previewSnapshotTaken = true;
    }

    private void selectGender(String selectedGender) {
        this.gender = selectedGender;
        // Either gender choice is enough to allow confirming.
        confirmButton.active = true;
        refreshControls();
        applyPreview();
    }

    private void selectSize(int selectedSize) {
        // For example, 5 becomes 2 and -1 becomes 0.
        this.chestSize = Math.max(0, Math.min(2, selectedSize));
        refreshControls();
        applyPreview();
    }

    /**
     * For a non-female gender the size buttons are hidden and disabled, but chestSize keeps its
     * value and is still previewed and sent.
     */
    private void refreshControls() {
        boolean female = gender.equals("FEMALE");
        maleButton.setSelected(gender.equals("MALE"));
        femaleButton.setSelected(female);
        sizeSmall.visible = female;
        sizeMedium.visible = female;
        sizeLarge.visible = female;
        sizeSmall.active = female;
        sizeMedium.active = female;
        sizeLarge.active = female;
        sizeSmall.setSelected(female && chestSize == 0);
        sizeMedium.setSelected(female && chestSize == 1);
        sizeLarge.setSelected(female && chestSize == 2);
    }

    /**
     * Writes the current choices into the local player's attachment, so the next preview render
     * draws the player with them.
     */
    private void applyPreview() {
        if (minecraft == null || minecraft.player == null) return;
        var data = minecraft.player.getData(ModAttachments.MARTIAL);
        data.gender = gender;
        data.chestSize = chestSize;
        data.chestColor = chestColor;
    }

    /**
     * Undoes applyPreview by writing back the values recorded by snapshotPreviewState.
     */
    private void restorePreview() {
        if (!previewSnapshotTaken || minecraft == null || minecraft.player == null) return;
        var data = minecraft.player.getData(ModAttachments.MARTIAL);
        data.gender = originalGender;
        data.chestSize = originalChestSize;
        data.chestColor = originalChestColor;
    }

    private void confirm() {
        if (gender.isEmpty()) return;
        // The payload carries chestSize and chestColor even for a male choice.
        ClientPacketDistributor.sendToServer(new Payloads.SetGenderPayload(gender, chestSize, chestColor));
        // Keeps the local attachment equal to the values just sent.
        applyPreview();
        // Must be set before onClose, because closing leads to removed(), which would otherwise
        // revert the preview.
        submitted = true;
        onClose();
    }

    @Override
    public void removed() {
        // Any close other than confirm, such as Escape or another screen replacing this one,
        // reverts the preview.
        if (!submitted) restorePreview();
        super.removed();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        MartialUiTheme.drawCodexBackdrop(g, width, height);
        MartialUiTheme.drawCodexFrame(g, left, top, panelWidth, panelHeight);
        MartialUiTheme.drawCodexSeal(g, left + 12, top + (compactHeight ? 11 : 16));

        int titleY = top + (compactHeight ? 12 : 17);
        // The step badge appears only on wide, non-compact panels, and the title width shrinks to
        // end 5px before it.
        boolean showBadge = panelWidth >= 340 && !compactHeight;
        int badgeWidth = showBadge ? Math.min(82, panelWidth / 4) : 0;
        int badgeX = showBadge ? left + panelWidth - badgeWidth - 13 : left + panelWidth;
        int titleWidth = showBadge ? Math.max(1, badgeX - (left + 28) - 5)
                : Math.max(1, panelWidth - 40);
        g.text(font, fitText(getTitle().getString(), titleWidth), left + 28, titleY,
                MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);

        if (showBadge) {
            MartialUiTheme.drawCodexBadge(g, badgeX, top + 13, badgeWidth, 18);
            String step = fitText(Component.translatable("screen.martialarts.character.step").getString(),
                    Math.max(1, badgeWidth - 6));
            g.text(font, step,
                    badgeX + (badgeWidth - font.width(step)) / 2, top + 18,
                    MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
        }

        // The paper accent is violet for the female choice and cinnabar otherwise, including when
        // nothing is chosen.
        int accent = gender.equals("FEMALE") ? MartialUiTheme.VIOLET
                : MartialUiTheme.CODEX_CINNABAR;
        MartialUiTheme.drawCodexPaper(g, paperX, paperY, paperWidth, paperHeight, accent);
        g.text(font, Component.translatable("screen.martialarts.character.gender"),
                formX, paperY + (compactHeight ? 7 : 9), COLOR_TITLE, false);
        MartialUiTheme.drawCodexDivider(g, formX, paperY + (compactHeight ? 19 : 21),
                Math.max(1, Math.min(210, formWidth)), accent);

        // The intro is dropped in compact mode because the gender row moves up into its space.
        if (!compactHeight) {
            drawWrapped(g, Component.translatable("screen.martialarts.character.intro"),
                    formX, paperY + 28, Math.max(1, Math.min(210, formWidth)), COLOR_DIM, 2);
        }

        if (gender.equals("FEMALE")) {
            g.text(font, Component.translatable("screen.martialarts.character.size"),
                    formX, compactHeight ? sizeControlsY - 12 : paperY + 78,
                    COLOR_TEXT, false);
            // Hints are drawn only when the paper is at least 168px tall, which keeps them clear
            // of the confirm button.
            if (!compactHeight && paperHeight >= 168) {
                drawWrapped(g, Component.translatable("screen.martialarts.character.skin_hint"),
                        formX, paperY + 115, Math.min(210, formWidth), COLOR_DIM, 2);
            }
        } else if (!compactHeight && paperHeight >= 168) {
            // When nothing is chosen, this hint asks for a selection.
            Component hint = Component.translatable(gender.isEmpty()
                    ? "screen.martialarts.character.selection_required"
                    : "screen.martialarts.character.hint");
            drawWrapped(g, hint, formX, paperY + 82, Math.min(210, formWidth), COLOR_DIM, 3);
        }

        if (showPreview) renderPreview(g);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void renderPreview(GuiGraphicsExtractor g) {
        // The rail spans the preview column with 8px inset at the top and bottom of the paper.
        int px1 = previewX, py1 = paperY + 8;
        int px2 = previewX + previewWidth, py2 = paperY + paperHeight - 8;
        MartialUiTheme.drawCodexRail(g, px1, py1, previewWidth, py2 - py1);
        String preview = Component.translatable("screen.martialarts.character.preview").getString();
        g.text(font, preview, px1 + (previewWidth - font.width(preview)) / 2, py1 + 7,
                MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);

        // Live preview of the selected shape (reverts if the screen is cancelled).
        if (minecraft != null && minecraft.player != null) {
            // The entity scale is half the preview width clamped to 42..58; a 112px column gives
            // 56.
            int s = Math.max(42, Math.min(58, previewWidth / 2));
            InventoryScreen.renderEntityInInventoryFollowsAngle(g,
                    px1 + 4, py1 + 19, px2 - 4, py2 - 18,
                    s, 0.0625f, -0.3f, 0.15f, minecraft.player);
        }

        // A chosen gender maps to its key by lower case, so "FEMALE" uses the same key as the
        // female button.
        var selectedGender = gender.isEmpty()
                ? Component.translatable("screen.martialarts.character.unselected")
                : Component.translatable("screen.martialarts.character." + gender.toLowerCase(Locale.ROOT));
        int selectedColor = gender.isEmpty()
                ? MartialUiTheme.CODEX_MUTED
                : MartialUiTheme.CODEX_PARCHMENT_LIGHT;
        g.text(font, selectedGender,
                px1 + (previewWidth - font.width(selectedGender)) / 2, py2 - 13,
                selectedColor, false);
    }

    private int drawWrapped(GuiGraphicsExtractor g, Component text, int x, int y, int wrapWidth,
                            int color, int maxLines) {
        int line = 0;
        for (FormattedCharSequence following : font.split(text, wrapWidth)) {
            if (line >= maxLines) break;
            g.text(font, following, x, y + line * 10, color, false);
            line++;
        }
        return y + line * 10;
    }

    /**
     * Shortens text to fit maxWidth with a trailing "..."; when even the suffix does not fit, the
     * text is cut to the width with no suffix.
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
        // The game keeps running while this screen is open.
        return false;
    }
}
