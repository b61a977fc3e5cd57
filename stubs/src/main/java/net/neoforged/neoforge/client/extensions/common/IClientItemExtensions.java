// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.model.Model;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.world.item.ItemStack;

/** Client-side looks of an item; each default keeps the game's own. */
public interface IClientItemExtensions {
    /** The model worn armour of this item is drawn with on a humanoid. */
    default Model getHumanoidArmorModel(ItemStack stack, EquipmentClientInfo.LayerType layerType, Model original) {
        return original;
    }
}
