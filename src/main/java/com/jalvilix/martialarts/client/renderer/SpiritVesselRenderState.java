/*
 * Carries a vessel's per-frame values, from tier and interpolated yaw to fuel and flags, from
 * extractRenderState to submit.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.artifact.SpiritVesselTier;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class SpiritVesselRenderState extends EntityRenderState {
	public SpiritVesselTier tier = SpiritVesselTier.GRAND_SWORD;
	public float yRot;
	public float bank;
	public float fuelRatio;
	public boolean active;
	public boolean liftInstalled;
}
