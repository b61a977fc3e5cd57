/*
 * Draws a framed readout centred at the top of the screen describing whatever the latest Qi
 * inspection snapshot names. It draws nothing while the HUD is hidden, while inspection is
 * disabled, or while the player's MARTIAL attachment has auraOn unset. render reads the snapshot
 * from ClientQiInspectionState and parses its registry id, then builds up to three lines: the
 * target name from targetName, the source mod from modDisplayName, and a detail line from
 * healthLabel for living targets or blockDetail otherwise. The panel width follows those strings,
 * fit shortens any line that is still too wide, and living targets also get a bar from
 * drawHealthBar.
 */
package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.network.QiInspectionPackets;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Top-centred Qi inspection readout for the targeted block or entity. */
public final class QiInspectionLayer implements GuiLayer {
    private static final int MAX_WIDTH = 196;
    /**
     * Colours are packed ARGB ints as passed to fill and text; the two panel colours carry an
     * alpha byte below full opacity.
     */
    private static final int PANEL = 0xE80A1C1A;
    private static final int INNER = 0xE8132D29;
    private static final int JADE = 0xff6ad5b0;
    private static final int GOLD = 0xffffd36a;
    private static final int CRIMSON = 0xffd45147;
    private static final int TEXT = 0xfff3e9ca;
    private static final int MUTED = 0xff9ab6a7;
    private static final int EMPTY = 0xff172321;

    @Override
    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        // The player null check must come before the aura check below, which dereferences the
        // player.
        if (ClientHudVisibility.isHidden(minecraft) || minecraft.player == null) return;
        if (!ClientQiInspectionState.enabled()
                || !minecraft.player.getData(ModAttachments.MARTIAL).auraOn) return;
        QiInspectionPackets.Sync snapshot = ClientQiInspectionState.snapshot();
        // With no snapshot there is nothing to describe, so no panel is drawn.
        if (snapshot == null) return;
        Identifier parsedTarget;
        // An id that cannot be parsed abandons the whole frame instead of drawing a partial panel,
        // because both the name and the source line depend on the parsed id.
        try {
            parsedTarget = Identifier.parse(snapshot.registryId());
        } catch (RuntimeException malformedSync) {
            return;
        }
        Font font = minecraft.font;
        String name = targetName(minecraft, snapshot, parsedTarget);
        String source = Component.translatable("screen.martialarts.qi_inspection.source",
                modDisplayName(parsedTarget.getNamespace())).getString();
        // Kind 2 selects the living layout with the extra height and health bar; every other kind
        // is laid out like a block here, while targetName special-cases only kind 1.
        boolean living = snapshot.kind() == 2;

        // Living creatures reserve a determinate bar as well as the numeric line.
        // Blocks only show a growth or lit/unlit detail line.
        String detail = living ? healthLabel(snapshot) : blockDetail(snapshot);
        boolean hasDetail = detail != null && !detail.isBlank();
        // Content width is the widest of name, source and detail plus 18 px of padding. It is
        // capped at MAX_WIDTH and at the window width less 16 (that cap is never below 96), then
        // raised to at least 112. Example: a 400-wide window and a 150 px name give a cap of
        // min(196, 384) = 196 and content of 168, so width = 168.
        int width = Math.max(112, Math.min(Math.max(96, Math.min(MAX_WIDTH,
                minecraft.getWindow().getGuiScaledWidth() - 16)), Math.max(font.width(name),
                Math.max(font.width(source), hasDetail ? font.width(detail) : 0)) + 18));
        // Heights are 50 for living targets (three text rows plus the bar at y + 41), 38 for a
        // block with a detail line, and 28 for name and source alone.
        int height = living ? 50 : hasDetail ? 38 : 28;
        int x = (minecraft.getWindow().getGuiScaledWidth() - width) / 2;
        int y = 7;
        drawFrame(graphics, x, y, width, height);
        graphics.text(font, fit(font, name, width - 16), x + 8, y + 5, TEXT, false);
        graphics.text(font, fit(font, source, width - 16), x + 8, y + 16, MUTED, false);
        if (hasDetail) {
            // healthKind 1 is checked first, so GOLD wins for blocks as well; otherwise living
            // targets use CRIMSON and blocks JADE.
            int color = snapshot.healthKind() == 1 ? GOLD
                    : living ? CRIMSON : JADE;
            graphics.text(font, fit(font, detail, width - 16), x + 8, y + 28, color, false);
        }
        if (living) drawHealthBar(graphics, snapshot, x + 8, y + 41, width - 16);
    }
    /**
     * Later fills paint over earlier ones: PANEL, then INNER inset by 2 px, then a 1 px GOLD
     * border on each edge, then highlight lines near the top and bottom inset 4 px from the sides.
     */
    private static void drawFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, INNER);
        graphics.fill(x, y, x + width, y + 1, GOLD);
        graphics.fill(x, y, x + 1, y + height, GOLD);
        graphics.fill(x + width - 1, y, x + width, y + height, GOLD);
        graphics.fill(x, y + height - 1, x + width, y + height, GOLD);
        graphics.fill(x + 4, y + 2, x + width - 4, y + 3, JADE);
        graphics.fill(x + 4, y + height - 3, x + width - 4, y + height - 2, 0xff316a5d);
    }

    private static void drawHealthBar(GuiGraphicsExtractor graphics, QiInspectionPackets.Sync snapshot,
                                      int x, int y, int width) {
        graphics.fill(x, y, x + width, y + 5, EMPTY);
        double maximum = snapshot.maximumHealth();
        // A non-positive maximum gives an empty bar instead of dividing by zero, and clamping to
        // 0..1 keeps excess or negative health inside the track. Example: width 160 and health 15
        // of 20 give a ratio of 0.75 and a 120 px fill.
        double ratio = maximum <= 0.0 ? 0.0 : Mth.clamp(snapshot.currentHealth() / maximum, 0.0, 1.0);
        int fill = (int) Math.round(width * ratio);
        int color = snapshot.healthKind() == 1 ? GOLD : CRIMSON;
        if (fill > 0) graphics.fill(x, y, x + fill, y + 5, color);
        // The sheen needs a fill wider than 2 px, because it is inset 1 px from both ends.
        if (fill > 2) graphics.fill(x + 1, y + 1, x + fill - 1, y + 2, 0x88ffffff);
        // This top line is drawn last and spans the full width, across both the filled and the
        // empty parts.
        graphics.fill(x, y, x + width, y + 1, 0x663a8a76);
    }

    /**
     * Blocks (kind 1) use the block registry name. Otherwise the live entity's display name is
     * used, but only if the entity behind the synced network id still has the synced type, so a
     * stale id never shows another entity's name. Failing that, it falls back to the entity type's
     * description, and to the raw id when a registry lookup returns null.
     */
    private static String targetName(Minecraft minecraft, QiInspectionPackets.Sync snapshot, Identifier id) {
        if (snapshot.kind() == 1) {
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            return block == null ? id.toString() : block.getName().getString();
        }
        if (minecraft.level != null && snapshot.entityId() >= 0) {
            Entity entity = minecraft.level.getEntity(snapshot.entityId());
            if (entity != null && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(id)) {
                return entity.getDisplayName().getString();
            }
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        return type == null ? id.toString() : type.getDescription().getString();
    }

    /**
     * Both keys receive the current and maximum values already shortened by compact; healthKind 1
     * picks the body wording.
     */
    private static String healthLabel(QiInspectionPackets.Sync s) {
        String key = s.healthKind() == 1
                ? "screen.martialarts.qi_inspection.body"
                : "screen.martialarts.qi_inspection.health";
        return Component.translatable(key, compact(s.currentHealth()), compact(s.maximumHealth())).getString();
    }

    /**
     * detailKind 1 passes detailValue as the growth argument. Kind 2 shows lit when detailValue is
     * positive and unlit otherwise. Other kinds yield an empty string, which render treats as
     * having no detail line.
     */
    private static String blockDetail(QiInspectionPackets.Sync s) {
        return switch (s.detailKind()) {
            case 1 -> Component.translatable(
                    "screen.martialarts.qi_inspection.growth", s.detailValue()).getString();
            case 2 -> Component.translatable(s.detailValue() > 0
                    ? "screen.martialarts.qi_inspection.lit"
                    : "screen.martialarts.qi_inspection.unlit").getString();
            default -> "";
        };
    }

    private static String modDisplayName(String namespace) {
        if ("minecraft".equals(namespace)) return "Minecraft";
        // Uses the display name of the loaded mod with this namespace id, or a title-cased
        // namespace when no such mod is loaded.
        return ModList.get().getModContainerById(namespace)
                .map(mod -> mod.getModInfo().getDisplayName())
                .orElseGet(() -> titleCase(namespace));
    }

    /**
     * Hyphens and underscores both split words, empty pieces are skipped, and each word's first
     * letter is upper-cased with the rest kept, so "my-cool_mod" becomes "My Cool Mod". If no word
     * survives, as with "__", the namespace is returned unchanged.
     */
    private static String titleCase(String namespace) {
        String[] words = namespace.replace('-', '_').split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) result.append(word.substring(1));
        }
        return result.isEmpty() ? namespace : result.toString();
    }

    /**
     * Negative values show as 0, and one decimal is kept only below ten of each unit. Examples:
     * 1234 gives "1.2k", 12345 gives "12k", 2500000 gives "2.5m", and 999.6 rounds to "1000".
     */
    private static String compact(double value) {
        double n = Math.max(0.0, value);
        if (n < 1_000.0) return Long.toString(Math.round(n));
        if (n < 1_000_000.0) return String.format(java.util.Locale.ROOT, n < 10_000.0 ? "%.1fk" : "%.0fk", n / 1_000.0);
        if (n < 1_000_000_000.0) return String.format(java.util.Locale.ROOT, n < 10_000_000.0 ? "%.1fm" : "%.0fm", n / 1_000_000.0);
        return String.format(java.util.Locale.ROOT, "%.1fb", n / 1_000_000_000.0);
    }
    /**
     * Returns the string untouched when it fits; otherwise it drops characters from the end until
     * the prefix plus "..." fits, leaving only "..." if no prefix fits.
     */
    private static String fit(Font font, String value, int maxWidth) {
        if (font.width(value) <= maxWidth) return value;
        String suffix = "...";
        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end) + suffix) > maxWidth) end--;
        return value.substring(0, end) + suffix;
    }
}
