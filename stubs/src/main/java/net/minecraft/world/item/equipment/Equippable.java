// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.equipment;

public record Equippable(net.minecraft.world.entity.EquipmentSlot slot,
                         java.util.Optional<net.minecraft.resources.ResourceKey<EquipmentAsset>> assetId) {
    public Equippable(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.resources.ResourceKey<EquipmentAsset> assetId) {
        this(slot, java.util.Optional.of(assetId));
    }
}
