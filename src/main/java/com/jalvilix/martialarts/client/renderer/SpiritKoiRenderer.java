/*
 * Renders koi by copying each entity's variant into its render state, then choosing one of three
 * baked models from the variant's body type just before drawing, with the texture also taken from
 * the variant. A size profile supplies the shadow radius, a uniform render scale and the culling
 * box inflation. The model swap sits in submit because the superclass draws whatever this.model
 * holds at that moment.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.BeastSizeProfiles;
import com.jalvilix.martialarts.entity.SpiritKoiEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

public final class SpiritKoiRenderer extends MobRenderer<SpiritKoiEntity, SpiritKoiRenderState, EntityModel<? super SpiritKoiRenderState>> {

	/**
	 * standard keeps the model installed by the superclass constructor so submit can switch back
	 * to it after another body drew.
	 */
	private final EntityModel<? super SpiritKoiRenderState> standard;
	private final EntityModel<? super SpiritKoiRenderState> butterfly;
	private final EntityModel<? super SpiritKoiRenderState> chagoi;

	private final BeastSizeProfiles.Profile size;

	public SpiritKoiRenderer(final EntityRendererProvider.Context context) {
		this(context, BeastSizeProfiles.SPIRIT_KOI);
	}

	/**
	 * The profile arrives as a parameter so it can feed the shadow radius in the super call,
	 * before any field may be assigned.
	 */
	private SpiritKoiRenderer(final EntityRendererProvider.Context context,
			final BeastSizeProfiles.Profile size) {
		super(context, new SpiritKoiModel(context.bakeLayer(SpiritKoiModel.LAYER)), size.shadowRadius());
		this.standard = this.model;
		this.butterfly = new ButterflyKoiModel(context.bakeLayer(ButterflyKoiModel.LAYER));
		this.chagoi = new ChagoiKoiModel(context.bakeLayer(ChagoiKoiModel.LAYER));
		this.size = size;
	}

	@Override
	public SpiritKoiRenderState createRenderState() {
		return new SpiritKoiRenderState();
	}

	@Override
	public void extractRenderState(
			final SpiritKoiEntity entity,
			final SpiritKoiRenderState state,
			final float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		// Read later by submit to pick the model and by getTextureLocation.
		state.variant = entity.getVariant();
	}

	@Override
	public void submit(
			final SpiritKoiRenderState state,
			final PoseStack poseStack,
			final SubmitNodeCollector submitNodeCollector,
			final CameraRenderState cameraState) {
		// The switch has no default, so adding a body type to the enum stops this from compiling
		// until it gets a case.
		this.model = switch (state.variant.body()) {
			case STANDARD -> this.standard;
			case BUTTERFLY -> this.butterfly;
			case CHAGOI -> this.chagoi;
		};
		super.submit(state, poseStack, submitNodeCollector, cameraState);
	}

	@Override
	protected void scale(final SpiritKoiRenderState state, final PoseStack poseStack) {
		float s = this.size.renderScale();
		poseStack.scale(s, s, s);
	}

	@Override
	protected AABB getBoundingBoxForCulling(final SpiritKoiEntity entity) {
		// Inflating the hitbox keeps the scaled model from being culled while parts of it still
		// show on screen.
		return entity.getBoundingBox().inflate(this.size.cullingInflation());
	}

	@Override
	public Identifier getTextureLocation(final SpiritKoiRenderState state) {
		return state.variant.texture();
	}
}
