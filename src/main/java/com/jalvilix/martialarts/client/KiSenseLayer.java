package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.client.screen.MartialUiTheme;
import com.jalvilix.martialarts.core.QiSensePerception;
import com.jalvilix.martialarts.network.QiInspectionPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Qi-sense readout under the crosshair while the aura senses living things: how many are sensed
 * at the current clarity and, for the focused one, its name and what the clarity reveals of its
 * health (a vitality band, then distance, percentage, exact numbers and the health's source as
 * the clarity rises).
 */
public final class KiSenseLayer implements GuiLayer {
    private static final int LINE = 10;

    @Override
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is sensed without a player or while the HUD is hidden; the sense state itself
        // is emptied whenever the aura is off.
        if (ClientHudVisibility.isHidden(minecraft) || minecraft.player == null) return;
        int sensed = ClientQiSenseState.outlineCount();
        if (sensed == 0) return;
        QiSensePerception.Clarity clarity = ClientQiSenseState.profile().clarity();
        Font font = minecraft.font;

        List<Line> lines = new ArrayList<>();
        lines.add(new Line(Component.translatable("hud.martialarts.ki_sense.sensed",
                Component.translatable(clarity.translationKey()), sensed).getString(), MartialUiTheme.JADE));
        LivingEntity target = ClientQiSenseState.focusedTarget();
        if (target != null) {
            String name = target.getDisplayName().getString();
            if (clarity.showsDistance()) {
                String distance = String.format(Locale.ROOT, "%.1f", minecraft.player.distanceTo(target));
                name = Component.translatable("hud.martialarts.ki_sense.distance", name, distance).getString();
            }
            lines.add(new Line(name, MartialUiTheme.TEXT));
            QiInspectionPackets.FocusedHealthSync health = ClientQiSenseState.focusedHealth(target);
            // Health shows only once the server answered for this target.
            if (health != null) {
                lines.add(new Line(healthText(clarity, health),
                        health.healthKind() == 1 ? MartialUiTheme.GOLD_LIGHT : MartialUiTheme.TEXT));
            }
        }

        int width = 0;
        for (Line line : lines) width = Math.max(width, font.width(line.text()));
        width += 12;
        int height = lines.size() * LINE + 6;
        int x = (minecraft.getWindow().getGuiScaledWidth() - width) / 2;
        // Below the crosshair, clear of it by 14 px.
        int y = minecraft.getWindow().getGuiScaledHeight() / 2 + 14;
        graphics.fill(x, y, x + width, y + height, MartialUiTheme.LACQUER);
        graphics.fill(x, y, x + width, y + 1, MartialUiTheme.JADE);
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            graphics.text(font, line.text(), x + (width - font.width(line.text())) / 2, y + 4 + i * LINE,
                    line.color(), true);
        }
    }

    private record Line(String text, int color) {}

    /**
     * Low clarity reads only a vitality band. Higher clarity gives the percentage, then exact
     * numbers, and at perfection also names the health's source (body or plain health).
     */
    private static String healthText(QiSensePerception.Clarity clarity, QiInspectionPackets.FocusedHealthSync health) {
        double current = health.currentHealth();
        double maximum = health.maximumHealth();
        String text;
        if (clarity.showsExactHealth()) {
            text = String.format(Locale.ROOT, "%.0f / %.0f", Math.max(0.0, current), Math.max(0.0, maximum));
        } else if (clarity.showsPercentage()) {
            text = QiSensePerception.healthPercent(current, maximum) + "%";
        } else {
            text = Component.translatable(QiSensePerception.vitality(current, maximum).translationKey()).getString();
        }
        if (clarity.showsSource()) {
            String source = health.healthKind() == 1 ? "body" : "health";
            text = Component.translatable("hud.martialarts.ki_sense.source." + source, text).getString();
        }
        return text;
    }
}
