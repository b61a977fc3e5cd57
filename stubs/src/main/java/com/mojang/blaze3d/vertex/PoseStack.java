// Stand-in for blaze3d (not served here): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** The transform stack handed to renderers; drawing does nothing here, so the calls only count depth. */
public class PoseStack {
    private int depth;

    public void pushPose() {
        depth++;
    }

    public void popPose() {
        if (depth == 0) {
            throw new IllegalStateException("Pose stack is empty");
        }
        depth--;
    }

    public void translate(float x, float y, float z) {
    }

    public void scale(float x, float y, float z) {
    }

    public void mulPose(com.mojang.math.Axis.Rotation rotation) {
    }
}

