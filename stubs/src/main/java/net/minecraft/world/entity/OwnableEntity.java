// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();
}
