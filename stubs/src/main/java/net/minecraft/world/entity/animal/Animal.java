// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import net.minecraft.world.entity.AgeableMob;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAnimalAttributes() {
        return Mob.createMobAttributes();
    }

    private int inLove;

    public abstract boolean isFood(ItemStack stack);

    /** Feeding an adult its food puts it in love for 600 ticks (breeding itself is not modelled). */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isFood(stack) || isBaby() || inLove > 0) {
            return super.mobInteract(player, hand);
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        inLove = 600;
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (inLove > 0) {
            inLove--;
        }
    }
}
