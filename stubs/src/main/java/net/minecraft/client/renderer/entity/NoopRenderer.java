// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class NoopRenderer<T> extends EntityRenderer<T, EntityRenderState> {
}
