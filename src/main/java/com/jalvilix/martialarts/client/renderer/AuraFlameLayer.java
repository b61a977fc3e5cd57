/*
 * Carries a player's aura on/off flag and colour into the avatar render state, then draws a flame
 * model from it. extract writes both values under two context keys. submit reads them back and
 * queues the model twice: a lit cutout pass tinted with the colour, then a full-bright translucent
 * glow pass above it.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.client.ClientEvents;
import com.jalvilix.martialarts.client.ClientQiSenseState;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PublicAppearance;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.Player;

public final class AuraFlameLayer<S extends AvatarRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {

	public static final ContextKey<Boolean> ACTIVE = new ContextKey<>(
			Identifier.fromNamespaceAndPath("martialarts", "aura_flame_active"));
	public static final ContextKey<Integer> COLOR = new ContextKey<>(
			Identifier.fromNamespaceAndPath("martialarts", "aura_flame_color"));

	private static final Identifier TEXTURE =
			Identifier.fromNamespaceAndPath("martialarts", "textures/entity/aura_flame.png");
	private static final Identifier GLOW_TEXTURE =
			Identifier.fromNamespaceAndPath("martialarts", "textures/entity/aura_flame_glow.png");
	/**
	 * Packed light value given to the glow pass in place of the entity's own light.
	 */
	private static final int FULL_BRIGHT = 15728880;
	private final AuraFlameModel auraModel;

	public AuraFlameLayer(RenderLayerParent<S, M> renderer, EntityModelSet modelSet) {
		super(renderer);
		this.auraModel = new AuraFlameModel(modelSet.bakeLayer(AuraFlameModel.LAYER));
	}

	public static void extract(Player player, AvatarRenderState state, MartialData localData, PublicAppearance appearance, boolean isLocal) {
		boolean charging = isLocal && ClientEvents.isAuraCharging();
		// Local players read their own MartialData and others the public appearance; local
		// charging forces the aura on either way.
		boolean auraOn = (isLocal ? localData.auraOn : appearance.auraOn()) || charging;
		state.setRenderData(ACTIVE, auraOn);
		// Alpha bits are dropped here so only RGB reaches submit, which adds its own alpha for
		// each pass.
		state.setRenderData(COLOR, appearance.auraColor() & 0xFFFFFF);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state, float yRot, float xRot) {
		// A missing ACTIVE entry counts as off, and so does an invisible avatar.
		if (!Boolean.TRUE.equals(state.getRenderData(ACTIVE)) || state.isInvisible) {
			return;
		}
		Integer colorBoxed = state.getRenderData(COLOR);
		int color = colorBoxed == null ? 0xFFFFFF : (colorBoxed & 0xFFFFFF);
		// When the qi-sense outline flag is set, outline colour 0 is passed instead of the state's
		// own.
		int outlineColor = Boolean.TRUE.equals(state.getRenderData(ClientQiSenseState.SENSE_OUTLINE)) ? 0 : state.outlineColor;
		int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);

		// Base pass uses world light and the hurt overlay with fully opaque alpha, so colour
		// 0x3366FF becomes 0xFF3366FF.
		collector.order(7).submitModel(auraModel, state, poseStack,
				RenderTypes.entityCutout(TEXTURE),
				packedLight, overlay, 0xFF000000 | color, null, outlineColor, null);

		// Glow pass comes at order 8, after the base, and ignores world light and overlay. Alpha
		// 0xE8 (232 of 255) leaves it slightly see-through, for example 0xE83366FF.
		collector.order(8).submitModel(auraModel, state, poseStack,
				RenderTypes.entityTranslucentEmissive(GLOW_TEXTURE),
				FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xE8000000 | color, null, outlineColor, null);
	}
}
