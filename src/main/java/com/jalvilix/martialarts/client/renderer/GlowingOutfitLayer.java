/*
 * Draws full-bright overlays for the mod's glowing outfits on top of a humanoid renderer. For each
 * outfit in the table, submit checks the chest and legs slots against that outfit's items. On a
 * match it picks one of five models baked with the layer, sets which parts show with showParts,
 * and passes the model to glow with that slot's texture. The five models are shared by every
 * outfit and every draw, so visibility is set again right before each submission.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

public class GlowingOutfitLayer<S extends HumanoidRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    /**
     * Plate takes priority over skirt when choosing a model shape, and skirt only affects the
     * legs.
     */
    private record Glowing(DeferredItem<Item> top, Identifier topGlow,
                           DeferredItem<Item> legs, Identifier legsGlow, boolean plate, boolean skirt) {}

    /**
     * Both slot textures come from one base name: "void_robe" gives
     * martialarts:textures/entity/equipment/humanoid/void_robe_glow.png for the top and the same
     * path under humanoid_leggings for the legs.
     */
    private static Glowing of(String base, DeferredItem<Item> top, DeferredItem<Item> legs,
                              boolean plate, boolean skirt) {
        return new Glowing(top, tex("humanoid", base), legs, tex("humanoid_leggings", base), plate, skirt);
    }

    private static Identifier tex(String layer, String base) {
        return Identifier.fromNamespaceAndPath("martialarts",
                "textures/entity/equipment/" + layer + "/" + base + "_glow.png");
    }

    /**
     * Each entry is checked on its own and in this order, so a top from one outfit and legs from
     * another each glow with their own texture.
     */
    private static final List<Glowing> OUTFITS = List.of(
            of("phoenix_robe", ModItems.PHOENIX_ROBE_TOP, ModItems.PHOENIX_ROBE_SKIRT, false, true),
            of("thunder_robe", ModItems.THUNDER_ROBE_TOP, ModItems.THUNDER_ROBE_PANTS, false, false),
            of("blood_demon_robe", ModItems.BLOOD_DEMON_ROBE_TOP, ModItems.BLOOD_DEMON_ROBE_SKIRT, false, true),
            of("void_robe", ModItems.VOID_ROBE_TOP, ModItems.VOID_ROBE_PANTS, false, false),
            of("empyrean_armor", ModItems.EMPYREAN_CHESTPLATE, ModItems.EMPYREAN_LEGGINGS, true, false));

    /**
     * Each shape is baked once per layer instance with its own size value and skirt flag; the
     * plate shapes get the larger values (1.05 and 0.55 against 0.31 and 0.16).
     */
    private final HumanoidModel<HumanoidRenderState> clothTop =
            FittedClothing.bake(0.31F, false);
    private final HumanoidModel<HumanoidRenderState> clothLegs =
            FittedClothing.bake(0.16F, false);
    private final HumanoidModel<HumanoidRenderState> clothSkirt =
            FittedClothing.bake(0.16F, true);
    private final HumanoidModel<HumanoidRenderState> plateTop =
            FittedClothing.bake(1.05F, false);
    private final HumanoidModel<HumanoidRenderState> plateLegs =
            FittedClothing.bake(0.55F, false);

    public GlowingOutfitLayer(RenderLayerParent<S, M> parent, EntityModelSet modelSet) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                       int lightCoords, S state, float yRot, float xRot) {
        // Returning before any lookup means an invisible wearer shows no glow even in matching
        // gear.
        if (state.isInvisible) return;
        for (Glowing o : OUTFITS) {
            if (worn(state.chestEquipment, o.top().get())) {
                HumanoidModel<HumanoidRenderState> m = o.plate() ? plateTop : clothTop;
                showParts(m, true, false);
                glow(submitNodeCollector, m, o.topGlow(), poseStack, lightCoords, state);
            }
            if (worn(state.legsEquipment, o.legs().get())) {
                // Plate entries use plateLegs, other skirt entries use clothSkirt, and the rest
                // use clothLegs: phoenix_robe legs get clothSkirt and thunder_robe legs get
                // clothLegs.
                HumanoidModel<HumanoidRenderState> m = o.plate() ? plateLegs
                        : (o.skirt() ? clothSkirt : clothLegs);
                showParts(m, false, true);
                glow(submitNodeCollector, m, o.legsGlow(), poseStack, lightCoords, state);
            }
        }
    }

    private static boolean worn(ItemStack stack, Item item) {
        return stack != null && stack.is(item);
    }

    /**
     * Head and hat are hidden in every case; top switches the body and both arms together, and
     * legs switches both legs together.
     */
    private static void showParts(HumanoidModel<HumanoidRenderState> m, boolean top, boolean legs) {
        m.head.visible = false;
        m.hat.visible = false;
        m.body.visible = top;
        m.rightArm.visible = top;
        m.leftArm.visible = top;
        m.rightLeg.visible = legs;
        m.leftLeg.visible = legs;
    }

    private void glow(SubmitNodeCollector collector, HumanoidModel<HumanoidRenderState> model,
                      Identifier tex, PoseStack poseStack, int lightCoords, S state) {
        // RenderTypes.eyes draws the texture at full brightness whatever the light, which makes it
        // glow, and NO_OVERLAY keeps the hurt tint off.
        collector.order(6)
                .submitModel(model, state, poseStack, RenderTypes.eyes(tex), lightCoords,
                        OverlayTexture.NO_OVERLAY, state.outlineColor, null);
    }
}
