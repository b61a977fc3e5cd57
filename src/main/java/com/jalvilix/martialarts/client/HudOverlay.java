/*
 * Draws the martial-arts HUD each frame. render reads the player's martial data, body health,
 * vanilla health and absorption, and the HUD preferences. It packs the three resources into Vital
 * records, builds the status and realm strings, gets the layout bounds from HudLayoutGeometry, and
 * hands everything to one of two layout painters. The top-left painter stacks bar meters with
 * value text; the bottom-centre painter draws a status line, a thread and three notched plaques
 * with pips. Both layouts share the same number formatters and the ellipsis fitter, and nothing is
 * kept between frames except the colour constants.
 */
package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.client.screen.MartialUiTheme;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Draws body integrity, qi, stamina, life status and realm in the HUD layout
 * chosen in the player's preferences.
 *
 * <p>The top-left layout shows the three resources as stacked meters; the
 * bottom-centre layout shows them as three plaques with segmented pips.
 */
public final class HudOverlay implements GuiLayer {
    /**
     * HEALTH is both the body colour and the colour for urgent status text in either layout; GOLD
     * marks status that is not urgent, power and peak-stage realms.
     */
    private static final int HEALTH = MartialUiTheme.VERMILION;
    private static final int QI = MartialUiTheme.CYAN;
    private static final int STAMINA = MartialUiTheme.JADE;
    private static final int TEXT = MartialUiTheme.TEXT;
    private static final int GOLD = MartialUiTheme.GOLD_LIGHT;

    /**
     * Meters are 8 pixels tall and the top-left rows are placed 12 pixels apart, so 4 pixels
     * separate each pair of bars.
     */
    private static final int ROW_HEIGHT = 8;

    /**
     * Returns without drawing while the HUD is hidden or no local player exists, so everything
     * below may assume a non-null player.
     */
    @Override
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (ClientHudVisibility.isHidden(minecraft)) {
            return;
        }
        Player player = minecraft.player;
        if (player == null) {
            return;
        }

        MartialData data = player.getData(ModAttachments.MARTIAL);
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        HudProfile profile = HudPreferences.profile();
        // The vanilla GUI's right-side height, less 8, goes through boundedStatusReserve before
        // calculate sees it, so the martial layout can leave room for the vanilla status icons.
        int vanillaStatusReserve = HudLayoutGeometry.boundedStatusReserve(minecraft.gui.hud.rightHeight - 8);
        HudLayoutGeometry.Bounds bounds = HudLayoutGeometry.calculate(
                profile,
                screenWidth,
                screenHeight,
                vanillaStatusReserve,
                false);
        boolean showLabels = HudPreferences.showLabels();
        boolean showNumbers = HudPreferences.showResourceValues();
        boolean showPower = HudPreferences.showPower();

        // Body integrity comes from BodyHealthService rather than vanilla health, and its label is
        // translated again on every frame.
        Vital hp = new Vital(Component.translatable("hud.martialarts.body").getString(),
                BodyHealthService.current(player),
                BodyHealthService.maximum(player),
                HEALTH);
        // The short literal labels matter in the bottom-centre plaques, where nexusReadout may
        // shrink a label to its first letter.
        Vital qi = new Vital("QI", data.energy, data.maxEnergy(), QI);
        Vital stamina = new Vital("STA", data.stamina, data.maxStamina(), STAMINA);

        /* The life status stays blank unless the player has lost health or
         * carries absorption. */
        boolean lifeInjured = player.getHealth() < player.getMaxHealth();
        // A negative absorption amount is clamped to zero, so it counts as no absorption.
        float absorption = Math.max(0.0f, player.getAbsorptionAmount());
        // Four cases: injured with absorption, injured only, absorption only, or neither (empty).
        // For example, health 14.6 of 20 with absorption 4 passes "15", "20" and "4" to the
        // life_and_absorption key, because compact rounds values under 1000 to whole numbers.
        String status = lifeInjured
                ? absorption > 0.0f
                    ? Component.translatable(
                            "hud.martialarts.life_and_absorption",
                            compact(player.getHealth()),
                            compact(player.getMaxHealth()),
                            compact(absorption)).getString()
                    : Component.translatable(
                            "hud.martialarts.life_warning",
                            compact(player.getHealth()),
                            compact(player.getMaxHealth())).getString()
                : absorption > 0.0f
                ? Component.translatable(
                        "hud.martialarts.absorption",
                        compact(absorption)).getString()
                : "";
        String realm = realmText(data);
        // The realm text is gold only at the peak minor stage and violet at every other stage.
        int realmColor = data.minorStage == MartialData.PEAK_STAGE ? GOLD : MartialUiTheme.VIOLET;

        // Any profile other than these two draws nothing.
        switch (profile) {
            case TOP_LEFT -> renderTopLeft(graphics, minecraft.font, bounds,
                    hp, qi, stamina, data.powerLevel(), status, lifeInjured, realm, realmColor,
                    showLabels, showNumbers, showPower);
            case BOTTOM_CENTER -> renderBottomCenter(graphics, minecraft.font, bounds,
                    hp, qi, stamina, data.powerLevel(), status, lifeInjured, realm, realmColor,
                    showLabels, showNumbers, showPower);
            default -> {
            }
        }
    }

    private static void renderTopLeft(GuiGraphicsExtractor graphics,
                                      Font font,
                                      HudLayoutGeometry.Bounds bounds,
                                      Vital hp, Vital qi, Vital stamina, int power,
                                      String status, boolean urgentStatus, String realm,
                                      int realmColor, boolean showLabels,
                                      boolean showResourceValues, boolean showPower) {
        // Rows sit at y, y+12 and y+24. The context line goes at y+36, and the realm goes at y+46,
        // or moves up to y+36 when no context line is shown.
        int y = bounds.y();
        drawClassicRow(graphics, font, bounds, y, hp, showLabels, showResourceValues);
        drawClassicRow(graphics, font, bounds, y + 12, qi, showLabels, showResourceValues);
        drawClassicRow(graphics, font, bounds, y + 24, stamina, showLabels, showResourceValues);

        // This repeats the label-lane formula in drawClassicRow, so the context and realm text
        // centre over the same span as the bars: 42 pixels, capped at width-1 and never negative.
        int labelLane = showLabels ? Math.min(42, Math.max(0, bounds.width() - 1)) : 0;
        int resourceStart = bounds.x() + labelLane;
        int resourceWidth = HudLayoutGeometry.topLeftBarWidth(
                bounds.width(), showLabels, showResourceValues);
        // A non-empty status takes precedence over the power readout. The text is HEALTH-coloured
        // only when a status is present and the player is injured; absorption-only status and
        // power are gold.
        boolean contextVisible = !status.isEmpty() || showPower;
        if (contextVisible) {
            String context = status.isEmpty() ? "POWER " + power : status;
            drawCenteredFitted(graphics, font, context, resourceStart, y + 36, resourceWidth,
                    !status.isEmpty() && urgentStatus ? HEALTH : GOLD);
        }
        // The realm line depends on the labels preference, so turning labels off also hides it.
        if (showLabels && !realm.isEmpty()) {
            drawCenteredFitted(
                    graphics,
                    font,
                    realm,
                    resourceStart,
                    y + (contextVisible ? 46 : 36),
                    resourceWidth,
                    realmColor);
        }
    }

    private static void drawClassicRow(GuiGraphicsExtractor graphics,
                                       Font font,
                                       HudLayoutGeometry.Bounds bounds,
                                       int y,
                                       Vital vital,
                                       boolean showLabels,
                                       boolean showResourceValues) {
        // With labels off the lane is 0, and the bar starts at the left edge of the bounds.
        int labelLane = showLabels ? Math.min(42, Math.max(0, bounds.width() - 1)) : 0;
        int barX = bounds.x() + labelLane;
        // Capping at right minus barX keeps the bar from running past the bounds when the geometry
        // width is larger than the space left.
        int barWidth = Math.min(
                bounds.right() - barX,
                HudLayoutGeometry.topLeftBarWidth(bounds.width(), showLabels, showResourceValues));
        if (showLabels && labelLane > 0) {
            // The label is fitted to the lane minus 2 pixels, which leaves a small gap before the
            // bar.
            String label = fit(font, vital.label(), Math.max(0, labelLane - 2));
            graphics.text(font, label,
                    HudLayoutGeometry.centeredContentX(
                            bounds.x(), labelLane, font.width(label)),
                    y,
                    vital.color());
        }
        drawMeter(graphics, barX, y, barWidth, ROW_HEIGHT, vital.ratio(), vital.color());
        if (showResourceValues) {
            // The value lane starts 5 pixels past the bar and is at most 72 pixels wide. The exact
            // form is preferred: 12345 of 20000 reads "12,345/20,000", and if that does not fit,
            // the compact form "12.3k/20k" is used and truncated with an ellipsis when needed.
            int valueLaneX = barX + barWidth + 5;
            int valueLaneWidth = Math.max(0, Math.min(72, bounds.right() - valueLaneX));
            String exactValue = fraction(vital);
            String compactValue = compactFraction(vital);
            String value = font.width(exactValue) <= valueLaneWidth
                    ? exactValue
                    : fit(font, compactValue, valueLaneWidth);
            graphics.text(font, value, valueLaneX, y, TEXT);
        }
    }

    private static void renderBottomCenter(GuiGraphicsExtractor graphics,
                                           Font font,
                                           HudLayoutGeometry.Bounds bounds,
                                           Vital hp, Vital qi, Vital stamina, int power,
                                           String status, boolean urgentStatus, String realm,
                                           int realmColor, boolean showLabels,
                                           boolean showResourceValues, boolean showPower) {
        int x = bounds.x();
        int y = bounds.y();
        int width = bounds.width();
        int height = bounds.height();
        // Empty or negative bounds draw nothing, not even the status line.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Three columns with 3-pixel gaps inside a 4-pixel inset. The third column takes the
        // rounding remainder: width 201 gives contentWidth 193, cellWidth (193-6)/3 = 62 and
        // thirdWidth 193-124-6 = 63.
        int gap = 3;
        int contentX = x + 4;
        int contentWidth = Math.max(3, width - 8);
        int cellWidth = Math.max(1, (contentWidth - gap * 2) / 3);
        int thirdWidth = Math.max(1, contentWidth - cellWidth * 2 - gap * 2);
        int qiX = contentX;
        int bodyX = contentX + cellWidth + gap;
        int staminaX = contentX + cellWidth * 2 + gap * 2;

        // A status line takes the whole top row. Otherwise the realm spans the first two columns
        // when power is shown, or the full width when it is not, and power sits over the stamina
        // column.
        if (!status.isEmpty()) {
            drawCenteredFitted(graphics, font, status, contentX, y, contentWidth,
                    urgentStatus ? HEALTH : GOLD);
        } else {
            int realmWidth = showPower ? cellWidth * 2 + gap : contentWidth;
            if (showLabels && !realm.isEmpty()) {
                drawCenteredFitted(graphics, font, realm, contentX, y, realmWidth, realmColor);
            }
            if (showPower) {
                drawCenteredFitted(graphics, font, "PWR " + compact(power), staminaX, y,
                        thirdWidth, GOLD);
            }
        }

        if (height < 12 || width < 30) {
            /* Too small for the seals; only the status line is drawn. */
            return;
        }
        /* A jade thread with a gold knot links three plaques: qi on the left,
         * the raised body plaque in the centre and stamina on the right. */
        int threadY = y + Math.min(11, height - 1);
        // The thread is 1 pixel tall and inset 7 pixels on each side. threadY is capped at
        // height-1 so the thread stays inside the bounds. The knot is a 5x3 block centred on
        // width/2.
        graphics.fill(x + 7, threadY, x + width - 7, threadY + 1, HUD_JADE_DARK);
        graphics.fill(
                x + width / 2 - 2,
                threadY - 1,
                x + width / 2 + 3,
                threadY + 2,
                HUD_GOLD_DARK);
        // Side plaques start at y+11 and the body plaque at y+10, so the centre one stands a pixel
        // higher. Each height is reduced by its offset, with a minimum of 1.
        int sideY = y + 11;
        int centerY = y + 10;
        drawNexusSeal(
                graphics,
                font,
                qiX,
                sideY,
                cellWidth,
                Math.max(1, height - (sideY - y)),
                qi,
                false,
                showLabels,
                showResourceValues);
        drawNexusSeal(
                graphics,
                font,
                bodyX,
                centerY,
                cellWidth,
                Math.max(1, height - (centerY - y)),
                hp,
                true,
                showLabels,
                showResourceValues);
        drawNexusSeal(
                graphics,
                font,
                staminaX,
                sideY,
                thirdWidth,
                Math.max(1, height - (sideY - y)),
                stamina,
                false,
                showLabels,
                showResourceValues);
    }

    /**
     * Draws the plaque first, then text only when the plaque is at least 10 by 7, then pips only
     * when a pip lane was reserved.
     */
    private static void drawNexusSeal(GuiGraphicsExtractor graphics,
                                      Font font,
                                      int x,
                                      int y,
                                      int width,
                                      int height,
                                      Vital vital,
                                      boolean primary,
                                      boolean showLabels,
                                      boolean showResourceValues) {
        if (width <= 0 || height <= 0) {
            return;
        }
        drawNotchedPlaque(
                graphics,
                x,
                y,
                width,
                height,
                vital.color(),
                primary);
        if (width < 10 || height < 7) {
            return;
        }
        // A 3-pixel pip lane is reserved only when the plaque is at least lineHeight+5 tall.
        // lotusTextY receives the lane size so the text can be placed above the pips.
        int pipLane = height >= font.lineHeight + 5 ? 3 : 0;
        int textY = HudLayoutGeometry.lotusTextY(y, height, font.lineHeight, pipLane);
        int textLeft = x + 4;
        int textRight = x + width - 4;
        int textWidth = Math.max(0, textRight - textLeft);
        // Only when both label and value are wanted does the combined search in nexusReadout run.
        // Otherwise each wanted part is fitted to the full text width alone, and an unwanted part
        // is the empty string.
        NexusReadout readout = showLabels && showResourceValues
                ? nexusReadout(font, vital, textWidth)
                : new NexusReadout(
                        showLabels ? fit(font, vital.label(), textWidth) : "",
                        showResourceValues
                                ? nexusValue(font, vital, textWidth)
                                : "");
        String label = readout.label();
        String value = readout.value();

        if (!label.isEmpty() && !value.isEmpty()) {
            /* Label and value are centred together as one group. */
            int labelWidth = font.width(label);
            // The spacer is one measured space, so the gap matches what nexusReadout measured for
            // label + " " + value.
            int valueWidth = font.width(value);
            int spacerWidth = font.width(" ");
            int groupWidth = labelWidth + spacerWidth + valueWidth;
            int groupX = HudLayoutGeometry.centeredContentX(
                    textLeft, textWidth, groupWidth);
            graphics.text(font, label, groupX, textY, vital.color());
            // The value on the primary (body) plaque is gold; on the side plaques it is plain text
            // colour.
            graphics.text(
                    font,
                    value,
                    groupX + labelWidth + spacerWidth,
                    textY,
                    primary ? MartialUiTheme.GOLD_LIGHT : TEXT);
        } else if (!label.isEmpty()) {
            graphics.text(
                    font,
                    label,
                    textLeft + Math.max(0, (textWidth - font.width(label)) / 2),
                    textY,
                    vital.color());
        } else if (!value.isEmpty()) {
            // A value shown without a label takes the vital colour on side plaques, so the
            // resource can still be told apart.
            graphics.text(
                    font,
                    value,
                    textLeft + Math.max(0, (textWidth - font.width(value)) / 2),
                    textY,
                    primary ? MartialUiTheme.GOLD_LIGHT : vital.color());
        }

        // Pips form a 7-segment, 1-pixel row, 2 pixels above the plaque bottom and inset 3 pixels
        // on each side.
        if (pipLane > 0) {
            drawSegmentedPips(
                    graphics,
                    x + 3,
                    y + height - 2,
                    Math.max(0, width - 6),
                    1,
                    7,
                    vital.ratio(),
                    vital.color());
        }
    }

    /**
     * The shadow is filled first, offset 1 pixel down and right, so the frame and body cover all
     * of it except the lower and right edges.
     */
    private static void drawNotchedPlaque(GuiGraphicsExtractor graphics,
                                           int x,
                                           int y,
                                           int width,
                                           int height,
                                           int accent,
                                           boolean raised) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fill(x + 1, y + 1, x + width + 1, y + height + 1, HUD_SHADOW);
        // Plaques 2 pixels or smaller in either direction are a solid accent block with no frame.
        if (width <= 2 || height <= 2) {
            graphics.fill(x, y, x + width, y + height, accent);
            return;
        }
        /* Two overlapping frame fills leave the four corners notched. */
        graphics.fill(x + 1, y, x + width - 1, y + height, HUD_GOLD_DARK);
        graphics.fill(x, y + 1, x + width, y + height - 1, HUD_GOLD_DARK);
        graphics.fill(
                x + 1,
                y + 1,
                x + width - 1,
                y + height - 1,
                raised ? HUD_LACQUER_RAISED : HUD_LACQUER);
        // On plaques at least 7 by 4, an accent strip runs along the top edge, inset 3 pixels, and
        // a jade glow line runs down the left edge. Math.max(4, ...) keeps the glow line at least
        // 1 pixel long.
        if (width >= 7 && height >= 4) {
            graphics.fill(x + 3, y, x + width - 3, y + 1, accent);
            graphics.fill(x + 1, y + 3, x + 2, y + Math.max(4, height - 2), HUD_JADE_GLOW);
        }
    }

    private static void drawSegmentedPips(GuiGraphicsExtractor graphics,
                                           int x,
                                           int y,
                                           int width,
                                           int height,
                                           int segments,
                                           float ratio,
                                           int color) {
        if (width <= 0 || height <= 0 || segments <= 0) {
            return;
        }
        // The 1-pixel gap is used only when each segment can get 2 pixels. Width 94 with 7
        // segments gives gap 1, segmentWidth 12 and 7 usable; ratio 0.5 fills round(3.5) = 4.
        int gap = width >= segments * 2 ? 1 : 0;
        int segmentWidth = Math.max(
                1,
                (width - gap * (segments - 1)) / segments);
        // usableSegments drops segments that cannot fit: width 5 gives gap 0, segmentWidth 1, and
        // only 5 segments drawn.
        int usableSegments = Math.min(
                segments,
                Math.max(1, (width + gap) / (segmentWidth + gap)));
        int filled = Math.max(
                0,
                Math.min(usableSegments, Math.round(usableSegments * clampRatio(ratio))));
        // Unfilled segments use this dim translucent green.
        int dormant = ARGB.color(185, 22, 56, 49);
        for (int index = 0; index < usableSegments; index++) {
            int left = x + index * (segmentWidth + gap);
            int right = Math.min(x + width, left + segmentWidth);
            graphics.fill(
                    left,
                    y,
                    right,
                    y + height,
                    index < filled ? color : dormant);
            // Filled segments at least 2 by 2 get a translucent white highlight on their top row.
            if (index < filled && height >= 2 && right - left >= 2) {
                graphics.fill(left, y, right, y + 1, ARGB.color(105, 255, 255, 255));
            }
        }
    }

    /**
     * Keeps fill fractions within 0 to 1, since Vital.ratio can exceed 1 when a value is above its
     * maximum.
     */
    private static float clampRatio(float ratio) {
        return Math.max(0.0f, Math.min(1.0f, ratio));
    }

    /**
     * Draws a framed bar filled to the given ratio, with tick marks at every
     * 20% once the bar is at least 40 pixels wide.
     */
    private static void drawMeter(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            float ratio, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The dark frame extends 1 pixel beyond the bar on every side, behind the trough fill.
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, ARGB.color(215, 25, 19, 14));
        graphics.fill(x, y, x + width, y + height, ARGB.color(205, 7, 12, 13));
        // The filled length is rounded: width 100 at ratio 0.37 fills 37 pixels. The highlight
        // needs at least 3 filled pixels and height 5, so 8-pixel rows get it.
        int filled = Math.round(width * Math.max(0.0f, Math.min(1.0f, ratio)));
        if (filled > 0) {
            graphics.fill(x, y, x + filled, y + height, color);
            if (height >= 5 && filled >= 3) {
                graphics.fill(x + 1, y + 1, x + filled - 1, y + 2, ARGB.color(105, 255, 255, 255));
            }
        }
        if (width >= 40) {
            for (int mark = 20; mark < 100; mark += 20) {
                // Width 50 places marks at x+10, x+20, x+30 and x+40; integer division drops any
                // fraction.
                int markerX = x + width * mark / 100;
                graphics.fill(markerX, y, markerX + 1, y + height, ARGB.color(115, 0, 0, 0));
            }
        }
    }

    private static String realmText(MartialData data) {
        // Realm 0 or below gives an empty string, which hides the realm line in both layouts.
        if (data.realm <= 0) {
            return "";
        }
        // The key is built from the realm number, and the translated stage name is passed to it as
        // an argument.
        return Component.translatable(
                "realm.martialarts.hud." + data.realm,
                Component.translatable(data.stageNameKey())).getString();
    }

    /**
     * This exact form is tried first only in the top-left value lane.
     */
    private static String fraction(Vital vital) {
        return whole(vital.value()) + "/" + whole(vital.maximum());
    }

    private static String compactFraction(Vital vital) {
        return compact(vital.value()) + "/" + compact(vital.maximum());
    }

    /**
     * Candidates are tried from most to least detailed: full label with the compact value, full
     * label with the tight value, short label with each value, then value alone. If even the tight
     * value is too wide, it is truncated.
     */
    private static NexusReadout nexusReadout(Font font,
                                              Vital vital,
                                              int width) {
        String detailed = compactFraction(vital);
        // The tight form rounds to whole units, so 1,540/2,500 becomes "2k/3k" where the compact
        // form gives "1.5k/2.5k".
        String tight =
                compactTight(vital.value()) + "/" + compactTight(vital.maximum());
        String fullLabel = vital.label();
        // The short label is the first character in upper case using the root locale, so "QI"
        // becomes "Q".
        String shortLabel = fullLabel.isEmpty()
                ? ""
                : fullLabel.substring(0, 1).toUpperCase(Locale.ROOT);
        /* Try every label/value combination that fits before falling back to
         * a value-only readout. */
        for (String value : new String[] {detailed, tight}) {
            if (font.width(fullLabel + " " + value) <= width) {
                return new NexusReadout(fullLabel, value);
            }
        }
        for (String value : new String[] {detailed, tight}) {
            if (font.width(shortLabel + " " + value) <= width) {
                return new NexusReadout(shortLabel, value);
            }
        }
        if (font.width(detailed) <= width) {
            return new NexusReadout("", detailed);
        }
        if (font.width(tight) <= width) {
            return new NexusReadout("", tight);
        }
        return new NexusReadout("", fit(font, tight, width));
    }

    /**
     * Used when labels are off: the compact fraction if it fits, otherwise the tight fraction,
     * truncated to the width.
     */
    private static String nexusValue(Font font, Vital vital, int width) {
        String detailed = compactFraction(vital);
        if (font.width(detailed) <= width) {
            return detailed;
        }
        return fit(font,
                compactTight(vital.value()) + "/" + compactTight(vital.maximum()),
                width);
    }

    private static String whole(double value) {
        // Non-finite and negative values show as 0. At 1e18 and above the value switches to
        // scientific notation with three decimals; below that it is rounded with grouping commas,
        // so 1234.6 reads "1,235".
        double bounded = Double.isFinite(value) ? Math.max(0.0d, value) : 0.0d;
        if (bounded >= 1_000_000_000_000_000.0d) {
            return String.format(Locale.ROOT, "%.3e", bounded);
        }
        return String.format(Locale.ROOT, "%,d", Math.round(bounded));
    }

    /** Abbreviates large values with k, m, b, t and q suffixes. */
    private static String compact(double value) {
        // 1,500 reads "1.5k" and 250,000 reads "250k", since three or more integer digits drop the
        // decimal. The loop stops at q, so larger values keep growing before that suffix. There is
        // no carry here: 999,950 formats as "1000k".
        double bounded = Double.isFinite(value) ? Math.max(0.0d, value) : 0.0d;
        String[] suffixes = {"", "k", "m", "b", "t", "q"};
        int suffix = 0;
        while (bounded >= 1000.0d && suffix < suffixes.length - 1) {
            bounded /= 1000.0d;
            suffix++;
        }
        if (suffix == 0) {
            return Long.toString(Math.round(bounded));
        }
        String formatted = String.format(
                Locale.ROOT,
                bounded >= 100.0d ? "%.0f" : "%.1f",
                bounded);
        if (formatted.endsWith(".0")) {
            formatted = formatted.substring(0, formatted.length() - 2);
        }
        return formatted + suffixes[suffix];
    }

    /** Rounds to whole units; a value that rounds to 1000 moves up a suffix, so 999.6k reads 1m. */
    private static String compactTight(double value) {
        // Same scaling as compact, but the value is rounded to a whole number: 1,540 reads "2k".
        double bounded = Double.isFinite(value) ? Math.max(0.0d, value) : 0.0d;
        String[] suffixes = {"", "k", "m", "b", "t", "q"};
        int suffix = 0;
        while (bounded >= 1000.0d && suffix < suffixes.length - 1) {
            bounded /= 1000.0d;
            suffix++;
        }
        long rounded = Math.round(bounded);
        // When rounding reaches 1000 the value carries into the next suffix as 1, except at q,
        // which has no next suffix.
        if (rounded >= 1000 && suffix < suffixes.length - 1) {
            rounded = 1;
            suffix++;
        }
        return rounded + suffixes[suffix];
    }

    private static void drawCenteredFitted(GuiGraphicsExtractor graphics,
                                           Font font,
                                           String value,
                                           int x,
                                           int y,
                                           int width,
                                           int color) {
        // Text wider than the area is already trimmed by fit, and Math.max keeps an overflowing
        // string starting at x rather than left of it.
        String fitted = fit(font, value, width);
        graphics.text(font, fitted, x + Math.max(0, (width - font.width(fitted)) / 2), y, color);
    }

    /**
     * Non-positive width or empty text gives "". Text that fits is returned unchanged. Otherwise
     * characters are removed from the end one at a time until text plus "..." fits; it can end as
     * "..." alone, or "" when even the ellipsis is too wide.
     */
    private static String fit(Font font, String text, int width) {
        if (width <= 0 || text.isEmpty()) {
            return "";
        }
        if (font.width(text) <= width) {
            return text;
        }
        String suffix = "...";
        if (font.width(suffix) > width) {
            return "";
        }
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + suffix) > width) {
            end--;
        }
        return text.substring(0, end) + suffix;
    }

    /**
     * ratio is 0 when the maximum is zero or less. It is not clamped here; the drawing code clamps
     * it.
     */
    private record Vital(String label, double value, double maximum, int color) {
        float ratio() {
            return maximum <= 0.0d ? 0.0f : (float) (value / maximum);
        }
    }

    /**
     * An empty label or value means that part is omitted when the plaque text is drawn.
     */
    private record NexusReadout(String label, String value) {}

    /* Translucent lacquer, jade and gold tones for the plaques and thread of
     * the bottom-centre layout. */
    private static final int HUD_SHADOW = ARGB.color(145, 0, 0, 0);
    private static final int HUD_LACQUER = ARGB.color(218, 5, 13, 13);
    private static final int HUD_LACQUER_RAISED = ARGB.color(224, 12, 27, 25);
    /**
     * Dark jade draws the thread and light jade the glow line on each plaque's left edge; dark
     * gold draws the plaque frames and the knot on the thread.
     */
    private static final int HUD_JADE_DARK = ARGB.color(235, 25, 78, 63);
    private static final int HUD_JADE_GLOW = ARGB.color(190, 103, 202, 151);
    private static final int HUD_GOLD_DARK = ARGB.color(245, 92, 62, 27);
}
