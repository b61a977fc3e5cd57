/*
 * Draws a vessel entity with its own transforms rather than a mob renderer. extractRenderState
 * snapshots tier, interpolated yaw, bank, fuel ratio, flight state and whether the lift formation
 * is installed. submit turns and flips the pose, draws the body with world light, and with a lift
 * installed adds a translucent full-bright pass whose alpha reflects flight and fuel. Both models
 * bake the same layer and differ only in their boolean flag.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.SpiritVesselEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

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
import net.minecraft.world.phys.AABB;

public final class SpiritVesselRenderer extends EntityRenderer<SpiritVesselEntity, SpiritVesselRenderState> {

	public static final ModelLayerLocation LAYER =
			new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "spirit_vessel"), "main");

	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("martialarts", "textures/entity/spirit_vessel.png");
	/** Packed light value for full block and sky light. */
	private static final int FULL_BRIGHT = 15728880;

	private final SpiritVesselModel body;
	private final SpiritVesselModel glow;

	public SpiritVesselRenderer(final EntityRendererProvider.Context context) {
		super(context);
		this.body = new SpiritVesselModel(context.bakeLayer(LAYER), false);
		this.glow = new SpiritVesselModel(context.bakeLayer(LAYER), true);
		this.shadowRadius = 1.5f;
	}

	@Override
	public SpiritVesselRenderState createRenderState() {
		return new SpiritVesselRenderState();
	}

	@Override
	public void extractRenderState(
			final SpiritVesselEntity entity,
			final SpiritVesselRenderState state,
			final float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		state.tier = entity.vesselTier();
		// rotLerp wraps the difference, so from 350 to 10 at half a tick it gives 360, not 180.
		state.yRot = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
		state.bank = entity.visualBank();
		state.fuelRatio = entity.fuelRatio();
		state.active = entity.isFlightActive();
		state.liftInstalled = entity.hasFormation(SpiritVesselEntity.FORMATION_LIFT);
	}

	@Override
	public void submit(
			final SpiritVesselRenderState state,
			final PoseStack poseStack,
			final SubmitNodeCollector collector,
			final CameraRenderState cameraState) {
		poseStack.pushPose();
		// The yaw turn and the X and Y flip orient model space, whose y axis points down, upright
		// under the entity's heading; no translate is applied, so the model origin sits at the
		// entity.
		poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.yRot));
		poseStack.scale(-1.0F, -1.0F, 1.0F);
		collector.submitModel(
				this.body,
				state,
				poseStack,
				RenderTypes.entityCutout(TEXTURE),
				state.lightCoords,
				OverlayTexture.NO_OVERLAY,
				state.outlineColor,
				null);
		if (state.liftInstalled) {
			// Glow alpha is 238 while flying, 160 when idle with fuel left and 98 when the tank is
			// empty.
			int glowAlpha = state.active ? 238 : (state.fuelRatio > 0.0F ? 160 : 98);
			// Packs the alpha over opaque white, giving for example 0xA0FFFFFF at 160.
			int glowColor = (glowAlpha << 24) | 0xFFFFFF;
			// The glow is submitted under order 2 with full light, so it stays bright in darkness
			// and is layered over the body pass.
			collector.order(2).submitModel(
					this.glow,
					state,
					poseStack,
					RenderTypes.entityTranslucentEmissive(TEXTURE),
					FULL_BRIGHT,
					OverlayTexture.NO_OVERLAY,
					glowColor,
					null,
					state.outlineColor,
					null);
		}
		// Popping before super.submit leaves the parent's drawing on the untransformed stack.
		poseStack.popPose();
		super.submit(state, poseStack, collector, cameraState);
	}

	@Override
	protected int getBlockLightLevel(final SpiritVesselEntity entity, final BlockPos pos) {
		// A flying vessel reports block light 15, which then reaches the body pass through
		// lightCoords.
		return entity.isFlightActive() ? 15 : super.getBlockLightLevel(entity, pos);
	}

	@Override
	protected AABB getBoundingBoxForCulling(final SpiritVesselEntity entity) {
		// Four blocks of slack keep the vessel from being culled when model parts reach past its
		// hitbox.
		return entity.getBoundingBox().inflate(4.0);
	}
}
