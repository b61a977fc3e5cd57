// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Collects what a renderer wants drawn this frame; the stand-in draws nothing. */
public class SubmitNodeCollector {
    /** The collector for a later draw order (higher orders draw over lower ones). */
    public SubmitNodeCollector order(int order) {
        return this;
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int outlineColor, Object crumblingOverlay) {
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int color, Object sprite, int outlineColor,
                                Object crumblingOverlay) {
    }
}
