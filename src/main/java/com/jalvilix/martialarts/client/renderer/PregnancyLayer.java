package com.jalvilix.martialarts.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;

/**
 * Renders the pregnancy belly over a female humanoid, using the same skin as
 * the body ({@link PregnancyBellyModel}).
 *
 * <p>{@code 3} is the pregnancy length in days used to turn the remaining days
 * into a growth percent.
 */
public class PregnancyLayer<S extends HumanoidRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    /** Context key carrying the growth percent (1..100). */
    public static final ContextKey<Integer> PREGNANCY = new ContextKey<>(
            Identifier.fromNamespaceAndPath("martialarts", "pregnancy"));

    /**
     * Changing this rescales how fast the belly grows but not its 1..100 range.
     */
    public static final int DURATION_DAYS = 3;

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "pregnancy_belly"), "main");

    private final PregnancyBellyModel model;

    public PregnancyLayer(RenderLayerParent<S, M> parent, EntityModelSet modelSet) {
        super(parent);
        this.model = new PregnancyBellyModel(modelSet.bakeLayer(LAYER_LOCATION));
    }

    /**
     * Growth % (1..100) from the {@code pregnantUntilDay} value and the
     * current day. {@code < 0} = not pregnant (0). Clamped to a minimum of 1 once
     * pregnant so the belly is visible from the start.
     */
    public static int percent(long pregnantUntilDay, double currentDay) {
        // A negative day means "not pregnant". The 0 returned here is what submit treats as no
        // belly.
        if (pregnantUntilDay < 0) return 0;
        double remaining = pregnantUntilDay - currentDay;
        // Example: due on day 10 and now day 8.5 gives 1.5 days remaining, so progress is (3 −
        // 1.5) / 3 = 0.5, or 50%. Before the start, progress is negative; after the due day it is
        // above 1. The clamp below maps those cases to 1 and 100.
        double progress = (DURATION_DAYS - remaining) / DURATION_DAYS;
        int pct = (int) Math.round(progress * 100.0);
        return Math.max(1, Math.min(100, pct));
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords,
                       S state, float yRot, float xRot) {
        boolean female;
        int pregnancy;
        net.minecraft.resources.Identifier skin;
        // NPCs carry their data on the MartialNpcRenderState; other states
        // carry it as render data.
        if (state instanceof MartialNpcRenderState npc) {
            female = npc.female;
            pregnancy = npc.pregnancyPercent;
            skin = npc.skin;
        } else {
            female = Boolean.TRUE.equals(state.getRenderData(FemaleChestLayer.FEMALE));
            // States without the key default to 0 and so draw no belly.
            pregnancy = state.getRenderDataOrDefault(PREGNANCY, 0);
            skin = state.getRenderData(SimpleHumanoidRenderer.TEXTURE);
        }
        // Only pregnant, visible, adult females with a resolved skin show a belly.
        if (!female || pregnancy <= 0 || skin == null || state.isInvisible || state.isBaby) return;
        // A color of -1 has every ARGB bit set (opaque white), so the skin is drawn untinted.
        renderColoredCutoutModel(model, skin, poseStack, submitNodeCollector, lightCoords,
                state, -1, 5);
    }
}
