/*
 * Supplies replacement humanoid armor models for clothing items: the outer layer gets a
 * 0.3-inflated model, the leggings layer a 0.15-inflated one, or for the listed skirt items a 0.15
 * model with an extra skirt panel. Each model is built by bake on first request and then reused,
 * and since the class has one shared instance, every item using it shares those three models. Any
 * other layer type gets the original model back.
 */
package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Replaces the humanoid armor models of worn clothing with lazily baked, less inflated ones:
 *
 * <ul>
 * <li><b>Outer</b> – the {@code HUMANOID} layer.</li>
 * <li><b>Inner</b> – the {@code HUMANOID_LEGGINGS} layer for non-skirt items.</li>
 * <li><b>Skirt</b> – skirt items ({@link #isSkirt}): the leggings layer plus a skirt panel on the body.</li>
 * </ul>
 */
public class FittedClothing implements IClientItemExtensions {
    /**
     * The constructor is private, so this instance is the only holder of the cached models.
     */
    public static final FittedClothing INSTANCE = new FittedClothing();

    private HumanoidModel<HumanoidRenderState> fittedOuter;
    private HumanoidModel<HumanoidRenderState> fittedInner;
    private HumanoidModel<HumanoidRenderState> fittedSkirt;

    private FittedClothing() {
    }

    @Override
    public Model getHumanoidArmorModel(ItemStack itemStack, EquipmentClientInfo.LayerType layerType, Model original) {
        return switch (layerType) {
            case HUMANOID -> this.outer();
            // Skirt items differ only on the leggings layer; on the outer layer they get the same
            // model as other clothing.
            case HUMANOID_LEGGINGS -> isSkirt(itemStack) ? this.skirt() : this.inner();
            default -> original;
        };
    }

    private HumanoidModel<HumanoidRenderState> outer() {
        // Null until first asked for; after that the same baked model is returned on every call.
        if (this.fittedOuter == null) {
            this.fittedOuter = bake(0.3F, false);
        }
        return this.fittedOuter;
    }

    private HumanoidModel<HumanoidRenderState> inner() {
        if (this.fittedInner == null) {
            this.fittedInner = bake(0.15F, false);
        }
        return this.fittedInner;
    }

    private HumanoidModel<HumanoidRenderState> skirt() {
        if (this.fittedSkirt == null) {
            this.fittedSkirt = bake(0.15F, true);
        }
        return this.fittedSkirt;
    }

    private static boolean isSkirt(ItemStack stack) {
        return stack.is(ModItems.SILK_DRESS_SKIRT.get())
                || stack.is(ModItems.QIPAO_SKIRT.get())
                || stack.is(ModItems.CRANE_ROBE_SKIRT.get())
                || stack.is(ModItems.PHOENIX_ROBE_SKIRT.get())
                || stack.is(ModItems.BLOOD_DEMON_ROBE_SKIRT.get());
    }

    /**
     * @param skirt whether to add a skirt panel to the body.
     */
    static HumanoidModel<HumanoidRenderState> bake(float inflate, boolean skirt) {
        // The inflation grows every humanoid cube; the 0.0F adds no vertical offset.
        MeshDefinition mesh = HumanoidModel.createMesh(new CubeDeformation(inflate), 0.0F);
        if (skirt) {
            // The panel spans x -4..4 and z -2..2 below y 8 of the body, the combined footprint of
            // both legs, and its 0.35 inflation puts it 0.2 outside legs inflated by 0.15.
            PartDefinition body = mesh.getRoot().getChild("body");

            // Skirt panel hanging from the body.
            body.addOrReplaceChild("martial_skirt",
                    CubeListBuilder.create()
                            .texOffs(0, 0)
                            .addBox(-4.0F, 8.0F, -2.0F, 8.0F, 8.0F, 4.0F, new CubeDeformation(0.35F)),
                            PartPose.offset(0.0F, 0.0F, 0.0F));
        }

        // Uses a 64×32 texture; the panel's UVs start at (0, 0), the corner the humanoid head cube
        // also samples.
        LayerDefinition layer = LayerDefinition.create(mesh, 64, 32);
        // HumanoidModel finds the head, body, arm and leg parts by name in the baked root, which
        // createMesh provides.
        return new HumanoidModel<>(layer.bakeRoot());
    }
}
