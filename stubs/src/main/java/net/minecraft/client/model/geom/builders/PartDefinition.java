// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();
    private CubeListBuilder cubes;
    private final PartPose pose;

    PartDefinition(CubeListBuilder cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        PartDefinition old = children.put(name, child);
        if (old != null) {
            child.children.putAll(old.children);
        }
        return child;
    }

    /** Throws when there is no such child, as baking a missing part would. */
    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) {
            throw new java.util.NoSuchElementException("No part named " + name);
        }
        return child;
    }

    /** Drops the boxes of this part and of every part below it; the parts and poses stay. */
    public PartDefinition clearRecursively() {
        cubes = CubeListBuilder.create();
        for (PartDefinition child : children.values()) {
            child.clearRecursively();
        }
        return this;
    }

    ModelPart bake() {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake()));
        return new ModelPart(baked, pose);
    }
}

