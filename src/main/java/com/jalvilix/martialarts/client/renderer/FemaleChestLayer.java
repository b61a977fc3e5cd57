/*
 * Decides per humanoid whether to draw the chest overlay and with which texture. NPC render states
 * supply their own female flag and skin; other humanoids read the FEMALE and
 * SimpleHumanoidRenderer.TEXTURE render data. Non-NPCs whose chest item has a humanoid armor
 * texture get the armor model with that texture, tinted by the item's dye; all other drawn cases
 * use the bare model with the skin. Both models are baked once in the constructor.
 */
package com.jalvilix.martialarts.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Draws a female chest on humanoids, using the chest armor texture when armor is worn and the skin otherwise.
 */
public class FemaleChestLayer <S extends HumanoidRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {
    /** Render-data flag marking a non-NPC humanoid as female. */
    public static final ContextKey<Boolean> FEMALE = new ContextKey<>(Identifier.fromNamespaceAndPath("martialarts", "female"));

    /** 0 = small (0.8 scale), 1 = normal (1.0), 2 = large (1.15); read by the model to scale the chest. */
    public static final ContextKey<Integer> CHEST_SIZE = new ContextKey<>(Identifier.fromNamespaceAndPath("martialarts", "chest_size"));

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(Identifier.fromNamespaceAndPath("martialarts", "female_chest"), "main");
    public static final ModelLayerLocation ARMOR_LAYER_LOCATION = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("martialarts", "female_chest_armor"), "main");

    private final FemaleChestModel model;
    private final FemaleChestModel armorModel;

    /**
     * Bakes both layer roots up front, so submit only chooses between two prepared models.
     */
    public FemaleChestLayer(RenderLayerParent<S, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.model = new FemaleChestModel(modelSet.bakeLayer(LAYER_LOCATION));
        this.armorModel = new FemaleChestModel(modelSet.bakeLayer(ARMOR_LAYER_LOCATION));
    }

    /** The equipped chestplate's humanoid armor texture, or null when nothing wearable is equipped or no such texture exists. */
    private static Identifier chestArmorTexture(ItemStack chest) {
        if (chest == null || chest.isEmpty()) {
            return null;
        }
        Equippable eq = chest.get(DataComponents.EQUIPPABLE);
        if (eq == null || eq.slot() != EquipmentSlot.CHEST) {
            return null;
        }
        Optional<ResourceKey<EquipmentAsset>> asset = eq.assetId();
        if (asset.isEmpty()) {
            return null;
        }
        // The asset id's path is wrapped into the humanoid equipment texture path, e.g.
        // minecraft:iron becomes minecraft:textures/entity/equipment/humanoid/iron.png.
        Identifier texture = asset.get().identifier().withPath(p -> "textures/entity/equipment/humanoid/" + p + ".png");
        // Returns null when no such resource is loaded, which makes submit fall back to the skin
        // instead of a missing texture.
        return Minecraft.getInstance().getResourceManager().getResource(texture).isPresent() ? texture : null;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight, S state,
                       float yRot, float xRot) {
        // NPCs carry their own flag and skin; other humanoids use render data.
        boolean isNpc = state instanceof MartialNpcRenderState;
        boolean female;
        Identifier skin;
        if (state instanceof MartialNpcRenderState npc) {
            female = npc.female;
            skin = npc.skin;
        } else {
            // Boolean.TRUE.equals treats absent render data as not female.
            female = Boolean.TRUE.equals(state.getRenderData(FEMALE));
            skin = state.getRenderData(SimpleHumanoidRenderer.TEXTURE);
        }
        // Without a female flag or a skin texture nothing is drawn, even when armor is worn.
        if (!female || skin == null) {
            return;
        }
        // Skip invisible and baby entities.
        if (state.isInvisible || state.isBaby) {
            return;
        }

        // NPCs never take the armor path, so they always show their skin.
        var chestArmor = isNpc ? null : chestArmorTexture(state.chestEquipment);
        if (chestArmor != null) {
            int dyed = DyedItemColor.getOrDefault(state.chestEquipment, -1);
            // -1 marks an undyed item and is already opaque white (0xFFFFFFFF); a dye colour
            // carries only RGB, so full alpha is ORed in: 0x3366CC becomes 0xFF3366CC.
            int tint = dyed == -1 ? -1 : 0xFF000000 | dyed;
            renderColoredCutoutModel(this.armorModel, chestArmor, poseStack, submitNodeCollector,
                    packedLight, state, tint, 5);
        } else {
            renderColoredCutoutModel(this.model, skin, poseStack, submitNodeCollector,
                    packedLight, state, 0xFFFFFFFF, 5);
        }
    }
}
