// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) {
        this.mesh = mesh;
    }

    /** The texture size only matters for drawing, so it is not kept. */
    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh);
    }

    /** A fresh part tree in the mesh's rest pose. */
    public ModelPart bakeRoot() {
        return mesh.getRoot().bake();
    }
}

