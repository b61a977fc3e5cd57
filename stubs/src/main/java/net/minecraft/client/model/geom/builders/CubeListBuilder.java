// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    /** One box: texture u, v, origin x, y, z, size x, y, z, grow. */
    private final List<float[]> cubes = new ArrayList<>();
    private int texU;
    private int texV;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation deformation) {
        cubes.add(new float[] {texU, texV, x, y, z, w, h, d, deformation.grow});
        return this;
    }

    /** The texture scale only changes how the box samples its texture; it is not kept. */
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation deformation,
                                  float texScaleU, float texScaleV) {
        return addBox(x, y, z, w, h, d, deformation);
    }
}

