package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.artifact.FlyingSwordFlight;
import com.jalvilix.martialarts.artifact.SpiritVesselTier;
import com.jalvilix.martialarts.entity.SpiritVesselEntity;
import com.jalvilix.martialarts.item.FlyingSwordItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.Player;

/**
 * Flight-sword platform layer for player avatars.
 *
 * <p>State extraction first runs {@link PlayerPoseRenderState#extract}. While the platform
 * shows, a held flight-sword item is cleared from the hand render states so it is not drawn
 * in the player's hand beside the platform.
 */
public final class FlyingSwordLayer<S extends AvatarRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {
    /**
     * Unlike RENDER_PLATFORM, this flag is also true for Grand Sword riders.
     */
    public static final ContextKey<Boolean> ACTIVE = new ContextKey<>(
            Identifier.fromNamespaceAndPath("martialarts", "flying_sword_active"));
    private static final ContextKey<Boolean> RENDER_PLATFORM = new ContextKey<>(
            Identifier.fromNamespaceAndPath("martialarts", "flying_sword_platform_visible"));
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("martialarts",
            "textures/entity/flying_sword_platform.png");
    private static final float PLATFORM_Y = 1.58F;
    private static final float HOVER_AMPLITUDE = 0.035F;
    private static final float HOVER_RATE = 0.12F;

    private final FlyingSwordPlatformModel swordModel;

    public FlyingSwordLayer(RenderLayerParent<S, M> parent, EntityModelSet modelSet) {
        super(parent);
        this.swordModel = new FlyingSwordPlatformModel(modelSet.bakeLayer(FlyingSwordPlatformModel.LAYER));
    }

    /**
     * This must run during state extraction, after the hand item states are filled. Only then can
     * the clears below take effect before submit reads them.
     */
    public static void extract(Player player, AvatarRenderState state) {
        PlayerPoseRenderState.extract(player, state);
        // A mounted Grand Sword is itself the flight sword, so its rider gets no extra platform.
        boolean grandSwordRider = player.getVehicle() instanceof SpiritVesselEntity v
                && v.vesselTier() == SpiritVesselTier.GRAND_SWORD;
        boolean active = grandSwordRider || FlyingSwordFlight.hasFlightMarker(player);
        state.setRenderData(ACTIVE, active);
        // The platform shows only for a flight marker without a Grand Sword mount. When both hold,
        // ACTIVE is true but no platform is drawn.
        boolean renderPlatform = active && !grandSwordRider;
        state.setRenderData(RENDER_PLATFORM, renderPlatform);
        if (!renderPlatform) {
            return;
        }
        // Hide a held flight sword while the platform is drawn; other held items still show.
        if (state.rightHandItemStack.getItem() instanceof FlyingSwordItem) {
            // Only the hand holding a FlyingSwordItem is cleared. The other hand keeps its state.
            state.rightHandItemState.clear();
        }
        if (state.leftHandItemStack.getItem() instanceof FlyingSwordItem) {
            state.leftHandItemState.clear();
        }
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords,
                       S state, float yRot, float xRot) {
        // An unset key counts as false here, as does null, so states that never ran extract draw
        // nothing.
        if (!Boolean.TRUE.equals(state.getRenderData(RENDER_PLATFORM))) {
            return;
        }
        // The translation and rotation stay inside this push/pop and do not leak into later
        // layers.
        poseStack.pushPose();
        // The platform hovers ±0.035 around PLATFORM_Y, with a period of about 2π/0.12 ≈ 52 ticks.
        float hover = Mth.sin(state.ageInTicks * HOVER_RATE) * HOVER_AMPLITUDE;
        // Idle glide: the sword slowly sways about its own vertical axis.
        float glide = Mth.sin(state.ageInTicks * 0.055F) * 1.4F;
        // Translating before rotating makes the sway turn about the platform's own vertical axis
        // at its hover height.
        poseStack.translate(0.0F, PLATFORM_Y + hover, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(glide));
        // -1 sets every ARGB bit, so the texture is drawn untinted.
        renderColoredCutoutModel(this.swordModel, TEXTURE, poseStack, submitNodeCollector, lightCoords, state, -1, 6);
        poseStack.popPose();
    }
}
