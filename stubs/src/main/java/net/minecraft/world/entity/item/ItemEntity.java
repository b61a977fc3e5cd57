// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import net.minecraft.world.entity.Entity;

public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.item = ItemStack.EMPTY;
    }

    /**
     * This constructor only places the item and keeps the stack, while Minecraft's also gives the
     * item a small random starting velocity.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
