/*
 * Per-frame humanoid render state extended with a female flag, a skin identifier and an integer
 * pregnancy percentage.
 */
package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;

/** Extracted frame state for martial NPCs. */
public class MartialNpcRenderState extends HumanoidRenderState {
    public boolean female;
    public Identifier skin;
    public int pregnancyPercent;
}
