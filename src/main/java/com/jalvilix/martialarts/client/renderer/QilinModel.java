/*
 * Builds and animates a box-only four-legged creature with antlers, a tail and a chest gem.
 * createBodyLayer describes the part tree in model pixels, the constructor pulls the named parts
 * out of the baked root, and setupAnim poses them each frame from the render state. The head hangs
 * off the neck, the antlers off the head and the chest gem off the body, so each child moves with
 * its parent and the nesting must match the constructor's lookups. setupAnim only adds offsets
 * onto the rest pose, so it relies on the base call resetting that pose first.
 */
package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Qilin model.
 *
 * Shape: deer/ox fusion — plated ox body, slender deer head + branching
 * antlers, dragon tail, thick clawed legs, a chest gem. Box geometry only.
 */
public class QilinModel extends EntityModel<LivingEntityRenderState> {

    /**
     * Layer id with namespace martialarts, path qilin and layer name main; a root baked for it
     * must contain the part tree built by createBodyLayer, because the constructor looks up every
     * child by name.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "qilin"), "main");

    /**
     * Degrees-to-radians factor, needed because the render state's look angles are in degrees
     * while ModelPart rotations are in radians.
     */
    private static final float DEG = Mth.DEG_TO_RAD;

    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart antlerLeft;
    private final ModelPart antlerRight;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart tail;
    private final ModelPart chestGem;

    /**
     * Each getChild looks up a name created in createBodyLayer and throws if it is absent, so
     * renaming or re-parenting a part there needs the matching change here; head is fetched
     * through neck, the antlers through head and chest_gem through body.
     */
    public QilinModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.neck = root.getChild("neck");
        this.head = neck.getChild("head");
        this.antlerLeft = head.getChild("antler_left");
        this.antlerRight = head.getChild("antler_right");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.tail = root.getChild("tail");
        this.chestGem = body.getChild("chest_gem");
    }

    /** All offsets in 1/16-unit model pixels. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Barrel body — facing -Z, so the gem on its front reads as the chest.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.5f, -3.5f, -7.5f, 7.0f, 7.0f, 15.0f)       // dorsal barrel
                        .texOffs(0, 23).addBox(-0.6f, -4.7f, -6.5f, 1.2f, 1.4f, 13.0f),     // dorsal crest plates
                PartPose.offset(0.0f, 11.0f, 0.5f));

        // Neck rides the chest, angled up toward the head.
        PartDefinition neck = root.addOrReplaceChild("neck", CubeListBuilder.create()
                        .texOffs(45, 0).addBox(-2.0f, -6.5f, -1.5f, 4.0f, 8.0f, 4.5f),
                PartPose.offsetAndRotation(0.0f, 9.5f, -6.5f, -0.6632f, 0.0f, 0.0f));

        // Parented to the neck, so this offset is measured from the neck pivot and the head's tilt
        // stacks on the neck's; turning the neck in setupAnim carries the head and both antlers
        // with it.
        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(64, 0).addBox(-2.0f, -2.0f, -5.0f, 4.0f, 3.5f, 5.0f)       // skull
                        .texOffs(83, 0).addBox(-1.2f, -0.8f, -7.8f, 2.4f, 2.0f, 3.0f)       // muzzle
                        .texOffs(83, 6).addBox(-0.5f, 1.4f, -6.8f, 1.0f, 1.8f, 1.0f)        // beard
                        .texOffs(64, 9).addBox(-1.6f, -0.4f, -5.4f, 3.2f, 0.8f, 1.0f),      // beard bar
                PartPose.offsetAndRotation(0.0f, -6.0f, 0.5f, 0.5236f, 0.0f, 0.0f));

        // Antlers — a main tine with one branch each.
        head.addOrReplaceChild("antler_left", CubeListBuilder.create()
                        .texOffs(94, 0).addBox(-0.5f, -3.8f, -0.5f, 1.0f, 4.0f, 1.0f)
                        .texOffs(99, 0).addBox(-0.5f, -3.2f, -2.4f, 1.0f, 1.0f, 2.4f),      // left branch
                PartPose.offsetAndRotation(-1.4f, -1.8f, -2.4f, -0.4887f, 0.2443f, 0.0f));
        head.addOrReplaceChild("antler_right", CubeListBuilder.create()
                        .texOffs(94, 6).addBox(-0.5f, -3.8f, -0.5f, 1.0f, 4.0f, 1.0f)
                        .texOffs(99, 6).addBox(-0.5f, -3.2f, -2.4f, 1.0f, 1.0f, 2.4f),      // right branch
                PartPose.offsetAndRotation(1.4f, -1.8f, -2.4f, -0.4887f, -0.2443f, 0.0f));

        // Legs — thick ox legs with clawed hooves.
        root.addOrReplaceChild("right_front_leg", CubeListBuilder.create()
                        .texOffs(106, 0).addBox(-1.1f, 0.0f, -1.1f, 2.2f, 10.0f, 2.2f)
                        .texOffs(106, 13).addBox(-1.4f, 6.5f, -1.6f, 0.6f, 3.0f, 0.6f),       // claws
                PartPose.offset(-2.3f, 14.0f, -5.5f));
        root.addOrReplaceChild("left_front_leg", CubeListBuilder.create()
                        .texOffs(106, 0).addBox(-1.1f, 0.0f, -1.1f, 2.2f, 10.0f, 2.2f)
                        .texOffs(106, 13).addBox(0.8f, 6.5f, -1.6f, 0.6f, 3.0f, 0.6f),
                PartPose.offset(2.3f, 14.0f, -5.5f));
        root.addOrReplaceChild("right_hind_leg", CubeListBuilder.create()
                        .texOffs(116, 0).addBox(-1.1f, 0.0f, -1.1f, 2.2f, 10.0f, 2.2f)
                        .texOffs(116, 13).addBox(-1.4f, 6.5f, 1.0f, 0.6f, 3.0f, 0.6f),
                PartPose.offset(-2.3f, 14.0f, 5.5f));
        root.addOrReplaceChild("left_hind_leg", CubeListBuilder.create()
                        .texOffs(116, 0).addBox(-1.1f, 0.0f, -1.1f, 2.2f, 10.0f, 2.2f)
                        .texOffs(116, 13).addBox(0.8f, 6.5f, 1.0f, 0.6f, 3.0f, 0.6f),
                PartPose.offset(2.3f, 14.0f, 5.5f));

        // Dragon tail — long, angled down, tufted tip.
        root.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(45, 14).addBox(-0.75f, -0.75f, 0.0f, 1.5f, 1.5f, 5.5f)
                        .texOffs(45, 22).addBox(-1.25f, -1.25f, 5.0f, 2.5f, 3.2f, 2.5f),     // tail tuft
                PartPose.offsetAndRotation(0.0f, 9.5f, 7.5f, 0.4363f, 0.0f, 0.0f));

        // Chest gem on the front of the body.
        body.addOrReplaceChild("chest_gem", CubeListBuilder.create()
                        .texOffs(60, 14).addBox(-1.0f, -1.0f, -0.5f, 2.0f, 2.0f, 1.0f),
                PartPose.offsetAndRotation(0.0f, 0.5f, -7.6f, 0.2094f, 0.0f, 0.0f));

        // The texture sheet is 128 by 64 pixels, so every texOffs above plus its box's unfolded
        // size must fit inside it; paired legs share offsets (106 for the front pair, 116 for the
        // hind pair) and so sample the same skin.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // The base call resets every part to its baked pose, which is why the lines below use +=
        // on the rest angles instead of piling up changes frame after frame.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // Neck follows the look direction at reduced gain, with a slow idle bob.
        neck.yRot += state.yRot * DEG * 0.5f;
        // With a look pitch of 20 degrees the first term adds 20 * DEG * 0.3, about 0.105 rad; the
        // bob term repeats every 2π/0.05, about 126 ticks, and never exceeds 0.04 rad.
        neck.xRot += state.xRot * DEG * 0.3f + Mth.sin(t * 0.05f) * 0.04f;

        // Slow ox-heavy gait; diagonal leg pairs swing together.
        float swing = Mth.cos(pos * 0.55f) * 1.1f * speed;
        // Adding π flips the cosine, so counter is always the negative of swing; at pos 0 and
        // speed 1 one diagonal pair gets +1.1 rad and the other -1.1 rad, and at speed 0 the legs
        // keep their rest angles.
        float counter = Mth.cos(pos * 0.55f + (float) Math.PI) * 1.1f * speed;
        rightFrontLeg.xRot += swing;
        leftHindLeg.xRot += swing;
        leftFrontLeg.xRot += counter;
        rightHindLeg.xRot += counter;

        // The sway widens with movement: amplitude 0.12 rad when still and 0.47 rad at speed 1,
        // repeating every 2π/0.2, about 31 ticks.
        tail.yRot += Mth.cos(t * 0.2f) * (0.12f + speed * 0.35f);
        tail.xRot += Mth.sin(t * 0.13f) * 0.08f;
    }
}
