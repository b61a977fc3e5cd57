/*
 * Builds the mesh and texture layout for a four-legged creature model and animates it each frame
 * from the entity's render state. createBodyLayer defines named parts under the root. The
 * constructor looks those parts up by the same names, so renaming a part in one place requires
 * renaming it in the other. setupAnim lets the superclass set the pose first, then adds head
 * tracking, jaw motion, a diagonal leg gait, a body sway and a tail wag on top with +=.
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
 * 饕餮幼崽模型 —— 四足兽身，带可张合的下颚、獠牙与上扬的短尾。
 *
 * <p>动画角度用「+=」叠加到当前姿态上，初始倾斜直接写进模型层。
 */
public class TaotieSpawnModel extends EntityModel<LivingEntityRenderState> {

    /**
     * Key that ties this model to its baked layer. The layer must be registered with
     * createBodyLayer under this key before the constructor can be given a root.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "taotie_spawn"), "main");

    /**
     * Converts degrees to radians, because state.xRot and yRot are in degrees. For example, a 30°
     * look pitch times DEG times 0.4 gives about 0.209 rad of head pitch.
     */
    private static final float DEG = (float) (Math.PI / 180.0);

    private final ModelPart head;
    /**
     * Child of head, so it rotates with the head and its own xRot opens it relative to the head.
     */
    private final ModelPart jaw;
    private final ModelPart body;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart tail;

    public TaotieSpawnModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.jaw = head.getChild("jaw");
        this.body = root.getChild("body");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.tail = root.getChild("tail");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // 头：纵长兽首，头顶两对小突起，前端下方两枚向下突出的尖牙
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -3.5F, -7.0F, 8.0F, 5.0F, 11.0F)
                .texOffs(35, 0).addBox(-2.6F, -4.3F, -5.4F, 1.6F, 1.2F, 1.6F)  // 右前突起
                .texOffs(35, 0).addBox(1.0F, -4.3F, -5.4F, 1.6F, 1.2F, 1.6F)   // 左前突起
                .texOffs(43, 0).addBox(-3.6F, -4.1F, -3.0F, 1.2F, 1.2F, 2.6F)  // 右后突起
                .texOffs(43, 0).addBox(2.4F, -4.1F, -3.0F, 1.2F, 1.2F, 2.6F)   // 左后突起（左右对称）
                .texOffs(31, 15).addBox(-3.0F, 1.4F, -6.6F, 0.9F, 2.2F, 0.9F)  // 右尖牙
                .texOffs(31, 15).addBox(2.1F, 1.4F, -6.6F, 0.9F, 2.2F, 0.9F),  // 左尖牙
                PartPose.offset(0.0F, 15.0F, -2.0F));

        // 下颚：挂在头下前方微张，前端立两枚小尖牙
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(0, 15).addBox(-3.5F, 0.0F, -7.0F, 7.0F, 2.5F, 8.0F)
                .texOffs(36, 15).addBox(-2.6F, -1.8F, -6.4F, 0.8F, 1.9F, 0.8F)  // 右牙
                .texOffs(36, 15).addBox(1.8F, -1.8F, -6.4F, 0.8F, 1.9F, 0.8F),  // 左牙
                PartPose.offsetAndRotation(0.0F, 1.8F, 0.5F, 0.3491F, 0.0F, 0.0F)); // 初始张口 20°

        // 躯干：6×6×6 的方形兽身
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 28).addBox(-3.0F, -3.0F, -2.0F, 6.0F, 6.0F, 6.0F),
                PartPose.offset(0.0F, 16.0F, 3.0F));

        // 四足：前腿在 z=-3、x=±2.8，后腿在 z=4.5、x=±2.2，后腿略细
        root.addOrReplaceChild("right_front_leg", CubeListBuilder.create()
                .texOffs(25, 28).addBox(-1.4F, -3.0F, -1.4F, 2.8F, 8.0F, 2.8F),
                PartPose.offset(-2.8F, 19.0F, -3.0F));
        root.addOrReplaceChild("left_front_leg", CubeListBuilder.create()
                .texOffs(25, 28).addBox(-1.4F, -3.0F, -1.4F, 2.8F, 8.0F, 2.8F),
                PartPose.offset(2.8F, 19.0F, -3.0F));
        root.addOrReplaceChild("right_hind_leg", CubeListBuilder.create()
                .texOffs(38, 28).addBox(-1.25F, -3.5F, -1.25F, 2.5F, 8.5F, 2.5F),
                PartPose.offset(-2.2F, 19.0F, 4.5F));
        root.addOrReplaceChild("left_hind_leg", CubeListBuilder.create()
                .texOffs(38, 28).addBox(-1.25F, -3.5F, -1.25F, 2.5F, 8.5F, 2.5F),
                PartPose.offset(2.2F, 19.0F, 4.5F));

        // 尾：细短尾段，向后上方扬起
        root.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(49, 28).addBox(-0.8F, -0.8F, 0.0F, 1.6F, 1.6F, 2.5F),
                PartPose.offsetAndRotation(0.0F, 14.0F, 6.5F, 0.5236F, 0.0F, 0.0F)); // 斜向上扬 30°

        // Texture size is 64×64, and every texOffs above is laid out within that sheet.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Must run before the += lines below, which add onto whatever pose this call leaves rather
        // than setting absolute angles.
        super.setupAnim(state);
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;

        // 头：视线追踪叠加 + 左右打量
        head.xRot += state.xRot * DEG * 0.4F;
        // Follows 0.6 of the look yaw plus an idle sway of ±0.06 rad. With a rate of 0.07 per
        // tick, one sway cycle is about 2π/0.07 ≈ 90 ticks.
        head.yRot += state.yRot * DEG * 0.6F + Mth.sin(t * 0.07F) * 0.06F;

        // 下颚：有节奏张合 + 移动时张得更大
        jaw.xRot += (Mth.sin(t * 0.09F) + 1.0F) * 0.18F + speed * 0.25F;

        // 四足对角小跑：右前 + 左后同相，左前 + 右后反相；幅度随速度缩放
        float swing = Mth.cos(pos * 0.75F) * 1.1F * speed;
        // cos(x + π) equals −cos(x), so counter is always the exact negative of swing. At speed 1
        // each leg pair swings ±1.1 rad, roughly 63°, and at speed 0 the legs hold still.
        float counter = Mth.cos(pos * 0.75F + (float) Math.PI) * 1.1F * speed;
        // Right front and left hind share a phase, while the other diagonal pair gets the mirrored
        // angle.
        rightFrontLeg.xRot += swing;
        leftHindLeg.xRot += swing;
        leftFrontLeg.xRot += counter;
        rightHindLeg.xRot += counter;

        // 躯干行进时微摆 + 尾巴（始终摆动，移动时幅度更大）
        body.zRot += Mth.sin(pos * 0.375F) * 0.08F * speed;
        // The tail keeps a ±0.2 rad wag even at rest. At speed 1 the amplitude grows to 0.6 rad,
        // and its rate of 0.3 per tick gives one wag roughly every 21 ticks.
        tail.yRot += Mth.cos(t * 0.3F) * (0.2F + speed * 0.4F);
    }
}
