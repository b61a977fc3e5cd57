// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<T> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    /** Starts every frame from the baked pose; subclasses add their animation on top. */
    public void setupAnim(T state) {
        root.resetPose();
    }
}

