// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.equipment;

public class EquipmentAssets {
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<EquipmentAsset>> ROOT_ID =
            net.minecraft.resources.ResourceKey.createRegistryKey(
                    net.minecraft.resources.Identifier.withDefaultNamespace("equipment_asset"));
}
