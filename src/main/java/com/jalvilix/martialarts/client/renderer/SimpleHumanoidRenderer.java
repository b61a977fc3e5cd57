package com.jalvilix.martialarts.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Mob;

/**
 * Humanoid renderer that picks its model by gender: slim Alex arms for
 * women, wide Steve arms for men, with the texture supplied per entity.
 *
 * <p>Gender is a {@link Predicate} over the mob; it is extracted into the
 * {@link MartialNpcRenderState} so the right model is chosen each frame
 * without re-querying the entity.
 */
public class SimpleHumanoidRenderer<T extends Mob>
        extends HumanoidMobRenderer<T, HumanoidRenderState, HumanoidModel<HumanoidRenderState>> {

    /** Context key for a resolved texture in the render state. */
    public static final ContextKey<Identifier> TEXTURE = new ContextKey<>(
            Identifier.fromNamespaceAndPath("martialarts", "texture"));

    private final Function<T, Identifier> texture;
    private final Predicate<T> female;
    // Both bodies are baked once at construction. player = Steve (wide), player_slim = Alex.
    private final HumanoidModel<HumanoidRenderState> maleModel;
    private final HumanoidModel<HumanoidRenderState> femaleModel;

    public SimpleHumanoidRenderer(EntityRendererProvider.Context context,
                                  Function<T, Identifier> texture, Predicate<T> female) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        this.texture = texture;
        this.female = female;
        // The male model is the PLAYER model passed to super, not a second copy.
        this.maleModel = this.model;
        this.femaleModel = new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM));
        this.addLayer(new FemaleChestLayer<>(this, context.getModelSet()));
        this.addLayer(new GlowingOutfitLayer<>(this, context.getModelSet()));
    }

    /**
     * Swaps in the slim model for female NPCs and the wide model otherwise
     * before submitting.
     */
    @Override
    public void submit(HumanoidRenderState state, PoseStack poseStack,
                       net.minecraft.client.renderer.SubmitNodeCollector submitNodeCollector,
                       net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        // The model field is reassigned on every submit and must be set before super.submit draws.
        // States other than MartialNpcRenderState always get the wide model.
        model = state instanceof MartialNpcRenderState npc && npc.female
                ? femaleModel : maleModel;
        super.submit(state, poseStack, submitNodeCollector, camera);
    }

    /** A single fixed texture for every entity, always rendered as male. */
    public SimpleHumanoidRenderer(EntityRendererProvider.Context context, Identifier fixedTexture) {
        // The predicate is always false, so these entities always get the wide model and no female
        // layers.
        this(context, e -> fixedTexture, e -> false);
    }

    @Override
    public HumanoidRenderState createRenderState() {
        // Every state made here is a MartialNpcRenderState, which the cast in extractRenderState
        // relies on.
        return new MartialNpcRenderState();
    }

    @Override
    public void extractRenderState(T entity, HumanoidRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Any other state type passed in throws ClassCastException here.
        MartialNpcRenderState npcState = (MartialNpcRenderState) state;
        // A null result is tolerated: getTextureLocation then falls back to MISSING, and
        // PregnancyLayer draws no belly.
        npcState.skin = texture.apply(entity);
        npcState.female = female.test(entity);
    }

    @Override
    public Identifier getTextureLocation(HumanoidRenderState state) {
        return state instanceof MartialNpcRenderState npc && npc.skin != null
                ? npc.skin : MISSING;
    }

    /** Fallback texture when no skin was resolved. */
    private static final Identifier MISSING =
            Identifier.fromNamespaceAndPath("martialarts", "textures/entity/civilian_a.png");

    public static Identifier tex(String name) {
        // Example: "civilian_a" gives martialarts:textures/entity/civilian_a.png, the same path as
        // MISSING.
        return Identifier.fromNamespaceAndPath("martialarts", "textures/entity/" + name + ".png");
    }
}
