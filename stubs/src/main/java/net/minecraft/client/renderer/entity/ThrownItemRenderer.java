// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Draws a flying entity as its item (scaled, optionally full-bright); drawing does nothing here. */
public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}

