/*
 * Draws technique effect entities on the client in two stages: extractRenderState copies what a
 * frame needs from the entity into a TechniqueEffectRenderState, and submit then reads only that
 * state. The state holds the variant, scale, lifetime progress, a yaw and pitch derived from the
 * entity's direction vector, and a flag that hides close-range effects from their own owner in
 * first person. submit chooses a model and texture pair for the variant, grows and shrinks it at
 * the start and end of its life, and queues up to three nested passes: a base pass, a faint
 * full-bright shell and an emissive glow.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.TechniqueEffectEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TechniqueEffectRenderer extends EntityRenderer<TechniqueEffectEntity, TechniqueEffectRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "technique_effect"), "main");
    /**
     * Packed light with 0xF0 (240) in both the block and sky halves, the maximum for each, so
     * passes that use it ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Squared so it can be compared directly with lengthSqr without a square root; the radius is 3
     * blocks.
     */
    private static final double FIRST_PERSON_SAFE_RADIUS_SQR = 3.0 * 3.0;
    /**
     * In blocks, used both as a minimum eye distance (squared) and as a minimum forward projection
     * along the effect's direction.
     */
    private static final double FIRST_PERSON_FORWARD_CLEARANCE = 0.75;

    private final TechniqueEffectModel model;
    private final NascentSoulAvatarModel avatarModel;
    private final AzureDragonProjectionModel dragonModel;
    private final MartialStrikeFxModel martialStrikeModel;
    private final MartialSigilFxModel martialSigilModel;
    private final MartialBlazeFxModel martialBlazeModel;
    private final ImmortalFxModel immortalModel;
    private final DivineJudgementFxModel judgementModel;
    private final BreakthroughFxModel breakthroughModel;
    private final QiSenseFxModel qiSenseModel;

    /**
     * Each model layer is baked once here, and every model shares the same render state type; a
     * shadow radius of zero turns off the ground shadow.
     */
    public TechniqueEffectRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new TechniqueEffectModel(context.bakeLayer(LAYER));
        this.avatarModel = new NascentSoulAvatarModel(context.bakeLayer(NascentSoulAvatarModel.LAYER));
        this.dragonModel = new AzureDragonProjectionModel(context.bakeLayer(AzureDragonProjectionModel.LAYER));
        this.martialStrikeModel  = new MartialStrikeFxModel(context.bakeLayer(MartialStrikeFxModel.LAYER));
        this.martialSigilModel   = new MartialSigilFxModel(context.bakeLayer(MartialSigilFxModel.LAYER));
        this.martialBlazeModel   = new MartialBlazeFxModel(context.bakeLayer(MartialBlazeFxModel.LAYER));
        this.immortalModel   = new ImmortalFxModel(context.bakeLayer(ImmortalFxModel.LAYER));
        this.judgementModel  = new DivineJudgementFxModel(context.bakeLayer(DivineJudgementFxModel.LAYER));
        this.breakthroughModel = new BreakthroughFxModel(context.bakeLayer(BreakthroughFxModel.LAYER));
        this.qiSenseModel      = new QiSenseFxModel(context.bakeLayer(QiSenseFxModel.LAYER));
        this.shadowRadius = 0.0F;
    }

    @Override
    public TechniqueEffectRenderState createRenderState() {
        return new TechniqueEffectRenderState();
    }

    @Override
    public void extractRenderState(TechniqueEffectEntity entity, TechniqueEffectRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.variant = entity.variant();
        state.visualScale = entity.visualScale();
        // Fraction of the lifetime elapsed, clamped to 0..1; for example, tickCount 10,
        // partialTicks 0.5 and lifetime 42 give 10.5 / 42 = 0.25.
        state.lifeProgress = Mth.clamp(
                (entity.tickCount + partialTicks) / entity.lifetimeTicks(), 0.0F, 1.0F);
        Vec3 direction = entity.direction();
        // Yaw in degrees from the horizontal direction; direction (1, 0, 0) gives atan2(1, 0) =
        // 90.
        float directionYaw = (float) (Mth.atan2(direction.x, direction.z) * 180.0 / Math.PI);
        // The listed variants are turned 180 degrees so that their model front faces along the
        // direction of travel.
        float facingOffset = switch (state.variant) {
            case SPIRIT_SWORDS, SPIRIT_SWORD_SHOT, SOUL_AVATAR, AZURE_DRAGON,
                    TIGER_CLAW, BLOOD_CLAW, CRANE_WING, VOID_CRESCENT,
                    CHI_ORB, SHADOW_ORB,
                    DRAGON_FLAME, TIGER_ROAR, SERPENT_FANG, PHANTOM_LANCE, PHOENIX_BLAZE,
                    FLAME_BOLT, AZURE_BREATH, EMBER_FAN,
                    VENOM_GLOB -> 180.0F;
            default -> 0.0F;
        };
        state.yRot = Mth.wrapDegrees(directionYaw + facingOffset);
        // Pitch in degrees from the rise over the horizontal run; direction (0, 1, 1) gives
        // atan2(1, 1) = 45.
        float directionPitch = (float) (Mth.atan2(
                direction.y, direction.horizontalDistance()) * 180.0 / Math.PI);
        // Variants laid flat or standing upright get no pitch, the listed projectile-like variants
        // take the pitch as is, and all others take it negated.
        state.xRot = switch (state.variant) {
            case SPIRIT_SWORDS, SOUL_AVATAR, GOLDEN_BELL, HEAVEN_GOURD,
                    IMPERIAL_SEAL, NIRVANA_LOTUS, VOID_RIFT,
                    CRIMSON_CHAINS, THUNDER_SIGIL, NOVA_RING,
                    STORM_RING, BLOOD_MOON, TIDE_RING, VENOM_BURST, QI_SHIELD,
                    DETONATION, IMMORTAL_BINDING, DIVINE_JUDGEMENT,
                    QI_SPIRAL, BREAKTHROUGH_PILLAR, BREAKTHROUGH_RINGS,
                    REALM_SIGIL, DEMONIC_PILLAR, QI_SENSE,
                    DEMONIC_SPIRAL, DEMONIC_SIGIL, DEMONIC_RINGS, DEMONIC_SENSE,
                    GLUTTONY_PILLAR, GLUTTONY_SPIRAL, GLUTTONY_SIGIL,
                    GLUTTONY_RINGS, GLUTTONY_SENSE -> 0.0F;
            case SPIRIT_SWORD_SHOT, AZURE_DRAGON, TIGER_CLAW, BLOOD_CLAW,
                    CRANE_WING, VOID_CRESCENT, CHI_ORB, SHADOW_ORB,
                    DRAGON_FLAME, TIGER_ROAR, SERPENT_FANG, PHANTOM_LANCE, PHOENIX_BLAZE,
                    FLAME_BOLT, AZURE_BREATH, EMBER_FAN, VENOM_GLOB -> directionPitch;
            default -> -directionPitch;
        };
        // These two always keep yaw 0, which overrides the direction-based yaw computed above.
        if (state.variant == TechniqueEffectEntity.VisualVariant.IMPERIAL_SEAL
                || state.variant == TechniqueEffectEntity.VisualVariant.NIRVANA_LOTUS) {
            state.yRot = 0.0F;
        }
        state.visibleSwordCount = entity.visibleCount();
        state.avatarAttackAge = entity.avatarAttackAge(partialTicks);
        state.avatarLeftArm = entity.avatarUsesLeftArm();
        Minecraft minecraft = Minecraft.getInstance();
        Entity camera = minecraft.getCameraEntity();
        // Offset from the camera's eye to the effect; it is zero without a camera entity, but the
        // hide flag then stays false anyway because it also checks camera != null.
        Vec3 effectFromCamera = camera == null
                ? Vec3.ZERO
                : entity.position().subtract(camera.getEyePosition(partialTicks));
        // A forward strike counts as visible only when it is at least 0.75 blocks from the eye and
        // at least 0.75 ahead along the entity's direction; for example, an effect 1 block
        // straight ahead gives lengthSqr 1 ≥ 0.5625 and dot 1 ≥ 0.75, so it is visible.
        boolean forwardAttackVisible = firstPersonForwardStrike(state.variant)
                && effectFromCamera.lengthSqr() >= FIRST_PERSON_FORWARD_CLEARANCE * FIRST_PERSON_FORWARD_CLEARANCE
                && effectFromCamera.dot(entity.direction())
                >= FIRST_PERSON_FORWARD_CLEARANCE;
        // Forward strikes count as a risk only while they are still too close or not yet ahead of
        // the eye.
        boolean occlusionRisk = firstPersonOcclusionRisk(state.variant)
                || (firstPersonForwardStrike(state.variant) && !forwardAttackVisible);
        // All conditions must hold: a camera entity exists, the view is first person, the owner is
        // that camera entity, the variant is at risk, and the effect is within 3 blocks.
        state.hiddenForFirstPersonOwner = camera != null
                && minecraft.options.getCameraType().isFirstPerson()
                && entity.ownerId() == camera.getId()
                && occlusionRisk
                && effectFromCamera.lengthSqr() < FIRST_PERSON_SAFE_RADIUS_SQR;
    }

    @Override
    public void submit(TechniqueEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // Hidden effects skip every model pass but still call the base submit.
        if (state.hiddenForFirstPersonOwner) {
            super.submit(state, poseStack, collector, camera);
            return;
        }
        // QI_SHIELD and FLAME_BOLT get no model passes here.
        if (particleOnlyVariant(state.variant)) {
            super.submit(state, poseStack, collector, camera);
            return;
        }
        String material = materialName(state.variant);
        EntityModel<TechniqueEffectRenderState> activeModel = modelFor(state.variant);
        Identifier base = texture(material);
        // The glow texture is always the base material name with "_glow" appended.
        Identifier glow = texture(material + "_glow");

        // Any variant mapped to a specialised model counts as transparent, and so does
        // HEAVENLY_PALM on the default model; this decides both the ramp speed and the base render
        // type.
        boolean transparentGeometry = activeModel != model
                || state.variant == TechniqueEffectEntity.VisualVariant.HEAVENLY_PALM;
        // The ramp covers the first and last 1/edgeSpeed of the lifetime: 4% for transparent
        // geometry and about 16.7% otherwise. At lifeProgress 0.1 with speed 6, spawnScale is 0.6
        // and fadeScale is clamp(5.4) = 1.
        float edgeSpeed = transparentGeometry ? 25.0F : 6.0F;
        float spawnScale = Mth.clamp(state.lifeProgress * edgeSpeed, 0.0F, 1.0F);
        float fadeScale = Mth.clamp((1.0F - state.lifeProgress) * edgeSpeed, 0.0F, 1.0F);
        // Gentle ±3.5% size pulse driven by age.
        float pulse = 1.0F + Mth.sin(state.ageInTicks * 0.22F) * 0.035F;
        float scale = state.visualScale * spawnScale * fadeScale * pulse;

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(state.yRot));
        poseStack.mulPose(Axis.XP.rotationDegrees(state.xRot));
        // Negating x and y flips the model into the upside-down orientation that entity model
        // geometry expects.
        poseStack.scale(-scale, -scale, scale);

        // Transparent geometry uses a translucent base at alpha 0xB8 in sorting order 1; other
        // geometry uses a cutout base under world light.
        if (transparentGeometry) {
            collector.order(1).submitModel(activeModel, state, poseStack,
                    RenderTypes.entityTranslucent(base), state.lightCoords,
                    OverlayTexture.NO_OVERLAY, 0xB8FFFFFF, null,
                    state.outlineColor, null);
        } else {
            collector.submitModel(activeModel, state, poseStack,
                    RenderTypes.entityCutout(base), state.lightCoords,
                    OverlayTexture.NO_OVERLAY, state.outlineColor, null);
        }

        // The scales compound: this shell is 5.5% larger than the base, and the glow pass ends up
        // about 1.055 × 1.018 ≈ 1.074 times the base.
        poseStack.scale(1.055F, 1.055F, 1.055F);
        collector.order(2).submitModel(activeModel, state, poseStack,
                RenderTypes.entityTranslucent(base), FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                0x55FFFFFF, null, state.outlineColor, null);

        poseStack.scale(1.018F, 1.018F, 1.018F);
        collector.order(3).submitModel(activeModel, state, poseStack,
                RenderTypes.entityTranslucentEmissive(glow), FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                0xDDFFFFFF, null, state.outlineColor, null);
        // The pose is popped before the base submit so that it does not inherit the effect's
        // rotation and scale.
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    @Override
    protected int getBlockLightLevel(TechniqueEffectEntity entity, BlockPos pos) {
        // Block light is always 15, whatever the position, so state.lightCoords carries full block
        // light.
        return 15;
    }

    @Override
    protected AABB getBoundingBoxForCulling(TechniqueEffectEntity entity) {
        // Reach in blocks beyond the entity box, scaled by visualScale; for example, a pillar at
        // scale 2 is inflated by 12 blocks on every side so that tall or wide visuals are not
        // culled while on screen.
        double reach = switch (entity.variant()) {
            case AZURE_DRAGON, DRAGON_FLAME, PHOENIX_BLAZE,
                    AZURE_BREATH, EMBER_FAN -> 3.5;
            case NOVA_RING, STORM_RING, TIDE_RING, VENOM_BURST,
                    BREAKTHROUGH_RINGS, QI_SENSE, DEMONIC_RINGS, DEMONIC_SENSE,
                    GLUTTONY_RINGS, GLUTTONY_SENSE -> 4.0;
            case DIVINE_JUDGEMENT, BREAKTHROUGH_PILLAR, DEMONIC_PILLAR,
                    GLUTTONY_PILLAR -> 6.0;
            default -> 2.5;
        };
        return entity.getBoundingBox().inflate(reach * entity.visualScale());
    }

    /**
     * Variants not listed fall back to the default model, which also makes them opaque in submit.
     */
    private EntityModel<TechniqueEffectRenderState> modelFor(TechniqueEffectEntity.VisualVariant variant) {
        return switch (variant) {
            case SOUL_AVATAR -> avatarModel;
            case AZURE_DRAGON -> dragonModel;
            case TIGER_CLAW, BLOOD_CLAW, CRANE_WING, VOID_CRESCENT,
                    CHI_ORB, SHADOW_ORB, EMBER_FAN, VENOM_GLOB,
                    NOVA_RING, STORM_RING, TIDE_RING -> martialStrikeModel;
            case DRAGON_FLAME, PHOENIX_BLAZE, AZURE_BREATH -> martialBlazeModel;
            case TIGER_ROAR, SERPENT_FANG, PHANTOM_LANCE, VOID_RIFT,
                    CRIMSON_CHAINS, THUNDER_SIGIL, BLOOD_MOON -> martialSigilModel;
            case FLAME_BOLT, GOLDEN_BELL, VENOM_BURST, QI_SHIELD,
                    DETONATION, IMMORTAL_BINDING -> immortalModel;
            case DIVINE_JUDGEMENT -> judgementModel;
            case QI_SPIRAL, BREAKTHROUGH_PILLAR, BREAKTHROUGH_RINGS, REALM_SIGIL,
                    DEMONIC_PILLAR, DEMONIC_SPIRAL, DEMONIC_SIGIL, DEMONIC_RINGS,
                    GLUTTONY_PILLAR, GLUTTONY_SPIRAL, GLUTTONY_SIGIL, GLUTTONY_RINGS -> breakthroughModel;
            case QI_SENSE, DEMONIC_SENSE, GLUTTONY_SENSE -> qiSenseModel;
            default -> model;
        };
    }

    private static Identifier texture(String name) {
        // Resolves to textures/entity/techniques/<name>.png under the martialarts namespace.
        return Identifier.fromNamespaceAndPath(
                "martialarts", "textures/entity/techniques/" + name + ".png");
    }

    private static String materialName(TechniqueEffectEntity.VisualVariant variant) {
        // SPIRIT_SWORD_SHOT and CLOUD_STEP reuse the spirit_swords textures; other variants use
        // their lowercase enum name, such as TIGER_CLAW becoming tiger_claw.
        return switch (variant) {
            case SPIRIT_SWORD_SHOT, CLOUD_STEP -> "spirit_swords";
            case SOUL_AVATAR -> "soul_avatar";
            case HEAVEN_GOURD -> "heaven_gourd";
            case IMPERIAL_SEAL -> "imperial_seal";
            case NIRVANA_LOTUS -> "nirvana_lotus";
            default -> variant.name().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Variants hidden from their owner only while they are not yet clearly ahead of the eye.
     */
    private static boolean firstPersonForwardStrike(TechniqueEffectEntity.VisualVariant variant) {
        return switch (variant) {
            case TIGER_CLAW, BLOOD_CLAW, CRANE_WING, VOID_CRESCENT,
                    DRAGON_FLAME, TIGER_ROAR, SERPENT_FANG, PHANTOM_LANCE,
                    PHOENIX_BLAZE -> true;
            default -> false;
        };
    }

    /**
     * Variants hidden from their owner whenever they are within the safe radius, whatever
     * direction they face.
     */
    private static boolean firstPersonOcclusionRisk(TechniqueEffectEntity.VisualVariant variant) {
        return switch (variant) {
            case SPIRIT_SWORDS, SPIRIT_SWORD_SHOT, SOUL_AVATAR, AZURE_DRAGON,
                    CHI_ORB, SHADOW_ORB, GOLDEN_BELL,
                    HEAVEN_GOURD, IMPERIAL_SEAL, NIRVANA_LOTUS, DIVINE_JUDGEMENT,
                    QI_SPIRAL, BREAKTHROUGH_PILLAR, DEMONIC_PILLAR,
                    DEMONIC_SPIRAL, GLUTTONY_PILLAR, GLUTTONY_SPIRAL,
                    CLOUD_STEP, HEAVENLY_PALM, PHOENIX, VOID_RING -> true;
            default -> false;
        };
    }

    /**
     * Variants drawn with no model geometry by this renderer.
     */
    private static boolean particleOnlyVariant(TechniqueEffectEntity.VisualVariant variant) {
        return variant == TechniqueEffectEntity.VisualVariant.QI_SHIELD
                || variant == TechniqueEffectEntity.VisualVariant.FLAME_BOLT;
    }
}
