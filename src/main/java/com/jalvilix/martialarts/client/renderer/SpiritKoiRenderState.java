/*
 * Extends the living-entity render state with the koi variant, which stays SPIRIT until the
 * renderer copies the entity's own.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.SpiritKoiEntity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class SpiritKoiRenderState extends LivingEntityRenderState {
	public SpiritKoiEntity.KoiVariant variant = SpiritKoiEntity.KoiVariant.SPIRIT;
}
