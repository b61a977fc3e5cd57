// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import net.minecraft.world.entity.animal.Animal;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return owner != null;
    }

    @Override
    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }
}
