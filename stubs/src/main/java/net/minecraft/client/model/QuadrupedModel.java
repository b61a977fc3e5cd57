// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class QuadrupedModel<T> extends EntityModel<T> {
    protected QuadrupedModel(ModelPart root) {
        super(root);
    }

    /** The four-legged part tree; boxes and pivots are art and left out. */
    public static MeshDefinition createBodyMesh(int legHeight, boolean leftHandedLegs, boolean rightHandedLegs,
                                                CubeDeformation deformation) {
        // Here every argument is ignored and each part sits at the origin. In Minecraft, legHeight
        // sizes the legs and sets their pivots, and deformation grows the boxes.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("right_hind_leg", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("left_hind_leg", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("right_front_leg", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("left_front_leg", CubeListBuilder.create(), PartPose.ZERO);
        return mesh;
    }
}

