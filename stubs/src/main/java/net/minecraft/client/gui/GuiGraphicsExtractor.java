// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Collects what a screen or HUD layer draws this frame; the stand-in draws nothing. */
public class GuiGraphicsExtractor {
    private final PoseMatrix pose = new PoseMatrix();

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void item(ItemStack stack, int x, int y, int seed) {
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int mouseX, int mouseY) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    /** The 2D transform stack of the GUI. */
    public PoseMatrix pose() {
        return pose;
    }

    /** Where a widget's label goes; it only carries the widget. */
    public TextRenderer textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return new TextRenderer(widget);
    }

    public enum HoveredTextEffects {
        NONE
    }

    /** A widget's label target. */
    public record TextRenderer(AbstractWidget widget) {
    }

    /** The GUI transform stack; drawing does nothing here, so the calls only count depth. */
    public static class PoseMatrix {
        private int depth;

        public void pushMatrix() {
            depth++;
        }

        public void popMatrix() {
            if (depth == 0) {
                throw new IllegalStateException("Pose stack is empty");
            }
            depth--;
        }

        public void translate(float x, float y) {
        }

        public void scale(float x, float y) {
        }
    }
}

